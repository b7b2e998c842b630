package com.wn.wnbase.application;

import android.content.Context;

import merchant.common.WNDatabaseHelper;

/** Prepares the app's local storage at start: opens the database, creating or upgrading its tables. */
public class AppInitializer {

    public static void init(Context context) {
        WNDatabaseHelper.getInstance().getWritableDatabase();
    }
}
