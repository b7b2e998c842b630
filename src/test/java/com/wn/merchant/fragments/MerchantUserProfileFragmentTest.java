/*
 * Checks the Me tab of a merchant whose shop and uploaded avatar exist on the service.
 * merchantWithAvatar sets up that state through the app's own AvatarManager and returns the shop
 * id. meTab hosts the tab in a bare activity with the arguments it expects, and click taps a view
 * and returns the activity it started. The tests check the shop name, the avatar and every entry's
 * target screen. They also check the QR-code extras, that the tab survives a pause and resume, and
 * the toast shown when the shop is gone from the service.
 */
package com.wn.merchant.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;
import com.wn.merchant.activities.MerchantQRCodeEncodeActivity;
import com.wn.merchant.activities.MerchantSettingsActivity;
import com.wn.wnbase.activities.AccountHistoryActivity;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.CommonAddressActivity;
import com.wn.wnbase.activities.EntityMemberActivity;
import com.wn.wnbase.activities.MerchantShopUpdateActivity;
import com.wn.wnbase.activities.NewMessageAdviseSettingsActivity;
import com.wn.wnbase.activities.SavedMessageListActivity;
import com.wn.wnbase.activities.UserInfoSettingsActivity;
import com.wn.wnbase.activities.order.AccountOrderHistoryActivity;
import com.wn.wnbase.managers.AvatarManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.ref.WeakReference;

