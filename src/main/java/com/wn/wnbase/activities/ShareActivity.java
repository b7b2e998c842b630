/*
 * Has no layout of its own. It builds a plain-text message from up to four string extras, opens
 * the system share chooser with it and finishes at once.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/** Hands an order's delivery details (trade name, consignee, phone, address) to the system share chooser. */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent source = getIntent();
        StringBuilder text = new StringBuilder();
        append(text, source.getStringExtra("trade_name"));
        append(text, source.getStringExtra("delivery_consignee"));
        append(text, source.getStringExtra("delivery_phone"));
        append(text, source.getStringExtra("delivery_add"));

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(send, null));
        finish();
    }

    /**
     * Skips null or empty parts and puts a newline only between parts. With only phone and address
     * set, the text is the phone, a newline, then the address.
     */
    private static void append(StringBuilder text, String part) {
        if (!TextUtils.isEmpty(part)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(part);
        }
    }
}
