/*
 * Carries one coupon's fields, including its merchant entity and image list, as an ApiResponse
 * that always reports success with an empty message. Images can arrive as a String array in
 * coupon_images; getCouponList appends that array onto couponList once and then drops the array,
 * so later reads see only the list. clone runs that merge first and then makes a shallow copy,
 * while deepClone copies the whole object graph through Java serialization.
 */
package merchant.catalog2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class CouponInfo implements Serializable, Cloneable, ApiResponse {

    public String getCoupon_comment_id() {
        return coupon_comment_id;
    }

    public void setCoupon_comment_id(String coupon_comment_id) {
        this.coupon_comment_id = coupon_comment_id;
    }

    public String getVoupon_total_price() {
        return voupon_total_price;
    }

    public void setVoupon_total_price(String voupon_total_price) {
        this.voupon_total_price = voupon_total_price;
    }

    public Double getCoupon_lon() {
        return coupon_lon;
    }

    public void setCoupon_lon(Double coupon_lon) {
        this.coupon_lon = coupon_lon;
    }

    public Double getCoupon_lat() {
        return coupon_lat;
    }

    public void setCoupon_lat(Double coupon_lat) {
        this.coupon_lat = coupon_lat;
    }

    /**
     * Appends every url to list and returns true; returns false with no change when either
     * argument is null, which tells getCouponList that nothing was pending.
     */
    private boolean parseImageUrls(ArrayList<String> list, String[] urls) {
        boolean ret = true;
        if(list != null && urls != null) {
            Collections.addAll(list, urls);
        }else {
            ret = false;
        }
        return ret;
    }

    public String[] getCoupon_images() {
        return coupon_images;
    }

    public void setCoupon_images(String[] coupon_images) {
        this.coupon_images = coupon_images;
    }

    /**
     * Merges lazily: with coupon_images {"a","b"} and an empty list, the first call yields [a, b]
     * and nulls the array, so a second call finds nothing pending and does not add the urls twice.
     */
    public ArrayList<String> getCouponList() {
        if(parseImageUrls(couponList, coupon_images)) {
            coupon_images = null;
        }
        return couponList;
    }

    /**
     * Dropping the pending array keeps a later getCouponList from appending old urls onto the list
     * passed in; the list is stored by reference, not copied.
     */
    public void setCoudistancePonList(ArrayList<String> couponList) {
        coupon_images = null;
        this.couponList = couponList;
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

    public String getCoupon_status() {
        return coupon_status;
    }

    public void setCoupon_status(String coupon_status) {
        this.coupon_status = coupon_status;
    }

    public String getCoupon_gold() {
        return coupon_gold;
    }

    public void setCoupon_gold(String coupon_gold) {
        this.coupon_gold = coupon_gold;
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

    public String getCoupon_amount() {
        return coupon_amount;
    }

    public void setCoupon_amount(String coupon_amount) {
        this.coupon_amount = coupon_amount;
    }

    public String getCoupon_purchased_amount() {
        return coupon_purchased_amount;
    }

    public void setCoupon_purchased_amount(String coupon_purchased_amount) {
        this.coupon_purchased_amount = coupon_purchased_amount;
    }

    public String getCoupon_start_time() {
        return coupon_start_time;
    }

    public void setCoupon_start_time(String coupon_start_time) {
        this.coupon_start_time = coupon_start_time;
    }

    public String getCoupon_end_time() {
        return coupon_end_time;
    }

    public void setCoupon_end_time(String coupon_end_time) {
        this.coupon_end_time = coupon_end_time;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCoupon_category_code() {
        return coupon_category_code;
    }

    public void setCoupon_category_code(String coupon_category_code) {
        this.coupon_category_code = coupon_category_code;
    }

    public String getCoupon_note() {
        return coupon_note;
    }

    public void setCoupon_note(String coupon_note) {
        this.coupon_note = coupon_note;
    }

    public String getCoupon_comment_count() {
        return coupon_comment_count;
    }

    public void setCoupon_comment_count(String coupon_comment_count) {
        this.coupon_comment_count = coupon_comment_count;
    }

    public String getCoupon_avg_stars() {
        return coupon_avg_stars;
    }

    public void setCoupon_avg_stars(String coupon_avg_stars) {
        this.coupon_avg_stars = coupon_avg_stars;
    }

    public MerchantEntity getWnCouponsEntityInfo() {
        return WNCouponsEntityInfo;
    }

    public void setWnCouponsEntityInfo(MerchantEntity wnCouponsEntityInfo) {
        WNCouponsEntityInfo = wnCouponsEntityInfo;
    }

    /**
     * 消费提示
     */
    private String coupon_note;

    private String coupon_category_code;
    /**
     * 券编号
     */
    private String coupon_id;
    /**
     * 券名称
     */
    private String coupon_name;
    /**
     * 券描述
     */
    private String coupon_desc;
    /**
     * 状态
     */
    private String coupon_status;
    /**
     * 市场价
     */
    private String coupon_gold;
    /**
     * 成本价
     */
    private String coupon_cost_price;
    /**
     * 销售价
     */
    private String coupon_present_price;
    /**
     * 总数量
     */
    private String coupon_amount; //总数量
    private String coupon_limit; //限购数量
    /**
     * 是否为优惠券
     */
    public String coupon_is_voucher;
    /**
     * 已售数量
     */
    private String coupon_purchased_amount;

    /**
     * 自己已经购买过的数量
     */
    private String coupon_personal_purchased_amount;
    /**
     * 开始时间
     */
    private String coupon_start_time;
    /**
     * 结束时间
     */
    private String coupon_end_time;
    public String voupon_total_price;
    /**
     * 距离
     */
    private String distance;
    private String coupon_comment_count;
    private String coupon_avg_stars;
    /**
     * Boxed Doubles, so a coordinate that was never set reads as null rather than 0.
     */
    private Double coupon_lat;
    private Double coupon_lon;

    @FieldMapping(name = "coupon_images")
    private String[] coupon_images;
    /**
     * Starts empty so getCouponList has a list to merge into; it becomes null only if null is
     * passed to setCoudistancePonList, and getCouponList then returns null.
     */
    private ArrayList<String> couponList = new ArrayList<String>();
    /**
     * merchant
     */
    @FieldMapping(name = "coupon_entity")
    private MerchantEntity WNCouponsEntityInfo;
    private String coupon_comment_id;

    @Override
    public CouponInfo clone() {

        CouponInfo d = null;
        // Merging before copying means the copy carries the urls in couponList rather than a
        // pending array; the copy and this object then share that list and every other referenced
        // object, because super.clone copies fields shallowly.
        getCouponList();
        try {
            d = (CouponInfo) super.clone();
        } catch(CloneNotSupportedException e) {}
        return d;
    }

    /**
     * Writes this object to a byte buffer and reads it back, giving a copy whose list, array and
     * merchant entity are separate objects. Unlike clone it does not merge coupon_images first,
     * and it returns null if writing or reading fails, for example when a referenced object is not
     * serializable.
     */
    public CouponInfo deepClone() {
        CouponInfo d = null;
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(o);
            oo.writeObject(this);
            d = (CouponInfo) new ObjectInputStream(new ByteArrayInputStream(o.toByteArray())).readObject();
        } catch(IOException e) {

        } catch(ClassNotFoundException e) {

        }
        return d;
    }

    public String getCoupon_personal_purchased_amount() {
        return coupon_personal_purchased_amount;
    }

    public void setCoupon_personal_purchased_amount(String coupon_personal_purchased_amount) {
        this.coupon_personal_purchased_amount = coupon_personal_purchased_amount;
    }

    public String getCoupon_limit() {
        return coupon_limit;
    }

    public void setCoupon_limit(String coupon_limit) {
        this.coupon_limit = coupon_limit;
    }

    /**
     * Always succeeds with an empty message; this class keeps no failure state.
     */
    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
