package com.wn.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.merchant.activities.MerchantSplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import merchant.account.AccountInfo;
import merchant.storage.AccountAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Store;

/**
 * The start command (README): runs the app from its launcher in Robolectric against the service
 * stand-in, follows the screens it opens, prints what the last one shows and saves it as
 * target/screen.png. With -Dstart.session=true the device holds a stored session of a merchant with a
 * shop, so the app goes on to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInSupport {

    /** A merchant with a shop in the stand-in whose session token is stored on the device, as after a log-in. */
    private static void storeSession() throws Exception {
        // The helper gives the account the password "secret" and the city fields; the shop is
        // created with category 101.
        Store.Account account = ShopSetupLogIn.account(service, "13800000000");
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        AccountInfo stored = new AccountInfo();
        stored.setAccountId(String.valueOf(account.id));
        stored.setToken(account.token);
        AccountAdapter.getInstance().saveAccount(stored);
        // Set after saveAccount, so the current id names a row that is already stored.
        AccountAdapter.getInstance().setCurrentAccount(stored.getAccountId());
    }

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is false when the property is absent, so a plain run starts with no
        // stored session.
        if (Boolean.getBoolean("start.session")) {
            storeSession();
        }
        Activity screen = Robolectric.buildActivity(MerchantSplashActivity.class).setup().get();
        // At most five hops, so screens that keep starting each other cannot loop forever; a
        // screen that starts nothing within three seconds ends the walk at once.
        for (int i = 0; i < 5; i++) {
            Intent next = null;
            long end = System.currentTimeMillis() + 3000;
            while (next == null && System.currentTimeMillis() < end) {
                // Idling runs the main-thread work that is due, such as replies posted from
                // background requests; polling every 20 ms gives them time to start the next
                // screen.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
                Thread.sleep(20);
            }
            if (next == null) {
                break;
            }
            // The intent names only a class; asSubclass rejects a non-activity, and building with
            // the intent hands its extras to the new screen.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // One more idle, so the last screen's pending work runs before its texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        printTexts(root);
        try {
            // The decor view is measured and laid out at exactly 480x800 px before drawing, so it
            // matches the bitmap whatever size Robolectric gave the window.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Saved " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so children of an
        // invisible parent are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in layout order, so texts print in the order they
            // are nested.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
