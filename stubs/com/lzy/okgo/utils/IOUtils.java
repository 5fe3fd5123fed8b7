/*
 * Stand-in for OkGo's IOUtils (com.lzy.okgo), which is not served.
 */
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtils {

    public static boolean createFolder(File folder) {
        return folder.isDirectory() || folder.mkdirs();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
