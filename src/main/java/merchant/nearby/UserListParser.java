/*
 * Carries the nearby user search reply: status code, error text and two int counts that stay 0
 * when never set.
 */
package merchant.nearby;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of apiv1/help/searchrounduser: merchant and customer counts nearby. */
public class UserListParser implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public int merchant_count;
    public int customer_count;

    @Override
    public boolean isSuccess() {
        // A null code is failure; "SUCCESS" also counts as success.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
