/*
 * Exercises ImageGalleryActivity against the test's HTTP service: reordering shop pictures,
 * uploading newly picked ones, and two ways an upload can fail. signInWithAShop stores a shop with
 * two pictures and signs in through UserAccountManager's password login, so the app holds the
 * session that login returns. openGallery builds the intent EntityInfoFragment sends, with the
 * entity as a serializable extra, and pickAPicture feeds the grid a JPEG through the album flow.
 * Tests wait on the adapter's image count, the gallery finishing or the latest toast. They then
 * compare service.store and service.uploads with the entity handed back in the result intent.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.adapters.ImagePickGridAdapter;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.DigestUtil;
import com.wn.wnbase.util.ServiceHosts;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.task.TaskController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ImageEndpoints;
import standin.Store;

/** The shop picture editor as EntityInfoFragment opens it: reorder and save to the service, add a picture and upload it. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest extends StandInSupport {

    /**
     * The shop's id, assigned by the store in the setup and used to open the gallery and read back
     * what was saved.
     */
    private int entityId;
    /**
     * Kept so the token-refusal test can issue this account a new token.
     */
    private Store.Account account;

    /** A shop with two pictures, and the app signed in as its owner through its own login call. */
    @Before
    public void signInWithAShop() throws Exception {
        account = service.store.createAccount("13700000001");
        // The store keeps the digest of the plain password that loginWithPassword is given below,
        // so the login matches.
        account.password = DigestUtil.digest("secret");
        entityId = service.store.newEntityId();
        // The stored pictures mirror the two that openGallery passes, in the same order, so saves
        // can be compared position by position.
        JSONObject entity = new JSONObject().put("entity_id", entityId).put("entity_name", "小店")
                .put("entity_baseinfo_version_no", "1").put("entity_status", 1)
                .put("entity_images", new JSONArray()
                        .put(new JSONObject().put("img_normal", "a.jpg").put("img_desc", "门面"))
                        .put(new JSONObject().put("img_normal", "b.jpg").put("img_desc", "大堂")));
        service.store.entities.put(entityId, entity);
        account.entityIds.add(entityId);

        // A one-slot array lets the anonymous callback record the outcome; null means no answer
        // yet, which is what the waitFor condition checks.
        final Boolean[] loggedIn = new Boolean[1];
        new UserAccountManager(new TaskController()).loginWithPassword("13700000001", "secret",
                com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(new HttpDataManager.HttpCallback() {
                    public void onResult(String tag, Boolean success, String message, Object response) {
                        loggedIn[0] = success;
                    }
                    public void onFailure(String tag, int code) {
                        // A failure is recorded as false so the wait ends and the assertion below
                        // fails instead of the test hanging.
                        loggedIn[0] = false;
                    }
                    public void onStart(String tag) {
                    }
                }));
        waitFor(() -> loggedIn[0] != null);
        assertTrue(loggedIn[0]);
    }

    private ImageGalleryActivity openGallery() {
        MerchantEntity2 entity = new MerchantEntity2();
        entity.setEntity_id(entityId);
        entity.setEntity_name("小店");
        ArrayList<CommodityImage> images = new ArrayList<CommodityImage>();
        // Each picture uses its file name for both normal and thumb, and the same descriptions as
        // the stored shop.
        for (String[] picture : new String[][] {{"a.jpg", "门面"}, {"b.jpg", "大堂"}}) {
            CommodityImage image = new CommodityImage();
            image.setImg_normal(picture[0]);
            image.setImg_thumb(picture[0]);
            image.setImg_desc(picture[1]);
            images.add(image);
        }
        entity.setShopImages(images);
        return openGallery(entity);
    }

    private static ImageGalleryActivity openGallery(MerchantEntity2 entity) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class);
        intent.putExtra("title_argument", RuntimeEnvironment.getApplication().getString(R.string.shop_pictures));
        intent.putExtra("type_argument", 0);
        intent.putExtra("edit_argument", true);
        // The entity travels as a serializable extra, and the gallery hands back its edited copy
        // under the same key.
        intent.putExtra("entity_argument", entity);
        return Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
    }

    @Test
    public void opensWithAPictureStillOnTheDeviceInItsPlaceInTheShopsOrder() throws Exception {
        CommodityImage local = new CommodityImage();
        local.setImageLocalFilePath(albumCrop(RuntimeEnvironment.getApplication()).getData().getPath());
        local.setImg_desc("门面");
        CommodityImage remote = new CommodityImage();
        remote.setImg_normal("b.jpg");
        remote.setImg_desc("大堂");
        MerchantEntity2 entity = new MerchantEntity2();
        entity.setEntity_id(entityId);
        // The local picture has only a file path and the remote one only a name, listed local
        // first, so the grid must keep that order.
        entity.setShopImages(new ArrayList<CommodityImage>(Arrays.asList(local, remote)));

        ImagePickGridAdapter adapter = (ImagePickGridAdapter) ((GridView) openGallery(entity).findViewById(R.id.image_grid)).getAdapter();
        // Both pictures are kept and matched by description: the local one at 0, the remote one at
        // 1.
        assertEquals(2, adapter.getImageCount());
        assertEquals("门面", adapter.getImage(0).imageDescription);
        assertEquals("大堂", adapter.getImage(1).imageDescription);
    }

    /** Taps the grid's add cell, chooses the album and hands back what ImageSelectActivity answers: a picture of one colour. */
    private File pickAPicture(ImageGalleryActivity gallery, int color) throws Exception {
        GridView grid = (GridView) gallery.findViewById(R.id.image_grid);
        // The add cell is the grid's last position, after every picture, so count - 1 is tapped.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, grid.getAdapter().getCount() - 1);
        // The first item of the chooser dialog that the add cell opens is the album.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent select = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageSelectActivity.class.getName(), select.getComponent().getClassName());
        // The requested outputX of 720 matches the 720x540 bitmap written below.
        assertEquals(720, select.getIntExtra("outputX", 0));

        // The colour in hex keeps the two files of one test apart, so each upload can be matched
        // to its own bytes.
        File picked = new File(StorageUtil.getStorageDir(gallery), "picked" + Integer.toHexString(color) + ".jpg");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap bitmap = Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The answer uses ImageSelectActivity's crop result code rather than RESULT_OK and carries
        // the file URI as data, the same shape ImageSelectActivityTest shows that activity
        // returning.
        shadowOf(gallery).receiveResult(select, ImageSelectActivity.REQUEST_ACTION_CROP_IMAGE_CODE_RESULT,
                new Intent().setData(Uri.fromFile(picked)));
        return picked;
    }

    @Test
    public void movesAPictureToTheFrontAndSavesTheOrderToTheService() throws Exception {
        final ImageGalleryActivity gallery = openGallery();
        GridView grid = (GridView) gallery.findViewById(R.id.image_grid);
        ImagePickGridAdapter adapter = (ImagePickGridAdapter) grid.getAdapter();
        assertEquals(2, adapter.getImageCount());
        assertEquals("已添加2张", ((TextView) gallery.findViewById(R.id.main_image_count_label)).getText().toString());

        // Selecting position 1 and then action_top moves the second picture to index 0.
        adapter.setSelectedPosition(1);
        shadowOf(gallery).clickMenuItem(R.id.action_top);
        assertEquals("大堂", adapter.getImage(0).imageDescription);
        // Done sends the new order; the test waits for the gallery to finish before reading the
        // store.
        shadowOf(gallery).clickMenuItem(R.id.action_done);

        waitFor(() -> gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        JSONArray saved = service.store.entities.get(entityId).getJSONArray("entity_images");
        assertEquals("b.jpg", saved.getJSONObject(0).getString("img_normal"));
        // The service now holds b.jpg first and a.jpg second, the reverse of how the shop was
        // seeded.
        assertEquals("a.jpg", saved.getJSONObject(1).getString("img_normal"));
        MerchantEntity2 returned = (MerchantEntity2) shadowOf(gallery).getResultIntent().getSerializableExtra("entity_argument");
        assertEquals("大堂", returned.getShopImages().get(0).getImg_desc());
    }

    @Test
    public void uploadsTwoPickedPicturesAndSavesThemToTheShop() throws Exception {
        final ImageGalleryActivity gallery = openGallery();
        GridView grid = (GridView) gallery.findViewById(R.id.image_grid);
        final ImagePickGridAdapter adapter = (ImagePickGridAdapter) grid.getAdapter();

        File red = pickAPicture(gallery, Color.RED);
        // Each pick raises the image count by one, from 2 to 3 and then to 4; waiting between
        // picks fixes their order as red, then blue.
        waitFor(() -> adapter.getImageCount() == 3);
        File blue = pickAPicture(gallery, Color.BLUE);
        waitFor(() -> adapter.getImageCount() == 4);
        assertEquals("已添加4张", ((TextView) gallery.findViewById(R.id.main_image_count_label)).getText().toString());

        shadowOf(gallery).clickMenuItem(R.id.action_done);

        waitFor(() -> gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        JSONArray saved = service.store.entities.get(entityId).getJSONArray("entity_images");
        // All four are saved: the two existing pictures at 0 and 1 and the two uploads at 2 and 3.
        assertEquals(4, saved.length());
        MerchantEntity2 returned = (MerchantEntity2) shadowOf(gallery).getResultIntent().getSerializableExtra("entity_argument");
        File[] picked = {red, blue};
        for (int i = 0; i < 2; i++) {
            // The shop keeps the upload's key; the screen that opened the gallery gets its address.
            String key = saved.getJSONObject(2 + i).getString("img_normal");
            // The service received exactly the bytes of the JPEG that pickAPicture wrote.
            assertArrayEquals(Files.readAllBytes(picked[i].toPath()), service.uploads.files.get(key));
            assertEquals("https://images.example/" + key, returned.getShopImages().get(2 + i).getImg_normal());
        }
        // Opened again with a picture the shop keeps, the gallery shows it as the stand-in serves it back.
        MerchantEntity2 reloaded = new MerchantEntity2();
        reloaded.setEntity_id(entityId);
        CommodityImage first = new CommodityImage();
        first.setImg_normal(saved.getJSONObject(2).getString("img_normal"));
        reloaded.setShopImages(new ArrayList<CommodityImage>(java.util.Collections.singletonList(first)));
        GridView again = (GridView) openGallery(reloaded).findViewById(R.id.image_grid);
        // Calling getView starts the cell's image load, and the cell ends up holding a
        // RoundedDrawable once the loaded bitmap is displayed.
        ImageView cell = (ImageView) again.getAdapter().getView(0, null, again).findViewById(R.id.image_item);
        waitFor(() -> cell.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void showsTheFailureOfAnUploadWhoseHostCantBeReached() throws Exception {
        final ImageGalleryActivity gallery = openGallery();
        final ImagePickGridAdapter adapter = (ImagePickGridAdapter) ((GridView) gallery.findViewById(R.id.image_grid)).getAdapter();
        pickAPicture(gallery, Color.RED);
        waitFor(() -> adapter.getImageCount() == 3);
        // Counts the tokens already issued, so the loop below can tell when done has fetched a new
        // one.
        int tokensBefore = ImageEndpoints.tokens.size();

        shadowOf(gallery).clickMenuItem(R.id.action_done);
        // Once the service has handed out the token (its answer waits for the main looper), the
        // upload host is a port where nothing listens.
        while (ImageEndpoints.tokens.size() == tokensBefore) {
            // Sleeping off the main thread lets the token call complete first, so that request
            // still reaches the test service before the host is switched.
            Thread.sleep(10);
        }
        // Binding port 0 lets the system choose a free port; closing it at once leaves a port with
        // no listener, so the upload connection is refused.
        ServerSocket nobody = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        nobody.close();
        // The upload host is read from this system property; the finally puts the test service's
        // address back so later tests still reach it.
        System.setProperty(ServiceHosts.PROPERTY, "http://127.0.0.1:" + nobody.getLocalPort());
        try {
            waitFor(() -> "图片上传失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty(ServiceHosts.PROPERTY, service.baseUrl());
        }
        assertTrue(!gallery.isFinishing());
        // The failed upload leaves the gallery open and the shop with its original two pictures.
        assertEquals(2, service.store.entities.get(entityId).getJSONArray("entity_images").length());
    }

    @Test
    public void showsTheServicesRefusalOfAnUploadToken() throws Exception {
        final ImageGalleryActivity gallery = openGallery();
        final ImagePickGridAdapter adapter = (ImagePickGridAdapter) ((GridView) gallery.findViewById(R.id.image_grid)).getAdapter();
        pickAPicture(gallery, Color.RED);
        waitFor(() -> adapter.getImageCount() == 3);
        // Issuing the account a new token means the token the app holds is no longer its newest,
        // and the service refuses the upload-token request, which shows the sign-in toast.
        service.store.newToken(account);

        shadowOf(gallery).clickMenuItem(R.id.action_done);

        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!gallery.isFinishing());
    }
}
