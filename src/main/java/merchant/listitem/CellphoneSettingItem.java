/*
 * Renders a settings row of a title and a value for a list adapter. It inflates
 * item_user_cellphone_setting once per row view and keeps its two text views in a holder stored as
 * the view's tag, so a recycled view is rebound without new lookups.
 */
package merchant.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.merchant.R;

public class CellphoneSettingItem implements ListItem {
    public String title;
    public String value;

    /**
     * Both fields start as empty strings so getView never sets null text; callers assign them
     * before the row is shown.
     */
    public CellphoneSettingItem() {
        title = "";
        value = "";
    }

    @Override
    public int getViewType() {
        // Its own type (InfoSettingItem's rows carry another holder), so a recycled view always
        // carries a CellphoneSettingHolder tag.
        return 102;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup parent) {
        View v;
        CellphoneSettingHolder holder;
        // A null convertView means the adapter has no recycled row of this type, so a new row is
        // inflated and tagged.
        if(convertView == null) {
            holder = new CellphoneSettingHolder();
            v = layoutInflater.inflate(R.layout.item_user_cellphone_setting, parent, false);
            holder.titleView = (TextView) v.findViewById(R.id.user_setting_title);
            holder.valueView = (TextView) v.findViewById(R.id.user_setting_value);
            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (CellphoneSettingHolder) v.getTag();
        }

        holder.titleView.setText(title);
        holder.valueView.setText(value);

        return v;
    }

    public static class CellphoneSettingHolder {
        public TextView titleView;
        public TextView valueView;
    }
}
