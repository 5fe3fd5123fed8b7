/*
 * Builds zip archives from files and directory trees, and extracts zip files while reporting
 * percent progress. zip walks each input recursively through addEntry and names entries by their
 * path below the input's parent. unZip makes two passes over the archive: the first sums entry
 * sizes, and the second writes each entry through FileManager.writeEntry. Progress goes to the one
 * listener held in a static field.
 */
package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip压缩与解压
 */
public final class ZipUtils {

    /**
     * 解压进度（0-100），解压完成时为100
     */
    public interface UnZipProgressListener {
        void onProgress(int progress);
    }

    /**
     * This field is static and shared by every unZip call in the process. Setting it to null stops
     * notifications.
     */
    private static UnZipProgressListener unZipProgressListener;

    private ZipUtils() {
    }

    /**
     * 设置解压监听，在 unZip 时生效
     */
    public static void setUnZipProgressListener(UnZipProgressListener listener) {
        unZipProgressListener = listener;
    }

    /**
     * 把文件和目录压缩到一个zip文件
     */
    public static void zip(File zipFile, File[] files) throws IOException {
        // All inputs are checked before the archive is opened, so a missing input fails without
        // creating the zip file.
        for (File file : files) {
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                addEntry(zos, file, file.getName());
            }
        }
    }

    private static void addEntry(ZipOutputStream zos, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // Directory entries end with '/' so that empty directories are kept. Their children
            // get names like dir/sub/file.txt.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            // listFiles can return null, for example on an I/O error, and the directory is then
            // stored empty.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(zos, child, name + "/" + child.getName());
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            // copy streams the file's bytes into the entry that was just opened.
            copy(in, zos);
        }
        zos.closeEntry();
    }

    /**
     * 解压zip文件到目录，按已解压的字节报告进度
     */
    public static void unZip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            long total = 0;
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // getSize returns -1 when the size is unknown; that is counted as 0 so it cannot
                // lower the total.
                total += Math.max(0, entry.getSize());
            }
            long done = 0;
            int progress = -1;
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // writeEntry rejects entries that would land outside dest and returns the
                    // bytes it wrote, which drives progress.
                    done += FileManager.writeEntry(dest, entry, in);
                }
                // This is the integer percent of bytes written: for example, 50 of 200 bytes gives
                // 25. An empty total goes straight to 100.
                int now = total == 0 ? 100 : (int) (done * 100 / total);
                // Only changed values below 100 are sent here, so 100 is reported exactly once,
                // after the archive closes, even for an empty archive.
                if (now != progress && now < 100) {
                    progress = now;
                    notifyProgress(now);
                }
            }
        }
        // This call is not reached if any entry throws, so on error the listener never sees 100.
        notifyProgress(100);
    }

    private static void notifyProgress(int progress) {
        if (unZipProgressListener != null) {
            unZipProgressListener.onProgress(progress);
        }
    }

    /**
     * Returns the number of bytes copied.
     */
    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            count += len;
        }
        return count;
    }
}
