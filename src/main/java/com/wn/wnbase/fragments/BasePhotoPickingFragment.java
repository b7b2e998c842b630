/*
 * Runs the pick-an-image flow: a dialog offers the album and, on devices with a camera, the
 * camera; the album goes through ImageSelectActivity, and the camera writes temp.jpg, whose photo
 * is then sent to the system crop action. Replies arrive in onActivityResult, keyed by request
 * code or by the select screen's crop result code, and handlePickResult and handleCropResult each
 * resolve a URI and file path, decode a bitmap and pass it to onBitmapReady, the hook subclasses
 * override. The crop's output file name is kept in PhotoPickingState so it outlives fragment
 * recreation. The requested size and aspect come from overridable getters: 128 by 128 and 1:1
 * here.
 */
package com.wn.wnbase.fragments;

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

import com.wn.wnbase.activities.ImageSelectActivity;
import com.wn.wnbase.util.DeviceInfo;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.IOException;

import merchant.common.StateView;
import com.wn.merchant.R;

/**
 * Activities are started through the host activity, so their replies reach onActivityResult here
 * only when the host passes them on.
 */
public class BasePhotoPickingFragment extends BaseFragment {

    private static String TAG = "BasePhotoPickingFragment";

    /**
     * Adds the crop output file name to the base state, so it is saved along with it while the
     * crop app writes to that file.
     */
    public static class PhotoPickingState extends PersistentState {

        protected PhotoPickingState() {
            super();
        }

        private String mCroppedFilePath;
    }

