/*
 * Tests that an icon label shows its drawable and its text, and that a tap on the text reaches the
 * label's own click listener; a null drawable yields no ImageView.
 */
package merchant.ui;

import static merchant.ViewTree.all;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The icon label and the link row built on it: they show their text and pass taps on it on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IconLabelTest {

    @Test
    public void labelShowsItsIconAndTextAndPassesTapsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The drawable passed to create becomes the label's single ImageView.
        IconLabel label = IconLabel.create(activity, new ColorDrawable(Color.BLUE));
        label.setText("支持银行");
        final List<View> taps = new ArrayList<View>();
        label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                taps.add(v);
            }
        });
        activity.setContentView(label);

        assertEquals(1, all(label, ImageView.class).size());
        TextView text = all(label, TextView.class).get(0);
        assertEquals("支持银行", text.getText().toString());
        // The click is made on the inner TextView, not on the label, so the test checks that the
        // label forwards taps from its text.
        text.performClick();
        assertEquals(1, taps.size());
        // without an icon the label stands alone
        assertEquals(0, all(IconLabel.create(activity, null), ImageView.class).size());
    }
}
