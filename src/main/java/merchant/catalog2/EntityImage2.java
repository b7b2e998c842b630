/*
 * Holds one image's thumbnail value, normal value and description, filled either through the
 * setters or by parse from a JSON object string. parse copies only the keys that are present and
 * swallows any exception, so fields keep their earlier values when parsing stops. All three fields
 * are Strings, so the shallow clone already yields an independent copy, and deepClone gets the
 * same result through serialization.
 */
package merchant.catalog2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EntityImage2 implements Serializable, Cloneable, ParsableResponse {

    private String img_thumb;
    private String img_normal;
    private String img_desc;

    public String getImg_desc() {
        return img_desc;
    }

    public void setImg_desc(String img_desc) {
        this.img_desc = img_desc;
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

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }

    @Override
    public void parse(String input) throws AppException, AppCheckedException {
        JSONTokener jsonTokener = new JSONTokener(input);
        try {
            // A JSON array or scalar makes this cast throw a ClassCastException, which the catch
            // below swallows, leaving every field unchanged.
            JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
            // Missing keys leave the current value in place. A failure after img_thumb is copied
            // still leaves img_thumb updated, because assignments are not rolled back.
            if (jsonObject.has("img_thumb")) {
                this.img_thumb = jsonObject.getString("img_thumb");
            }
            if (jsonObject.has("img_normal")) {
                this.img_normal = jsonObject.getString("img_normal");
            }
            if (jsonObject.has("img_desc")) {
                this.img_desc = jsonObject.getString("img_desc");
            }
        } catch (Exception e) {

        }
    }

    @Override
    public EntityImage2 clone() {
        EntityImage2 o = null;
        try {
            // Only immutable Strings are copied, so changing a setter value on the clone never
            // affects the original.
            o = (EntityImage2)super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    public EntityImage2 deepClone() {
        EntityImage2 o = null;
        try {
            // Serializes and reads back this image, returning null on IOException or
            // ClassNotFoundException.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos
                    .toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            o = (EntityImage2) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {

        }
        return o;
    }
}
