/*
 * Runs the MHotUpdate plugin's downloadWebContent against a local MockWebServer and checks both
 * what it leaves in the files directory and which results it sends. The download answers
 * asynchronously, so the download helper polls the host's result list until the last message
 * starts with an expected prefix, giving up after ten seconds. The IO scheduler is swapped for a
 * trampoline before the host starts and restored in tearDown.
 */
package com.zalrevio.plugin;

import com.zalrevio.start.AppHost;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MHotUpdateTest {

    /**
     * One server instance serves each test, which enqueues the responses it needs before calling
     * the plugin.
     */
    private final MockWebServer server = new MockWebServer();
    private AppHost host;
    private File files;

    @Before
    public void setUp() throws Exception {
        // the start's own unpacking of www.zip is done before the update, not racing it
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        server.start();
        host = new AppHost(System.out);
        files = host.start().getFilesDir();
    }

    @After
    public void tearDown() throws Exception {
        // The scheduler hooks are reset so the trampoline does not carry into other tests.
        RxJavaPlugins.reset();
        host.close();
        server.close();
    }

    /**
     * The URL is spliced into the JSON array text by hand, so it must not contain a quote. The
     * returned list keeps growing as the plugin answers. Each 20 ms wait goes through the host so
     * queued work can run between checks.
     */
    private List<PluginResult> download(String url, String last) {
        List<PluginResult> results = host.call("MHotUpdate", "downloadWebContent", "[\"" + url + "\"]");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (!results.isEmpty() && results.get(results.size() - 1).getMessage().startsWith(last)) {
                return results;
            }
            host.waitMs(20);
        }
        throw new AssertionError("no " + last);
    }

    @Test
    public void downloadWebContentUnpacksTheZipAndWritesTheVariablesIntoIndexHtml() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><head><title>v2</title></head><body>v2</body></html>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));

        List<PluginResult> results = download(server.url("/www.zip").toString(), "[2]");
        // Only the last two results are checked; anything earlier in the list is not.
        assertEquals("[1,\"1.00\"]", results.get(results.size() - 2).getMessage());
        String index = new String(Files.readAllBytes(new File(files, "www/index.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(index.contains("<title>v2</title>"));
        // The unpacked page keeps its own title and gains an app_env meta tag, so index.html is
        // rewritten rather than copied unchanged.
        assertTrue(index.contains("<meta name=\"app_env\" content=\"release\">"));
    }

    @Test
    public void badUrlAndHttpErrors() {
        // A non-http URL is refused before the call returns, with a plain quoted string rather
        // than an error object.
        assertEquals("\"不合法的url地址\"", host.call("MHotUpdate", "downloadWebContent", "[\"ftp://x\"]").get(0).getMessage());

        server.enqueue(new MockResponse().setResponseCode(404));
        // An HTTP failure ends with a message starting with {: a JSON error object whose errCode
        // is the response code.
        List<PluginResult> results = download(server.url("/none.zip").toString(), "{");
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertTrue(results.get(0).getMessage().startsWith("{\"errCode\":404,"));

        // a failed download may be asked for again
        server.enqueue(new MockResponse().setResponseCode(404));
        results = download(server.url("/none.zip").toString(), "{");
        assertTrue(results.get(0).getMessage().startsWith("{\"errCode\":404,"));
    }
}
