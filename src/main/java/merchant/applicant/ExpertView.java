/*
 * Shows one applicant's avatar and name in a layout inflated from a resource and added as this
 * view's only child. bind needs a caller-supplied ImageLoader. The shared options pass the loaded
 * avatar through ImageViewDisplayer so it is drawn as a circle, and fall back to the default
 * avatar when the URI is empty or loading fails.
 */
package merchant.applicant;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.managers.paihuo.entry.Applicant;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;

public class ExpertView extends LinearLayout {

	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.displayer(new ImageViewDisplayer())
			.showImageForEmptyUri(R.drawable.user_avatar).showImageOnFail(R.drawable.user_avatar)
			.cacheInMemory(true).cacheOnDisk(true).build();
	private ImageView avatarView;
	private TextView nameView;
	
	public ExpertView(Context context) {
		super(context);
		
		View view = LayoutInflater.from(context).inflate(R.layout.view_expert, null);
		
		avatarView = (ImageView)view.findViewById(R.id.avatar);
		nameView = (TextView)view.findViewById(R.id.name);
		
		addView(view);
	}
	
	public void bind(Applicant applicant,ImageLoader imageLoader){
		if(TextUtils.isEmpty(applicant.getApplicant_user_avatar())){
			imageLoader.displayImage("drawable://"+R.drawable.user_avatar, avatarView,displayOptions);
		}else{
			imageLoader.displayImage(applicant.getApplicant_user_avatar(), avatarView,displayOptions);
		}
		nameView.setText(applicant.getApplicant_user_name());
		// Only makes the row clickable; any click handler has to be attached by the caller.
		setClickable(true);
	}
	
}
