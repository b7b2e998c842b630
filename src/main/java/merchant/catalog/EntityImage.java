package merchant.catalog;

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
 * A plain image holder. isSuccess is false only after a failed parse, and getErrorMsg is always
 * empty.
 */
public class EntityImage implements Serializable, Cloneable, ParsableResponse {

    private String img_thumb;
    private String img_normal;

    private String img_desc;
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
	public String getErrorMsg(){
		return "";
	}

	@Override
	public void parse(String content) throws AppException, AppCheckedException {
		parseFailed = false;
		// A null content throws here, outside the try, so the exception reaches the caller.
		JSONTokener jsonTokener = new JSONTokener(content);

		// Keys that are absent leave the current values in place, so parsing into a reused object
		// keeps older values. Any failure inside, including content that is not a JSON object, is
		// recorded for isSuccess.
		try {
			Object obj = jsonTokener.nextValue();
			JSONObject jsonTokenerObj = (JSONObject) obj;
			if (jsonTokenerObj.has("img_thumb")) {
                img_thumb = jsonTokenerObj.getString("img_thumb");
			}
			if (jsonTokenerObj.has("img_normal")) {
                img_normal = jsonTokenerObj.getString("img_normal");
			}
			if (jsonTokenerObj.has("img_desc")) {
                img_desc = jsonTokenerObj.getString("img_desc");
			}
		}catch (Exception ex){
			parseFailed = true;
		}
	}

    @Override
    public EntityImage clone(){
        EntityImage entityImage = null;
        try{
            entityImage = (EntityImage) super.clone();
        }catch(CloneNotSupportedException ex){

        }
        return entityImage;
    }

    /**
     * Copies the object through Java serialization and returns null if writing or reading fails.
     */
    public EntityImage deepClone(){
        EntityImage entityImage = null;
        try {
            // Write the object out to a byte array
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            final ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(bos.toByteArray()));
            entityImage = (EntityImage) in.readObject();
        }
        catch(IOException e)
        {

        }
        catch(ClassNotFoundException e)
        {

        }

        return entityImage;
    }
}
