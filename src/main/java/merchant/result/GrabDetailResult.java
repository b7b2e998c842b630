/*
 * Carries the detail reply as public fields: status code, error text and one help, which may be
 * null.
 */
package merchant.result;

import com.wn.wnbase.managers.paihuo.entry.HelpOrder;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of the grab and assign detail query: one help. */
public class GrabDetailResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public HelpOrder help;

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
