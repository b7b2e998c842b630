/*
 * Status-only reply whose success check accepts "success" in any letter case and treats a null
 * code as failure.
 */
package merchant.helpmodel;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Status-only reply of apiv1/help/signup. */
public class SignUpResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
