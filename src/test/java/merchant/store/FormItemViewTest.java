/*
 * Builds a standalone UserNameItemView with a custom button text and a selection listener that
 * records each call and the values it receives. The test enters an invalid user name and a
 * password, and checks that the button stays disabled yet still reports a click, with noPayment
 * true and no values. It then swaps in a valid name and checks that the click now reports
 * noPayment false with the user_name value.
 */
package merchant.store;

import static merchant.ViewTree.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import merchant.widget.InputFormView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The form item's confirm button: locked while the form is incomplete, and its click reports the item. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormItemViewTest {

    @Test
    public void confirmFollowsTheFormAndReportsItsValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserNameItemView item = new UserNameItemView(activity);
        item.setButtonText("登录付款");
        // The label is set before buildLayout; the assertion below reads it from the built button.
        item.buildLayout();
        final List<String> calls = new ArrayList<String>();
        final List<InputFormView.FieldValues> values = new ArrayList<InputFormView.FieldValues>();
        // Calls and values go into parallel lists, so index 0 of each belongs to the first click
        // and index 1 to the second.
        item.setSelectionListener(new FormItemView.PayCallback() {
            public void onSelected(int id, boolean noPayment, int choice, InputFormView.FieldValues payment) {
                calls.add(id + " " + noPayment + " " + choice);
                values.add(payment);
            }
        });
        activity.setContentView(item);
        Button confirm = all(item, Button.class).get(0);
        List<EditText> fields = all(item, EditText.class);
        assertEquals("登录付款", confirm.getText().toString());
        assertFalse(confirm.isEnabled());

        // a user name outside the allowed characters keeps the form locked
        fields.get(0).setText("li lei!");
        fields.get(1).setText("secret");
        assertFalse(confirm.isEnabled());
        // performClick fires the listener even on a disabled button, and the item then reports
        // noPayment true and passes null values.
        confirm.performClick();
        assertEquals("2 true 0", calls.get(0));
        assertNull(values.get(0));

        // Letters, underscore, at sign and dot are all accepted, so together with the password
        // already entered the form unlocks.
        fields.get(0).setText("li_lei@pay.cn");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals("2 false 0", calls.get(1));
        // Values are keyed by field name, and the user field's key is user_name.
        assertEquals("li_lei@pay.cn", values.get(1).get("user_name"));
    }
}
