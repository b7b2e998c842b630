package com.wn.wnbase.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the phone dialer with a number filled in; the user places the call. */
public class PhoneUtils {

    public static void dial(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    public static void callPhone(Context context, String number) {
        dial(context, number);
    }

    public static void call(Context context, String number) {
        dial(context, number);
    }
}
