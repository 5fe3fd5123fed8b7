/*
 * Builds a lazy Observable that turns JSON options into a WebConfig, unpacks the bundled web asset
 * zip into the app's files directory, and then emits the config. Nothing runs until it is
 * subscribed; the parsing and unzipping happen on the subscribing thread, and any parse or IO
 * failure reaches the subscriber as onError.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_cordova_webview.bean.WebConfig;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.File;

import org.json.JSONObject;

public class CordovaResParser {


    /**
     * Name of the folder under getFilesDir() that receives the unpacked web files.
     */
    public static final String RESOURCE_DIR = "cordova_webview_resources";

    public static final String[] pluginsIds = new String[]{"com.zalrevio.core", "com.zalrevio.mcordovawebview"};

    public static final String[] pluginServices = new String[]{"MicCore", "Whitelist", "MCordovaWebView"};


    public static Observable<WebConfig> executeOld(final Activity activity, JSONObject options) {

        // just emits the single options object, so the stream yields one WebConfig or one error.
        return Observable.just(options).map(new Function<JSONObject, WebConfig>() {
            @Override
            public WebConfig apply(JSONObject options) throws Exception {
                // The JSON is serialized to text so Gson can map it onto WebConfig.
                return GsonInit.fromJson(options.toString(), WebConfig.class);
            }
        }).map(new Function<WebConfig, WebConfig>() {
            @Override
            public WebConfig apply(WebConfig webConfig) throws Exception {
                //1. 创建WWW目录，存放解压出来的网页
                File www = new File(activity.getFilesDir(), RESOURCE_DIR);
                // The zip is unpacked again on every subscription into the same folder.
                IOUtils.createFolder(www);
                //2. 解压本地的zip包
                FileManager.unZip(activity.getAssets().open("android_cordovawebview.zip"), www.getPath());
                //3. 解析出来的一些配置，返回给web等待webview加载
                return webConfig;
            }
        });
    }
}
