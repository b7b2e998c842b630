/*
 * Shows the merchant's profile page: the entity name, a rounded avatar, and rows that each open
 * another screen. onCreateView builds the image loader options and an AvatarManager, then
 * initViews binds every row to this fragment's onClick. Each onResume refreshes the name and
 * requests the avatar under the tag "download_local_avatar". onResult displays the avatar and
 * stores its path in the default shared preferences under "avatar", while onFailure shows the
 * default image. The fragment stays registered on the global bus from onStart to onStop so
 * dataChange can rebuild the options menu.
 */
package com.wn.merchant.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.activities.MerchantQRCodeEncodeActivity;
import com.wn.merchant.activities.MerchantSettingsActivity;
import com.wn.wnbase.activities.AccountHistoryActivity;
import com.wn.wnbase.activities.CaptureActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.activities.EntityMemberActivity;
import com.wn.wnbase.activities.MerchantShopUpdateActivity;
import com.wn.wnbase.activities.NewMessageAdviseSettingsActivity;
import com.wn.wnbase.activities.PreMessageListActivity;
import com.wn.wnbase.activities.SavedMessageListActivity;
import com.wn.wnbase.activities.UserInfoSettingsActivity;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.UserProfileFragment;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.FontUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;

import com.google.zxing.BarcodeFormat;
import com.squareup.otto.Subscribe;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.event.Tagged;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.session.AppState;
import merchant.session.EntityResponse;
import merchant.task.TaskController;

public class MerchantUserProfileFragment extends UserProfileFragment implements View.OnClickListener,HttpDataManager.HttpCallback {

    TextView usernameView;

    /**
     * Shared loader instance. displayOptions are built once per view creation and reused by every
     * loadAvatar call.
     */
    private ImageLoader imageLoader;
    /**
     * Shows the default avatar while loading and on failure, caches in memory and on disk, and
     * rounds corners with radius 10.
     */
    private DisplayImageOptions displayOptions;

    ImageView avatarView = null;

    /**
     * Created in onCreateView with its own TaskController, before onResume uses it to download the
     * avatar.
     */
    private AvatarManager requestManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        requestManager = new AvatarManager(new TaskController());
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        View view = inflater.inflate(R.layout.page_user_profile_entity_form, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        avatarView = (ImageView) view.findViewById(R.id.avatar_icon);
        usernameView = (TextView) view.findViewById(R.id.username_info);

        RelativeLayout person = (RelativeLayout) view.findViewById(R.id.person);
        person.setOnClickListener(this);

        RelativeLayout store = (RelativeLayout) view.findViewById(R.id.my_shop);
        TextView storeInfo = (TextView) view.findViewById(R.id.my_shop_info);


        // Reads the category from AppState's current entity. Below 200 the shop row gets this
        // label; otherwise the layout's own text stays.
        if (AppState.getInstance().getEntity().getEntity_category() < 200) {
            storeInfo.setText("我的店铺");
        }

        // The same font file is applied to each row label that gets a typeface.
        storeInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        store.setOnClickListener(this);

        RelativeLayout settings = (RelativeLayout) view.findViewById(R.id.settings);
        TextView settingsInfo = (TextView) view.findViewById(R.id.settings_info);
        settingsInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        settings.setOnClickListener(this);

        //查询展示我的二维码
        RelativeLayout qrCode = (RelativeLayout) view.findViewById(R.id.qr_code);
        TextView qrCodeInfo = (TextView) view.findViewById(R.id.qr_code_info);
        qrCodeInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        qrCode.setOnClickListener(this);

        RelativeLayout commonAddress = (RelativeLayout) view.findViewById(R.id.common_address);
        TextView addressInfo = (TextView) view.findViewById(R.id.address_info);
        addressInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        commonAddress.setOnClickListener(this);

        RelativeLayout message = (RelativeLayout) view.findViewById(R.id.message);
        // The row and its label are both hidden, though the row still gets this fragment as its
        // click listener.
        message.setVisibility(View.GONE);
        TextView messageInfo = (TextView) view.findViewById(R.id.preset_message_info);
        messageInfo.setVisibility(View.GONE);
        messageInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        message.setOnClickListener(this);

        RelativeLayout favorite = (RelativeLayout) view.findViewById(R.id.my_favorite);
        favorite.setOnClickListener(this);


        RelativeLayout shopping = (RelativeLayout) view.findViewById(R.id.my_shopping);
        shopping.setOnClickListener(this);

        RelativeLayout account = (RelativeLayout) view.findViewById(R.id.my_account);
        account.setOnClickListener(this);

        RelativeLayout member = (RelativeLayout) view.findViewById(R.id.my_member);
        member.setOnClickListener(this);

        RelativeLayout msgNotification = (RelativeLayout) view.findViewById(R.id.msg_notification);
        TextView msgNotificationInfo = (TextView) view.findViewById(R.id.msg_notification_info);
        msgNotificationInfo.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
        msgNotification.setOnClickListener(this);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Most rows open a screen directly, while qr_code
        // builds a payload first.
        switch (v.getId()) {
            case R.id.my_shop:
                startActivity(new Intent(activity, MerchantShopUpdateActivity.class));
                break;
            case R.id.settings:
                startActivity(new Intent(activity, MerchantSettingsActivity.class));
                break;
            case R.id.my_shopping:
                startActivity(new Intent(activity, AccountOrderHistoryActivity.class));
                break;
            case R.id.my_account:
                startActivity(new Intent(activity, AccountHistoryActivity.class));
                break;
            case R.id.my_member:
                startActivity(new Intent(activity, EntityMemberActivity.class));
                break;
            case R.id.message:
                startActivity(new Intent(activity, PreMessageListActivity.class));
                break;
            case R.id.my_favorite:
                startActivity(new Intent(activity, SavedMessageListActivity.class));
                break;
            case R.id.qr_scan:
                startActivity(new Intent(activity, CaptureActivity.class));
                break;
            case R.id.person:
                startActivity(new Intent(activity, UserInfoSettingsActivity.class));
                break;
            case R.id.qr_code:
                // Needs account info whose getNumber_entities() is 0 or more. Otherwise the tap
                // does nothing.
                if (AppState.getInstance().getAccountInfo() != null
                        && AppState.getInstance().getAccountInfo().getNumber_entities() > -1) {
                    // Builds a JSON text with the entity id as a bare number. For example, id 42
                    // gives {"function":"followEntity","entityID":42}.
                    String qrCode = "{\"function\":\"followEntity\",\"entityID\":" + AppState.getInstance().getEntity().getEntity_id() + "}";
                    Intent qrIntent = new Intent(activity, MerchantQRCodeEncodeActivity.class);
                    qrIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    qrIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                    qrIntent.putExtra("ENCODE_DATA", qrCode);
                    // The format is passed as the enum constant's name string.
                    qrIntent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
                    startActivity(qrIntent);
                }

                break;
            case R.id.common_address:
                startActivity(new Intent(activity, CommonAddressActivity.class));
                break;
            case R.id.msg_notification:
                startActivity(new Intent(activity, NewMessageAdviseSettingsActivity.class));
                break;
            default:
                break;


        }

    }


