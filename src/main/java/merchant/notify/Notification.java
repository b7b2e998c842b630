/*
 * Describes one notification as a serializable bean: an id, type, status, business and trade
 * numbers, a text content String and a structured NotificationContent, plus String constants for
 * type values. Apart from getNotificaUpdateDate, which parses the stored update date into a long,
 * each method only reads or writes one field.
 */
package merchant.notify;

import java.io.Serializable;

public class Notification implements Serializable {

	/**
	 * These type values are plain Strings, not an enum, so they must be compared with equals; ==
	 * would test identity.
	 */
	public static final String TYPE_PRE_PRODUCT = "pre-product";
	public static final String TYPE_PRE_SPOT_PRODUCT = "spot-product";
	public static final String TYPE_CASH = "cash";

	public static final String TYPE_PRE_BOOKING_SERVICE = "booking-service";
	public static final String TYPE_SECKILL = "seckill";
	public static final String TYPE_GRAB = "grab";
	public static final String TYPE_COUPON = "coupon";
	
	private String notifica_id;  //通知ID
	private String notifica_content;
	/**
	 * Held next to the String notifica_content, and the two are set independently; neither setter
	 * touches the other.
	 */
	private NotificationContent notifica_content_new;
	private String notifica_type;		
	private String notifica_status;
	private String notifica_biz_no;
	private String notifica_trade_no;
	/**
	 * Kept as a String; getNotificaUpdateDate is the only method here that turns it into a number.
	 */
	private String notifica_update_date;
	private String notifica_business_type;
	private String notifica_trade_status;
	
	
	public String getNotifica_id() {
		return notifica_id;
	}
	public void setNotifica_id(String notifica_id) {
		this.notifica_id = notifica_id;
	}
	public String getNotifica_content() {
		return notifica_content;
	}
	public void setNotifica_content(String notifica_content) {
		this.notifica_content = notifica_content;
	}
	public NotificationContent getNotifica_content_new() {
		return notifica_content_new;
	}
	public void setNotifica_content_new(
			NotificationContent notifica_content_new) {
		this.notifica_content_new = notifica_content_new;
	}
	public String getNotifica_type() {
		return notifica_type;
	}
	public void setNotifica_type(String notifica_type) {
		this.notifica_type = notifica_type;
	}
	public String getNotifica_status() {
		return notifica_status;
	}
	public void setNotifica_status(String notifica_status) {
		this.notifica_status = notifica_status;
	}
	public String getNotifica_biz_no() {
		return notifica_biz_no;
	}
	public void setNotifica_biz_no(String notifica_biz_no) {
		this.notifica_biz_no = notifica_biz_no;
	}
	public String getNotifica_trade_no() {
		return notifica_trade_no;
	}
	public void setNotifica_trade_no(String notifica_trade_no) {
		this.notifica_trade_no = notifica_trade_no;
	}
	public String getNotifica_update_date() {
		return notifica_update_date;
	}
	public void setNotifica_update_date(String notifica_update_date) {
		this.notifica_update_date = notifica_update_date;
	}
	
	public String getNotifica_business_type() {
		return notifica_business_type;
	}

	public void setNotifica_business_type(String notifica_business_type) {
		this.notifica_business_type = notifica_business_type;
	}

	/**
	 * Parses with Long.valueOf as a base-10 integer and unboxes it, e.g. "42" gives 42L; null, a
	 * decimal such as "4.2" or surrounding spaces throw NumberFormatException. Nothing is cached,
	 * so each call parses again.
	 */
	public long getNotificaUpdateDate()
	{
		return Long.valueOf(notifica_update_date);
	}
	
	public String getNotifica_trade_status() {
		return notifica_trade_status;
	}
	public void setNotifica_trade_status(String notifica_trade_status) {
		this.notifica_trade_status = notifica_trade_status;
	}
	
}
