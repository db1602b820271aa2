/*
 * Shows a list of return documents stored in the "retorders" table and lets the user view, delete
 * or create one through numbered managed dialogs. Building the list, dialog preparation and
 * activity results are handed to static methods of Common, and the dialogs read the selected
 * document from Common's static fields docCurrent and docSent. Dialog 402 leads to 403 for
 * deletion, and 405 leads to 404 for creation. Both viewing and creating start RetorderActivity
 * with request code 401, so its result comes back through onActivityResult.
 */
package com.dalriria.agent.ActivityRetorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myDialogBuilder;
import com.dalriria.agent.myLog;

final public class RetorderListActivity extends Activity {

	/**
	 * Shared database helper from mdbOpenHelper.getInstance. The delete handler reaches it as
	 * RetorderListActivity.this.db because local variables named db hide it.
	 */
	private SQLiteOpenHelper db;
	/**
	 * Starts true, so demo mode stays on when the agents table has no row.
	 */
	private boolean demomode = true;

	@Override
	final public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes a writable database, so Common can store what the started activity returns.
		Common.onListActivityResult(db.getWritableDatabase(), requestCode, resultCode, data);
	}

	@Override
	final public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docs_list_layout);
		db = mdbOpenHelper.getInstance(this);
		try {
			// An IllegalStateException from starting the service is swallowed, so the list still
			// opens.
			startService(new Intent(this, gpsHandler.class));
		} catch (IllegalStateException ex) {
		}

		Common.init_listDocsActivity(this, "retorders");

		((TextView) findViewById(R.id.docsList_name)).setText("Возвраты:");
		((TextView) findViewById(R.id.button_newDoc)).setText(R.string.new_retorder);
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
		// Only the first agents row counts. Demo mode is on when its newip equals the demomode
		// string resource.
		if (cursor.moveToFirst())
			demomode = cursor.getString(0).equals(getString(R.string.demomode));
		cursor.close();
	}

	@Override
	final protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case 402:
			// Within this case, db is the dialog builder, not the database helper.
			myDialogBuilder db = new myDialogBuilder(this);
			db.addTextView("Просмотр возврата", R.drawable.retorders_edit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(402);
					Intent i = new Intent(RetorderListActivity.this, RetorderActivity.class);
					i.putExtra("retorder_id", Common.docCurrent);
					i.putExtra("isnew", false);
					startActivityForResult(i, 401);
				}
			});
			db.addTextView("Удалить возврат", R.drawable.retorders_del, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(402);
					// Sent documents get an extra warning before the shared confirmation in 403.
					// Unsent ones go straight to 403.
					if (Common.docSent > 0)
						new AlertDialog.Builder(RetorderListActivity.this)
								.setMessage("Документ уже отправлен в учетную систему!")
								.setNegativeButton(R.string.Cancel, null)
								.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showDialog(403);
									}
								}).show();
					else
						showDialog(403);
				}
			});
			return db.create();

		case 403:
			return new AlertDialog.Builder(this).setTitle("новый").setMessage("Подтверждаете удаление Возврата?")
					.setNegativeButton(R.string.No, null)
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SQLiteDatabase db = RetorderListActivity.this.db.getReadableDatabase();
							// All four deletes run in one transaction, so they are committed
							// together by endTransaction.
							db.beginTransaction();
							// locations are matched through the header row, so they go before it
							db.execSQL("DELETE FROM locations WHERE doctype='retorders' AND docnumber IN (SELECT number FROM retorders WHERE id="
									+ Common.docCurrent + ")");
							db.execSQL("DELETE FROM gsmlocations WHERE doctype='retorders' AND docnumber IN (SELECT number FROM retorders WHERE id="
									+ Common.docCurrent + ")");
							db.execSQL("DELETE FROM retorders WHERE id=" + Common.docCurrent);
							// Goods rows are matched on the same id as the header, so they do not
							// depend on the header row still existing.
							db.execSQL("DELETE FROM retorders_goods WHERE id=" + Common.docCurrent);
							try {
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
							// Runs after the transaction has ended, so the refilled list no longer
							// shows the deleted document.
							Common.refillDocsListView(db);
						}
					}).create();

		case 404:
			return new AlertDialog.Builder(this).setMessage("Создать новый Возврат?")
					.setNegativeButton(R.string.No, null)
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent i = new Intent(RetorderListActivity.this, RetorderActivity.class);
							// An id of 0 makes RetorderActivity create a new document.
							i.putExtra("retorder_id", 0);
							// With the client filter on, the new return is bound to the filtered
							// client. Otherwise client id 0 is sent with the empty-name text.
							if (Common.filter_on) {
								i.putExtra("client_extid", Common.client_extid);
								i.putExtra("client_name", Common.client_name);
							} else {
								i.putExtra("client_extid", 0);
								i.putExtra("client_name", getString(R.string.isemty));
							}
							startActivityForResult(i, 401);
						}
					}).create();

		case 405:
			return new AlertDialog.Builder(this)
					.setTitle("Внимание!")
					.setMessage(
							"Для использования этого приложения требуется включить GPS. Включите на странице Настройки.")
					.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The GPS refusal is logged only outside demo mode. Creation then
							// continues through 404.
							if (!myLog.inDemoMode(RetorderListActivity.this))
								myLog.add(RetorderListActivity.this, "gps", "cancel", R.string.log_gps_cancel, "", "");
							showDialog(404);
						}
					}).setPositiveButton("Настройка", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Request code 0 sends the settings result through onActivityResult to
							// Common like any other result.
							startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
									0);
						}
					}).create();
		default:
			return null;
		}
	}

	@Override
	final protected void onDestroy() {
		// Common's list state is released before the framework tears the activity down.
		Common.destroy_listDocsActivity();
		super.onDestroy();
	}

	@Override
	final protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		Common.onPrepareDialogList(id, dialog, args);
	}

	@Override
	final protected void onResume() {
		super.onResume();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The check is skipped unless tracking is enabled, and the preference defaults to false.
		boolean isTraccerServiceOn = preferences.getBoolean(getString(R.string.prefs_tracking), false);
		if (isTraccerServiceOn) {
			String locationProviders = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// With tracking on, the list closes whenever GPS is missing from the allowed
			// providers.
			if (!locationProviders.contains("gps")) {
				finish();
				return;
			}
		}
		// Runs on every resume, so in demo mode the hint appears each time the list returns to the
		// foreground.
		if (demomode)
			Toast.makeText(
					this,
					"Здесь вы можете просмотреть возвраты за выбранный период, изменить или удалить возврат",
					Toast.LENGTH_LONG).show();
	}
}
