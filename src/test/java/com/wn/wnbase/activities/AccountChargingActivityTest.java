package com.wn.wnbase.activities;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The static charging page opens by Intent and shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class AccountChargingActivityTest {

    @Test
    public void opensItsPage() {
        AccountChargingActivity page = Robolectric.buildActivity(AccountChargingActivity.class).setup().get();
        assertFalse(page.isFinishing());
    }
}
