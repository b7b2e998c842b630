/*
 * Builds a panel whose white block is pinned to the bottom and holds a 1dp grey line above a
 * ListView fed by the given adapter. The space above that block is a separate click target. Clicks
 * there, and item clicks in the list, each go to a dispatcher object that walks the matching
 * listener list filled by addClickListener or addItemClickListener. Listeners added after
 * construction still receive events, because the dispatchers read the lists at click time.
 */
package merchant.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import merchant.util.DensityUtil;

public final class ListPanel extends LinearLayout
{

    private Context context;
    private SelectableListAdapter adapter;
    /**
     * Package-visible so ItemClickDispatcher and ListClickDispatcher can read them; neither list
     * is ever cleared, and a listener added twice runs twice.
     */
    ArrayList<AdapterView.OnItemClickListener> itemClickListeners;
    ArrayList<View.OnClickListener> clickListeners;
    private android.widget.AdapterView.OnItemClickListener itemClickForwarder;
    private android.view.View.OnClickListener clickForwarder;

    public ListPanel(Context context, SelectableListAdapter adapter)
    {
        super(context);
        itemClickListeners = new ArrayList<AdapterView.OnItemClickListener>();
        clickListeners = new ArrayList<View.OnClickListener>();
        itemClickForwarder = new ItemClickDispatcher(this);
        clickForwarder = new ListClickDispatcher(this);
        this.context = context;
        this.adapter = adapter;
        RelativeLayout root = new RelativeLayout(context);
        android.widget.RelativeLayout.LayoutParams listBlockParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the list block against the bottom edge.
        listBlockParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        LinearLayout listBlock = new LinearLayout(context);
        listBlock.setOrientation(LinearLayout.VERTICAL);
        listBlock.setBackgroundColor(Color.WHITE);
        // Gives the block an id so the ABOVE rule below can point to it; the id must be set before
        // that rule is built.
        listBlock.setId(listBlock.hashCode());
        root.addView(listBlock, listBlockParams);
        // Area above the list; clicks on it go to the click listeners.
        android.widget.RelativeLayout.LayoutParams topAreaParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        LinearLayout topArea = new LinearLayout(context);
        topAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // With ALIGN_PARENT_TOP and ABOVE together, the top area fills whatever height the list
        // block leaves free.
        topAreaParams.addRule(RelativeLayout.ABOVE, listBlock.getId());
        root.addView(topArea, topAreaParams);
        topArea.setOnClickListener(clickForwarder);
        int lineHeight = DensityUtil.dipToPx(context, 1.0F);
        android.widget.LinearLayout.LayoutParams lineParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineHeight);
        LinearLayout line = new LinearLayout(context);
        line.setBackgroundColor(0xffcccccc);
        listBlock.addView(line, lineParams);
        ListView listView = new ListView(context);
        // Rows draw their own dividers in SelectableListAdapter.getView, so the ListView's divider
        // is removed.
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickForwarder);
        listBlock.addView(listView);
        addView(root);
    }

    public final void addClickListener(android.view.View.OnClickListener listener)
    {
        clickListeners.add(listener);
    }

    public final void addItemClickListener(android.widget.AdapterView.OnItemClickListener listener)
    {
        itemClickListeners.add(listener);
    }
}
