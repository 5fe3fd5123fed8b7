/*
 * Reads a file in 8 KB chunks into an MD5 digest and returns the 16-byte hash encoded as Base64.
 */
package com.zalrevio.core.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Utils {

    private MD5Utils() {
    }

    /**
     * 文件MD5摘要的Base64编码
     */
    public static String calculateBase64Md5(String path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Missing MD5 support is reported through the method's IOException rather than as a
            // separate checked exception.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        // NO_WRAP keeps the 24-character result free of line breaks.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
}
