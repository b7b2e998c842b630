/*
 * Carries only a status code and error text; isSuccess returns true when code equals "success"
 * ignoring case and false when it is null.
 */
package merchant.product2;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class SimpleResponse implements Serializable, ApiResponse {
	public String code;
	public String error_message;

	@Override
	public boolean isSuccess() {
        if(code == null){
            return false;
        }
        return code.equalsIgnoreCase("success");
    }
	
	@Override
	public String getErrorMsg() {
		return error_message;
	}

}
