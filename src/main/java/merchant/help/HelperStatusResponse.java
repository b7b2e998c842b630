/*
 * Parses the reply to a help status change, which carries the new status, its update time, the
 * help id and a shortage amount.
 */
package merchant.help;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

public class HelperStatusResponse implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public int shortage_amount;
    @FieldMapping(name = "help_status")
    public int helpStatus;
    @FieldMapping(name = "help_last_update_time")
    public long helpLastUpdateTime;
    /**
     * An int here, while HelpInfo keeps help_id as a String.
     */
    @FieldMapping(name = "help_id")
    public int helperID;


    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
