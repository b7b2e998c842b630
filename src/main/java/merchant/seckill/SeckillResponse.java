/*
 * Holds the result of a seckill request: a status code, an error message, a commodity id and its
 * last update time, plus local image paths. isSuccess derives success from the code alone, and
 * getErrorMsg hands back error_message exactly as stored.
 */
package merchant.seckill;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class SeckillResponse implements Serializable, ApiResponse {

    private String code;
    private String error_message;
    private int seckill_comm_id;
    private String seckill_comm_last_update_time;

    public String getImageLocalFilePath() {
        return imageLocalFilePath;
    }

    public void setImageLocalFilePath(String imageLocalFilePath) {
        this.imageLocalFilePath = imageLocalFilePath;
    }

    public String getThumbImageLocalFilePath() {
        return thumbImageLocalFilePath;
    }

    public void setThumbImageLocalFilePath(String thumbImageLocalFilePath) {
        this.thumbImageLocalFilePath = thumbImageLocalFilePath;
    }

    private String imageLocalFilePath;
    private String thumbImageLocalFilePath;

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public String getError_message() {
        return error_message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSeckill_comm_id() {
        return seckill_comm_id;
    }

    public void setSeckill_comm_id(int seckill_comm_id) {
        this.seckill_comm_id = seckill_comm_id;
    }

    public String getSeckill_comm_last_update_time() {
        return seckill_comm_last_update_time;
    }

    public void setSeckill_comm_last_update_time(String seckill_comm_last_update_time) {
        this.seckill_comm_last_update_time = seckill_comm_last_update_time;
    }

    @Override
    public boolean isSuccess() {
        // Null is checked first so a missing code counts as failure; the match ignores case, so
        // "SUCCESS" or "Success" also pass.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        // May return null when no message was set, unlike CommodityImage, which maps a missing
        // message to an empty string.
        return error_message;
    }
}
