/*
 * API reply base whose success means a non-null code equal to "success" in any letter case, with
 * error_message returned unchanged as its error text.
 */
package merchant.catalog2;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class BaseResponse implements Serializable, ApiResponse {
    public String code;
    public String error_message;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return this.error_message;
    }
}
