/*
 * Static helpers over three SQLite tables reached through the DataBase helper. Each call opens a
 * writable database, runs one lookup and possibly one write, and closes the cursor and database in
 * finally, so no connection outlives a call. "msg" holds one Gson JSON blob per user_code_uid key.
 * "new_msg" holds one conversation summary row per target and user, with online and offline
 * counters. "im_msg" holds single messages keyed by creationtime. Methods that read
 * Global.userInfo need a logged-in user, and they scope their rows to that user's code.
 */
package com.fn;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import constant.Global;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RW {
	/**
	 * Upserts the JSON form of msg: a select decides between insert and update, so one key keeps
	 * one row. A null msg does nothing, and only SQLException is caught.
	 */
	public static <T> void writeCurrencyBean(Context context, T msg,
			String user_code_uid) {
		if (msg != null) {
			Cursor c = null;
			SQLiteDatabase db = null;
			try {
				String msg_json = new Gson().toJson(msg);
				DataBase dbHelper = new DataBase(context);
				db = dbHelper.getWritableDatabase();
				c = db.rawQuery("select * from msg where user_code_uid=?",
						new String[] { user_code_uid });
				if (c.getCount() == 0) {
					// 没有纪录 新插入一条纪录
					db.execSQL(
							"insert into msg(user_code_uid,msg_json)values(?,?)",
							new String[] { user_code_uid, msg_json });
				} else {
					// 有纪录 更新
					db.execSQL(
							"update msg set msg_json=? where user_code_uid=?",
							new String[] { msg_json, user_code_uid });
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Returns the first row's JSON deserialized with the given Type, so generic types can be
	 * rebuilt. The result is null when the key has no row or when any exception occurs.
	 */
	public static <T> T readCurrencyBean(Context context,
			String user_code_uid, Type type) {
		Cursor c = null;
		T t = null;
		SQLiteDatabase db = null;
		try {
			DataBase dbHelper = new DataBase(context);
			db = dbHelper.getWritableDatabase();
			// 查询指定键的记录
			c = db.rawQuery("select * from msg where user_code_uid=?",
					new String[] { user_code_uid });
			if (c.getCount() != 0) {
				c.moveToNext();
				String json = c.getString(c.getColumnIndex("msg_json"));
				t = new Gson().fromJson(json, type);
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return t;
	}

	/**
	 * Lists the current user's conversation summaries with the newest creationtime first,
	 * comparing creationtime as stored. It returns null, not an empty list, when there are no rows
	 * or on any exception.
	 */
	@SuppressWarnings("unchecked")
	public static List<LinkedTreeMap<String, Object>> getNewMsgList(
			Context context) {
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			DataBase dbHelper = new DataBase(context);
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery(
					"select * from new_msg where ownerid=? order by creationtime desc",
					new String[] { Global.userInfo.getUsercode() });
			if (c.getCount() != 0) {
				List<LinkedTreeMap<String, Object>> list = new ArrayList<>();
				while (c.moveToNext()) {
					LinkedTreeMap<String, Object> item = new LinkedTreeMap<String, Object>();
					for (int i = 0; i < c.getColumnCount(); i++) {
						switch (c.getColumnName(i)) {
						case "targetid":
							item.put("targetid", c.getString(i));
							break;
						case "status":
							// Numbers are stored as Double, the type addNewMsg casts them to, so
							// maps built here and maps parsed by Gson can be passed back to it the
							// same way.
							item.put("status", c.getDouble(i));
							break;
						case "online_count":
							item.put("online_count", c.getDouble(i));
							break;
						case "offline_count":
							item.put("offline_count", c.getDouble(i));
							break;
						case "creationtime":
							item.put("creationtime", c.getString(i));
							break;
						case "msg":
							item.put("msg", c.getString(i));
							break;
						case "ownerid":
							item.put("ownerid", c.getString(i));
							break;
						}
					}
					list.add(item);
				}
				return list;
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	/**
	 * Upserts a conversation summary. Only SQLException is caught, so a missing count key or a
	 * non-Double count throws out of this method on the cast.
	 */
	public static void addNewMsg(Context context,
			LinkedTreeMap<String, Object> msg) {
		if (msg != null) {
			Cursor c = null;
			SQLiteDatabase db = null;
			try {
				double online_count = 0;
				double offline_count = 0;
				DataBase dbHelper = new DataBase(context);
				db = dbHelper.getWritableDatabase();
				// Rows are keyed by targetid + "_" + user code, so one target gets a separate row
				// per user; target "42" for user "u1" gives "42_u1".
				c = db.rawQuery("select * from new_msg where targetid=?",
						new String[] { msg.get("targetid") + "_"
								+ Global.userInfo.getUsercode() });
				if (c.getCount() == 0) {
					// For a new row, a count of -1 stores 0 and any other value is stored as
					// given.
					if ((double) msg.get("online_count") != -1) {
						online_count += ((double) msg.get("online_count"));
					}
					if ((double) msg.get("offline_count") != -1) {
						offline_count = ((double) msg.get("offline_count"));
					}
					db.execSQL(
							"insert into new_msg(targetid,status,online_count,offline_count,creationtime,msg,ownerid)values(?,?,?,?,?,?,?)",
							new Object[] { msg.get("targetid") + "_"
									+ Global.userInfo.getUsercode(),
									msg.get("status"), online_count,
									offline_count,
									msg.get("creationtime"), msg.get("msg"),
									Global.userInfo.getUsercode() });
				} else {
					c.moveToNext();
					double lastonline_count = c.getDouble(c
							.getColumnIndex("online_count"));
					double lastoffline_count = c.getDouble(c
							.getColumnIndex("offline_count"));
					// On an existing row the online count accumulates and -1 resets it: stored 3
					// plus incoming 2 gives 5, while incoming -1 gives 0.
					if ((double) msg.get("online_count") != -1) {
						online_count = (lastonline_count + ((double) msg
								.get("online_count")));
					} else {
						online_count = 0;
					}
					// The offline count is replaced rather than added, and -1 keeps the stored
					// value: stored 4 with incoming -1 stays 4, while incoming 7 gives 7.
					if ((double) msg.get("offline_count") != -1) {
						offline_count = ((double) msg.get("offline_count"));
					} else {
						offline_count = lastoffline_count;
					}
					db.execSQL(
							"update new_msg set status=?,online_count=?,offline_count=?,creationtime=?,msg=?,ownerid=? where targetid=?",
							new Object[] { msg.get("status"), online_count,
									offline_count,
									msg.get("creationtime"), msg.get("msg"),
									Global.userInfo.getUsercode(),
									msg.get("targetid") + "_"
											+ Global.userInfo.getUsercode() });

				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Matches the stored column exactly, so removing a row written by addNewMsg needs the
	 * composite "target_user" key. Errors are swallowed.
	 */
	public static void deleteNewMsg(Context context, String targetid) {
		SQLiteDatabase db = null;
		try {
			DataBase dbHelper = new DataBase(context);
			db = dbHelper.getWritableDatabase();
			db.execSQL("delete from new_msg where targetid=?",
					new String[] { targetid });
		} catch (Exception e) {

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Re-keys a message from one creationtime to another across all owners. A non-empty flag is
	 * overwritten with the new key as well. It returns false when no row matches or a SQLException
	 * occurs, and true otherwise.
	 */
	public static boolean ChangeImMsgPrimaryKey(Context context,
			String primaryKey, String newPrimaryKey) {
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			DataBase dbHelper = new DataBase(context);
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery("select * from im_msg where creationtime=?",
					new String[] { primaryKey });
			if (c.getCount() != 0) {
				c.moveToNext();
				String flag = c.getString(c.getColumnIndex("flag"));
				if (TextUtils.isEmpty(flag)) {
					db.execSQL("update im_msg set creationtime=? where creationtime=?",
							new Object[] { newPrimaryKey, primaryKey });
				} else {
					db.execSQL("update im_msg set creationtime=?,flag=? where creationtime=?",
							new Object[] { newPrimaryKey, newPrimaryKey,
									primaryKey });
				}
			} else {
				return false;
			}
		} catch (SQLException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * The lookup is scoped to the current owner and creationtime, while the update filters on
	 * creationtime alone. Owner and flag are rewritten on every call.
	 */
	public static void addImMsg(Context context,
			LinkedTreeMap<String, Object> o) {
		if (o != null) {
			Cursor c = null;
			SQLiteDatabase db = null;
			try {
				DataBase dbHelper = new DataBase(context);
				db = dbHelper.getWritableDatabase();
				c = db.rawQuery(
						"select * from im_msg where ownerid=? and creationtime=?",
						new String[] { Global.userInfo.getUsercode(),
								o.get("creationtime") + "" });
				if (c.getCount() == 0) {
					db.execSQL(
							"insert into im_msg(creationtime,status,targetid,fromid,filepath,msg,ownerid,flag)values(?,?,?,?,?,?,?,?)",
							new Object[] { o.get("creationtime"),
									o.get("status"), o.get("targetid"),
									o.get("fromid"), o.get("filepath"),
									o.get("msg"), Global.userInfo.getUsercode(),
									o.get("flag") });
				} else {
					db.execSQL(
							"update im_msg set status=?,targetid=?,fromid=?,filepath=?,msg=?,ownerid=?,flag=? where creationtime=?",
							new Object[] { o.get("status"), o.get("targetid"),
									o.get("fromid"), o.get("filepath"),
									o.get("msg"), Global.userInfo.getUsercode(),
									o.get("flag"), o.get("creationtime") });
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Returns true if any of this user's messages to targetid carries the flag, and false on no
	 * match or on any exception; finally still closes both handles after the return value is
	 * chosen.
	 */
	public static boolean flagIsContain(Context context,String targetid,String flag) {
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			DataBase dbHelper = new DataBase(context);
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery(
					"select * from im_msg where ownerid=? and targetid=? and flag=?",
					new String[] { Global.userInfo.getUsercode(), targetid,
							flag });
			if (c.getCount() == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Removes every message the current user has with targetid, with errors swallowed.
	 */
	public static void deleteImMsg(Context context, String targetid) {
		SQLiteDatabase db = null;
		try {
			DataBase dbHelper = new DataBase(context);
			db = dbHelper.getWritableDatabase();
			db.execSQL("delete from im_msg where ownerid=? and targetid=?",
					new String[] { Global.userInfo.getUsercode(), targetid });
		} catch (Exception e) {

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Pages backwards through one conversation: rows strictly older than statTime, newest first,
	 * at most count of them. For example, count "20" returns up to 20 messages, and the last
	 * item's creationtime can serve as statTime for the next older page. It returns null when
	 * nothing is older or on any exception.
	 */
	@SuppressWarnings("unchecked")
	public static List<LinkedTreeMap<String, Object>> getImMsgList(
			Context context, String statTime, String targetid,
			String count) {
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			DataBase dbHelper = new DataBase(context);
			db = dbHelper.getWritableDatabase();
			c = db.rawQuery(
					"select * from im_msg where ownerid=? and targetid=? and creationtime<? order by creationtime desc limit ?",
					new String[] { Global.userInfo.getUsercode(), targetid,
							statTime, count });
			if (c.getCount() != 0) {
				List<LinkedTreeMap<String, Object>> list = new ArrayList<>();
				while (c.moveToNext()) {
					LinkedTreeMap<String, Object> item = new LinkedTreeMap<String, Object>();
					for (int i = 0; i < c.getColumnCount(); i++) {
						switch (c.getColumnName(i)) {
						case "creationtime":
							item.put("creationtime", c.getString(i));
							break;
						case "status":
							item.put("status", c.getDouble(i));
							break;
						case "targetid":
							item.put("targetid", c.getString(i));
							break;
						case "fromid":
							item.put("fromid", c.getString(i));
							break;
						case "filepath":
							item.put("filepath", c.getString(i));
							break;
						case "msg":
							item.put("msg", c.getString(i));
							break;
						case "ownerid":
							item.put("ownerid", c.getString(i));
							break;
						case "flag":
							item.put("flag", c.getString(i));
							break;
						}
					}
					list.add(item);
				}
				return list;
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}
}
