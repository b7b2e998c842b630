/*
 * Shows a full-screen image gallery built from intent extras: image URLs, two description lists, a
 * title and a start position, stored in SlideShowState. onUserChanged attaches a UrlPagerAdapter.
 * Its page-change listener fills the description panel for the current page and a page counter. A
 * single tap toggles both the action bar and that panel, and an orientation change switches the
 * panel between a portrait height and a landscape height.
 */
package com.wn.wnbase.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.util.FontUtil;
import com.wn.wnbase.util.ScreenUtil;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.BasePagerAdapter;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.GalleryViewPager;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.UrlPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import com.wn.merchant.R;
import merchant.common.StateView;

public class SlideShowActivity extends BaseActivity {

	private GalleryViewPager viewPager;
	private RelativeLayout descLayout;

	/**
	 * View given to the previous single tap, stored at the end of each tap.
	 */
	private View lastTappedView;

	private RelativeLayout contentLayout;
	private TextView photoDesc;
	private TextView photoDesc1;
	private TextView photoDesc2;

	private StateView slideshowView;
	/**
	 * Pixel heights read from dimension resources in onCreate, applied to descLayout in
	 * onConfigurationChanged.
	 */
	private int portraitDescHeight;
	private int landscapeDescHeight;

	private boolean isLandscape;

	private String title;

	/**
	 * All lists are indexed by page position: imageDesc feeds photoDesc, imageDesc1 feeds
	 * photoDesc1, and imgUrlList sets the page count.
	 */
	protected static class SlideShowState extends PersistenceState {

		private List<String> imageDesc;
		private List<String> imageDesc1;
		private int mCurrentPosition;
		private List<String> imgUrlList;
	}

	public SlideShowState getState() {
		return (SlideShowState) getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		return new SlideShowState();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The orientation follows the device sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setupActionBarForBack(true);
		SlideShowActivity.this.setContentView(R.layout.page_slideshow);

		portraitDescHeight = ScreenUtil.getPixelSize(this,
				R.dimen.slideshow_desc_height_portrait);
		landscapeDescHeight = ScreenUtil.getPixelSize(this,
				R.dimen.slideshow_desc_height_landscape);

		// The title is blanked first and only replaced below when the "title" extra is present.
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarmask));
		actionBar.setTitle("");

		slideshowView = new StateView(SlideShowActivity.this,
				(ViewGroup) findViewById(R.id.slideshow_content));

		// A missing extra leaves a list null; onUserChanged and the page listener check each list
		// for null before use.
		getState().imgUrlList = (ArrayList<String>) getIntent().getExtras()
				.get("images");
		title = (String) getIntent().getExtras().get("title");
		getState().imageDesc = (ArrayList<String>) getIntent().getExtras()
				.get("imagesDesc");
		getState().imageDesc1 = (ArrayList<String>) getIntent().getExtras()
				.get("imagesDesc1");
		// Starts at the first page when "currentPosition" is absent.
		getState().mCurrentPosition = getIntent().getIntExtra("currentPosition",
				0);

		if (title != null) {
			setTitle(title);
		}

		initViews();
		onUserChanged();
	}

	private void initViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.slideshow_content);
		viewPager = (GalleryViewPager) findViewById(R.id.slideshow_viewpager);

		descLayout = (RelativeLayout) findViewById(R.id.desc_layout);
		photoDesc = (TextView) findViewById(R.id.photo_desc);
		photoDesc.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
		photoDesc1 = (TextView) findViewById(R.id.photo_desc_1);
		photoDesc2 = (TextView) findViewById(R.id.photo_desc_2);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout params object is changed in place, picking the landscape or portrait height
		// by the new orientation.
		isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			if (descLayout != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descLayout
						.getLayoutParams();
				params.height = landscapeDescHeight;
			}
		} else {
			if (descLayout != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descLayout
						.getLayoutParams();
				params.height = portraitDescHeight;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onUserChanged() {

		// With no images the pager gets no adapter and no tap listener.
		if (getState().imgUrlList == null || getState().imgUrlList.size() == 0)
			return;

		UrlPagerAdapter adapter = new UrlPagerAdapter(SlideShowActivity.this,
				getState().imgUrlList);

		adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

			@Override
			public void onItemChange(int position) {
				if (descLayout != null) {
					// Descriptions come from the pager's current item. Each list is
					// bounds-checked, so a list shorter than the image list leaves the previous
					// text showing on later pages.
					int pos = viewPager.getCurrentItem();
					String description = null;
					if (pos >= 0 && getState().imageDesc != null
							&& pos < getState().imageDesc.size()) {
						description = getState().imageDesc.get(pos);
						photoDesc.setText(description);
					}

					if (pos >= 0 && getState().imageDesc1 != null
							&& pos < getState().imageDesc1.size()) {
						description = getState().imageDesc1.get(pos);
						photoDesc1.setText(description);
					}

					// The counter is 1-based and takes its total from the size of imgUrlList. With
					// five images, page index 2 shows "(3/5)".
					photoDesc2.setText("(" + (position + 1) + "/"
							+ getState().imgUrlList.size() + ")");
				}

			}
		});

		// Keeps up to three pages on each side of the current one loaded.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);
		// Set after the adapter so the requested start page exists.
		viewPager.setCurrentItem(getState().mCurrentPosition);

		viewPager.setOnSingleTapListener(new GalleryViewPager.OnSingleTapListener() {

			@Override
			public void onSingleTap(View view) {

				// a tap toggles the action bar and the description panel
				if (descLayout.getVisibility() == View.GONE) {
					actionBar.show();
					descLayout.setVisibility(View.VISIBLE);

					if (view != lastTappedView) {
						int pos = viewPager.getCurrentItem();
					}

				} else {
					actionBar.hide();
					descLayout.setVisibility(View.GONE);
				}

				// Updated on every tap, whether the panel was shown or hidden.
				lastTappedView = view;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home behaves like the back key.
			case android.R.id.home :
				super.onBackPressed();
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}
}
