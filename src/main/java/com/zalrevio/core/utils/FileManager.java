/*
 * Resolves app file locations and extracts zip data into a folder. The locations are the www
 * folder under files, a download folder under cache, and paths passed in from web pages. Both
 * unZip forms feed one ZipInputStream loop that hands each entry to writeEntry. ZipUtils.unZip
 * also calls writeEntry, so the check that keeps entries inside the target folder is shared.
 */
package com.zalrevio.core.utils;

import android.content.Context;

import com.zalrevio.core.MApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * 本地网页、下载目录与路径
 */
public final class FileManager {

    private FileManager() {
    }

    /**
     * 本地网页目录
     */
    public static String getWwwDir(Context context) {
        // This only builds the path; the folder is not created here.
        return new File(context.getFilesDir(), "www").getPath();
    }

    /**
     * 临时下载目录
     */
    public static File getTempDownloadDir(Context context) {
        File dir = new File(context.getCacheDir(), "download");
        // The folder is created on each call so callers can write into it at once; mkdirs does
        // nothing if it already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * 网页传入的路径：file:// 开头或绝对路径原样使用，其余相对于应用的files目录
     */
    public static String getAbsolutePath(String path) {
        if (path == null || path.isEmpty()) {
            // Null and empty strings come back unchanged.
            return path;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        if (path.startsWith("/")) {
            return path;
        }
        return new File(MApplication.getApplication().getFilesDir(), path).getPath();
    }

    /**
     * 解压输入流到目录，成功返回true
     */
    public static boolean unZip(InputStream in, String destDir) {
        try {
            unZipStream(in, destDir);
            return true;
        } catch (IOException e) {
            // Errors are logged and turned into false instead of being thrown.
            Timber.e(e);
            return false;
        }
    }

    /**
     * 解压zip文件到目录
     */
    public static void unZip(String zipPath, String destDir) throws IOException {
        unZipStream(new FileInputStream(zipPath), destDir);
    }

    private static void unZipStream(InputStream in, String destDir) throws IOException {
        File dest = new File(destDir);
        // Closing the ZipInputStream also closes the given stream, including the FileInputStream
        // opened by the path form.
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // zis can be passed directly because its reads end at the end of the current
                // entry.
                writeEntry(dest, entry, zis);
            }
        }
    }

    /**
     * 把 zip 中的一项写到目录下（不允许写到目录之外），返回写入的字节数
     */
    public static long writeEntry(File dest, ZipEntry entry, InputStream in) throws IOException {
        File file = new File(dest, entry.getName());
        // Canonical paths resolve .. and links. An entry like ../x, or one naming dest itself,
        // therefore fails this prefix test.
        if (!file.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
            throw new IOException("Bad zip entry: " + entry.getName());
        }
        // Directory entries only create folders and add no bytes.
        if (entry.isDirectory()) {
            file.mkdirs();
            return 0;
        }
        // Parent folders are created because an entry may come before its directory entry, or
        // without one.
        file.getParentFile().mkdirs();
        long count = 0;
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                count += len;
            }
        }
        return count;
    }
}
