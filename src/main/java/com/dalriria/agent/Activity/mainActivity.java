package com.dalriria.agent.Activity;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import com.dalriria.agent.Photo.BitmapNewTask;
import com.dalriria.agent.Photo.BitmapPhotoTree;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.Zayavka;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myLog;

public final class mainActivity extends Activity {
	private static final int CALLED_ZAYAVKA = 12001;
	private static final int CALLED_GPS_PERMISSION = 12002, CALLED_BACKGROUND_PERMISSION = 12003;
	private static final String[] entries = { "Клиенты и маршрут", "Заказы", "Возвраты", "Оплаты", "Фотоотчеты",
			"Анкеты", "Касса (ККМ)", "Сообщения", "Настройки", "Заявка на подключение", "Обмен фото" };
	private static final Class<?>[] screens = { ClientsActivity.class, OrderListActivity.class,
			RetorderListActivity.class, PkoListActivity.class, GoodsReportListActivity.class,
			FilledFormListActivity.class, KkmListActivity.class, mailListActivity.class, PreferencesEditActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		Common.initColors(this);
		Common.initTextSize(this);
		Common.initAccuracy(this);
		BitmapStatic.initPhotos();

		// fill_mx_array отводит add_totals мест под строки totals
		Cursor cursor = mdbOpenHelper.getInstance(this).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM totals", null);
		if (cursor.moveToFirst()) Common.add_totals = cursor.getInt(0);
		cursor.close();

		// состояние, которое читают TrackService и экраны: демо-режим, id агента, разрешение GPS
		cursor = mdbOpenHelper.getInstance(this).getReadableDatabase().rawQuery("SELECT extid FROM agents", null);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(getString(R.string.prefs_agent_id), cursor.moveToFirst() ? cursor.getString(0) : "");
		cursor.close();
		editor.putBoolean(getString(R.string.prefs_demomode), myLog.inDemoMode(this));
		editor.putBoolean(TrackService.PREFERENCE_GPS_PERMISSION, gpsGranted());
		editor.commit();
		if (!gpsGranted())
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, CALLED_GPS_PERMISSION);
		try {startService(new Intent(this, TrackService.class));} catch (IllegalStateException e) {}

		ListView listView = (ListView) findViewById(R.id.listView_main);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < screens.length) {
					startActivity(new Intent(mainActivity.this, screens[position]));
				} else if (position == 9) {
					new AlertDialog.Builder(mainActivity.this).setTitle("Заявка на подключение")
							.setItems(new String[] { "Подключение к 1С", "Подключение к другой учетной системе", "Учет только на КПК" },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											startActivityForResult(new Intent(mainActivity.this, Zayavka.class).putExtra("which", which + 1), CALLED_ZAYAVKA);
										}
									}).show();
				}
			}
		});
	}

	private boolean gpsGranted() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CALLED_GPS_PERMISSION) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(TrackService.PREFERENCE_GPS_PERMISSION, gpsGranted()).commit();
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
		new BitmapNewTask(this).execute();
	}

	public void fillPhotoTree() {
		new BitmapPhotoTree(this).execute();
	}

	public void DialogReceivePhotos() {
	}
}
