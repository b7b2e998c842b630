/*
 * Exercises ColorfulPayView against the PaySession singleton, which is closed before each page is
 * opened. The first test follows the page through the reader lifecycle: connect, error code 0,
 * removal and release, which ends reading. The second connects a reader, puts the page into its
 * waiting-for-rules state and feeds it a rules reply with one password field. It then checks that
 * the pay button stays disabled until that field holds text.
 */
package merchant.payview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.uppay.PayActivity;

import merchant.ViewTree;
import merchant.cashier.JsonStore;
import merchant.session.PaySession;
import merchant.timer.PasswordPad;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorfulPayViewTest {
    /**
     * One password rule named pin plus the button label; the second test finds the pay button by
     * this label.
     */
    private static final String RULES = "{\"rules\":[{\"name\":\"pin\",\"type\":\"password\",\"label\":\"密码\"}],"
            + "\"rules_button\":{\"label\":\"付款\"}}";
    private final PaySession session = PaySession.getInstance();
    private ColorfulPayView page;

    @Before
    public void openPage() throws Exception {
        // The session is a shared singleton, so closing it first keeps one test's reader state out
        // of the next.
        session.close();
        PayActivity host = PayHost.open("{\"label\":\"VIPOS\"}");
        page = PayHost.show(host, new ColorfulPayView(host, new JsonStore()));
    }

    @After
    public void noServer() {
        PayHost.answer(null);
    }

    @Test
    public void followsTheReaderThroughTheSession() throws Exception {
        assertTrue(session.isReading());
        ViewTree.text(page, "请连接刷卡器");
        // until the reader reports it has started, the rules reply is dropped
        page.onResponse(new JSONObject(RULES));
        assertTrue(ViewTree.all(page, PasswordPad.class).isEmpty());
        session.deviceConnected("9876");
        // After connecting, error code 0 moves the page to the reading label, which is built from
        // the pay JSON's label VIPOS.
        session.deviceError(0);
        ViewTree.text(page, "VIPOS 读卡中");
        session.deviceRemoved();
        ViewTree.text(page, "请连接刷卡器");
        page.release();
        assertFalse(session.isReading());
    }

    @Test
    public void aStartedReaderTakesTheRulesAndThePinEnablesPaying() throws Exception {
        session.deviceConnected("9876");
        // Setting the package field directly skips the reader start-up steps that the first test
        // goes through.
        page.state = 3; // waiting for the rules
        page.onResponse(new JSONObject(RULES));
        TextView pay = ViewTree.text(page, "付款");
        assertFalse(pay.isEnabled());
        ViewTree.all(page, EditText.class).get(0).setText("123456");
        assertTrue(pay.isEnabled());
    }
}
