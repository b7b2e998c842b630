/*
 * Carries a reply holding both help requests and answers. Success needs a non-null code that
 * matches success, ignoring case, and getErrorMsg returns error_message.
 */
package merchant.help;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/**
 * Help answers and helps page.
 */
public class HelpAnswersAndHelpsPage implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public HelpInfo[] helps;
    public AnswerInfo[] answers;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
