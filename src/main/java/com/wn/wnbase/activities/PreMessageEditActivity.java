/*
 * Hosts one message-editing fragment, chosen by the message_type extra, and passes the action
 * bar's preview and done items to it. The fragment is placed under the tag current_fragment, and
 * onOptionsItemSelected uses that tag to find it again.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.DiscountPreMessageFragment;
import com.wn.wnbase.fragments.ImageTextPreMessageFragment;
import com.wn.wnbase.fragments.MoneyPreMessageFragment;
import com.wn.wnbase.fragments.RecommendPreMessageFragment;

import com.wn.merchant.R;

public class PreMessageEditActivity extends BaseActivity {
    private String messageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setupActionBar();
        // parse the coming intent:
        messageType = this.getIntent().getStringExtra("message_type");
        // A missing extra falls back to the image-and-text editor.
        if (messageType == null) {
            messageType = "pic_text";
        }

        // On a restore, the fragment manager brings back the existing fragment, so a new one is
        // added only on first creation. The title is set only on that first-creation path.
        if (savedInstanceState == null) {
            this.showMessageFragment();
        }
    }

    // This will create the fragment:
    private void showMessageFragment() {
        // Types are matched case-insensitively. An unknown type adds no fragment and sets no
        // title.
        if (messageType.equalsIgnoreCase("pic_text")) {
            this.setTitle(this.getString(R.string.image_text_message));
            this.replaceFragment(new ImageTextPreMessageFragment());
        } else if (messageType.equalsIgnoreCase("cash")) {
            this.setTitle(this.getString(R.string.money_message));
            this.replaceFragment(new MoneyPreMessageFragment());
        } else if (messageType.equalsIgnoreCase("coupon")) {
            this.setTitle(this.getString(R.string.discount_message));
            this.replaceFragment(new DiscountPreMessageFragment());
        } else if (messageType.equalsIgnoreCase("recom")) {
            this.setTitle(this.getString(R.string.recommend_message));
            this.replaceFragment(new RecommendPreMessageFragment());
        }
    }

    private void replaceFragment(BaseFragment fragmet) {
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.page_start_in, R.anim.page_start_out,
                R.anim.page_finish_in, R.anim.page_finish_out);

        // Replacing in android.R.id.content fills the whole content area without a layout of its
        // own. The tag must match the lookup in onOptionsItemSelected.
        trans.replace(android.R.id.content, fragmet, "current_fragment");
        trans.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first because this runs every time the menu is prepared; without the
        // clear, the items would be added again on each pass.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_preview_and_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Both ids go to the fragment's onIndexChanged, which tells them apart by the id it
        // receives. True is returned even when no fragment is found.
        if (id == R.id.action_done || id == R.id.action_preview) {
            BaseFragment fragment = (BaseFragment) this.getSupportFragmentManager()
                    .findFragmentByTag("current_fragment");
            if (fragment != null) {
                fragment.onIndexChanged(id);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
