/*
 * Base class for every chat row holder. The constructor finds the shared header views (avatar,
 * time and error icon) and the container that subclasses inflate their bodies into, and it
 * prepares image options for those bodies. bind stores the message, registers the holder as an
 * Observer of it, and shows the error state and header on the UI thread. Later notifications from
 * the message reach update, which refreshes only the error icon. Subclasses call super.bind first
 * and then fill their own views; they may set panel and maskView so that applyBubbleColor can tint
 * the bubble.
 */
package merchant.chat.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.util.ViewBackgroundUtil;

import java.util.Observable;
import java.util.Observer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.chat.ChatMessage;
import com.wn.merchant.R;

import org.ocpsoft.prettytime.PrettyTime;

public class MessageViewHolder implements Observer{

    private PrettyTime prettyTime = new PrettyTime();
    /**
     * Both avatar URLs stay null until setAvatarUrls is called. For a null URL the image loader
     * shows default_hd_avatar, through showImageForEmptyUri.
     */
    private String ownAvatarUrl = null;
    private String peerAvatarUrl = null;

    protected ImageView avatarView;
    protected TextView timeView;

    protected ChattingActivity activity;
    protected ChatMessage message;

    protected RelativeLayout container; // Where to put the specific message body views
    /**
     * The base class never assigns panel or maskView. Only subclasses do, so in other holders both
     * stay null.
     */
    protected LinearLayout panel;
    protected ImageView maskView;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;
    protected ImageView errorIcon;

    /**
     * Sets nothing, so activity, the views and the image options stay null unless they are
     * assigned elsewhere.
     */
    public MessageViewHolder() {
    }

    public MessageViewHolder(ChattingActivity activity, LayoutInflater layoutInflater, View parent) {

        this.activity = activity;

        avatarView = (ImageView)parent.findViewById(R.id.iv_icon);

        imageLoader = ImageLoader.getInstance();

        // Options for body images: emptydate for an empty or failed URI, caching in memory and on
        // disk, and corners rounded with radius 8.
        imageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.emptydate)
            .showImageOnFail(R.drawable.emptydate)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(8))
            .build();

        timeView = (TextView)parent.findViewById(R.id.message_time);

        container = (RelativeLayout)parent.findViewById(R.id.chat_message_container);

        errorIcon = (ImageView)parent.findViewById(R.id.error_label);
    }

    /**
     * Call this before bind, because bindHeader reads these fields when it runs.
     */
    public void setAvatarUrls(String ownAvatarUrl, String peerAvatarUrl) {
        this.ownAvatarUrl = ownAvatarUrl;
        this.peerAvatarUrl = peerAvatarUrl;
    }


    /**
     * Activity.runOnUiThread runs the posted work at once when called on the UI thread, so the
     * header and error icon are then bound before super.bind returns to the subclass.
     */
    public void bind(ChatMessage message) {
        // java.util.Observable adds an observer only if it is not already present, so binding the
        // same message again does not register this holder twice.
        message.addObserver(this);

        this.message = message;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshErrorLabel();
                bindHeader();
            }
        });
    }

    /**
     * The avatar options are built on each call. If the create date is null, the time view keeps
     * its previous text.
     */
    private void bindHeader() {

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(8))
                .build();

        if (message.mMessageCreateDate != null) {
            timeView.setText(prettyTime.format(message.mMessageCreateDate));
        }

        // direction 1: sent by this account
        if (message.mMessageDirection == 1) {
            ImageLoader.getInstance().displayImage(this.ownAvatarUrl, this.avatarView, displayOptions);
        } else {
            ImageLoader.getInstance().displayImage(this.peerAvatarUrl, this.avatarView, displayOptions);
        }

    }

    /**
     * Only FAILED shows the icon; LOADING, READY and any other state hide it. When the row has no
     * error_label view, errorIcon is null and nothing changes.
     */
    protected void refreshErrorLabel() {
        if (errorIcon != null) {
            if (message.mMessageState == ChatMessage.MessageState.LOADING) {
                errorIcon.setVisibility(View.GONE);
            } else if (message.mMessageState == ChatMessage.MessageState.READY) {
                errorIcon.setVisibility(View.GONE);
            } else if (message.mMessageState == ChatMessage.MessageState.FAILED) {
                errorIcon.setVisibility(View.VISIBLE);
            } else {
                errorIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when the observed message notifies its observers. Posting to the UI thread keeps view
     * changes there whichever thread sends the notification. Only the error icon is refreshed, not
     * the header or the body.
     */
    @Override
    public void update(Observable observable, Object data) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshErrorLabel();
            }
        });
    }

    /**
     * Does nothing unless a subclass has set maskView and activity is set. Past that check,
     * templateType must be non-null and panel must be set. Matching ignores case, so "RED" gives
     * red, and any other value, "" included, gives orange.
     */
    protected void applyBubbleColor(String templateType) {

        if (maskView != null && activity != null) {

            if(templateType.equalsIgnoreCase("red")) {
                // red
                ViewBackgroundUtil.setBackground(panel, activity.getResources().getDrawable(R.drawable.red_round_corner_rect_with_shadow));
                maskView.setImageDrawable(activity.getResources().getDrawable(R.drawable.redladderlabel));

            } else if (templateType.equalsIgnoreCase("yellow")) {
                // yellow
                ViewBackgroundUtil.setBackground(panel, activity.getResources().getDrawable(R.drawable.yellow_round_corder_rect_with_shadow));
                maskView.setImageDrawable(activity.getResources().getDrawable(R.drawable.yellowladderlabel));

            } else {
                // default, orange
                ViewBackgroundUtil.setBackground(panel, activity.getResources().getDrawable(R.drawable.orange_round_corner_rect_with_shadow));
                maskView.setImageDrawable(activity.getResources().getDrawable(R.drawable.orangeladderlabel));
            }
        }
    }
}
