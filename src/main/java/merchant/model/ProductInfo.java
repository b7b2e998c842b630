/*
 * Holds one product record as a serializable bean: text fields for name, description, price,
 * amount, note and keywords, numeric times and codes, an optional location and a nested
 * EntityInfo. Every field is private and is read and written through a plain getter and setter
 * that neither checks nor converts its value. Because EntityInfo is Serializable too, the nested
 * entity is written along with the product when the whole object is serialized.
 */
package merchant.model;

import java.io.Serializable;

import merchant.annotation.FieldMapping;

public class ProductInfo implements Serializable {

    private String product_id;
    private String product_name;
    private String product_desc;
    /**
     * Price and amount are kept as strings, so any arithmetic on them needs the caller to parse
     * them first; this class never checks their format.
     */
    private String product_price;
    private String product_amount;
    /**
     * Product start and end times are longs that default to 0, while the booking times below are
     * plain strings; nothing here converts one set into the other.
     */
    private long product_start_time;
    private long product_end_time;
    /**
     * Ids and codes are ints that read 0 until set, so an unset value cannot be told apart from a
     * real 0.
     */
    private int product_entity_id;
    private int product_category_code;
    private int product_is_home_service;
    private String product_note;
    /**
     * The getter returns this array itself, so a caller that changes its elements changes this
     * product's images.
     */
    private String[] product_images;
    private String product_keywords;
    private String booking_start_time;
    private String booking_end_time;
    private String booking_service_start_time;
    private String booking_service_end_time;
    /**
     * An int flag that reads 0 until assigned; this class gives its values no meaning of its own.
     */
    private int booking_service_time_flag;
    private int product_status;
    /**
     * Longitude and latitude are boxed Doubles, so they can be null when no location was set,
     * unlike the primitive fields, which default to 0.
     */
    private Double product_lon;
    private Double product_lat;
    /**
     * Distance, comment count and average stars are held as strings and are never computed from
     * the coordinates or any other field in this class.
     */
    private String distance;
    private String product_comment_count;
    private String product_avg_stars;
    /**
     * The annotation carries the name product_entity, which differs from the field name
     * reservationEntityInfo.
     */
    @FieldMapping(name = "product_entity")
    private EntityInfo reservationEntityInfo;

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

    public String getProduct_price() {
        return product_price;
    }

    public void setProduct_price(String product_price) {
        this.product_price = product_price;
    }

    public String getProduct_amount() {
        return product_amount;
    }

    public void setProduct_amount(String product_amount) {
        this.product_amount = product_amount;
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

    public int getProduct_category_code() {
        return product_category_code;
    }

    public void setProduct_category_code(int product_category_code) {
        this.product_category_code = product_category_code;
    }

    public int getProduct_is_home_service() {
        return product_is_home_service;
    }

    public void setProduct_is_home_service(int product_is_home_service) {
        this.product_is_home_service = product_is_home_service;
    }

    public String getProduct_note() {
        return product_note;
    }

    public void setProduct_note(String product_note) {
        this.product_note = product_note;
    }

    public String[] getProduct_images() {
        return product_images;
    }

    public void setProduct_images(String[] product_images) {
        this.product_images = product_images;
    }

    public String getProduct_keywords() {
        return product_keywords;
    }

    public void setProduct_keywords(String product_keywords) {
        this.product_keywords = product_keywords;
    }

    public String getBooking_start_time() {
        return booking_start_time;
    }

    public void setBooking_start_time(String booking_start_time) {
        this.booking_start_time = booking_start_time;
    }

    public String getBooking_end_time() {
        return booking_end_time;
    }

    public void setBooking_end_time(String booking_end_time) {
        this.booking_end_time = booking_end_time;
    }

    public String getBooking_service_start_time() {
        return booking_service_start_time;
    }

    public void setBooking_service_start_time(String booking_service_start_time) {
        this.booking_service_start_time = booking_service_start_time;
    }

    public String getBooking_service_end_time() {
        return booking_service_end_time;
    }

    public void setBooking_service_end_time(String booking_service_end_time) {
        this.booking_service_end_time = booking_service_end_time;
    }

    public int getBooking_service_time_flag() {
        return booking_service_time_flag;
    }

    public void setBooking_service_time_flag(int booking_service_time_flag) {
        this.booking_service_time_flag = booking_service_time_flag;
    }

    public int getProduct_status() {
        return product_status;
    }

    public void setProduct_status(int product_status) {
        this.product_status = product_status;
    }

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

    public EntityInfo getReservationEntityInfo() {
        return reservationEntityInfo;
    }

    /**
     * Stores the reference as given, so later changes to that EntityInfo also show through this
     * product.
     */
    public void setReservationEntityInfo(EntityInfo reservationEntityInfo) {
        this.reservationEntityInfo = reservationEntityInfo;
    }
}
