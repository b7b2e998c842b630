/*
 * Downloads a URL into a file in the application's file cache on a background AsyncTask and
 * reports success and the save path to a listener. start() launches the task on the shared thread
 * pool. cancel() only sets a volatile flag, which the copy loop checks after each chunk. When the
 * flag stops the loop, the task still returns true and the listener is still called, because
 * isCancelled() reflects AsyncTask cancellation, which this class never requests.
 */
package com.wn.wnbase.util;

import android.os.AsyncTask;
import android.os.Environment;

import com.wn.wnbase.application.WNBaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncDownloader {

    private DownloadTask task;
    private String savePath;
    private String url;
    /**
     * Volatile because it is written by the caller's thread and read by the worker thread.
     */
    private volatile boolean cancelled;
    private DownloadListener listener;

    public interface DownloadListener {
        void onDownloadResult(boolean success, String filePath);
    }

    public AsyncDownloader(String localPath, String url, DownloadListener listener) {
        this.savePath = localPath;
        this.url = url;
        cancelled = false;
        this.listener = listener;
    }

    public void start() {
        task = new DownloadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        cancelled = true;
    }

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            return downloadFile();
        }

        protected Boolean downloadFile() {
            try {
                boolean sdExist = Environment.getExternalStorageState()
                        .equals(android.os.Environment.MEDIA_MOUNTED);
                // When external storage is not mounted, nothing is fetched and the result is
                // false.
                if (sdExist) {
                    // The stored url is passed through ServiceHosts.resolve before the connection
                    // is opened.
                    URL u = new URL(ServiceHosts.resolve(url));
                    // 打开连接
                    HttpURLConnection conn = (HttpURLConnection) u
                            .openConnection();
                    conn.connect();
                    // 获得文件的大小
                    int contentLength = conn.getContentLength();
                    int downloadedLength = 0;
                    int bytesRead = 0;

                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = conn.getInputStream();
                        os = WNBaseApplication.getInstance().fileCache.openOutputStream(savePath);

                        byte[] bytes = new byte[1024];

                        // read returns -1 at end of stream, so the loop ends there. Each chunk of
                        // up to 1024 bytes is written before the cancel flag is checked.
                        while ((bytesRead = is.read(bytes)) > 0) {
                            downloadedLength += bytesRead;
                            os.write(bytes, 0, bytesRead);
                            if (cancelled) {
                                break;
                            }
                        }
                        return true;
                    } finally {
                        // The nested finally blocks make the input close and the disconnect still
                        // run if closing the output throws.
                        try {
                            if (os != null) {
                                os.close();
                            }
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } finally {
                                conn.disconnect();
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadDone(result);
        }

        protected void updateProgress(Void... progress) {

        }

        protected void onDownloadDone(Boolean result) {
            super.onPostExecute(result);

            // The listener receives the task result and savePath, whether or not the download
            // succeeded.
            if (!isCancelled() && listener != null) {
                listener.onDownloadResult(result, savePath);
            }
        }

    }
}
