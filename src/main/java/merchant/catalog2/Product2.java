/*
 * Holds one product record as text and numeric fields plus an optional nested EntityDetail for the
 * owning entity; it only carries data, with no parsing or checks. Getters return the stored
 * references and setters keep the caller's references, so the image array and the nested entity
 * are shared, not copied. MerchantEntity2 and the public welfare responses hold these records, and
 * MerchantEntity2.getCommodityID parses product_id as an integer.
 */
package merchant.catalog2;

import java.io.Serializable;

public class Product2 implements Serializable {
    /**
     * Kept as text; it must hold a decimal integer wherever MerchantEntity2.getCommodityID reads
     * it, or Integer.valueOf throws.
     */
    private String product_id;
    private String product_name;
    private String product_desc;
    /**
     * Price, gold and amount values are strings, so any arithmetic needs conversion by the caller,
     * which must handle null, empty or non-numeric text.
     */
    private String product_price;
    private String product_gold;
    private String product_amount;
    private String product_purchased_amount;
    /**
     * Start and end times are longs that default to 0 when unset; nothing here checks that start
     * precedes end or fixes their unit.
     */
    private long product_start_time;
    private long product_end_time;
    private String product_status;
    private String product_category_code;
    private String product_comment_count;
    /**
     * An int that defaults to 0, unlike EntityDetail where the average stars are kept as text.
     */
    private int product_avg_stars;
    private String product_keywords;
    private String product_note;
    private String product_personal_amount;
    /**
     * Image entries are plain strings, unlike the EntityImage objects that EntityDetail holds.
     */
    private String[] product_images;
    /**
     * Serialized along with the product because EntityDetail is Serializable; null means no entity
     * was supplied.
     */
    private EntityDetail product_entity;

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

    public String getProduct_personal_amount() {
        return product_personal_amount;
    }

    public void setProduct_personal_amount(String product_personal_amount) {
        this.product_personal_amount = product_personal_amount;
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

    /**
     * Returns the array itself, so replacing an element through it changes this product.
     */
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

    public int getProduct_avg_stars() {
        return product_avg_stars;
    }

    public void setProduct_avg_stars(int product_avg_stars) {
        this.product_avg_stars = product_avg_stars;
    }

    public EntityDetail getProduct_entity() {
        return product_entity;
    }

    public void setProduct_entity(EntityDetail product_entity) {
        this.product_entity = product_entity;
    }
}
