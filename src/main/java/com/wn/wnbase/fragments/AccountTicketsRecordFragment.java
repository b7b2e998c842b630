/*
 * Shows a paged list of the user's coupons, fetched through TicketManager for the query_type
 * passed in the arguments. Becoming visible, pulling down and pulling up all call queryTickets,
 * which asks for the next page using the number of coupons already held as the offset. onResult
 * appends each non-empty page to the list kept in the persistent state, and the adapter renders
 * rows from that same list. When query_type is 1, rows offer a rating dialog that posts a comment;
 * when it is 0, each code opens a QR screen.
 */
package com.wn.wnbase.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wn.wnbase.activities.MyTicketDetailActivity;
import com.wn.wnbase.activities.TicketQrActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.TicketManager;
import com.wn.wnbase.widgets.CdkView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.coupon2.Coupon;
import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.response3.MyCouponListResponse;
import merchant.task.TaskController;

public class AccountTicketsRecordFragment extends BaseFragment implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
	private TicketManager ticketManager = new TicketManager(new TaskController());
	private PullToRefreshListView ticketListView;
	private TicketListAdapter ticketAdapter;

	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	/**
	 * Survives fragment recreation; tickets stays null until the first non-empty page arrives, and
	 * query_type stays at the int default 0 when no arguments are given.
	 */
	protected static class TicketFragmentState extends PersistentState {

		private int query_type;

		private List<Coupon> tickets;

	}

	@Override
	protected PersistentState createPersistentState() {
		return new TicketFragmentState();
	}

	/**
	 * The cast holds because createPersistentState always returns a TicketFragmentState.
	 */
	public TicketFragmentState getTicketState() {
		return (TicketFragmentState) getPersistentState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getInstance();
		// Rounded corners, the same placeholder while loading and on failure, and caching in both
		// memory and disk for coupon images.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
				.showImageOnLoading(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();

		// query_type is read only on first creation; after recreation the persistent state already
		// carries it.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				getTicketState().query_type = getArguments().getInt("query_type");
			}
		}

		ticketManager = new TicketManager(new TaskController());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Because the offset is the current list size, a repeat visit asks for the next page
		// instead of reloading from the start.
		if (isVisibleToUser) {
			queryTickets();
		}
	}

	private void queryTickets() {
		// For example, with 10 coupons held the request uses offset 10; with none yet it uses 0.
		int offset = getTicketState().tickets == null ? 0 : getTicketState().tickets.size();
		ticketManager.queryMyTickets(getTicketState().query_type, offset, new WeakReference<HttpDataManager.HttpCallback>(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_account_tickets_record, container, false);
		ticketListView = (PullToRefreshListView) v.findViewById(R.id.ticket_listView);
		// BOTH enables pull-down, which goes to onPullDownToRefresh, and pull-up, which goes to
		// onPullUpToRefresh.
		ticketListView.setMode(PullToRefreshBase.Mode.BOTH);
		ticketListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		ticketListView.setOnRefreshListener(this);

		ticketAdapter = new TicketListAdapter();
		ticketListView.setAdapter(ticketAdapter);

		return v;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// header
		if (getTicketState().tickets != null) {
			getTicketState().tickets.clear();
			ticketAdapter.notifyDataSetChanged();
		}
		queryTickets();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// footer
		queryTickets();
	}

	@Override
	public void onStart(String action) {
	}

	@Override
	public void onResult(String action, Boolean isOk, String message, Object result) {
		if (!isOk) {
			// Shows the server's message, or a fixed fallback text when it is empty, and stops the
			// refresh indicator.
			showToast(TextUtils.isEmpty(message) ? "获取卡券列表失败" : message);
			ticketListView.onRefreshComplete();
		} else {

			if (action.equalsIgnoreCase("my_ticket_query")) {
				MyCouponListResponse response = (MyCouponListResponse) result;
				// A missing or empty page leaves the list unchanged, so pulling up at the end only
				// ends the refresh.
				if (response.my_coupon != null && response.my_coupon.length > 0) {
					if (getTicketState().tickets == null) {
						getTicketState().tickets = new ArrayList<Coupon>();
					}
					// Index of the first appended coupon: with 10 held and 5 new, the list scrolls
					// to position 10.
					int posi = getTicketState().tickets.size();
					Collections.addAll(getTicketState().tickets, response.my_coupon);
					ticketAdapter.notifyDataSetChanged();

					ticketListView.scrollToPosition(posi);
				}
			}
			// Ends the refresh indicator for every successful response, whatever its action.
			ticketListView.onRefreshComplete();
		}
	}

	@Override
	public void onFailure(String action, int code) {
		showToast(getString(R.string.server_error) + ", " + action);
	}

	private class TicketListAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getTicket(position);
		}

		@Override
		public int getCount() {
			// Zero rows until the first page creates the list.
			return getTicketState().tickets == null ? 0 : getTicketState().tickets.size();
		}

		public Coupon getTicket(int position) {
			// Only called for positions below getCount, so the list is non-null here.
			return getTicketState().tickets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Coupon info = getTicket(position);

			TicketViewHolder holder;
			// New rows are inflated once and keep their view holder in the tag; recycled rows
			// reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_ticket_vouchers, null);
				holder = new TicketViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (TicketViewHolder) convertView.getTag();
			}

			bindTicket(holder, info);
			return convertView;
		}

		/**
		 * Runs on every bind, including recycled rows, so every listener, visibility and child
		 * view is set again rather than assumed.
		 */
		private void bindTicket(TicketViewHolder holder, final Coupon coupon) {
			holder.merchantName.setText(coupon.getCoupon_entity_name());
			holder.ticketInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(AccountTicketsRecordFragment.this.getActivity(), MyTicketDetailActivity.class);
					mIntent.putExtra("coupon_trade_no", coupon.getCoupon_trade_no());
					if (coupon.getCoupon_images() != null && coupon.getCoupon_images().length > 0) {
						mIntent.putExtra("coupon_image", coupon.getCoupon_images()[0]);
					}
					mIntent.putExtra("coupon_trade_detail_id", coupon.getCoupon_trade_detail_id());
					AccountTicketsRecordFragment.this.startActivity(mIntent);
				}
			});

			// Only query_type 1 shows the comment link; other types hide it so a recycled row does
			// not keep it.
			if (getTicketState().query_type == 1) {
				holder.merchantComment.setVisibility(View.VISIBLE);
				holder.merchantComment.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showCommentDialog(coupon);

					}
				});
			} else {
				holder.merchantComment.setVisibility(View.GONE);
			}

			// 代金券图标
			if (coupon.getCoupon_images() == null || coupon.getCoupon_images().length <= 0) {
				holder.ticketImage.setImageResource(R.drawable.emptydate);
			} else {
				imageLoader.displayImage(ImageUrls.toAbsoluteUrl(coupon.getCoupon_images()[0]), holder.ticketImage,
						imageOptions);
			}

			// The face value string is formatted to two decimals by formatPrice before filling the
			// price placeholder.
			holder.ticketValue.setText(getString(R.string.placeholder_price, formatPrice(coupon.getCoupon_face_value())));
			// The count shown is the number of codes the coupon holds.
			holder.ticketNum.setText("x " + coupon.getCoupon_biz_no().length);
			holder.ticketName.setText(coupon.getCoupon_name());
			holder.ticketDesc.setText(coupon.getCoupon_desc());

			// Start and end times are in seconds; the long literal makes the product long, so
			// converting to milliseconds for Date is done in long arithmetic.
			long startTime = coupon.getCoupon_start_time() * 1000L;
			long endTime = coupon.getCoupon_end_time() * 1000L;
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
			String period = getString(R.string.placeholder_validity_period, format.format(new Date(startTime)), format.format(new Date(endTime)));

			holder.ticketPeriod.setText(period);

			// A recycled row still holds the previous coupon's code views, so they are removed
			// before rebuilding.
			holder.ticketContainer.removeAllViews();
			// Kept in a final array so the expand listener below can reveal the hidden codes.
			final CdkView[] cdks = new CdkView[coupon.getCoupon_biz_no().length];
			for (int i = 0, len = cdks.length; i < len; i++) {
				cdks[i] = new CdkView(AccountTicketsRecordFragment.this.getActivity(), i);
				cdks[i].setCDK(coupon.getCoupon_biz_no()[i]);

				// With query_type 0 each code opens the QR screen with the coupon and that code's
				// index; other types show the codes as inactive.
				if (getTicketState().query_type == 0) {
					cdks[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(AccountTicketsRecordFragment.this.getActivity(), TicketQrActivity.class);
							intent.putExtra("ticket", coupon);
							intent.putExtra("index", ((CdkView) v).getIndex());
							AccountTicketsRecordFragment.this.startActivity(intent);
						}
					});
				} else {
					cdks[i].markInactive();
				}

				// Only the first two codes start visible: with 5 codes, indices 0 and 1 show and 2
				// to 4 stay hidden.
				if (i > 1) {
					cdks[i].setVisibility(View.GONE);
				}

				holder.ticketContainer.addView(cdks[i]);
			}

			// With fewer than 3 codes nothing is hidden, so the expand link is hidden; otherwise
			// its text shows the total count.
			if (coupon.getCoupon_biz_no().length < 3) {
				holder.ticketAll.setVisibility(View.GONE);
			} else {
				holder.ticketAll.setVisibility(View.VISIBLE);
				holder.ticketAll.setText(getString(R.string.ticket_tips_all, coupon.getCoupon_biz_no().length));
				holder.ticketAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hides the link and reveals codes from index 2 on; the next bind rebuilds
						// the row collapsed again.
						v.setVisibility(View.GONE);
						for (int i = 2, len = cdks.length; i < len; i++) {
							cdks[i].setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	}

	/**
	 * Caches the row's child views so each bind skips repeated findViewById lookups.
	 */
	private class TicketViewHolder {
		private final TextView merchantName;
		private final TextView merchantComment;
		private final LinearLayout ticketInfo;
		private final ImageView ticketImage;
		private final TextView ticketValue;
		private final TextView ticketNum;
		private final TextView ticketName;
		private final TextView ticketDesc;
		private final TextView ticketPeriod;
		private final LinearLayout ticketContainer;
		private final TextView ticketAll;

		public TicketViewHolder(View vg) {
			merchantName = (TextView) vg.findViewById(R.id.merchant_name);
			merchantComment = (TextView) vg.findViewById(R.id.merchan_comment);
			ticketInfo = (LinearLayout) vg.findViewById(R.id.ticket_info);
			ticketImage = (ImageView) vg.findViewById(R.id.ticket_image);
			ticketValue = (TextView) vg.findViewById(R.id.ticket_value);
			ticketNum = (TextView) vg.findViewById(R.id.ticket_num);
			ticketName = (TextView) vg.findViewById(R.id.ticket_name);
			ticketDesc = (TextView) vg.findViewById(R.id.ticket_desc);
			ticketPeriod = (TextView) vg.findViewById(R.id.ticket_period_validity);
			ticketContainer = (LinearLayout) vg.findViewById(R.id.ticket_container);
			ticketAll = (TextView) vg.findViewById(R.id.ticket_all);
		}
	}

	/**
	 * The confirm button requires a non-zero rating and non-empty text before it hides the
	 * keyboard, dismisses the dialog and sends the comment; the rating goes as a string, e.g. 4.0f
	 * becomes "4.0", and the reply comes back through onResult.
	 */
	private void showCommentDialog(final Coupon coupon) {
		final Dialog dialog = new Dialog(getActivity(), R.style.createCommentDialog);
		View vg = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ticket_comment, null);

		final RatingBar ratingBar = (RatingBar) vg.findViewById(R.id.comment_starts);
		final EditText commentInput = (EditText) vg.findViewById(R.id.comment_content);

		TextView btn = (TextView) vg.findViewById(R.id.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btn = (TextView) vg.findViewById(R.id.btn_sure);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ratingBar.getRating() == 0.0f) {
					showToast("请为代金券打分");
				} else if (TextUtils.isEmpty(commentInput.getText().toString())) {
					showToast("说点什么吧");
				} else {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					dialog.dismiss();
					ticketManager.createComment(coupon.getCoupon_id(), ratingBar.getRating() + "", commentInput.getText().toString(), new WeakReference<HttpDataManager.HttpCallback>(
							AccountTicketsRecordFragment.this));
				}
			}
		});

		dialog.setContentView(vg);
		dialog.show();
	}

	/**
	 * Double.parseDouble followed by "#0.00" gives at least one integer digit and exactly two
	 * decimals: "0.5" becomes "0.50" and "12" becomes "12.00"; a non-numeric string throws
	 * NumberFormatException.
	 */
	private String formatPrice(String price) {
		return new DecimalFormat("#0.00").format(Double.parseDouble(price));
	}
}
