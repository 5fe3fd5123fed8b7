/*
 * Runs one call log query per phone number, matching the number column exactly, newest first, and
 * keeps at most limit rows for each. The result keeps the input order of the numbers. A number
 * with no rows is left out, and a repeated number is queried again and overwrites its entry.
 */
package com.zalrevio.plugin.mutils;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取指定号码的最近通话记录
 */
public final class CallLogReader {

    private CallLogReader() {
    }

    /**
     * @return 号码 -> 最新的至多 limit 条通话记录（没有记录的号码不在其中）
     */
    public static Map<String, List<CallLogInfo>> execute(Context context, String[] phones, int limit) {
        Map<String, List<CallLogInfo>> result = new LinkedHashMap<>();
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        for (String phone : phones) {
            List<CallLogInfo> infos = new ArrayList<>();
            // The query needs the READ_CALL_LOG permission, which the caller must already hold.
            try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                    CallLog.Calls.NUMBER + "=?", new String[]{phone}, CallLog.Calls.DATE + " DESC")) {
                // The size check stops reading once limit rows are kept. A limit of 0 or less
                // keeps no rows, so that number is left out. A null cursor gives an empty list.
                while (cursor != null && cursor.moveToNext() && infos.size() < limit) {
                    infos.add(new CallLogInfo(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3), cursor.getLong(4)));
                }
            }
            if (!infos.isEmpty()) {
                result.put(phone, infos);
            }
        }
        return result;
    }
}
