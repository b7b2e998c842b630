/*
 * Holds one coupon card's data as a serializable bean in which each private field has exactly one
 * plain getter and setter, with no validation or rules linking fields, and with all times kept as
 * unparsed Strings.
 */
package merchant.coupon;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding, removing
 * or retyping a field changes it and stops older serialized copies from being read back.
 */
public class CouponCard implements Serializable {

	private String collection_time;		//领取时间
	private String shop_title;				//卡券所在商家
	/**
	 * As a primitive boolean, an unset card reports false, and an unknown state cannot be told
	 * apart from false.
	 */
	private boolean use_state;			//使用状态
	private int card_type;
	private String card_name;
	/**
	 * The setter stores the caller's array and the getter returns that same reference, so changes
	 * made through either are seen by every holder; null is kept as is.
	 */
	private String[] picture_card;
	private String card_coupon_content;
	private String card_validity_period_star_time;
	private String card_validity_period_end_time;
	private String use_time;				//使用时间
	
	public String getCollection_time() {
		return collection_time;
	}

	public void setCollection_time(String collection_time) {
		this.collection_time = collection_time;
	}

	public String getShop_title() {
		return shop_title;
	}

	public void setShop_title(String shop_title) {
		this.shop_title = shop_title;
	}

	/**
	 * Bean introspection pairs this boolean is-getter with setUse_state as the property use_state.
	 */
	public boolean isUse_state() {
		return use_state;
	}

	public void setUse_state(boolean use_state) {
		this.use_state = use_state;
	}

	public int getCard_type() {
		return card_type;
	}

	public void setCard_type(int card_type) {
		this.card_type = card_type;
	}

	public String getCard_name() {
		return card_name;
	}

	public void setCard_name(String card_name) {
		this.card_name = card_name;
	}

	public String[] getPicture_card() {
		return picture_card;
	}

	public void setPicture_card(String[] picture_card) {
		this.picture_card = picture_card;
	}

	public String getCard_coupon_content() {
		return card_coupon_content;
	}

	public void setCard_coupon_content(String card_coupon_content) {
		this.card_coupon_content = card_coupon_content;
	}

	public String getCard_validity_period_star_time() {
		return card_validity_period_star_time;
	}

	public void setCard_validity_period_star_time(
			String card_validity_period_star_time) {
		this.card_validity_period_star_time = card_validity_period_star_time;
	}

	public String getCard_validity_period_end_time() {
		return card_validity_period_end_time;
	}

	public void setCard_validity_period_end_time(
			String card_validity_period_end_time) {
		this.card_validity_period_end_time = card_validity_period_end_time;
	}

	public String getUse_time() {
		return use_time;
	}

	public void setUse_time(String use_time) {
		this.use_time = use_time;
	}

	
}
