/*
 * Row contract like ListItem, except that getView receives no parent view group.
 */
package merchant.listitem;

import android.view.LayoutInflater;
import android.view.View;

public interface SimpleListItem {
	int getViewType();
	View getView(LayoutInflater layoutInflater, View convertView);
}
