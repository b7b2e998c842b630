/*
 * Shows a chat voice message as a bubble button with a playing animation, a spinner and a duration
 * label, and plays the message on tap. Playback prefers a local file, then the application file
 * cache, then an AsyncDownloader, all through the shared AudioPlayer singleton, with
 * playbackHandler receiving the player's end message. The message's mMessageState is the state
 * that ties these parts together: it is PLAYING while the sound runs and READY after it ends or
 * fails. bind reads that state to restore the animation, and refreshErrorLabel reads it to choose
 * between spinner and icon.
 */
package merchant.chat.holder;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wn.wnbase.activities.ChattingActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.AsyncDownloader;
import com.wn.wnbase.util.AudioCache.CacheEntry;
import com.wn.wnbase.util.StorageUtil;

import java.io.File;

import merchant.audio.AudioPlayer;
import merchant.chat.ChatMessage;
import com.wn.merchant.R;

public class AudioMessageHolder extends MessageViewHolder implements View.OnClickListener {
    
    public Button audioButton;

    private ImageView voiceIconView;

    private ProgressBar loadingView;
  
    private TextView durationView;

    private Handler playbackHandler;

    private AsyncDownloader audioDownloader;

    /**
     * The message that started the current playback. It is kept apart from message because the
     * holder may be bound to another message before playback or a download ends.
     */
    private ChatMessage playingMessage;

    /**
     * Temp copy of a cache entry being played. It is deleted by the next playStream call or when
     * the player posts code 10; local files played directly are never stored here.
     */
    private File tmpSoundFile;

