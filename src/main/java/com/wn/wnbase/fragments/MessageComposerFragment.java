/*
 * Builds a moment post from text, emoji and picked images, uploads the images one at a time, then
 * submits the post. ComposerState holds the image list; the code keeps its last entry as a
 * NOT_PICKED placeholder tile that opens the image source dialog, and onImageReady fills the item
 * saved by setCurrentImageItem and appends a fresh placeholder. Sending calls uploadNextImage,
 * which asks MomentsManager for an upload token; onResult hands the token to uploadToQiniu, and
 * each finished upload marks its item UPLOADED and calls uploadNextImage again until none are
 * pending, after which sendPost pushes the thread. The emoji panel is a ViewPager with a blank
 * page at each end, so pager positions run one ahead of emoji adapter indexes.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.adapters.FaceAdapter;
import com.wn.wnbase.adapters.ViewPagerAdapter;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.MomentsManager;
import com.wn.wnbase.util.FileUtil;
import com.wn.wnbase.util.ScreenUtil;
import com.wn.wnbase.util.StringUtils;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.chat.ValueHolder;
import merchant.common.EmojiManager;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.image.ImageItem;
import merchant.image.ImageItem.ImageItemStatus;
import merchant.moments.MomentThreadsResponse;
import com.wn.merchant.R;
import merchant.session.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item click listener for every emoji grid and as the callback for the token and
 * post requests sent through postManager.
 */
public class MessageComposerFragment extends ImageFragment implements AdapterView.OnItemClickListener, HttpDataManager.HttpCallback {
    private static final String TAG = "MessageComposerFragment";

