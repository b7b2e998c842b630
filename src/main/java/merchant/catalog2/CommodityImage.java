/*
 * Holds one catalogue entry's image strings, description, price and local file paths, and fills
 * some of them from JSON object text through parse. parse never throws for bad input: it records
 * the failure in errorMsg, and isSuccess and getErrorMsg report the outcome of the latest parse,
 * so callers check them after each call. The id and sequence fields are only set through their
 * setters; parse never touches them.
 */
package merchant.catalog2;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import merchant.annotation.FieldMapping;
import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

public class CommodityImage implements Serializable, ParsableResponse {

    private static final long serialVersionUID = 5574969616492388751L;

    @FieldMapping(name = "commodity_id")
    private int img_id;
    @FieldMapping(name = "commodity_seq")
    private int img_seq;
    @FieldMapping(name = "commodity_price")
    private String price;
    private String img_thumb;
    private String img_normal;
    private String img_desc;
    private String imageLocalFilePath;
    public boolean changeFlag;
    private String thumbImageLocalFilePath;
    /**
     * Transient, so a deserialized copy starts with null here and reports success until parse runs
     * again.
     */
    private transient String errorMsg;

    public CommodityImage() {
    }

    public void setImg_Id(int id) {
        this.img_id = id;
    }

    public int getImg_Id() {
        return img_id;
    }

    public void setImg_Seq(int img_seq) {
        this.img_seq = img_seq;
    }

    public int getImg_Seq() {
        return img_seq;
    }


    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }





    public String getImg_thumb() {
        return img_thumb;
    }

    public void setImg_thumb(String img_thumb) {
        this.img_thumb = img_thumb;
    }

    public String getImg_normal() {
        return img_normal;
    }

    public void setImg_normal(String img_normal) {
        this.img_normal = img_normal;
    }

    public String getImg_desc() {
        return img_desc;
    }

    public void setImg_desc(String img_desc) {
        this.img_desc = img_desc;
    }

    public String getImageLocalFilePath() {
        return imageLocalFilePath;
    }

    public void setImageLocalFilePath(String imageLocalFilePath) {
        this.imageLocalFilePath = imageLocalFilePath;
    }

    public void setThumbImageLocalFilePath(String thumbImageLocalFilePath) {
        this.thumbImageLocalFilePath = thumbImageLocalFilePath;
    }

    public String getThumbImageLocalFilePath() {
        return thumbImageLocalFilePath;
    }

    @Override
    public void parse(String raw) throws AppException, AppCheckedException {
        // Cleared first so that a successful parse after an earlier failure is reported as
        // success.
        errorMsg = null;
        JSONTokener t = new JSONTokener(raw);
        try {
            Object obj = t.nextValue();
            // A value that is not an object throws ClassCastException, and the catch below
            // records it.
            JSONObject jo = (JSONObject) obj;
            // Only keys that are present overwrite fields; absent keys leave earlier values in
            // place, and a failure midway keeps whatever was already assigned.
            if(jo.has("img_thumb")) {
                img_thumb = jo.getString("img_thumb");
            }
            if(jo.has("img_normal")) {
                img_normal = jo.getString("img_normal");
            }
            if(jo.has("img_desc")) {
                img_desc = jo.getString("img_desc");
            }
            // Checked after img_desc, so when both keys exist commodity_name wins:
            // {"img_desc":"a","commodity_name":"b"} leaves img_desc as "b".
            if(jo.has("commodity_name")) {
                img_desc = jo.getString("commodity_name");
            }
            if(jo.has("commodity_price")) {
                price = jo.getString("commodity_price");
            }
        } catch(Exception ex) {
            // Malformed text and the cast failure both land here; the exception's toString text
            // becomes the message getErrorMsg returns.
            errorMsg = ex.toString();
        }
    }

    @Override
    public boolean isSuccess() {
        // False when the last parse failed.
        return errorMsg == null;
    }

    @Override
    public String getErrorMsg() {
        // Maps "no error" to an empty string so callers never receive null.
        return errorMsg == null ? "" : errorMsg;
    }
}
