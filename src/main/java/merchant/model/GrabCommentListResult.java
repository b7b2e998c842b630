package merchant.model;

import com.wn.wnbase.managers.paihuo.entry.GrabComment;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of the grab comment list query: one page of comments. */
public class GrabCommentListResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public GrabComment[] grab_comments;

    @Override
    public boolean isSuccess() {
        return code != null && code.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return error_message;
    }
}
