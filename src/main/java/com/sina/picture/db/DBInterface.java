/*
 * Lazily created, process-wide singleton wrapping one DB instance. It maps User objects to the
 * user table, plain strings to the topic table, and can empty the upload-info and topic tables.
 * The Context from the first getInstance call is kept for the singleton's lifetime, and later
 * contexts are ignored. If opening the database throws, mDb stays null.
 */
package com.sina.picture.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sina.picture.domain.User;

import java.util.ArrayList;
import java.util.List;

public class DBInterface {
	private static DBInterface dbInterface;

	private Context mContext;

	private DB mDb; // 获得数据库实例

	/**
	 * Only the first call builds the instance and opens the database; later calls return that same
	 * object.
	 */
	public static DBInterface getInstance(Context context) {
		if (dbInterface == null)
			dbInterface = new DBInterface(context);
		return dbInterface;
	}

	private DBInterface(Context context) {
		this.mContext = context;
		openDatabase();
	}

	private void openDatabase() {
		try {
			// On failure the exception is printed and mDb is left null.
			mDb = new DB(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭数据库
	 */
	public void closeDatabase() {
		// Closes the wrapped DB, but the singleton keeps it, so getInstance goes on returning this
		// object holding the closed database.
		if (mDb != null) {
			mDb.close();
		}
	}
	
	/**
	 * 添加用户
	 */
	public long addUser(User user) {
		ContentValues cv = new ContentValues();
		// The uid column stores User.getId().
		cv.put(DB.FIELD_UID, user.getId());
		cv.put(DB.FIELD_USERNAME, user.getUserName());
		cv.put(DB.FIELD_PASSWORD, user.getPassword());
		long row = mDb.insert(DB.TAB_USER, cv);
		return row;
	}
	
	/**
	 * 更新用户
	 */
	public long updateUser(User user) {
		ContentValues cv = new ContentValues();
		cv.put(DB.FIELD_UID, user.getId());
		cv.put(DB.FIELD_USERNAME, user.getUserName());
		cv.put(DB.FIELD_PASSWORD, user.getPassword());
		// Rows are matched by user name, so every row with that name gets the new uid and
		// password. Returns the changed-row count.
		long row = mDb.update(DB.TAB_USER, cv, DB.FIELD_USERNAME + "=?",
				new String[]{user.getUserName()});
		return row;
	}
	
	/**
	 * 判断用户是否存在
	 * @param uid
	 */
	public boolean userIsExist(String uid){
		Cursor c = mDb.query(DB.TAB_USER, new String[] { DB.FIELD_UID,
				DB.FIELD_USERNAME,DB.FIELD_PASSWORD }, DB.FIELD_UID + "=?",
						new String[] {uid});
		// True if at least one row has this uid.
		boolean exist = c.moveToNext();
		c.close();
		return exist;
	}
	
	/**
	 * 判断用户是否存在
	 * @param userName
	 * @param pwd
	 */
	public boolean userIsExist(String userName,String pwd){
		// Both name and password must match in the same row.
		Cursor c = mDb.query(DB.TAB_USER, new String[] { DB.FIELD_USERNAME,DB.FIELD_PASSWORD }, DB.FIELD_USERNAME + "=? and " +DB.FIELD_PASSWORD+"=?",
						new String[] {userName,pwd});
		boolean exist = c.moveToNext();
		c.close();
		return exist;
	}

	public User getUser(String uid) {
		User result = null;
		Cursor c = mDb.query(DB.TAB_USER, new String[] { DB.FIELD_UID,
				DB.FIELD_USERNAME,DB.FIELD_PASSWORD }, DB.FIELD_UID + "=?",
						new String[] {uid});
		// Column indexes are looked up once, before the rows are read.
		int idIndex = c.getColumnIndex(DB.FIELD_UID);
		int usenameIndex = c.getColumnIndex(DB.FIELD_USERNAME);
		int passwordIndex = c.getColumnIndex(DB.FIELD_PASSWORD);
		// Only the first matching row is used; with no match the result is null.
		if(c.moveToNext()){
			String id = c.getString(idIndex);
			String username = c.getString(usenameIndex);
			String password = c.getString(passwordIndex);
			User user = new User(id, username, password);
			result = user;
		}
		c.close();
		return result;
	}
	
	/**
	 * 获得用户列表
	 */
	public List<User> getUserList(){
		Cursor c = mDb.query(DB.TAB_USER, new String[]{DB.FIELD_UID,DB.FIELD_USERNAME,DB.FIELD_PASSWORD}, null, null);
		int idIndex = c.getColumnIndex(DB.FIELD_UID);
		int usenameIndex = c.getColumnIndex(DB.FIELD_USERNAME);
		int passwordIndex = c.getColumnIndex(DB.FIELD_PASSWORD);
		List<User> list = new ArrayList<User>();
		// Rows arrive in _id order, since DB.query sorts that way.
		while(c.moveToNext()){
			String id = c.getString(idIndex);
			String username = c.getString(usenameIndex);
			String password = c.getString(passwordIndex);
			User user = new User(id, username, password);
			list.add(user);
		}
		c.close();
		return list;
	}
	
	
	public void deleteUser(String uid){
		// Deletes by uid through DB's column=? overload.
		mDb.delete(DB.TAB_USER, DB.FIELD_UID, uid);
	}
	
	public void deleteUser(User user){
		// Matches on name and password together, not on uid.
		mDb.delete(DB.TAB_USER, DB.FIELD_USERNAME + "=? and " + DB.FIELD_PASSWORD + "=?", new String[]{user.getUserName(),user.getPassword()});
	}
	
	
	/**
	 * 添加自定义话题到数据库
	 * @param topic
	 */
	public long addTopic(String topic) {
		ContentValues cv = new ContentValues();
		cv.put(DB.FIELD_TOPIC, topic);
		// Topics are not checked for duplicates; adding the same text twice makes two rows.
		long row = mDb.insert(DB.TAB_TOPIC, cv);
		return row;
	}
	
	/**
	 * 获得自定义话题列表
	 */
	public List<String> getTopicList(){
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		// Any exception, including a null cursor from DB.query, is printed and the list read so
		// far is returned; the finally block closes the cursor whenever one was obtained.
		try {
			c = mDb.query(DB.TAB_TOPIC, new String[]{DB.FIELD_TOPIC}, null,
					null);
			int idTopic = c.getColumnIndex(DB.FIELD_TOPIC);
			while(c.moveToNext()){
				String topic = c.getString(idTopic);
				list.add(topic);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
	
	
	/**
	 * 删除上传信息
	 */
	public void deleteUploadInfo(){
		// Empties the whole upload-info table.
		mDb.deleteAll(DB.TAB_UPLOADINFO);
	}
	
	public void deleteTopic(){
		mDb.deleteAll(DB.TAB_TOPIC);
	}
	
}
