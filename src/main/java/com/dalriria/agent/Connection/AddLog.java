package com.dalriria.agent.Connection;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddLog {

	/**
	 * Records one row in ret_log: content holds the arguments joined by ';', ddate the time of the
	 * call, sent 0.
	 */
	static public void add_ret_log(int logtype, SQLiteOpenHelper db, String gtype, long ext_id, String err, String sql,
			int res, int server, int ret_code) {
		ContentValues values = new ContentValues();
		values.put("content", logtype + ";" + gtype + ";" + ext_id + ";" + err + ";" + sql + ";" + res + ";" + server + ";" + ret_code);
		values.put("ddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		values.put("sent", 0);
		db.getWritableDatabase().insert("ret_log", null, values);
	}
}
