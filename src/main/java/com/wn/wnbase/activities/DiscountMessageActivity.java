/*
 * Shows one discount message built from intent extras: title, content, an image, an optional
 * validity range, a discount value and a QR code. All extras are read once in onCreate. The
 * summary string is parsed into the inherited summaryTokens field before getDiscountValue and
 * applyLevelBackground are called. The QR code carries a JSON string made from the current account
 * and the serialized Message2, and it is hidden when no "message" extra is present. Finally the
 * inherited summaryLayout and ladderLabel are assigned, and then applyLevelBackground runs with
 * the template type.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.widgets.QRCodeEncodeView;

import merchant.account.AccountInfo;
import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.message.Message2;
import merchant.message.SummaryTokenParser;
import merchant.session.AppState;

public class DiscountMessageActivity extends MessageActivity {

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private TextView validityLabel;
    private QRCodeEncodeView qrCodeView;

    /**
     * Present only when the intent has a "message" extra; it decides whether the QR code is shown
     * or hidden.
     */
    private Message2 message2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBarForBack(true);
        setContentView(R.layout.activity_discount_message_detail);
        setTitle(getString(R.string.discount_message));

        // Retrieve message detail
        Intent intent = getIntent();
        // With no intent there is nothing to show, so the activity finishes before touching any
        // view.
        if (intent == null) {
            finish();
            return;
        }

        qrCodeView = (QRCodeEncodeView) findViewById(R.id.qr_code_encoder);

        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        validityLabel = (TextView) findViewById(R.id.discount_label);

        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        // Stored in the inherited summaryTokens field; this runs before getDiscountValue and
        // applyLevelBackground are called below.
        summaryTokens = SummaryTokenParser.parseSummaryTokens(intent.getStringExtra("summary"));
        // Despite its key, this flag only decides whether a validity range is shown from
        // "start_date" and "end_date".
        boolean expired = intent.getBooleanExtra("expire_date", false);
        String templateType = intent.getStringExtra("template_type");

        if (intent.hasExtra("message")) {
            message2 = (Message2) intent.getSerializableExtra("message");
        }


        long start = 0;
        long end = 0;

        if (expired) {
            start = intent.getLongExtra("start_date", 0);
            end = intent.getLongExtra("end_date", 0);
        }

        // Image source order: "image_uri" takes priority over "image_name", and with neither the
        // placeholder is shown.
        String imageLocalPath = null;
        String imageName = null;
        if (intent.hasExtra("image_uri")) {
            imageLocalPath = intent.getStringExtra("image_uri");
        }
        if (intent.hasExtra("image_name")) {
            imageName = intent.getStringExtra("image_name");
        }

        setTitle(getString(R.string.discount_message));
        ((TextView) findViewById(R.id.message_title)).setText(title);
        TextView contentView = (TextView) findViewById(R.id.message_content);
        contentView.setText(content);

        ImageView imageView = (ImageView) findViewById(R.id.message_image);
        if (imageLocalPath != null) {
            try {
                if (imageLocalPath.startsWith("/")) {
                    imageLoader.displayImage("file://" + imageLocalPath, imageView, imageOptions, null);
                }
                else {
                    imageLoader.displayImage(imageLocalPath, imageView, imageOptions, null);
                }
            }
            catch (Exception ex) {
                // If displayImage throws, the placeholder drawable is set directly instead.
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
            }
        }
        else if (imageName != null) {
            // A bare image name is first turned into an absolute URL.
            String imageUrl = ImageUrls.toAbsoluteUrl(imageName);
            imageLoader.displayImage(imageUrl, imageView, imageOptions, null);
        }
        else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_image_placeholder));
        }

        TextView validityView = (TextView) findViewById(R.id.message_validity_range);

        // When the flag is false the range is blanked. Otherwise each date is formatted as year,
        // month, day, and a date of 0 or below leaves its side empty; only an end date gives
        // "-<end>".
        if (!expired) {
            validityView.setText("");
        }
        else {
            long startDate = intent.getLongExtra("start_date", 0);
            long endDate = intent.getLongExtra("end_date", 0);
            String startDateText = (startDate > 0 ? DateTimeUtils.formatMillis(startDate, "yyyy年MM月dd日") : "");
            String endDateText   = (endDate > 0 ? DateTimeUtils.formatMillis(endDate, "yyyy年MM月dd日") : "");
            validityView.setText(startDateText + "-" + endDateText);
        }

        // ScrollingMovementMethod lets long content scroll inside its own TextView.
        contentView.setMovementMethod(new ScrollingMovementMethod());
        contentView.setText(content);

        AccountInfo accountInfo = AppState.getInstance().getAccountInfo();

        TextView discountLabel = (TextView) findViewById(R.id.discount_label);
        String discountValue = getDiscountValue();
        discountLabel.setText(discountValue);

        if (message2 != null) {
            // JSON is built by concatenation: name and messageType are quoted strings, while
            // accountID, orgMessageID and entityID go in as bare numbers, e.g.
            // {"function":"registerMessage","name":"u1","accountID":7,...}.
            String qrCodeContent = "{\"function\":\"registerMessage\",\"name\":\"" + accountInfo.getUserName() + "\"," +
                    "\"accountID\":" + accountInfo.getAccountId() + ",\"messageFrom\":\"public\"," +
                    "\"orgMessageID\":" + message2.message_id + ",\"messageType\":\"" + message2.message_type +"\",\"entityID\":" + message2.entity_id + "}";
            qrCodeView.encodeText(this, qrCodeContent);
        }
        else {
            qrCodeView.setVisibility(View.GONE);
        }

        // These inherited fields are assigned just before applyLevelBackground(templateType) is
        // called.
        summaryLayout = (LinearLayout) findViewById(R.id.message_panel);
        ladderLabel = (ImageView) findViewById(R.id.message_image_mask);
        applyLevelBackground(templateType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
