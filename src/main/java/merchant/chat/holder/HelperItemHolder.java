/*
 * Fills one list row from a help-request record and an answer record, and wires the row's taps.
 * bindHelp shows or hides the avatar, badges, address, distance, chat, image and audio views, and
 * stores the item and position in fields read later by the click handlers. Profile and chat taps
 * go to an ItemActionListener. Map and image taps start activities directly. Audio taps run
 * playAudioUrl, which plays a cached file or downloads it first, then copies it to a temp file
 * through playAudioStream. The constructor must run before any bind, and one holder can be
 * re-bound to different items.
 */
package merchant.chat.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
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
import com.wn.wnbase.util.AudioCache;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.AsyncDownloader;

import java.io.File;
import java.util.ArrayList;

import merchant.account.AccountInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.chat.ChatSession;
import merchant.common.ImageUrls;
import com.wn.merchant.R;
import merchant.audio.AudioPlayer;
import merchant.help.AnswerInfo;
import merchant.help.HelpInfo;
import merchant.session.AppState;

import org.ocpsoft.prettytime.PrettyTime;

public class HelperItemHolder {

	/**
	 * Callback for row taps; this class sends the actions "profile" and "chat", with the bound
	 * item and the position read at tap time.
	 */
	public interface ItemActionListener {
		public void onItemAction(String action, HelpInfo helper, int position);
	}

	View itemView;

	private Activity activity;

	private ImageView avatarView;
	private TextView badgeView;
	private TextView userNameView;
	private TextView addressView;
	private TextView categoryView;
	private TextView replyCountView;
	private TextView statusView;
	private TextView distanceView;
	private TextView coinPrizeView;
	private TextView contentView;
	private TextView publishTimeView;

	private ImageView workImagesView;
	private ImageView workAudioView;
	private ImageView chatIconView;
	private TextView chatBadgeView;

	private RelativeLayout userInfoPanel;
	private RelativeLayout distancePanel;

	private LinearLayout addressContainer;
	private View divider1;
	private View divider5;
	private ImageView categoryImageView;
	private ItemActionListener actionListener;
	/**
	 * Updated on every bindHelp; the listeners call getPosition when tapped, so a re-bound holder
	 * reports its newest position, not the one from when the listener was set.
	 */
	private int position;

	DisplayImageOptions displayOptions;
	DisplayImageOptions fallbackOptions;

	private PrettyTime prettyTime = new PrettyTime();

	/**
	 * Latest bound item; the map listener reads this field, not the captured parameter, when it
	 * builds its extras.
	 */
	private HelpInfo helpItem;
	private Handler messageHandler;
	/**
	 * At most one pending audio download per holder; a new playback request cancels the previous
	 * one.
	 */
	private AsyncDownloader audioDownloader;
	/**
	 * Temp copy of the last played audio, kept so the next playback can delete it.
	 */
	private File lastSoundFile;

	private TextView assignedView;

	private ImageView adoptIconView;

