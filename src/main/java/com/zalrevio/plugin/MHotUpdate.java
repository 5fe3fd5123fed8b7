/*
 * Downloads a zipped web bundle, unpacks it into the app's www directory, then adds meta tags
 * built from variables.json into index.html. onExecute accepts only downloadWebContent with a URL
 * starting with http. It uses the urls list to skip a URL that is already recorded. OkGo saves the
 * download to the temp directory and reports progress fractions with code 1. On success, a Runner
 * on the cordova thread pool unzips the bundle, rewrites index.html and reports code 2. The list
 * is pruned on download error and cleared when a Runner ends.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.utils.FileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 热更新：支持离线包在线更新
 */

public class MHotUpdate extends BaseCordovaPlugin {

    /**
     * Synchronized because it is touched from onExecute, the OkGo callbacks and the thread pool.
     */
    private List<String> urls = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContextWrapper contextCallback) throws JSONException {
        if ("downloadWebContent".equalsIgnoreCase(action)) {
            String url = args.getString(0);
            // The http prefix also admits https. A URL already in the list returns true without
            // any callback.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                contextCallback.error("不合法的url地址");
            } else if (!urls.contains(url)) {
                downloadWebContent(url);
                urls.add(url);
            }
            return true;
        }
        return false;
    }

    private void downloadWebContent(final String url) {
        OkGo.<File>get(url).tag(this).execute(new FileCallback(FileManager.getTempDownloadDir(activity).getPath(), null) {
            @Override
            public void downloadProgress(Progress progress) {
                // The fraction is currentSize over totalSize with two decimals in the default
                // locale, e.g. 512 of 2048 bytes gives "0.25", or "0,25" in locales that use a
                // decimal comma.
                contextCallback.success(true, 1, String.format(Locale.getDefault(), "%.2f", progress.currentSize * 1.0f / progress.totalSize));
            }

            @Override
            public void onSuccess(Response<File> response) {
                // Extraction and the HTML rewrite run off the callback thread on cordova's pool.
                cordova.getThreadPool().submit(new Runner(contextCallback, response.body()));
            }

            @Override
            public void onError(Response<File> response) {
                // Removing the URL lets the same address be requested again after a failure.
                urls.remove(url);
                // Falls back to the exception's message when the HTTP message is empty.
                contextCallback.error(response.code(),
                        TextUtils.isEmpty(response.message()) ? response.getException().getMessage() : response.message());
            }
        });
    }

    /**
     * Unpacks one downloaded file, then injects the meta tags, reporting through the callback
     * captured at download success.
     */
    private class Runner implements Runnable {
        private CallbackContextWrapper cbc;
        private File file;

        Runner(CallbackContextWrapper cbc, File file) {
            this.cbc = cbc;
            this.file = file;
        }

        @Override
        public void run() {
            String destWwwPath = FileManager.getWwwDir(activity);
            try {
                FileManager.unZip(file.getPath(), destWwwPath);
                try {
                    // If variables.json cannot be opened from the APK assets, code 2 is still
                    // reported, without injecting anything.
                    InputStream is = activity.getAssets().open("variables.json");
                    injectMeta(cbc, is);
                } catch (IOException e) {
                    cbc.success(false, 2);
                }
            } catch (IOException e) {
                e.printStackTrace();
                cbc.error(e.getMessage());
            }
            // Clears every recorded URL, not just this one, after both success and failure.
            urls.clear();
        }

        /**
         * Reads the asset as UTF-8 and joins its lines without separators before parsing it as a
         * JSON object; keys whose value is empty or the text "null" are skipped.
         */
        private void injectMeta(CallbackContextWrapper cbc, InputStream is) {
            InputStreamReader isr = null;
            BufferedReader br = null;
            OutputStreamWriter osw = null;
            BufferedWriter bw = null;
            try {
                isr = new InputStreamReader(is, "UTF-8");
                br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject obj = new JSONObject(sb.toString());
                Map<String, String> variables = new HashMap<>();
                for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = obj.optString(key);
                    if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
                        variables.put(key, value);
                    }
                }
                File indexFile = new File(FileManager.getWwwDir(activity), "index.html");
                Document doc = Jsoup.parse(indexFile, "UTF-8");
                Element head = doc.head();
                for (Map.Entry<String, String> entry : variables.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    boolean contain = false;
                    // A tag is skipped only when both name and content match; e.g. an existing
                    // name=x content=1 with the variable x=2 adds a second x meta.
                    for (Element ele : head.select("meta")) {
                        String name = ele.attr("name");
                        String content = ele.attr("content");
                        if (key.equals(name) && value.equals(content)) {
                            contain = true;
                            break;  //已经存在，不需要再插入
                        }
                    }
                    if (!contain) {
                        head.appendElement("meta").attr("name", key).attr("content", value);
                    }
                }
                // The whole parsed document is written back over index.html in UTF-8, and code 2
                // is sent afterwards.
                osw = new OutputStreamWriter(new FileOutputStream(indexFile), "UTF-8");
                bw = new BufferedWriter(osw);
                bw.write(doc.toString());
                cbc.success(false, 2);
            } catch (Exception e) {
                e.printStackTrace();
                cbc.error(e.getMessage());
            } finally {
                // Closes writers and readers without throwing, including the asset stream passed
                // in.
                IOUtils.closeQuietly(bw);
                IOUtils.closeQuietly(osw);
                IOUtils.closeQuietly(br);
                IOUtils.closeQuietly(isr);
                IOUtils.closeQuietly(is);
            }
        }
    }

}
