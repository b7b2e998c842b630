/*
 * Holds one image record of a merchant entity, with a description and two image address strings,
 * and can fill itself from JSON object text. parse reads three keys into the fields and records
 * failure in a flag that isSuccess reports, so a caller should check isSuccess after each parse.
 * clone makes a shallow field copy, while deepClone round-trips the object through Java
 * serialization.
 */
package merchant.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Merchant entity image
 *
 */
public class EntityImage implements Serializable, Cloneable, JsonParser.ParsableResponse {

    private String img_desc;
    private String img_thumb;
    private String img_normal;
    /**
     * Transient, so deepClone and any serialized copy come back with false, and isSuccess reports
     * true on that copy even after a failed parse; clone, by contrast, copies the current value.
     */
    private transient boolean parseFailed;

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

    /**
     * False when the last parse failed.
     */
    @Override
    public boolean isSuccess() {
        return !parseFailed;
    }

    @Override
    public String getErrorMsg() {
        // Returns an empty string whether or not the last parse failed; a failure shows only
        // through isSuccess.
        return "";
    }

    /**
     * Reads the image fields from a JSON object; a parse error is reported through isSuccess.
     */
    @Override
    public void parse(String result) throws AppException, AppCheckedException {
        // Reset first so that a failure from an earlier call does not stick once a later parse
        // succeeds.
        parseFailed = false;
        JSONTokener tokener = new JSONTokener(result);
        try {
            // A top-level value that is not a JSON object fails this cast. Like any other failure
            // it is recorded below, and fields already assigned keep their new values.
            final JSONObject json = (JSONObject) tokener.nextValue();

            // Each key is read only when present, and a missing key leaves its field as it was, so
            // parsing {"img_thumb":"a"} changes img_thumb alone.
            if (json.has("img_thumb")) {
                img_thumb = json.getString("img_thumb");
            }

            if (json.has("img_normal")) {
                img_normal = json.getString("img_normal");
            }

            if (json.has("img_desc")) {
                img_desc = json.getString("img_desc");
            }
        } catch (Exception e) {
            parseFailed = true;
        }
    }


    @Override
    public EntityImage clone() {
        EntityImage cloneEntityImage = null;
        try {
            cloneEntityImage = (EntityImage) super.clone();
        } catch (CloneNotSupportedException e) {
            //ignore!
        }
        return cloneEntityImage;
    }

    public EntityImage deepClone() {
        EntityImage cloneEntityImage = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            cloneEntityImage = (EntityImage) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
        }
        // Null when writing or reading back the bytes throws, so callers get null rather than an
        // exception.
        return cloneEntityImage;
    }
}
