/*
 * Robolectric tests of the location bridge services. MBaiDuLBS gives a single position, while
 * MBaiDuTrace and MYingyan share one trace scenario and differ only in whether isTraceRunning and
 * isGpsOpen answer a quoted string or a bare boolean. host.position sets the fix the services see,
 * pass runs the main looper forward by some seconds so delayed work fires, and host.step delivers
 * pending answers. callBeforeAnswers calls a plugin without running the looper, so several queries
 * can be outstanding before the first is answered.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.os.Looper;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.start.AppHost;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Trace start parameters; the customAttr values reappear on the recorded points, as the vip
     * check shows.
     */
    private static final String TRACE = "{\"serviceId\":1,\"entityName\":\"car\",\"operationMode\":2,\"customAttr\":{\"vip\":\"1\"}}";

    private AppHost host;
    private DaemonActivity daemon;

    @Before
    public void setUp() {
        host = new AppHost(System.out);
        // the splash screen's timers do not come due: it stays under the screens under test, whatever the machine's speed
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        daemon = host.start();
    }

    @After
    public void tearDown() {
        host.close();
        RxJavaPlugins.reset();
    }

    private void grantLocation() {
        // Granting up front means no permission request is made, so calls answer at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void pass(int seconds) {
        // Moves the looper clock forward, so delayed main-thread tasks due within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.step();
    }

    @Test
    public void getCurrentPositionAfterThePermissionIsGiven() throws Exception {
        host.position(31.2, 121.5);
        List<PluginResult> results = host.call("MBaiDuLBS", "getCurrentPosition", "[]");
        // Nothing is answered while the permission request is open; granting it lets the position
        // through.
        assertEquals(0, results.size());
        host.answerPermissions(true);
        JSONObject position = new JSONObject(results.get(0).getMessage());
        assertEquals(31.2, position.getDouble("latitude"), 1e-9);
        assertEquals(121.5, position.getDouble("longitude"), 1e-9);
        assertTrue(position.has("addressDetail"));
    }

    @Test
    public void getCurrentPositionWithoutAFix() {
        grantLocation();
        List<PluginResult> results = host.call("MBaiDuLBS", "getCurrentPosition", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        // With permission but no position set there is no fix, and the error JSON starts with
        // errCode 62.
        assertTrue(results.get(0).getMessage().startsWith("{\"errCode\":62,"));
    }

    private void traceRecordsQueriesAndStops(String service, String running, String stopped) throws Exception {
        grantLocation();
        host.position(31.2, 121.5);
        assertEquals("\"OK\"", host.call(service, "setInterval", "[{\"gatherInterval\":1,\"packInterval\":2}]").get(0).getMessage());
        List<PluginResult> start = host.call(service, "startTrace", "[" + TRACE + "]");
        assertEquals("[0,\"success\"]", start.get(0).getMessage());
        // The start callback stays open, so later trace events can still use it.
        assertTrue(start.get(0).getKeepCallback());
        assertEquals(running, host.call(service, "isTraceRunning", "[]").get(0).getMessage());

        // With gatherInterval 1, three seconds at the first fix plus one at the second give the at
        // least four points checked below, the last at 31.3.
        pass(3);
        host.position(31.3, 121.6);
        pass(1);
        // two queries before the first is answered: each caller hears its own answer
        String query = "[{\"serviceId\":1,\"entityName\":\"car\",\"startTime\":0,\"endTime\":2000000000}]";
        List<PluginResult> history = callBeforeAnswers(service, "getTrackHistory", query);
        List<PluginResult> again = callBeforeAnswers(service, "getTrackHistory", query);
        // One step answers both queued queries.
        host.step();
        assertEquals(1, history.size());
        assertEquals(history.get(0).getMessage(), again.get(0).getMessage());
        // Wrapping the message in an array lets JSONArray parse it whether it is a quoted JSON
        // string or a bare object, and getString gives the object text in both cases.
        JSONObject track = new JSONObject(new JSONArray("[" + history.get(0).getMessage() + "]").getString(0));
        JSONArray points = track.getJSONArray("points");
        assertTrue(points.length() >= 4);
        assertEquals("1", points.getJSONObject(0).getString("vip"));
        assertEquals(31.3, points.getJSONObject(points.length() - 1).getDouble("latitude"), 1e-9);

        // Two names are asked for but only car has been traced, so the total is 1.
        String entityQuery = "[{\"serviceId\":1,\"entityNames\":\"car,bike\",\"activeTime\":0}]";
        List<PluginResult> entities = callBeforeAnswers(service, "queryEntityList", entityQuery);
        List<PluginResult> entitiesAgain = callBeforeAnswers(service, "queryEntityList", entityQuery);
        host.step();
        assertEquals(1, entities.size());
        assertEquals(1, entitiesAgain.size());
        JSONObject list = new JSONObject(new JSONArray("[" + entities.get(0).getMessage() + "]").getString(0));
        assertEquals(1, list.getInt("total"));
        assertEquals("car", list.getJSONArray("entities").getJSONObject(0).getString("entity_name"));

        // a query right after the stop is still answered
        List<PluginResult> stop = callBeforeAnswers(service, "stopTrace", "[]");
        List<PluginResult> afterStop = callBeforeAnswers(service, "getTrackHistory", query);
        host.step();
        assertEquals("\"OK\"", stop.get(0).getMessage());
        assertEquals(1, afterStop.size());
        // Asked with a normal call after the step, once the stop has taken effect.
        assertEquals(stopped, host.call(service, "isTraceRunning", "[]").get(0).getMessage());
    }

    /** A bridge call as host.call passes it, but the main looper does not run, so the next call comes before the answer. */
    private List<PluginResult> callBeforeAnswers(String service, String action, String args) throws Exception {
        final List<PluginResult> results = new ArrayList<>();
        // The daemon's CordovaWebView is read from its private appView field to reach the plugin
        // manager.
        CordovaWebView webView = ReflectionHelpers.getField(daemon, "appView");
        webView.getPluginManager().getPlugin(service).execute(action, args, new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // Results are collected here instead of going to the web view, so the list fills
                // only when the plugin answers.
                results.add(pluginResult);
            }
        });
        return results;
    }

    @Test
    public void mBaiDuTraceRecordsQueriesAndStops() throws Exception {
        traceRecordsQueriesAndStops("MBaiDuTrace", "\"true\"", "\"false\"");
    }

    @Test
    public void mYingyanRecordsQueriesAndStops() throws Exception {
        traceRecordsQueriesAndStops("MYingyan", "true", "false");
    }

    @Test
    public void gpsAndArgumentErrors() {
        host.position(1, 2);
        // With a position set, both services report GPS as open, in their own quoting.
        assertEquals("\"true\"", host.call("MBaiDuTrace", "isGpsOpen", "[]").get(0).getMessage());
        assertEquals("true", host.call("MYingyan", "isGpsOpen", "[]").get(0).getMessage());
        host.call("MBaiDuTrace", "openGps", "[]");
        // openGps opens the system location settings screen.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.started().get(host.started().size() - 1).getAction());

        // A missing key comes back as the JSON library's exception message.
        assertEquals("\"No value for protocolType\"", host.call("MBaiDuTrace", "setProtocolType", "[{}]").get(0).getMessage());
        assertEquals("\"No value for gatherInterval\"", host.call("MYingyan", "setInterval", "[{}]").get(0).getMessage());
        // startTrace without its fields and stopTrace with no running trace both answer with
        // INVALID_ACTION status.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.call("MYingyan", "startTrace", "[{}]").get(0).getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.call("MBaiDuTrace", "stopTrace", "[]").get(0).getStatus());
    }
}
