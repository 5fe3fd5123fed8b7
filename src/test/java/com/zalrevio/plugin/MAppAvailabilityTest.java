/*
 * Robolectric tests of the MAppAvailability bridge service, which checks whether a package or a
 * URI can be handled and starts other apps. install registers a fake package with the shadow
 * package manager, along with one activity and a launcher intent that resolves to it. message
 * requires exactly one synchronous result per call and returns its text, and host.started lists
 * the intents the app has fired, so the tests can check what was launched.
 */
package com.zalrevio.plugin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalrevio.start.AppHost;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MAppAvailabilityTest {

    private AppHost host;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        host = new AppHost(System.out);
        host.start();
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private Intent lastStarted() {
        List<Intent> started = host.started();
        return started.get(started.size() - 1);
    }

    private String message(String action, String args) {
        List<PluginResult> results = host.call("MAppAvailability", action, args);
        // Each action here answers exactly once, before host.call returns.
        assertEquals(1, results.size());
        return results.get(0).getMessage();
    }

    private void install(String pkg, String activity, boolean exported) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // installPackage makes the package known; the activity and its launcher resolution are
        // registered separately.
        packages.installPackage(info);
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = pkg;
        activityInfo.name = activity;
        activityInfo.exported = exported;
        packages.addOrUpdateActivity(activityInfo);
        // The launcher intent is scoped to pkg, so only launcher queries for that package resolve
        // to this activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = activityInfo;
        packages.addResolveInfoForIntent(launcher, resolveInfo);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void checkAPackageOrAUriScheme() {
        install("com.example.other", "com.example.other.Main", true);
        // check answers a plain "1" or "0".
        assertEquals("1", message("check", "[\"com.example.other\"]"));
        assertEquals("0", message("check", "[\"com.example.none\"]"));

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.other";
        handler.activityInfo.name = "com.example.other.Main";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://open")), handler);
        assertEquals("1", message("check", "[\"other://open\"]"));
        assertEquals("0", message("check", "[\"none://open\"]"));

        // An empty argument is answered with an error message, not "0".
        assertEquals("\"params must not be empty\"", message("check", "[\"\"]"));
    }

    @Test
    public void openAppStartsTheAppOrTheActivityWithTheExtras() {
        install("com.example.other", "com.example.other.Main", true);
        // A string argument is started as the intent's data.
        assertEquals("\"OK\"", message("openApp", "[\"other://open\"]"));
        assertEquals(Uri.parse("other://open"), lastStarted().getData());

        assertEquals("\"OK\"", message("openApp", "[{\"pkgName\":\"com.example.other\",\"token\":\"t1\",\"extra\":\"e1\"}]"));
        Intent started = lastStarted();
        assertEquals("com.example.other", started.getComponent().getPackageName());
        assertEquals("t1", started.getStringExtra("token"));
        // The extra field is delivered under the key mingyuan, while token keeps its own name.
        assertEquals("e1", started.getStringExtra("mingyuan"));

        host.call("MAppAvailability", "openApp", "[{\"pkgName\":\"com.example.other\",\"atyName\":\"com.example.other.Main\"}]");
        // With atyName, that exact activity is started.
        assertEquals(new ComponentName("com.example.other", "com.example.other.Main"),
                lastStarted().getComponent());
    }

    @Test
    public void openAppErrors() {
        // The activity is not exported, so starting it by name is refused.
        install("com.example.other", "com.example.other.Hidden", false);
        int started = host.started().size();
        assertEquals("\"com.example.none not installed\"", message("openApp", "[{\"pkgName\":\"com.example.none\"}]"));
        assertEquals("\"com.example.other.Hidden not exported\"",
                message("openApp", "[{\"pkgName\":\"com.example.other\",\"atyName\":\"com.example.other.Hidden\"}]"));
        assertEquals("\"pkgName must not be empty\"", message("openApp", "[{}]"));
        // A non-object argument is rejected, and the raw arguments are echoed in the message.
        assertEquals("\"params is invalid, params: [1]\"", message("openApp", "[1]"));
        // None of the error cases started an intent.
        assertEquals(started, host.started().size());
    }
}
