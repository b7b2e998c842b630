/*
 * Holds one product's catalog data: id, name, description, prices and amounts, schedule times,
 * entity id, category, status, location, delivery terms, keywords, images, counts and the entity
 * it belongs to. Each getter returns its field and each setter stores its argument with no checks
 * or conversion. Being Serializable, it needs the nested EntityInfo to be serializable too, or
 * writing a product throws.
 */
package merchant.catalog;

import java.io.Serializable;
import java.math.BigDecimal;

import merchant.annotation.FieldMapping;

public class Product implements Serializable {
    /**
     * Prices, gold, amounts and stars are kept as strings, so comparing or summing them needs
     * parsing first; only product_total_price is a BigDecimal.
     */
    private String product_id, product_name, product_desc, product_gold, product_price, product_special_price, product_amount, product_purchased_amount, product_avg_stars;
    /**
     * Times are longs and read as 0 until set.
     */
    private long product_start_time, product_end_time;
    private BigDecimal product_total_price;
    /**
     * The entity id is an int here while EntityInfo keeps entity_id as a String, so matching a
     * product to its entity needs a conversion.
     */
    private int product_entity_id, product_category_code, product_status;
    private String product_comment_count, product_note;
    
    /**
     * Boxed Doubles stay null until set, unlike the int and long fields which read 0, so a missing
     * location can be told apart from 0,0.
     */
    private Double product_lon, product_lat;
    /**
     * Distance and the delivery charge, range and threshold are free text with no unit or format
     * enforced here.
     */
    private String distance, product_delivery_charge, product_delivery_range, product_delivery_charge_threshold;
    /**
     * An int read as 0 until set.
     */
    private int product_is_shipping;
    private String product_keywords;
    /**
     * processState and product_total_count are plain ints defaulting to 0; nothing here ties them
     * to product_status.
     */
    private int processState;
    private int product_total_count;
    /**
     * Image entries are strings, unlike the EntityImage objects used by EntityInfo.
     */
    private String[] product_images;
    /**
     * The owning entity, annotated with the name product_entity.
     */
    @FieldMapping(name="product_entity")
    private EntityInfo cashCommodityEntityInfo;

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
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

    public int getProduct_status() {
        return product_status;
    }

    public void setProduct_status(int product_status) {
        this.product_status = product_status;
    }

    public String getProduct_gold() {
        return product_gold;
    }

    public void setProduct_gold(String product_gold) {
        this.product_gold = product_gold;
    }

    public String getProduct_price() {
        return product_price;
    }

    public void setProduct_price(String product_price) {
        this.product_price = product_price;
    }

    public String getProduct_special_price() {
        return product_special_price;
    }

    public void setProduct_special_price(String product_special_price) {
        this.product_special_price = product_special_price;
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

    public long getProduct_start_time() {
        return product_start_time;
    }

    public void setProduct_start_time(long product_start_time) {
        this.product_start_time = product_start_time;
    }

    public long getProduct_end_time() {
        return product_end_time;
    }

    public void setProduct_end_time(long product_end_time) {
        this.product_end_time = product_end_time;
    }

    public int getProduct_entity_id() {
        return product_entity_id;
    }

    public void setProduct_entity_id(int product_entity_id) {
        this.product_entity_id = product_entity_id;
    }

    /**
     * Returns the stored array itself, so a caller changing its elements changes this product.
     */
    public String[] getProduct_images() {
        return product_images;
    }

    /**
     * Stores the caller's array without copying, so later edits by the caller appear here.
     */
    public void setProduct_images(String[] product_images) {
        this.product_images = product_images;
    }

    public int getProduct_category_code() {
        return product_category_code;
    }

    public void setProduct_category_code(int product_category_code) {
        this.product_category_code = product_category_code;
    }

    public String getProduct_note() {
        return product_note;
    }

    public void setProduct_note(String product_note) {
        this.product_note = product_note;
    }

    public String getProduct_comment_count() {
        return product_comment_count;
    }

    public void setProduct_comment_count(String product_comment_count) {
        this.product_comment_count = product_comment_count;
    }

    public String getProduct_avg_stars() {
        return product_avg_stars;
    }

    public void setProduct_avg_stars(String product_avg_stars) {
        this.product_avg_stars = product_avg_stars;
    }

    /**
     * May return null when no longitude was set; unboxing it into a double would then throw a
     * NullPointerException.
     */
    public Double getProduct_lon() {
        return product_lon;
    }

    public void setProduct_lon(Double product_lon) {
        this.product_lon = product_lon;
    }

    public Double getProduct_lat() {
        return product_lat;
    }

    public void setProduct_lat(Double product_lat) {
        this.product_lat = product_lat;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getProduct_is_shipping() {
        return product_is_shipping;
    }

    public void setProduct_is_shipping(int product_is_shipping) {
        this.product_is_shipping = product_is_shipping;
    }

    public String getProduct_keywords() {
        return product_keywords;
    }

    public void setProduct_keywords(String product_keywords) {
        this.product_keywords = product_keywords;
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

    public String getProduct_delivery_charge_threshold() {
        return product_delivery_charge_threshold;
    }

    public void setProduct_delivery_charge_threshold(String product_delivery_charge_threshold) {
        this.product_delivery_charge_threshold = product_delivery_charge_threshold;
    }

    /**
     * May be null until set; BigDecimal keeps exact decimal amounts, so 0.1 plus 0.2 gives exactly
     * 0.3.
     */
    public BigDecimal getProduct_total_price() {
        return product_total_price;
    }

    public void setProduct_total_price(BigDecimal product_total_price) {
        this.product_total_price = product_total_price;
    }

    public int getProduct_total_count() {
        return product_total_count;
    }

    public void setProduct_total_count(int product_total_count) {
        this.product_total_count = product_total_count;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    /**
     * Returns the shared EntityInfo, not a copy; its deepClone gives an independent one.
     */
    public EntityInfo getCashCommodityEntityInfo() {
        return cashCommodityEntityInfo;
    }

    public void setCashCommodityEntityInfo(EntityInfo cashCommodityEntityInfo) {
        this.cashCommodityEntityInfo = cashCommodityEntityInfo;
    }
}
