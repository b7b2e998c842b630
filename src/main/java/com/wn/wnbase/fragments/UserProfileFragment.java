/*
 * Adds a notification action to the options menu and opens the notification list when it is
 * tapped. The menu is rebuilt on each prepare pass, so the icon shown follows the current
 * NotificationStatus flag and login state whenever the menu is prepared.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.activities.AccountNotificationActivity;
import com.wn.wnbase.managers.NotificationStatus;

import com.wn.merchant.R;
import merchant.session.AppState;

public class UserProfileFragment extends BaseFragment {

	protected MenuItem notificationItem;
	protected MenuItem newNotificationItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up, because the menu is inflated again on every
		// prepare pass.
		menu.clear();
		
		getActivity().getMenuInflater().inflate(R.menu.menu_me, menu);
		notificationItem = menu.findItem(R.id.action_notification);
		newNotificationItem = menu.findItem(R.id.action_notification_new);
		
		if (NotificationStatus.getInstance().hasNewNotification()) {
			notificationItem.setVisible(false);
			newNotificationItem.setVisible(true);
			Log.d("UserProfileFragment", "New notification found");
		} else {
			notificationItem.setVisible(true);
			newNotificationItem.setVisible(false);
			Log.d("UserProfileFragment", "No notification found");
		}
		// A user who is not logged in sees neither icon, whatever the notification branch above
		// chose.
		if (!AppState.getInstance().hasLogined()) {
			notificationItem.setVisible(false);
			newNotificationItem.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		if (itemId == R.id.action_notification || itemId == R.id.action_notification_new) {
			// Both menu items lead to the same screen. The new-notification flag is cleared before
			// the list is opened.
			if (NotificationStatus.getInstance().hasNewNotification()) {
				NotificationStatus.getInstance().clearNewNotification();
			}
			Intent intent = new Intent(activity, AccountNotificationActivity.class);
			startActivity(intent);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
