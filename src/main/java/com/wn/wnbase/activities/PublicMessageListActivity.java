/*
 * Shows one entity's public messages as a chat-style list with the newest at the bottom, read from
 * a local database and kept in step with a server. Pages of ten are read from the database into
 * the persisted mMessageList, where the code treats index 0 as the newest, and MessageListAdapter
 * shows that list in reverse. The first load then pages a server query from cursor 0 until it
 * meets a known id or older data, writes new rows in SaveMessagesTask and reloads from the
 * database. Pulling at the bottom resyncs the same way, and a touch scroll to the top loads older
 * messages. A delete mode removes selected rows on the server and hides them locally, and the
 * stateView loading state guards against overlapping loads.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.PublicMessageManager;
import com.wn.wnbase.managers.PublicMessageManager2;
import com.wn.wnbase.widgets.ActionMenu;
import com.wn.wnbase.widgets.OptionsPopup;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import merchant.account.AccountInfo;
import merchant.common.StateView;
import merchant.event.Tagged;
import merchant.message.SavedMessage;
import merchant.message2.BaseMessageView;
import merchant.message2.DiscountMessageView;
import merchant.message2.ImageTextMessageView;
import merchant.message2.MoneyMessageView;
import merchant.message2.RecommendMessageView;
import merchant.messagelist.PublicMessage;
import merchant.messagelist.PublicMessageList;
import merchant.messagelist.PublicMessageStats;
import merchant.premsg.PreMessage;
import com.wn.merchant.R;
import merchant.session.AppState;
import merchant.storage.PublicMessageDao;
import merchant.storage.PublicMessageSessionStore;
import merchant.storage.SavedMessageDao;

/**
 * Acts as the HTTP callback for its own requests, the receiver of the test-mode action menu and
 * the pull-to-refresh listener. Callbacks go to the request manager wrapped in a WeakReference,
 * which by itself does not keep the activity reachable.
 */
public class PublicMessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        HttpDataManager.HttpCallback, ActionMenu.ActionListener, PullToRefreshBase.OnRefreshListener {

	/**
	 * Reads straight from the persisted mMessageList. The adapter is only created once that list
	 * exists, so every method except getCount can assume the list exists.
	 */
	public class MessageListAdapter extends BaseAdapter {

		public MessageListAdapter() {
		}

		@Override
		public int getCount() {
			return	getPersistenceData().mMessageList == null ? 0 : getPersistenceData().mMessageList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Rows are reversed: position p reads index size-1-p. With 10 messages, position 0 is
			// index 9, the oldest loaded, and position 9 is index 0. Only types 1 to 4 are
			// returned, and unknown types fall back to 1 so they recycle together with image-text
			// rows.
			int size = getPersistenceData().mMessageList.size();
			PublicMessage message = getPersistenceData().mMessageList.get(size-1-position);
			if (message.getMessage_type().equalsIgnoreCase("pic_text")) {
                return 1;
			} else if (message.getMessage_type().equalsIgnoreCase("cash")) {
                return 2;
			} else if (message.getMessage_type().equalsIgnoreCase("coupon")) {
                return 3;
			} else if (message.getMessage_type().equalsIgnoreCase("recom")) {
                return 4;
			}
            return 1;
		}

		@Override
		public int getViewTypeCount() {
			// ListView expects view types in the range 0 to count-1, so the count must be above
			// the largest type returned (4); five covers 1 to 4.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			int size = getPersistenceData().mMessageList.size();
			return getPersistenceData().mMessageList.get(size-1-position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the reversed position itself, not the message id.
			return position;
		}

		/**
		 * Any type other than the four listed gets the image-text view, as in getItemViewType.
		 */
		public BaseMessageView createViewHolder(final PublicMessage message) {
			if (message.message_type.equalsIgnoreCase("pic_text")) {
				return new ImageTextMessageView(PublicMessageListActivity.this, null);
			} else if (message.message_type.equalsIgnoreCase("recom")) {
				return new RecommendMessageView(PublicMessageListActivity.this, null);
			} else if (message.message_type.equalsIgnoreCase("cash")) {
				return new MoneyMessageView(PublicMessageListActivity.this, null);
			} else if (message.message_type.equalsIgnoreCase("coupon")) {
				return new DiscountMessageView(PublicMessageListActivity.this, null);
			}
			return new ImageTextMessageView(PublicMessageListActivity.this, null);
		}

		private void bindViewHolder(final BaseMessageView holder, final PublicMessage message) {
			holder.bind(message, imageLoader, displayOptions);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int size = getPersistenceData().mMessageList.size();
			final PublicMessage message = getPersistenceData().mMessageList.get(size-1-position);
			final BaseMessageView holder;
			// Each message view is its own holder: the tag points back at the view, so a recycled
			// row casts to the same object. This works across message types because ListView only
			// hands back a convertView of the same view type.
			if (convertView == null) {
				holder = createViewHolder(message);
				convertView = holder;
				convertView.setTag(convertView);
                // The check-box panel and its icon are looked up once, when the row is first
                // created.
                holder.templateContainer = (RelativeLayout) convertView.findViewById(R.id.select_input_box_panel);
                holder.badgeIcon = (ImageView) convertView.findViewById(R.id.select_input_box);
			} else {
				holder = (BaseMessageView)convertView.getTag();
			}
			
	        // Listeners are set again on every bind so they capture the message now shown, not the
	        // one the recycled row held before.
	        convertView.setOnLongClickListener(new View.OnLongClickListener() {
	        	@Override
	        	public boolean onLongClick(View arg0) {
                    // The save/share menu opens only in test mode, the only mode in which
                    // operationMenu is built; the long press is consumed either way.
                    if(WNBaseApplication.getInstance().isTestMode()){
                        selectedMessage = message;
                        operationMenu.show();
                    }
	        		return true;
	        	}
	        });
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In delete mode a tap does nothing; selection goes through the check icon
					// instead.
					if (!getPersistenceData().mIsDeleteMode) {
						openMessage(message);
					}
				}
			});
			
