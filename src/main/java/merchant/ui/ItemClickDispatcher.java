/*
 * Forwards each item click from the panel's ListView to every listener added through
 * ListPanel.addItemClickListener, in registration order, passing on the same parent, view,
 * position and id.
 */
package merchant.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;

final class ItemClickDispatcher
    implements android.widget.AdapterView.OnItemClickListener
{

    final ListPanel panel;

    ItemClickDispatcher(ListPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AdapterView.OnItemClickListener listener;
        // With an empty list a click does nothing.
        for(Iterator iterator = panel.itemClickListeners.iterator(); iterator.hasNext(); listener.onItemClick(parent, view, position, id))
        {
            listener = (AdapterView.OnItemClickListener)iterator.next();
        }

    }
}
