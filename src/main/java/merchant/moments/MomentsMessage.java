/*
 * Builds ContentValues rows for a moments message-count record keyed by the local account, entity
 * and moment. toContentValues writes a fresh row with count 1, toUpdateContentValues writes the
 * passed message's count plus one, and toUpdateContentValuesToZero resets it to 0. All three read
 * the current account from AppState, and entity_id, moments_id and moments_msg_count are inherited
 * fields.
 */
package merchant.moments;

import android.content.ContentValues;

import java.io.Serializable;

import merchant.message.Message2;
import merchant.json.JsonParser;
import merchant.session.AppState;

public class MomentsMessage extends Message2 implements Serializable,
		JsonParser.ApiResponse
{
	public ContentValues toContentValues()
	{
		final ContentValues values = new ContentValues();
		// The account ID string is parsed to int; a non-numeric ID throws NumberFormatException.
		final int localAcctId = Integer.parseInt(AppState.getInstance()
				.getAccountInfo().getAccountId());

		values.put("wn_local_acct_id", localAcctId);
		values.put("wn_entity_id", entity_id);
		values.put("wn_moments_id", moments_id);
		values.put("wn_moments_msg_type", "moments");
		values.put("wn_moments_msg_count", 1);
		return values;
	}

	public ContentValues toUpdateContentValues(MomentsMessage momentsMessage)
	{
		final ContentValues values = new ContentValues();
		final int localAcctId = Integer.parseInt(AppState.getInstance()
				.getAccountInfo().getAccountId());

		values.put("wn_local_acct_id", localAcctId);
		values.put("wn_entity_id", momentsMessage.entity_id);
		values.put("wn_moments_id", momentsMessage.moments_id);
		values.put("wn_moments_msg_type", "moments");
		// Uses the argument's fields, not this object's: a stored count of 4 yields 5.
		values.put("wn_moments_msg_count", momentsMessage.moments_msg_count + 1);
		return values;
	}
	
	public ContentValues toUpdateContentValuesToZero(MomentsMessage momentsMessage)
	{
		final ContentValues values = new ContentValues();
		final int localAcctId = Integer.parseInt(AppState.getInstance()
				.getAccountInfo().getAccountId());

		values.put("wn_local_acct_id", localAcctId);
		values.put("wn_entity_id", momentsMessage.entity_id);
		values.put("wn_moments_id", momentsMessage.moments_id);
		values.put("wn_moments_msg_type", "moments");
		values.put("wn_moments_msg_count", 0);
		return values;
	}
}
