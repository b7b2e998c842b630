/*
 * Builds CardBuilderLayout cards and checks the views they produce and the calls they make through
 * CardCallbacks. The first test saves a last user in the plug-in's preferences and builds a
 * link-mode card whose mask also holds the list mode and the subtitle flag. It then steps through
 * the card: the user field is prefilled, confirm unlocks once a password is typed and reports
 * selection 2, the link reports its label and href, and the toolbar stays visible with its
 * remaining options. The second test builds cards with no saved user and checks that the toolbar
 * is hidden and that the content text is empty or null.
 */
package merchant.store;

import static merchant.ViewTree.all;
import static merchant.ViewTree.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import merchant.widget.InputFormView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card builder's log-in card: the user form with its links above the options toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardBuilderLayoutTest {

    /** Records what the card reports to its host. */
    static class Host implements CardBuilderLayout.CardCallbacks {
        /**
         * Each callback appends one line, so the indexes used in the assertions follow the order
         * of the clicks.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Form values from the latest onSelected, kept so the test can read fields by name.
         */
        InputFormView.FieldValues values;

        public void onSelected(int id, boolean noPayment, int choice, InputFormView.FieldValues values) {
            calls.add("selected " + id + " " + noPayment + " " + choice);
            this.values = values;
        }

        public void onResult(String label, String href) {
            calls.add("link " + label + " " + href);
        }

        public void onOptionClicked(int id) {
            calls.add("option " + id);
        }

        public void onCardSelected(int index) {
            calls.add("card " + index);
        }
    }

    @Test
    public void linkCardLogsInWithTheSavedUserAndOffersTheOtherOptions() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the card built next can read last_user.
        activity.getSharedPreferences("UnionPayPluginEx.pref", Context.MODE_PRIVATE).edit().putString("last_user", "li.lei@pay").commit();
        CardBuilderLayout card = CardBuilderLayout.createWithIcon(activity, new ColorDrawable(Color.WHITE))
                .setMode(CardMode.MODE_LINK)
                .setMask(CardMode.MODE_LIST | CardMode.MODE_LINK | CardMode.FLAG_SUBTITLE)
                .setSubtitle("其他支付方式")
                .setIconOverlay(new ColorDrawable(Color.GRAY))
                .setPrimaryData(new JSONObject("{\"label\":\"忘记密码\",\"href\":\"https://pay.example/forgot\"}"));
        // Called once every setter has run; the checks below read the views that exist after this
        // call.
        card.build();
        Host host = new Host();
        card.setCallbacks(host);
        activity.setContentView(card);

        // the log-in form, with the last user filled in and the link below the button
        assertEquals(CardMode.MODE_LINK.intValue(), card.getMode());
        text(card, "链接");
        List<EditText> fields = all(card, EditText.class);
        // The first EditText is the user field, already holding the saved last_user.
        assertEquals("li.lei@pay", fields.get(0).getText().toString());
        assertEquals("li.lei@pay", card.getContentText());
        Button confirm = all(card, Button.class).get(0);
        assertEquals("打开", confirm.getText().toString());
        // With a user name but no password the form is incomplete, so confirm starts disabled.
        assertFalse(confirm.isEnabled());

        fields.get(1).setText("secret");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Id 2 comes from the user-name item, noPayment is false because the form is complete, and
        // the choice is 0.
        assertEquals("selected 2 false 0", host.calls.get(0));
        assertEquals("secret", host.values.get("password"));

        text(card, "忘记密码").performClick();
        assertEquals("link 忘记密码 https://pay.example/forgot", host.calls.get(1));

        // the link bit went to the form, so the toolbar keeps the list and subtitle options
        OptionListView toolbar = all(card, OptionListView.class).get(0);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The toolbar shows its prompt text, which means the options list was drawn.
        text(toolbar, "请选择");
        ((View) text(toolbar, "其他支付方式").getParent()).performClick();
        // The subtitle row reports option 4.
        assertEquals("option 4", host.calls.get(2));
    }

    @Test
    public void overlayCardHidesTheToolbarItsModeAlreadyShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both overlay arguments are null, and this test saved no last_user.
        CardBuilderLayout card = CardBuilderLayout.createWithOverlay(activity, null, null);
        // the link bit is the form's, so no option is left; no user was saved, so the form is empty
        assertEquals(View.GONE, all(card, OptionListView.class).get(0).getVisibility());
        assertEquals("", card.getContentText());
        // The card holds exactly one user-name form item.
        assertEquals(1, all(card, UserNameItemView.class).size());
        // An icon card on which build was not called gives null, unlike the empty string from the
        // overlay card above.
        assertNull(CardBuilderLayout.createWithIcon(activity, null).getContentText());
    }
}
