/*
 * Merchant settings screen; it inherits all behaviour from SettingsActivity.
 */
package com.wn.merchant.activities;

import com.wn.wnbase.activities.SettingsActivity;

public class MerchantSettingsActivity extends SettingsActivity {
}
