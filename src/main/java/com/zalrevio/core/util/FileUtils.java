/*
 * File helpers in which web-style paths pass through FileManager before checks, while the write,
 * delete, copy and size helpers take plain paths or File objects. Directory operations recurse
 * over their listings and treat a null listing as empty.
 */
package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 网页传入的路径转为绝对路径，见 {@link FileManager#getAbsolutePath(String)}
     */
    public static String getAbsolutePath(String path) {
        return FileManager.getAbsolutePath(path);
    }

    public static boolean isExistFile(String path) {
        // A null path is reported as missing without calling FileManager.
        return path != null && new File(getAbsolutePath(path)).exists();
    }

    /**
     * 写入内容生成文件，已存在时覆盖，上级目录不存在时创建
     */
    public static void generateFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        // mkdirs is also false when the directory already exists, so isDirectory tells that case
        // apart from a failure.
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create " + parent);
        }
        // Any existing content is truncated, and the text is written as UTF-8.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
    }

    /**
     * 删除文件或目录（含其内容）
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first because File.delete fails on a non-empty directory; a child's
        // failure is ignored, so the result reflects only the top entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * 复制文件或目录，源不存在时返回false
     */
    public static boolean copy(String srcPath, String dstPath) throws IOException {
        File src = new File(srcPath);
        if (!src.exists()) {
            return false;
        }
        File dst = new File(dstPath);
        if (src.isDirectory()) {
            // An existing destination directory is reused, so its other contents stay and
            // same-named files are overwritten.
            if (!dst.exists() && !dst.mkdirs()) {
                return false;
            }
            String[] names = src.list();
            if (names != null) {
                for (String name : names) {
                    // Stops at the first child that fails and returns false, leaving the entries
                    // already copied in place.
                    if (!copy(new File(src, name).getPath(), new File(dst, name).getPath())) {
                        return false;
                    }
                }
            }
            return true;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return true;
    }

    /**
     * 文件大小，目录为其下所有文件大小之和
     */
    public static long getDirOrFileSize(File file) {
        // Anything that is not a directory, a missing path included, reports File.length, which is
        // 0 for a missing file.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirOrFileSize(child);
            }
        }
        return size;
    }

    /**
     * 网页传入的路径是否可用作文件路径（非空、绝对路径）；createParent 为 true 时创建上级目录
     */
    public static boolean legalPath(String path, boolean createParent) {
        // The string "null" in any letter case counts as no path.
        if (path == null || path.isEmpty() || "null".equalsIgnoreCase(path)) {
            return false;
        }
        File file = new File(getAbsolutePath(path));
        if (createParent && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // The result depends only on whether the mapped path is absolute; a failed mkdirs is
        // ignored and existence is not checked.
        return file.isAbsolute();
    }

    /**
     * 创建文件的上级目录，返回该文件
     */
    public static File mkdirFiles(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // A failed mkdirs is ignored, so the caller finds out only when the file is opened.
            parent.mkdirs();
        }
        return file;
    }

    /**
     * 复制文件，源文件不存在时抛出 IOException
     */
    public static void copyFile(String srcPath, String dstPath) throws IOException {
        // Only a regular file is accepted as source; a directory, a missing source or a copy
        // returning false all throw.
        if (!new File(srcPath).isFile() || !copy(srcPath, dstPath)) {
            throw new IOException("cannot copy " + srcPath);
        }
    }
}
