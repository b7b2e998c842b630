/*
 * Base activity that lets the user pick an image from the in-app ImageSelectActivity or from the
 * camera, then hands the bitmap and file path to the onImagePicked hook that subclasses override.
 * The camera path saves temp.jpg in the storage directory, then sends it to the system crop
 * action. The crop writes to a timestamped file under mypics, whose name is kept in PickingState
 * so it survives recreation. onActivityResult routes each return: the selector's special result
 * code, the crop result and the camera result each go to their own handler. Both image handlers
 * resolve a file path and load the bitmap. Subclasses set crop size and aspect through
 * getOutputWidth, getOutputHeight, getAspectX and getAspectY.
 */
package com.wn.wnbase.activities;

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
import com.wn.wnbase.util.StringUtils;

import java.io.File;
import java.io.IOException;

import merchant.common.StateView;
import com.wn.merchant.R;

public class BaseImagePickingActivity extends BaseActivity{

    public static class PickingState extends PersistenceState {

        protected PickingState() {
        }

        /**
         * File name only, not a full path, set by createCropFile; handlePickedImage rebuilds the
         * path under mypics when the crop result carries neither a data URI nor an action string.
         */
        private  String mCroppedFilePath;

    }

    public PickingState getPickingState() {
        return (PickingState)getPersistence();
    }


    protected StateView stateView;

    @Override
    protected PersistenceState createPersistence() {
        return new PickingState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset only on a fresh start, so a crop file name set before recreation is still found
        // when the crop returns.
        if (savedInstanceState == null) {
            getPickingState().mCroppedFilePath = "";
        }
    }

