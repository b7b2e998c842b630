/*
 * Holds one seckill commodity's name, prices, stock, time windows, images and shipping values, and
 * serves as an ApiResponse that always reports success with an empty error message. Its setters
 * only assign fields. Ten of them also return the value just assigned and the rest return nothing,
 * so chaining works only with the returning ones. Nothing checks or converts values: prices and
 * times stay as strings, and counts and codes stay as ints that read 0 until set.
 */
package merchant.seckill;

import java.io.Serializable;
import java.util.ArrayList;

import merchant.json.JsonParser.ApiResponse;

public class SeckillCommodity implements Serializable, ApiResponse {

    private int seckill_comm_shipping;
    private String seckill_comm_name;
    private String seckill_comm_cost_price;//成本价
    private String seckill_comm_present_price;//出售价
    /**
     * Plain int, so an unset amount reads 0 rather than null, unlike the String price fields.
     */
    private int seckill_comm_amount;
    private String seckill_comm_twice_price;
    private int seckill_comm_entity_id;
    private int seckill_comm_category_code;
    private String seckill_comm_end_time;
    private String seckill_comm_start_time;
    /**
     * This pair is separate from seckill_comm_start_time and seckill_comm_end_time; its setters
     * are void, while the other pair's setters return the assigned value.
     */
    private String seckill_comm_purchase_start_time;
    private String seckill_comm_purchase_end_time;
    /**
     * Stored and returned by reference: the setter keeps the caller's list and the getter hands
     * back that same list, so changes made on either side show up here.
     */
    private ArrayList<String> seckill_comm_images;
    private String seckill_comm_desc;
    private String seckill_comm_note;
    private String seckill_comm_personal_amount;
    private int  seckill_comm_shipping_charge;

    public String getSeckill_comm_twice_price() {
        return seckill_comm_twice_price;
    }

    public void setSeckill_comm_twice_price(String seckill_comm_twice_price) {
        this.seckill_comm_twice_price = seckill_comm_twice_price;
    }

    public String getSeckill_comm_note() {
        return seckill_comm_note;
    }

    public void setSeckill_comm_note(String seckill_comm_note) {
        this.seckill_comm_note = seckill_comm_note;
    }

    public int getSeckill_comm_shipping() {
        return seckill_comm_shipping;
    }

    public void setSeckill_comm_shipping(int seckill_comm_shipping) {
        this.seckill_comm_shipping = seckill_comm_shipping;
    }

    public String getSeckill_comm_name() {
        return seckill_comm_name;
    }

    /**
     * Returns the assigned value, unlike void setters such as setSeckill_comm_note.
     */
    public String setSeckill_comm_name(String seckill_comm_name) {
        return this.seckill_comm_name = seckill_comm_name;
    }

    public String getSeckill_comm_cost_price() {
        return seckill_comm_cost_price;
    }

    public String setSeckill_comm_cost_price(String seckill_comm_cost_price) {
        return this.seckill_comm_cost_price = seckill_comm_cost_price;
    }

    public String getSeckill_comm_present_price() {
        return seckill_comm_present_price;
    }

    public String setSeckill_comm_present_price(String seckill_comm_present_price) {
        return this.seckill_comm_present_price = seckill_comm_present_price;

    }

    public int getSeckill_comm_amount() {
        return seckill_comm_amount;
    }

    public int setSeckill_comm_amount(int seckill_comm_amount) {
        return this.seckill_comm_amount = seckill_comm_amount;
    }

    public String getSeckill_comm_start_time() {
        return seckill_comm_start_time;
    }

    public String setSeckill_comm_start_time(String seckill_comm_start_time) {
        return this.seckill_comm_start_time = seckill_comm_start_time;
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

    public String getSeckill_comm_end_time() {
        return seckill_comm_end_time;
    }

    public String setSeckill_comm_end_time(String seckill_comm_end_time) {
        return this.seckill_comm_end_time = seckill_comm_end_time;
    }

    public int getSeckill_comm_entity_id() {
        return seckill_comm_entity_id;
    }

    public int setSeckill_comm_entity_id(int seckill_comm_entity_id) {
        return this.seckill_comm_entity_id = seckill_comm_entity_id;
    }

    public int getSeckill_comm_category_code() {
        return seckill_comm_category_code;
    }

    public int setSeckill_comm_category_code(int seckill_comm_category_code) {
        return this.seckill_comm_category_code = seckill_comm_category_code;
    }

    public ArrayList<String> getSeckill_comm_images() {
        return seckill_comm_images;
    }

    public ArrayList<String> setSeckill_comm_images(ArrayList<String> seckill_comm_images) {
        return this.seckill_comm_images = seckill_comm_images;
    }

    public String getSeckill_comm_desc() {
        return seckill_comm_desc;
    }

    public String setSeckill_comm_desc(String seckill_comm_desc) {
        return this.seckill_comm_desc = seckill_comm_desc;
    }

    public void setSeckill_comm_personal_amount(String seckill_comm_personal_amount) {
        this.seckill_comm_personal_amount = seckill_comm_personal_amount;
    }

    public String getSeckill_comm_personal_amount() {
        return seckill_comm_personal_amount;
    }

    /**
     * 是否为特殊秒杀
     */
    public int seckill_comm_is_special_seckill;
    /**
     * 价格标识
     */
    public String seckill_comm_special_seckill_price;

    /**
     * Always true, so callers cannot use this class to detect an error; SeckillResponse is the
     * type that derives success from a code.
     */
    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }

    public int getSeckill_comm_shipping_charge() {
        return seckill_comm_shipping_charge;
    }

    public void setSeckill_comm_shipping_charge(int seckill_comm_shipping_charge) {
        this.seckill_comm_shipping_charge = seckill_comm_shipping_charge;
    }
}
