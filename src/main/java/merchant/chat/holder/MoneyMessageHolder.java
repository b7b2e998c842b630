/*
 * Shows a money chat message in the shared message row. The constructor inflates the money body
 * into the base class container and finds its title, content, image, validity and amount views.
 * bind runs the base class binding first, then fills these views from the ChatMessage, using the
 * first price value as the amount. Tapping the body opens MoneyMessageActivity with the message
 * fields, a Message2 parsed from its JSON and, when the message has an expiry flag, the date
 * range. bind finishes by tinting the bubble through the base class, using the panel and maskView
 * set here.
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
import com.wn.wnbase.activities.MoneyMessageActivity;
import com.wn.wnbase.util.DateTimeUtils;

import merchant.chat.ChatMessage;
import merchant.common.ImageUrls;
import merchant.json.JsonParser;
import merchant.message.Message2;
import com.wn.merchant.R;
import merchant.session.AppState;

public class MoneyMessageHolder extends MessageViewHolder {

    private View itemView;
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private TextView validityView;
    private TextView amountView;

    public MoneyMessageHolder(final ChattingActivity activity, final LayoutInflater inflater, View parent) {
        super(activity, inflater, parent);
        // This must follow super, which sets container. Because attachToRoot is true, itemView is
        // container itself.
        itemView = inflater.inflate(R.layout.chat_money_message_item, container, true);

        itemView.setClickable(true);

        // The lookups run on the whole row through parent, so each id must be unique across the
        // header and the body.
        titleView = (TextView)parent.findViewById(R.id.message_title);
        contentView = (TextView)parent.findViewById(R.id.message_content);
        imageView = (ImageView)parent.findViewById(R.id.message_image);
        validityView = (TextView)parent.findViewById(R.id.message_validity_range);

        amountView = (TextView)parent.findViewById(R.id.amount_label);

        // applyBubbleColor acts only once these base class fields are set.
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
            // Clearing the label keeps an earlier bind's range from remaining on this holder.
            validityView.setText("");
        } else {
            // Each timestamp is multiplied by 1000 before formatting, and a value of 0 or less
            // leaves its side empty. For example, start 0 and end 0 show only "-", and start 0
            // with a positive end shows "-" followed by the formatted end.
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

        AppState.getInstance().getAccountInfo();

        // The amount shows getFirstPriceValue, where the discount holder shows the first discount
        // value.
        amountView.setText(message.getFirstPriceValue());

        // Each bind sets a new listener, which captures this bind's message.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MoneyMessageActivity.class);
                intent.putExtra("title", message.getMessageTitle());
                intent.putExtra("content", message.getMessageContent());

                // Parse exceptions are swallowed, so a Message2 is always attached, even when
                // parsing failed partway.
                Message2 m = new Message2();
                try {
                    JsonParser.parse(message.getJsonContentString(), m);
                } catch (Exception e) {
                }
                intent.putExtra("message", m);

                if (message.getDefaultImagePath() != null)
                    intent.putExtra("image_name", message.getDefaultImagePath());

                intent.putExtra("summary", message.getMessageSummary());
                intent.putExtra("expire_date", message.getExpireDateFlag());
                intent.putExtra("template_type", message.getTemplateType());
                if (message.getExpireDateFlag()) {
                    // Sent already multiplied by 1000, and only when the expiry flag is set;
                    // otherwise start_date and end_date are missing from the intent.
                    intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000);
                    intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000);
                }

                activity.startActivity(intent);
            }
        });



        // The template type picks the bubble and mask drawables: red, yellow or the orange
        // default.
        applyBubbleColor(message.getTemplateType());
    }
}
