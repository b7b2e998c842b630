/*
 * Holds one trade comment as filled by LastTradeCommentResponse and TradeCommentListResponse; int
 * fields that are never set stay 0, and object fields stay null.
 */
package merchant.comment;

import java.io.Serializable;
import java.util.Date;

public class TradeComment implements Serializable {
	public int commentID;
	public int tradeID;
	public int accountID;
	// entity data
	public int entityID;
	public String commentUserName;
	public int commentStar;
	public String commentType;
	public String commentContent;
	public int usefulCount;
	public Date createDate;
	public int totalCommentStars;
	public int commentCount;

}
