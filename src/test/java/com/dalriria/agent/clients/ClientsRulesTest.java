/*
 * Checks the client list's order rules in ClientsActivity and ClientSelection. The first rule is
 * the route and day check when the only-route preference is on. The second is a GPS distance check
 * before a visit is recorded. The third is the sales ban, and the limit on unsent orders. Each
 * test seeds rows through the base class, opens the screen, navigates the lists by displayed text,
 * and asserts on the last dialog, the next started activity or the database.
 */
package com.dalriria.agent.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Activity.ClientsActivity;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Правила, на которых стоят работы: маршрут и сегодняшний день, расстояние до точки, запрет продаж
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class ClientsRulesTest extends ClientsBase {
	/**
	 * Message of the dialog that refuses a client outside today's route; used by both the
	 * ClientsActivity and the ClientSelection checks.
	 */
	private static final String OFF_ROUTE = "Контрагент не включен в маршрут текущего дня!";

	/**
	 * Inserts a top-level, non-group client with zero debt, keeping namelow as the lowercased copy
	 * of the name.
	 */
	private void client(int extid, String name) {
		row("clients", "extid", extid, "isgroup", 0, "parent", 0, "name", name, "namelow", name.toLowerCase(), "debt", 0);
	}

	private static CharSequence message() {
		return shadowOf((AlertDialog) lastDialog()).getMessage();
	}

	/**
	 * Finds the client by its row text, opens its menu and picks "Новый Заказ". Returns the intent
	 * that was started, or null when a rule blocked the order.
	 */
	private Intent newOrder(ClientsActivity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		click(list, names(list).indexOf(name));
		clickText(lastDialog(), "Новый Заказ");
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void routeAndTodayChecks() {
		client(1, "Альфа");
		client(2, "Бета");
		client(3, "Гамма");
		row("clients_magazins", "client", 1, "extid", 11, "name", "Ленина", "namelow", "ленина");
		row("routes", "extid", 5, "name", "Сегодня", "dayofweek", dayOfWeek());
		row("routes", "extid", 6, "name", "Всегда", "dayofweek", 0);
		// A value one day after today: for a dayOfWeek() of 3 this gives 4, and 7 wraps to 1.
		row("routes", "extid", 7, "name", "Завтра", "dayofweek", dayOfWeek() % 7 + 1);
		row("routes_clients", "route", 5, "client", 1, "magazin", 11, "orderfield", 1);
		row("routes_clients", "route", 6, "client", 2, "magazin", 0, "orderfield", 1);
		row("routes_clients", "route", 7, "client", 3, "magazin", 0, "orderfield", 1);
		pref(app.getString(R.string.prefs_onlyroute), true);

		ClientsActivity a = openClients();
		// Альфа is on today's route with shop 11, so its row shows the shop name and the order
		// opens without asking for a date.
		assertEquals(false, newOrder(a, "Альфа Ленина").getBooleanExtra("askdate", true));
		ListView path = (ListView) a.findViewById(R.id.listView_clientsOpen);
		// Position 0 of the path list returns to the top level. From there the "Все контрагенты"
		// group reaches Гамма, whose only route is tomorrow's.
		click(path, 0);
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		click(list, names(list).indexOf("Все контрагенты"));
		click(list, names(list).indexOf("Гамма"));
		assertEquals(OFF_ROUTE, message());
		assertNull(shadowOf(a).getNextStartedActivity());
		// маршрут с днем 0 проходит проверку, но не сегодняшний: заказ спросит дату
		assertEquals(true, newOrder(a, "Бета").getBooleanExtra("askdate", false));

		// Selection mode for client 2. Picking it under tomorrow's route is refused and the screen
		// stays open. Under the day-0 route it is returned with askdate set.
		ClientSelection sel = Robolectric.buildActivity(ClientSelection.class, new Intent(app, ClientSelection.class).putExtra("client_extid", 2)).setup().get();
		list = (ListView) sel.findViewById(R.id.listViewClients);
		click((ListView) sel.findViewById(R.id.listView_clientsOpen), 0);
		click(list, names(list).indexOf("Завтра"));
		click(list, 0);
		assertEquals(OFF_ROUTE, message());
		assertFalse(sel.isFinishing());
		click((ListView) sel.findViewById(R.id.listView_clientsOpen), 0);
		click(list, names(list).indexOf("Всегда"));
		click(list, 0);
		assertTrue(sel.isFinishing());
		assertEquals(2, shadowOf(sel).getResultIntent().getIntExtra("client_extid", 0));
		assertEquals(true, shadowOf(sel).getResultIntent().getBooleanExtra("askdate", false));
	}

	/**
	 * Taps the visit marker on the first client row, leaves the password empty and confirms. This
	 * assumes the only client is in row 0.
	 */
	private void markVisit(ClientsActivity a) {
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		rowView(list, 0).findViewById(R.id.row_clients_isgroup).performClick();
		((EditText) lastDialog().findViewById(R.id.editText_pass)).setText("");
		button(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void distanceCheckBeforeVisit() {
		client(2, "Бета");
		row("clients_points", "client", 2, "magazin", 0, "latitude", 55.75, "longitude", 37.61, "sent", 1);
		pref(app.getString(R.string.prefs_gpsvisit), true);
		gpsOn();
		ClientsActivity a = openClients();
		markVisit(a);
		// This fix lies 0.01 degree north of the stored point at the same longitude and is
		// reported as 1112. An identical fix reports 0.
		fix(55.76, 37.61);
		assertEquals("Отклонение от координат точки составляет: 1112", message().toString());
		button(DialogInterface.BUTTON_NEGATIVE); // повторить поиск: без точки посещение не пишется
		assertTrue(lastDialog().isShowing());
		// Advances the main looper 21 seconds so timers posted in that span run, then checks that
		// no visit was written.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
		assertEquals(0, count("SELECT COUNT(*) FROM visits"));

		markVisit(a);
		fix(55.75, 37.61);
		assertEquals("Отклонение от координат точки составляет: 0", message().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count("SELECT COUNT(*) FROM visits WHERE client=2"));
	}

	@Test
	public void salesBanAndUnsentOrdersLimit() {
		client(2, "Бета");
		// A sales ban plus a "#order_message" property: the order is refused, and the property's
		// info text becomes the dialog message.
		db.execSQL("UPDATE clients SET salesban=1");
		row("clients_properties", "client", 2, "magazin", 0, "name", "#order_message", "info", "Долг более 30 дней");
		ClientsActivity a = openClients();
		assertNull(newOrder(a, "Бета"));
		assertEquals("Закрыта выписка!", shadowOf((AlertDialog) lastDialog()).getTitle());
		assertEquals("Долг более 30 дней", message());

		db.execSQL("UPDATE clients SET salesban=0");
		// With prefs_sentlevel "1", one unsent order dated today blocks a new one. Once it is
		// marked sent, OrderActivity starts.
		pref(app.getString(R.string.prefs_sentlevel), "1");
		row("orders", "id", 1, "client", 2, "magazin", 0, "sent", 0, "dont_sent", 0, "ddate", TODAY + " 10:00:00.000");
		assertNull(newOrder(a, "Бета"));
		assertEquals("Новый документ нельзя вводить пока не отправите созданные! Выполните обмен данными!", message());

		db.execSQL("UPDATE orders SET sent=1");
		assertEquals(OrderActivity.class.getName(), newOrder(a, "Бета").getComponent().getClassName());
	}
}
