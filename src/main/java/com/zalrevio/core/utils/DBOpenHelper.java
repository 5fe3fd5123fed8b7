/*
 * Shares one SQLiteDatabase per file path across callers through a process-wide singleton that
 * counts opens per path. open creates or reuses the database and adds a user. close removes a user
 * and closes the database when the last one leaves. Both methods synchronize on the instance so
 * the two maps stay in step, and each open must be paired with one close.
 */
package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 按路径共享打开的数据库：同一路径只打开一次，最后一个使用者 close 时关闭
 */
public final class DBOpenHelper {

    private static final DBOpenHelper INSTANCE = new DBOpenHelper();

    private final Map<String, SQLiteDatabase> databases = new HashMap<>();
    private final Map<String, Integer> users = new HashMap<>();

    private DBOpenHelper() {
    }

    public static DBOpenHelper getInstance() {
        return INSTANCE;
    }

    public synchronized SQLiteDatabase open(String path) {
        SQLiteDatabase database = databases.get(path);
        // A cached handle that was closed elsewhere is replaced, and its user count restarts.
        if (database == null || !database.isOpen()) {
            File parent = new File(path).getParentFile();
            // Parent directories are created first so that openOrCreateDatabase can create the
            // file.
            if (parent != null) {
                parent.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            databases.put(path, database);
            users.put(path, 0);
        }
        users.put(path, users.get(path) + 1);
        return database;
    }

    public synchronized void close(String path) {
        Integer count = users.get(path);
        // Closing a path that is not open does nothing.
        if (count == null) {
            return;
        }
        // For example, two opens and then one close leave a count of 1 and the database open. The
        // next close removes and closes it.
        if (count > 1) {
            users.put(path, count - 1);
            return;
        }
        users.remove(path);
        databases.remove(path).close();
    }
}
