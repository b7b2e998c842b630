/*
 * Serializable data holder for one bookable product as filled by BookingProductListResponse.parse:
 * identifiers, name and description, price and stock, sale and booking windows, images, delivery
 * terms and a map position. Every field is private with a direct getter and setter and no checks.
 * It mirrors BookingProductInfo except that it has no product_entity_id and adds longitude and
 * latitude.
 */
package merchant.booking;

import java.io.Serializable;

public class BookingProductItem implements Serializable {
    /**
     * Product id is kept as a string, taken by parse from the product_id key.
     */
    private String product_id;
    private String product_name;
    private String product_desc;
    /**
     * Money and stock figures are strings as received; callers must parse them before doing
     * arithmetic, and unset values are null.
     */
    private String product_price;
    private String product_gold;
    private String product_amount;
    private String product_purchased_amount;
    /**
     * Start and end are longs filled via getLong, while the book and receive times below are
     * strings filled via getString, so the two groups may differ in format.
     */
    private long product_end_time;
    private long product_start_time;
    /**
     * Status and category codes are ints read with getInt, so a value that cannot be read as an
     * int fails the whole parse.
     */
    private int product_status;
    private int product_category_code;
    private String product_keywords;
    /**
     * The setter keeps the caller's array and the getter returns that same array; parse builds a
     * fresh array per item, so items do not share one.
     */
    private String[] product_images;
    private String product_note;
    /**
     * Int flags read from product_is_book and product_is_shipping; no range is enforced.
     */
    private int product_is_book;
    private int product_is_shipping;
    private String product_book_start_time;
    private String product_book_end_time;
    private String product_receive_start_time;
    private String product_receive_end_time;
    /**
     * Receive-time flag is an int read by parse from product_receive_time_flag; 0 until set.
     */
    private int product_receive_time_flag;
    private String product_delivery_charge_threshold;
    private String product_delivery_charge;
    /**
     * parse does not fill product_delivery_range, so on a parsed item this stays null unless set
     * later.
     */
    private String product_delivery_range;

    /**
     * Boxed Double, so null means never set; every item that parse adds to its list has both
     * coordinates set, since a failing getDouble stops the item before it is added.
     */
    private Double product_lon;
    private Double product_lat;

    public int getProduct_is_book() {
        return product_is_book;
    }

    public void setProduct_is_book(int product_is_book) {
        this.product_is_book = product_is_book;
    }

    public int getProduct_is_shipping() {
        return product_is_shipping;
    }

    public void setProduct_is_shipping(int product_is_shipping) {
        this.product_is_shipping = product_is_shipping;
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

    public int getProduct_receive_time_flag() {
        return product_receive_time_flag;
    }

    public void setProduct_receive_time_flag(int product_receive_time_flag) {
        this.product_receive_time_flag = product_receive_time_flag;
    }

    public String getProduct_delivery_charge_threshold() {
        return product_delivery_charge_threshold;
    }

    public void setProduct_delivery_charge_threshold(String product_delivery_charge_threshold) {
        this.product_delivery_charge_threshold = product_delivery_charge_threshold;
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

    /**
     * Returns a Double that may be null; unboxing it into a double without a check throws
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

    public long getProduct_end_time() {
        return product_end_time;
    }

    public void setProduct_end_time(long product_end_time) {
        this.product_end_time = product_end_time;
    }

    public int getProduct_status() {
        return product_status;
    }

    public void setProduct_status(int product_status) {
        this.product_status = product_status;
    }

    public int getProduct_category_code() {
        return product_category_code;
    }

    public void setProduct_category_code(int product_category_code) {
        this.product_category_code = product_category_code;
    }

    public String getProduct_keywords() {
        return product_keywords;
    }

    public void setProduct_keywords(String product_keywords) {
        this.product_keywords = product_keywords;
    }

    public String[] getProduct_images() {
        return product_images;
    }

    public void setProduct_images(String[] product_images) {
        this.product_images = product_images;
    }

    public String getProduct_note() {
        return product_note;
    }

    public void setProduct_note(String product_note) {
        this.product_note = product_note;
    }

    public long getProduct_start_time() {
        return product_start_time;
    }

    public void setProduct_start_time(long product_start_time) {
        this.product_start_time = product_start_time;
    }
}
