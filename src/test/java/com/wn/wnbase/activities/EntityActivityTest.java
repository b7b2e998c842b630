/*
 * Builds the shop page from an entity_id extra and checks what it shows once the shop has loaded,
 * or what it reports when no shop has that id. The page loads in the background, so each test
 * waits on the fragment or on a toast before it asserts anything. The shop comes from
 * EntityInfoFragmentTest's helpers and is owned by a different account from the one signed in.
 */
package com.wn.wnbase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.merchant.StandInSupport;
import com.wn.wnbase.fragments.EntityInfoFragment;
import com.wn.wnbase.fragments.EntityInfoFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** A shop page opened by its id, as the reservation, voucher and cart screens open it. */
@RunWith(RobolectricTestRunner.class)
public class EntityActivityTest extends StandInSupport {

    /**
     * The only way the tests open the page: the shop id goes in as an int entity_id extra.
     */
    private static EntityActivity open(int shopId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityActivity.class);
        intent.putExtra("entity_id", shopId);
        return Robolectric.buildActivity(EntityActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheShopOfTheGivenId() throws Exception {
        EntityInfoFragmentTest.signInWithShop("13400000001");
        Store.Account owner = service.store.createAccount("13400000002");
        int shopId = EntityInfoFragmentTest.shop(service.store, owner, "老陈茶铺").getInt("entity_id");

        EntityActivity activity = open(shopId);

        Fragment[] page = new Fragment[1];
        // The one-element array lets the lambda hand the found fragment out, since a lambda can
        // only capture effectively final locals; waiting for its view as well means the fields
        // read below already exist.
        waitFor(() -> (page[0] = activity.getSupportFragmentManager().findFragmentById(android.R.id.content)) != null
                && page[0].getView() != null);
        assertEquals(EntityInfoFragment.class, page[0].getClass());
        assertEquals("老陈茶铺", ((TextView) page[0].getView().findViewById(R.id.shop_title)).getText().toString());
        // The address and the two photos counted by the see_all label come from the shop that
        // EntityInfoFragmentTest.shop creates.
        assertEquals("人民路1号", ((TextView) page[0].getView().findViewById(R.id.address_text)).getText().toString());
        assertEquals(activity.getString(R.string.see_all, 2),
                ((TextView) page[0].getView().findViewById(R.id.see_all_shop_photos)).getText().toString());
        // When the signed-in account does not own the shop, the options menu offers a chat action.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_chat));
    }

    @Test
    public void saysSoWhenTheShopIsNotThere() throws Exception {
        EntityInfoFragmentTest.signInWithShop("13400000003");

        // The store has no shop with id 4999, so loading the page fails.
        EntityActivity activity = open(4999);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.load_entity_failure), ShadowToast.getTextOfLatestToast());
        // After the failure no fragment is placed in the content view.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }
}
