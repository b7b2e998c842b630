/*
 * Shows the saved messages kept by SavedMessageDao in a pull-to-refresh list, drawn in reverse
 * list order and paged ten at a time on a background task. The list, the paging cursor and the
 * delete-selection flags live in a SavedMessageListState from getPersistence, so onStart loads
 * only while that list is still null. Pulling down clears the list and reloads from cursor 0, and
 * pulling up appends the page after the last element. Tapping a row opens a viewer chosen by
 * message type, and long-pressing opens a share sheet. The menu toggles a delete mode where rows
 * show tick boxes, and confirmed deletions are removed from both the DAO and the list.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.widgets.ActionMenu;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.common.ImageUrls;
import merchant.common.ShareCustomizer;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.message.SavedMessage;
import merchant.session.AppState;
import merchant.storage.SavedMessageDao;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Acts as its own listener for row taps, share-sheet choices and both pull directions, so each
 * callback below reads and writes the same activity fields and state object.
 */
public class SavedMessageListActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, ActionMenu.ActionListener, PullToRefreshBase.OnRefreshListener2 {
	private StateView loadingStateView;
	private PullToRefreshListView messageListView;
	Context context;

	/**
	 * Built once in onCreate and reused by every row bind. Avatars get a fixed 10 pixel corner,
	 * and message images get a dimension resource.
	 */
	private DisplayImageOptions avatarDisplayOptions;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * menuItemShareId works out to 0 + 2 = 2. onActionSelected reacts only to this id. ActionMenu
	 * reports the id at the tapped row's index, so operatorItemIds lines up with operatorItemNames.
	 */
	private static int menuItemFirstId = 0;
	private static int menuItemShareId = menuItemFirstId + 2;

	/**
	 * Built in onCreate from the parallel name and id arrays. It is shown by a row long-press and
	 * dismissed in onActionSelected.
	 */
	private ActionMenu operatorSheet;
	private int[] operatorItemIds = {menuItemShareId};

	private String[] operatorItemNames;
	/**
	 * Set by the long-press listener just before the share sheet opens, and read by
	 * shareSelectedMessage once the share action is chosen.
	 */
	private SavedMessage selectedMessage;

	/**
	 * Read by each row bind and by applyLoadedMessages, and written by both setDeleteMode and
	 * logout.
	 */
	private boolean deleteMode;
	private LinearLayout deletePanel;
	private ViewStub deleteButtonsStub;

	private PrettyTime prettyTimeFormatter = new PrettyTime();

	/**
	 * The cast holds because createPersistence always returns a SavedMessageListState.
	 */
	public SavedMessageListState getActivityState() {
		return (SavedMessageListState)getPersistence();
	}

	@Override
	protected PersistenceState createPersistence() {
		return new SavedMessageListState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_saved_messages_list_form);

		setupActionBar();
		setTitle(getString(R.string.my_favorite));


		// Kept so the anonymous listeners and inner classes can reach the activity as a context.
		context = this;

		operatorItemNames = new String[] { getString(R.string.share) };
		operatorSheet = new ActionMenu(this, getString(R.string.operator),
				operatorItemNames, operatorItemIds, this);

