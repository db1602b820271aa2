/*
 * Android screen that lists payment documents from the "pkos" table, with list filling, result
 * handling and dialog preparation delegated to Common. A selected row is read from
 * Common.docCurrent and Common.docSent; the dialogs view it, delete it with its location rows, or
 * open PkoActivity for a new payment. When the RKO preference is on, a label shows the payments
 * total since the latest row in "rkos", and a button records a cash handover of that total.
 * Handover is refused while any payment has sent=0.
 */
package com.dalriria.agent.ActivityPko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PkoListActivity extends Activity {
	/**
	 * Request code for PkoActivity; the other constants are dialog ids passed to showDialog and
	 * matched in onCreateDialog.
	 */
	private static final int NEW_PKO_ACTIVITY = 401;
	private static final int PKOS_DIALOG = 402;
	private static final int PKOS_DELETE_DIALOG = 403;
	private static final int NEW_PKO_DIALOG = 404;
	private static final int GPS_SETTINGS_DIALOG = 405;

	private SQLiteOpenHelper db;
	/**
	 * Stays true when the agents table has no rows, because the check in onCreate only runs when
	 * moveToFirst succeeds.
	 */
	private boolean demomode = true;

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved or edited payment can change the handover total, so the label is recomputed
		// after Common handles the result.
		Common.onListActivityResult(db.getWritableDatabase(), requestCode, resultCode, data);
		// textView_sumRKO is only assigned when prefs_rko is set, so the refresh must keep this
		// guard.
		if (prefs_rko) countRKOsumm();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docs_list_layout);
		db = mdbOpenHelper.getInstance(this);
		// start the gps service
		try {
			// An IllegalStateException from startService is swallowed so the list still opens when
			// the service cannot start.
			startService(new Intent(this, gpsHandler.class)); 
		} catch (IllegalStateException e) {}
		Common.init_listDocsActivity(this, "pkos");		
		((TextView)findViewById(R.id.docsList_name)).setText("Оплаты:");
		((TextView)findViewById(R.id.button_newDoc)).setText(R.string.new_oplata);
		// check demo mode
		final Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
		// Only the first agents row is compared with the demo-mode string.
		if (cursor.moveToFirst()) demomode = cursor.getString(0).equals(getString(R.string.demomode));
		cursor.close();		
		// Amounts use '.' as the decimal point and an apostrophe for grouping, so 1234567.5 is
		// shown as 1'234'567.50.
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator((char)0x27);
		decimalFormat = new DecimalFormat("#,##0.00", dfs);
		prefs_rko = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_rko), false);
		if (prefs_rko) {
			textView_sumRKO = (TextView)findViewById(R.id.textView_sumRKO);
			countRKOsumm();
			final View rko_button = findViewById(R.id.button_newRKO);
			rko_button.setVisibility(View.VISIBLE);
			rko_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Any payment with sent=0 blocks the handover; the user must exchange data
					// first.
					Cursor cursor = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pkos WHERE sent=0", null);
					cursor.moveToFirst();
					final long notsent_docs = cursor.getLong(0);
					cursor.close();
					if (notsent_docs > 0) {
						final AlertDialog dialog = new AlertDialog.Builder(PkoListActivity.this)
						.setIcon(R.drawable.back)
						.setTitle("Внимание!")
						.setMessage("Найдены 'Оплаты' не отправленные в учетную систему! Перед сдачей денег необходимо выполнить обмен данными.")
						.setNegativeButton(R.string.OK, null)
						.show();
				        // Looks up the platform's "icon" view by name so that tapping the dialog
				        // icon also closes it.
				        dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				                dialog.dismiss();
							}
						});
						return;
					}
					// The new handover id is one above the largest existing id. The latest ddate
					// marks where the previous handover ended.
					cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(ddate) FROM rkos", null);
					cursor.moveToFirst();
					final long rko_id = cursor.getInt(0) + 1;
					final String rko_ddate = cursor.getString(1);
					cursor.close();
					// With no handovers yet every payment is summed; otherwise only later ones.
					// Dates compare as strings, which follows time order for the "yyyy-MM-dd
					// HH:mm:ss.SSS" text written below.
					cursor = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM pkos" + (rko_ddate == null ? "" : " WHERE ddate>'" + rko_ddate + "'"), null);
					cursor.moveToFirst();
					final double rko_sum = cursor.getDouble(0);
					cursor.close();
					// A zero total means there is nothing to hand over, so no dialog appears.
					if (rko_sum == 0D) return;
					final AlertDialog dialog = new AlertDialog.Builder(PkoListActivity.this)
					.setTitle("Сдать деньги?")
					.setMessage(decimalFormat.format(rko_sum))
					.setNegativeButton(R.string.No, null)
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							// The row is stamped with the current time, so the next total only
							// counts payments made after this handover. sent=0 marks it for
							// exchange.
							final ContentValues values = new ContentValues();
							values.put("id", rko_id);
							values.put("ddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
							values.put("dsum", rko_sum);
							values.put("sent", 0);
							db.getWritableDatabase().insert("rkos", null, values);
							// Recomputes the label, which now counts only payments after the new
							// handover.
							countRKOsumm();
						}
					}).show();
			        dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
			                dialog.dismiss();
						}
					});
				}					
			});
		}
	}

	private DecimalFormat decimalFormat;
	private boolean prefs_rko;
	private TextView textView_sumRKO;
	/**
	 * Same two queries as the handover button: find the latest handover date, then sum later
	 * payments into the label.
	 */
	private void countRKOsumm() {
		final Cursor cursor = db.getReadableDatabase().rawQuery("SELECT MAX(ddate) FROM rkos", null);
		cursor.moveToFirst();
		final String rko_ddate = cursor.getString(0);
		cursor.close();
		final Cursor cursor1 = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM pkos" + (rko_ddate == null ? "" : " WHERE ddate>'" + rko_ddate + "'"), null);
		cursor1.moveToFirst();
		textView_sumRKO.setText(decimalFormat.format(cursor1.getFloat(0)));
		cursor1.close();
	}

	@Override
	protected final Dialog onCreateDialog(final int id, final Bundle bundle) {
		switch (id) {
		case PKOS_DIALOG:
			final myDialogBuilder dialogBuilder = new myDialogBuilder(this);
			// Редактировать платеж
			dialogBuilder.addTextView("Просмотр оплаты", R.drawable.pkos_edit, new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					dismissDialog(PKOS_DIALOG);
					final Intent intent = new Intent(PkoListActivity.this, PkoActivity.class);
					// Opens the selected existing payment by its id.
					intent.putExtra("pko_id", Common.docCurrent);
					startActivityForResult(intent, NEW_PKO_ACTIVITY);
				}
			});
			// Удалить платеж
			dialogBuilder.addTextView("Удалить оплату", R.drawable.pkos_del, new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					dismissDialog(PKOS_DIALOG);
					// An already sent document needs an extra confirmation before the normal
					// delete confirmation is shown.
					if (Common.docSent > 0) {
						new AlertDialog.Builder(PkoListActivity.this)
						.setMessage("Документ уже отправлен в учетную систему!")
						.setNegativeButton(R.string.Cancel, null)
						.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton) {
								showDialog(PKOS_DELETE_DIALOG);
							}
						}).show();
						return;
					}
					showDialog(PKOS_DELETE_DIALOG);
				}					
			});
			return dialogBuilder.create();
		case NEW_PKO_DIALOG:
			return new AlertDialog.Builder(this)
			.setMessage("Создать новую Оплату?")
			.setNegativeButton(R.string.No, null)
			.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final Intent intent = new Intent(PkoListActivity.this, PkoActivity.class);
					// 0 is passed instead of an existing id to start a new payment.
					intent.putExtra("pko_id", 0);
					// With the client filter on, the new payment is preset to the filtered client;
					// otherwise the client id is 0 with the "empty" name.
					if (Common.filter_on) {
						intent.putExtra("client_extid", Common.client_extid);
						intent.putExtra("client_name", Common.client_name);
					} else {
						intent.putExtra("client_extid", 0);
						intent.putExtra("client_name", getString(R.string.isemty));
					}
					startActivityForResult(intent, NEW_PKO_ACTIVITY);
				}
			}).create();
		case PKOS_DELETE_DIALOG:
			return new AlertDialog.Builder(this)
			.setTitle("новый")
			.setMessage("Подтверждаете удаление Оплаты?")
			.setNegativeButton(R.string.No, null)
			.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final SQLiteDatabase mydatabase = db.getWritableDatabase();
					// Location rows are deleted before the payment because their subqueries look
					// up pkos.number by id. Once the pkos row is gone, those subqueries would
					// match nothing.
					mydatabase.beginTransaction();
					mydatabase.execSQL("DELETE FROM locations WHERE doctype='pkos' AND docnumber IN (SELECT number FROM pkos WHERE id=" + Common.docCurrent + ")");
					mydatabase.execSQL("DELETE FROM gsmlocations WHERE doctype='pkos' AND docnumber IN (SELECT number FROM pkos WHERE id=" + Common.docCurrent + ")");
					mydatabase.execSQL("DELETE FROM pkos WHERE id=" + Common.docCurrent);
					// unbind pko and sales return docs
					final ContentValues updatevalues = new ContentValues();
					// Sales returns linked to this payment are unlinked by setting their pko
					// column to 0 rather than deleted.
					updatevalues.put("pko", 0);
					mydatabase.update("sales_return", updatevalues, "pko=" + Common.docCurrent, null);
					// Marking the transaction successful before endTransaction makes all four
					// changes commit together.
					try {
						mydatabase.setTransactionSuccessful();
					} finally {
						mydatabase.endTransaction();
					}
					// Reloads the list so the deleted payment disappears.
					Common.refillDocsListView(mydatabase);
				}
			}).create();
		case GPS_SETTINGS_DIALOG:
			return new AlertDialog.Builder(this)
			.setTitle("Внимание!")
			.setMessage("Для использования этого приложения требуется включить GPS. Включите на странице Настройки.")
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// The cancel is logged only outside demo mode. The new-payment dialog opens
					// either way.
					if (!myLog.inDemoMode(PkoListActivity.this)) myLog.add(PkoListActivity.this, "gps", "cancel", R.string.log_gps_cancel, "", "");
					showDialog(NEW_PKO_DIALOG);
				}
			})
			.setPositiveButton("Настройка", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// Uses request code 0, which still passes through onActivityResult to Common.
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				}
			}).create();
		default:
			return null;
		}
	}

	@Override
	protected final void onDestroy() {
		// Releases the list state Common set up in onCreate.
		Common.destroy_listDocsActivity();
		super.onDestroy();
	}

	@Override
	protected final void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		// Every dialog id is prepared by the shared list code.
		Common.onPrepareDialogList(id, dialog, args);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// checking tracking process
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)) {
			final String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!provider.contains(LocationManager.GPS_PROVIDER)) {
				finish();
				return;
			}
		}		
		// In demo mode a hint about this screen is shown on every resume.
		if (demomode) Toast.makeText(this, "Здесь вы можете просмотреть оплаты за выбранный период, изменить или удалить оплату", Toast.LENGTH_LONG).show();
	}
}
