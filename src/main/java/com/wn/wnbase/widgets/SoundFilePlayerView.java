/*
 * Plays one audio clip, from a local path or an http(s) URL, through the shared AudioPlayer
 * singleton, and shows an animated icon on the sound button while it plays. setSoundSource picks
 * the route: local paths go straight to the player, while remote URLs are looked up in the
 * application's file cache and, on a miss, downloaded with AsyncDownloader and then read from the
 * cache. Cached audio is copied to a temp file before playback. The Handler built in the
 * constructor is passed to every play call and receives the player's finish message, which resets
 * the icon.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.AsyncDownloader;
import com.wn.wnbase.util.StorageUtil;
import com.wn.wnbase.util.AudioCache.CacheEntry;
import com.wn.wnbase.util.AsyncDownloader.DownloadListener;
import com.wn.merchant.R;
import merchant.audio.AudioPlayer;

import java.io.File;

public class SoundFilePlayerView extends RelativeLayout {

    //VARIABLES
    public View rootView;
    public Button soundButton;
    public Button deleteButton;
    public PlayState state = PlayState.READY;
    Context context;
    private Handler playerHandler;
    private AsyncDownloader downloader;
    /**
     * Temp copy made for the last cached playback; playCachedAudio deletes it before making the
     * next copy.
     */
    private File lastSoundFile;
    /**
     * Set only when playback starts; while it is null, updatePlayIcon(false) does nothing, so the
     * icon is left as it is.
     */
    AnimationDrawable voiceAnimation;
    //STATES
    public enum PlayState {LOADING, READY, PLAYING, FAILED}

    //CONSTRUCTORS
    public SoundFilePlayerView(Context context) {
        this(context, null);
    }

    public SoundFilePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundFilePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the inflated children.
        rootView = li.inflate(R.layout.comp_sound_file_play, this, true);

        // elements binding
        soundButton = (Button) rootView.findViewById(R.id.sound_button);
        deleteButton = (Button) rootView.findViewById(R.id.delete_button);

        // The no-argument Handler binds to the constructing thread's looper, so handleMessage runs
        // on that thread. On MSG_PLAY_FINISHED it restores the play icon and stops the shared
        // AudioPlayer.
        playerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;

                switch (what) {
                    case AudioPlayer.MSG_PLAY_FINISHED: {
                        updatePlayIcon(Boolean.FALSE);
                        AudioPlayer.getInstance().stop();
                        break;
                    }
                }
            }
        };
    }

    /**
     * The Boolean is unboxed by the if, so passing null would throw NullPointerException.
     */
    private void updatePlayIcon(Boolean isPlaying) {
        if (isPlaying) {
            soundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_voice_right_side_animation, 0, 0, 0);
            // Index 0 is the left drawable just set; the cast needs the resource to be an
            // animation list.
            voiceAnimation = (AnimationDrawable) soundButton.getCompoundDrawables()[0];
            if (voiceAnimation != null) {
                // Looping keeps the animation running until the finish message or a failure path
                // stops it.
                voiceAnimation.setOneShot(false);
                voiceAnimation.start();
            }
        } else {
            if (voiceAnimation != null) {
                voiceAnimation.stop();
                soundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.playicon, 0, 0, 0);
            }
        }
    }

    /**
     * The player is given a file path, so the cached stream is first copied into a temporary
     * ".spx" file in the app temp directory, which replaces the previous one. Both streams are
     * closed before playback starts. A null entry does nothing.
     */
    private void playCachedAudio(CacheEntry entry) throws Exception {
        if (entry != null) {
            if (lastSoundFile != null) {
                lastSoundFile.delete();
            }
            File f = File.createTempFile("tmpSound", ".spx",
                    StorageUtil.getTempDirectory(context));
            lastSoundFile = f;
            entry.copyTo(f);
            // The handler goes to the player so that its finish message reaches handleMessage
            // above.
            AudioPlayer.getInstance().play(f.getAbsolutePath(), playerHandler);
        }
    }

    private void playUrl(String path) throws Exception {
        if (path != null) {
            AudioPlayer.getInstance().play(path, playerHandler);
        }
    }

    /**
     * An "http:" or "https:" prefix counts as remote; anything else is passed to the player as a
     * local path. A null argument throws NullPointerException here.
     */
    public void setSoundSource(String mediaFilePath) {
        // Exactly one of these ends up non-null, which picks the branch below.
        String localPath = null, remotePath = null;
        if (mediaFilePath.startsWith("http:") || mediaFilePath.startsWith("https:"))
            remotePath = mediaFilePath;
        else
            localPath = mediaFilePath;
        // The icon turns to playing before the source is resolved, so each failure path below
        // turns it back with updatePlayIcon(false).
        updatePlayIcon(Boolean.TRUE);
        // Any download still running for an earlier source is cancelled and dropped before the new
        // source is handled.
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }

        if (localPath != null) {
            try {
                playUrl(localPath);
            } catch (Exception e) {
                updatePlayIcon(Boolean.FALSE);
            }
        } else {
            // try to read from cache first
            try {
                // The cache is keyed by the full remote URL; on a hit, playback starts at once and
                // no download is made.
                CacheEntry cacheEntry = WNBaseApplication.getInstance().fileCache
                        .get(remotePath);
                if (cacheEntry != null) {
                    playCachedAudio(cacheEntry);
                    return;
                }
            } catch (Exception e) {
                updatePlayIcon(Boolean.FALSE);
                return;
            }
            // download the remote file, then play it from the cache
            downloader = new AsyncDownloader(remotePath, remotePath,
                    new DownloadListener() {
                        @Override
                        public void onDownloadResult(boolean success, String tag) {
                            if (success) {
                                try {
                                    CacheEntry cacheEntry = WNBaseApplication
                                            .getInstance().fileCache.get(tag);
                                    playCachedAudio(cacheEntry);
                                } catch (Exception e) {
                                    updatePlayIcon(Boolean.FALSE);
                                }
                            } else {
                                // A failed download only resets the icon and plays nothing.
                                updatePlayIcon(Boolean.FALSE);
                            }
                        }
                    });
            downloader.start();
        }
    }

    public void hideDeleteButton() {
        deleteButton.setVisibility(GONE);
    }

    public void setAudioDuration(String duration) {
        // A double quote is appended as the seconds mark, for example "12" is shown as 12".
        soundButton.setText(duration + "\"");
    }
}
