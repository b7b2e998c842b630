package com.wn.wnbase.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that refreshes when pulled at its top or bottom.
 * <p>
 * The inner list always carries one header row (and one footer row) holding the busy indicator,
 * so the positions that the list reports, for example to an OnItemClickListener, are one higher
 * than the adapter's: adapter row 0 is list position 1. The header and footer are not clickable.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private final ProgressBar headerIndicator;
    private final ProgressBar footerIndicator;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ListView listView = new ListView(context);
        // An id lets the list save and restore its scroll position with the activity.
        listView.setId(android.R.id.list);

        headerIndicator = new ProgressBar(context);
        footerIndicator = new ProgressBar(context);
        listView.addHeaderView(wrapIndicator(context, headerIndicator), null, false);
        listView.addFooterView(wrapIndicator(context, footerIndicator), null, false);

        setRefreshableView(listView);
    }

    private static View wrapIndicator(Context context, ProgressBar indicator) {
        indicator.setVisibility(View.GONE);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(indicator, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        return frame;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /**
     * @return the inner list's last visible position, counted like the list's own positions
     *         (header row included)
     */
    public int getLastVisiblePosition() {
        return getRefreshableView().getLastVisiblePosition();
    }

    /**
     * Jumps so that the given adapter row is at the top of the list.
     *
     * @param position an index into the adapter, not counting the header row
     */
    public void scrollToPosition(int position) {
        ListView listView = getRefreshableView();
        listView.setSelection(position + listView.getHeaderViewsCount());
    }

    /**
     * Same as {@link #scrollToPosition(int)}.
     */
    public void scrollToItem(int position) {
        scrollToPosition(position);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        int childCount = listView.getChildCount();
        if (childCount == 0) {
            return true;
        }
        return listView.getLastVisiblePosition() == listView.getCount() - 1
                && listView.getChildAt(childCount - 1).getBottom()
                        <= listView.getHeight() - listView.getPaddingBottom();
    }

    @Override
    protected void showRefreshIndicator(Mode edge) {
        headerIndicator.setVisibility(edge == Mode.PULL_FROM_START ? View.VISIBLE : View.GONE);
        footerIndicator.setVisibility(edge == Mode.PULL_FROM_END ? View.VISIBLE : View.GONE);
    }
}
