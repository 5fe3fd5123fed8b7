package com.zalrevio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.zalrevio.plugin.mqq.MQQ;
import com.zalrevio.plugin.mweixin.MWeixin;
import com.zalrevio.plugin.sinaweibo.AccessTokenKeeper;
import com.zalrevio.plugin.sinaweibo.MSinaWeibo;
import com.zalrevio.start.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * setUp starts the host and records each local broadcast as "action code", with -100 when there is
 * no code.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private AppHost host;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost(System.out);
        host.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.zalrevio.plugin.weixin.ShareHandler", "webview.weixin.share", "webview.qq.share", "webview.weibo.share"}) {
            filter.addAction(action);
        }
        // The receiver is on the application's LocalBroadcastManager, so only local broadcasts are
        // recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getIntExtra("code", -100));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits up to 10 seconds for the first answer; it throws IndexOutOfBoundsException if none
     * arrives.
     */
    private String await(List<PluginResult> results) {
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        return results.get(0).getMessage();
    }

    @Test
    public void weixinWithoutTheAppAndTheAnswersThatComeBackThroughTheEntryActivities() throws Exception {
        assertEquals("0", host.call("WeixinPlugin", "isInstalled", "[]").get(0).getMessage());

        List<PluginResult> login = host.call("WeixinPlugin", "login", "[{\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}]");
        // The answer comes back through the entry activity, and the login callback answers then.
        host.wechatAnswers("auth", new JSONObject().put("code", "c1").put("state", "s1"));
        JSONObject auth = new JSONObject(login.get(0).getMessage());
        assertEquals("c1", auth.getString("code"));

        login = host.call("WeixinPlugin", "login", "[{\"scope\":\"snsapi_userinfo\",\"state\":\"s2\"}]");
        // WeChat's errCode -4 becomes errCode -1, with errStr as errMsg.
        host.wechatAnswers("auth", new JSONObject().put("errCode", -4).put("errStr", "denied"));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"denied\"}", login.get(0).getMessage());

        List<PluginResult> mini = host.call("WeixinPlugin", "launchMiniProgram", "[{\"userName\":\"gh_1\"}]");
        host.wechatAnswers("miniprogram", new JSONObject().put("extMsg", "back"));
        assertEquals("\"back\"", mini.get(0).getMessage());

        List<PluginResult> share = host.call("WeixinPlugin", "shareText", "[{\"text\":\"hi\"}]");
        // The host runs 300 ms before the answer, so the share is under way when it comes.
        host.waitMs(300);
        host.wechatAnswers("share", new JSONObject());
        assertEquals("\"成功\"", share.get(0).getMessage());
        // A successful share also broadcasts code 0.
        assertTrue(broadcasts.contains("com.zalrevio.plugin.weixin.ShareHandler 0"));

        // thumbData names a file that does not exist; the share still goes out.
        share = host.call("WeixinPlugin", "shareWebPage", "[{\"title\":\"t\",\"description\":\"d\",\"thumbData\":\"none.png\",\"webpageUrl\":\"https://example.com\"}, 1]");
        host.waitMs(300);
        // WeChat's errCode -2 becomes 999.
        host.wechatAnswers("share", new JSONObject().put("errCode", -2));
        assertEquals("{\"errCode\":999,\"errMsg\":\"用户取消\"}", share.get(0).getMessage());
    }

    @Test
    public void weixinPayOrdersFromTheApiThenPays() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first order succeeds with a prepay_id. The second has errcode "1" and no data.
        server.enqueue(new MockResponse().setBody("{\"errcode\":\"0\",\"errmsg\":\"ok\",\"data\":{\"success\":true,\"prepay_id\":\"p1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"errcode\":\"1\",\"errmsg\":\"no order\"}"));
        server.start();
        try {
            List<PluginResult> pay = host.call("WeixinPlugin", "pay", new JSONArray().put(server.url("/order").toString()).put(new JSONObject().put("id", 1)).toString());
            // The wait lets the order request reach the server before takeRequest. The body is the
            // posted object unchanged.
            host.waitMs(500);
            assertEquals("{\"id\":1}", server.takeRequest().getBody().readUtf8());
            host.wechatAnswers("pay", new JSONObject());
            assertEquals("\"OK\"", pay.get(0).getMessage());

            pay = host.call("WeixinPlugin", "pay", new JSONArray().put(server.url("/order").toString()).put(new JSONObject()).toString());
            // The API's errmsg becomes errMsg with errCode -1, and no WeChat step follows.
            assertEquals("{\"errCode\":-1,\"errMsg\":\"no order\"}", await(pay));

            pay = host.call("WeixinPlugin", "payWithOrder", "[{\"prepay_id\":\"p2\"}]");
            host.wechatAnswers("pay", new JSONObject().put("errCode", -2));
            assertEquals("{\"errCode\":999,\"errMsg\":\"用户取消\"}", pay.get(0).getMessage());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void sinaWeiboWithoutTheApp() throws Exception {
        assertEquals("0", host.call("MSinaWeibo", "isInstalled", "[]").get(0).getMessage());
        // Without the app, the failure comes as a success string and is broadcast with code -1.
        assertEquals("\"分享失败,未安装微博客户端\"", await(host.call("MSinaWeibo", "shareText", "[{\"text\":\"hi\"}]")));
        assertTrue(broadcasts.contains("webview.weibo.share -1"));
        assertEquals("\"分享文本失败文本不能为空\"", await(host.call("MSinaWeibo", "shareText", "[{\"text\":\"\"}]")));
        assertEquals("{\"errCode\":999,\"errMsg\":\"取消授权\"}", await(host.call("MSinaWeibo", "login", "[]")));
        // nothing to revoke: already signed out
        assertEquals("\"OK\"", await(host.call("MSinaWeibo", "logout", "[]")));

        // an image share sends the picture itself, not a thumbnail
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "share.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final IWeiboShareAPI api = MSinaWeibo.mWeiboShareAPI;
        final List<SendMultiMessageToWeiboRequest> sent = new ArrayList<>();
        // The proxy records the request passed as sendRequest's second argument and still forwards
        // every call to the real API.
        MSinaWeibo.mWeiboShareAPI = (IWeiboShareAPI) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IWeiboShareAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendRequest")) {
                        sent.add((SendMultiMessageToWeiboRequest) args[1]);
                    }
                    return method.invoke(api, args);
                });
        await(host.call("MSinaWeibo", "shareImage", "[{\"url\":\"share.png\"}]"));
        // The field is restored before the asserts, so a failing check below leaves it as it was.
        MSinaWeibo.mWeiboShareAPI = api;
        Bitmap shared = ((ImageObject) sent.get(0).multiMessage.mediaObject).image;
        assertEquals(400, shared.getWidth());
        assertEquals(300, shared.getHeight());

        android.os.Bundle values = new android.os.Bundle();
        values.putString("access_token", "t1");
        // With a saved token, logout tries to revoke it; here that fails and answers the failure
        // text.
        AccessTokenKeeper.writeAccessToken(RuntimeEnvironment.getApplication(), com.sina.weibo.sdk.auth.Oauth2AccessToken.parseAccessToken(values));
        assertEquals("t1", AccessTokenKeeper.readAccessToken(RuntimeEnvironment.getApplication()).getToken());
        assertTrue(await(host.call("MSinaWeibo", "logout", "[]")).startsWith("\"授权注销失败"));
    }

    @Test
    public void webPageShareBackEndsBroadcastTheirResults() throws Exception {
        assertFalse(MWeixin.mWeixin.isInstalled());
        // The back end is called directly. Its answer shows only as the code 0 broadcast.
        MWeixin.mWeixin.shareWeb(new JSONArray().put(new JSONObject().put("title", "t").put("webpageUrl", "https://example.com")).put(0));
        host.wechatAnswers("share", new JSONObject());
        assertTrue(broadcasts.toString(), broadcasts.contains("webview.weixin.share 0"));

        MQQ.mqq.shareToQQ(host.top(), MQQ.mqq.getQQFriendParams(1, "https://example.com", "t", "d", "x.png"));
        // Runs the looper so the local broadcast is delivered.
        host.step();
        assertTrue(broadcasts.contains("webview.qq.share -1"));
        // A cancel is broadcast with code 999.
        MQQ.mqq.getQqShareListener().onCancel();
        host.step();
        assertTrue(broadcasts.contains("webview.qq.share 999"));
    }
}
