/*
 * Holds an account billing reply: balance and frozen totals as text, billing entries, and a code
 * that counts as success when it equals "success" ignoring case, null meaning failure.
 */
package merchant.billing;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class AccountBillingResponse implements Serializable, ApiResponse {
	private String code;
	public String account_balance_total;
	public String account_freeze_balance_total;
	public BillingEntry[] trade_billings;
	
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
