/*
 * Fills one answer row of a help request from an AnswerInfo and its HelpInfo, and wires up the
 * row's taps. The constructor looks up the child views once. bind must run before any tap, because
 * it stores the answer and installs the click listeners, and it can run again to refill the same
 * views. Avatar, name, chat, assign and confirmed-finish taps go to the OnAnswerActionListener as
 * an action string plus the answer and its position. The map, the image slideshow and audio
 * playback are handled here through the shared AudioPlayer, the application file cache and an
 * AsyncDownloader.
 */
package merchant.chat.holder;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.CustomLocationMapActivity;
import com.wn.wnbase.activities.ImageSlideShowActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.managers.XMPPChatManager;
import com.wn.wnbase.util.AsyncDownloader;
import com.wn.wnbase.util.AudioCache.CacheEntry;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

import merchant.account.AccountInfo;
import merchant.audio.AudioPlayer;
import merchant.chat.ChatSession;
import merchant.common.ImageUrls;
import merchant.help.AnswerInfo;
import merchant.help.HelpInfo;
import com.wn.merchant.R;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

public class AnswerHolder {

    /**
     * Receives the actions this row raises: "assign", "profile" (from the avatar or the name),
     * "chat", and "finish", which is sent only after the confirm dialog. Each comes with the bound
     * answer and the position that was given to bind.
     */
    public static interface OnAnswerActionListener {
        void onAnswerAction(String action, AnswerInfo answerInfo, int position);
    }

    /**
     * displayOptions is what bind passes to ImageLoader when it loads the avatar.
     */
    DisplayImageOptions displayOptions, fallbackOptions;

    private ImageView avatarView;
    private TextView userNameView;

    private TextView replyTimeView;

    private TextView replyContentView;

    private TextView replyAddressView;

    private LinearLayout addressContainer;

    private TextView distanceView;

    private TextView assignButton;

    private ImageView workImagesView;

    private ImageView workAudioView;

    private ImageView chatIconView;

    private TextView chatBadgeView;

    private TextView assignedToMeView;

    private TextView finishButton;

    private OnAnswerActionListener listener;

    private AnswerInfo answer;

    /**
     * Formats the answer's update time relative to the current time.
     */
    private PrettyTime timeFormatter = new PrettyTime();

    private Activity activity;
    /**
     * Passed to AudioPlayer.play. When the player posts message code 10, this handler stops
     * playback; the temp copy stays on disk until the next playAudioStream call deletes it.
     */
    private Handler playbackHandler;

    /**
     * Pending download started by playAudio. A later playAudio call cancels it and drops it before
     * starting a new attempt.
     */
    private AsyncDownloader audioDownloader;

    /**
     * Temp copy of the cache entry that was last played; the next playAudioStream call deletes it.
     */
    private File lastSoundFile;

