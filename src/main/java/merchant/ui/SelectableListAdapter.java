package merchant.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import merchant.config.LayoutMetrics;
import merchant.cx.DrawableCache;
import merchant.util.DensityUtil;

/**
 * Rows are an optional header at position 0, then one row per item map, then an optional footer.
 * Positions include the header, so subtract getHeaderOffset() to index items.
 */
public final class SelectableListAdapter extends BaseAdapter
{

    private Context context;
    private List<Map<String, Object>> items;
    private String headerText;
    private String footerText;
    private String actionText;
    private Drawable normalIcon;
    private Drawable checkedIcon;
    private Drawable arrowIcon;
    private boolean selectionMode;
    private int selectedIndex;
    private int itemMode;
    ArrayList<View.OnClickListener> clickListeners;
    private View.OnClickListener actionClickListener;

    /**
     * The arguments are item maps, header, footer, action text, selected position and item mode: 0
     * puts the icon left, 1 puts it right. Null or empty texts drop that row or label.
     */
    public SelectableListAdapter(Context context, List<Map<String, Object>> itemMaps, String header, String footer, String action, int selectedPosition, int mode)
    {
        headerText = null;
        footerText = null;
        actionText = null;
        selectionMode = false;
        selectedIndex = 1;
        itemMode = 0;
        clickListeners = new ArrayList<View.OnClickListener>();
        actionClickListener = new ActionClickDispatcher(this);
        this.context = context;
        items = itemMaps;
        headerText = header;
        footerText = footer;
        actionText = action;
        selectedIndex = selectedPosition;
        itemMode = mode;
        normalIcon = DrawableCache.getInstance(context).getDrawable(1015);
        checkedIcon = DrawableCache.getInstance(context).getDrawable(1016);
        arrowIcon = DrawableCache.getInstance(context).getDrawable(1002);
    }

    /**
     * Empty text counts as no header, the same as null.
     */
    private boolean hasHeader()
    {
        return headerText != null && !TextUtils.isEmpty(headerText);
    }

    /**
     * An item is unavailable only when "available" is Boolean.FALSE. A missing key, or the footer
     * position, counts as available.
     */
    private boolean isItemAvailable(int i)
    {
        boolean available = true;
        int j = i - getHeaderOffset();
        if(j != items.size())
        {
            Object value = ((Map)items.get(j)).get("available");
            if(value != null && Boolean.FALSE == (Boolean)value)
            {
                available = false;
            }
        }
        return available;
    }

    private boolean hasFooter()
    {
        return footerText != null && !TextUtils.isEmpty(footerText);
    }

    public final void toggleSelectionMode()
    {
        selectionMode = !selectionMode;
    }

    public final void setSelectedIndex(int i)
    {
        selectedIndex = i;
    }

    public final void addClickListener(View.OnClickListener onclicklistener)
    {
        clickListeners.add(onclicklistener);
    }

    public final void setHeaderText(String s)
    {
        headerText = s;
    }

    /**
     * Joins "text1" and "text2" with a space and parses the result as HTML. Returns null at the
     * footer position.
     */
    public final Spanned getItemText(int i)
    {
        int j = i - getHeaderOffset();
        if(j == items.size())
        {
            return null;
        } else
        {
            Map map = (Map)items.get(j);
            return Html.fromHtml((new StringBuilder()).append((String)map.get("text1")).append(" ").append((String)map.get("text2")).toString());
        }
    }

    public final void setActionText(String s)
    {
        actionText = s;
    }

    public final boolean isSelectionMode()
    {
        return selectionMode;
    }

    /**
     * Either 0 or 1; every item position is shifted by this amount.
     */
    public final int getHeaderOffset()
    {
        return !hasHeader() ? 0 : 1;
    }

    /**
     * Same rule as isItemAvailable, applied to the "editable" key.
     */
    public final boolean isItemEditable(int i)
    {
        boolean editable = true;
        int j = i - getHeaderOffset();
        if(j != items.size())
        {
            Object value = ((Map)items.get(j)).get("editable");
            if(value != null && Boolean.FALSE == (Boolean)value)
            {
                editable = false;
            }
        }
        return editable;
    }

