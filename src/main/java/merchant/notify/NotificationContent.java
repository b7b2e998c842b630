/*
 * Carries the structured body of a notification's trade, namely amounts, currency and display
 * flags, title, description, products and a delivery address. All amounts are Strings, and the
 * product array and address object are stored by reference, so this bean neither parses, totals
 * nor copies anything.
 */
package merchant.notify;

import java.io.Serializable;
import merchant.order.DeliveryAddress;

public class NotificationContent implements Serializable {

	/**
	 * trade_amount, trade_money_amount and trade_delivery_charge_amount are independent Strings;
	 * nothing here parses them or checks that they add up.
	 */
	private String trade_amount;
	private String trade_money_amount;
	private String trade_delivery_charge_amount;
	private String trade_currency_flag;
	/**
	 * The setter and getter pass the same array through, so edits by any holder show up here, and
	 * it stays null until set.
	 */
	private TradeProduct[] trade_products;	
	private DeliveryAddress trade_delivery_addr;
	private String trade_title;
	private String trade_show_flag;
	private String trade_desc;
	public String getTrade_desc() {
		return trade_desc;
	}
	public void setTrade_desc(String trade_desc) {
		this.trade_desc = trade_desc;
	}
	public String getTrade_show_flag() {
		return trade_show_flag;
	}
	public void setTrade_show_flag(String trade_show_flag) {
		this.trade_show_flag = trade_show_flag;
	}
	public String getTrade_title() {
		return trade_title;
	}
	public void setTrade_title(String trade_title) {
		this.trade_title = trade_title;
	}
	
	public String getTrade_currency_flag() {
		return trade_currency_flag;
	}
	public void setTrade_currency_flag(String trade_currency_flag) {
		this.trade_currency_flag = trade_currency_flag;
	}
	public String getTrade_amount() {
		return trade_amount;
	}
	public void setTrade_amount(String trade_amount) {
		this.trade_amount = trade_amount;
	}
	public String getTrade_money_amount() {
		return trade_money_amount;
	}
	public void setTrade_money_amount(String trade_money_amount) {
		this.trade_money_amount = trade_money_amount;
	}
	public String getTrade_delivery_charge_amount() {
		return trade_delivery_charge_amount;
	}
	public void setTrade_delivery_charge_amount(
			String trade_delivery_charge_amount) {
		this.trade_delivery_charge_amount = trade_delivery_charge_amount;
	}
	public TradeProduct[] getTrade_products() {
		return trade_products;
	}
	public void setTrade_products(TradeProduct[] trade_products) {
		this.trade_products = trade_products;
	}
	public DeliveryAddress getTrade_delivery_addr() {
		return trade_delivery_addr;
	}
	public void setTrade_delivery_addr(DeliveryAddress trade_delivery_addr) {
		this.trade_delivery_addr = trade_delivery_addr;
	}
	
	
}
