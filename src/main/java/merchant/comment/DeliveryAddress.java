/*
 * Serializable address bean whose FieldMapping annotations name the external key paired with each
 * field. has_shipping carries no annotation, so it keeps its own name, and it has a getter but no
 * setter.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.annotation.FieldMapping;

/** A delivery address of the account: who receives, the phone and the address. */
public class DeliveryAddress implements Serializable {
    @FieldMapping(name = "delivery_addr_id")
    private String id;
    @FieldMapping(name = "delivery_consignee")
    private String consignee;
    @FieldMapping(name = "delivery_contact")
    private String phone;
    @FieldMapping(name = "delivery_full_addr")
    private String address;
    /**
     * Held as text, so compare it as a string. A null value matches neither "1" nor "0".
     */
    @FieldMapping(name = "delivery_is_default")
    private String isDefault;
    private String has_shipping;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getConsignee() { return consignee; }
    public void setConsignee(String consignee) { this.consignee = consignee; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    /** "1" for the default address, "0" otherwise. */
    public String getIsDefault() { return isDefault; }
    public void setIsDefault(String isDefault) { this.isDefault = isDefault; }
    public String getHas_shipping() { return has_shipping; }
}