		//1.加载头像DisplayOption
		avatarDisplayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_hd_avatar)
				.showImageOnFail(R.drawable.default_hd_avatar)
				.cacheInMemory(true).cacheOnDisk(true)
				// 加载显示圆角矩形头像
				.displayer(new RoundedBitmapDisplayer(10))
				// 构建完成
				.build();

		//2.加载图像DisplayOption
		imageDisplayOptions = new DisplayImageOptions.Builder()
				// 加载显示圆角矩形图片
				.displayer(new RoundedBitmapDisplayer(
						getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				// 占位图片
				.showImageForEmptyUri(R.drawable.ic_image_placeholder).showImageOnFail(R.drawable.ic_image_placeholder)
				.cacheInMemory(true).cacheOnDisk(true)
				// 构建完成
				.build();

		// Must follow setContentView, because initViews looks up its views by id.
		initViews();

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("WNSavedMessageListActivity", "Activity on start");
		// A null list means nothing has been loaded for this state yet, so loading starts from
		// cursor 0. A kept list is shown again without a reload.
		if(getActivityState().mMessageList == null) {
			getActivityState().firstMessageID = 0;
			getActivityState().firstLoad = true;
			loadMessages();
		}
	}

	private void initViews(){
		RelativeLayout mContainer = (RelativeLayout)findViewById(R.id.container_view);

		// The stub is inflated at once so that the panel and the cancel and delete buttons exist
		// for the lookups below. Setting GONE on an inflated ViewStub applies to the view it
		// inflated, so the panel starts hidden.
		deleteButtonsStub = (ViewStub)findViewById(R.id.inflate_stub);
		deleteButtonsStub.inflate();
		deleteButtonsStub.setVisibility(View.GONE);

		messageListView = (PullToRefreshListView)findViewById(R.id.saved_messages_list);
		// BOTH turns on pull-down (reload) and pull-up (next page).
		messageListView.setMode(PullToRefreshBase.Mode.BOTH);
		// ALWAYS_SCROLL makes the list scroll to its bottom whenever the adapter reports a change.
		messageListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageListView.setOnRefreshListener(this);

		// Its state gates both pull handlers: a pull is acted on only while it is STATE_NULL.
		loadingStateView = new StateView(this, mContainer);
		messageListView.setOnItemClickListener(this);

		deletePanel = (LinearLayout) findViewById(R.id.delete_buttons_panel);

		TextView cancelButton = (TextView)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDeleteMode(false);
			}
		});

		TextView deleteButton = (TextView)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDelete();
			}
		});
	}

	//OnRefreshListener2 interface
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		if (refreshView.getId() == R.id.saved_messages_list
				&& loadingStateView.getState() == StateView.ViewState.STATE_NULL)
		{
			// The list is cleared in place instead of replaced. Because it stays non-null,
			// applyLoadedMessages appends into it and keeps the adapter that already wraps it.
			getActivityState().firstMessageID = 0;
			getActivityState().mMessageList.clear();
			// Notifying right after the clear removes the old rows before the new page arrives.
			messageAdapter.notifyDataSetChanged();
			loadMessages();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// An empty list is skipped because the cursor below is taken from its last element.
		if (refreshView.getId() == R.id.saved_messages_list
				&& loadingStateView.getState() == StateView.ViewState.STATE_NULL
				&& getActivityState().mMessageList.size() != 0)
		{
			// The cursor becomes the local row id of the last (oldest) list element, which the DAO
			// pages by, and the older page is appended to the list.
			final SavedMessage lastSavedMessage = getActivityState().mMessageList.get(getActivityState().mMessageList.size() - 1);
			getActivityState().firstMessageID = lastSavedMessage.saved_message_id;

			loadMessages();
		}
	}

	/**
	 * Holds the running load task and is cleared in onPostExecute on both the null and non-null
	 * paths.
	 */
	private AsyncTask<Void, Void, ArrayList<SavedMessage>> loadTask;

	/**
	 * STATE_LOADING blocks the pull handlers until the task's result sets STATE_NULL again. The
	 * task runs on the shared pool, not the serial executor.
	 */
	public void loadMessages() {
		loadingStateView.setState(StateView.ViewState.STATE_LOADING);
		LoadMessagesTask task = new LoadMessagesTask();
		loadTask = task;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<SavedMessage>> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<SavedMessage> doInBackground(Void...args) {
			// Reads the cursor from the shared state on the worker thread. A cursor of 0 asks for
			// the first page, and the page size is 10.
			final ArrayList<SavedMessage> messageList = SavedMessageDao.getInstance().getSavedMessages(
					getActivityState().firstMessageID, 10);

			//Log
			Log.d("WNSavedMessageListActivity", "LOAD message " + getActivityState().firstMessageID);
			if(messageList == null || messageList.size() <= 0){
				Log.d("WNSavedMessageListActivity", "Load message was empty");
			}
			return messageList;
		}

		@Override
		protected void onProgressUpdate(Void...args) {

		}

		@Override
		protected void onPostExecute(final ArrayList<SavedMessage> result) {
			super.onPostExecute(result);
			// On a null result, the list is unchanged, and the state view and the pull are released
			// so that a later pull can try again.
			if (result == null) {
				loadTask = null;
				loadingStateView.setState(StateView.ViewState.STATE_NULL);
				messageListView.onRefreshComplete();
			} else {
				Log.d("WNSavedMessageListActivity", "Load message finish. count = " + String.valueOf(result.size()));
				loadTask = null;
				applyLoadedMessages(result);
			}
		}

		/**
		 * Runs on the UI thread from onPostExecute. The state view is reset first, so a pull is
		 * accepted again even if the list is unchanged.
		 */
		private void applyLoadedMessages(final ArrayList<SavedMessage> itemList) {
			loadingStateView.setState(StateView.ViewState.STATE_NULL);
			if (itemList != null) {
				// On the first load the rows are copied into a new list, and the adapter wraps
				// that same list object. Later appends and removes on mMessageList then reach the
				// screen through notifyDataSetChanged alone.
				if (getActivityState().mMessageList == null) {
					getActivityState().mMessageList = new ArrayList<SavedMessage>();
					for (int i = 0; i < itemList.size(); i++) {
						SavedMessage savedMessage = itemList.get(i);
						getActivityState().mMessageList.add(savedMessage);
					}
					messageAdapter = new SavedMessageListAdapter(getActivityState().mMessageList);
					messageListView.setAdapter(messageAdapter);
				} else {
					// An empty page leaves the list as it is, but the refresh indicator is still
					// completed below.
					if (itemList.size() > 0) {
						getActivityState().mMessageList.addAll(itemList);
					}
				}
				// Rows loaded in delete mode get flags too, all unselected.
				if (deleteMode) {
					getActivityState().dataSelectedForDeleteFlagList = new boolean[getActivityState().mMessageList.size()];
				}
				//调用下面这个来改变ListView内容
				messageAdapter.notifyDataSetChanged();
				messageListView.onRefreshComplete();
			}
		}
	}

	//Load Summary Image and Text
	private void showImagePreview(SavedMessage message) {
		// Opens the slide show only when the message has image URLs. Its description is the
		// content, or the summary when the content is null, and it is left out when both are null.
		ArrayList<String> imageList = message.getImagesUrlList();
		if(imageList != null && imageList.size() > 0) {
			Intent intent = new Intent(this, SlideShowActivity.class);
			intent.putExtra("images", imageList);
			intent.putExtra("title", message.getMessageTitle());
			//Set the content of the image
			String content = null;
			content = message.getMessageContent();
			if(content == null) {
				content = message.getMessageSummary();
			}
			if(content != null) {
				intent.putExtra("imageDesc", content);
			}
			startActivity(intent);
		}
		else {
			Toast.makeText(this, getString(R.string.error_business_image_empty), Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//根据消息类型跳转到相应的页面

		final int count = getActivityState().mMessageList.size();
		// The index is count - position. For example, with 5 messages, position 1 gives index 4,
		// the last list element, which the adapter draws first.
		final SavedMessage message = getActivityState().mMessageList.get(count - position);
		String messageType = message.message_type;
		// The type match here is case-sensitive. Any type other than these four is ignored.
		if(messageType.equals("pic_text")) {
			showImagePreview(message);
		} else if(messageType.equals("cash") || messageType.equals("coupon") || messageType.equals("recom")) {
			openMessageDetail(message);
		}
	}

	/**
	 * Each branch picks a screen by type, ignoring case, and passes the title, content and the
	 * message itself. The image path is added only when it is present.
	 */
	private void openMessageDetail(SavedMessage message){
		if(message.getMessage_type().equalsIgnoreCase("pic_text")) {
			Intent intent = new Intent(this, ImageTextMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("summary", message.getMessageSummary());
			intent.putExtra("link", message.getMessageLink());
			intent.putExtra("message", message);
			if(message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}
			startActivity(intent);
		} else if(message.getMessage_type().equalsIgnoreCase("cash")) {
			Intent intent = new Intent(this, MoneyMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("message", message);
			if(message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}
			intent.putExtra("summary", message.getMessageSummary());
			intent.putExtra("expire_date", message.getExpireDateFlag());
			intent.putExtra("template_type", message.getTemplateType());
			if(message.getExpireDateFlag()) {
				// Multiplying by 1000L makes the product a long. For example, 1500 becomes
				// 1500000.
				intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000L);
				intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000L);
			}
			startActivity(intent);
		}else if(message.getMessage_type().equalsIgnoreCase("coupon")) {
			//打开优惠券页面
			Intent intent = new Intent(this, DiscountMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("message", message);
			if(message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}
			intent.putExtra("summary", message.getMessageSummary());
			intent.putExtra("expire_date", message.getExpireDateFlag());
			intent.putExtra("template_type", message.getTemplateType());
			if(message.getExpireDateFlag()) {
				intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000L);
				intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000L);
			}
			startActivity(intent);

		} else if(message.getMessage_type().equalsIgnoreCase("recom")) {
			//打开推荐页面
			Intent intent = new Intent(this, RecommendMessageActivity.class);
			intent.putExtra("title", message.getMessageTitle());
			intent.putExtra("content", message.getMessageContent());
			intent.putExtra("message", message);
			if(message.getDefaultImagePath() != null) {
				intent.putExtra("image_name", message.getDefaultImagePath());
			}
			intent.putExtra("expire_date", message.getExpireDateFlag());
			intent.putExtra("template_type", message.getTemplateType());
			if(message.getExpireDateFlag()) {
				intent.putExtra("start_date", message.getMessageStartDateTimeStamp() * 1000L);
				intent.putExtra("end_date", message.getMessageEndDateTimeStamp() * 1000L);
			}
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	//ActionMenu.ActionListener interface
	@Override
	public void onActionSelected(int actionId) {
		// Only the share id is handled. The sheet is dismissed before the share dialog opens on
		// top of it.
		if (actionId == menuItemShareId) {
			operatorSheet.dismiss();
			shareSelectedMessage();
		}
	}

	private void shareSelectedMessage() {
		OnekeyShare oks = new OnekeyShare();
		oks.setComment(getString(R.string.share));
		oks.setSite(getString(R.string.app_name));
		// The location is narrowed to float because the share call takes floats.
		oks.setLatitude((float) LocationHelper.getInstance().getLatitude());
		oks.setLongitude((float) LocationHelper.getInstance().getLongitude());
		oks.setSilent(false);

		String title = selectedMessage.getMessageTitle();
		oks.setTitle(title);

		// For "recom" messages a share link is built from the message id and the current account
		// id. It is set as the title link and also appended to the text after a space.
		if (selectedMessage.getMessage_type().equals("recom")) {
			AccountInfo user = AppState.getInstance().getAccountInfo();
			String url = "https://mobile.example/share/index.html?recommend_id=" +
					selectedMessage.getMessage_id() + "&reid=" +
					user.getAccountId();
			ArrayList<String> imageUrlList = selectedMessage.getImagesUrlList();
			// Only the first image URL is shared, and none when the list is null or empty.
			if (imageUrlList != null && imageUrlList.size() > 0) {
				oks.setImageUrl(imageUrlList.get(0));
			}
			oks.setTitleUrl(url);
			oks.setText(selectedMessage.getMessageContent() + " " + url);
		} else {
			ArrayList<String> imageUrlList = selectedMessage.getImagesUrlList();
			if (imageUrlList != null && imageUrlList.size() > 0) {
				oks.setImageUrl(imageUrlList.get(0));
			}
			oks.setText(selectedMessage.getMessageContent());
		}
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.setShareContentCustomizeCallback(new ShareCustomizer());
		oks.setEditPageBackground(findViewById(R.id.container_view));
		oks.show(this);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the delete item from being added again on each prepare.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_delete, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.action_delete) {
			// The same menu item toggles delete mode both on and off.
			setDeleteMode(!deleteMode);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Shows or hides the delete panel, then calls logout to redraw the rows and reset the flags.
	 */
	private void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;

		if (this.deleteMode) {
			deletePanel.setVisibility(View.VISIBLE);
		} else {
			deletePanel.setVisibility(View.GONE);
		}

		logout(this.deleteMode);
	}

	private void confirmDelete() {
		// The wrapper applies the Holo light dialog theme to this dialog only.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(getString(R.string.confirm));
		builder.setMessage(getString(R.string.delete_confirm));
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button deletes. The negative button just closes the
						// dialog.
						deleteSelectedMessages();
					}
				});
		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
					}
				});
		builder.create().show();
	}

	private void deleteSelectedMessages() {
		// Flag i maps to list index length - 1 - i. With 4 flags, i = 0 gives index 3 and i = 2
		// gives index 1. Indexes are visited from the end toward the front, so each remove leaves
		// the indexes still to visit in place. This relies on the flag array matching the list
		// size, which entering delete mode and each load in it set.
		final boolean[] selectedFlags = getActivityState().dataSelectedForDeleteFlagList;
		// the flags follow the adapter positions, which show the list in reverse order
		for (int i = 0; i < selectedFlags.length; i++) {
			if (selectedFlags[i]) {
				int index = selectedFlags.length - 1 - i;
				SavedMessage message = getActivityState().mMessageList.get(index);
				SavedMessageDao.getInstance().deleteSavedMessage(message.saved_message_id);

				getActivityState().mMessageList.remove(index);
			}
		}
		// A fresh array sized to the shortened list clears every tick. For example, after removing
		// 2 of 4 rows, the array has 2 false flags.
		getActivityState().dataSelectedForDeleteFlagList = new boolean[getActivityState().mMessageList.size()];
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds one row's views and the adapter position the row last showed. The tick box and the
	 * long-press both read that position when tapped.
	 */
	private class MessageItemViewHolder {
		private ImageView selectBox;
		private ImageView messageImage;
		private ImageView avatarView;
		private TextView audioDurationLabel;
		private LinearLayout audioDurationPanel;
		private TextView contentLabel;
		private TextView saveTimeLabel;
		private TextView titleLabel;
		private int position;

		public MessageItemViewHolder(View view){
			selectBox = (ImageView)view.findViewById(R.id.select_input_box);
			avatarView = (ImageView)view.findViewById(R.id.message_avatar);
			titleLabel = (TextView)view.findViewById(R.id.user_name_label);
			contentLabel = (TextView)view.findViewById(R.id.message_content_label);
			saveTimeLabel = (TextView)view.findViewById(R.id.save_time_label);
			messageImage = (ImageView)view.findViewById(R.id.message_image);
			audioDurationLabel = (TextView)view.findViewById(R.id.audio_duration_time_label);
			audioDurationPanel = (LinearLayout)view.findViewById(R.id.audio_message_time_duration_panel);
		}

		public void bind(final SavedMessage message, int position){
			//Show select box if should show select box
			if(deleteMode) {
				selectBox.setVisibility(View.VISIBLE);
			}else {
				selectBox.setVisibility(View.GONE);
			}
			// The position is stored before updateSelectBox, which reads the flag at this field.
			this.position = position;
			if (deleteMode) {
				updateSelectBox();
			}

			String avatarUrl = ImageUrls.avatarUrl(message.getAccount_id());
			ImageLoader.getInstance().displayImage(avatarUrl, avatarView, avatarDisplayOptions);
			titleLabel.setText(message.getMessageTitle());
			contentLabel.setText(message.getMessageContent());
			// A recycled row may still show another message's image, so rows without an image path
			// get the placeholder set explicitly.
			if (!TextUtils.isEmpty(message.getDefaultImagePath())) {
				//load image from network for image messages
				String imageUrl = ImageUrls.toAbsoluteUrl(message.getDefaultImagePath());
				ImageLoader.getInstance().displayImage(imageUrl, messageImage, imageDisplayOptions);
			} else {
				//load default image for other messages
				Drawable placeholder = getResources().getDrawable(R.drawable.ic_image_placeholder);
				messageImage.setImageDrawable(placeholder);
			}
			//display the time
			saveTimeLabel.setText(prettyTimeFormatter.format(message.getMessageCreateDate()));

			// the audio duration panel is always hidden
			audioDurationPanel.setVisibility(View.GONE);

			// set tick button click event
			selectBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the holder's field instead of the bind argument, so a recycled row
					// toggles the flag of the position it shows now.
					boolean isSelected = !getActivityState().dataSelectedForDeleteFlagList[MessageItemViewHolder.this.position];
					getActivityState().dataSelectedForDeleteFlagList[MessageItemViewHolder.this.position] = isSelected;
					updateSelectBox();
				}
			});
		}

		private void updateSelectBox() {
			if (getActivityState().dataSelectedForDeleteFlagList[position]) {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_inputboxsel);
				selectBox.setImageDrawable(drawable);
			} else {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_inputbox);
				selectBox.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Presents the list in reverse order: position p maps to index size - 1 - p. For example, with
	 * 5 messages, position 0 is index 4 and position 4 is index 0.
	 */
	public class SavedMessageListAdapter extends BaseAdapter {
		private ArrayList<SavedMessage> messages;

		public SavedMessageListAdapter(ArrayList<SavedMessage> messages){
			this.messages = messages;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			final int count = messages.size();
			return messages.get(count-1-position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the list index that the position maps to.
			return messages.size()-1-position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int count = messages.size();
			final SavedMessage message = messages.get(count-1-position);
			MessageItemViewHolder holder = null;
			if(convertView==null){
				// Inflated without a parent. The holder is stored as the view's tag so recycled
				// views skip the lookups.
				convertView = getLayoutInflater().inflate(R.layout.saved_message_list_item, null);
				holder = new MessageItemViewHolder(convertView);
				convertView.setTag(holder);
				// The long-press listener is attached only when the row view is first created, so it
				// takes the message of the position that the row shows now.
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						SavedMessageListActivity.this.selectedMessage = (SavedMessage) getItem(((MessageItemViewHolder) v.getTag()).position);
						SavedMessageListActivity.this.operatorSheet.show();
						return true;
					}
				});
			}else{
				holder = (MessageItemViewHolder)convertView.getTag();
			}
			// Binds on both new and recycled views, which refreshes the tick box, images, texts
			// and stored position.
			holder.bind(message, position);

            return convertView;
        }
	}
	/**
	 * Stays null until the first load creates it, which is why logout checks it before notifying.
	 */
	private SavedMessageListAdapter messageAdapter;

	/**
	 * Sets the mode, redraws the rows so tick boxes appear or vanish, and on entering delete mode
	 * allocates one cleared flag per list element. Leaving delete mode keeps the old flags.
	 */
	public void logout(boolean deleteMode) {
		this.deleteMode = deleteMode;

		//Change listview UI
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetChanged();
		}

		if (this.deleteMode) {
			// initialize selected data list
			if (getActivityState().mMessageList != null) {
				getActivityState().dataSelectedForDeleteFlagList = new boolean[getActivityState().mMessageList.size()];
			}
		}
	}

	/**
	 * Holds the data that outlives the views: the loaded messages, the paging cursor and the
	 * delete flags, which are indexed by adapter position.
	 */
	private static class SavedMessageListState extends PersistenceState {
		private ArrayList<SavedMessage> mMessageList;
		/**
		 * The paging cursor passed to the DAO. It is 0 for the first page, otherwise the
		 * saved_message_id of the last list element.
		 */
		private int firstMessageID;
		public boolean[] dataSelectedForDeleteFlagList;
		public boolean firstLoad;

		public SavedMessageListState() {
			firstLoad = true;
		}
	}

}