import merchant.task.TaskController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** The Me tab: the shop's name and avatar from the service, and each entry opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class MerchantUserProfileFragmentTest extends StandInSupport {

    /** A logged-in merchant with a shop (its id returned) whose avatar was uploaded as the app does. */
    public static int merchantWithAvatar(String phone, String avatar) throws Exception {
        // Creates the account, then a shop under it named 老王水果店 with 101 as the last argument. The
        // new shop's entity_id is kept for the avatar upload and the QR payload.
        Store.Account account = ShopSetupLogIn.account(service, phone);
        int shopId = ShopSetupLogIn.shop(service, account, "老王水果店", 101).getInt("entity_id");
        ShopSetupLogIn.logIn(phone);
        // A one-element array lets the callback hand its result out. Null means no answer yet, and
        // true or false is the outcome.
        final Boolean[] done = new Boolean[1];
        new AvatarManager(new TaskController()).uploadAvatar(shopId, avatar,
                com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(new HttpDataManager.HttpCallback() {
                    public void onResult(String tag, Boolean success, String message, Object response) {
                        done[0] = success;
                    }

                    public void onFailure(String tag, int code) {
                        done[0] = false;
                    }

                    public void onStart(String tag) {
                    }
                }));
        // The upload finishes asynchronously, so the caller blocks until either callback has set a
        // result.
        waitFor(() -> done[0] != null);
        assertTrue(done[0]);
        return shopId;
    }

    /** The Me tab with the arguments MerchantMainTabActivity gives it, alone in a plain screen. */
    public static MerchantUserProfileFragment meTab() {
        // setup drives the bare activity to resumed, so the fragment added below starts right
        // away.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Bundle me = new Bundle();
        // The tab's key argument is set to me, as the main tab activity gives it.
        me.putString("key", "me");
        MerchantUserProfileFragment tab = (MerchantUserProfileFragment) Fragment.instantiate(host,
                MerchantUserProfileFragment.class.getName(), me);
        // commitNow attaches the fragment synchronously, so getView is ready when meTab returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "me").commitNow();
        return tab;
    }

    private static Intent click(MerchantUserProfileFragment tab, int id) {
        tab.getView().findViewById(id).performClick();
        // Reading the next started activity also takes it off the queue, so each click sees only
        // its own intent.
        return shadowOf(tab.getActivity()).getNextStartedActivity();
    }

    @Test
    public void showsTheShopAndItsAvatarAndOpensEachEntry() throws Exception {
        int shopId = merchantWithAvatar("13600000011", "avatar/shop.jpg");
        // The avatar path must be served before the tab loads it, or the rounded drawable never
        // arrives.
        servedPicture("avatar/shop.jpg");

        MerchantUserProfileFragment tab = meTab();

        assertEquals("老王水果店", ((TextView) tab.getView().findViewById(R.id.username_info)).getText().toString());
        assertEquals("我的店铺", ((TextView) tab.getView().findViewById(R.id.my_shop_info)).getText().toString());
        // The tab stores the avatar path it fetched in the default preferences under avatar, so
        // the wait ends once that write lands.
        waitFor(() -> "avatar/shop.jpg".equals(PreferenceManager.getDefaultSharedPreferences(tab.getActivity())
                .getString("avatar", null)));

        // Each row holds the word of the screen it opens and has height once laid out.
        View page = tab.getView();
        // The page is measured at an exact width of 480 with unbounded height and then laid out,
        // so the rows and the avatar get real sizes to compare.
        page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        page.layout(0, 0, 480, page.getMeasuredHeight());
        // The avatar (a drawable with no size of its own) shows no smaller than the default one did.
        ImageView avatar = (ImageView) page.findViewById(R.id.avatar_icon);
        waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        assertTrue(avatar.getHeight() >= avatar.getResources().getDrawable(R.drawable.default_hd_avatar).getIntrinsicHeight());
        // Each row holds the view id, the activity it must open and the label its first child
        // shows.
        Object[][] entries = {{R.id.my_shop, MerchantShopUpdateActivity.class, "我的店铺"}, {R.id.settings, MerchantSettingsActivity.class, "设置"},
                {R.id.my_shopping, AccountOrderHistoryActivity.class, "我的订单"}, {R.id.my_account, AccountHistoryActivity.class, "我的账户"},
                {R.id.my_member, EntityMemberActivity.class, "会员"}, {R.id.my_favorite, SavedMessageListActivity.class, "我的收藏"},
                {R.id.person, UserInfoSettingsActivity.class, "个人信息"}, {R.id.common_address, CommonAddressActivity.class, "常用地址"},
                {R.id.msg_notification, NewMessageAdviseSettingsActivity.class, "新消息提醒"}};
        for (Object[] entry : entries) {
            ViewGroup row = (ViewGroup) page.findViewById((Integer) entry[0]);
            assertEquals(entry[2], ((TextView) row.getChildAt(0)).getText().toString());
            assertTrue(row.getHeight() > 0);
            Intent started = click(tab, (Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // Plain entries start their screen with no extras at all.
            assertEquals(null, started.getExtras());
        }

        assertEquals("店铺二维码", ((TextView) ((ViewGroup) page.findViewById(R.id.qr_code)).getChildAt(0)).getText().toString());
        Intent qr = click(tab, R.id.qr_code);
        assertEquals(MerchantQRCodeEncodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("TEXT_TYPE", qr.getStringExtra("ENCODE_TYPE"));
        // The QR payload is JSON holding the shop id. For example, shop 7 gives
        // {"function":"followEntity","entityID":7}.
        assertEquals("{\"function\":\"followEntity\",\"entityID\":" + shopId + "}", qr.getStringExtra("ENCODE_DATA"));
        assertEquals("QR_CODE", qr.getStringExtra("ENCODE_FORMAT"));
        // The QR screen is started with FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET set.
        assertTrue((qr.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) != 0);
    }

    @Test
    public void theTabComesBackAfterAPauseWithoutAStop() throws Exception {
        merchantWithAvatar("13600000013", "avatar/shop.jpg");
        // The controller is kept so that the host's lifecycle can be driven after the fragment is
        // added.
        ActivityController<BaseActivity> host = Robolectric.buildActivity(BaseActivity.class).setup();
        Bundle me = new Bundle();
        me.putString("key", "me");
        MerchantUserProfileFragment tab = (MerchantUserProfileFragment) Fragment.instantiate(host.get(),
                MerchantUserProfileFragment.class.getName(), me);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab, "me").commitNow();

        // A dialog over the screen pauses it without stopping it; closing the dialog resumes it.
        host.pause().resume();

        // After the host resumes, the shop name is still in place.
        assertEquals("老王水果店", ((TextView) tab.getView().findViewById(R.id.username_info)).getText().toString());
    }

    @Test
    public void saysWhenTheServiceHasNoAvatarForTheShop() throws Exception {
        int shopId = merchantWithAvatar("13600000012", "avatar/shop.jpg");
        // The shop is removed after the upload, so the tab's lookup finds no shop.
        service.store.entities.remove(shopId);

        meTab();

        // The toast comes from an asynchronous lookup, so the test waits for any toast before
        // checking its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("店铺不存在", ShadowToast.getTextOfLatestToast());
    }
}
