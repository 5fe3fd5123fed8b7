/*
 * Applies database changes described in downloaded JSON to one SQLite file. parseJson and
 * parseMultipleJson open the database, start a single transaction and stream each top-level
 * object, collecting errCode and errMsg and passing the result array to parseResult. parseResult
 * reads each operation object. It sends insert and replace_insert rows to parseInsert, and runs
 * delete and update through parseDelete and parseUpdate once the whole object has been read. SQL
 * text comes from MSqlBuilder and runs through MStatement. An error key or a thrown exception
 * leaves the transaction unmarked, so every write made in it is rolled back.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.L;
import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.plugin.downloader.MSqlBuilder.UpdateSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各种数据下载文件的业务逻辑
 */
public class CommonDataDownloadLogic {
	
	/**
	 * Keys and operation names that parseResult compares case-sensitively; errCode and errMsg, by
	 * contrast, are matched ignoring case.
	 */
	private static final String KEY_OPERATION = "operation";
	private static final String KEY_TABLE = "table";
	private static final String KEY_CONFLICT = "onconflict";
	private static final String KEY_CONDITION = "condition";
	private static final String KEY_ROWS = "rows";
	private static final String KEY_SETS = "set";
	private static final String KEY_RESULT = "result";
	private static final String OP_UPDATE = "update";
	private static final String OP_DELETE = "delete";
	private static final String OP_INSERT = "insert";
	private static final String OP_REPLACE = "replace_insert";
	
	
	/**
	 * Swallows any failure from DBOpenHelper and returns null, which callers read as "nothing to
	 * apply" and answer with a null rule.
	 */
	private static SQLiteDatabase getDatabase(String dbPath) {
		SQLiteDatabase database = null;
		
		try {
			database = DBOpenHelper.getInstance().open(dbPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return database;
	}
	
	/**
	 * A close failure is printed and dropped, so it cannot replace an MResponseException or other
	 * exception already leaving the caller's finally block.
	 */
	private static void close(String dbPath) {
		try {
			DBOpenHelper.getInstance().close(dbPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析 下载的 json文件中的sql语句，并写入数据库
	 * @param dbPath 要更新的数据库
	 * @param jsonReader 要解析的json
	 * @throws MResponseException  json中含有errCode或errMsg时抛出
	 */
	public static CommonDataRule parseJson(String dbPath, JSONReader jsonReader) throws MResponseException {
		// Built before reading so that errCode and errMsg can both be filled in, whichever order
		// they appear in.
		MResponseException exception = new MResponseException();
		CommonDataRule rule = null;
		SQLiteDatabase database = getDatabase(dbPath);
		
		// When the database cannot be opened, the reader is left unread and no transaction is
		// started.
		if (database == null) {
			return rule;
		}
		
		// 开始事务，确保数据的完整性
		database.beginTransactionNonExclusive();
		
		try {

			boolean result = true;
			jsonReader.startObject();
			while (jsonReader.hasNext()) {
				String key = jsonReader.readString();
				
				// An error key does not stop the loop: the rest of the object is still read and
				// any result array in it is applied, but the later throw rolls those writes back.
				if ("errCode".equalsIgnoreCase(key)) {
					result = false;
					String errcode = jsonReader.readString();
					exception.setErrCode(errcode);
					continue;
				}
				
				if ("errMsg".equalsIgnoreCase(key)) {
					result = false;
					String errMsg = jsonReader.readString();
					exception.setErrMsg(errMsg);
					continue;
				}
				
				if (KEY_RESULT.equals(key)) {
					rule = parseResult(jsonReader,database);
				}
				
			}
			jsonReader.endObject();
			
			// Throwing here skips setTransactionSuccessful, so endTransaction in the finally block
			// rolls back everything parseResult wrote.
			if (!result) {
				throw exception;
			}
			// 事务置成功，提交
			database.setTransactionSuccessful();
		} finally {
			//finally释放资源
			database.endTransaction();
			// Runs only after endTransaction, so the connection is released after the commit or
			// rollback has finished.
			close(dbPath);
		}
		
		return rule;
	}
	
	/**
	 * 有可能数据量大，单个json文件过大，所以如果将解析后的json文件链表以及数据库路径传递过来，一次性解析
	 * 如果出现异常，整个解析过程回滚
	 * @param dbPath
	 * @param readerList 已经解析好的json文件列表
	 * @return
	 * @throws MResponseException 
	 */
	public static CommonDataRule parseMultipleJson(String dbPath, List<JSONReader> readerList) throws MResponseException {
		// One exception object is shared by all readers, but the method throws at the first reader
		// that carries an error key.
		MResponseException exception = new MResponseException();
		CommonDataRule rule = null;
		SQLiteDatabase database = getDatabase(dbPath);
		
		if (database == null) {
			return rule;
		}
		
		// 开始事务，确保数据的完整性
		database.beginTransactionNonExclusive();
		
		try {
			// All readers run inside one transaction. If reader 3 holds an error key or its
			// parsing throws, the writes from readers 1 and 2 are rolled back too.
			for (int i=0; i<readerList.size(); i++) {
				JSONReader jsonReader = readerList.get(i);
				
				boolean result = true;
				jsonReader.startObject();
				while (jsonReader.hasNext()) {
					String key = jsonReader.readString();
					
					if ("errCode".equalsIgnoreCase(key)) {
						result = false;
						String errcode = jsonReader.readString();
						exception.setErrCode(errcode);
						continue;
					}
					
					if ("errMsg".equalsIgnoreCase(key)) {
						result = false;
						String errMsg = jsonReader.readString();
						exception.setErrMsg(errMsg);
						continue;
					}
					
					if (KEY_RESULT.equals(key)) {
						// Each result overwrites rule, so the returned rule is the one from the
						// last reader that had a result key.
						rule = parseResult(jsonReader,database);
					}
				}
				jsonReader.endObject();
				
				if (!result) {
					throw exception;
				}
			}
			
			//事务提交
			database.setTransactionSuccessful();
		} finally {
			//资源释放
			database.endTransaction();
			close(dbPath);
		}
		
		return rule;
	}
	
	
	/**
	 * 解析result节点  （result键已读取）
	 * @param jsonReader 下载的json文件
	 * @param database 数据库操作对象
	 * @return
	 */
	private static CommonDataRule parseResult(JSONReader jsonReader,SQLiteDatabase database) {
		CommonDataRule rule = new CommonDataRule();
		// Start time for the debug log; the elapsed time is logged after endArray.
		long time=System.currentTimeMillis();
		L.d("parseResult", time + "ms");
		jsonReader.startArray();
		while (jsonReader.hasNext()) {// 数组内部是每条顺序
			
			// 把一条顺序放到map里面(operation,table,rows)
			// 遍历数组的时候，是一个一个解析对象
			Map<String, Object> datas = new HashMap<String, Object>();
			
			jsonReader.startObject();
			while (jsonReader.hasNext()) {
				String key = jsonReader.readString();// operation,table,rows
				
				// Rows are dispatched on the operation, table and onconflict already stored in
				// datas, so those keys must come before rows in the object; otherwise operation is
				// null and the rows are skipped.
				if (KEY_ROWS.equals(key)) {// 要解析的是rows
					String operation = (String) datas.get(KEY_OPERATION);
					if (OP_INSERT.equals(operation)) {
						//获取更新语句
						String conflict = (String) datas.get(KEY_CONFLICT);
						parseInsert(jsonReader, (String) datas.get(KEY_TABLE), database, rule, conflict);
					}else if (OP_REPLACE.equals(operation)) {
						parseInsert(jsonReader, (String) datas.get(KEY_TABLE), database, true, rule);
					} else {
						// Consumes and discards the rows value of any other operation, such as
						// update or delete, so the reader stays positioned at the next key.
						jsonReader.readObject();// 跳过不插入的rows
					}
					
					continue;
				}
				
				// The set object is parsed into an UpdateSet and kept under "set" for parseUpdate.
				if (KEY_SETS.equals(key)) {
					UpdateSet sets = parseSets(jsonReader);
					datas.put(key, sets);
					
					continue;
				}
				
				// Every other key, such as operation, table, condition or onconflict, is read as a
				// string value.
				String value = jsonReader.readString();// operation,table
				datas.put(key, value);
			}
			jsonReader.endObject();
			
			{// 要么是端点数据，要么是非端点数据
				
				// Delete and update run only after the whole object is read, so condition and set
				// may appear in any order. For example,
				// {"operation":"delete","table":"t","condition":"id=1"} runs DELETE FROM t WHERE
				// id=1.
				String operation = (String) datas.get(KEY_OPERATION);
				
				if (OP_DELETE.equals(operation)) {
					
					MStatement statement = parseDelete(database, datas);
					if (statement != null) {
						statement.executeUpdateDelete();
					}
					
				}else if (OP_UPDATE.equals(operation)) {
					
					MStatement statement = parseUpdate(database, datas);
					if (statement != null) {
						statement.executeUpdateDelete();
					}
					
				}
				
			}
		}
		jsonReader.endArray();
		long end=System.currentTimeMillis();
		L.d("parseResult", (end-time) + "ms");
		return rule;
	}
	
	/**
	 * 解析端点，并且返回UpdateSet
	 * @param jsonReader
	 * @return
	 */
	public static UpdateSet parseSets(JSONReader jsonReader) {
		// Reads column/value pairs in document order. For example, {"name":"a","age":"3"} gives
		// columnNames [name, age] and values [a, 3], so placeholder order and bind order match.
		UpdateSet sets = new UpdateSet();
		jsonReader.startObject();
		
		while (jsonReader.hasNext()) {
			String setColumn = jsonReader.readString();
			String setValue = jsonReader.readString();
			
			sets.addSet(setColumn, setValue);
		}
		
		jsonReader.endObject();
		
		return sets;
	}

	/**
	 * 解析并返回更新语句的statement
	 * @param database 数据库操作对象
	 * @param datas table condition onconflict set 作为map的参数
	 * @return
	 */
	private static MStatement parseUpdate(SQLiteDatabase database,
			Map<String, Object> datas) {
		// An empty map yields null, which parseResult skips. For example, table t, set {"a":"1"},
		// condition id=2 and onconflict IGNORE give UPDATE OR IGNORE t SET a=? WHERE id=2, with
		// "1" bound.
		MStatement statement = null;
		
		if (datas != null && !datas.isEmpty()) {
			
			String tableName = (String) datas.get(KEY_TABLE);
			String condition = (String) datas.get(KEY_CONDITION);
			String conflict = (String) datas.get(KEY_CONFLICT);
			
			UpdateSet sets = (UpdateSet) datas.get(KEY_SETS);
			
			statement = MSqlBuilder.updateStatement(database, tableName, sets.columnNames, sets.values, condition, conflict);
			
		}
		
		return statement;
	}

	/**
	 * 删除statement
	 * @param database
	 * @param datas
	 * @return
	 */
	private static MStatement parseDelete(SQLiteDatabase database,
			Map<String, Object> datas) {
		MStatement statement = null;
		
		// A missing or empty condition produces DELETE FROM table with no WHERE clause, which
		// removes every row of the table.
		String tableName = (String) datas.get(KEY_TABLE);
		String condition = (String) datas.get(KEY_CONDITION);
		
		String delete = MSqlBuilder.delete(tableName, condition);
		
		if (!TextUtils.isEmpty(delete)) {
			statement = MStatement.compileStatement(database, delete);
			statement.setType(MStatement.TYPE_UPDATE);
		}
		
		return statement;
	}

	/**
	 * Plain insert with no conflict clause.
	 */
	private static void parseInsert(JSONReader jsonReader, String tableName,
			SQLiteDatabase database, CommonDataRule rule) {
		parseInsert(jsonReader, tableName, database, false, rule);
	}
	
	/**
	 * Insert carrying the onconflict value from the operation object.
	 */
	private static void parseInsert(JSONReader jsonReader, String tableName,
			SQLiteDatabase database, CommonDataRule rule,String conflict) {
		parseInsert(jsonReader, tableName, database, false, rule,conflict);
	}
	
	/**
	 * Compiles and runs one statement per row object. For example, rows [{"a":"1","b":"x"}] for
	 * table t with conflict IGNORE run INSERT OR IGNORE INTO t (a,b) VALUES (?,?) with "1" and "x"
	 * bound.
	 */
	private static void parseInsert(JSONReader jsonReader, String tableName,SQLiteDatabase database,boolean replace, CommonDataRule rule,String conflict) {
		jsonReader.startArray();
		
		while (jsonReader.hasNext()) {
			jsonReader.startObject();
			
			List<String> names = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			
			while (jsonReader.hasNext()) {
				String columnName = jsonReader.readString();
				String columnValue = jsonReader.readString();
				
				names.add(columnName);
				values.add(columnValue);
			}
			
			jsonReader.endObject();
			
			// The replace path uses REPLACE INTO and does not pass the conflict value on.
			if(!replace){
				MStatement statement = MSqlBuilder.insertStatement(database, tableName, names, values,conflict);
				statement.executeInsert();
			}else{
				MStatement statement = MSqlBuilder.replaceStatement(database, tableName, names, values);
				statement.execute();
			}
			
			
		}
		
		jsonReader.endArray();
	}

	/**
	 * Replace-or-insert without a conflict clause.
	 */
	private static void parseInsert(JSONReader jsonReader, String tableName,SQLiteDatabase database,boolean replace, CommonDataRule rule) {
		parseInsert(jsonReader, tableName, database, replace, rule,null);
	}
	
	
	
}
