/*
 * Describes a merchant entity through public fields that also have bean accessors, and holds its
 * images in two forms: the array entityImages, annotated with the name entity_images, and the list
 * entityImageList. getEntityImageList moves any pending array contents into the list and clears
 * the array, so the list is the form to read, while setEntityImageList replaces the list and
 * discards a pending array. isSuccess and getErrorMsg fix the response as successful with an empty
 * message. clone shares the list and array with the original; deepClone copies them, images
 * included, through serialization.
 */
package merchant.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser;

/**
 * A merchant entity
 *
 */
public class EntityInfo implements Serializable, Cloneable, JsonParser.ApiResponse {

    public int entity_id;
    public int entity_category_code;
    public String entity_account_id;
    public String entity_name;
    public String entity_desc;
    public String entity_address;
    public String entity_country;
    public String entity_cellphone;
    public String entity_avg_stars;
    @FieldMapping(name = "entity_images")
    public EntityImage[] entityImages;
    /**
     * Starts empty rather than null, so getEntityImageList can append to it on the first call.
     */
    public ArrayList<EntityImage> entityImageList = new ArrayList<>();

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
     * Appends every array element to the list in array order and returns true; with either
     * argument null it changes nothing and returns false.
     */
    private boolean parseImageUrls(ArrayList<EntityImage> imageUrls, EntityImage[] images) {
        if (imageUrls == null || images == null) {
            return false;
        }

        Collections.addAll(imageUrls, images);
        return true;

    }

    public ArrayList<EntityImage> getEntityImageList() {
        // Example: with an array of two images and an empty list, the first call leaves two items
        // in the list and nulls the array; a second call finds a null array, so nothing is
        // appended twice.
        if (parseImageUrls(entityImageList, entityImages)) {
            entityImages = null;
        }
        return entityImageList;
    }

    public void setEntityImageList(ArrayList<EntityImage> imagesList) {
        // The array is cleared first so a later getEntityImageList call does not append the old
        // array into the new list; passing a null list here makes getEntityImageList return null.
        entityImages = null;
        this.entityImageList = imagesList;
    }



    public int getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(int entity_id) {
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
    public EntityInfo clone() {
        EntityInfo clonedEntity = null;
        try {
            // super.clone copies field references, so the clone and the original share one
            // entityImageList and one entityImages array.
            clonedEntity = (EntityInfo) super.clone();
        } catch (CloneNotSupportedException | ClassCastException e) {
            //impossible
        }
        return clonedEntity;
    }

    public EntityInfo deepClone() {
        EntityInfo clonedEntity = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            clonedEntity = (EntityInfo) ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
        }
        // Null when writing or reading back the bytes throws.
        return clonedEntity;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
