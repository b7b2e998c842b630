/*
 * Holds one product's listing data: name, description, status and price values kept as strings, a
 * boxed latitude and longitude, a BigDecimal total price, settings for booking, receiving and
 * delivery, image strings, and the merchant that sells it. Each field has accessors, and the only
 * logic is the process-state constants, the two copy methods and an image helper. clone copies
 * fields shallowly, so the copy shares the image array and the merchant object. deepClone
 * serializes the whole graph, merchant included, to produce independent copies. It always reports
 * success with an empty error message.
 */
package merchant.catalog2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

/**
 * @商品
 *
 */
public class Product implements Serializable, Cloneable, ApiResponse {
    /**
     * Quantities, prices and flags are held as strings, so callers must parse them before any
     * arithmetic or comparison, and a value that was never set stays null.
     */
    private String product_id;
    private String product_receive_time_flag;
    private String product_name;
    private String product_category_code;
    private String product_desc;
    private String product_status;
    private String product_note;
    private String product_amount;
    private String product_purchased_amount;
    private String product_price;
    private String product_gold;

    /**
     * Boxed, so an unset coordinate is null rather than 0.0, which is a real position. Unboxing a
     * null coordinate into a double throws NullPointerException.
     */
    private Double product_lat;
    private Double product_lon;

    /**
     * Unlike the string price, the total is a BigDecimal, so sums and products keep exact decimal
     * digits; for example, 0.10 times 3 gives 0.30 with no binary rounding.
     */
    private BigDecimal product_total_price;

    private String product_comment_count;
    private String product_avg_stars;

    /**
     * Annotated to map the product_entity key onto this field. clone shares this merchant with the
     * copy, while deepClone gives the copy its own.
     */
    @FieldMapping(name = "product_entity")
    private MerchantEntity wnProductEntityInfo;

    /**
     * Values for processState: waiting is 0, in process is 0 + 1 = 1 and ending is 0 + 2 = 2, each
     * derived from PROCESS_WAITING.
     */
    public static final int PROCESS_WAITING = 0x00;
    public static final int PROCESS_PROCESS = PROCESS_WAITING + 0x01;
    public static final int PROCESS_ENDING = PROCESS_WAITING + 0x02;

    /**
     * A new Product starts at 0, which equals PROCESS_WAITING. setProcessState accepts any int
     * without checking it against the three constants.
     */
    private int processState;

    public int getProduct_total_count() {
        return product_total_count;
    }

    public void setProduct_total_count(int product_total_count) {
        this.product_total_count = product_total_count;
    }

    /**
     * Primitive, so a product whose count was never set reports 0 rather than null, and that 0
     * cannot be told apart from a real count of zero.
     */
    private int product_total_count;

    public BigDecimal getProduct_total_price() {
        return product_total_price;
    }

