/*
 * Holds one trade order's summary as a serializable bean with numbers, cash and gold amounts,
 * delivery charges, totals, dates, payee details and products. Every field here also appears in
 * TradeDetail with the same name and type, but TradeDetail's delivery address, entity, alternate
 * cash and gold, and threshold fields are absent. There is no logic beyond one getter and one
 * setter per field, and TradeOrderResponse carries an array of these.
 */
package merchant.order;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so changing the field list changes the derived one and blocks
 * reading back older serialized instances.
 */
public class TradeOrder implements Serializable {

	private String trade_no;
	private String trade_biz_no;
	private String trade_amount;
	private String trade_cash_amount;
	/**
	 * trade_gold_amount and trade_cash_amount are Strings kept apart from trade_amount, and
	 * nothing checks that they add up.
	 */
	private String trade_gold_amount;
	private String trade_delivery_charge_cash;
	private String trade_delivery_charge_gold;
	private String trade_total_gold;
	/**
	 * Unlike the String trade_total_gold before it, this is a double, so it reads 0.0 when never
	 * set.
	 */
	private double trade_total_cash;
	/**
	 * trade_date and trade_payment_deadline are longs that default to 0; this class fixes no unit
	 * and no order between them.
	 */
	private long trade_date;
	private long trade_payment_deadline;
	private String trade_to_account_id;
	private String trade_to_entity_id;
	private String trade_note_type;
	private String trade_pay_flag;
	private String trade_to_cell_phone;
	private String trade_to_user_name;
	
	/**
	 * The unqualified TradeProduct resolves to merchant.order.TradeProduct since no import names
	 * another, and the array is stored and returned by reference.
	 */
	private TradeProduct[] trade_products;
	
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
	
	public String getTrade_to_cell_phone() {
		return trade_to_cell_phone;
	}
	public void setTrade_to_cell_phone(String trade_to_cell_phone) {
		this.trade_to_cell_phone = trade_to_cell_phone;
	}
	public String getTrade_to_user_name() {
		return trade_to_user_name;
	}
	public void setTrade_to_user_name(String trade_to_user_name) {
		this.trade_to_user_name = trade_to_user_name;
	}
	public TradeProduct[] getTrade_products() {
		return trade_products;
	}
	public void setTrade_products(TradeProduct[] trade_products) {
		this.trade_products = trade_products;
	}
}
