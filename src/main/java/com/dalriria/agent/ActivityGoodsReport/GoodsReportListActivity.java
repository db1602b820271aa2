/*
 * Lists goods (photo) reports and drives them through numbered dialogs. Dialog 402 offers to view
 * or delete the report held in Common.docCurrent, 403 deletes that report with its photos and
 * linked rows, 404 opens GoodsReportActivity for a new report, and 405 asks the user to enable
 * GPS. List setup, teardown, dialog preparation and results from child screens are handed to
 * Common, whose shared fields (docCurrent, docSent, filter_on, client_extid) the handlers read.
 * onCreate reads the agents table to decide demo mode. onResume closes the screen when tracking is
 * on but GPS is not an allowed provider.
 */
package com.dalriria.agent.ActivityGoodsReport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myDialogBuilder;
import com.dalriria.agent.myLog;

import java.io.File;

public final class GoodsReportListActivity extends Activity {

	/**
	 * Starts true and stays true when the agents table has no rows, so the hint toast in onResume
	 * then still shows.
	 */
	private boolean demomode = true;
	
	private SQLiteOpenHelper db;
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gets the writable database so Common can store what the report screen (request 401) or
		// the settings screen (request 0) returned.
		Common.onListActivityResult(db.getWritableDatabase(), requestCode, resultCode, data);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docs_list_layout);
		
		db = mdbOpenHelper.getInstance(this);

		try {
			// An IllegalStateException from starting the GPS service is swallowed so the list
			// still opens.
			startService(new Intent(this, gpsHandler.class));
		} catch (IllegalStateException e) {}
		
		// The same "goods_reports" table is the one whose rows dialog 403 deletes.
		Common.init_listDocsActivity(this, "goods_reports");
		((TextView)findViewById(R.id.docsList_name)).setText("Фотоотчеты:");
		((TextView)findViewById(R.id.button_newDoc)).setText(R.string.new_goods_report);
		((TextView)findViewById(R.id.header_docs_dsum)).setText("");

		Cursor c = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
		// Demo mode is on only when the first agents row's newip equals the R.string.demomode
		// text.
		if (c.moveToFirst())
			demomode = c.getString(0).equals(getString(R.string.demomode));
		c.close();
	}
	
	@Override
	protected final Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		default:
			return null;
		case 402:
			myDialogBuilder b = new myDialogBuilder(this);
			b.addTextView("Просмотр фотоотчета", R.drawable.goods_reports_edit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(402);
			    	Intent intent = new Intent(GoodsReportListActivity.this, GoodsReportActivity.class);
			    	intent.putExtra("goods_report_id", Common.docCurrent);
			    	startActivityForResult(intent, 401);
				}});
			b.addTextView("Удалить фотоотчет", R.drawable.goods_reports_del, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(402);

					// A positive docSent marks a report already sent, so an extra warning comes
					// before the normal confirmation 403.
					if (Common.docSent > 0)
						// документ уже передан
						new AlertDialog.Builder(GoodsReportListActivity.this).
							setMessage("Документ уже отправлен в учетную систему!").
							setNegativeButton(R.string.Cancel, null).
							setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									showDialog(403);
								}
							}).
							show();
					else
						showDialog(403);
				}});
			dialog = b.create();
			break;
		case 403:
			dialog = new AlertDialog.Builder(this).
				setTitle("новый").
				setMessage("Подтверждаете удаление Фотоотчета?").
				setNegativeButton(R.string.No, null).
				setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// The file deletions below run inside the transaction, but a rollback
						// cannot restore them.
						SQLiteDatabase dbw = db.getWritableDatabase();
						dbw.beginTransaction();
						
						// удаляем файлы фотографий
				    	Cursor c = dbw.rawQuery("SELECT name, info FROM goods_reports_photos WHERE id=" + Common.docCurrent, null);
						// Each photo file is looked up by goods_reports_photos.name inside the
						// output photo folder; a name with no file on disk is skipped.
						final File wc = BitmapStatic.getOutPhotosFolder(GoodsReportListActivity.this);
						while (c.moveToNext()) {
							File f = new File(wc, c.getString(0));
							if (f.exists())
								f.delete();							
						}
						c.close();
						
						dbw.execSQL("DELETE FROM goods_reports_items WHERE id=" + Common.docCurrent);
						dbw.execSQL("DELETE FROM goods_reports_photos WHERE id=" + Common.docCurrent);
						// Location rows link to the report by its number, not its id, so the
						// number is looked up from goods_reports in a subquery.
						dbw.execSQL("DELETE FROM locations WHERE doctype='goods_reports' AND docnumber IN (SELECT number FROM goods_reports WHERE id=" + Common.docCurrent + ")");
						dbw.execSQL("DELETE FROM gsmlocations WHERE doctype='goods_reports' AND docnumber IN (SELECT number FROM goods_reports WHERE id=" + Common.docCurrent + ")");
						// сам документ удаляется последним: подзапросы выше ищут его номер
						dbw.execSQL("DELETE FROM goods_reports WHERE id=" + Common.docCurrent);
						
						try {
							dbw.setTransactionSuccessful();
						} finally {
							dbw.endTransaction();
						}
						
						// Redraws the list only after the transaction has ended, so a deleted
						// report no longer appears.
						Common.refillDocsListView(dbw);
					}}).
				create();
			break;
		case 404:
			dialog = new AlertDialog.Builder(GoodsReportListActivity.this).
				setMessage("Создать новый Фотоотчет?").
				setNegativeButton(R.string.No, null).
				setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				    	Intent intent = new Intent(GoodsReportListActivity.this, GoodsReportActivity.class);
				    	// Passes 0 where dialog 402 passes Common.docCurrent to open an existing
				    	// report.
				    	intent.putExtra("goods_report_id", 0);
				    	// When the list is filtered by a client, the new report is preset for that
				    	// client; otherwise client 0 and a placeholder name are passed.
				    	if (Common.filter_on) {
				    		intent.putExtra("client_extid", Common.client_extid);
				    		intent.putExtra("client_name", Common.client_name);
				    	} else {
				    		intent.putExtra("client_extid", 0);
				    		intent.putExtra("client_name", getString(R.string.isemty));
				    	}
						startActivityForResult(intent, 401);
					}}).
				create();
			break;
		case 405:
			dialog = new AlertDialog.Builder(this).
				setTitle("Внимание!").
				setMessage("Для использования этого приложения требуется включить GPS. Включите на странице Настройки.").
				setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item) {
						if (!myLog.inDemoMode(GoodsReportListActivity.this))
							myLog.add(GoodsReportListActivity.this, "gps", "cancel", R.string.log_gps_cancel, "", "");
						// Cancelling still goes on to the new-report question 404, after logging
						// the refusal outside demo mode.
						showDialog(404);
					}
				}).
				setPositiveButton("Настройка", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int item) {
						// Request code 0, so the return from location settings also reaches
						// Common.onListActivityResult.
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					}
				}).
				create();
			break;
		}
		return dialog;
	}
	
	@Override
	protected final void onDestroy() {
		Common.destroy_listDocsActivity();
		super.onDestroy();
	}
	
	@Override
	protected final void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		Common.onPrepareDialogList(id, dialog, bundle);
	}
	
	@Override
	protected final void onResume() {
		super.onResume();
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)) {
			final String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// Checks the comma-separated list of allowed providers for "gps"; without it the
			// screen closes when tracking is enabled.
			if (!provider.contains("gps")) {
				finish();
				return;
			}
		}
		
		if(demomode)
			Toast.makeText(this, "Здесь вы можете просмотреть снятия остатков за выбранный период, изменить или удалить снятие остатков", Toast.LENGTH_LONG).show();
	}
}
