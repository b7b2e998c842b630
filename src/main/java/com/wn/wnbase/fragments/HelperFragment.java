/*
 * Shows a help request and the answers to it as markers on a map. onCreate reads the request and
 * any answers already passed in from the hosting activity's intent, and stores them in HelperData.
 * onActivityCreated asks the server for answers only when none were passed in. onResume draws the
 * markers and centres the camera. The HttpCallback methods switch the StateView between loading
 * and idle, and append the fetched answers before redrawing.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import com.wn.merchant.R;
import merchant.common.StateView;
import merchant.map.LocationInfo;
import merchant.help.AnswerInfo;
import merchant.help.HelpAnswersResponse;
import merchant.help.HelpInfo;

import org.ocpsoft.prettytime.PrettyTime;

public class HelperFragment extends CustomLocationMapFragment implements HttpDataManager.HttpCallback {

    private HelperManager helperManager;

    /**
     * The cast holds because createPersistentState below always supplies a HelperData instance.
     */
    public HelperData getData(){
        return (HelperData) getPersistentState();
    }
    @Override
    protected PersistentState createPersistentState() {
        return new HelperData();
    }
    /**
     * Static, so one formatter is shared by every instance; it turns update times into relative
     * text for the marker bubbles.
     */
    private static final PrettyTime prettyTime = new PrettyTime();

    private StateView stateView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The "helper" extra is required: onResume, requestAnswers and showHelperMarker all
        // dereference mHelper without a null check.
        getData().mHelper = (HelpInfo) getActivity().getIntent().getSerializableExtra("helper");

        helperManager = new HelperManager(getLifecycleHelper());
        // Answers handed over by the caller are reused. Otherwise the list is made empty, so the
        // size checks in onActivityCreated and onResume never see null.
        if(getActivity().getIntent().hasExtra("answers")){
            getData().mAnswers = (ArrayList<AnswerInfo>) getActivity().getIntent().getSerializableExtra("answers");
        }
        else{
            getData().mAnswers = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_helper_map, container, false);
        // onStart and onResult drive this StateView to show and hide the loading state over the
        // map container.
        stateView = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.container_view));
        return view;
    }




    protected static class HelperData extends PersistentState{
        protected HelpInfo mHelper;
        protected ArrayList<AnswerInfo> mAnswers;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // A fetch happens only when the list is empty, so its offset argument is then 0.
        if(getData().mAnswers.size() <= 0)
            requestAnswers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Answers that came with the intent are drawn here; answers fetched later are drawn in
        // onResult.
        if(getData().mAnswers.size() > 0){
            showAnswerMarkers();
        }
        showHelperMarker();
        // The camera uses helpLat/helpLon, while the helper marker is placed at
        // helpContent.helpAddress.
        moveCamera(getData().mHelper.helpLat, getData().mHelper.helpLon);
    }

    protected void requestAnswers(){
        // The current answer count is passed as the second argument. The callback is wrapped in a
        // WeakReference so the manager does not strongly hold this fragment.
        helperManager.searchAllAnswer(getData().mHelper.helpID, getData().mAnswers.size(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String action) {
        stateView.setState(StateView.ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String action, Boolean ok, String errorInfo, Object returnObj) {
        // The loading state is cleared for every action before the action is checked.
        stateView.setState(StateView.ViewState.STATE_NULL);
        if (action.equalsIgnoreCase(HelperManager.ALL_ANSWER_ACTION)) {
            if (ok) {
                HelpAnswersResponse answers = (HelpAnswersResponse)returnObj;
                if (answers != null) {
                    // The new answers are appended to the existing list rather than replacing it,
                    // and both marker sets are redrawn.
                    getData().mAnswers.addAll(Arrays.asList(answers.answers));
                    showAnswerMarkers();
                    showHelperMarker();
                }
            } else {
                showToast(errorInfo);
            }
        }
    }

    @Override
    public void onFailure(String action, int code) {
        Log.e("NearbyHelperMapFragment", getString(R.string.server_error) + ", " + action + "  code:" + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        if (action.equalsIgnoreCase(HelperManager.ALL_ANSWER_ACTION)) {

        }
    }

    private void showHelperMarker(){
        focusLocation("tag_helper");
        HelpInfo helper = this.getData().mHelper;
        LocationInfo locationInfo = new LocationInfo();
        // The marker id combines the prefix with the help ID; for example, helpID 42 gives
        // "tag_helper_42".
        String markId = "tag_helper_" + helper.helpID;
        locationInfo.lat = helper.helpContent.helpAddress.lat;
        locationInfo.lng = helper.helpContent.helpAddress.lng;
        // The stored time is in seconds, so it is multiplied by 1000L for milliseconds. The long
        // literal makes the product long, so for example 1,500,000,000 seconds becomes
        // 1,500,000,000,000 ms without int overflow.
        locationInfo.content1 = prettyTime.format(DateTimeUtils.toDate(helper.helpLastUpdateTime * 1000L));
        locationInfo.title = helper.userName + getString(R.string.send_help);
        locationInfo.content = helper.helpContent.contentText;
        locationInfo.bubbleDrawableID = R.drawable.ic_bubble_user_q;
        locationInfo.tag = "tag_helper";
        locationInfo.id = markId;
        locationInfo.titleColorID = R.color.send_help_text_color_on_map;
        locationInfo.contentColorID = R.color.app_content_text_color;
        locationInfo.content1ColorID = R.color.app_content_text_color;
        addLocation(locationInfo);
    }

    private void showAnswerMarkers(){
        focusLocation("tag_answer");
        for(int i=0; i<getData().mAnswers.size(); i++){
            AnswerInfo answer = getData().mAnswers.get(i);
            // An answer whose address is exactly (0, 0) is treated as having no location and gets
            // no marker.
            if(answer.answerContent.helpAddress.lat == 0 && answer.answerContent.helpAddress.lng == 0)
                continue;
            LocationInfo locationInfo = new LocationInfo();
            String markId = "tag_answer_" + answer.answerID;
            locationInfo.lat = answer.answerContent.helpAddress.lat;
            locationInfo.lng = answer.answerContent.helpAddress.lng;
            locationInfo.content1 = prettyTime.format(DateTimeUtils.toDate(answer.answerLastUpdateTime * 1000L));
            locationInfo.title = answer.answerUserName + getString(R.string.answer_help);
            locationInfo.content = answer.answerContent.contentText;
            locationInfo.bubbleDrawableID = R.drawable.ic_bubble_user_a;
            locationInfo.tag = "tag_answer";
            locationInfo.id = markId;
            locationInfo.titleColorID = R.color.answer_text_color_on_map;
            locationInfo.contentColorID = R.color.app_content_text_color;
            locationInfo.content1ColorID = R.color.app_content_text_color;
            addLocation(locationInfo);
        }
    }


}
