/*
 * Binds a title and a value into a settings row built from item_user_info_setting. It creates the
 * row and its holder tag on first use and reuses both when the adapter passes back a recycled
 * view.
 */
package merchant.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.merchant.R;

public class InfoSettingItem implements ListItem {
    public String title;
    public String value;

    public InfoSettingItem() {
        title = "";
        value = "";
    }

    @Override
    public int getViewType() {
        // CellphoneSettingItem has its own type, so a convertView passed in carries an
        // InfoSettingHolder tag.
        return 101;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup parent) {
        View v;
        InfoSettingHolder holder;
        if(convertView == null) {
            holder = new InfoSettingHolder();
            // With attachToRoot false, inflate uses the parent only for layout params and does not
            // add the row, so the adapter can attach it.
            v = layoutInflater.inflate(R.layout.item_user_info_setting, parent, false);
            holder.titleView = (TextView) v.findViewById(R.id.user_setting_title);
            holder.valueView = (TextView) v.findViewById(R.id.user_setting_value);
            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (InfoSettingHolder) v.getTag();
        }

        // Both texts are set on the new and the recycled path, so a reused row never keeps the
        // previous item's values.
        holder.titleView.setText(title);
        holder.valueView.setText(value);

        return v;
    }

    public static class InfoSettingHolder {
        public TextView titleView;
        public TextView valueView;
    }
}
