/*
 * Holds one entry of the latest-messages feed, which is either a seckill commodity or a public
 * message. LatestMessagesResponse.parse creates each instance and fills either the seckill fields
 * or the message fields, depending on the entry's type, and leaves the other group null. Every
 * value is kept as the string received, so whoever reads prices, counts or times has to parse
 * them. isSuccess and getErrorMsg read the code and error_message fields, which that parse does
 * not set.
 */
package merchant.latest;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser;

public class LatestCategory implements Serializable, JsonParser.ApiResponse {

	public String code;
	public String error_message;

	private String entity_id;
	/**
	 * Filled from the seckill_commodity object of a seckill entry, as raw strings with no check of
	 * their values.
	 */
	private String account_has_special_seckill;
	private String seckill_comm_is_special_seckill;
	private String seckill_comm_special_seckill_price;
	private String name;
	private String type;

	/**
	 * Set from seckill_commodity.id for seckill entries and from public_message.id for the others,
	 * so the same id may refer to either kind.
	 */
	private String id;
	private String present_price;
	private String is_delivery;
	private String cost_price;
	private String deadline;
	/**
	 * Holds one string per element of the seckill images array, in the same order, and is empty
	 * when that array is empty.
	 */
	private String[] images;
	private String total_count;
	private String purchase_count;
	
	private String start_time; 
	private String end_time;     
	private String purchase_start_time;
	private String purchase_end_time;
	
	/**
	 * Copied from public_message.message_type and stays null for seckill entries.
	 */
	private String message_type;
	
	/**
	 * Set only for non-seckill entries, from the JSON document nested in
	 * public_message.message_content.
	 */
	@FieldMapping(name = "message_content")
	private PublicMessage publicMessage;

	public String getName()
	{
		return name;
	}
	
	
	public void setName(String name)
	{
		this.name = name;
	}


	public String getSeckill_comm_is_special_seckill() {
		return seckill_comm_is_special_seckill;
	}


	public void setSeckill_comm_is_special_seckill(
			String seckill_comm_is_special_seckill) {
		this.seckill_comm_is_special_seckill = seckill_comm_is_special_seckill;
	}


	public String getSeckill_comm_special_seckill_price() {
		return seckill_comm_special_seckill_price;
	}


	public void setSeckill_comm_special_seckill_price(
			String seckill_comm_special_seckill_price) {
		this.seckill_comm_special_seckill_price = seckill_comm_special_seckill_price;
	}


	public String getAccount_has_special_seckill() {
		return account_has_special_seckill;
	}


	public void setAccount_has_special_seckill(String account_has_special_seckill) {
		this.account_has_special_seckill = account_has_special_seckill;
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPresent_price() {
		return present_price;
	}

	public void setPresent_price(String present_price) {
		this.present_price = present_price;
	}

	public String getCost_price() {
		return cost_price;
	}

	public void setCost_price(String cost_price) {
		this.cost_price = cost_price;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to its elements show through to this
	 * item.
	 */
	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public String getTotal_count() {
		return total_count;
	}

	public void setTotal_count(String total_count) {
		this.total_count = total_count;
	}

	public String getPurchase_count() {
		return purchase_count;
	}

	public void setPurchase_count(String purchase_count) {
		this.purchase_count = purchase_count;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getPurchase_start_time() {
		return purchase_start_time;
	}

	public void setPurchase_start_time(String purchase_start_time) {
		this.purchase_start_time = purchase_start_time;
	}

	public String getPurchase_end_time() {
		return purchase_end_time;
	}

	public void setPurchase_end_time(String purchase_end_time) {
		this.purchase_end_time = purchase_end_time;
	}

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public PublicMessage getPublicMessage() {
		return publicMessage;
	}

	public void setPublicMessage(PublicMessage publicMessage) {
		this.publicMessage = publicMessage;
	}


	public String getIs_delivery() {
		return is_delivery;
	}


	public void setIs_delivery(String is_delivery) {
		this.is_delivery = is_delivery;
	}


	public String getEntity_id() {
		return entity_id;
	}


	public void setEntity_id(String entity_id) {
		this.entity_id = entity_id;
	}

	/**
	 * The match ignores case, so a code of SUCCESS or Success also counts, and a null code gives
	 * false.
	 */
	@Override
	public boolean isSuccess() {
		return code!=null &&code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return error_message;
	}
}
