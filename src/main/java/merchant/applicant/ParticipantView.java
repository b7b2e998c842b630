/*
 * Shows one applicant as a row with avatar, name, distance, offered price, comment and, for
 * statuses other than "1", a status label with an icon and possibly an evaluation action. bind
 * fills the inflated layout from an Applicant and wires clicks to the ParticipantEventListener.
 * setEventListener must be called before the row or its button can be clicked, because the
 * handlers call the listener directly.
 */
package merchant.applicant;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import com.wn.wnbase.managers.paihuo.entry.Applicant;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;

public class ParticipantView extends LinearLayout {

	private ParticipantEventListener eventListener;
	
	private ImageView avatarView;
	private TextView nameView;
	private TextView distanceView;
	private TextView quoteView;
	private TextView messageView;
	private RelativeLayout operateLayout;
	private TextView statusView;
	private TextView evaluateView;
	
	public void setEventListener(ParticipantEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	public ParticipantView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.item_participant, null);
		
		avatarView = (ImageView) view.findViewById(R.id.participant_avatar);
		nameView = (TextView) view.findViewById(R.id.participant_name);
		distanceView = (TextView) view.findViewById(R.id.participant_distance);
		quoteView = (TextView) view.findViewById(R.id.participant_quote);
		messageView = (TextView) view.findViewById(R.id.participant_message);
		operateLayout = (RelativeLayout) view.findViewById(R.id.layout_operate);
		statusView = (TextView) view.findViewById(R.id.status);
		evaluateView = (TextView) view.findViewById(R.id.evaluate);
		addView(view);
	}
	
	public void bind(final Applicant applicant) {
		
		// The options draw the avatar as a circle through ImageViewDisplayer and show the default
		// avatar for an empty URI or a failed load.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.displayer(new ImageViewDisplayer())
				.showImageForEmptyUri(R.drawable.user_avatar).showImageOnFail(R.drawable.user_avatar)
				.cacheInMemory(true).cacheOnDisk(true).build();
		
		if (TextUtils.isEmpty(applicant.getApplicant_user_avatar())) {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar,
					this.avatarView, displayOptions);
		} else {
			ImageLoader.getInstance().displayImage(applicant.getApplicant_user_avatar(), this.avatarView, 
					displayOptions);
		}
		nameView.setText(applicant.getApplicant_user_name());
		distanceView.setText(applicant.getHelp_distance());
		
		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		// The price string is parsed as a BigDecimal and formatted to two decimals, so "12.5"
		// becomes "12.50" and "0.5" becomes "0.50". A non-numeric string throws
		// NumberFormatException.
		String offer_price = decimalFormat.format(new BigDecimal(applicant.getOffer_price()).doubleValue());
		
		// Html.fromHtml renders the amount inside a coloured font span after the label.
		quoteView.setText(Html.fromHtml("报价:<font color=\"#ff5300\">￥" + offer_price + "</font>"));
		messageView.setText(applicant.getApplicant_comment());
		
		//状态为 1 时不显示订单状态
		if (!applicant.getApplicant_status().equals("1")) {
			operateLayout.setVisibility(View.VISIBLE);
			
			// getStatusText maps "2" to "7" to their labels, so "3" gives "已指派".
			statusView.setText(getStatusText(applicant.getApplicant_status()));
			
			Drawable drawable = null;
			
			//4:工作中
			if (applicant.getApplicant_status().equals("4")) {
				drawable = getResources().getDrawable(R.drawable.zhuangtai_lv1);
			} 
			//6:已拒绝; 7:无应答
			else if (applicant.getApplicant_status().equals("6") || applicant.getApplicant_status().equals("7")) {
				drawable = getResources().getDrawable(R.drawable.zhuangtai_jujue);
			} else {
				drawable = getResources().getDrawable(R.drawable.zhuangtai_lv);
			}
			
			// setCompoundDrawables draws with the drawable's current bounds, which start empty, so
			// the bounds are set to the drawable's own minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			statusView.setCompoundDrawables(drawable, null, null, null);
			
			//5:已完成
			if (applicant.getApplicant_status().equals("5")) {
				evaluateView.setVisibility(View.VISIBLE);
				// A has_comment value of 0 means no evaluation exists yet. The button reads 去评价
				// and calls onEvaluate; any other value reads 看评价 and calls onDetail.
				evaluateView.setText(applicant.getHas_comment() == 0 ? "去评价" : "看评价");
				evaluateView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The value is read again at click time, so a change to the applicant
						// after bind decides which callback runs.
						if (applicant.getHas_comment() == 0) {
							eventListener.onEvaluate();
						} else {
							eventListener.onDetail();
						}
					}
				});
			}
		}
		
			// The row opens details through onDetail in every status, separately from the evaluate
			// button.
			this.setClickable(true);
			this.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					eventListener.onDetail();
				}
			});
	}
	
	private String getStatusText(String status) {
		// Constant-first equals lets a null status fall through. Any value outside "2" to "7",
		// including "1" and null, yields "未指派".
		return "2".equals(status) ? "支付中" : "3".equals(status) ? "已指派" : "4".equals(status) ? "工作中" : 
			"5".equals(status) ? "已完成" : "6".equals(status) ? "已拒绝" : "7".equals(status) ? "无应答" : "未指派";
	}
	
	/**
	 * onEvaluate serves the evaluate button when no comment exists; onDetail serves row clicks and
	 * viewing an existing comment.
	 */
	public interface ParticipantEventListener {
		void onEvaluate();
		void onDetail();
	}
}
