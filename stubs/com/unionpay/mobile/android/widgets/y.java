/* Stand-in for the UnionPay payment plug-in (not served by any registry), under the vendor's
 * obfuscated name: a title bar with a centred title and a right-hand action showing the hint. */
package com.unionpay.mobile.android.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class y extends RelativeLayout {
    private final TextView title;
    private final TextView action;
    private final Object owner;

    public y(Context context, String titleText, Object owner) {
        this(context, titleText, null, owner);
    }

    /** owner is the page that holds the bar. */
    public y(Context context, String titleText, String hint, Object owner) {
        super(context);
        this.owner = owner;
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(titleText);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT, TRUE);
        addView(title, lp);
        action = new TextView(context);
        action.setText(hint);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT, TRUE);
        lp.addRule(CENTER_VERTICAL, TRUE);
        addView(action, lp);
    }

    /** Sets the title. */
    public void a(String text) {
        title.setText(text);
    }

    /** Shows or hides the right-hand action (View.VISIBLE, INVISIBLE or GONE). */
    public void a(int visibility) {
        action.setVisibility(visibility);
    }

    /** Sets what a tap on the right-hand action does. */
    public void a(View.OnClickListener listener) {
        action.setOnClickListener(listener);
    }
}
