/*
 * Carries the applicant detail reply as public fields: status code, error text and one applicant,
 * which may be null.
 */
package merchant.response;

import com.wn.wnbase.managers.paihuo.entry.Applicant;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of the applicant detail query: one applicant. */
public class ApplicantDetailResponse implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public Applicant applicant;

    @Override
    public boolean isSuccess() {
        // A null code is failure; the compare ignores letter case.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