    public void setProduct_total_price(BigDecimal product_total_price) {
        this.product_total_price = product_total_price;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    public String getProduct_start_time() {
        return product_start_time;
    }

    public void setProduct_start_time(String product_start_time) {
        this.product_start_time = product_start_time;
    }

    /**
     * Start and end times are plain strings, and this class never parses them or checks their
     * order.
     */
    private String product_start_time;
    private String product_end_time;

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

    // 每天可预定时间段
    private String product_book_start_time;
    private String product_book_end_time;

    /**
     * @是否支持预约
     */
    private String product_is_book;

    /**
     * @是否支持外卖
     */
    private String product_is_shipping;

    public String getProduct_receive_time_flag() {
        return product_receive_time_flag;
    }

    public void setProduct_receive_time_flag(String product_receive_time_flag) {
        this.product_receive_time_flag = product_receive_time_flag;
    }

    public String getProduct_delivery_charge_threshold() {
        return product_delivery_charge_threshold;
    }

    public void setProduct_delivery_charge_threshold(String product_delivery_charge_threshold) {
        this.product_delivery_charge_threshold = product_delivery_charge_threshold;
    }

    private String product_delivery_charge_threshold;

    /**
     * The receive window, delivery charge and delivery range are plain strings. This class neither
     * checks that start precedes end nor parses the amounts.
     */
    private String product_receive_start_time;
    private String product_receive_end_time;
    private String product_delivery_charge;
    private String product_delivery_range;

    private String product_keywords;
    /**
     * A string, so any unit or formatting travels with the value, and nothing in this class
     * computes it from the coordinates.
     */
    private String distance;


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

    /**
     * Annotated to map the product_images key. The setter stores the caller's array itself, so
     * later edits to that array show through this product and through any shallow clone of it.
     */
    @FieldMapping(name = "product_images")
    private String[] product_images;

    public String[] getProduct_images() {
        return product_images;
    }

    public void setProduct_images(String[] product_images) {
        this.product_images = product_images;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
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

    public String getProduct_status() {
        return product_status;
    }

    public void setProduct_status(String product_status) {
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

    public String getProduct_end_time() {
        return product_end_time;
    }

    public void setProduct_end_time(String product_end_time) {
        this.product_end_time = product_end_time;
    }

    public String getProduct_category_code() {
        return product_category_code;
    }

    public void setProduct_category_code(String product_category_code) {
        this.product_category_code = product_category_code;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getProduct_note() {
        return product_note;
    }

    public void setProduct_note(String product_note) {
        this.product_note = product_note;
    }

    /**
     * Appends every string in order and returns true; when either the list or the array is null it
     * changes nothing and returns false. For two strings and an empty list, the list ends up
     * holding those two.
     */
    private boolean parseImageUrls(ArrayList<String> imageUrlList, String[] urls) {
        if (imageUrlList != null && urls != null) {
            Collections.addAll(imageUrlList, urls);
            return true;
        }

        return false;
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

    public String getProduct_is_book() {
        return product_is_book;
    }

    public void setProduct_is_book(String product_is_book) {
        this.product_is_book = product_is_book;
    }

    /**
     * Stores the merchant that getWnProductEntityInfo returns, under a setter name that differs
     * from the getter's.
     */
    public void setWnCouponsEntityInfo(MerchantEntity wnProductEntityInfo) {
        this.wnProductEntityInfo = wnProductEntityInfo;
    }

    public MerchantEntity getWnProductEntityInfo() {
        return wnProductEntityInfo;
    }

    /**
     * Field-by-field copy. Strings, Double and BigDecimal values are immutable, so sharing them
     * has no effect, but the image array and the merchant object are shared, so changing an
     * element or the merchant shows in both products.
     */
    public Product clone() {
        Product product = null;
        try {
            product = (Product) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        // Returns null only if super.clone throws, which the Cloneable declaration rules out.
        return product;
    }

    /**
     * Writes this product and everything it references to an in-memory stream and reads it back.
     * The copy therefore owns a separate image array and a separate merchant with its own image
     * list. If any I/O or class lookup fails, the method returns null.
     */
    public Product deepClone() {
        Product product = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = null;
            oo = new ObjectOutputStream(bo);
            oo.writeObject(this);

            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
            ObjectInputStream oi = null;
            oi = new ObjectInputStream(bi);
            product = (Product) oi.readObject();
        } catch (IOException | ClassNotFoundException e) {
        }
        return product;
    }

    public String getProduct_is_shipping() {
        return product_is_shipping;
    }

    public void setProduct_is_shipping(String product_is_shipping) {
        this.product_is_shipping = product_is_shipping;
    }

    public String getProduct_keywords() {
        return product_keywords;
    }

    public void setProduct_keywords(String product_keywords) {
        this.product_keywords = product_keywords;
    }

    /**
     * This object never signals an error itself, so code checking the response always sees
     * success.
     */
    public boolean isSuccess() {
        return true;
    }

    public String getErrorMsg() {
        return "";
    }
}
