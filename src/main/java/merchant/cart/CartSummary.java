/*
 * Groups one store's share of a cart. It holds the store's products and, for coupons, self-pickup,
 * delivery and products, a count with cash and gold totals. It also holds the delivery charges,
 * the charge threshold, and the store's id, name, address, coordinates, service flag and delivery
 * range. getCartProducts turns the product array into a list on its first call and caches it, and
 * three helpers parse stored text into doubles. The array must be set before that first list call,
 * because the list is built once and never rebuilt. The inRang flag starts true and changes only
 * through its setter.
 */
package merchant.cart;

import android.text.TextUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 购物车model
 *
 */
public class CartSummary implements Serializable {

  /**
   * Source array for the list view. If setCart_products replaces it after getCartProducts has run,
   * the cached list still holds the old products.
   */
  private CartProduct[] cart_products;
  /**
   * Each block below keeps a count as int, a cash total as double and a gold total as String.
   */
  private int cart_coupon_amount;//优惠券数量
  private double cart_coupon_total_cash;//优惠券总价(现金)
  private String cart_coupon_total_gold;//优惠券总价(金币)
  private int cart_collect_amount; //自提数量
  private double cart_collect_total_cash;//自提总价(现金)
  private String cart_collect_total_gold;//自提总价(金币)
  private int cart_delivery_amount; //配送数量
  private double cart_delivery_total_cash;//配送总价(现金)
  private String cart_delivery_total_gold;//配送总价(金币)
  private int cart_product_amount;//商品数目
  private double cart_product_total_cash;//商品总价(现金)
  private String cart_product_total_gold;//商品总价(金币)
  /**
   * The charges and the threshold are text, and only the cash charge has a numeric helper,
   * getCart_delivery_chargeCash.
   */
  private String cart_delivery_charge_cash;//配送费(现金)
  private String cart_delivery_charge_gold;//配送费(金币)
  private String cart_entity_delivery_charge_threshold;//配送费阈值
  private String cart_entity_lon;
  private String cart_entity_lat;
  private String cart_entity_id;
  private String cart_entity_name;
  private String cart_entity_addr;
  private String cart_entity_is_service;//服务类
  private String cart_entity_delivery_range;
  private List<CartProduct> cartProducts;

  /**
   * Defaults to true and is not worked out here from the coordinates or the delivery range; only
   * setInRang changes it.
   */
  private boolean inRang = true;


  /**
   * 以列表形式返回购物车商品，首次调用时由数组生成
   */
  public List<CartProduct> getCartProducts() {
    // The list is built on the first call only, and later calls return that same list. Items added
    // or removed through it stay changed, while the array keeps its original contents. If the
    // array is null at this point, Collections.addAll throws NullPointerException.
    if (cartProducts == null) {
      cartProducts = new ArrayList<>();
      // Copies references in array order, so an array [A, B] gives a list [A, B] whose entries are
      // the same CartProduct objects.
      Collections.addAll(cartProducts, cart_products);
    }
    return cartProducts;
  }

  public CartProduct[] getCart_products() {
    return cart_products;
  }

  public void setCart_products(CartProduct[] cart_products) {
    this.cart_products = cart_products;
  }

  public String getCart_entity_id() {
    return cart_entity_id;
  }

  public void setCart_entity_id(String cart_entity_id) {
    this.cart_entity_id = cart_entity_id;
  }

  public String getCart_entity_name() {
    return cart_entity_name;
  }

  public void setCart_entity_name(String cart_entity_name) {
    this.cart_entity_name = cart_entity_name;
  }

  public String getCart_entity_addr() {
    return cart_entity_addr;
  }

  public void setCart_entity_addr(String cart_entity_addr) {
    this.cart_entity_addr = cart_entity_addr;
  }

  public String getCart_entity_is_service() {
    return cart_entity_is_service;
  }

  public void setCart_entity_is_service(String cart_entity_is_service) {
    this.cart_entity_is_service = cart_entity_is_service;
  }

  public double getCart_delivery_total_cash() {
    return cart_delivery_total_cash;
  }

  public void setCart_delivery_total_cash(double cart_delivery_total_cash) {
    this.cart_delivery_total_cash = cart_delivery_total_cash;
  }

  public String getCart_delivery_total_gold() {
    return cart_delivery_total_gold;
  }

  public void setCart_delivery_total_gold(String cart_delivery_total_gold) {
    this.cart_delivery_total_gold = cart_delivery_total_gold;
  }

