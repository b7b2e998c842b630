/*
 * Shows picked images in a grid with an add tile and room for getMaxImages() images, 15 by
 * default, and keeps a count label in step with the adapter. Each bitmap reported by the parent's
 * picking flow becomes an ImageInfo whose file ThumbnailTask decodes again off the main thread,
 * scales to 144 by 108 and writes as a JPEG; only then is the image added to the grid. While that
 * task is held in thumbnailTask, taps on images are ignored, and onStop cancels it and clears the
 * field. Tapping an image opens a slideshow in test mode or a detail editor whose reply, request
 * code 100, edits or removes that image.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.wnbase.activities.ImageDetailEditingActivity;
import com.wn.wnbase.activities.SlideShowActivity;
import com.wn.wnbase.adapters.ImagePickGridAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.FileUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;

import merchant.common.ImageUrls;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.ImageInfo;

/**
 * Base class for picking and gridding multiple images.
 * See {@link com.wn.wnbase.fragments.BasePhotoPickingFragment for details}
 */
public class BaseImageGridPickingFragment extends BasePhotoPickingFragment {

    /**
     * images grid view
     */
    protected GridView gridView;

    /**
     * textview displays currently number of images and remainder
     */
    protected TextView countText;

    /**
     * adapter used to display image grid view
     */
    protected ImagePickGridAdapter adapter;

    /**
     * Running thumbnail job; non-null means a picked image is still being processed, which blocks
     * onImageClicked until the job finishes or onStop clears it.
     */
    private AsyncTask thumbnailTask;

    /**
     * Read once by setupGrid when building the adapter and again when opening the detail screen,
     * so a subclass must set it before setupGrid for the grid to match.
     */
    protected boolean allowEdit = true;

