package com.dalriria.agent.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalriria.agent.Activity.ClientsActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

// Работы экрана клиентов: каждая с главного экрана, на строках, положенных в базу
@RunWith(RobolectricTestRunner.class)
public class ClientsJobsTest extends ClientsBase {

	private void clients() {
		row("clients", "extid", 100, "isgroup", 1, "parent", 0, "name", "Магазины", "namelow", "магазины", "debt", 0);
		row("clients", "extid", 1, "isgroup", 0, "parent", 100, "name", "Альфа", "namelow", "альфа", "debt", 1234.5, "uuid", "u-1");
		row("clients", "extid", 2, "isgroup", 0, "parent", 0, "name", "Бета", "namelow", "бета", "debt", 0);
		row("clients_magazins", "client", 1, "extid", 11, "name", "Точка на Ленина", "namelow", "точка на ленина");
	}

	@Test
	public void job1_browseGroupsRoutesAndSearch() {
		clients();
		pref(app.getString(R.string.prefs_search_tt), true);
		ClientsActivity a = openClients();
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		ListView path = (ListView) a.findViewById(R.id.listView_clientsOpen);
		assertEquals(Arrays.asList("Магазины", "Бета"), names(list));
		click(list, 0);
		assertEquals(Arrays.asList("Альфа"), names(list));
		assertEquals(Arrays.asList("Магазины"), names(path));
		click(path, 0);
		assertEquals(2, list.getAdapter().getCount());

		a.findViewById(R.id.imageView_clientsSearchON).performClick();
		((EditText) a.findViewById(R.id.editText_clientsSearch)).setText("аль");
		assertEquals(Arrays.asList("Альфа"), names(list));
		((CheckBox) a.findViewById(R.id.checkBox_tt)).setChecked(true);
		((EditText) a.findViewById(R.id.editText_clientsSearch)).setText("ленина");
		assertEquals(Arrays.asList("Альфа Точка на Ленина"), names(list));
		a.onBackPressed();
		assertTrue(!a.isFinishing());

		// с маршрутами: сразу маршрут текущего дня
		row("routes", "extid", 5, "name", "Сегодня", "dayofweek", dayOfWeek());
		row("routes", "extid", 6, "name", "Всегда", "dayofweek", 0);
		row("routes_clients", "route", 5, "client", 1, "magazin", 11, "orderfield", 1);
		row("routes_clients", "route", 6, "client", 2, "magazin", 0, "orderfield", 1);
		a = openClients();
		list = (ListView) a.findViewById(R.id.listViewClients);
		path = (ListView) a.findViewById(R.id.listView_clientsOpen);
		assertEquals(Arrays.asList("Альфа Точка на Ленина"), names(list));
		assertEquals(Arrays.asList("Сегодня"), names(path));
		click(path, 0);
		assertEquals(Arrays.asList("Всегда", "Сегодня", "Все контрагенты"), names(list));
		click(list, 2);
		assertEquals(Arrays.asList("Альфа", "Бета"), names(list));
	}
}
