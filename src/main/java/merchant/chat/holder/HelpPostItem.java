/*
 * Binds one help-request post to a reused list-row view and routes the row's taps either to a
 * caller-supplied listener or straight to other screens. The constructor looks up each child view
 * once and creates a handler. bind then fills those views from a HelpInfo, choosing what is
 * visible from who posted it, the account's notification flags, the post's status and any open
 * chat session. Profile, reply and chat taps go to OnActionListener with an action name and the
 * row position current at tap time, while address, image and audio taps are handled here. Audio
 * goes through playAudioUrl, which plays a cached copy or downloads it first, then playRecording,
 * which copies it to a temp file for the shared player.
 */
package merchant.chat.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.HelperMapActivity;
import com.wn.wnbase.activities.ImageSlideShowActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HelperManager;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AsyncDownloader;
import com.wn.wnbase.util.AudioCache;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.audio.AudioPlayer;
import merchant.chat.ChatSession;
import merchant.common.ImageUrls;
import merchant.help.HelpInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

public class HelpPostItem {

    /**
     * Only one download is tracked at a time; playAudioUrl cancels it before starting another, so
     * only the latest request's download can lead to playback.
     */
    private AsyncDownloader audioDownloader = null;

    View itemView;

    private Activity activity;

    /**
     * Stored by the constructor; bind decides the badge from its own enableBadge argument.
     */
    private boolean enableBadge = true;
    private boolean compact = false;

    private ImageView avatarImage;
    private TextView badgeText;
    private TextView userName;
    private TextView publishTime;
    private RelativeLayout userInfoPanel;

    private TextView contentView;

    private TextView addressView;
    private LinearLayout addressContainer;

    private View divider1, divider5;

    private RelativeLayout distancePanel;

    private TextView categoryView;

    private TextView replyCountView;
    private TextView statusView;
    private TextView distanceCaption;
    private ImageView adoptIcon;

    private TextView coinPrizeView;

    private ImageView imagesIcon;
    private ImageView audioIcon;
    private ImageView chatIcon;
    private TextView chatBadge;

    private TextView acquireButton;


    private ImageView categoryImage;

    /**
     * The most recently bound post; the address tap and the chat visibility check read this field,
     * so they follow the latest bind.
     */
    private HelpInfo post;


    private PrettyTime prettyTime = new PrettyTime();

    DisplayImageOptions avatarOptions;
    DisplayImageOptions thumbOptions;

    /**
     * Row position from the latest bind; tap handlers call getPosition() when tapped rather than
     * capturing a value, so a recycled row reports its current position.
     */
    private int position;


    /**
     * May be null; each tap that reports an action checks it first and does nothing if it is
     * absent.
     */
    private OnActionListener actionListener;


    /**
     * Receives the action names "profile", "reply" and "chat" from bind's tap handlers, together
     * with the post and the row position.
     */
    public static interface OnActionListener {
        public void onAction(String action, HelpInfo post, int position);
    }

