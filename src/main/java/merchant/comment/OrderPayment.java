package merchant.comment;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

/** Reply to paying an order: the status and, when the balance is short, by how much. */
public class OrderPayment implements Serializable, ApiResponse {
    String code;
    String error_message;
    public int shortage_amount;

    public String getCode() {
        return code;
    }

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
