/*
 * Carries the flash sale list reply as public fields: status code, error text and the sale array.
 */
package merchant.response;

import merchant.annotation.FieldMapping;
import merchant.catalog2.SeckillCommodity;
import merchant.json.JsonParser.ApiResponse;

/** Reply to querying the shop's flash sales. */
public class SeckillListResponse implements ApiResponse {
    public String code;
    public String error_message;
    /**
     * FieldMapping gives seckill_commodities as this field's name.
     */
    @FieldMapping(name = "seckill_commodities")
    public SeckillCommodity[] mSecKillCommodities;

    @Override
    public boolean isSuccess() {
        // A null code is failure; the compare ignores letter case.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
