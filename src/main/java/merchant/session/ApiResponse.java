/*
 * Reply to session API calls: a status code, an auth token and the error text, plus imagePath,
 * audioPath and entityImage for upload results. It counts as a success when code equals "success",
 * case ignored.
 */
package merchant.session;

import merchant.catalog2.CommodityImage;
import merchant.json.JsonParser;

import java.io.Serializable;

public class ApiResponse implements Serializable, JsonParser.ApiResponse {

    public String code;           // 状态(success or fail)
    public String token;          // 身份验证的令牌
    public String error_message;  // 错误信息(状态为fail时)
    public String imagePath;      // image 上传成功后image的路径（注意是上传成功后才有）
    public String audioPath;
    public CommodityImage entityImage; //上传完成后的商品图片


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
