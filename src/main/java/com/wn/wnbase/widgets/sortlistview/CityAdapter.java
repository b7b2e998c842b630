/*
 * Feeds a ListView with city rows built in code, each a name row under an optional index-letter
 * header. getView decides whether to show the header by asking getPositionForSection for the first
 * row of the row's own section, so each group gets one header only when rows sharing a letter sit
 * next to each other, as after sorting with NameComparator. The selected city is held as a name
 * and compared with equals on every bind, so changing it needs only a notifyDataSetChanged.
 */
package com.wn.wnbase.widgets.sortlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

/** City list sorted by index letter: a letter header above each group's first row, a check on the selected city. */
public class CityAdapter extends BaseAdapter implements SectionIndexer {
    private final Context context;
    /**
     * The caller's list object is kept and read directly, so changing it later must be followed by
     * updateListView or notifyDataSetChanged.
     */
    private List<SortModel> list;
    private String selectedCity;

    public CityAdapter(Context context, List<SortModel> list, String selectedCity) {
        this.context = context;
        this.list = list;
        this.selectedCity = selectedCity;
    }

    /** Shows a new (filtered) list with the given city selected. */
    public void updateListView(List<SortModel> list, String selectedCity) {
        this.list = list;
        this.selectedCity = selectedCity;
        notifyDataSetChanged();
    }

    public void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        // Recycled rows keep their Holder in the view's tag, so the two TextViews are built only
        // once per row view.
        if (view == null) {
            holder = new Holder();
            view = holder.build(context);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        SortModel model = list.get(position);
        // Example with letters A, A, B: row 1 has section 'A', whose first row is 0, so its header
        // is hidden; row 2 has section 'B', first found at 2, so its header is shown.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(model.getSortLetters());
        } else {
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(model.getName());
        // A row with a null name is never checked, and a null selectedCity checks no row; the icon
        // is set to 0 otherwise because a recycled view may still carry the check.
        boolean selected = model.getName() != null && model.getName().equals(selectedCity);
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                selected ? android.R.drawable.checkbox_on_background : 0, 0);
        return view;
    }

    /** The first character of the row's index letter. */
    @Override
    public int getSectionForPosition(int position) {
        // Each row's sort letters must be non-empty, since charAt(0) is read with no check.
        return list.get(position).getSortLetters().charAt(0);
    }

    /** The first row whose index letter starts with section, or -1. */
    @Override
    public int getPositionForSection(int section) {
        // A linear scan from the top, run again for each bound row, so the first match is the
        // earliest row of that group.
        for (int i = 0; i < getCount(); i++) {
            char first = list.get(i).getSortLetters().toUpperCase().charAt(0);
            if (first == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    private static class Holder {
        TextView letter;
        TextView name;

        View build(Context context) {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    context.getResources().getDisplayMetrics());
            letter = new TextView(context);
            letter.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
            letter.setTextColor(Color.DKGRAY);
            letter.setPadding(pad, pad / 2, pad, pad / 2);
            name = new TextView(context);
            name.setTextColor(Color.BLACK);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setPadding(pad, pad, pad, pad);
            root.addView(letter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return root;
        }
    }
}
