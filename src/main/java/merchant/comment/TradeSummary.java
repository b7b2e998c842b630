/*
 * Holds one trade row built by TradeListResponse.parse; the four name fields stay null when their
 * keys are missing, and parse never leaves tradeDate null.
 */
package merchant.comment;

import java.io.Serializable;
import java.util.Date;

public class TradeSummary implements Serializable {
	public int tradeID;
	public int accountID;
	public String accountAvatarImageName;
	public String accountUserName;
	public int entityID;
	public String entityImageName;
	public String entityName;
	public String tradeAmount;
	public String tradeCommodity;
	public String tradeCount;
	public Date tradeDate;
	public int lastCommentID;
}
