/*
 * Holds one flash-sale commodity from an API response: ids, name, prices, amounts, sale and
 * purchase times, status and flags, mostly as strings. Image URLs can arrive as an array, which is
 * moved into a list the first time getSeckill_comm_image_list runs, the same pattern as the entity
 * images. Two values are derived: the remaining stock, computed as amount minus sold, and whether
 * the sale has ended, computed by comparing the current time in seconds with the end time.
 * processState, isSupportCoin and timeToStartSeckill are only stored and read back here. clone
 * merges the images before a shallow copy, and deepClone copies through serialization.
 */
package merchant.catalog2;

import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NumberUtil;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class SeckillCommodity implements Serializable, Cloneable, ApiResponse {

    private static final String TAG = "WNSeckilCommodity";

    public final static int STATUS_ACTIVE = 1;
    public final static int STATUS_DISABLE = 0;

    public final static int PROCESS_WAITING = 0;
    public final static int PROCESS_PROCESS = 1;
    public final static int PROCESS_ENDING = 2;

    private String seckill_comm_id;
    private String seckill_comm_name;
    private String seckill_comm_desc;
    /**
     * Here the annotation name differs from the Java field name: current price pairs with present
     * price, and old price pairs with cost price. Searches must use both names.
     */
    @FieldMapping(name = "seckill_comm_present_price")
    private String seckill_comm_current_price;
    @FieldMapping(name = "seckill_comm_cost_price")
    private String seckill_comm_old_price;
    private String seckill_comm_gold;
    @FieldMapping(name = "seckill_comm_amount")
    private String seckill_comm_amount;
    /**
     * The sold count pairs with the purchased_amount name; getSeckill_comm_remain subtracts it
     * from seckill_comm_amount.
     */
    @FieldMapping(name = "seckill_comm_purchased_amount")
    private String seckill_comm_sold;
    private String seckill_comm_start_time;
    /**
     * hasFinish reads this value as whole seconds and compares it with the clock. No method here
     * parses the start time.
     */
    private String seckill_comm_end_time;
    private String seckill_comm_status;
    private String seckill_comm_category_code;
    /**
     * These public fields can be read directly. Of them, only account_has_special_seckill also has
     * a getter and setter.
     */
    public String seckill_comm_is_special_seckill;
    public String seckill_comm_special_seckill_price;
    public String seckill_comm_personal_amount;
    public String account_has_special_seckill;
    public String seckill_comm_note;
    private String seckill_comm_shipping;
    /**
     * Holds whatever setProcessState last stored, 0 by default. No method in this class computes
     * it.
     */
    private int processState;
    private String seckill_comm_purchase_start_time;
    private String seckill_comm_purchase_end_time;
    /**
     * Starts empty so the first image merge has a list to append to.
     */
    private ArrayList<String> seckill_comm_image_list = new ArrayList();
    @FieldMapping(name = "seckill_comm_images")
    private String[] seckill_comm_image_urls;
    public final static int SUPPORT_COIN = 0;
    /**
     * Defaults to SUPPORT_COIN, which is 0, until setIsSupportCoin changes it.
     */
    private int isSupportCoin = SUPPORT_COIN;
    /**
     * Only stored through setTimeToStartSeckill; nothing here derives it from the start time.
     */
    private long timeToStartSeckill;
    private String entity_distance;
    private String seckill_comm_twice_price;

    public String getSeckill_comm_twice_price() {
        return seckill_comm_twice_price;
    }

    public void setSeckill_comm_twice_price(String seckill_comm_twice_price) {
        this.seckill_comm_twice_price = seckill_comm_twice_price;
    }

    /**
     * newUser has no setter in this class, so a fresh instance returns 0.
     */
    public int getNewUser() {
        return newUser;
    }

    private int newUser;

    public String info() {
        // Fields are concatenated without null checks, so an unset name shows as "name:null".
        return "id:" + seckill_comm_id + " name:" +seckill_comm_name + " desc:" + seckill_comm_desc;
    }

    @Override
    public SeckillCommodity clone() {
        SeckillCommodity o = null;
        // Merges the pending URL array first, because the shallow copy shares both the array and
        // the list. Otherwise both objects could append the same URLs to their one shared list.
        getSeckill_comm_image_list();
        try {
            // Shallow copy: the image list is shared between the clone and this instance.
            o = (SeckillCommodity)super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

    public void setSeckill_comm_purchase_start_time(String seckill_comm_purchase_start_time) {
        this.seckill_comm_purchase_start_time = seckill_comm_purchase_start_time;
    }

    public String getSeckill_comm_purchase_start_time() {
        return seckill_comm_purchase_start_time;
    }

    public void setSeckill_comm_purchase_end_time(String seckill_comm_purchase_end_time) {
        this.seckill_comm_purchase_end_time = seckill_comm_purchase_end_time;
    }

    public String getSeckill_comm_purchase_end_time() {
        return seckill_comm_purchase_end_time;
    }

    public SeckillCommodity deepClone() {
        SeckillCommodity o = null;
        try {
            // Serialization gives the copy its own image list. Any IOException or
            // ClassNotFoundException makes this return null.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos
                    .toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            o = (SeckillCommodity) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {

        }
        return o;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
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

    public String getSeckill_comm_desc() {
        return seckill_comm_desc;
    }

    public void setSeckill_comm_desc(String seckill_comm_desc) {
        this.seckill_comm_desc = seckill_comm_desc;
    }

    public String getSeckill_comm_old_price() {
        return seckill_comm_old_price;
    }

    public void setSeckill_comm_old_price(String seckill_comm_old_price) {
        this.seckill_comm_old_price = seckill_comm_old_price;
    }

    public String getSeckill_comm_current_price() {
        return seckill_comm_current_price;
    }

    public void setSeckill_comm_current_price(String seckill_comm_current_price) {
        this.seckill_comm_current_price = seckill_comm_current_price;
    }

    public String getSeckill_comm_gold() {
        return seckill_comm_gold;
    }

    public void setSeckill_comm_gold(String seckill_comm_gold) {
        this.seckill_comm_gold = seckill_comm_gold;
    }

    public String getAccount_has_special_seckill() {
        return account_has_special_seckill;
    }

    public void setAccount_has_special_seckill(String account_has_special_seckill) {
        this.account_has_special_seckill = account_has_special_seckill;
    }

    public String getSeckill_comm_amount() {
        return seckill_comm_amount;
    }

    public void setSeckill_comm_amount(String seckill_comm_amount) {
        this.seckill_comm_amount = seckill_comm_amount;
    }

    public String getSeckill_comm_remain() {
        // Remaining stock is amount minus sold, taken as longs and returned as a decimal string;
        // for example, amount "100" and sold "37" give "63". The subtraction is not clamped, so a
        // sold count above the amount yields a negative string.
        Long remainLong = NumberUtil.toLong(seckill_comm_amount) - NumberUtil.toLong(seckill_comm_sold);
        String result = remainLong.toString();
        return result;
    }

    public String getSeckill_comm_sold() {
        return seckill_comm_sold;
    }

    public void setSeckill_comm_sold(String seckill_comm_sold) {
        this.seckill_comm_sold = seckill_comm_sold;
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

    public String getSeckill_comm_status() {
        return seckill_comm_status;
    }

    public void setSeckill_comm_status(String seckill_comm_status) {
        this.seckill_comm_status = seckill_comm_status;
    }

    public String getSeckill_comm_category_code() {
        return seckill_comm_category_code;
    }

    public void setSeckill_comm_category_code(String seckill_comm_category_code) {
        this.seckill_comm_category_code = seckill_comm_category_code;
    }

    public int getIsSupportCoin() {
        return isSupportCoin;
    }

    public void setIsSupportCoin(int isSupportCoin) {
        this.isSupportCoin = isSupportCoin;
    }

    public String getSeckill_comm_shipping() {
        return seckill_comm_shipping;
    }

    public long getTimeToStartSeckill() {
        return timeToStartSeckill;
    }

    public String getEntity_distance() {
        return entity_distance;
    }

    public void setEntity_distance(String entity_distance) {
        this.entity_distance = entity_distance;
    }

    public void setTimeToStartSeckill(long timeToStartSeckill) {
        this.timeToStartSeckill = timeToStartSeckill;
    }

    public void setSeckill_comm_shipping(String seckill_comm_shipping) {
        this.seckill_comm_shipping = seckill_comm_shipping;
    }

    public void setSeckill_comm_image_urls(String[] seckill_comm_image_urls) {
        this.seckill_comm_image_urls = seckill_comm_image_urls;
    }

    /**
     * Returns true only when both arguments are non-null; an empty array still counts as merged.
     */
    private boolean parseImageUrls(ArrayList<String> arrayList, String[] images) {
        boolean result = false;
        if (arrayList != null && images != null) {
            Collections.addAll(arrayList, images);
            result = true;
        }
        return result;
    }

    public ArrayList<String> getSeckill_comm_image_list() {
        // Clearing the array after appending makes the merge happen once; repeated calls return
        // the same list without duplicate URLs.
        if (parseImageUrls(seckill_comm_image_list, seckill_comm_image_urls)) {
            seckill_comm_image_urls = null;
        }
        return seckill_comm_image_list;
    }

    public void setSeckill_comm_image_list(ArrayList<String> seckill_comm_image_list) {
        // Dropping the pending array keeps the old URLs from being appended onto the list just
        // set.
        this.seckill_comm_image_urls = null;
        this.seckill_comm_image_list = seckill_comm_image_list;
    }

    // True when the seckill commodity has finished.
    public boolean hasFinish() {
        // Dividing the toMillis value by 1000 gives whole seconds, which are compared with the end
        // time as seconds. Because the test uses >=, the end second itself counts as finished; for
        // example, 1000500 ms becomes 1000, and with an end time of "1000" this returns true.
        return DateTimeUtils.toMillis(new Date()) / 1000L >= NumberUtil.toLong(seckill_comm_end_time);
    }

    @Override
    public boolean isSuccess() {
        // Always reports success; this object carries no error state.
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
