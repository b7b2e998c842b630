/*
 * Gallery screen that lists device images by folder and returns one cropped image. scanImages
 * queries MediaStore for JPEG and PNG rows on a worker thread, records each parent folder once
 * with its image count and picks the fullest as currentDir, then messages scanHandler, which on
 * the main thread dismisses the loading dialog, fills the grid and builds the folder popup. A tap
 * on a grid cell calls cropImage, which starts the system crop screen with the size extras
 * received in onCreate. A successful crop finishes with result code 303 and the crop file name in
 * "copped_file_path"; a failed one deletes the files.
 */
package com.wn.wnbase.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.adapters.ImagePathAdapter;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import merchant.model.ImageFolder;
import com.wn.merchant.R;
import merchant.widget.ImageDirPopupWindow;

public class ImageSelectActivity extends BaseActivity implements ImageDirPopupWindow.OnImageDirSelectedListener {

    /** Takes only file names with an image extension. */
    private static final FilenameFilter IMAGE_FILES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // The suffix check is case sensitive, so "a.jpg" and "a.JPG" pass but "a.Jpg" does
            // not.
            return filename.endsWith(".jpg")
                    || filename.endsWith(".png")
                    || filename.endsWith(".jpeg")
                    || filename.endsWith(".JPG")
                    || filename.endsWith(".PNG")
                    || filename.endsWith(".JPEG");
        }
    };

    private GridView gridView;
    private ImagePathAdapter imageAdapter;
    /**
     * chooseDirText shows the chosen folder name; totalCountText shows the total over all folders
     * after scanning, or one folder's count after a pick.
     */
    private TextView chooseDirText, totalCountText;
    private RelativeLayout bottomBar;

    private ProgressDialog loadingDialog;
    private int screenHeight;

    //文件夹过滤列表,方便去掉相同的父文件夹
    private HashSet<String> scannedDirs = new HashSet<>();
    /**
     * One entry per folder whose disk listing succeeded; the popup shows these.
     */
    private List<ImageFolder> dirs = new ArrayList<>();

    //当前文件夹的下的文件名
    private List<String> imageNames;
    /**
     * The folder shown in the grid; still null after scanning if no image was found.
     */
    private File currentDir;
    /**
     * Highest per-folder count seen during the scan; used only to choose currentDir.
     */
    private int maxImageCount;
    /**
     * Sum of per-folder counts from disk listings, not the number of MediaStore rows.
     */
    int totalImageCount = 0;
    private ImageDirPopupWindow dirPopup;

    /**
     * Taken from the caller's extras, 0 when missing, and passed unchanged to the crop screen.
     */
    private int aspectX, aspectY, outputX, outputY;

    /**
     * Built with the no-argument Handler constructor while the activity is created on the main
     * thread, so handleMessage runs there; the message code is not checked.
     */
    private Handler scanHandler = new android.os.Handler() {

        @Override
        public void handleMessage(Message message) {
            // loadingDialog is assigned before the worker starts, so it exists when this runs.
            loadingDialog.dismiss();
            showCurrentDirImages();
            showDirPopup();
        }
    };

    public CropState getCropState() {
        // The cast holds because createPersistence supplies a CropState.
        return (CropState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new CropState();
    }

    /**
     * 为GridView绑定数据
     */
    private void showCurrentDirImages() {
        // Happens when the scan found no image; with unmounted storage scanImages returns before
        // any message is sent, so this is not reached.
        if (currentDir == null) {
            showToast(getString(R.string.scanning_nothing));
            return;
        }
        // This first listing takes only file names with an image extension, as onImageDirSelected
        // does.
        imageNames = Arrays.asList(currentDir.list(IMAGE_FILES));
        // The adapter gets bare file names plus the folder path to join them with.
        imageAdapter = new ImagePathAdapter(getApplicationContext(), imageNames, R.layout.image_grid_item, currentDir.getAbsolutePath());
        gridView.setAdapter(imageAdapter);

        // Shows the count across every scanned folder, while onImageDirSelected shows only the
        // chosen folder's count.
        totalCountText.setText(totalImageCount + getString(R.string.picture_count));

        //设置图片点击事件,裁剪图片
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                Log.d("ImageSelectActivity", "on item clicked path = " + currentDir.getAbsolutePath() + "/" + imageNames.get(i));
                // Position i indexes imageNames, the same list the adapter shows, so the path
                // matches the tapped cell.
                String imagePath = currentDir.getAbsolutePath() + "/" + imageNames.get(i);

                cropImage(imagePath);
            }
        });

    }

    private void showDirPopup() {

        // The popup is full width and 70% of screen height, e.g. a 1920-pixel screen gives 1344.
        String picCountText = getString(R.string.picture_count);
        //绑定数据生成popup
        dirPopup = new ImageDirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (screenHeight * 0.7), dirs, LayoutInflater.from(
                getApplicationContext()).inflate(R.layout.image_list_dir, null), picCountText);

        dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the 0.3 dimming applied when the bottom bar opens the popup.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        // Folder choices come back to onImageDirSelected.
        dirPopup.setOnImageDirSelectedListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_select);
        setupActionBar();

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Read before the scan so showDirPopup can size the popup.
        screenHeight = outMetrics.heightPixels;

        // ImageQinNiuActivity.startImageSelect sends 720 and 540.
        aspectX = getIntent().getIntExtra("aspectX", 0);
        aspectY = getIntent().getIntExtra("aspectY", 0);
        outputX = getIntent().getIntExtra("outputX", 0);
        outputY = getIntent().getIntExtra("outputY", 0);

        // Views must be bound before scanImages, since the scan's message handler writes to the
        // grid and count text.
        bindViews();
        scanImages();
        setupBottomBar();
    }

    /**
     * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中
     * 完成图片的扫描，最终获得图片最多的那个文件夹
     */
    private void scanImages() {

        // Without mounted storage the user gets a toast, no dialog and no scan, so the grid stays
        // empty and the bottom bar does nothing.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, getString(R.string.no_external_storage), Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog = ProgressDialog.show(this, null, getString(R.string.picture_loading));

        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver cr = ImageSelectActivity.this.getContentResolver();
                String selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?";
                // Rows are JPEG or PNG by MIME type, ordered by modification time.
                Cursor cursor = cr.query(imageUri, null, selection, new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);

                if (cursor != null) {
                    Log.d("ImageSelectActivity", "" + cursor.getCount());
                    String firstImage = null;
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        Log.d("ImageSelectActivity", path);
                        if (firstImage == null)
                            firstImage = path;
                        File parentFile = new File(path).getParentFile();
                        if (parentFile == null)
                            continue;
                        String dirPath = parentFile.getAbsolutePath();
                        ImageFolder imageDir = null;
                        // Each folder is handled once, on its first row in query order; that row's
                        // image becomes the folder's first image path.
                        if (ImageSelectActivity.this.scannedDirs.contains(dirPath)) {
                            continue;
                        } else {
                            //将本路径加入过滤列表
                            ImageSelectActivity.this.scannedDirs.add(dirPath);
                            imageDir = new ImageFolder();
                            imageDir.setDir(dirPath);
                            imageDir.setFirstImagePath(path);
                        }
                        // The folder is counted from a disk listing with IMAGE_FILES, so files
                        // MediaStore has no row for still count. A folder whose listing fails is
                        // skipped but stays in scannedDirs.
                        String[] picFiles = parentFile.list(IMAGE_FILES);
                        if (picFiles == null)
                            continue;
                        int picSize = picFiles.length;
                        totalImageCount += picSize;

                        imageDir.setCount(picSize);

                        ImageSelectActivity.this.dirs.add(imageDir);

                        // The strict comparison keeps the earlier folder on a tie; folders with 5,
                        // 12 and 12 images give currentDir the first 12-image folder,
                        // maxImageCount 12 and totalImageCount 29.
                        if (picSize > ImageSelectActivity.this.maxImageCount) {
                            ImageSelectActivity.this.maxImageCount = picSize;
                            ImageSelectActivity.this.currentDir = parentFile;
                        }
                    }
                    cursor.close();
                    ImageSelectActivity.this.scannedDirs = null;
                }
                // Sent even when the query returned no cursor, so the dialog is always dismissed
                // and showCurrentDirImages can report the empty scan.
                ImageSelectActivity.this.scanHandler
                        .sendEmptyMessage(0x110);
            }
        }).start();

    }

    private void bindViews() {
        this.gridView = (GridView) findViewById(R.id.id_gridView);
        this.chooseDirText = (TextView) findViewById(R.id.id_choose_dir);
        this.totalCountText = (TextView) findViewById(R.id.id_total_count);
        this.bottomBar = (RelativeLayout) findViewById(R.id.id_bottom_ly);
    }

    /**
     * 设置底部文件导航的点击事件，包括显示底部文件导航PopupWindow
     */
    private void setupBottomBar() {
        this.bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup exists only after the scan has finished; taps before then are ignored.
                if (ImageSelectActivity.this.dirPopup == null)
                    return;
                ImageSelectActivity.this.dirPopup
                        .setAnimationStyle(R.style.anim_popup_dir);
                ImageSelectActivity.this.dirPopup
                        .showAsDropDown(ImageSelectActivity.this.bottomBar, 0, 0);

                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Dims the activity while the popup is open; the popup's dismiss listener sets it
                // back to 1.0.
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public void onImageDirSelected(ImageFolder imageDir) {
        // Relists the chosen folder from disk with the same filter instead of reusing scan data,
        // so the grid reflects the files present now.
        this.currentDir = new File(imageDir.getDir());
        imageNames = Arrays.asList(currentDir.list(IMAGE_FILES));
        imageAdapter = new ImagePathAdapter(getApplicationContext(),
                imageNames, R.layout.image_grid_item, currentDir.getAbsolutePath());
        gridView.setAdapter(imageAdapter);
        totalCountText.setText(imageDir.getCount() + getString(R.string.picture_count));
        // Any "/" characters are removed from the folder name before display.
        chooseDirText.setText(imageDir.getName().replace("/", ""));
        // Dismissing here also restores the window alpha through the listener set in showDirPopup.
        dirPopup.dismiss();
        //设置图片点击事件,裁剪图片
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                Log.d("ImageSelectActivity", "on item clicked path = " + currentDir.getAbsolutePath() + "/" + imageNames.get(i));
                String imagePath = currentDir.getAbsolutePath() + "/" + imageNames.get(i);

                cropImage(imagePath);
            }
        });
    }

    /**
     * 302 is this activity's request code for the crop screen; 303 is the result code it sends
     * back, which ImageQinNiuActivity tests directly.
     */
    public static final int REQUEST_ACTION_CROP_IMAGE_CODE = 302;
    public static final int REQUEST_ACTION_CROP_IMAGE_CODE_RESULT = 303;

    public void cropImage(String imagePath) {
        File imageFile = new File(imagePath);
        Uri filePath = Uri.fromFile(imageFile);
        startCrop(filePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("ImageSelectActivity", "onActivityResult " + resultCode + " " + REQUEST_ACTION_CROP_IMAGE_CODE);
        // Only a successful crop reply sets a result and finishes; any other reply with RESULT_OK
        // falls through.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ACTION_CROP_IMAGE_CODE) {
                Log.d("ImageSelectActivity", "requestCode == REQUEST_ACTION_CROP_IMAGE_CODE");
                // The crop screen may reply without an intent; the output URI is then rebuilt from
                // the name in CropState when cropOutputUri is null, as it is in a fresh instance
                // after recreation.
                if (intent == null) {
                    if (cropOutputUri == null && getCropState().mCroppedFilePath != null) {
                        cropOutputUri = Uri.fromFile(getCropOutputFile());
                    }
                    if (cropOutputUri != null) {
                        // Empty action with the output URI as data, so the receiver finds the
                        // image through getData.
                        Intent result = new Intent("", cropOutputUri);
                        result.putExtra("copped_file_path", getCropState().mCroppedFilePath);
                        setResult(REQUEST_ACTION_CROP_IMAGE_CODE_RESULT, result);
                        finish();
                    }
                } else {
                    // The crop screen's own intent is passed back with the file name added.
                    intent.putExtra("copped_file_path", getCropState().mCroppedFilePath);
                    setResult(REQUEST_ACTION_CROP_IMAGE_CODE_RESULT, intent);
                    finish();
                }
            }
        } else if (requestCode == REQUEST_ACTION_CROP_IMAGE_CODE) {
            //失败了,删除临时文件
            deleteTempFile();
            // On cancel or error both temp.jpg and the crop output file are removed, so no partial
            // crop stays in "mypics".
            if (getCropState().mCroppedFilePath != null) {
                File cropFile = getCropOutputFile();
                if (cropFile.exists()) {
                    cropFile.delete();
                }
            }
        }
    }

    //调用系统的图片裁剪功能，记录裁剪得到的文件路径，并生成Uri传递给裁剪Activity
    private Uri cropOutputUri;

    protected void startCrop(Uri uri) {
        startActivityForResult(createCropIntent(uri), REQUEST_ACTION_CROP_IMAGE_CODE);
    }

    public Intent createCropIntent(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);        // 裁剪框比例
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);    // 输出图片大小
        intent.putExtra("outputY", outputY);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        // createCropFile stores the new file name in CropState before this URI is built.
        cropOutputUri = Uri.fromFile(createCropFile("crop_"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        return intent;
    }

    private File createCropFile(String action) {
        // A null or empty prefix falls back to "IMG_".
        if (action == null || "".equalsIgnoreCase(action)) {
            action = "IMG_";
        }
        // Only the name, e.g. "crop_123456.jpg", is kept; full paths are rebuilt from the "mypics"
        // folder when needed.
        getCropState().mCroppedFilePath = action + System.currentTimeMillis() + ".jpg";
        File dir = new File(StorageUtil.getStorageDir(this).toString() + "/mypics/");
        if (!dir.exists()) {
            if (dir.mkdir()) {
            }
        }
        File f = new File(dir, getCropState().mCroppedFilePath);
        // An existing file with that name is replaced by an empty one; otherwise no file is
        // created here.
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

    /**
     * Holds only the crop file name, relative to the "mypics" folder in the storage dir.
     */
    protected static class CropState extends PersistenceState {
        private String mCroppedFilePath;
    }

    /**
     * 删除拍照时出现的临时文件
     */
    private void deleteTempFile() {
        // Targets temp.jpg in the storage dir root, the same file ImageQinNiuActivity.openCamera
        // has the camera write.
        File dir = StorageUtil.getStorageDir(this);
        File file = new File(dir, "temp.jpg");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Callers check that the stored name is non-null before calling.
     */
    private File getCropOutputFile() {
        return new File(StorageUtil.getStorageDir(this).toString() + "/mypics/", getCropState().mCroppedFilePath);
    }
}
