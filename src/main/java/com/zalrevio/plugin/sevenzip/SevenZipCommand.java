/*
 * Packs files into a 7z archive or extracts one by building a 7z command line and running it
 * through P7ZipApi, returning the native exit code. Each path is wrapped in single quotes so that
 * spaces survive. Any path that contains a single quote is refused with the command-line-error
 * code before a command is built, because such a quote would end the quoting early.
 */
package com.zalrevio.plugin.sevenzip;

import com.hzy.libp7zip.P7ZipApi;
import com.zalrevio.core.L;

/**
 * 处理7z压缩和解压的类
 */
public class SevenZipCommand {

    private static final String TAG = "SevenZipCommand";

    /**
     * 7z 命令行错误的返回码
     */
    private static final int COMMAND_LINE_ERROR = 7;

    /**
     * 压缩一个或多个文件为一个压缩包
     */
    public static int compress(String zipFullPath, String[] srcFileFullPaths) {
        // The array goes through the same varargs check, so one bad source path rejects the whole
        // call.
        if (!isQuotable(zipFullPath) || !isQuotable(srcFileFullPaths)) {
            L.d(TAG, "compress() called with a path that cannot be quoted");
            return COMMAND_LINE_ERROR;
        }
        StringBuilder command = new StringBuilder("7z a -t7z ");
        command.append("'" + zipFullPath + "' ");
        for (String srcFile : srcFileFullPaths) {
            command.append("'" + srcFile + "' ");
        }
        // Compression level 3 is applied to every archive this builds.
        command.append("-mx=3");

        return executeCommand(command.toString());
    }

    /**
     * 解压缩为目标文件夹
     */
    public static int deCompress(String zipFullPath, String destDirFullPath) {
        if (!isQuotable(zipFullPath, destDirFullPath)) {
            L.d(TAG, "deCompress() called with a path that cannot be quoted");
            return COMMAND_LINE_ERROR;
        }
        StringBuilder command = new StringBuilder("7z x ");
        command.append("'" + zipFullPath + "' ");
        // The -o switch sits inside the quotes with the directory because 7z reads the output path
        // directly after -o, with no space.
        command.append("'-o" + destDirFullPath + "' ");
        // -aoa overwrites existing files in the target folder without asking.
        command.append("-aoa ");
        return executeCommand(command.toString());
    }

    private static boolean isQuotable(String... paths) {
        if (paths == null) {
            return true;
        }
        for (String path : paths) {
            // Only a single-quote character disqualifies a path; null entries pass this check.
            if (path != null && path.indexOf('\'') >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Times the blocking native call for the debug log and passes its result code through
     * unchanged.
     */
    private static int executeCommand(String command) {
        long start = System.currentTimeMillis();
        int resCode = P7ZipApi.executeCommand(command);
        long cost = System.currentTimeMillis() - start;
        L.d(TAG, "executeCommand() called cost time = " + cost + "ms");
        return resCode;
    }
}
