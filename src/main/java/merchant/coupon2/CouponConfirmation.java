/*
 * Carries a confirmed coupon's name, description, prices, gold amount, pay flag, validity window,
 * images and business number. Every field is private with a getter only, so values arrive by
 * field-level filling. Prices stay strings, start and end times are longs, and coupon_images stays
 * null unless filled.
 */
package merchant.coupon2;

import java.io.Serializable;

/** The coupon that a customer shows for use, as the service confirms it (ConfirmCouponResponse). */
public class CouponConfirmation implements Serializable {
    private String coupon_name;
    private String coupon_desc;
    private String coupon_cost_price;
    private String coupon_trade_price;
    private String coupon_trade_gold;
    private String coupon_pay_flag;
    private long coupon_start_time;
    private long coupon_end_time;
    private String[] coupon_images;
    private String coupon_biz_no;

    public String getCoupon_name() { return coupon_name; }
    public String getCoupon_desc() { return coupon_desc; }
    public String getCoupon_cost_price() { return coupon_cost_price; }
    public String getCoupon_trade_price() { return coupon_trade_price; }
    public String getCoupon_trade_gold() { return coupon_trade_gold; }
    public String getCoupon_pay_flag() { return coupon_pay_flag; }
    public long getCoupon_start_time() { return coupon_start_time; }
    public long getCoupon_end_time() { return coupon_end_time; }
    public String[] getCoupon_images() { return coupon_images; }
    public String getCoupon_biz_no() { return coupon_biz_no; }
}
