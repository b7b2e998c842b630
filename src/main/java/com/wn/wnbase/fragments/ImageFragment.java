/*
 * Lets the user pick an image from an album screen or take one with the camera, crops camera shots
 * with the system crop action, decodes the result into a Bitmap and passes it with its path to the
 * overridable onImageReady hook. Requests go out through the host activity's
 * startActivityForResult with codes 300, 301 and 302, and results are routed in onActivityResult.
 * Camera and crop share files under the storage directory: temp.jpg holds the raw shot and a
 * timestamped file under mypics receives the crop, and that file's name is kept across recreation
 * through saved state. Two background tasks sit alongside: one compresses a bitmap, keeps a Base64
 * copy and hands a larger copy to FileUploader, and one deletes temp.jpg and the mypics files;
 * onStop cancels both.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.wn.wnbase.activities.ImageSelectActivity;
import com.wn.wnbase.util.DeviceInfo;
import com.wn.wnbase.util.FileUploader;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import merchant.common.StateView;
import com.wn.merchant.R;

public class ImageFragment extends BaseFragment implements FileUploader.UploadCallback {

    /**
     * Set to loading while the cache clean runs and back to the null state when it ends or on
     * stop; every use checks it for null.
     */
    protected StateView stateView;

    /**
     * Filled by the upload task with a name built from the bitmap's width and height.
     */
    protected String imageFileName;
    /**
     * Base64 of the 300x150 compression made by the upload task, separate from the 720x540 bytes
     * that are uploaded.
     */
    protected String imageBase64;

    /**
     * Bound to the looper of the thread that runs onCreate.
     */
    protected Handler handler;

    /**
     * Cleared by the success and error callbacks and cancelled in onStop if still set.
     */
    private FileUploader uploader;

    /**
     * Name of the file that createImageFile last made, used to find the crop output when the crop
     * result carries no data.
     */
    private String croppedImageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        if (savedInstanceState != null) {
            // A bundle without the key leaves the name null, so a crop result with no data is then
            // ignored.
            if (savedInstanceState.containsKey("cropped_image")) {
                croppedImageName = savedInstanceState.getString("cropped_image");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (croppedImageName != null) {
            outState.putString("cropped_image", croppedImageName);
        }
    }

    /**
     * Builds mypics/<prefix><millis>.jpg and records the name in croppedImageName as a side
     * effect; for example prefix "crop_" at millis 123 gives crop_123.jpg, and a null or empty
     * prefix becomes "IMG_".
     */
    public File createImageFile(String prefix) {
        if (prefix == null || "".equalsIgnoreCase(prefix)) {
            prefix = "IMG_";
        }
        File imagePath = new File(StorageUtil.getStorageDir(getActivity()).toString() + "/mypics/");
        if (!imagePath.exists()) {
            // mkdir creates only the last directory level and its result is ignored.
            if (imagePath.mkdir()) {
            }
        }

        croppedImageName = prefix + System.currentTimeMillis() + ".jpg";
        File newFile = new File(imagePath, croppedImageName);
        // An existing file with the same name is replaced by an empty one; otherwise the file is
        // not created here, and the crop activity writes it.
        if (newFile.exists()) {
            newFile.delete();
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newFile;
    }

    protected void showImageSourceDialog() {
        // Index 0 is always the album, and the camera entry exists only when the device has a
        // camera, so any other index means camera.
        String[] names;
        if (DeviceInfo.hasCamera(activity)) {
            names = new String[] {getString(R.string.photo_album), getString(R.string.camera)};
        } else {
            names = new String[] {getString(R.string.photo_album)};
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.pick_image_dialog_item, names);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.select_device_to_pick_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                if (index == 0) {
                    // pick image
                    openImagePicker();
                } else {
                    // open camera
                    openCamera();
                }
            }
        });
        builder.create().show();
    }

    private void openCamera() {
        // Does nothing when external storage is not mounted; otherwise the camera writes its full
        // image to temp.jpg through EXTRA_OUTPUT.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(StorageUtil.getStorageDir(getActivity()).toString(), "temp.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            getActivity().startActivityForResult(intent, 301);
        }
    }
    
    private void deleteTempImage(){
        File file = new File(StorageUtil.getStorageDir(getActivity()).toString(), "temp.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Asks ImageSelectActivity for a 720x540 image; its result is recognized by result code 303,
     * not by request code 300.
     */
    private void openImagePicker() {
        Intent intent = new Intent(getActivity(), ImageSelectActivity.class);
        intent.putExtra("aspectX", 720);
        intent.putExtra("aspectY", 540);
        intent.putExtra("outputX", 720);
        intent.putExtra("outputY", 540);
        getActivity().startActivityForResult(intent, 300);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ImageFragment", "onActivityResult");
        // Result code 303 is tested before the request code, so any request that returns 303 goes
        // to handlePickedImage, after which temp.jpg is removed.
        if(resultCode == 303){
        	handlePickedImage(data);
        	deleteTempImage();
        }
        else{
	        switch (requestCode) {
	            // The crop starts from temp.jpg on disk, and only when the camera returned RESULT_OK.
	            case 301:{
	            	if (resultCode == Activity.RESULT_OK) {
	            		cropTempImage(data);
	            	}
	                break;
	            }
	            case 302:{
	            	// temp.jpg is no longer needed because the crop wrote to its own file; this
	            	// case runs for any result code.
	            	deleteTempImage();
	            	handleCroppedImage(data);
	                break;
	            }
	        }
        }
    }

    private void handlePickedImage(Intent data) {
        Uri uri = data.getData();
        Bitmap bitmap = null;
        String urlString = null;

        if (uri == null) {
            urlString = data.getAction();
            if (urlString != null) {
                uri = Uri.parse(urlString);
            } else {
            	urlString = StorageUtil.getStorageDir(getActivity()).toString() + "/mypics/" + data.getExtras().getString("copped_file_path");
                uri = Uri.fromFile(new File(StorageUtil.getStorageDir(getActivity()).toString() + "/mypics/", data.getExtras().getString("copped_file_path")));
            }
        } else {
            urlString = uri.toString();
            Log.d("ImageFragment", "image pick " + uri);
            if (urlString.startsWith("content://")) {
                urlString = ImageUtil.getFilePath(getActivity(), uri);
            } else if (urlString.startsWith("file://")) {
                urlString = uri.getPath();
            }
        }

        if (uri != null) {
            try {
                // An IOException leaves the bitmap null so the path-based load below is tried.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            } catch (IOException e) {

            }
            if (bitmap == null) {
                bitmap = ImageUtil.loadBitmap(urlString);
            }
        }
        if (bitmap == null) {
            Log.d("ImageFragment", "bitmap is null");
        } else {
            Log.d("ImageFragment", "urlString " + urlString);
            onImageReady(urlString, bitmap);
        }
    }
    
    /**
     * Same resolution and decode steps as handlePickedImage, except that the last fallback is
     * croppedImageName instead of an extra.
     */
    private void handleCroppedImage(Intent data) {
        Uri uri = null;
        Bitmap bitmap = null;
        String urlString = null;

        // A crop result without data falls back to croppedImageName under mypics.
        if (data != null || croppedImageName != null) {
            uri = data != null ? data.getData() : null;
            if (uri == null) {
            	urlString = data != null ? data.getAction() : null;
                if (urlString != null) {
                    uri = Uri.parse(urlString);
                } else {
                	urlString = StorageUtil.getStorageDir(getActivity()).toString() + "/mypics/" + croppedImageName;
                    uri = Uri.fromFile(new File(StorageUtil.getStorageDir(getActivity()).toString() + "/mypics/", croppedImageName));
                }
            } else {
            	urlString = uri.toString();
                Log.d("ImageFragment", "image pick " + uri);
                if (urlString.startsWith("content://")) {
                    urlString = ImageUtil.getFilePath(getActivity(), uri);
                } else if (urlString.startsWith("file://")) {
                	urlString = uri.getPath();
                }
            }

            if (uri != null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (IOException e) {
                }
                if (bitmap == null) {
                    bitmap = ImageUtil.loadBitmap(urlString);
                }
            }
            if (bitmap == null) {
                Log.d("ImageFragment", "bitmap is null");
            } else {
                Log.d("ImageFragment", "urlString " + urlString);
                onImageReady(urlString, bitmap);
            }
        }
    }


    /**
     * Subclass hook that receives the resolved path, which may be null when a content Uri could
     * not be mapped, and the decoded bitmap.
     */
    protected void onImageReady(String path, Bitmap bitmap) {
        // do nothing
    }
    
    private void cropTempImage(Intent data){
    	
        // Starts a crop only if temp.jpg is found in the storage directory listing, stopping at
        // the first match.
        for (File file : new File(StorageUtil.getStorageDir(getActivity()).toString()).listFiles()) {
            if (file.getName().equals("temp.jpg")) {
                startCrop(Uri.fromFile(file));
                break;
            }
        }
    }
    
    protected void startCrop(Uri uri) {
        Intent cropIntent = buildCropIntent(uri);
        getActivity().startActivityForResult(cropIntent, 302);
    }

    /**
     * Calling this also creates the target file name and so updates croppedImageName, which
     * handleCroppedImage relies on. With return-data false the crop is written to that file at
     * 720x540 instead of being returned in the intent. setDataAndType replaces the type set just
     * before.
     */
    public Intent buildCropIntent(Uri uri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 720);
        cropIntent.putExtra("aspectY", 540);
        cropIntent.putExtra("outputX", 720);
        cropIntent.putExtra("outputY", 540);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile("crop_")));
        return cropIntent;
    }

    private class ImageUploadTask extends AsyncTask {

        /**
         * Must be set before execution, since uploadImage reads and writes through it.
         */
        ImageFragment fragment;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadImage(params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostUpload((Boolean) result);
        }

        /**
         * A null first parameter returns true without work; a Bitmap is used as is and a String is
         * turned into a local path and loaded; any other type returns false. The bitmap is
         * compressed twice, to 300x150 for the Base64 copy and to 720x540 for upload, and true is
         * returned once the upload call is made.
         */
        protected Boolean uploadImage(Object... params) {
            boolean res = false;
            Object object = params[0];
            if (object == null) {
                res = true;
            } else if ((object instanceof Bitmap) || (object instanceof String)) {
                res = false;
                Bitmap bitmap = null;
                if (object instanceof Bitmap) {
                    bitmap = (Bitmap) object;
                } else if (object instanceof String) {
                    String location = (String) object;
                    location = StringUtils.toLocalPath(location);
                    bitmap = ImageUtil.loadBitmap(location);
                }

                ByteArrayOutputStream bytesForDB = new ByteArrayOutputStream();
                ImageUtil.compressBitmap(bitmap, 300, 150, bytesForDB);
                byte[] bytes = bytesForDB.toByteArray();
                fragment.imageBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                // Width and height go in as strings, for example "720" and "540" with extension
                // "jpg".
                fragment.imageFileName = ImageUtil.createFileName(bitmap.getWidth() + "", bitmap.getHeight() + "", "jpg");

                ByteArrayOutputStream bytesForUpload = new ByteArrayOutputStream();
                ImageUtil.compressBitmap(bitmap, 720, 540, bytesForUpload);
                ByteArrayInputStream is = new ByteArrayInputStream(bytesForUpload.toByteArray());

                // The fragment is passed as the callback, so its onSuccess or onError clears
                // uploader when the upload ends.
                fragment.uploader.upload(fragment.getActivity(), is, fragment.imageFileName, "http://image.example/app/apiv1/image/upload", "image", "image/jpeg", fragment, null);
                res = true;
            } else {
                // skip data type that does not conform
                res = false;
            }
            return res;
        }

        protected void updateProgress(Void... values) {

        }

        protected void onPostUpload(Boolean result) {
            super.onPostExecute(result);
            // Drops the fragment's reference so a later upload can start a new task.
            fragment.uploadTask = null;
        }
    }

    ImageUploadTask uploadTask;

    @Override
    public void onError(String tag, String url, Object data) {
        uploader = null;
    }

    @Override
    public void onSuccess(String fileName, Object data) {
        uploader = null;
    }

    @Override
    public void onStart(Object data) {

    }

    @Override
    public void onProgress(int progress, int total, Object data) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the upload and both tasks, interrupting their threads, and resets the state view
        // so nothing keeps running or showing progress after the fragment stops.
        if (uploader != null) {
            uploader.cancel();
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        uploadTask = null;
        if (cacheCleanTask != null) {
            cacheCleanTask.cancel(true);
        }
        cacheCleanTask = null;
        if (stateView != null) {
            stateView.setState(StateView.ViewState.STATE_NULL);
        }
    }


    CacheCleanTask cacheCleanTask;

    /**
     * Shows loading and runs on the thread pool executor so the clean does not wait behind tasks
     * on the serial executor.
     */
    protected void startCacheClean() {
        if (stateView != null) {
            stateView.setState(StateView.ViewState.STATE_LOADING);
        }
        cacheCleanTask = new CacheCleanTask();
        cacheCleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class CacheCleanTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return clearCacheFiles(params);
        }

        protected void updateProgress(Void... values) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onPostCleanup(success);
        }

        /**
         * Deletes temp.jpg first, then each entry in mypics. Returns false only when cancelled
         * between deletions and true otherwise, including when the storage directory is null.
         */
        protected Boolean clearCacheFiles(Void... params) {

            if (StorageUtil.getStorageDir(getActivity()) != null) {
            	
            	for (File file : new File(StorageUtil.getStorageDir(getActivity()).toString()).listFiles()) {
                    if (file.getName().equals("temp.jpg")) {
                        file.delete();
                        break;
                    }
                }

                File imagePath = new File(StorageUtil.getStorageDir(getActivity()).toString() + "/mypics/");
                if (imagePath != null && imagePath.isDirectory()) {
                    String[] files = imagePath.list();
                    for (int i = 0; i < files.length; ++i) {
                        // Checked before each deletion so a cancel from onStop stops the loop
                        // early.
                        if (isCancelled()) {
                            return false;
                        }
                        new File(imagePath, files[i]).delete();
                    }
                }
            }
            return true;
        }

        /**
         * A cancelled task gets onCancelled instead of onPostExecute, so this runs only after a
         * full pass. Fields and the view are reset only while attached, and onStop has already
         * reset them.
         */
        protected void onPostCleanup(Boolean result) {
            super.onPostExecute(result);
            if (isAttached()) {
                cacheCleanTask = null;
                if (stateView != null) {
                    stateView.setState(StateView.ViewState.STATE_NULL);
                }
            }
        }
    }

}
