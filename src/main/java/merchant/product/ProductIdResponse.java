/*
 * Same shape as ProductIdAckResponse: a product_id plus status code and error message, with
 * isSuccess false whenever code is null.
 */
package merchant.product;

import java.io.Serializable;

import merchant.json.JsonParser;

public class ProductIdResponse implements Serializable, JsonParser.ApiResponse{
    public String product_id;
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
