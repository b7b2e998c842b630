/*
 * Plain serializable record for one user comment, accessed only through getter and setter pairs
 * with no checks or derived values. It carries two parallel sets of ids, one on the product side
 * and one on the coupon side. Nothing here links either set to comment_type.
 */
package merchant.session;

import java.io.Serializable;

public class Comment implements Serializable {
	private String comment_content;
	/**
	 * The rating is a double, so fractional values such as 4.5 can be stored.
	 */
	private double comment_star;
	/**
	 * The count is stored as a string, not a number, so callers must parse it before doing
	 * arithmetic.
	 */
	private String comment_useful_count;
	private String comment_user_name;
	/**
	 * Held as a long; nothing in this class fixes its unit.
	 */
	private long comment_create_date;
	private String comment_type;
	/**
	 * Product-side ids: the comment, the product and its entity, with the entity id kept as a
	 * string.
	 */
	private int product_comment_id;

	private int product_id;

	private String product_entity_id;

	/**
	 * Coupon-side ids, mirroring the product-side trio.
	 */
	private int coupon_comment_id;

	private int coupon_id;

	private String coupon_entity_id;

	public int getCoupon_comment_id() {
		return coupon_comment_id;
	}

	public void setCoupon_comment_id(int coupon_comment_id) {
		this.coupon_comment_id = coupon_comment_id;
	}

	public int getCoupon_id() {
		return coupon_id;
	}

	public void setCoupon_id(int coupon_id) {
		this.coupon_id = coupon_id;
	}

	public String getCoupon_entity_id() {
		return coupon_entity_id;
	}

	public void setCoupon_entity_id(String coupon_entity_id) {
		this.coupon_entity_id = coupon_entity_id;
	}

	public String getComment_content() {
		return comment_content;
	}

	public void setComment_content(String comment_content) {
		this.comment_content = comment_content;
	}

	public double getComment_star() {
		return comment_star;
	}

	public void setComment_star(double comment_star) {
		this.comment_star = comment_star;
	}

	public String getComment_useful_count() {
		return comment_useful_count;
	}

	public void setComment_useful_count(String comment_useful_count) {
		this.comment_useful_count = comment_useful_count;
	}

	public long getComment_create_date() {
		return comment_create_date;
	}

	public void setComment_create_date(long comment_create_date) {
		this.comment_create_date = comment_create_date;
	}

	public String getComment_user_name() {
		return comment_user_name;
	}

	public void setComment_user_name(String comment_user_name) {
		this.comment_user_name = comment_user_name;
	}

	public String getComment_type() {
		return comment_type;
	}

	public void setComment_type(String comment_type) {
		this.comment_type = comment_type;
	}

	public int getProduct_comment_id() {
		return product_comment_id;
	}

	public void setProduct_comment_id(int product_comment_id) {
		this.product_comment_id = product_comment_id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}

	public String getProduct_entity_id() {
		return product_entity_id;
	}

	public void setProduct_entity_id(String product_entity_id) {
		this.product_entity_id = product_entity_id;
	}
}
