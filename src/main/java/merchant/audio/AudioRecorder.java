package merchant.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.wn.wnbase.application.WNBaseApplication;

import merchant.callback.RecordCallback;

/**
 * Voice recorder run on its own thread: records the microphone to a file until setRecording(false),
 * posts the level (what 30, int) to the application's handler and tells the callback when done.
 */
public class AudioRecorder implements Runnable {
    /** Message code of a level report sent to WNBaseApplication's handler. */
    public static final int MSG_VOLUME = 30;
    private static final long POLL_MS = 100;

    private final String filePath;
    private final RecordCallback callback;
    private volatile boolean recording;
    private volatile float duration;
    private volatile float sensitivity;

    public AudioRecorder(String filePath, RecordCallback callback) {
        this.filePath = filePath;
        this.callback = callback;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Seconds recorded so far (or in all, once stopped). */
    public float getDuration() {
        return duration;
    }

    /** Share of full scale (0..1) below which a level is reported as silence. */
    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    public void run() {
        MediaRecorder recorder = new MediaRecorder();
        duration = 0;
        long start = 0;
        boolean started = false;
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            started = true;
            start = SystemClock.elapsedRealtime();
            while (recording) {
                duration = (SystemClock.elapsedRealtime() - start) / 1000f;
                reportVolume(recorder.getMaxAmplitude());
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    recording = false;
                }
            }
            duration = (SystemClock.elapsedRealtime() - start) / 1000f;
        } catch (Exception e) {
            e.printStackTrace();
            recording = false;
        } finally {
            if (started) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // nothing usable was recorded
                    duration = 0;
                }
            }
            recorder.release();
        }
        if (callback != null) {
            callback.onDurationChanged(filePath);
        }
    }

    private void reportVolume(int amplitude) {
        if (amplitude < sensitivity * 32767) {
            amplitude = 0;
        }
        WNBaseApplication app = WNBaseApplication.getInstance();
        Handler h = app == null ? null : app.getHandler();
        if (h != null) {
            Message msg = h.obtainMessage(MSG_VOLUME, Integer.valueOf(amplitude));
            h.sendMessage(msg);
        }
    }
}
