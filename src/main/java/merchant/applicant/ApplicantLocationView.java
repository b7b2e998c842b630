/*
 * Builds a vertical, horizontally centred marker with a single-line white label on a background
 * drawable above an icon, and renders it into a standalone bitmap. The constructor adds both
 * children once. getApplicantBitmap then measures and lays the view out by itself, so it can be
 * captured without ever being attached to a window.
 */
package merchant.applicant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.merchant.R;

public class ApplicantLocationView extends LinearLayout {

	public ApplicantLocationView(Context context,String codeName) {
		super(context);
		init(context,codeName);
	}
	
	private void init(Context context,String codeName) {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		TextView name = new TextView(context);
		name.setBackgroundResource(R.drawable.renming_bg);
		name.setText(codeName);
		name.setTextColor(Color.parseColor("#ffffff"));
		name.setSingleLine(true);
		name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(name);	
		
		ImageView bottomArrow = new ImageView(context);
		bottomArrow.setImageResource(R.drawable.weizhi);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Layout margins are in pixels, so this gap is 5 px rather than a density-scaled size.
		lp.topMargin = 5;
		bottomArrow.setLayoutParams(lp);
		addView(bottomArrow);
	}
	
	public Bitmap getApplicantBitmap() {
		setDrawingCacheEnabled(true);
		// UNSPECIFIED specs let each child report its natural size, so the captured bitmap is
		// exactly as large as the label and icon need.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0,
				getMeasuredWidth(),
				getMeasuredHeight());
		buildDrawingCache();
		return Bitmap.createBitmap(getDrawingCache());
	}
}
