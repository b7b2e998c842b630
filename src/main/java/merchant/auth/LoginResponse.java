package merchant.auth;

import merchant.account.AccountInfo;
import merchant.catalog2.MerchantEntity2;
import merchant.json.JsonParser.ApiResponse;
import merchant.session.PayKeys;

import java.io.Serializable;

/**
 * Log-in reply: the account, the shops it owns and the payment keys. JsonParser fills only the
 * fields declared here, so the status fields are declared here too.
 */
public class LoginResponse implements Serializable, ApiResponse {
    private static final long serialVersionUID = 1L;

    String code;
    String error_message;
    AccountInfo account_info;
    MerchantEntity2[] entities;
    PayKeys pay_keys;

    public String getCode() {
        return code;
    }

    public String getError_message() {
        return error_message;
    }

    public AccountInfo getAccountInfo() {
        return account_info;
    }

    public MerchantEntity2[] getEntities() {
        return entities;
    }

    public PayKeys getPayKeys() {
        return pay_keys;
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