    /**
     * msgType 0 selects the left-side layout and any other value the right-side one. The bubble is
     * inflated straight into the inherited container.
     */
    public AudioMessageHolder(ChattingActivity activity, LayoutInflater inflater, View parent, int msgType) {
        super(activity, inflater, parent);
        int audioMessageLayoutId = msgType == 0 ? R.layout.chatting_item_left_audio : R.layout.chatting_item_right_audio;
        View messageView = inflater.inflate(audioMessageLayoutId, this.container, true);
        this.audioButton = (Button)messageView.findViewById(R.id.btn_audio);
        this.voiceIconView = (ImageView)messageView.findViewById(R.id.voice_animation_image);
        this.loadingView = (ProgressBar)messageView.findViewById(R.id.loading_progress);
        // This view is looked up on the parent rather than the inflated bubble, so it can be null.
        // The updates in bind check for null.
        this.durationView = (TextView)parent.findViewById(R.id.audio_duration_label);

        // Given to AudioPlayer.play. When the player posts what == 10, the animation and the state
        // of the message that started playing are reset to READY before the player is stopped and
        // the temp copy deleted.
        this.playbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 10: {
                        AudioMessageHolder.this.setPlayingAnimation(Boolean.valueOf(false));
                        if (AudioMessageHolder.this.playingMessage != null) {
                            AudioMessageHolder.this.playingMessage.mMessageState = ChatMessage.MessageState.READY;
                        }

                        AudioPlayer.getInstance().stop();
                        if (AudioMessageHolder.this.tmpSoundFile != null) {
                            AudioMessageHolder.this.tmpSoundFile.delete();
                            AudioMessageHolder.this.tmpSoundFile = null;
                        }
                        break;
                    }

                    default: break;
                }
            }
        };
    }

    /**
     * Restores the animation from the message state, so a message that is still PLAYING keeps
     * animating after a rebind.
     */
    @Override
    public void bind(ChatMessage msg) {
        super.bind(msg);
        if(this.message.mMessageState == ChatMessage.MessageState.PLAYING) {
            this.setPlayingAnimation(Boolean.valueOf(true));
        } else {
            this.setPlayingAnimation(Boolean.valueOf(false));
        }
        
        if (this.durationView != null) {
            this.durationView.setVisibility(View.VISIBLE);
        }
        
        String durationString = null;
        // The duration comes from the message JSON. A missing or non-numeric value throws, and the
        // catch leaves the label text and the button width as they were. A label for a duration of
        // 0 or less reads 1.
        try {
            durationString = msg.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_DURATION_KEY);
            int duration = Integer.parseInt(durationString);
            if (duration <= 0) {
                durationString = "1";
            }
            if (this.durationView != null) {
                this.durationView.setText(durationString + "\"");
            }
            ViewGroup.LayoutParams lp = audioButton.getLayoutParams();
            // button width grows by 20 per unit of duration from 80, capped at 240
            final int maxLength = 240;
            // For example, 1 gives 80, 5 gives 160, and 9 or more reaches the 240 cap.
            int l = 80 + (duration - 1) * 20;
            if (l >= maxLength) {
                l = maxLength;
            }
            lp.width = l;
            audioButton.setLayoutParams(lp);
        } catch (Exception e) {
        }
        
        // The click listener and the spinner/icon state are set again on every bind.
        this.audioButton.setOnClickListener(this);
        this.refreshErrorLabel();
    }

    /**
     * A tap while any audio is playing only stops it, even if another message started it.
     * Otherwise playback starts when this message is READY or its direction is 1; a direction-0
     * message in any other state ignores the tap.
     */
    @Override
    public void onClick(View v) {
        if (message != null) {
            if (AudioPlayer.getInstance().isPlaying()) {
                AudioPlayer.getInstance().stop();
            } else if(this.message.mMessageState == ChatMessage.MessageState.READY || this.message.mMessageDirection == 1) {
                this.playAudio();
            }
        }
    }

    /**
     * Deletes this holder's previous temp copy, copies the cache entry into a new .spx temp file
     * and plays that path. A null entry plays nothing.
     */
    private void playStream(CacheEntry entry) throws Exception {
        if (entry != null) {
            if (this.tmpSoundFile != null) {
                this.tmpSoundFile.delete();
            }
            File tmpFile = File.createTempFile("tmpSound", ".spx", StorageUtil.getTempDir(activity));
            this.tmpSoundFile = tmpFile;
            entry.copyTo(tmpFile);

            AudioPlayer.getInstance().play(tmpFile.getAbsolutePath(), playbackHandler);
        }
    }

    /**
     * Plays a local path directly, without a temp copy; null is ignored.
     */
    private void playAudioFile(String aFile) throws Exception {
        if (aFile != null) {
            AudioPlayer.getInstance().play(aFile, playbackHandler);
        }
    }

    /**
     * A local file at AUDIO_FILE_KEY is preferred when it exists on disk. Otherwise the URL is
     * used, prefixed like in AnswerHolder. The state is set to PLAYING before starting so that a
     * rebind shows the animation. Exceptions caught below and a failed download reset it to READY.
     */
    protected void playAudio() {
        String audioFile = null;
        // The local path is dropped when the file no longer exists, so the URL branch runs
        // instead.
        if (!TextUtils.isEmpty(message.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_KEY))) {
            Log.d("ChatAudioMessageHolder", "play audio file: " + message.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_KEY));
            audioFile = message.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_KEY);
            File file = new File(audioFile);
            if (!file.exists()) {
                audioFile = null;
            }
        }

        String audioURLString = null;
        if (audioFile == null && !TextUtils.isEmpty(message.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_URL))) {
            Log.d("ChatAudioMessageHolder", "play audio file: " + message.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_URL));
            audioURLString = message.getJSONStringValue(ChatMessage.AUDIO_MESSAGE_AUDIO_FILE_URL);
            if (!audioURLString.startsWith("http:") && !audioURLString.startsWith("https:")) {
                audioURLString = "http://media.example/app/apiv1/audio/download?audio=" + audioURLString;
            }
        }
        this.setPlayingAnimation(Boolean.valueOf(true));
        this.message.mMessageState = ChatMessage.MessageState.PLAYING;
        this.playingMessage = this.message;

        // An earlier pending download is cancelled and dropped before the new attempt starts.
        if (audioDownloader != null) {
            audioDownloader.cancel();
            audioDownloader = null;
        }
        if (audioFile != null) {
            try {
                playAudioFile(audioFile);
            } catch (Exception e) {
                this.setPlayingAnimation(Boolean.valueOf(false));
                this.message.mMessageState = ChatMessage.MessageState.READY;
            }
        } else {
            try {
                // Cached copies are keyed by the full URL, which is the same key the downloader is
                // given.
                CacheEntry entry = WNBaseApplication.getInstance().fileCache.get(audioURLString);
                if (entry != null) {
                    playStream(entry);
                    return;
                }
            } catch (Exception ex) {
                this.setPlayingAnimation(Boolean.valueOf(false));
                this.message.mMessageState = ChatMessage.MessageState.READY;
                return;
            }

            // The callback resets playingMessage rather than message, because the holder may be
            // showing another message by the time the download ends.
            audioDownloader = new AsyncDownloader(audioURLString, audioURLString, new AsyncDownloader.DownloadListener() {
                @Override
                public void onDownloadResult(boolean succeeded, String fileNameOrError) {
                    if (succeeded) {
                        CacheEntry entry = null;
                        try {
                            entry = WNBaseApplication.getInstance().fileCache.get(fileNameOrError);
                            playStream(entry);
                        } catch (Exception e) {
                            AudioMessageHolder.this.setPlayingAnimation(Boolean.valueOf(false));
                            AudioMessageHolder.this.playingMessage.mMessageState = ChatMessage.MessageState.READY;
                        }
                    } else {
                        AudioMessageHolder.this.setPlayingAnimation(Boolean.valueOf(false));
                        AudioMessageHolder.this.playingMessage.mMessageState = ChatMessage.MessageState.READY;
                    }
                }
            });
            audioDownloader.start();
        }
    }

    /**
     * LOADING swaps the voice icon for the spinner; READY and FAILED show the icon and hide the
     * spinner. Any other state, such as PLAYING, leaves both views as they were.
     */
    @Override
    protected void refreshErrorLabel() {
        super.refreshErrorLabel();
        if (this.message.mMessageState == ChatMessage.MessageState.LOADING) {
            voiceIconView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else if (this.message.mMessageState == ChatMessage.MessageState.READY) {
            voiceIconView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        } else if (this.message.mMessageState == ChatMessage.MessageState.FAILED) {
            voiceIconView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }
    
    /**
     * The animation currently on the icon, kept so that setPlayingAnimation(false) can stop it.
     */
    AnimationDrawable voiceAnimation;

    /**
     * Starting picks the left animation for direction 0 and the right one otherwise, then runs it
     * in a loop. Stopping restores the static icon, and does nothing if no animation has been
     * started on this holder.
     */
    private void setPlayingAnimation(Boolean isPlaying) {
        if (isPlaying.booleanValue()) {
            if(this.message.mMessageDirection == 0) {
                this.voiceIconView.setBackgroundResource(R.drawable.chat_voice_left_side_animation);
            } else {
                this.voiceIconView.setBackgroundResource(R.drawable.chat_voice_right_side_animation);
            }

            this.voiceAnimation = (AnimationDrawable)this.voiceIconView.getBackground();
            if(this.voiceAnimation != null) {
                this.voiceAnimation.setOneShot(false);
                this.voiceAnimation.start();
            }
        } else if(this.voiceAnimation != null) {
            this.voiceAnimation.stop();
            this.voiceIconView.setBackgroundResource(R.drawable.chatto_voice_playing);
        }
    }
}
