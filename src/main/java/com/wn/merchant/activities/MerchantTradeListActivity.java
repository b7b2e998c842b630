/*
 * Merchant-app trade list; all behavior comes from the base TradeListActivity.
 */
package com.wn.merchant.activities;

import com.wn.wnbase.activities.TradeListActivity;

public class MerchantTradeListActivity extends TradeListActivity {
}
