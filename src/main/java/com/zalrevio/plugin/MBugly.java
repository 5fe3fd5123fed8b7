/*
 * Initializes Bugly crash reporting when Cordova sets up the plugin. The app id comes from a
 * colon-separated string resource and is chosen according to the build type.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.L;
import com.zalrevio.core.MApplication;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.ResourceUtils;
import com.tencent.bugly.crashreport.CrashReport;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class MBugly extends MCordovaPlugin {
	private static final String TAG = "MBugly";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		onCreate();
	}

	public void onCreate() {
		// The bugly_appid resource holds either one id or four ids joined by colons. Any other
		// number of parts leaves the whole unsplit string as the id.
		String appid = MApplication.getApplication().getResources().getString(ResourceUtils.string(MApplication.getApplication(), "bugly_appid"));
		String[] appidArray = appid.split(":");
		if (appidArray.length == 1) {
			appid = appidArray[0];
		} else if (appidArray.length == 4) {
			// With four parts the order is remote, default, beta, release: for "a:b:c:d" a release
			// build gets "d" and a beta build gets "c".
			if (MBuildConfig.isRelease()) {
				appid = appidArray[3];
			} else if (MBuildConfig.isRemote()) {
				appid = appidArray[0];
			} else if (MBuildConfig.isBeta()) {
				appid = appidArray[2];
			} else {
				appid = appidArray[1];
			}
		}
		// 初始化Bugly崩溃错误收集。第三个参数改为false来关闭debug模式。
		CrashReport.initCrashReport(MApplication.getApplication(), appid, false);
		L.d(TAG, "bugly初始化成功");
	}

}
