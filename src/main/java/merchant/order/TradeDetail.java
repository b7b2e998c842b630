/*
 * Holds the full detail of one trade as a serializable bean: numbers, cash and gold amounts,
 * delivery charges and threshold, dates and deadline, payee and entity contact data, the delivery
 * address and the products. Each private field has one getter and one setter, and no setter checks
 * or derives another field. Most amounts are Strings, while the two cash totals are doubles and
 * the dates are longs, so callers convert as needed. TradeDetailResponse uses this type for both
 * its trade_detail and trade_order fields.
 */
package merchant.order;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so changing the field list changes the derived one and blocks
 * reading back instances serialized before the change.
 */
public class TradeDetail implements Serializable {

	private String trade_no;
	private String trade_biz_no;
	/**
	 * trade_amount, trade_cash_amount and trade_gold_amount are separate Strings; nothing here
	 * checks that cash plus gold equals the amount.
	 */
	private String trade_amount;
	private String trade_cash_amount;
	private String trade_gold_amount;
	private String trade_delivery_charge_cash;
	private String trade_delivery_charge_gold;
	/**
	 * trade_total_gold is a String while trade_total_cash below it is a double, which reads 0.0
	 * when never set, so a zero total cannot be told apart from a missing one.
	 */
	private String trade_total_gold;
	private double trade_total_cash;
	/**
	 * Both longs default to 0 when never set; this class fixes no unit for them and does not check
	 * the deadline against trade_date.
	 */
	private long trade_date;
	private long trade_payment_deadline;
	private String trade_to_account_id;
	private String trade_to_entity_id;
	private String trade_note_type;
	private String trade_pay_flag;
	private String trade_to_user_name;
	private String trade_to_cell_phone;
	/**
	 * The address object, like the product array below it, is stored and returned by reference, so
	 * changes made through a getter's result reach every holder.
	 */
	private DeliveryAddress trade_delivery_addr;
	/**
	 * The unqualified TradeProduct resolves to merchant.order.TradeProduct because this file
	 * imports no other type of that name, so it is not the merchant.notify type that
	 * NotificationContent uses.
	 */
	private TradeProduct[] trade_products;
	private String trade_type;
	private String trade_entity_id;
	/**
	 * trade_cash, trade_gold and trade_delivery_charge are stored apart from the similarly named
	 * amount and charge fields above, and nothing here keeps each pair in step.
	 */
	private String trade_cash;
	private String trade_gold;
	private String trade_delivery_charge;
	/**
	 * trade_cash_total is a double and trade_gold_total is a String, the same type split as
	 * trade_total_cash and trade_total_gold; filling it from a String amount needs parsing, e.g.
	 * Double.parseDouble("12.50") gives 12.5.
	 */
	private double trade_cash_total;
	private String trade_gold_total;
	/**
	 * Kept as a String, and nothing here compares it with any delivery charge.
	 */
	private String trade_delivery_charge_threshold;
	private String trade_entity_name;
	private String trade_entity_cellphone;
	private String trade_entity_address;
	/**
	 * This int defaults to 0 when unset, and this class gives no meaning to particular values.
	 */
	private int    trade_is_delivery;
	/**
	 * Also defaults to 0, and it is set independently of trade_date.
	 */
	private long trade_purchase_date;
	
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
	public String getTrade_amount() {
		return trade_amount;
	}
	public void setTrade_amount(String trade_amount) {
		this.trade_amount = trade_amount;
	}
	public String getTrade_gold_amount() {
		return trade_gold_amount;
	}
	public void setTrade_gold_amount(String trade_gold_amount) {
		this.trade_gold_amount = trade_gold_amount;
	}
	public String getTrade_cash_amount() {
		return trade_cash_amount;
	}
	public void setTrade_cash_amount(String trade_cash_amount) {
		this.trade_cash_amount = trade_cash_amount;
	}
	public String getTrade_delivery_charge_cash() {
		return trade_delivery_charge_cash;
	}
	public void setTrade_delivery_charge_cash(String trade_delivery_charge_cash) {
		this.trade_delivery_charge_cash = trade_delivery_charge_cash;
	}
	public String getTrade_delivery_charge_gold() {
		return trade_delivery_charge_gold;
	}
	public void setTrade_delivery_charge_gold(String trade_delivery_charge_gold) {
		this.trade_delivery_charge_gold = trade_delivery_charge_gold;
	}
	public String getTrade_total_gold() {
		return trade_total_gold;
	}
	public void setTrade_total_gold(String trade_total_gold) {
		this.trade_total_gold = trade_total_gold;
	}
	public double getTrade_total_cash() {
		return trade_total_cash;
	}
	public void setTrade_total_cash(double trade_total_cash) {
		this.trade_total_cash = trade_total_cash;
	}
	public long getTrade_date() {
		return trade_date;
	}
	public void setTrade_date(long trade_date) {
		this.trade_date = trade_date;
	}
	public long getTrade_payment_deadline() {
		return trade_payment_deadline;
	}
	public void setTrade_payment_deadline(long trade_payment_deadline) {
		this.trade_payment_deadline = trade_payment_deadline;
	}
	public String getTrade_to_account_id() {
		return trade_to_account_id;
	}
	public void setTrade_to_account_id(String trade_to_account_id) {
		this.trade_to_account_id = trade_to_account_id;
	}
	public String getTrade_to_entity_id() {
		return trade_to_entity_id;
	}
	public void setTrade_to_entity_id(String trade_to_entity_id) {
		this.trade_to_entity_id = trade_to_entity_id;
	}
	public String getTrade_note_type() {
		return trade_note_type;
	}
	public void setTrade_note_type(String trade_note_type) {
		this.trade_note_type = trade_note_type;
	}
	public String getTrade_pay_flag() {
		return trade_pay_flag;
	}
	public void setTrade_pay_flag(String trade_pay_flag) {
		this.trade_pay_flag = trade_pay_flag;
	}
	
