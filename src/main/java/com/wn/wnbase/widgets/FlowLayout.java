/*
 * Measures and places children in rows. onMeasure and onLayout make the same walk over visible
 * children, starting a new row when a child would overflow the inner width, so both passes break
 * rows at the same children. Spacing comes from FlowLayoutParams, and other params give zero
 * spacing. trackedViews holds a subset of the children so a caller can drop that batch in one call
 * and keep the rest.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ViewGroup that lays its children out left to right and wraps to a new line when a row is full.
 * Views added with addTrackedView can be removed again together (rebinding a recycled row).
 */
public class FlowLayout extends ViewGroup {

    /** Child params: the spacing after the child on its row and below its row, plus an optional fixed size. */
    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        /** Size 0 x 0 means "measure the child freely"; set width/height for a fixed size. */
        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    /**
     * Kept in add order and emptied by removeTrackedViews, so the next batch starts empty.
     */
    private final ArrayList<View> trackedViews = new ArrayList<View>();

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a child that removeTrackedViews will take out again. */
    public void addTrackedView(View view) {
        trackedViews.add(view);
        addView(view);
    }

    /** Removes every child added with addTrackedView; other children stay. */
    public void removeTrackedViews() {
        for (View v : trackedViews) {
            removeView(v);
        }
        trackedViews.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width the limit is Integer.MAX_VALUE, so rows never wrap and
        // childSpec lets each child measure freely.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int hSpace = 0;
            int vSpace = 0;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof FlowLayoutParams) {
                hSpace = ((FlowLayoutParams) lp).horizontalSpacing;
                vSpace = ((FlowLayoutParams) lp).verticalSpacing;
            }
            // Height is always measured against MAX_VALUE, so a child without a positive height
            // may be as tall as it needs.
            child.measure(childSpec(lp.width, maxWidth), childSpec(lp.height, Integer.MAX_VALUE));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > 0 test puts a child wider than the row on a row of its own, with no empty
            // row before it. Example: maxWidth 300, hSpace 10, widths 120, 150, 40: the second
            // child starts at x=130 and 130+150=280 fits; the third starts at x=290, and
            // 290+40=330 > 300, so it wraps.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            // Taken before hSpace is added, so the trailing spacing of the widest row isn't
            // counted in the width.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + hSpace;
            // A row's height includes its largest vSpace, so the last row's vSpace also adds to
            // the measured height.
            rowHeight = Math.max(rowHeight, h + vSpace);
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize caps the size at an AT_MOST limit and replaces it with an EXACTLY size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** A positive size is exact; 0, MATCH_PARENT or WRAP_CONTENT lets the child take up to the space left. */
    private static int childSpec(int size, int available) {
        if (size > 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        if (available == Integer.MAX_VALUE) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows break by the same rule as in onMeasure, here against the final width given by l and
        // r.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int hSpace = 0;
            int vSpace = 0;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof FlowLayoutParams) {
                hSpace = ((FlowLayoutParams) lp).horizontalSpacing;
                vSpace = ((FlowLayoutParams) lp).verticalSpacing;
            }
            // Uses the sizes from onMeasure; nothing is measured here.
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + hSpace;
            rowHeight = Math.max(rowHeight, h + vSpace);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any params are accepted, so children with plain LayoutParams stay and just get zero
        // spacing.
        return p != null;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(0, 0);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get plain LayoutParams and therefore no spacing; only
        // FlowLayoutParams set in code add it.
        return new ViewGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Params pass through unchanged, since checkLayoutParams accepts them all.
        return p;
    }
}
