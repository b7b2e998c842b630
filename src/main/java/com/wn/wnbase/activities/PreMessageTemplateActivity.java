/*
 * Lets the user pick one of three colored templates for a pre-message, previewing each in a grid
 * with the message image, a ladder label and a message-type label. The image source, message type
 * and starting selection come from the launching intent. The selection is a single template type
 * string held in persisted state. Tapping a cell replaces it and redraws the grid, and Done
 * returns it as the "template_type" extra with RESULT_OK.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.util.ViewBackgroundUtil;

import java.util.ArrayList;

import merchant.common.ImageUrls;
import merchant.premsg.MessageTemplate;
import com.wn.merchant.R;

public class PreMessageTemplateActivity extends BaseActivity {
	
	protected static class PreMessageTemplateState extends PersistenceState {
    	
    	/**
    	 * Null means nothing is selected; cells are matched against it case-insensitively.
    	 */
    	private String mSelectedTemplateType;
    }
	
	public PreMessageTemplateState getState() {
		return (PreMessageTemplateState)getPersistence();
	}
	
	@Override
	protected PersistenceState createPersistence() {
		return new PreMessageTemplateState();
	}

	private GridView gridView;
	private TemplateAdapter adapter;
	
	/**
	 * Only one of imageUrl and imageUri is read from the intent: "image_uri" wins when present,
	 * otherwise "image_url" is used.
	 */
	private String imageUrl;
	private String imageUri;
	private DisplayImageOptions displayOptions;
	
	private String messageType;
	private ArrayList<MessageTemplate> templates;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBarForBack(true);
		
		Intent intent = getIntent();

		if (intent.hasExtra("image_uri")) {
			imageUri = intent.getStringExtra("image_uri");
		} else {
			imageUrl = intent.getStringExtra("image_url");
		}
		
		messageType = intent.getStringExtra("message_type");
		// The starting selection is taken from the intent on every onCreate.
		getState().mSelectedTemplateType = intent.getStringExtra("template_type");
		
		setTitle(getString(R.string.select_pre_message_template));
		
		setContentView(R.layout.activity_pre_message_template);
		
		gridView = (GridView)findViewById(R.id.template_grid_view);
		
		// Empty or failing image sources show the placeholder; images are cached in memory and on
		// disk.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_img_placeholder)
				.showImageOnFail(R.drawable.ic_img_placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true).build();
		
		// Must run before the adapter is set, since getCount reads templates.size().
		loadTemplates();
		
		adapter = new TemplateAdapter();
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Grid positions index the templates list directly, as cells are drawn in list
				// order.
				MessageTemplate template = templates.get(position);
				
				// Afterwards the selection always equals the clicked type; notifyDataSetChanged
				// rebinds the visible cells so the previous highlight clears.
				if (getState().mSelectedTemplateType == null || !getState().mSelectedTemplateType.equalsIgnoreCase(template.mTemplateType)) {
					getState().mSelectedTemplateType = template.mTemplateType;
				}
				
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Fixed list whose order (red, yellow, orange) is the grid order; the types are distinct, so
	 * at most one cell matches the selection.
	 */
	private void loadTemplates() {
		templates = new ArrayList<>();
		
		MessageTemplate redTemplate = new MessageTemplate();
		redTemplate.mTemplateType = "red";
		redTemplate.mTemplateDesc = getString(R.string.pre_message_template_type_red);
		templates.add(redTemplate);
		
		MessageTemplate yellowTemplate = new MessageTemplate();
		yellowTemplate.mTemplateType = "yellow";
		yellowTemplate.mTemplateDesc = getString(R.string.pre_message_template_type_yellow);
		templates.add(yellowTemplate);
		
		MessageTemplate orangeTemplate = new MessageTemplate();
		orangeTemplate.mTemplateType = "orange";
		orangeTemplate.mTemplateDesc = getString(R.string.pre_message_template_type_orange);
		templates.add(orangeTemplate);
		
		}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		int id = item.getItemId();
		if (id == R.id.action_done) {
			// The returned type may be null if nothing was passed in and no cell was tapped.
			Intent intent = new Intent();
			intent.putExtra("template_type", getState().mSelectedTemplateType);
			setResult(RESULT_OK, intent);
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	private class TemplateAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return templates.size();
		}
		
		@Override
		public int getViewTypeCount() {
			return 5;
		}
		
		@Override
        public Object getItem(int position) {
            return templates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			final TemplateViewHolder viewHolder;
			MessageTemplate template = templates.get(position);
			
			// Views are recycled: a new cell gets a holder stored in its tag, a reused one fetches
			// it back.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.pre_message_template_item, null);
				viewHolder = new TemplateViewHolder(view);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (TemplateViewHolder)view.getTag();
			}
			
			viewHolder.bind(template);
			
			return view;
		}
	}
	
	private class TemplateViewHolder {
		
		private ImageView messageImageView;
		private RelativeLayout templatePanel;
		private ImageView maskImageView;
		private ImageView selectInput;
		private TextView typeNameLabel;
		private TextView messageTypeLabel;
		
		private MessageTemplate template;
		
		public TemplateViewHolder(View view) {
			messageImageView = (ImageView)view.findViewById(R.id.message_image_view);
			maskImageView = (ImageView)view.findViewById(R.id.template_mask_image_view);
			templatePanel = (RelativeLayout)view.findViewById(R.id.template_panel);
			selectInput = (ImageView)view.findViewById(R.id.template_select_input);
			typeNameLabel = (TextView)view.findViewById(R.id.template_type_name_label);
			messageTypeLabel = (TextView)view.findViewById(R.id.message_type_name_label);
		}
		
		/**
		 * Stores the template first, since each apply step reads this.template.
		 */
		public void bind(MessageTemplate template) {
			this.template = template;
			
			loadImage();
			applyLadderLabel();
			applySelection();
			
			typeNameLabel.setText(this.template.mTemplateDesc);
			
			applyTypeLabel();
		}
		
		private void loadImage() {
			if (!TextUtils.isEmpty(imageUri)) {
				// Local paths need the file scheme for the image loader
				if (imageUri.startsWith("/")) {
					ImageLoader.getInstance().displayImage("file://" + imageUri, messageImageView, displayOptions);
				} else {
					ImageLoader.getInstance().displayImage(imageUri, messageImageView, displayOptions);
				}
			} else {
				if (!TextUtils.isEmpty(imageUrl)) {
					// The stored image_url is passed through ImageUrls.toAbsoluteUrl before
					// loading.
					String imgUrl = ImageUrls.toAbsoluteUrl(imageUrl);
					ImageLoader.getInstance().displayImage(imgUrl, messageImageView, displayOptions);
				} else {
					messageImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_placeholder));
				}
			}
		}
		
		/**
		 * Any type other than red or yellow gets the orange label.
		 */
		private void applyLadderLabel() {
			if (template != null) {
				if (template.mTemplateType.equalsIgnoreCase("red")) {
					maskImageView.setImageDrawable(getResources().getDrawable(R.drawable.redladderlabel));
				} else if (template.mTemplateType.equalsIgnoreCase("yellow")) {
					maskImageView.setImageDrawable(getResources().getDrawable(R.drawable.yellowladderlabel));
				} else {
					maskImageView.setImageDrawable(getResources().getDrawable(R.drawable.orangeladderlabel));
				}
			}
		}
		
		/**
		 * The selected cell shows the select icon over a sky-blue stroke background; every other
		 * cell hides the icon and gets a white background.
		 */
		private void applySelection() {
			if (getState().mSelectedTemplateType != null && template.mTemplateType.equalsIgnoreCase(getState().mSelectedTemplateType)) {
				selectInput.setVisibility(View.VISIBLE);
                selectInput.setSelected(true);
                ViewBackgroundUtil.setBackground(templatePanel, getResources().getDrawable(R.drawable.cell_sky_blue_stroke));
            } else {
                selectInput.setVisibility(View.GONE);
                ViewBackgroundUtil.setBackground(templatePanel, getResources().getDrawable(R.color.White));
            }
		}
		
		/**
		 * "coupon" shows the discount label, "cash" the money label, and any other type, such as
		 * "recom" or "pic_text", the recommend label.
		 */
		private void applyTypeLabel() {
			if (messageType.equalsIgnoreCase("coupon")) {
				messageTypeLabel.setText(getString(R.string.discount_message_type));
			} else if (messageType.equalsIgnoreCase("cash")) {
				messageTypeLabel.setText(getString(R.string.money_message_type));
			} else {
				messageTypeLabel.setText(getString(R.string.recommend_message_type));
			}
		}
	}
}
