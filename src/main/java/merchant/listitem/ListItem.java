/*
 * Contract for rows that report a recycling type and build or rebind their own view.
 */
package merchant.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ListItem {
	int getViewType();
	View getView(LayoutInflater layoutInflater, View convertView, ViewGroup parent);
}
