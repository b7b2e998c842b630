package merchant.callback;

/** Told by AudioRecorder, on its own thread, once a recording has ended; data is the file path. */
public interface RecordCallback {
    void onDurationChanged(Object data);
}
