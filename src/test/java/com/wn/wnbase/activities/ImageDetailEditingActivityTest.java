/*
 * Covers ImageDetailEditingActivity opened for a remote picture at index 1 that already has a
 * description; open builds the intent both tests share. The edit test taps the description label
 * to reveal the input and checks that an empty description is refused with a toast. It then saves
 * a new description with done and closes with finish. The delete test confirms the alert dialog.
 * Each test reads back the result code and the ImageAction and ImageIndex extras.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.wn.merchant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A shop picture tapped in the gallery grid: its description is edited, or the picture deleted. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailEditingActivityTest {

    private ImageDetailEditingActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailEditingActivity.class);
        intent.putExtra("ImagePath", "http://image.service.example/b.jpg");
        intent.putExtra("ImageIndex", 1);
        intent.putExtra("allowEdit", true);
        // The starting description, which both the label and the input are expected to show.
        intent.putExtra("imageDescription", "大堂");
        return Robolectric.buildActivity(ImageDetailEditingActivity.class, intent).setup().get();
    }

    @Test
    public void editsTheDescriptionAndHandsItBack() {
        ImageDetailEditingActivity detail = open();
        TextView label = (TextView) detail.findViewById(R.id.image_add_description_label);
        assertEquals("大堂", label.getText().toString());

        // Clicking the label reveals the input; idling runs the posted UI change before the input
        // is looked up.
        label.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = (EditText) detail.findViewById(R.id.image_description_input);
        assertEquals("大堂", input.getText().toString());
        // With the text cleared the input shows its hint, and done is refused with the
        // required-description toast.
        input.setText("");
        assertEquals("商品描述", input.getHint().toString());
        shadowOf(detail).clickMenuItem(R.id.action_done);
        assertEquals(detail.getString(R.string.commodity_desc_is_required), ShadowToast.getTextOfLatestToast());

        input.setText("大堂,可坐二十人");
        // Done accepts the new text and finish then closes with it, so the two menu items are
        // clicked in this order.
        shadowOf(detail).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(detail).clickMenuItem(R.id.action_finish);

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals("大堂,可坐二十人", result.getStringExtra("imageDescription"));
        // ImageAction 1 marks an edit, against 0 for a delete in the next test; the index 1 comes
        // back unchanged.
        assertEquals(1, result.getIntExtra("ImageAction", -1));
        assertEquals(1, result.getIntExtra("ImageIndex", -1));
    }

    @Test
    public void deletesThePictureAfterConfirming() {
        ImageDetailEditingActivity detail = open();

        // Delete shows a confirmation; the positive button of the latest alert dialog is pressed
        // and the looper drained before the result is read.
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(0, shadowOf(detail).getResultIntent().getIntExtra("ImageAction", -1));
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("ImageIndex", -1));
    }
}
