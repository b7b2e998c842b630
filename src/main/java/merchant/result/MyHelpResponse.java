/*
 * Carries the user's help list reply as public fields: status code, error text and one page in
 * helps.
 */
package merchant.result;

import com.wn.wnbase.managers.paihuo.entry.HelpOrder;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of apiv1/help/searchmyhelp: one page of the user's helps. */
public class MyHelpResponse implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public HelpOrder[] helps;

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
