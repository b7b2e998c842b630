/*
 * Shows a merchant's flash-sale commodities in a pull-to-refresh list, loads them from the server
 * 20 at a time, and lets the merchant stop, edit, copy or delete each one. The list sits in a
 * CommodityData object, and the adapter, the HTTP callbacks and the countdown runnable all read it
 * through getData(). Requests go through SecKillManager with this activity as a weakly held
 * callback: onStart marks the state view as loading, then onResult or onFailure reset it and
 * append, update or remove rows. A Handler runs countdownTask once a second between onResume and
 * onStop to rewrite the countdown text of visible rows. In the application's test mode, rows use
 * the customer layout and a click opens an activity in the com.wn.customer package.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NewMessageNotifier;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import merchant.catalog2.MerchantEntity2;
import merchant.catalog2.SeckillCommodity;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.response.SeckillActionResult;
import merchant.response.SeckillListResponse;
import merchant.ui.TextViewHelper;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

public class MerchantSecKillCommodityActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2
{
	/**
	 * Created in onCreate before the first loadCommodities call. The query, suspend and close
	 * requests all go through it and report back to this activity's onStart, onResult and
	 * onFailure.
	 */
	protected SecKillManager requestManager;

	/**
	 * The cast holds only because createPersistence below returns a CommodityData.
	 */
	public CommodityData getData()
	{
		return (CommodityData) getPersistence();
	}

	@Override
	protected PersistenceState createPersistence()
	{
		return new CommodityData();
	}

	/**
	 * Holds the views of one row. bindViews fills only one set of fields, the customer fields in
	 * test mode and the merchant fields otherwise, with timeToBeginText filled in both. The other
	 * set stays null, so bindItem must read the set for the same mode.
	 */
	public class ViewHolder{
		//商家宝端
		public  ImageView image;//爆款秒杀图片
		public  ImageView supportCoin;//是否支持餐币
		public  ImageView pickupWay;//支持方式
		public Button stopButton;//关闭活动
		public Button copyButton;//复制活动
		public Button deleteButton;//删除活动
		public TextView statusText;//商品状态

		public  TextView nameText;//商品名称
		public  TextView currentPriceText;//当前价格
		public  TextView oldPriceText;//划掉的原价
		public  TextView soldText;//已售商品数量
		public  TextView remainedText;//剩余商品数量
		public  TextView timeToBeginText;//倒计时

		public  TextView secondPriceText;//第二次价格

		//顾客端
		public  ImageView customerImage;//爆款秒杀图片
		public  ImageView customerSupportCoin;//是否支持餐币
		public  ImageView customerPickupWay;//支持方式


		public  TextView customerNameText;//商品名称
		public  TextView customerCurrentPriceText;//当前价格
		public  TextView customerOldPriceText;//划掉的原价
		public  TextView customerSoldText;//已售商品数量
		public  TextView customerRemainedText;//剩余商品数量

	}

	/**
	 * Rewritten by each computeTimeToStart call, so it holds the start-to-end span of the
	 * commodity bound most recently. It is read only inside that call.
	 */
	private long purchaseWindowMillis;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_merchant_seckill_commodity);
		// Must exist before loadCommodities runs at the end of onCreate, because that method sends
		// its query through it.
		requestManager = new SecKillManager(getLifecycleTracker());
		imageLoader = ImageLoader.getInstance();

		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageForEmptyUri(R.drawable.emptydate)
				.showImageOnFail(R.drawable.emptydate)
				.cacheInMemory(true)
				.cacheOnDisk(true).build();

		listView = (PullToRefreshListView) findViewById(R.id.seckill_commodity_list);
		// BOTH turns on pull-down, which reloads from offset 0, and pull-up, which asks for the
		// next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// ALWAYS_SCROLL makes the ListView scroll to its bottom when the data changes. onResult
		// counters this for the first page by scrolling back to position 0.
		listView.getRefreshableView()
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setOnRefreshListener(this);
		containerLayout = (RelativeLayout) findViewById(R.id.container_view);
		stateController = new StateView(this, containerLayout);

		adapter = new CommodityAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				if (WNBaseApplication.getInstance().isTestMode())
				{
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.wn.customer", "com.wn.customer.activities.CustomerSeckillCommodityActivity"));
					// List position is one ahead of the data index, matching the i + 1 used in
					// countdownTask, so position 1 opens the first commodity. parseInt throws if
					// the id is not numeric.
					intent.putExtra("seckill_commodity_id",Integer.parseInt(getData().mSecKillCommodityList.get(position - 1).getSeckill_comm_id()));
					startActivity(intent);
				}
			}
		});

		if (getIntent() != null)
		{
			// entity_id is read only by the test-mode branch of loadCommodities. The merchant
			// branch takes the id from AppState.
			if (getIntent().hasExtra("entity_id"))
				getData().entity_id = getIntent().getIntExtra("entity_id", 0);
		}

		// Only a fresh start creates the list and sends the first query. After a restore, the
		// adapter shows whatever list getData() already holds.
		if (savedInstanceState == null)
		{
			getData().mSecKillCommodityList = new ArrayList<SeckillCommodity>();
			stateController.setState(StateView.ViewState.STATE_NULL);
			loadCommodities();
		}

		setTitle("爆款秒杀商品");
	}

	/**
	 * The offset is the current list size and the page size is 20. For example, after two full
	 * pages the list holds 40, so the next request starts at 40. A pull-down clears the list
	 * first, so the request starts at 0.
	 */
	private void loadCommodities()
	{
		if (WNBaseApplication.getInstance().isTestMode())
		{
			requestManager.querySeckillCommodities(getData().entity_id, getData().mSecKillCommodityList.size(), 20,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		}
		else
		{
			MerchantEntity2 entity = AppState.getInstance().getEntity();
			requestManager.querySeckillCommodities(entity.getEntity_id(), getData().mSecKillCommodityList.size(), 20,
					new WeakReference<HttpDataManager.HttpCallback>(this));
		}
	}

	@Override
	public void onStart(String method)
	{
		Log.d("SecKillListActivity", "didStartRequest " + method);
		// Marks a request as in flight. The refresh handlers load only in STATE_NULL, so a second
		// query cannot start until onResult or onFailure resets the state.
		stateController.setState(StateView.ViewState.STATE_LOADING);
	}

	/**
	 * Dispatches on the request's method name. The state goes back to STATE_NULL first, so the
	 * pull handlers can start another query even when the reply failed.
	 */
	@Override
	public void onResult(String method, Boolean result, String message, Object object)
	{
		stateController.setState(StateView.ViewState.STATE_NULL);

		if (method.equalsIgnoreCase("query_seckill_commodities"))
		{
			listView.onRefreshComplete();
			if (!result)
			{
				showToast("查询爆款秒杀商品失败");
			}
			else
			{
				SeckillListResponse response = (SeckillListResponse) object;
				// Taken before appending, so the list jumps to the top only when the first page
				// arrives. Later pages leave the scroll position to transcript mode.
				int oldSize = getData().mSecKillCommodityList.size();

				if (response.mSecKillCommodities != null)
				{
					// A null array adds nothing and leaves the adapter unnotified, so an empty
					// reply shows no change.
					Collections.addAll(getData().mSecKillCommodityList, response.mSecKillCommodities);
					adapter.notifyDataSetChanged();
					if (oldSize == 0)
						listView.scrollToPosition(0);
				}
			}
		}
		else if (method.equalsIgnoreCase("stop_seckill"))
		{
			// Only the first row whose numeric id matches the reply's secKillID is set to status
			// 2. bindItem then offers Edit and Delete instead of Stop.
			if (result)
			{
				SeckillActionResult res = (SeckillActionResult) object;
				for (int i = 0; i < getData().mSecKillCommodityList.size(); i++)
				{
					SeckillCommodity item = getData().mSecKillCommodityList.get(i);
					if (NumberUtil.toInt(item.getSeckill_comm_id()) == res.secKillID)
					{
						item.setSeckill_comm_status(String.valueOf(2));
						adapter.notifyDataSetChanged();

						listView.scrollToPosition(i);
						break;
					}
				}
			}
			else
			{
				showToast("停止爆款秒杀商品失败");
			}
		}
		else if (method.equalsIgnoreCase("del_seckill"))
		{
			// The matching row's status is set to 0 and the row is then removed from the list.
			// Only the first match is touched.
			if (result)
			{
				SeckillActionResult res = (SeckillActionResult) object;
				int index = -1;
				for (int i = 0; i < getData().mSecKillCommodityList.size(); i++)
				{
					SeckillCommodity item = getData().mSecKillCommodityList.get(i);
					if (NumberUtil.toInt(item.getSeckill_comm_id()) == res.secKillID)
					{
						item.setSeckill_comm_status(String.valueOf(0));
						index = i;
						break;
					}
				}
				// the deleted item may no longer be in the list
				if (index >= 0)
				{
					getData().mSecKillCommodityList.remove(index);
					listView.scrollToPosition(index);
				}
				adapter.notifyDataSetChanged();
			}
			else
			{
				showToast("删除爆款秒杀商品失败");
			}
		}
	}

	/**
	 * Resets the loading state like onResult. Only a failed query has a refresh animation to end;
	 * other failures are just logged.
	 */
	@Override
	public void onFailure(String method, int code)
	{
		stateController.setState(StateView.ViewState.STATE_NULL);
		Log.e("SecKillListActivity", getString(R.string.server_error) + ", " + method + "  code:" + code);

		if (method.equalsIgnoreCase("query_seckill_commodities"))
		{
			listView.onRefreshComplete();
		}
		else if (method.equalsIgnoreCase("stop_seckill"))
		{

		}
	}

	/**
	 * Holds the list and the entity id. The activity reaches it only through getData().
	 */
	protected static class CommodityData extends PersistenceState
	{
		private ArrayList<SeckillCommodity> mSecKillCommodityList;
		private int entity_id;

	}

	protected RelativeLayout containerLayout;
	protected StateView stateController;
	protected ImageLoader imageLoader;

	protected PullToRefreshListView listView;
	protected CommodityAdapter adapter;
	protected DisplayImageOptions imageOptions;

	private PrettyTime prettyTime = new PrettyTime();
	private Handler handler = new Handler();
	/**
	 * countdownTask does work only while this is true. The class never assigns it, and since it is
	 * static it is shared by every instance.
	 */
	private static volatile boolean tickerEnabled = true;
	/**
	 * The view ids here must match the layout getView inflates for the same mode. findViewById
	 * returns null for ids missing from that layout.
	 */
	private void bindViews(ViewHolder holder, View view)
	{
		if (WNBaseApplication.getInstance().isTestMode())
		{
			holder.customerImage = (ImageView) view
					.findViewById(R.id.seckill_commodity_image);
			holder.customerSupportCoin = (ImageView) view
					.findViewById(R.id.seckill_commodity_support_coin);
			holder.customerPickupWay = (ImageView) view
					.findViewById(R.id.seckill_commodity_pickup_way);
			holder.customerNameText = (TextView) view
					.findViewById(R.id.seckill_commodity_name);
			holder.customerCurrentPriceText = (TextView) view
					.findViewById(R.id.seckill_commodity_current_price);
			holder.customerOldPriceText = (TextView) view
					.findViewById(R.id.seckill_commodity_old_price);
			holder.customerSoldText = (TextView) view
					.findViewById(R.id.seckill_commodity_sold);
			holder.customerRemainedText = (TextView) view
					.findViewById(R.id.seckill_commodity_remained);

			holder.timeToBeginText = (TextView) view
					.findViewById(R.id.seckill_commodity_timetobegin);
		}
		else
		{
			holder.image = (ImageView) view
					.findViewById(R.id.findout_seckill_commodity_image);
			holder.supportCoin = (ImageView) view
					.findViewById(R.id.findout_seckill_commodity_support_coin);
			holder.pickupWay = (ImageView) view
					.findViewById(R.id.findout_seckill_commodity_pickup_way);
			holder.nameText = (TextView) view
					.findViewById(R.id.findout_seckill_commodity_name);
			holder.currentPriceText = (TextView) view
					.findViewById(R.id.findout_seckill_commodity_current_price);
			holder.oldPriceText = (TextView) view
					.findViewById(R.id.findout_seckill_commodity_old_price);
			holder.soldText = (TextView) view
					.findViewById(R.id.findout_seckill_commodity_sold);
			holder.remainedText = (TextView) view
					.findViewById(R.id.findout_seckill_commodity_remained);
			holder.timeToBeginText = (TextView) view
					.findViewById(R.id.findout_seckill_commodity_timetobegin);
			holder.statusText = (TextView) view
					.findViewById(R.id.commodity_status);

			holder.stopButton = (Button) view
					.findViewById(R.id.stop_seckill);
			holder.copyButton = (Button) view
					.findViewById(R.id.copy_seckill);
			holder.deleteButton = (Button) view
					.findViewById(R.id.del_seckill);

			holder.secondPriceText = (TextView)view.findViewById(R.id.findout_seckill_commodity_price2);
		}
	}

	/**
	 * Start and end times are epoch seconds, scaled to milliseconds. Example: start 1000 s and end
	 * 4600 s give a window of 3,600,000 ms. At now = 1,500,000 ms the result is -500,000, and its
	 * absolute value is below the window, so the state is 1. A positive result gives state 0, and
	 * a gap past the window gives state 2. Long.valueOf throws on a non-numeric time.
	 */
	private long computeTimeToStart(SeckillCommodity commodity){

		long end_time = Long.valueOf(commodity.getSeckill_comm_end_time())*1000;
		long to_start = Long.valueOf(commodity.getSeckill_comm_start_time())*1000;
		purchaseWindowMillis = end_time - to_start;
		to_start = to_start - DateTimeUtils.toMillis(new Date());
		if(to_start > 0){
			commodity.setProcessState(0);
		}else {
			if ((Math.abs(to_start)) > purchaseWindowMillis){
				commodity.setProcessState(2);
			}
			else{
				commodity.setProcessState(1);
			}
		}
		return to_start;
	}

	public void bindItem(final ViewHolder holder, SeckillCommodity commodity)
	{
		ArrayList<String> urls = commodity.getSeckill_comm_image_list();

		// Called for new and recycled rows alike, so every merchant-mode view state is set on each
		// pass and nothing carries over from the row's previous item.
		if (commodity != null)
		{
			commodity.setTimeToStartSeckill(computeTimeToStart(commodity));
			if (WNBaseApplication.getInstance().isTestMode())
			{

				holder.customerNameText.setText(commodity.getSeckill_comm_name());
				// The customer layout shows the special price only when the item flag is "1" and
				// the account flag is "0". The merchant branch below ignores the account flag.
				if(commodity.seckill_comm_is_special_seckill.equals("1") && commodity.getAccount_has_special_seckill().equals("0"))
				{
					holder.customerCurrentPriceText.setText(getString(R.string.findout_seckill_item_current_price,
							commodity.seckill_comm_special_seckill_price));
				}
				else
				{
					holder.customerCurrentPriceText.setText(getString(R.string.findout_seckill_item_current_price,
							commodity.getSeckill_comm_current_price()));
				}
				holder.customerOldPriceText.setText(getString(R.string.findout_seckill_item_old_price,
						commodity.getSeckill_comm_old_price()));
				TextViewHelper.addStrikeThrough(holder.customerOldPriceText);
				// Parsing and reformatting turns text like "007" into "7". Integer.valueOf throws
				// on a non-numeric count.
				String remainCount=String.valueOf(Integer.valueOf(commodity.getSeckill_comm_remain()));
				holder.customerSoldText.setText(getString(R.string.findout_seckill_item_sold,
						commodity.getSeckill_comm_sold()));
				holder.customerRemainedText.setText(getString(R.string.findout_seckill_item_remain,
						remainCount));

				if (urls != null && urls.size() > 0)
				{
					imageLoader.displayImage(urls.get(0), holder.customerImage, imageOptions);
				}
				else
				{
					holder.customerImage.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
				}
			}
			else
			{
				if (urls != null && urls.size() > 0)
				{
					imageLoader.displayImage(urls.get(0), holder.image, imageOptions);
				}
				else
				{
					holder.image.setImageDrawable(getResources().getDrawable(R.drawable.emptydate));
				}

				holder.nameText.setText(commodity.getSeckill_comm_name());
				if(commodity.seckill_comm_is_special_seckill.equals("1"))
				{
					holder.currentPriceText.setText(getString(R.string.findout_seckill_item_current_price,
							commodity.seckill_comm_special_seckill_price));
				}
				else
				{
					holder.currentPriceText.setText(getString(R.string.findout_seckill_item_current_price,
							commodity.getSeckill_comm_current_price()));
				}

				holder.oldPriceText.setText(getString(R.string.findout_seckill_item_old_price,
						commodity.getSeckill_comm_old_price()));
				TextViewHelper.addStrikeThrough(holder.oldPriceText);
				holder.soldText.setText(getString(R.string.findout_seckill_item_sold,
						commodity.getSeckill_comm_sold()));
				String remainCount=String.valueOf(Integer.valueOf(commodity.getSeckill_comm_remain()));
				holder.remainedText.setText(getString(R.string.findout_seckill_item_remain,
						remainCount));

				commodity.getSeckill_comm_shipping();
				// A shipping value above 0 shows the delivery icon. INVISIBLE keeps the icon's
				// space, so the row layout does not shift.
				if(NumberUtil.toInt(commodity.getSeckill_comm_shipping()) > 0)
				{
					holder.pickupWay.setImageResource(R.drawable.find_yuding_songhuo);
					holder.pickupWay.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.pickupWay.setVisibility(View.INVISIBLE);
				}

				// The coin icon appears when getIsSupportCoin() returns 0, and is hidden for any
				// other value.
				if(commodity.getIsSupportCoin() == 0)
				{
					holder.supportCoin.setImageResource(R.drawable.findout_seckill_item_coin);
					holder.supportCoin.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.supportCoin.setVisibility(View.INVISIBLE);
				}

				////////////////////////////////////////////////////////
				//商家按钮初始化
				holder.stopButton.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
				holder.copyButton.setVisibility(View.VISIBLE);
				// Status 1 is active and offers Stop. Status 2 is stopped and offers Edit and
				// Delete. Status 0 is deleted and hides every button. The stop button and status
				// text are hidden, and the copy button shown, first because recycled rows carry
				// the previous item's visibility.
				if(NumberUtil.toInt(commodity.getSeckill_comm_status()) == 1)
				{
					holder.stopButton.setText("停止");
					holder.stopButton.setVisibility(View.VISIBLE);
					// The listener is replaced on every bind. A recycled button therefore always
					// acts on the commodity it currently shows.
					holder.stopButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							confirmStop(commodity);

						}
					});

					holder.deleteButton.setVisibility(View.GONE);
				}
				else if(NumberUtil.toInt(commodity.getSeckill_comm_status()) == 2)
				{
					holder.stopButton.setText("修改");
					holder.stopButton.setVisibility(View.VISIBLE);
					holder.stopButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MerchantSecKillCommodityActivity.this, SecKillActivity.class);
							intent.putExtra("seckill", commodity);
							intent.putExtra("func","change");
							// Edit and copy share request code 4007. onActivityResult reloads the
							// whole list for either one when the result is RESULT_OK.
							startActivityForResult(intent, 4007);
						}
					});

					holder.deleteButton.setVisibility(View.VISIBLE);
					holder.deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDelete(commodity);
						}
					});
				}
				else if(NumberUtil.toInt(commodity.getSeckill_comm_status()) == 0)
				{
					holder.copyButton.setVisibility(View.GONE);
					holder.deleteButton.setVisibility(View.GONE);
					holder.stopButton.setVisibility(View.GONE);
				}

				holder.copyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MerchantSecKillCommodityActivity.this, SecKillActivity.class);
						intent.putExtra("seckill", commodity);
						intent.putExtra("func","copy");
						startActivityForResult(intent, 4007);
					}
				});


				// the second price stays hidden either way
				if(NumberUtil.toFloat(commodity.getSeckill_comm_twice_price()) <= 0)
				{
					holder.secondPriceText.setVisibility(View.GONE);
				}
				else
				{
					holder.secondPriceText.setVisibility(View.GONE);
					holder.secondPriceText.setText(getString(R.string.findout_seckill_item_current_price, commodity.getSeckill_comm_twice_price()));
				}

			}

		}
	}


	private void stopSeckill(SeckillCommodity item){
		requestManager.suspendSeckill(
				NumberUtil.toInt(item.getSeckill_comm_id()),
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	/**
	 * Runs on the main thread through handler. Each pass recomputes every item's process state
	 * from the purchase start and end times, which are read as HH:mm on today's date, not from the
	 * epoch times that computeTimeToStart uses. It then rewrites the countdown text of rows that
	 * are on screen.
	 */
	Runnable countdownTask = new Runnable(){
		@Override
		public void run(){

			while (tickerEnabled)
			{
				if (getData().mSecKillCommodityList != null && listView != null)
				{
					ListView listView_in = listView.getRefreshableView();
					for (int i = 0; i < getData().mSecKillCommodityList.size(); i++)
					{
						SeckillCommodity commodity = getData().mSecKillCommodityList.get(i);
						int state;


						// Both bounds come from parseTimeMillis. An empty time string falls back
						// to the current moment.
						long gmtEnd = parseTimeMillis(commodity.getSeckill_comm_purchase_end_time());
						long gmtStart = parseTimeMillis(commodity.getSeckill_comm_purchase_start_time());

						long gmtCurrent = DateTimeUtils.toMillis(new Date());

						//判断活动状态
						if(gmtCurrent < gmtStart)
						{
							commodity.setProcessState(0);
						}
						else if(gmtCurrent > gmtEnd)
						{
							commodity.setProcessState(2);
						}
						else
						{
							commodity.setProcessState(1);
						}

						int firstListItemPosition = listView_in.getFirstVisiblePosition();
						// Maps the data index to a child of the ListView, which holds only visible
						// rows. Example: with first visible position 3, item 4 is child 2.
						// Off-screen items give a null child and are skipped.
						int columnIndex = i + 1 - firstListItemPosition;
						View v = listView_in.getChildAt(columnIndex);
						if (v != null)
						{
							if (WNBaseApplication.getInstance().isTestMode())
							{
								View timeToStartSeckillView = v.findViewById(R.id.seckill_commodity_timetobegin);
								if (timeToStartSeckillView != null){

									int []tim;

									TextView txtView = (TextView) timeToStartSeckillView;
									state = commodity.getProcessState();

									switch (commodity.getProcessState())
									{
										case 0:
											tim = NewMessageNotifier.getTimeDifference(gmtCurrent, gmtStart);
											showCountdown(txtView, tim, state);
											break;
										case 1:
											tim = NewMessageNotifier.getTimeDifference(gmtCurrent, gmtEnd);
											showCountdown(txtView, tim, state);
											break;
										case 2:
											showCountdown(txtView, null, state);
											break;
									}
								}
							}
							else
							{
								View timeToStartSeckillView = v.findViewById(R.id.findout_seckill_commodity_timetobegin);
								if (timeToStartSeckillView != null){
									TextView txtView = (TextView) timeToStartSeckillView;

									//判断活动状态
									if(NumberUtil.toInt(commodity.getSeckill_comm_status()) == 0 ||
											NumberUtil.toInt(commodity.getSeckill_comm_status()) == 0)
									{
										txtView.setText("已删除");
									}
									else if(NumberUtil.toInt(commodity.getSeckill_comm_status()) == 2)
									{
										txtView.setText("已停止");
									}
									else{
										int []tim;

										state = commodity.getProcessState();

										switch (commodity.getProcessState())
										{
											case 0:
												tim = NewMessageNotifier.getTimeDifference(gmtCurrent, gmtStart);
												showCountdown(txtView, tim, state);
												break;
											case 1:
												tim = NewMessageNotifier.getTimeDifference(gmtCurrent, gmtEnd);
												showCountdown(txtView, tim, state);
												break;
											case 2:
												showCountdown(txtView, null, state);
												break;
										}
									}

								}
							}
						}
					}
				}

				// Each pass reposts itself instead of looping, so the tick repeats every second
				// without blocking the main thread. onStop removes the pending post.
				handler.postDelayed(countdownTask, 1000);
				return;
			}
			return;
		}
	};

	/**
	 * Reads "HH:mm" as that time today with seconds set to 0. Milliseconds keep the current value,
	 * because set() leaves that field alone. Example: "14:30" becomes today at 14:30:00. A null or
	 * empty string returns the current time, and a string without a colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private long parseTimeMillis(String date){
		Calendar calendar = Calendar.getInstance();

		if(!TextUtils.isEmpty(date)) {
			String[] time = date.split(":");
			int hourOfDay = Integer.parseInt(time[0]);
			int minute = Integer.parseInt(time[1]);
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * For states 0 and 1, tim must be non-null. Its elements 1, 2 and 3 become the three format
	 * arguments in that order, each wrapped in red by colorText. State 0 uses the start template
	 * and state 1 the end template. State 2 ignores tim and shows the ended text in LightRed.
	 */
	public void showCountdown(TextView timeToStartSeckillView, int[] tim, int state)
	{
		if (state == 0 || state == 1)
		{
			int day = tim[3];
			int hour = tim[2];
			int minute = tim[1];
			int second = tim[0];

			String hourstring = String.valueOf(minute);
			String secondstring = String.valueOf(hour);
			String text;
			text = getString(state ==0 ? R.string.findout_seckill_item_time_start_hour:R.string.findout_seckill_item_time_end_hour,
					StringUtils.colorText(hourstring, "#e65757"), StringUtils.colorText(secondstring, "#e65757"), StringUtils.colorText(String.valueOf(day), "#e65757"));
			timeToStartSeckillView.setText(Html.fromHtml(text));

		}
		else if (state == 2)
		{
			timeToStartSeckillView.setText(getText(R.string.findout_seckill_item_end_seckill));
			TextViewHelper.setTextColorRes(timeToStartSeckillView, this, R.color.LightRed);
		}
	}

	/**
	 * Appends the next page only when no request is in flight. Otherwise the pull is ignored.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase)
	{
		if (stateController.getState() == StateView.ViewState.STATE_NULL)
			loadCommodities();
	}

	/**
	 * Clears the list and notifies the adapter before querying, so the empty list shows while the
	 * reload from offset 0 runs. Nothing happens while a request is in flight.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase)
	{
		if (stateController.getState() == StateView.ViewState.STATE_NULL)
		{
			getData().mSecKillCommodityList.clear();
			adapter.notifyDataSetChanged();
			loadCommodities();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only merchant mode gets the add action. Test mode shows an empty menu.
		if(!WNBaseApplication.getInstance().isTestMode())
			getMenuInflater().inflate(R.menu.menu_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		if (item.getItemId() == R.id.action_add)
		{
			Intent intent = new Intent(this, SecKillActivity.class);
			// Request code 1000 marks the add flow. onActivityResult reloads on RESULT_OK.
			startActivityForResult(intent, 1000);
		}
		else
			ret = super.onOptionsItemSelected(item);

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Both the add flow (1000) and the edit/copy flow (4007) end in a full reload from offset
		// 0. Cancelled results leave the list as it is.
		if ((requestCode == 1000
				|| requestCode == 4007)&& resultCode == RESULT_OK)
		{
			getData().mSecKillCommodityList.clear();
			adapter.notifyDataSetChanged();
			loadCommodities();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Starts the one-second countdown chain. onStop removes whatever is pending.
		handler.post(countdownTask);
	}

	@Override
	public void onStop(){
		super.onStop();
		if(handler != null)
		{
			handler.removeCallbacks(countdownTask);
		}
	}

	/**
	 * requestWindowFeature must come before setContentView, or Android throws. Confirm sends the
	 * suspend request and closes the dialog. The row changes only when the reply reaches onResult.
	 */
	private void confirmStop(SeckillCommodity item){

		final Dialog confirm_dlg = new Dialog(MerchantSecKillCommodityActivity.this);
		confirm_dlg.getWindow();
		confirm_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirm_dlg.setContentView(R.layout.register_coupon_confirm_layout);
		confirm_dlg.setTitle("");
		confirm_dlg.show();

		final TextView text_title = (TextView)confirm_dlg.findViewById(R.id.text_title);
		text_title.setText("停止爆款确认");
		final TextView text = (TextView)confirm_dlg.findViewById(R.id.text);
		text.setText("您是否确认要停止该爆款商品");

		final TextView cancelButton = (TextView)confirm_dlg.findViewById(R.id.button1);
		cancelButton.setText(getString(R.string.cancel));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm_dlg.dismiss();
			}
		});

		final TextView confirmButton = (TextView)confirm_dlg.findViewById(R.id.button2);
		confirmButton.setText(getString(R.string.confirm));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSeckill(item);
				confirm_dlg.dismiss();
			}
		});

		confirm_dlg.show();
	}

	/**
	 * Uses the same dialog layout as confirmStop with delete wording. Confirm sends the close
	 * request, and the row is removed only when a successful reply arrives.
	 */
	private void confirmDelete(SeckillCommodity item){
		final Dialog confirm_dlg = new Dialog(MerchantSecKillCommodityActivity.this);
		confirm_dlg.getWindow();
		confirm_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirm_dlg.setContentView(R.layout.register_coupon_confirm_layout);
		confirm_dlg.setTitle("");
		confirm_dlg.show();

		final TextView text_title = (TextView)confirm_dlg.findViewById(R.id.text_title);
		text_title.setText("删除爆款确认");
		final TextView text = (TextView)confirm_dlg.findViewById(R.id.text);
		text.setText("您是否确认要删除该爆款商品");

		final TextView cancelButton = (TextView)confirm_dlg.findViewById(R.id.button1);
		cancelButton.setText(getString(R.string.cancel));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm_dlg.dismiss();
			}
		});

		final TextView confirmButton = (TextView)confirm_dlg.findViewById(R.id.button2);
		confirmButton.setText(getString(R.string.confirm));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSeckill(item);
				confirm_dlg.dismiss();
			}
		});

		confirm_dlg.show();
	}

	/**
	 * The commodity id is parsed with NumberUtil.toInt and sent through closeSeckill. onResult
	 * later matches the reply against that numeric id.
	 */
	private void deleteSeckill(SeckillCommodity item){
		requestManager.closeSeckill(
				NumberUtil.toInt(item.getSeckill_comm_id()),
				new WeakReference<HttpDataManager.HttpCallback>(this));
	}


	/**
	 * Reads the list live through getData() instead of keeping its own copy. Any change to the
	 * list therefore needs notifyDataSetChanged.
	 */
	public class CommodityAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public CommodityAdapter(Context context)
		{
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// Reports 0 while the list is null, for example after a restore where onCreate did not
			// create it.
			return getData().mSecKillCommodityList == null ? 0 : getData().mSecKillCommodityList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return getData().mSecKillCommodityList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * New rows are inflated from the layout for the current mode, then bound and tagged with
		 * their holder. Recycled rows reuse the tagged holder. A row inflated in one mode has null
		 * fields for the other, so the mode must stay the same while rows exist.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SeckillCommodity item = (SeckillCommodity) getItem(position);
			getItemViewType(position);

			if (convertView == null)
			{
				ViewHolder holder = new ViewHolder();
				View v;

				if (WNBaseApplication.getInstance().isTestMode())
				{
					v = inflater.inflate(R.layout.item_seckill, null);
				}
				else
				{
					v = inflater.inflate(R.layout.merchant_seckill_commodity_list_item, null);
				}

				bindViews(holder, v);
				bindItem(holder, item);
				v.setTag(holder);
				return v;
			}
			else
			{
				ViewHolder holder = (ViewHolder) convertView.getTag();
				bindItem(holder, item);
				return convertView;
			}
		}



	}
}
