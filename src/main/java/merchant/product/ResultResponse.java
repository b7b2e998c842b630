/*
 * Status-only reply holding code and error_message; isSuccess requires a non-null code equal to
 * "success" ignoring case.
 */
package merchant.product;

import java.io.Serializable;

import merchant.json.JsonParser;

public class ResultResponse implements Serializable, JsonParser.ApiResponse{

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
