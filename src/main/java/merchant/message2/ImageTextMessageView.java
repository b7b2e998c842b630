/*
 * Row view for an image-and-text message. The constructor inflates its layout into this view and
 * finds the title, content, summary, image and date views. bind fills those views from a
 * PublicMessage: relative creation time, content, summary, title, and the image or a placeholder.
 * It has no validity range, amount label or template colouring.
 */
package merchant.message2;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.util.DateTimeUtils;

import java.util.Date;

import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.messagelist.PublicMessage;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Image Text Message View
 */
public class ImageTextMessageView extends BaseMessageView {

    public ImageTextMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        messageType = "pic_text";
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view as root makes the layout its child, so the lookups below search
        // the inflated views.
        View view = inflater.inflate(R.layout.image_text_message_item, this, true);

        createDateView = (TextView) view.findViewById(R.id.msg_create_date);

        titleView = (TextView) view.findViewById(R.id.message_title);
        contentView = (TextView) view.findViewById(R.id.message_content);
        summaryView = (TextView) view.findViewById(R.id.message_summary);
        imageView = (ImageView) view.findViewById(R.id.message_image);
    }

    @Override
    public void bind(PublicMessage message, ImageLoader imageLoader, DisplayImageOptions options) {
        super.bind(message, imageLoader, options);

        // The stored creation time is in seconds; 1000L converts it to milliseconds in long
        // arithmetic before it becomes a Date.
        Date created = DateTimeUtils.toDate(message.message_create_date * 1000L);
        String text = prettyTime.format(created);
        createDateView.setText(text);

        contentView.setText(message.getMessageContent());
        // Summary and full content are both set on every bind, so neither keeps text from an
        // earlier message.
        summaryView.setText(message.getMessageSummary());
        titleView.setText(message.getMessageTitle());

        String relativePath = message.getDefaultImagePath();
        // A null path falls back to the placeholder drawable. Otherwise the relative path is made
        // absolute before loading.
        if (relativePath != null) {
            String absPath = ImageUrls.toAbsoluteUrl(relativePath);
            // This loads through the instance from ImageLoader.getInstance(), so the passed options are
            // not applied here.
            ImageLoader.getInstance().displayImage(absPath, imageView);
        } else {
            Drawable placeHolderImage = getResources().getDrawable(R.drawable.ic_image_placeholder);
            imageView.setImageDrawable(placeHolderImage);
        }
    }

    TextView titleView;
    TextView contentView;
    TextView summaryView;
    ImageView imageView;
    TextView createDateView;

    /**
     * Reused across binds to format the creation date relative to the current time.
     */
    private PrettyTime prettyTime = new PrettyTime();
}
