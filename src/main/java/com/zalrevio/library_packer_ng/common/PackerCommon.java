/*
 * Reads a channel name from the very end of an APK file, using the trailer layout in the class
 * comment. It checks the magic bytes at the end, then reads the two-byte length just before them,
 * then that many UTF-8 bytes before the length.
 */
package com.zalrevio.library_packer_ng.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * 渠道写在 APK（zip）的注释末尾：[渠道 UTF-8][渠道字节数，2 字节小端][MAGIC "!ZXK!"]
 */
public final class PackerCommon {

    private static final byte[] MAGIC = "!ZXK!".getBytes(StandardCharsets.UTF_8);

    private PackerCommon() {
    }

    /**
     * 读取渠道，没有写入渠道时抛出 IOException
     */
    public static String readChannel(File apkFile) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apkFile, "r")) {
            long length = raf.length();
            byte[] magic = new byte[MAGIC.length];
            // A file shorter than the magic gives a negative seek position, which RandomAccessFile
            // rejects with an IOException.
            raf.seek(length - MAGIC.length);
            raf.readFully(magic);
            if (!java.util.Arrays.equals(magic, MAGIC)) {
                throw new IOException("no channel in " + apkFile);
            }
            raf.seek(length - MAGIC.length - 2);
            // The low byte comes first, so the bytes 0x05, 0x00 give a size of 5.
            int size = (raf.read() & 0xff) | ((raf.read() & 0xff) << 8);
            byte[] channel = new byte[size];
            raf.seek(length - MAGIC.length - 2 - size);
            raf.readFully(channel);
            return new String(channel, StandardCharsets.UTF_8);
        }
    }
}