			bindViewHolder(holder, message);
			
			
			// Only status 1 is shown. Messages that hideMessage stored with status 0 collapse to
			// GONE but keep their slot in the adapter.
			if (message.message_status == 1) {
				convertView.setVisibility(View.VISIBLE);
			} else {
				convertView.setVisibility(View.GONE);
			}
			
            holder.badgeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection lives on the message, not the row, so it survives recycling
                    // and is read later by deleteSelectedMessages and onDeleteFinished.
                    message.selectedFlag = !message.selectedFlag;
                    updateSelectionBox(holder, message);
                }
            });
			
			updateSelectionBox(holder, message);
			
			return convertView;
		}

        /**
         * Shows the check-box panel only in delete mode, with the checked or empty icon chosen
         * from selectedFlag.
         */
        private void updateSelectionBox(BaseMessageView holder, final PublicMessage message) {
            if(getPersistenceData().mIsDeleteMode) {
                holder.templateContainer.setVisibility(View.VISIBLE);
                if(message.selectedFlag) {
                    holder.badgeIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_inputboxsel));
                } else {
                    holder.badgeIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_inputbox));
                }
            }else {
                holder.templateContainer.setVisibility(View.GONE);
            }
        }
	}

	private StateView stateView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private String[] createMenuItems;
	private OptionsPopup createMenu;
	private boolean showCreateMenu;
	
	private MessageListAdapter messageAdapter;
	/**
	 * Holds the last load or save task started; each task clears it when it finishes.
	 */
	private AsyncTask currentTask;
	private PullToRefreshListView listView;
	private LinearLayout deletePanel;
	/**
	 * Ids already present in mMessageList. appendSyncedMessages uses them to find where server
	 * pages meet data that is already known.
	 */
	private Set<Integer> messageIds;

	/**
	 * True for full syncs and pull-to-refresh, false after loadEarlierMessages. After a load it
	 * chooses between jumping to the bottom and restoring mMessageID, and it decides whether
	 * onRefreshComplete is called.
	 */
	private boolean refreshing = true;
	
	/**
	 * Paging cursor shared by database loads and server queries; 0 starts from the newest page.
	 */
	private int lastMessageId = 0;
	private int savedScrollIndex;
	/**
	 * Messages gathered across server pages until SaveMessagesTask writes them. It is cleared
	 * before each sync that restarts the cursor.
	 */
	private ArrayList<PublicMessage> pendingMessages;
	
	/**
	 * Set on the first load so that the first database read is followed by one server sync.
	 */
	private boolean firstLoad;
	
	private int entityId;
	private ViewStub emptyStub;

    private PublicMessageManager2 requestManager;
    Context activityContext;
	
	/**
	 * Action codes for the create popup. They share values with the operation-menu codes below,
	 * which works because each menu has its own handler.
	 */
	private static int ACTION_EDIT = 0;
	private static int ACTION_SELECT_PRE = 1;
	private static int ACTION_CANCEL = 2;

    private static int ACTION_SAVE = 1;
    private static int ACTION_SHARE = 2;
    /**
     * Request codes matched in onActivityResult.
     */
    private static int REQUEST_EDIT = 1000;
	private static int REQUEST_SELECT_PRE = 1001;
    private static int REQUEST_EDIT_PRE = 1002;

    private String[] operationItems;
    private ActionMenu operationMenu;
    private int[] createMenuActions = new int [] { ACTION_EDIT, ACTION_CANCEL };
    private int[] operationActions = new int [] { ACTION_SAVE, ACTION_SHARE };

    /**
     * Static so other classes can tell whether this screen is open and for which entity. Both are
     * set in onCreate, and sAlive is cleared in onDestroy.
     */
    public static int sCurrentEntityId;
    public static boolean sAlive;

    private PublicMessage selectedMessage;

	/**
	 * Set only when the user starts a touch scroll, and cleared before every programmatic scroll.
	 * Reaching the top through code therefore does not load earlier messages.
	 */
	private boolean scrollPending;

    /**
     * Holds the state kept in the object from getPersistence rather than on the activity: the id
     * of a message to scroll to, delete mode, the loaded list and the last visible position.
     * onStart handles the case where this already holds a list while no adapter exists yet.
     */
    private static class PersistenceData extends PersistenceState{
    	public int mMessageID;
        private boolean mIsDeleteMode;
        private ArrayList<PublicMessage> mMessageList;
        private int mCurrentPosition;
    }
    public  PersistenceData getPersistenceData() {
        return (PersistenceData)getPersistence();
    }
	
    @Override
    protected PersistenceState createPersistence() {
        return new PersistenceData();
    }
	
	/**
	 * The intent extra is read first, but outside test mode it is always replaced by the entity
	 * from AppState. A result of 0 makes onCreate finish the activity.
	 */
	private boolean resolveEntityId() {
		Intent intent = getIntent();
		if (intent != null) {
            entityId = intent.getIntExtra("entity_id", 0);
		}

        if(!WNBaseApplication.getInstance().isTestMode()) {
            entityId = AppState.getInstance().getEntity().getEntity_id();
        }

		if (entityId == 0) {
			Log.e("PublicMessageListActivity", "Entity ID not found");
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!resolveEntityId()) {
			finish();
			return;
		}

        // The create popup and the scroll target come from the intent only on a fresh launch.
        // After a restore the popup is not shown again, and mMessageID keeps its persisted value.
        if (savedInstanceState == null) {
            this.showCreateMenu = getIntent().getBooleanExtra("show_create_menu", false);
            getPersistenceData().mMessageID = getIntent().getIntExtra("message_id", 0);
            Log.d("PublicMessageListActivity", "scrollToPosition getMyPersistenceData().mMessageID " + getPersistenceData().mMessageID);
        } else {
            this.showCreateMenu = false;
        }

		setContentView(R.layout.page_public_message_list_form);
		setupActionBar();
        setTitle(getString(R.string.public_message_list));
        activityContext = this;
        requestManager = new PublicMessageManager2(getLifecycleTracker());
		pendingMessages = new ArrayList<PublicMessage>();
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(
                        R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.ic_image_placeholder)
                .showImageOnFail(R.drawable.ic_image_placeholder).cacheInMemory(true).cacheOnDisk(true)
                .build();

        createMenuItems = new String[] {
            getString(R.string.create_new_msg),
			getString(R.string.cancel)
        };

		// Test mode builds the long-press menu and marks this entity's session as read. The
		// account id string is parsed as an int, which throws a NumberFormatException if it is not
		// numeric.
		if(WNBaseApplication.getInstance().isTestMode()){
            operationItems = new String[] {
                    getString(R.string.save_to_favorite),
                    getString(R.string.share)
            };
            operationMenu = new ActionMenu(this, getString(R.string.operator), operationItems, operationActions, this);

            AccountInfo accountInfo = AppState.getInstance().getAccountInfo();
            if (accountInfo != null) {
                int accountId = Integer.parseInt(accountInfo.getAccountId());

                PublicMessageStats stats = PublicMessageSessionStore.getInstance().getSessionByEntity(accountId, entityId);
                if(stats != null) {
                    PublicMessageManager.getInstance().markMessageRead(stats);
                }
            }
		}
        savedScrollIndex = AbsListView.INVALID_POSITION;
		initViews();

        sAlive = true;
        sCurrentEntityId = entityId;
        // Loading earlier messages needs the first row at or above the top edge and a scroll begun
        // by touch. The load is posted to the main handler so it runs after this callback, and
        // scrollPending is checked again then, because a programmatic scroll may have cleared it
        // meanwhile.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                	setScrollPending(true);
				}
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    View firstView = listView.getChildAt(0);
                    final int top = (firstView == null) ? 0 : firstView.getTop();
                    if (top <= 0) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (isScrollPending()) {
                                    loadEarlierMessages();
                                }
                            }
                        });
                    }
                } else if (totalItemCount - visibleItemCount == firstVisibleItem) {
                    View lastView = listView.getChildAt(totalItemCount - 1);
                    final int bottom = (lastView == null) ? 0 : lastView.getTop();
                    if (bottom == 0){

                    }
                }
            }
        });
	}

    @Override
	public void onStart() {
        super.onStart();

        Log.d("PublicMessageListActivity", "Activity on start");

        // With no list yet this is a first load: read the database from cursor 0, then sync. If
        // the persisted list exists but this instance has no adapter, only the id set and the
        // adapter are rebuilt from it, with no reload.
        if(getPersistenceData().mMessageList == null) {
            lastMessageId = 0;
            firstLoad = true;
            loadMessages();
        } else if (messageAdapter == null) {
            messageIds = new HashSet<Integer>();
            for (PublicMessage message : getPersistenceData().mMessageList) {
                messageIds.add(message.message_id);
            }
            messageAdapter = new MessageListAdapter();
            listView.setAdapter(messageAdapter);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waits for window focus so the popup's anchor view is attached before it is shown; the
        // flag is cleared so the popup appears only once.
        if (hasFocus && showCreateMenu) {
            showCreateMenuPopup();
            showCreateMenu = false;
        }
	}


    /**
     * Handles one page of a server query. A failure clears the loading state and ends a
     * pull-to-refresh. An empty page ends paging and saves what was gathered. Otherwise, if the
     * page holds no known id and is not older than the stored newest message, the cursor moves to
     * the last gathered id and the next page is requested. For example, if the last gathered
     * message has id 81, the next query passes 81.
     */
    private void onSyncFinished(boolean success, Object data) {
        if (!success) {
            showToast(getResources().getString(R.string.sync_with_server_failure));
            stateView.setState(StateView.ViewState.STATE_NULL);
            if(refreshing) {
                listView.onRefreshComplete();
            }
            return;
        }

        PublicMessageList list = (PublicMessageList) data;
        if (list.mMessageArrayList == null || list.mMessageArrayList.size() <= 0) {
            Log.d("PublicMessageListActivity", "Sync with server finish");
            saveSyncedMessages();
            return;
        }

        if (!appendSyncedMessages(list)) {
        	saveSyncedMessages();
		} else {
            lastMessageId = pendingMessages.get(pendingMessages.size() - 1).message_id;
            syncWithServer();
		}
    }

	/**
	 * With nothing gathered, the load ends here and the view only returns to mMessageID. Otherwise
	 * SaveMessagesTask writes the gathered list on the thread pool, and its completion reloads
	 * from the database.
	 */
	private void saveSyncedMessages() {
		if (pendingMessages.size() <= 0) {
			Log.d("PublicMessageListActivity", "Sync message is empty");
			stateView.setState(StateView.ViewState.STATE_NULL);
			if(refreshing) {
                listView.onRefreshComplete();
            }

            scrollToSavedPosition();
            return;
		}
		stateView.setState(StateView.ViewState.STATE_LOADING);
		SaveMessagesTask task = new SaveMessagesTask();
		currentTask = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingMessages);
	}

	/**
	 * Returns false to stop paging. The first id already in messageIds ends the loop, and the
	 * messages before it stay in pendingMessages. Paging also stops when the stored newest message
	 * (index 0) was created after this page's first message, although that page has already been
	 * added to pendingMessages.
	 */
	private boolean appendSyncedMessages(PublicMessageList list) {
		int size = list.mMessageArrayList.size();
		for (int i = 0; i < size;  i++) {
            PublicMessage message = list.mMessageArrayList.get(i);
            Integer id = new Integer(message.message_id);
            if (messageIds.contains(id)) {
                Log.d("PublicMessageListActivity", "Found dup message " + id);
                return false;
            }
            pendingMessages.add(message);
        }

		if (getPersistenceData().mMessageList.size() > 0 && getPersistenceData().mMessageList.get(0).message_create_date > list.mMessageArrayList.get(0).message_create_date) {

			Log.d("PublicMessageListActivity", "mMessageList.size() > 0 |" + getPersistenceData().mMessageList.get(0).message_create_date
					+ "| |" + list.mMessageArrayList.get(0).message_create_date + "|");
			return false;
		}

		Log.d("PublicMessageListActivity", "Sync message " + pendingMessages.size());
		return true;
	}

	/**
	 * After a successful create, the list resyncs from cursor 0 so the new message is fetched.
	 */
	private void onCreateFinished(boolean flag, Object data) {
        if (!flag) {
            Log.d("PublicMessageListActivity", "Create public message failed");
            showToast(getString(R.string.create_public_msg_failure));
        } else {
            Log.d("PublicMessageListActivity", "Create public message success");
            lastMessageId = 0;
            pendingMessages.clear();
            syncWithServer();
        }
	}

    @Override
    public void onStart(String action) {
        Log.d("PublicMessageListActivity", "didStartRequest " + action);
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, Boolean flag, String message, Object data) {
        // The loading state is cleared before dispatch, and handlers that start more work set it
        // again.
        stateView.setState(StateView.ViewState.STATE_NULL);
        Log.d("PublicMessageListActivity", "didFinish " + action + data);
        if (action.equalsIgnoreCase(PublicMessageManager2.CREATE_ACTION)) {
            onCreateFinished(flag, data);
        } else if (action.equalsIgnoreCase(PublicMessageManager2.QUERY_ACTION)) {
            onSyncFinished(flag, data);
        } else if (action.equalsIgnoreCase(PublicMessageManager2.BATCH_DELETE_ACTION)) {
        	onDeleteFinished(flag, data);
		}
    }

    @Override
    public void onFailure(String action, int code) {
        Log.d("PublicMessageListActivity", "didFailRequest " + action + " code = " + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
        if(refreshing) {
            listView.onRefreshComplete();
        }
    }

	/**
	 * The empty-state stub is inflated once here and then only toggled by visibility. Pulling from
	 * the end, where the newest row sits, triggers onRefresh. Transcript mode keeps the list
	 * scrolled to the bottom as rows are added.
	 */
	private void initViews() {
		RelativeLayout menuPanel = (RelativeLayout)findViewById(R.id.container_view);
		emptyStub = (ViewStub)findViewById(R.id.inflate_stub);
		emptyStub.inflate();
		emptyStub.setVisibility(View.GONE);

		listView = (PullToRefreshListView) findViewById(R.id.public_messages_list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setOnRefreshListener(this);
        
        stateView = new StateView(this, menuPanel);

        deletePanel = (LinearLayout)findViewById(R.id.delete_buttons_panel);

        ((TextView)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		updateDeleteModeUi(false);
        	}
        });
        ((TextView)findViewById(R.id.delete_button)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                confirmDelete();
        	}
        });

        listView.setOnItemClickListener(this);
	}


    /**
     * Does nothing while a load runs or when the list is empty. The last list entry is the oldest
     * loaded and is shown at the top. Its id becomes both the cursor and mMessageID, so the view
     * returns to it after the load. Older rows come from the database if any exist there,
     * otherwise from the server starting at that id.
     */
    public void loadEarlierMessages() {
        if(stateView.getState() == StateView.ViewState.STATE_LOADING) {
            return;
        }
        if (getPersistenceData().mMessageList.size() == 0) {
            return;
        }

        PublicMessage firstMessage = getPersistenceData().mMessageList.get(getPersistenceData().mMessageList.size() - 1);
        lastMessageId = firstMessage.message_id;
        refreshing = false;

        getPersistenceData().mMessageID = firstMessage.message_id;
        if (PublicMessageDao.getInstance().hasOlderPublicMessage(entityId, lastMessageId)) {
            Log.d("PublicMessageListActivity", "Earlier message found in DB");
            loadMessages();
        }  else {
            pendingMessages.clear();
            syncWithServer();
        }
    }

    // 下拉刷新
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Pulling from the bottom restarts the server sync from cursor 0, unless a load is already
        // running.
        if(refreshView.getId() == R.id.public_messages_list) {
        	if(stateView.getState() == StateView.ViewState.STATE_LOADING) {
        		return;
        	}
            Log.d("PublicMessageListActivity", "firstMessageID onRefresh");
            lastMessageId = 0;
            pendingMessages.clear();
            syncWithServer();
            refreshing = true;
        }
    }

	/**
	 * Reads the next database page after lastMessageId; the result arrives in
	 * LoadMessagesTask.onPostExecute.
	 */
	public void loadMessages() {
        stateView.setState(StateView.ViewState.STATE_LOADING);
        LoadMessagesTask task = new LoadMessagesTask();
		currentTask = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	
	private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<PublicMessage>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<PublicMessage> doInBackground(Void... arg0) {
            // Reads up to ten of this entity's messages from the cursor, off the main thread. A
            // null or empty result is passed on as is.
            ArrayList<PublicMessage> messages = PublicMessageDao.getInstance().getPublicMessages(entityId, true,
                    lastMessageId, 10);
            Log.d("PublicMessageListActivity", "firstMessageID load " + lastMessageId);
            if(messages == null || messages.size() <= 0) {
            	Log.d("PublicMessageListActivity", "Load message was empty");
            }
            return messages;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(ArrayList<PublicMessage> result) {
			super.onPostExecute(result);

            // The list, the id set and the adapter are created on the first completion, even when
            // the result is null, so the adapter has a list from then on.
            if (getPersistenceData().mMessageList == null) {
                getPersistenceData().mMessageList = new ArrayList<PublicMessage>();
                messageIds = new HashSet<Integer>();
                messageAdapter = new MessageListAdapter();
				listView.setAdapter(messageAdapter);
			}

            if(result == null) {
                currentTask = null;
                return;
            }
            Log.d("PublicMessageListActivity", "Load message finish. count = " + result.size());
            currentTask = null;
			updateMessageList(result);
		}

		/**
		 * Appends the page after the messages already loaded, so on screen each page sits above
		 * the earlier ones, and records its ids for duplicate checks. Outside test mode, the empty
		 * view shows only when the list is empty.
		 */
		private void updateMessageList(ArrayList<PublicMessage> messages) {
            stateView.setState(StateView.ViewState.STATE_NULL);

            if (messages.size() >0) {
                int size = messages.size();
                for (int i = 0; i < size; i++) {
                	PublicMessage message = messages.get(i);
                	Log.d("PublicMessageListActivity", "Loaded message " + message.message_id);
                    Integer id = new Integer(message.message_id);
                    messageIds.add(id);
                }
                getPersistenceData().mMessageList.addAll(messages);
            }
            if(!WNBaseApplication.getInstance().isTestMode()) {
                if (getPersistenceData().mMessageList == null || getPersistenceData().mMessageList.size() <= 0) {
                    emptyStub.setVisibility(View.VISIBLE);
                } else {
                    emptyStub.setVisibility(View.GONE);
                }
            } else {
            	emptyStub.setVisibility(View.GONE);
            }
            messageAdapter.notifyDataSetChanged();
            listView.setAdapter(messageAdapter);

            // A load of earlier messages restores the view to mMessageID; any other load jumps to
            // position size-1, the newest row at the bottom.
            if (!refreshing) {
                scrollToSavedPosition();
            } else {
                if (getPersistenceData().mMessageList != null && getPersistenceData().mMessageList.size() > 0) {
                	Log.d("PublicMessageListActivity", "scrollToPosition "+ refreshing);
                	setScrollPending(false);
                    listView.scrollToPosition(getPersistenceData().mMessageList.size() - 1);
                }
            }

            // Only the first database load starts a server sync; later loads just end a
            // pull-to-refresh if one is running.
            if(firstLoad) {
                firstLoad = false;
                lastMessageId = 0;
                Log.d("PublicMessageListActivity", "firstMessageID first load");
                pendingMessages.clear();
                syncWithServer();
            } else if(refreshing) {
                listView.onRefreshComplete();
            }
		}
	}

    /**
     * Asks for ten messages after lastMessageId; the reply comes back to onResult as QUERY_ACTION.
     */
    private void syncWithServer() {
        stateView.setState(StateView.ViewState.STATE_LOADING);
        Log.d("PublicMessageListActivity", "firstMessageID dosync " + lastMessageId);
        requestManager.queryPublicMessages(entityId, lastMessageId, 10, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Finds mMessageID in the list and scrolls to its reversed position size-i-1, then clears the
     * target so it is used only once. For example, with 20 messages and the target at index 5, the
     * list scrolls to position 14. If the id is 0 or not loaded, the view does not move.
     */
    private void scrollToSavedPosition() {
    	Log.d("PublicMessageListActivity", "scrollToPosition mMessageID" + getPersistenceData().mMessageID);
        if (getPersistenceData().mMessageID > 0) {
        	int size = getPersistenceData().mMessageList.size();
            for (int i = 0; i < getPersistenceData().mMessageList.size(); i++) {
            	if(getPersistenceData().mMessageList.get(i).message_id == getPersistenceData().mMessageID) {
                    if (getPersistenceData().mMessageList != null && getPersistenceData().mMessageList.size() > 0) {
                        listView.setAdapter(messageAdapter);
                        setScrollPending(false);
                        listView.scrollToPosition(size - i - 1);
                        getPersistenceData().mMessageID = 0;
                    }
                    break;
            	}
            }
            return;
        }
    }

	
    private class SaveMessagesTask extends AsyncTask<ArrayList<PublicMessage>, Void, ArrayList<PublicMessage>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<PublicMessage> doInBackground(ArrayList<PublicMessage>... params) {
            PublicMessageDao dao = PublicMessageDao.getInstance();
            int size = params[0].size();
            for (int i = 0; i < size; i++) {
                PublicMessage message = params[0].get(i);
                // Messages whose id is already in the database are not written again, so repeated
                // syncs store no duplicates.
                if (dao.getPublicMessage(message.message_id) == null) {
                    dao.savePublicMessage(message);
                    Log.d("PublicMessageListActivity", "Save record id = " + message.message_id);
                }
            }
            // Cancellation is checked only after the writes, so a cancelled task still stores its
            // rows but does not trigger a reload.
            if (isCancelled()) {
            	Log.d("PublicMessageListActivity", "Save data was cancelled");
            	return null;
            }

			return params[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(ArrayList<PublicMessage> result) {
			super.onPostExecute(result);
            stateView.setState(StateView.ViewState.STATE_NULL);

            if(result==null){
                currentTask = null;
                return;
            }
            Log.d("PublicMessageListActivity", "Save data was finish, to get more sync data");
            currentTask = null;
            
			// If the list is empty, or the first saved message has a larger id than the stored
			// newest one, the list and ids are dropped and the cursor is reset. The reload then
			// starts from the newest page; for example, with a stored newest id of 40 and a first
			// saved id of 45, the list is cleared. Otherwise the reload continues from the current
			// cursor and appends.
			if (getPersistenceData().mMessageList.size() <= 0
					|| (getPersistenceData().mMessageList.size() > 0 && getPersistenceData().mMessageList.get(0).message_id < result.get(0).message_id)) {
				Log.d("PublicMessageListActivity", "mMessageList.size() " + getPersistenceData().mMessageList.size());
				getPersistenceData().mMessageList.clear();
				messageIds.clear();
				lastMessageId = 0;
            }
			loadMessages();
            WNBaseApplication.getGlobalConfig().post(new Tagged(1, 2));
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignored in delete mode, like the row click listener in getView.
		if (!getPersistenceData().mIsDeleteMode && id != 0L) {
			int size = getPersistenceData().mMessageList.size();
			PublicMessage message = getPersistenceData().mMessageList.get(size-position);
            if(WNBaseApplication.getInstance().isTestMode()) {
                openMessage(message);
            } else {
				openMessage(message);
            }
		}
	}

    /**
     * Types are compared case-sensitively here, unlike the adapter's equalsIgnoreCase checks; a
     * type that matches none opens nothing.
     */
    private void openMessage(PublicMessage message) {
        String type = message.message_type;
        if (type.equals("pic_text")) {
            openImageTextMessage(message);
        } else if (type.equals("cash") || type.equals("coupon") || type.equals("recom")) {
            openTypedMessage(message);
        }
    }

    /**
     * Passes the message's text fields; the image extra is added only when the path is non-empty.
     */
    private void openImageTextMessage(PublicMessage message) {
        Intent intent = new Intent(this, ImageTextMessageActivity.class);
        intent.putExtra("title", message.getMessageTitle());
        intent.putExtra("content", message.getMessageContent());
        intent.putExtra("summary", message.getMessageSummary());
        intent.putExtra("link", message.getMessageLink());
        if (!TextUtils.isEmpty(message.getDefaultImagePath())) {
            intent.putExtra("image_name",message.getDefaultImagePath());
        }
        startActivity(intent);
    }



    /**
     * Each type opens its own screen with the message object plus its text fields. The date extras
     * are added only when the expiry flag is set.
     */
    private void openTypedMessage(PublicMessage message) {
        if(message.getMessage_type().equalsIgnoreCase("pic_text")){
            Intent intent = new Intent(this, ImageTextMessageActivity.class);
            intent.putExtra("title",message.getMessageTitle());
            intent.putExtra("content",message.getMessageContent());
            intent.putExtra("summary",message.getMessageSummary());
            intent.putExtra("link",message.getMessageLink());
            intent.putExtra("message", message);
            if(message.getDefaultImagePath() != null)
                intent.putExtra("image_name",message.getDefaultImagePath());
            startActivity(intent);
        } else if(message.getMessage_type().equalsIgnoreCase("cash")){
            Intent intent = new Intent(this, MoneyMessageActivity.class);
            intent.putExtra("title",message.getMessageTitle());
            intent.putExtra("content",message.getMessageContent());
            intent.putExtra("message", message);
            if(message.getDefaultImagePath() != null)
                intent.putExtra("image_name",message.getDefaultImagePath());
            intent.putExtra("summary",message.getMessageSummary());
            intent.putExtra("expire_date",message.getExpireDateFlag());
            intent.putExtra("template_type", message.getTemplateType());
            if(message.getExpireDateFlag()) {
                // The stamps are multiplied by 1000L, so each product is computed as a long.
                intent.putExtra("start_date", message.getMessageStartDateTimeStamp()*1000L);
                intent.putExtra("end_date", message.getMessageEndDateTimeStamp()*1000L);
            }
            startActivity(intent);
        } else if(message.getMessage_type().equalsIgnoreCase("coupon")) {
            Intent intent = new Intent(this, DiscountMessageActivity.class);
            intent.putExtra("title", message.getMessageTitle());
            intent.putExtra("content", message.getMessageContent());
            intent.putExtra("message", message);
            if(message.getDefaultImagePath() != null)
                intent.putExtra("image_name",message.getDefaultImagePath());
            intent.putExtra("summary", message.getMessageSummary());
            intent.putExtra("expire_date", message.getExpireDateFlag());
            intent.putExtra("template_type", message.getTemplateType());
            if(message.getExpireDateFlag()){
                intent.putExtra("start_date", message.getMessageStartDateTimeStamp()*1000L);
                intent.putExtra("end_date", message.getMessageEndDateTimeStamp()*1000L);
            }
            startActivity(intent);
        } else if(message.getMessage_type().equalsIgnoreCase("recom")) {
            Intent intent = new Intent(this, RecommendMessageActivity.class);
            intent.putExtra("title", message.getMessageTitle());
            intent.putExtra("content", message.getMessageContent());
            intent.putExtra("message", message);
            if(message.getDefaultImagePath() != null)
                intent.putExtra("image_name", message.getDefaultImagePath());
            intent.putExtra("expire_date", message.getExpireDateFlag());
            intent.putExtra("template_type", message.getTemplateType());
            if(message.getExpireDateFlag()){
                intent.putExtra("start_date", message.getMessageStartDateTimeStamp()*1000L);
                intent.putExtra("end_date", message.getMessageEndDateTimeStamp()*1000L);
            }
            startActivity(intent);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Applies delete mode to the list. It records the last visible position, raised to at least 0,
	 * and sets the adapter again so every row rebinds and shows or hides its check box, then
	 * scrolls back. scrollPending is cleared so this jump does not load earlier messages.
	 */
	public void logout(boolean need) {
	    getPersistenceData().mIsDeleteMode = need;
		if (messageAdapter != null) {
			getPersistenceData().mCurrentPosition = listView.getLastVisiblePosition();
			if (getPersistenceData().mCurrentPosition < 0) {
                getPersistenceData().mCurrentPosition = 0;
            }

			setScrollPending(false);

			messageAdapter.notifyDataSetChanged();
			listView.setAdapter(messageAdapter);
			listView.scrollToPosition(getPersistenceData().mCurrentPosition);

			Log.d("PublicMessageListActivity", "getMyPersistenceData().mCurrentPosition "+ getPersistenceData().mCurrentPosition);			
		}
	}

	/**
	 * Deletion starts only from the positive button; the negative button just closes the dialog.
	 */
	private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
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
        builder.create().show();
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, from a different menu resource in test mode.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
    	if (!WNBaseApplication.getInstance().isTestMode()) {
            menuInflater.inflate(R.menu.menu_public_message, menu);
    	} else {
            menuInflater.inflate(R.menu.menu_public_message_customer, menu);
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_create_new_msg) {
            showCreateMenuPopup();
        } else if (item.getItemId() == R.id.delete_button) {
            updateDeleteModeUi(!getPersistenceData().mIsDeleteMode);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

	/**
	 * The popup is created once and reused, and a call while it is showing does nothing. Every
	 * selection dismisses the popup before acting on it.
	 */
	private void showCreateMenuPopup() {
		if (createMenu == null) {
	        createMenu = new OptionsPopup(
                    this, createMenuItems, createMenuActions,
	                new int[] { R.color.verification_code_color,
	                    R.color.verification_code_color,
	                    R.color.Red },
	                new OptionsPopup.PopupItemListener() {
                        @Override
                        public void onItemSelected(int action) {
                        	dismissCreateMenu();
                            if (action != ACTION_CANCEL) {
                                if(action == ACTION_EDIT) {
                                    Intent intent = new Intent(PublicMessageListActivity.this,
                                    		ImageTextEditMessageActivity.class);
                                    intent.putExtra("function", "edit_public_message");
                                    startActivityForResult(intent, REQUEST_EDIT);
                                } else if (action == ACTION_SELECT_PRE) {
                                	Intent intent = new Intent(PublicMessageListActivity.this, PreMessageListActivity.class);
                                	intent.putExtra("function", "select_pre_message");
                                    startActivityForResult(intent, REQUEST_SELECT_PRE);
                                }
                            }
                        }
                    });
		}
		if (!createMenu.isShowing()) {
            createMenu.showAtLocation(findViewById(R.id.container_view),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	private void dismissCreateMenu() {
		if (createMenu != null) {
			createMenu.dismiss();
		}
	}

    /**
     * Creates a public message from the edited pre-message. The reply arrives as CREATE_ACTION,
     * and onCreateFinished then resyncs. The entity id comes from AppState rather than from
     * entityId.
     */
    private void savePreMessage(Intent data){
        if (data == null) {
            Log.e("PublicMessageListActivity", "Return data is null");
            return;
        }
        PreMessage message = (PreMessage)data.getSerializableExtra("pre_message");
        if (message == null) {
            Log.e("PublicMessageListActivity", "preMessage is null");
            return;
        }
        Log.d("PublicMessageListActivity", "save pre message");
        stateView.setState(StateView.ViewState.STATE_LOADING);
        requestManager.createPublicMessage(AppState.getInstance().getEntity().getEntity_id(),
                            message.getMessage_type(), message.getMessage_content(), 0,
                            new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Opens the editor for the chosen pre-message; its OK result comes back as REQUEST_EDIT_PRE.
     */
    private void editPreMessage(Intent data) {
        PreMessage message = (PreMessage) data.getSerializableExtra("pre_message");
        if (message != null) {
            Intent intent = new Intent(this, PreMessageEditActivity.class);
            intent.putExtra("message_type", message.getMessage_type());
            intent.putExtra("message", message);
            intent.putExtra("function", "edit_pre_message_for_public_message");
            startActivityForResult(intent, REQUEST_EDIT_PRE);
        }
	}
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PublicMessageListActivity", "onActivityResult " + resultCode + " " + requestCode);
        // Results other than RESULT_OK are ignored. REQUEST_EDIT syncs from cursor 0.
        // The pre-message flow goes select, then edit, then create.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_EDIT) {
                lastMessageId = 0;
                pendingMessages.clear();
                syncWithServer();
            } else if (requestCode == REQUEST_SELECT_PRE) {
                editPreMessage(data);
            } else if (requestCode == REQUEST_EDIT_PRE) {
                savePreMessage(data);
            }
        }
    }

    @Override
	public void onActionSelected(int action) {
        // Both actions work on selectedMessage, which the long press in getView sets.
        if (action == ACTION_SAVE) {
            operationMenu.dismiss();
            saveMessageToFavorite();
        } else if (action == ACTION_SHARE){
            operationMenu.dismiss();
            shareMessage();
        }
	}

    /**
     * message to share
     */
    private void shareMessage() {
        OnekeyShare oks = new OnekeyShare();

        oks.setComment(getString(R.string.share));
        oks.setSite(getString(R.string.app_name));

        // disable silent share
        oks.setSilent(false);

        oks.setTitle(selectedMessage.getMessageTitle());

        if (selectedMessage.getMessage_type().equals("recom")) {
            AccountInfo accountInfo = AppState.getInstance().getAccountInfo();

            // A recommend message shares a link carrying the message id and the current account
            // id, and the same URL is also added to the text.
            String url = "https://mobile.shop.example/portal/web/index.html?recommend_id="
                         + selectedMessage.getMessage_id() + "&reid=" + accountInfo.getAccountId();
            oks.setTitleUrl(url);
            oks.setText(selectedMessage.getMessageContent() + " " + url);
        } else {
            // Other types share their content and only the first image URL, if there is one.
            ArrayList<String> images = selectedMessage.getImagesUrlList();
            if(images != null && images.size() > 0) {
                oks.setImageUrl(images.get(0));
            }
            oks.setText(selectedMessage.getMessageContent());
        }

        oks.setDialogMode();
        oks.disableSSOWhenAuthorize();
        oks.setShareContentCustomizeCallback(new TwitterShareCallback());
        oks.setEditPageBackground(findViewById(R.id.container_view));
        oks.show(this);
    }

    private void saveMessageToFavorite() {
        // Copies the selected message into the saved-message store, with message_from set to 0,
        // unless a saved message with the same id already exists.
        SavedMessage findMessage = SavedMessageDao.getInstance().getSavedMessage(selectedMessage.message_id);
        if (findMessage != null){
            Toast.makeText(this, getString(R.string.message_has_saved), Toast.LENGTH_LONG).show();
        } else {
            SavedMessage message = new SavedMessage();
            message.message_from = 0;
            message.message_id = selectedMessage.message_id;
            message.message_type = selectedMessage.message_type;
            message.message_content = selectedMessage.message_content;
            message.message_create_date = selectedMessage.message_create_date;
            message.message_update_time = selectedMessage.message_update_time;
            message.entity_id = selectedMessage.entity_id;

            SavedMessageDao.getInstance().saveSavedMessage(message);

            // The toast is posted through handler, which is created together with the activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activityContext, getString(R.string.message_save_successfully), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Message code 1000 triggers a database reload from the current cursor.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                {
                    loadMessages();
                } break;
            }
        }
    };

	
	/**
	 * Shows or hides the delete buttons panel, then passes the mode to logout, which rebinds the
	 * rows.
	 */
	private void updateDeleteModeUi(boolean deleteMode) {
	    getPersistenceData().mIsDeleteMode = deleteMode;
	    if (getPersistenceData().mIsDeleteMode) {
            deletePanel.setVisibility(View.VISIBLE);
	    } else {
            deletePanel.setVisibility(View.GONE);
	    }
	    logout(getPersistenceData().mIsDeleteMode);
	}
	
    /**
     * Collects the selected ids above 0 as strings. Only these go to the server, while
     * onDeleteFinished removes every selected message locally. In test mode no request is made.
     */
    private void deleteSelectedMessages() {
    	int size = getPersistenceData().mMessageList.size();
    	
        ArrayList<String> list = new ArrayList<String>();
        for (int i = size-1; i >=0; i--) {
        	if(getPersistenceData().mMessageList.get(i).selectedFlag) {
        		PublicMessage selectedMsg = getPersistenceData().mMessageList.get(i);
        		if (selectedMsg.message_id > 0) {
                    list.add(selectedMsg.message_id + "");
        		}
        	}
        }
        
        if (list.size() <= 0) {
            // Only local messages are selected, nothing to delete on the server
        	onDeleteFinished(true, null);
            return;
        }
        
        
        if(WNBaseApplication.getInstance().isTestMode()) {
        	onDeleteFinished(true, null);
        } else {
            stateView.setState(StateView.ViewState.STATE_LOADING);
            requestManager.batchDeletePublicMessages(AppState.getInstance().getEntity().getEntity_id(), list,
                    new WeakReference<HttpDataManager.HttpCallback>(this));
        }

    }

	/**
	 * Selected messages are removed from the list even when the server call failed, after the
	 * toast is shown. Walking from the end keeps the remaining indices valid while removing.
	 * Delete mode is then switched off, which rebinds the list.
	 */
	private void onDeleteFinished(boolean flag, Object data) {
        if (!flag) {
            // Delete failed
            showToast(getString(R.string.delete_commodity_failure));
        }
        	
    	int size = getPersistenceData().mMessageList.size();
        for (int i = size-1; i >=0; i--) {
        	if(getPersistenceData().mMessageList.get(i).selectedFlag) {
        		PublicMessage removed = getPersistenceData().mMessageList.remove(i);
        		hideMessage(removed);
        	}
        }
        getPersistenceData().mCurrentPosition = listView.getLastVisiblePosition();
        setScrollPending(false);
        updateDeleteModeUi(false);
    }
    
    /**
     * Stores the message with status 0, so if it is read from the database again, getView
     * collapses its row. The empty view is then updated with the same rule as in
     * updateMessageList.
     */
    private void hideMessage(PublicMessage message) {
        message.message_status = 0;
        PublicMessageDao.getInstance().savePublicMessage(message);
		if(!WNBaseApplication.getInstance().isTestMode()) {
            if (getPersistenceData().mMessageList == null || getPersistenceData().mMessageList.size() <= 0) {
                emptyStub.setVisibility(View.VISIBLE);
            } else {
                emptyStub.setVisibility(View.GONE);
            }
        } else {
        	emptyStub.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so static readers know the screen is gone; sCurrentEntityId keeps its last
        // value.
        sAlive = false;
    }

    private void setScrollPending(boolean scrollPending) {
        this.scrollPending = scrollPending;
    }

    private boolean isScrollPending() {
        return scrollPending;
    }

}
