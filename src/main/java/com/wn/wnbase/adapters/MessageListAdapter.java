/*
 * Hands row drawing to the list items themselves: each SimpleListItem reports its view type and
 * builds or refills its view with the shared inflater. The type count comes from the ViewType
 * enum, so each item's getViewType must be 0 or 1.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import merchant.listitem.SimpleListItem;

public class MessageListAdapter extends ArrayAdapter<SimpleListItem> {
    private LayoutInflater inflater;

    public static enum ViewType {
        MOMENT_MESSAGE,
        HELP_REQUEST_MESSAGE;
    }
    
    /**
     * Same list object given to the ArrayAdapter super constructor, which ArrayAdapter keeps by
     * reference.
     */
    private List<SimpleListItem> messages;

    public MessageListAdapter(Context context, List<SimpleListItem> messages) {
        super(context, 0, messages);
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }
    @Override
    public void clear() {
        // Unlike ArrayAdapter.clear, this sends no change notification, so callers must refresh
        // the list themselves.
        messages.clear();
    }
    @Override
    public int getItemViewType(int position) {
        SimpleListItem item = getItem(position);
        return item.getViewType();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleListItem item = getItem(position);
        return item.getView(inflater, convertView);
    }
}
