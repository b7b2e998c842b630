/*
 * Holds one coupon record as a serializable bean: its name and description, prices, how it was
 * paid for in gold and cash, purchase details, validity window, images, the owning entity and its
 * account, status, type and trade references. Each field is private and reached only through a
 * plain getter and setter pair, and the setters store what they receive with no checks or
 * conversion. Most amounts, counts and times are kept as strings, so callers parse them; only the
 * validity times are long and the entity and account ids are int.
 */
package merchant.coupon2;

import java.io.Serializable;

public class Coupon implements Serializable {
    /**
     * Kept as a String here, while CouponComment stores its coupon_id as an int, so matching a
     * comment to a coupon needs a conversion.
     */
    private String coupon_id;                //优惠券ID
    private String coupon_name;              //优惠券名称
    private String coupon_desc;              //优惠券描述
    /**
     * A String, so a count such as "3" must be parsed by the caller; a non-numeric value is stored
     * without complaint.
     */
    private String coupon_count;             //优惠券购买数量
    private String coupon_face_value;        //优惠券面额
    private String coupon_cost_price;        //优惠券原价
    private String coupon_present_price;     //优惠券现价
    private String coupon_pay_flag;          //优惠券支付方式
    /**
     * The setters do not tie the gold total, cash total and purchase amount together, so any
     * relation between them, such as gold plus cash making up the amount, is left to the caller.
     */
    private String coupon_gold_total;        //金币支付金额
    private String coupon_cash_total;        //现金支付金额
    private String coupon_purchase_amount;   //购买时支付总额
    /**
     * Unlike the validity times below, the purchase time is a String, so its format is whatever
     * the caller put in.
     */
    private String coupon_purchase_time;     //购买时间
    /**
     * Primitive long, so an unset start or end time reads as 0 rather than null, and nothing
     * checks that the start comes before the end.
     */
    private long coupon_start_time;         //优惠券有效时间
    private long coupon_end_time;           //优惠券过期时间
    /**
     * Both array fields, this one and coupon_biz_no, are null until set, and their getters and
     * setters pass the same array reference in and out, so changing an element through either one
     * changes this coupon.
     */
    private String[] coupon_images;          //优惠券图片地址
    /**
     * The int ids default to 0 when never set, so 0 cannot be told apart from a missing id;
     * CouponComment keeps its coupon_entity_id as a String instead.
     */
    private int coupon_entity_id;
    private String coupon_entity_name;
    private String coupon_entity_phone;
    private int coupon_entity_account_id;
    private String coupon_entity_account_username; //商家用户名
    private String coupon_status;             //优惠券状态
    private String coupon_type;               //优惠券类型
    private String coupon_trade_no;     //交易号
    private String coupon_trade_detail_id;   //账单明细id
    private String[] coupon_biz_no; //券编号

    public String getCoupon_trade_detail_id() {
        return coupon_trade_detail_id;
    }

    public void setCoupon_trade_detail_id(String coupon_trade_detail_id) {
        this.coupon_trade_detail_id = coupon_trade_detail_id;
    }

    public String getCoupon_trade_no() {
        return coupon_trade_no;
    }

    public void setCoupon_trade_no(String coupon_trade_no) {
        this.coupon_trade_no = coupon_trade_no;
    }

    /**
     * Status and type are free-form Strings; nothing here limits them to a fixed set of values.
     */
    public String getCoupon_status() {
        return coupon_status;
    }

    public void setCoupon_status(String coupon_status) {
        this.coupon_status = coupon_status;
    }

    public String getCoupon_type() {
        return coupon_type;
    }

    public void setCoupon_type(String coupon_type) {
        this.coupon_type = coupon_type;
    }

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

    public String getCoupon_count() {
        return coupon_count;
    }

    public void setCoupon_count(String coupon_count) {
        this.coupon_count = coupon_count;
    }

    public String getCoupon_face_value() {
        return coupon_face_value;
    }

    public void setCoupon_face_value(String coupon_face_value) {
        this.coupon_face_value = coupon_face_value;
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

    public String getCoupon_pay_flag() {
        return coupon_pay_flag;
    }

    public void setCoupon_pay_flag(String coupon_pay_flag) {
        this.coupon_pay_flag = coupon_pay_flag;
    }

    public String getCoupon_gold_total() {
        return coupon_gold_total;
    }

    public void setCoupon_gold_total(String coupon_gold_total) {
        this.coupon_gold_total = coupon_gold_total;
    }

    public String getCoupon_cash_total() {
        return coupon_cash_total;
    }

    public void setCoupon_cash_total(String coupon_cash_total) {
        this.coupon_cash_total = coupon_cash_total;
    }

    public String getCoupon_purchase_amount() {
        return coupon_purchase_amount;
    }

    public void setCoupon_purchase_amount(String coupon_purchase_amount) {
        this.coupon_purchase_amount = coupon_purchase_amount;
    }

    public String getCoupon_purchase_time() {
        return coupon_purchase_time;
    }

    public void setCoupon_purchase_time(String coupon_purchase_time) {
        this.coupon_purchase_time = coupon_purchase_time;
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

    public String[] getCoupon_images() {
        return coupon_images;
    }

    public void setCoupon_images(String[] coupon_images) {
        this.coupon_images = coupon_images;
    }

    public int getCoupon_entity_id() {
        return coupon_entity_id;
    }

    public void setCoupon_entity_id(int coupon_entity_id) {
        this.coupon_entity_id = coupon_entity_id;
    }

    public String getCoupon_entity_name() {
        return coupon_entity_name;
    }

    public void setCoupon_entity_name(String coupon_entity_name) {
        this.coupon_entity_name = coupon_entity_name;
    }

    public String getCoupon_entity_phone() {
        return coupon_entity_phone;
    }

    public void setCoupon_entity_phone(String coupon_entity_phone) {
        this.coupon_entity_phone = coupon_entity_phone;
    }

    public int getCoupon_entity_account_id() {
        return coupon_entity_account_id;
    }

    public void setCoupon_entity_account_id(int coupon_entity_account_id) {
        this.coupon_entity_account_id = coupon_entity_account_id;
    }

    public String getCoupon_entity_account_username() {
        return coupon_entity_account_username;
    }

    public void setCoupon_entity_account_username(String coupon_entity_account_username) {
        this.coupon_entity_account_username = coupon_entity_account_username;
    }

    public String[] getCoupon_biz_no() {
        return coupon_biz_no;
    }

    /**
     * Keeps the caller's array rather than a copy, so later changes the caller makes to it show up
     * here.
     */
    public void setCoupon_biz_no(String[] coupon_biz_no) {
        this.coupon_biz_no = coupon_biz_no;
    }
}
