/*
 * Edits one commodity image entry (its description, price and picture) and returns it to the
 * calling activity. The entry and its position arrive as the extras "commodity_info" and "index"
 * and live in the persisted CommodityEditState. Tapping done runs submit, which validates the
 * fields. If a newly picked local image exists, submit first gets an upload token, uploads the
 * file with UploadManager, stores the returned URL, clears the local path and calls submit again,
 * which then sends updateCommodity. A successful update puts the entry and index into the result
 * and finishes. Leaving by back or home deletes the picked local file.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager.HttpCallback;
import com.wn.wnbase.util.FileUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;

import merchant.account.CommodityResponse;
import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.ApiResponse;
import merchant.session.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class CommodityEditActivity extends ImageQinNiuActivity implements HttpCallback {

    private EditText descriptionInput;
    private TextView descriptionCount;

    private EditText priceInput;
    private TextView priceCount;

    private com.wn.wnbase.managers.EntityManager entityManager;

    private ImageView imageView;
    private LinearLayout priceSection;

    private StateView stateController;

    private boolean submitting;
    private DisplayImageOptions imageOptions;

    /**
     * Casts the object from getPersistence; the cast holds because createPersistence returns a
     * CommodityEditState.
     */
    public CommodityEditState getViewState() {
        return (CommodityEditState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new CommodityEditState();
    }

    /**
     * mCommodityItem is the entry being edited; it is created empty when no "commodity_info" extra
     * was given. mIndex defaults to -1 and is returned unchanged in the result intent.
     */
    private static class CommodityEditState extends PersistenceState {

        private CommodityImage mCommodityItem;
        private int mIndex; //要修改元素的位置索引
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBarForBack(true);
        setContentView(R.layout.activity_commodity_edit);

        // Extras are read only on a fresh start, so a recreated activity keeps the entry as edited
        // so far.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("commodity_info")) {
                getViewState().mCommodityItem = (CommodityImage) getIntent().getSerializableExtra("commodity_info");
            }else{
                getViewState().mCommodityItem = new CommodityImage();
            }
            getViewState().mIndex = getIntent().getIntExtra("index", -1);
        }

        entityManager = new EntityManager(getLifecycleTracker());

        // Rounded corners use tiny_corner_radius; an empty URI or a load failure shows the
        // placeholder, and images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder().displayer(
                new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                        R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();

        RelativeLayout container = (RelativeLayout) findViewById(R.id.container_view);
        stateController = new StateView(this, container);

        descriptionInput = (EditText) findViewById(R.id.image_description_input);
        // The 300 limit must match the 300 in updateDescriptionCount, which shows the remaining
        // characters: 120 typed characters show 180.
        InputFilter[] filters_des = { new InputFilter.LengthFilter(300) };
        descriptionInput.setFilters(filters_des);
        descriptionInput.setText(getViewState().mCommodityItem.getImg_desc());
        descriptionCount = (TextView) findViewById(R.id.image_description_fill_char_count);
        // The remaining count is refreshed on every edit; the call after registration sets the
        // count for the prefilled description.
        descriptionInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                updateDescriptionCount();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        updateDescriptionCount();

        priceInput = (EditText) findViewById(R.id.price_input);
        priceSection = (LinearLayout) findViewById(R.id.price_section);
        priceInput.setText(getViewState().mCommodityItem.getPrice());
        // Same scheme as the description with a limit of 30, mirrored in updatePriceCount: 8
        // characters show 22.
        InputFilter[] filters_price = { new InputFilter.LengthFilter(30) };
        priceInput.setFilters(filters_price);

        priceCount = (TextView) findViewById(R.id.price_fill_char_count);
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                updatePriceCount();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        updatePriceCount();

        imageView = (ImageView) findViewById(R.id.commodity_image);
        // A local thumbnail file takes priority and is decoded directly. Otherwise the remote
        // img_normal URL is loaded through ImageLoader with imageOptions. With neither, the view
        // keeps its layout content.
        if (!StringUtils.isEmpty(getViewState().mCommodityItem.getThumbImageLocalFilePath())) {
            Bitmap bitmap = android.graphics.BitmapFactory
                    .decodeFile(getViewState().mCommodityItem.getThumbImageLocalFilePath());
            imageView.setImageBitmap(bitmap);

        } else if (!StringUtils.isEmpty(getViewState().mCommodityItem.getImg_normal())) {
            String imageUrl = getViewState().mCommodityItem.getImg_normal();
            ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The newly picked image comes back through onImageReady.
                showImageSourceDialog();
            }
        });
    }

    private void updateDescriptionCount() {
        int count = descriptionInput.getText().length();
        descriptionCount.setText(getString(
                R.string.word_count_text, 300 - count));
    }

    private void updatePriceCount() {
        int count = priceInput.getText().length();
        priceCount.setText(getString(R.string.word_count_text,
                30 - count));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so repeated prepares do not add the done item more
        // than once.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // The submitting flag is set before submit and cleared on each failure path, so taps
            // during validation, upload or update do nothing.
            if (!submitting) {
                submitting = true;
                submit();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            deleteLocalImage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onImageReady(String imagePath, Bitmap bitmap) {
        // Setting the local path makes the next submit upload this file before saving.
        getViewState().mCommodityItem.setImageLocalFilePath(imagePath);
        imageView.setImageBitmap(bitmap);
    }

    private void submit() {
        // The entry needs either a remote URL or a picked local file. Every early return clears
        // submitting so the user can try again.
        if (TextUtils.isEmpty(getViewState().mCommodityItem.getImg_normal())
                && TextUtils.isEmpty(getViewState().mCommodityItem.getImageLocalFilePath())) {
            submitting = false;
            showToast(getString(R.string.please_pick_image));
            return;
        }

        String img_des = descriptionInput.getText().toString();
        if (TextUtils.isEmpty(img_des)) {
            submitting = false;
            showToast(getString(R.string.commodity_desc_is_required));
            return;
        }
        String price = priceInput.getText().toString();
        if (TextUtils.isEmpty(price)) {
            submitting = false;
            showToast(getString(R.string.price_is_required));
            return;
        }
        // Validated values are stored before branching; the second pass after an upload re-reads
        // and re-validates the inputs.
        getViewState().mCommodityItem.setPrice(price);
        getViewState().mCommodityItem.setImg_desc(img_des);
        // A picked local image is uploaded first; the commodity is saved once it has a remote URL.
        if (!TextUtils.isEmpty(getViewState().mCommodityItem.getImageLocalFilePath())) {
            // onResult handles the token reply under the tag "qinniu_token"; it carries the token
            // and the image path passed to uploadToQiniu.
            entityManager.fetchUploadTokenForPath(
                    getViewState().mCommodityItem.getImageLocalFilePath(),
                    new WeakReference<HttpCallback>(this));
        } else {
            stateController.setState(StateView.ViewState.STATE_LOADING);
            MerchantEntity2 entity = AppState.getInstance().getEntity();
            entityManager.updateCommodity(entity.getEntity_id(),
                    getViewState().mCommodityItem, new WeakReference<HttpCallback>(this));
        }

    }

    private void uploadToQiniu(String token, String imagepath) {
        // The path is converted with StringUtils.toLocalPath before being handed to
        // UploadManager.put.
        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();
        imagepath = StringUtils.toLocalPath(imagepath);
        uploadManager.put(imagepath, null, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info,
                                          JSONObject res) {
                        try {
                            // Success requires "ret" to equal "success", ignoring case. The local
                            // path is then cleared so the recursive submit takes the update branch
                            // instead of uploading again. The URL is the returned "key" appended
                            // to a fixed base address.
                            if (res != null && res.getString("ret")
                                    .equalsIgnoreCase("success")) {
                                getViewState().mCommodityItem.setImageLocalFilePath(null);
                                String normalURL = "https://images.example/"
                                        + res.getString("key");
                                getViewState().mCommodityItem.setImg_normal(normalURL);
                                submit();
                            } else {
                                submitting = false;
                                showToast("图片上传失败,请重试");
                            }

                        } catch (JSONException e) {
                            // A missing "ret" or "key" lands here; submitting is reset but no
                            // toast is shown.
                            submitting = false;
                            e.printStackTrace();
                        }

                    }
                }, null);
    }

    private void finishWithResult(CommodityResponse response) {
        Intent data = new Intent();
        // Only a positive commodity_id replaces the entry's id; zero or a negative value keeps the
        // id the entry already had.
        if(response.commodity_id>0){
            getViewState().mCommodityItem.setImg_Id(response.commodity_id);
        }
        data.putExtra("commodity_info", getViewState().mCommodityItem);
        data.putExtra("index", getViewState().mIndex);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onStart(String aTag) {
        Log.d("CommodityEditActivity", "didStartRequest " + aTag);
        // Every request start shows the loading state; onResult and onFailure clear it.
        stateController.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String aTag, Boolean isSuccess, String aInfo, Object aResultContent) {
        // Loading is cleared first for every result, whatever its tag.
        stateController.setState(StateView.ViewState.STATE_NULL);
        Log.d("CommodityEditActivity", "didFinish " + aTag + aResultContent);
        if (aTag.equalsIgnoreCase(EntityManager.commodityUpdateTag)) {
            // A failed update resets submitting so done can be tapped again; a successful one ends
            // the activity with the result.
            if (!isSuccess) {
                submitting = false;
                showToast(getString(R.string.update_commodity_failure));
                return;
            }
            finishWithResult((CommodityResponse) aResultContent);
        }

        if (aTag.equalsIgnoreCase("qinniu_token")) {
            // Token failure shows aInfo, or a fallback text when it is empty.
            if (!isSuccess) {
                submitting = false;
                showToast(TextUtils.isEmpty(aInfo) ? "获取上传token失败" : aInfo);
            } else {
                ApiResponse response = (ApiResponse) aResultContent;
                uploadToQiniu(response.token, StringUtils.toLocalPath(response.imagePath));
            }
        }
    }

    @Override
    public void onFailure(String aTag, int code) {
        Log.d("CommodityEditActivity", "didFailRequest " + aTag + " code = " + code);
        stateController.setState(StateView.ViewState.STATE_NULL);
        // A transport failure on either request resets submitting so done works again.
        submitting = false;
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    @Override
    public void onBackPressed() {
        // The picked file is deleted before the default back handling finishes the activity.
        deleteLocalImage();
        super.onBackPressed();
    }

    private void deleteLocalImage() {
        // Only the picked local file is deleted. After a successful upload that path is null, so
        // nothing is removed.
        if(getViewState().mCommodityItem.getImageLocalFilePath()!=null){
            FileUtil.deleteFile(getViewState().mCommodityItem.getImageLocalFilePath());
        }
    }

}
