/*
 * Carries the TA list reply as public fields: status code, error text and the applicant array in
 * ta_applicants.
 */
package merchant.result;

import com.wn.wnbase.managers.paihuo.entry.Applicant;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of the help TA list query: the suggested applicants. */
public class HelpTaListResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public Applicant[] ta_applicants;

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
