/*
 * Holds a delivery address for NotificationContent and TradeDetail: consignee, contact, full
 * address text and a shipping flag, each a String with a plain getter and setter.
 */
package merchant.order;

import java.io.Serializable;

public class DeliveryAddress implements Serializable {

	private String delivery_consignee;
	private String delivery_contact;
	private String delivery_full_addr;
	/**
	 * This flag is a String rather than a boolean, so callers compare its text, and no value is
	 * checked here.
	 */
	private String has_shipping;
	
	public String getDelivery_consignee() {
		return delivery_consignee;
	}
	public void setDelivery_consignee(String delivery_consignee) {
		this.delivery_consignee = delivery_consignee;
	}
	public String getDelivery_contact() {
		return delivery_contact;
	}
	public void setDelivery_contact(String delivery_contact) {
		this.delivery_contact = delivery_contact;
	}
	public String getDelivery_full_addr() {
		return delivery_full_addr;
	}
	public void setDelivery_full_addr(String delivery_full_addr) {
		this.delivery_full_addr = delivery_full_addr;
	}
	public String getHas_shipping() {
		return has_shipping;
	}
	public void setHas_shipping(String has_shipping) {
		this.has_shipping = has_shipping;
	}
	
}
