/*
 * Shows a single image message, and a tap opens ImageSlideShowActivity over the conversation's
 * images. bind loads the image named by the message through the base class loader and options. The
 * click handler gets stored messages from ChatMessageAdapter, keyed by this account, the peer and
 * the message type, and turns them into absolute URLs. It then passes those URLs together with the
 * index of the tapped message.
 */
package merchant.chat.holder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.ImageSlideShowActivity;

import java.util.ArrayList;

import merchant.chat.ChatMessage;
import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.storage.ChatMessageAdapter;

public class PrimImageMessageHolder extends MessageViewHolder {

    ImageView primImageView;

    public PrimImageMessageHolder(final ChattingActivity activity, final LayoutInflater inflater, View parent) {
        super(activity, inflater, parent);

        // With attachToRoot true the inflater returns container, which is a RelativeLayout, so the
        // cast holds and prim_image is searched within the container.
        RelativeLayout content = (RelativeLayout)inflater.inflate(R.layout.chat_prim_image_message_content, container, true);
        primImageView = (ImageView)content.findViewById(R.id.prim_image);
    }

    @Override
    public void bind(ChatMessage message) {
        super.bind(message);

        String primImage = message.getPrimImageMessageImageName();

        // A null or empty name returns before any image is loaded or listener set, so the view
        // keeps whatever an earlier bind left in it.
        if (TextUtils.isEmpty(primImage)) {
            return;
        }

        if (primImage != null) {
            String imageUrl = ImageUrls.toAbsoluteUrl(primImage);
            Log.d("ChatPrimImageMessageHolder", "Load image " + imageUrl);
            imageLoader.displayImage(imageUrl, primImageView, imageOptions, null);
        } else {
            Drawable placeholder = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
            primImageView.setImageDrawable(placeholder);
        }

        // The message list is loaded only when the image is tapped, not during bind.
        primImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ImageSlideShowActivity.class);
                ArrayList<ChatMessage> chatMessages = loadMessages();
                ArrayList<String> uris = toImageUrls(chatMessages);
                intent.putExtra("images", uris);
                int position = findPosition(chatMessages);
                intent.putExtra("currentPosition", position);
                // The slideshow receives an empty title.
                intent.putExtra("title", "");

                activity.startActivity(intent);
            }
        });
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored account id is not a decimal
     * integer. The query uses the remote account, the remote entity and the type of the message
     * that was last bound.
     */
    private ArrayList<ChatMessage> loadMessages() {
        int accountId = Integer.parseInt(AppState.getInstance().getAccountInfo().getAccountId());

        ArrayList<ChatMessage> messages = ChatMessageAdapter.getInstance().getTextMessages(accountId, message.mMessageRemoteAccountId, message.mMessageRemoteEntityId, message.getMessageType());
        return messages;
    }

    /**
     * Entry i is always the URL of message i, because each add at index i appends to a list of
     * size i. This keeps the URLs aligned with the indices that findPosition returns.
     */
    private ArrayList<String> toImageUrls(ArrayList<ChatMessage> messages) {
        ArrayList<String> uris = new ArrayList<String>();

        for (int i = 0; i < messages.size(); i++) {
            String uri = ImageUrls.toAbsoluteUrl(messages.get(i).getPrimImageMessageImageName());
            uris.add(i, uri);
        }

        return uris;
    }

    /**
     * A linear scan that returns the first index whose mMessageId matches the bound message. If no
     * message matches, it returns 0, so the slideshow starts at the first image.
     */
    private int findPosition(ArrayList<ChatMessage> messages) {
        int position = 0;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).mMessageId == message.mMessageId) {
                position = i;
                break;
            }
        }

        return position;
    }

}
