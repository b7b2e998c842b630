package merchant.audio;

import android.media.MediaPlayer;
import android.os.Handler;

/** App-wide voice clip player: plays one file or URL at a time and posts what 10 to the caller's handler when done. */
public class AudioPlayer {
    /** Message code posted to the play handler when a clip ends or fails. */
    public static final int MSG_PLAY_FINISHED = 10;

    private static AudioPlayer instance;

    private MediaPlayer player;
    private Handler handler;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /** Stops any clip playing, then plays path; h gets what 10 when the clip has ended. */
    public synchronized void play(String path, Handler h) throws Exception {
        stop();
        handler = h;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                finished(m);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                finished(m);
                return true;
            }
        });
        try {
            mp.setDataSource(path);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            player = null;
            handler = null;
            mp.release();
            throw e;
        }
    }

    private synchronized void finished(MediaPlayer m) {
        if (m != player) {
            return;
        }
        Handler h = handler;
        if (h != null) {
            h.sendEmptyMessage(MSG_PLAY_FINISHED);
        }
    }

    /** Stops and releases the clip playing, if any. */
    public synchronized void stop() {
        MediaPlayer mp = player;
        player = null;
        handler = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mp.release();
        }
    }

    public synchronized boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
