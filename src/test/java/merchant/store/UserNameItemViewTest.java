/*
 * Tests the user-name and password form item: its title, its two input hints, and the pair of
 * links below the form. Links are set from JSON objects with label and href keys, and each tap
 * passes both values to the result listener. The second test covers the link row before any label
 * exists, and what happens when a label arrives after buildLayout.
 */
package merchant.store;

import static merchant.ViewTree.all;
import static merchant.ViewTree.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The user/password item: its two links below the form report their label and address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserNameItemViewTest {

    @Test
    public void linksReportTheirLabelAndAddress() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserNameItemView item = new UserNameItemView(activity);
        item.setTitle("银联账户登录");
        item.setButtonText("登录付款");
        item.setLeftLabel(new JSONObject("{\"label\":\"忘记密码\",\"href\":\"https://pay.example/forgot\"}"));
        item.setRightLabel(new JSONObject("{\"label\":\"注册\",\"href\":\"https://pay.example/join\"}"));
        item.buildLayout();
        final List<String> links = new ArrayList<String>();
        item.setResultListener(new FormItemView.ResultListener() {
            public void onResult(String label, String href) {
                links.add(label + " " + href);
            }
        });
        activity.setContentView(item);

        text(item, "银联账户登录");
        // The hints are never set by the test, so they come from the item itself; the first
        // EditText is the user name and the second the password.
        assertEquals("用户名", all(item, EditText.class).get(0).getHint().toString());
        assertEquals("密码", all(item, EditText.class).get(1).getHint().toString());
        text(item, "忘记密码").performClick();
        text(item, "注册").performClick();
        // Reports arrive in tap order, each one the label and the href joined by a single space.
        assertEquals("[忘记密码 https://pay.example/forgot, 注册 https://pay.example/join]", links.toString());
    }

    @Test
    public void linkRowIsHiddenUntilALabelArrives() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserNameItemView item = new UserNameItemView(activity);
        item.buildLayout();
        activity.setContentView(item);
        List<TextView> texts = all(item, TextView.class);
        // The last TextView in tree order is taken as the right link, and its parent as the link
        // row.
        View linkRow = (View) texts.get(texts.size() - 1).getParent();
        assertEquals(View.GONE, linkRow.getVisibility());

        // an empty label leaves the row hidden; a later label fills it in and shows it
        item.setRightLabel(new JSONObject("{\"label\":\"\"}"));
        assertEquals(View.GONE, linkRow.getVisibility());
        item.setRightLabel(new JSONObject("{\"label\":\"注册\",\"href\":\"https://pay.example/join\"}"));
        assertEquals(View.VISIBLE, linkRow.getVisibility());
        // The same TextView object from before now shows the new label, so setRightLabel updates
        // the built view rather than needing another buildLayout.
        assertEquals("注册", texts.get(texts.size() - 1).getText().toString());
    }
}
