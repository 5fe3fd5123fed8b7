package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;
import com.zalrevio.plugin.webview.WebviewActivity;
import com.zalrevio.plugin.webview.WebviewAnimActivity;
import com.zalrevio.start.AppHost;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private AppHost host;
    private DaemonActivity daemon;

    @Before
    public void setUp() {
        host = new AppHost(System.out);
        // the splash screen's timers do not come due: it stays under the screens under test, whatever the machine's speed
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        // Runs after the handler is set, so the splash screen's timers are made on the frozen
        // scheduler.
        daemon = host.start();
    }

    @After
    public void tearDown() {
        host.close();
        // The scheduler handler is reset after the host closes, so the frozen scheduler set in
        // setUp never carries over into the next test.
        RxJavaPlugins.reset();
    }

    /**
     * The newest result of a call; a list with no results throws.
     */
    private static String last(List<PluginResult> results) {
        return results.get(results.size() - 1).getMessage();
    }

    /**
     * For input the plugin rejects: the error must be its only reply, with no screen opened first.
     */
    private String only(String service, String action, String args) {
        List<PluginResult> results = host.call(service, action, args);
        assertEquals(1, results.size());
        return results.get(0).getMessage();
    }

    @Test
    public void mWebviewOpensSharesAndCloses() {
        List<PluginResult> open = host.call("MWebview", "open", "[{\"url\":\"https://example.com/\",\"share\":{\"title\":\"t\"}}]");
        // In these tests "[1]" answers an open, "[2]" a close, "[3]" a refresh and "[4,…]" a share
        // outcome.
        assertEquals("[1]", open.get(0).getMessage());
        assertTrue(host.top() instanceof WebviewActivity);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(host.top(), "web_view").getSettings().getMixedContentMode());

        LocalBroadcastManager.getInstance(daemon).sendBroadcast(new Intent("webview.weixin.share").putExtra("code", 0));
        // LocalBroadcastManager delivers through the main looper, so nothing is heard until the
        // host steps.
        host.step();
        assertTrue(last(open).startsWith("[4,{"));
        assertTrue(last(open).contains("\"code\":0"));

        host.back();
        assertEquals("[2]", last(open));
        assertFalse(host.top() instanceof WebviewActivity);

        // Each rejection below is the error message the plugin replies with in place of opening a
        // screen.
        assertEquals("\"打开网页地址不合法\"", only("MWebview", "open", "[{\"url\":\"ftp://x\"}]"));
        assertEquals("\"网页或分享链接地址不合法\"", only("MWebview", "open", "[{\"url\":\"https://a\",\"share\":{\"title\":\"t\",\"webpageUrl\":\"x\"}}]"));
        assertEquals("\"分享标题不能为空\"", only("MWebview", "open", "[{\"url\":\"https://a\",\"share\":{\"title\":\"\"}}]"));
    }

    private static WebView webView(Activity activity, String idName) {
        // Ids are looked up by name in the app's resources, as the host's click does.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** The nav bar and the floating back button tint their images, so those must be there. */
    @Test
    public void aNavBarAndAFloatingBackButtonOpenTheWebScreensAndGoBack() {
        String args = "[{\"url\":\"https://example.com/\",\"showFloatReturn\":true,\"navBar\":{\"barTitle\":\"T\"}}]";
        List<PluginResult> open = host.call("WebViewPlugin", "open", args);
        assertTrue(host.top() instanceof WebActivity);
        host.click("float_back");
        assertEquals("[2]", last(open));

        host.call("MWebview", "open", args);
        Activity webview = host.top();
        assertEquals("https://example.com/", shadowOf(webView(webview, "web_view")).getLastLoadedUrl());
        host.click("img_float_back");
        assertTrue(webview.isFinishing());
    }

    @Test
    public void openWithAnimationClosesWithThePagesCallback() throws Exception {
        List<PluginResult> open = host.call("MWebview", "openWithAnimation", "[{\"url\":\"https://example.com/\",\"bindCallMethod\":\"onClose\"}]");
        assertTrue(host.top() instanceof WebviewAnimActivity);
        host.click("img_close");
        assertEquals("[2]", last(open));
        // The closed screen's callback runs in the Cordova page under it, the first child of the
        // daemon's content view.
        WebView page = (WebView) ((ViewGroup) daemon.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("javascript:onClose()", shadowOf(page).getLastLoadedUrl());

        // the page closes it through the JavaScript bridge, whose calls come on a thread of their own
        open = host.call("MWebview", "openWithAnimation", "[{\"url\":\"https://example.com/\"}]");
        final WebviewAnimActivity anim = (WebviewAnimActivity) host.top();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(anim, "webview").getSettings().getMixedContentMode());
        // An exception on the bridge thread would not fail the test by itself; it is carried back
        // here and asserted.
        final Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                anim.closeWebview();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        // Joined before asserting, so thrown[0] is final when it is read.
        bridge.join();
        assertNull(thrown[0]);
        // Main-thread work posted from the bridge thread needs host steps, and real time, to come
        // due.
        host.waitMs(600);
        assertEquals("[2]", last(open));
        assertTrue(anim.isFinishing());
        assertEquals("\"打开网页地址不合法\"", only("MWebview", "openWithAnimation", "[{\"url\":\"\"}]"));
    }

    @Test
    public void payOrderStringsFromTheFirstRedirectOrTheLoadError() {
        List<PluginResult> pay = host.call("MWebview", "getAliPayOrderString", "[{\"url\":\"https://example.com/pay\"}]");
        host.redirect("alipays://pay?order=1");
        // The order string comes back JSON-encoded, so its slashes are escaped.
        assertEquals("\"alipays:\\/\\/pay?order=1\"", pay.get(0).getMessage());

        pay = host.call("MWebview", "getAliPayOrderString", "[{\"url\":\"https://example.com/pay\"}]");
        // Without a redirect, the load error is what answers the call.
        host.pageError();
        assertEquals("{\"errCode\":-1,\"errMsg\":\"获取失败,请检查网络或是否是有效的url支付\"}", pay.get(0).getMessage());

        pay = host.call("WebViewPlugin", "getAliPayOrderString", "[{\"url\":\"https://example.com/pay\"}]");
        assertTrue(host.top() instanceof ALiPayActivity);
        host.redirect("alipays://pay?order=2");
        assertEquals("\"alipays:\\/\\/pay?order=2\"", pay.get(0).getMessage());

        pay = host.call("WebViewPlugin", "getAliPayOrderString", "[{\"url\":\"https://example.com/pay\"}]");
        host.pageError();
        assertEquals("{\"errCode\":-1,\"errMsg\":\"获取失败,请检查网络或是否是有效的url支付\"}", pay.get(0).getMessage());

        assertEquals("\"url地址不合法\"", only("WebViewPlugin", "getAliPayOrderString", "[{\"url\":\"x\"}]"));
        assertEquals("\"url地址不合法\"", only("MWebview", "getAliPayOrderString", "[{\"url\":\"x\"}]"));
    }

    @Test
    public void webViewPluginOpensRefreshesAndCloses() {
        List<PluginResult> open = host.call("WebViewPlugin", "open", "[{\"url\":\"https://example.com/\"}]");
        assertEquals("[1]", open.get(0).getMessage());
        assertTrue(host.top() instanceof WebActivity);
        host.click("refresh_icon");
        assertEquals("[3]", last(open));
        host.back();
        assertEquals("[2]", last(open));
        // openWithAnimation on this plugin only replies with an error.
        assertEquals("\"Android端暂不支持\"", only("WebViewPlugin", "openWithAnimation", "[{}]"));

        // a share without a sort order opens an empty panel
        host.call("WebViewPlugin", "open", "[{\"url\":\"https://example.com/\",\"share\":{\"title\":\"t\",\"webpageUrl\":\"https://example.com/s\"}}]");
        host.click("share");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void webActivitySharesToQQQZoneAndWeiboAndThePageHearsTheOutcome() {
        List<PluginResult> open = host.call("WebViewPlugin", "open",
                "[{\"url\":\"https://example.com/\",\"share\":{\"title\":\"t\",\"webpageUrl\":\"https://example.com/s\",\"sortOrder\":[3,4,5]}}]");
        String[] items = {"QQ好友", "QQ空间", "微博"};
        for (int i = 0; i < items.length; i++) {
            host.click("share");
            host.click(items[i]);
            // The share items follow sortOrder [3,4,5], so item i reports shareType 3 + i.
            // Example: i = 0 expects shareType 3, code -1.
            String expected = "[4,\"{\\\"shareType\\\":" + (3 + i) + ",\\\"code\\\":-1}\"]";
            // Share outcomes arrive asynchronously, so the newest result is polled for up to 10 s.
            long end = System.currentTimeMillis() + 10000;
            while (!expected.equals(last(open)) && System.currentTimeMillis() < end) {
                host.waitMs(20);
            }
            assertEquals(expected, last(open));
        }
    }

    @Test
    public void cordovaWebViewShowsItsContainerAndHidesFromIt() throws Exception {
        // The subscription stays open and hears what hide passes on.
        List<PluginResult> subscribed = host.call("MCordovaWebView", "subscribeCallback", "[]");
        List<PluginResult> show = host.call("MCordovaWebView", "show", "[\"index.html\"]");
        long end = System.currentTimeMillis() + 10000;
        // show replies only after the container is unpacked, so the first result is waited for, up
        // to 10 s.
        while (show.isEmpty() && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        assertEquals("\"OK\"", show.get(0).getMessage());
        Activity container = host.top();
        assertTrue(container instanceof CordovaWebActivity);
        assertTrue(new File(daemon.getFilesDir(), "cordova_webview_resources/cordova.js").exists());

        assertEquals("\"OK\"", only("MCordovaWebView", "hide", "[{\"a\":1}]"));
        assertTrue(container.isFinishing());
        // The argument given to hide is what the subscriber hears.
        assertEquals("[{\"a\":1}]", last(subscribed));

        // hide with no argument is refused.
        assertEquals("\"not support\"", only("MCordovaWebView", "hide", "[]"));
        assertEquals("\"url不能为空\"", only("MCordovaWebView", "show", "[\"\"]"));
    }

    @Test
    public void cordovaWebActivityStartedBeforeItsContainerIsUnpackedCloses() {
        // Built directly, with nothing unpacked yet, the activity finishes while it is being set
        // up.
        assertTrue(Robolectric.buildActivity(CordovaWebActivity.class).setup().get().isFinishing());
    }
}
