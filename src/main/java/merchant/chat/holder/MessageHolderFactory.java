/*
 * Builds the holder for one chat row, choosing the holder class from the message's numeric type
 * and constructing it over the given row view.
 */
package merchant.chat.holder;

import android.view.LayoutInflater;
import android.view.View;

import com.wn.wnbase.activities.ChattingActivity;

import merchant.chat.ChatMessage;

public class MessageHolderFactory {
    /**
     * Types 1, 2, 3, 5, 7, 8, 9 and 10 each map to exactly one holder. Any other value, such as 4
     * or 6, returns null, so callers must check the result. position is passed only to the type 3
     * holder.
     */
    public static MessageViewHolder create(final ChattingActivity activity, final LayoutInflater inflater, View itemView, ChatMessage message, final int position) {
        MessageViewHolder holder = null;

        // The type codes are distinct, so testing 8 before 7 does not change which holder is
        // chosen.
        if (message.getMessageType() == 1) {
            holder = new PrimTextMessageHolder(activity, inflater, itemView);
        } else if (message.getMessageType() == 2) {
            holder = new PrimImageMessageHolder(activity, inflater, itemView);
        } else if (message.getMessageType() == 3) {
            AudioMessageHolder audioHolder = new AudioMessageHolder(activity, inflater, itemView, position);
            holder = audioHolder;
        } else if (message.getMessageType() == 5) {
            holder = new ImageTextMessageHolder(activity, inflater, itemView);
        } else if (message.getMessageType() == 8) {
            holder = new DiscountMessageHolder(activity, inflater, itemView);
        } else if (message.getMessageType() == 7) {
            holder = new MoneyMessageHolder(activity, inflater, itemView);
        } else if (message.getMessageType() == 9) {
            holder = new RecommendMessageHolder(activity, inflater, itemView);
        } else if (message.getMessageType() == 10) {
            holder = new LocationMessageHolder(activity, inflater, itemView);
        }

        return holder;
    }
}
