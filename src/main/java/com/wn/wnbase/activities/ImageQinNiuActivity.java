package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DeviceInfo;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.wn.merchant.R;
import merchant.session.ApiResponse;
import merchant.task.TaskController;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageQinNiuActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * Created in onCreate on the main thread, so work posted to it by subclasses runs on that
     * thread.
     */
    protected Handler handler;

    //上传相关
    private List<String> imagePaths;
    /**
     * Keys returned by the upload service, plus remote entries kept as they are, in the same order
     * as imagePaths; only entries that finished are present.
     */
    private List<String> uploadedUrls;
    /**
     * imageCount is fixed when a batch starts; currentIndex points at the entry being uploaded and
     * only advances after that entry succeeds.
     */
    private int imageCount, currentIndex;
    /**
     * File name, not full path, of the latest crop output inside the "mypics" folder; saved across
     * recreation so handleImageIntent can still find the file when the crop screen returns no
     * data.
     */
    private String croppedImagePath;

    /**
     * Built in onCreate, so uploadImages must not be called before onCreate has run.
     */
    private EntityManager uploadHelper;

    /**
     * Must be set before uploadImages, because the batch ends by calling it without a null check.
     */
    public ImageQinNiuActivity.UploadCallback callback;

    public interface UploadCallback {

        /**
         * 图片上传回调
         *
         * @param mLocalPathList 本地图片路径  用于回显
         * @param mNetPathList   图片上传成功后的网络路径
         */
        public void onImagesUploaded(List<String> mLocalPathList, List<String> mNetPathList);
    }

    /**
     * A null or empty list does nothing: no dialog and no callback. The list is stored by
     * reference and the same object is handed back as the local list. A call while an earlier
     * batch is still running replaces its list, index and URLs.
     */
    public void uploadImages(ArrayList<String> imagePath) {
        if (imagePath == null || imagePath.size() == 0)
            return;

        uploadedUrls = new ArrayList<String>();
        imagePaths = imagePath;
        imageCount = imagePath.size();
        currentIndex = 0;

        // Shown once for the whole batch, before the first entry is tried.
        showProgressDialog(getString(R.string.creating_shop), getString(R.string.creating_shop_message));
        uploadNext();
    }

    private void uploadNext() {
        // Ends the batch once the index reaches the count; for example, three paths finish after
        // the third success raises currentIndex from 2 to 3.
        if (currentIndex < imageCount) {
            String imagePath = imagePaths.get(currentIndex);
            if ( (imagePath.contains("http://"))) {
                uploadedUrls.add(imagePath);
                currentIndex++;
                uploadNext();
            } else {
                //其他情况均走七牛上传流程
                uploadHelper.fetchUploadTokenForPath(imagePath, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else {
            // Reached only after every entry succeeded; a failure anywhere stops the chain, and
            // this batch then never reaches the callback.
            callback.onImagesUploaded(imagePaths, uploadedUrls);
        }
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String prefix, Boolean result, String message, Object result_data) {
        // Only the token reply is acted on; replies with other tags reach this method and are
        // ignored.
        if (prefix.equalsIgnoreCase("qinniu_token")) {
            if (!result) {
                // Shows the server message or a fixed text and stops the batch, since uploadNext
                // is not called again.
                showToast(TextUtils.isEmpty(message) ? "获取上传token失败" : message);
            } else {
                // The token reply carries both the token and the path it applies to; the path
                // uploaded is the one from the reply, not imagePaths.get(currentIndex).
                ApiResponse response = (ApiResponse)result_data;
                response.imagePath = StringUtils.encodePath(response.imagePath);
                //本地路径设置为编码后的路径
                uploadToQiniu(response.token, response.imagePath);
            }
        }
    }

    @Override
    public void onFailure(String prefix, int code) {
        // Request failures are only logged; the batch stops here without a toast or a callback.
        Log.e("ImageQinNiuActivity", getString(R.string.server_error) + ", "+ prefix + "  code:" + code);
    }

    private void uploadToQiniu(String token, String local_path) {

        UploadManager mUploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();

        // No key and no options are passed; the value recorded as the image URL comes from the
        // reply's "key" field.
        mUploadManager.put(local_path, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                try {
                    // Success needs a "ret" field equal to "success", ignoring case. A reply
                    // without "ret" or "key" throws JSONException, which shows the same failure
                    // toast, so the batch stops just as it does after any failed upload.
                    if (jsonData != null && jsonData.getString("ret").equalsIgnoreCase("success")) {
                        // The returned key goes into uploadedUrls, then the index advances and the
                        // next entry starts from inside this completion.
                        String imageUrl = jsonData.getString("key");
                        uploadedUrls.add(imageUrl);
                        currentIndex++;
                        uploadNext();
                    } else {
                        // Stops the batch: the index stays put and uploadNext is not called.
                        showToast("图片上传失败,请重试");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("图片上传失败,请重试");
                }

            }
        }, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The helper gets its own TaskController; token requests made through it report back to
        // this activity's onResult.
        uploadHelper = new EntityManager(new TaskController());

        // Restores the crop file name so a crop result delivered to a recreated activity still
        // points at the right file.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("cropped_image")) {
                croppedImagePath = savedInstanceState.getString("cropped_image");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written once a crop file name has been created.
        if (croppedImagePath != null) {
            outState.putString("cropped_image", croppedImagePath);
        }
    }

    /*----------------图片选择以及裁剪----------------*/

    /**
     * Create a file to store the image before cropping it
     */
    protected File createImageFile(String action) {
        // A null or empty prefix falls back to "IMG_"; createCropIntent passes "crop_".
        if (action == null || "".equalsIgnoreCase(action)) {
            action = "IMG_";
        }
        // The name is prefix, current milliseconds and ".jpg", e.g. "crop_" and 123456 give
        // "crop_123456.jpg"; it also becomes croppedImagePath as a side effect.
        croppedImagePath = action + System.currentTimeMillis() + ".jpg";
        File dir = new File(StorageUtil.getStorageDir(this).toString() + "/mypics/");
        if (!dir.exists()) {
            // mkdir creates only the last folder level, and its result is ignored.
            if (dir.mkdir()) {
            }
        }
        File f = new File(dir, croppedImagePath);
        // An old file with the same name is replaced by an empty one; a new name gets no file
        // here, leaving creation to whatever writes to the returned path.
        if (f.exists()) {
            f.delete();
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    protected void showImageSourceDialog() {
        final String[] item_list;

        // The camera entry is offered only on devices with a camera, so the list has one or two
        // items.
        if (DeviceInfo.hasCamera(this)) {
            item_list = new String[]{
                    getString(R.string.photo_album),
                    getString(R.string.camera)
            };
        } else {
            item_list = new String[]{
                    getString(R.string.photo_album)
            };
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pick_image_dialog_item, item_list);

        ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle(getString(R.string.select_device_to_pick_image));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is always the album; any other index can only be the camera entry.
                if (which == 0) {
                    startImageSelect();
                } else {
                    openCamera();
                }
            }
        });

        AlertDialog pickImageDialog = builder.create();
        pickImageDialog.show();
    }

    protected void openCamera() {

        String storageState = Environment.getExternalStorageState();
        // Without mounted external storage the camera is not started and the user gets no message.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File dir = StorageUtil.getStorageDir(this);
            // The photo goes to the fixed name temp.jpg, which handleCameraResult looks for and
            // deleteTempFile removes.
            File file = new File(dir, "temp.jpg");
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(cameraIntent, 301);
        }
    }

    /**
     * 删除拍照时出现的临时文件
     */
    private void deleteTempFile() {
        File dir = StorageUtil.getStorageDir(this);
        File file = new File(dir, "temp.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    protected void startImageSelect() {
        Intent intent = new Intent(this, ImageSelectActivity.class);
        // 4*180 by 3*180 gives 720 by 540, a 4:3 crop box and output size; ImageSelectActivity
        // passes these on to the crop screen.
        intent.putExtra("aspectX", 4 * 180);        // 裁剪框比例
        intent.putExtra("aspectY", 3 * 180);
        intent.putExtra("outputX", 4 * 180);    // 输出图片大小
        intent.putExtra("outputY", 3 * 180);
        // The picker answers with result code REQUEST_ACTION_CROP_IMAGE_CODE_RESULT (303), which
        // onActivityResult checks before looking at the request code.
        startActivityForResult(intent, 300);
    }

    /**
     * 处理图片选取结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("ImageQinNiuActivity", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, intent);
        // Matches on result code, not request code, so a picker reply with 303 is handled whatever
        // request code it carries; the camera's temp file is removed afterwards.
        if (resultCode == ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT) {
            handleCroppedResult(intent);
            deleteTempFile();
        } else {
            switch (requestCode) {
                // Only a photo the camera reports as taken goes on to cropping.
                case 301: //拍照结果
                    if (resultCode == RESULT_OK) {
                        handleCameraResult(intent);
                    }
                    break;
                // The crop reply is handled whatever its result code; a cancelled crop with no
                // intent just returns in handleImageIntent.
                case 302: //裁剪结果
                    deleteTempFile();
                    handleImageIntent(intent);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleImageIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri selectedImageUri = intent.getData();
        String urlString;
        // Resolution order: the intent's data URI, then its action string parsed as a URI, then
        // croppedImagePath inside "mypics", which is where createCropIntent told the crop screen
        // to write.
        if (selectedImageUri == null) {
            urlString = intent.getAction();
            if (urlString != null) {
                selectedImageUri = Uri.parse(urlString);
            } else {
                urlString = StorageUtil.getStorageDir(this).toString() + "/mypics/" + croppedImagePath;
                selectedImageUri = Uri.fromFile(new File(StorageUtil.getStorageDir(this).toString() + "/mypics/", croppedImagePath));
            }
        } else {
            urlString = selectedImageUri.toString();
            Log.d("ImageQinNiuActivity", "image pick " + selectedImageUri);
            // Content URIs become a file path through ImageUtil, file URIs give their path, and
            // other schemes keep the whole URI string.
            if (urlString.startsWith("content://")) {
                urlString = ImageUtil.getFilePath(this, selectedImageUri);
            } else if (urlString.startsWith("file://")) {
                urlString = selectedImageUri.getPath();
            }
        }

        Bitmap bitmap = null;
        if (selectedImageUri != null) {
            try {
                // Decoding goes through the content resolver first; if that throws or returns
                // nothing, the file path is loaded directly.
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
            } catch (IOException e) {
            }

            if (bitmap == null) {
                bitmap = ImageUtil.loadBitmap(urlString);
            }
        }
        // onImageReady is called only when one of the two decodes produced a bitmap; otherwise the
        // pick is dropped with a log line.
        if (bitmap == null) {
            Log.d("ImageQinNiuActivity", "bitmap is null");
        } else {
            Log.d("ImageQinNiuActivity", "urlString " + urlString);
            onImageReady(urlString, bitmap);
        }
    }

    private void handleCroppedResult(Intent intent) {
        // Resolves like handleImageIntent, but intent must be non-null, and the fallback name is
        // the "copped_file_path" extra that ImageSelectActivity adds to both of its 303 replies.
        Uri selectedImageUri = intent.getData();
        String urlString;
        if (selectedImageUri == null) {
            urlString = intent.getAction();
            if (urlString != null) {
                selectedImageUri = Uri.parse(urlString);
            } else {
                urlString = StorageUtil.getStorageDir(this).toString() + "/mypics/" + intent.getExtras().getString("copped_file_path");
                selectedImageUri = Uri.fromFile(new File(StorageUtil.getStorageDir(this).toString() + "/mypics/", intent.getExtras().getString("copped_file_path")));
            }
        } else {
            urlString = selectedImageUri.toString();
            Log.d("ImageQinNiuActivity", "image pick " + selectedImageUri);
            if (urlString.startsWith("content://")) {
                urlString = ImageUtil.getFilePath(this, selectedImageUri);
            } else if (urlString.startsWith("file://")) {
                urlString = selectedImageUri.getPath();
            }
        }

        Bitmap bitmap = null;
        if (selectedImageUri != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
            } catch (IOException e) {
            }

            if (bitmap == null) {
                bitmap = ImageUtil.loadBitmap(urlString);
            }
        }
        if (bitmap == null) {
            Log.d("ImageQinNiuActivity", "bitmap is null");
        } else {
            Log.d("ImageQinNiuActivity", "urlString " + urlString);
            onImageReady(urlString, bitmap);
        }
    }

    /**
     * 图片裁剪之后执行
     */
    protected void onImageReady(String urlString, Bitmap bitmap) {

    }

    /**
     * 如果从相机取图，跳转到裁剪方法
     */
    protected void handleCameraResult(Intent intent) {
        // 通过临时文件得到拍照后的照片
        File files[] = new File(StorageUtil.getStorageDir(this).toString()).listFiles();
        // The intent is not used; the photo is found by scanning the storage folder for temp.jpg,
        // and nothing happens if it is absent.
        for (File file : files) {
            if (file.getName().equals("temp.jpg")) {
                Uri uri = Uri.fromFile(file);
                this.startCrop(uri);
                break;
            }
        }

    }

    /**
     * 开始进入裁剪界面
     */
    protected void startCrop(Uri uri) {
        // Request code 302 makes the reply go to handleImageIntent.
        startActivityForResult(createCropIntent(uri), 302);
    }

    public Intent createCropIntent(Uri uri) {
        // Asks for a 720 by 540 crop written to a new "crop_" file in "mypics"; with return-data
        // false the image comes back through that file, not the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4 * 180);        // 裁剪框比例
        intent.putExtra("aspectY", 3 * 180);
        intent.putExtra("outputX", 4 * 180);    // 输出图片大小
        intent.putExtra("outputY", 3 * 180);
        intent.putExtra("scaleUpIfNeeded", true);
        // createImageFile also sets croppedImagePath, the name handleImageIntent falls back to.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile("crop_")));
        intent.putExtra("return-data", false);
        return intent;
    }

}
