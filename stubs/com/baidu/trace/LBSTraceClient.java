/*
 * Stand-in for Baidu trace SDK's LBSTraceClient (com.baidu.trace), which is not served: a small working
 * replacement of the track service on this device. startTrace runs LBSTraceService, which records the
 * device's position (Android's LocationManager) for the entity at the gather interval; stopTrace ends it;
 * queryHistoryTrack and queryEntityList answer, as JSON strings, from what was recorded. Answers come on the
 * main thread. Location mode and protocol type are kept and not acted on.
 */
package com.baidu.trace;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

public class LBSTraceClient {

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int gatherInterval = 5;
    private OnTrackListener trackListener;

    public LBSTraceClient(Context context) {
        this.context = context;
    }

    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
    }

    public void setLocationMode(LocationMode locationMode) {
    }

    public void setProtocolType(int protocolType) {
    }

    public void setOnTrackListener(OnTrackListener listener) {
        this.trackListener = listener;
    }

    public void startTrace(Trace trace, final OnStartTraceListener listener) {
        TrackStore.start(trace, gatherInterval, trackListener);
        context.startService(new Intent(context, LBSTraceService.class));
        main.post(() -> listener.onTraceCallback(0, "success"));
    }

    public void stopTrace(Trace trace, final OnStopTraceListener listener) {
        final boolean stopped = TrackStore.stop(trace);
        if (!TrackStore.anyRunning()) {
            context.stopService(new Intent(context, LBSTraceService.class));
        }
        main.post(() -> {
            if (stopped) {
                listener.onStopTraceSuccess();
            } else {
                listener.onStopTraceFailed(1, "轨迹服务未开启");
            }
        });
    }

    public void queryHistoryTrack(long serviceId, String entityName, int simpleReturn, int isProcessed, String processOption,
                                  int startTime, int endTime, int pageSize, int pageIndex, final OnTrackListener listener) {
        main.post(() -> {
            try {
                listener.onQueryHistoryTrackCallback(TrackStore.history(serviceId, entityName, startTime, endTime, pageSize, pageIndex));
            } catch (JSONException e) {
                listener.onRequestFailedCallback(e.getMessage());
            }
        });
    }

    public void queryEntityList(long serviceId, String entityNames, String columnKey, int returnType, int activeTime,
                                int pageSize, int pageIndex, final OnEntityListener listener) {
        main.post(() -> {
            try {
                listener.onQueryEntityListCallback(TrackStore.entities(serviceId, entityNames, returnType, activeTime, pageSize, pageIndex));
            } catch (JSONException e) {
                listener.onRequestFailedCallback(e.getMessage());
            }
        });
    }

    public void onDestroy() {
        main.removeCallbacksAndMessages(null);
    }
}
