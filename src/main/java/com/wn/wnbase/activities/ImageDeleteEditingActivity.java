/*
 * Shows one image in an ImageEditingFragment and tells the caller which image to delete. onCreate
 * reads the path, edit flag and index from the intent. It decodes a local file into a Bitmap and
 * leaves an http path as a URL, and the fragment reads both through the ImageEditingDataHandler
 * getters. Deleting ends with RESULT_OK carrying ImageIndex and ImageAction 0, either straight
 * from the menu or from onDelete after a confirmation dialog.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.ImageEditingFragment;

import com.wn.merchant.R;

public class ImageDeleteEditingActivity extends BaseActivity implements
		ImageEditingFragment.ImageEditingDataHandler {

	private ImageEditingFragment editingFragment;
	private Bitmap bitmap;
	private String imagePath;
	private int imageIndex;
	private boolean allowEdit = true;

	private boolean modified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHomeEnabled(true);
		setContentView(R.layout.activity_image_detail_editing);
		Intent intent = getIntent();
		// The extras bundle is used without a null check, so callers must start this activity with
		// extras.
		Bundle bundle = intent.getExtras();
		String imagePathForEdit = bundle.getString("BitmapImage");
		allowEdit = bundle.getBoolean("allowEdit", true);
		if(!allowEdit)
			setTitle(R.string.title_activity_image_editing); 
		this.imagePath = imagePathForEdit;
		// A path beginning with "http" is not decoded: bitmap stays null and the fragment relies
		// on getImageUrl. For example, "/sdcard/a.jpg" is decoded, but a path starting with http
		// is left as it is.
		if (imagePath != null && !imagePath.startsWith("http"))
			bitmap = BitmapFactory.decodeFile(imagePath);
		imageIndex = intent.getIntExtra("ImageIndex", 0);
		// On recreation the fragment manager restores the fragment under its tag, so it is looked
		// up instead of adding a second copy to the container.
		if (savedInstanceState == null) {
			editingFragment = ImageEditingFragment.newInstance(allowEdit);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, editingFragment, "editingFragment").commit();
		} else {
			editingFragment = (ImageEditingFragment) getSupportFragmentManager()
					.findFragmentByTag("editingFragment");
		}
		// In test mode this replaces the title chosen above, whatever allowEdit is.
		if (WNBaseApplication.getInstance().isTestMode()) {
			this.setTitle(
					this.getString(R.string.title_activity_image_editing));
		}
	}

	@Override
	public void onAddDescriptionClick() {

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
		return null;
	}

	@Override
	public void onFinish() {
		Intent data = new Intent();
		data.putExtra("ImageIndex", imageIndex);
		if (modified)
			setResult(Activity.RESULT_OK, data);
		else
			setResult(Activity.RESULT_CANCELED, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// If back is pressed while the image fragment is showing, the activity ends with
		// RESULT_CANCELED and an empty intent, without ImageIndex. Otherwise back pops the
		// fragment stack.
		if (editingFragment.isVisible()) {
			Intent data = new Intent();
			setResult(Activity.RESULT_CANCELED, data);
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Deletes at once with no confirmation, sending the same result that onDelete sends after
		// its dialog.
		if (id == R.id.action_delete) {
			Intent data = new Intent();
			data.putExtra("ImageIndex", imageIndex);
			data.putExtra("ImageAction", 0);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
		return false;
	}

	@Override
	public void onDelete() {
		// The Holo light dialog theme wrapper styles the dialog apart from the activity theme.
		// Choosing no only dismisses the dialog.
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
								setResult(Activity.RESULT_OK, data);
								finish();
							}

						}).setNegativeButton(android.R.string.no, null).show();
	}
}
