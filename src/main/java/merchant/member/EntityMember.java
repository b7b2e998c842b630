/*
 * Holds one member of an entity and turns it into ContentValues keyed by wn_ column names, tagged
 * with the account id read from AppState.
 */
package merchant.member;

import android.content.ContentValues;

import com.wn.wnbase.util.DateTimeUtils;

import java.io.Serializable;
import java.util.Date;

import merchant.session.AppState;

public class EntityMember implements Serializable {
	
	public int entityMemberID;
	public int entityMemberAccountID;
	public String entityMemberUserName;
	public String entityMemberAvatar;
	public Date entityMemberJoinDate;
	public Date entityMemberUpdateDate;
	public int entityMemberStatus;
	
	public ContentValues toContentValues() {
		// Read on every call; Integer.parseInt throws NumberFormatException if the stored account
		// id is not a decimal integer.
		int acctId = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());
		
		ContentValues values = new ContentValues();
		values.put("wn_local_acct_id", acctId);
		values.put("wn_entity_member_id", entityMemberID);
		values.put("wn_entity_member_account_id", entityMemberAccountID);
		values.put("wn_entity_member_user_name", entityMemberUserName);
		values.put("wn_entity_member_avatar", entityMemberAvatar);
		// join date is stored in seconds
		long time = DateTimeUtils.toMillis(entityMemberJoinDate) / 1000;
		values.put("wn_entity_member_join_date", time);
		
        values.put("wn_entity_member_status", entityMemberStatus);
        
        return values;
	}

}