	public HelperItemHolder(Activity activity, View itemView, DisplayImageOptions displayOptions, DisplayImageOptions fallbackOptions,ItemActionListener actionListener) {
		this.activity = activity;
		this.itemView = itemView;
		avatarView = (ImageView) itemView.findViewById(R.id.avatar_image);
		badgeView = (TextView) itemView.findViewById(R.id.badge_helper_msg);
		userNameView = (TextView) itemView.findViewById(R.id.user_name);
		publishTimeView = (TextView) itemView.findViewById(R.id.helper_publish_time);
		userInfoPanel = (RelativeLayout) itemView.findViewById(R.id.user_info_panel);
		contentView = (TextView) itemView.findViewById(R.id.helper_content);
		addressView = (TextView) itemView.findViewById(R.id.helper_address);
		addressContainer = (LinearLayout) itemView.findViewById(R.id.helper_address_container);
		divider1 = itemView.findViewById(R.id.divider1);
		divider5 = itemView.findViewById(R.id.divider5);
		distancePanel = (RelativeLayout) itemView.findViewById(R.id.distance_panel);
		categoryView = (TextView) itemView.findViewById(R.id.helper_category);
		replyCountView = (TextView) itemView.findViewById(R.id.total_reply_count);
		statusView = (TextView) itemView.findViewById(R.id.helper_status);
		distanceView = (TextView) itemView.findViewById(R.id.distance_caption);
		coinPrizeView = (TextView) itemView.findViewById(R.id.coin_prize_amount);
		workImagesView = (ImageView) itemView.findViewById(R.id.work_images);
		workAudioView = (ImageView) itemView.findViewById(R.id.work_audio);
		chatIconView = (ImageView) itemView.findViewById(R.id.icon_chat);
		chatBadgeView = (TextView) itemView.findViewById(R.id.chat_badge);
		adoptIconView = (ImageView) itemView.findViewById(R.id.adopt_icon);
		assignedView = (TextView) itemView.findViewById(R.id.assigned_to_me);
		categoryImageView = (ImageView) itemView.findViewById(R.id.helper_category_image);
		this.displayOptions = displayOptions;
		this.fallbackOptions = fallbackOptions;
		this.actionListener = actionListener;
		// The handler goes to AudioPlayer.play, so the player can post to it; a message whose what
		// equals 10 stops the shared player.
		this.messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 10:
					AudioPlayer.getInstance().stop();
					break;
				}
			}
		};
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Converts each stored image path with ImageUrls.toAbsoluteUrl and keeps the order; an empty
	 * array gives an empty list.
	 */
	private ArrayList<String> toUrlList(String[] imgs) {
		ArrayList<String> imgList = new ArrayList<String>();
		for (int i = 0; i < imgs.length; i++) {
			imgList.add(i, ImageUrls.toAbsoluteUrl(imgs[i]));
		}
		return imgList;
	}

	/**
	 * Every visibility branch sets both states, so a recycled row is fully reset. The nullable
	 * pieces (images, audios, chat session) are checked before use; help, answer and helpContent
	 * are used without checks.
	 */
	public void bindHelp(HelperManager helperManger, final HelpInfo help, AnswerInfo answer, int position, boolean showNewMsgCount) {

		this.position = position;
		this.helpItem = help;

		categoryView.setText(helperManger.getCategoryName(help.helpCategoryCode));
		replyCountView.setText(help.helpAnswerCount + activity.getString(R.string.help_answers));

		// Only status values 2, 3 and 4 show the adopt icon; INVISIBLE rather than GONE keeps the
		// layout space.
		if (help.helpStatus >= 2 && help.helpStatus <= 4) {
			adoptIconView.setVisibility(View.VISIBLE);
		} else {
			adoptIconView.setVisibility(View.INVISIBLE);
		}

		if (answer.answerIsAccept > 0) {
			assignedView.setVisibility(View.VISIBLE);
			// One fixed label when the accepted answer belongs to the current account and entity,
			// the other label otherwise.
			if (UserAccountManager.isAccountAndEntity(answer.answerAccountID, answer.entityID)) {
				assignedView.setText("已指派给我");
			} else {
				assignedView.setText("已指派用户");
			}
		} else {
			assignedView.setVisibility(View.INVISIBLE);
		}
		// A poster with accountID 0 or less gets no user panel, and no profile click listeners are
		// set.
		if (help.accountID > 0) {
			userInfoPanel.setVisibility(View.VISIBLE);
			String avatar = ImageUrls.avatarUrl(help.accountID);
			ImageLoader.getInstance().displayImage(avatar, avatarView, displayOptions);
			// The display name is chosen in order: "me" for the current account and entity, then
			// the entity name when entityID > 0, otherwise the user name.
			if (UserAccountManager.isAccountAndEntity(help.accountID, help.entityID)) {
				// first check if it is me
				userNameView.setText(activity.getString(R.string.me));
			} else if (help.entityID > 0) {
				userNameView.setText(help.entityName);
			} else {
				userNameView.setText(help.userName);
			}
			// now update the badge view
			if (showNewMsgCount) {
				// The badge shows only when the count is above 0 and the helper-update flag is 1,
				// with the do-not-disturb flag either 0, or 2 outside "night". Example:
				// do-not-disturb 2, update 1, count 3 in daytime shows "3"; the same at night
				// hides it. Any other do-not-disturb value hides it.
				if (help.getHelperMsgCount() > 0) {
					if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 0) {
						if (AppState.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
							badgeView.setVisibility(View.VISIBLE);
							badgeView.setText("" + help.getHelperMsgCount());
						} else {
							badgeView.setVisibility(View.GONE);
						}
					} else {
						if (AppState.getInstance().getAccountInfo().getNewMsgDoNotDisturbFlag() == 2) {
							if (AppState.getInstance().getAccountInfo().getNewMsgHelperUpdateFlag() == 1) {
								String period = DateTimeUtils.getDayOrNight();
								if ("night".equalsIgnoreCase(period)) {
									badgeView.setVisibility(View.GONE);
								} else {
									badgeView.setVisibility(View.VISIBLE);
									badgeView.setText("" + help.getHelperMsgCount());
								}
							} else {
								badgeView.setVisibility(View.GONE);
							}
						} else {
							badgeView.setVisibility(View.GONE);
						}
					}
				} else {
					badgeView.setVisibility(View.GONE);
				}
			} else {
				badgeView.setVisibility(View.GONE);
			}
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionListener != null) {
						actionListener.onItemAction("profile", help, getPosition());
					}
				}
			});
			userNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionListener != null) {
						actionListener.onItemAction("profile", help, getPosition());
					}
				}
			});

		} else {
			userInfoPanel.setVisibility(View.GONE);
		}
		// helpLastUpdateTime is in seconds; the long literal 1000l makes the product a long. For
		// example, 1500000000 becomes 1500000000000 ms without int overflow.
		publishTimeView.setText(prettyTime.format(DateTimeUtils.toDate(1000l * help.helpLastUpdateTime)));
		contentView.setText(help.helpContent.contentText);
		// A poster other than the current account with displayed <= 0 gets the hidden-location
		// text; the container below is gone in that case anyway.
		if (!UserAccountManager.isAccountAndEntity(help.accountID, help.entityID) && help.helpContent.helpAddress.displayed <= 0) {
			addressView.setText("派活用户选择隐藏派活位置");
		} else {
			addressView.setText("派活位置:" + help.helpContent.helpAddress.city + help.helpContent.helpAddress.address);
		}
		coinPrizeView.setText("悬赏" + help.helpCoinPrize + "个");
		// The map activity opens read-only: no picking, no marker, no focus on the current
		// location and no header, centered on the help address.
		addressContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show helper map detail
				Intent openHelperMapActivity = new Intent(activity, HelperMapActivity.class);
				openHelperMapActivity.putExtra("picking_location", false);
				openHelperMapActivity.putExtra("mark", false);
				openHelperMapActivity.putExtra("focus_on_current_location", false);
				openHelperMapActivity.putExtra("header", false);
				openHelperMapActivity.putExtra("lat", help.helpContent.helpAddress.lat);
				openHelperMapActivity.putExtra("lng", help.helpContent.helpAddress.lng);
				openHelperMapActivity.putExtra("country", help.helpContent.helpAddress.country);
				openHelperMapActivity.putExtra("helper", helpItem);
				activity.startActivity(openHelperMapActivity);
			}
		});

		// The container visibility depends only on displayed > 0, even for the user's own posts,
		// and divider1 follows it.
		if (help.helpContent.helpAddress.displayed > 0) {
			addressContainer.setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);
		} else {
			addressContainer.setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);
		}

		// Distance is hidden for the user's own posts. For other posts the panel stays visible,
		// and an empty distance string only blanks the caption.
		if (UserAccountManager.isAccountAndOptionalEntity(help.accountID, help.entityID)) {
			distancePanel.setVisibility(View.GONE);
			divider5.setVisibility(View.GONE);
		} else {
			distancePanel.setVisibility(View.VISIBLE);
			divider5.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(help.helpDistance)) {
				distanceView.setVisibility(View.INVISIBLE);
			} else {
				distanceView.setVisibility(View.VISIBLE);
				distanceView.setText(help.helpDistance);
			}
		}

		statusView.setText(help.getHelpStatusDesc(activity, help));
		bindCategoryIcon(help);

		// The slide show always opens at index 0 with the full URL list; the list is built at tap
		// time from the captured item.
		if (help.helpContent.images != null && help.helpContent.images.length > 0) {
			workImagesView.setVisibility(View.VISIBLE);
			workImagesView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startImageSlideShow(activity, 0, toUrlList(help.helpContent.images));
				}
			});
		} else {
			workImagesView.setVisibility(View.INVISIBLE);
		}

		if (help.helpContent.contentAudios != null && help.helpContent.contentAudios.length > 0) {
			workAudioView.setVisibility(View.VISIBLE);
			// Only the first audio attachment is playable from the row.
			final String audioUrl = help.helpContent.contentAudios[0].file;
			workAudioView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAudioUrl(audioUrl);
				}
			});
		} else {
			workAudioView.setVisibility(View.INVISIBLE);
		}

		// The chat icon and badge hide for the user's own posts. Otherwise the badge is first made
		// visible, then hidden again when there is no session or no new messages.
		if (UserAccountManager.isAccountAndOptionalEntity(helpItem.accountID, helpItem.entityID)) {
			chatIconView.setVisibility(View.INVISIBLE);
			chatBadgeView.setVisibility(View.INVISIBLE);
		} else {
			chatIconView.setVisibility(View.VISIBLE);
			chatBadgeView.setVisibility(View.VISIBLE);
			AccountInfo account = AppState.getInstance().getAccountInfo();
			// The session is found by the formatted current account id together with the poster's
			// account and entity ids.
			final ChatSession session = XMPPChatManager.getInstance().getSession(NumberUtil.formatAccountId(account.getAccountId()), help.accountID, help.entityID);
			if (session != null && session.mSessionNewMsgCount > 0) {
				chatBadgeView.setText("" + session.mSessionNewMsgCount);
			} else {
				chatBadgeView.setVisibility(View.INVISIBLE);
			}

			chatIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionListener != null) {
						actionListener.onItemAction("chat", help, getPosition());
					}
				}
			});
		}
	}

	/**
	 * The code is compared as its decimal string, "1" through "9"; any other code leaves the image
	 * view showing whatever drawable it already had.
	 */
	public void bindCategoryIcon(HelpInfo help) {
		String s = "" + help.helpCategoryCode;
		if (s.equals("1")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_iccodeand));
		} else if (s.equals("2")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icdo_sth_for_sb));
		} else if (s.equals("3")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichousekeeping));
		} else if (s.equals("4")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icprivatetutor));
		} else if (s.equals("5")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_imaintenance));
		} else if (s.equals("6")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_ichandling));
		} else if (s.equals("7")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icthe_rescue));
		} else if (s.equals("8")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icinquiries));
		} else if (s.equals("9")) {
			categoryImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.t_icother));
		}
	}

	/**
	 * "currentPosition" is the start index in imgUrls, not the row position.
	 */
	private void startImageSlideShow(Context context, int position, ArrayList<String> imgUrls) {
		Intent intent = new Intent(context, ImageSlideShowActivity.class);
		intent.putExtra("images", imgUrls);
		intent.putExtra("currentPosition", position);
		intent.putExtra("title", context.getResources().getString(R.string.help_images));
		context.startActivity(intent);
	}

	/**
	 * A null entry does nothing. Each call deletes the temp file of the previous call, writes the
	 * cached stream to a new ".spx" temp file in the cache dir and releases the entry before
	 * playback starts.
	 */
	private void playAudioStream(AudioCache.CacheEntry cacheEntry) throws Exception {
		if (cacheEntry != null) {
			if (lastSoundFile != null) {
				lastSoundFile.delete();
			}
			// createTempFile picks a fresh unique name in the cache dir each call, so deleting the
			// previous file never touches the one being played.
			File tempFile = File.createTempFile("tmpSound", ".spx", StorageUtil.getCacheDir(activity));
			lastSoundFile = tempFile;
			cacheEntry.copyTo(tempFile);
			AudioPlayer.getInstance().play(tempFile.getAbsolutePath(), messageHandler);
		}
	}

	/**
	 * Acts as a toggle: a tap while anything is playing only stops playback; a tap while idle
	 * cancels any pending download and starts this audio.
	 */
	private void playAudioUrl(String audioName) {
		if (AudioPlayer.getInstance().isPlaying()) {
			AudioPlayer.getInstance().stop();
		} else {
			if (audioDownloader != null) {
				audioDownloader.cancel();
				audioDownloader = null;
			}
			String url = audioName;
			// Anything not starting with "http:" or "https:" is sent as the audio query parameter
			// of the download endpoint.
			if (!url.startsWith("http:") && !url.startsWith("https:")) {
				url = "http://media.example/apiv1/audio/download?audio=" + url;
			}

			try {
				// A cache hit plays at once. Any exception from the lookup or from copying and
				// playing ends the call silently, without starting a download.
				AudioCache.CacheEntry cacheEntry = WNBaseApplication.getInstance().fileCache.get(url);
				if (cacheEntry != null) {
					playAudioStream(cacheEntry);
					return;
				}
			} catch (Exception e) {
				return;
			}

			// not cached yet: download first, then play from the cache
			audioDownloader = new AsyncDownloader(url, url, new AsyncDownloader.DownloadListener() {
				@Override
				public void onDownloadResult(boolean success, String audioUrl) {
					if (success) {
						try {
							AudioCache.CacheEntry cacheEntry = WNBaseApplication.getInstance().fileCache.get(audioUrl);
							playAudioStream(cacheEntry);
						} catch (Exception e) {
							return;
						}
					}
				}
			});
			audioDownloader.start();
		}
	}
}
