/*
 * Holds a product-id reply: status code, error message and product_id; isSuccess is true only for
 * a code of "success" in any letter case.
 */
package merchant.product;

import java.io.Serializable;

import merchant.json.JsonParser;

public class ProductIdAckResponse implements Serializable, JsonParser.ApiResponse {
    public String code;
    public String error_message;
    public String product_id;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
