/*
 * Gives subclasses a picture from the camera or a picker, cropped to 720x540, and hands it to
 * onImageReady, and also holds callbacks for uploading a batch of images one after another. Camera
 * flow: launchCamera writes temp.jpg (request 301), cropCapturedImage starts the system crop
 * (request 302) into a new file from createImageFile, then the 302 result deletes temp.jpg and is
 * loaded by handlePickedImage. launchImageSelect uses request 300, and any result carrying the
 * crop result code goes to handleCropResult. Batch uploads walk pendingPaths and pendingNames by
 * currentIndex: onSuccess advances, onError offers a retry of the same index, onStart shows
 * progress, and all three act only while uploading is true.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.wn.wnbase.managers.ImageUploader;
import com.wn.wnbase.util.FileUploader;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import merchant.callback3.TextCallback;
import com.wn.merchant.R;

public class ImageUploadActivity extends BaseActivity implements FileUploader.UploadCallback {
    /**
     * Filled by UploadTask.doUpload: a 300x150 thumbnail as Base64 text plus generated file names
     * for the thumbnail and full image.
     */
    protected String thumbnailName;
    protected String thumbnailData;
    protected String imageName;
    
    /**
     * Name of the file last made by createImageFile; handlePickedImage falls back to it when the
     * crop result carries no URI or action, so it is saved across recreation.
     */
    private String croppedFileName;
    public ImageUploadActivity.UploadFinishListener finishListener;
    
    /**
     * pendingPaths and pendingNames are parallel lists read at currentIndex, with totalCount as
     * the batch size.
     */
    private ArrayList<String> pendingPaths = new ArrayList<String>();
    private ArrayList<String> pendingNames = new ArrayList<String>();
    private int totalCount = 0;
    private int currentIndex = 0;
    private FileUploader uploader;
    /**
     * While false, onStart, onSuccess and onError ignore their results.
     */
    private boolean uploading = false;
    
    /**
     * Uploads the entry at currentIndex with a fresh ImageUploader given this activity; onSuccess
     * then moves to the next index and onError may retry this one.
     */
    private void uploadCurrent() {
    	String path = pendingPaths.get(currentIndex);
    	ImageUploader imageUploader = new ImageUploader(this, this);
    	imageUploader.upload(path, pendingNames.get(currentIndex));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Restores the crop target name after the activity was recreated while another app was
    	// cropping.
    	if (savedInstanceState != null) {
    		if (savedInstanceState.containsKey("cropped_image")) {
    			this.croppedFileName = savedInstanceState.getString("cropped_image");
    		}
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (croppedFileName != null) {
    		outState.putString("cropped_image", croppedFileName);
    	}
    }
    
    protected File createImageFile(String prefix) {
        // A null or empty prefix becomes "IMG_"; prefix "crop_" at time 12345 gives
        // "crop_12345.jpg" under mypics.
        if (prefix == null || "".equalsIgnoreCase(prefix)) {
            prefix = "IMG_";
        }
        // create image file name with time stamp
        String timeStamp = System.currentTimeMillis() + "";
        croppedFileName = prefix + timeStamp + ".jpg";
        
        File sampleDir = new File(StorageUtil.getStorageDir(this).toString() + "/mypics/");
        if (!sampleDir.exists()) {
            // mkdir creates only the last level, so the storage dir itself must already exist.
            sampleDir.mkdir();
        }
        File imageFile = new File(sampleDir, croppedFileName);
        // A file of the same name is replaced by an empty one; when none exists, only the File
        // path is returned and nothing is created.
        if (imageFile.exists()) {
            imageFile.delete();
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageFile;
    }
    
    protected void launchCamera() {
        String status = Environment.getExternalStorageState();
        // Without mounted external storage nothing is launched and the caller gets no result.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            // The camera writes to temp.jpg, the name cropCapturedImage later searches for.
            File f = new File(StorageUtil.getStorageDir(this), "temp.jpg");
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            this.startActivityForResult(captureIntent, 301);
        }
    }
    
    private void deleteTempFile() {
        File tempFile = new File(StorageUtil.getStorageDir(this), "temp.jpg");
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }
    
    protected void launchImageSelect() {
        Intent intent = new Intent(this, ImageSelectActivity.class);
        // 720x540 is a 4:3 aspect, the same size buildCropIntent asks for.
        intent.putExtra("aspectX", 720);
        intent.putExtra("aspectY", 540);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        this.startActivityForResult(intent, 300);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("ImageUploadActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // 303: the image select screen returned a cropped image
        boolean cropDone = (resultCode == ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT);
        // The result code is checked before the request code, so a crop result from any request is
        // handled here and temp.jpg removed.
        if(cropDone) {
        	handleCropResult(data);
            deleteTempFile();
        } else {
	        // Request 300 with any other result code, and unknown request codes, fall through
	        // without action.
	        switch (requestCode) {
	        // 301 means the camera returned and a photo it reports as taken goes to cropping. 302
	        // means the crop returned; the temp file is removed and the result loaded.
	        case 301:
	            if (resultCode == RESULT_OK) {
	                cropCapturedImage(data);
	            }
	            break;
	        case 302:
	        	deleteTempFile();
	        	handlePickedImage(data);
	            break;
	        }
        }
    }
    
    private void handlePickedImage(Intent data) {
    	if (data != null) {
    		Bitmap bitmap = null;
    		Uri uri = data.getData();
    		String urlString;
    		if (uri == null) {
    			String action = data.getAction();
	    		if (action != null) {
	    			uri = Uri.parse(action);
	    			urlString = uri.toString();
	    		} else {
	    			urlString = StorageUtil.getStorageDir(this).toString() + "/mypics/" + this.croppedFileName;
	    			File file = new File(StorageUtil.getStorageDir(this).toString() + "/mypics/", this.croppedFileName);
	    			uri = Uri.fromFile(file);
	    		}
    		} else {
    			urlString = uri.toString();
    			Log.d("ImageUploadActivity", "image pick " + uri);
    			if (urlString.startsWith("content://")) {
    				urlString = ImageUtil.getFilePath(this, uri);
    			} else if (urlString.startsWith("file://")) {
    				urlString = uri.getPath();
    			}
    		}
    		if (uri != null) {
    			try {
	    			// The content resolver is tried first; an IOException is ignored and the
	    			// bitmap is decoded from the path instead.
	    			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
    			} catch (IOException e) {
    			}
    			if (bitmap == null) {
    				bitmap = ImageUtil.loadBitmap(urlString);
    			}
    		}
    		// When both loads fail only a log line is written and onImageReady is not called.
    		if (bitmap == null) {
    			Log.d("ImageUploadActivity", "bitmap is null");
    		} else {
    			Log.d("ImageUploadActivity", "urlString " + urlString);
    			onImageReady(urlString, bitmap);
    		}
    	}
    }
    
    /**
     * Same resolution as handlePickedImage, but the fallback file name comes from the
     * "copped_file_path" extra; data must be non-null here.
     */
    private void handleCropResult(Intent data) {
    	Bitmap bitmap = null;
		Uri uri = data.getData();
		String urlString;
		if (uri == null) {
			String action = data.getAction();
    		if (action != null) {
    			uri = Uri.parse(action);
    			urlString = uri.toString();
    		} else {
    			urlString = StorageUtil.getStorageDir(this).toString() + "/mypics/" + data.getExtras().getString("copped_file_path");
    			File file = new File(StorageUtil.getStorageDir(this).toString() + "/mypics/", data.getExtras().getString("copped_file_path"));
    			uri = Uri.fromFile(file);
    		}
		} else {
			urlString = uri.toString();
			Log.d("ImageUploadActivity", "image pick " + uri);
			if (urlString.startsWith("content://")) {
				urlString = ImageUtil.getFilePath(this, uri);
			} else if (urlString.startsWith("file://")) {
				urlString = uri.getPath();
			}
		}
		if (uri != null) {
			try {
    			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			} catch (IOException e1) {
			}
			if (bitmap == null) {
				bitmap = ImageUtil.loadBitmap(urlString);
			}
		}
		if (bitmap == null) {
			Log.d("ImageUploadActivity", "bitmap is null");
		} else {
			Log.d("ImageUploadActivity", "urlString " + urlString);
			onImageReady(urlString, bitmap);
		}
    }
    
    /**
     * Hook for subclasses with the resolved path and decoded bitmap; it does nothing here.
     */
    protected void onImageReady(String imagePath, Bitmap bitmap) {
    	
    }
    
    protected void cropCapturedImage(final Intent data) {
        // Looks up temp.jpg by name in the storage dir; if it is absent no crop starts, and the
        // camera's result intent is not used.
        File sampleDir = new File(StorageUtil.getStorageDir(this).toString());
        File[] files = sampleDir.listFiles();
        for (File f : files) {
            if(f.getName().equals("temp.jpg")) {
                Uri source = Uri.fromFile(f);
                this.startCrop(source);
                break;
            }
        }
    }
    
    protected void startCrop(Uri source) {
        Intent intent = buildCropIntent(source);
        startActivityForResult(intent, 302);
    }
    
    public Intent buildCropIntent(Uri source) {
        // Crop output goes to a new mypics file from createImageFile, and "return-data" false asks
        // for the result in that file rather than in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 720);
        intent.putExtra("aspectY", 540);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        intent.putExtra("scaleUpIfNeeded", true);
        File f = this.createImageFile("crop_");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        intent.putExtra("return-data", false);
        return intent;
    }

    @Override
    public void onError(String path, final String msg, Object cookie) {
    	// The uploader reference is dropped on both error and success, so onStop has nothing left
    	// to cancel.
    	uploader = null;
    	if (uploading) {
	    	this.runOnUiThread(new Runnable() {
	    		public void run() {
			    	dismissProgressDialog();
			    	showNetworkErrorWithRetry(getString(R.string.error), msg, new TextCallback() {
						@Override
						public void onText(String item) {
							// Only the retry choice re-sends the same currentIndex; any other
							// choice leaves the batch stopped.
							if (item.equalsIgnoreCase(getString(R.string.retry))) {
								uploadCurrent();
							}
						}
			    	});
	    		}
	    	});
    	}
    }

    @Override
    public void onSuccess(String fileName, Object cookie) {
    	uploader = null;
    	if (uploading) {
	    	this.runOnUiThread(new Runnable() {
	    		public void run() {
			    	// With totalCount 3, the second success moves currentIndex to 2 and uploads
			    	// the third; the third success makes it 3, closes the dialog and notifies
			    	// finishListener.
			    	currentIndex++;
			    	if (currentIndex < totalCount) {
			    		uploadCurrent();
			    	} else {
			    		dismissProgressDialog();
			    		if (finishListener != null) {
			    			finishListener.onFinished();
			    		}
			    	}
	    		}
	    	});
    	}
    }

    @Override
    public void onStart(Object cookie) {
    	if (uploading) {
	    	this.runOnUiThread(new Runnable() {
	    		public void run() {
			    	if (progressDialog != null) {
			    		// Shows a 1-based position: currentIndex 0 of 3 gives the arguments 1 and
			    		// 3.
			    		progressDialog.setMessage(getString(R.string.upload_image_msg_format, currentIndex + 1, totalCount));
			    	}
	    		}
	    	});
    	}
    }

    @Override
    public void onProgress(int uploaded, int total, Object cookie) {
    }
    
    public interface UploadFinishListener {
        public void onFinished();
    }
    
    /**
     * Runs doUpload in the background; the first parameter may be a Bitmap or a path String, null
     * returns true without uploading, and any other type returns false.
     */
    private class UploadTask extends AsyncTask {
    	@Override
    	protected Object doInBackground(Object[] params) {
    		return doUpload(params);
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		handleUploadResult((Boolean) result);
    	}

    	@Override
    	protected void onProgressUpdate(Object[] values) {
    		handleProgressUpdate((Void[]) values);
    	}

    	protected Boolean doUpload(Object... params) {
		    Object data = params[0];
		    if (data == null) {
		    	return true;
		    }
		    Bitmap bitmap;
		    if (data instanceof Bitmap) {
		        bitmap = (Bitmap)data;
		    } else if (data instanceof String) {
		    	String path = StringUtils.normalizePath((String) data);
		        bitmap = ImageUtil.loadBitmap(path);
		    } else {
		    	return false;
		    }
		    ByteArrayOutputStream thumbBo = new ByteArrayOutputStream();
		    // The thumbnail is compressed with 300x150, while imageName records the bitmap's own
		    // width and height even though the sent image is compressed with 720x540.
		    ImageUtil.compressBitmap(bitmap, 300, 150, thumbBo);
		    byte[] thumbBytes = thumbBo.toByteArray();
		    thumbnailData = Base64.encodeToString(thumbBytes, Base64.DEFAULT);
		    thumbnailName = ImageUtil.createFileName("300", "150", "jpg");
		    imageName = ImageUtil.createFileName("" + bitmap.getWidth(), "" + bitmap.getHeight(), "jpg");
		    
		    ByteArrayOutputStream imgBo = new ByteArrayOutputStream();
		    ImageUtil.compressBitmap(bitmap, 720, 540, imgBo);
		    ByteArrayInputStream is = new ByteArrayInputStream(imgBo.toByteArray());
		
		    uploader.upload(ImageUploadActivity.this, is, imageName, "http://images.upload.example/apiv1/image/upload", "image", "image/jpeg", ImageUploadActivity.this, null);
		    return true;
    	}
    	
    	protected void handleUploadResult(Boolean result) {
    		super.onPostExecute(result);
    		// Clearing the reference keeps onStop from cancelling a task that has finished.
    		uploadTask = null;
    	}

		@Override
		protected void onPreExecute() {
		}

		protected void handleProgressUpdate(Void... values) {
		}
    }
    
    
    UploadTask uploadTask;
    @Override
	    public void onStop() {
    	super.onStop();
    	// Leaving the screen stops any running upload and background task.
    	if (uploader != null) {
    		uploader.cancel();
    	}
    	if (uploadTask != null) {
    		uploadTask.cancel(true);
    	}
    	uploadTask = null;
	}
}