  public int getCart_delivery_amount() {
    return cart_delivery_amount;
  }

  public void setCart_delivery_amount(int cart_delivery_amount) {
    this.cart_delivery_amount = cart_delivery_amount;
  }

  public String getCart_delivery_charge_cash() {
    return cart_delivery_charge_cash;
  }

  public void setCart_delivery_charge_cash(String cart_delivery_charge_cash) {
    this.cart_delivery_charge_cash = cart_delivery_charge_cash;
  }

  public double getCart_delivery_chargeCash() {
    // Parses the text through BigDecimal, so "5.50" gives 5.5. Null throws NullPointerException
    // and non-numeric text throws NumberFormatException, since there is no default here, unlike
    // the coordinate helpers.
    return new BigDecimal(cart_delivery_charge_cash).doubleValue();
  }

  public String getCart_delivery_charge_gold() {
    return cart_delivery_charge_gold;
  }

  public void setCart_delivery_charge_gold(String cart_delivery_charge_gold) {
    this.cart_delivery_charge_gold = cart_delivery_charge_gold;
  }

  public double getCart_collect_total_cash() {
    return cart_collect_total_cash;
  }

  public void setCart_collect_total_cash(double cart_collect_total_cash) {
    this.cart_collect_total_cash = cart_collect_total_cash;
  }

  public String getCart_collect_total_gold() {
    return cart_collect_total_gold;
  }

  public void setCart_collect_total_gold(String cart_collect_total_gold) {
    this.cart_collect_total_gold = cart_collect_total_gold;
  }

  public int getCart_collect_amount() {
    return cart_collect_amount;
  }

  public void setCart_collect_amount(int cart_collect_amount) {
    this.cart_collect_amount = cart_collect_amount;
  }

  public double getCart_coupon_total_cash() {
    return cart_coupon_total_cash;
  }

  public void setCart_coupon_total_cash(double cart_coupon_total_cash) {
    this.cart_coupon_total_cash = cart_coupon_total_cash;
  }

  public String getCart_coupon_total_gold() {
    return cart_coupon_total_gold;
  }

  public void setCart_coupon_total_gold(String cart_coupon_total_gold) {
    this.cart_coupon_total_gold = cart_coupon_total_gold;
  }

  public int getCart_coupon_amount() {
    return cart_coupon_amount;
  }

  public void setCart_coupon_amount(int cart_coupon_amount) {
    this.cart_coupon_amount = cart_coupon_amount;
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

  public int getCart_product_amount() {
    return cart_product_amount;
  }

  public void setCart_product_amount(int cart_product_amount) {
    this.cart_product_amount = cart_product_amount;
  }

  public String getCart_entity_delivery_range() {
    return cart_entity_delivery_range;
  }

  public void setCart_entity_delivery_range(String cart_entity_delivery_range) {
    this.cart_entity_delivery_range = cart_entity_delivery_range;
  }

  public String getCart_entity_lon() {
    return cart_entity_lon;
  }

  public double getCartEntityLon() {
    // Null or empty text gives 0. Other text goes to Double.valueOf, so "116.40" gives 116.4, and
    // non-numeric text throws NumberFormatException.
    return !TextUtils.isEmpty(cart_entity_lon) ? Double.valueOf(cart_entity_lon) : 0;
  }

  public void setCart_entity_lon(String cart_entity_lon) {
    this.cart_entity_lon = cart_entity_lon;
  }

  public String getCart_entity_lat() {
    return cart_entity_lat;
  }

  public double getCartEntityLat() {
    // Follows the same rule as the longitude helper: null or empty text gives 0, and other text is
    // parsed and may throw NumberFormatException.
    return !TextUtils.isEmpty(cart_entity_lat) ? Double.valueOf(cart_entity_lat) : 0;
  }

  public void setCart_entity_lat(String cart_entity_lat) {
    this.cart_entity_lat = cart_entity_lat;
  }

  public String getCart_entity_delivery_charge_threshold() {
    return cart_entity_delivery_charge_threshold;
  }

  public void setCart_entity_delivery_charge_threshold(String cart_entity_delivery_charge_threshold) {
    this.cart_entity_delivery_charge_threshold = cart_entity_delivery_charge_threshold;
  }

  public boolean isInRang() {
    return inRang;
  }

  public void setInRang(boolean inRang) {
    this.inRang = inRang;
  }


}
