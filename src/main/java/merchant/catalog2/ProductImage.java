/*
 * Holds one image's thumbnail, normal and description strings, and can fill them from a JSON
 * object string through parse. A shallow clone is already independent because the three fields are
 * immutable strings, while deepClone makes a serialization round trip and returns null on I/O
 * failure. It always reports success with an empty error message.
 */
package merchant.catalog2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser.ParsableResponse;

/**
 * @商品图片
 *
 */
public class ProductImage implements Serializable, Cloneable, ParsableResponse {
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
	public boolean isSuccess() {
		return true;
	}
	public String getErrorMsg() {
		return "";
	}
    public void parse(String info) throws AppException, AppCheckedException{
        JSONTokener tokener = new JSONTokener(info);
        try {
        	// If the text is malformed or its first value is not an object, the exception is
        	// caught below, and parse returns normally with whatever fields it had assigned so
        	// far.
        	JSONObject object = (JSONObject)tokener.nextValue();
            // Only keys present in the object are assigned, so a missing key keeps the earlier
            // value. For example, parsing a string with just img_thumb leaves img_normal and
            // img_desc unchanged.
            if (object.has("img_thumb")) {
            	img_thumb = object.getString("img_thumb");
            }
            if (object.has("img_normal")) {
            	img_normal = object.getString("img_normal");
            }
            if (object.has("img_desc")) {
            	img_desc = object.getString("img_desc");
            }
        } catch (Exception e) {
        }
    }

    public ProductImage clone() {
        ProductImage productImage = null;
        try {
            productImage = (ProductImage) super.clone();
        } catch (CloneNotSupportedException e) {}
        return productImage;
    }

    public ProductImage deepClone() {
        ProductImage productImage = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = null;
            oo = new ObjectOutputStream(bo);
            oo.writeObject(this);

            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
            ObjectInputStream oi = null;
            oi = new ObjectInputStream(bi);
            productImage = (ProductImage) oi.readObject();
        } catch (IOException | ClassNotFoundException e) {}
        return productImage;
    }
}
