/*
 * Builds SQL text for insert, replace, update, delete, select and create statements, and compiles
 * the insert, replace and update forms into MStatement objects with their values bound. Table
 * names, column names, conflict words and conditions are concatenated into the text as given. Only
 * values go through ? placeholders, bound in the same order as the column list.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 供下载的时候自动生成sql语句，给insert , replace  ,update使用
 */
public class MSqlBuilder {

    /**
     * Parallel lists that pair column i with value i; addSet keeps them the same length, and
     * updateStatement binds values in that order.
     */
    public static class UpdateSet {
        public List<String> columnNames = new ArrayList<>();
        public List<String> values = new ArrayList<>();

        public void addSet(String columnName, String value) {
            columnNames.add(columnName);
            values.add(value);
        }
    }


    /**
     * CREATE TABLE table_name
     *
     * @param tableName
     * @return
     */
    public static String createTable(String tableName, String... args) {
        // Each argument is a whole column definition. For example, createTable("t", "a TEXT", "b")
        // gives CREATE TABLE t(a TEXT,b); and the trailing comma is removed by deleteCharAt.
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ").append(tableName).append("(");

        for (String columnName : args) {
            sb.append(columnName).append(",");
        }

        sb.deleteCharAt(sb.length() - 1);

        sb.append(");");

        return sb.toString();
    }

    /**
     * REPLACE INTO tableName (columnName,columnName2) VALUES (?,?)
     *
     * @param tableName
     * @param columnNames
     * @return
     */
    public static String replace(String tableName, List<String> columnNames) {
        return replaceOrInsert("REPLACE", tableName, columnNames);
    }

    public static String insert(String tableName, List<String> columnNames) {
        return replaceOrInsert("INSERT", tableName, columnNames);
    }

    /**
     * @param tableName
     * @param columnNames
     * @return
     */
    public static String insertOnConflict(String tableName,String onConflict,List<String> columnNames) {
        // onConflict is inserted as a word. For example, IGNORE gives INSERT OR IGNORE INTO t (a)
        // VALUES (?).
        return replaceOrInsert("INSERT OR "+onConflict, tableName, columnNames);
    }
    
    /**
     * replace开样式为： REPLACE INTO table_name (列1, 列2,...) VALUES ( 值1, 值2,.... )
     *
     * @param tableName
     * @param columnNames
     * @return
     */
    private static String replaceOrInsert(String header, String tableName, List<String> columnNames) {
        // Returns null for a null or empty column list. Otherwise it writes one ? for each column,
        // e.g. header INSERT, table t and [a,b] give INSERT INTO t (a,b) VALUES (?,?).
        String sql = null;

        if (columnNames == null || columnNames.size() == 0) {
            return sql;
        }

        StringBuilder sb = new StringBuilder();

        sb.append(header + " INTO " + tableName + " (");

        int len = columnNames.size();
        for (int i = 0; i < len; i++) {
            String columnName = columnNames.get(i);

            sb.append(columnName);

            if (i < len - 1) {
                sb.append(",");
            }
        }

        sb.append(") VALUES (");

        for (int i = 0; i < len; i++) {
            sb.append("?");

            if (i < len - 1) {
                sb.append(",");
            }
        }

        sb.append(")");

        sql = sb.toString();

        return sql;
    }

    public static MStatement insertStatement(SQLiteDatabase database, String tableName, List<String> columnNames, List<String> values, String onConflict) {
        String sql = null;
        
        // An empty or null onConflict selects a plain INSERT; any other text becomes an INSERT OR
        // clause.
        if(TextUtils.isEmpty(onConflict)){
        	sql = insert(tableName, columnNames);
        }else{
        	sql = insertOnConflict(tableName, onConflict, columnNames);
        }


        // values must hold exactly one entry per column, in the same order, because they fill the
        // placeholders by position.
        MStatement statement = MStatement.compileStatement(database, sql, values);
        statement.setType(MStatement.TYPE_INSERT);

        return statement;
    }

    public static MStatement replaceStatement(SQLiteDatabase database, String tableName, List<String> columnNames, List<String> values) {
        String sql = replace(tableName, columnNames);

        MStatement statement = MStatement.compileStatement(database, sql, values);
        // Tagged TYPE_GENERAL because the caller runs it with execute rather than executeInsert.
        statement.setType(MStatement.TYPE_GENERAL);

        return statement;
    }

    /**
     * DELETE FROM tableName
     *
     * @param tableName
     * @return
     */
    public static String delete(String tableName) {
        return delete(tableName, null);
    }

    /**
     * @param tableName
     * @return
     */
    public static String delete(String tableName, String condition) {
        // An empty or null condition leaves out WHERE, so the statement affects the whole table.
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM " + tableName);

        if (!TextUtils.isEmpty(condition)) {
            sb.append(" WHERE " + condition);
        }

        return sb.toString();
    }


    public static String updateOnConflict(String conflict, String tableName, List<String> columnNames, String condition) {
        // For example, conflict REPLACE gives the header UPDATE OR REPLACE.
        String header = "UPDATE OR " + conflict;
        return updateOr(header, tableName, columnNames, condition);
    }

    /**
     * update开头  示例为 UPDATE 表名 SET 列1=?,列2=?... WHERE 条件
     *
     * @param header
     * @param tableName
     * @param columnNames
     * @param condition
     * @return
     */
    private static String updateOr(String header, String tableName, List<String> columnNames, String condition) {
        // Returns null when there are no columns. For example, header UPDATE OR IGNORE, table t,
        // columns [a,b] and condition id=3 give UPDATE OR IGNORE t SET a=?,b=? WHERE id=3.
        String sql = null;

        if (columnNames == null || columnNames.size() == 0) {
            return sql;
        }

        StringBuilder sb = new StringBuilder();

        sb.append(header + " " + tableName + " SET ");

        int len = columnNames.size();
        for (int i = 0; i < len; i++) {
            String columnName = columnNames.get(i);
            sb.append(columnName + "=?");

            if (i < len - 1) {
                sb.append(",");
            }
        }

        if (!TextUtils.isEmpty(condition)) {
            sb.append(" WHERE " + condition);
        }

        sql = sb.toString();

        return sql;
    }

    /**
     * @param tableName
     * @param columnNames
     * @param condition
     * @return
     */
    public static String update(String tableName, List<String> columnNames, String condition) {
        String header = "UPDATE";
        return updateOr(header, tableName, columnNames, condition);
    }

    /**
     * @param database
     * @param tableName
     * @param columnNames
     * @param values
     * @param condition
     * @param onConflict
     * @return
     */
    public static MStatement updateStatement(SQLiteDatabase database, String tableName, List<String> columnNames, List<String> values, String condition, String onConflict) {
        String update = null;
        
        // As with inserts, an empty onConflict gives a plain UPDATE.
        if(TextUtils.isEmpty(onConflict)){
            update = update(tableName, columnNames, condition);
        }else{
            update = updateOnConflict(onConflict, tableName, columnNames, condition);
        }

        // Values bind only the SET placeholders, so the condition must carry no ? of its own and
        // values must match columnNames in count and order.
        MStatement statement = MStatement.compileStatement(database, update, values);
        statement.setType(MStatement.TYPE_UPDATE);

        return statement;
    }

    /**
     * @param database
     * @param tableName
     * @param columnName
     * @param value
     * @param condition
     * @return
     */
    public static MStatement updateStatement(SQLiteDatabase database, String tableName, String columnName, String value, String condition) {
        // The WHERE clause is always written here, so callers must pass a non-empty condition; the
        // single value binds to placeholder 1.
        String update = "UPDATE " + tableName + " SET " + columnName + "=? WHERE " + condition;

        MStatement statement = MStatement.compileStatement(database, update);
        statement.setType(MStatement.TYPE_UPDATE);
        statement.bindString(1, value);

        return statement;
    }

    /**
     * @param tableName
     * @param columns
     * @param condition
     * @return
     */
    public static String query(String tableName, Set<String> columns, String condition) {
        // A null or empty column set gives SELECT *. Otherwise columns appear in the set's
        // iteration order, and the last comma is removed, e.g. [a,b] gives SELECT a,b FROM t.
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");

        if (columns == null || columns.size() == 0) {
            sb.append("*");
        }else {

            Iterator<String> it = columns.iterator();
            while (it.hasNext()) {
                String column = it.next();

                sb.append(column).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
        }

        sb.append(" FROM " + tableName);

        if (!TextUtils.isEmpty(condition)) {
            sb.append(" WHERE " + condition);
        }

        return sb.toString();
    }
}
