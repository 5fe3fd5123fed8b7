/*
 * Stand-in for OkGo's Callback (com.lzy.okgo), which is not served: what a request reports, on the main thread.
 */
package com.lzy.okgo.callback;

import android.os.Handler;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

public interface Callback<T> {

    /** Turns the raw response into the result, off the main thread; progress goes through the main handler. */
    T convertResponse(okhttp3.Response response, Handler main) throws Throwable;

    void downloadProgress(Progress progress);

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
