/*
 * Shows a list of applicants passed in through the intent and lets the user open an applicant's
 * detail screen or submit a rating for a finished one. onCreate copies the serialized array into
 * the shared applicants list, which ApplicantAdapter reads for every row. A row's evaluate button
 * either opens the comment dialog or opens the detail screen. Opening the dialog records the
 * applicant id in pendingApplicantId, and onResult later uses that id to mark the matching
 * applicant as commented, redraw the list and set a shared preference flag. Request errors are
 * shown as toasts.
 */
package com.wn.wnbase.activities.paihuo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.Applicant;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merchant.help2.HelpApi2;
import merchant.applicant.ImageViewDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;

public class ViewAllApplicantActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    /**
     * Backing list for ApplicantAdapter, filled once in onCreate; afterwards onResult only changes
     * has_comment on an element, so row positions keep the intent array's order.
     */
    private List<Applicant> applicants = new ArrayList<>();
    private ApplicantAdapter adapter;

    /**
     * Shared by every row: the default avatar shows while loading and on failure, and loaded
     * images are cached in memory and on disk.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .displayer(new ImageViewDisplayer()).showImageOnLoading(R.drawable.user_avatar)
            .showImageOnFail(R.drawable.user_avatar).cacheInMemory(true).cacheOnDisk(true).build();

    private HelpApi2 api;
    /**
     * Id of the applicant whose comment dialog was opened last; onResult matches the successful
     * comment against this id, so it is set before the dialog can send anything.
     */
    private String pendingApplicantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_applicant);
        setupActionBar();
        setTitle("报名列表");
        // HelpApi2 is built with BaseActivity's lifecycle tracker; replies arrive through the
        // HttpCallback methods of this activity.
        api = new HelpApi2(getLifecycleTracker());
        // A missing extra yields null and leaves the list empty, which gives an empty ListView
        // rather than an error.
        Applicant[] appList = (Applicant[]) getIntent().getSerializableExtra("applicants");
        if (appList != null && appList.length > 0) {
            Collections.addAll(applicants, appList);
        }
        ListView listView = (ListView) findViewById(R.id.applicantList);
        adapter = new ApplicantAdapter();
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ViewAllApplicantActivity.this, ApplicantDetailActivity.class);
                intent.putExtra("invoke_source", 1);
                // The click position indexes applicants directly, the same list the adapter's
                // getItem reads.
                intent.putExtra("applicant_id", applicants.get(position).getApplicant_id());
                // This forwards this screen's can_assign flag unchanged (false when not set).
                intent.putExtra("can_assign", ViewAllApplicantActivity.this.getIntent().getBooleanExtra("can_assign", false));
                startActivity(intent);
            }
        });
    }

    /**
     * Adapter over the activity's applicants list; the item id is the position, and rows are
     * recycled with a view holder kept in each view's tag.
     */
    private class ApplicantAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getApplicant(position);
        }

        public Applicant getApplicant(int position) {
            return applicants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return applicants.size();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ApplicantViewHolder viewHolder;
            // A row is inflated only when no recycled view is given; a recycled view already
            // carries its holder in the tag, so both branches end with a holder to bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(ViewAllApplicantActivity.this).inflate(R.layout.item_participant, null);
                viewHolder = new ApplicantViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ApplicantViewHolder) convertView.getTag();
            }
            // Binding runs for recycled rows too, and bind sets visibility in every branch, so a
            // reused row does not keep a previous applicant's state.
            viewHolder.bind(getApplicant(position));
            return convertView;
        }

        private class ApplicantViewHolder {

            private final ImageView avatarView;
            private final TextView nameView;
            private final TextView distanceView;
            private final TextView priceView;
            private final TextView commentView;
            private final RelativeLayout operateLayout;
            private final TextView statusView;
            private final TextView evaluateView;

            public ApplicantViewHolder(View convertView) {
                avatarView = (ImageView) convertView.findViewById(R.id.participant_avatar);
                nameView = (TextView) convertView.findViewById(R.id.participant_name);
                distanceView = (TextView) convertView.findViewById(R.id.participant_distance);
                priceView = (TextView) convertView.findViewById(R.id.participant_quote);
                commentView = (TextView) convertView.findViewById(R.id.participant_message);
                operateLayout = (RelativeLayout) convertView.findViewById(R.id.layout_operate);
                statusView = (TextView) convertView.findViewById(R.id.status);
                evaluateView = (TextView) convertView.findViewById(R.id.evaluate);
            }

            public void bind(final Applicant applicant) {
                if (TextUtils.isEmpty(applicant.getApplicant_user_avatar())) {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.user_avatar, avatarView, imageOptions);
                } else {
                    ImageLoader.getInstance().displayImage(applicant.getApplicant_user_avatar(), avatarView, imageOptions);
                }
                nameView.setText(applicant.getApplicant_user_name());
                distanceView.setText(applicant.getHelp_distance());
                // The offer price goes through BigDecimal and is shown with two decimals, e.g.
                // 12.5 becomes 12.50 and 0.3 becomes 0.30.
                String priceCal = new DecimalFormat("#0.00").format(new BigDecimal(applicant.getOffer_price()).doubleValue());
                // The HTML font tag colors only the amount, not the label before it.
                priceView.setText(Html.fromHtml("报价:<font color=\"#ff5300\">￥" + priceCal + "</font>"));
                commentView.setText(applicant.getApplicant_comment());

                // Status "1" hides the whole status and evaluate area; any other status shows it.
                // The status must be non-null here because equals is called on it.
                if (!applicant.getApplicant_status().equals("1")) {
                    operateLayout.setVisibility(View.VISIBLE);
                    statusView.setText(getStatusText(applicant.getApplicant_status()));

                    // Icon choice: "4" gets one icon, "6" and "7" share another, and every other
                    // shown status, such as "2", "3" or "5", gets the third.
                    Drawable drawable;
                    if (applicant.getApplicant_status().equals("4")) {//工作中
                        drawable = getResources().getDrawable(R.drawable.zhuangtai_lv1);
                    } else if (applicant.getApplicant_status().equals("6") ||
                            applicant.getApplicant_status().equals("7")) {//拒绝
                        drawable = getResources().getDrawable(R.drawable.zhuangtai_jujue);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.zhuangtai_lv);
                    }
                    // setCompoundDrawables needs explicit bounds; the minimum width and height
                    // draw the icon at its intrinsic size left of the text.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    statusView.setCompoundDrawables(drawable, null, null, null);
                    // Only status "5" offers the evaluate action; has_comment 0 labels it for
                    // writing a comment, any other value for viewing it.
                    if (applicant.getApplicant_status().equals("5")) {
                        evaluateView.setVisibility(View.VISIBLE);
                        evaluateView.setText(applicant.getHas_comment() == 0 ? "去评价" : "看评价");
                        evaluateView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // has_comment is read again at click time, so once onResult sets
                                // it to 1 the same button opens the detail screen instead of the
                                // dialog.
                                if (applicant.getHas_comment() == 0) {
                                    pendingApplicantId = applicant.getApplicant_id();
                                    showCommentDialog(applicant.getApplicant_user_name(), applicant.getApplicant_id());
                                } else {
                                    Intent intent = new Intent(ViewAllApplicantActivity.this, ApplicantDetailActivity.class);
                                    intent.putExtra("invoke_source", 1);
                                    intent.putExtra("applicant_id", applicant.getApplicant_id());
                                    intent.putExtra("can_assign", ViewAllApplicantActivity.this.getIntent().getBooleanExtra("can_assign", false));
                                    startActivity(intent);
                                }

                            }
                        });
                    } else {
                        evaluateView.setVisibility(View.GONE);
                    }
                } else {
                    operateLayout.setVisibility(View.GONE);
                }
            }

            /**
             * Maps codes "2" to "7" to display labels; any other value, including "1" or null,
             * falls back to the last label, and the constant-first equals means null does not
             * throw.
             */
            private String getStatusText(String status) {
                if ("2".equals(status)) {
                    return "支付中";
                } else if ("3".equals(status)) {
                    return "已指派";
                } else if ("4".equals(status)) {
                    return "工作中";
                } else if ("5".equals(status)) {
                    return "已完成";
                } else if ("6".equals(status)) {
                    return "已拒绝";
                } else if ("7".equals(status)) {
                    return "无应答";
                } else {
                    return "未指派";
                }
            }
        }
    }

    /**
     * Builds a titleless rating dialog for the named applicant; orderId is the applicant id from
     * the row and is sent as the comment's target.
     */
    private void showCommentDialog(String name, final String orderId) {
        final Dialog dialog = new Dialog(ViewAllApplicantActivity.this, R.style.createCommentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(ViewAllApplicantActivity.this);
        View view = inflater.inflate(R.layout.dialog_qianghuo_comment, null);
        ((TextView) view.findViewById(R.id.title)).setText(getResources().getString(R.string.qh_evaluate, name));
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.stars);
        final EditText evaluateET = (EditText) view.findViewById(R.id.evaluate);
        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((Button) view.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float score = ratingBar.getRating();
                String evaluation = evaluateET.getText().toString();
                // A zero rating is rejected first, then empty text; only when both are present is
                // the request sent and the dialog closed, so a rejected attempt keeps what the
                // user entered.
                if (score == 0) {
                    showToast("请为派活人打分");
                } else {
                    if (TextUtils.isEmpty(evaluation)) {
                        showToast("请为派活人做出评价");
                        return;
                    }
                    // The score is sent as its float string, e.g. 4 stars becomes "4.0"; the
                    // activity is passed only through a WeakReference.
                    api.assignComment(orderId, evaluation, score + "", new WeakReference<HttpDataManager.HttpCallback>(ViewAllApplicantActivity.this));
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(view);
        // After setContentView the dialog width is set to 80% of the display width, e.g. a
        // 1080-pixel-wide display gives 864.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (size.x * 0.8); // 宽度为屏幕80%
        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    @Override
    public void onStart(String failAction) {

    }

    /**
     * Handles only the comment action. On success it finds the first applicant whose id equals
     * pendingApplicantId, marks it commented, redraws the list and stores isNeedRefresh as true in
     * default shared preferences; if no id matches, nothing changes.
     */
    @Override
    public void onResult(String action, Boolean success, String err, Object obj) {
        if (action.equals("help_assigncomment")) {
            if (success == true) {
                for (Applicant applicant : applicants) {
                    if (applicant.getApplicant_id().equals(pendingApplicantId)) {
                        applicant.setHas_comment(1);
                        adapter.notifyDataSetChanged();
                        PreferenceManager.getDefaultSharedPreferences(ViewAllApplicantActivity.this).edit().putBoolean("isNeedRefresh", true).apply();
                        break;
                    }
                }
            } else {
                showToast(TextUtils.isEmpty(err) ? "评价失败" : err);
            }
        }
    }

    @Override
    public void onFailure(String action, int code) {
        // Any failed request, whatever its action, shows the server error text together with the
        // action name and code.
        showToast(getString(R.string.server_error) + ", " + action + "  code:" + code);
    }
}
