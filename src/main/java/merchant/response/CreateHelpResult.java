package merchant.response;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of the create help call: the id of the new help. */
public class CreateHelpResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public String help_id;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
