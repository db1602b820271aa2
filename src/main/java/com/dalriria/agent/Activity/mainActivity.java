package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import com.dalriria.agent.Zayavka;
import com.dalriria.agent.mdbOpenHelper;

public final class mainActivity extends Activity {
	private static final int CALLED_ZAYAVKA = 12001;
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
