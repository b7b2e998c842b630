/*
 * Holds one coupon's data as a plain serializable bean: each private field has a getter and setter
 * that store and return the value without checks or conversion. Prices and gold are kept as
 * strings, counts and status as ints, start and end times as longs, and location as two doubles.
 * The owning merchant appears twice, as the string coupon_entity_id and as a full Entity object,
 * and their setters are independent, so nothing here keeps the two matched; Entity's own id is an
 * int.
 */
package merchant.model2;

import java.io.Serializable;

import merchant.annotation.FieldMapping;

/**
 * 优惠券
 * 
 */
public class Coupon implements Serializable {

	/**
	 * No serialization id is declared, so Java derives one from the class shape; adding, removing
	 * or retyping any field here makes previously serialized coupons unreadable.
	 */
	private String coupon_id; //Value: 优惠券id
	private String coupon_name; //Value:占位符 优惠券名称
	private String coupon_desc; //Value:占位符 优惠券描述
	/**
	 * Status is a bare int with no constants in this class, and an unset coupon reads 0.
	 */
	private int coupon_status; //Value:占位符 优惠券状态
	/**
	 * Both prices are strings, so any arithmetic or comparison must parse them first; null means
	 * never set.
	 */
	private String coupon_cost_price; //Value:占位符 原价
	private String coupon_present_price; //Value:占位符 现价

	private String coupon_gold; //Value:占位符 金币
	/**
	 * The FieldMapping annotation names this field coupon_note, so code reading the annotation
	 * uses that key while the getter and setter keep the coupon_notice name.
	 */
	@FieldMapping(name = "coupon_note")
	private String coupon_notice; //Value:占位符 优惠券须知

	/**
	 * The three counts are stored as given; no relation between issued, sold and per-person
	 * amounts is enforced here.
	 */
	private int coupon_amount; //Value:占位符 发行量
	private int coupon_purchased_amount; //Value:占位符 已售数量
	private int coupon_personal_amount; //Value:占位符 个人限购量
	private long coupon_start_time; //Value:占位符 开始时间
	private long coupon_end_time; //Value:占位符 结束时间
	private String coupon_entity_id;// 所在商家的ID
	/**
	 * Serializing a coupon also writes this Entity when it is set, which works because Entity
	 * implements Serializable.
	 */
	private Entity coupon_entity; // 所在商家
	/**
	 * Longitude and latitude default to 0.0 when never set, which looks the same as a real point
	 * at 0,0.
	 */
	private double coupon_lon; //Value:占位符 优惠券关联的经度

	private double coupon_lat; //Value:占位符 优惠券关联的纬度

	/**
	 * The getter returns this array itself and the setter keeps the caller's array, so edits on
	 * either side show up in the coupon.
	 */
	private String[] coupon_images;  //Value: 优惠券图片的URL列表

	private int coupon_category_code;  //Value: 类型
	private int coupon_comment_count;  //Value: 评论数
	private double coupon_avg_stars;  //Value: 平均评分
	private String distance; // 与当前用户的距离

	public String getCoupon_id() {
		return coupon_id;
	}

	public void setCoupon_id(String coupon_id) {
		this.coupon_id = coupon_id;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}

	public String getCoupon_desc() {
		return coupon_desc;
	}

	public void setCoupon_desc(String coupon_desc) {
		this.coupon_desc = coupon_desc;
	}

	public int getCoupon_status() {
		return coupon_status;
	}

	public void setCoupon_status(int coupon_status) {
		this.coupon_status = coupon_status;
	}

	public String getCoupon_cost_price() {
		return coupon_cost_price;
	}

	public void setCoupon_cost_price(String coupon_cost_price) {
		this.coupon_cost_price = coupon_cost_price;
	}

	public String getCoupon_present_price() {
		return coupon_present_price;
	}

	public void setCoupon_present_price(String coupon_present_price) {
		this.coupon_present_price = coupon_present_price;
	}

	public String getCoupon_gold() {
		return coupon_gold;
	}

	public void setCoupon_gold(String coupon_gold) {
		this.coupon_gold = coupon_gold;
	}

	public String getCoupon_notice() {
		return coupon_notice;
	}

	public void setCoupon_notice(String coupon_notice) {
		this.coupon_notice = coupon_notice;
	}

	public int getCoupon_amount() {
		return coupon_amount;
	}

	public void setCoupon_amount(int coupon_amount) {
		this.coupon_amount = coupon_amount;
	}

	public int getCoupon_purchased_amount() {
		return coupon_purchased_amount;
	}

	public void setCoupon_purchased_amount(int coupon_purchased_amount) {
		this.coupon_purchased_amount = coupon_purchased_amount;
	}

	public int getCoupon_personal_amount() {
		return coupon_personal_amount;
	}

	public void setCoupon_personal_amount(int coupon_personal_amount) {
		this.coupon_personal_amount = coupon_personal_amount;
	}

	public long getCoupon_start_time() {
		return coupon_start_time;
	}

	public void setCoupon_start_time(long coupon_start_time) {
		this.coupon_start_time = coupon_start_time;
	}

	public long getCoupon_end_time() {
		return coupon_end_time;
	}

	public void setCoupon_end_time(long coupon_end_time) {
		this.coupon_end_time = coupon_end_time;
	}

	public String getCoupon_entity_id() {
		return coupon_entity_id;
	}

	public void setCoupon_entity_id(String coupon_entity_id) {
		this.coupon_entity_id = coupon_entity_id;
	}

	public double getCoupon_lon() {
		return coupon_lon;
	}

	public void setCoupon_lon(double coupon_lon) {
		this.coupon_lon = coupon_lon;
	}

	public double getCoupon_lat() {
		return coupon_lat;
	}

	public void setCoupon_lat(double coupon_lat) {
		this.coupon_lat = coupon_lat;
	}

	public String[] getCoupon_images() {
		return coupon_images;
	}

	public void setCoupon_images(String[] coupon_images) {
		this.coupon_images = coupon_images;
	}

	public int getCoupon_category_code() {
		return coupon_category_code;
	}

	public void setCoupon_category_code(int coupon_category_code) {
		this.coupon_category_code = coupon_category_code;
	}

	public int getCoupon_comment_count() {
		return coupon_comment_count;
	}

	public void setCoupon_comment_count(int coupon_comment_count) {
		this.coupon_comment_count = coupon_comment_count;
	}

	public double getCoupon_avg_stars() {
		return coupon_avg_stars;
	}

	public void setCoupon_avg_stars(double coupon_avg_stars) {
		this.coupon_avg_stars = coupon_avg_stars;
	}

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

	public Entity getCoupon_entity() {
		return coupon_entity;
	}

	public void setCoupon_entity(Entity coupon_entity) {
		this.coupon_entity = coupon_entity;
	}

}
