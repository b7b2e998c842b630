/* Stand-in for the UnionPay payment plug-in (not served by any registry): the plug-in's activity,
 * which keeps the session objects its views look up by key with a(String) and the order of the pages
 * they move to (the pages are the plug-in's own, so it keeps only their types). */
package com.unionpay.uppay;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class PayActivity extends Activity {
    private final HashMap<String, Object> objects = new HashMap<String, Object>();
    private final ArrayList<Integer> pages = new ArrayList<Integer>();

    /** Keeps value under key for a(String); a null value removes it. */
    public final void register(String key, Object value) {
        if (value == null) {
            objects.remove(key);
        } else {
            objects.put(key, value);
        }
    }

    /** The object kept under key, or null. */
    public final Object a(String key) {
        return objects.get(key);
    }

    /** Shows the page of the given type on top. */
    public final void showPage(int type) {
        pages.add(type);
    }

    /** Leaves the top page; with none left, leaves the plug-in. */
    public final void backPage() {
        if (pages.isEmpty()) {
            finish();
        } else {
            pages.remove(pages.size() - 1);
        }
    }

    /** The type of the top page, 0 for the first page. */
    public final int currentPage() {
        return pages.isEmpty() ? 0 : pages.get(pages.size() - 1);
    }
}
