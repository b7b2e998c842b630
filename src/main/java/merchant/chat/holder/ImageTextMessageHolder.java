/*
 * Shows an image-and-text chat message: a title, content, an optional summary line and an image,
 * which falls back to a placeholder. bind first runs the base class binding, then fills the views
 * and installs two listeners. Tapping the body opens ImageTextMessageActivity with the message
 * fields and a Message2 parsed from its JSON. Tapping the summary opens WebActivity on the message
 * link, but only when the link is a valid URL. This holder sets neither panel nor maskView and
 * never calls applyBubbleColor.
 */
package merchant.chat.holder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.ImageTextMessageActivity;
import com.wn.wnbase.activities.WebActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.chat.ChatMessage;
import merchant.common.ImageUrls;
import merchant.json.JsonParser;
import merchant.message.Message2;
import com.wn.merchant.R;

public class ImageTextMessageHolder extends MessageViewHolder {

    private View itemView;

    TextView titleView;
    TextView contentView;
    ImageView imageView;
    TextView summaryView;

    public ImageTextMessageHolder(final ChattingActivity activity, final LayoutInflater inflater, View parent) {
        super(activity, inflater, parent);
        // With attachToRoot true the inflater returns container, so the lookups below search the
        // whole container. The clickable itemView and its listener also cover the whole container.
        itemView = inflater.inflate(R.layout.chat_image_text_message_item, container, true);

        itemView.setClickable(true);

        this.titleView = (TextView)itemView.findViewById(R.id.message_title);

        this.contentView = (TextView)itemView.findViewById(R.id.message_content);

        this.imageView = (ImageView)itemView.findViewById(R.id.message_image);

        this.summaryView = (TextView)itemView.findViewById(R.id.message_summary);
    }

    @Override
    public void bind(ChatMessage message) {

        super.bind(message);

        contentView.setText(message.getMessageContent());
        titleView.setText(message.getMessageTitle());

        // TextUtils.isEmpty treats both null and "" as empty, and GONE removes the line's space.
        // VISIBLE is set again in the other branch because an earlier bind may have hidden the
        // line.
        if (TextUtils.isEmpty(message.getMessageSummary())) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(message.getMessageSummary());
        }

        //message image, or a placeholder
        String path = message.getDefaultImagePath();
        // Only a null path takes the placeholder branch. An empty path still goes through
        // ImageUrls and the loader.
        if (path != null) {
            String imageUrl = ImageUrls.toAbsoluteUrl(path);
            // This is the same singleton that the base class stores in imageLoader, with the same
            // base image options.
            ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions);
        } else {
            Drawable placeholder = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
            imageView.setImageDrawable(placeholder);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ImageTextMessageActivity.class);
                intent.putExtra("title", message.getMessageTitle());
                intent.putExtra("content", message.getMessageContent());

                // link
                intent.putExtra("summary", message.getMessageSummary());
                intent.putExtra("link", message.getMessageLink());

                // Parse exceptions are swallowed, so the activity still receives a Message2,
                // possibly with no fields set.
                Message2 m = new Message2();
                try {
                    JsonParser.parse(message.getJsonContentString(), m);
                } catch (Exception e) {
                }
                intent.putExtra("message", m);

                if (message.getDefaultImagePath() != null)
                    intent.putExtra("image_name", message.getDefaultImagePath());

                activity.startActivity(intent);
            }
        });

        // The summary line has its own listener, so a tap on it goes here and not to the body
        // listener. With an invalid link, that tap therefore does nothing.
        summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // open webview
                String link = message.getMessageLink();

                // URLUtil.isValidUrl returns false for null, empty or malformed links, so no
                // activity is started for them.
                if (URLUtil.isValidUrl(link)) {
                    Intent intent = new Intent(activity, WebActivity.class);
                    // These extra keys use a "wn." prefix, unlike the plain keys sent to the
                    // message activities.
                    intent.putExtra("wn.website_url", message.getMessageLink());
                    intent.putExtra("wn.actionbar_title", activity.getString(R.string.message));
                    activity.startActivity(intent);
                }
            }
        });

    }

}
