/*
 * Wraps one Product from a detail reply, with a status code that isSuccess treats as success when
 * it equals "success" ignoring case, and as failure when null; getErrorMsg returns error_message.
 */
package merchant.product2;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.catalog.Product;
import merchant.json.JsonParser.ApiResponse;

public class ProductDetailResponse implements Serializable, ApiResponse {
	public String code;
	public String error_message;
	@FieldMapping(name="product")
	public Product product;
	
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
