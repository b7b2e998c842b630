/*
 * Describes one product line in NotificationContent's product array, with name, amount, type and
 * money amount all kept as unparsed Strings.
 */
package merchant.notify;

import java.io.Serializable;

public class TradeProduct implements Serializable {

	
	private String trade_product_name;
	private String trade_product_amount;
	private String trade_product_type;
	/**
	 * This per-product field has the same name as NotificationContent's trade_money_amount, but it
	 * is a separate value, and nothing here ties the two together.
	 */
	private String trade_money_amount;
	
	public String getTrade_product_name() {
		return trade_product_name;
	}
	public void setTrade_product_name(String trade_product_name) {
		this.trade_product_name = trade_product_name;
	}
	public String getTrade_product_amount() {
		return trade_product_amount;
	}
	public void setTrade_product_amount(String trade_product_amount) {
		this.trade_product_amount = trade_product_amount;
	}
	public String getTrade_product_type() {
		return trade_product_type;
	}
	public void setTrade_product_type(String trade_product_type) {
		this.trade_product_type = trade_product_type;
	}
	public String getTrade_money_amount() {
		return trade_money_amount;
	}
	public void setTrade_money_amount(String trade_money_amount) {
		this.trade_money_amount = trade_money_amount;
	}
	
}
