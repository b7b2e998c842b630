/*
 * Holds one product's data as a serializable bean that can also stand as a parsed API response,
 * since isSuccess always returns true and getErrorMsg an empty string. Almost all values,
 * including prices, amounts and times, are strings passed through unchanged by their accessors.
 * Image URLs sit in the product_images array until getProduct_images_list moves them into
 * product_images_list and drops the array. processState, with its three constants, is an int
 * separate from the string product_status, and neither setter updates the other.
 */
package merchant.model2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import merchant.json.JsonParser;

/**
 * Cloneable is declared without overriding clone, so Object.clone gives a shallow copy that shares
 * product_images_list and product_images with the original.
 */
public class Product implements Serializable, Cloneable,JsonParser.ApiResponse {

	/** 产品状态 */
	// Value: “0，待发送；1，在售；2，结束”
	public static final int PROCESS_WAITING = 0;
	public static final int PROCESS_PROCESS = 1;
	public static final int PROCESS_ENDING = 2;
	/**
	 * Defaults to 0, which is PROCESS_WAITING, so a product never given a state reads as waiting.
	 */
	private int processState;

	private String product_id; //产品id
    
	private String product_name; //Value:占位符 产品名称
    
	private String product_desc; //Value:占位符 产品描述

	private String product_price; //Value:占位符 产品原价
    
	private String product_gold; //Value:占位符 金币
    
	private String product_amount; //Value:占位符 发行量
    
	private String product_purchased_amount; //Value:占位符 已购买数量
    
	/**
	 * Has no getter or setter in this class; its only reader is getProduct_images_list, which
	 * empties it into product_images_list.
	 */
	private String[] product_images;  //Value: 产品图片的URL列表

	private String product_is_shipping;  //Value: 是否需要配送
    
	private String product_start_time; //Value:占位符 产品发布时间

	private String product_end_time; //Value:占位符 产品结束时间

	private String product_status;  //Value: 产品状态

	private String product_category_code;  //Value: 产品类型

    private String product_is_book;  //Value: 是否需要预约
   
	private String product_book_start_time;  //Value: 预约开始时间
    
	private String product_book_end_time;  //Value: 预约结束时间

	/**
	 * The charge and the free-delivery threshold are both strings, so comparing an order total
	 * with the threshold needs parsing first.
	 */
	private String product_delivery_charge; //占位符 配送费

	private String product_delivery_charge_threshold;//免配送费起售价

	private String product_delivery_range;  //Value: 发货范围

	private String product_receive_start_time;  //Value: 产品领取开始时间

	private String product_receive_end_time;  //Value: 产品领取结束时间

	private String product_receive_time_flag;

	private String product_keywords; //Value:占位符 产品关键字

	private String product_entity_id; //Value:占位符 商家id

    /**
     * Starts as an empty list, so the images getter returns a non-null list unless
     * setProduct_images_list was given null.
     */
    private ArrayList<String> product_images_list = new ArrayList<String>();

	public String getProduct_entity_id() {
		return product_entity_id;
	}

	public void setProduct_entity_id(String product_entity_id) {
		this.product_entity_id = product_entity_id;
	}

	public String getProduct_start_time() {
		return product_start_time;
	}

	public void setProduct_start_time(String product_start_time) {
		this.product_start_time = product_start_time;
	}

	public String getProduct_book_start_time() {
		return product_book_start_time;
	}

	public void setProduct_book_start_time(String product_book_start_time) {
		this.product_book_start_time = product_book_start_time;
	}

	public String getProduct_book_end_time() {
		return product_book_end_time;
	}

	public void setProduct_book_end_time(String product_book_end_time) {
		this.product_book_end_time = product_book_end_time;
	}

	public String getProduct_receive_time_flag() {
		return product_receive_time_flag;
	}

	public void setProduct_receive_time_flag(String product_receive_time_flag) {
		this.product_receive_time_flag = product_receive_time_flag;
	}

	public String getProduct_delivery_charge_threshold() {
		return product_delivery_charge_threshold;
	}

	public void setProduct_delivery_charge_threshold(
			String product_delivery_charge_threshold) {
		this.product_delivery_charge_threshold = product_delivery_charge_threshold;
	}

