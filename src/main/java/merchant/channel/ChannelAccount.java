/*
 * Carries the user, channel and app identifiers of a channel account.
 */
package merchant.channel;

import java.io.Serializable;

public class ChannelAccount implements Serializable {
	public String userID;
	public String channelID;
	public String appID;
}
