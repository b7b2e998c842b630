/*
 * Shows a swipeable gallery of image URLs passed in the intent, with a "(n/total)" label in a
 * description strip, and a single tap that hides or shows the action bar and the strip together.
 * onCreate copies the "images", "title" and "currentPosition" extras into the persisted
 * SlideShowState, looks up the views, then calls onUserChanged to build the pager adapter. The
 * adapter's item-change listener keeps the label in step with the visible page.
 * onConfigurationChanged switches the strip height between the portrait and landscape pixel sizes
 * read in onCreate.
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

import com.wn.wnbase.util.ScreenUtil;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.BasePagerAdapter;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.GalleryViewPager;
import com.wn.wnbase.widgets.touchgallery.gallerywidget.UrlPagerAdapter;

import java.util.List;

import merchant.common.StateView;
import com.wn.merchant.R;

public class ImageSlideShowActivity extends BaseActivity {
    
    private StateView slideshowHelper;
    private RelativeLayout descLayout;
    private RelativeLayout contentLayout;
    private GalleryViewPager viewPager;
    private TextView photoDesc;
    /**
     * Pixel heights of the description strip, read once in onCreate and applied in
     * onConfigurationChanged.
     */
    private int portraitDescHeight;
    private int landscapeDescHeight;
    
    private boolean landscape;
    private String title;
    
    // Persisted state: the image urls and the current position
    protected static class SlideShowState extends PersistenceState {
        /**
         * A null or empty list makes onUserChanged skip building the adapter, leaving the pager
         * empty.
         */
        private List<String> imgUrlList;
        /**
         * Page shown first; 0 when the intent has no "currentPosition" extra.
         */
        private int mCurrentPosition;
    }
  
    /**
     * createPersistence below builds a SlideShowState, which is the type this cast expects.
     */
    public SlideShowState getState() {
        return (ImageSlideShowActivity.SlideShowState) this.getPersistence();
    }
    
    @Override
    protected PersistenceState createPersistence() {
        return new ImageSlideShowActivity.SlideShowState();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With sensor orientation the screen follows the device, so onConfigurationChanged may
        // report either orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setupActionBarForBack(true);
        setContentView(R.layout.page_image_slideshow);
        
        portraitDescHeight = ScreenUtil.getPixelSize(this, R.dimen.slideshow_desc_height_portrait);
        landscapeDescHeight = ScreenUtil.getPixelSize(this, R.dimen.slideshow_desc_height_landscape);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarmask));
        // Clears the action bar title; a non-null "title" extra replaces it a few lines below.
        actionBar.setTitle("");
        
        slideshowHelper = new StateView(this, (ViewGroup)findViewById(R.id.slideshow_content));
        
        // The intent must carry extras, and "images" is expected to hold a List of image URL
        // strings.
        getState().imgUrlList = (List<String>) getIntent().getExtras().get("images");
        title = (String) getIntent().getExtras().get("title");
        getState().mCurrentPosition = getIntent().getIntExtra("currentPosition", 0);
        if(title != null) {
            setTitle(title);
        }
        
        // Must run before onUserChanged, which uses viewPager, descLayout and photoDesc.
        findViews();
        
        onUserChanged();
    }
    
    private void findViews() {
        contentLayout = (android.widget.RelativeLayout)this.findViewById(R.id.slideshow_content);
        viewPager = (GalleryViewPager)this.findViewById(R.id.slideshow_viewpager);
        descLayout = (RelativeLayout)this.findViewById(R.id.desc_layout);
        photoDesc = (TextView)this.findViewById(R.id.photo_desc);
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the current orientation in a field; it is then used to pick which of the two pixel
        // heights goes onto the strip's layout params.
        this.landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (landscape) {
            if (descLayout != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) descLayout.getLayoutParams();
                lp.height = landscapeDescHeight;
            }
        } else {
            if (descLayout != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) descLayout.getLayoutParams();
                lp.height = portraitDescHeight;
            }
        }
    }    

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onUserChanged() {
		// Only a non-empty URL list gets an adapter and tap handling.
		if (getState().imgUrlList != null && getState().imgUrlList.size() != 0) {
			UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, getState().imgUrlList);
			pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
	            @Override
	            public void onItemChange(int index) {
	            	if (descLayout != null) {
	                    // The label is 1-based: index 0 of 5 images shows "(1/5)", index 4 shows
	                    // "(5/5)".
	                    photoDesc.setText("("+(index + 1) +
	                    		"/" + getState().imgUrlList.size()+")");
	                }
	            }
	        });
	        viewPager.setOffscreenPageLimit(3);
	        viewPager.setAdapter(pagerAdapter);
	        // Set after the adapter so the pager has pages to move to.
	        viewPager.setCurrentItem(getState().mCurrentPosition);
	        viewPager.setOnSingleTapListener(new GalleryViewPager.OnSingleTapListener() {
	            @Override
	            public void onSingleTap(View tappedView) {
	            	// A tap toggles visibility: a hidden strip is shown along with the action bar,
	            	// a visible one is hidden along with it, so the two always change together.
	            	if(descLayout.getVisibility() == View.GONE) {
	            		actionBar.show();
	            		descLayout.setVisibility(View.VISIBLE);
		                if(tappedView != lastTappedView) {
		                    viewPager.getCurrentItem();
		                }
	            	} else {
	            		actionBar.hide();
	            		descLayout.setVisibility(View.GONE);
	            	}
	                
	                // Remembered so the next tap can compare its view against this one.
	                lastTappedView = tappedView;
	            }
	        });
        }
    }
    
    private View lastTappedView;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        // The Up button behaves like the back key.
        if (itemId == android.R.id.home) {
            super.onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
