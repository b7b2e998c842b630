package merchant.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import merchant.config.LayoutMetrics;
import merchant.util.DensityUtil;

/**
 * A white block at the bottom holds a 1 dp gray line and the list. The space above it forwards
 * clicks to addClickListener listeners.
 */
public final class ListPanel extends LinearLayout
{

    private Context context;
    private SelectableListAdapter adapter;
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
        RelativeLayout relativelayout = new RelativeLayout(context);
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the list block against the bottom edge.
        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        linearlayout.setBackgroundColor(Color.WHITE);
        // The id must be set before the ABOVE rule below reads it through getId().
        linearlayout.setId(linearlayout.hashCode());
        relativelayout.addView(linearlayout, layoutparams);
        // Area above the list; clicks on it go to the click listeners.
        android.widget.RelativeLayout.LayoutParams layoutparams1 = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearlayout1 = new LinearLayout(context);
        layoutparams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // Fills from the top edge down to the upper edge of the list block.
        layoutparams1.addRule(RelativeLayout.ABOVE, linearlayout.getId());
        relativelayout.addView(linearlayout1, layoutparams1);
        linearlayout1.setOnClickListener(clickForwarder);
        int i = DensityUtil.dipToPx(context, 1.0F);
        android.widget.LinearLayout.LayoutParams layoutparams2 = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams2.topMargin = layoutparams2.bottomMargin = LayoutMetrics.spacing;
        android.widget.LinearLayout.LayoutParams layoutparams3 = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, i);
        LinearLayout linearlayout2 = new LinearLayout(context);
        linearlayout2.setBackgroundColor(0xffcccccc);
        linearlayout.addView(linearlayout2, layoutparams3);
        android.widget.LinearLayout.LayoutParams layoutparams4 = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ListView listview = new ListView(context);
        // The ListView draws no dividers of its own; the adapter's rows supply them.
        listview.setDivider(null);
        listview.setAdapter(adapter);
        // Row taps reach addItemClickListener listeners. Rows the adapter disables, the header and
        // unavailable items, produce no item click.
        listview.setOnItemClickListener(itemClickForwarder);
        android.widget.LinearLayout.LayoutParams layoutparams5 = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearlayout.addView(listview);
        addView(relativelayout);
    }

    public final void addClickListener(android.view.View.OnClickListener onclicklistener)
    {
        clickListeners.add(onclicklistener);
    }

    public final void addItemClickListener(android.widget.AdapterView.OnItemClickListener onitemclicklistener)
    {
        itemClickListeners.add(onitemclicklistener);
    }
}
