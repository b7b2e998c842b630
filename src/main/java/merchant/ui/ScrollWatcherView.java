/*
 * ScrollView that reports its vertical scroll offset to an optional listener on each touch event
 * and, when a touch ends, posts an empty message to its ScrollHandler after 5 ms. The constructor
 * also registers a ScrollLayoutListener on the view tree observer; both helpers receive this view,
 * and the fields are package-visible.
 */
package merchant.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class ScrollWatcherView extends ScrollView
{
    public static interface ScrollListener
    {

        public abstract void onScroll(int i);
    }


    ScrollListener scrollListener;
    int scrollY;
    private ViewTreeObserver treeObserver;
    Handler handler;

    public ScrollWatcherView(Context context)
    {
        this(context, null);
    }

    public ScrollWatcherView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScrollWatcherView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        treeObserver = getViewTreeObserver();
        handler = new ScrollHandler(this);
        treeObserver.addOnGlobalLayoutListener(new ScrollLayoutListener(this));
    }

    public final void setScrollListener(ScrollListener listener)
    {
        scrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(scrollListener != null)
        {
            // Read before super.onTouchEvent runs, so it is the offset before this event moves the
            // view.
            scrollY = getScrollY();
            scrollListener.onScroll(scrollY);
        }
        switch(event.getAction())
        {
        case MotionEvent.ACTION_UP:
            // Only ACTION_UP posts a message; other actions post nothing.
            handler.sendMessageDelayed(handler.obtainMessage(), 5L);
            break;
        }
        return super.onTouchEvent(event);
    }
}
