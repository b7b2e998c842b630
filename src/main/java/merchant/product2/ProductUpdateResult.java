/*
 * Holds a product id and last update time as text with a status code and error text; "Success" or
 * "SUCCESS" pass isSuccess, while a null code fails.
 */
package merchant.product2;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class ProductUpdateResult implements Serializable, ApiResponse {
    public String code;
    public String product_id;
    public String product_last_update_time;


    public String error_message;


    @Override
    public boolean isSuccess() {
        if(code == null){
            return false;
        }
        return code.equalsIgnoreCase("success");
    }
    @Override
    public String getErrorMsg(){
        return error_message;
    }

}