    private EditText contentInput;
    private HListView imageList;
    private MessageImageAdapter imageAdapter;
    private TextView deleteButton;
    private Button emojiButton;
    private View faceChooser;
    /**
     * Sends both the upload token requests and the final post, always with this fragment as a
     * weakly referenced callback.
     */
    MomentsManager postManager;
    private List<FaceAdapter> emojiAdapters;
    /**
     * Holds one list of emoji per panel page, taken from EmojiManager; each list backs one
     * FaceAdapter and one GridView.
     */
    private List<List<ValueHolder>> emojiGroups;
    private ViewPager viewPager;
    private LinearLayout indicatorContainer;
    /**
     * Holds a blank page, then one GridView per emoji group, then another blank page; indicators
     * has one entry per page.
     */
    private ArrayList<View> pageViews;
    private ArrayList<ImageView> indicators;
    /**
     * Holds the index into emojiAdapters of the visible emoji page, which is the pager position
     * minus one.
     */
    private int currentPage = 0;
    private OnEmojiSelectedListener emojiSelectedListener;
    /**
     * Holds the "moment_id" argument, passed to MomentThreadsResponse.newPost when the post is
     * built.
     */
    private String momentId;
    /**
     * Holds the position in mImageItems of the image being uploaded; it is reset to -1 before
     * sending so the first search starts at index 0.
     */
    private int uploadIndex;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            momentId = getArguments().getString("moment_id");
        }

        // Only a fresh creation resets the image list and adds the placeholder; with saved state
        // the list already held in ComposerState is reused.
        if (savedInstanceState == null) {
            this.getComposerState().mImageItems = new ArrayList<ImageItem>();
            this.addPickerItem();
        }

        emojiGroups = EmojiManager.getInstance().emojiPages;
        imageAdapter = new MessageImageAdapter();
        postManager = new MomentsManager(getLifecycleHelper());

        imageLoader = ImageLoader.getInstance();
        // ImageViewHolder uses these options for UPLOADED images, so an empty or failing URL shows
        // the add-picture icon.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_btn_addpic_small)
                .showImageOnFail(R.drawable.ic_btn_addpic_small)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
    }

    /**
     * Holds the composer state reached through getPersistentState: the image list, the
     * delete-selection mode flag, and the placeholder item that the next picked image will fill.
     */
    private static class ComposerState extends PersistentState {
        private ArrayList<ImageItem> mImageItems;
        private boolean mIsDelete;
        private ImageItem mCurrentImageItem;
    }

    /**
     * The cast depends on createPersistentState below returning a ComposerState.
     */
    public ComposerState getComposerState() {
        return (ComposerState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new ComposerState();
    }

    /**
     * The new item has no fileUri, so it renders as the add-picture tile and is the only kind of
     * tile that gets the picker click listener.
     */
    private void addPickerItem() {
        ImageItem item = new ImageItem();
        item.imageItemStatus = ImageItemStatus.NOT_PICKED;
        getComposerState().mImageItems.add(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_message_composer_layout, container, false);
        contentInput = (EditText) root.findViewById(R.id.threadContent);
        imageList = (HListView) root.findViewById(R.id.shopImageHorizontalList);
        imageList.setDividerWidth(10);
        imageList.setAdapter(imageAdapter);
        faceChooser = root.findViewById(R.id.ll_facechoose);

        RelativeLayout composerRoot = (RelativeLayout) root.findViewById(R.id.moment_composer_container);
        // Shows the loading state while images upload and the post is sent; every failure path and
        // onResult set it back to STATE_NULL.
        stateView = new StateView(activity, composerRoot);

        emojiButton = (Button) root.findViewById(R.id.btn_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFaceChooser();
            }
        });

        this.deleteButton = (TextView) root.findViewById(R.id.delete_button);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });

        // Returning false leaves the touch to the EditText, so cursor placement and focus still
        // work after the keyboard is shown.
        contentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard();
                return false;
            }
        });
        contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) return;
                showKeyboard();
            }
        });

        // bindViews must run first because initIndicators uses indicatorContainer and
        // initViewPager uses viewPager; initFacePages must run before initIndicators, which makes
        // one dot per entry in pageViews.
        bindViews(root);
        initFacePages();
        initIndicators();
        initViewPager();
        return root;
    }

    /**
     * Keyboard and emoji panel are kept apart: showing the keyboard hides the panel, and opening
     * the panel in toggleFaceChooser hides the keyboard.
     */
    private void showKeyboard() {
        activity.showSoftKeyboard(contentInput);
        hideFaceChooser();
    }

    private void hideFaceChooser() {
        if (faceChooser.getVisibility() == View.VISIBLE) {
            faceChooser.setVisibility(View.GONE);
        }
    }

    private void toggleFaceChooser() {
        if (faceChooser.getVisibility() == View.VISIBLE) {
            faceChooser.setVisibility(View.GONE);
        } else {
            faceChooser.setVisibility(View.VISIBLE);
            activity.hideKeyboard();
        }
     }

    private void showDeleteConfirm() {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        alert.setTitle(getString(R.string.confirm));
        alert.setMessage(getString(R.string.delete_confirm));
        alert.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteSelectedImages();
                    }
                });

        // The negative button has an empty handler, so it only closes the dialog.
        alert.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void deleteSelectedImages() {
        // Walks backwards so a removal never shifts an index still to be visited, and starts at
        // size - 2 to skip the trailing placeholder. Example: [A selected, B, C selected,
        // placeholder] has size 4, so i runs from 2: C is removed, B stays, A is removed, leaving
        // [B, placeholder].
        for (int i = getComposerState().mImageItems.size() - 2; i >=0; i--) {
            if (getComposerState().mImageItems.get(i).selected) {
               getComposerState().mImageItems.remove(i);
            }
        }
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        activity.hideKeyboard();
        if (item.getItemId() == R.id.action_send) {
            // Empty text blocks sending even when images are picked.
            if (TextUtils.isEmpty(contentInput.getText().toString())) {
                showToast(getString(R.string.error_no_content));
            } else {
                stateView.setState(StateView.ViewState.STATE_LOADING);
                uploadIndex = -1;
                uploadNextImage();
            }
        } else if (item.getItemId() == R.id.action_cancel) {
            // Clears the cached image files through the parent's startCacheClean before leaving
            // the screen.
            startCacheClean();
            activity.onBackPressed();
        } else if (item.getItemId() == R.id.action_delete) {
            // Flipping the flag and redrawing the adapter shows or hides the select boxes on every
            // picked tile.
            getComposerState().mIsDelete = !getComposerState().mIsDelete;
            imageAdapter.notifyDataSetChanged();
            if (getComposerState().mIsDelete) {
                this.deleteButton.setVisibility(View.VISIBLE);
            } else {
                this.deleteButton.setVisibility(View.GONE);
            }
        } else {
            // Returning false lets other handlers deal with menu items this fragment does not own.
            result = false;
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_message_compose, menu);
    }

    private void setCurrentImageItem(ImageItem imageItem) {
        getComposerState().mCurrentImageItem = imageItem;
    }

    @Override
    protected void onImageReady(String fileUri, Bitmap bitmap) {
        if (fileUri != null) {
            // Scans every entry except the trailing placeholder, comparing only NOT_UPLOADED
            // items, so picking the same local file twice shows a toast and leaves the placeholder
            // unfilled.
            for(int i = 0; i < getComposerState().mImageItems.size() - 1; i++) {
                ImageItem image = getComposerState().mImageItems.get(i);
                if (image.imageItemStatus == ImageItemStatus.NOT_UPLOADED) {
                    if (fileUri.equals(image.fileUri)) {
                        showToast(getString(R.string.duplicated_image_picked));
                        return;
                    }
                }
            }
            // Fills the placeholder that was tapped, then appends a new one so the list still ends
            // with a picker tile; a null fileUri changes nothing.
            getComposerState().mCurrentImageItem.fileUri = fileUri;
            getComposerState().mCurrentImageItem.imageItemStatus = ImageItemStatus.NOT_UPLOADED;
            addPickerItem();
            imageAdapter.notifyDataSetChanged();
        }
    }

    private int findNextPendingImage() {
        // Searches from just after uploadIndex and stops before the placeholder. Example:
        // [UPLOADED, NOT_UPLOADED, placeholder] with uploadIndex -1 returns 1; after that upload,
        // the loop starts at 2, which equals size - 1, so it returns -1.
        for (int i = uploadIndex+1; i < getComposerState().mImageItems.size() - 1; i++) {
            ImageItem image = getComposerState().mImageItems.get(i);
            if (image.imageItemStatus == ImageItemStatus.NOT_UPLOADED) {
               return i;
            }
        }
        return -1;
    }

    private void sendPost() {
        String content = contentInput.getText().toString();
        MomentThreadsResponse.Thread thread = MomentThreadsResponse.newPost(momentId);
        // Both arrays are sized size - 1 to leave out the placeholder; by now each fileUri holds
        // the uploaded key, and the thumbnail is a 120 by 90 scaled URL built from it.
        thread.threadImageThumbnailsDestFileNames = new String[getComposerState().mImageItems.size()-1];
        thread.threadImagesDestFileNames = new String[getComposerState().mImageItems.size()-1];
        for (int i=0; i<getComposerState().mImageItems.size()-1; i++) {
            ImageItem imageItem = getComposerState().mImageItems.get(i);
            thread.threadImageThumbnailsDestFileNames[i] = ImageUrls.scaleImageUrl(imageItem.fileUri, 120, 90);
            thread.threadImagesDestFileNames[i] = imageItem.fileUri;
        }
        thread.threadContent = content;
        // The callback is passed only through a WeakReference, so the pending request does not by
        // itself keep this fragment reachable.
        postManager.pushMoments(thread, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Performs one step of the upload chain; the next step is started from onSuccess or from the
     * upload completion handler.
     */
    private void uploadNextImage() {
        uploadIndex = findNextPendingImage();
        if (uploadIndex < 0) {
            // When nothing is pending the post is sent through the handler, and only while the
            // fragment is still attached.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAttached()) sendPost();
                }
            });
        } else {
            ImageItem image = getComposerState().mImageItems.get(uploadIndex);
            // The token answer comes back in onResult under the request name "qinniu_token".
            postManager.fetchQiniuToken(image.fileUri, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    @Override
    public void onSuccess(String filename, Object result) {
        super.onSuccess(filename, result);
        ImageItem image = getComposerState().mImageItems.get(uploadIndex);
        image.imageItemStatus  = ImageItemStatus.UPLOADED;
        FileUtil.deleteFile(image.fileUri);
        image.fileUri = filename;
        Log.d(TAG, "upload image " + uploadIndex + " " + filename);
        uploadNextImage();
    }

    @Override
    public void onError(String filename, String error, Object result) {
        super.onError(filename, error, result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAttached()) return;
                stateView.setState(StateView.ViewState.STATE_NULL);
                showToast(getString(R.string.upload_image_failure));
            }
        });
    }

    @Override
    public void onStart(String request) {
        if (!isAttached()) return;
        Log.d(TAG, "didStartRequest " + request);
    }

    @Override
    public void onResult(String request, Boolean success, String error, Object result) {
        if (!isAttached()) return;
        stateView.setState(StateView.ViewState.STATE_NULL);
        Log.d(TAG, "didFinish " + request + result);
        if (request.equalsIgnoreCase("push_moments")) {
            if (!success) {
                showToast(getString(R.string.moments_create_fail));
            } else {
                MomentsManager.enabled = true;
                getActivity().onBackPressed();
                activity.hideKeyboard();
            }
        } else if (request.equalsIgnoreCase("qinniu_token")) {
            if (!success) {
                // Falls back to a fixed message when the server gives no error text.
                error = TextUtils.isEmpty(error) ? "获取上传token失败" :error;
                showToast(error);
            } else {
                ApiResponse response = (ApiResponse) result;
                // The normalized imagePath is the file handed to UploadManager.put, with a null
                // key argument.
                response.imagePath = StringUtils.normalizePath(response.imagePath);
                uploadToQiniu(response.token, response.imagePath);
            }

        }
    }

    /**
     * The key reported back in the JSON response becomes the item's fileUri, replacing its local
     * path after the local file is deleted.
     */
    private void uploadToQiniu(String token, String filename) {
        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();
        uploadManager.put(filename, null, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        try {
                            // A missing or non-success result clears the loading state, shows a
                            // toast and ends the chain.
                            if (response == null || !response.getString("ret").equalsIgnoreCase("success")) {
                                stateView.setState(StateView.ViewState.STATE_NULL);
                                showToast("图片上传失败,请重试");
                                return ;
                            } else {
                                // Runs the same step as onSuccess: mark the item uploaded, delete
                                // the local file, keep the server key, and continue with the next
                                // image.
                                ImageItem image = getComposerState().mImageItems.get(uploadIndex);
                                image.imageItemStatus  = ImageItemStatus.UPLOADED;
                                FileUtil.deleteFile(image.fileUri);
                                image.fileUri = response.getString("key");
                                uploadNextImage();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stateView.setState(StateView.ViewState.STATE_NULL);
                            showToast("图片上传失败,请重试");
                        }
                    }
                }, null);
    }

    @Override
    public void onFailure(String request, int code) {
        // Covers request failures that carry only a status code; the code is shown after the
        // server error text.
        if (!isAttached()) return;
        Log.d(TAG, "didFailRequest " + request + " code = " + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.hideKeyboard();
    }

    /**
     * Counts every entry including the placeholder, so the add-picture tile always shows as the
     * last item in the horizontal list.
     */
    public class MessageImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public MessageImageAdapter() {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return getComposerState().mImageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getComposerState().mImageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ImageViewHolder holder;
            if (view == null) {
                // Views are inflated without a parent, and the holder is kept in the view tag so
                // recycled views skip the lookups.
                view = inflater.inflate(R.layout.image_pick_item, null);
                holder =  new ImageViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ImageViewHolder) view.getTag();
            }
            holder.bind(getComposerState().mImageItems.get(position));
            return view;
        }
    }

    /**
     * Chooses the image source by status: the add icon for the placeholder, a remote load through
     * ImageLoader for UPLOADED items, and a decode of the local file for items not yet uploaded.
     */
    private class ImageViewHolder {
        private ImageView pickerImage;
        private ImageView selectBox;
        public ImageViewHolder(View view) {
            this.pickerImage = (ImageView) view.findViewById(R.id.image_picker);
            this.selectBox = (ImageView) view.findViewById(R.id.select_input_box);
        }

        public void bind(final ImageItem imageItem) {
            if (imageItem.imageItemStatus == ImageItemStatus.NOT_PICKED) {
                pickerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_addpic_small));
            } else if (imageItem.imageItemStatus == ImageItemStatus.UPLOADED) {
                String url = ImageUrls.toAbsoluteUrl(imageItem.fileUri);
                imageLoader.displayImage(url, pickerImage, displayOptions);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(imageItem.fileUri);
                pickerImage.setImageBitmap(bitmap);
                Log.d(TAG, "selected image " + imageItem.fileUri);
            }

            // Only tiles with no fileUri get the picker listener; the handler checks fileUri
            // again, so a tile that has since been filled does not reopen the dialog.
            if (imageItem.fileUri == null) {
                pickerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageItem.fileUri == null) {
                            setCurrentImageItem(imageItem);
                            showImageSourceDialog();
                        }
                    }
                });
            }

            // Select boxes appear only in delete mode and never on the placeholder, so the
            // placeholder cannot be selected for removal.
            if (getComposerState().mIsDelete && imageItem.imageItemStatus != ImageItemStatus.NOT_PICKED) {
                selectBox.setVisibility(View.VISIBLE);
                if (imageItem.selected) {
                    selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
                } else {
                    selectBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
                }
            } else {
                selectBox.setVisibility(View.GONE);
            }

            // Tapping the box flips the item's selected flag, which deleteSelectedImages reads
            // when the deletion is confirmed.
            selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageItem.selected = !imageItem.selected;
                    imageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 初始化表情页的指示点，首尾两页为空白页，不显示指示点
     */
    private void initIndicators() {
        // Each dot is 8 dp square with 10 px side margins, and the dots line up one to one with
        // pageViews.
        indicators = new ArrayList<ImageView>();
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView iv = new ImageView(activity);
            iv.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            float density = ScreenUtil.getDensity(activity);
            margin.leftMargin = 1*10;
            margin.rightMargin = 1*10;
            margin.width = (int)(8.0f * density);
            margin.height = (int)(8.0f * density);
            indicatorContainer.addView(iv, margin);
            if ((i == 0) || i == pageViews.size() - 1) {
                iv.setVisibility(View.GONE);
            }

            // Dot 1 starts highlighted because the pager opens on page 1, the first emoji page.
            if (i == 1) {
                iv.setBackgroundResource(R.drawable.d2);
            }
            indicators.add(iv);
        }
    }

    private void initViewPager() {
        viewPager.setAdapter(new ViewPagerAdapter(pageViews));
        // Opening on page 1 skips the leading blank page; currentPage 0 is the matching emoji
        // adapter index.
        viewPager.setCurrentItem(1);
        this.currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Subtracts one for the leading blank page so currentPage indexes emojiAdapters.
                currentPage = position - 1;
                updateIndicators(position);

                // Bounces off the blank end pages: reaching page 0 jumps to page 1, and reaching
                // the last page jumps back one. Example with 3 emoji groups: pages run 0 to 4, so
                // selecting page 4 jumps to page 3 and highlights dot 3.
                if (position == (indicators.size() - 1) || position == 0) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);
                        indicators.get(1).setBackgroundResource(R.drawable.d2);
                    } else {
                        viewPager.setCurrentItem(position - 1);
                        indicators.get(position - 1).setBackgroundResource(R.drawable.d2);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public void updateIndicators(int selectItems) {
        // Starts at 1 because dot 0 is always hidden; only the dot matching the pager position is
        // highlighted.
        for (int i = 1; i < indicators.size(); i++) {
            if (selectItems == i) {
                indicators.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                indicators.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    private void bindViews(View root) {
        viewPager = (ViewPager) root.findViewById(R.id.vp_contains);
        indicatorContainer = (LinearLayout) root.findViewById(R.id.iv_image);
        root.findViewById(R.id.ll_facechoose);
    }

    private void initFacePages() {
        pageViews = new ArrayList<View>();
        View nullView1 = new View(activity);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        emojiAdapters = new ArrayList<FaceAdapter>();
        // Builds a 7-column grid per emoji group; every grid sends its taps to onItemClick, which
        // uses currentPage to find the adapter.
        for(int i = 0; i < emojiGroups.size(); i++) {
            GridView view = new GridView(activity);
            FaceAdapter adapter = new FaceAdapter(activity, emojiGroups.get(i));
            view.setAdapter(adapter);
            emojiAdapters.add(adapter);
            view.setOnItemClickListener(this);

            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(Color.TRANSPARENT);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        View nullView2 = new View(activity);
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // currentPage picks the visible page's adapter, and position is the cell within that page.
        ValueHolder valueHolder = (ValueHolder)emojiAdapters.get(currentPage).getItem(position);
        // The delete cell removes a whole bracketed code when the cursor sits at the end after
        // "]", else one character. Example: "hi[smile]" with the cursor at 9 gives substring "]"
        // and last "[" at 2, so characters 2 to 9 go and "hi" remains; with the cursor mid-text
        // the substring is longer than "]", so only one character is removed.
        if (valueHolder.getNumber() == R.drawable.face_del_icon) {
            int selectionStart = contentInput.getSelectionStart();
            String body = contentInput.getText().toString();
            if (selectionStart > 0) {
                String tempStr = body.substring(selectionStart - 1);
                int startIndex = body.lastIndexOf("[");
                if ("]".equals(tempStr) && startIndex >= 0) {
                    contentInput.getText().delete(startIndex, selectionStart);
                    return;
                }
                contentInput.getText().delete(selectionStart - 1, selectionStart);
             }
        }

        // Cells with no text stop here, so nothing is appended.
        if (TextUtils.isEmpty(valueHolder.getText())) {
            return;
        }

        if (emojiSelectedListener != null) {
            emojiSelectedListener.onEmojiSelected(valueHolder);
        }
        // The listener is told first, then the emoji is appended at the end of the text as a span
        // built from its drawable id and text.
        SpannableString ss = EmojiManager.getInstance().buildEmojiSpan(activity, valueHolder.getNumber(), valueHolder.getText());
        contentInput.append(ss);
    }

    public static interface OnEmojiSelectedListener {
        public void onEmojiSelected(ValueHolder valueHolder);
    }
}
