/*
 * Drives VipCardListView against answers queued through PayHost, with a reader connected under
 * serial 9876. Once shown, the page requests the card list. Each card comes as an array of id,
 * masked number and type, and clicking a card's ImageView unbinds that card. The tests cover
 * listing and unbinding, an error reply whose alert button finishes the host, and an empty list
 * whose message comes from the reply.
 */
package merchant.payview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.unionpay.mobile.android.net.c;
import com.unionpay.uppay.PayActivity;

import merchant.ViewTree;
import merchant.session.PaySession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VipCardListViewTest {
    @After
    public void noServer() {
        PayHost.answer(null);
    }

    @Test
    public void listsTheReadersCardsAndUnbindsOne() throws Exception {
        PaySession.getInstance().deviceConnected("9876");
        // Each inner array is one card, holding the id, masked number and card type; title sets
        // the page heading.
        PayHost.answer("{\"title\":\"已绑定的卡\",\"vipos_cards\":[[\"c1\",\"6222****1234\",\"借记卡\"],"
                + "[\"c2\",\"6225****5678\",\"信用卡\"]]}");
        PayActivity host = PayHost.open("{\"label\":\"VIPOS\"}");
        VipCardListView page = PayHost.show(host, new VipCardListView(host));
        // The reply arrives on a worker thread, so the test waits until two ImageViews, one per
        // card, have been drawn.
        PayHost.waitFor(() -> ViewTree.all(page, ImageView.class).size() == 2);
        assertEquals("{\"cmd\":\"getviposcards\",\"csn\":\"9876\"}", c.lastSentForTests());
        ViewTree.text(page, "已绑定的卡");
        ViewTree.text(page, "6222****1234");
        ViewTree.text(page, "信用卡");

        // An empty object is the unbind reply; after it the clicked card drops out and one
        // ImageView remains.
        PayHost.answer("{}");
        ViewTree.all(page, ImageView.class).get(0).performClick();
        PayHost.waitFor(() -> ViewTree.all(page, ImageView.class).size() == 1);
        // The unbind command names card c1 by the id from its array, not by its masked number, and
        // repeats the reader serial.
        assertEquals("{\"cmd\":\"unbindcard\",\"card\":\"c1\",\"csn\":\"9876\"}", c.lastSentForTests());
        ViewTree.text(page, "6225****5678");
    }

    @Test
    public void aFailedListLoadIsShownAndLeavesThePage() throws Exception {
        PayHost.answer("{\"error_code\":5,\"error_msg\":\"查询失败\"}");
        PayActivity host = PayHost.open("{\"label\":\"VIPOS\"}");
        PayHost.show(host, new VipCardListView(host));
        PayHost.waitFor(() -> "查询失败".equals(PayHost.alert()));

        // Pressing the alert's positive button finishes the host activity, so the page is left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void noCardsShowsTheServersEmptyText() throws Exception {
        PayHost.answer("{\"vipos_cards\":[],\"vipos_cards_empty\":\"还没有绑定的卡\"}");
        PayActivity host = PayHost.open("{\"label\":\"VIPOS\"}");
        VipCardListView page = PayHost.show(host, new VipCardListView(host));
        PayHost.waitFor(() -> ViewTree.all(page, android.widget.TextView.class).stream()
                .anyMatch(v -> "还没有绑定的卡".equals(v.getText().toString())));
    }
}
