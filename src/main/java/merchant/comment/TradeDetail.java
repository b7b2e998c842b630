/*
 * Holds the details of one trade: mostly text fields, two int values and a DeliveryInfo, with a
 * get and set pair for each. clone gives a shallow copy that shares the DeliveryInfo with the
 * original. deepClone instead runs the object through Java serialization, so its copy owns a
 * separate DeliveryInfo.
 */
package merchant.comment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import merchant.model.DeliveryInfo;

public class TradeDetail implements Serializable, Cloneable {

	private String trade_entity_address;
	private String trade_entity_cellphone;
	private String trade_price;
	private String trade_no;
	private String trade_biz_no;
	private String trade_comm_name;
	private String trade_comm_desc;
	private String trade_purchase_date;
	private String trade_entity_name;
	
	private String trade_service_start_time;
	private String trade_service_end_time;
		
	/**
	 * trade_is_home_service and trade_service_time_flag are plain ints with no checked range; left
	 * unset they read as 0.
	 */
	private int trade_is_home_service;
	
	private int trade_service_time_flag;

	/**
	 * The only mutable reference field, so the choice between clone and deepClone decides whether
	 * copies share it.
	 */
	private DeliveryInfo trade_delivery_addr;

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

	public String getTrade_comm_name() {
		return trade_comm_name;
	}

	public void setTrade_comm_name(String trade_comm_name) {
		this.trade_comm_name = trade_comm_name;
	}

	public String getTrade_comm_desc() {
		return trade_comm_desc;
	}

	public void setTrade_comm_desc(String trade_comm_desc) {
		this.trade_comm_desc = trade_comm_desc;
	}

	public String getTrade_purchase_date() {
		return trade_purchase_date;
	}

	public void setTrade_purchase_date(String trade_purchase_date) {
		this.trade_purchase_date = trade_purchase_date;
	}

	public String getTrade_entity_address() {
		return trade_entity_address;
	}

	public void setTrade_entity_address(String trade_entity_address) {
		this.trade_entity_address = trade_entity_address;
	}

	public String getTrade_entity_cellphone() {
		return trade_entity_cellphone;
	}

	public void setTrade_entity_cellphone(String trade_entity_cellphone) {
		this.trade_entity_cellphone = trade_entity_cellphone;
	}

	public String getTrade_price() {
		return trade_price;
	}

	public void setTrade_price(String trade_price) {
		this.trade_price = trade_price;
	}

	public String getTrade_entity_name() {
		return trade_entity_name;
	}

	public void setTrade_entity_name(String trade_entity_name) {
		this.trade_entity_name = trade_entity_name;
	}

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

	public int getTrade_is_home_service() {
		return trade_is_home_service;
	}

	public void setTrade_is_home_service(int trade_is_home_service) {
		this.trade_is_home_service = trade_is_home_service;
	}

	public int getTrade_service_time_flag() {
		return trade_service_time_flag;
	}

	public void setTrade_service_time_flag(int trade_service_time_flag) {
		this.trade_service_time_flag = trade_service_time_flag;
	}

	public DeliveryInfo getTrade_delivery_addr() {
		return trade_delivery_addr;
	}

	public void setTrade_delivery_addr(DeliveryInfo trade_delivery_addr) {
		this.trade_delivery_addr = trade_delivery_addr;
	}

	/*************************************************************************
	 *****************************copy object*********************************
	 ************************************************************************/
	@Override
	public TradeDetail clone() {
		TradeDetail trade = null;
		try {
			// Object.clone copies each field's value, so the copy and this object point to the
			// same DeliveryInfo, and a change made through one shows in the other; Strings cannot
			// change, so sharing them has no visible effect.
			trade = (TradeDetail) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		// Because the class implements Cloneable, super.clone does not throw here; if it did, the
		// empty catch would leave trade null and null would be returned.
		return trade;
	}

	public TradeDetail deepClone() {
		TradeDetail trade = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(byteOut);
			// writeObject walks every reachable field, so DeliveryInfo and anything it holds must
			// be Serializable; if one is not, an IOException is thrown.
			oos.writeObject(this);

			ByteArrayInputStream byteIn = new ByteArrayInputStream(
					byteOut.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(byteIn);
			// Reading the bytes back builds fresh objects, so the result shares no mutable state
			// with this one.
			trade = (TradeDetail) ois.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
		// Either exception is swallowed and null is returned, so callers must check for null.
		return trade;
	}

}
