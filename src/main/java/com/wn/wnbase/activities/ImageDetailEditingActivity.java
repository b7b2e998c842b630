/*
 * Shows one image in an ImageEditingFragment, lets the user edit its description and price in an
 * ImageDescriptionEditFragment, and reports the outcome to the caller. The description fragment
 * replaces the image fragment on the back stack. onSave pops back to the image, stores the new
 * values and marks the image modified. onFinish returns the values with ImageAction 1, using
 * RESULT_OK only if something was saved, while onDelete returns ImageAction 0 after confirmation.
 * The image fragment reads the bitmap, URL and description through the handler getters.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.ImageDescriptionEditFragment;
import com.wn.wnbase.fragments.ImageEditingFragment;

import com.wn.merchant.R;

public class ImageDetailEditingActivity extends BaseActivity implements
		ImageDescriptionEditFragment.DescriptionEditListener,
		ImageEditingFragment.ImageEditingDataHandler {
	private ImageEditingFragment editingFragment;
	private ImageDescriptionEditFragment descriptionFragment;
	private Bitmap bitmap;
	private String imagePath;
	private String imageDescription;
	private int imageIndex;
	private String price;
	private boolean allowEdit = true;
	private boolean showPrice;
	private boolean modified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBarForBack(true);

		setContentView(R.layout.activity_image_detail_editing);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Reads the path, description and price from the extras. The bundle is used without a null
		// check, so extras are required.
		String imagePathForEdit = bundle.getString("ImagePath");
		allowEdit = bundle.getBoolean("allowEdit", true);
		imageDescription = bundle.getString("imageDescription");
		showPrice = bundle.getBoolean("showPrice", true);
		price = bundle.getString("price");

		if (!allowEdit)
			setTitle(R.string.title_activity_image_gallery);

		this.imagePath = imagePathForEdit;
		// Only non-http paths are decoded here. For an http path, bitmap stays null and the
		// fragment uses getImageUrl.
		if (imagePath != null && !imagePath.startsWith("http"))
			bitmap = BitmapFactory.decodeFile(imagePath);
		imageIndex = intent.getIntExtra("ImageIndex", 0);
		showPrice = intent.getBooleanExtra("showPrice", false);
		// A recreated activity gets the restored fragment by its tag instead of adding a second
		// one.
		if (savedInstanceState == null) {
			editingFragment = ImageEditingFragment.newInstance(allowEdit);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, editingFragment, "imageEditingFragment").commit();
		} else {
			editingFragment = (ImageEditingFragment) getSupportFragmentManager()
					.findFragmentByTag("imageEditingFragment");
		}
		if (WNBaseApplication.getInstance().isTestMode()) {
			this.setTitle(
					this.getString(R.string.title_activity_image_detail));
		}
	}

	private void replaceWithDescriptionFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Each time, a new fragment is seeded with the current description and price, so reopening
		// the editor after a save shows the saved values.
		descriptionFragment = ImageDescriptionEditFragment.newInstance(
				showPrice, imageDescription, price);

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Adding to the back stack lets popBackStack in onSave and onBackPressed bring the image
		// fragment back.
		transaction.replace(R.id.container, descriptionFragment).addToBackStack(
				"imageDescriptionEditingFragment");
		transaction.commit();
	}

	@Override
	public void onAddDescriptionClick() {
		replaceWithDescriptionFragment();
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public String getImageUrl() {
		return imagePath;
	}

	@Override
	public String getDescription() {
		return imageDescription;
	}

	@Override
	public void onSave(String imageDescription, String price) {
		getSupportFragmentManager().popBackStack();
		this.imageDescription = imageDescription;
		this.price = price;
		// Sets the flag that onFinish checks. A save counts as a modification even if the text is
		// unchanged.
		modified = true;
	}

	@Override
	public void onFinish() {
		Intent data = new Intent();
		data.putExtra("price", price);
		data.putExtra("imageDescription", imageDescription);
		data.putExtra("ImageAction", 1);
		data.putExtra("ImageIndex", imageIndex);
		data.putExtra("showPrice", showPrice);

		// If nothing was saved the caller gets RESULT_CANCELED, although the intent still carries
		// the original values.
		if (modified) {
			setResult(Activity.RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// While the description editor is showing, the image fragment is not visible, so back
		// returns to the image instead of leaving.
		if (editingFragment.isVisible()) {
			Intent data = new Intent();
			setResult(Activity.RESULT_CANCELED, data);
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onDelete() {
		new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog))
				.setTitle(this.getString(R.string.delete))
				.setMessage(this.getString(R.string.delete_confirm))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent data = new Intent();
								data.putExtra("ImageIndex", imageIndex);
								data.putExtra("ImageAction", 0);
								data.putExtra("showPrice", showPrice);
								setResult(Activity.RESULT_OK, data);
								finish();
							}

						}).setNegativeButton(android.R.string.no, null).show();
	}
}
