/*
 * Holds one entity's details as an API response and offers both a shallow copy and a
 * serialization-based copy. Images arrive as an array in entityImages and are folded into
 * entityImageList on the first getEntityImageList call, after which the array is dropped so later
 * calls do not append the same images again. setEntityImageList replaces the list and discards any
 * pending array. isSuccess always reports success and getErrorMsg yields an empty string, so this
 * type never signals failure by itself.
 */
package merchant.catalog2;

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

public class EntityDetail implements Serializable, Cloneable, ApiResponse {
    /**
     * Carries the "entity_images" name in its mapping annotation; the array is only a staging
     * place until getEntityImageList moves its elements into entityImageList.
     */
    @FieldMapping(name = "entity_images")
    public EntityImage[] entityImages;
    public String entity_name;
    public String entity_id;
    public String entity_address;
    public String entity_desc;
    public String entity_cellphone;
    public String entity_avg_stars;
    public String entity_country;
    public String entity_account_id;
    public int entity_category_code;
    /**
     * Starts empty rather than null so the first merge works without setup; if it is set to null,
     * merging is skipped and the array stays.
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
     * Appends every element of input to output and returns true; with either argument null nothing
     * changes and it returns false. Example: an empty list plus a two-image array yields a
     * two-element list and true.
     */
    private boolean parseImageUrls(ArrayList<EntityImage> output, EntityImage[] input) {
        boolean parsed = false;
        if (output != null && input != null) {
            Collections.addAll(output, input);
            parsed = true;
        }
        return parsed;
    }

    /**
     * The array is cleared only after a successful merge, so with a null list the array is kept
     * and this returns null.
     */
    public ArrayList<EntityImage> getEntityImageList() {
        if (parseImageUrls(entityImageList, this.entityImages)) {
            this.entityImages = null;
        }
        return entityImageList;
    }

    public void setEntityImageList(ArrayList<EntityImage> entityImageList) {
        this.entityImages = null;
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

    /**
     * Copies the list itself so adding or removing images on the copy leaves this object
     * untouched, though the EntityImage elements and the entityImages array stay shared; returns
     * null if super.clone throws.
     */
    @Override
    public EntityDetail clone() {
        EntityDetail entity = null;
        try {
            entity = (EntityDetail) super.clone();
            entity.entityImageList = entityImageList == null ? null : new ArrayList<>(entityImageList);
        } catch (final CloneNotSupportedException e) {
        }
        return entity;
    }

    /**
     * Writes this object to an in-memory stream and reads it back, so every serializable field,
     * images included, is copied; returns null if either step throws, and each copied image
     * reports success because its parse flag is transient.
     */
    public EntityDetail deepClone() {
        EntityDetail entity = null;
        try {
            final ByteArrayOutputStream memBuff = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(memBuff);
            out.writeObject(this);
            final ByteArrayInputStream input = new ByteArrayInputStream(memBuff.toByteArray());
            final ObjectInputStream in = new ObjectInputStream(input);
            entity = (EntityDetail) in.readObject();
        } catch (final IOException e) {
        } catch (final ClassNotFoundException e) {
        }
        return entity;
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
