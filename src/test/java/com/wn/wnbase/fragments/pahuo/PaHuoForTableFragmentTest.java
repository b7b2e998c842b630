/*
 * Sets up a merchant account, reports a nearby user location and adds a nearby shop to the service
 * store, then shows the My Request tab with invoke_source 1 and waits for its count line. The
 * first post fails because the device position has no street name. An address picked through the
 * location action is returned to the host, the count line reloads under that address, and a second
 * post starts the label screen with the picked address and coordinates. The other test checks that
 * a tab restored after its screen is recreated still handles the post click.
 */
package com.wn.wnbase.fragments.pahuo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wn.merchant.R;
import com.wn.wnbase.activities.chooseAddress.ChooseAddressActivity;
import com.wn.wnbase.activities.paihuo.LabelManagerActivity;
import com.wn.wnbase.activities.paihuo.TaskTestSupport;

import merchant.help2.HelpRequests;
import merchant.task.TaskController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** The My Request tab: how many shops and users are around the place, and posting a task from there. */
@RunWith(RobolectricTestRunner.class)
public class PaHuoForTableFragmentTest extends TaskTestSupport {

    @Test
    public void countsTheShopsAndUsersAroundAndPostsFromAPickedAddress() throws Exception {
        Store.Account me = merchant("13800000031", "老王", 31.23, 121.47);
        Reply reported = new Reply();
        // This reported position, just off the merchant's own, is expected to be the one user
        // counted; the test waits for the reply so that the count can include it.
        new HelpRequests(new TaskController()).reportLocation(31.231, 121.471, reported.ref());
        waitFor(() -> reported.success != null);
        int shop = service.store.newEntityId();
        // A shop 0.002° north and east of the merchant, expected to be the one shop counted.
        service.store.entities.put(shop, new JSONObject().put("entity_id", shop).put("entity_name", "隔壁小店")
                .put("entity_location", new JSONObject().put("lat", 31.232).put("lng", 121.472)));
        Bundle args = new Bundle();
        args.putInt("invoke_source", 1);

        PaHuoForTableFragment tab = show(PaHuoForTableFragment.class, args);
        waitFor(() -> text(tab.getView(), R.id.amount_count).length() > 0);
        assertEquals("有1个商家和1个用户", text(tab.getView(), R.id.amount_count));

        // The device's position has no street name here, so posting asks for an address first.
        tab.getView().findViewById(R.id.pahuo).performClick();
        assertEquals("获取地理位置失败，请重新指定地址！", ShadowToast.getTextOfLatestToast());
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_location));
        ShadowActivity host = shadowOf(tab.getActivity());
        // getNextStartedActivityForResult returns the request the location action made, so its
        // intent can be answered with receiveResult below.
        Intent pick = host.getNextStartedActivityForResult().intent;
        assertEquals(ChooseAddressActivity.class.getName(), pick.getComponent().getClassName());
        // lat and lng are passed as strings, and the same strings must reach the label screen
        // unchanged.
        host.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("address", "南京东路1号")
                .putExtra("lat", "31.2301").putExtra("lng", "121.4701"));
        waitFor(() -> text(tab.getView(), R.id.amount_count).startsWith("南京东路1号"));

        tab.getView().findViewById(R.id.pahuo).performClick();
        Intent next = host.getNextStartedActivity();
        assertEquals(LabelManagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("南京东路1号", next.getStringExtra("address"));
        assertEquals("31.2301", next.getStringExtra("lat"));
        assertEquals("121.4701", next.getStringExtra("lng"));
    }

    @Test
    public void theTabRestoredAfterItsScreenIsRecreatedStillPosts() throws Exception {
        merchant("13800000032", "老王", 31.23, 121.47);
        Bundle args = new Bundle();
        args.putInt("invoke_source", 1);
        ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
        // Fragment.instantiate stores args as the fragment's arguments, which the fragment manager
        // restores along with the fragment after recreate.
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, Fragment.instantiate(screen.get(), PaHuoForTableFragment.class.getName(), args)).commitNow();

        screen.recreate();

        // After recreate the tab is a new instance, so it is looked up again in the new screen's
        // fragment manager.
        Fragment tab = screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        tab.getView().findViewById(R.id.pahuo).performClick();
        assertEquals("获取地理位置失败，请重新指定地址！", ShadowToast.getTextOfLatestToast());
    }
}
