/*
 * Carries an assign comment list reply as public fields: status code, error text and one page of
 * comments in assign_comments.
 */
package merchant.response;

import com.wn.wnbase.managers.paihuo.entry.GrabComment;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of the assign comment list queries: one page of comments. */
public class AssignCommentListResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public GrabComment[] assign_comments;

    @Override
    public boolean isSuccess() {
        // A null code is failure; the compare ignores letter case.
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
