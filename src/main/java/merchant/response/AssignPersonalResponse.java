/*
 * Carries the assigner personal reply as public fields: status code, error text and the profile in
 * assign_personal.
 */
package merchant.response;

import com.wn.wnbase.managers.paihuo.entry.AssignInfo;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of apiv1/help/queryassignpersonal: the assigner's profile. */
public class AssignPersonalResponse implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public AssignInfo assign_personal;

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
