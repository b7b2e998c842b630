/*
 * Holds one trade record as a bean, with each value reached through its own get and set pair.
 * Almost all values are strings kept as given, beside a timeout boolean, an int order_Type, a
 * string array trade_comm_images and a DeliveryAddress. Nothing converts or checks values, so
 * dates, amounts and prices stay text, and fields never set read as null, false or 0.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.annotation.FieldMapping;

public class TradeRecord implements Serializable {

	/**
	 * trade_date and trade_amount are text; any date or sum needs the caller to parse them first.
	 */
	private String trade_date;
	private String trade_amount;
	private String trade_no;
	private String trade_biz_no;
	private String trade_comm_name;
	private String trade_to_account;
	private String trade_comm_desc;
	private String trade_to_user_name;
	private String trade_to_entity;
	private String trade_to_entity_name;
	private String trade_entity_name;
	private String trade_gold_amount;
	/**
	 * payment_deadline and the two service times are stored as text, with no check that start
	 * comes before end.
	 */
	private String payment_deadline;
	private String trade_service_start_time;
	private String trade_service_end_time;
	private String trade_unit_price;
	 /**
	  * trade_to_entity_id sits beside trade_to_entity and trade_to_entity_name; they are three
	  * separate fields, and setting one does not change the others.
	  */
	 private String trade_to_entity_id;
	 
	 private String trade_note_type;

	 /**
	  * trade_price and trade_unit_price are separate fields; neither is derived from the other or
	  * from trade_amount.
	  */
	 private String trade_price;
	 private String trade_comm_id;
	 
	 /**
	  * timeout holds only what setTimeout last stored; no code here compares payment_deadline with
	  * the clock to set it.
	  */
	 private boolean timeout;
	 
	 @FieldMapping(name="trade_delivery_addr")
	 private DeliveryAddress deliveryAddress;
	 
	 /**
	  * getTrade_comm_images and setTrade_comm_images pass the array itself, so changes made
	  * through a returned array show up in this record.
	  */
	 private String[] trade_comm_images;
	 
	 /**
	  * order_Type has no checked range and reads 0 until set.
	  */
	 private int order_Type;
	 
	 
	public String getTrade_service_start_time() {
		return trade_service_start_time;
	}
	public void setTrade_service_start_time(String trade_service_start_time) {
		this.trade_service_start_time = trade_service_start_time;
	}
	public String getTrade_service_end_time() {
		return trade_service_end_time;
	}
	public void setTrade_service_end_time(String trade_service_end_time) {
		this.trade_service_end_time = trade_service_end_time;
	}
	public String getTrade_to_entity_id() {
		return trade_to_entity_id;
	}
	public void setTrade_to_entity_id(String trade_to_entity_id) {
		this.trade_to_entity_id = trade_to_entity_id;
	}
	public String getTrade_entity_name() {
		return trade_entity_name;
	}
	public void setTrade_entity_name(String trade_entity_name) {
		this.trade_entity_name = trade_entity_name;
	}
	public String getTrade_unit_price() {
		return trade_unit_price;
	}
	public void setTrade_unit_price(String trade_unit_price) {
		this.trade_unit_price = trade_unit_price;
	}
	/**
	 * The boolean getter is named isTimeout, so it pairs with setTimeout.
	 */
	public boolean isTimeout() {
		return timeout;
	}
	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}
	public int getOrder_Type() {
		return order_Type;
	}
	public void setOrder_Type(int order_Type) {
		this.order_Type = order_Type;
	}
	public String[] getTrade_comm_images() {
		return trade_comm_images;
	}
	public void setTrade_comm_images(String[] trade_comm_images) {
		this.trade_comm_images = trade_comm_images;
	}
	public String getTrade_note_type() {
		return trade_note_type;
	}
	public void setTrade_note_type(String trade_note_type) {
		this.trade_note_type = trade_note_type;
	}
	public String getTrade_to_entity() {
		return trade_to_entity;
	}
	public void setTrade_to_entity(String trade_to_entity) {
		this.trade_to_entity = trade_to_entity;
	}
	public String getTrade_to_user_name() {
		return trade_to_user_name;
	}
	public void setTrade_to_user_name(String trade_to_user_name) {
		this.trade_to_user_name = trade_to_user_name;
	}
	public String getTrade_to_entity_name() {
		return trade_to_entity_name;
	}
	public void setTrade_to_entity_name(String trade_to_entity_name) {
		this.trade_to_entity_name = trade_to_entity_name;
	}
	public String getTrade_gold_amount() {
		return trade_gold_amount;
	}
	public void setTrade_gold_amount(String trade_gold_amount) {
		this.trade_gold_amount = trade_gold_amount;
	}
	public String getTrade_comm_desc() {
		return trade_comm_desc;
	}
	public void setTrade_comm_desc(String trade_comm_desc) {
		this.trade_comm_desc = trade_comm_desc;
	}
	public String getPayment_deadline() {
		return payment_deadline;
	}
	public void setPayment_deadline(String payment_deadline) {
		this.payment_deadline = payment_deadline;
	}
	public String getTrade_comm_name() {
		return trade_comm_name;
	}
	public void setTrade_comm_name(String trade_comm_name) {
		this.trade_comm_name = trade_comm_name;
	}
	public String getTrade_date() {
		return trade_date;
	}
	public void setTrade_date(String trade_date) {
		this.trade_date = trade_date;
	}
	public String getTrade_amount() {
		return trade_amount;
	}
	public void setTrade_amount(String trade_amount) {
		this.trade_amount = trade_amount;
	}
	public String getTrade_no() {
		return trade_no;
	}
	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
	}
	public String getTrade_biz_no() {
		return trade_biz_no;
	}
	public void setTrade_biz_no(String trade_biz_no) {
		this.trade_biz_no = trade_biz_no;
	}
	/**
	 * Returns the stored DeliveryAddress itself, so edits made through it change this record's
	 * address.
	 */
	public DeliveryAddress getDeliveryAddress() {
		return deliveryAddress;
	}
	public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	/**
	 * notifica_id is declared among the accessors but is stored and returned like every other
	 * string field.
	 */
	private String notifica_id;
	
	public String getNotifica_id() {
		return notifica_id;
	}
	public void setNotifica_id(String notifica_id) {
		this.notifica_id = notifica_id;
	}
	public String getTrade_to_account() {
		return trade_to_account;
	}
	public void setTrade_to_account(String trade_to_account) {
		this.trade_to_account = trade_to_account;
	}
	public String getTrade_comm_id() {
		return trade_comm_id;
	}
	public void setTrade_comm_id(String trade_comm_id) {
		this.trade_comm_id = trade_comm_id;
	}
	public String getTrade_price() {
		return trade_price;
	}
	public void setTrade_price(String trade_price) {
		this.trade_price = trade_price;
	}
	 
	 
}
