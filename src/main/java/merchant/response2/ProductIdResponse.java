/*
 * Carries a reply naming a product id and its last-update time, both strings, plus a status code
 * and error message.
 */
package merchant.response2;

import java.io.Serializable;

import merchant.json.JsonParser;

public class ProductIdResponse implements Serializable, JsonParser.ApiResponse {
    public String code;
    public String error_message;
    public String product_id;
    public String product_last_update_time;

    @Override
    public boolean isSuccess() {
        // True only for the code success in any letter case; null gives false.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
