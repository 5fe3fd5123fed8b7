package com.zalrevio.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalrevio.core.activity.DaemonActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the app under Robolectric: starts it as the launcher would, starts the
 * activities it asks for and delivers their results, finishes the WebView's page loads, and passes bridge
 * calls to the plugins the way Cordova's bridge does, printing what comes back.
 */
public class AppHost {

    /** One open screen: its controller, and who started it for which request code (-1: not for a result). */
    private static class Screen {
        /**
         * A screen opened by the launcher, or with no request for a result, has a requestCode of
         * -1 and may have a null requester.
         */
        final ActivityController<? extends Activity> controller;
        final Activity requester;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity requester, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
        }
    }

    private final PrintStream out;
    private final List<Screen> screens = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /** Requests for a result that went to other apps: requester, request code, intent. */
    private final List<Object[]> external = new ArrayList<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    private final Map<Class<? extends Service>, Intent> startIntents = new LinkedHashMap<>();
    private int serviceStartId;
    private final Map<WebView, String> finishedUrls = new IdentityHashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> permissionRequests = new IdentityHashMap<>();
    private int callbackId;
    /** The Cordova screen a bridge call went to: what the plugin starts meanwhile is started from it. */
    private Activity caller;
    /**
     * The time up to which the main looper's clock has been moved.
     */
    private long clock = System.currentTimeMillis();

    public AppHost(PrintStream out) {
        this.out = out;
    }

    /** Launches DaemonActivity as the launcher does, and runs what that start sets going. */
    public DaemonActivity start() {
        return start(null);
    }

    /** Launches DaemonActivity with the given intent (null: the launcher's). */
    public DaemonActivity start(Intent intent) {
        // the device's default notification sound, which RingtoneManager plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // a new process: FileProvider's static path cache starts empty, as the app's files dir may be new
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // the device's shared storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindAppServices();
        // A null intent means the launcher's intent.
        ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class, intent).setup();
        screens.add(new Screen(controller, null, -1));
        step();
        return controller.get();
    }

    /** Closes every screen, as Android does when the app's task goes away (their EventBus registrations end with them). */
    public void close() {
        // Services go first, then screens from the top down, each paused, stopped and destroyed.
        for (Class<? extends Service> serviceClass : new ArrayList<>(services.keySet())) {
            stopService(serviceClass);
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.remove(i).controller.pause().stop().destroy();
        }
    }

    public Activity top() {
        return screens.get(screens.size() - 1).controller.get();
    }

    /** The activities the app has started so far, in order. */
    public List<Intent> started() {
        return started;
    }

    /** Passes a bridge call to the plugin as Cordova's PluginManager.exec does; the results, also later ones, are printed and collected. */
    public List<PluginResult> call(String service, String action, String rawArgs) {
        // Results can come later from other threads, such as a JavaScript bridge thread, while the
        // test reads the list; a copy-on-write list lets both happen at once.
        final List<PluginResult> results = new CopyOnWriteArrayList<>();
        // The callback id is the service name and a running count, e.g. "MWebview3" for the third
        // call.
        final String id = service + ++callbackId;
        CordovaWebView webView = webView();
        // Kept only for the length of this call, so that step() below opens what the plugin
        // started from the screen that received the call.
        caller = webView.getContext() instanceof Activity ? (Activity) webView.getContext() : null;
        CallbackContext callbackContext = new CallbackContext(id, webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
                out.println("result " + id + " " + describe(pluginResult));
                // Still handed to Cordova's own callback, so the page side hears the result as
                // well.
                super.sendPluginResult(pluginResult);
            }
        };
        out.println("call " + id + " " + service + "." + action + " " + rawArgs);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        // An unknown service gets the same reply Cordova's PluginManager gives it, and no step is
        // run.
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            caller = null;
            return results;
        }
        try {
            // execute() returning false means the plugin does not know the action.
            if (!plugin.execute(action, rawArgs, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            // Any other exception becomes an ERROR result with its message, so a failing plugin
            // shows up as a result and does not end the test.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
        // Screens the plugin started are opened while caller still names the screen it started
        // them from.
        step();
        caller = null;
        return results;
    }

    /** Lets background work run for the given time, doing the host's part meanwhile. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        step();
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller still sees it, and the wait ends
                // at once.
                Thread.currentThread().interrupt();
                return;
            }
            step();
        }
    }

    /** Clicks the top screen's view of that id name, or else the item of the showing dialog with that text. */
    public void click(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // getIdentifier gives 0 when the app has no id of that name; then only dialog items are
        // tried.
        View view = id == 0 ? null : activity.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog item is clicked only when the top screen has no view of that id name.
        if (view == null && dialog != null && dialog.isShowing() && clickItem(dialog.getWindow().getDecorView(), idName)) {
            out.println("click " + idName);
        } else if (view == null) {
            out.println("no view " + idName + " on " + activity.getClass().getName());
        } else {
            out.println("click " + idName);
            view.performClick();
        }
        step();
    }

    /** An item of a list or grid is clicked as the list clicks it: its listener hears the position. */
    private static boolean clickItem(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                // A new item view is built for each position and only its text is compared; the
                // listener gets the position and id.
                View item = list.getAdapter().getView(i, null, list);
                if (item instanceof TextView && text.contentEquals(((TextView) item).getText())) {
                    return list.performItemClick(item, i, list.getItemIdAtPosition(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickItem(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void back() {
        out.println("back on " + top().getClass().getName());
        top().onBackPressed();
        step();
    }

    public void screenshot(String path) throws IOException {
        View root = top().getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, so a screen not laid out yet gives a 1 by 1
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream fos = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        out.println("screenshot " + path);
    }

    /** One round of the host's part: the main looper, page loads, started activities, finished ones, permission requests. */
    public void step() {
        // the main looper's clock follows real time, so that frames, timers and posted work come due
        long now = System.currentTimeMillis();
        // The main looper's clock is moved by the real time since the last step, and only forward.
        // Example: steps at 1000 and 1250 ms idle it for 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        // Each phase can set off another (a started screen loads a page, whose client starts or
        // finishes a screen), so rounds repeat until one changes nothing. The cap of 10 keeps a
        // screen that changes something every round from hanging the test.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Single bars, not ||, so every phase runs in every round; with || a page load in the
            // same round as a started activity would wait a round.
            boolean changed = openStarted() | finishPageLoads() | closeFinished() | showTextureViews();
            changed |= runServices();
            reportRunningTask();
            reportPermissionRequests();
            if (!changed) {
                break;
            }
        }
    }

    private CordovaWebView webView() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).controller.get();
            if (activity instanceof CordovaActivity) {
                try {
                    // CordovaActivity keeps its web view in a field that is not public, so it is
                    // read by reflection.
                    Field field = CordovaActivity.class.getDeclaredField("appView");
                    field.setAccessible(true);
                    return (CordovaWebView) field.get(activity);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Every bridge call needs a Cordova screen somewhere in the stack, searched from the top.
        throw new IllegalStateException("no Cordova screen open");
    }

    private boolean finishPageLoads() {
        boolean changed = false;
        for (Screen screen : new ArrayList<>(screens)) {
            List<WebView> webViews = new ArrayList<>();
            collectWebViews(screen.controller.get().getWindow().getDecorView(), webViews);
            for (WebView webView : webViews) {
                // Robolectric's WebView does not measure itself: it takes its parent's size, as its layout asks
                View parent = (View) webView.getParent();
                // Only a WebView with no width yet and a parent that has one is sized.
                if (webView.getWidth() == 0 && parent != null && parent.getWidth() > 0) {
                    webView.setRight(parent.getWidth());
                    webView.setBottom(parent.getHeight());
                }
                ShadowWebView shadow = shadowOf(webView);
                String url = shadow.getLastLoadedUrl();
                // a javascript: URL runs script in the page, it loads no page
                if (url != null && !url.startsWith("javascript:") && !url.equals(finishedUrls.get(webView))) {
                    finishedUrls.put(webView, url);
                    out.println("page finished " + url);
                    WebViewClient client = shadow.getWebViewClient();
                    // onPageStarted comes before onPageFinished, as in a real load; clients that
                    // set up state at start depend on this order.
                    client.onPageStarted(webView, url, null);
                    client.onPageFinished(webView, url);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** The display gives each laid-out TextureView its surface, as the compositor does on a device. */
    private boolean showTextureViews() {
        boolean changed = false;
        for (Screen screen : new ArrayList<>(screens)) {
            List<TextureView> views = new ArrayList<>();
            collect(screen.controller.get().getWindow().getDecorView(), TextureView.class, views);
            for (TextureView view : views) {
                // Only views with a width and a listener get a surface; a view with no listener
                // could not be told about it.
                if (!view.isAvailable() && view.getWidth() > 0 && view.getSurfaceTextureListener() != null) {
                    SurfaceTexture surface = new SurfaceTexture(false);
                    view.setSurfaceTexture(surface);
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, into);
            }
        }
    }

    private static void collectWebViews(View view, List<WebView> into) {
        if (view instanceof WebView) {
            into.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWebViews(group.getChildAt(i), into);
            }
        }
    }

    /** Starts each activity the app asked for: the app's own are created, others are only printed. */
    private boolean openStarted() {
        boolean changed = false;
        // During a bridge call the plugin starts activities from the Cordova screen it was called
        // on, which need not be on top; otherwise the top screen started them.
        Activity fallback = caller != null ? caller : top();
        // Robolectric hands the started activities back newest first
        List<ShadowActivity.IntentForResult> batch = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(fallback).getNextStartedActivityForResult()) != null) {
            // Adding each one at the front turns Robolectric's newest-first order back into the
            // order the app started them.
            batch.add(0, next);
        }
        for (ShadowActivity.IntentForResult started : batch) {
            // Only a start for a result needs the screen that asked, because only that screen gets
            // onActivityResult.
            Activity requester = started.requestCode >= 0 ? requester(fallback) : fallback;
            Intent intent = started.intent;
            this.started.add(intent);
            out.println("started " + describe(intent) + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            Class<? extends Activity> activityClass = appActivity(intent);
            if (activityClass != null && deliverToRunning(activityClass, intent)) {
                changed = true;
            } else if (activityClass == null && started.requestCode >= 0
                    && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                external.add(new Object[]{requester, started.requestCode, intent});
            } else if (activityClass != null) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
                screens.add(new Screen(controller, requester, started.requestCode));
                // as on Android, an activity that finishes in onCreate is neither started nor shown
                controller.create();
                if (!controller.get().isFinishing()) {
                    controller.start().postCreate(null).resume().visible().topActivityResumed(true);
                }
                changed = true;
            }
        }
        return changed;
    }

    /** The screen that started an activity for a result: Activity marks itself (mStartedActivity) when it does. */
    private Activity requester(Activity fallback) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).controller.get();
            // The flag is cleared once read, so the next start for a result finds its own
            // requester and not this one again.
            if (ReflectionHelpers.<Boolean>getField(activity, "mStartedActivity")) {
                ReflectionHelpers.setField(activity, "mStartedActivity", false);
                return activity;
            }
        }
        return fallback;
    }

    /** FLAG_ACTIVITY_CLEAR_TOP, or a single-top activity already on top: the running one gets the intent (onNewIntent). */
    private boolean deliverToRunning(Class<? extends Activity> activityClass, Intent intent) {
        int index = -1;
        for (int i = 0; i < screens.size(); i++) {
            // The last match is kept, so with two screens of one class the topmost one gets the
            // intent.
            if (screens.get(i).controller.get().getClass() == activityClass) {
                index = i;
            }
        }
        if (index < 0) {
            return false;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            singleTop |= RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Without CLEAR_TOP a running screen gets the intent only when it is single-top and
        // already on top; in every other case a new screen opens.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 && !(singleTop && index == screens.size() - 1)) {
            return false;
        }
        // CLEAR_TOP: every screen above the match is destroyed, top one first, and no result is
        // delivered for them.
        while (screens.size() - 1 > index) {
            screens.remove(screens.size() - 1).controller.pause().stop().destroy();
        }
        screens.get(index).controller.newIntent(intent);
        return true;
    }

    /** The top screen's page is redirected to the URL, as its server would redirect it: the WebView asks its client. */
    public void redirect(String url) {
        WebView webView = topWebView();
        out.println("redirect " + url);
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        step();
    }

    /** The top screen's page fails to load, as with no network: the WebView reports the error to its client. */
    public void pageError() {
        final WebView webView = topWebView();
        // A WebView with no URL yet gives the string "null" here.
        final Uri url = Uri.parse(String.valueOf(webView.getUrl()));
        out.println("page error " + url);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        step();
    }

    private WebView topWebView() {
        List<WebView> webViews = new ArrayList<>();
        collectWebViews(top().getWindow().getDecorView(), webViews);
        // The first WebView in the view tree is taken; a top screen with none throws.
        return webViews.get(0);
    }

    /**
     * Answers the newest request for a result that went to another app, as that app would: cancelled, or done.
     * A camera writes a picture (or a video) to the request's EXTRA_OUTPUT; a gallery answers with a picture's URI.
     */
    public void answer(boolean ok) throws IOException {
        if (external.isEmpty()) {
            out.println("no request to answer");
            return;
        }
        // Requests are answered newest first, one per call.
        Object[] request = external.remove(external.size() - 1);
        Activity requester = (Activity) request[0];
        Intent intent = (Intent) request[2];
        Intent data = null;
        if (ok) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                try (OutputStream stream = requester.getContentResolver().openOutputStream(output)) {
                    picture().compress(Bitmap.CompressFormat.JPEG, 90, stream);
                }
            } else {
                // A new name each time, so an earlier picked file is never overwritten.
                File file = new File(requester.getCacheDir(), "picked-" + System.currentTimeMillis() + ".jpg");
                try (OutputStream stream = new FileOutputStream(file)) {
                    picture().compress(Bitmap.CompressFormat.JPEG, 90, stream);
                }
                data = new Intent().setData(Uri.fromFile(file));
            }
        }
        out.println("answer " + describe(intent) + (ok ? " done" : " cancelled"));
        shadowOf(requester).callOnActivityResult((Integer) request[1], ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        step();
    }

    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }

    /** Sends a broadcast as the system or a push service would; the extras come from a JSON object. */
    public void broadcast(String action, JSONObject extras) {
        Intent intent = new Intent(action);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.opt(key);
            // JSON booleans and ints keep their types; everything else, including longs, doubles
            // and nested objects, goes in as its string.
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        out.println("broadcast " + describe(intent));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        step();
    }

    /**
     * Answers the app's WeChat request as the WeChat app does: it starts the app's wxapi entry activity with the
     * response (kind auth, pay, share or miniprogram; fields errCode, errStr, code, state, extMsg).
     */
    public void wechatAnswers(String kind, JSONObject fields) {
        Application app = RuntimeEnvironment.getApplication();
        String entry = app.getPackageName() + ".wxapi.WXEntryActivity";
        BaseResp resp;
        switch (kind) {
            case "auth":
                SendAuth.Resp auth = new SendAuth.Resp();
                // A field that is absent stays null, not an empty string.
                auth.code = fields.optString("code", null);
                auth.state = fields.optString("state", null);
                resp = auth;
                break;
            case "pay":
                resp = new PayResp();
                // Pay responses go to the separate pay entry activity.
                entry = app.getPackageName() + ".wxapi.WXPayEntryActivity";
                break;
            case "miniprogram":
                WXLaunchMiniProgram.Resp miniProgram = new WXLaunchMiniProgram.Resp();
                miniProgram.extMsg = fields.optString("extMsg", null);
                resp = miniProgram;
                break;
            default:
                resp = new SendMessageToWX.Resp();
        }
        // With no errCode given, the answer is a success.
        resp.errCode = fields.optInt("errCode", BaseResp.ErrCode.ERR_OK);
        resp.errStr = fields.optString("errStr", null);
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry;
        args.bundle = bundle;
        out.println("wechat answers " + kind + " " + fields);
        MMessageActV2.send(app, args);
        step();
    }

    /** Taps the newest notification, as the user would in the notification shade. */
    public void tapNotification() throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification newest = null;
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            // With >=, of notifications posted at the same time the later one in the list counts
            // as newest.
            if (newest == null || posted.getPostTime() >= newest.getPostTime()) {
                newest = posted;
            }
        }
        if (newest == null) {
            out.println("no notification");
            return;
        }
        Notification notification = newest.getNotification();
        out.println("tap notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        step();
    }

    private static Class<? extends Activity> appActivity(Intent intent) {
        return appClass(intent, Activity.class);
    }

    /** The class of the app's own component an intent names, or null. */
    private static <T> Class<? extends T> appClass(Intent intent, Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null && app.getPackageName().equals(intent.getPackage())) {
            // An implicit intent addressed to the app's own package is resolved to its component,
            // so it is opened like an explicit one.
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        if (intent.getComponent() == null) {
            return null;
        }
        // A component of another package is never treated as the app's own, even if a class of
        // that name loads.
        if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        try {
            // A class that cannot be loaded, or is not of the asked type, gives null as well.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /** Closes finished screens and delivers each one's result to the activity that asked for it. */
    private boolean closeFinished() {
        boolean changed = false;
        // Index 0, the launched DaemonActivity, is never closed here; top() and reportRunningTask
        // need one screen left. Going from the top down keeps removals from shifting the screens
        // not yet visited.
        for (int i = screens.size() - 1; i > 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            screens.remove(i);
            ShadowActivity shadow = shadowOf(activity);
            out.println("finished " + activity.getClass().getName() + " result " + shadow.getResultCode()
                    + (shadow.getResultIntent() == null ? "" : " " + describe(shadow.getResultIntent())));
            screen.controller.pause().stop().destroy();
            // A requester that is finishing itself gets no result.
            if (screen.requestCode >= 0 && !screen.requester.isFinishing()) {
                shadowOf(screen.requester).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            changed = true;
        }
        return changed;
    }

    /** Starts and stops the app's services as asked, and lets the activity manager report the running ones. */
    private boolean runServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = false;
        Intent intent;
        // Every start asked for since the last round is handled: the service is created on its
        // first start only, and each start gets a new, rising start id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = appClass(intent, Service.class);
            if (serviceClass == null) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                out.println("service started " + serviceClass.getName());
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, controller);
            }
            startIntents.put(serviceClass, intent);
            controller.withIntent(intent).startCommand(0, ++serviceStartId);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            changed |= stopService(appClass(intent, Service.class));
        }
        // A copy of the keys, because stopService removes entries.
        for (Class<? extends Service> serviceClass : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(serviceClass).get()).isStoppedBySelf()) {
                changed |= stopService(serviceClass);
            }
        }
        // The activity manager's list always matches the services running here, so the app's
        // checks for a running service see them.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<? extends Service> serviceClass : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, serviceClass);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        return changed;
    }

    /** Binding one of the app's services hands the client the binder that the running service returns from onBind. */
    private void bindAppServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                ComponentName component = new ComponentName(app, info.name);
                // Each declared service gets a binder that looks up the real one lazily, on the
                // first queryLocalInterface; a bind made before the service runs still reaches it.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new Binder() {
                    private IBinder bound;

                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        if (bound == null) {
                            bound = bind(appClass(new Intent().setComponent(component), Service.class));
                        }
                        return bound == null ? null : bound.queryLocalInterface(descriptor);
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private IBinder bind(Class<? extends Service> serviceClass) {
        // Starts still waiting are handled first, so a service started and bound in one step is
        // created once, and onBind gets its start intent.
        runServices();
        ServiceController<? extends Service> controller = services.get(serviceClass);
        Intent intent = startIntents.get(serviceClass);
        if (controller == null) {
            // A service bound but never started is created with an intent that names it.
            intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        out.println("service bound " + serviceClass.getName());
        return controller.get().onBind(intent);
    }

    private boolean stopService(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        if (controller == null) {
            return false;
        }
        startIntents.remove(serviceClass);
        out.println("service stopped " + serviceClass.getName());
        controller.destroy();
        return true;
    }

    /** Sets the position the device's location providers report, as its GPS would. */
    public void position(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        out.println("position " + latitude + "," + longitude);
        step();
    }

    /** Answers the newest permission request of the top screens as the user would: grant or deny all. */
    public void answerPermissions(boolean grant) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // A request already answered is skipped, so the next screen down with an open request
            // is answered instead.
            if (request == null || answered.contains(request)) {
                continue;
            }
            answered.add(request);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                // Granting also records the permissions as held, so the app's later permission
                // checks pass; denying leaves them as they were.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            out.println("permissions " + (grant ? "granted " : "denied ") + String.join(",", request.requestedPermissions));
            // the permission screen's result, delivered as Android delivers it
            Intent data = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            // Delivered under the identifier Activity uses for permission requests, so it reaches
            // onRequestPermissionsResult and not onActivityResult.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
            step();
            // Only one request is answered per call.
            return;
        }
        out.println("no permission request");
    }

    /** The activity manager knows the app's task and its top activity. */
    private void reportRunningTask() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top().getComponentName();
        // The bottom screen is the task's base activity.
        task.baseActivity = screens.get(0).controller.get().getComponentName();
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    private void reportPermissionRequests() {
        for (Screen screen : screens) {
            Activity activity = screen.controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity, so each new request is printed once.
            if (request != null && request != permissionRequests.get(activity)) {
                permissionRequests.put(activity, request);
                out.println("permissions requested " + request.requestCode + " " + String.join(",", request.requestedPermissions));
            }
        }
    }

    public static String describe(PluginResult result) {
        // A status is printed by its name, found from its ordinal; keep marks results that keep
        // the callback open.
        return PluginResult.Status.values()[result.getStatus()].name()
                + (result.getKeepCallback() ? " keep" : "") + " " + result.getMessage();
    }

    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append(intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            sb.append(" ").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(" {");
            String sep = "";
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Array extras print their elements, not an array reference.
                sb.append(sep).append(key).append("=").append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
                sep = ", ";
            }
            sb.append("}");
        }
        return sb.toString();
    }
}
