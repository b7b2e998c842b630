/*
 * A post card that inflates a frame with a user name, time stamp, avatar, like control and an
 * underlined detail link, and exposes those children as public fields for callers to fill. A click
 * on the like icon or its text marks the post as liked at most once, plays a bounce animation and
 * reports onLike. A click on the detail panel reports onDetail. Both calls go to the public
 * listener field and are skipped while it is null.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.merchant.R;

public class WNPostMessageLayout extends LinearLayout {

    public interface ActionListener {
        void onLike(WNPostMessageLayout sender);
        void onDetail(WNPostMessageLayout sender);
    }

    public ActionListener listener;

    public View rootView;
    public TextView userName;
    public TextView timeStamp;
    public ImageView avatar;
    public ImageView likeIcon;
    public TextView detailLabel;
    public RelativeLayout detailPanel;

    private Context context;

    public WNPostMessageLayout(Context context) {
        this(context, null);
    }

    public WNPostMessageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WNPostMessageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // Orientation and gravity are set on this layout, which becomes the parent of the inflated
        // frame.
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        rootView = li.inflate(R.layout.comp_post_frame, this, true);

        userName = (TextView) rootView.findViewById(R.id.user_name);
        timeStamp = (TextView) rootView.findViewById(R.id.time_stamp);
        avatar = (ImageView) rootView.findViewById(R.id.user_avatar_image);
        detailPanel = (RelativeLayout) rootView.findViewById(R.id.detail_panel);
        detailLabel = (TextView) rootView.findViewById(R.id.detail_label);
        // The text is wrapped in <u> tags, so Html.fromHtml shows it underlined.
        detailLabel.setText(Html.fromHtml("<u>" + "全部内容" + "</u>"));
        likeIcon = (ImageView) rootView.findViewById(R.id.like_icon);

        likeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });

        // The text is not kept in a field; it shares toggleLike with the icon, so a click on
        // either behaves the same.
        TextView likeText = (TextView) rootView.findViewById(R.id.like_text);
        likeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });

        detailPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDetail(WNPostMessageLayout.this);
            }
        });
    }

    /**
     * Works one way only: an unselected icon becomes selected, and later clicks do nothing.
     * Nothing in this class clears the state, so only outside code can reset it through the public
     * likeIcon.
     */
    private void toggleLike() {
        if (!likeIcon.isSelected()) {
            // This branch only runs when the icon is unselected, so it always sets it to selected.
            likeIcon.setSelected(!likeIcon.isSelected());
            Animation buttonAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_animation);
            likeIcon.startAnimation(buttonAnimation);

            // The listener therefore hears only the first like, not later clicks.
            if (listener != null)
                listener.onLike(WNPostMessageLayout.this);
        }
    }
}
