package com.wn.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.wnbase.util.ServiceHosts;
import com.wn.wnbase.util.StorageUtil;

import org.junit.After;
import org.junit.Assert;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.ServiceStandIn;

/** Base of the tests that run the app against the service stand-in on this machine. */
public abstract class StandInSupport {

    protected static ServiceStandIn service;

    @BeforeClass
    public static void startService() throws Exception {
        service = ServiceStandIn.start(0);
        System.setProperty(ServiceHosts.PROPERTY, service.baseUrl());
    }

    @AfterClass
    public static void stopService() {
        System.clearProperty(ServiceHosts.PROPERTY);
        service.stop();
    }

    /**
     * The app keeps its state in static singletons, which outlive one test's application in
     * Robolectric's shared sandbox: drop them so that every test starts like a fresh process.
     */
    /** Listeners handed to the app's managers, which keep them only weakly; held until the next test. */
    private static final List<Object> HELD = new ArrayList<Object>();

    public static <T> WeakReference<T> held(T listener) {
        HELD.add(listener);
        return new WeakReference<T>(listener);
    }

    @Before
    public void resetAppSingletons() throws Exception {
        HELD.clear();
        reset(false);
    }

    /**
     * The event bus is made once in the application's onCreate, so it is dropped after a test. The
     * app's requests still running finish first, so that no answer reaches the next test's setup.
     */
    @After
    public void resetAppBus() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 3000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException late) {
            // an answer for a screen the test has left
        }
        reset(true);
    }

    private static void reset(boolean bus) throws Exception {
        String[] holders = {"com.wn.wnbase.application.WNBaseApplication", "merchant.common.WNDatabaseHelper",
                "merchant.storage.AccountAdapter", "merchant.storage.AccountFollowAdapter", "merchant.storage.ChatMessageAdapter",
                "merchant.storage.ChatSessionAdapter", "merchant.storage.CommonAddressStore", "merchant.storage.EntityMemberStore",
                "merchant.storage.EntityStore", "merchant.storage.HelperMessageStore", "merchant.storage.MomentsMessageDao",
                "merchant.storage.PreMessageDao", "merchant.storage.PublicMessageDao", "merchant.storage.PublicMessageSessionStore",
                "merchant.storage.SavedMessageDao", "merchant.cart2.CartManager", "com.wn.wnbase.managers.PublicMessageManager",
                "com.wn.wnbase.managers.NetworkManager", "com.wn.wnbase.managers.XMPPChatManager",
                "com.wn.wnbase.managers.MainThreadBus", "android.support.v4.content.LocalBroadcastManager"};
        for (String name : holders) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                boolean state = field.getName().equals("shareDataStore") || (bus && field.getName().equals("globalConfig"))
                        || field.getName().equals("connectionChecked")
                        || (field.getType().getName().equals(name) && !name.endsWith("WNBaseApplication"));
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && state) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Scrolls the view's page to it, as a finger would, and checks that it then stands whole on
     * the screen with a size (not squeezed below its least), and shows its word or hint (a text view) or its picture (an image view).
     */
    protected static void assertOnScreen(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect seen = new Rect();
        String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
        Assert.assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        Assert.assertTrue(name + " is squeezed", view.getHeight() >= view.getMinimumHeight());
        Assert.assertTrue(name + " is off screen", view.isShown() && view.getGlobalVisibleRect(seen));
        Assert.assertEquals(name + " is cut", view.getWidth() + "x" + view.getHeight(), seen.width() + "x" + seen.height());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Assert.assertTrue(name + " has no word", text.getText().length() > 0 || (text.getHint() != null && text.getHint().length() > 0));
        } else if (view instanceof ImageView) {
            Assert.assertNotNull(name + " has no picture", ((ImageView) view).getDrawable());
        }
    }

    /** What ImageSelectActivity answers after the album's crop: a 720x540 photo under mypics, its Uri and name. */
    public static Intent albumCrop(Context context) throws IOException {
        File mypics = new File(StorageUtil.getStorageDir(context), "mypics");
        mypics.mkdirs();
        File cropped = new File(mypics, "crop_1.jpg");
        FileOutputStream out = new FileOutputStream(cropped);
        Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return new Intent("", Uri.fromFile(cropped)).putExtra("copped_file_path", "crop_1.jpg");
    }

    /** A picture that the stand-in keeps under key; its address as the service answers it. */
    protected static String servedPicture(String key) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        service.uploads.files.put(key, jpeg.toByteArray());
        return "https://cdn.app.example/" + key;
    }

    /**
     * The first picture of this id within the view (a list's first row, a screen), once loaded (a
     * rounded drawable, no size of its own), is on screen and more than 1 px high.
     */
    protected static void assertLoadedPicture(View within, int id) throws Exception {
        waitFor(() -> within.findViewById(id) != null
                && ((ImageView) within.findViewById(id)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        ImageView picture = (ImageView) within.findViewById(id);
        assertOnScreen(picture);
        Assert.assertTrue("the picture is " + picture.getHeight() + " px high", picture.getHeight() > 1);
    }
}
