/*
 * Cart list result holding per-store CartSummary groups, a flag saying whether a delivery address
 * must be chosen, and overall cash (double) and gold (String) totals. Success needs a non-null
 * code equal to "success" in any letter case.
 */
package merchant.response;

import merchant.cart.CartSummary;
import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

/**
 * 购物车列表返回结果
 */
public class CartInfoResponse implements Serializable, ApiResponse {
    public CartSummary[] cart_products;
    public String code;//是否请求成功
    public int is_select_delivery_addr;//是否需要用户选择配送地址
    public String error_message;//请求失败错误信息
    public double total_cash;//购物车产品总价(现金)
    public String total_gold;//购物车产品总价(金币)

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
