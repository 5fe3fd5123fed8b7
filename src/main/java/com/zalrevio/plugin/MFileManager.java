/*
 * Exposes file-system operations to the web front end through methods tagged with @Action. Each
 * method reads its arguments from the JSONArray by position and resolves every path through
 * FileUtils.getAbsolutePath before touching the file system. It reports back through success or
 * error on the given CallbackContext. ZIP work is delegated to ZipUtils and 7z work to
 * SevenZipCommand. handleUnzip is the one action that reports several times: a start code,
 * progress codes from a listener set on ZipUtils just before unZip runs, and a finish code. The
 * class holds no mutable state of its own.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.util.ZipUtils;
import com.zalrevio.plugin.sevenzip.SevenZipCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件操作功能实现
 */
public class MFileManager extends BaseCordovaPlugin {

    /**
     * Values sent back by type, so the front end tells a directory (0) from any other existing
     * path (1).
     */
    public static final int FLAG_DIRECTORY = 0;
    public static final int FLAG_FILE = 1;
    /**
     * Message codes passed first to callback in handleUnzip, marking the start, each progress step
     * and the end of one extraction.
     */
    private final int CODE_START = 1;
    private final int CODE_PROGRESS = 2;
    private final int CODE_FINISH = 3;

    /**
     * 判断指定路径文件是否存在
     *
     * @param args            前端传递过来的参数
     * @param callbackContext 前端的callbackContext
     */

    @Action("exists")
    public void exist(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // getString throws JSONException when argument 0 is absent; the method rethrows it instead
        // of sending an error callback.
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        // Both branches succeed, so a missing path is reported as success(false), never as an
        // error.
        if (file.exists()) {
            success(callbackContext, true);
        } else {
            success(callbackContext, false);
        }
    }


    /**
     * 判断指定路径文件类型
     *
     * @param args            前端传递过来的参数
     * @param callbackContext 前端的callbackContext
     */

    @Action("type")
    public void type(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        // Unlike exists, a missing path is an error here; only existing paths get a 0 or 1 flag.
        if (file.exists()) {
            if (file.isDirectory()) {
                success(callbackContext, FLAG_DIRECTORY);
            } else {
                success(callbackContext, FLAG_FILE);
            }
        } else {
            error(callbackContext, getErrJson("文件不存在"));
        }
    }

    @Action("mkdirs")
    public void mkdirs(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        // An existing path counts as success even when it is a regular file and not a directory.
        if (file.exists()) {
            success(callbackContext);
        } else {
            // mkdirs also creates missing parents; a false result means some level could not be
            // created.
            if (file.mkdirs()) {
                success(callbackContext);
            } else {
                error(callbackContext, getErrJson("创建目录失败"));
            }
        }
    }


    /**
     * 压缩文件
     *
     * @param args            前端传递过来的参数
     * @param callbackContext 前端的callbackContext
     */

    @Action("zipFile")
    public void handleZip(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Argument 0 is the archive to write; argument 1 is the array of source paths.
        String outputPath = args.getString(0);
        outputPath = FileUtils.getAbsolutePath(outputPath);
        try {
            JSONArray filesArr = args.getJSONArray(1);
            // The array is sized from the JSON length, so an empty list passes zero files to
            // ZipUtils.zip.
            File[] files = new File[filesArr.length()];
            for (int i = 0; i < filesArr.length(); i++) {
                String path = filesArr.getString(i);
                path = FileUtils.getAbsolutePath(path);
                files[i] = new File(path);
            }
            // 创建压缩文件
            ZipUtils.zip(new File(outputPath), files);
            success(callbackContext);
        } catch (Exception e) {
            // Any failure, including a JSONException from a bad entry in argument 1, becomes an
            // error callback carrying the exception message.
            error(callbackContext, getErrJson("压缩失败:" + e.getMessage()));
        }
    }


    /**
     * 解压文件
     *
     * @param args            前端传递过来的参数
     * @param callbackContext 前端的callbackContext
     */

