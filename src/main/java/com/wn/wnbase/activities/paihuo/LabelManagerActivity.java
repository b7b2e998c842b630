/*
 * Lets the user pick help labels as tags, with behaviour chosen by the invoke_source extra. For 1
 * the user picks exactly one system label and goes on to create a posting. For 2 the user edits a
 * set of followed labels and saves it to the server. onCreate builds the loader for the chosen
 * mode, sets the fixed texts in initViews, then loadData starts the requests whose answers arrive
 * in onResult. Lists live in LabelState, and every change to the chosen list is followed by
 * refreshMyLabels and refreshSystemLabels, which rebuild both tag areas from those lists.
 */
package com.wn.wnbase.activities.paihuo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.activities.SeekHelpActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.ApplicantTag;
import com.wn.wnbase.widgets.WordWrapView;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.response.FollowTagResult;
import merchant.help.CategoriesResponse;
import merchant.response.MyFollowTagResult;
import merchant.help2.HelpApi;
import merchant.help2.HelpApi2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own HttpCallback, so every request answer for every mode comes back through onResult
 * and onFailure.
 */
public class LabelManagerActivity extends BaseActivity implements HttpDataManager.HttpCallback {

    private WordWrapView myLabelsView;
    private WordWrapView systemLabelsView;
    private TextView noticeView;
    private LinearLayout systemLabelLayout;
    private TextView deletedLabelTitle;

    private StateView stateView;

    private HelpApi2 labelCategoryLoader;
    private HelpApi followLabelLoader;

    /**
     * helpCategories holds every system label from the server, myCategories the chosen ones, and
     * tempCategories the system labels not chosen, rebuilt on each refreshSystemLabels call.
     */
    private static class LabelState extends PersistenceState{
        private List<ApplicantTag> helpCategories = new ArrayList<>();
        private List<ApplicantTag> myCategories = new ArrayList<>();
        private List<ApplicantTag> tempCategories = new ArrayList<>();
        private int invoke_source;//1、发布帮帮时的页面跳转 2、我的标签
    }

    /**
     * Casts the object from getPersistence, which is the LabelState made in createPersistence.
     */
    private LabelState getLabelState() {
        return (LabelState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new LabelState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_manager);
        getLabelState().invoke_source = getIntent().getIntExtra("invoke_source", 1);
        setupActionBar();

        // Only modes 1 and 2 create a loader; with any other value both loaders stay null and
        // loadData sends no request.
        switch (getLabelState().invoke_source) {
            case 1:
                setTitle("派活");
                labelCategoryLoader = new HelpApi2(getLifecycleTracker());
                break;
            case 2:
                setTitle("关注标签");
                followLabelLoader = new HelpApi(getLifecycleTracker());
                break;
            default:
                break;
        }

        initViews();
        loadData();
    }

    private void loadData(){
        // Created here, so onResult and onFailure depend on loadData having run first.
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        // In mode 2 two requests run at once, and onResult handles them in whatever order they
        // return.
        switch (getLabelState().invoke_source) {
            case 1:
                stateView.setState(StateView.ViewState.STATE_LOADING);
                //加载系统标签
                labelCategoryLoader.fetchHelpCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            case 2:
                stateView.setState(StateView.ViewState.STATE_LOADING);
                //加载我已经关注的标签
                followLabelLoader.myFollowTags(new WeakReference<HttpDataManager.HttpCallback>(this));
                //加载系统标签
                followLabelLoader.fetchHelpCategories(new WeakReference<HttpDataManager.HttpCallback>(this));
                break;
            default:
                break;
        }
    }

