/*
 * A singleton client that drives StepService over Messenger IPC. startStep starts and binds the
 * service, and the connection callback sends START_STEP. The service's START_STEP_OK reply starts
 * a main-thread task that sends GET_STEP every 20 seconds. stopStep sends STOP_STEP, and the
 * STOP_STEP_OK reply clears state and unbinds. Every reply carries the service's count in arg1 and
 * is handled on the main looper.
 */
package com.zalrevio.plugin.mutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zalrevio.core.L;
import com.zalrevio.core.MApplication;

/**
 * 计步器客户端
 */

public class StepClient {
    private static final String TAG = "StepClient";
    /**
     * Poll period in milliseconds.
     */
    private static final int DURATION_UPDATE_STEP_COUNT = 20 * 1000;
    private static final StepClient _instance = new StepClient();
    /**
     * Sent as replyTo, so the service's answers reach ServiceMessageHandler.
     */
    private final Messenger cMessager = new Messenger(new ServiceMessageHandler());
    /**
     * Set on connect; cleared on disconnect or on the stop acknowledgement.
     */
    private volatile Messenger sMessenger;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true only when START_STEP_OK arrives and false on STOP_STEP_OK.
     */
    private boolean _stepCounting = false;
    public Runnable mUpdateStepCountTask = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself while counting, so it ends when the flag clears or
            // removeCallbacks runs.
            if (_stepCounting) {
                sendMessage(StepService.GET_STEP);
                mHandler.postDelayed(mUpdateStepCountTask, DURATION_UPDATE_STEP_COUNT);
            }
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            sMessenger = new Messenger(iBinder);
            // Every (re)connection immediately asks the service to start counting.
            sendMessage(StepService.START_STEP);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            sMessenger = null;
        }
    };
    /**
     * Last count received from the service.
     */
    private volatile int mStepCount = 0;

    private StepClient() {

    }

    public static StepClient getInstance() {
        return _instance;
    }

    /**
     * 启动计步服务
     *
     * @param context
     * @param title 通知栏标题
     * @param text  通知栏内容
     */
    public void startStep(Context context, String title, String text) {
        if (!_stepCounting) {
            Intent startIntent = new Intent(context, StepService.class);
            startIntent.putExtra("title", title);
            startIntent.putExtra("text", text);
            // Starting the service keeps it alive apart from the binding. Binding through the
            // application context ties the connection to the app, not to the caller.
            context.startService(startIntent);
            MApplication.getApplication().bindService(startIntent, connection, Context.BIND_AUTO_CREATE);
        } else {
            Log.d(TAG, "计步服务已经启动");
        }
    }

    /**
     * 停止计步
     */
    public void stopStep(Context context) {
        if (sMessenger != null) {
            sendMessage(StepService.STOP_STEP);
        }
        // Pending polls are cancelled even when no STOP_STEP could be sent.
        mHandler.removeCallbacks(mUpdateStepCountTask);
    }

    public int getStepCount() {
        return mStepCount;
    }

    public void sendMessage(int what) {
        L.d(TAG, "sendMessage() called with: what = [" + what + "]");
        Message msg = Message.obtain();
        msg.what = what;
        msg.replyTo = cMessager;
        try {
            sMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void handleStepStopOk() {
        _stepCounting = false;
        sMessenger = null;
        // Unbinds the same connection object that startStep bound.
        MApplication.getApplication().unbindService(connection);
    }

    private void handleStepOk() {
        _stepCounting = true;
        // The first poll runs 20 seconds after the start acknowledgement.
        mHandler.postDelayed(mUpdateStepCountTask, DURATION_UPDATE_STEP_COUNT);
    }

    private class ServiceMessageHandler extends Handler {
        public ServiceMessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case StepService.START_STEP_OK:
                    mStepCount = msg.arg1;
                    handleStepOk();
                    break;
                case StepService.STOP_STEP_OK:
                    mStepCount = msg.arg1;
                    handleStepStopOk();
                    break;
                case StepService.GET_STEP:
                    mStepCount = msg.arg1;
                    break;
            }
            L.d(TAG, "handleMessage: step=" + mStepCount);
        }
    }
}
