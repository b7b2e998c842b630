/*
 * Merchant-app trade comment list, using the base list behavior unchanged.
 */
package com.wn.merchant.activities;

import com.wn.wnbase.activities.TradeCommentListActivity;

public class MerchantTradeCommentListActivity extends TradeCommentListActivity {

}
