/*
 * Drives ActivityPayView inside a PayActivity opened by PayHost, with card readers supplied by a
 * DeviceManager registered on the host. In the first test a reader is found before the page is
 * shown, a PIN is typed, and the server answers with a failure status; the test checks both the
 * alert text and the exact command sent. In the second test the page first shows the prompt for a
 * missing reader, and readers are then added while it is on screen. After each test the server
 * answer is reset to no connection.
 */
package merchant.payview;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.unionpay.mobile.android.net.c;
import com.unionpay.uppay.PayActivity;

import merchant.ViewTree;
import merchant.cashier.CashierItem;
import merchant.device.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityPayViewTest {
    @After
    public void noServer() {
        PayHost.answer(null);
    }

    /**
     * The registration key is DeviceManager.class.toString(), that is, the text "class" followed
     * by the class's full name.
     */
    private static DeviceManager readers(PayActivity host) {
        DeviceManager readers = new DeviceManager();
        host.register(DeviceManager.class.toString(), readers);
        return readers;
    }

    @Test
    public void paysWithTheHostsReaderAndThePinAndShowsTheServersAnswer() throws Exception {
        PayActivity host = PayHost.open("{\"label\":\"刷卡支付\"}");
        readers(host).deviceFound(new CashierItem("r1", "读卡器 1", "", (byte) 0));
        ActivityPayView page = PayHost.show(host, new ActivityPayView(host));
        ViewTree.text(page, "刷卡支付");
        ViewTree.text(page, "读卡器 1");

        ViewTree.all(page, EditText.class).get(0).setText("123456");
        PayHost.answer("{\"status\":\"03\",\"fail_msg\":\"余额不足\"}");
        ViewTree.text(page, "确定").performClick();
        PayHost.waitFor(() -> "余额不足".equals(PayHost.alert()));
        // The PIN is sent prefixed with pin=, and the device is named by the reader id r1, not by
        // its display name.
        assertEquals("{\"cmd\":\"pay\",\"device\":\"r1\",\"pin\":\"pin=123456\"}", c.lastSentForTests());
    }

    @Test
    public void readersFoundLaterAreAddedToTheList() throws Exception {
        PayActivity host = PayHost.open("{\"label\":\"刷卡支付\"}");
        DeviceManager readers = readers(host);
        ActivityPayView page = PayHost.show(host, new ActivityPayView(host));
        ViewTree.text(page, "请连接刷卡器");

        readers.deviceFound(new CashierItem("r1", "读卡器 1", "", (byte) 0));
        readers.deviceFound(new CashierItem("r2", "读卡器 2", "", (byte) 0));
        ViewTree.text(page, "读卡器 1");
        ViewTree.text(page, "读卡器 2");
    }
}
