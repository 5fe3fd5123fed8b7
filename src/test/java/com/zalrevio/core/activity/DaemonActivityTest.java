/*
 * Robolectric tests drive app start-up through AppHost. On the first start the bundled web app is
 * unpacked into files/www, its index page is loaded, and the splash screen moves on to the guide
 * while the daemon asks for permissions. A second start of the same version leaves the unpacked
 * files untouched. RxJava computation timers run on a TestScheduler, so the splash delay passes
 * only when a test advances it, and IO work runs inline on the calling thread.
 */
package com.zalrevio.core.activity;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalrevio.plugin.guide.GuideActivity;
import com.zalrevio.start.AppHost;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DaemonActivityTest {

    private final TestScheduler time = new TestScheduler();

    @Before
    public void setUp() {
        // Timers move only through advanceTimeBy, so the splash screen's 2 s wait does not depend
        // on real time.
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        // With trampoline, unpacking has finished by the time start() returns, which the exists
        // check relies on.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Reset so that the scheduler hooks do not carry over into other test classes in the same
        // JVM.
        RxJavaPlugins.reset();
    }

    private static String loadedUrl(Activity activity) {
        // Assumes the WebView is the first child of the content frame; the shadow records the last
        // URL passed to it.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startUnpacksTheWebAppAndTheSplashScreenClosesAfterThePageFinished() {
        AppHost host = new AppHost(System.out);
        DaemonActivity daemon = host.start();

        File index = new File(daemon.getFilesDir(), "www/index.html");
        assertTrue(index.exists());
        assertEquals("file://" + index.getPath(), loadedUrl(daemon));
        Activity splash = host.top();
        assertTrue(splash instanceof SplashActivity);

        // the observer sees the drawn page at its first tick, then the splash waits 2 s
        time.advanceTimeBy(2, TimeUnit.SECONDS);
        host.step();

        // no ad saved; guide_version_code 1 is above the saved guide value 0
        assertTrue(host.top() instanceof GuideActivity);
        // The splash screen finishes with RESULT_OK before the guide takes over.
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        ShadowActivity.PermissionsRequest request = shadowOf(daemon).getLastRequestedPermission();
        // Both permissions come in one request, and the set comparison ignores their order.
        assertEquals(10501, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)),
                new HashSet<>(Arrays.asList(request.requestedPermissions)));

        // a refusal reaches the page through MicCore
        List<PluginResult> events = host.call("MicCore", "addEventListener", "[]");
        // The listener is registered before the refusal, so the refusal event is the first entry.
        host.answerPermissions(false);
        assertEquals("[1200,\"权限获取失败\"]", events.get(0).getMessage());
        host.close();
    }

    @Test
    public void secondStartOfTheSameVersionLoadsThePageWithoutUnpackingAgain() throws Exception {
        AppHost firstHost = new AppHost(System.out);
        DaemonActivity first = firstHost.start();
        File index = new File(first.getFilesDir(), "www/index.html");
        // Overwrites the unpacked page so the second start shows whether unpacking ran again.
        try (FileWriter writer = new FileWriter(index)) {
            writer.write("<p>kept</p>");
        }

        firstHost.close();
        AppHost secondHost = new AppHost(System.out);
        DaemonActivity second = secondHost.start();

        // Unchanged content proves nothing was unpacked over the edited file.
        assertEquals("<p>kept</p>", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
        assertEquals("file://" + index.getPath(), loadedUrl(second));
        secondHost.close();
    }
}
