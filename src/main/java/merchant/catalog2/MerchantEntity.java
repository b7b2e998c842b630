/*
 * Holds a merchant's details, mostly as public string fields, plus images that arrive as an array
 * annotated to map from entity_images. The array and the image list work as one store:
 * getEntityImageList moves the array's elements into the list and clears the array, and
 * setEntityImageList replaces the list and drops the array, so readers should go through the list
 * accessor. clone shares the list with the copy, while deepClone serializes the whole object. It
 * always reports success with an empty error message.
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

/** 
 * @商户信息
 *
 */
public class MerchantEntity implements Serializable, Cloneable, ApiResponse{
	/**
	 * @商户Id
	 */
	public String entity_id;
	
	/**
	 * @商户名
	 */
	public String entity_name;
	
	/**
	 * @商户描述
	 */
	public String entity_desc;
	
	/**
	 * @商户地址
	 */
	public String entity_address;
	
	/**
	 * @商户电话
	 */
	public String entity_cellphone;
	
	/**
	 * @商户图片
	 */
	@FieldMapping(name = "entity_images")
	public ProductImage[] entityImages;
	/**
	 * Starts empty so that images moved out of entityImages have somewhere to go, and
	 * setEntityImageList replaces it outright.
	 */
	public ArrayList<ProductImage> entityImageList = new ArrayList<ProductImage>();
	
    /**
     * @商户评价
     */
    public String entity_avg_stars;
    /**
     * 国家
     */
	public String entity_country;
	public String getEntity_country() {
		return entity_country;
	}

	public void setEntity_country(String entity_country) {
		this.entity_country = entity_country;
	}

	private int entity_category_code;
	
    public int getEntity_category_code() {
		return entity_category_code;
	}

	public void setEntity_category_code(int entity_category_code) {
		this.entity_category_code = entity_category_code;
	}
    
    public String entity_account_id;
    
    public String getEntity_account_id() {
		return entity_account_id;
	}

	public void setEntity_account_id(String entity_account_id) {
		this.entity_account_id = entity_account_id;
	}

	public ProductImage[] getEntityImages() {
		return entityImages;
	}

	public void setEntityImages(ProductImage[] entityImages) {
		this.entityImages = entityImages;
	}

	/**
	 * Appends every element of the array to the list in order and returns true. When either
	 * argument is null it changes nothing and returns false.
	 */
	private boolean parseImageUrls(ArrayList<ProductImage> imageList, ProductImage[] imageUrls) {
		if (imageList != null && imageUrls != null) {
			Collections.addAll(imageList, imageUrls);
			return true;
		}
		return false;
	}
	
    public ArrayList<ProductImage> getEntityImageList() {
		// Moves the array into the list only once. With two images in entityImages and an empty
		// list, the first call leaves two in the list and a null array, so a second call adds
		// nothing. An array set later is appended after whatever the list already holds.
		if (parseImageUrls(entityImageList, entityImages)) {
			entityImages = null;
		}
		return entityImageList;
	}

	public void setEntityImageList(ArrayList<ProductImage> entityImageList) {
		// Dropping the array stops a later getEntityImageList from appending the old images onto
		// the new list.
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
     * Shallow copy: the original and the copy share the same entityImageList. The entityImages
     * array is moved into that list first, so neither copy adds it again.
     */
    public MerchantEntity clone() {
        MerchantEntity merchantEntity = null;
        getEntityImageList();
        try {
        	merchantEntity = (MerchantEntity) super.clone();
        } catch (CloneNotSupportedException e) {}
        // super.clone cannot throw here because the class implements Cloneable, so null does not
        // come back in practice.
        return merchantEntity;
    }

    public MerchantEntity deepClone() {
        MerchantEntity merchantItem = null;
        try {
            // Round-trips this object through an in-memory byte stream, so the copy gets its own
            // list and its own image objects. It returns null if writing or reading fails.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = null;
            oo = new ObjectOutputStream(bo);
            oo.writeObject(this);

            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
            ObjectInputStream oi = null;
            oi = new ObjectInputStream(bi);
            merchantItem = (MerchantEntity) oi.readObject();
        } catch (IOException | ClassNotFoundException e) {}
        return merchantItem;
    }
	
	  public boolean isSuccess() {
			return true;
		}
		public String getErrorMsg() {
			return "";
		}
}
