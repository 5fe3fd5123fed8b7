/*
 * Tests of the MDownloader bridge service and the upload helpers against a MockWebServer.
 * downloadData and downloadDataFromFiles read a JSON list of table operations and apply it to an
 * SQLite file, downloadFile saves several URLs under the files directory, and interruptDownload
 * stops a queue. Results arrive later on the same callback as numbered messages: [1] first, [2]
 * last, [3,...] carrying an error, and [4,...] once per saved file. The tests therefore poll them
 * with await. database prepares table t for each data test, and rows prints it sorted by id for
 * comparison.
 */
package com.zalrevio.plugin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.plugin.downloader.TransferUtils;
import com.zalrevio.plugin.downloader.UploadUtils;
import com.zalrevio.start.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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

@RunWith(RobolectricTestRunner.class)
public class MDownloaderTest {

    /**
     * Inserts ids 1 and 2, renames 2 to c, inserts or replaces 3, then deletes 1, so applying all
     * of them in order leaves "2c 3d".
     */
    private static final String DATA = "{\"result\":["
            + "{\"operation\":\"insert\",\"table\":\"t\",\"rows\":[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"}]},"
            + "{\"operation\":\"update\",\"table\":\"t\",\"set\":{\"name\":\"c\"},\"condition\":\"id=2\"},"
            + "{\"operation\":\"replace_insert\",\"table\":\"t\",\"rows\":[{\"id\":\"3\",\"name\":\"d\"}]},"
            + "{\"operation\":\"delete\",\"table\":\"t\",\"condition\":\"id=1\"}]}";

    private final MockWebServer server = new MockWebServer();
    private AppHost host;
    private File files;

    @Before
    public void setUp() throws Exception {
        // Each path has a fixed reply: DATA, an error JSON, a body whose headers are delayed by 3
        // s, a 404, or for any other path the text "file " plus the path, which the download tests
        // read back.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/data":
                        return new MockResponse().setBody(DATA);
                    case "/error":
                        return new MockResponse().setBody("{\"errCode\":\"100\",\"errMsg\":\"no data\"}");
                    case "/slow":
                        return new MockResponse().setBody("slow").setHeadersDelay(3, TimeUnit.SECONDS);
                    case "/missing":
                        return new MockResponse().setResponseCode(404);
                    default:
                        return new MockResponse().setBody("file " + request.getPath());
                }
            }
        });
        server.start();
        host = new AppHost(System.out);
        files = host.start().getFilesDir();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        server.close();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private List<PluginResult> call(String action, Object... args) {
        // The arguments become a JSON array, so JSONObject and JSONArray arguments stay structured
        // and strings are quoted.
        return host.call("MDownloader", action, new JSONArray(java.util.Arrays.asList(args)).toString());
    }

    /** Waits until a result arrives whose message starts with the prefix. */
    private List<PluginResult> await(List<PluginResult> results, String prefix) {
        // Polls every 20 ms for up to 10 s and returns the whole list, not just the matching
        // result.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (PluginResult result : results) {
                if (result.getMessage().startsWith(prefix)) {
                    return results;
                }
            }
            host.waitMs(20);
        }
        throw new AssertionError("no result " + prefix + " in " + results.size() + " results");
    }

    private File database() {
        File db = new File(files, "db/data.db");
        // Matches the relative path db/data.db passed to the plugin, which the plugin resolves
        // under the files directory.
        db.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        // The plugin is given an existing database that already holds table t.
        database.execSQL("CREATE TABLE t (id TEXT PRIMARY KEY, name TEXT)");
        database.close();
        return db;
    }

    private String rows(File db) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        // Sorted by id, so the output does not depend on insert order.
        try (Cursor cursor = database.rawQuery("SELECT id, name FROM t ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                sb.append(cursor.getString(0)).append(cursor.getString(1)).append(' ');
            }
        }
        database.close();
        return sb.toString().trim();
    }

    private static String messages(List<PluginResult> results) {
        StringBuilder sb = new StringBuilder();
        for (PluginResult result : results) {
            sb.append(result.getMessage()).append('\n');
        }
        return sb.toString();
    }

    /** The uploads block until their queue ends, so they run on a thread of their own. */
    private static void runUpload(Runnable upload) throws InterruptedException {
        // join waits at most 10 s, and the assertion fails if the upload is still blocked.
        Thread thread = new Thread(upload);
        thread.start();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void uploadsReportTheServersAnswerOrItsErrorStatus() throws Exception {
        File photo = new File(files, "up.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        final List<String> heard = new CopyOnWriteArrayList<>();

        // a bean whose params were left unset still gets the server's answer
        final TransferUtils.FileBean bean = new TransferUtils.FileBean();
        bean.url = url("/a");
        bean.localPath = photo.getPath();
        runUpload(() -> TransferUtils.getInstance().upload(Collections.singletonList(bean), 0, new TransferUtils.RequestCallback() {
            @Override
            public void onStart(JSONObject params) {
            }

            @Override
            public void onProgress(int current, int size, TransferUtils.FileBean fileBean) {
                // The server's reply body appears in the bean's params under result, so "file /a"
                // here shows the answer came back.
                heard.add("progress " + fileBean.params.optString("result"));
            }

            @Override
            public void onFailure(TransferUtils.FileBean fileBean, int code, String errMsg) {
                heard.add("failure " + errMsg);
            }

            @Override
            public void onComplete() {
                heard.add("complete");
            }
        }));
        // The single file gives one progress and then complete, with no failure.
        assertEquals("[progress file /a, complete]", heard.toString());

        heard.clear();
        // This 404 upload must report only a failure, never progress.
        UploadUtils.UploadBean failing = new UploadUtils.UploadBean();
        failing.localPath = photo.getPath();
        runUpload(() -> UploadUtils.getInstance(RuntimeEnvironment.getApplication())
                .upload(url("/missing"), Collections.singletonList(failing), new UploadUtils.UploadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int current, int size) {
                        heard.add("progress");
                    }

                    @Override
                    public void onFailure(UploadUtils.UploadBean fileBean, String errMsg) {
                        heard.add("failure " + errMsg);
                    }

                    @Override
                    public void onComplete() {
                        heard.add("complete");
                    }
                }));
        // the failure is answered on OkHttp's thread, after upload() has returned
        long end = System.currentTimeMillis() + 10000;
        while (heard.stream().noneMatch(h -> h.startsWith("failure")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(heard.contains("progress"));
        // The failure message is built from the response code.
        assertTrue(heard.contains("failure response code Error:404"));
    }

    @Test
    public void downloadDataAppliesTheOperationsInOneTransaction() throws Exception {
        File db = database();
        List<PluginResult> results = await(call("downloadData", url("/data"), "db/data.db"), "[2]");
        // Only the start and end messages arrive; id 1 is gone because it was inserted and then
        // deleted.
        assertEquals("[1]\n[2]\n", messages(results));
        assertEquals("2c 3d", rows(db));
    }

    @Test
    public void downloadDataPostsFormFieldsAndHeaders() throws Exception {
        File db = database();
        // httpMethod 2 yields a POST; the body fields travel as form parts and the headers are
        // sent as given.
        JSONObject options = new JSONObject().put("httpMethod", 2)
                .put("httpBodyFields", new JSONObject().put("user", "u1"))
                .put("httpHeaderFields", new JSONObject().put("X-Token", "t1"));
        await(call("downloadData", url("/data"), "db/data.db", options), "[2]");

        // The first recorded request belongs to this call, since it is the only one made.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("t1", request.getHeader("X-Token"));
        assertTrue(request.getBody().readUtf8().contains("name=\"user\"\r\nContent-Length: 2\r\n\r\nu1"));
        assertEquals("2c 3d", rows(db));
    }

    @Test
    public void anErrorReplyOrAFailureIsReportedAndNothingIsApplied() throws Exception {
        File db = database();
        List<PluginResult> results = await(call("downloadData", url("/error"), "db/data.db"), "[3");
        assertEquals("[1]\n[3,{\"errCode\":\"100\",\"errMsg\":\"no data\"}]\n", messages(results));
        // The error reply is reported instead of applied, so the table stays empty.
        assertEquals("", rows(db));

        String unreachable = url("/data");
        // After shutdown the same URL refuses connections, and the exception text becomes errMsg
        // with errCode -1.
        server.shutdown();
        results = await(call("downloadData", unreachable, "db/data.db"), "[3");
        assertTrue(messages(results).startsWith("[1]\n[3,{\"errCode\":-1,\"errMsg\":\"java.net.ConnectException"));
    }

    @Test
    public void downloadDataFromFiles() throws Exception {
        File db = database();
        Files.write(new File(files, "a.json").toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        // Paths in the array are relative to the files directory, like the database path.
        List<PluginResult> results = await(call("downloadDataFromFiles", new JSONArray().put("a.json"), "db/data.db"), "[2]");
        assertEquals("[1]\n[2]\n", messages(results));
        assertEquals("2c 3d", rows(db));

        results = await(call("downloadDataFromFiles", new JSONArray().put("none.json"), "db/data.db"), "[3");
        assertEquals("[1]\n[3,{\"errCode\":-1,\"errMsg\":\"file does not exist\"}]\n", messages(results));
    }

    private JSONArray files(String... paths) throws Exception {
        JSONArray array = new JSONArray();
        for (String path : paths) {
            // A URL path /x is saved as dl/x.txt, where the server's "file /x" body can be read
            // back.
            array.put(new JSONObject().put("url", url(path)).put("path", "dl" + path + ".txt"));
        }
        return array;
    }

    @Test
    public void downloadFileSkipsAFailedFileInMode0() throws Exception {
        // With no mode given, /missing reports [3,...] with its URL, and the other two files each
        // report [4,...] before the closing [2].
        List<PluginResult> results = await(call("downloadFile", files("/a", "/missing", "/b")), "[2]");
        String all = messages(results);
        assertTrue(all.startsWith("[1,{\"queueId\":"));
        // JSONObject escapes forward slashes, so the expected URL is escaped the same way.
        assertTrue(all.contains("[3,{\"url\":\"" + url("/missing").replace("/", "\\/") + "\""));
        // Splitting on "[4," gives one more piece than there are matches, hence the minus one.
        assertEquals(2, all.split("\\[4,").length - 1);
        assertTrue(all.endsWith("[2]\n"));
        assertEquals("file /a", new String(Files.readAllBytes(new File(files, "dl/a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("file /b", new String(Files.readAllBytes(new File(files, "dl/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFileStopsAtTheFirstFailureInMode1() throws Exception {
        // Mode 1 stops at the first failure, so the error has to be reported before the end
        // message.
        List<PluginResult> results = await(call("downloadFile", files("/missing", "/a"), new JSONObject().put("mode", 1)), "[2]");
        // a file still in flight may report after [2]
        String all = messages(results);
        assertTrue(all.contains("[3,"));
        assertTrue(all.indexOf("[3,") < all.indexOf("[2]\n"));
    }

    @Test
    public void interruptDownloadStopsTheQueue() throws Exception {
        List<PluginResult> results = await(call("downloadFile", files("/slow", "/a")), "[1,");
        // The start message's object carries the queue id that interruptDownload takes.
        long queueId = new JSONArray(results.get(0).getMessage()).getJSONObject(1).getLong("queueId");
        // Waiting for one finished file means the interrupt lands with one of the two files done,
        // as current 1 of size 2 shows.
        await(results, "[4,");

        List<PluginResult> interrupt = call("interruptDownload", queueId);
        assertEquals("{\"current\":1,\"size\":2}", interrupt.get(0).getMessage());
        await(results, "[2]");
        // The interrupted file reports errCode 999 and leaves no file behind.
        assertTrue(messages(await(results, "[3,")).contains("\"errCode\":999"));
        assertFalse(new File(files, "dl/slow.txt").exists());

        // Once stopped, the queue is no longer known, so a second interrupt returns an error
        // message.
        assertEquals("\"无法停止该下载队列。该下载队列已完成或者不存在\"", call("interruptDownload", queueId).get(0).getMessage());
    }
}