    /**
     * The cast holds because createPersistentState returns a PhotoPickingState, and a restored
     * state is deserialized as the same class that was saved.
     */
    public PhotoPickingState getPickingState() {
        return (PhotoPickingState) this.getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new PhotoPickingState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected StateView loadingState;

    /**
     * While the loading view is in STATE_LOADING, as during a thumbnail job, only a pending-task
     * toast is shown and no dialog opens.
     */
    protected void showPickerDialog() {

        if (loadingState != null && loadingState.getState() == StateView.ViewState.STATE_LOADING) {
             showToast(getString(R.string.pending_task));
        } else {
            String[] dialogItems;
            // The camera entry is added only when the device has one, so position 0 is always the
            // album and position 1 the camera.
            if (DeviceInfo.hasCamera(activity)) {
                dialogItems = new String[] {
                        getString(R.string.photo_album),
                        getString(R.string.photograph)
                };
            } else {
                dialogItems = new String[] {
                        getString(R.string.photo_album)
                };
            }

            ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(
                    activity,
                    R.layout.pick_image_dialog_item,
                    dialogItems);

            // Show select from device dialog
            AlertDialog.Builder chooser =
                    new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog));
            chooser.setTitle(getString(R.string.select_device_to_pick_image));

            chooser.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        BasePhotoPickingFragment.this.startImageSelect();
                    } else {
                        BasePhotoPickingFragment.this.startCamera();
                    }
                }
            });
            AlertDialog alertDialog = chooser.create();
            alertDialog.show();
        }
    }

    /**
     * Passes the crop shape and output size to the select screen and starts it from the host
     * activity with request code 300; its crop reply is recognised by result code in
     * onActivityResult.
     */
    protected void startImageSelect() {
        Intent imagePickIntent = new Intent(getActivity(), ImageSelectActivity.class);
        imagePickIntent.putExtra("aspectX", this.getAspectX());
        imagePickIntent.putExtra("aspectY", this.getAspectY());
        imagePickIntent.putExtra("outputX", this.getOutputX());
        imagePickIntent.putExtra("outputY", this.getOutputY());

        this.getActivity().startActivityForResult(imagePickIntent, 300);
        Log.d(TAG, "tivityForResult");
    }

    /**
     * Defaults of 128 by 128 with a 1:1 aspect; a subclass that changes the output size should
     * change the aspect to match, as the grid subclass does.
     */
    protected int getOutputX() {
        return 128;
    }

    protected int getOutputY() {
        return 128;
    }

    protected int getAspectX() {
        return 1;
    }

    protected int getAspectY() {
        return 1;
    }

    /**
     * Does nothing when external storage is not mounted. The photo goes to temp.jpg in the app's
     * storage directory, and request code 304 brings control back to onActivityResult, which finds
     * that file and starts the crop.
     */
    protected void startCamera() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String path = "temp.jpg";
            File f = new File(StorageUtil.getStorageDir(this.getActivity()), path);
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("output", Uri.fromFile(f));
            this.getActivity().startActivityForResult(intent, 304);
        }
    }

    /**
     * Removes the camera's temp.jpg once a crop or pick reply has been handled.
     */
    private void deleteTempFile() {
        File f = new File(StorageUtil.getStorageDir(this.getActivity()).toString(), "temp.jpg");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Builds the name from the prefix, the current milliseconds and .jpg, e.g. crop_123.jpg at
     * millisecond 123, records it in the picking state and returns that file inside mypics,
     * creating the directory if needed. An existing file with that name is replaced by an empty
     * one.
     */
    private File createCropFile(String prefix) {

        if (prefix == null || "".equalsIgnoreCase(prefix)) {
            prefix = "IMG_";
        }

        this.getPickingState().mCroppedFilePath = prefix + System.currentTimeMillis() + ".jpg";
        File croppedFileLocation = new File(StorageUtil.getStorageDir(this.getActivity()).toString() + "/mypics/");

        if (!croppedFileLocation.exists()) {
            if (croppedFileLocation.mkdir()) {
            }
        }
        File tempFile = new File(croppedFileLocation, this.getPickingState().mCroppedFilePath);

        if (tempFile.exists()) {
            tempFile.delete();
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult " + requestCode);
        // A select-screen crop reply is recognised by its result code, whatever the request code;
        // the camera temp file is removed after it is handled.
        if (resultCode == ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT) {
            this.handleCropResult(data);
            deleteTempFile();
        } else {
            switch (requestCode) {
                // Every result code other than 303 reaches these cases. 304 sends the camera photo
                // on to cropping only when the camera returned RESULT_OK, and 305 handles the crop
                // output.
                case 304:
                    if (resultCode == Activity.RESULT_OK) {
                        this.findCapturedImage(data);
                    }
                    break;

                // Handled whatever the result code; if no bitmap can be decoded from the result,
                // onBitmapReady is not called.
                case 305:
                    deleteTempFile();
                    this.handlePickResult(data);
                    break;

                default:
                    break;
            }
        }
    }

    private void handlePickResult(Intent data) {

        // A null intent falls back to the crop file name kept in the state. Otherwise the image is
        // resolved first from the data URI, then from the action string, then from that file name.
        if (data != null || getPickingState().mCroppedFilePath != null) {
            Uri mImageCaptureUri = data != null ? data.getData() : null;

            // Without a data uri, fall back to the intent action or the cropped file
            String imagePath;
            if (mImageCaptureUri == null) {
                String tempCapturedUri = data != null ? data.getAction() : null;
                if (tempCapturedUri != null) {
                    mImageCaptureUri = Uri.parse(tempCapturedUri);
                    imagePath = tempCapturedUri;
                } else {
                    imagePath = StorageUtil.getStorageDir(this.getActivity()).toString() + "/mypics/" + getPickingState().mCroppedFilePath;
                    mImageCaptureUri = Uri.fromFile(new File(StorageUtil.getStorageDir(this.getActivity()).toString() + "/mypics/",
                            getPickingState().mCroppedFilePath));
                }
            } else {
                imagePath = mImageCaptureUri.toString();
                Log.d(TAG, "image pick " + mImageCaptureUri);
                if (imagePath.startsWith("content://")) {
                    imagePath = ImageUtil.getFilePath(getActivity(), mImageCaptureUri);
                } else if (imagePath.startsWith("file://")) {
                    imagePath = mImageCaptureUri.getPath();
                }
            }

            Bitmap bitmap = null;

            // Decode from the file path when the content resolver yields no bitmap
            if (mImageCaptureUri != null) {
                try {
                    // An IOException from the content resolver is swallowed so the path-based
                    // decode below can try instead.
                    bitmap = MediaStore.Images.Media.getBitmap(this.activity.getContentResolver(),
                            mImageCaptureUri);
                } catch (IOException e) {
                }

                if (bitmap == null) {
                    bitmap = ImageUtil.loadBitmap(imagePath);
                }
            }

            // If neither decode yields a bitmap, the pick ends without any callback.
            if (bitmap != null) {
                Log.d(TAG, "image pick " + imagePath);
                this.onBitmapReady(bitmap, imagePath);
            }
        }
    }

    /**
     * data is read without a null check, so the select screen must return an intent; the fallback
     * file name comes from its copped_file_path extra rather than from the picking state.
     */
    private void handleCropResult(Intent data) {
        // Without a data uri, fall back to the intent action or the file named in the extras
        Uri mImageCaptureUri = data.getData();
        String imagePath;
        if (mImageCaptureUri == null) {
            String tempCapturedUri = data.getAction();
            if (tempCapturedUri != null) {
                mImageCaptureUri = Uri.parse(tempCapturedUri);
                imagePath = tempCapturedUri;
            } else {
                String filePath = data.getExtras().getString("copped_file_path");
                imagePath = StorageUtil.getStorageDir(this.getActivity()).toString() + "/mypics/" + filePath;
                mImageCaptureUri = Uri.fromFile(new File(StorageUtil.getStorageDir(this.getActivity()).toString() + "/mypics/",
                        data.getExtras().getString("copped_file_path")));
            }
            Log.d(TAG, "image pick " + imagePath);
        } else {
            // Same scheme handling as handlePickResult: content URIs become file paths and file
            // URIs are reduced to their path.
            imagePath = mImageCaptureUri.toString();
            Log.d(TAG, "image pick " + mImageCaptureUri);
            if (imagePath.startsWith("content://")) {
                imagePath = ImageUtil.getFilePath(getActivity(), mImageCaptureUri);
            } else if (imagePath.startsWith("file://")) {
                imagePath = mImageCaptureUri.getPath();
            }

            Log.d(TAG, "image pick " + imagePath);
        }

        Bitmap bitmap = null;

        // Decode from the file path when the content resolver yields no bitmap
        if (mImageCaptureUri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.activity.getContentResolver(),
                        mImageCaptureUri);
            } catch (IOException e) {
            }

            if (bitmap == null) {
                bitmap = ImageUtil.loadBitmap(imagePath);
            }
        }

        if (bitmap != null) {
            Log.d(TAG, "image pick " + imagePath);
            this.onBitmapReady(bitmap, imagePath);
        }
    }

    /**
     * Scans the storage directory for the temp.jpg written by startCamera and crops the first
     * match; if it is absent, nothing happens.
     */
    private void findCapturedImage(Intent data) {
        File croppedFileLocation = new File(StorageUtil.getStorageDir(this.getActivity()).toString());
        File[] list = croppedFileLocation.listFiles();
        for (File f : list) {
            if (f.getName().equals("temp.jpg")) {
                Uri imageCaptureUri = Uri.fromFile(f);

                this.startCrop(imageCaptureUri);
                break;
            }
        }
    }

    /**
     * Request code 305 routes the crop's reply to handlePickResult.
     */
    protected void startCrop(Uri imageCaptureUri) {
        Intent cropIntent = this.buildCropIntent(imageCaptureUri);
        this.getActivity().startActivityForResult(cropIntent, 305);
    }

    /**
     * Building the intent creates the output file and records its name in the picking state, which
     * handlePickResult falls back on when the crop returns neither a data URI nor an action.
     */
    public Intent buildCropIntent(Uri imageUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");

        // indicate image type and Uri of image
        cropIntent.setDataAndType(imageUri, "image/*");

        // set crop properties
        cropIntent.putExtra("crop", "true");
        // indicate aspect of desired crop
        cropIntent.putExtra("aspectX", this.getAspectX());
        cropIntent.putExtra("aspectY", this.getAspectY());

        cropIntent.putExtra("scaleUpIfNeeded", true);

        // write the result to the output file instead of returning bitmap data
        cropIntent.putExtra("return-data", false);

        cropIntent.putExtra("output", Uri.fromFile(createCropFile("crop_")));

        return cropIntent;
    }

    /**
     * Called with the decoded bitmap and its resolved file path; the default does nothing, and
     * subclasses such as BaseImageGridPickingFragment override it.
     */
    protected void onBitmapReady(Bitmap bitmap, String imagePath) {

    }

}
