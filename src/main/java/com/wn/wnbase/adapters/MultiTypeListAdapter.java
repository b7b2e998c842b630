/*
 * Lets a list view hold rows of different kinds by handing each row to the ListItem at that
 * position. The item receives the shared inflater and the recycled view and builds its own row.
 * The adapter copies the given items into its own list at construction.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import merchant.listitem.ListItem;

public class MultiTypeListAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    protected ArrayList items = new ArrayList();

    public int getViewTypeCount() {
        // ListView needs every item's view type below this count (the items report 100 and up).
        int count = 1;
        // The count is one more than the largest view type present and never below 1; items of
        // types 0, 2 and 5 give 6.
        for (Object item : items) {
            count = Math.max(count, ((ListItem) item).getViewType() + 1);
        }
        return count;
    }

    public int getItemViewType(int position) {
        return getEntry(position).getViewType();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return getEntry(position);
    }

    public ListItem getEntry(int position) {
        return (ListItem) items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem entry = getEntry(position);
        // The list view only passes a recycled view that came from a row of the same view type, so
        // the item can reuse it.
        return entry.getView(inflater, convertView, parent);
    }


    public MultiTypeListAdapter(Context context, List<ListItem> items) {
        inflater = LayoutInflater.from(context);
        this.items.addAll(items);
    }
}