	public String getTrade_to_user_name() {
		return trade_to_user_name;
	}
	public void setTrade_to_user_name(String trade_to_user_name) {
		this.trade_to_user_name = trade_to_user_name;
	}
	public String getTrade_to_cell_phone() {
		return trade_to_cell_phone;
	}
	public void setTrade_to_cell_phone(String trade_to_cell_phone) {
		this.trade_to_cell_phone = trade_to_cell_phone;
	}
	public String getTrade_entity_name() {
		return trade_entity_name;
	}
	public void setTrade_entity_name(String trade_entity_name) {
		this.trade_entity_name = trade_entity_name;
	}
	public String getTrade_entity_cellphone() {
		return trade_entity_cellphone;
	}
	public void setTrade_entity_cellphone(String trade_entity_cellphone) {
		this.trade_entity_cellphone = trade_entity_cellphone;
	}
	public String getTrade_entity_address() {
		return trade_entity_address;
	}
	public void setTrade_entity_address(String trade_entity_address) {
		this.trade_entity_address = trade_entity_address;
	}
	public int getTrade_is_delivery() {
		return trade_is_delivery;
	}
	public void setTrade_is_delivery(int trade_is_delivery) {
		this.trade_is_delivery = trade_is_delivery;
	}
	public String getTrade_delivery_charge_threshold() {
		return trade_delivery_charge_threshold;
	}
	public void setTrade_delivery_charge_threshold(String trade_delivery_charge_threshold) {
		this.trade_delivery_charge_threshold = trade_delivery_charge_threshold;
	}
	public DeliveryAddress getTrade_delivery_addr() {
		return trade_delivery_addr;
	}
	public void setTrade_delivery_addr(DeliveryAddress trade_delivery_addr) {
		this.trade_delivery_addr = trade_delivery_addr;
	}
	public TradeProduct[] getTrade_products() {
		return trade_products;
	}
	public void setTrade_products(TradeProduct[] trade_products) {
		this.trade_products = trade_products;
	}
	
	public String getTrade_type() {
		return trade_type;
	}
	public void setTrade_type(String trade_type) {
		this.trade_type = trade_type;
	}
	
	public String getTrade_entity_id() {
		return trade_entity_id;
	}
	public void setTrade_entity_id(String trade_entity_id) {
		this.trade_entity_id = trade_entity_id;
	}
	
	
	public String getTrade_cash() {
		return trade_cash;
	}
	public void setTrade_cash(String trade_cash) {
		this.trade_cash = trade_cash;
	}
	public String getTrade_gold() {
		return trade_gold;
	}
	public void setTrade_gold(String trade_gold) {
		this.trade_gold = trade_gold;
	}
	public String getTrade_delivery_charge() {
		return trade_delivery_charge;
	}
	public void setTrade_delivery_charge(String trade_delivery_charge) {
		this.trade_delivery_charge = trade_delivery_charge;
	}
	public double getTrade_cash_total() {
		return trade_cash_total;
	}
	public void setTrade_cash_total(double trade_cash_total) {
		this.trade_cash_total = trade_cash_total;
	}
	public String getTrade_gold_total() {
		return trade_gold_total;
	}
	public void setTrade_gold_total(String trade_gold_total) {
		this.trade_gold_total = trade_gold_total;
	}
	
	public long getTrade_purchase_date() {
		return trade_purchase_date;
	}
	public void setTrade_purchase_date(long trade_purchase_date) {
		this.trade_purchase_date = trade_purchase_date;
	}
	
}
