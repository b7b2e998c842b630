/*
 * Carries the followed tag reply as public fields: status code, error text and the tag array in
 * my_follow_tags.
 */
package merchant.response;

import com.wn.wnbase.managers.paihuo.entry.ApplicantTag;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;

/** Reply of apiv1/help/myfollowtag: the tags the user follows. */
public class MyFollowTagResult implements Serializable, ApiResponse {

    public String code;
    public String error_message;
    public ApplicantTag[] my_follow_tags;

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
