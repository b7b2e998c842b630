/*
 * Serializable bean describing a product within a trade. Nearly every value is stored as a String
 * exactly as given, including amounts, prices and service times. No parsing or checks are done, so
 * callers must convert and validate them. The delivery flag is the only int field. All fields are
 * Strings, a String array or an int, so default Java serialization covers the whole object.
 */
package merchant.order;

import java.io.Serializable;

public class TradeProduct implements Serializable {
	private String trade_product_id;
	private String trade_product_name;
	private String trade_product_desc;
	/**
	 * May be null until set; no default array is created.
	 */
	private String[] trade_product_images;
	private String trade_product_amount;
	private String trade_product_unit_price;
	private String trade_product_type;
	/**
	 * Kept as text; no time format is enforced or parsed here.
	 */
	private String trade_product_service_start_time;
	private String trade_product_service_end_time;
	private String trade_product_service_time_flag;
	/**
	 * Plain int with default 0 until set; the class attaches no meaning to particular values.
	 */
	private int trade_product_is_delivery;
	private String trade_cash;
	private String trade_amount;
	private String trade_unit_price;

	public String getTrade_product_id() {
		return trade_product_id;
	}

	public void setTrade_product_id(String trade_product_id) {
		this.trade_product_id = trade_product_id;
	}

	public String getTrade_product_name() {
		return trade_product_name;
	}

	public void setTrade_product_name(String trade_product_name) {
		this.trade_product_name = trade_product_name;
	}

	public String getTrade_product_desc() {
		return trade_product_desc;
	}

	public void setTrade_product_desc(String trade_product_desc) {
		this.trade_product_desc = trade_product_desc;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller to its elements also change
	 * this object.
	 */
	public String[] getTrade_product_images() {
		return trade_product_images;
	}

	/**
	 * Keeps the caller's array reference as is; later changes to that array show up here.
	 */
	public void setTrade_product_images(String[] trade_product_images) {
		this.trade_product_images = trade_product_images;
	}

	public String getTrade_product_amount() {
		return trade_product_amount;
	}

	public void setTrade_product_amount(String trade_product_amount) {
		this.trade_product_amount = trade_product_amount;
	}

	public String getTrade_product_unit_price() {
		return trade_product_unit_price;
	}

	public void setTrade_product_unit_price(String trade_product_unit_price) {
		this.trade_product_unit_price = trade_product_unit_price;
	}

	public String getTrade_product_type() {
		return trade_product_type;
	}

	public void setTrade_product_type(String trade_product_type) {
		this.trade_product_type = trade_product_type;
	}

	public String getTrade_product_service_start_time() {
		return trade_product_service_start_time;
	}

	public void setTrade_product_service_start_time(String trade_product_service_start_time) {
		this.trade_product_service_start_time = trade_product_service_start_time;
	}

	public String getTrade_product_service_end_time() {
		return trade_product_service_end_time;
	}

	public void setTrade_product_service_end_time(String trade_product_service_end_time) {
		this.trade_product_service_end_time = trade_product_service_end_time;
	}

	public String getTrade_product_service_time_flag() {
		return trade_product_service_time_flag;
	}

	public void setTrade_product_service_time_flag(String trade_product_service_time_flag) {
		this.trade_product_service_time_flag = trade_product_service_time_flag;
	}

	public int getTrade_product_is_delivery() {
		return trade_product_is_delivery;
	}

	public void setTrade_product_is_delivery(int trade_product_is_delivery) {
		this.trade_product_is_delivery = trade_product_is_delivery;
	}

	public String getTrade_cash() {
		return trade_cash;
	}

	public void setTrade_cash(String trade_cash) {
		this.trade_cash = trade_cash;
	}

	public String getTrade_amount() {
		return trade_amount;
	}

	public void setTrade_amount(String trade_amount) {
		this.trade_amount = trade_amount;
	}

	public String getTrade_unit_price() {
		return trade_unit_price;
	}

	public void setTrade_unit_price(String trade_unit_price) {
		this.trade_unit_price = trade_unit_price;
	}

}