	public int getProcessState() {
		return processState;
	}

	public void setProcessState(int processState) {
		this.processState = processState;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_desc() {
		return product_desc;
	}

	public void setProduct_desc(String product_desc) {
		this.product_desc = product_desc;
	}

	public String getProduct_price() {
		return product_price;
	}

	public void setProduct_price(String product_price) {
		this.product_price = product_price;
	}

	public String getProduct_gold() {
		return product_gold;
	}

	public void setProduct_gold(String product_gold) {
		this.product_gold = product_gold;
	}

	public String getProduct_amount() {
		return product_amount;
	}

	public void setProduct_amount(String product_amount) {
		this.product_amount = product_amount;
	}

	public String getProduct_purchased_amount() {
		return product_purchased_amount;
	}

	public void setProduct_purchased_amount(String product_purchased_amount) {
		this.product_purchased_amount = product_purchased_amount;
	}

	public String getProduct_is_shipping() {
		return product_is_shipping;
	}

	public void setProduct_is_shipping(String product_is_shipping) {
		this.product_is_shipping = product_is_shipping;
	}

	public String getProduct_end_time() {
		return product_end_time;
	}

	public void setProduct_end_time(String product_end_time) {
		this.product_end_time = product_end_time;
	}

	public String getProduct_status() {
		return product_status;
	}

	public void setProduct_status(String product_status) {
		this.product_status = product_status;
	}

	public String getProduct_category_code() {
		return product_category_code;
	}

	public void setProduct_category_code(String product_category_code) {
		this.product_category_code = product_category_code;
	}

	public String getProduct_keywords() {
		return product_keywords;
	}

	public void setProduct_keywords(String product_keywords) {
		this.product_keywords = product_keywords;
	}

	public String getProduct_is_book() {
		return product_is_book;
	}

	public void setProduct_is_book(String product_is_book) {
		this.product_is_book = product_is_book;
	}

	public String getProduct_delivery_charge() {
		return product_delivery_charge;
	}

	public void setProduct_delivery_charge(String product_delivery_charge) {
		this.product_delivery_charge = product_delivery_charge;
	}

	public String getProduct_delivery_range() {
		return product_delivery_range;
	}

	public void setProduct_delivery_range(String product_delivery_range) {
		this.product_delivery_range = product_delivery_range;
	}

	public String getProduct_receive_start_time() {
		return product_receive_start_time;
	}

	public void setProduct_receive_start_time(String product_receive_start_time) {
		this.product_receive_start_time = product_receive_start_time;
	}

	public String getProduct_receive_end_time() {
		return product_receive_end_time;
	}

	public void setProduct_receive_end_time(String product_receive_end_time) {
		this.product_receive_end_time = product_receive_end_time;
	}

	/**
	 * Appends every URL from imgUrls to arrayLis and reports true; if either is null nothing
	 * changes and it reports false, which tells the caller whether to drop the array.
	 */
	private boolean parseImageUrls(ArrayList<String> arrayLis, String[] imgUrls) {
		boolean isParsed = false;
		if (arrayLis != null && imgUrls != null) {
			// Collections.addAll appends, so entries already in the list stay and duplicates are
			// not removed.
			Collections.addAll(arrayLis, imgUrls);
			isParsed = true;
		}

		return isParsed;
	}

	public ArrayList<String> getProduct_images_list() {
		// With product_images {a, b} and an empty list, the first call yields [a, b] and nulls the
		// array; a second call finds the array null, parsing reports false, and the list stays [a,
		// b] rather than growing to [a, b, a, b].
		if (parseImageUrls(product_images_list, product_images)) {
			product_images = null;
		}

		// The list itself is returned, not a copy, so a caller adding to it changes this product.
		return product_images_list;
	}

	public void setProduct_images_list(ArrayList<String> product_images_list) {
		// Clearing the array first discards URLs not yet merged, so a later get cannot append them
		// on top of the new list.
		this.product_images = null;
		this.product_images_list = product_images_list;

	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	@Override
	public boolean isSuccess() {
		// Fixed to true so a Product parsed on its own counts as a successful response.
		return true;
	}

	@Override
	public String getErrorMsg() {
		return "";
	}

}
