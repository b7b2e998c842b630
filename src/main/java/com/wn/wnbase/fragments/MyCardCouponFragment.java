/*
 * Shows a user's card coupons in a pull-to-refresh list backed by MyCardCouponAdapter. onAttach
 * keeps the host activity as a CardCouponListener when it implements that interface. On first
 * creation, onCreate copies the order type and account type from the arguments into a
 * CardCouponState, then prepares the image loader options and an adapter. onCreateView builds the
 * list, enables pulling from both ends and attaches this fragment as refresh and item-click
 * listener. Values meant to outlive recreation live in CardCouponState, reached through
 * getPersistentState.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wn.wnbase.adapters.MyCardCouponAdapter;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshBase;
import com.wn.wnbase.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.common.StateView;
import merchant.coupon.CouponCard;
import com.wn.merchant.R;

public class MyCardCouponFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {

    private PullToRefreshListView couponListView;

    private MyCardCouponAdapter couponAdapter;
    private CardCouponListener listener;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;

    protected StateView contentStateView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement CardCouponListener makes the cast throw; the catch
            // leaves listener null, so any caller of it must check for null first.
            listener = (CardCouponListener) activity;
        } catch (Exception e) {
            Log.d("MyCardCouponFragment", "activity error!!!!! not a specified listener");
            listener = null;
        }
    }

    public CardCouponState getCouponState() {
        // The cast holds because createPersistentState below supplies a CardCouponState.
        return (CardCouponState) getPersistentState();
    }

    @Override
    protected PersistentState createPersistentState() {
        return new CardCouponState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only on a fresh start, so a restored fragment keeps its saved values;
        // with no arguments the method returns early and skips the image loader, options and
        // adapter setup.
        if (savedInstanceState == null) {
            if (getArguments() == null) {
                return;
            } else {
                // Bundle.getInt yields 0 and getString yields null when the key is absent.
                getCouponState().queryordertype = getArguments().getInt("order_type");
                getCouponState().myCardType = getArguments().getString("account_type");
            }
        }

        imageLoader = ImageLoader.getInstance();
        // Rounded corners come from the tiny_corner_radius dimension, the emptydate drawable
        // covers both a missing URI and a failed load, and images are cached in memory and on
        // disk.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().
                        getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        couponAdapter = new MyCardCouponAdapter(getActivity());

        if (savedInstanceState != null) {
            if (getCouponState().myCardDates == null) {
            }
        }

    }

    /**
     * Empties the list in place and does nothing when it is null; nothing here tells the adapter
     * that the data changed.
     */
    public void clearCardDates() {
        if (getCouponState().myCardDates != null) {
            getCouponState().myCardDates.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragemnt_my_card_coupon, container, false);

        couponListView = (PullToRefreshListView) rootView.findViewById(R.id.order_history_list_view);

        // BOTH turns on pull-down and pull-up, which reach onPullDownToRefresh and
        // onPullUpToRefresh through the listener set below.
        couponListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Always-scroll transcript mode moves the list to its last row whenever the adapter's data
        // changes.
        couponListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // A new adapter is made for every view creation and replaces the one built in onCreate, so
        // the list never shares an adapter with an earlier view.
        couponAdapter = new MyCardCouponAdapter(getActivity());
        couponListView.setAdapter(couponAdapter);

        couponListView.setOnRefreshListener(this);
        couponListView.setOnItemClickListener(this);

        // The StateView wraps the content_view layout and is built with the inherited activity
        // field.
        contentStateView = new StateView(activity, (LinearLayout) rootView.findViewById(R.id.content_view));

        return rootView;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public interface CardCouponListener {
        void refreshTab(int tab);
    }

    /**
     * queryordertype and myCardType are filled from the order_type and account_type arguments, and
     * myCardDates may stay null until something assigns it.
     */
    public static class CardCouponState extends PersistentState {
        public int queryordertype;
        public String myCardType;
        public ArrayList<CouponCard> myCardDates;

    }

}
