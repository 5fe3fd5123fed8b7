/*
 * Static HTTP helpers over one shared OkHttpClient. Blocking get and post return the Response to
 * the caller, who must close it, while the async variants enqueue with a Callback. Every POST
 * sends a multipart form body built from map entries. Optional string tags let cancelCallWithTag
 * find matching calls in the dispatcher. handleDownloadFile streams a response body to disk and
 * can report progress.
 */
package com.zalrevio.core.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp 请求：GET、multipart 表单 POST、文件上传与下载；带 tag 的请求可用 cancelCallWithTag 取消
 */
public final class OkHttpUtil {

    /**
     * All calls share one connection pool and dispatcher, with a 30 s connect timeout and 60 s
     * read and write timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * 下载进度，单位字节；长度未知时 totalSize 为 -1，结束时 currSize 与 totalSize 相等
     */
    public interface DownloadProgress {
        void inProgress(int currSize, int totalSize);
    }

    private OkHttpUtil() {
    }

    /**
     * Blocks the calling thread, so it must not run on the Android main thread; non-2xx statuses
     * still return a Response, and only transport failures throw.
     */
    public static Response get(String url) throws IOException {
        return CLIENT.newCall(new Request.Builder().url(url).build()).execute();
    }

    /**
     * Keys and values of the raw Maps become strings through String.valueOf, so a null value is
     * sent as the text "null".
     */
    public static Response post(String url, Map params, Map headers) throws IOException {
        return CLIENT.newCall(postRequest(url, params, headers, null)).execute();
    }

    public static void getAsync(String url, Callback callback) {
        getAsync(url, null, callback);
    }

    public static void getAsync(String url, String tag, Callback callback) {
        // A null tag leaves the request without a string tag, so cancelCallWithTag can never match
        // it.
        CLIENT.newCall(new Request.Builder().url(url).tag(tag).build()).enqueue(callback);
    }

    public static void postAsync(String url, Map params, Map headers, String tag, Callback callback) {
        CLIENT.newCall(postRequest(url, params, headers, tag)).enqueue(callback);
    }

    public static void postAsync(String url, String name, File file, String mime, Callback callback) {
        postAsync(url, name, file, mime, null, null, null, callback);
    }

    /**
     * 上传文件，文件为表单字段 name，可附带表单参数与请求头
     */
    public static void postAsync(String url, String name, File file, String mime, Map<String, String> params,
                                 Map<String, String> headers, String tag, Callback callback) {
        // Form parameters are added before the file, so the file part comes last in the body.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        addParts(body, params);
        // MediaType.parse returns null for a malformed mime string, which leaves the file part
        // without a Content-Type.
        body.addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse(mime), file));
        Request.Builder request = new Request.Builder().url(url).tag(tag).post(body.build());
        addHeaders(request, headers);
        CLIENT.newCall(request.build()).enqueue(callback);
    }

    private static Request postRequest(String url, Map params, Map headers, String tag) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        addParts(body, params);
        // Without this part, build() throws IllegalStateException when the map is null or empty.
        if (params == null || params.isEmpty()) {
            // multipart 至少需要一个 part
            body.addFormDataPart("", "");
        }
        Request.Builder request = new Request.Builder().url(url).tag(tag).post(body.build());
        addHeaders(request, headers);
        return request.build();
    }

    private static void addParts(MultipartBody.Builder body, Map<?, ?> params) {
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                body.addFormDataPart(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
    }

    private static void addHeaders(Request.Builder request, Map<?, ?> headers) {
        if (headers != null) {
            for (Map.Entry<?, ?> entry : headers.entrySet()) {
                request.addHeader(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
    }

    public static void handleDownloadFile(String path, Response response) throws IOException {
        handleDownloadFile(path, response, null);
    }

    /**
     * 把响应体写入文件，上级目录不存在时创建
     */
    public static void handleDownloadFile(String path, Response response, DownloadProgress progress) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create " + parent);
        }
        try (ResponseBody body = response.body(); InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            // contentLength is -1 when the length is unknown.
            int total = (int) body.contentLength();
            int current = 0;
            int percent = -1;
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                // Reports only while the download is unfinished and the whole percentage changes.
                // With total 20000 and 8192-byte reads, it reports at 8192 (40%) and 16384 (81%),
                // and the final chunk reaches total, so it is left to the closing report below.
                // With total -1, current < total is false, which also keeps the division from
                // running with a zero total.
                if (progress != null && current < total && current * 100L / total != percent) {
                    percent = (int) (current * 100L / total);
                    progress.inProgress(current, total);
                }
            }
            out.flush();
            if (progress != null) {
                // Closing report sent once the copy finishes; with an unknown length the count is
                // used as the total, so reading 5000 bytes reports (5000, 5000).
                progress.inProgress(current, total < 0 ? current : total);
            }
        }
    }

    /**
     * 取消 tag 相同的请求（排队中和进行中的）
     */
    public static void cancelCallWithTag(String tag) {
        // Queued and running calls are scanned separately; tag must be non-null, and any request
        // whose tag equals it is cancelled.
        for (Call call : CLIENT.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : CLIENT.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
