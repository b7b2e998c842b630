/*
 * Holds one image's three text fields and fills them from a JSON object string through parse, with
 * isSuccess reporting whether the last parse finished. parse clears the failure flag, reads each
 * key only when present, and sets the flag on any exception, so fields read before a failure keep
 * their new values. clone gives a shallow copy and deepClone round-trips through Java
 * serialization.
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

public class EntityImage implements Serializable, Cloneable, ParsableResponse {
    private String img_normal;
    private String img_thumb;
    private String img_desc;
    /**
     * Transient, so serialization and deepClone drop it and the copy reports success.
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

    @Override
    public boolean isSuccess() {
        return !parseFailed;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }

    @Override
    public void parse(String response) throws AppException, AppCheckedException {
        // Cleared first so an earlier failure does not stick to a later successful parse.
        parseFailed = false;
        final JSONTokener tk = new JSONTokener(response);
        try {
            // A top-level array or plain value fails this cast and lands in the catch; a key that
            // is absent leaves the previous field value as it was.
            final JSONObject json = (JSONObject) tk.nextValue();
            if (json.has("img_thumb")) {
                img_thumb = json.getString("img_thumb");
            }
            if (json.has("img_normal")) {
                img_normal = json.getString("img_normal");
            }
            if (json.has("img_desc")) {
                img_desc = json.getString("img_desc");
            }
        } catch (final Exception e) {
            // Any exception ends parsing here without being rethrown, so callers learn of the
            // failure only through isSuccess.
            parseFailed = true;
        }

    }

    @Override
    public EntityImage clone() {
        EntityImage entity = null;
        try {
            entity = (EntityImage) super.clone();
        } catch (final CloneNotSupportedException e) {
        }
        return entity;
    }

    public EntityImage deepClone() {
        EntityImage entity = null;
        try {
            final ByteArrayOutputStream memBuff = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(memBuff);
            out.writeObject(this);
            final ByteArrayInputStream input = new ByteArrayInputStream(memBuff.toByteArray());
            final ObjectInputStream in = new ObjectInputStream(input);
            entity = (EntityImage) in.readObject();
        } catch (final IOException e) {
        } catch (final ClassNotFoundException e) {
        }
        return entity;
    }

}
