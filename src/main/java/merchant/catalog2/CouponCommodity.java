/*
 * Holds one coupon's fields, almost all as strings, behind getters and setters, and acts as an
 * ApiResponse that reports success whatever the fields hold. Image URLs start out in an array and
 * are moved lazily into a list. The list getter appends the array's entries into the list and then
 * drops the array. The list setter drops any pending array, so those URLs cannot end up on the
 * replacement list.
 */
package merchant.catalog2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class CouponCommodity implements Serializable, Cloneable, ApiResponse {
    /**
     * The annotation gives the name coupon_amount, the same as the field's own name, and this is
     * the only annotated field in the class.
     */
    @FieldMapping(name = "coupon_amount")
    private String coupon_amount;
    private String coupon_category_code;
    private String coupon_cost_price;
    private String coupon_desc;
    private String coupon_end_time;
    private String coupon_entity_id;
    private String coupon_gold;
    private String coupon_id;
    /**
     * Pending image URLs, held only until getCoupon_images_list moves them into
     * coupon_images_list; null means nothing is waiting to be merged.
     */
    private String[] coupon_images;
    private String coupon_name;
    private String coupon_present_price;
    private String coupon_purchased_amount;
    private String coupon_start_time;
    /**
     * Starts as an empty list, so the getter returns a non-null list unless a caller has set null.
     */
    private ArrayList<String> coupon_images_list = new ArrayList<>();

    public String getCoupon_entity_id() {
        return coupon_entity_id;
    }

    public void setCoupon_entity_id(String coupon_entity_id) {
        this.coupon_entity_id = coupon_entity_id;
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

    public String getCoupon_category_code() {
        return coupon_category_code;
    }

    public void setCoupon_category_code(String coupon_category_code) {
        this.coupon_category_code = coupon_category_code;
    }

    /**
     * Appends every URL in array order, duplicates included, and reports whether it did so; a null
     * list or a null array changes nothing and gives false.
     */
    private boolean parseImageUrls(ArrayList<String> result, String[] urls) {
        boolean sussess;
        if (result != null && urls != null) {
            Collections.addAll(result, urls);
            sussess = true;
        } else {
            sussess = false;
        }
        return sussess;
    }

    public ArrayList<String> getCoupon_images_list() {
        // Clearing the array after a successful merge keeps repeat calls from appending again:
        // with two URLs pending, the first call yields a list of two, and later calls still give
        // two rather than four.
        if (parseImageUrls(coupon_images_list, coupon_images)) {
            coupon_images = null;
        }
        return coupon_images_list;
    }

    public void setCoupon_images_list(ArrayList<String> coupon_images_list) {
        // Dropping the pending array first means a later get will not append those URLs onto the
        // list passed in here.
        coupon_images = null;
        this.coupon_images_list = coupon_images_list;
    }

    public String getCoupon_id() {
        return coupon_id;
    }

    public void setCoupon_id(String coupon_id) {
        this.coupon_id = coupon_id;
    }

    @Override
    public boolean isSuccess() {
        // Every instance reports success and returns the same constant message, whatever its
        // fields contain.
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
