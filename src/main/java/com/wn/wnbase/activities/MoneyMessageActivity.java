/*
 * Shows one money message built from intent extras: its title, scrollable content, an optional
 * image, an optional validity date range and an amount label. When a Message2 extra is present, a
 * QR code is drawn from a hand-built JSON registration payload that holds the current account id
 * and the message's ids. Otherwise the QR view is hidden. summaryTokens, summaryLayout and
 * ladderLabel are inherited fields set here from the summary extra and layout views, and
 * applyLevelBackground runs last with the template type extra.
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
import merchant.message.Message2;
import merchant.message.SummaryTokenParser;
import com.wn.merchant.R;
import merchant.session.AppState;

public class MoneyMessageActivity extends MessageActivity {
	private Message2 messageInfo;
	private QRCodeEncodeView qrCodeView;

	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	private TextView amountLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHomeEnabled(true);
		setupActionBarForBack(true);
		setContentView(R.layout.activity_money_message_detail);
		Intent it = getIntent();

		// Check intent
		if (it == null) {
			// Returns right after finish, so no extra is read from a missing intent.
			finish();
			return;
		}

		this.qrCodeView = (QRCodeEncodeView) this
				.findViewById(R.id.qr_code_encoder);

		this.imageLoader = ImageLoader.getInstance();
		this.imageOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(this.getResources()
								.getDimensionPixelSize(
										R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.ic_image_placeholder)
				.showImageOnFail(R.drawable.ic_image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true).build();

		this.amountLabel = (TextView) this.findViewById(R.id.amount_label);

		String title = it.getStringExtra("title");
		String content = it.getStringExtra("content");
		final String summary = it.getStringExtra("summary");
		summaryTokens = SummaryTokenParser
				.parseSummaryTokens(summary);
		boolean expireDate = it.getBooleanExtra("expire_date", false);
		String templateType = it.getStringExtra("template_type");

		// Optional
		if (it.hasExtra("message")) {
			this.messageInfo = (Message2) it.getSerializableExtra("message");
		}
		// Both dates stay 0 unless expire_date is true.
		long startDate = 0;
		long endDate = 0;
		if (expireDate) {
			startDate = it.getLongExtra("start_date", 0);
			endDate = it.getLongExtra("end_date", 0);
		}

		String imageUri = null;
		if (it.hasExtra("image_uri")) {
			imageUri = it.getStringExtra("image_uri");
		}
		String imageName = null;
		if (it.hasExtra("image_name")) {
			imageName = it.getStringExtra("image_name");
		}
		setTitle(this.getString(R.string.money_message));
		TextView titleText = (TextView) this
				.findViewById(R.id.message_title);
		titleText.setText(title);

		final TextView contentText = (TextView) this
				.findViewById(R.id.message_content);
		contentText.setText(content);

		ImageView previewImage = (ImageView) this
				.findViewById(R.id.message_image);
		if (imageUri != null) {
			try {
				if (imageUri.startsWith("/")) {
					this.imageLoader.displayImage("file://" + imageUri,
							previewImage, this.imageOptions, null);
				} else {
					this.imageLoader.displayImage(imageUri, previewImage,
							this.imageOptions, null);
				}
			} catch (Exception e) {
				previewImage.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_image_placeholder));
			}

		} else if (imageName != null) {
			// image_name is used only when there is no image_uri, and is first turned into an
			// absolute URL.
			String imageUrl = ImageUrls.toAbsoluteUrl(imageName);
			this.imageLoader.displayImage(imageUrl, previewImage,
					this.imageOptions, null);
		} else {
			previewImage.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_image_placeholder));
		}

		TextView dateRangeText = (TextView) this
				.findViewById(R.id.message_validity_range);
		if (!expireDate) {
			dateRangeText.setText("");
		} else {
			startDate = it.getLongExtra("start_date", 0);
			endDate = it.getLongExtra("end_date", 0);
			// A date of 0 or less leaves its side empty, so a range with only an end date shows
			// "-" followed by the end date, and one with neither shows just "-".
			String start = startDate > 0 ? DateTimeUtils.formatMillis(
					startDate, "yyyy年MM月dd日") : "";
			String end = endDate > 0 ? DateTimeUtils.formatMillis(endDate,
					"yyyy年MM月dd日") : "";
			String dateRangeDesc = start + "-" + end;
			dateRangeText.setText(dateRangeDesc);
		}
		// The scrolling movement method lets long content scroll inside its own text view.
		contentText.setMovementMethod(new ScrollingMovementMethod());
		contentText.setText(content);

		AccountInfo currentAccount = AppState.getInstance().getAccountInfo();

		if (this.messageInfo != null) {
			// Account id, message id and entity id are written without quotes, as JSON numbers,
			// while messageType is quoted, giving for example
			// {"function":"registerMessage","accountID":12,"messageFrom":"public","orgMessageID":34,"messageType":"cash","entityID":56}.
			StringBuilder builder = new StringBuilder();
			builder.append("{\"function\":\"registerMessage\",");
			builder.append("\"accountID\":").append(currentAccount.getAccountId())
					.append(",");
			builder.append("\"messageFrom\":\"public\",");
			builder.append("\"orgMessageID\":")
					.append(this.messageInfo.message_id).append(",");
			builder.append("\"messageType\":\"")
					.append(this.messageInfo.message_type).append("\",");
			builder.append("\"entityID\":").append(this.messageInfo.entity_id)
					.append("}");
			String code = builder.toString();
			this.qrCodeView.encodeText(this, code);
		} else {
			// Without a message extra there is nothing to register, so no QR code is shown.
			this.qrCodeView.setVisibility(View.GONE);
		}

		this.amountLabel.setText(this.getPriceValue());
		// Both inherited views are set here, after the amount label and before
		// applyLevelBackground is called.
		this.summaryLayout = (LinearLayout) this.findViewById(R.id.message_panel);
		this.ladderLabel = (ImageView) this.findViewById(R.id.message_image_mask);
		applyLevelBackground(templateType);
	}

	/**
	 * Adds nothing and only hands the result to the parent class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
