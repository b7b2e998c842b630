/*
 * Holds a delivery record as a serializable bean: a shipping flag and three text fields for
 * consignee, contact and full address, each read and written through a plain getter and setter
 * that performs no checks.
 */
package merchant.model;

import java.io.Serializable;

public class DeliveryInfo implements Serializable {
    /**
     * Kept as an int rather than a boolean, so any integer is accepted; it reads 0 until a setter
     * or deserialization assigns it.
     */
    private int has_shipping;
    private String delivery_consignee;
    private String delivery_contact;
    private String delivery_full_addr;

    public int getHas_shipping() {
        return has_shipping;
    }

    public void setHas_shipping(int has_shipping) {
        this.has_shipping = has_shipping;
    }

    public String getDelivery_consignee() {
        return delivery_consignee;
    }

    public void setDelivery_consignee(String delivery_consignee) {
        this.delivery_consignee = delivery_consignee;
    }

    public String getDelivery_contact() {
        return delivery_contact;
    }

    public void setDelivery_contact(String delivery_contact) {
        this.delivery_contact = delivery_contact;
    }

    public String getDelivery_full_addr() {
        return delivery_full_addr;
    }

    public void setDelivery_full_addr(String delivery_full_addr) {
        this.delivery_full_addr = delivery_full_addr;
    }
}
