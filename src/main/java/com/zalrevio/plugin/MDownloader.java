/*
 * Cordova plugin that serves four JavaScript actions: fetching one JSON payload over HTTP and
 * parsing it into a database, downloading a batch of files through the shared TransferUtils
 * instance, parsing local JSON files into a database, and interrupting a running transfer by its
 * id. onExecute reads the arguments, turns relative paths into absolute ones with
 * FileUtils.getAbsolutePath, and hands off to a private method. The three work actions run on the
 * Cordova thread pool and report each stage through callback, tagged with START, PROGRESS, SUCCESS
 * or ERROR.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic;
import com.zalrevio.plugin.downloader.CommonDataRule;
import com.zalrevio.plugin.downloader.MResponseException;
import com.zalrevio.plugin.downloader.TransferUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载文件或数据库数据
 */
public class MDownloader extends MCordovaPlugin {
    /**
     * Action names compared with equals in onExecute; any other name makes onExecute return false.
     */
    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_DOWNLOAD_DATAFROMFILES = "downloadDataFromFiles";
    private static final String ACTION_INTERRUPT_DOWNLOAD = "interruptDownload";

    //下载一组文件
    private static final String PARAM_URL = "url";
    /**
     * Option key for the HTTP method; a missing key falls back to GET_METHOD, and any value other
     * than GET_METHOD takes the POST branch.
     */
    private static final String PARAM_METHOD = "httpMethod";
    private static final String PARAM_PATH = "path";

    /**
     * Option key for the transfer mode; it defaults to 0 and is passed unchanged to
     * TransferUtils.download.
     */
    private static final String PARAM_MODE = "mode";

    /**
     * Status codes passed as the first argument of callback, so each report says which stage of a
     * download it belongs to.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;

    /**
     * Http req get method
     */
    public static final int GET_METHOD = 1;
    /**
     * HTTP req post method
     */
    public static final int POST_METHOD = 2;

    /**
     * Overwritten by every onExecute call, so with calls running at the same time these hold only
     * the most recent arguments.
     */
    private String action;
    private JSONArray paramsJson;

    @Override
    protected void pluginInitialize() {
        // fastjson 1.2.83 的 JSONReaderScanner 没有 BUF_INIT_LEN，其读缓冲区默认即为 1024 * 16
    }

