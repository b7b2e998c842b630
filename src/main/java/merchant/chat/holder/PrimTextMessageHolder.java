/*
 * Shows a plain text message, turning its content into emoji-aware spannable text after the base
 * class has bound the header and error state.
 */
package merchant.chat.holder;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;

import merchant.chat.ChatMessage;
import merchant.common.EmojiManager;
import com.wn.merchant.R;

public class PrimTextMessageHolder extends MessageViewHolder {

    TextView primTextView;

    public PrimTextMessageHolder(final ChattingActivity activity, final LayoutInflater inflater, View parent) {
        super(activity, inflater, parent);

        // The inflater returns container, a RelativeLayout, because attachToRoot is true;
        // prim_text is then found inside it.
        RelativeLayout content = (RelativeLayout)inflater.inflate(R.layout.chat_prim_text_message_content, container, true);

        primTextView = (TextView)content.findViewById(R.id.prim_text);
    }

    @Override
    public void bind(ChatMessage message) {
        super.bind(message);

        String primText = message.getMessageContent();
        // Null content sets "" so that an earlier bind's text does not remain. Non-null text is
        // passed through EmojiManager, which builds a SpannableString for display.
        if (primText != null) {
            SpannableString emojiText = EmojiManager.getInstance().buildExpressionText(activity, primText);
            primTextView.setText(emojiText);
        } else {
            primTextView.setText("");
        }

    }
}
