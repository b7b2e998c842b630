/*
 * Receives callbacks from the Baidu push library and turns them into stored state, local
 * broadcasts and manager events. A successful bind saves the channel ids through PushStateStore,
 * marks the app bound and broadcasts a ChannelAccount inside the process. A successful unbind
 * clears only the bound flag. Pass-through messages are parsed as JSON and routed by their
 * custom_content fields to the public message, moments or notification handlers. Notification
 * arrival and click both store the business type, id and description in default shared preferences
 * and broadcast a BizAssignment while the app is in the foreground; only a click in the background
 * relaunches the app.
 */
package com.wn.wnbase.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.MomentsNotifier;
import com.wn.wnbase.managers.NotificationStatus;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.util.AppStateUtil;
import com.wn.wnbase.util.PushStateStore;
import com.wn.wnbase.util.SoundPlayer;

import java.util.List;

import merchant.channel.BizAssignment;
import merchant.channel.ChannelAccount;
import merchant.event.Tagged;
import merchant.messagelist.PublicMessage;
import merchant.moments.MomentsMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
    /**
     * Log tag for every message here.
     */
    public static final String TAG = BaiduPushMessageReceiver.class.getSimpleName();


    /**
     * Sends the bind result through LocalBroadcastManager, so only receivers in this process get
     * it; listeners must use this action and extra key.
     */
    private void sendBindBroadcast(Context context, ChannelAccount info) {
        Intent intent = new Intent("wn.weneber.baidu_push_binded_action");
        intent.putExtra("baidu_push_bind_info", info);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same local broadcast for a business assignment, with its own action and extra key.
     */
    private void sendArrivedBroadcast(Context context, BizAssignment assignment) {
        Intent intent = new Intent("wn.weneber.baidu_push_arrived_action");
        intent.putExtra("baidu_push_arrived_info", assignment);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

        // A nonzero errorCode stores and broadcasts nothing; the response is only logged.
        if (errorCode == 0) {
            // 绑定成功
            PushStateStore.saveBindInfo(context, channelId, appid, userId);
            PushStateStore.setBound(context, true);
            ChannelAccount pushInfo = new ChannelAccount();
            pushInfo.appID = appid;
            pushInfo.channelID = channelId;
            pushInfo.userID = userId;
            this.sendBindBroadcast(context, pushInfo);
            // The global config is notified last, after the state is saved and the broadcast is
            // sent.
            WNBaseApplication.getGlobalConfig().onPushBind(this);
        }

        logAndUpdate(context, responseString);
    }

    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        Log.d(TAG, messageString);

        // Null or empty payloads are ignored; text that is not valid JSON ends in the catch below.
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject messageObject = new JSONObject(message);
                if (messageObject.has("custom_content")) {
                    JSONObject customContent = messageObject.getJSONObject
                            ("custom_content");
                    // A message carrying message_category becomes a PublicMessage. Every field is
                    // read with a throwing getter, so if for example message_id is missing, the
                    // JSONException skips both this message and the content_type routing after it.
                    if (customContent.has("message_category") && customContent.getString("message_category") != null) {
                        PublicMessage msg = new PublicMessage();
                        msg.setMessage_content(customContent.getString("message_content"));
                        msg.setMessage_id(customContent.getInt("message_id"));
                        msg.setMessage_create_date(customContent.getLong("create_date"));
                        msg.setMessage_type(customContent.getString("message_type"));
                        msg.setEntity_id(customContent.getInt("entity_id"));
                        PublicMessageManager.getInstance().onNewMessage(msg);
                    }
                    // Routing compares content_type without case, so MOMENTS and moments both
                    // match, and any other value is ignored. One payload may yield both a
                    // PublicMessage and a moments or notification event.
                    if (customContent.has("content_type")) {
                        String contentType = customContent.getString("content_type");
                        if (contentType != null && "moments".equalsIgnoreCase(contentType)) {
                            MomentsMessage mmsg = new MomentsMessage();
                            mmsg.setEntity_id(customContent.getInt("entity_id"));
                            mmsg.setMoments_id(customContent.getInt("moments_id"));
                            mmsg.setPost_id(customContent.getInt("post_id"));
                            MomentsNotifier.getInstance().onNewMoments(mmsg);
                        } else if (contentType != null && "notification".equalsIgnoreCase(contentType)) {
                            NotificationStatus.getInstance().markNewNotification();
                            SoundPlayer.getInstance().playSound(3, 0);
                            String businessType = customContent.optString("business_type");
                            if ("grabbed".equalsIgnoreCase(businessType)) {
                                WNBaseApplication.getGlobalConfig().postEvent(new Tagged(11, 2, businessType));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);

        // Without custom content the click is only logged; the title is never stored.
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;
            try {
                customJson = new JSONObject(customContentString);
                // isNull is true for a missing key as well as a JSON null, so both skip the rest.
                // biz_id uses a throwing getter, so a biz_type without biz_id stores nothing.
                if (!customJson.isNull("biz_type")) {
                    String bizType = customJson.getString("biz_type");
                    String bizId = customJson.getString("biz_id");
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                    // isHelp is true for exactly three types, matched case-sensitively.
                    boolean isHelp = bizType.equals("help_new")
                            || bizType.equals("help_grab_assigned")
                            || bizType.equals("help_grab_completed");

                    // is_help_assign is written only while it is false, so once true it stays
                    // true: a help_new click sets it, and a later click of another type leaves it
                    // true. Nothing in this receiver sets it back to false.
                    if (!sharedPref.getBoolean("is_help_assign", false)) {
                        sharedPref.edit().putBoolean("is_help_assign", isHelp).apply();
                    }
                    // The latest notification overwrites the stored biz_type, biz_id and
                    // description; each key is written by its own asynchronous apply.
                    sharedPref.edit().putString("biz_type", bizType).apply();
                    sharedPref.edit().putString("biz_id", bizId).apply();
                    sharedPref.edit().putString("description", description).apply();

                    // In the foreground the assignment is broadcast. Otherwise the launch intent
                    // for getAppPackageName is started with NEW_TASK and RESET_TASK_IF_NEEDED flags.
                    if (AppStateUtil.isAppForeground(context)) {
                        this.sendArrivedBroadcast(context, new BizAssignment(description, bizType, bizId, isHelp));
                    } else {
                        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(getAppPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "通知到达 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);

        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;
            try {
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("biz_type")) {
                    String bizType = customJson.getString("biz_type");
                    String bizId = customJson.getString("biz_id");

                    boolean isHelp = bizType.equals("help_new")
                            || bizType.equals("help_grab_assigned")
                            || bizType.equals("help_grab_completed");

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    if (!sharedPref.getBoolean("is_help_assign", false)) {
                        sharedPref.edit().putBoolean("is_help_assign", isHelp).apply();
                    }
                    sharedPref.edit().putString("biz_type", bizType).apply();
                    sharedPref.edit().putString("biz_id", bizId).apply();
                    sharedPref.edit().putString("description", description).apply();

                    // In the background an arrival only changes the stored values; unlike a click,
                    // it never starts an activity.
                    if (AppStateUtil.isAppForeground(context)) {
                        this.sendArrivedBroadcast(context, new BizAssignment(description, bizType, bizId, isHelp));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

        logAndUpdate(context, responseString);
    }

    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

        logAndUpdate(context, responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Log.d(TAG, responseString);

        logAndUpdate(context, responseString);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.d(TAG, responseString);

        // Only a successful unbind clears the bound flag; the ids saved at bind time stay in
        // place.
        if (errorCode == 0) {
            // 解绑定成功
            PushStateStore.setBound(context, false);
        }
        logAndUpdate(context, responseString);
    }

    private void logAndUpdate(Context context, String log) {
        updateContent(context, log, null);
    }

    /**
     * Ignores message and data and logs only a fixed line, so responses reach the log only through
     * the callers' own Log.d.
     */
    private void updateContent(Context context, String message, String data) {
        Log.d(TAG, "updateContent");
    }

    /**
     * Names the package whose launch intent a background notification click starts; being
     * protected, it can be overridden by a subclass.
     */
    protected String getAppPackageName() {
        return null;
    }
}
