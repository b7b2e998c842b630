/*
 * A serializable value holder for one product line in a cart. It carries the line's id, name,
 * description, images, type, quantity and unit price, its delivery and seckill flags, its on-shelf
 * status, its cash and gold totals, and its special, twice and first pricing fields. It has only
 * field getters and setters, so nothing is computed, parsed or checked, and every value comes back
 * exactly as it was stored. Quantities and prices mix String, int and double types, so callers
 * must parse the String ones before doing arithmetic. CartSummary holds an array of these, one per
 * product in a store's cart group.
 */
package merchant.cart;

import java.io.Serializable;

public class CartProduct implements Serializable {

  private String cart_id;
  private String cart_product_name;
  private String cart_product_desc;
  /**
   * The getter and setter pass this array reference through unchanged, so an element changed by
   * any caller is seen by every holder of this object.
   */
  private String[] cart_product_images;
  private String cart_product_type;
  /**
   * The quantity is kept as text, while the special, twice and first amounts below are int, so
   * parse it before comparing it with them or adding them up.
   */
  private String cart_product_amount;//商品数量
  private String cart_product_price;
  private String cart_product_is_delivery;
  private int cart_product_online;//商品是否已经下架
  /**
   * The seckill flag is kept as text, unlike the int on-shelf flag above, so the two flags have to
   * be tested in different ways.
   */
  private String cart_product_is_special_seckill;//购物车商品是否为秒杀商品
  /**
   * Cash totals are double and gold totals are String, so the two currencies need different
   * handling when they are summed or shown.
   */
  private double cart_product_total_cash;//商品总价(现金)
  private String cart_product_total_gold;//商品总价(金币)
  /**
   * Each special, twice and first amount is an int, while its matching price is a String.
   */
  private int cart_product_special_amount;
  private String cart_product_special_price;
  /**
   * The special cash total is a double, while the special gold-and-cash total beside it is a
   * String.
   */
  private double cart_product_total_cash_special;
  private String cart_product_total_cash_gold_special;
  private String cart_product_twice_price;
  private int cart_product_twice_amount;
  private int cart_product_first_amount;

  public String getCart_id() {
    return cart_id;
  }

  public void setCart_id(String cart_id) {
    this.cart_id = cart_id;
  }

  public String getCart_product_name() {
    return cart_product_name;
  }

  public void setCart_product_name(String cart_product_name) {
    this.cart_product_name = cart_product_name;
  }

  public String getCart_product_desc() {
    return cart_product_desc;
  }

  public void setCart_product_desc(String cart_product_desc) {
    this.cart_product_desc = cart_product_desc;
  }

  public String[] getCart_product_images() {
    return cart_product_images;
  }

  public void setCart_product_images(String[] cart_product_images) {
    this.cart_product_images = cart_product_images;
  }

  public String getCart_product_type() {
    return cart_product_type;
  }

  public void setCart_product_type(String cart_product_type) {
    this.cart_product_type = cart_product_type;
  }

  public String getCart_product_amount() {
    return cart_product_amount;
  }

  public void setCart_product_amount(String cart_product_amount) {
    this.cart_product_amount = cart_product_amount;
  }

  public String getCart_product_price() {
    return cart_product_price;
  }

  public void setCart_product_price(String cart_product_price) {
    this.cart_product_price = cart_product_price;
  }

  public String getCart_product_is_delivery() {
    return cart_product_is_delivery;
  }

  public void setCart_product_is_delivery(String cart_product_is_delivery) {
    this.cart_product_is_delivery = cart_product_is_delivery;
  }

  public int getCart_product_online() {
    return cart_product_online;
  }

  public void setCart_product_online(int cart_product_online) {
    this.cart_product_online = cart_product_online;
  }

  public String getCart_product_is_special_seckill() {
    return cart_product_is_special_seckill;
  }

  public void setCart_product_is_special_seckill(String cart_product_is_special_seckill) {
    this.cart_product_is_special_seckill = cart_product_is_special_seckill;
  }

  public double getCart_product_total_cash() {
    return cart_product_total_cash;
  }

  public void setCart_product_total_cash(double cart_product_total_cash) {
    this.cart_product_total_cash = cart_product_total_cash;
  }

  public String getCart_product_total_gold() {
    return cart_product_total_gold;
  }

  public void setCart_product_total_gold(String cart_product_total_gold) {
    this.cart_product_total_gold = cart_product_total_gold;
  }

  public double getCart_product_total_cash_special() {
    return cart_product_total_cash_special;
  }

  public void setCart_product_total_cash_special(double cart_product_total_cash_special) {
    this.cart_product_total_cash_special = cart_product_total_cash_special;
  }

  public String getCart_product_total_cash_gold_special() {
    return cart_product_total_cash_gold_special;
  }

  public void setCart_product_total_cash_gold_special(String cart_product_total_cash_gold_special) {
    this.cart_product_total_cash_gold_special = cart_product_total_cash_gold_special;
  }

  public String getCart_product_special_price() {
    return cart_product_special_price;
  }

  public void setCart_product_special_price(String cart_product_special_price) {
    this.cart_product_special_price = cart_product_special_price;
  }


  public int getCart_product_special_amount() {
    return cart_product_special_amount;
  }

  public void setCart_product_special_amount(int cart_product_special_amount) {
    this.cart_product_special_amount = cart_product_special_amount;
  }

  public int getCart_product_first_amount() {
    return cart_product_first_amount;
  }

  public void setCart_product_first_amount(int cart_product_first_amount) {
    this.cart_product_first_amount = cart_product_first_amount;
  }

  public String getCart_product_twice_price() {
    return cart_product_twice_price;
  }

  public void setCart_product_twice_price(String cart_product_twice_price) {
    this.cart_product_twice_price = cart_product_twice_price;
  }

  public int getCart_product_twice_amount() {
    return cart_product_twice_amount;
  }

  public void setCart_product_twice_amount(int cart_product_twice_amount) {
    this.cart_product_twice_amount = cart_product_twice_amount;
  }


}
