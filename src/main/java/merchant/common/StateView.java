/*
 * Shows one overlay view inside a parent ViewGroup for the loading, no-data and error states.
 * setState or setStateWithListener records the state, removes any overlay already present, then
 * inflates a loading, message or error-with-retry layout, or leaves none for STATE_NULL. Only one
 * overlay exists at a time, held in stateView. The messages map supplies the no-data and error
 * text; the constructor seeds it from string resources and setStateMessage can replace it.
 */
package merchant.common;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wn.wnbase.util.FontUtil;

import java.util.HashMap;

import com.wn.merchant.R;

public class StateView {
	ViewGroup parent;
	View stateView, anchorView;
	/**
	 * With anchorView set, placeAbove chooses the insertion point. Inside inflateStateView, true
	 * inserts the overlay at the anchor's index and false inserts it one after the anchor.
	 */
	boolean placeAbove;
	Context context;
	ViewState state;
	LayoutInflater inflater;
	private HashMap<ViewState, String> messages;
	private View.OnClickListener retryListener;
	// 加载界面背景色
	private int backgroundColor = Color.WHITE;

	public StateView(Context context, ViewGroup viewGroup) {
		this.context = context;
		this.parent = viewGroup;
		messages = new HashMap<ViewState, String>();
		setStateMessage(ViewState.STATE_NODATA,context.getString(R.string.NoDataTitle));
		setStateMessage(ViewState.STATE_ERROR, context.getString(R.string.NetworkErrorTitle));
	}

	public enum ViewState {
		STATE_NULL, STATE_LOADING, STATE_NODATA, STATE_ERROR
	};

	public void showLoading() {
		if (stateView == null) {
			if (inflater == null)
				inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			// Inflating with attachToRoot false gives the parent's layout params without adding
			// the view, which addView then does explicitly.
			stateView = inflater.inflate(R.layout.comp_loading, parent, false);
			if (backgroundColor != Color.TRANSPARENT)
				stateView.setBackgroundColor(backgroundColor);
			parent.addView(stateView);
		}
		stateView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		if (stateView != null) {
			stateView.setVisibility(View.GONE);
			parent.removeView(stateView);
			stateView = null;
		}
	}

	private void inflateStateView(ViewState state) {
		String msg = messages.get(state);
		boolean isError = state == ViewState.STATE_ERROR ? true : false;
		if (stateView == null) {
			if (inflater == null)
				inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			if (isError) {
				stateView = inflater.inflate(R.layout.comp_error_refresh, parent, false);
				TextView retryBtn = (TextView) stateView.findViewById(R.id.btn_refresh);
				if (retryListener != null) {
					retryBtn.setVisibility(View.VISIBLE);
					retryBtn.setText(context.getString(R.string.retry));
					retryBtn.setOnClickListener(retryListener);
				} else {
					retryBtn.setVisibility(View.GONE);
				}
			} else {
				stateView = inflater.inflate(R.layout.comp_message, parent, false);
			}
			TextView textView = (TextView) stateView.findViewById(R.id.message);
			textView.setTypeface(FontUtil.getTypeface("fonts/Roboto-Regular.ttf"));
			textView.setText(msg);
			// With the anchor at index 2, the above branch inserts at 2 and pushes the anchor to
			// 3, while the below branch inserts at 3.
			if (this.placeAbove == true && anchorView != null) {
				int index = parent.indexOfChild(anchorView);
				parent.addView(stateView, index);
			} else if (this.placeAbove == false && anchorView != null) {
				int index = parent.indexOfChild(anchorView);
				if (index > -1) {
					parent.addView(stateView, ++index);
				}
			} else {
				parent.addView(stateView);
			}
		}
	}

	public void setState(ViewState state) {
		setStateWithListener(state, null);
	}

	public ViewState getState() {
		return state;
	}

	/**
	 * retryListener is stored before inflating because inflateStateView reads it to decide whether
	 * the retry button shows. setState passes null, so it shows no retry button.
	 */
	public void setStateWithListener(ViewState state, View.OnClickListener retryListener) {
		this.state = state;
		this.retryListener = retryListener;
		// Both show methods reuse stateView when it is non-null. Clearing it here forces a fresh
		// layout for the new state; otherwise a loading view would stay in place after switching
		// to error.
		if(stateView!=null && parent!=null){
			parent.removeView(stateView);
			stateView = null;
		}
		switch (this.state) {
		case STATE_LOADING:
			showLoading();
			break;
		case STATE_NODATA:
		case STATE_ERROR:
			inflateStateView(state);
			break;
		// STATE_NULL leaves no overlay.
		default:
			hideLoading();
			break;
		}
	}
	
	public void setStateMessage(ViewState state, String message){
		// Null or empty messages are stored as "".
		message = TextUtils.isEmpty(message) ? "" : message;
		messages.put(state, message);
	}

}