    protected void showPickDialog() {
        // While a subclass shows the loading state, for example during thumbnail generation, a new
        // pick is refused with a toast.
        if (stateView != null && stateView.getState() == StateView.ViewState.STATE_LOADING) {
            showToast(getString(R.string.pending_task));
            return;
        }

        String[] items;

        // Without a camera the list has one item, so which can only be 0; the album is always item
        // 0 and the camera is reached only as item 1.
        if (DeviceInfo.hasCamera(BaseImagePickingActivity.this)) {
            items = new String[] { getString(R.string.photo_album), getString(R.string.photograph) };
        } else {
            items = new String[] { getString(R.string.photo_album) };
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(BaseImagePickingActivity.this, R.layout.pick_image_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BaseImagePickingActivity.this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.select_device_to_pick_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openImageSelector();
                } else {
                    openCamera();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void openImageSelector() {
        Intent intent = new Intent(BaseImagePickingActivity.this, ImageSelectActivity.class);
        intent.putExtra("aspectX", getAspectX());
        intent.putExtra("aspectY", getAspectY());
        intent.putExtra("outputX", getOutputWidth());
        intent.putExtra("outputY", getOutputHeight());

        // The result of this request is recognised in onActivityResult by the selector's result
        // code, not by this request code.
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * The defaults give a 128 by 128 square crop; subclasses override these four getters.
     */
    protected int getOutputWidth() {
        return 128;
    }

    protected int getOutputHeight() {
        return 128;
    }

    protected int getAspectX() {
        return 1;
    }

    protected int getAspectY() {
        return 1;
    }

    protected void openCamera(){
        // If external storage is not mounted, nothing happens and no camera is opened.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File uploadFile = new File(StorageUtil.getStorageDir(this), "temp.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uploadFile));
            startActivityForResult(intent, REQUEST_CODE_CAMERA_CAPTURE);
        }
    }

    /**
     * Removes the camera's temp.jpg once a crop or selector result has been handled, so a later
     * handleCameraCapture does not find an old capture.
     */
    private void deleteTempFile(){
        File uploadFile = new File(StorageUtil.getStorageDir(this).toString(), "temp.jpg");
        if (uploadFile.exists()) {
            uploadFile.delete();
        }
    }

    /**
     * A null or empty prefix becomes "IMG_", giving a name such as "crop_" plus the current
     * milliseconds plus ".jpg". mkdir creates only the last directory level, and a file already at
     * that name is deleted and re-created empty.
     */
    private File createCropFile(String perfix){
        if (perfix == null || "".equalsIgnoreCase(perfix)) {
            perfix = "IMG_";
        }
        getPickingState().mCroppedFilePath = perfix + System.currentTimeMillis() + ".jpg";
        File mypicDir = new File(StorageUtil.getStorageDir(BaseImagePickingActivity.this).toString() + "/mypics/");
        if (!mypicDir.exists()) {
            if (mypicDir.mkdir()) {
            }
        }
        File mypicFile = new File(mypicDir, getPickingState().mCroppedFilePath);
        if (mypicFile.exists()) {
            mypicFile.delete();
            try {
                mypicFile.createNewFile();
                Log.d(TAG, "File Path = " + mypicFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mypicFile;
    }

    private static String TAG = "BaseImagePickingActivity";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);

        // result code of a crop done by the image selector
        if (resultCode == ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT) {
            handleCroppedImage(data);
            deleteTempFile();
        } else {
            // Only non-selector results reach this switch, so the request code decides the
            // handler.
            switch (requestCode) {
                case REQUEST_CODE_CROP:
                    // user has chosen a cropping picture
                    deleteTempFile();
                    // Runs for any result code of the crop request; a cancelled crop with null
                    // data just returns inside handlePickedImage.
                    handlePickedImage(data);
                    break;

                case REQUEST_CODE_CAMERA_CAPTURE:
                    if (resultCode == RESULT_OK) {
                        handleCameraCapture(data);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void handlePickedImage(Intent imageReturnedIntent) {
        if (imageReturnedIntent == null) {
            Log.d(TAG, "imageReturnedIntent == null");
            return;
        }

        Uri filePath = imageReturnedIntent.getData();
        String path;
        Bitmap bitmap = null;

        if (filePath == null) {
            path = StringUtils.normalizePath(imageReturnedIntent.getAction());
            if (path != null) {
                filePath = Uri.parse(path);
                Log.d(TAG, "filePath " + filePath + " " + path);
            }
            else {
                String croppedPath = StorageUtil.getStorageDir(this).toString() + "/mypics/" + getPickingState().mCroppedFilePath;
                filePath = Uri.fromFile(new File(StorageUtil.getStorageDir(this).toString() + "/mypics/", getPickingState().mCroppedFilePath));
                Log.d(TAG, "filePath " + croppedPath + " " + path);
                path = croppedPath;
            }
        }
        else {
            path = filePath.toString();
            Log.d(TAG, "image pick " + filePath);
            if (path.startsWith("content://")) {
                path = ImageUtil.getFilePath(BaseImagePickingActivity.this, filePath);
            } else if (path.startsWith("file://")) {
                path = filePath.getPath();
            }
            Log.d(TAG, "filePath " + path);
        }

        if (filePath != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
            } catch (IOException e) {
            }

            if (bitmap == null) {
                bitmap = ImageUtil.loadBitmap(path);
            }
        }

        // When no bitmap could be loaded, the pick is dropped after a log line and the subclass is
        // not notified.
        if(bitmap == null){
            Log.d(TAG, "bitmap == null");
        } else {
            Log.d(TAG, "image pick " + path);
            onImagePicked(bitmap, path);
        }
    }

    private void handleCroppedImage(Intent imageReturnedIntent) {
            Uri filePath = imageReturnedIntent.getData();
            String path;
            Bitmap bitmap = null;

            if (filePath == null) {
                path = imageReturnedIntent.getAction();
                if (path != null) {
                    filePath = Uri.parse(path);
                }
                else {
                    // Relies on the selector putting the cropped file name under the extras key
                    // "copped_file_path", resolved under mypics.
                    path = StorageUtil.getStorageDir(BaseImagePickingActivity.this).toString() + "/mypics/" + imageReturnedIntent.getExtras().getString("copped_file_path");
                    filePath = Uri.fromFile(new File(StorageUtil.getStorageDir(BaseImagePickingActivity.this).toString() + "/mypics/", imageReturnedIntent.getExtras().getString("copped_file_path")));
                }
            }
            else {
                path = filePath.toString();
                Log.d(TAG, "image pick " + filePath);
                if (path.startsWith("content://")) {
                    path = ImageUtil.getFilePath(BaseImagePickingActivity.this, filePath);
                } else if (path.startsWith("file://")) {
                    path = filePath.getPath();
                }
            }

            if (filePath != null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                }
                catch ( IOException e) {
                }

                if (bitmap == null) {
                    bitmap = ImageUtil.loadBitmap(path);
                }
            }

            if(bitmap != null){
            Log.d(TAG, "image pick " + path);
                onImagePicked(bitmap, path);
            }
    }

    private void handleCameraCapture(Intent imageReturnedIntent) {
        File file = new File(StorageUtil.getStorageDir(BaseImagePickingActivity.this).toString());
        // Scans the storage directory for temp.jpg and starts the crop with the first match; if
        // none is found, nothing happens.
        for ( File temp : file.listFiles() ) {
            if( temp.getName().equals("temp.jpg") ) {
                File tempFile = temp;
                Uri filePath=Uri.fromFile(tempFile);
                startCrop(filePath);
                break;
            }
        }
    }

    protected void startCrop(Uri filePath) {
        Intent intent = buildCropIntent(filePath);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    public Intent buildCropIntent(Uri filePath) {
        // The system crop action with return-data false writes its output to the EXTRA_OUTPUT file
        // instead of the result intent; createCropFile records that file's name, so
        // handlePickedImage can find it when the result has no data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(filePath, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", getAspectX());
        intent.putExtra("aspectY", getAspectY());
        intent.putExtra("outputX", getOutputWidth());
        intent.putExtra("outputY", getOutputHeight());
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createCropFile("crop_")));
        return intent;
    }

    /**
     * No-op hook; subclasses receive the loaded bitmap and the resolved file path here.
     */
    protected void onImagePicked(Bitmap bitmap, String path) {
    }

    private static final int REQUEST_CODE_PICK_IMAGE = 300;

    private static final int REQUEST_CODE_CAMERA_CAPTURE = 301;

    private static final int REQUEST_CODE_CROP = 302;
}
