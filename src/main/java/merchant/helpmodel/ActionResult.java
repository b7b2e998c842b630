package merchant.helpmodel;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Status-only reply of help actions such as accept, reject and reportlocation. */
public class ActionResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