    private void initViews(){
        TextView myLabelTipsView = (TextView) findViewById(R.id.label_my_tips);
        myLabelsView = (WordWrapView) findViewById(R.id.label_my);
        deletedLabelTitle = (TextView) findViewById(R.id.xitongbiaoqian);
        systemLabelLayout = (LinearLayout) findViewById(R.id.layout_system_label);
        systemLabelsView = (WordWrapView) findViewById(R.id.label_system);
        noticeView = (TextView) findViewById(R.id.notice);
        TextView label_bottom_tips = (TextView) findViewById(R.id.label_bottom_tips);

        // Mode 3 only sets texts and hides the bottom tip; no loader or label handling exists for
        // it elsewhere in this class.
        switch (getLabelState().invoke_source) {
            case 1:
                myLabelTipsView.setText("请选择下方系统标签");
                label_bottom_tips.setText(Html.fromHtml("如果没有帮助到您,您还可以选择我们推荐的靠谱第三方服务,<font color=\"#55ACEE\">点击查看>></font>"));
                label_bottom_tips.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LabelManagerActivity.this,SeekHelpActivity.class);
                        startActivity(intent);
                    }
                });
                noticeView.setText("请为你要派的活选择一个准确的标签,以便你的派活信息能够精准的推送出去！");
                break;
            case 2:
                myLabelTipsView.setText("点击可删除不感兴趣的标签(删除后您将不能接收该类任务)");
                // Outside test mode the bottom tip is hidden in mode 2, so its click handler is
                // only set in test mode.
                if (!WNBaseApplication.getInstance().isTestMode()) {
                    label_bottom_tips.setVisibility(View.GONE);
                } else {
                    label_bottom_tips.setText("想要轻松赚取奶粉钱么?点我简单开店>>");
                    Drawable drawable = getResources().getDrawable(R.drawable.qian);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    label_bottom_tips.setCompoundDrawables(drawable, null, null, null);
                    label_bottom_tips.setCompoundDrawablePadding(10);
                    label_bottom_tips.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse("http://www.store.example/appstore/merchant.html");
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                }
                noticeView.setText("请根据您的技能、兴趣筛选服务标签，以便更加准确的接收任务信息！(可以多选)");
                deletedLabelTitle.setText("已删除的标签(点击可恢复)");
                break;
            case 3:
                myLabelTipsView.setText("请选择你要分享的系统标签");
                noticeView.setText("请为您的分享选择一个准确的标签，以便您的分享信息能够精准地推送出去！");
                label_bottom_tips.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the chosen-label area from myCategories; a non-null toDelete is first removed, so
     * clicking a chosen label deletes it.
     */
    private void refreshMyLabels(final ApplicantTag toDelete){
        myLabelsView.removeAllViews();//清空所有标签

        // List.remove drops only the first equal entry, which is why the loop below also skips any
        // entry equal to toDelete, so duplicates are not drawn either.
        if (toDelete != null) {
            //删除指定标签
            getLabelState().myCategories.remove(toDelete);
        }

        for (final ApplicantTag category : getLabelState().myCategories) {

            if (toDelete != null && toDelete.equals(category)) {
                continue;
            }

            final TextView label = new TextView(LabelManagerActivity.this);
            // The tag carries the label object so the click handler can pass it back as the one to
            // delete.
            label.setTag(category);
            label.setText(category.getName());
            label.setBackgroundResource(R.drawable.label_my_bg);
            label.setClickable(true);
            label.setTextSize(14);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicantTag applicantTagWrapper = (ApplicantTag) label.getTag();
                    // The system area is rebuilt too, so the deleted label shows up again among
                    // the system labels.
                    refreshMyLabels(applicantTagWrapper);
                    refreshSystemLabels();
                }
            });
            myLabelsView.addView(label);
        }
    }

    /**
     * Filters helpCategories against myCategories with equals, a nested scan of size
     * helpCategories times myCategories; with 5 system labels and 2 of them chosen, tempCategories
     * ends with 3.
     */
    private void refreshSystemLabels(){
        //排除已经被选择的标签
        Iterator<ApplicantTag> iterator = getLabelState().helpCategories.iterator();
        getLabelState().tempCategories.clear();
        while (iterator.hasNext()) {
            ApplicantTag category = iterator.next();
            boolean isSelected = false;
            Iterator<ApplicantTag> myIterator = getLabelState().myCategories.iterator();
            while (myIterator.hasNext()) {
                ApplicantTag myCategory = myIterator.next();
                if (category.equals(myCategory)) {
                    isSelected = true;
                    break;
                }
            }
            if (!isSelected) {
                getLabelState().tempCategories.add(category);
            }
        }

        // The views inside systemLabelsView are not cleared on this branch; the whole area is just
        // hidden.
        if (getLabelState().tempCategories.size() == 0) { //所有已选,不再显示系统标签区域
            systemLabelLayout.setVisibility(View.GONE);
        }else {
            systemLabelLayout.setVisibility(View.VISIBLE);
            //更新系统标签
            systemLabelsView.removeAllViews();
            for (final ApplicantTag category : getLabelState().tempCategories) {
                TextView label = new TextView(LabelManagerActivity.this);
                label.setText(category.getName());
                label.setBackgroundResource(R.drawable.label_system_bg);
                label.setClickable(true);
                label.setTextSize(14);
                label.setTextColor(Color.parseColor("#55ACEE"));
                label.setGravity(Gravity.CENTER);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (getLabelState().invoke_source) {
                            case 1:
                                // Mode 1 allows a single label: the first click adds it, and later
                                // clicks only show a toast until the chosen label is removed by
                                // clicking it.
                                if (getLabelState().myCategories.size() == 0) {
                                    getLabelState().myCategories.add(category);
                                    refreshMyLabels(null);
                                    refreshSystemLabels();
                                } else {
                                    showToast("请先撤销已选择的标签");
                                }
                                break;
                            case 2:
                                // Mode 2 has no limit, so each click moves one more label from the
                                // system area into the chosen area.
                                getLabelState().myCategories.add(category);
                                refreshMyLabels(null);
                                refreshSystemLabels();
                                break;

                            default:
                                break;
                        }

                    }
                });
                systemLabelsView.addView(label);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pahuo_label, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for an empty choice leaves the screen open after the toast.
        if (item.getItemId() == R.id.action_done) {
            switch (getLabelState().invoke_source) {
                case 1:
                    if (getLabelState().myCategories == null || getLabelState().myCategories.size() == 0) {
                        showToast("请选择一个派活标签。");
                        return false;
                    }
                    Intent intent = new Intent(LabelManagerActivity.this, PaihuoFenxiangCreateActivity.class);
                    // Extras from the starting intent are forwarded unchanged, with the chosen
                    // label's code and name added on top.
                    Bundle extras = getIntent().getExtras();
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    extras.putString("label_code", getLabelState().myCategories.get(0).getCode());
                    extras.putString("label_name", getLabelState().myCategories.get(0).getName());
                    intent.putExtras(extras);
                    // Request code 1000 is the one onActivityResult checks before opening the
                    // detail screen.
                    startActivityForResult(intent, 1000);
                    break;
                case 2:
                    if (getLabelState().myCategories == null || getLabelState().myCategories.size() == 0) {
                        showToast("请至少选择一个关注标签。");
                        return false;
                    }
                    // Names are joined with single spaces: for "A" and "B" the builder holds "A B
                    // " and the next step trims it to "A B". The list is non-empty here, so the
                    // builder is never empty when trimmed.
                    StringBuilder tags = new StringBuilder();
                    for (ApplicantTag category : getLabelState().myCategories) {
                        tags.append(category.getName()).append(" ");
                    }
                    tags.deleteCharAt(tags.length() - 1);//去掉最后一个" "符号

                    followLabelLoader.followTag(tags.toString(), new WeakReference<HttpDataManager.HttpCallback>(this));
                    break;
                default:
                    break;

            }
            // The done item counts as handled in every mode, even when no request was sent.
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful create returns a help_id, which opens the detail screen in source 1, and
        // this screen closes so going back skips it.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            String mShareCode = data.getStringExtra("help_id");
            Bundle bundle = new Bundle();
            bundle.putString("help_id", mShareCode);
            bundle.putInt("invoke_source", 1);
            openActivity(CommonHuoDetailActivity.class,bundle);
            finish();
        }
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String apiUrl, Boolean success, String message, Object result) {
        // Each branch matches the key of one request, and each one sets the loading view back to
        // its idle state whether the call succeeded or not.
        if (apiUrl.equals("help_category")) {
            stateView.setState(StateView.ViewState.STATE_NULL);
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取系统标签失败" : message);
            } else {
                CategoriesResponse categoryParser = (CategoriesResponse) result;
                // The old system list is replaced, not merged, so a second load does not duplicate
                // labels.
                if (getLabelState().helpCategories != null && getLabelState().helpCategories.size() > 0) {
                    getLabelState().helpCategories.clear();
                }
                // Only a non-empty answer redraws the system area; an empty one leaves
                // helpCategories empty and the views as they were.
                if(categoryParser.categories != null && categoryParser.categories.length > 0){
                    // Each category becomes an ApplicantTag from its name and code, the same pair
                    // later sent on as label_name and label_code.
                    for (merchant.help.CategoryInfo c : categoryParser.categories) getLabelState().helpCategories.add(new ApplicantTag(c.name, c.code));
                    refreshSystemLabels();
                }
            }
        }

        if (apiUrl.equals("help_myfollowtag")) {
            stateView.setState(StateView.ViewState.STATE_NULL);
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取已关注标签失败" : message);
            } else {
                MyFollowTagResult tagResult = (MyFollowTagResult) result;
                // An empty followed list keeps whatever myCategories already held instead of
                // clearing it.
                if(tagResult.my_follow_tags != null && tagResult.my_follow_tags.length > 0) {
                    getLabelState().myCategories.clear();
                    Collections.addAll(getLabelState().myCategories, tagResult.my_follow_tags);
                    refreshMyLabels(null);
                    // Redrawing the system area here matters when the system labels arrived first:
                    // those already followed are then filtered out of it.
                    refreshSystemLabels();
                }
            }
        }

        if (apiUrl.equals("help_followtag")) {
            stateView.setState(StateView.ViewState.STATE_NULL);
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "关注标签失败" : message);
            } else {
                FollowTagResult resultCode = (FollowTagResult) result;
                // The screen closes with RESULT_OK only when the parsed result reports success;
                // otherwise it stays open with no message.
                if (resultCode.isSuccess()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    @Override
    public void onFailure(String s, int code) {
        // Any failed request only stops the loading state; no message is shown and no list
        // changes.
        stateView.setState(StateView.ViewState.STATE_NULL);
    }
}
