package com.dalriria.agent.Connection;

import android.database.sqlite.SQLiteOpenHelper;

public class AddLog {

	/**
	 * The body is empty, so calls record nothing and ignore every argument.
	 */
	static public void add_ret_log(int logtype, SQLiteOpenHelper db, String gtype, long ext_id, String err, String sql,
			int res, int server, int ret_code) {
	}
}
