/*
 * Holds a product list reply as an array of BookingProductInfo plus the status code and error
 * message that isSuccess and getErrorMsg read.
 */
package merchant.product;

import java.io.Serializable;

import merchant.booking.BookingProductInfo;
import merchant.json.JsonParser;

public class ProductListResponse implements Serializable, JsonParser.ApiResponse {

    public String code;
    public String error_message;
    public BookingProductInfo[] product;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
