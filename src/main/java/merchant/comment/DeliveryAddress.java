package merchant.comment;

import java.io.Serializable;

/** A delivery address of the account: who receives, the phone and the address. */
public class DeliveryAddress implements Serializable {
    private String id;
    private String consignee;
    private String phone;
    private String address;
    private boolean isDefault;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getConsignee() { return consignee; }
    public void setConsignee(String consignee) { this.consignee = consignee; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
}
