/*
 * Row view for a money message, laid out like the discount row but showing a price value. The
 * constructor inflates its layout into this view, collects the text and image views plus the base
 * panel and mask, and installs a touch listener so the content can scroll inside a scrolling list.
 * bind fills in the relative creation time, title, content, an optional validity range, the image
 * or a placeholder, and the first price value. It then applies the template colour.
 */
package merchant.message2;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.util.DateTimeUtils;

import java.util.Date;

import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.messagelist.PublicMessage;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Money Message View
 */
public class MoneyMessageView extends BaseMessageView {

    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private TextView createDateView;
    private TextView validityView;
    private TextView amountLabel;

    /**
     * A single formatter per view, reused by each bind to show how long ago the message was
     * created.
     */
    private PrettyTime prettyTime = new PrettyTime();

    public MoneyMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        messageType = "cash";
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the attached root makes the lookups below find children of this
        // view.
        View view = inflater.inflate(R.layout.money_message_item, this, true);

        createDateView = (TextView) view.findViewById(R.id.msg_create_date);
        titleView = (TextView) view.findViewById(R.id.message_title);
        contentView = (TextView) view.findViewById(R.id.message_content);
        imageView = (ImageView) view.findViewById(R.id.message_image);
        validityView = (TextView) view.findViewById(R.id.message_validity_range);

        amountLabel = (TextView) view.findViewById(R.id.amount_label);

        // Assigns the base class fields that setupTemplate later styles.
        messagePanel = (LinearLayout) view.findViewById(R.id.message_panel);
        imageMask = (ImageView) view.findViewById(R.id.message_image_mask);

        // keep the parent from intercepting touches so the nested TextView can scroll, until the finger is lifted
        contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK removes the pointer index bits, so the comparison sees only the
                // action code.
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // False lets the TextView still receive and handle the event, which is what
                // scrolls its text.
                return false;
            }
        });
    }

    @Override
    public void bind(PublicMessage message, ImageLoader imageLoader, DisplayImageOptions options) {
        super.bind(message, imageLoader, options);

        // message_create_date holds seconds; multiplying by 1000L yields milliseconds as a long.
        Date created = DateTimeUtils.toDate(message.message_create_date * 1000L);
        String text = prettyTime.format(created);
        createDateView.setText(text);

        // Enables vertical scrolling of long content inside the fixed-height text box; the touch
        // listener above keeps the parent from taking the drag.
        contentView.setMovementMethod(new ScrollingMovementMethod());
        contentView.setText(message.getMessageContent());
        titleView.setText(message.getMessageTitle());

        // With no expiry flag the range is blanked, so text set by an earlier bind on this view
        // does not remain.
        if (!message.getExpireDateFlag()) {
            validityView.setText("");
        } else {
            long r_start = message.getMessageStartDateTimeStamp(); // in seconds
            long r_end   = message.getMessageEndDateTimeStamp();
            // A bound of zero or less is left empty. A missing end gives the formatted start
            // followed by "-", and with neither bound set the text is only "-". The seconds are
            // scaled by 1000 to the milliseconds that formatMillis expects.
            String validityRange = (r_start > 0 ? DateTimeUtils.formatMillis(r_start * 1000, "yyyy年MM月dd日") : "") + "-"
                    + (r_end > 0 ? DateTimeUtils.formatMillis(r_end * 1000, "yyyy年MM月dd日") : "");

            validityView.setText(validityRange);
        }

        String relativePath = message.getDefaultImagePath();
        // A null path keeps the placeholder. Otherwise the relative path is made absolute and
        // loaded with the options supplied by the caller.
        if (relativePath != null) {
            String absPath = ImageUrls.toAbsoluteUrl(relativePath);
            imageLoader.displayImage(absPath, imageView, options, null);
        } else {
            Drawable placeHolderImage = getResources().getDrawable(R.drawable.ic_image_placeholder);
            imageView.setImageDrawable(placeHolderImage);
        }

        AppState appState = AppState.getInstance();

        appState.getAccountInfo();
        // The amount badge shows the message's first price value.
        amountLabel.setText(message.getFirstPriceValue());
        // Recolours the panel background and mask label for this message's template, after every
        // other field is filled.
        setupTemplate(message.getTemplateType());
    }
}
