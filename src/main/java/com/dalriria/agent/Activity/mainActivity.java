/*
 * Main menu of the app and the hub for photo exchange. onCreate fills static settings in Common,
 * copies the agent id, demo flag and location-permission state into default SharedPreferences, and
 * asks for location permission when it is missing. It then starts TrackService and builds the
 * menu, whose taps open a screen by position or run one of the two special items.
 * onRequestPermissionsResult refreshes the stored permission flag and, on Android 10 and later
 * with tracking on, asks for background location before starting TrackService again. SendPhotos
 * gathers unsent photo names and byte totals from four tables and uploads them over FTP or HTTP,
 * depending on whether an FTP server is set; DialogReceivePhotos builds the lists of photos to
 * download and offers them to the user.
 */
package com.dalriria.agent.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.dalriria.agent.ActivityFilledForm.FilledFormListActivity;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportListActivity;
import com.dalriria.agent.ActivityOrder.OrderListActivity;
import com.dalriria.agent.ActivityPko.PkoListActivity;
import com.dalriria.agent.ActivityRetorder.RetorderListActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.Connection.FTP_IN;
import com.dalriria.agent.Connection.FTP_OUT;
import com.dalriria.agent.Connection.FindInternet;
import com.dalriria.agent.Connection.PhotoPull;
import com.dalriria.agent.Connection.PhotoPush;
import com.dalriria.agent.Photo.BitmapNewTask;
import com.dalriria.agent.Photo.BitmapPhotoTree;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.Photo.DeleteFoto;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.Zayavka;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myLog;

import java.io.File;
import java.util.ArrayList;

public final class mainActivity extends Activity {
	/**
	 * Request code for the Zayavka screen, which is started from menu item 9.
	 */
	private static final int CALLED_ZAYAVKA = 12001;
	/**
	 * Separate codes let onRequestPermissionsResult tell the foreground location prompt from the
	 * follow-up background prompt.
	 */
	private static final int CALLED_GPS_PERMISSION = 12002, CALLED_BACKGROUND_PERMISSION = 12003;
	/**
	 * Order matters: the first nine labels match screens by index, and indexes 9 and 10 are
	 * handled by special branches in the click listener.
	 */
	private static final String[] entries = { "Клиенты и маршрут", "Заказы", "Возвраты", "Оплаты", "Фотоотчеты",
			"Анкеты", "Касса (ККМ)", "Сообщения", "Настройки", "Заявка на подключение", "Обмен фото" };
	/**
	 * The listener checks position < screens.length first, so adding a tenth class here would make
	 * menu item 9 open that screen instead of the Zayavka dialog.
	 */
	private static final Class<?>[] screens = { ClientsActivity.class, OrderListActivity.class,
			RetorderListActivity.class, PkoListActivity.class, GoodsReportListActivity.class,
			FilledFormListActivity.class, KkmListActivity.class, mailListActivity.class, PreferencesEditActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, because Android rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		// These fill static fields in Common that other screens read; AppStartTest checks
		// mainTextSize and color_red after this screen starts.
		Common.initColors(this);
		Common.initTextSize(this);
		Common.initAccuracy(this);
		BitmapStatic.initPhotos();

		// fill_mx_array отводит add_totals мест под строки totals
		Cursor cursor = mdbOpenHelper.getInstance(this).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM totals", null);
		// COUNT(*) returns one row even for an empty table, so add_totals becomes 0 in that case;
		// if no row came back, the guard would leave add_totals unchanged.
		if (cursor.moveToFirst()) Common.add_totals = cursor.getInt(0);
		cursor.close();

		// состояние, которое читают TrackService и экраны: демо-режим, id агента, разрешение GPS
		cursor = mdbOpenHelper.getInstance(this).getReadableDatabase().rawQuery("SELECT extid FROM agents", null);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Only the first agents row is used; with no agents the id is stored as an empty string.
		editor.putString(getString(R.string.prefs_agent_id), cursor.moveToFirst() ? cursor.getString(0) : "");
		cursor.close();
		editor.putBoolean(getString(R.string.prefs_demomode), myLog.inDemoMode(this));
		editor.putBoolean(TrackService.PREFERENCE_GPS_PERMISSION, gpsGranted());
		// commit writes synchronously, so TrackService, started a few lines below, already sees
		// these values.
		editor.commit();
		// Fine and coarse location are requested together; the answer arrives in
		// onRequestPermissionsResult with CALLED_GPS_PERMISSION.
		if (!gpsGranted())
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, CALLED_GPS_PERMISSION);
		// startService throws IllegalStateException when the app may not start services from the
		// background; the exception is swallowed and the service is simply not started this time.
		try {startService(new Intent(this, TrackService.class));} catch (IllegalStateException e) {}

