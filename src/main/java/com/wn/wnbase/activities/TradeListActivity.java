/*
 * Shows a paged list of trades in a pull-to-refresh list, fetching ten at a time through
 * TradeManager and drawing each row with an avatar, name, relative date, commodity, count and
 * amount. Outside test mode it queries the trades of the entity held by AppState and fills an
 * account-style row; in test mode it queries trades with no entity filter and fills an
 * entity-style row with a comment button. onStart resets the paging cursor and marks a refresh, so
 * the first answer replaces the list, while each pull from the end appends the next page after the
 * last trade id seen. Results come back through the HttpCallback methods, which hide the loading
 * state, stop the pull indicator and update the list the adapter reads.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TradeManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import merchant.comment.TradeListResponse;
import merchant.comment.TradeSummary;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

public class TradeListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener  {
    /**
     * Backing list shared by reference with TradeListAdapter; it is changed here and the adapter
     * is told through notifyDataSetChanged.
     */
    private ArrayList<TradeSummary> trades;
    private PullToRefreshListView tradeListView;
    private TradeListAdapter tradeAdapter;
	private TradeManager tradeManager;
	/**
	 * True when the next successful result should replace the list instead of appending; set in
	 * onStart and cleared after the first success.
	 */
	private boolean refreshing;
	/**
	 * Paging cursor: the tradeID of the last trade appended, sent with each query, with 0 starting
	 * from the beginning. For example, after a page ending in trade 57 the next pull sends 57.
	 */
	private int lastTradeId;

	private StateView stateView;
	/**
	 * Formats trade dates as relative text, such as "3 days ago".
	 */
	private PrettyTime timeFormatter = new PrettyTime();

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_trade_list_form);
		setupActionBar();
		setTitle(getString(R.string.trade_list));

		imageLoader = ImageLoader.getInstance();

		// Avatars fall back to the default avatar when the URL is empty or loading fails, are
		// cached in memory and on disk, and are drawn with 10-pixel rounded corners.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_hd_avatar)
				.showImageOnFail(R.drawable.default_hd_avatar)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10))
				.build();

		tradeManager = new TradeManager(getLifecycleTracker());

		lastTradeId = 0;
		trades = new ArrayList<TradeSummary>();

		initViews();
	}

	private void initViews() {
		tradeListView = (PullToRefreshListView) findViewById(R.id.trade_list);
		tradeAdapter = new TradeListAdapter(trades);

		// Only a pull from the bottom triggers a load, so the gesture fetches the next page rather
		// than reloading.
		tradeListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ListView trade = tradeListView.getRefreshableView();
		// Keeps the list scrolled to the bottom whenever rows are added, so newly appended pages
		// come into view.
		trade.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		tradeListView.setOnRefreshListener(this);
		tradeListView.setAdapter(tradeAdapter);
		tradeListView.setOnItemClickListener(this);

		RelativeLayout activityRealator = (RelativeLayout) findViewById(R.id.container_view);
		// StateView shows the loading indicator over the container layout.
		stateView = new StateView(this, activityRealator);
	}


    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Only the trade list's own pull loads; refreshing stays false here, so the new page is
        // appended.
        if (refreshView.getId() == R.id.trade_list) {
            loadTrades();
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// Each time the activity becomes visible the list restarts from cursor 0, and the first
		// response replaces whatever was shown.
		lastTradeId = 0;
		refreshing = true;
		loadTrades();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides any loading indicator still showing when the activity leaves the screen.
		stateView.setState(StateView.ViewState.STATE_NULL);
	}

	private void loadTrades() {
		stateView.setState(StateView.ViewState.STATE_LOADING);
		if (!WNBaseApplication.getInstance().isTestMode()) {
			// Without a current entity there is nothing to query, so the loading and pull
			// indicators are closed at once and no request is made.
			if (AppState.getInstance().getEntity() == null) {
				stateView.setState(StateView.ViewState.STATE_NULL);
				tradeListView.onRefreshComplete();
				return;
			}

			int entityId = AppState.getInstance().getEntity().getEntity_id();
			// Asks for up to 10 trades of the entity from the cursor; the callback is held through
			// a WeakReference, so the pending request does not by itself keep this activity
			// reachable.
			tradeManager.queryTradeOfEntity(entityId,
					lastTradeId, 10, new WeakReference<HttpDataManager.HttpCallback>(this));
		} else {
			// Test mode queries trades without an entity filter, using the same cursor and page
			// size.
			tradeManager.queryTrade(lastTradeId, 10, new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}


    protected void openComment(int accountID, int entityID, int tradeID) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TradeSummary tradeSummary = trades.get(position - 1);
    }
    
    @Override
    public void onStart(String tag) { }

    @Override
    public void onResult(String url, Boolean ok, String msg, Object data) {
        // Both indicators are cleared for every result before its tag is checked.
        stateView.setState(StateView.ViewState.STATE_NULL);
        tradeListView.onRefreshComplete();

        // Only results tagged query_trade update the list; any other tag is ignored once the
        // indicators are cleared.
        if (url.equalsIgnoreCase("query_trade")) {
            if (!ok) {
                showToastWithDuration(getString(R.string.load_trades_failure), Toast.LENGTH_LONG);
            } else {
                TradeListResponse response = (TradeListResponse) data;
                if (response.isSuccess()) {
                    // The first successful page after onStart drops the old rows; later pages
                    // append.
                    if (refreshing) {
                        trades.clear();
                    }
                    refreshing = false;

                    for(int i = 0; i < response.tradeList.size(); i++) {
                    	TradeSummary summary = response.tradeList.get(i);

                        trades.add(summary);
                    	// The cursor moves through each trade and ends on the last one in the
                    	// page. An empty page leaves it unchanged, so the next pull repeats the
                    	// same request.
                    	lastTradeId = summary.tradeID;
                    }
                    tradeAdapter.notifyDataSetChanged();
                } else {
                    // The server's error message is added directly after the failure text.
                    showToastWithDuration(getString(R.string.load_trades_failure) +
                            response.error_message, Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void onFailure(String url, int code) {
        // Transport failures close the indicators the same way but leave the list, cursor and
        // refreshing flag untouched, so a later pull retries the same page.
        stateView.setState(StateView.ViewState.STATE_NULL);
        tradeListView.onRefreshComplete();

        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById. The comment button is looked
     * up only in test mode, the only mode whose binder uses it.
     */
    class TradeViewHolder {
        ImageView avatarImage;
        TextView nameView;
        TextView dateView;
        TextView commodityView;
        TextView countView;
        TextView amountView;
        Button commentButton;

        TradeViewHolder(View view) {
            avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
            nameView = (TextView) view.findViewById(R.id.trade_part_name);
            dateView = (TextView) view.findViewById(R.id.trade_date);
            commodityView = (TextView) view.findViewById(R.id.trade_commodity);
            countView = (TextView) view.findViewById(R.id.trade_count);
            amountView = (TextView) view.findViewById(R.id.trade_amount);
            if (WNBaseApplication.getInstance().isTestMode()) {
            	commentButton = (Button) view.findViewById(R.id.comment_button);
            }
        }
        
        /**
         * Picks the row style by mode, matching the layout that getView inflates.
         */
        public void bind(TradeSummary trade) {
        	if (!WNBaseApplication.getInstance().isTestMode()) {
        		bindAccountTrade(trade);
        	} else {
        		bindEntityTrade(trade);
        	}
        }

        private void bindAccountTrade(TradeSummary trade) {
            String avatarImageName = trade.accountAvatarImageName;
            
	        // A non-empty image name becomes an absolute URL. With no name the default avatar is
	        // set directly, so a recycled row does not keep the previous trade's image.
	        if (avatarImageName != null && !TextUtils.isEmpty(avatarImageName)) {
	            String avatarImageUrl = ImageUrls.toAbsoluteUrl(avatarImageName);
	            imageLoader.displayImage(avatarImageUrl, avatarImage, imageOptions, null);
	        } else { 
	        	Drawable draw = getResources().getDrawable(R.drawable.default_hd_avatar);
	        	avatarImage.setImageDrawable(draw);
	        }
	        
            // An empty name is set explicitly to clear text left by a recycled row.
            if (null != trade.accountUserName && !"".equals(trade.accountUserName)) {
                nameView.setText(trade.accountUserName);
            } else {
                nameView.setText("");
            }

            String timeText = timeFormatter.format(trade.tradeDate);
            dateView.setText(timeText);
            // Missing commodity, count and amount show "NA", so every field is overwritten on each
            // bind.
            if (null != trade.tradeCommodity && !"".equals(trade.tradeCommodity)) {
                commodityView.setText(trade.tradeCommodity);
            } else {
                commodityView.setText("NA");
            }
            if (null != trade.tradeCount && !"".equals(trade.tradeCount)) {
                countView.setText(getString(R.string.trade_count) + ": " + trade.tradeCount);
            } else {
                countView.setText(getString(R.string.trade_count) + ": NA");
            }

            if (null != trade.tradeAmount && !"".equals(trade.tradeAmount)) {
                // The amount value follows the label string with no separator, unlike the count
                // line.
                amountView.setText(getString(R.string.trade_amount) + trade.tradeAmount);
            } else {
                amountView.setText(getString(R.string.trade_amount) + "NA");
            }
        }
        
        private void bindEntityTrade(TradeSummary trade) {
            // Test-mode rows show the entity's image and name, with the image placeholder as
            // fallback.
            String avatarImageName = trade.entityImageName;
            
	        if (avatarImageName != null && !TextUtils.isEmpty(avatarImageName)) {
	            String avatarImageUrl = ImageUrls.toAbsoluteUrl(avatarImageName);
	            imageLoader.displayImage(avatarImageUrl, avatarImage, imageOptions, null);
	        } else { 
	        	Drawable draw = getResources().getDrawable(R.drawable.ic_image_placeholder);
	        	avatarImage.setImageDrawable(draw);
	        }
	        
            if (null != trade.entityName && !"".equals(trade.entityName)) {
                nameView.setText(trade.entityName);
            } else {
                nameView.setText(trade.entityName);
            }

            String timeText = timeFormatter.format(trade.tradeDate);
            dateView.setText(timeText);
            if (null != trade.tradeCommodity && !"".equals(trade.tradeCommodity)) {
                commodityView.setText(trade.tradeCommodity);
            } else {
                commodityView.setText("NA");
            }
            if (null != trade.tradeCount && !"".equals(trade.tradeCount)) {
                countView.setText(getString(R.string.trade_count) + ": " + trade.tradeCount);
            } else {
                countView.setText(getString(R.string.trade_count) + ": NA");
            }

            if (null != trade.tradeAmount && !"".equals(trade.tradeAmount)) {
                amountView.setText(getString(R.string.trade_amount) + trade.tradeAmount);
            } else {
                amountView.setText(getString(R.string.trade_amount) + ": NA");
            }

            // Captured by the click listener below. Because the listener is replaced on every
            // bind, a recycled row always opens the trade it currently shows.
            final int accountID = trade.accountID;
            final int entityID  = trade.entityID;
            final int tradeID = trade.tradeID;

            // A non-zero lastCommentID switches the label to the trade_recomment text; 0 uses
            // trade_comment.
            if (trade.lastCommentID != 0) {
                commentButton.setText(getString(R.string.trade_recomment));
            } else {
                commentButton.setText(getString(R.string.trade_comment));
            }
            commentButton.setVisibility(View.VISIBLE);
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openComment(accountID, entityID, tradeID);
                }
            });
        }
    }

    /**
     * Reads the activity's trades list directly, so changes made in onResult show after
     * notifyDataSetChanged.
     */
    public class TradeListAdapter extends BaseAdapter {
        private ArrayList<TradeSummary> trades;

        public TradeListAdapter(ArrayList<TradeSummary> trades) {
            this.trades = trades;
        }

        @Override
        public int getCount() {
            return this.trades.size();
        }

        @Override
        public Object getItem(int position) {
            return this.trades.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TradeSummary task = trades.get(position);
            View view;
            TradeViewHolder holder;
            // A new row is inflated with the current mode's layout and stores its holder in the
            // view tag; a recycled row reuses that holder.
            if (convertView == null) {
            	if (!WNBaseApplication.getInstance().isTestMode()) {
            		view = getLayoutInflater().inflate(R.layout.merchant_trade_list_item, null);
            	} else {
            		view = getLayoutInflater().inflate(R.layout.trade_list_item, null);
            	}
                holder = new TradeViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TradeViewHolder) view.getTag();
            }

            holder.bind(task);
            return view;
        }
    }
}
