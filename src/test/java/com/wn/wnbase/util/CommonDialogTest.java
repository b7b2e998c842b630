/*
 * Shows two dialogs on a plain Application and inspects them through the fields they expose.
 * CommonDialog must copy its title into the header's text view and make the header visible.
 * ShareDialog must show neither its positive nor its negative button.
 */
package com.wn.wnbase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The built resources reach the app's views: the common dialog inflates its layout and shows its title. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonDialogTest {

    @Test
    public void showsTheTitleInItsHeader() {
        // android.R.style.Theme_Dialog is the platform dialog theme, so the test needs no theme of
        // its own.
        CommonDialog dialog = new CommonDialog(RuntimeEnvironment.getApplication(), android.R.style.Theme_Dialog);
        dialog.setTitle("标题");
        dialog.show();
        assertEquals("标题", dialog.titleView.titleTv.getText().toString());
        assertEquals(View.VISIBLE, dialog.titleView.getVisibility());
    }

    @Test
    public void theShareDialogHasNoDeadButtons() {
        ShareDialog dialog = new ShareDialog(RuntimeEnvironment.getApplication());
        dialog.show();
        // isShown is false when the view or any ancestor is not visible, or when it is not
        // attached, so either way of leaving a button out passes.
        assertFalse(dialog.positiveButton.isShown());
        assertFalse(dialog.negativeButton.isShown());
    }
}
