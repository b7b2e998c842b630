/*
 * Holds four account totals as text plus a status code; isSuccess is true only for a non-null code
 * equal to "success" in any letter case, and getErrorMsg returns errMsg unchanged.
 */
package merchant.billing;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class AccountTotalsResponse implements Serializable, ApiResponse {
	private String code;
	
	public String account_balance_total;
	public String account_gold_total;
	public String account_help_total;
	public String account_order_total;
	
	private String errMsg;
	
	@Override
	public boolean isSuccess() {
        if(code == null){
            return false;
        }
        return code.equalsIgnoreCase("success");
    }
    @Override
	public String getErrorMsg(){
    	return errMsg;
    }
	
}
