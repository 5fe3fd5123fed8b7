/*
 * Static helpers that read device state. RAM figures come from ActivityManager and
 * external-storage capacity from StatFs. Root detection looks for an su binary in fixed
 * directories, then runs `which su` through executeCommand. executeCommand runs a process,
 * collects its stdout lines and returns null on any exception, which callers treat as failure.
 * DeviceInfo is a plain holder serialized to JSON or a string; none of the methods here fill it.
 */
package com.zalrevio.plugin.mutils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zalrevio.core.L;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备信息
 */
public class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";

    /**
     * 获取运行内存信息
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        // Fills a fresh MemoryInfo with the system's current memory figures.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }


    /**
     * 获取程序分配内存的阈值
     */
    public static int getMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Per-app heap limit in megabytes.
        return activityManager.getMemoryClass();
    }

    /**
     * 获取存储卡信息
     *
     * @return {0}总容量 {1}空闲容量
     */
    public static long[] getSDcardInfo() {
        // Both entries stay 0 when external storage is not mounted.
        long[] sdcardInfos = new long[2];
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sdcardStat = new StatFs(sdcardDir.getPath());
            // Held as long, so the products below multiply in long. For example, 4096-byte blocks
            // × 1,000,000 blocks = 4,096,000,000 bytes, which would overflow an int.
            long bloSize = sdcardStat.getBlockSize();
            long totalBlocks = sdcardStat.getBlockCount();
            long availaBlock = sdcardStat.getAvailableBlocks();
            sdcardInfos[1] = bloSize * availaBlock;
            sdcardInfos[0] = bloSize * totalBlocks;
        }
        return sdcardInfos;
    }


    /**
     * 是否root
     */
    public static boolean isRoot() {
        long time = System.currentTimeMillis();
        boolean retval = true;
        // Root if either check succeeds. Short-circuiting means `which` only runs when no su file
        // was found. Only the non-root outcome logs the elapsed time.
        if (!checkRootPathSU() && !checkRootWhichSU()) {
            L.i(TAG, "isRoot() cost time=" + (System.currentTimeMillis() - time) + "ms");
            retval = false;
        }
        return retval;
    }

    private static boolean checkRootPathSU() {
        try {
            String kSuSearchPaths[] = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};

            for (int i = 0; i < kSuSearchPaths.length; i++) {
                File su = new File(kSuSearchPaths[i] + "su");
                // The first directory holding an su file ends the search.
                if (su != null && su.exists()) {
                    L.i(TAG, "find su in : " + kSuSearchPaths[i]);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Exceptions such as a denied file check are logged and count as not rooted.
            L.e(TAG, "", e);
        }
        return false;
    }

    private static boolean checkRootWhichSU() {
        String[] strCmd = new String[]{"/system/xbin/which", "su"};
        ArrayList<String> execResult = executeCommand(strCmd, false);

        // Any output line means `which` found su. Null (exception) or empty output means not
        // found.
        if (execResult != null && !execResult.isEmpty()) {
            L.i(TAG, "checkRootWhichSU=" + execResult.toString());
            return true;
        } else {
            L.i(TAG, "checkRootWhichSU=null");
            return false;
        }
    }

    private synchronized static boolean checkGetRootAuth() {
        String[] strCmd = new String[]{"su"};
        ArrayList<String> execResult = executeCommand(strCmd, true);

        // Any non-null result, even an empty one, counts as root access; only an exception while
        // running su gives false.
        if (execResult != null) {
            L.i(TAG, "checkGetRootAuth=" + execResult.toString());
            return true;
        } else {
            L.i(TAG, "checkGetRootAuth=null");
            return false;
        }
    }


    /**
     * Runs shellCmd and returns its stdout lines, or null if starting or reading failed.
     */
    public static ArrayList<String> executeCommand(String[] shellCmd, boolean exit) {
        String line = null;
        ArrayList<String> fullResponse = new ArrayList<String>();
        Process localProcess = null;
        DataOutputStream os = null;
        try {
            localProcess = Runtime.getRuntime().exec(shellCmd);
            // Writing "exit" to stdin makes an interactive shell such as su end, so the read loop
            // below reaches end of stream.
            if (exit) {
                os = new DataOutputStream(localProcess.getOutputStream());
                os.writeBytes("exit\n");
                os.flush();
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
            // Blocks until the process closes stdout; stderr is never read.
            while ((line = in.readLine()) != null) {
                fullResponse.add(line);
            }
        } catch (Exception e) {
            fullResponse = null;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            if (localProcess != null) {
                // The process is destroyed whether reading succeeded or not.
                localProcess.destroy();
            }
        }
        return fullResponse;
    }

    public static class DeviceInfo {
        public long memorySize;
        public long availableMemorySize;
        public long totalStorageSize;
        public long availableStorageSize;
        public String cpuType;
        public boolean isRoot;

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("memorySize", memorySize);
            jsonObject.put("availableMemorySize", availableMemorySize);
            jsonObject.put("totalStorageSize", totalStorageSize);
            jsonObject.put("availableStorageSize", availableStorageSize);
            // org.json's put with a null value removes the key, so a null cpuType is absent from
            // the JSON.
            jsonObject.put("cpuType", cpuType);
            jsonObject.put("isRoot", isRoot);
            return jsonObject;
        }


        @Override
        public String toString() {
            return "DeviceInfo{" +
                    "memorySize=" + memorySize +
                    ", availableMemorySize=" + availableMemorySize +
                    ", totalStorageSize=" + totalStorageSize +
                    ", availableStorageSize=" + availableStorageSize +
                    ", cpuType='" + cpuType + '\'' +
                    ", isRoot=" + isRoot +
                    '}';
        }
    }
}
