/*
 * Trade reply carrying trade_biz_no as text; isSuccess needs the code "success" in any letter
 * case, and getErrorMsg returns error_message unchanged.
 */
package merchant.catalog2;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class TradeResponse implements Serializable, ApiResponse {
    public String code;
    public String trade_biz_no;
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
