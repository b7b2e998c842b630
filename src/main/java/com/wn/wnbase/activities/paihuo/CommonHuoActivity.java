/*
 * Shows a paged, pull-to-refresh list of the current account's help orders, and opens one in
 * CommonHuoDetailActivity when tapped. The "invoke_source" extra (1 or 2) picks which API loads
 * the list and how each row's status is drawn. Pages arrive through the HttpCallback methods, are
 * appended to HuoState.helps, and HuoAdapter renders that shared list. A Timer fires once a second
 * and posts countdownTask to the main thread, which rewrites the countdown text of the visible
 * rows from the order each row holder last bound.
 */
package com.wn.wnbase.activities.paihuo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.HelpOrder;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.wn.merchant.R;
import merchant.common.StateView;
import merchant.result.MyGrabListResult;
import merchant.result.MyHelpResponse;
import merchant.help2.HelpApi;
import merchant.help2.HelpApi2;
import merchant.session.AppState;

/**
 * Acts as the HTTP callback for both list APIs and as the pull listener; both paths feed the same
 * helps list.
 */
public class CommonHuoActivity extends BaseActivity implements HttpDataManager.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private PullToRefreshListView refreshList;
    private StateView stateView;
    private HuoAdapter adapter;
    /**
     * Only one of the two managers is created in onCreate, chosen by tag; the other stays null.
     */
    private HelpApi2 paiHuoManager;
    private HelpApi qiangHuoManager;
    /**
     * Fires on its own background thread, so it never touches views and only posts work to
     * handler.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Created on the main thread along with the activity, so posted runnables run where views may
     * be changed.
     */
    private Handler handler = new Handler();
    @Override
    protected PersistenceState createPersistence() {
        return new HuoState();
    }

    private HuoState getHuoState() {
        return (HuoState)getPersistence();
    }

    /**
     * Refreshes countdowns in place without calling notifyDataSetChanged, so scroll position and
     * row views are kept; only rows currently attached to the ListView are touched.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            ListView dataList = refreshList.getRefreshableView();
            int count = dataList.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = dataList.getChildAt(i);
                // Child views that carry no holder tag or no bound order are skipped rather than
                // cast or dereferenced.
                if (v == null) {
                    continue;
                }
                HuoAdapter.HuoItemHolder holder = (HuoAdapter.HuoItemHolder)v.getTag();
                if (holder == null) {
                    continue;
                }
                if (holder.help == null) {
                    continue;
                }

                // Rewrites the text even for rows whose countdown view is hidden because their
                // status is not "1"; formatCountdown returns the fixed deadline-passed message
                // once the deadline is behind the current time.
                String countStr = formatCountdown(holder.help.getHelp_deadline());
                if (countStr.equals("报名时间已截止")){
                    holder.countdownView.setText(countStr);
                }else {
                    holder.countdownView.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + countStr + "</font>"));
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_pahuo);
        setupActionBar();

        // Defaults to 1 when the extra is absent; any other value creates no manager, so loadHelps
        // sends nothing.
        getHuoState().tag = getIntent().getIntExtra("invoke_source", 1);

        switch (getHuoState().tag){
            case 1:
                setTitle("");
                paiHuoManager = new HelpApi2(getLifecycleTracker());
                break;
            case 2:
                setTitle("");
                qiangHuoManager = new HelpApi(getLifecycleTracker());
                break;
            default:
                break;
        }
        stateView = new StateView(this, ((RelativeLayout)findViewById(R.id.container)));
        stateView.setState(StateView.ViewState.STATE_NULL);

        refreshList = (PullToRefreshListView)findViewById(R.id.pahuoList);
        // BOTH lets a pull down start again from the first page and a pull up fetch the next page.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        refreshList.setOnRefreshListener(this);

        adapter = new HuoAdapter();
        refreshList.setAdapter(adapter);

        refreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(CommonHuoActivity.this,CommonHuoDetailActivity.class);
                // Forwards the same tag so the detail screen calls the matching API.
                intent.putExtra("invoke_source",getHuoState().tag);
                // list positions are shifted by one for the refresh header
                intent.putExtra("help_id",getHuoState().helps.get(position-1).getHelp_id());
                // Request code 1000 is checked in onActivityResult to reload the list after the
                // detail screen returns.
                startActivityForResult(intent,1000);
            }
        });

        loadHelps();
    }
    /**
     * Uses the number of orders already held as the paging offset: after a clear it is 0, and
     * after 20 rows a pull up asks from offset 20. The entity id stays 0 in the user app and is
     * read from AppState otherwise.
     */
    private void loadHelps(){
        int entityId = 0;
        if (!WNBaseApplication.getInstance().isUserApp()){
            entityId = AppState.getInstance().getEntity().getEntity_id();
        }
        switch (getHuoState().tag){
            case 1:
                paiHuoManager.searchMyHelp(getHuoState().helps.size(),entityId,new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            case 2:
                qiangHuoManager.searchMyGrab(getHuoState().helps.size(),entityId,new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from offset zero whatever resultCode is, because the list is cleared before
        // loadHelps runs.
        if (requestCode == 1000){
            getHuoState().helps.clear();
            adapter.notifyDataSetChanged();
            loadHelps();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing before loading makes loadHelps send offset 0, and the adapter is notified at
        // once so the list does not keep showing indexes that no longer exist.
        getHuoState().helps.clear();
        adapter.notifyDataSetChanged();
        loadHelps();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        loadHelps();
    }

    @Override
    public void onStart(String api) {
        if (stateView != null){
            stateView.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    /**
     * Responses are told apart by api name, compared case-insensitively. onRefreshComplete ends
     * the pull indicator whether or not the call succeeded.
     */
    @Override
    public void onResult(String api, Boolean suc, String errorMsg, Object data) {
        if (stateView != null){
            stateView.setState(StateView.ViewState.STATE_NULL);
        }
        if (api.equalsIgnoreCase("help_searchmyhelp")){
            refreshList.onRefreshComplete();
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"":errorMsg);
            }else {
                MyHelpResponse response = (MyHelpResponse) data;
                // An empty or missing page appends nothing, so a pull up past the last page leaves
                // the list as it was.
                if (response.helps != null && response.helps.length > 0){
                    Collections.addAll(getHuoState().helps, response.helps);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (api.equalsIgnoreCase("help_searchmygrab")){
            refreshList.onRefreshComplete();
            if (!suc){
                showToast(TextUtils.isEmpty(errorMsg)?"":errorMsg);
            }else {
                MyGrabListResult response = (MyGrabListResult) data;
                if (response.my_helps != null && response.my_helps.length > 0){
                    Collections.addAll(getHuoState().helps, response.my_helps);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    public void onFailure(String api, int status) {
        if (stateView != null){
            stateView.setState(StateView.ViewState.STATE_NULL);
        }
        if (api.equalsIgnoreCase("help_searchmyhelp") || api.equalsIgnoreCase("help_searchmygrab")){
            refreshList.onRefreshComplete();
        }
    }

    /**
     * Reads directly from HuoState.helps, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class HuoAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getHelp(position);
        }

        @Override
        public int getCount() {
            return getHuoState().helps.size();
        }
        public HelpOrder getHelp(int pos) {
            return getHuoState().helps.get(pos);
        }
        @Override
        public long getItemId(int position) {
            // The position is used as the id; item ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HuoItemHolder holder = null;
            if (convertView == null){
                convertView = LayoutInflater.from(CommonHuoActivity.this).inflate(R.layout.item_common_huo, null);
                holder = new HuoItemHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (HuoItemHolder)convertView.getTag();
            }
            holder.bind(getHelp(position));
            return convertView;
        }

        private class HuoItemHolder {
            private final TextView contentView;
            private final TextView countdownView;
            private final ImageView statusIcon;
            private final TextView dateView;
            private final TextView rewardView;
            private final TextView statusView;
            private final TextView assignView;

            /**
             * The last bound order, read by countdownTask to recompute this row's countdown.
             */
            private HelpOrder help;
            public HuoItemHolder(View itemView) {
                contentView = (TextView)itemView.findViewById(R.id.content);
                countdownView = (TextView)itemView.findViewById(R.id.countdown);
                statusIcon = (ImageView)itemView.findViewById(R.id.current_status);
                dateView = (TextView)itemView.findViewById(R.id.date);
                rewardView = (TextView)itemView.findViewById(R.id.reward);
                statusView = (TextView)itemView.findViewById(R.id.status);
                assignView = (TextView)itemView.findViewById(R.id.assign_people);
            }

            /**
             * Status "1" shows the live countdown; every other status shows the publish time
             * instead, converted from seconds to milliseconds.
             */
            public void bind(HelpOrder h) {
                help = h;
                contentView.setText(h.getHelp_content());
                if ("1".equals(h.getHelp_status())){
                    countdownView.setVisibility(View.VISIBLE);
                    dateView.setVisibility(View.GONE);
                    String countStr = formatCountdown(h.getHelp_deadline());
                    if (countStr.equals("报名时间已截止")){
                        countdownView.setText(countStr);
                    }else {
                        countdownView.setText(Html.fromHtml("距报名结束:<font color=\"#ff5300\">" + countStr + "</font>"));
                    }
                }else{
                    countdownView.setVisibility(View.GONE);
                    dateView.setVisibility(View.VISIBLE);
                    SimpleDateFormat sf = new SimpleDateFormat("");
                    dateView.setText(sf.format(new Date(h.getHelp_publish_time()*1000L)));
                }
                // The status icon depends on both status and tag for statuses "1" and "2"; for "3"
                // and "4" it is the same in both lists. Any other status leaves the icon the
                // recycled row already had.
                if ("1".equals(h.getHelp_status())){
                    if (getHuoState().tag == 1){
                        statusIcon.setImageResource(R.drawable.paihuo_daizhipai);
                    }else if (getHuoState().tag == 2){
                        statusIcon.setImageResource(R.drawable.qianghuo_daizhipai);
                    }
                }else if ("2".equals(h.getHelp_status())){
                    if (getHuoState().tag == 1){
                        statusIcon.setImageResource(R.drawable.paihuo_yizhipai);
                    }else if (getHuoState().tag == 2){
                        statusIcon.setImageResource(R.drawable.qianghuo_paigeiwodehuo);
                    }
                }else if ("3".equals(h.getHelp_status())){
                    statusIcon.setImageResource(R.drawable.yiwancheng);
                }else if ("4".equals(h.getHelp_status())){
                    statusIcon.setImageResource(R.drawable.yiguoqi);
                }

                // Reward mode "1" shows the price with two decimals, e.g. "12.5" becomes "12.50";
                // any other mode shows the quote text.
                if (h.getHelp_reward_mode().equals("1")){
                    String money = new DecimalFormat("#0.00").format(new BigDecimal(h.getHelp_price()).doubleValue());
                    rewardView.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">￥"+money+"</font>"));
                }else{
                    rewardView.setText(Html.fromHtml("悬赏:<font color=\"#ff5300\">询价</font>"));
                }
                // Tag 1 shows the signup count for status "1", the expired text for "4", and the
                // assignee name otherwise; tag 2 always shows the assigner name.
                if (getHuoState().tag == 1){
                    if ("1".equals(h.getHelp_status())){
                        statusView.setVisibility(View.VISIBLE);
                        assignView.setVisibility(View.GONE);
                        statusView.setText(Html.fromHtml("状态:<font color=\"#6ea1dd\">"+h.getHelp_signup_count()+""));
                    }else if ("4".equals(h.getHelp_status())){
                        statusView.setVisibility(View.VISIBLE);
                        assignView.setVisibility(View.GONE);
                        statusView.setText(Html.fromHtml("状态:<font color=\"#6ea1dd\">已过期</font>"));
                    }else {
                        statusView.setVisibility(View.GONE);
                        assignView.setVisibility(View.VISIBLE);
                        assignView.setText(Html.fromHtml("指派人:<font color=\"#6ea1dd\">"+h.getAssign_user_name()+"</font>"));
                    }
                }else if (getHuoState().tag == 2){
                    statusView.setVisibility(View.GONE);
                    assignView.setVisibility(View.VISIBLE);
                    assignView.setText(Html.fromHtml("派活人:<font color=\"#6ea1dd\">"+h.getAssign_user_name()+"</font>"));
                }
            }
        }
    }

    /**
     * Takes the deadline in epoch seconds and returns zero-padded "HH:MM:SS" of the time left.
     * Hours do not roll into days, so 30 hours left gives "30:00:00". Example: 3725 s left is
     * 3,725,000 ms, giving hour 1, minute 62 % 60 = 2, second 3725 % 60 = 5, so "01:02:05".
     */
    private String formatCountdown(long deadSeconds) {
        long deadMillis = deadSeconds * 1000;
        Date now = new Date();
        long nowMillis = now.getTime();
        long diff = deadMillis - nowMillis;
        // A deadline exactly at the current millisecond is not negative and yields "00:00:00".
        if (diff < 0) {
            return "报名时间已截止";
        }
        long hour = diff / (60 * 60 * 1000);
        long minute = (diff / (60 * 1000)) % 60;
        long second = (diff / 1000) % 60;
        String result = "";
        result += hour < 10 ? "0" + hour: hour;
        result += ":";
        result += minute < 10 ? "0" + minute: minute;
        result += ":";
        result += second < 10 ? "0" + second: second;
        return result;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Starts after one second and repeats every second; the TimerTask only posts countdownTask
        // so the view updates run on the main thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(countdownTask);
            }
        }, 1000, 1000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot be rescheduled, so it is stopped only when the activity is
        // destroyed.
        refreshTimer.cancel();

    }

    /**
     * Created by createPersistence and read through getPersistence; it holds the loaded orders and
     * the invoke source shared by the adapter, the countdown task and the loaders.
     */
    private static class HuoState extends PersistenceState {
        private List<HelpOrder> helps = new ArrayList<>();
        private int tag;
    }

}
