package merchant.auth;

import merchant.account.AccountInfo;
import merchant.json.JsonParser.ApiResponse;

import java.io.Serializable;

/** Sign-up reply: the status and the new account. */
public class RegisterResponse implements Serializable, ApiResponse {
    private static final long serialVersionUID = 1L;

    String code;
    String error_message;
    AccountInfo account_info;

    public String getCode() {
        return code;
    }

    public String getError_message() {
        return error_message;
    }

    public AccountInfo getAccountInfo() {
        return account_info;
    }

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
