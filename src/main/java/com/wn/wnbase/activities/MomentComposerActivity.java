/*
 * Opens a composer for a new post in one moments feed. It moves the "wn.moments.id" extra into a
 * MessageComposerFragment argument named "moment_id" and shows that fragment in the activity's
 * root content container.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;

import com.wn.wnbase.fragments.MessageComposerFragment;

import com.wn.merchant.R;

/**
 * （发布朋友圈内容发布）
 */
public class MomentComposerActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.page_moment_composer);
		setTitle(getString(R.string.compose_moment));

        Intent data = getIntent();
        String momentID = data.getStringExtra("wn.moments.id");
        
        MessageComposerFragment composerFragment = new MessageComposerFragment();
        Bundle bundle = new Bundle();
        // The key changes here from "wn.moments.id" to "moment_id", which is the key the fragment
        // receives.
        bundle.putString("moment_id", momentID);
        composerFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, composerFragment).commit();
	}
}