    /**
     * gridView and countText must already be assigned, since both are used here; the adapter takes
     * the given list along with the current getMaxImages and allowEdit values.
     */
    protected void setupGrid(View rootView, ArrayList<ImageInfo> images) {
        adapter = new ImagePickGridAdapter(activity, images, this.getMaxImages(), allowEdit);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // View type 1 is the add tile, which opens the picker dialog; any other type is an
                // image at that position.
                if (adapter.getItemViewType(position) == 1) {
                    onAddClicked();
                } else {
                    onImageClicked(position);
                }
            }
        });

        updateCountText();
    }

    protected int getMaxImages() {
        return 15;
    }

    @Override
    protected int getOutputX() {
        return 720;
    }

    @Override
    protected int getOutputY() {
        return 540;
    }

    /**
     * A fifth of the output size; with the defaults here that is 720 / 5 = 144 wide and 540 / 5 =
     * 108 high.
     */
    protected int getThumbnailWidth() {
        return this.getOutputX() / 5;
    }

    protected int getThumbnailHeight() {
        return this.getOutputY() / 5;
    }

    /**
     * 4:3 matches the 720 by 540 output, so the crop shape and the output size agree.
     */
    @Override
    protected int getAspectX() {
        return 4;
    }

    @Override
    protected int getAspectY() {
        return 3;
    }

    /**
     * Generate thumbnail when full bitmap is ready.
     */
    @Override
    protected void onBitmapReady(Bitmap bitmap, String imagePath) {
        // The bitmap is not kept, only its path, which the thumbnail task decodes again. Setting
        // the loading state here also makes showPickerDialog refuse new picks until the task
        // resets it.
        super.onBitmapReady(bitmap, imagePath);
        Log.d("BaseImageGridPickingFragment", "didGetBitmapImage " + imagePath);
        ImageInfo image = new ImageInfo(imagePath);
        image.imagePath = imagePath;
        if (loadingState != null) {
            loadingState.setState(StateView.ViewState.STATE_LOADING);
        }
        // Stored before execute so that a tap or onStop during the run sees the pending job.
        ThumbnailTask task = new ThumbnailTask();
        thumbnailTask = task;
        task.execute(new ImageInfo[]{image});
    }

    /**
     * Adds the image and refreshes the count; onThumbnailCreated calls it only after the thumbnail
     * file has been written.
     */
    protected void onImageAdded(ImageInfo image) {
        adapter.addImage(image);
        this.updateCountText();
    }

    protected void onImageRemoved(int imageIndex) {
        adapter.removeImage(imageIndex);
        this.updateCountText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BaseImageGridPickingFragment", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // The detail screen replies with request code 100; a missing ImageAction counts as an edit
        // and a missing ImageIndex means the first image.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // 1: image edited, 0: image removed
            int action = data.getIntExtra("ImageAction", 1);
            if (action == 1) {
                final int imageIndex = data.getIntExtra("ImageIndex", 0);
                String imageDescription = data.getStringExtra("imageDescription");
                String imagePrice = data.getStringExtra("price");

                // Don't need to changed control when image description is blank
                if (!StringUtils.isBlank(imageDescription)) {
                    this.onImageEdited(imageDescription, imagePrice, imageIndex);
                }
            } else if (action == 0) {
                onImageRemoved(data.getIntExtra("ImageIndex", 0));
            }
        }
    }

    private ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();

        ArrayList<ImageInfo> images = adapter.getImages();
        int count = images.size();
        for (int i = 0; i < count; i++) {
            if (!TextUtils.isEmpty(images.get(i).imagePath)) {
                String temp = images.get(i).imagePath;
                if (!temp.startsWith("file://")) {
                    temp = "file://" + temp;
                }
                // add(i, …) appends here, because the list holds exactly i entries at this point.
                paths.add(i, temp);
            } else {
                paths.add(i, images.get(i).originalImageURL);
            }
        }
        return paths;
    }

    /**
     * Descriptions in the same order as getImagePaths, so the slideshow can pair them by index;
     * entries may be null.
     */
    private ArrayList<String> getImageDescriptions() {
        ArrayList<ImageInfo> images = adapter.getImages();
        ArrayList<String> descs = new ArrayList<String>();

        int count = images.size();

        for (int i = 0; i < count; i++) {
            descs.add(i, images.get(i).imageDescription);
        }
        return descs;
    }

    private void showSlideShow(int position) {
        Intent intent = new Intent(getActivity(), SlideShowActivity.class);
        intent.putExtra("images", getImagePaths());
        intent.putExtra("currentPosition", position);
        intent.putExtra("title", getResources().getString(R.string.shop_pictures));
        intent.putExtra("imagesDesc", getImageDescriptions());
        startActivity(intent);
    }

    /**
     * Taps are ignored while a thumbnail is being made. In test mode the slideshow opens at the
     * tapped position; otherwise the detail screen gets the local path, or the original URL when
     * the path is blank, plus the index it must send back.
     */
    void onImageClicked(final int position) {
        if (thumbnailTask == null) {
            if (WNBaseApplication.getInstance().isTestMode()) {
                showSlideShow(position);
            } else {
                ImageInfo image = adapter.getImage(position);
                Intent intent = new Intent(getActivity(), ImageDetailEditingActivity.class);
                if (!StringUtils.isBlank(image.imagePath)) {
                    intent.putExtra("ImagePath", image.imagePath);
                } else {
                    intent.putExtra("ImagePath", image.originalImageURL);
                }

                intent.putExtra("ImageIndex", position);
                intent.putExtra("allowEdit", allowEdit);

                intent.putExtra("imageDescription", image.imageDescription);
                prepareDetailIntent(intent);
                // Started from the host activity with request code 100, the code onActivityResult
                // checks for.
                this.getActivity().startActivityForResult(intent, 100);
            }
        }
    }

    /**
     * Hook for subclasses to add extras before the detail screen starts.
     */
    protected void prepareDetailIntent(Intent intent) {
    }

    /**
     * Fills image_count_text_format with the image count and the room left, e.g. 3 images under
     * the default maximum of 15 give 3 and 12.
     */
    protected void updateCountText() {
        this.countText.setText(getString(
                R.string.image_count_text_format,
                this.adapter.getImageCount(),
                this.getMaxImages() - this.adapter.getImageCount()));
    }

    protected void onAddClicked() {
        this.showPickerDialog();
    }

    protected void onImageEdited(String imageDescription, String imagePrice, int imageIndex) {
    }

    /**
     * Moves the selected image to the front and tells subclasses; position 0 is already first, so
     * 0 or any negative value does nothing.
     */
    protected void commitSelection() {
        int selected = this.adapter.getSelectedPosition();
        if (selected > 0) {
            this.adapter.moveSelectedToFront();
            this.onSelectionCommitted(selected);
        }
    }

    protected void onSelectionCommitted(int selected) {

    }

    /**
     * Cancels a running thumbnail job with interruption, resets the loading view and clears the
     * field so taps work again when the fragment returns.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
        }
        if (loadingState != null) {
            loadingState.setState(StateView.ViewState.STATE_NULL);
        }
        thumbnailTask = null;
    }

    /**
     * Raw AsyncTask: the input is an ImageInfo array whose first element is used, the result is a
     * Boolean, and both callbacks hand off to the methods below.
     */
    public class ThumbnailTask extends AsyncTask {

        /**
         * The image being processed, kept so the main-thread callback can add it to the grid or
         * delete its file.
         */
        ImageInfo pendingImage;

        @Override
        protected Object doInBackground(Object... params) {
            return this.createThumbnail((ImageInfo[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onThumbnailCreated((Boolean) result);
        }

        /**
         * Runs on a background thread, or on the main thread when EntityImageGalleryFragment opens.
         * It scales to the thumbnail size regardless of the source's shape and writes a JPEG at
         * quality 100. It returns false if decoding fails or writing throws.
         */
        protected Boolean createThumbnail(ImageInfo... params) {
            ImageInfo image = params[0];
            this.pendingImage = image;

            // The normalized path is stored back on the image, so later slideshow and detail
            // intents use it as well.
            image.imagePath = StringUtils.normalizePath(image.imagePath);

            Bitmap imageBitmap = BitmapFactory.decodeFile(image.imagePath);

            if (imageBitmap != null) {
                Bitmap thumbImage = Bitmap.createScaledBitmap(
                        imageBitmap,
                        BaseImageGridPickingFragment.this.getThumbnailWidth(),
                        BaseImageGridPickingFragment.this.getThumbnailHeight(),
                        true);

                // The thumbnail file name is derived from the source path, the jpeg format and the
                // thumbnail width and height.
                String thumbnailImagePath = ImageUrls.buildThumbnailUrl(
                        image.imagePath,
                        "jpeg",
                        BaseImageGridPickingFragment.this.getThumbnailWidth(),
                        BaseImageGridPickingFragment.this.getThumbnailHeight());

                Log.d("BaseImageGridPickingFragment", "thumbnailImagePath " + thumbnailImagePath);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(thumbnailImagePath);
                    thumbImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.flush();
                    out.close();

                    // thumbImagePath is set only after the write and flush succeed, so a failed
                    // write leaves it unset.
                    image.thumbImagePath = thumbnailImagePath;

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream when an exception skipped the close above; any error from
                    // closing is ignored.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Runs on the main thread. If the fragment is no longer added it returns before touching
         * the UI, leaving thumbnailTask for onStop to clear.
         */
        protected void onThumbnailCreated(Boolean result) {
            super.onPostExecute(result);

            if (!BaseImageGridPickingFragment.this.isAttached()) {
                return;
            }
            if (loadingState != null) {
                loadingState.setState(StateView.ViewState.STATE_NULL);
            }

            // On failure the picked image file itself is deleted and no grid entry is made; on
            // either path thumbnailTask is cleared so taps work again.
            if (!result) {
                BaseImageGridPickingFragment.this.showToast(
                        getString(R.string.save_picked_image_failure));

                // failure on making thumbnail
                FileUtil.deleteFile(pendingImage.imagePath);
                thumbnailTask = null;
            } else {
                onImageAdded(pendingImage);
                thumbnailTask = null;
            }
        }
    }
}
