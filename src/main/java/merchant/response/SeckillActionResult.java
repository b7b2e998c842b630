package merchant.response;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

/** Reply to creating or updating a flash sale: the status and the sale's id. */
public class SeckillActionResult implements ApiResponse {
    public String code;
    public String error_message;
    @FieldMapping(name = "seckill_comm_id")
    public int secKillID;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
