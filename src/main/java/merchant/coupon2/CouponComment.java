/*
 * Holds one comment on a coupon as a serializable bean: ids, content, star rating, useful count,
 * creation time, user name and type, each behind a plain getter and setter that stores values
 * unchecked.
 */
package merchant.coupon2;

import java.io.Serializable;

public class CouponComment implements Serializable {
    /**
     * An int id that reads as 0 when never set.
     */
    private int coupon_comment_id;      //评论ID
    /**
     * An int here while Coupon stores coupon_id as a String, so linking a comment to its coupon
     * needs a conversion.
     */
    private int coupon_id;              //优惠券ID
    private String coupon_entity_id;    //店铺id
    private String comment_content;     //评论内容
    /**
     * A double with no range check; any value, negative or large, is stored as given.
     */
    private double comment_star;        //评价星级
    /**
     * Kept as a String, so a caller counting votes must parse it, for example "12" to 12.
     */
    private String comment_useful_count; //评论有用数
    /**
     * Primitive long, so an unset creation date reads as 0 rather than null.
     */
    private long comment_create_date;       //评价时间
    private String comment_user_name;   //评论用户名
    private String comment_type;        //评论类型

    public int getCoupon_comment_id() {
        return coupon_comment_id;
    }

    public void setCoupon_comment_id(int coupon_comment_id) {
        this.coupon_comment_id = coupon_comment_id;
    }

    public int getCoupon_id() {
        return coupon_id;
    }

    public void setCoupon_id(int coupon_id) {
        this.coupon_id = coupon_id;
    }

    public String getCoupon_entity_id() {
        return coupon_entity_id;
    }

    public void setCoupon_entity_id(String coupon_entity_id) {
        this.coupon_entity_id = coupon_entity_id;
    }

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public double getComment_star() {
        return comment_star;
    }

    public void setComment_star(double comment_star) {
        this.comment_star = comment_star;
    }

    public String getComment_useful_count() {
        return comment_useful_count;
    }

    public void setComment_useful_count(String comment_useful_count) {
        this.comment_useful_count = comment_useful_count;
    }

    public long getComment_create_date() {
        return comment_create_date;
    }

    public void setComment_create_date(long comment_create_date) {
        this.comment_create_date = comment_create_date;
    }

    public String getComment_user_name() {
        return comment_user_name;
    }

    public void setComment_user_name(String comment_user_name) {
        this.comment_user_name = comment_user_name;
    }

    public String getComment_type() {
        return comment_type;
    }

    public void setComment_type(String comment_type) {
        this.comment_type = comment_type;
    }
}
