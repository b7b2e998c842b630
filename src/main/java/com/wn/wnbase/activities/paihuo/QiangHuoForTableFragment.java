/*
 * Shows a pull-to-refresh list of nearby help orders and pages them in from HelpApi.searchNearHelp
 * by offset, radius and location. The order list, the chosen radius and the location live in a
 * FragmentState object; the adapter, paging, dialog and callbacks all read that object. Clearing
 * it and then calling searchHelps restarts paging from the first page. Results arrive through
 * onResult and are appended to the list. While the fragment is resumed, a one-second Timer posts a
 * main-thread task that rewrites the countdown and status of the visible rows.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;
import com.wn.wnbase.managers.paihuo.entry.HelpOrder;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.wn.merchant.R;
import merchant.help2.HelpApi;
import merchant.model.NearHelpResult;

/**
 * Gets its own search results through the HttpCallback methods and its pull gestures through
 * OnRefreshListener2, so both paging directions end in searchHelps and then onResult or onFailure.
 */
public class QiangHuoForTableFragment extends BaseFragment  implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2<ListView>{
    /**
     * Created in onCreate with the lifecycle helper; every list request goes through it.
     */
    HelpApi helpApi;

    TextView labelView;
    TextView distanceView;
    PullToRefreshListView refreshList;
    HuoAdapter huoAdapter;

