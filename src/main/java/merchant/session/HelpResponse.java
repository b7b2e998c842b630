/*
 * Reply carrying a list of help entries plus a status code and error text; isSuccess is true only
 * when code equals "success", case ignored.
 */
package merchant.session;

import merchant.json.JsonParser;

import java.io.Serializable;

public class HelpResponse implements Serializable, JsonParser.ApiResponse {

    public String code;
    public String error_message;
    public HelpItem[] helps;

    @Override
    public boolean isSuccess() {
        if (code != null && code.equalsIgnoreCase("success")) {
            return true;
        }
        return false;
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
