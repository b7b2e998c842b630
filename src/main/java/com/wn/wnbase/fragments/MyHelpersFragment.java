/*
 * Shows the help requests posted by the current shop in a pull-to-refresh list. Pulling down
 * reloads from the start and pulling up loads more. The fetched rows, plus the target help and
 * status of a pending close or delete, live in a FragmentState persistence object. HelpersAdapter
 * reads that list directly, and each HelpPostItem reports its close, delete and reply buttons back
 * through onAction. Every reply arrives in onResult, which tells the list query from the status
 * update by action string. The state view's loading mode serves as the busy flag checked before a
 * pull or a status change starts a request.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.wn.merchant.R;
import com.wn.wnbase.activities.HelpAndAnswerActivity;
import com.wn.wnbase.activities.HelperDetailListActivity;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import merchant.chat.holder.HelpPostItem;
import merchant.common.StateView;
import merchant.help.HelpInfo;
import merchant.help.HelpsResponse;
import merchant.session.AppState;

/** "My helpers" tab: the help requests the user's shop posted (apiv1/help/searchmyhelp), paged, with close/delete/reply. */
public class MyHelpersFragment extends BaseFragment implements HttpDataManager.HttpCallback,
        PullToRefreshBase.OnRefreshListener2, HelpPostItem.OnActionListener {

    /**
     * mCurrentHelper and mToHelperStatus remember the single status change in flight, so onResult
     * knows which row to change and how.
     */
    private static class FragmentState extends PersistentState {
        ArrayList<HelpInfo> mHelps = new ArrayList<HelpInfo>();
        HelpInfo mCurrentHelper;
        int mToHelperStatus;
    }

    private PullToRefreshListView listView;
    private StateView stateLayout;
    private HelperManager helperManager;
    private HelpersAdapter adapter;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions imageOptions;

    private FragmentState getState() {
        return (FragmentState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new FragmentState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperManager = new HelperManager(getLifecycleHelper());
        // Avatars get a fixed 10 px corner rounding, and post images use the tiny corner radius
        // dimension. Both are cached in memory and on disk, and both fall back to a placeholder
        // when the uri is empty or loading fails.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_hd_avatar).showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(10)).build();
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.ic_image_placeholder).showImageOnFail(R.drawable.ic_image_placeholder)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_publish_helper, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.helper_list);
        // BOTH enables pull-down, which reloads from the start, and pull-up, which fetches the
        // next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        stateLayout = new StateView(getActivity(), (RelativeLayout) view.findViewById(R.id.container_view));
        adapter = new HelpersAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // the refresh header is row 0
                int index = position - 1;
                // Position 1 is the first help. Taps on the header, or on any row past the list,
                // fall outside the range and are ignored.
                if (index >= 0 && index < getState().mHelps.size()) {
                    Intent intent = new Intent(getActivity(), HelperDetailListActivity.class);
                    intent.putExtra("helper", getState().mHelps.get(index));
                    startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from scratch when nothing is held yet, or when another screen has set the shared
        // mNeedRefreshHelpers flag. The flag is cleared before the request, so one reload answers
        // it.
        if (getState().mHelps.isEmpty() || AppState.getInstance().mNeedRefreshHelpers) {
            AppState.getInstance().mNeedRefreshHelpers = false;
            getState().mHelps.clear();
            // The emptied list is drawn before the request, so stale rows do not stay visible
            // during the load.
            adapter.notifyDataSetChanged();
            loadHelpers();
        }
    }

    /** Asks for the next page; the offset is the number of rows held. */
    private void loadHelpers() {
        // Without a current shop, the search uses entity id 0.
        int entityId = AppState.getInstance().getEntity() == null ? 0 : AppState.getInstance().getEntity().getEntity_id();
        // A pull-up after 15 rows asks from offset 15. A pull-down clears the list first and so
        // asks from 0.
        helperManager.searchMyHelper(entityId, getState().mHelps.size(), new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String action) {
        // Replies can arrive after the fragment is detached, when its views must not be touched,
        // so each callback checks this first.
        if (isAttached()) {
            stateLayout.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    @Override
    public void onResult(String action, Boolean success, String message, Object response) {
        if (!isAttached()) {
            return;
        }
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        if (action.equalsIgnoreCase(HelperManager.MY_HELPER_ACTION)) {
            // The refresh indicator is ended whether the list query succeeded or failed.
            listView.onRefreshComplete();
            if (success) {
                HelpInfo[] helps = ((HelpsResponse) response).helps;
                if (helps != null) {
                    // Rows are appended, not replaced. Callers that want a fresh list clear it
                    // before loading.
                    getState().mHelps.addAll(Arrays.asList(helps));
                }
                adapter.notifyDataSetChanged();
            } else {
                showToast(message);
            }
        } else if (action.equalsIgnoreCase("update_helper_status")) {
            // The pending target is taken and cleared before the outcome is checked, so a failed
            // change also frees the slot for the next action.
            HelpInfo target = getState().mCurrentHelper;
            getState().mCurrentHelper = null;
            // A success with no remembered target changes nothing and shows no message.
            if (success && target != null) {
                // A delete drops the row. A close keeps the row and stores the new status on the
                // same object, which the redraw then rebinds.
                if (getState().mToHelperStatus == HelpInfo.HELP_STATUS_DELETED) {
                    getState().mHelps.remove(target);
                } else {
                    target.helpStatus = getState().mToHelperStatus;
                }
                adapter.notifyDataSetChanged();
            } else if (!success) {
                showToast(message);
            }
        }
    }

    @Override
    public void onFailure(String action, int code) {
        // A failure only resets the loading view and the refresh indicator; no message is shown.
        if (isAttached()) {
            stateLayout.setState(StateView.ViewState.STATE_NULL);
            listView.onRefreshComplete();
        }
    }

    @Override
    public void onAction(String action, HelpInfo item, int position) {
        if (action.equals("close") || action.equals("delete")) {
            // Ignored while a request is pending, so two status changes never share the single
            // mCurrentHelper slot.
            if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
                int status = action.equals("close") ? HelpInfo.HELP_STATUS_CLOSED : HelpInfo.HELP_STATUS_DELETED;
                getState().mCurrentHelper = item;
                getState().mToHelperStatus = status;
                helperManager.updateHelperStatus(item.helpID, status, new WeakReference<HttpDataManager.HttpCallback>(this));
            }
        } else if (action.equals("reply")) {
            Intent intent = new Intent(getActivity(), HelpAndAnswerActivity.class);
            intent.putExtra("HELP_ID_KEY", item.helpID);
            // Started from the activity, so the result for request code 4002 goes to the
            // activity's onActivityResult, not to this fragment's.
            getActivity().startActivityForResult(intent, 4002);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull-down clears the held rows, so the refetch starts at offset 0.
        if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
            getState().mHelps.clear();
            adapter.notifyDataSetChanged();
            loadHelpers();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (stateLayout.getState() != StateView.ViewState.STATE_LOADING) {
            loadHelpers();
        }
    }

    private class HelpersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts the persisted list itself, so every change made in onResult shows once
            // notifyDataSetChanged runs.
            return getState().mHelps.size();
        }

        @Override
        public Object getItem(int position) {
            return getState().mHelps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            HelpPostItem holder;
            // A new row gets a HelpPostItem holder stored in the view's tag. A recycled row reuses
            // its holder and is rebound to the new position.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.work_item_layout, null);
                // The fragment is passed as the OnActionListener, which routes each row's buttons
                // to onAction.
                holder = new HelpPostItem(getActivity(), false, false, view, avatarOptions, imageOptions,
                        MyHelpersFragment.this);
                view.setTag(holder);
            } else {
                holder = (HelpPostItem) view.getTag();
            }
            holder.bind(helperManager, getState().mHelps.get(position), position, false);
            return view;
        }
    }
}
