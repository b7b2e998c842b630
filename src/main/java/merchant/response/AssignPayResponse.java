/*
 * Carries the assign reply as public fields: status code, error text, trade number, a long
 * deadline and three amounts.
 */
package merchant.response;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of the assign call: the trade to pay and its amounts. */
public class AssignPayResponse implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public String trade_no;
    public long payment_deadline;
    /**
     * Amounts are held as strings, so callers must parse them before any arithmetic.
     */
    public String transaction_price;
    public String transaction_gold;
    public String account_gold_total;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
