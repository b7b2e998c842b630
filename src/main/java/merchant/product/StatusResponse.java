/*
 * Status-only reply holding a code and error message; isSuccess is false while code is null and
 * ignores letter case.
 */
package merchant.product;

import java.io.Serializable;

import merchant.json.JsonParser;

public class StatusResponse implements Serializable, JsonParser.ApiResponse {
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
