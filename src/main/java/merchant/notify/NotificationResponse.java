/*
 * Wraps a notification list reply behind the ApiResponse interface and judges success from its
 * code field.
 */
package merchant.notify;

import java.io.Serializable;
import merchant.json.JsonParser.ApiResponse;

public class NotificationResponse implements Serializable , ApiResponse {

	private String code;
	private String errMsg;
	public Notification[] notifications;
	
	@Override
	public boolean isSuccess() {
		// True only for a non-null code equal to "success" ignoring case, e.g. "SUCCESS" passes
		// but null or " success" fails.
		return code!=null && code.equalsIgnoreCase("success");
	}

	@Override
	public String getErrorMsg() {
		return errMsg;
	}

	public Notification[] getNotifications() {
		return notifications;
	}

	public void setNotifications(Notification[] notifications) {
		this.notifications = notifications;
	}

}
