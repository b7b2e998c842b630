/*
 * Opens a customer's profile the way the members list does, with account_id and member_query
 * extras, after signing a merchant in through ShopSetupLogIn. The profile loads from the service,
 * so each test waits for the name label to fill. The first test also presses the chat button and
 * confirms the dialog. It then checks that the chat intent carries both account ids, entity id 0
 * and the customer's name.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.ShopSetupLogIn;
import com.wn.merchant.StandInSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

/** A member's profile from the stand-in, as the members list opens it; its chat button starts a chat with them. */
@RunWith(RobolectricTestRunner.class)
public class CustomerProfileActivityTest extends StandInSupport {

    @Test
    public void showsTheMemberAndStartsAChat() throws Exception {
        Store.Account merchant = ShopSetupLogIn.account(service, "13900000021");
        // The merchant gets a shop before signing in; the second test's merchant has none.
        ShopSetupLogIn.shop(service, merchant, "水果店", 101);
        Store.Account customer = ShopSetupLogIn.account(service, "13900000022");
        customer.userName = "小李";
        // Signs in as the merchant, who becomes the local side of the chat.
        ShopSetupLogIn.logIn("13900000021");

        Intent intent = new Intent().putExtra("account_id", customer.id).putExtra("member_query", true);
        CustomerProfileActivity activity = Robolectric.buildActivity(CustomerProfileActivity.class, intent).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.user_name_label);
        // The name arrives only after the profile request answers.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("小李", name.getText().toString());
        // block_panel stays gone for a member query.
        assertEquals(View.GONE, activity.findViewById(R.id.block_panel).getVisibility());
        // A new customer has no trades, so the count reads 0 after the localized caption.
        assertEquals(activity.getString(R.string.total_trade_count) + ": 0",
                ((TextView) activity.findViewById(R.id.total_trade_count)).getText().toString());

        activity.findViewById(R.id.send_message_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog so the started chat activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(merchant.id, chat.getIntExtra("local_account_id", 0));
        assertEquals(customer.id, chat.getIntExtra("remote_account_id", 0));
        // The -1 default tells a missing extra apart from the 0 the intent carries, even though
        // this merchant has a shop.
        assertEquals(0, chat.getIntExtra("entity_id", -1));
        assertEquals("小李", chat.getStringExtra("remote_name"));
    }

    @Test
    public void aNonMembersProfileKeepsItsPictureNameAndChatButtonOnScreen() throws Exception {
        Store.Account merchant = ShopSetupLogIn.account(service, "13900000023");
        Store.Account customer = ShopSetupLogIn.account(service, "13900000024");
        customer.userName = "小王";
        ShopSetupLogIn.logIn(merchant.phone);

        // member_query false opens the profile of a non-member.
        Intent intent = new Intent().putExtra("account_id", customer.id).putExtra("member_query", false);
        CustomerProfileActivity activity = Robolectric.buildActivity(CustomerProfileActivity.class, intent).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.user_name_label);
        waitFor(() -> name.getText().length() > 0);
        assertOnScreen(activity.findViewById(R.id.avatar_image));
        assertOnScreen(name);
        assertOnScreen(activity.findViewById(R.id.send_message_button));
        // The four medals the page shows each stand with a picture.
        for (int id : new int[] {R.id.medal_1, R.id.medal_2, R.id.medal_3, R.id.medal_4}) {
            // Each medal view must be on screen.
            assertOnScreen(activity.findViewById(id));
        }
    }
}
