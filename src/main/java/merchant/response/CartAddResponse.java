/*
 * Result of adding to a cart, giving the cart id and the cart's item count. Success means the code
 * equals "success" ignoring case, and a null code counts as failure.
 */
package merchant.response;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

/**
 * 购物车列表添加返回结果
 */

public class CartAddResponse implements Serializable, ApiResponse {
    public String cart_id;
    public int cart_product_amount;//购物车数量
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