    /**
     * parent must contain every id looked up below. A missing id leaves that field null and a bind
     * call then fails; an id on a different widget type fails the cast here. Nothing is shown
     * until bind is called.
     */
    public AnswerHolder(final Activity activity, View parent, DisplayImageOptions displayOpts, DisplayImageOptions fallbackDisplayOpts, OnAnswerActionListener l) {
        this.activity = activity;

        avatarView = (ImageView) parent.findViewById(R.id.avatar_image);
        userNameView = (TextView) parent.findViewById(R.id.user_name);
        replyTimeView = (TextView) parent.findViewById(R.id.helper_reply_time);
        replyContentView = (TextView) parent.findViewById(R.id.reply_content);
        replyAddressView = (TextView) parent.findViewById(R.id.reply_address);
        addressContainer = (LinearLayout) parent.findViewById(R.id.replay_address_container);
        distanceView = (TextView) parent.findViewById(R.id.distance_caption);
        assignButton = (TextView) parent.findViewById(R.id.assign_button);
        assignedToMeView = (TextView) parent.findViewById(R.id.assigned_to_me);
        workImagesView = (ImageView) parent.findViewById(R.id.work_images);
        workAudioView = (ImageView) parent.findViewById(R.id.work_audio);
        chatIconView = (ImageView) parent.findViewById(R.id.icon_chat);
        chatBadgeView = (TextView) parent.findViewById(R.id.chat_badge);
        finishButton = (TextView) parent.findViewById(R.id.finish_button);

        displayOptions = displayOpts;
        fallbackOptions = fallbackDisplayOpts;
        listener = l;

        // new Handler() attaches to the looper of the thread running the constructor, so the
        // holder has to be built on a thread that has a looper, normally the UI thread.
        playbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10:
                        AudioPlayer.getInstance().stop();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Sets the text, visibility and listeners of every view for this answer. help supplies the
     * request owner, its status and the address text. position is only handed back through the
     * listener callbacks.
     */
    public void bind(final AnswerInfo answer, HelpInfo help, boolean usable, final int position) {
        this.answer = answer;

        // The first-person label is used when isAccountAndEntity matches the answer's account and
        // entity. Otherwise, when entityID > 0, the entity name is shown with a merchant suffix;
        // in all other cases the plain user name is shown.
        if (UserAccountManager.isAccountAndEntity(answer.answerAccountID, answer.entityID)) {
            userNameView.setText("我");
        } else if (answer.entityID > 0) {
            userNameView.setText(answer.entityName + "(商)");
        } else {
            userNameView.setText(answer.answerUserName);
        }

        // Scaled by 1000 as a long before conversion, so an int seconds value can't overflow on
        // the way to milliseconds.
        replyTimeView.setText(timeFormatter.format(DateTimeUtils.toDate(answer.answerLastUpdateTime * 1000l)));

        replyContentView.setText(answer.answerContent.contentText);

        // The address is shown when the answer's account and entity pass isAccountAndEntity, or
        // when the answer's address has displayed > 0; otherwise a hidden-location notice appears.
        // The text is built from help's city and address, while the map tap below uses the
        // answer's own coordinates.
        if (UserAccountManager.isAccountAndEntity(answer.answerAccountID, answer.entityID) || answer.answerContent.helpAddress.displayed > 0) {
            replyAddressView.setText("抢活位置:" + help.helpContent.helpAddress.city + help.helpContent.helpAddress.address);
        } else {
            replyAddressView.setText("抢活用户选择隐藏其位置");
        }

        // An empty or null distance clears the label, so text from an earlier bind on these views
        // doesn't remain.
        if (TextUtils.isEmpty(answer.answerDistance)) {
            distanceView.setText("");
        } else {
            distanceView.setText(answer.answerDistance);
        }
        // Opens the map in view mode with a marker at the answer's lat/lng and no header. The
        // listener is replaced on each bind, so it reads the answer from the latest call.
        addressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CustomLocationMapActivity.class);
                intent.putExtra("picking_location", false);
                intent.putExtra("mark", true);
                intent.putExtra("header", false);
                intent.putExtra("lat", answer.answerContent.helpAddress.lat);
                intent.putExtra("lng", answer.answerContent.helpAddress.lng);
                intent.putExtra("country", answer.answerContent.helpAddress.country);
                activity.startActivity(intent);
            }
        });

        // All three status views are reset first because bind can run again on the same views.
        // Each branch below then only turns on what applies.
        finishButton.setVisibility(View.GONE);
        assignButton.setVisibility(View.GONE);
        assignedToMeView.setVisibility(View.INVISIBLE);

        // For an accepted answer the assigned label is shown, and the request owner also gets the
        // finish button while helpStatus is 2. For an answer that isn't accepted, the owner gets
        // the assign button only while helpStatus is 1.
        if (answer.answerIsAccept > 0) {
            if (UserAccountManager.isAccountAndEntity(help.accountID, help.entityID)) {
                if (help.helpStatus == 2) {
                    finishButton.setVisibility(View.VISIBLE);
                }
                assignButton.setVisibility(View.GONE);
            }

            assignedToMeView.setVisibility(View.VISIBLE);
            if (UserAccountManager.isAccountAndEntity(answer.answerAccountID, answer.entityID)) {
                assignedToMeView.setText("已指派给我");
            } else {
                assignedToMeView.setText("已指派给该用户");
            }
        }
        else if (UserAccountManager.isAccountAndEntity(help.accountID, help.entityID) && help.helpStatus == 1) {
            assignButton.setVisibility(View.VISIBLE);
            // An assign tap is forwarded as "assign"; with no listener it does nothing.
            assignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerAction("assign", answer, position);
                    }
                }
            });
        }

        // The address row is hidden for the answer whose account and entity pass
        // isAccountAndEntity, and shown for all other answers.
        if (!UserAccountManager.isAccountAndEntity(answer.answerAccountID, answer.entityID)) {
            addressContainer.setVisibility(View.VISIBLE);
        } else {
            addressContainer.setVisibility(View.GONE);
        }

        // The avatar URL is derived from the answerer's account ID alone. Tapping either the
        // avatar or the name raises "profile".
        String headImage = ImageUrls.avatarUrl(answer.answerAccountID);
        ImageLoader.getInstance().displayImage(headImage, avatarView, displayOptions);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAnswerAction("profile", answer, position);
                }
            }
        });

        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAnswerAction("profile", answer, position);
                }
            }
        });

        // The images icon appears only when the image array is non-empty. A tap turns every path
        // into an absolute URL and opens the slideshow at index 0. INVISIBLE keeps the icon's
        // space in the layout.
        if (answer.answerContent.images != null && answer.answerContent.images.length > 0) {
            workImagesView.setVisibility(View.VISIBLE);
            workImagesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageSlideshow(activity, 0, buildImageUrls(answer.answerContent.images));
                }
            });
        } else {
            workImagesView.setVisibility(View.INVISIBLE);
        }

        // Only the first audio entry can be played from this row; its file value is captured for
        // the click handler.
        if (answer.answerContent.contentAudios != null && answer.answerContent.contentAudios.length > 0) {
            final String file = answer.answerContent.contentAudios[0].file;
            workAudioView.setVisibility(View.VISIBLE);
            workAudioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(file);
                }
            });
        } else {
            workAudioView.setVisibility(View.INVISIBLE);
        }

        // Chat is offered unless isAccountAndOptionalEntity matches the answerer. The session is
        // looked up by the AppState account ID parsed to a number plus the answerer's account and
        // entity. The badge shows the session's new-message count and is hidden when there is no
        // session or the count is 0.
        if (!UserAccountManager.isAccountAndOptionalEntity(answer.answerAccountID, answer.entityID)) {
            chatIconView.setVisibility(View.VISIBLE);
            chatBadgeView.setVisibility(View.VISIBLE);
            AccountInfo account = AppState.getInstance().getAccountInfo();
            ChatSession chatSession = XMPPChatManager.getInstance().getSession(NumberUtil.parseNumber(account.getAccountId()), answer.answerAccountID, answer.entityID);
            if (chatSession != null && chatSession.mSessionNewMsgCount > 0) {
                chatBadgeView.setText(chatSession.mSessionNewMsgCount + "");
            } else {
                chatBadgeView.setVisibility(View.INVISIBLE);
            }
            chatIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAnswerAction("chat", answer, position);
                    }
                }
            });
        } else {
            chatIconView.setVisibility(View.INVISIBLE);
            chatBadgeView.setVisibility(View.INVISIBLE);
        }

        // A finish tap only opens the confirm dialog; "finish" reaches the listener only after
        // Confirm is pressed.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinishDialog(answer, position);
            }
        });
    }

    /**
     * Builds a dialog with no title from the confirm layout and fills in the title, the message
     * and two buttons. Cancel just dismisses it. Confirm dismisses it and then raises "finish"
     * with the answer and position passed in. requestWindowFeature has to come before
     * setContentView, as Android requires.
     */
    private void showFinishDialog(final AnswerInfo answer, final int position) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);

        dialog.setTitle("");
        dialog.show();
        TextView titleTextView = (TextView) dialog.findViewById(R.id.text_title);
        titleTextView.setText("确认");
        TextView textView = (TextView) dialog.findViewById(R.id.text);
        textView.setText("您是否确认活已完成并打算支付赏金？如果确认活已完成，请点击\"确认\"按钮，赏金将会被支付，否则请按\"取消\"按钮。");
        TextView leftButton = (TextView) dialog.findViewById(R.id.button1);
        leftButton.setText(activity.getString(R.string.cancel));
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView rightButton = (TextView) dialog.findViewById(R.id.button2);
        rightButton.setText(activity.getString(R.string.confirm));
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onAnswerAction("finish", answer, position);
                }
            }
        });

        dialog.show();
    }

    /**
     * Keeps the input order: entry i of images becomes entry i of the list after going through
     * ImageUrls.toAbsoluteUrl. bind only calls this with a non-null, non-empty array.
     */
    private ArrayList<String> buildImageUrls(String images[]) {
        final ArrayList<String> images1 = new ArrayList<String>();
        for (int i = 0; i < images.length; i++) {
            images1.add(i, ImageUrls.toAbsoluteUrl(images[i]));
        }
        return images1;
    }

    /**
     * Starts the slideshow with the URL list, the start index pos and a title taken from
     * resources.
     */
    private void showImageSlideshow(Context context, int pos, final ArrayList<String> images) {
        Intent intent = new Intent(context, ImageSlideShowActivity.class);
        intent.putExtra("images", images);
        intent.putExtra("currentPosition", pos);
        intent.putExtra("title", context.getResources().getString(R.string.help_images));
        context.startActivity(intent);
    }

    /**
     * Copies the cached entry into a new temp .spx file, closes both streams, then plays that
     * path. The temp file of the previous call is deleted first. A null entry does nothing.
     */
    private void playAudioStream(CacheEntry entry) throws Exception {
        if (entry != null) {
            if (lastSoundFile != null) {
                lastSoundFile.delete();
            }
            File tmpFile = File.createTempFile("tmpSound", ".spx", StorageUtil.getTempDir(activity));
            lastSoundFile = tmpFile;
            entry.copyTo(tmpFile);

            AudioPlayer.getInstance().play(tmpFile.getAbsolutePath(), playbackHandler);
        }
    }

    /**
     * A tap while the shared AudioPlayer is playing only stops it, whichever row started it.
     * Otherwise a cached copy plays at once, or else a download starts and the result is played
     * from the cache on success. Failures are silent: a cache or playback exception ends the
     * attempt, and a failed download plays nothing.
     */
    private void playAudio(String url) {
        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        } else {
            if (audioDownloader != null) {
                audioDownloader.cancel();
                audioDownloader = null;
            }
            String fullURL = url;
            // Only values starting with "http:" or "https:" are used as-is. Anything else is
            // treated as an audio name and appended to the download endpoint.
            if (!fullURL.startsWith("http:") && !fullURL.startsWith("https:")) {
                fullURL = "http://media.example/app/apiv1/audio/download?audio=" + fullURL;
            }

            try {
                // The cache is keyed by the full URL. A hit plays immediately and skips the
                // download.
                CacheEntry entry = WNBaseApplication.getInstance().fileCache.get(fullURL);
                if (entry != null) {
                    playAudioStream(entry);
                    return;
                }
            } catch (Exception ex) {
                return;
            }

            // On success, fileNameOrError is used as the cache key to fetch what was just
            // downloaded, and that entry is then played.
            audioDownloader = new AsyncDownloader(fullURL, fullURL, new AsyncDownloader.DownloadListener() {
                @Override
                public void onDownloadResult(boolean succeeded, String fileNameOrError) {
                    if (succeeded) {
                        CacheEntry entry = null;
                        try {
                            entry = WNBaseApplication.getInstance().fileCache.get(fileNameOrError);
                            playAudioStream(entry);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            audioDownloader.start();
        }
    }

}
