/*
 * Shows a discount chat message inside the shared message row. The constructor inflates the
 * discount body into the base class container and looks up its title, content, image, validity and
 * amount views. bind first lets the base class bind the header and error state, then fills these
 * views from the ChatMessage. Tapping the body opens DiscountMessageActivity with the message
 * fields and a Message2 parsed from the message JSON. bind ends by tinting the bubble through the
 * base class, which depends on the panel and maskView set in the constructor.
 */
package merchant.chat.holder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.activities.DiscountMessageActivity;
import com.wn.wnbase.util.DateTimeUtils;

import merchant.chat.ChatMessage;
import merchant.common.ImageUrls;
import merchant.json.JsonParser;
import merchant.message.Message2;
import com.wn.merchant.R;

public class DiscountMessageHolder extends MessageViewHolder {

    private View itemView;
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private TextView validityView;
    private TextView amountView;

    public DiscountMessageHolder(final ChattingActivity activity, final LayoutInflater inflater, View parent) {
        super(activity, inflater, parent);
        // container is only set by the super constructor, so this must come after it. Because
        // attachToRoot is true, the inflater returns container itself, so itemView and its click
        // listener cover the whole container.
        itemView = inflater.inflate(R.layout.chat_discount_message_item, container, true);

        itemView.setClickable(true);

        // These lookups search the whole row from parent, not just the inflated body, so each id
        // must be unique across the row.
        titleView = (TextView)parent.findViewById(R.id.message_title);
        contentView = (TextView)parent.findViewById(R.id.message_content);
        imageView = (ImageView)parent.findViewById(R.id.message_image);
        validityView = (TextView)parent.findViewById(R.id.message_validity_range);
        amountView = (TextView)parent.findViewById(R.id.amount_label);

        // panel and maskView are base class fields that the base never sets; applyBubbleColor does
        // nothing until maskView is assigned here.
        panel = (LinearLayout)parent.findViewById(R.id.message_panel);
        maskView = (ImageView)parent.findViewById(R.id.message_image_mask);
    }

    @Override
    public void bind(ChatMessage message) {
        super.bind(message);

        contentView.setText(message.getMessageContent());
        titleView.setText(message.getMessageTitle());

        //expire_date
        if (!message.getExpireDateFlag()) {
            // When there is no expiry flag the label is cleared, so a range from an earlier bind
            // on this holder does not remain.
            validityView.setText("");
        } else {
            // Each timestamp is multiplied by 1000 before formatting, and a side that is 0 or less
            // is left empty. For example, start 0 and end 0 give just "-", and a positive start
            // with end 0 gives the formatted start followed by "-".
            long start = message.getMessageStartDateTimeStamp();
            long end = message.getMessageEndDateTimeStamp();

            String validity = new String();

            if (start > 0) {
                validity += DateTimeUtils.formatMillis(start * 1000, "yy-MM-dd");

            }
            validity += "-";
            if (end > 0) {
                validity += DateTimeUtils.formatMillis(end * 1000, "yy-MM-dd");

            }

            validityView.setText(validity);
        }

        //message image, or a placeholder
        String path = message.getDefaultImagePath();
        if (path != null) {
            String imageUrl = ImageUrls.toAbsoluteUrl(path);
            imageLoader.displayImage(imageUrl, imageView, imageOptions, null);
        } else {
            Drawable placeholder = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
            imageView.setImageDrawable(placeholder);
        }

        // Shows the first discount value exactly as ChatMessage returns it.
        amountView.setText(message.getFirstDiscountValue());

        // Each bind replaces the listener, and the new one captures the message from this bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, DiscountMessageActivity.class);
                intent.putExtra("title", message.getMessageTitle());
                intent.putExtra("content", message.getMessageContent());

                // Parse exceptions are swallowed, so the activity still receives a Message2,
                // holding whatever parsing had set before it failed.
                Message2 m = new Message2();
                try {
                    JsonParser.parse(message.getJsonContentString(), m);
                } catch (Exception e) {
                }
                intent.putExtra("message", m);

                if (message.getDefaultImagePath() != null)
                    intent.putExtra("image_name", message.getDefaultImagePath());

                intent.putExtra("summary", message.getMessageSummary());

                // expire_date
                intent.putExtra("expire_date", message.getExpireDateFlag());
                intent.putExtra("template_type", message.getTemplateType());
                if (message.getExpireDateFlag()) {
                    // These values are already multiplied by 1000, unlike the raw ones the label
                    // receives. They are added only when the flag is true, so start_date and
                    // end_date are absent whenever expire_date is false.
                    intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000);
                    intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000);
                }

                activity.startActivity(intent);

            }
        });

        // Runs after the body is filled. The template type chooses red, yellow or the orange
        // default.
        applyBubbleColor(message.getTemplateType());
        }
    }
