/*
 * Exposes the final horizontal position reported by the scroller field inherited from
 * ScrollerView.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WNHorizontalListView extends ScrollerView {

	public WNHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getFinalX() {
		return scroller.getFinalX();
	}

}
