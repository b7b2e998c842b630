/*
 * Holds one reply made of a status code, an error message, an array of DeliveryAddress entries and
 * a single id. isSuccess and getErrorMsg answer the ApiResponse checks, and the remaining methods
 * are plain get and set pairs.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class DeliveryAddrResponse implements Serializable,ApiResponse{
    private String code;
    private String errMsg;

    private DeliveryAddress[] delivery_addrs;

    @FieldMapping(name="delivery_addr_id")
    private String id;

    @Override
    public boolean isSuccess(){
        return null!=code && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return errMsg;
    }

    public DeliveryAddress[] getDelivery_addrs() {
        return delivery_addrs;
    }

    public void setDelivery_addrs(DeliveryAddress[] delivery_addrs) {
        this.delivery_addrs = delivery_addrs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
