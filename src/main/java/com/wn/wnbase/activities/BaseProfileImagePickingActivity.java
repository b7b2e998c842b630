/*
 * Lets a screen get a profile image either from the in-app picker (ImageSelectActivity) or from
 * the camera followed by the system crop action, then hands the resulting Bitmap and path to an
 * ImagePickListener. showPickDialog starts the flow, and onActivityResult routes each reply: a
 * picker result goes to handlePickResult, a camera result (301) starts a crop of temp.jpg, and a
 * crop result (302) goes to handleCropResult. The crop target's file name is kept in the persisted
 * ImagePickState so the crop result can rebuild its path. listener must be set before either
 * source is launched, because both launchers read its aspect values.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.wn.wnbase.util.DeviceInfo;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.IOException;

import com.wn.merchant.R;

public class BaseProfileImagePickingActivity extends BaseActivity {
	/**
	 * Keeps the crop target's file name in the activity's persistence object, so the name is still
	 * at hand when the crop reply arrives.
	 */
	protected static class ImagePickState extends PersistenceState {
		/**
		 * Holds only a file name such as "crop_<millis>.jpg"; readers join it to the "mypics/"
		 * folder themselves.
		 */
		private String mCroppedFilePath;
	}

	/**
	 * The aspect values are sent as the output size extras as well as the aspect extras.
	 */
	public interface ImagePickListener {
		int getAspectX();

		int getAspectY();

		/**
		 * url may be a file path resolved from a content URI, a file URI's path, or a raw action
		 * string, depending on how the result arrived.
		 */
		void onImagePicked(Bitmap bitmap, String url);
	}

	/**
	 * launchImageSelect and buildCropIntent call this listener without a null check; the result
	 * handlers skip onImagePicked when it is null.
	 */
	public ImagePickListener listener;

	/**
	 * The cast holds as long as the persistence object comes from createPersistence below.
	 */
	public ImagePickState getPickState(){
		return (ImagePickState)getPersistence();
	}

	@Override
	protected PersistenceState createPersistence(){
		return new ImagePickState();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void showPickDialog() {
		String[] itemList;
		boolean hasCamera = DeviceInfo.hasCamera(this);
		// Item order matters: the click handler maps index 0 to the album picker and any other
		// index to the camera, which can only be chosen when the camera item is listed.
		if (hasCamera) {
			itemList = new String[] { getString(R.string.photo_album), getString(R.string.photograph) };
		} else {
			itemList = new String[] { getString(R.string.photo_album) };
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.pick_image_dialog_item, itemList);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(getString(R.string.select_device_to_pick_image));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					launchImageSelect();
				} else {
					launchCamera();
				}
			}
		});
		builder.create().show();
	}

	private void launchCamera() {
		String sdState = Environment.getExternalStorageState();
		// If external storage is not mounted, the method returns without starting the camera and
		// without any message.
		if (!sdState.equals(Environment.MEDIA_MOUNTED))
			return;
		// The fixed name temp.jpg is what handleCameraResult searches for and what deleteTempFile
		// removes.
		File f = new File(StorageUtil.getStorageDir(this).toString(), "temp.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(f);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 301);
	}

	/**
	 * 删除临时文件
	 */
	private void deleteTempFile() {
		File f = new File(StorageUtil.getStorageDir(this), "temp.jpg");
		if (f.exists()) {
			f.delete();
		}
	}

	private void launchImageSelect() {
		Intent intent = new Intent(this,
				ImageSelectActivity.class);
		intent.putExtra("aspectX", listener.getAspectX());
		intent.putExtra("aspectY", listener.getAspectY());
		intent.putExtra("outputX", listener.getAspectX());
		intent.putExtra("outputY", listener.getAspectY());
		// The reply is routed in onActivityResult by ImageSelectActivity's result code, not by
		// this request code.
		startActivityForResult(intent, 300);
	}

	private File createCropFile(String prefix) {
		String namePrefix;
		// A null or empty prefix falls back to "IMG_".
		if (prefix == null || "".equalsIgnoreCase(prefix)) {
			namePrefix = "IMG_";
		} else {
			namePrefix = prefix;
		}
		// The name is stored in state before the file is built, so handleCropResult can find the
		// file later.
		getPickState().mCroppedFilePath = namePrefix
				+ System.currentTimeMillis() + ".jpg";
		File outputFile = null;
		File parent = new File(StorageUtil.getStorageDir(this).toString() + "/mypics/");
		if (!parent.exists()) {
			boolean created = parent.mkdir();
			if (!created) {
			}
		}
		outputFile = new File(parent, getPickState().mCroppedFilePath);
		// An existing file with the same name is replaced by a new empty one; the timestamp makes
		// a clash unlikely.
		if (outputFile.exists()) {
			outputFile.delete();
			try {
				outputFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return outputFile;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The result code is checked before the request code, so a picker reply is handled
		// whatever request started it, and temp.jpg is removed afterwards.
		if (resultCode == ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT) {
			handlePickResult(intent);
			deleteTempFile();
		} else {
			switch (requestCode) {
			case 301:
				// Only RESULT_OK goes on to cropping; a cancelled capture leaves temp.jpg in
				// place.
				if (resultCode == Activity.RESULT_OK) {
					handleCameraResult(intent);
				}
				break;
			case 302:
				// Runs for every result code; handleCropResult returns quietly on a null intent.
				handleCropResult(intent);
				deleteTempFile();
				break;
			default:
				break;
			}
		}
	}

	private void handleCropResult(Intent intent) {
		if (intent != null) {
			String path = "";
			Bitmap bm = null;
			Uri uri = intent.getData();
			// Fallback order: the data URI, then the action string parsed as a URI, then "mypics/"
			// plus the stored crop file name.
			if (uri == null) {
				String action = intent.getAction();
				if (action != null) {
					path = action;
					uri = Uri.parse(action);
				} else {
					path = StorageUtil.getStorageDir(this).toString() + "/mypics/"
							+ getPickState().mCroppedFilePath;
					uri = Uri.fromFile(new File(StorageUtil.getStorageDir(this).toString()
							+ "/mypics/", getPickState().mCroppedFilePath));
				}
			} else {
				String scheme = uri.toString();
				path = scheme;
				Log.d("BaseProfileImagePickingActivity", "image pick " + uri);
				if (scheme.startsWith("content://"))
					path = ImageUtil.getFilePath(this, uri);
				else if (scheme.startsWith("file://"))
					path = uri.getPath();
			}
			if (uri != null) {
				try {
					// An IOException is swallowed so the load can retry from path with
					// ImageUtil.loadBitmap.
					bm = MediaStore.Images.Media.getBitmap(
							getContentResolver(), uri);
				} catch (IOException e1) {
				}
				if ((bm == null)) {
					bm = ImageUtil.loadBitmap(path);
				}
			}
			if (bm == null) {
				Log.d("BaseProfileImagePickingActivity", "bitmap is null");
			} else {
				if (listener != null) {
					listener.onImagePicked(bm, path);
				}
			}
		}
	}

	private void handlePickResult(Intent data) {
		Uri uri = null;
		Bitmap bitmap = null;
		String path = "";
		// Unlike handleCropResult, this method does not check data for null.
		uri = data.getData();
		if (uri == null) {
			String action = data.getAction();
			// path takes the action even when it is null; the else branch then replaces it with
			// the file path.
			path = action;
			if (action != null) {
				uri = Uri.parse(action);
			} else {
				// The file name comes from the "copped_file_path" extra and is looked up in the
				// "mypics/" folder.
				File copped_file = new File(StorageUtil.getStorageDir(this).toString()
						+ "/mypics/",
						data.getExtras().getString("copped_file_path"));
				path = copped_file.getPath();
				uri = Uri.fromFile(copped_file);
			}
		}
		if (uri != null) {
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
						uri);
			} catch (IOException e1) {
			}
			if ((bitmap == null)) {
				bitmap = ImageUtil.loadBitmap(path);
			}
		}
		if (bitmap == null) {
			Log.d("BaseProfileImagePickingActivity", "bitmap is null");
		} else {
			if (listener != null) {
				listener.onImagePicked(bitmap, path);
			}
		}
	}

	private void handleCameraResult(Intent data) {
		File temp_dir = new File(StorageUtil.getStorageDir(this).toString());
		// Scans the storage directory for temp.jpg; if the file is not there, no crop is started.
		for (File temp : temp_dir.listFiles()) {
			if (temp.getName().equals("temp.jpg")) {
				startCrop(Uri.fromFile(temp));
				break;
			}
		}
	}

	protected void startCrop(Uri uri) {
		final Intent intent = buildCropIntent(uri);
		startActivityForResult(intent, 302);
	}


	public Intent buildCropIntent(Uri uri) {
		// The system crop writes its output to the file from createCropFile because return-data is
		// false.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", listener.getAspectX());
		intent.putExtra("aspectY", listener.getAspectY());
		intent.putExtra("outputX", listener.getAspectX());// 输出图片的大小
		intent.putExtra("outputY", listener.getAspectY());
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", false);
		// createCropFile also records the new file name in the pick state as a side effect.
		intent.putExtra("output", Uri.fromFile(createCropFile("crop_")));
		return intent;
	}
}
