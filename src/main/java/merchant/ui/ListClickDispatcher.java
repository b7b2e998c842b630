/*
 * Forwards a click on the panel's area above the list to each listener added with
 * ListPanel.addClickListener, in the order added; with none, nothing happens.
 */
package merchant.ui;

import android.view.View;

import java.util.Iterator;

final class ListClickDispatcher
    implements android.view.View.OnClickListener
{

    final ListPanel panel;

    ListClickDispatcher(ListPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void onClick(View view)
    {
        View.OnClickListener listener;
        for(Iterator iterator = panel.clickListeners.iterator(); iterator.hasNext(); listener.onClick(view))
        {
            listener = (View.OnClickListener)iterator.next();
        }

    }
}
