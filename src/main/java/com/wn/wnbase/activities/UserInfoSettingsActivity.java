/*
 * Shows the signed-in user's profile as a four-row list (photo, name, phone, city) and sends edits
 * to the server. Each onStart reloads the values from AppState and rebuilds the rows. Tapping a
 * row opens the image pick dialog, a name-edit dialog or a city picker; the last two work only in
 * the user app. Every request reports back to this activity as HttpCallback, and onResult routes
 * replies by tag. A new avatar is sent inside the account update in the user app. Otherwise it
 * goes token → Qiniu upload → key registration → avatar download into default preferences.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.adapters.MultiTypeListAdapter;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.PrefUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.common.CityLoader;
import merchant.common.StateView;
import merchant.listitem.CellphoneSettingItem;
import merchant.listitem.InfoSettingItem;
import merchant.listitem.ListItem;
import merchant.listitem.ProfilePhotoItem;
import com.wn.merchant.R;
import merchant.session.ApiResponse;
import merchant.session.AppState;
import merchant.session.EntityResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements ImagePickListener so the base class can hand the cropped bitmap to
 * onImagePicked, and HttpCallback so every manager request reports back here.
 */
public class UserInfoSettingsActivity extends BaseProfileImagePickingActivity
		implements BaseProfileImagePickingActivity.ImagePickListener, HttpDataManager.HttpCallback {
	private ListView userInfoList;
	private MultiTypeListAdapter profileAdapter;
	private UserAccountManager accountInfoManager;
    private CommonAccountManager profileRefreshManager;
    private AvatarManager profileUploadManager;
	private DisplayImageOptions avatarDisplayOptions;
	private RelativeLayout personalInfoLayout;
    private ImageLoader imageLoader;

    /**
     * These start empty so the rows show blank text when AppState has no account. avatarName can
     * still become null from preferences in loadAccountInfo.
     */
    private String avatarName = "";
    private String userName   = "";
	private String phoneNumber = "";
	private String cityName = "";
	/**
	 * Stays null when no account existed at creation; launchImageSelect then shows a toast instead
	 * of opening the picker.
	 */
	private String[] cityNames = null;

	/**
	 * Filled once with four items in a fixed order. The click handler, buildProfileItems,
	 * onActivityResult and onResult all address rows by these indexes.
	 */
	private ArrayList<ListItem> profileItems = new ArrayList<ListItem>();

    private StateView loadingStateView;
    /**
     * Only newUserName gets the initializer; avatarData and avatarRemoteName start null. onResult
     * uses whether avatarRemoteName and newUserName are empty to decide what an "account_update"
     * reply means.
     */
    private String avatarData, avatarRemoteName, newUserName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局文件
		setContentView(R.layout.page_user_info_settings);

		setupActionBar();
        setTitle(getString(R.string.personal_information));

        imageLoader = ImageLoader.getInstance();
        avatarDisplayOptions = new DisplayImageOptions.Builder()
        		.showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // All three managers share the activity's lifecycle tracker.
        profileUploadManager = new AvatarManager(getLifecycleTracker());
        accountInfoManager = new UserAccountManager(getLifecycleTracker());
        profileRefreshManager = new CommonAccountManager(getLifecycleTracker());

        personalInfoLayout = (RelativeLayout)findViewById(R.id.personal_information);
		userInfoList	   = (ListView)findViewById(R.id.user_info_list);
		userInfoList.setOnItemClickListener(itemClickListener);

        // Draws the loading state over the personal information layout; request callbacks switch
        // it between loading and null.
        loadingStateView = new StateView(this, personalInfoLayout);

        // Registers this activity with the base class, so picked images arrive in onImagePicked.
        listener = this;

        // The city list is loaded once, for the account's country. If the account appears later,
        // the list stays null.
        if (AppState.getInstance().getAccountInfo() != null) {
            cityNames = CityLoader.loadCityNames(this,
                    AppState.getInstance().getAccountInfo().getCountry());
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including the return from the picker screens, so values changed
		// elsewhere are shown.
		refreshAccountViews();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> l, View v, int position, long id)
		{
			// Positions follow the profileItems order: 0 photo, 1 name, 2 phone (no action), 3
			// city.
			switch(position)
			{
			case 0://头像
                launchCamera();
				break;
			case 1:
                if(WNBaseApplication.getInstance().isUserApp()) {
                    deleteTempFile();
                }
				break;
			case 3:
                if(WNBaseApplication.getInstance().isUserApp()) {
                    launchImageSelect();
                }
				break;
			default:
				break;
			}
		}
	};

	private void launchCamera(){

		// showPickDialog comes from the base class, which later calls onImagePicked.
		showPickDialog();

	}

	/**
	 * Opens a dialog to edit the user name, pre-filled with the current value.
	 */
	private void deleteTempFile(){

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.item_dialog_extra, null);
		builder.setTitle(getString(R.string.user_name));

		builder.setView(dialogView);
		EditText userNameEdit = (EditText) dialogView.findViewById(R.id.user_name);
		userNameEdit.setText(userName);

		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The field is looked up again from dialogView when Save is clicked, so it reads
				// the text as edited.
				EditText userNameEdit = (EditText) dialogView.findViewById(R.id.user_name);
				String entityName = userNameEdit.getText().toString();

				// Kept so onResult can apply the name locally once the server confirms it. The
				// request AccountInfo carries only the name.
				newUserName = entityName;
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setUserName(newUserName);
                accountInfoManager.setAccountInfo(accountInfo);
                accountInfoManager.updateAccountInfo(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
			}
		});

		// Cancel does nothing extra; the dialog simply closes.
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

	private void launchImageSelect(){

        // Request code 3001 must match the case in onActivityResult. The list travels under the
        // "name_array" extra.
        if (cityNames != null) {
            Intent intent = new Intent(this, SelectionCityActivity.class);
            intent.putExtra("name_array", cityNames);
            startActivityForResult(intent, 3001);
        } else {
            showToastWithDuration(getString(R.string.city_array_empty), Toast.LENGTH_LONG);
        }
	}

	private void refreshAccountViews() {

		loadAccountInfo();
		buildProfileItems();
	}

	private void loadAccountInfo() {
		// With no account, the fields keep their previous values.
		if(AppState.getInstance().getAccountInfo() == null){
			return;
		}

        // The user app reads the avatar from account info; the other app reads the "avatar"
        // preference that the download_local_avatar branch writes.
        if(WNBaseApplication.getInstance().isUserApp()) {
            avatarName = AppState.getInstance().getAccountInfo().getAvatarName();
        } else {
            avatarName = PreferenceManager.getDefaultSharedPreferences(this).getString("avatar", null);
        }

        // In the user app an empty name keeps the previous value; the other app takes the entity
        // name unconditionally.
        if(WNBaseApplication.getInstance().isUserApp()) {
            if(!TextUtils.isEmpty(AppState.getInstance().getAccountInfo().getUserName())) {
                userName = AppState.getInstance().getAccountInfo().getUserName();
            }
        } else {
            userName = AppState.getInstance().getEntity().getEntity_name();
        }

		// An empty phone number from the account keeps the previous value.
		if(!TextUtils.isEmpty(AppState.getInstance().getAccountInfo().getPhone_number())) {
            phoneNumber = AppState.getInstance().getAccountInfo().getPhone_number();
        }

        // In the user app the stored city code is shown as the city text; the other app shows the
        // entity's city.
        if(WNBaseApplication.getInstance().isUserApp()) {
            if(!TextUtils.isEmpty(AppState.getInstance().getAccountInfo().getCityCode())) {
                cityName = AppState.getInstance().getAccountInfo().getCityCode();
            }
        } else {
            cityName = AppState.getInstance().getEntity().getEntity_city();
        }
	}

	private void buildProfileItems() {
		// Items are created only on the first call; later calls just overwrite their fields.
		if(profileItems.size() <= 0) {
            ProfilePhotoItem photoItem = new ProfilePhotoItem();
            profileItems.add(photoItem);

            InfoSettingItem nameItem = new InfoSettingItem();
            profileItems.add(nameItem);

            CellphoneSettingItem phoneItem = new CellphoneSettingItem();
            profileItems.add(phoneItem);

            InfoSettingItem cityItem = new InfoSettingItem();
            profileItems.add(cityItem);
        }

        // Each index is cast to the type created at that position above, so the order of both
        // blocks must stay in step.
        for(int i = 0; i < profileItems.size(); i ++) {
            switch (i) {
                case 0://photo
                    ProfilePhotoItem myphotoItem = (ProfilePhotoItem) profileItems.get(i);
                    myphotoItem.photoUrl = avatarName;
                    break;
                case 1:
                	InfoSettingItem myComNameItem = (InfoSettingItem) profileItems.get(i);
                	myComNameItem.title = this.getString(R.string.user_name);
                	myComNameItem.value = userName;
                    break;
                case 2:
                    CellphoneSettingItem myNameItem = (CellphoneSettingItem) profileItems.get(i);
                    myNameItem.title = this.getString(R.string.user_cellphone);
                    myNameItem.value = phoneNumber;
                    break;
                case 3:
                    InfoSettingItem myEmailItem = (InfoSettingItem) profileItems.get(i);
                    myEmailItem.title = this.getString(R.string.city);
                    myEmailItem.value = cityName;
                    break;
                default:
                    break;
            }
        }

        // The adapter is created and attached once; after that the same list object is only
        // redrawn.
        if(profileAdapter == null){
           profileAdapter = new MultiTypeListAdapter(this, profileItems);
           userInfoList.setAdapter(profileAdapter);
        }else{
           profileAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onImagePicked(Bitmap bitmap, String uri) {
        // A bitmap and a non-empty uri are both required; otherwise the user is asked to pick
        // again.
        if (bitmap != null && !TextUtils.isEmpty(uri)) {
            // The bitmap is Base64-encoded for the request and also saved locally. A new ".jpg"
            // name is generated and stored under "avatar_remote_file".
            avatarData = StringUtils.bitmapToBase64(bitmap);
            PrefUtil.saveObject("avatar_local_file", bitmap);
            avatarRemoteName = ImageUtil.createImageName(".jpg");
            PrefUtil.setSetting("avatar_remote_file", avatarRemoteName);
            if(WNBaseApplication.getInstance().isUserApp()) {
                AccountInfo accountInfo = new AccountInfo();

                if (!TextUtils.isEmpty(avatarData)) {
                    accountInfo.setAvatarData(avatarData);
                    accountInfo.setAvatarName(avatarRemoteName);
                    accountInfoManager.setAccountInfo(accountInfo);
                    accountInfoManager.updateAccountInfo(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                }
            } else {
                // The uri is passed as the file to upload. The reply to the token request comes
                // back to onResult as "qinniu_token".
                profileUploadManager.getUploadToken(uri, new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
            }

        } else {
            showToast("图片无效，请重新选择");
        }
    }

    @Override
    public int getAspectY() {
        // The dimension resources are truncated to int pixels and used as the crop aspect by the
        // base class.
        return (int) getResources().getDimension(R.dimen.avatar_original_image_height);
    }

    @Override
    public int getAspectX() {
        return (int) getResources().getDimension(R.dimen.avatar_original_image_width);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3001:
                    Bundle bundle = data.getExtras();
                    if(null != bundle){
                        String cityName = bundle.getString("selected_name");
                        // Row 3, the AppState city and the common address list are all updated
                        // before the server answers. The request then sends only the city code.
                        InfoSettingItem myEmailItem = (InfoSettingItem) profileItems.get(3);
                        myEmailItem.value = cityName;
                        AppState.getInstance().getAccountInfo().setCityCode(cityName);
                        AppState.getInstance().loadCommonAddress();

                        AccountInfo accountInfo = new AccountInfo();

                        accountInfo.setCityCode(cityName);
                        accountInfoManager.setAccountInfo(accountInfo);
                        accountInfoManager.updateAccountInfo(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                    }
                    break;
            }
        }
    }

    @Override
    public void onStart(String tag) {
        // This per-request callback shows the loading state; it is not the lifecycle onStart
        // above.
        loadingStateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String callingTag, Boolean success, String error, Object data) {
        // Tags are compared case-insensitively, and each block below checks its own tag on its
        // own.
        if(callingTag.equalsIgnoreCase("account_update")){
            if(success){
                // When an avatar name is pending, the spinner stays on because the image query
                // below clears it later.
                if(TextUtils.isEmpty(avatarRemoteName)) {
                    loadingStateView.setState(StateView.ViewState.STATE_NULL);
                }

                // The confirmed name is written to both user name and nickname in AppState, then
                // the rows are rebuilt from it.
                if(!TextUtils.isEmpty(newUserName)) {
                    InfoSettingItem userNameItem = (InfoSettingItem) profileItems.get(1);
                    userNameItem.value = newUserName;
                    AppState.getInstance().getAccountInfo().setUserName(newUserName);
                    AppState.getInstance().getAccountInfo().setNickname(newUserName);

                    refreshAccountViews();
                }

                if(!TextUtils.isEmpty(avatarRemoteName)) {
                    // The account image is queried 2000 ms later through a Handler on the current
                    // thread's looper.
                    new android.os.Handler().postDelayed(
                            new Runnable()
                            {
                                public void run()
                                {
                                    profileRefreshManager.queryAccountImage(new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                                }
                            }, 2000);



                }
            } else{
                loadingStateView.setState(StateView.ViewState.STATE_NULL);
                showToastWithDuration(getString(R.string.personal_information_update_failed), Toast.LENGTH_LONG);
            }
        }

        if(callingTag.equalsIgnoreCase("account_image")){
            loadingStateView.setState(StateView.ViewState.STATE_NULL);
            if(success){
                // The raw string loses its first character and its last two, then every backslash.
                // A 12-character value keeps indexes 1 to 9.
                String strPath = (String) data;
                strPath = strPath.substring(1, strPath.length() - 2);
                strPath = strPath.replace("\\", "");

                AppState.getInstance().getAccountInfo().setAvatarName(strPath);
                refreshAccountViews();
            }
        }

        // Client upload image
        if(callingTag.equalsIgnoreCase("qinniu_token")) {
            loadingStateView.setState(StateView.ViewState.STATE_NULL);
            if(!success){
                showToast(!TextUtils.isEmpty(error) ? error : "获取上传token失败");
            } else{// 上传到七牛
                // The reply carries the upload token and the image path; the path is resolved
                // before the upload starts.
                ApiResponse apiResponse = (ApiResponse)data;

                apiResponse.imagePath = StringUtils.resolveImagePath(apiResponse.imagePath);
                uploadAvatarToQiniu(apiResponse.token, apiResponse.imagePath);
            }
        }

        if(callingTag.equalsIgnoreCase("upload_avatar")) {
            loadingStateView.setState(StateView.ViewState.STATE_NULL);
            if(!success){
                showToast(!TextUtils.isEmpty(error) ? error : "头像保存失败");
            }else{
                // After the key is registered, the entity's avatar is fetched with the
                // "download_local_avatar" tag.
                int entityId = AppState.getInstance().getEntity().getEntity_id();
                profileUploadManager.downloadAvatar("download_local_avatar", entityId, new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
            }
        }

        if(callingTag.equalsIgnoreCase("download_local_avatar")) {
            loadingStateView.setState(StateView.ViewState.STATE_NULL);
            if(!success) {
                showToast(!TextUtils.isEmpty(error) ? error : "获取头像失败");
            }else {
                EntityResponse entityResponse = (EntityResponse)data;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // apply() writes asynchronously, but the in-memory value is visible right away, so
                // refreshAccountViews reads the new avatar.
                settings.edit().putString("avatar", entityResponse.entity_avatar).apply();
                refreshAccountViews();
            }
        }
    }

    @Override
    public void onFailure(String callingTag, int statusCode) {
        // A failed request: this clears loading
        // and shows the status code.
        Log.d("WNUserInfoSettingsActivity", "didFailRequest " + callingTag + " code = " + statusCode);

        // Loading is cleared here as well, so the spinner never stays on after a failed request.
        loadingStateView.setState(StateView.ViewState.STATE_NULL);
        String error = getString(R.string.server_error);

        showToast(error + ", code:" + statusCode);
    }

    private void uploadAvatarToQiniu(String uploadToken, String filePath) {
        // The shared UploadManager comes from ServiceHosts.
        final UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();

        // No key is passed, so the key that was used is read from the response's "key" field.
        uploadManager.put(filePath, null, uploadToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        try {
                            // A failed upload delivers no response body
                            if(response != null && response.getString("ret").equalsIgnoreCase("success")) {
                                String keyReturned = response.getString("key");
                                // Links the returned key to the current entity; the reply comes
                                // back through onResult.
                                profileUploadManager.uploadAvatar(AppState.getInstance().getEntity().getEntity_id(), keyReturned, new WeakReference<HttpDataManager.HttpCallback>(UserInfoSettingsActivity.this));
                            }else{
                                showToast("图片上传失败,请重试");
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged; no toast is shown, and the
                            // loading state was already cleared in the "qinniu_token" branch.
                            e.printStackTrace();
                        }
                    }
                }, null);
    }
}
