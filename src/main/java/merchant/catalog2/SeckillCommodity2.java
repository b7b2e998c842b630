/*
 * Carries one seckill commodity's data: mostly strings, coordinates as nullable Doubles, an
 * Entity, an int process state, and image URLs. The URLs start in an array and are moved into a
 * list on the first read of the list getter, which then discards the array. Several fields carry
 * FieldMapping names that differ from their own names. There are two ways to copy. clone first
 * forces the image merge and then makes a shallow copy that shares every referenced object.
 * deepClone round-trips the whole object through Java serialization and returns null if that
 * fails. As an ApiResponse it reports success unconditionally.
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

public class SeckillCommodity2 implements Serializable, Cloneable, ApiResponse {

    public static final int PROCESS_ENDING = 2;
    public static final int PROCESS_PROCESS = 1;
    public static final int PROCESS_WAITING = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_DISABLE = 0;
    /**
     * The annotation name is seckill_entity rather than the field name; clone shares this Entity
     * between copies, and when it is non-null, deepClone succeeds only if its object can be
     * serialized.
     */
    @FieldMapping(name = "seckill_entity")
    private Entity WNSeckillEntityInfo;
    private String distance;
    private int processState;
    @FieldMapping(name = "seckill_comm_amount")
    private String seckill_comm_amount;
    private String seckill_comm_avg_stars;
    private String seckill_comm_category_code;
    private String seckill_comm_comment_count;
    /**
     * The annotation name seckill_comm_present_price differs from the field name, as do the names
     * on the cost price, shipping and purchased amount fields below; the accessors follow the
     * field names.
     */
    @FieldMapping(name = "seckill_comm_present_price")
    private String seckill_comm_current_price;
    private String seckill_comm_desc;
    private String seckill_comm_end_time;
    private String seckill_comm_gold;
    private String seckill_comm_id;
    @FieldMapping(name = "seckill_comm_images")
    private String[] seckill_comm_image_urls;
    /**
     * Boxed Double, so the latitude and longitude getters return null when no value has been set.
     */
    private Double seckill_comm_lat;
    private String seckill_comm_limit;
    private Double seckill_comm_lon;
    private String seckill_comm_name;
    private String seckill_comm_note;
    @FieldMapping(name = "seckill_comm_cost_price")
    private String seckill_comm_old_price;
    private String seckill_comm_personal_purchased_amount;
    @FieldMapping(name = "seckill_comm_shipping")
    private String seckill_comm_pickup_way;
    private String seckill_comm_purchase_end_time;
    private String seckill_comm_purchase_start_time;
    @FieldMapping(name = "seckill_comm_purchased_amount")
    private String seckill_comm_sold_amount;
    private String seckill_comm_start_time;
    private String seckill_comm_status;
    private String seckill_comm_twice_price;
    private String seckill_total_price;
    /**
     * These three fields are public and have no accessors, so callers read and write them
     * directly; clone copies their references as they are.
     */
    public String seckill_comm_special_seckill_price;
    public String seckill_comm_is_special_seckill;
    public String account_has_special_seckill;
    /**
     * Starts empty, so the list getter returns a non-null list unless a caller has set null.
     */
    private ArrayList<String> seckill_comm_image_list = new ArrayList<>();

    public Double getSeckill_comm_lon() {
        return seckill_comm_lon;
    }

    public void setSeckill_comm_lon(Double seckill_comm_lon) {
        this.seckill_comm_lon = seckill_comm_lon;
    }

    public Double getSeckill_comm_lat() {
        return seckill_comm_lat;
    }

    public void setSeckill_comm_lat(Double seckill_comm_lat) {
        this.seckill_comm_lat = seckill_comm_lat;
    }

    public String getSeckill_total_price() {
        return seckill_total_price;
    }

    public void setSeckill_total_price(String seckill_total_price) {
        this.seckill_total_price = seckill_total_price;
    }

    public String getSeckill_comm_id() {
        return seckill_comm_id;
    }

    public void setSeckill_comm_id(String seckill_comm_id) {
        this.seckill_comm_id = seckill_comm_id;
    }

    public String getSeckill_comm_name() {
        return seckill_comm_name;
    }

    public void setSeckill_comm_name(String seckill_comm_name) {
        this.seckill_comm_name = seckill_comm_name;
    }

    public String getSeckill_comm_purchase_start_time() {
        return seckill_comm_purchase_start_time;
    }

    public void setSeckill_comm_purchase_start_time(String seckill_comm_purchase_start_time) {
        this.seckill_comm_purchase_start_time = seckill_comm_purchase_start_time;
    }

    public String getSeckill_comm_purchase_end_time() {
        return seckill_comm_purchase_end_time;
    }

    public void setSeckill_comm_purchase_end_time(String seckill_comm_purchase_end_time) {
        this.seckill_comm_purchase_end_time = seckill_comm_purchase_end_time;
    }

    public String getSeckill_comm_desc() {
        return seckill_comm_desc;
    }

    public void setSeckill_comm_desc(String seckill_comm_desc) {
        this.seckill_comm_desc = seckill_comm_desc;
    }

    public String getSeckill_comm_status() {
        return seckill_comm_status;
    }

    public void setSeckill_comm_status(String seckill_comm_status) {
        this.seckill_comm_status = seckill_comm_status;
    }

    public String getSeckill_comm_gold() {
        return seckill_comm_gold;
    }

    public void setSeckill_comm_gold(String seckill_comm_gold) {
        this.seckill_comm_gold = seckill_comm_gold;
    }

    public String getSeckill_comm_current_price() {
        return seckill_comm_current_price;
    }

    public void setSeckill_comm_current_price(String seckill_comm_current_price) {
        this.seckill_comm_current_price = seckill_comm_current_price;
    }

    public String getSeckill_comm_old_price() {
        return seckill_comm_old_price;
    }

    public void setSeckill_comm_old_price(String seckill_comm_old_price) {
        this.seckill_comm_old_price = seckill_comm_old_price;
    }

    public String getSeckill_comm_amount() {
        return seckill_comm_amount;
    }

    public void setSeckill_comm_amount(String seckill_comm_amount) {
        this.seckill_comm_amount = seckill_comm_amount;
    }

    public String getSeckill_comm_sold_amount() {
        return seckill_comm_sold_amount;
    }

    public void setSeckill_comm_sold_amount(String seckill_comm_sold_amount) {
        this.seckill_comm_sold_amount = seckill_comm_sold_amount;
    }

    public String getSeckill_comm_start_time() {
        return seckill_comm_start_time;
    }

    public void setSeckill_comm_start_time(String seckill_comm_start_time) {
        this.seckill_comm_start_time = seckill_comm_start_time;
    }

    public String getSeckill_comm_end_time() {
        return seckill_comm_end_time;
    }

    public void setSeckill_comm_end_time(String seckill_comm_end_time) {
        this.seckill_comm_end_time = seckill_comm_end_time;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSeckill_comm_category_code() {
        return seckill_comm_category_code;
    }

    public void setSeckill_comm_category_code(String seckill_comm_category_code) {
        this.seckill_comm_category_code = seckill_comm_category_code;
    }

    public String getSeckill_comm_pickup_way() {
        return seckill_comm_pickup_way;
    }

    public void setSeckill_comm_pickup_way(String seckill_comm_pickup_way) {
        this.seckill_comm_pickup_way = seckill_comm_pickup_way;
    }

    public String getSeckill_comm_note() {
        return seckill_comm_note;
    }

    public void setSeckill_comm_note(String seckill_comm_note) {
        this.seckill_comm_note = seckill_comm_note;
    }

    public String getSeckill_comm_comment_count() {
        return seckill_comm_comment_count;
    }

    public void setSeckill_comm_comment_count(String seckill_comm_comment_count) {
        this.seckill_comm_comment_count = seckill_comm_comment_count;
    }

    public String getSeckill_comm_avg_stars() {
        return seckill_comm_avg_stars;
    }

    public void setSeckill_comm_avg_stars(String seckill_comm_avg_stars) {
        this.seckill_comm_avg_stars = seckill_comm_avg_stars;
    }

    public Entity getWNSeckillEntityInfo() {
        return WNSeckillEntityInfo;
    }

    public void setWNSeckillEntityInfo(Entity WNSeckillEntityInfo) {
        this.WNSeckillEntityInfo = WNSeckillEntityInfo;
    }

    /**
     * Replacing the array leaves the list untouched, so URLs set here are appended to whatever the
     * list already holds on the next list read.
     */
    public void setSeckill_comm_image_urls(String[] seckill_comm_image_urls) {
        this.seckill_comm_image_urls = seckill_comm_image_urls;
    }

    /**
     * Appends all URLs in array order and keeps duplicates; a null list or a null array makes it a
     * no-op that returns false.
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

    public ArrayList<String> getSeckill_comm_image_list() {
        // The array is dropped only after a successful append. With three URLs pending, the first
        // call gives three entries and later calls still three. If the list is null, the array
        // stays pending and null is returned.
        if (parseImageUrls(seckill_comm_image_list, seckill_comm_image_urls)) {
            seckill_comm_image_urls = null;
        }
        return seckill_comm_image_list;
    }

    public void setSeckill_comm_image_list(ArrayList<String> seckill_comm_image_list) {
        // Clearing the array first stops pending URLs from being appended onto the list passed in.
        seckill_comm_image_urls = null;
        this.seckill_comm_image_list = seckill_comm_image_list;
    }

    public String getSeckill_comm_limit() {
        return seckill_comm_limit;
    }

    public void setSeckill_comm_limit(String seckill_comm_limit) {
        this.seckill_comm_limit = seckill_comm_limit;
    }

    public String getSeckill_comm_twice_price() {
        return seckill_comm_twice_price;
    }

    public void setSeckill_comm_twice_price(String seckill_comm_twice_price) {
        this.seckill_comm_twice_price = seckill_comm_twice_price;
    }

    public String getSeckill_comm_personal_purchased_amount() {
        return seckill_comm_personal_purchased_amount;
    }

    public void setSeckill_comm_personal_purchased_amount(String seckill_comm_personal_purchased_amount) {
        this.seckill_comm_personal_purchased_amount = seckill_comm_personal_purchased_amount;
    }

    @Override
    public SeckillCommodity2 clone() {
        SeckillCommodity2 commodity = null;
        // The merge must come first because super.clone copies references. If the array were still
        // pending, the original and the copy would each append it into their one shared list, so
        // two URLs would become four entries.
        getSeckill_comm_image_list();
        try {
            // This is a shallow copy: the clone shares the image list, the Entity and any array
            // with the original, so adding to one copy's list changes the other's. Because the
            // class implements Cloneable, Object.clone does not throw here and commodity is set.
            commodity = (SeckillCommodity2) super.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return commodity;
    }

    public SeckillCommodity2 deepClone() {
        SeckillCommodity2 commodity = null;
        try {
            // Writing the object graph to memory and reading it back gives the copy its own list,
            // array and Entity. Unlike clone, the image array is not merged first; the copy keeps
            // the array and does its own merge on its first list read.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            commodity = (SeckillCommodity2) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // ignored
        }
        // Any IOException, such as NotSerializableException when a referenced object cannot be
        // serialized, or a ClassNotFoundException, is swallowed and null is returned, so callers
        // must check the result.
        return commodity;
    }

    public int getProcessState() {
        return processState;
    }

    /**
     * Stored as given, with no check against the PROCESS_ constants.
     */
    public void setProcessState(int processState) {
        this.processState = processState;
    }

    @Override
    public boolean isSuccess() {
        // Each instance reports success and returns the same constant message, regardless of its
        // fields.
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
