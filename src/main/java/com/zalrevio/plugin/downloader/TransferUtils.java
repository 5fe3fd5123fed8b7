/*
 * Runs batches of file downloads and uploads over OkHttp and reports each batch through a
 * RequestCallback. Each batch is wrapped in an MQueue and registered in MQueueManager under its
 * queue id. That id is passed to onStart and also tags every HTTP call, so interruptTransfer can
 * cancel the calls and mark the queue quit. Per-file results flow back from OkHttp callbacks into
 * success and fail, which move the queue forward with next() or stop it with quit(). The shared
 * queue object is used as the lock around current()/size() reads paired with next() or quit().
 */
package com.zalrevio.plugin.downloader;

import android.os.Looper;

import com.zalrevio.core.L;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.plugin.MDownloader;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferUtils {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile TransferUtils sInstance = null;
    private static final String TAG = "TransferUtils";

    private TransferUtils() {

    }

    public static TransferUtils getInstance() {
        if (sInstance == null) {
            synchronized (TransferUtils.class) {
                if (sInstance == null) {
                    sInstance = new TransferUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * 下载多个文件
     *
     * @param downloadfileList 待下载的文件列表
     * @param errorPolicy 0：表示忽略错误文件继续下载；1 表示遇到错误退出；
     * @param method 1 表示GET请求，其它表示POST请求
     * @param reqParams 请求参数
     * @param headParams 请求头参数
     */
    public void download(final List<FileBean> downloadfileList, final int errorPolicy, final RequestCallback requestCallback,final int method,final Map reqParams,final Map headParams) {
        // The loop below takes each bean from the queue and starts its request asynchronously; the
        // method returns only once poll() yields null, after unregistering the queue.
        L.d(TAG, "download...");
        final MQueue<FileBean> mQueue = new MQueue<>(downloadfileList);
        // Registration by id is what lets interruptTransfer find and stop this batch later.
        MQueueManager.put(mQueue.getQueueId(), mQueue);
        // onStart receives {"queueId": id}, the value a caller passes to interruptTransfer.
        notifyStart(requestCallback,mQueue.getQueueId());
        while (true) {
            final FileBean bean = mQueue.poll();
            if (bean == null) {
                // 如果是多个文件的下载模式，判断是否全部完成，否则单个文件的不回调
                if (downloadfileList.size() > 1) {
                    // quit(false) marks a normal finish, as opposed to quit(true) from an
                    // interrupt or from errorPolicy 1; onComplete follows for multi-file batches
                    // even if the queue was already quit.
                    if(!mQueue.isQuited()) {
                        mQueue.quit(false);
                    }
                    notifyComplete(requestCallback);
                }
                MQueueManager.removeQueue(mQueue.getQueueId());
                return;
            }
            // Taken per bean before the request, so the onResponse log measures request latency
            // for that file only.
            final long start = System.currentTimeMillis();
            if (method == MDownloader.GET_METHOD) {
                // The queue id as a string is the call tag; OkHttpUtil.cancelCallWithTag in
                // interruptTransfer uses the same string.
                OkHttpUtil.getAsync(bean.url, mQueue.getQueueId() + "", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        L.e(TAG, "download failed, bean:" + bean, e);
                        int code = -1;
                        String errMsg = e.getMessage();
                        // Error mapping: timeouts and refused connections give 2102, a closed
                        // socket or "Canceled" message (as produced by cancelling the tagged call)
                        // gives 999, and anything else keeps -1 with the exception message.
                        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                            code = 2102;
                            errMsg = "下载请求连接超时失败";
                        } else if ((e instanceof SocketException && errMsg.contains("Socket closed")) || errMsg.contains("Canceled")) {
                            code = 999;
                            errMsg = "下载请求连接中断取消";
                        }
                        // A single-file batch reports the failure directly and skips fail(), so
                        // errorPolicy and the queue's next()/quit() are not involved.
                        if (downloadfileList.size() == 1) {
                            notifyFailure(requestCallback, bean, code, errMsg);
                        } else {
                            fail(bean, errorPolicy, mQueue, requestCallback, code, errMsg);
                        }
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        Thread currentThread = Thread.currentThread();
                        L.d(TAG, "mainThread:" + Looper.getMainLooper().getThread());
                        L.d(TAG, "onResponse currentThread:" + currentThread);
                        long requestTime = System.currentTimeMillis();
                        long useTime = requestTime - start;
                        L.d(TAG, "request file used time:" + useTime + "ms");
                        if (response.isSuccessful()) {
                            try {
                                //针对单个文件下载，回调下载进度，供上层更新进度
                                if (downloadfileList.size() == 1) {
                                    // Single-file mode streams progress to the caller; onComplete
                                    // is triggered from here when currSize equals totalSize, for
                                    // example 4096 of 4096 bytes.
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response, new OkHttpUtil.DownloadProgress() {
                                        @Override
                                        public void inProgress(int currSize, int totalSize) {
                                            notifyProgress(requestCallback, currSize, totalSize, bean);
                                            if (currSize == totalSize) {        // 单个的完成时，通知回调完成
                                                notifyComplete(requestCallback);
                                            }
                                        }
                                    });
                                } else {
                                    // Multi-file mode writes the file without progress callbacks
                                    // and reports one progress step per finished file via
                                    // success().
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response);
                                    success(bean, mQueue, requestCallback);
                                }
                            } catch (IOException e) {
                                L.e(TAG, "download writeFile Error, bean:" + bean, e);
                                if (downloadfileList.size() == 1) {
                                    notifyFailure(requestCallback, bean, -1,"download writeFile Error:" + e.getMessage());
                                } else {
                                    fail(bean, errorPolicy, mQueue, requestCallback, -1,"download writeFile Error:" + e.getMessage());
                                }
                            }
                        } else {
                            L.e(TAG, "download failed, code:" + response.code() + ", bean:" + bean);
                            if (downloadfileList.size() == 1) {
                                notifyFailure(requestCallback, bean, -1,"download fail,responseCode error: " + response.code());
                            } else {
                                fail(bean, errorPolicy, mQueue, requestCallback, -1,"responseCode error:" + response.code());
                            }
                        }
                    }
                });
            } else {
                // Any method value other than GET_METHOD lands here; reqParams and headParams
                // apply to every file in the batch, unlike upload, which reads them from each
                // bean.
                OkHttpUtil.postAsync(bean.url, reqParams, headParams, mQueue.getQueueId() + "", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        L.e(TAG, "download failed, bean:" + bean, e);
                        int code = -1;
                        String errMsg = e.getMessage();
                        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                            code = 2102;
                            errMsg = "下载请求连接超时失败";
                        } else if ((e instanceof SocketException && errMsg.contains("Socket closed")) || errMsg.contains("Canceled")) {
                            code = 999;
                            errMsg = "下载请求连接中断取消";
                        }
                        if (downloadfileList.size() == 1) {
                            notifyFailure(requestCallback, bean, code, errMsg);
                        } else {
                            fail(bean, errorPolicy, mQueue, requestCallback, code, errMsg);
                        }
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        Thread currentThread = Thread.currentThread();
                        L.d(TAG, "mainThread:" + Looper.getMainLooper().getThread());
                        L.d(TAG, "onResponse currentThread:" + currentThread);
                        long requestTime = System.currentTimeMillis();
                        long useTime = requestTime - start;
                        L.d(TAG, "request file used time:" + useTime + "ms");
                        if (response.isSuccessful()) {
                            try {
                                //针对单个文件下载，回调下载进度，供上层更新进度
                                if (downloadfileList.size() == 1) {
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response, new OkHttpUtil.DownloadProgress() {
                                        @Override
                                        public void inProgress(int currSize, int totalSize) {
                                            notifyProgress(requestCallback, currSize, totalSize, bean);
                                            if (currSize == totalSize) {        // 单个的完成时，通知回调完成
                                                notifyComplete(requestCallback);
                                            }
                                        }
                                    });
                                } else {
                                    OkHttpUtil.handleDownloadFile(bean.localPath, response);
                                    success(bean, mQueue, requestCallback);
                                }
                            } catch (IOException e) {
                                L.e(TAG, "download writeFile Error, bean:" + bean, e);
                                if (downloadfileList.size() == 1) {
                                    notifyFailure(requestCallback, bean, -1,"download writeFile Error:" + e.getMessage());
                                } else {
                                    fail(bean, errorPolicy, mQueue, requestCallback, -1,"download writeFile Error:" + e.getMessage());
                                }
                            }
                        } else {
                            L.e(TAG, "download failed, code:" + response.code() + ", bean:" + bean);
                            if (downloadfileList.size() == 1) {
                                notifyFailure(requestCallback, bean, -1,"download fail,responseCode error: " + response.code());
                            } else {
                                fail(bean, errorPolicy, mQueue, requestCallback, -1,"responseCode error:" + response.code());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 上传多个文件
     *
     * @param uploadFileList 待上传的文件列表
     * @param errorPolicy 0：表示忽略错误文件继续上传；1 表示遇到错误退出；
     */
    public void upload(final List<FileBean> uploadFileList, final int errorPolicy, final RequestCallback requestCallback) {
        // Uploads follow the same queue pattern as download, but onComplete fires only when the
        // queue was not already quit, so an interrupt or errorPolicy 1 suppresses it.
        L.i(TAG, "upload...");
        final MQueue<FileBean> mQueue = new MQueue<>(uploadFileList);
        MQueueManager.put(mQueue.getQueueId(), mQueue);
        notifyStart(requestCallback,mQueue.getQueueId());
        while (true) {
            final FileBean bean = mQueue.poll();
            if (bean == null) {
                if (!mQueue.isQuited()) {
                    mQueue.quit(false);
                    notifyComplete(requestCallback);
                }
                MQueueManager.removeQueue(mQueue.getQueueId());
                return;
            }

            final File file = new File(bean.localPath);
            // A missing local file goes through fail() with code -1: under errorPolicy 0 the queue
            // advances and the loop continues, under 1 the queue is quit.
            if (!file.exists()) {
                L.e(TAG, "!file.exist()." + bean.localPath);
                fail(bean, errorPolicy, mQueue, requestCallback, -1, "file not exist!");
                continue;
            }

            postFile(bean, errorPolicy, requestCallback, mQueue, file);
        }
    }

    /**
     * 中断传输任务
     *
     * @param queueId 队列id
     */
    public TransferResult interruptTransfer(long queueId) {
        // Returns null when no queue is registered under the id, for example after the batch
        // already finished and was removed.
        TransferResult result = null;
        final MQueue queue = MQueueManager.getQueue(queueId);
        if (queue != null) {
            // Cancelling the tagged calls makes their onFailure run with a cancellation error,
            // which fail() maps to 999 and does not advance the queue.
            OkHttpUtil.cancelCallWithTag(queueId + "");
            result = new TransferResult();
            // Locking the queue keeps the current/size snapshot consistent with concurrent next()
            // calls from callbacks, which lock on the same object.
            synchronized (queue) {
                result.current = queue.current();
                result.size = queue.size();
                // 标记quit，quit中断的意图和完成意图
                if (!queue.isQuited()) {
                    queue.quit(true);
                }
            }
            // 队列移除
            MQueueManager.removeQueue(queueId);
        }
        return result;
    }

    private void postFile(final FileBean bean, final int errorPolicy, final RequestCallback requestCallback, final MQueue<FileBean> queue, File file) {
        // Sends the file as form part "file" with the bean's own mime, request and header
        // parameters, tagged with the queue id.
        OkHttpUtil.postAsync(bean.url, "file", file, bean.mime, bean.reqParams, bean.headParams,queue.getQueueId()+"",new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, "bean.localPath:" + bean.localPath, e);
                int code = -1;
                String errMsg = e.getMessage();
                if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                    code = 2102;
                    errMsg = "上传请求连接超时失败";
                } else if ((e instanceof SocketException && errMsg.contains("Socket closed")) || errMsg.contains("Canceled")) {
                    code = 999;
                    errMsg = "上传请求连接中断取消";
                }
                fail(bean, errorPolicy, queue, requestCallback, code, errMsg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The server's response text is stored in bean.params under "result" so the
                    // caller can read it from the bean passed to onProgress.
                    String result = response.body().string();
                    try {
                        bean.params.put("result", result);
                    } catch (JSONException e) {
                        L.e(TAG, "onResponse: ", e);
                    }
                    // Here next() runs before the progress callback, whereas success() reports
                    // progress before calling next().
                    synchronized (queue) {
                        queue.next();
                        // 上传成功时回传bean
                        notifyProgress(requestCallback,queue.current(), queue.size(), bean);
                    }
                } else {
                    fail(bean, errorPolicy, queue, requestCallback, -1, "response code Error:" + response.code());
                }
            }
        });
    }

    /**
     * 请求成功
     */
    private void success(FileBean bean, MQueue<FileBean> queue, RequestCallback requestCallback) {
        // Progress and next() happen under the queue lock so another callback cannot interleave
        // between the current() read and the advance.
        synchronized (queue) {
            notifyProgress(requestCallback,queue.current(), queue.size(), bean);
            queue.next();
        }
    }

    /**
     * 请求失败
     */
    private void fail(FileBean bean,
                      int errorPolicy,
                      MQueue<FileBean> queue,
                      RequestCallback requestCallback,
                      int code,
                      String errMsg) {
        // errorPolicy 0 reports the failure and keeps going; any other value reports it and quits
        // the queue with quit(true).
        if (errorPolicy == 0) {
            notifyFailure(requestCallback, bean, code, errMsg);
            // Code 999 marks a cancellation, so the queue is not advanced for it.
            if (code != 999) {
                queue.next();
            }
        } else {
            notifyFailure(requestCallback, bean, code, errMsg);
            queue.quit(true);
        }
    }
    /**
     * 开始回调
     */
    private void notifyStart(RequestCallback requestCallback,long id) {
        // The JSONException is caught because JSONObject.put declares it, even though putting a
        // long under a fixed key succeeds.
        JSONObject params = new JSONObject();
        try {
            params.put("queueId",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (requestCallback != null) {
            requestCallback.onStart(params);
        }
    }
    /**
     * 回调进度
     */
    private void notifyProgress(RequestCallback requestCallback,int i, int size,FileBean bean) {
        if (requestCallback != null) {
            requestCallback.onProgress(i, size,bean);
        }
    }
    /**
     * 回调完成
     */
    private void notifyComplete(RequestCallback requestCallback) {
        if (requestCallback != null) {
            requestCallback.onComplete();
        }
    }

    /**
     * 回调错误
     */
    private void notifyFailure(RequestCallback requestCallback, FileBean bean, int code, String errorMsg) {
        if (requestCallback != null) {
            requestCallback.onFailure(bean, code, errorMsg);
        }
    }
    /**
     * Callback contract for a batch: onStart once with the queue id, onProgress per file or per
     * byte chunk, onFailure per failed file, and onComplete when the batch ends normally.
     */
    public interface RequestCallback {
        void onStart(JSONObject params);
        void onProgress(int current, int size,FileBean fileBean);
        void onFailure(FileBean fileBean, int code, String errMsg);
        void onComplete();
    }
    /**
     * Describes one file transfer; mime defaults to image/jpeg and params collects the server
     * result after an upload.
     */
    public static class FileBean {
        /**
         * 服务地址
         */
        public String url;
        /**
         * 本地地址
         */
        public String localPath;
        /**
         * 备注信息
         */
        public String note = "";
        /**
         * 请求头参数
         */
        public Map<String, String> headParams;
        /**
         * 请求参数
         */
        public Map<String, String> reqParams;
        /**
         * 文件mime类型，默认为image/jpeg
         */
        public String mime = "image/jpeg";
        /**
         * 文件上传后，服务返回的结果
         */
        public JSONObject params = new JSONObject();

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FileBean fileBean = (FileBean) o;

            // Equality and hash use only url, so two beans with the same url but different local
            // paths count as equal.
            return url.equals(fileBean.url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public String toString() {
            return "FileBean{" +
                    "url='" + url + '\'' +
                    ", localPath='" + localPath + '\'' +
                    ", note='" + note + '\'' +
                    '}';
        }
    }
    /**
     * Snapshot of a queue's position returned by interruptTransfer, serialised by toJson as
     * {"current": ..., "size": ...}.
     */
    public static class TransferResult {
        public int current;
        public int size;
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("current", current);
                json.put("size", size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
