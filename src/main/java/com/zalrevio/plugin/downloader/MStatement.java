/*
 * Wraps a compiled Android SQLiteStatement together with an integer type tag. Instances are made
 * only by compileStatement, which can also bind arguments, and the execute methods pass straight
 * through to the wrapped statement. Binding always stores text: null, empty or the literal "null"
 * becomes an empty string.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.List;

/**
 * sql语句的类
 */
public class MStatement {

	/**
	 * Tags set by MSqlBuilder to show which execute call fits. The execute methods here do not
	 * check them.
	 */
	public final static int TYPE_INSERT = 18;
	public final static int TYPE_UPDATE = 19;
	public final static int TYPE_GENERAL = 20;

	private SQLiteStatement mStatement = null;
	/**
	 * Defaults to TYPE_UPDATE until a constructor or setType changes it.
	 */
	private int mType = TYPE_UPDATE;

	private MStatement(SQLiteStatement statement, int type) {
		mStatement = statement;
		mType = type;
	}

	private MStatement(SQLiteStatement statement) {
		this(statement, MStatement.TYPE_UPDATE);
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public SQLiteStatement getSqlStatement() {
		return mStatement;
	}

	public static MStatement compileStatement(SQLiteDatabase db, String sql) {
		SQLiteStatement statement = db.compileStatement(sql);
		return new MStatement(statement);
	}

	public static MStatement compileStatement(SQLiteDatabase db, String sql, String[] bindArgs) {
		MStatement statement = compileStatement(db, sql);
		statement.bindAllArgsAsStrings(bindArgs);

		return statement;
	}

	public static MStatement compileStatement(SQLiteDatabase db, String sql, List<String> bindArgs) {
		MStatement statement = compileStatement(db, sql);
		// The list is copied into an array of its own size, so bind positions follow list order
		// starting at 1.
		String[] bindArgsArr = new String[bindArgs.size()];
		statement.bindAllArgsAsStrings(bindArgs.toArray(bindArgsArr));
		return statement;
	}

	public void bindAllArgsAsStrings(String[] bindArgs) {
		if (bindArgs != null) {
			// Walks from the last argument to the first. Array slot i-1 binds to SQLite's 1-based
			// index i, so ["x","y"] binds y to 2 and then x to 1.
			for (int i = bindArgs.length; i != 0; i--) {
				String arg = bindArgs[i - 1];
				// A null, empty or "null" argument is bound as an empty string, so these paths
				// never bind SQL NULL.
				if (TextUtils.isEmpty(arg) || "null".equals(arg)) {
					arg = "";
				}

				mStatement.bindString(i, arg);
			}
		}
	}

	public void bindString(int index, String value) {
		// Applies the same null, empty and "null" rule as bindAllArgsAsStrings.
		if (TextUtils.isEmpty(value) || "null".equals(value)) {
			value = "";
		}

		mStatement.bindString(index, value);
	}

	public int executeUpdateDelete() {
		return mStatement.executeUpdateDelete();
	}

	public long executeInsert() {
		return mStatement.executeInsert();

	}

	public void execute() {
		mStatement.execute();
	}

	@Override
	public String toString() {
		return "MStatement [mStatement=" + mStatement + "]";
	}
}
