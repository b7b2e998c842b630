/*
 * Response holding account totals as strings and a rate as a double; it counts as successful only
 * when code equals "success", ignoring case.
 */
package merchant.session;

import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

public class AccountBalance implements Serializable, ApiResponse {
	public String account_balance_total;
	public String account_gold_total;
	public double commission_charge_rate;
	private String code;
	private String errMsg;

	@Override
	public boolean isSuccess() {
		return code != null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errMsg;
	}
}