    /**
     * Only schedules work and returns at once; results reach JavaScript later through
     * callbackContext. A missing required argument throws JSONException from getString or
     * getJSONArray before any work is scheduled.
     */
    @Override
    public boolean onExecute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.action = action;
        this.paramsJson = args;
        boolean flag = true;
        if (ACTION_DOWNLOAD.equals(action)) {
            String url = args.getString(0);
            String path = args.getString(1);
            final String databasePath = FileUtils.getAbsolutePath(path);

            // With no options object the request is a GET; for example options {"httpMethod":2}
            // selects the POST branch below.
            int method = GET_METHOD;
            JSONObject options = args.optJSONObject(2);
            if (options != null) {
                method = options.optInt(PARAM_METHOD, GET_METHOD);
            }

            if (method == GET_METHOD) {
                downloadData(url, databasePath, callbackContext, method, null, null);
            } else {
                // POST requires httpBodyFields, since getJSONObject throws when it is missing,
                // while httpHeaderFields is read with optJSONObject and may be null.
                JSONObject bodyJson = options.getJSONObject("httpBodyFields");
                Map param = JSONUtils.toMap(bodyJson);
                JSONObject headerJson = options.optJSONObject("httpHeaderFields");
                Map header = JSONUtils.toMap(headerJson);
                downloadData(url, databasePath, callbackContext, method, param, header);
            }


        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            // path: 相对路径
            JSONArray fileArray = args.getJSONArray(0);
            JSONObject option = args.optJSONObject(1);

            // Without an option object, mode is 0 and the method is GET.
            int mode = 0, method = GET_METHOD;
            if (option != null) {
                mode = option.optInt(PARAM_MODE, 0);
                method = option.optInt(PARAM_METHOD, GET_METHOD);
            }

            if (method == GET_METHOD) {
                downloadFile(fileArray, mode, callbackContext, method, null, null);
            } else {
                JSONObject bodyJson = option.getJSONObject("httpBodyFields");
                Map param = JSONUtils.toMap(bodyJson);
                JSONObject headerJson = option.optJSONObject("httpHeaderFields");
                Map header = JSONUtils.toMap(headerJson);
                downloadFile(fileArray, mode, callbackContext, method, param, header);
            }


        } else if (ACTION_DOWNLOAD_DATAFROMFILES.equals(action)) {
            // path: 相对路径
            JSONArray fileArray = args.getJSONArray(0);
            String dbPath = args.getString(1);
            final String absDbPath = FileUtils.getAbsolutePath(dbPath);

            downloadDataFromFiles(fileArray, absDbPath, callbackContext);

        } else if (ACTION_INTERRUPT_DOWNLOAD.equals(action)) {
            // optLong yields 0 when the id is missing or not a number.
            long transferId = args.optLong(0);
            interruptDownload(transferId, callbackContext);
        } else {
            flag = false;
        }
        return flag;
    }

    private void interruptDownload(long transferId, CallbackContext callbackContext) {
        // A null result from interruptTransfer is reported through error instead of success.
        TransferUtils.TransferResult result = TransferUtils.getInstance().interruptTransfer(transferId);
        if (result != null) {
            success(callbackContext, result.toJson());
        } else {
            error(callbackContext, "无法停止该下载队列。该下载队列已完成或者不存在");
        }
    }

    /**
     * 读取静态文件, 保存到数据库
     */
    private void downloadDataFromFiles(final JSONArray fileArray, final String dbPath, final CallbackContext callbackContext) {

        // The returned Future is discarded, so every failure has to be caught inside run and
        // reported through callback.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {

                try {
                    long time = System.currentTimeMillis();
                    // START is sent before any file is checked, so a missing file produces START
                    // followed by ERROR.
                    callback(START, callbackContext, true);

                    List<JSONReader> jsonReaders = new ArrayList<>();
                    List<InputStream> inputStreams = new ArrayList<>();
                    List<InputStreamReader> inputStreamReaders = new ArrayList<>();

                    // Opens every file before parsing any; the three lists stay index-aligned, so
                    // for two files each list holds two entries and entry i of each belongs to
                    // file i.
                    for (int i = 0; i < fileArray.length(); i++) {

                        String path = fileArray.getString(i);
                        path = FileUtils.getAbsolutePath(path);

                        // 该文件不存在, 直接返回
                        if (TextUtils.isEmpty(path) || (!FileUtils.isExistFile(path))) {
                            callback(ERROR, callbackContext, false, getErrJson("file does not exist"));
                            return;
                        }

                        InputStream in = new FileInputStream(new File(path));
                        InputStreamReader reader = new InputStreamReader(in);
                        JSONReader jsonReader = new JSONReader(reader);

                        jsonReaders.add(jsonReader);
                        inputStreams.add(in);
                        inputStreamReaders.add(reader);
                    }

                    long stime = System.currentTimeMillis();
                    L.d(TAG, "read file" + (stime - time) + "ms");
                    time = stime;

                    // All readers are parsed in one call against the same database path.
                    CommonDataDownloadLogic.parseMultipleJson(dbPath, jsonReaders);

                    // Closes each file from the outermost wrapper inward: JSONReader, then its
                    // InputStreamReader, then the FileInputStream.
                    for (int i = 0; i < jsonReaders.size(); i++) {
                        JSONReader jsonReader = jsonReaders.get(i);
                        InputStreamReader reader = inputStreamReaders.get(i);
                        InputStream stream = inputStreams.get(i);

                        jsonReader.close();
                        reader.close();
                        stream.close();
                    }

                    stime = System.currentTimeMillis();
                    L.d(TAG, "close stream" + (stime - time) + "ms");

                    callback(SUCCESS, callbackContext, true);

                } catch (Exception e) {
                    // Any exception, including JSONException from a non-string array entry or an
                    // I/O failure, ends the task with ERROR and the exception message.
                    L.e(TAG, "", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.getMessage()));
                }
            }
        });
    }

    /**
     * 下载数据并保存到数据库
     *
     * @param httpMethod 1表示get，其他表示post
     * @param param      post的参数
     * @param head       post的头部参数
     */
    private void downloadData(final String url, final String dataBasePath, final CallbackContext callbackContext, final int httpMethod, final Map param, final Map head) {

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // START is reported before the request is sent, so JavaScript sees it even when
                // the request then fails.
                callback(START, callbackContext, true);
                // Start as null so the finally block closes only what was actually opened.
                InputStream in = null;
                InputStreamReader reader = null;
                JSONReader resolver = null;
                long time = System.currentTimeMillis();

                try {
                    Response response;
                    // Only the value 1 gives a GET; every other value posts param and head.
                    if (httpMethod == GET_METHOD) {
                        response = OkHttpUtil.get(url);
                    } else {
                        response = OkHttpUtil.post(url, param, head);
                    }

                    // OkHttp treats status codes 200 to 299 as successful.
                    if (response.isSuccessful()) {
                        in = response.body().byteStream();

                        long stime = System.currentTimeMillis();
                        L.i(TAG, "downloadData request used time:" + (stime - time) + "ms");

                        reader = new InputStreamReader(in);
                        resolver = new JSONReader(reader);

                        // Streams the response body through the JSONReader into the database at
                        // dataBasePath; the returned rules are only logged.
                        CommonDataRule rules = CommonDataDownloadLogic.parseJson(dataBasePath, resolver);
                        L.d(TAG, "onParseComplete rules:" + rules);

                        callback(SUCCESS, callbackContext, true);

                        long etime = System.currentTimeMillis();
                        L.i(TAG, "downloadData parseJson used time:" + (etime - stime) + "ms");

                    } else {
                        // A non-2xx response is reported through error with the url, not through
                        // callback with ERROR, and its body is closed so the connection is
                        // released.
                        L.e(TAG, "code:" + response.code());
                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);

                        ResponseBody body = response.body();
                        if (body != null) {
                            body.close();
                        }
                    }

                } catch (MResponseException responseException) {
                    // Declared before the general Exception handler, which would otherwise catch
                    // it first; the exception supplies its own JSON payload.
                    L.e(TAG, "MResponseException", responseException);
                    callback(ERROR, callbackContext, false, responseException.toJson());

                } catch (Exception e) {
                    L.e(TAG, "downloadData error:", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.toString()));
                } finally {

                    // Measured from before the request, so the logged time covers the request,
                    // parsing and any failure path.
                    long t = System.currentTimeMillis() - time;
                    L.d(TAG, "downloadData total used time: " + t + "ms");

                    // Closed in the same order as in downloadDataFromFiles; IOExceptions from
                    // closing are only logged, so they cannot send a second callback after SUCCESS
                    // or ERROR.
                    if (resolver != null) {
                        resolver.close();
                    }

                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close reader Exception:", e);
                        }
                    }

                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close Stream Exception:", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * 静态文件下载
     */
    private void downloadFile(final JSONArray fileArray, final int mode, final CallbackContext callbackContext, final int httpMethod, final Map param, final Map head) {
        // Exceptions other than JSONException thrown in this task are not caught here.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransferUtils.FileBean> beans = new ArrayList<>();
                    // Every entry needs url and path, so one bad entry rejects the whole batch
                    // before any download starts; the whole entry object is kept as params so each
                    // progress or failure report sends back the entry it concerns.
                    for (int i = 0; i < fileArray.length(); i++) {
                        JSONObject obj = fileArray.getJSONObject(i);

                        String url = obj.getString(PARAM_URL);
                        String path = obj.getString(PARAM_PATH);
                        path = FileUtils.getAbsolutePath(path);

                        TransferUtils.FileBean bean = new TransferUtils.FileBean();
                        bean.url = url;
                        bean.localPath = path;
                        bean.params = obj;
                        beans.add(bean);
                    }
                    L.d(TAG, "beans:" + beans);

                    // TransferUtils drives the download and calls the callbacks below, each of
                    // which becomes one status report to JavaScript.
                    TransferUtils.getInstance().download(beans, mode, new TransferUtils.RequestCallback() {
                        @Override
                        public void onStart(JSONObject params) {
                            L.i(TAG, "onStart...");
                            callback(START, callbackContext, true, params);
                        }

                        @Override
                        public void onProgress(int index, int count, TransferUtils.FileBean bean) {
                            // Reports the bean's original entry along with index and count, as
                            // TransferUtils passes them.
                            callback(PROGRESS, callbackContext, true, bean.params, index, count);
                        }

                        @Override
                        public void onComplete() {
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean bean, int statusCode, String errMsg) {
                            L.e(TAG, "下载失败：" + errMsg + ", obj:" + bean.params);
                            // A failed file reports its entry together with the status code and
                            // message from TransferUtils.
                            callback(ERROR, callbackContext, true, bean.params, getErrJson(statusCode, errMsg));
                        }
                    }, httpMethod, param, head);

                } catch (JSONException e) {
                    // Reached when an entry is not an object or lacks url or path; reported
                    // through error with the JSON parser's message.
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });

    }
}
