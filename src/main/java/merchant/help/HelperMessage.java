/*
 * Builds ContentValues rows for a local per-helper message counter, keyed by the signed-in
 * account, the entity id and the helper id. toContentValues starts a row with a count of 1.
 * toUpdateContentValues writes the passed message's count plus one, and
 * toUpdateContentValuesToZero resets the count to 0.
 */
package merchant.help;

import android.content.ContentValues;

import java.io.Serializable;

import merchant.json.JsonParser.ApiResponse;
import merchant.message.Message2;
import merchant.session.AppState;

public class HelperMessage extends Message2 implements Serializable, ApiResponse {

    private static final String TAG = "WNMomentsMessage";


    /**
     * Parses the current account id with Integer.parseInt, so a non-numeric id throws
     * NumberFormatException before any value is put.
     */
    public ContentValues toContentValues() {
        String accountid = AppState.getInstance().getAccountInfo().getAccountId();
        int wn_local_acct_id = Integer.parseInt(accountid);
        ContentValues cv = new ContentValues();

        cv.put("wn_local_acct_id", wn_local_acct_id);
        cv.put("wn_entity_id", entity_id);
        cv.put("wn_helper_id", helper_id);
        cv.put("wn_helper_msg_type", "helper");
        cv.put("wn_helper_msg_count", 1);

        return cv;

    }

    /**
     * Reads the ids and the count from the argument, not from this object; a passed
     * helper_msg_count of 4 yields 5.
     */
    public ContentValues toUpdateContentValues(HelperMessage helpMenssage) {
        String accountid = AppState.getInstance().getAccountInfo().getAccountId();
        int wn_local_acct_id = Integer.parseInt(accountid);
        ContentValues cv = new ContentValues();
        cv.put("wn_local_acct_id", wn_local_acct_id);
        cv.put("wn_entity_id", helpMenssage.entity_id);
        cv.put("wn_helper_id", helpMenssage.helper_id);
        cv.put("wn_helper_msg_type", "helper");
        cv.put("wn_helper_msg_count", helpMenssage.helper_msg_count + 1);
        return cv;
    }

    /**
     * Uses the same keys and type tag as the other builders and differs only in the count, which
     * is fixed at 0.
     */
    public ContentValues toUpdateContentValuesToZero(HelperMessage helpMenssage) {
        String accountid = AppState.getInstance().getAccountInfo().getAccountId();
        int wn_local_acct_id = Integer.parseInt(accountid);
        ContentValues cv = new ContentValues();
        cv.put("wn_local_acct_id", wn_local_acct_id);
        cv.put("wn_entity_id", helpMenssage.entity_id);
        cv.put("wn_helper_id", helpMenssage.helper_id);
        cv.put("wn_helper_msg_type", "helper");
        cv.put("wn_helper_msg_count", 0);
        return cv;
    }
}
