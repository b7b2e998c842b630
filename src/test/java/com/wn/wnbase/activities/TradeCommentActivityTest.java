/*
 * Tests TradeCommentActivity as a customer writing a comment on a shop. The composer helper
 * creates an owner with a shop and a separate customer, logs the customer in, and opens the
 * activity with the extras the comment list sends. It then picks four stars, types the text and
 * taps publish. One test follows an accepted comment through the success dialog until the activity
 * finishes. The other shows that a short text is refused on the device, with nothing reaching the
 * service.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.OrderEndpoints;
import standin.Store;

/** A customer writes a comment on a shop, opened from the shop's comment list as it opens the composer. */
@RunWith(RobolectricTestRunner.class)
public class TradeCommentActivityTest extends StandInSupport {

    /**
     * Set by composer and read after publishing to see what the shop received as its last comment.
     */
    private JSONObject shop;

    private TradeCommentActivity composer(String ownerPhone, String customerPhone, String text) throws Exception {
        Store.Account owner = ShopSetupLogIn.account(service, ownerPhone);
        shop = ShopSetupLogIn.shop(service, owner, "老王水果店", 101);
        Store.Account customer = ShopSetupLogIn.account(service, customerPhone);
        // The customer is logged in after both accounts exist, so the screen opens under the
        // customer's session.
        ShopSetupLogIn.logIn(customerPhone);
        Intent intent = new Intent().putExtra("account_id", customer.id).putExtra("entity_id", shop.getInt("entity_id")).putExtra("trade_id", 0);
        TradeCommentActivity screen = Robolectric.buildActivity(TradeCommentActivity.class, intent).setup().get();
        // The fourth star sets the rating, and the accepted test expects comment_star 4 on the
        // shop.
        screen.findViewById(R.id.start_button_4).performClick();
        ((EditText) screen.findViewById(R.id.comment_content)).setText(text);
        View publish = screen.findViewById(R.id.publish_comment_button);
        // Publish must be visible on screen before it is clicked, so a layout that pushes it out
        // of view fails here.
        assertOnScreen(publish);
        publish.performClick();
        return screen;
    }

    @Test
    public void theCommentReachesTheShop() throws Exception {
        TradeCommentActivity screen = composer("13700001641", "13700001642", "苹果很新鲜,送货也很快,下次还来买");
        // The service answers asynchronously, so the test waits for the result dialog to appear.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("你的评论已成功提交", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        JSONObject last = shop.getJSONObject("last_comment");
        assertEquals(4, last.getInt("comment_star"));
        assertEquals("苹果很新鲜,送货也很快,下次还来买", last.getString("comment_content"));
        // Pressing button2 of the success dialog must finish the composer.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aShortCommentIsRefusedBeforeSending() throws Exception {
        // This text is too short, so only the lack-of-words toast appears and no request is made.
        TradeCommentActivity screen = composer("13700001643", "13700001644", "很好");

        assertEquals(screen.getString(R.string.trade_comment_lack_words), ShadowToast.getTextOfLatestToast());
        // Neither the shop record nor the stored comments may hold anything after the refusal.
        assertNull(shop.optJSONObject("last_comment"));
        assertTrue(OrderEndpoints.of(service.store).comments.isEmpty());
    }
}
