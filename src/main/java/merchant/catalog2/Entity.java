/*
 * Holds one entity record from an API response: text fields such as name, address, distance and
 * average stars, plus the entity's images. Images can arrive as an array in entityImages, which
 * carries a FieldMapping annotation named entity_images. The first call to getEntityImageList
 * appends that array to entityImageList and then clears the array. clone runs that merge before
 * copying, while deepClone copies through Java serialization. isSuccess and getErrorMsg always
 * report success with an empty message.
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

public class Entity implements Serializable, Cloneable, ApiResponse {

    public String entity_id;
    public String entity_account_id;
    public String entity_name;
    public String entity_desc;
    public String entity_cellphone;
    public String entity_address;
    public String entity_distance;
    public String entity_avg_stars;
    /**
     * Array form of the images, set by setEntityImages or by annotation-driven mapping; it stays
     * pending until getEntityImageList moves it into entityImageList.
     */
    @FieldMapping(name = "entity_images")
    public EntityImage2[] entityImages;
    /**
     * Starts empty, so the first merge has a list to append to; if setEntityImageList passes null,
     * no merge happens and the array stays pending.
     */
    public ArrayList<EntityImage2> entityImageList = new ArrayList<>();
    private String entity_country;
    public String entity_twice_flag;

    public String getEntity_country() {
        return entity_country;
    }

    public void setEntity_country(String entity_country) {
        this.entity_country = entity_country;
    }

    public void setEntityImages(EntityImage2[] entityImages) {
        this.entityImages = entityImages;
    }

    /**
     * Returns true only when both the list and the array are non-null, so an empty array still
     * counts as merged.
     */
    private boolean parseImageUrls(ArrayList<EntityImage2> arrayList, EntityImage2[] images) {
        boolean result = false;
        if (arrayList != null && images != null) {
            Collections.addAll(arrayList, images);
            result = true;
        }
        return result;
    }

    public ArrayList<EntityImage2> getEntityImageList() {
        // Clearing the array after the append makes the merge happen once. With 2 pending images,
        // the first call leaves the list at size 2 and a second call leaves it at 2 rather than 4.
        if (parseImageUrls(entityImageList, entityImages)) {
            entityImages = null;
        }
        return entityImageList;
    }

    public void setEntityImageList(ArrayList<EntityImage2> entityImageList) {
        // Dropping the pending array keeps a later getEntityImageList from appending old images
        // onto the list just set.
        this.entityImages = null;
        this.entityImageList = entityImageList;
    }

    public String getEntity_account_id() {
        return entity_account_id;
    }

    public void setEntity_account_id(String entity_account_id) {
        this.entity_account_id = entity_account_id;
    }

    public String getEntity_twice_flag() {
        return entity_twice_flag;
    }

    public void setEntity_twice_flag(String entity_twice_flag) {
        this.entity_twice_flag = entity_twice_flag;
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

    public String getEntity_distance() {
        return entity_distance;
    }

    public void setEntity_distance(String entity_distance) {
        this.entity_distance = entity_distance;
    }

    public String getEntity_avg_stars() {
        return entity_avg_stars;
    }

    public void setEntity_avg_stars(String entity_avg_stars) {
        this.entity_avg_stars = entity_avg_stars;
    }

    @Override
    public Entity clone() {
        Entity o = null;
        // The merge must run before the shallow copy, because the copy shares both the list and
        // the array. Without it, the original and the copy would each append the same pending
        // images into their one shared list.
        getEntityImageList();
        try {
            // Shallow copy: the clone shares the image list and the image objects with this
            // instance.
            o = (Entity)super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    public Entity deepClone() {
        Entity o = null;
        try {
            // Writing and reading back the whole object gives the copy its own list and its own
            // EntityImage2 objects, which are Serializable. Any IOException or
            // ClassNotFoundException makes this return null.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            o = (Entity) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {

        }
        return o;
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
