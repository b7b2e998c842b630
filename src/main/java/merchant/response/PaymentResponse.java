/*
 * Payment result carrying a payment deadline as a long and an array of trade numbers. Success
 * means a non-null code equal to "success" ignoring case.
 */
package merchant.response;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

/**
 * 商品支付返回结果
 */

public class PaymentResponse implements Serializable, ApiResponse {
    public String code;
    public String error_message;
    public long payment_deadline;//支付期限
    public String[] trade_nos;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
