/*
 * Represents one help request parsed from JSON, with requester, location, category, status, nested
 * content, answer counts, reward and accept details. A local message counter that no JSON key maps
 * is kept alongside, through its getter and setter. getHelpStatusDesc turns the numeric status
 * into a display label and uses the answer count to refine the waiting state.
 */
package merchant.help;

import android.content.Context;

import java.io.Serializable;

import merchant.annotation.FieldMapping;
import merchant.json.JsonParser.ApiResponse;

/**
 * Help info.
 */
public class HelpInfo implements Serializable, Cloneable, ApiResponse {

    /**
     * These are static but not final, so their values can be reassigned at run time.
     */
    public static int HELP_STATUS_WAIT_HELP = 1;
    public static int HELP_STATUS_CLOSED = 2;
    public static int HELP_STATUS_DELETED = 3;


    @FieldMapping(name = "help_id")
    public String helpID;
    @FieldMapping(name = "help_account_id")
    public int accountID;
    @FieldMapping(name = "help_entity_id")
    public int entityID;

    @FieldMapping(name = "help_lat")
    public double helpLat;
    @FieldMapping(name = "help_lon")
    public double helpLon;
    @FieldMapping(name = "help_grabbed_number")
    public int workersCount;

    @FieldMapping(name = "help_category_name")
    public String helpCategoryName;

    /**
     * Parsed as an int here, while AnswerInfo stores the same category code as a String.
     */
    @FieldMapping(name = "help_category_code")
    public int helpCategoryCode;

    @FieldMapping(name = "help_status")
    public int helpStatus;

    @FieldMapping(name = "help_content")
    public HelpContent helpContent;

    /**
     * Mapped from the same help_grabbed_number key as workersCount.
     */
    @FieldMapping(name = "help_grabbed_number")
    public int helpAnswerCount;

    @FieldMapping(name = "help_last_update_time")
    public long helpLastUpdateTime;

    @FieldMapping(name = "help_user_avatar")
    public String Avatar;

    @FieldMapping(name = "help_user_name")
    public String userName;

    @FieldMapping(name = "entity_name")
    public String entityName;

    @FieldMapping(name = "help_distance")
    public String helpDistance;

    @FieldMapping(name = "help_accept_account_id")
    public int helpAcceptAccountID;

    @FieldMapping(name = "help_accept_entity_id")
    public int helpAcceptEntityID;

    @FieldMapping(name = "help_has_grabbed")
    public String helpHasGrabbed;

    @FieldMapping(name = "help_donate_gold")
    public String helpCoinPrize;

    /**
     * Has no mapping annotation and stays at zero until setHelperMsgCount is called.
     */
    private int helperMsgCount;


    public void setHelperMsgCount(int helperMsgCount) {
        this.helperMsgCount = helperMsgCount;
    }

    public int getHelperMsgCount() {
        return helperMsgCount;
    }


    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }


    /**
     * Switches on this object's helpStatus but reads the answer count from the helpInfo argument.
     * For status 1 the count picks the label: 0 or less gives the first label in the code, 3 or
     * more the second, and 1 or 2 the third. Statuses 2 to 7 map to fixed labels, and any other
     * value returns the empty string.
     */
    public String getHelpStatusDesc(Context context, HelpInfo helpInfo) {
        String statusDesc = "";
        switch (helpStatus) {
            case 1:

                statusDesc = (helpInfo.helpAnswerCount <= 0) ? "尚无人抢活" : ((helpInfo.helpAnswerCount >= 3) ? "抢活名额已满" : "已有人抢活");
                break;
            case 2:
                statusDesc = "已指派抢活者";
                break;
            case 3:
                statusDesc = "已完成并打赏";
                break;
            case 4:
                statusDesc = "抢活者已领赏";
                break;
            case 5:
                statusDesc = "已关闭";
                break;

            case 6:
                statusDesc = "已删除";
                break;
            case 7:
                statusDesc = "已过期";
                break;
        }
        return statusDesc;
    }
}
