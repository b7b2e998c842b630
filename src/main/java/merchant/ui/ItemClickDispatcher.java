package merchant.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;

/**
 * Forwards each row click to every panel listener in insertion order. The position counts the
 * header row, so subtract getHeaderOffset() to index items.
 */
final class ItemClickDispatcher
    implements android.widget.AdapterView.OnItemClickListener
{

    final ListPanel panel;

    ItemClickDispatcher(ListPanel listpanel)
    {
        panel = listpanel;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        AdapterView.OnItemClickListener onitemclicklistener;
        for(Iterator iterator = panel.itemClickListeners.iterator(); iterator.hasNext(); onitemclicklistener.onItemClick(adapterview, view, i, l))
        {
            onitemclicklistener = (AdapterView.OnItemClickListener)iterator.next();
        }

    }
}
