/*
 * Serializable holder that ties a product id to an entity id and an entity account id, along with
 * a delivery-support flag, a total product amount and a product type. Every field is a String with
 * a plain getter and setter, so nothing is parsed or validated here, and the amount must be
 * converted before any arithmetic.
 */
package merchant.cart;

import java.io.Serializable;

public class EntityProduct implements Serializable {
  private String entity_account_id;
  private String product_id;
  private String entity_id;
  private String isSupportDelivery;
  private String totalProductAmount;
  private String productType;// 商品类型



  public String getEntity_account_id() {
    return entity_account_id;
  }

  public void setEntity_account_id(String entity_account_id) {
    this.entity_account_id = entity_account_id;
  }

  public String getProduct_id() {
    return product_id;
  }

  public void setProduct_id(String product_id) {
    this.product_id = product_id;
  }

  public String getEntity_id() {
    return entity_id;
  }

  public void setEntity_id(String entity_id) {
    this.entity_id = entity_id;
  }

  public String getIsSupportDelivery() {
    return isSupportDelivery;
  }

  public void setIsSupportDelivery(String isSupportDelivery) {
    this.isSupportDelivery = isSupportDelivery;
  }

  public String getTotalProductAmount() {
    return totalProductAmount;
  }

  public void setTotalProductAmount(String totalProductAmount) {
    this.totalProductAmount = totalProductAmount;
  }

  public String getProductType() {
    return productType;
  }

  public void setProductType(String productType) {
    this.productType = productType;
  }
}
