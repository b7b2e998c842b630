/*
 * A URL span drawn with the standard link styling minus the underline; its protected constructor
 * passes a null URL.
 */
package com.wn.wnbase.util;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {
  @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    protected URLSpanNoUnderline() {
        super((String) null);
    }
}
