/*
 * Draws one dot per adapter page and fills the pager's current item opaque. setViewPager attaches
 * a listener that only triggers a redraw. Both measuring and drawing read the page count from the
 * adapter, so the measured width follows the adapter only after a new layout. Radius and spacing
 * are pixels derived once from the screen density.
 */
package com.wn.wnbase.widgets.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A centred row of small circles, one per page of a ViewPager; the current page's circle is
 * opaque, the others are translucent.
 */
public class CirclePageIndicator extends View {

    /**
     * Radius in dp; the constructor converts it to pixels once.
     */
    private static final float RADIUS_DP = 3f;
    private static final int CURRENT_COLOR = 0xFFFFFFFF;
    /**
     * The same white as CURRENT_COLOR with an alpha byte of 0x80, about half opaque.
     */
    private static final int PAGE_COLOR = 0x80FFFFFF;

    private final float radius;
    /** Distance between the centres of neighbouring circles. */
    private final float spacing;
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // On a density-2.0 screen the radius is 6 px and the spacing 18 px, which leaves a 6 px
        // gap between neighbouring circles.
        radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        spacing = radius * 3;
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(CURRENT_COLOR);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(PAGE_COLOR);
    }

    /**
     * Follows the given pager; the page count is read from its adapter each time the indicator
     * is drawn. Call it again after giving the pager a new adapter, so the size is measured anew.
     */
    public void setViewPager(ViewPager pager) {
        // Detaches the listener from the previous pager, so a replaced pager no longer redraws
        // this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pagerListener);
        // The new pager may have a different page count, which changes the measured width, so a
        // new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // No pager or no adapter yet counts as zero pages, which gives a zero-width row and an
        // empty draw.
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // With 4 pages, radius 6 and spacing 18, the row is 3*18 + 12 = 66 px wide before padding.
        float rowWidth = count == 0 ? 0 : (count - 1) * spacing + 2 * radius;
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(rowWidth);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius);
        // resolveSize lets an exact spec override the wanted size and an at-most spec cap it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = viewPager.getCurrentItem();
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float rowWidth = (count - 1) * spacing + 2 * radius;
        // x is the centre of the first circle. With a width of 100, no padding and a 66 px row, x
        // = 17 + 6 = 23, and the last centre is 23 + 54 = 77, leaving 17 px on each side.
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        // Circles are centred vertically inside the padding.
        float y = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * spacing, y, radius, i == current ? currentPaint : pagePaint);
        }
    }
}
