/*
 * Shows an entity's images in an EntityImageGalleryFragment built from four intent extras, and
 * returns the entity to the caller when the fragment reports an update. The fragment is added only
 * on first creation, because the framework restores it after that. An update ends with RESULT_OK
 * and the entity under "entity_argument".
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wn.wnbase.fragments.EntityImageGalleryFragment;

import merchant.catalog2.MerchantEntity2;
import com.wn.merchant.R;

public class ImageGalleryActivity extends ImageQinNiuActivity implements EntityImageGalleryFragment.GalleryListener {
	private String title;
	private MerchantEntity2 entity;
	private int type;
	private boolean editable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_gallery);
		setupActionBarForBack(true);
		Intent intent = getIntent();
		title = intent.getStringExtra("title_argument");
		type = intent.getIntExtra("type_argument", 0);
		editable = intent.getBooleanExtra("edit_argument", false);
		entity = (MerchantEntity2) intent.getSerializableExtra("entity_argument");

		if (savedInstanceState == null) {
			EntityImageGalleryFragment fragment = EntityImageGalleryFragment.newInstance(title, type, editable, entity);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public void onEntityUpdated(MerchantEntity2 entity) {
		Intent data = new Intent();
		data.putExtra("entity_argument", entity);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always ends with the cancel code and no data, so any gallery changes are not
		// returned.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
