/*
 * Drives the MFileManager plugin through AppHost under Robolectric and checks each result's status
 * and message. Every test writes its fixtures under the started activity's files directory, and
 * the later reads through new File(files, ...) show that relative paths given to the plugin
 * resolve against that directory. The helpers turn varargs into a JSON argument array and require
 * exactly one result per call, except where a test inspects the whole list itself. Error results
 * are compared only by the errMsg field of their JSON message.
 */
package com.zalrevio.plugin;

import com.zalrevio.start.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MFileManagerTest {

    /**
     * Success results carry a JSON string message, so the word OK arrives wrapped in double
     * quotes.
     */
    private static final String OK = "\"OK\"";

    private AppHost host;
    private File files;

    @Before
    public void setUp() {
        // A fresh host per test starts the activity whose files directory becomes the fixture
        // root, and tearDown closes it so no state carries across tests.
        host = new AppHost(System.out);
        files = host.start().getFilesDir();
    }

    /**
     * Arrays.asList wraps the varargs so JSONArray serializes each argument in order, e.g.
     * call("copyFile", "a", "b", true) sends ["a","b",true]. The host returns every result the
     * plugin sent for that call.
     */
    private List<PluginResult> call(String action, Object... args) {
        return host.call("MFileManager", action, new JSONArray(java.util.Arrays.asList(args)).toString());
    }

    private static PluginResult only(List<PluginResult> results) {
        // Exactly one result is required, which rules out a stray extra callback as well as a
        // missing answer.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static void assertOk(String message, List<PluginResult> results) {
        PluginResult result = only(results);
        // Status is compared by ordinal because getStatus returns the enum's int ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    private static void assertError(String errMsg, List<PluginResult> results) throws Exception {
        PluginResult result = only(results);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Error messages are JSON objects. Only errMsg is compared, so other fields can change
        // without breaking these tests.
        assertEquals(errMsg, new JSONObject(result.getMessage()).getString("errMsg"));
    }

    private File write(String name, String content) throws Exception {
        File file = new File(files, name);
        // Parent directories are created first so nested fixture names such as src/a.txt can be
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void existsTypeAndMkdirs() throws Exception {
        write("a.txt", "x");
        assertOk("true", call("exists", "a.txt"));
        assertOk("false", call("exists", "none.txt"));
        // type answers 1 for the regular file and, below, 0 for the created directory. A missing
        // path is an error rather than a third number.
        assertOk("1", call("type", "a.txt"));
        assertError("文件不存在", call("type", "none.txt"));

        // mkdirs builds both levels, d and e, in one call; this is checked on disk and then
        // through type.
        assertOk(OK, call("mkdirs", "d/e"));
        assertTrue(new File(files, "d/e").isDirectory());
        assertOk("0", call("type", "d/e"));
    }

    @Test
    public void createAppendReadLengthAndMd5() throws Exception {
        // An absolute path is passed here, while other tests pass relative ones, so both forms are
        // exercised.
        String path = new File(files, "notes/n.txt").getPath();
        assertOk(OK, call("createFile", path, "hello"));
        assertOk(OK, call("appendContent", path, " world"));
        assertOk("\"hello world\"", call("readFile", path));
        // The length comes back as a quoted string: "hello" plus " world" is 5 + 6 = 11 bytes, so
        // the append went after the created content with nothing in between.
        assertOk("\"11\"", call("getLength", path));
        // md5("hello world") in Base64
        assertOk("\"XrY7u+Ae7tCTyyK7j1rNww==\"", call("md5", path));

        // Empty path and empty content are each refused by their own check.
        assertError("path路径不合法", call("createFile", ""));
        assertError("content不能为空", call("appendContent", path, ""));
        // readFile, getLength and md5 share the same missing-file message.
        assertError("file not exists", call("readFile", "none.txt"));
        assertError("file not exists", call("getLength", "none.txt"));
        assertError("file not exists", call("md5", "none.txt"));
    }

    @Test
    public void copyMoveAndDelete() throws Exception {
        File src = write("src/a.txt", "abc");
        // Without a fourth argument the copy leaves the source in place.
        assertOk(OK, call("copyFile", "src/a.txt", "copy/a.txt"));
        assertEquals("abc", read(new File(files, "copy/a.txt")));
        assertTrue(src.exists());

        // A true fourth argument turns the copy into a move. The source is then gone, so copying
        // it again fails.
        assertOk(OK, call("copyFile", "src/a.txt", "moved/a.txt", true));
        assertEquals("abc", read(new File(files, "moved/a.txt")));
        assertFalse(src.exists());
        assertError("复制失败", call("copyFile", "src/a.txt", "again.txt"));

        // deleteFile removes a whole directory together with its file. Deleting it a second time
        // is an error, not a silent success.
        assertOk(OK, call("deleteFile", "copy"));
        assertFalse(new File(files, "copy").exists());
        assertError("删除失败", call("deleteFile", "copy"));
    }

    @Test
    public void contentsOfDirectory() throws Exception {
        write("dir/a.txt", "abc");
        new File(files, "dir/sub").mkdirs();
        write("dir/sub/b.txt", "12345");

        // The message is a JSON array of entries with name, isDirectory and length. Only direct
        // children are listed, so dir gives 2 entries: a.txt and sub.
        JSONArray list = new JSONArray(only(call("contentsOfDirectory", "dir")).getMessage());
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            boolean isDir = "sub".equals(entry.getString("name"));
            assertEquals(isDir, entry.getBoolean("isDirectory"));
            // a.txt reports its 3 bytes, and the directory sub reports 5, the size of the one file
            // b.txt inside it.
            assertEquals(isDir ? 5 : 3, entry.getLong("length"));
        }
        // Three distinct errors: an empty path, a missing path, and a path that names a file
        // rather than a folder.
        assertError("缺少必要的参数 path", call("contentsOfDirectory", ""));
        assertError("指定的文件夹路径不存在", call("contentsOfDirectory", "none"));
        assertError("无效的文件夹路径", call("contentsOfDirectory", "dir/a.txt"));
    }

    @Test
    public void zipAndUnzipWithProgress() throws Exception {
        write("in/a.txt", "first");
        write("in/sub/b.txt", "second");
        // zipFile takes the archive path and a JSON array of inputs. The in directory is stored
        // with its relative tree, as the files later found under unpacked/in show.
        assertOk(OK, call("zipFile", "out.zip", new JSONArray().put("in")));

        // unZipFile answers several times. The first result is [1] with the callback kept open,
        // the second-to-last is [2,100], and the last is [3], which closes the callback.
        List<PluginResult> results = call("unZipFile", "out.zip", "unpacked");
        assertEquals("[1]", results.get(0).getMessage());
        assertTrue(results.get(0).getKeepCallback());
        PluginResult last = results.get(results.size() - 1);
        assertEquals("[3]", last.getMessage());
        assertFalse(last.getKeepCallback());
        assertEquals("[2,100]", results.get(results.size() - 2).getMessage());
        assertEquals("first", read(new File(files, "unpacked/in/a.txt")));
        assertEquals("second", read(new File(files, "unpacked/in/sub/b.txt")));

        // A missing input makes zipFile fail, with the input's absolute path appended to the
        // message.
        assertError("压缩失败:" + new File(files, "none").getPath(), call("zipFile", "bad.zip", new JSONArray().put("none")));
        write("broken.zip", "not a zip");
        // An archive that is not a zip still sends the opening [1] before its error result.
        results = call("unZipFile", "broken.zip", "unpacked2");
        assertEquals("[1]", results.get(0).getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
    }

    @Test
    public void lzmaAndUnLzma() throws Exception {
        write("in/a.txt", "first");
        write("in/sub/b.txt", "second");
        // Unlike the zip pair, lzmaFile and unLzmaFile answer once each.
        assertOk(OK, call("lzmaFile", "out.7z", new JSONArray().put("in")));
        assertOk(OK, call("unLzmaFile", "out.7z", "unpacked"));
        assertEquals("first", read(new File(files, "unpacked/in/a.txt")));
        assertEquals("second", read(new File(files, "unpacked/in/sub/b.txt")));

        // 7z's fatal error (2) is an error result
        assertError("7z压缩失败:7z exit code 2", call("lzmaFile", "bad.7z", new JSONArray().put("none")));
        try (FileOutputStream out = new FileOutputStream(new File(files, "broken.7z"))) {
            out.write("not 7z".getBytes(StandardCharsets.UTF_8));
        }
        // An unreadable archive gives the same exit code 2 inside the unpack error message.
        assertError("解压失败:7z exit code 2", call("unLzmaFile", "broken.7z", "unpacked2"));
    }
}
