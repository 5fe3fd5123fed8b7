/*
 * Small background-task runner. execute calls onPreExecute on the calling thread, runs
 * doInBackground on a shared thread pool, then posts the result to onPostExecute on the main
 * looper. publishProgress posts onProgressUpdate to the main looper in the same way, and
 * subclasses override only the hooks they need.
 */
package com.prironor.photopicker.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：onPreExecute、onProgressUpdate、onPostExecute 在主线程，doInBackground 在后台线程
 */
public abstract class SimpleTask<Params, Progress, Result> {

    /**
     * One cached pool serves all instances, so threads are created on demand and reused, and tasks
     * from different instances can run at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected Result doInBackground(Params... params) {
        return null;
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        main.post(() -> onProgressUpdate(values));
    }

    @SafeVarargs
    public final SimpleTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            main.post(() -> onPostExecute(result));
        });
        return this;
    }
}
