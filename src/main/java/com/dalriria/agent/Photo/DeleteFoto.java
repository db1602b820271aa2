/*
 * Started service that deletes old photo files and then stops itself. It finds the folder through
 * BitmapStatic.getOutPhotosFolder and reads the number of days to keep from prefs_holdfotos, with
 * 7 by default. It then deletes files named by goods report photos and by form answers of qtype 5
 * whose parent record's ddate is older than that. Only files are removed; database rows stay.
 */
package com.dalriria.agent.Photo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;

public final class DeleteFoto extends Service {
    
    private final boolean mBinder = false;
	
	@Override
	public void onCreate() {
	}
	
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public final boolean onUnbind(Intent intent) {
		return false;
	}
	
	@Override
	public void onRebind(Intent intent) {
	}
	
	@Override
	public void onDestroy() {
	}

	@Override
	public void onStart(Intent arg0, int arg1) {
		// Errors are ignored so that stopSelf always runs and the service ends after one pass.
		try {
			Perform();
		} catch (Exception e) {
		}
		stopSelf();
	}
	
	private void Perform() {
		SQLiteDatabase mdb = mdbOpenHelper.getInstance(this).getReadableDatabase();
		File goodfotosfolder = BitmapStatic.getOutPhotosFolder(this);
		if (goodfotosfolder == null) return;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 7 stays in force when the preference is not a number.
        int holdfotos = 7;
        try { holdfotos = Integer.valueOf(
        					sharedPreferences.getString(getString(R.string.prefs_holdfotos), "7" ) );
		} catch (Exception e) {
		}
		// With holdfotos 7 on the 10th, the cutoff is the start of the 3rd, and records dated
		// before it are matched.
		Cursor cnFotos = mdb.rawQuery("SELECT name FROM goods_reports_photos WHERE id IN "+
					"(SELECT id FROM goods_reports WHERE ddate < date('now','start of day','-"+holdfotos+" day'))", null);
		while (cnFotos.moveToNext()) {
			// удаляем старые фотографии
			File foto = new File(goodfotosfolder, cnFotos.getString(0));
			if (foto.exists()) foto.delete();
		}
		cnFotos.close();
		Cursor cnPhotos = mdb.rawQuery("SELECT answer FROM filledforms_answers WHERE qtype=5 "+
				"AND id IN (SELECT id FROM filledforms WHERE ddate < date('now','start of day','-"+holdfotos+" day'))", null);
		while (cnPhotos.moveToNext()) {
			// удаляем старые фотографии
			File foto = new File(goodfotosfolder, cnPhotos.getString(0));
			if (foto.exists()) foto.delete();
		}
		cnPhotos.close();
	}
}
