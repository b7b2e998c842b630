package merchant.auth;

import merchant.account.AccountInfo;
import merchant.session.BaseResponse;

/**
 * Sign-up and SMS-code reply: the status and, once the code is verified, the new account.
 * JsonParser fills only the fields declared here, so the status fields are declared again.
 */
public class RegisterResponse extends BaseResponse {
    private static final long serialVersionUID = 1L;

    String code;
    String error_message;
    AccountInfo account_info;

    @Override
    public String getCode() {
        return code;
    }

    @Override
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