		ListView listView = (ListView) findViewById(R.id.listView_main);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 8 open the matching class from screens; 9 and 10 fall through to
				// the branches below.
				if (position < screens.length) {
					startActivity(new Intent(mainActivity.this, screens[position]));
				} else if (position == 9) {
					new AlertDialog.Builder(mainActivity.this).setTitle("Заявка на подключение")
							.setItems(new String[] { "Подключение к 1С", "Подключение к другой учетной системе", "Учет только на КПК" },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// which is the 0-based index of the dialog item, so
											// Zayavka receives 1, 2 or 3; picking the third item
											// sends 3.
											startActivityForResult(new Intent(mainActivity.this, Zayavka.class).putExtra("which", which + 1), CALLED_ZAYAVKA);
										}
									}).show();
				} else if (position == 10) {
					SendPhotos();
				}
			}
		});
	}

	/**
	 * A grant of either fine or coarse location counts.
	 */
	private boolean gpsGranted() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CALLED_GPS_PERMISSION) {
			// The flag is rewritten from the current grant state whatever the user answered, so a
			// refusal stores false.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(TrackService.PREFERENCE_GPS_PERMISSION, gpsGranted()).commit();
			// Without a location grant, TrackService is not restarted from here.
			if (!gpsGranted())
				return;
			// для записи трека с Android 10 нужно еще разрешение в фоне
			if (Build.VERSION.SDK_INT >= 29 && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, CALLED_BACKGROUND_PERMISSION);
				return;
			}
		} else if (requestCode != CALLED_BACKGROUND_PERMISSION)
			return;
		// Reached after a foreground grant that needs no background prompt, or after any answer to
		// the background prompt; it uses the same IllegalStateException guard as onCreate.
		try {startService(new Intent(this, TrackService.class));} catch (IllegalStateException e) {}
	}

	// после настроек: новый размер текста и точность GPS
	@Override
	protected void onRestart() {
		super.onRestart();
		Common.initTextSize(this);
		Common.initAccuracy(this);
	}

	// после приема фото: переименовать и сделать уменьшенные копии
	public void CheckNewPhotos() {
		// Each call starts a new BitmapNewTask; the method is public, so any code holding this
		// activity can trigger it.
		new BitmapNewTask(this).execute();
	}

	public void fillPhotoTree() {
		// Each call runs a fresh BitmapPhotoTree task.
		new BitmapPhotoTree(this).execute();
	}

	// настройки: "повторная отправка фото" сбросила отметки sent - выгружаем сразу
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean(getString(R.string.prefs_resend_photo), false)) {
			// The flag is cleared before uploading, so later resumes do not start another upload.
			prefs.edit().putBoolean(getString(R.string.prefs_resend_photo), false).commit();
			SendPhotos();
		}
	}

	// параметры FTP: сервер, пользователь, пароль, пути фото товаров и точек, кодировка, порт
	private String[] ftpParams() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Index 0 is trimmed, so a server made only of spaces counts as empty and sends the
		// exchange to HTTP; index 5 is always an empty string here.
		return new String[] { prefs.getString(getString(R.string.prefs_ftp_server), "").trim(),
				prefs.getString(getString(R.string.prefs_ftp_user), ""), prefs.getString(getString(R.string.prefs_ftp_password), ""),
				prefs.getString(getString(R.string.prefs_ftp_goods_photos_path), ""),
				prefs.getString(getString(R.string.prefs_ftp_clients_photos_path), ""), "",
				prefs.getString(getString(R.string.prefs_ftp_port), "") };
	}

	// имена фото по запросу - в список (без повторов), возвращает их размер в папке выгрузки
	private long photoList(SQLiteDatabase db, String sql, File photoDir, ArrayList<String> list) {
		long size = 0;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Duplicate names are skipped with a linear contains check, so each file's size counts
			// once.
			if (list.contains(cursor.getString(0))) continue;
			list.add(cursor.getString(0));
			// With a null folder only the names are collected and the total stays 0, and
			// File.length gives 0 for a missing file. Example: rows a, a, b with files of 100 and
			// 200 bytes give [a, b] and 300.
			if (photoDir != null) size += new File(photoDir, cursor.getString(0)).length();
		}
		cursor.close();
		return size;
	}

	// обмен фото: выгрузка неотправленных фото (FTP, если задан сервер, иначе HTTP), потом DialogReceivePhotos
	private void SendPhotos() {
		// FindInternet is started before the upload lists are built.
		startService(new Intent(this, FindInternet.class));
		SQLiteDatabase db = mdbOpenHelper.getInstance(this).getWritableDatabase();
		File photoDir = BitmapStatic.getOutPhotosFolder(this);
		ArrayList<String> reports = new ArrayList<String>(), forms = new ArrayList<String>(),
				goods = new ArrayList<String>(), clients = new ArrayList<String>();
		long reportsSize = photoList(db, "SELECT name FROM goods_reports_photos WHERE sent=0 AND name != ''", photoDir, reports);
		// Form answers of question type 5 hold photo file names.
		long formsSize = photoList(db, "SELECT answer FROM filledforms_answers WHERE qtype=5 AND sent=0 AND answer != ''", photoDir, forms);
		// фото товаров, снятые агентом: name = good, файл <good>.jpg
		long goodsSize = photoList(db, "SELECT good || '.jpg' FROM goods_photos WHERE name = good AND size > 0", photoDir, goods);
		long clientsSize = photoList(db, "SELECT name FROM clients_photos WHERE sent=0 AND name != ''", photoDir, clients);
		String[] s = ftpParams();
		// A non-empty FTP server selects FTP_OUT with the parameter array; otherwise PhotoPush
		// gets the same four lists and totals.
		if (s[0].length() > 0)
			new FTP_OUT(this, db, photoDir, s, reports, reportsSize, forms, formsSize, goods, goodsSize, clients, clientsSize).execute();
		else
			new PhotoPush(this, db, photoDir, reports, reportsSize, forms, formsSize, goods, goodsSize, clients, clientsSize).execute();
	}

	// после выгрузки: удалить старые фото отчетов и анкет, предложить загрузку новых фото товаров и точек
	public void DialogReceivePhotos() {
		// DeleteFoto is started before the download lists are built.
		startService(new Intent(this, DeleteFoto.class));
		final SQLiteDatabase db = mdbOpenHelper.getInstance(this).getWritableDatabase();
		final ArrayList<String> goods = new ArrayList<String>(), clients = new ArrayList<String>(), totals = new ArrayList<String>();
		final ArrayList<Long> goodsSizes = new ArrayList<Long>(), clientsSizes = new ArrayList<Long>();
		long goodsTotal = 0, clientsTotal = 0;
		// Rows whose name differs from their good (the opposite of the agent-taken ones listed in
		// SendPhotos) with a positive size are offered for download.
		Cursor cursor = db.rawQuery("SELECT name, size FROM goods_photos WHERE name != '' AND name != good AND size > 0", null);
		while (cursor.moveToNext()) {
			if (goods.contains(cursor.getString(0))) continue;
			goods.add(cursor.getString(0));
			// goodsSizes stays parallel to goods: index i holds the size of goods[i], taken from
			// that name's first row only.
			goodsSizes.add(cursor.getLong(1));
			goodsTotal += cursor.getLong(1);
		}
		cursor.close();
		// Client photos are offered only for rows with sent=2; their sizes are collected the same
		// parallel way.
		cursor = db.rawQuery("SELECT name, size FROM clients_photos WHERE sent=2 AND size > 0", null);
		while (cursor.moveToNext()) {
			if (clients.contains(cursor.getString(0))) continue;
			clients.add(cursor.getString(0));
			clientsSizes.add(cursor.getLong(1));
			clientsTotal += cursor.getLong(1);
		}
		cursor.close();
		final String[] s = ftpParams();
		// Totals photos with no stored size are listed only when FTP is configured, since
		// PhotoPull takes no totals list.
		if (s[0].length() > 0) {
			cursor = db.rawQuery("SELECT DISTINCT photo FROM totals WHERE photo != '' AND IFNULL(photo_size, 0) = 0", null);
			while (cursor.moveToNext()) totals.add(cursor.getString(0));
			cursor.close();
		}
		// With nothing to download, no dialog is shown.
		if (goods.size() + clients.size() + totals.size() == 0) return;
		// goodsTotal and clientsTotal change inside the loops, so final copies are needed for the
		// anonymous listener to capture them.
		final long g_total = goodsTotal, c_total = clientsTotal;
		new AlertDialog.Builder(this).setIcon(R.drawable.back).setTitle("Обмен фото")
				.setMessage("Загрузить новые фото товаров и точек (" + (goods.size() + clients.size() + totals.size()) + ")?")
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// s is the same array that was checked above, so the FTP_IN or PhotoPull
						// choice matches how the totals list was built.
						if (s[0].length() > 0)
							new FTP_IN(mainActivity.this, db, s, goods, goodsSizes, g_total, clients, clientsSizes, c_total, totals).execute();
						else
							new PhotoPull(mainActivity.this, db, goods, goodsSizes, g_total, clients, clientsSizes, c_total).execute();
					}
				}).setNegativeButton(R.string.No, null).show();
	}
}
