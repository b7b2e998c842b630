/*
 * Serializable data holder for one bookable product: identifiers, name and description, price and
 * stock figures, sale and booking time windows, images, and delivery terms, each kept in a private
 * field behind a getter and setter pair. It carries no logic; every accessor reads or writes its
 * field directly, with no checks or conversion. ProductListResponse holds an array of these.
 * Compared with BookingProductItem it adds product_entity_id and has no coordinates.
 */
package merchant.booking;

import java.io.Serializable;

public class BookingProductInfo implements Serializable {
    /**
     * An integer id, unlike product_id, which is kept as a string; it stays 0 until set.
     */
    private int product_entity_id;
    private String product_id;
    private String product_name;
    private String product_desc;
    /**
     * Price, gold and both amounts are kept as strings exactly as received, so any arithmetic or
     * comparison needs the caller to parse them first, and an unset value is null rather than 0.
     */
    private String product_price;
    private String product_gold;
    private String product_amount;
    private String product_purchased_amount;
    /**
     * Start and end times are longs, while the booking and receiving times further down are
     * strings; the two groups can carry different formats and must not be mixed without
     * converting.
     */
    private long product_end_time;
    private long product_start_time;
    /**
     * Status and category are plain int codes with no checks in the setters; both read 0 until
     * set.
     */
    private int product_status;
    private int product_category_code;
    private String product_keywords;
    /**
     * The setter stores the given array itself and the getter hands back that same array, so
     * changing an element through either reference changes what this object reports.
     */
    private String[] product_images;
    private String product_note;
    /**
     * Integer flags with no range check; both default to 0 when never set.
     */
    private int product_is_book;
    private int product_is_shipping;
    private String product_book_start_time;
    private String product_book_end_time;
    private String product_receive_start_time;
    private String product_receive_end_time;
    /**
     * Int flag beside the receive-window strings; like the other ints it is 0 until set.
     */
    private int product_receive_time_flag;
    /**
     * Delivery threshold, charge and range are strings, null until set.
     */
    private String product_delivery_charge_threshold;
    private String product_delivery_charge;
    private String product_delivery_range;

    /**
     * No setter or getter here validates its input; null strings and any int are stored as given.
     */
    public int getProduct_entity_id() {
        return product_entity_id;
    }

    public void setProduct_entity_id(int product_entity_id) {
        this.product_entity_id = product_entity_id;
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

    public String[] getProduct_images() {
        return product_images;
    }

    /**
     * Passing null is accepted and makes getProduct_images return null.
     */
    public void setProduct_images(String[] product_images) {
        this.product_images = product_images;
    }

    public String getProduct_note() {
        return product_note;
    }

    public void setProduct_note(String product_note) {
        this.product_note = product_note;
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

    public long getProduct_start_time() {
        return product_start_time;
    }

    public void setProduct_start_time(long product_start_time) {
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
}
