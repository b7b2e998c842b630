/*
 * Lays out its children in a grid of equal cells. Each cell is as large as the largest child, and
 * the view uses as many columns as fit with at least 10 dp between them. onMeasure calls
 * measureCells, which pads and measures each child and stores the cell size, column count,
 * spacings and row count in fields. onLayout then uses those stored fields to put child i in
 * column i % columnCount and row i / columnCount, so it depends on the last measure pass.
 */
package com.wn.wnbase.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WordWrapView extends ViewGroup {

    private int cellWidth;
    private int cellHeight;
    private int rowCount;
    private int columnCount;

    private int cellPaddingX = 10;
    private int cellPaddingY = 5;

    private int horizontalSpacing;
    private int verticalSpacing;

    private Context context;

    public WordWrapView(Context context) {
        super(context);
        this.context = context;
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WordWrapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCnt = getChildCount();
        for (int i = 0; i < childCnt; i++) {
            View childView = getChildAt(i);
            // For example, with 3 columns, 100 px cells and 20 px spacing, child 4 is in column 1,
            // so its left edge is paddingLeft + 120.
            int l1 = getPaddingLeft() + ((i % columnCount) * cellWidth) + ((i % columnCount) * horizontalSpacing);
            int r1 = l1 + cellWidth;
            // The "+ 1 - 1" cancels out, so the row is i / columnCount; child 4 with 3 columns is
            // in row 1, so its top is paddingTop + cellHeight + verticalSpacing.
            int t1 = getPaddingTop() + ((i / columnCount + 1 - 1) * cellHeight) + ((i / columnCount + 1 - 1) * verticalSpacing);
            int b1 = t1 + cellHeight;
            childView.layout(l1, t1, r1, b1);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = 0;
        if (getChildCount() > 0) {
            measureCells(widthMeasureSpec);
            // For example, 5 children in 3 columns give 2 rows, so the height is 2 cell heights,
            // one vertical spacing and the top and bottom padding.
            desiredHeight = rowCount * cellHeight + (rowCount - 1) * verticalSpacing + getPaddingTop() + getPaddingBottom();
        }
        int minHeight = getMinimumHeight();
        // The height is at least the minimum height, and with no children it is only that. The
        // width is always the spec size, whatever its mode.
        int height = minHeight > desiredHeight ? minHeight : desiredHeight;
        setMeasuredDimension(width, height);
    }

    private void measureCells(int widthMeasureSpec) {
        cellWidth = 0;
        cellHeight = 0;
        int childCnt = getChildCount();
        for (int i = 0; i < childCnt; i++) {
            View childView = getChildAt(i);
            // Each measure pass gives every child 10 dp of horizontal and 5 dp of vertical
            // padding, replacing any padding the child had.
            childView.setPadding(dpToPx(this.context, cellPaddingX), dpToPx(this.context, cellPaddingY)
                    , dpToPx(this.context, cellPaddingX), dpToPx(this.context, cellPaddingY));
            // Measure specs of 0 mean UNSPECIFIED on both axes, so each child reports its natural
            // size, not limited by this view's width.
            childView.measure(0, 0);
            int viewWidth = childView.getMeasuredWidth();
            int viewHeight = childView.getMeasuredHeight();
            // The cell size is the running maximum of this pass, reset above on each measure.
            if (cellWidth < viewWidth)
                cellWidth = viewWidth;
            if (cellHeight < viewHeight)
                cellHeight = viewHeight;
        }

        // calculate the column count
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int minHorizontalSpacing = dpToPx(this.context, 10); // 10dp
        // When every child has zero width, the column, spacing and row fields keep their values
        // from earlier passes.
        if (cellWidth != 0) {
            // At density 1 the minimum spacing is 10 px. With 320 px of space and 100 px cells, 3
            // columns leave a spacing of (320 - 300) / 2 = 10, which is kept. With 310 px the
            // spacing would be 5, so the loop drops to 2 columns with a spacing of 110.
            columnCount = screenWidth / cellWidth;
            if (columnCount < 1)
                columnCount = 1;
            if (columnCount != 1) {
                // decrease the column count, to make sure the spacing is not less than the minimum spacing(10dp)
                do {
                    horizontalSpacing = (screenWidth - (columnCount * cellWidth)) / (columnCount - 1);
                    if (horizontalSpacing < minHorizontalSpacing)
                        columnCount--;
                } while (horizontalSpacing < minHorizontalSpacing && columnCount > 1);
                if (columnCount == 1)
                    horizontalSpacing = 0;
            } else
                horizontalSpacing = 0;

            // This is ceiling division: 7 children in 3 columns give 3 rows.
            if (getChildCount() % columnCount > 0)
                rowCount = (getChildCount() / columnCount) + 1;
            else
                rowCount = (getChildCount() / columnCount);
        }
        // Rows always get a fixed 10 dp gap, whatever the width.
        verticalSpacing = dpToPx(this.context, 10); // 10dp
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) (dp * scale + 0.5f);
    }
}