    @Override
    public final int getCount()
    {
        int i = 0;
        if(items != null)
        {
            // For example, 3 items with both header and footer give 3 + 1 + 1 = 5 rows. Null items
            // give 0 even when header or footer text is set.
            int j = items.size() + getHeaderOffset();
            if(hasFooter())
            {
                i = 1;
            }
            i += j;
        }
        return i;
    }

    @Override
    public final Object getItem(int i)
    {
        if(items == null || i < getHeaderOffset() || i - getHeaderOffset() >= items.size())
        {
            return null;
        } else
        {
            return items.get(i - getHeaderOffset());
        }
    }

    @Override
    public final long getItemId(int i)
    {
        // Ids are raw positions, so they shift when the header appears or disappears.
        return (long)i;
    }

    /**
     * Builds a new row on every call; the recycled view is not reused. Header and item rows end
     * with a 1-pixel divider; the footer has none.
     */
    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout relativelayout = new RelativeLayout(context);
        relativelayout.setPadding(LayoutMetrics.padding, LayoutMetrics.padding, LayoutMetrics.padding, LayoutMetrics.padding);
        linearlayout.addView(relativelayout);
        LinearLayout divider = new LinearLayout(context);
        divider.setBackgroundColor(0xffcbd0d9);
        // Full-width divider, 1 pixel tall.
        android.widget.LinearLayout.LayoutParams dividerParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int j;
        ImageView imageview;
        // The footer row sits right after the last item.
        if(i - getHeaderOffset() == items.size())
        {
            j = 1;
        } else
        {
            j = 0;
        }
        // The header wins at position 0, so the footer and item branches never see that row.
        if(hasHeader() && i == 0)
        {
            TextView textview = new TextView(context);
            textview.setText(headerText);
            textview.setTextSize(LayoutMetrics.textSize);
            textview.setTextColor(0xff333333);
            android.widget.RelativeLayout.LayoutParams layoutparams9 = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutparams9.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutparams9.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutparams9.leftMargin = LayoutMetrics.margin;
            relativelayout.addView(textview, layoutparams9);
            boolean hasAction;
            if(actionText != null && !TextUtils.isEmpty(actionText))
            {
                hasAction = true;
            } else
            {
                hasAction = false;
            }
            // The action label shows on the right only for non-empty text. Its clicks go to every
            // listener added with addClickListener.
            if(hasAction)
            {
                TextView textview1 = new TextView(context);
                textview1.setText(actionText);
                textview1.setTextSize(LayoutMetrics.textSize);
                textview1.setTextColor(0xff333333);
                textview1.setOnClickListener(actionClickListener);
                android.widget.RelativeLayout.LayoutParams layoutparams10 = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutparams10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutparams10.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutparams10.rightMargin = LayoutMetrics.margin;
                relativelayout.addView(textview1, layoutparams10);
            }
            linearlayout.addView(divider, dividerParams);
        } else
        if(hasFooter() && j != 0)
        {
            TextView textview2 = new TextView(context);
            textview2.setText(footerText);
            textview2.setTextSize(LayoutMetrics.textSize);
            textview2.setTextColor(0xff666666);
            android.widget.RelativeLayout.LayoutParams layoutparams2 = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutparams2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutparams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            relativelayout.addView(textview2, layoutparams2);
            imageview = new ImageView(context);
            imageview.setBackgroundDrawable(arrowIcon);
            // Footer row: text on the left and a 20 dp arrow icon on the right.
            int iconSize = DensityUtil.dipToPx(context, 20F);
            android.widget.RelativeLayout.LayoutParams layoutparams3 = new android.widget.RelativeLayout.LayoutParams(iconSize, iconSize);
            layoutparams3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutparams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            relativelayout.addView(imageview, layoutparams3);
        } else
        {
            ImageView imageview1 = new ImageView(context);
            // INVISIBLE rather than GONE keeps the icon's space, so item text lines up whether or
            // not the icon shows.
            imageview1.setVisibility(View.INVISIBLE);
            // The hashCode becomes the view id so the text's layout rules can point at the icon.
            imageview1.setId(imageview1.hashCode());
            TextView textview3 = new TextView(context);
            textview3.setSingleLine(true);
            textview3.setEllipsize(android.text.TextUtils.TruncateAt.END);
            textview3.setText(getItemText(i));
            textview3.setTextSize(LayoutMetrics.textSize);
            textview3.setTextColor(0xff666666);
            if(itemMode == 0)
            {
                Drawable drawable;
                if(selectionMode)
                {
                    drawable = checkedIcon;
                } else
                {
                    drawable = normalIcon;
                }
                // Outside selection mode only the row at selectedIndex shows the icon; in
                // selection mode every editable row does. selectedIndex is an adapter position, so
                // it counts the header.
                if(!selectionMode && selectedIndex == i && drawable != null)
                {
                    imageview1.setVisibility(View.VISIBLE);
                    imageview1.setBackgroundDrawable(drawable);
                } else
                if(isItemEditable(i) && selectionMode && drawable != null)
                {
                    imageview1.setVisibility(View.VISIBLE);
                    imageview1.setBackgroundDrawable(drawable);
                }
                int iconSize = DensityUtil.dipToPx(context, 20F);
                android.widget.RelativeLayout.LayoutParams layoutparams8 = new android.widget.RelativeLayout.LayoutParams(iconSize, iconSize);
                layoutparams8.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutparams8.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                relativelayout.addView(imageview1, layoutparams8);
                android.widget.RelativeLayout.LayoutParams layoutparams4 = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutparams4.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                // Places the text right of the icon.
                layoutparams4.addRule(RelativeLayout.RIGHT_OF, imageview1.hashCode());
                layoutparams4.leftMargin = LayoutMetrics.padding;
                relativelayout.addView(textview3, layoutparams4);
            } else
            if(itemMode == 1)
            {
                int iconId;
                // The selected row uses a different drawable id from all other rows.
                if(selectedIndex == i)
                {
                    iconId = 1008;
                } else
                {
                    iconId = 1007;
                }
                int drawableSize = DensityUtil.dipToPx(context, 20F);
                Drawable drawable1 = DrawableCache.getInstance(context).loadDrawable(iconId, drawableSize, drawableSize);
                // Only available rows show the icon; unavailable rows keep the invisible
                // placeholder.
                if(isItemAvailable(i))
                {
                    imageview1.setVisibility(View.VISIBLE);
                }
                imageview1.setBackgroundDrawable(drawable1);
                Drawable drawable2;
                if(selectionMode)
                {
                    drawable2 = checkedIcon;
                } else
                {
                    drawable2 = normalIcon;
                }
                int iconSize = DensityUtil.dipToPx(context, 20F);
                android.widget.RelativeLayout.LayoutParams layoutparams5 = new android.widget.RelativeLayout.LayoutParams(iconSize, iconSize);
                layoutparams5.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutparams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                relativelayout.addView(imageview1, layoutparams5);
                android.widget.RelativeLayout.LayoutParams layoutparams6 = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutparams6.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutparams6.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                // Keeps the text left of the right-aligned icon, so long text is ellipsized before
                // reaching it.
                layoutparams6.addRule(RelativeLayout.LEFT_OF, imageview1.hashCode());
                layoutparams6.rightMargin = LayoutMetrics.padding;
                relativelayout.addView(textview3, layoutparams6);
                // In this mode the divider is indented by the same padding as the row.
                dividerParams.leftMargin = LayoutMetrics.padding;
            }
            if(!hasFooter() || j == 0)
            {
                linearlayout.addView(divider, dividerParams);
            }
        }
        return linearlayout;
    }

    @Override
    public final boolean isEnabled(int i)
    {
        // The header test comes first, so isItemAvailable is never asked about the header row,
        // where the item index would be -1. The header and unavailable items are disabled; the
        // footer stays enabled.
        if(hasHeader() && i == 0 || !isItemAvailable(i))
        {
            return false;
        } else
        {
            return super.isEnabled(i);
        }
    }
}