    /**
     * Views are looked up once here, so itemView must come from a layout that contains these ids;
     * findViewById yields null for an id it cannot find.
     */
    public HelpPostItem(Activity activity, boolean enableBadge, boolean compact, View itemView, DisplayImageOptions avatarOptions,
            DisplayImageOptions thumbOptions, OnActionListener actionListener) {
        this.activity = activity;


        this.itemView = itemView;
        this.enableBadge = enableBadge;
        this.compact = compact;
        this.avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
        this.badgeText = (TextView) itemView.findViewById(R.id.badge_helper_msg);
        this.userName = (TextView) itemView.findViewById(R.id.user_name);
        this.publishTime = (TextView) itemView.findViewById(R.id.helper_publish_time);
        this.userInfoPanel = (RelativeLayout) itemView.findViewById(R.id.user_info_panel);

        this.contentView = (TextView) itemView.findViewById(R.id.helper_content);

        this.addressView = (TextView) itemView.findViewById(R.id.helper_address);
        this.addressContainer = (LinearLayout) itemView.findViewById(R.id.helper_address_container);

        this.divider1 = itemView.findViewById(R.id.divider1);
        this.divider5 = itemView.findViewById(R.id.divider5);

        this.distancePanel = (RelativeLayout) itemView.findViewById(R.id.distance_panel);
        this.categoryView = (TextView) itemView.findViewById(R.id.helper_category);

        this.replyCountView = (TextView) itemView.findViewById(R.id.total_reply_count);
        this.statusView = (TextView) itemView.findViewById(R.id.helper_status);
        this.distanceCaption = (TextView) itemView.findViewById(R.id.distance_caption);
        this.adoptIcon = (ImageView) itemView.findViewById(R.id.adopt_icon);

        this.coinPrizeView = (TextView) itemView.findViewById(R.id.coin_prize_amount);

        this.imagesIcon = (ImageView) itemView.findViewById(R.id.work_images);
        this.audioIcon = (ImageView) itemView.findViewById(R.id.work_audio);
        this.chatIcon = (ImageView) itemView.findViewById(R.id.icon_chat);
        this.chatBadge = (TextView) itemView.findViewById(R.id.chat_badge);
        this.acquireButton = (TextView) itemView.findViewById(R.id.acquire_work_button);

        categoryImage = (ImageView) itemView.findViewById(R.id.helper_category_image);

        this.avatarOptions = avatarOptions;
        this.thumbOptions = thumbOptions;


        this.actionListener = actionListener;

        // Uses the looper of the thread that runs the constructor; playRecording hands it to the
        // audio player.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                // sent by the audio player this handler is passed to
                case 10:
                    // Message code 10 stops the shared player; every other code is ignored.
                    AudioPlayer.getInstance().stop();
                    break;
                default:
                    break;
                }
            }

        };

    }


    public int getPosition() {
        return position;
    }

    /**
     * Turns each stored image path into an absolute URL and keeps the order; add(i, ...) appends
     * because i always equals the list's current size. The caller must pass a non-null array.
     */
    private ArrayList<String> toStringList(String[] images) {
        ArrayList<String> imageList = new ArrayList<String>();
        for (int i = 0; i < images.length; i++) {
            imageList.add(i, ImageUrls.toAbsoluteUrl(images[i]));
        }
        return imageList;
    }

    /**
     * Call this on every use of the row. Text and visibility are reset from helpInfo, and tap
     * handlers are replaced so they capture this post. position and post are set first because the
     * handlers and later checks read them.
     */
    public void bind(final HelperManager helperManager, final HelpInfo helpInfo, int position, boolean enableBadge) {

        this.position = position;
        this.post = helpInfo;

        categoryView.setText(helperManager.getCategoryName(helpInfo.helpCategoryCode));
        // Puts the answer count in place of %d, e.g. 5 answers gives the caption with 5 in it.
        String total_reply = String.format("已有%d人抢", helpInfo.helpAnswerCount);
        replyCountView.setText(total_reply);

        // A post with no positive accountID hides the whole user panel, so avatar, name, badge and
        // profile taps apply only to posts that have an owner account.
        if (helpInfo.accountID > 0) {
            userInfoPanel.setVisibility(View.VISIBLE);
            String avatarUrl = ImageUrls.avatarUrl(helpInfo.accountID);
            ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, avatarOptions);

            // Name choice: for the viewer's own post, the localized "me" string; for a post tied
            // to an entity, entityName plus a suffix; otherwise the user's name.
            if (UserAccountManager.isAccountAndEntity(helpInfo.accountID, helpInfo.entityID)) {
                userName.setText(activity.getString(R.string.me));
            } else if (helpInfo.entityID > 0) {
                userName.setText(helpInfo.entityName + "(商)");
            } else {
                userName.setText(helpInfo.userName);
            }

            // The badge shows the helper message count only if the enableBadge argument is true,
            // the count is positive, the helper-update flag is 1, and the do-not-disturb flag is
            // 0, or is 2 while DateTimeUtils does not report night. E.g. do-not-disturb 2, update
            // 1 and count 4 hides the badge at night and shows "4" by day. Any other
            // do-not-disturb value hides it.
            if (enableBadge) {
                if (helpInfo.getHelperMsgCount() > 0) {
                    if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0) {
                        if (AppState.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
                            badgeText.setVisibility(View.VISIBLE);
                            badgeText.setText("" + helpInfo.getHelperMsgCount());
                        } else {
                            badgeText.setVisibility(View.GONE);
                        }

                    } else if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2) {
                        if (AppState.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
                            if (!"night".equalsIgnoreCase(DateTimeUtils.getDayOrNight())) {
                                badgeText.setVisibility(View.VISIBLE);
                                badgeText.setText("" + helpInfo.getHelperMsgCount());
                            } else {
                                badgeText.setVisibility(View.GONE);
                            }
                        } else {
                            badgeText.setVisibility(View.GONE);
                        }

                    } else {
                        badgeText.setVisibility(View.GONE);
                    }

                } else {
                    badgeText.setVisibility(View.GONE);
                }
            } else {
                badgeText.setVisibility(View.GONE);
            }

            avatarImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {


                        actionListener.onAction("profile", helpInfo, getPosition());

                    }
                }
            });
            userName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {

                        actionListener.onAction("profile", helpInfo, getPosition());

                    }
                }
            });

        } else {
            userInfoPanel.setVisibility(View.GONE);
        }


        // The update time is in seconds; multiplying by 1000L does the math in long milliseconds,
        // so large second counts cannot wrap as int math would. PrettyTime then renders the time
        // relative to now.
        publishTime.setText(prettyTime.format(DateTimeUtils.toDate(helpInfo.helpLastUpdateTime * 1000L)));

        contentView.setText(helpInfo.helpContent.contentText);
        // The owner always sees the full address. Others see it only when the post's displayed
        // flag is positive, and otherwise get a fixed caption saying the location is hidden.
        if (UserAccountManager.isAccountAndEntity(helpInfo.accountID, helpInfo.entityID)
                || helpInfo.helpContent.helpAddress.displayed > 0) {
            addressView.setText("派活位置:" + helpInfo.helpContent.helpAddress.city + helpInfo.helpContent.helpAddress.address);
        } else {
            addressView.setText("派活用户选择隐藏派活位置");
        }

        coinPrizeView.setText("悬赏" + helpInfo.helpCoinPrize + "个");

        // Opens the map with the post's coordinates and country and with the boolean extras set
        // false. The "helper" extra reads the post field, meaning the latest bound post.
        addressContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HelperMapActivity.class);
                intent.putExtra("picking_location", false);
                intent.putExtra("mark", false);
                intent.putExtra("focus_on_current_location", false);
                intent.putExtra("header", false);
                intent.putExtra("lat", helpInfo.helpContent.helpAddress.lat);
                intent.putExtra("lng", helpInfo.helpContent.helpAddress.lng);
                intent.putExtra("country", helpInfo.helpContent.helpAddress.country);
                intent.putExtra("helper", post);
                activity.startActivity(intent);
            }
        });

        if (helpInfo.helpContent.helpAddress.displayed > 0) {
            divider1.setVisibility(View.VISIBLE);
        } else {
            divider1.setVisibility(View.GONE);
        }

        // When isAccountAndOptionalEntity matches the poster, the distance panel and its divider
        // are removed. Otherwise an empty distance keeps the caption's space but hides its text.
        if (UserAccountManager.isAccountAndOptionalEntity(helpInfo.accountID, helpInfo.entityID)) {
            distancePanel.setVisibility(View.GONE);
            divider5.setVisibility(View.GONE);
        } else {
            distancePanel.setVisibility(View.VISIBLE);
            divider5.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(helpInfo.helpDistance)) {
                distanceCaption.setVisibility(View.INVISIBLE);
            } else {
                distanceCaption.setVisibility(View.VISIBLE);
                distanceCaption.setText(helpInfo.helpDistance);
            }

        }

        statusView.setText(helpInfo.getHelpStatusDesc(activity, helpInfo));

        setCategoryIcon(helpInfo);

        // Image and audio icons become INVISIBLE rather than GONE when there is nothing to show,
        // so the row keeps the same spacing.
        if (helpInfo.helpContent.images != null && helpInfo.helpContent.images.length > 0) {
            imagesIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageSlideshow(activity, 0, toStringList(helpInfo.helpContent.images));
                }
            });
            imagesIcon.setVisibility(View.VISIBLE);
        } else {
            imagesIcon.setVisibility(View.INVISIBLE);
        }

        if (helpInfo.helpContent.contentAudios != null && helpInfo.helpContent.contentAudios.length > 0) {

            // Only the first audio attachment can be played from the row.
            final String audioFile = helpInfo.helpContent.contentAudios[0].file;

            audioIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudioUrl(audioFile);
                }
            });

            audioIcon.setVisibility(View.VISIBLE);
        } else {
            audioIcon.setVisibility(View.INVISIBLE);
        }

        // Grab-button rule: status below 2, fewer than 3 workers, not the viewer's own post, and
        // helpHasGrabbed parsing to 0 or less. E.g. status 1, 2 workers and "0" shows the button;
        // 3 workers or status 2 hides it.
        if (helpInfo.helpStatus < 2 && helpInfo.workersCount < 3 && !UserAccountManager.isAccountAndEntity(
                helpInfo.accountID, helpInfo.entityID) && NumberUtil.parse(helpInfo.helpHasGrabbed) <= 0) {
            acquireButton.setVisibility(View.VISIBLE);
            acquireButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAction("reply", helpInfo, getPosition());
                    }
                }
            });
        } else {
            acquireButton.setVisibility(View.INVISIBLE);
        }

        // Statuses 2 through 4 inclusive show the adopt icon; 1 or 5 hides it.
        if (helpInfo.helpStatus >= 2 && helpInfo.helpStatus <= 4) {
            adoptIcon.setVisibility(View.VISIBLE);
        } else {
            adoptIcon.setVisibility(View.INVISIBLE);
        }


        // Chat is hidden when isAccountAndOptionalEntity matches the poster. Otherwise the badge
        // made visible here is decided again below from the session's unread count.
        if (UserAccountManager.isAccountAndOptionalEntity(post.accountID, post.entityID)) {
            chatIcon.setVisibility(View.INVISIBLE);
            chatBadge.setVisibility(View.INVISIBLE);
        } else {
            chatIcon.setVisibility(View.VISIBLE);
            chatBadge.setVisibility(View.VISIBLE);

            AccountInfo meInfo = AppState.getInstance().getAccountInfo();
            // Looks up the chat session between the signed-in account, whose id string is parsed
            // to a number, and the poster's account and entity. A null session hides the badge.
            ChatSession buddy = XMPPChatManager.getInstance().getSession(NumberUtil.parse(meInfo.getAccountId()), helpInfo.accountID, helpInfo.entityID);
            if (buddy != null && buddy.mSessionNewMsgCount > 0 &&
                    !UserAccountManager.isAccountAndEntity(helpInfo.accountID, helpInfo.entityID)) {
                chatBadge.setText("" + buddy.mSessionNewMsgCount);
                chatBadge.setVisibility(View.VISIBLE);
            } else {
                chatBadge.setVisibility(View.INVISIBLE);
            }

            chatIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {

                        actionListener.onAction("chat", helpInfo, getPosition());
                    }
                }
            });
        }

    }


    /**
     * Matches category codes 1 to 9, compared as strings, to their drawables. Any other code
     * leaves categoryImage unchanged, so a recycled row keeps the icon from its previous bind.
     */
    public void setCategoryIcon(final HelpInfo helpInfo) {
        String helpCategoryCode = helpInfo.helpCategoryCode + "";

        if (helpCategoryCode.equals("1")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_iccodeand));
        } else if (helpCategoryCode.equals("2")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icdo_sth_for_sb));
        } else if (helpCategoryCode.equals("3")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichousekeeping));
        } else if (helpCategoryCode.equals("4")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icprivatetutor));
        } else if (helpCategoryCode.equals("5")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_imaintenance));
        } else if (helpCategoryCode.equals("6")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichandling));
        } else if (helpCategoryCode.equals("7")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icthe_rescue));
        } else if (helpCategoryCode.equals("8")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icinquiries));
        } else if (helpCategoryCode.equals("9")) {
            categoryImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icother));
        }
    }

    /**
     * Starts the slideshow at the given index, passing the absolute image URLs and a localized
     * title; bind always starts at index 0.
     */
    private void openImageSlideshow(Context context, int position, ArrayList<String> images) {
        Intent i = new Intent(context, ImageSlideShowActivity.class);
        i.putExtra("images", images);
        i.putExtra("currentPosition", position);
        i.putExtra("title", context.getResources().getString(R.string.help_images));
        context.startActivity(i);
    }


    private Handler handler;

    /**
     * Temp copy for the current or last playback; the next playRecording deletes it first, so this
     * row leaves at most one such file.
     */
    private File lastSoundFile = null;

    /**
     * Copies the cached audio entry into a new .spx temp file in the app cache directory, then
     * plays that path with the handler attached. A null entry does nothing. If creating the temp
     * file fails, the entry is closed; if copying fails, the partial file is deleted. In either
     * case the exception reaches the caller and nothing plays.
     */
    private void playRecording(final AudioCache.CacheEntry audioNoteEntry) throws Exception {
        if (audioNoteEntry != null) {
            if (lastSoundFile != null) {
                lastSoundFile.delete();
                lastSoundFile = null;
            }
            File f = null;
            boolean copied = false;
            try {
                f = File.createTempFile("tmpSound", ".spx", StorageUtil.getCacheDir(activity));
                audioNoteEntry.copyTo(f);
                copied = true;
            } finally {
                if (f == null) {
                    audioNoteEntry.close();
                } else if (!copied) {
                    f.delete();
                }
            }
            // Recorded only after a successful copy, so the next call can delete it.
            lastSoundFile = f;


            AudioPlayer.getInstance().play(f.getAbsolutePath(), handler);
        }

    }

    /**
     * Works as a toggle. A tap while the shared player is playing only stops it, whichever row
     * started the sound. Otherwise it cancels any pending download, resolves the URL, and plays
     * from the cache or downloads first.
     */
    private void playAudioUrl(String audioURL) {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        } else {
            if (audioDownloader != null) {
                audioDownloader.cancel();
                audioDownloader = null;
            }

            // Values that do not start with "http:" or "https:" are treated as file names and
            // appended to the download endpoint.
            if (!audioURL.startsWith("http:") && !audioURL.startsWith("https:")) {
                audioURL = "http://media.example/apiv1/audio/download?audio=" + audioURL;
            }

            // play from the cache if present, otherwise download first
            try {
                // The URL is also the cache key. A hit plays at once, and any exception from the
                // lookup or from playback drops the tap without feedback.
                AudioCache.CacheEntry audioNoteEntry = WNBaseApplication.getInstance().fileCache.getEntry(audioURL);
                if (audioNoteEntry != null) {
                    playRecording(audioNoteEntry);
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // Uses the URL as both the source and the key. On success the callback looks the entry
            // up again by that key and plays it; a failed download and any playback exception are
            // ignored.
            audioDownloader = new AsyncDownloader(audioURL, audioURL, new AsyncDownloader.DownloadListener() {

                @Override
                public void onDownloadResult(boolean result, String key) {
                    if (result) {
                        try {
                            AudioCache.CacheEntry audioNoteEntry = WNBaseApplication.getInstance().fileCache.getEntry(key);
                            playRecording(audioNoteEntry);
                        } catch (Exception e) {


                        }

                    }
                }
            });
            audioDownloader.start();
        }
    }

}
