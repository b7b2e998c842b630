/*
 * Binds one moment post from a MomentThreadsResponse.Thread into an item_post_message view.
 * getView finds the child views, stores them in fields and calls bindContent, which fills in the
 * author, time, text, medals, replies and the more-replies link, and calls bindLikes and
 * bindImages to rebuild the like and image flow layouts. User actions go back through the
 * MomentPostListener field. A like is also applied to the local thread at once and rebound. Detail
 * and more-replies taps open MomentThreadsListActivity with the thread. The view fields refer to
 * the view bound last, so thread must be set before getView.
 */
package merchant.listitem;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.MomentThreadsListActivity;
import com.wn.wnbase.adapters.MessageListAdapter;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.widgets.FlowLayout;
import com.wn.wnbase.widgets.LikeItemView;
import com.wn.wnbase.widgets.WNPostMessageLayout;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.common.EmojiManager;
import com.wn.merchant.R;
import merchant.moments.MomentThreadsResponse;
import merchant.session.AppState;

public class MomentPostItem implements View.OnClickListener, WNPostMessageLayout.ActionListener, SimpleListItem {
    /**
     * Callbacks into the host screen; several handlers below call it without a null check, so it
     * must be assigned before the view is shown.
     */
    public interface MomentPostListener {
    	/**
    	 * 点赞该动态
    	 * @param item
    	 */
    	void onLikeClicked(MomentPostItem item);

    	/**
    	 * 用户头像被点击
    	 * @param accountID
    	 */
    	void onUserClick(int accountID);

    	/**
    	 * 图片被点击
    	 * @param item
    	 * @param index
    	 */
    	void onImageClick(MomentPostItem item, int index);

    	/**
    	 * 回复评论
    	 * @param item
    	 */
    	void onReply(MomentPostItem item);

    	/**
    	 * 回复评论
    	 * @param item
    	 * @param replyThreadID
    	 * @param replyAccountID
    	 * @param authorName
    	 */
        void onReplyClick(MomentPostItem item, String replyThreadID, String replyAccountID, String authorName);
    }

    Context context;

    /**
     * Builds the two loader option sets once per item: thumbnails and avatars each show their own
     * placeholder while loading and on failure, and both are cached in memory and on disk.
     */
    public MomentPostItem (Context context){
        this.context = context;
        thumbOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_img_placeholder)
        .showImageOnFail(R.drawable.ic_img_placeholder)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();

        avatarOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_hd_avatar)
        .showImageOnFail(R.drawable.default_hd_avatar)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(new RoundedBitmapDisplayer(10))  // 圆角图片
        .build();
    }

    @Override
    public int getViewType() {
        // Uses the ordinal of the adapter's ViewType enum, so reordering that enum changes this
        // value.
        return MessageListAdapter.ViewType.MOMENT_MESSAGE.ordinal();
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView){
        // A recycled view is reused as it is; its old image, like and reply children are cleared
        // later in getView and in the bind methods.
        View view = convertView;
        if( view == null ){
            // Inflated with a null parent, so the layout's root size attributes are not applied
            // here.
            view = layoutInflater.inflate(R.layout.item_post_message, null);
        }

        // Child views are looked up again on every call and stored in fields, because the same
        // item may be bound to a different recycled view each time.
        postMessageLayout = (WNPostMessageLayout) view.findViewById(R.id.post_message_layout);
        postMessageLayout.listener = this;
        likeLayout = (FlowLayout) postMessageLayout.findViewById(R.id.post_like_layout);
        imageLayout = (FlowLayout) postMessageLayout.findViewById(R.id.post_image_layout);
        likeDivider = postMessageLayout.findViewById(R.id.like_divider);
        replyLayout = (LinearLayout) postMessageLayout.findViewById(R.id.reply_layout);
        replyContainer = (LinearLayout) postMessageLayout.findViewById(R.id.reply_container_layout);
        replyIcon = (ImageView) postMessageLayout.findViewById(R.id.reply_icon);
        RelativeLayout medalPanel = (RelativeLayout) postMessageLayout.findViewById(R.id.medal_panel);
        // A new five-slot array is built on each call; bindContent sets the visibility of all five
        // slots.
        medalIcons = new ImageView [5];
        medalIcons[0] = (ImageView) medalPanel.findViewById(R.id.medal_1);
        medalIcons[1] = (ImageView) medalPanel.findViewById(R.id.medal_2);
        medalIcons[2] = (ImageView) medalPanel.findViewById(R.id.medal_3);
        medalIcons[3] = (ImageView) medalPanel.findViewById(R.id.medal_4);
        medalIcons[4] = (ImageView) medalPanel.findViewById(R.id.medal_5);

        TextView replyText = (TextView) postMessageLayout.findViewById(R.id.reply_text);
        // The reply text and the reply icon both ask the listener to start a reply to this post.
        replyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( listener != null ){
                    listener.onReply(MomentPostItem.this);
                }
            }
        });

        replyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( listener != null ){
                    listener.onReply(MomentPostItem.this);
                }
            }
        });

        moreThreadsLayout = (RelativeLayout) postMessageLayout.findViewById(R.id.more_threads);
        moreThreadsText = (TextView) postMessageLayout.findViewById(R.id.more_threads_content);

        // Clears reply rows left from an earlier bind of this view, since bindContent only adds
        // rows.
        replyContainer.removeAllViews();
        bindContent();

        return view;
    }

    /**
     * Rebuilds the image flow layout with one ImageView per entry of threadImages, loading the
     * thumbnail at the same index, so threadImageThumbnails needs at least as many entries.
     */
    private void bindImages(){
        imageLayout.removeTrackedViews();
        for( int i = 0; i < thread.threadImages.length ; i++ ){
            final int index = i;
            // With more than one image, measuring is overridden to the fixed moment_post_image
            // dimensions; a single image keeps its normal measured size. For example, three images
            // give three tiles of the same fixed size.
            ImageView view = new ImageView(context){
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    if( thread.threadImages.length > 1 ){
                        setMeasuredDimension((int) getResources().getDimension(R.dimen.moment_post_image_width),
                                             (int) getResources().getDimension(R.dimen.moment_post_image_height));
                    }
                }
            };

            FlowLayout.FlowLayoutParams params =
                    new FlowLayout.FlowLayoutParams((int) context.getResources().getDimension(R.dimen.moment_post_image_horizontal_space),
                                                    (int) context.getResources().getDimension(R.dimen.moment_post_image_vertical_space));
            view.setLayoutParams(params);

            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the loop index, so the listener knows which image was tapped.
                    listener.onImageClick(MomentPostItem.this, index);
                }
            });
            ImageLoader.getInstance().displayImage(thread.threadImageThumbnails[i], view, thumbOptions);

            // Multi-image layout params also get the fixed _size dimensions, alongside the
            // onMeasure override above.
            if( thread.threadImages.length > 1 ){
                params.height = (int) context.getResources().getDimension(R.dimen.moment_post_image_height_size);
                params.width = (int) context.getResources().getDimension(R.dimen.moment_post_image_width_size);
            }
            imageLayout.addTrackedView(view);
        }
    }

    /**
     * Rebuilds the like strip with a total-count label followed by up to five liker names, then
     * sets the visibility of the like divider and of the reply area.
     */
    private void bindLikes(){
        likeLayout.removeTrackedViews();

        int likeCount = 0;
        // Caps the shown names at five: with likeCount 12 the label reads "(12)" and the first
        // five entries of thread.likes are shown, so likes must hold at least the capped count.
        if( thread.likeCount < 5 ){
            likeCount = thread.likeCount;
        }
        else {
            likeCount = 5;
        }

        if( likeCount > 0 ){
            LikeItemView likeItem = new LikeItemView(context);
            likeItem.nameView.setText("("+thread.likeCount+")");
            likeLayout.addTrackedView(likeItem);
        }

        for( int i = 0; i <= likeCount ; i++ ){
        	LikeItemView likeItem = new LikeItemView(context);
            if( i == likeCount){
                likeItem.showContent();
                likeItem.nameView.setText("...");
            }
            else {
                // Each name view keeps its LikeUser, so the view holds the user behind the name.
                MomentThreadsResponse.LikeUser user = thread.likes.get(i);
                likeItem.showContent();
                likeItem.nameView.setText(user.userName);
                likeItem.user = user;
                likeLayout.addTrackedView(likeItem);
            }
        }

        likeLayout.requestLayout();

        // The divider is hidden for zero or negative counts; the reply area is shown if there is
        // any reply or like, and otherwise removed from the layout with GONE.
        if( thread.likeCount <= 0 ){
            likeDivider.setVisibility(View.GONE);
        }
        else {
            likeDivider.setVisibility(View.VISIBLE);
        }

        if( thread.replyCount > 0 || thread.likeCount > 0 ){
            replyLayout.setVisibility(View.VISIBLE);
        }
        else {
            replyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the like to the listener, then updates the local thread at once by setting liked,
     * counting the like and appending the signed-in account from AppState. It then rebinds the
     * likes so the new name appears without a reload.
     */
    @Override
    public void onLike(WNPostMessageLayout layout) {
        listener.onLikeClicked(this);

        thread.liked = true;
        thread.likeCount++;

        MomentThreadsResponse.LikeUser likeUser = new MomentThreadsResponse.LikeUser();
        AccountInfo info = AppState.getInstance().getAccountInfo();
        likeUser.userID = info.getAccountId();
        likeUser.userName = info.getUserName();
        thread.likes.add(likeUser);

        bindLikes();
    }

    /**
     * Opens the full thread list, passing this post's thread as the "post" extra.
     */
    @Override
    public void onDetail(WNPostMessageLayout layout) {
        Intent intent = new Intent(context, MomentThreadsListActivity.class);
        intent.putExtra("post", thread);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Fills every part of the post from thread; it runs on each getView, so a recycled row shows
     * only this post's data.
     */
    private void bindContent() {
        String timeStr = DateTimeUtils.getRelativeTime(thread.baseInfoVersion, context);
        postMessageLayout.timeStamp.setText(timeStr);
        // An empty author image sets the default avatar directly, which also replaces any image
        // left in a recycled view.
        if( !TextUtils.isEmpty(thread.authorImage) ) {
            ImageLoader.getInstance().displayImage(thread.authorImage, postMessageLayout.avatar, avatarOptions);
        }
        else {
            postMessageLayout.avatar.setImageResource(R.drawable.default_hd_avatar);
        }

        postMessageLayout.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserClick(thread.authorAccountID);
            }
        });

        // bindLikes, called next, sets this layout again and uses GONE instead of INVISIBLE when
        // there are no replies or likes, so its setting is the one that shows.
        if( thread.replyCount > 0 || thread.likeCount > 0 ){
        	replyLayout.setVisibility(View.VISIBLE);
        }
        else {
        	replyLayout.setVisibility(View.INVISIBLE);
        }

        bindLikes();
        bindImages();

        TextView userNameText = (TextView) postMessageLayout.findViewById(R.id.user_name);
        // The name falls back from the entity name to the author name to an empty string; tapping
        // it, like tapping the avatar, reports authorAccountID.
        if(thread.entityName != null){
            userNameText.setText(thread.entityName);
        }
        else if( thread.authorName != null ) {
            userNameText.setText(thread.authorName);
        }
        else {
            userNameText.setText("");
        }

        userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserClick(thread.authorAccountID);
            }
        });

        // Shows the first four medal icons and hides the fifth on every bind, whatever the thread
        // holds.
        for( int i = 0; i < 5; i++){
            if( i < 4 ) {
                medalIcons[i].setVisibility(View.VISIBLE);
            }
            else {
                medalIcons[i].setVisibility(View.GONE);
            }
        }

        TextView contentText = (TextView) postMessageLayout.findViewById(R.id.post_content);
        if( thread.threadContent != null ) {
            contentText.setText(EmojiManager.getInstance().buildExpressionText(context, thread.threadContent));
        }
        else {
            contentText.setText("");
        }

        Log.d("MomentListItem", "replies count: " + thread.replyCount);
        // Adds one ReplyView per non-null loaded reply; null entries are skipped.
        for( final MomentThreadsResponse.Reply reply : thread.replies ){
            if( reply != null ) {
                ReplyView replyLayout = new ReplyView(context);
                TextView replyContent = (TextView) replyLayout.findViewById(R.id.reply_content);
                if (reply.replyContent != null) {
                    final String finalAccountID = reply.accountID;
                    final String replyID = reply.replyThreadID;
                    final String authorName = reply.authorName;
                    replyContent.setText(reply.replyContent);

                    AccountInfo info = AppState.getInstance().getAccountInfo();
                    // A reply is tappable only when its account ID and the signed-in account ID
                    // are both known and differ, so the user's own replies give no reply-to
                    // callback.
                    if( finalAccountID != null && info.getAccountId() != null && !finalAccountID.equals(info.getAccountId()) ) {
                        replyContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if( listener != null ) {
                                    listener.onReplyClick(MomentPostItem.this, replyID, finalAccountID, authorName);
                                }
                            }
                        });
                    }
                } else {
                    replyContent.setText("");
                }

                timeStr = DateTimeUtils.getRelativeTime(reply.baseInfoVersion, context);
                replyLayout.replyTime.setText(timeStr);

                // A parent ID that is empty or "0" marks a top-level reply that shows only its
                // author; otherwise the line reads the author, the reply string, then the parent
                // author.
                if( !StringUtils.isEmpty(reply.accountParentID) && !"0".equals(reply.accountParentID) ){
                    replyLayout.replyUserName.setText(reply.authorName + context.getResources().getString(R.string.reply) + reply.parentAuthorName);
                }
                else {
                    replyLayout.replyUserName.setText(reply.authorName);
                }

                replyContainer.addView(replyLayout);
            }
        }

        postMessageLayout.likeIcon.setSelected(thread.liked);

        // Shows a link for replies not yet loaded: with replyCount 10 and 3 loaded replies, {{1}}
        // in more_threads becomes 7, and a tap opens the same thread list as onDetail.
        if( thread.replyCount > thread.replies.size() ){
            moreThreadsLayout.setVisibility(View.VISIBLE);
            String moreText = context.getResources().getString(R.string.more_threads);
            moreText = moreText.replace("{{1}}", "" + (thread.replyCount - thread.replies.size()));
            moreThreadsText.setText(moreText);
            moreThreadsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MomentThreadsListActivity.class);
                    intent.putExtra("post", thread);
                    context.startActivity(intent);
                }
            });
        }
        else {
            moreThreadsLayout.setVisibility(View.GONE);
        }
    }

    WNPostMessageLayout postMessageLayout;
    View likeDivider;
    LinearLayout replyLayout;
    LinearLayout replyContainer;
    FlowLayout imageLayout;
    FlowLayout likeLayout;

    /**
     * The post being shown; it must be set before getView, since every bind step reads it.
     */
    public MomentThreadsResponse.Thread thread;

    RelativeLayout moreThreadsLayout;
    TextView moreThreadsText;

    ImageView replyIcon;
    ImageView[] medalIcons;

    /**
     * Receives user actions; onLike and the image, avatar and name taps call it directly, so it
     * must be set before those taps can happen.
     */
    public MomentPostListener listener;

    private DisplayImageOptions thumbOptions;
    private DisplayImageOptions avatarOptions;
}
