/*
 * Result of checking cart products, holding a seckill eligibility flag, the cart item count and
 * per-store CartSummary groups. Success means a non-null code equal to "success" ignoring case.
 */
package merchant.response;

import merchant.cart.CartSummary;
import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

/**
 * 购物车商品检测返回结果
 */
public class CartCheckResponse implements Serializable, ApiResponse {
    public String account_is_special_skill;//是否可以秒杀
    public int cart_product_amount;//购物车商品数量
    public CartSummary[] cart_products;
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
