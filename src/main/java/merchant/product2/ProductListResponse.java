/*
 * Holds an array of Products plus a status code and error text; isSuccess is false for a null code
 * and true for "success" in any letter case.
 */
package merchant.product2;

import java.io.Serializable;

import merchant.catalog.Product;
import merchant.json.JsonParser.ApiResponse;

public class ProductListResponse implements Serializable, ApiResponse {
	public String code;
	public String error_message;
	public Product[] product;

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