    /**
     * Bus events arrive only between register in onStart and unregister in onStop. Only tag 10
     * rebuilds the options menu.
     */
    @Subscribe
    public void dataChange(Tagged message) {
        if (message.getTag() == 10) {
            getActivity().invalidateOptionsMenu();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the menu every time the fragment comes back to the foreground.
        activity.invalidateOptionsMenu();
        // Refreshed on each resume so a name changed on another screen shows on return.
        usernameView.setText(AppState.getInstance().getEntity().getEntity_name());
        // The tag must match the checks in onResult and onFailure. The callback is held weakly so
        // a pending download does not keep this fragment alive.
        requestManager.downloadAvatar("download_local_avatar",AppState.getInstance().getEntity().getEntity_id() , new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        WNBaseApplication.getGlobalConfig().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        WNBaseApplication.getGlobalConfig().unregister(this);
    }

    /**
     * Start callback of HttpCallback. Nothing is needed before the download begins.
     */
    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String tag, Boolean success, String msg, Object data) {
        // Compares the tag case-insensitively. Results for any other tag are ignored.
        if(tag.equalsIgnoreCase("download_local_avatar")){
            if(!success){
                // Shows the server's message when there is one, otherwise a fixed fallback text.
                showToast(TextUtils.isEmpty(msg) ? "获取头像失败" : msg);
            }else{
                // Assumes a successful download delivers an EntityResponse as data.
                EntityResponse response = (EntityResponse)data;
                loadAvatar(response.entity_avatar);
                // apply writes in the background. The value stored is the path as returned, not
                // the full URL built in loadAvatar.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("avatar", response.entity_avatar).apply();
            }
        }

    }

    @Override
    public void onFailure(String tag, int code) {
        if(tag.equalsIgnoreCase("download_local_avatar")){
            // Any failure code shows the default avatar.
            loadAvatar(null);
        }
    }

    /**
     * Expands a non-empty path with StringUtils.toFullUrl and loads it with displayOptions. A null
     * or empty path sets the default drawable directly, with no loader call.
     */
    private void loadAvatar(String file) {
        if (!TextUtils.isEmpty(file)) {
            imageLoader.displayImage(StringUtils.toFullUrl(file), avatarView, displayOptions);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.default_hd_avatar);
            avatarView.setImageDrawable(drawable);
        }
    }


}
