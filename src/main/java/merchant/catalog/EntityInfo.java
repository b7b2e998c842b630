/*
 * Describes a catalog entity: ids, name, description, address, phone, average stars, country, a
 * category code and its images. Images arrive as the entityImages array and are read through
 * entityImageList; getEntityImageList appends the array to the list and then clears it, so each
 * array is merged only once. clone makes a shallow copy, deepClone a full copy by serialization.
 */
package merchant.catalog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class EntityInfo implements Serializable, Cloneable, ApiResponse {
    
    public String entity_account_id;
    public String entity_id;
    public String entity_name;
    public String entity_desc;
    public String entity_address;
    public String entity_cellphone;
    public String entity_avg_stars;
    public String entity_country;
    public int entity_category_code;
    /**
     * Array form of the images, annotated with the name entity_images; its contents move into
     * entityImageList on the next getEntityImageList call.
     */
    @FieldMapping(name="entity_images")
    public EntityImage[] entityImages;

    /**
     * Starts empty rather than null, so the first getEntityImageList call has a list to append to.
     */
    public ArrayList<EntityImage> entityImageList = new ArrayList<EntityImage>();

    public int getEntity_category_code() {
        return entity_category_code;
    }

    public void setEntity_category_code(int entity_category_code) {
        this.entity_category_code = entity_category_code;
    }

    public String getEntity_country() {
        return entity_country;
    }

    public void setEntity_country(String entity_country) {
        this.entity_country = entity_country;
    }

    public String getEntity_account_id() {
        return entity_account_id;
    }

    public void setEntity_account_id(String entity_account_id) {
        this.entity_account_id = entity_account_id;
    }

    public EntityImage[] getEntityImages() {
        return entityImages;
    }

    public void setEntityImages(EntityImage[] entityImages) {
        this.entityImages = entityImages;
    }

    /**
     * Appends every source image to the target and returns true, or returns false and changes
     * nothing when either side is null.
     */
    private boolean parseImageUrls(ArrayList<EntityImage> targetImgList, EntityImage[] sourceImages){
        boolean result = false;
        if(targetImgList != null && sourceImages != null){
            result = true;
            Collections.addAll(targetImgList, sourceImages);
        }
        return result;
    }

    public ArrayList<EntityImage> getEntityImageList() {
        // Clearing the array after a merge keeps repeated calls from appending it again: with an
        // empty list and a two-image array, the first call gives two images and the second still
        // two. A null list leaves the array untouched and returns null.
        if(parseImageUrls(entityImageList, entityImages)){
            entityImages = null;
        }
        return entityImageList;
    }

    public void setEntityImageList(ArrayList<EntityImage> entityImageList) {
        // Dropping the array keeps a pending array from being appended onto the new list by the
        // next get.
        entityImages = null;
        this.entityImageList = entityImageList;
    }

    public String getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(String entity_id) {
        this.entity_id = entity_id;
    }

    public String getEntity_name() {
        return entity_name;
    }

    public void setEntity_name(String entity_name) {
        this.entity_name = entity_name;
    }

    public String getEntity_desc() {
        return entity_desc;
    }

    public void setEntity_desc(String entity_desc) {
        this.entity_desc = entity_desc;
    }

    public String getEntity_address() {
        return entity_address;
    }

    public void setEntity_address(String entity_address) {
        this.entity_address = entity_address;
    }

    public String getEntity_cellphone() {
        return entity_cellphone;
    }

    public void setEntity_cellphone(String entity_cellphone) {
        this.entity_cellphone = entity_cellphone;
    }

    public String getEntity_avg_stars() {
        return entity_avg_stars;
    }

    public void setEntity_avg_stars(String entity_avg_stars) {
        this.entity_avg_stars = entity_avg_stars;
    }

    @Override
    public EntityInfo clone(){
        EntityInfo merchantEntity = null;
        try{
            // Shallow copy: the clone shares the same entityImageList and entityImages objects, so
            // adding to one copy's list changes the other's. Returns null when cloning throws.
            merchantEntity = (EntityInfo) super.clone();
        }catch(CloneNotSupportedException ex){

        }catch(ClassCastException ex){

        }
        return merchantEntity;
    }

    public EntityInfo deepClone(){
        EntityInfo merchantEntity = null;
        try {
            // Write the object out to a byte array
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bos);
            // Serializing copies the list, the array and each EntityImage, so the result shares no
            // images with this one, and an EntityImage's transient parseFailed comes back false.
            // Any caught exception makes the method return null.
            out.writeObject(this);

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            final ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(bos.toByteArray()));
            merchantEntity = (EntityInfo) in.readObject();
        }
        catch(IOException e)
        {

        }
        catch(ClassNotFoundException e)
        {

        }
        catch(ClassCastException e)
        {

        }

        return merchantEntity;
    }

	@Override
	public boolean isSuccess() {
		// Always true, with an empty error message, whatever the fields hold.
		return true;
	}
	
	@Override
	public String getErrorMsg(){
		return "";
	}
}
