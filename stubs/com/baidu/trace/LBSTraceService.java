/*
 * Part of the stand-in for Baidu's trace service (com.baidu.trace), which is not served: the service that runs
 * while a trace is on, recording the device's position for each traced entity at its gather interval.
 */
package com.baidu.trace;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public class LBSTraceService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable recorder = new Runnable() {
        @Override
        public void run() {
            TrackStore.record(LBSTraceService.this, SystemClock.uptimeMillis());
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(recorder);
        recorder.run();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(recorder);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
