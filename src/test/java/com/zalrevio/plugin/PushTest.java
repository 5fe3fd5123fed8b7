package com.zalrevio.plugin;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.tencent.android.tpush.XGPushConfig;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.NotifyHelper;
import com.zalrevio.start.AppHost;

import java.util.Collections;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the host itself, because one starts it with a launch intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(System.out);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String last(List<PluginResult> results) {
        return results.get(results.size() - 1).getMessage();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int notifications() {
        return shadowOf(manager()).size();
    }

    @Test
    public void xinGeReceivedClickedAndTransparentPushesReachTheListener() throws Exception {
        host.start();
        // Each event is [kind, content]: 1 received, 2 tapped, 3 delivered without a notification.
        List<PluginResult> events = host.call("XinGePushPlugin", "addEventListener", "[]");
        host.broadcast("com.tencent.android.tpush.action.PUSH_MESSAGE",
                new JSONObject().put("type", "notification").put("title", "T").put("content", "hello"));
        assertEquals("[1,\"hello\"]", last(events));
        assertEquals(1, notifications());
        // The notification's content intent must be immutable.
        assertTrue(shadowOf(shadowOf(manager()).getAllNotifications().get(0).contentIntent).isImmutable());

        host.tapNotification();
        assertEquals("[2,\"hello\"]", last(events));

        // A push without type "notification" shows nothing and arrives as kind 3.
        host.broadcast("com.tencent.android.tpush.action.PUSH_MESSAGE", new JSONObject().put("content", "quiet"));
        assertEquals("[3,\"quiet\"]", last(events));
        // The kept callback is what lets one listener hear all three events.
        assertTrue(events.get(0).getKeepCallback());
    }

    @Test
    public void aClickBeforeThePageWasReadyComesFirst() {
        // A launch intent carrying NOTIFY_CONTENT is a tap that came while no page listened.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), DaemonActivity.class).putExtra(NotifyHelper.NOTIFY_CONTENT, "saved");
        host.start(launch);
        assertEquals("[2,\"saved\"]", host.call("XinGePushPlugin", "addEventListener", "[]").get(0).getMessage());
        // The saved tap is delivered once; the next listener gets nothing.
        assertEquals(0, host.call("XinGePushPlugin", "addEventListener", "[]").size());
    }

    @Test
    public void xinGeBindInfoBadgeAndAutoStart() throws Exception {
        host.start();
        String token = XGPushConfig.getToken(RuntimeEnvironment.getApplication());
        assertEquals(32, token.length());
        assertEquals(new JSONObject().put("deviceToken", token).toString(), host.call("XinGePushPlugin", "getBindInfo", "[]").get(0).getMessage());
        assertEquals("\"OK\"", host.call("XinGePushPlugin", "clearPushBadgeNumber", "[]").get(0).getMessage());
        // The badge count is declined with a success string, not an error object.
        assertEquals("\"Android设备须使用MBadge插件进行设置\"", host.call("XinGePushPlugin", "setPushBadgeNumber", "[1]").get(0).getMessage());
        host.call("XinGePushPlugin", "autoStartManager", "[]");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.started().get(host.started().size() - 1).getAction());
    }

    @Test
    public void vendorPushesReachMXgPush() throws Exception {
        host.start();
        List<PluginResult> events = host.call("MXgPush", "addEventListener", "[]");
        String shown = new JSONObject().put("isShow", true).put("title", "T").put("content", "c1").toString();
        // The vendor message holds JSON whose content is the push as text. The event carries it
        // parsed, unquoted.
        host.broadcast("com.huawei.android.push.intent.RECEIVE", new JSONObject().put("msg", new JSONObject().put("content", shown).toString()));
        assertEquals("[1," + shown + "]", last(events));

        String quiet = new JSONObject().put("isShow", false).put("content", "c2").toString();
        // With isShow false the push shows nothing and arrives as kind 3.
        host.broadcast("com.xiaomi.mipush.RECEIVE_MESSAGE", new JSONObject().put("type", "pass_through").put("content", quiet));
        assertEquals("[3," + quiet + "]", last(events));

        // presentNotifiInForeground makes the push show a notification although the app is in
        // front.
        String foreground = new JSONObject().put("isShow", true).put("presentNotifiInForeground", true).put("title", "T").put("content", "c3").toString();
        host.broadcast("com.xiaomi.mipush.RECEIVE_MESSAGE", new JSONObject().put("type", "pass_through").put("content", foreground));
        assertEquals(1, notifications());
        assertTrue(shadowOf(shadowOf(manager()).getAllNotifications().get(0).contentIntent).isImmutable());
        host.tapNotification();
        assertEquals("[2," + foreground + "]", last(events));
        // the tap keeps the push (as text) for the next listener, as when the app was not running
        assertEquals("[2," + JSONObject.quote(foreground) + "]", host.call("MXgPush", "addEventListener", "[]").get(0).getMessage());

        // the app in the background, its task still there: the push shows its notification
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The count is taken first because the foreground push above left one notification.
        int shownBefore = notifications();
        host.broadcast("com.huawei.android.push.intent.RECEIVE", new JSONObject().put("msg", new JSONObject().put("content", shown).toString()));
        assertEquals(shownBefore + 1, notifications());
    }

    @Test
    public void mXgPushBindInfoBadgeAndAutoStart() throws Exception {
        host.start();
        PluginResult bind = host.call("MXgPush", "getBindInfo", "[]").get(0);
        assertEquals(new JSONObject().put("deviceToken", XGPushConfig.getToken(RuntimeEnvironment.getApplication())).toString(), bind.getMessage());
        // MXgPush keeps the bind callback open.
        assertTrue(bind.getKeepCallback());
        assertEquals("\"OK\"", host.call("MXgPush", "clearPushBadgeNumber", "[]").get(0).getMessage());
        // Unlike XinGePushPlugin, MXgPush accepts the badge count.
        assertEquals("\"OK\"", host.call("MXgPush", "setPushBadgeNumber", "[3]").get(0).getMessage());
        assertEquals("{\"errCode\":-1,\"errMsg\":\"暂不支持该系统手机设置自启动\"}", host.call("MXgPush", "autoStartManager", "[]").get(0).getMessage());
    }
}
