/*
 * Holds one merchant's data as a serializable bean whose getters and setters store and return each
 * field as given. The id and category are ints while the managing account id is a string, and
 * images are CommodityImage objects rather than the plain URL strings used by Coupon and Product.
 */
package merchant.model2;

import java.io.Serializable;

import merchant.catalog2.CommodityImage;

/**
 * 商家
 *
 */
public class Entity implements Serializable {

    /**
     * An int id, while Coupon refers to its merchant through a string id, so linking the two needs
     * a conversion.
     */
    private int entity_id; //Value:占位符 商家id
    
    private String entity_name; //Value:占位符 商家名称
    
    private int entity_category_code; //Value:占位符 商家分类
   
    private String entity_desc; //Value:占位符 商家描述

    private String entity_address; //Value:占位符 商家地址

    /**
     * Kept as a string and stored without any format check.
     */
    private String entity_cellphone; //Value:占位符 商家手机号

    /**
     * The getter returns this array itself, so changes by a caller alter the entity.
     */
    private CommodityImage[] entity_images;  //Value: 商家图片

    /**
     * Defaults to 0.0 until set.
     */
    private double entity_avg_stars; //Value:占位符 商家平均评分

    private String entity_account_id; //Value:占位符 商家所管理的管理员id

    private String entity_country; //Value:占位符 商家所属国家

	public int getEntity_category_code() {
		return entity_category_code;
	}

	public void setEntity_category_code(int entity_category_code) {
		this.entity_category_code = entity_category_code;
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

	public CommodityImage[] getEntity_images() {
		return entity_images;
	}

	public void setEntity_images(CommodityImage[] entity_images) {
		this.entity_images = entity_images;
	}

	public double getEntity_avg_stars() {
		return entity_avg_stars;
	}

	public void setEntity_avg_stars(double entity_avg_stars) {
		this.entity_avg_stars = entity_avg_stars;
	}

	public String getEntity_account_id() {
		return entity_account_id;
	}

	public void setEntity_account_id(String entity_account_id) {
		this.entity_account_id = entity_account_id;
	}

	public String getEntity_country() {
		return entity_country;
	}

	public void setEntity_country(String entity_country) {
		this.entity_country = entity_country;
	}
}
