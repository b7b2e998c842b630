package com.wn.wnbase.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps a scrollable view and reports a refresh when the user drags past its start (pull down) or
 * past its end (pull up), as far as the {@link Mode} allows. A refresh lasts until
 * {@link #onRefreshComplete()} is called; pulls made meanwhile are ignored.
 *
 * @param <T> the type of the wrapped view
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Which edges of the wrapped view can be pulled.
     */
    public enum Mode {
        /** Only dragging down at the top of the content refreshes. */
        PULL_FROM_START,
        /** Only dragging up at the bottom of the content refreshes. */
        PULL_FROM_END,
        /** Both edges refresh. */
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * Told about every refresh, whichever edge started it.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Told about refreshes separately for each edge.
     */
    public interface OnRefreshListener2<V extends View> {
        /** The start (top) edge was pulled: usually reloads from the first page. */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** The end (bottom) edge was pulled: usually loads the next page. */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** A pull shorter than this, in dp of finger travel, is dropped on release. */
    private static final int REFRESH_THRESHOLD_DP = 64;

    /** The content follows the finger at this fraction of the travel while pulling. */
    private static final float PULL_FRICTION = 0.5f;

    private final int touchSlop;
    private final float refreshThreshold;

    private T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;

    /** The edge being pulled by the current gesture, or null while no pull is under way. */
    private Mode currentPull;
    private float initialY;
    private float pullDistance;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshThreshold = REFRESH_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Adds the wrapped view, filling this layout. Subclasses call it once from their constructor.
     */
    protected void setRefreshableView(T view) {
        refreshableView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @return the wrapped view, to which the content (adapter, listeners, scrolling) belongs
     */
    public T getRefreshableView() {
        return refreshableView;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Replaces any listener set before, of either kind.
     */
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    /**
     * Replaces any listener set before, of either kind.
     */
    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Starts a refresh as if the start edge had been pulled, or the end edge when the mode is
     * {@link Mode#PULL_FROM_END}. Does nothing while a refresh is already running.
     */
    public void setRefreshing() {
        startRefresh(mode.permitsPullFromStart() ? Mode.PULL_FROM_START : Mode.PULL_FROM_END);
    }

    /**
     * Ends the running refresh and hides its indicator. Safe to call when none is running.
     */
    public void onRefreshComplete() {
        refreshing = false;
        showRefreshIndicator(null);
    }

    /**
     * @return true when the content is scrolled to its very start, so a drag down may start a pull
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * @return true when the content is scrolled to its very end, so a drag up may start a pull
     */
    protected abstract boolean isReadyForPullEnd();

    /**
     * Shows the busy indicator at the given edge, or hides both when edge is null.
     */
    protected abstract void showRefreshIndicator(Mode edge);

    private void startRefresh(Mode edge) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        showRefreshIndicator(edge);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (edge == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * Takes the gesture over from the wrapped view once it moves past the touch slop towards an
     * edge that the content already rests at and the mode permits.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing || refreshableView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                currentPull = null;
                pullDistance = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()) {
                    currentPull = Mode.PULL_FROM_START;
                } else if (dy < -touchSlop && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    currentPull = Mode.PULL_FROM_END;
                }
                return currentPull != null;
            default:
                currentPull = null;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentPull == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                pullDistance = Math.max(0f, currentPull == Mode.PULL_FROM_START ? dy : -dy);
                float offset = pullDistance * PULL_FRICTION;
                refreshableView.setTranslationY(currentPull == Mode.PULL_FROM_START ? offset : -offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Mode pulled = currentPull;
                boolean release = event.getActionMasked() == MotionEvent.ACTION_UP;
                currentPull = null;
                refreshableView.setTranslationY(0f);
                if (release && pullDistance >= refreshThreshold) {
                    startRefresh(pulled);
                }
                pullDistance = 0;
                return true;
            default:
                return true;
        }
    }
}