    /**
     * Casts the object that createPersistentState supplies, so the cast always matches the type
     * created below.
     */
    private FragmentState getState() {
        return (FragmentState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        // Supplies the state holder that getState reads, so the order list and search settings are
        // kept in this object rather than in fragment fields.
        return new FragmentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        helpApi = new HelpApi(getLifecycleHelper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_huo_list, container, false);
        labelView = (TextView)rootView.findViewById(R.id.setLabels);
        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LabelManagerActivity.class);
                // Every activity started from here gets invoke_source 2.
                intent.putExtra("invoke_source", 2);
                startActivityForResult(intent, 1001);
            }
        });
        distanceView = (TextView)rootView.findViewById(R.id.setDistance);
        // Shows the radius kept in state, which defaults to 2km, so a recreated view shows the
        // last choice.
        distanceView.setText(getState().distance);
        distanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dis[] = getResources().getStringArray(R.array.distance_list);
                // The chosen entry string is stored as-is and later sent as the search distance.
                showRangeDialog("选择抢活半径", dis);
            }
        });

        refreshList = (PullToRefreshListView)rootView.findViewById(R.id.huoList);
        // BOTH enables both gestures: pull-down reloads from offset zero and pull-up loads the
        // next page.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        refreshList.setOnRefreshListener(this);
        huoAdapter = new HuoAdapter();
        refreshList.setAdapter(huoAdapter);
        refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CommonHuoDetailActivity.class);
                intent.putExtra("invoke_source", 2);
                // The click position is one higher than the matching index in helps, so one is
                // subtracted before the lookup.
                intent.putExtra("help_id", getState().helps.get(position - 1).getHelp_id());
                startActivityForResult(intent, 1002);
            }
        });

        // Runs each time the view is created and appends to whatever helps already holds.
        searchHelps();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_qianghuo_table, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_qianghuo_list) {
            Intent intent = new Intent(getActivity(), CommonHuoActivity.class);
            intent.putExtra("invoke_source", 2);
            // Latitude and longitude are passed as strings by concatenating them with an empty
            // string.
            intent.putExtra("lat", ""+ getState().lat);
            intent.putExtra("lng", ""+ getState().lng);
            intent.putExtra("city", LocationHelper.getInstance().getAddress());
            intent.putExtra("address", getState().address);
            startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 1000 only counts if it carries an address; the new coordinates and
        // address replace the state, then the list reloads from the start.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            if (data != null && data.hasExtra("address")) {
                getState().lat = NumberUtil.toDouble(data.getStringExtra("lat"));
                getState().lng = NumberUtil.toDouble(data.getStringExtra("lng"));
                getState().address = data.getStringExtra("address");
                getState().helps.clear();
                searchHelps();
            }
        }

        // Returning OK from the label screen reloads the list, as the label choice may change the
        // results.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            getState().helps.clear();
            searchHelps();
        }

        // Returning from the detail screen reloads the list whatever the result code.
        if (requestCode == 1002) {
            getState().helps.clear();
            searchHelps();
        }
    }

    /**
     * 拉取附近的抢活
     */
    private void searchHelps() {
        // The current list size is the paging offset: with 20 orders loaded the next request
        // starts at 20, and after a clear it starts at 0. The callback is held weakly.
        helpApi.searchNearHelp(getState().helps.size(), getState().lng, getState().lat, getState().distance, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Its initial location is read from LocationHelper once, when the state object is built, and
     * onActivityResult can replace it later.
     */
    private static class FragmentState extends PersistentState {
        List<HelpOrder> helps = new ArrayList<HelpOrder>();
        /**
         * Default radius; a dialog choice overwrites it with an entry from the distance_list
         * array.
         */
        String distance = "2km";
        double lat = LocationHelper.getInstance().getLatitude();
        double lng = LocationHelper.getInstance().getLongitude();
        String address = LocationHelper.getInstance().getLocationName();
    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object result) {
        // Only the near-help search tag is handled; other tags are ignored.
        if (tag.equals("help_searchnearhelp")) {
            // Stops the refresh indicator before the result is checked, so both the failure and
            // success paths end the pull gesture.
            refreshList.onRefreshComplete();
            if (!success) {
                // Uses the server message when there is one, otherwise a fixed failure text.
                showToast(TextUtils.isEmpty(message) ? "获取列表失败" : message);
            } else {
                NearHelpResult nearHelpResult = (NearHelpResult)result;
                // A null or empty page leaves the list and adapter alone; a non-empty page is
                // appended after the existing orders.
                if (nearHelpResult.helps != null && nearHelpResult.helps.length > 0) {
                    Collections.addAll(getState().helps, nearHelpResult.helps);
                    huoAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onFailure(String tag, int code) {
        // A transport failure only ends the refresh indicator; the list keeps its current content
        // and no message is shown.
        refreshList.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        // Clearing before the search makes the request offset zero and empties the visible list
        // until the first page arrives.
        getState().helps.clear();
        huoAdapter.notifyDataSetChanged();
        searchHelps();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        // Keeps the loaded orders and asks for the page after them.
        searchHelps();
    }

    /**
     * Builds a list dialog from the given strings with a custom title view, and shows it near the
     * top of the window.
     */
    private void showRangeDialog(String title, final String[] dis) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.rangedialog, dis);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setInverseBackgroundForced(true);
        TextView textView = new TextView(getActivity());
        textView.setHeight(getResources().getDimensionPixelOffset(R.dimen.size_44));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_20));
        textView.setTextColor(getResources().getColor(R.color.app_background_color));
        textView.setPadding(getResources().getDimensionPixelOffset(R.dimen.size_14), 0, getResources().getDimensionPixelOffset(R.dimen.size_15), 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(title);
        builder.setCustomTitle(textView);


        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // item is the index of the tapped row in dis; the new radius is saved, the list is
                // emptied and the search restarts from offset zero.
                getState().distance = dis[item];
                distanceView.setText(getState().distance);
                getState().helps.clear();
                huoAdapter.notifyDataSetChanged();
                searchHelps();
            }
        });

        AlertDialog alert = builder.create();
        // The window is adjusted after create and before show, placing the dialog at the top with
        // a downward offset of size_72.
        Window dialogWindow = alert.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y =  getResources().getDimensionPixelOffset(R.dimen.size_72);
        dialogWindow.setGravity(Gravity.TOP);
        dialogWindow.setAttributes(lp);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Reads its rows straight from the state's helps list, so any change to that list needs
     * notifyDataSetChanged.
     */
    private class HuoAdapter extends BaseAdapter {

        /**
         * Called with list positions for the order list; the click handler applies its own offset
         * of one.
         */
        HelpOrder getHelpAt(int position) {
            return getState().helps.get(position);
        }

        @Override
        public int getCount() {
            return getState().helps.size();
        }

        @Override
        public Object getItem(int position) {
            return getHelpAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, not an order id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are reused: a new row gets a ViewHolder in its tag, and a reused row gives its
            // holder back, which refreshTask also relies on.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_qiang_huo_list, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Binding overwrites every field, so leftovers from a reused row's old order are
            // replaced.
            viewHolder.bind(getHelpAt(position));
            return convertView;
        }

        /**
         * Caches the row's views and the bound order so the timer can redraw the row without the
         * adapter.
         */
        private class ViewHolder {
            private final ImageView statusIcon; //处理完毕标志,报名标志
            private final TextView contentView; //详情
            private final TextView categoryView; //标签

            private final TextView addressView; //地址
            private final TextView distanceView; //距离

            private final TextView rewardView; //悬赏金额

            private final TextView statusView; //状态
            private final TextView countdownView; //倒计时时间
            private final LinearLayout countdownLayout;

            /**
             * Set on each bind; refreshTask reads it to recompute the countdown of the order this
             * row currently shows.
             */
            private HelpOrder order;

            public ViewHolder(View rootView) {
                statusIcon = (ImageView)rootView.findViewById(R.id.tag);
                contentView = (TextView)rootView.findViewById(R.id.content);
                categoryView = (TextView)rootView.findViewById(R.id.label);

                addressView = (TextView)rootView.findViewById(R.id.address);
                distanceView = (TextView)rootView.findViewById(R.id.distance);

                rewardView= (TextView)rootView.findViewById(R.id.reward);

                statusView = (TextView)rootView.findViewById(R.id.status);
                countdownView = (TextView)rootView.findViewById(R.id.countdown);
                countdownLayout = (LinearLayout)rootView.findViewById(R.id.layout_countdown);
            }

            private void bind(HelpOrder order) {
                this.order = order;
                contentView.setText(order.getHelp_content());
                categoryView.setText(order.getHelp_category_name());
                addressView.setText("派活地址:" + order.getHelp_address());
                distanceView.setText(order.getHelp_distance());
                //悬赏金额
                if (order.getHelp_reward_mode().equals("1")) {
                    // Reward mode 1 shows a fixed price to two decimals, so a price of 12.5 shows
                    // as 12.50; any other mode shows the ask-for-price text.
                    DecimalFormat decimalFormat=new DecimalFormat("#0.00");
                    String myformat = decimalFormat.format(new BigDecimal(order.getHelp_price()).doubleValue());
                    rewardView.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">￥" + myformat + "</font>"));
                }
                else {
                    rewardView.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">询价</font>"));
                }
                //设置状态
                //已完成
                if (order.getHelp_status().equals("3")) {
                    // Status 3 is a finished order: it gets the finished icon and no countdown,
                    // and the timer skips such rows.
                    statusIcon.setImageResource(R.drawable.wancheng);
                    statusView.setText("状态:已完成");
                    countdownLayout.setVisibility(View.GONE);
                }
                else {
                    // The countdown text doubles as the expiry check: a deadline in the past
                    // returns the closed-signup marker, which the next line compares against.
                    String countdown = formatCountdown(order.getHelp_deadline());
                    //报名截止
                    if (countdown.equals("报名已截止")) {
                        statusIcon.setImageResource(R.drawable.baomingjiezhi);
                        statusView.setText("状态:报名已截止");
                        countdownLayout.setVisibility(View.GONE);
                    }
                    else {
                        statusIcon.setImageResource(R.drawable.baoming2);
                        statusView.setText(Html.fromHtml("状态:<font color=\"#6ea1dd\">" + order.getHelp_signup_count() + "</font>人报名"));
                        countdownView.setText(Html.fromHtml("距结束:<font color=\"#ff5300\">" + countdown + "</font>"));
                        countdownLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    //计算活动报名结束倒计时
    private String formatCountdown(long deadline) {
        // The deadline is in seconds and is compared with the current time in milliseconds; the
        // result is the closed-signup text or HH:MM:SS.
        String countdown;
        long nowTime = new Date().getTime();
        // The deadline is multiplied by 1000 to turn seconds into milliseconds. At exactly zero
        // left the branch below still runs and gives 00:00:00.
        long dealLeft = deadline*1000 - nowTime;
        if (dealLeft < 0) {
            countdown = "报名已截止";
        }
        else {
            // Hours are not wrapped at 24: 90,000,000 ms left gives 25 hours. Minutes and seconds
            // wrap at 60, so 3,725,000 ms gives 1 h, 62 % 60 = 2 min and 3,725 % 60 = 5 s.
            long leftHour = (dealLeft / (60 * 60 * 1000));
            long leftMin = (dealLeft / (60 * 1000) % 60);
            long leftSec = ((dealLeft / 1000) % 60);
            // Values under ten get a leading zero, so the 3,725,000 ms example becomes 01:02:05;
            // hours of 100 or more show all their digits.
            countdown = ((leftHour < 10L) ? "0"+(leftHour) : (leftHour)) +":" + (leftMin < 10l ? "0"+leftMin : leftMin) + ":" + (leftSec < 10l ? "0"+leftSec : leftSec);
        }
        return countdown;
    }


    //定时器,每秒刷新可见条目的倒计时
    private Timer timer = new Timer();
    /**
     * Replaced on every resume and cancelled on pause, so at most one tick task is scheduled at a
     * time.
     */
    private TimerTask tickTask;
    /**
     * Bound to the looper of the thread that constructs the fragment; refreshTask runs there,
     * where the list views are touched.
     */
    private Handler handler = new Handler();
    /**
     * Walks only the rows on screen and redraws their countdown and status the same way bind does,
     * skipping views without a holder or an order and finished orders.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ListView listView = refreshList.getRefreshableView();
            int count = listView.getChildCount();
            for(int i = 0; i < count; i ++) {
                View view = listView.getChildAt(i);
                if (view != null) {
                    HuoAdapter.ViewHolder holder = (HuoAdapter.ViewHolder)view.getTag();
                    if (holder != null && holder.order != null && !holder.order.getHelp_status().equals("3")) {
                        String countdown = formatCountdown(holder.order.getHelp_deadline());
                        //报名截止
                        if (countdown.equals("报名已截止")) {
                            holder.statusIcon.setImageResource(R.drawable.baomingjiezhi);
                            holder.statusView.setText("状态:报名已截止");
                            holder.countdownLayout.setVisibility(View.GONE);
                        }
                        else {
                            holder.statusIcon.setImageResource(R.drawable.baoming2);
                            holder.statusView.setText(Html.fromHtml("状态:<font color=\"#6ea1dd\">" + holder.order.getHelp_signup_count() + "</font>人报名"));
                            holder.countdownView.setText(Html.fromHtml("距结束:<font color=\"#ff5300\">" + countdown + "</font>"));
                            holder.countdownLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        tickTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(refreshTask);
            }
        };
        // First tick after one second, then every second; the timer thread only posts to the
        // handler and never touches views.
        timer.schedule(tickTask, 1000, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the task stops later ticks, and purge drops cancelled tasks from the timer's
        // queue.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        timer.purge();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled Timer accepts no new tasks, so it is only cancelled when the fragment is
        // destroyed.
        timer.cancel();
    }
}
