/* Stand-in for the ViewfinderView of the zxing scanner screen (com.google.zxing.view, not part of
 * the served zxing core): a plain View over the camera preview; drawViewfinder redraws it. */
package com.google.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        invalidate();
    }
}
