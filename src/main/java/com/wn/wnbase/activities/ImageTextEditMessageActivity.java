/*
 * Hosts ImageTextPreMessageFragment full screen and forwards the preview and done menu actions to
 * it by passing the chosen item id.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.ImageTextPreMessageFragment;

import com.wn.merchant.R;

public class ImageTextEditMessageActivity extends BaseActivity {
	
	private String fragmentTag = "pic_text";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setupActionBar();
	    this.setTitle(getString(R.string.image_text_message));
	    // Only on first creation; after recreation the fragment manager brings the fragment back
	    // itself, so adding it again would place a second copy.
	    if (savedInstanceState == null) {
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		ft.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out, R.anim.page_finish_in, R.anim.page_finish_out);
    		Fragment f = new ImageTextPreMessageFragment();
    		// The "current_fragment" tag is how onOptionsItemSelected finds this fragment later.
    		ft.replace(android.R.id.content, f, "current_fragment");
    		ft.commit();
	    }
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated preparations from adding the preview and done items twice.
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_preview_and_done, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		if (itemId == R.id.action_done || itemId == R.id.action_preview) {
			BaseFragment f = (BaseFragment)getSupportFragmentManager().findFragmentByTag("current_fragment");
			if (f != null) {
				// The fragment receives the raw item id and decides whether it means preview or
				// done.
				f.onIndexChanged(itemId);
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
	    return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
