/*
 * Robolectric tests of the MAds and MGuidePagerPlugin bridge services: saving an ad image for the
 * next start, opening the ad page and clicking it or its skip control, and showing the guide pages
 * and the stored guide value. Each test starts a host, creates an empty ads.png in the files
 * directory and registers a MicCore listener, so events posted by the screens gather in events.
 * Timers run on a TestScheduler, and pass advances them and then lets the host run its pending
 * work.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.ads.AdsActivity;
import com.zalrevio.plugin.guide.GuideActivity;
import com.zalrevio.start.AppHost;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsAndGuideTest {

    /**
     * Shared ad settings: duration 3000, skippable, with a countdown shown, and params p1, which
     * the click events carry back.
     */
    private static final String CONFIG = "{\"duration\":3000,\"skippable\":true,\"showDuration\":true,\"params\":\"p1\"}";

    private final TestScheduler time = new TestScheduler();
    private AppHost host;
    private DaemonActivity daemon;
    private List<PluginResult> events;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        host = new AppHost(System.out);
        daemon = host.start();
        // The ad calls accept only files that exist here; none.png is never created, which drives
        // the error cases.
        new File(daemon.getFilesDir(), "ads.png").createNewFile();
        events = host.call("MicCore", "addEventListener", "[]");
    }

    @After
    public void tearDown() {
        host.close();
        RxJavaPlugins.reset();
    }

    private void pass(long seconds) {
        time.advanceTimeBy(seconds, TimeUnit.SECONDS);
        host.step();
    }

    private String lastEvent() {
        // Events are appended in arrival order, so the last entry is the newest.
        return events.get(events.size() - 1).getMessage();
    }

    @Test
    public void aSavedAdIsShownAtTheNextStartThenTheGuide() {
        assertEquals("\"OK\"", host.call("MAds", "savePath", "[\"ads.png\", " + CONFIG + "]").get(0).getMessage());

        // A fresh host stands for the next app start, which is when the saved ad is shown.
        host.close();
        host = new AppHost(System.out);
        host.start();
        // Two seconds cover the splash wait, after which the ad screen is on top.
        pass(2);
        Activity ads = host.top();
        assertTrue(ads instanceof AdsActivity);
        pass(1);
        // The view id is looked up by name at run time.
        CharSequence skip = ((TextView) ads.findViewById(ads.getResources().getIdentifier("skip", "id", ads.getPackageName()))).getText();
        assertTrue(skip.toString().startsWith("跳过"));
        // the skip text and the countdown keep their colours
        assertEquals(2, ((Spanned) skip).getSpans(0, skip.length(), ForegroundColorSpan.class).length);
        // Three more seconds cover the configured duration, after which the guide follows the ad.
        pass(3);
        assertTrue(host.top() instanceof GuideActivity);
    }

    @Test
    public void savePathErrorsAndClearing() {
        assertEquals("\"路径错误\"", host.call("MAds", "savePath", "[\"none.png\", " + CONFIG + "]").get(0).getMessage());
        // An empty path and a path without a config are both accepted.
        assertEquals("\"OK\"", host.call("MAds", "savePath", "[\"\"]").get(0).getMessage());
        assertEquals("\"OK\"", host.call("MAds", "savePath", "[\"ads.png\"]").get(0).getMessage());
    }

    @Test
    public void openAdPageSkipAndImageClicksPostTheirEvents() {
        assertEquals("\"OK\"", host.call("MAds", "openAdPage", "[\"ads.png\", " + CONFIG + "]").get(0).getMessage());
        assertTrue(host.top() instanceof AdsActivity);
        host.click("skip");
        assertEquals("[103,\"p1\"]", lastEvent());
        // Skipping closes the ad page, and because the page was opened through the bridge, no
        // guide follows.
        assertFalse(host.top() instanceof AdsActivity);
        assertFalse(host.top() instanceof GuideActivity);

        host.call("MAds", "openAdPage", "[\"ads.png\", " + CONFIG + "]");
        host.click("image");
        assertEquals("[102,\"p1\"]", lastEvent());

        assertEquals("\"图片不存在\"", host.call("MAds", "openAdPage", "[\"none.png\", " + CONFIG + "]").get(0).getMessage());
        // without a config the page opens with the defaults: no duration, so it closes at once
        assertEquals("\"OK\"", host.call("MAds", "openAdPage", "[\"ads.png\"]").get(0).getMessage());
        // With no duration the page closes at once, so the check looks at the last started intent
        // rather than the top activity.
        assertTrue(host.started().get(host.started().size() - 1).getComponent().getClassName().endsWith("AdsActivity"));
    }

    @Test
    public void guideShowsItsPagesAndClosesFromTheLastOne() {
        List<PluginResult> show = host.call("MGuidePagerPlugin", "show", "[]");
        // The same callback answers [1] when the guide opens and [2] once it closes.
        assertEquals("[1]", show.get(0).getMessage());
        Activity guide = host.top();
        assertTrue(guide instanceof GuideActivity);
        ViewPager pager = guide.findViewById(guide.getResources().getIdentifier("view_pager", "id", guide.getPackageName()));
        assertEquals(2, pager.getAdapter().getCount());
        // The close control is on the last of the two pages.
        pager.setCurrentItem(1);
        host.click("taste");

        assertEquals("[101,\"引导页已关闭\"]", lastEvent());
        assertFalse(host.top() instanceof GuideActivity);
        assertEquals("[2]", show.get(show.size() - 1).getMessage());
    }

    @Test
    public void updateValueAndShowValue() throws Exception {
        // currentValue starts at 0 and configJsonValue holds the guide version 1 as a string;
        // updateValue stores the number it is passed.
        assertEquals("{\"currentValue\":0,\"configJsonValue\":\"1\"}", host.call("MGuidePagerPlugin", "showValue", "[]").get(0).getMessage());
        host.call("MGuidePagerPlugin", "updateValue", "[1]");
        assertEquals("{\"currentValue\":1,\"configJsonValue\":\"1\"}", host.call("MGuidePagerPlugin", "showValue", "[]").get(0).getMessage());
    }
}
