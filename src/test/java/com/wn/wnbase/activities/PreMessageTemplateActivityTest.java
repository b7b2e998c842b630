/*
 * Follows a cash pre-message from the editor through PreMessageTemplateActivity and back. The test
 * fills the form, hands the editor an album photo, opens the template picker, picks the second
 * template and saves. It checks that the picker receives the current template and the photo's
 * path, and that the saved content carries the picked template in place of red. Results between
 * activities are passed by hand with receiveResult.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The template picker as a money pre-message editor opens it: the chosen style is saved with the message. */
@RunWith(RobolectricTestRunner.class)
public class PreMessageTemplateActivityTest extends StandInSupport {

    @Test
    public void theChosenTemplateGoesWithTheSavedPreMessage() throws Exception {
        int shopId = PublicMessageListActivityTest.signIn("13800001001");
        PreMessageEditActivity editor = Robolectric.buildActivity(PreMessageEditActivity.class,
                new Intent().putExtra("message_type", "cash")).setup().get();
        ((EditText) editor.findViewById(R.id.title_edittext)).setText("十元代金券");
        ((EditText) editor.findViewById(R.id.summary_edittext)).setText("10元");
        ((EditText) editor.findViewById(R.id.content_edittext)).setText("满100可用");
        // A photo from the album, as ImageSelectActivity hands back the crop.
        editor.findViewById(R.id.message_image).performClick();
        // Clicking the image offers a list of sources; item 0 starts ImageSelectActivity for a
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent select = shadowOf(editor).getNextStartedActivityForResult().intent;
        // albumCrop supplies the result intent with the picture as its data. The intent is
        // delivered with the crop result code rather than RESULT_OK.
        Intent photo = albumCrop(editor);
        shadowOf(editor).receiveResult(select, ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT, photo);

        editor.findViewById(R.id.template_panel).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PreMessageTemplateActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("red", pick.getStringExtra("template_type"));
        // The picker gets the photo as a file path, the path of the result's data URI.
        assertEquals(photo.getData().getPath(), pick.getStringExtra("image_uri"));
        PreMessageTemplateActivity templates = Robolectric.buildActivity(PreMessageTemplateActivity.class, pick).setup().get();
        GridView grid = (GridView) templates.findViewById(R.id.template_grid_view);
        // Clicks position 1, the second template, passing a freshly built row view as the clicked
        // view.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The template images load asynchronously, so the select marker is checked only once the
        // second cell's image is there.
        waitFor(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.message_image_view)).getDrawable() != null);
        assertOnScreen(grid.getChildAt(1).findViewById(R.id.template_select_input));
        shadowOf(templates).clickMenuItem(R.id.action_done);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(templates).getResultIntent());

        shadowOf(editor).clickMenuItem(R.id.action_done);
        waitFor(() -> editor.isFinishing());
        JSONObject content = new JSONObject(PreMessageListActivityTest.stored(shopId).get(0).getString("message_content"));
        // Picking the second template changed the saved template from the red the picker was
        // opened with to yellow.
        assertEquals("yellow", content.getString("template_type"));
    }
}
