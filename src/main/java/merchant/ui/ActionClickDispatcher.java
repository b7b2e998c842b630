/*
 * Fans a click on the adapter's header action text out to each listener in the adapter's
 * clickListeners list, in the order they were added.
 */
package merchant.ui;

import android.view.View;

import java.util.Iterator;

final class ActionClickDispatcher
    implements android.view.View.OnClickListener
{

    final SelectableListAdapter adapter;

    ActionClickDispatcher(SelectableListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view)
    {
        View.OnClickListener listener;
        for(Iterator iterator = adapter.clickListeners.iterator(); iterator.hasNext(); listener.onClick(view))
        {
            listener = (View.OnClickListener)iterator.next();
        }

    }
}
