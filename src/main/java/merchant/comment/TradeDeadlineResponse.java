/*
 * Holds the status of one reply plus three text values, trade_no, trade_last_update_time and
 * payment_deadline, each returned as stored without parsing.
 */
package merchant.comment;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

public class TradeDeadlineResponse implements Serializable,ApiResponse {
	
	private String code;
	private String error_message;
	private String trade_last_update_time;
	/**
	 * payment_deadline is kept as text; no date check is made on it.
	 */
	private String payment_deadline;
	private String trade_no;

	public String getTrade_no() {
		return trade_no;
	}

	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
	}

	public String getTrade_last_update_time() {
		return trade_last_update_time;
	}

	public void setTrade_last_update_time(String trade_last_update_time) {
		this.trade_last_update_time = trade_last_update_time;
	}

	public String getPayment_deadline() {
		return payment_deadline;
	}

	public void setPayment_deadline(String payment_deadline) {
		this.payment_deadline = payment_deadline;
	}

	/**
	 * Compares code without regard to letter case, so SUCCESS counts; a null code, as on a new
	 * object, gives false.
	 */
	@Override
	public boolean isSuccess() {	
		return null!=this.code && this.code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return this.error_message;
	}



}
