/*
 * Supplies the rows of a list built from item maps: an optional header row at position 0, one row
 * per map, and an optional footer row after the last map. getHeaderOffset turns a list position
 * into a map index, and every per-row check relies on it. Item rows show the maps' "text1" and
 * "text2" as HTML, plus an icon placed by itemMode and shown according to selectionMode and
 * selectedIndex. Clicks on the header's action text reach listeners added with addClickListener
 * through ActionClickDispatcher.
 */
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

public final class SelectableListAdapter extends BaseAdapter
{

    private Context context;
    /**
     * Each map is one item row, read through the keys "text1", "text2", "available" and
     * "editable"; null makes getCount return 0.
     */
    private List<Map<String, Object>> items;
    private String headerText;
    private String footerText;
    private String actionText;
    private Drawable normalIcon;
    private Drawable checkedIcon;
    private Drawable arrowIcon;
    /**
     * When true, mode 0 rows mark every editable item instead of only the selected one.
     */
    private boolean selectionMode;
    /**
     * Compared with the list position, not the map index, so with a header the first item is 1.
     */
    private int selectedIndex;
    /**
     * 0 puts the icon left of the text and 1 puts it at the right; any other value leaves item
     * rows with neither text nor icon.
     */
    private int itemMode;
    /**
     * Package-visible so ActionClickDispatcher can iterate it on each action click.
     */
    ArrayList<View.OnClickListener> clickListeners;
    private View.OnClickListener actionClickListener;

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
        // normalIcon marks the selected row outside selection mode, checkedIcon marks editable
        // rows in selection mode, and arrowIcon sits on the footer row.
        normalIcon = DrawableCache.getInstance(context).getDrawable(1015);
        checkedIcon = DrawableCache.getInstance(context).getDrawable(1016);
        arrowIcon = DrawableCache.getInstance(context).getDrawable(1002);
    }

    private boolean hasHeader()
    {
        // TextUtils.isEmpty rejects "", so an empty header string gives no header row and an
        // offset of 0.
        return headerText != null && !TextUtils.isEmpty(headerText);
    }

    /**
     * The footer index, equal to the map count, counts as available. Only an "available" value of
     * Boolean false makes an item unavailable. A header position gives index -1, which List.get
     * rejects, so callers must exclude it first.
     */
    private boolean isItemAvailable(int position)
    {
        boolean available = true;
        int index = position - getHeaderOffset();
        if(index != items.size())
        {
            Object value = ((Map)items.get(index)).get("available");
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

    /**
     * Only flips the flag and does not call notifyDataSetChanged, so visible rows keep their icons
     * until the list is refreshed.
     */
    public final void toggleSelectionMode()
    {
        selectionMode = !selectionMode;
    }

    /**
     * Takes a list position that includes the header offset; like toggleSelectionMode, it does not
     * refresh the list.
     */
    public final void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    public final void addClickListener(View.OnClickListener listener)
    {
        clickListeners.add(listener);
    }

    /**
     * Making the header appear or disappear shifts every item position by one, so a stored
     * selectedIndex then points at a different row.
     */
    public final void setHeaderText(String text)
    {
        headerText = text;
    }

    /**
     * Returns null for the footer position. Otherwise joins "text1", a space and "text2" and
     * parses the result as HTML; for example, "Card" and "<b>1234</b>" give "Card 1234" with the
     * number in bold. A missing key is appended as the text "null".
     */
    public final Spanned getItemText(int position)
    {
        int index = position - getHeaderOffset();
        if(index == items.size())
        {
            return null;
        } else
        {
            Map map = (Map)items.get(index);
            return Html.fromHtml((new StringBuilder()).append((String)map.get("text1")).append(" ").append((String)map.get("text2")).toString());
        }
    }

    public final void setActionText(String text)
    {
        actionText = text;
    }

    public final boolean isSelectionMode()
    {
        return selectionMode;
    }

    /**
     * 1 when the header row is shown; subtracting it from a list position gives the map index.
     */
    public final int getHeaderOffset()
    {
        return !hasHeader() ? 0 : 1;
    }

    /**
     * Same rules as isItemAvailable, applied to the "editable" key; the footer index counts as
     * editable.
     */
    public final boolean isItemEditable(int position)
    {
        boolean editable = true;
        int index = position - getHeaderOffset();
        if(index != items.size())
        {
            Object value = ((Map)items.get(index)).get("editable");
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
        // Example: 3 maps with a header and footer give 5 rows, with position 0 the header, 1 to 3
        // the items and 4 the footer.
        int count = 0;
        if(items != null)
        {
            int rows = items.size() + getHeaderOffset();
            if(hasFooter())
            {
                count = 1;
            }
            count += rows;
        }
        return count;
    }

    @Override
    public final Object getItem(int position)
    {
        // Header and footer positions return null; for example, with a header and 3 maps, position
        // 4 gives index 3, which is not below 3.
        if(items == null || position < getHeaderOffset() || position - getHeaderOffset() >= items.size())
        {
            return null;
        } else
        {
            return items.get(position - getHeaderOffset());
        }
    }

    @Override
    public final long getItemId(int position)
    {
        // The position doubles as the id, so ids shift when the header appears or disappears.
        return (long)position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is not reused; each call builds a fresh padded row, with a 1px divider
        // beneath header and item rows.
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout relativelayout = new RelativeLayout(context);
        relativelayout.setPadding(LayoutMetrics.padding, LayoutMetrics.padding, LayoutMetrics.padding, LayoutMetrics.padding);
        linearlayout.addView(relativelayout);
        LinearLayout divider = new LinearLayout(context);
        divider.setBackgroundColor(0xffcbd0d9);
        android.widget.LinearLayout.LayoutParams dividerParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int footerRow;
        ImageView arrowView;
        // The footer row sits right after the last item.
        if(position - getHeaderOffset() == items.size())
        {
            footerRow = 1;
        } else
        {
            footerRow = 0;
        }
        // Header row: the title on the left and, if actionText is non-empty, a clickable action on
        // the right.
        if(hasHeader() && position == 0)
        {
            TextView headerView = new TextView(context);
            headerView.setText(headerText);
            headerView.setTextSize(LayoutMetrics.textSize);
            headerView.setTextColor(0xff333333);
            android.widget.RelativeLayout.LayoutParams headerParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            headerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            headerParams.leftMargin = LayoutMetrics.margin;
            relativelayout.addView(headerView, headerParams);
            boolean hasAction;
            if(actionText != null && !TextUtils.isEmpty(actionText))
            {
                hasAction = true;
            } else
            {
                hasAction = false;
            }
            if(hasAction)
            {
                TextView actionView = new TextView(context);
                actionView.setText(actionText);
                actionView.setTextSize(LayoutMetrics.textSize);
                actionView.setTextColor(0xff333333);
                // This action view is the only child the adapter gives a click listener; its
                // clicks go to clickListeners.
                actionView.setOnClickListener(actionClickListener);
                android.widget.RelativeLayout.LayoutParams actionParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                actionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                actionParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                actionParams.rightMargin = LayoutMetrics.margin;
                relativelayout.addView(actionView, actionParams);
            }
            linearlayout.addView(divider, dividerParams);
        } else
        if(hasFooter() && footerRow != 0)
        {
            TextView footerView = new TextView(context);
            footerView.setText(footerText);
            footerView.setTextSize(LayoutMetrics.textSize);
            footerView.setTextColor(0xff666666);
            android.widget.RelativeLayout.LayoutParams footerParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            footerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            footerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            relativelayout.addView(footerView, footerParams);
            arrowView = new ImageView(context);
            arrowView.setBackgroundDrawable(arrowIcon);
            int iconSize = DensityUtil.dipToPx(context, 20F);
            android.widget.RelativeLayout.LayoutParams arrowParams = new android.widget.RelativeLayout.LayoutParams(iconSize, iconSize);
            arrowParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            relativelayout.addView(arrowView, arrowParams);
        } else
        {
            // Item row. The icon starts INVISIBLE rather than GONE, so it keeps its 20dp slot and
            // the text stays aligned whether or not the row is marked.
            ImageView iconView = new ImageView(context);
            iconView.setVisibility(View.INVISIBLE);
            // The id lets the text's RIGHT_OF or LEFT_OF rule, which passes the same hashCode,
            // refer to this icon.
            iconView.setId(iconView.hashCode());
            TextView textView = new TextView(context);
            textView.setSingleLine(true);
            textView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            textView.setText(getItemText(position));
            textView.setTextSize(LayoutMetrics.textSize);
            textView.setTextColor(0xff666666);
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
                // Outside selection mode, only the row at selectedIndex shows normalIcon; in
                // selection mode, every editable row shows checkedIcon. For example, selectedIndex
                // 2 with a header marks the second map. A null drawable leaves the icon hidden.
                if(!selectionMode && selectedIndex == position && drawable != null)
                {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setBackgroundDrawable(drawable);
                } else
                if(isItemEditable(position) && selectionMode && drawable != null)
                {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setBackgroundDrawable(drawable);
                }
                int iconSize = DensityUtil.dipToPx(context, 20F);
                android.widget.RelativeLayout.LayoutParams iconParams = new android.widget.RelativeLayout.LayoutParams(iconSize, iconSize);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                relativelayout.addView(iconView, iconParams);
                android.widget.RelativeLayout.LayoutParams textParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                textParams.addRule(RelativeLayout.RIGHT_OF, iconView.hashCode());
                textParams.leftMargin = LayoutMetrics.padding;
                relativelayout.addView(textView, textParams);
            } else
            if(itemMode == 1)
            {
                int iconId;
                // The selected position gets drawable 1008 and every other row gets 1007, loaded
                // at 20dp on each call.
                if(selectedIndex == position)
                {
                    iconId = 1008;
                } else
                {
                    iconId = 1007;
                }
                int drawableSize = DensityUtil.dipToPx(context, 20F);
                Drawable itemIcon = DrawableCache.getInstance(context).loadDrawable(iconId, drawableSize, drawableSize);
                // An unavailable item keeps its drawable set but stays INVISIBLE, so only
                // available rows show an icon.
                if(isItemAvailable(position))
                {
                    iconView.setVisibility(View.VISIBLE);
                }
                iconView.setBackgroundDrawable(itemIcon);
                int iconSize = DensityUtil.dipToPx(context, 20F);
                android.widget.RelativeLayout.LayoutParams iconParams = new android.widget.RelativeLayout.LayoutParams(iconSize, iconSize);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                relativelayout.addView(iconView, iconParams);
                android.widget.RelativeLayout.LayoutParams textParams = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                // The text runs from the left edge up to the icon, so a long line ends in an
                // ellipsis before reaching it.
                textParams.addRule(RelativeLayout.LEFT_OF, iconView.hashCode());
                textParams.rightMargin = LayoutMetrics.padding;
                relativelayout.addView(textView, textParams);
                // In this mode the divider is indented on the left by the row padding.
                dividerParams.leftMargin = LayoutMetrics.padding;
            }
            if(!hasFooter() || footerRow == 0)
            {
                linearlayout.addView(divider, dividerParams);
            }
        }
        return linearlayout;
    }

    /**
     * The header row and unavailable items cannot be clicked, while the footer row stays enabled.
     * The header test runs first, so isItemAvailable never sees position 0 with a header, which
     * would index -1.
     */
    @Override
    public final boolean isEnabled(int position)
    {
        if(hasHeader() && position == 0 || !isItemAvailable(position))
        {
            return false;
        } else
        {
            return super.isEnabled(position);
        }
    }
}
