/*
 * Uploads a list of local files one by one to a single URL as image/jpeg form parts, and reports
 * start, per-file progress, failure and completion to an UploadCallback. Each batch is driven by
 * an MQueue: a successful response calls next(), and any failure calls quit(true), which ends the
 * batch without onComplete. Files missing on disk are skipped without a failure callback.
 */
package com.zalrevio.plugin.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrevio.core.L;
import com.zalrevio.core.http.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UploadUtils {
    private Context mContext;
    private static volatile UploadUtils sInstance = null;
    private static final String TAG = "UploadUtils";
    private Handler mHandler;
    /**
     * Started in the constructor, and the Handler is bound to its looper; getLooper waits until
     * the thread's looper is ready.
     */
    private HandlerThread mUpdateThread = new HandlerThread("UploadUpdateThread");

    private UploadUtils(Context context) {
        // Only the application context is kept by this process-wide singleton.
        mContext = context.getApplicationContext();
        mUpdateThread.start();
        mHandler = new Handler(mUpdateThread.getLooper());
    }

    public static UploadUtils getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UploadUtils.class) {
                if (sInstance == null) {
                    sInstance = new UploadUtils(context);
                }
            }
        }
        return sInstance;
    }

    public void upload(String uploadUrl, List<UploadBean> uploadFileList, final UploadCallback callback) {
        L.i(TAG, "upload...");
        notifyStart(callback);
        final MQueue<UploadBean> mQueue = new MQueue<>(uploadFileList);
        // Each polled bean is posted asynchronously; the loop ends when poll() returns null, and
        // onComplete fires only if no failure quit the queue.
        while (true) {
            final UploadBean bean = mQueue.poll();
            if (bean == null) {
                if(!mQueue.isQuited()) {
                    mQueue.quit(false);
                    notifyComplete(callback);
                }
                return;
            }

            final File file = new File(bean.localPath);
            if (!file.exists()) {
                // 文件不存在时跳过，继续下一个
                L.e(TAG, "!file.exist()." + bean.localPath);
                // Advancing here skips the missing file, so it is neither uploaded nor reported to
                // the callback.
                mQueue.next();
                continue;
            }

            postFile(uploadUrl, callback, mQueue, bean, file);
        }
    }

    private void postFile(String fileServerHost, final UploadCallback callback, final MQueue<UploadBean> mQueue, final UploadBean bean, File file) {
        // Form field name and mime type are fixed here, so every file is sent as "file" with
        // image/jpeg.
        OkHttpUtil.postAsync(fileServerHost, "file", file, "image/jpeg", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any failure, including a non-2xx response routed here from onResponse, stops the
                // whole batch.
                mQueue.quit(true);
                L.e(TAG, "bean.localPath:" + bean.localPath, e);
                notifyFailure(callback, bean, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so it is consumed on every response; a
                // failed status is turned into an IOException and handled by onFailure.
                response.body().string();
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("response code Error:" + response.code()));
                    return;
                }
                // Locked so next() and the current()/size() read that follows happen together.
                synchronized (mQueue) {
                    mQueue.next();
                    notifyProgress(callback, mQueue.current(), mQueue.size());
                }
            }
        });
    }

    /**
     * 开始回调
     */
    private void notifyStart(UploadCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
    }
    /**
     * 回调进度
     */
    private void notifyProgress(UploadCallback callback, int i, int size) {
        if (callback != null) {
            callback.onProgress(i, size);
        }
    }

    /**
     * 回调完成
     */
    private void notifyComplete(UploadCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * 回调错误
     */
    private void notifyFailure(UploadCallback callback, UploadBean bean, String errorMsg) {
        if (callback != null) {
            callback.onFailure(bean, errorMsg);
        }
    }

    public static class UploadBean {
        public String localPath;
    }

    public interface UploadCallback {
        void onStart();
        void onProgress(int current, int size);
        void onFailure(UploadBean fileBean, String errMsg);
        void onComplete();
    }
}
