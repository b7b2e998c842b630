/*
 * Checks that a clicked notification carrying a help_new payload is written to the default shared
 * preferences and sent on again as a local broadcast. The test first registers a receiver for the
 * arrival action. It then calls onNotificationClicked directly with a title, a description and a
 * JSON payload, and checks the stored fields. Only after that does it drain the main looper, so
 * the queued local broadcast is delivered before its BizAssignment extra is read.
 */
package com.wn.wnbase.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import merchant.channel.BizAssignment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base Baidu push receiver: a clicked business notification, called back as the push service does. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPushMessageReceiverTest {

    @Test
    public void aClickedHelpNotificationIsStoredAndBroadcastInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        // Collects every delivered intent; it is final so the anonymous receiver can add to it.
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("wn.weneber.baidu_push_arrived_action"));

        // The third argument is the JSON payload, and its biz_type and biz_id are the values that
        // end up in preferences.
        new BaiduPushMessageReceiver().onNotificationClicked(app, "新任务", "有人需要帮忙",
                "{\"biz_type\":\"help_new\",\"biz_id\":\"42\"}");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("help_new", prefs.getString("biz_type", null));
        assertEquals("42", prefs.getString("biz_id", null));
        assertTrue(prefs.getBoolean("is_help_assign", false));
        // LocalBroadcastManager delivers on the main looper, so without idling here received would
        // stay empty and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        Intent broadcast = received.get(0);
        assertEquals("wn.weneber.baidu_push_arrived_action", broadcast.getAction());
        BizAssignment assignment = (BizAssignment) broadcast.getSerializableExtra("baidu_push_arrived_info");
        assertEquals("42", assignment.biz_id);
        // The description argument, not the title, becomes the assignment's desc.
        assertEquals("有人需要帮忙", assignment.desc);
        assertTrue(assignment.is_help_assign);
    }
}
