/*
 * Shows a recommendation chat message in the shared message row. The constructor inflates the
 * recommend body into the base class container and finds its title, content, image and validity
 * views; there is no amount label. bind runs the base class binding, fills the views from the
 * ChatMessage and sets a listener that opens RecommendMessageActivity. That activity receives the
 * message fields, a Message2 parsed from the JSON and, when the expiry flag is set, the date
 * range. The bubble is tinted last through the base class, using the panel and maskView found
 * here.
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
import com.wn.wnbase.activities.RecommendMessageActivity;
import com.wn.wnbase.util.DateTimeUtils;

import merchant.chat.ChatMessage;
import merchant.common.ImageUrls;
import merchant.json.JsonParser;
import merchant.message.Message2;
import com.wn.merchant.R;

public class RecommendMessageHolder extends MessageViewHolder {

    private View itemView;
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private TextView validityView;

    public RecommendMessageHolder(final ChattingActivity activity, final LayoutInflater inflater, View parent) {
        super(activity, inflater, parent);
        // This depends on container, which super sets. Because attachToRoot is true, itemView
        // refers to container, so the click area is the whole container.
        itemView = inflater.inflate(R.layout.chat_recommend_message_item, container, true);

        itemView.setClickable(true);

        // Found through parent, so each id must be unique within the row.
        titleView = (TextView)parent.findViewById(R.id.message_title);
        contentView = (TextView)parent.findViewById(R.id.message_content);
        imageView = (ImageView)parent.findViewById(R.id.message_image);
        validityView = (TextView)parent.findViewById(R.id.message_validity_range);

        // Without these, applyBubbleColor would return without changing anything.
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
            // An unflagged message shows an empty label rather than a range left from an earlier
            // bind.
            validityView.setText("");
        } else {
            // Each timestamp is multiplied by 1000 before formatting, and a side that is 0 or less
            // stays empty. For example, start 0 and end 0 show "-", and two positive values show
            // the formatted start, "-", then the formatted end.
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
        // Only null selects the placeholder. A non-null path, even an empty one, is made absolute
        // and handed to the loader.
        if (path != null) {
            String imageUrl = ImageUrls.toAbsoluteUrl(path);
            imageLoader.displayImage(imageUrl, imageView, imageOptions, null);
        } else {
            Drawable placeholder = activity.getResources().getDrawable(R.drawable.ic_image_placeholder);
            imageView.setImageDrawable(placeholder);
        }

        // Replaced on each bind, so a tap always uses the message from the latest bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RecommendMessageActivity.class);
                intent.putExtra("title", message.getMessageTitle());
                intent.putExtra("content", message.getMessageContent());
                // Parse exceptions are ignored, so the activity still gets a Message2 even when
                // parsing failed.
                Message2 m = new Message2();
                try {
                    JsonParser.parse(message.getJsonContentString(), m);
                } catch (Exception e) {
                }
                intent.putExtra("message", m);
                if (message.getDefaultImagePath() != null)
                    intent.putExtra("image_name", message.getDefaultImagePath());

                // Unlike the discount and money holders, no summary extra is sent here.
                intent.putExtra("expire_date", message.getExpireDateFlag());
                intent.putExtra("template_type", message.getTemplateType());
                if (message.getExpireDateFlag()) {
                    // Sent already multiplied by 1000, and only when the expiry flag is true.
                    intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000);
                    intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000);
                }

                activity.startActivity(intent);

            }
        });

        // Uses the template type to choose between red, yellow and the orange default for the
        // bubble and mask.
        applyBubbleColor(message.getTemplateType());
    }
}
