/*
 * Tests a link row created from a JSON object with label and href. The label is shown with exactly
 * one underline span, a tap on it reaches the listener set with setClickListener, and getHref
 * returns the stored address. A null JSON object makes create return null instead of a row.
 */
package merchant.ui;

import static merchant.ViewTree.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The link row: shows its label underlined, keeps its address, and passes taps on the label on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkRowTest {

    @Test
    public void showsTheLinkAndPassesTapsOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument is passed as null in both calls in this test.
        LinkRow row = LinkRow.create(activity, new JSONObject("{\"label\":\"用户协议\",\"href\":\"https://pay.example/terms\"}"), null);
        final List<String> opened = new ArrayList<String>();
        // A final copy of the row lets the anonymous listener read its href at tap time.
        final LinkRow shown = row;
        row.setClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                opened.add(shown.getHref());
            }
        });
        activity.setContentView(row);

        TextView text = all(row, TextView.class).get(0);
        assertEquals("用户协议", text.getText().toString());
        Spanned shownText = (Spanned) text.getText();
        // One UnderlineSpan over the whole shown text is expected, not one per character or none.
        assertEquals(1, shownText.getSpans(0, shownText.length(), UnderlineSpan.class).length);
        text.performClick();
        assertEquals("[https://pay.example/terms]", opened.toString());
        // no link data, no row
        assertNull(LinkRow.create(activity, null, null));
    }
}
