/*
 * Two static helpers: inDemoMode reports whether the agent's stored newip equals the demomode
 * string resource, and add appends one comma-separated line to a per-day file in a DalriRiaLog
 * folder on external storage. Both swallow every exception: inDemoMode then answers false and add
 * writes nothing.
 */
package com.dalriria.agent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class myLog {
	/**
	 * Shared across calls to add and cleared at the start of each one.
	 */
	private static final StringBuilder stringBuilder=new StringBuilder();

	public static final boolean inDemoMode(final Context context) {
		try {
			final SQLiteDatabase db=mdbOpenHelper.getInstance(context).getReadableDatabase();
			Cursor cursor=db.rawQuery("SELECT newip FROM agents",null);
			// Only the first row of agents is read; an empty table means not in demo mode.
			if (!cursor.moveToFirst()) { cursor.close(); cursor=null; return false; }
			String ip=cursor.getString(0); cursor.close(); cursor=null;
			if (ip.equals(context.getString(R.string.demomode))) return true; else return false;
		} catch (Exception ex) {
			return false;
		}
	}

	// Appends a line to the daily log file on external storage
	public static final void add(Context context, final String catalogname, final String arg1, final int arg2, final String arg3, final String arg4) {
		// Entries whose message id is log_test are dropped without writing.
		if (arg2==R.string.log_test) return;

		String s=arg4;
		if (s==null) s="";

		stringBuilder.setLength(0);
		try {
			final SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// Line layout is timestamp, catalogname, arg1, the text of resource arg2, arg3, then
			// arg4 with single quotes removed and null turned into an empty string.
			stringBuilder.append(df.format(new Date())).append(",")
				.append(catalogname).append(",")
				.append(arg1).append(",")
				.append(context.getString(arg2)).append(",")
				.append(arg3).append(",")
				.append(s.replace("'","")).append("\r\n");
			File catalog=new File(Environment.getExternalStorageDirectory(),"DalriRiaLog");
			if (!catalog.exists()) catalog.mkdirs();
			// The file name comes from today's date as yyyyMMdd, so each day gets its own log
			// file.
			File file=new File(catalog,new SimpleDateFormat("yyyyMMdd").format(new Date()).toString()+".log");
			if (!file.exists()) file.createNewFile();
			// The true flag opens the file in append mode, so existing lines stay and the new line
			// goes at the end.
			final FileWriter fileWriter=new FileWriter(file,true);
			fileWriter.append(stringBuilder.toString());
			fileWriter.flush(); fileWriter.close();
		} catch (Exception ex) {
		}
	}
}
