/*
 * Reports the device position to the server every two minutes while the service runs. onCreate
 * builds a HelpRequests reporter over a freshly reset TaskController, along with a Timer.
 * onStartCommand schedules the repeating task, which reads the latest coordinates from
 * LocationHelper and passes this service as the callback. onResult logs the outcome and onDestroy
 * cancels the timer.
 */
package com.wn.wnbase.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.LocationHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import merchant.help2.HelpRequests;
import merchant.task.TaskController;

public class PositionReportService extends Service implements HttpDataManager.HttpCallback {
    private HelpRequests reporter;
    private Timer reportTimer;

    public PositionReportService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TaskController controller = new TaskController();
        controller.reset();
        reporter = new HelpRequests(controller);
        reportTimer = new Timer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A stopped service reports no more.
        reportTimer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first report runs at once, then every 120000 ms, which is two minutes; each further
        // start command adds another repeating task to the same timer.
        reportTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not the main thread.
                double latitude = LocationHelper.getInstance().getLatitude();
                double longitude = LocationHelper.getInstance().getLongitude();
                Log.d("report location", "准备上报当前位置:" + latitude + ","
                        + longitude);
                // The callback is held only weakly, so a pending request does not by itself keep
                // the service reachable.
                reporter.reportLocation(latitude, longitude, new WeakReference<HttpDataManager.HttpCallback>(PositionReportService.this));
            }
        }, 0, 120000L);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String tag, Boolean success, String message, Object data) {
        // Only the location-report tag is handled. A failure logs the error message when there
        // is one.
        if (tag.equals("account_reportlocation")) {
            if (!success) {
                Log.w("report location", TextUtils.isEmpty(message) ? "位置上报失败" : message);
            } else {
                Log.i("report location", "位置上报成功");
            }
        }
    }

    @Override
    public void onFailure(String tag, int statusCode) {

    }
}
