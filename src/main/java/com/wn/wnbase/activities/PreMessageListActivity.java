/*
 * Shows saved pre-messages in four swipeable pages, one per message type, with action-bar tabs
 * kept in step with the pager. A delete mode, toggled from the menu, shows a cancel/delete button
 * panel and puts the page the adapter reports as current into select mode. Confirming the delete
 * dialog asks only that page to delete its selections. The adapter records the primary fragment
 * and its position, which then drive the compose message type, forwarded activity results and
 * refreshes. On resume the current page is refreshed once when the shared AppState flag is set,
 * except on the first resume after a fresh creation.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.fragments.PreMessageListFragment;

import com.wn.merchant.R;
import merchant.session.AppState;

public class PreMessageListActivity extends BaseActivity
		implements ActionBar.TabListener {
	
	protected static class PreMessageListState extends PersistenceState {
    	
    	/**
    	 * True only between a fresh creation and the first onResume; it lives in persisted state
    	 * so a recreated activity does not set it again.
    	 */
    	private boolean mFirstResume;
    	
    }
	
	public PreMessageListState getState() {
		return (PreMessageListState)getPersistence();
	}
	
	@Override
	protected PersistenceState createPersistence() {
		return new PreMessageListState();
	}
	
	private ViewPager pager;
	private PreMessagePagerAdapter pagerAdapter;
	private LinearLayout deleteButtonsPanel;
	
	/**
	 * The single source for select mode: the adapter copies it into every fragment it creates or
	 * makes primary, so a page swiped to while deleting also shows selection.
	 */
	private boolean deleteMode;
	
	/**
	 * Order must match the position switches in getMessageType and getItem: index 0 is pic_text, 1
	 * cash, 2 coupon, 3 recom.
	 */
	private String[] titles;
	/**
	 * Written only by the adapter's setPrimaryItem, so it tracks the page actually shown rather
	 * than the tab last tapped.
	 */
	private int currentPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		titles = new String[] {
				getString(R.string.image_text_message),
				getString(R.string.money_message),
				getString(R.string.discount_message),
				getString(R.string.recommend_message)
		};
		
		setContentView(R.layout.activity_pre_message_list);
		setTitle(getString(R.string.pre_message));
		
		pager = (ViewPager)findViewById(R.id.pager);
		pagerAdapter = new PreMessagePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		
		setTitle(getString(R.string.pre_message));
		setupActionBar();
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Tabs are added in titles order, so tab position i and pager page i are the same index,
		// which onTabSelected and onPageSelected rely on.
		for (String title : titles) {
			ActionBar.Tab tab = actionBar.newTab();
			tab.setText(title);
			tab.setTabListener(this);
			actionBar.addTab(tab);
		}
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int i) {
				actionBar.setSelectedNavigationItem(i);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			
			@Override
			public void onPageScrollStateChanged(int i) {}
			
		});
		
		deleteButtonsPanel = (LinearLayout)findViewById(R.id.delete_buttons_panel);
		
		((TextView)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing false leaves delete mode and hides the panel.
				logout(false);
			}
		});
		
		((TextView)findViewById(R.id.delete_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteConfirmDialog();
			}
		});
		
		// Only a fresh creation marks the first resume; after recreation the persisted value is
		// kept.
		if (savedInstanceState == null) {
    		getState().mFirstResume = true;			
		}
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		pager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		
		menu.clear();
		
		// When started with a "function" extra the menu stays empty, so neither compose nor delete
		// is offered.
		if (getIntent().hasExtra("function")) {
			result = super.onPrepareOptionsMenu(menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_pre_message, menu);
			result = super.onPrepareOptionsMenu(menu);
		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		if (id == R.id.delete_button) {
			// Toggles: with deleteMode false this calls logout(true) and shows the panel; pressed
			// again it hides it. The event is consumed without calling super.
			logout(!deleteMode);
		} else {
			if (id == R.id.compose_button) {
				openComposeScreen();
			}
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Sets delete mode, shows or hides the button panel, and pushes the mode into the current
	 * page; that page is null until the adapter has set a primary item.
	 */
	private void logout(boolean deleteMode) {		
		this.deleteMode = deleteMode;
		if (this.deleteMode) {
			deleteButtonsPanel.setVisibility(ViewGroup.VISIBLE); 
		} else {
			deleteButtonsPanel.setVisibility(ViewGroup.GONE); 
		}
		
		PreMessageListFragment currentFragment = pagerAdapter.getCurrentFragment();
		if (currentFragment != null) {
			currentFragment.setSelectMode(this.deleteMode);
		}
	}
	
	/**
	 * Maps the shown page to the type sent to the compose screen; e.g. page 2 gives "coupon", and
	 * any out-of-range position falls back to "pic_text".
	 */
	private String getMessageType() {
		String msgType;
		switch (currentPosition) {
			case 0:
				msgType = "pic_text";
				break;
			case 1:
				msgType = "cash";
				break;
			case 2:
				msgType = "coupon";
				break;
			case 3:
				msgType = "recom";
				break;
			default:
				msgType = "pic_text";
				break;
		}
		return msgType;
	}
	
	private void openComposeScreen() {
		Intent intent = new Intent(this, PreMessageEditActivity.class);
		intent.putExtra("message_type", getMessageType());
		startActivity(intent);
	}
	
	/**
	 * Deletion acts only on the page currently shown, not on selections in other pages.
	 */
	private void deleteSelectedMessages() {
		PreMessageListFragment currentFragment = pagerAdapter.getCurrentFragment();
		if (currentFragment != null) {
			currentFragment.deleteSelectedMessages();
		}
	}
	
	/**
	 * Public way to leave delete mode, same effect as the cancel button.
	 */
	public void exitDeleteMode() {
		logout(false);
	}
	
	private void showDeleteConfirmDialog() {
    	// The activity is wrapped in a light Holo dialog theme for the dialog; the "no" button
    	// only dismisses.
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
    	builder.setTitle(getString(R.string.confirm));
    	builder.setMessage(getString(R.string.delete_confirm));
    	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteSelectedMessages();
				}
			});
    	builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
    	Dialog dialog = builder.create();
    	dialog.show();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Example: on the first resume after creation the refresh is skipped even if the flag is
		// set; on a later resume with the flag set the current page refreshes. Both flags are
		// cleared every time, so one set flag yields at most one refresh.
		if (!getState().mFirstResume && AppState.getInstance().needRefreshPreMessageList) {
			pagerAdapter.refreshCurrentFragment();
		}
		
		getState().mFirstResume = false;
		AppState.getInstance().needRefreshPreMessageList = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		
		// Results go only to the current page; super is not called.
		if (pagerAdapter.getCurrentFragment() != null) {
			pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, imageReturnedIntent);
		}
	}
	
	public class PreMessagePagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Null until the pager first calls setPrimaryItem.
		 */
		private PreMessageListFragment currentFragment;
		
		public PreMessagePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			PreMessageListFragment fragment = new PreMessageListFragment();
			Bundle args = new Bundle();
			
			String msgType = null;
			switch (position) {
				case 0:
					msgType = "pic_text";
					break;
				case 1:
					msgType = "cash";
					break;
				case 2:
					msgType = "coupon";
					break;
				case 3:
					msgType = "recom";
					break;
			}
			
			if (msgType != null) {
				args.putString("message_type", msgType);
			}
			fragment.setArguments(args);
			fragment.setSelectMode(deleteMode);
			
			return fragment;
		}
		
		@Override
		public int getCount() {
			// Matches the four titles and tabs.
			return 4;
		}

		public PreMessageListFragment getCurrentFragment() {
			return currentFragment;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Compared by reference, so the fragment, its select mode and currentPosition are
			// updated only when the primary page actually changes; super is still called every
			// time.
			if (getCurrentFragment() != object) {
				currentFragment = (PreMessageListFragment)object;
				currentFragment.setSelectMode(deleteMode);
				currentPosition = position;
			}
			super.setPrimaryItem(container, position, object);
		}
		
		public void refreshCurrentFragment() {
			if (currentFragment != null) {
				currentFragment.refreshForNewMessage();
			}
		}
	}
}
