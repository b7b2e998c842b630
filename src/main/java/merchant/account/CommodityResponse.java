/*
 * Response to a commodity request: it holds the status code, the commodity id and the error text,
 * and it counts as a success when code equals "success", case ignored.
 */
package merchant.account;

import merchant.json.JsonParser;

import java.io.Serializable;

public class CommodityResponse implements Serializable, JsonParser.ApiResponse {

    public String code; //状态(success or fail)
    public int commodity_id;
    public String error_message;

    @Override
    public boolean isSuccess() {
        if (code != null && code.equalsIgnoreCase("success")) {
            return true;
        }
        return false;
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
