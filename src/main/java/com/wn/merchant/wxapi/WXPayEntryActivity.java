/*
 * WeChat Pay entry activity; all behaviour comes from the shared base class.
 */
package com.wn.merchant.wxapi;

import com.wn.wnbase.activities.BaseWXPayEntryActivity;

public class WXPayEntryActivity extends BaseWXPayEntryActivity {
}