    @Action("unZipFile")
    public void handleUnzip(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Argument 0 is the archive and argument 1 the target directory; argument 1 is read inside
        // the try, so a missing one is reported as an error.
        String inputPath = args.getString(0);
        inputPath = FileUtils.getAbsolutePath(inputPath);
        try {
            //设置解压监听,在unZip 时生效
            ZipUtils.setUnZipProgressListener(new ZipUtils.UnZipProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Every value is forwarded as CODE_PROGRESS; at 100 a CODE_FINISH follows, so
                    // progress 100 produces two messages.
                    callback(CODE_PROGRESS, callbackContext, true, progress);
                    if (progress == 100) {
                        callback(CODE_FINISH, callbackContext, false);
                    }
                }
            });
            //开始解压
            callback(CODE_START, callbackContext, true);
            ZipUtils.unZip(inputPath, FileUtils.getAbsolutePath(args.getString(1)));
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext, getErrJson("解压失败:" + e.getMessage()));
        }
    }


    /**
     * 创建文件
     *
     * @param args            前端传递过来的参数
     * @param callbackContext 前端传递过来的callbackcontext
     */
    @Action("createFile")
    public void handleCreateFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        if (TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path) || !(path.startsWith("file:///") || path.startsWith("/"))) {
            error(callbackContext, getErrJson("path路径不合法"));
            return;
        }
        File file = new File(path);
        // When argument 1 is absent, the literal text ##Empty is written as the file content.
        String content = args.optString(1, "##Empty");
        try {
            FileUtils.generateFile(file, content);
            success(callbackContext);
        } catch (IOException e) {
            L.e(TAG, "文件创建失败:", e);
            error(callbackContext, getErrJson("文件创建失败:" + e.getMessage()));
        }
    }

    /**
     * 删除文件
     *
     * @param args            前端传递过来的参数
     * @param callbackContext 前端传递过来的callbackcontext
     */

    @Action("deleteFile")
    public void handleDelete(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        // Only the boolean from deleteFile decides the outcome; a false result gives a generic
        // failure message.
        boolean result = FileUtils.deleteFile(file);
        if (result) {
            success(callbackContext);
        } else {
            error(callbackContext, getErrJson("删除失败"));
        }
    }


    @Action("copyFile")
    public void handleCopyFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String srcPath = args.getString(0);
        srcPath = FileUtils.getAbsolutePath(srcPath);

        String dstPath = args.getString(1);
        dstPath = FileUtils.getAbsolutePath(dstPath);

        // Optional argument 2, default false; true turns the copy into a move.
        boolean isMove = args.optBoolean(2, false);

        try {
            boolean isCopy = FileUtils.copy(srcPath, dstPath);
            if (isCopy) {
                // The source is deleted only after a successful copy, and the result of the delete
                // is not checked before success is reported.
                if (isMove) {
                    FileUtils.deleteFile(new File(srcPath));
                }
                success(callbackContext);
            } else {
                error(callbackContext, getErrJson("复制失败"));
            }
        } catch (IOException e) {
            L.e(TAG, "复制操作失败：", e);
            error(callbackContext, getErrJson("操作失败：" + e.getMessage()));
        }
    }


    @Action("getLength")
    public void getLength(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        if (file.exists()) {
            // The size is sent as a decimal string, e.g. "1024", not as a number; File.length is
            // unspecified for directories.
            callbackContext.success("" + file.length());
        } else {
            callbackContext.error(getErrJson("file not exists"));
        }
    }

    /**
     * 获取文件的md5值
     */
    @Action("md5")
    public void getMD5(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        if (file.exists()) {
            try {
                // The string from MD5Utils is returned as is; an IOException while reading becomes
                // an error carrying the exception text.
                String md5 = MD5Utils.calculateBase64Md5(path);
                callbackContext.success(md5);
            } catch (IOException e) {
                L.e(TAG, "getMD5: ", e);
                callbackContext.error(getErrJson("getMD5:" + e.toString()));
            }
        } else {
            callbackContext.error(getErrJson("file not exists"));
        }
    }

    @Action("readFile")
    public void readFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        File file = new File(path);
        if (file.exists()) {

            // The whole file is loaded into memory in 1024-byte chunks before anything is
            // returned.
            try (FileInputStream inStream = new FileInputStream(file)) {
                byte[] bytes = new byte[1024];
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                int len;
                while ((len = inStream.read(bytes)) != -1) {
                    outStream.write(bytes, 0, len);
                }
                outStream.close();
                inStream.close();
                // Bytes are decoded with the platform default charset.
                String response = new String(outStream.toByteArray());
                callbackContext.success(response);
                return;
            } catch (Exception e) {
                callbackContext.error(getErrJson("read fail:" + e.getMessage()));
            }
        } else {
            callbackContext.error(getErrJson("file not exists"));
        }
    }


    @Action("appendContent")
    public void appendContent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        // Same path validation as handleCreateFile, applied to the resolved path.
        if (TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path) || !(path.startsWith("file:///") || path.startsWith("/"))) {
            error(callbackContext, getErrJson("path路径不合法"));
            return;
        }
        // getString throws if argument 1 is absent; an empty string is rejected by the check below
        // instead.
        String content = args.getString(1);
        if (TextUtils.isEmpty(content)) {
            error(callbackContext, getErrJson("content不能为空"));
        } else {
            File file = new File(path);
            try {
                // An existing file is opened in append mode and fed through a 1024-char buffer; a
                // missing file is created with the content via generateFile.
                if (FileUtils.isExistFile(path)) {
                    FileWriter fw = new FileWriter(file, true);
                    char ch[] = new char[1024];
                    StringReader sr = new StringReader(content);
                    int bytLen;
                    while ((bytLen = sr.read(ch)) != -1) {
                        fw.write(ch, 0, bytLen);
                    }
                    fw.flush();
                    fw.close();
                    sr.close();
                    success(callbackContext);
                } else {
                    FileUtils.generateFile(file, content);
                    success(callbackContext);
                }
            } catch (IOException e) {
                error(callbackContext, getErrJson("appendwrite fail:" + e.getMessage()));
            }
        }
    }

    @Action("lzmaFile")
    public void lzmaFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Argument 0 is the archive to write and argument 1 the array of inputs, each resolved to
        // an absolute path first.
        String outputPath = args.getString(0);
        outputPath = FileUtils.getAbsolutePath(outputPath);
        try {
            JSONArray filesArr = args.getJSONArray(1);
            String[] paths = new String[filesArr.length()];
            for (int i = 0; i < filesArr.length(); i++) {
                paths[i] = FileUtils.getAbsolutePath(filesArr.getString(i));
            }
            int code = SevenZipCommand.compress(outputPath, paths);
            // SevenZipCommand returns an exit code where 0 means success; any other code is thrown
            // as an IOException so the shared catch reports it, e.g. "7z exit code 2".
            if (code != 0) {
                throw new IOException("7z exit code " + code);
            }
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, getErrJson("7z压缩失败:" + e.getMessage()));
        }
    }

    @Action("unLzmaFile")
    public void unLzmaFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String inputPath = args.getString(0);
        inputPath = FileUtils.getAbsolutePath(inputPath);
        try {
            // Same exit-code rule as lzmaFile: argument 0 is the archive, argument 1 the target
            // directory.
            int code = SevenZipCommand.deCompress(inputPath, FileUtils.getAbsolutePath(args.getString(1)));
            if (code != 0) {
                throw new IOException("7z exit code " + code);
            }
            success(callbackContext);
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext, getErrJson("解压失败:" + e.getMessage()));
        }
    }


    /**
     * 获取指定目录下文件和目录列表
     *
     * @param args            前端传递过来的参数
     * @param callbackContext 前端传递过来的callbackcontext
     */
    @Action("contentsOfDirectory")
    public void contentsOfDirectory(JSONArray args, CallbackContext callbackContext) throws Exception {
        String path = args.getString(0);
        // Emptiness is checked on the raw argument, before path resolution.
        if (TextUtils.isEmpty(path)) {
            error(callbackContext, getErrJson("缺少必要的参数 path"));
        } else {
            File file = new File(FileUtils.getAbsolutePath(path));
            if (file.exists()) {
                if (file.isDirectory()) {
                    // listFiles returns null on an I/O error; null or no children both yield an
                    // empty array as success.
                    File[] files = file.listFiles();
                    JSONArray result = new JSONArray();
                    if (files != null && files.length > 0) {
                        for (File childFile : files) {
                            result.put(fileFormaterForJson(childFile));
                        }
                    }
                    callbackContext.success(result);
                } else {
                    error(callbackContext, getErrJson("无效的文件夹路径"));
                }
            } else {
                error(callbackContext, getErrJson("指定的文件夹路径不存在"));
            }
        }
    }

    /**
     * Describes one entry. lastModified is milliseconds since the epoch, and length comes from
     * FileUtils.getDirOrFileSize. An exception here propagates out of contentsOfDirectory without
     * any callback.
     */
    private JSONObject fileFormaterForJson(File file) throws JSONException {
        JSONObject jsonFile = new JSONObject();
        jsonFile.put("path", file.getAbsolutePath());
        jsonFile.put("name", file.getName());
        jsonFile.put("isFile", file.isFile());
        jsonFile.put("isHidden", file.isHidden());
        jsonFile.put("isDirectory", file.isDirectory());
        jsonFile.put("lastModified", file.lastModified());
        jsonFile.put("length", FileUtils.getDirOrFileSize(file));
        return jsonFile;
    }
}
