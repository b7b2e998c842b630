package merchant.payview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.unionpay.mobile.android.net.c;
import com.unionpay.uppay.PayActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import merchant.callback.PayInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The plug-in's host for the page tests: its activity with the pay JSON, and its server's answer. */
final class PayHost {
    private PayHost() {
    }

    static PayActivity open(String payJson) throws Exception {
        PayActivity host = Robolectric.buildActivity(PayActivity.class).setup().get();
        PayInfo.of(host).payJson = new JSONObject(payJson);
        return host;
    }

    static <T extends View> T show(PayActivity host, T page) {
        host.setContentView(page);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** What the plug-in's server answers next; null = no connection. */
    static void answer(String json) {
        c.setAnswerForTests(json == null ? c.NO_CONNECTION : c.OK,
                json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, its clock going on, until done holds (replies come on a worker thread). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The message of the alert showing, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }
}
