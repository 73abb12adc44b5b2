/*
 * Owns a single SQLite file, opened for writing in the constructor through the nested
 * SQLiteOpenHelper. It offers thin query, insert, update and delete helpers that take a table name
 * and the column constants declared here. On first open, the helper creates five tables, each with
 * an integer _id primary key; a version change runs the same creation code again. Each table is
 * created in its own try block, so one failed statement does not stop the others. close() shuts
 * the connection, and this instance cannot be reopened afterwards.
 */
package com.sina.picture.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 */

public class DB {
	
	private static final String DATABASE_NAME = "sina_auto.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which reruns onCreate.
	 */
	private static final int DATABASE_VERSION = 2;
	
	//表
	public static final String TAB_USER = "user";
	public static final String TAB_UPLOADINFO = "uploadinfo";
	public static final String TAB_CARBRAND = "carbrand";
	public static final String TAB_CARCHILDBRAND = "childcarbrand";
	public static final String TAB_TOPIC = "my_topic";
	
	//字段
	public static final String FIELD_ID = "id";
	public static final String FIELD_UID = "uid";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_PASSWORD = "password";
	public static final String FIELD_BRAND = "brand";
	public static final String FIELD_CHILD_BRAND = "child_brand";
	public static final String FIELD_DESC = "desc";
	public static final String FIELD_WEIBO = "weibo";
	public static final String FIELD_LATTER = "latter";
	public static final String FIELD_PATH = "upload_path";
	public static final String FIELD_DATE = "upload_date";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_IMG = "img";
	public static final String FIELD_BRANDID = "brandid";
	public static final String FIELD_TOPIC = "topic";
	
	/** 记录数据库是否被创建 */
	public static boolean mCreateDb = false;
	
	private Context mContext;
	private DatabaseHelper mOpenHelper;
	/** 数据库实例 */
	private SQLiteDatabase mDb;

	public DB(Context context) {
		this.mContext = context;
		// A new instance never has a helper yet, so this branch always creates one.
		if (mOpenHelper == null) {
			mOpenHelper = new DatabaseHelper(mContext);
		}

		// The first open, or an open after a version change, runs onCreate or onUpgrade here; any
		// exception from it reaches the caller of the constructor.
		mDb = mOpenHelper.getWritableDatabase();
	}

	/**
	 * 表名和字段都不为空时才执行查询
	 * 
	 * @param tabName
	 *            : 要查询的数据表名称
	 */
	public Cursor query(String tabName, String[] fields, String selection,
			String[] selectionArgs) {
		// Returns null when tabName or fields is empty, or when the query throws. A null tabName
		// or fields throws NullPointerException. Rows come sorted by _id ascending.
		Cursor cursor = null;

		if (tabName.length() != 0) {
			if (fields.length != 0) {
				try {
					cursor = mDb.query(tabName, fields, selection,
							selectionArgs, null, null, "_id asc", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return cursor;
	}

	public long insert(String tabName, ContentValues values) {
		long rowId = -1;
		if (tabName.length() > 0) {
			// Returns the new row id, or -1 when the name is empty or SQLiteDatabase.insert
			// reports failure.
			rowId = mDb.insert(tabName, "", values);
		}
		return rowId;
	}
	
	public long update(String tabName, ContentValues values,String where,String[] whereArgs){
		// Holds the number of rows changed, widened to long; -1 means the table name was empty.
		int rowCount = -1;
		if(tabName.length() > 0){
			rowCount = mDb.update(tabName, values, where, whereArgs);
		}
		return rowCount;
	}
	
	/**
	 * Same as the two-argument insert, except the caller supplies the nullColumnHack.
	 */
	public long insert(String tabName, ContentValues values, String nullColumnHack) {
		long rowId = -1;
		if (tabName.length() > 0) {
			rowId = mDb.insert(tabName, nullColumnHack, values);
		}
		return rowId;
	}
	
	/**
	 * 删除所有数据
	 * @param tabName
	 */
	public void deleteAll(String tabName){
		try {
			// A null where clause deletes every row; errors are only printed.
			mDb.delete(tabName, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void delete(String tabName,String column,String val){
		try {
			// The column name is written into the SQL text, while val is bound as the single
			// argument.
			mDb.delete(tabName,column + "=?" , new String[]{val});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void delete(String tabName,String where,String[] whereArgs){
		try {
			mDb.delete(tabName,where , whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
			// The helper is dropped and mDb keeps pointing at the closed connection; reopening
			// takes a new DB instance.
			try {
				if (mDb.isOpen()) {
					mDb.close();
				}
				mOpenHelper = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// No CursorFactory is given, so queries return the default cursor type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Any exception raised while building the tables is printed. mCreateDb is set after
			// all five creation attempts, even if some statements failed inside createTable.
			try {
				StringBuilder sb = new StringBuilder("CREATE TABLE " + TAB_USER +"(");
				sb.append("_id  INTEGER PRIMARY KEY,");
				sb.append(FIELD_UID + " TEXT,");
				sb.append(FIELD_USERNAME + " TEXT,");
				sb.append(FIELD_PASSWORD + " TEXT)");
				createTable(db, sb.toString());
				
				sb = new StringBuilder("CREATE TABLE " + TAB_UPLOADINFO +"(");
				sb.append("_id INTEGER PRIMARY KEY,");
				sb.append(FIELD_LATTER + " TEXT,");
				sb.append(FIELD_BRAND + " TEXT,");
				sb.append(FIELD_CHILD_BRAND + " TEXT,");
				sb.append(FIELD_DESC + " TEXT,");
				sb.append(FIELD_WEIBO + " BOOL,");
				sb.append(FIELD_PATH + " TEXT,");
				sb.append(FIELD_DATE + " TEXT)");
				createTable(db, sb.toString());
				
				sb = new StringBuilder("CREATE TABLE " + TAB_CARBRAND +"(");
				sb.append("_id INTEGER PRIMARY KEY,");
				sb.append(FIELD_NAME + " TEXT,");
				sb.append(FIELD_IMG + " TEXT,");
				sb.append(FIELD_LATTER + " TEXT)");
				createTable(db, sb.toString());
				
				sb = new StringBuilder("CREATE TABLE " + TAB_CARCHILDBRAND +"(");
				sb.append("_id INTEGER PRIMARY KEY,");
				sb.append(FIELD_NAME + " TEXT,");
				sb.append(FIELD_IMG + " TEXT,");
				sb.append(FIELD_ID + " TEXT,");
				sb.append(FIELD_BRANDID + " TEXT)");
				createTable(db, sb.toString());
				
				sb = new StringBuilder("CREATE TABLE " + TAB_TOPIC +"(");
				sb.append("_id INTEGER PRIMARY KEY,");
				sb.append(FIELD_TOPIC + " TEXT)");
				createTable(db, sb.toString());
				
				mCreateDb = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No table is dropped or altered, so a column added to an existing table's definition
			// here does not reach databases that already have that table.
			onCreate(db);
		}

		/**
		 * On an upgrade the tables of the older version exist already: each keeps its rows, and
		 * the tables after it are still created.
		 */
		private static void createTable(SQLiteDatabase db, String sql) {
			try {
				db.execSQL(sql);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
}
