/*
 * Extends the image-picking base to collect several images in a grid. Each image delivered to
 * onImagePicked goes to a ThumbnailTask, which on a background thread scales the picture and saves
 * it as a JPEG thumbnail. On the UI thread it then adds the image to the ImagePickGridAdapter and
 * refreshes the count text. thumbnailTask is non-null while a thumbnail is being made: editImage
 * refuses to run then, and onStop cancels it. Tapping an image opens ImageDeleteEditingActivity,
 * whose result either edits the image through the onImageEdited hook or removes it from the grid.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.wnbase.adapters.ImagePickGridAdapter;
import com.wn.wnbase.util.FileUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.FileOutputStream;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.ImageInfo;

public class BaseImageGridPickingActivity extends BaseImagePickingActivity {
	/**
	 * Raw AsyncTask: doInBackground and onPostExecute cast its Object parameters and result to
	 * ImageInfo[] and Boolean.
	 */
	public class ThumbnailTask extends AsyncTask {

	    protected Boolean generateThumbnail(ImageInfo... images) {
	        ImageInfo image = images[0];
	        // Kept on the task so onThumbnailResult can add the image on success or delete its
	        // file on failure.
	        pickedImage = image;

	        image.imagePath = StringUtils.normalizePath(image.imagePath);
	        Bitmap bitmap = BitmapFactory.decodeFile(image.imagePath);
	        if (bitmap != null) {
	            // The thumbnail is a fifth of the output size, 144 by 108 with the 720 by 540
	            // defaults here.
	            Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, getThumbWidth(),
	                    getThumbHeight(), true);

	            String thumbnailImagePath = ImageUrls.buildThumbnailUrl(image.imagePath, "jpeg", getThumbWidth(), getThumbHeight());
	            Log.d("BaseImageGridPickingFragment", "thumbnailImagePath " + thumbnailImagePath);

	            FileOutputStream fileOutputStream;
	            try {
	                fileOutputStream = new FileOutputStream(thumbnailImagePath);
	                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
	                fileOutputStream.flush();
	                fileOutputStream.close();
	                image.thumbImagePath = thumbnailImagePath;
	                return true;
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        // Reached when the file cannot be decoded or when writing the thumbnail throws.
	        return false;
	    }

	    @Override
	    protected Object doInBackground(Object... images) {
	        // The cast holds because onImagePicked passes an ImageInfo[] to execute, and that
	        // array arrives as the varargs array itself.
	        return generateThumbnail((ImageInfo[]) images);
	    }

	    @Override
	    protected void onPostExecute(Object ok) {
	        onThumbnailResult((Boolean) ok);
	    }

	    protected void onThumbnailResult(Boolean ok) {
	        super.onPostExecute(ok);
	        if (stateView != null) {
	            stateView.setState(StateView.ViewState.STATE_NULL);
	        }

	        // On failure the picked source file is deleted. thumbnailTask is cleared on both
	        // branches, so editing and further picks are allowed again.
	        if (!ok) {
	            showToast(getString(R.string.save_picked_image_failure));
	            FileUtil.deleteFile(pickedImage.imagePath);
	            thumbnailTask = null;
	        } else {
	            addPickedImage(pickedImage);
	            thumbnailTask = null;
	        }
	    }

        ImageInfo pickedImage;
    }

    /**
     * Used here only for the remaining-count figure in the count text.
     */
    protected int getMaxCount() {
        return 15;
    }

    protected GridView imageGrid;

    protected ImagePickGridAdapter imageAdapter;

    protected TextView countText;

    /**
     * Both this and deleteEnabled must be true for editImage to pass allowEdit as true.
     */
    protected boolean editEnabled = true;

    protected boolean deleteEnabled = true;

    @Override
    protected int getOutputWidth() {
        return 720;
    }

    @Override
    protected int getOutputHeight() {
        return 540;
    }

    /**
     * Non-null while a thumbnail is being generated, which editImage uses as a busy flag.
     */
    private AsyncTask thumbnailTask;

    protected int getThumbWidth(){
        return getOutputWidth() / 5;
    }

    protected int getThumbHeight(){
        return getOutputHeight() / 5;
    }

    @Override
    protected void onImagePicked(Bitmap bitmap, String filePath) {
        super.onImagePicked(bitmap, filePath);
        ImageInfo pickedImage = new ImageInfo(filePath);
        pickedImage.imagePath = filePath;

        if (stateView != null) {
            // Marking the StateView as loading also makes showPickDialog in the base class refuse
            // a new pick until the thumbnail finishes.
            stateView.setState(StateView.ViewState.STATE_LOADING);
        }

        thumbnailTask = new ThumbnailTask();
        thumbnailTask.execute(new ImageInfo[]{pickedImage});
    }

    protected void addPickedImage(ImageInfo pickedImage){
        imageAdapter.addImage(pickedImage);
        updateCountText();
    }

    protected void removeImage(int index) {
        imageAdapter.removeImage(index);
        updateCountText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //user has edited or deleted an image
        if (requestCode == REQUEST_CODE_EDIT_IMAGE && resultCode == RESULT_OK) {
            // A missing ImageAction counts as 1, an edit; 0 means delete, and any other value is
            // ignored.
            int action = data.getIntExtra("ImageAction", 1);

            //picture edited
            if (action == 1) {
                int index = data.getIntExtra("ImageIndex", 0);
                String imageDescription = data.getStringExtra("imageDescription");
                String price = data.getStringExtra("price");
                // An empty description skips onImageEdited, so a changed price alone is not passed
                // on.
                if (!StringUtils.isEmpty(imageDescription)) {
                    onImageEdited(imageDescription,price, index);
                }
            } else if (action == 0) {
                int index = data.getIntExtra("ImageIndex", 0);
                removeImage(index);
            }
        }
    }

    /**
     * No-op hook that subclasses override to store the edited description and price for the image
     * at index.
     */
    protected void onImageEdited(String imageDescription, String price, int index) {
    }

    void editImage(int index) {
        // Blocks editing while a thumbnail is still being made, since the grid is about to change.
        if (thumbnailTask != null) {
            return;
        }

        ImageInfo image = imageAdapter.getImage(index);
        Intent intent = new Intent(BaseImageGridPickingActivity.this, ImageDeleteEditingActivity.class);

        // The local file path is sent when present; otherwise the image's originalImageURL is
        // sent.
        if (!StringUtils.isEmpty(image.imagePath)) {
            intent.putExtra("BitmapImage",
                    image.imagePath);
        } else {
            intent.putExtra("BitmapImage",
                    image.originalImageURL);
        }
        intent.putExtra("ImageIndex", index);
        intent.putExtra("allowEdit", editEnabled
                    && deleteEnabled);
        prepareEditIntent(intent);
        startActivityForResult(intent, REQUEST_CODE_EDIT_IMAGE);
    }

    protected void prepareEditIntent(Intent intent) {

    }

    protected void updateCountText() {
        // With 4 images and a maximum of 15, the format gets 4 and 11.
        countText.setText(getString(R.string.image_count_text_format, imageAdapter.getImageCount(),
                getMaxCount() - imageAdapter.getImageCount()));
    }

    @Override
    protected int getAspectX() {
        // 4:3 matches the 720 by 540 output size used by this class.
        return 4;
    }

    @Override
    protected int getAspectY() {
        return 3;
    }

    protected void openPicker() {
        showPickDialog();
    }

    private static final int REQUEST_CODE_EDIT_IMAGE = 100;

    @Override
    public void onStop() {
        super.onStop();
        // After cancel the task's onPostExecute is not called, so the task is dropped here, and
        // the StateView is reset so picking is not blocked.
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
        }
        if(stateView != null) {
            stateView.setState(StateView.ViewState.STATE_NULL);
        }
        thumbnailTask = null;
    }
}
