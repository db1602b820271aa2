/*
 * Robolectric tests of the client screen's jobs. Each test inserts rows with clients() and more
 * tables, opens ClientsActivity from the main menu, taps rows, menu texts and dialog buttons, and
 * checks list contents, the started intents with their extras, and the database rows written.
 * ManagedDialogs is installed so managed dialogs go through onCreateDialog(int, Bundle) and
 * onPrepareDialog the way they do on a device. GPS-dependent steps finish only after fix delivers
 * a location.
 */
package com.dalriria.agent.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.Activity.ClientInfo;
import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Activity.ClientsActivity;
import com.dalriria.agent.Photo.TakePhotoActivity;
import com.dalriria.agent.Activity.RegAppActivity;
import com.dalriria.agent.Activity.ScoActivity;
import com.dalriria.agent.Activity.VisitListActivity;
import com.dalriria.agent.ActivityFilledForm.FilledFormActivity;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportActivity;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.ActivityPko.PkoActivity;
import com.dalriria.agent.ActivityRetorder.RetorderActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

// Работы экрана клиентов: каждая с главного экрана, на строках, положенных в базу
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class ClientsJobsTest extends ClientsBase {

	/**
	 * Top level: group 100 «Магазины» holding Альфа (extid 1, with debt and uuid u-1), plus Бета
	 * (extid 2); Альфа has outlet 11.
	 */
	private void clients() {
		row("clients", "extid", 100, "isgroup", 1, "parent", 0, "name", "Магазины", "namelow", "магазины", "debt", 0);
		row("clients", "extid", 1, "isgroup", 0, "parent", 100, "name", "Альфа", "namelow", "альфа", "debt", 1234.5, "uuid", "u-1");
		row("clients", "extid", 2, "isgroup", 0, "parent", 0, "name", "Бета", "namelow", "бета", "debt", 0);
		row("clients_magazins", "client", 1, "extid", 11, "name", "Точка на Ленина", "namelow", "точка на ленина");
	}

	@Test
	public void browseGroupsRoutesAndSearch() {
		clients();
		// Turns on the option behind checkBox_tt, so outlet names can be searched.
		pref(app.getString(R.string.prefs_search_tt), true);
		ClientsActivity a = openClients();
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		ListView path = (ListView) a.findViewById(R.id.listView_clientsOpen);
		// The group is listed before Бета although Б sorts before М.
		assertEquals(Arrays.asList("Магазины", "Бета"), names(list));
		// Opening the group shows its child, and the path list gains the group's row.
		click(list, 0);
		assertEquals(Arrays.asList("Альфа"), names(list));
		assertEquals(Arrays.asList("Магазины"), names(path));
		// Path row 0 maps to TOP_PARENT_ID, so the top level with two rows returns.
		click(path, 0);
		assertEquals(2, list.getAdapter().getCount());

		a.findViewById(R.id.imageView_clientsSearchON).performClick();
		((EditText) a.findViewById(R.id.editText_clientsSearch)).setText("аль");
		// The query matches in lower case against namelow.
		assertEquals(Arrays.asList("Альфа"), names(list));
		((CheckBox) a.findViewById(R.id.checkBox_tt)).setChecked(true);
		((EditText) a.findViewById(R.id.editText_clientsSearch)).setText("ленина");
		// With the outlet box checked, a row shows the client and outlet names joined by a space.
		assertEquals(Arrays.asList("Альфа Точка на Ленина"), names(list));
		a.onBackPressed();
		// While a search is open, Back stays on the screen instead of finishing it.
		assertTrue(!a.isFinishing());

		// с маршрутами: сразу маршрут текущего дня
		row("routes", "extid", 5, "name", "Сегодня", "dayofweek", dayOfWeek());
		// Route 5 falls on today's weekday (see dayOfWeek); route 6 has day 0.
		row("routes", "extid", 6, "name", "Всегда", "dayofweek", 0);
		row("routes_clients", "route", 5, "client", 1, "magazin", 11, "orderfield", 1);
		row("routes_clients", "route", 6, "client", 2, "magazin", 0, "orderfield", 1);
		a = openClients();
		list = (ListView) a.findViewById(R.id.listViewClients);
		path = (ListView) a.findViewById(R.id.listView_clientsOpen);
		// The screen opens on today's route, whose only stop is Альфа's outlet 11.
		assertEquals(Arrays.asList("Альфа Точка на Ленина"), names(list));
		assertEquals(Arrays.asList("Сегодня"), names(path));
		click(path, 0);
		// Tapping the path lists the routes, with «Все контрагенты» as the last row; choosing it
		// shows every client without groups.
		assertEquals(Arrays.asList("Всегда", "Сегодня", "Все контрагенты"), names(list));
		click(list, 2);
		assertEquals(Arrays.asList("Альфа", "Бета"), names(list));
	}

	// пункт меню клиента -> экран и его extras
	private android.content.Intent menu(ClientsActivity a, String item) {
		// Taps Бета, picks the menu text in the dialog and returns the intent that was started.
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		click(list, names(list).indexOf("Бета"));
		clickText(lastDialog(), item);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void clientMenuOpensScreens() {
		clients();
		// The uuid u-2 appears as the client parameter of the Дебиторка link.
		db.execSQL("UPDATE clients SET uuid='u-2' WHERE extid=2");
		// The db_id in the expected link, 123, comes from the digits of the user value au123.
		db.execSQL("UPDATE agents SET usestring='host=h;user=au123;password=secret'");
		// One task for Бета makes the menu show «Задачи: 1».
		row("tasks", "id", 7, "name", "Выложить товар", "client", 2, "magazin", 0, "ddate", "", "number", TODAY + " 09:00");
		row("templates", "id", 3, "name", "Анкета");
		// Enabled before the menu is expected to contain «Дебиторка».
		pref(app.getString(R.string.prefs_debitorka), true);
		ClientsActivity a = openClients();

		android.content.Intent i = menu(a, "Новый Заказ");
		assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
		// A document id of 0 opens a new document.
		assertEquals(0, i.getIntExtra("order_id", -1));
		assertEquals(2, i.getIntExtra("client_extid", -1));
		assertEquals(0, i.getIntExtra("magazin_extid", -1));
		assertEquals("Бета", i.getStringExtra("client_name"));
		// askdate is expected false when the order is started from the client menu.
		assertEquals(false, i.getBooleanExtra("askdate", true));
		i = menu(a, "Новая Оплата");
		assertEquals(PkoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("pko_id", -1));
		assertEquals(2, i.getIntExtra("client_extid", -1));
		i = menu(a, "Новый Фотоотчет");
		assertEquals(GoodsReportActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("goods_report_id", -1));
		i = menu(a, "Новый Возврат");
		assertEquals(RetorderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("retorder_id", -1));
		i = menu(a, "Новая Анкета");
		assertEquals(FilledFormActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("filledform_id", -1));
		i = menu(a, "Журнал посещений");
		assertEquals(VisitListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("client_extid", -1));
		i = menu(a, "Задачи: 1");
		assertEquals(ScoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("sco_id", -1));
		assertEquals(2, i.getIntExtra("client_extid", -1));
		i = menu(a, "Дебиторка");
		// Дебиторка opens an ACTION_VIEW link instead of an app screen.
		assertEquals(android.content.Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://images.vendor.example/show_debt.php?db_id=123&db_pass=secret&client=u-2", i.getDataString());
		i = menu(a, "QR-код для приложения Заказ");
		assertEquals(RegAppActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("client_extid", -1));
		assertEquals("Бета", i.getStringExtra("client_name"));
	}

	@Test
	public void markVisitWithOutletTypeAndGps() {
		clients();
		// A second outlet makes the visit flow ask which outlet.
		row("clients_magazins", "client", 1, "extid", 12, "name", "Точка на Мира", "namelow", "точка на мира");
		row("dtypes", "extid", 4, "name", "Плановый", "visits", 1);
		// Two document types with visits=1 make the flow ask for the visit type.
		row("dtypes", "extid", 5, "name", "Внеплановый", "visits", 1);
		gpsOn();
		ClientsActivity a = openClients();
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		click(list, 0);
		// On Альфа's row the row_clients_isgroup icon starts marking a visit.
		rowView(list, 0).findViewById(R.id.row_clients_isgroup).performClick();
		android.app.AlertDialog d = (android.app.AlertDialog) lastDialog();
		((EditText) d.findViewById(R.id.editText_pass)).setText("был");
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		// Item 1 is the second outlet, extid 12; the next item 1 is type extid 5.
		shadowOf((android.app.AlertDialog) lastDialog()).clickOnItem(1); // Точка на Мира
		shadowOf((android.app.AlertDialog) lastDialog()).clickOnItem(1); // Внеплановый
		// The dialog stays open until a GPS fix arrives.
		assertTrue(lastDialog().isShowing());
		fix(55.75, 37.61);
		android.database.Cursor c = db.rawQuery("SELECT client, magazin, dtype, info, number, sent FROM visits", null);
		assertTrue(c.moveToFirst());
		// Expected: client 1, outlet 12, type 5, info «был», number A700000001 and sent 0.
		assertEquals("1 12 5 был A700000001 0", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getInt(5));
		c.close();
		// The location row is tied to the visit by doctype and docnumber, with the latitude from
		// the fix.
		assertEquals(1, count("SELECT COUNT(*) FROM locations WHERE doctype='visits' AND docnumber='A700000001' AND latitude=55.75"));
	}

	// снимок «камеры»: файл, который TakePhotoActivity заполняет, и ее результат
	private void takePhoto(ClientInfo info) throws Exception {
		// addPhoto starts TakePhotoActivity for a result, with the target path in the fileName
		// extra.
		info.findViewById(R.id.clientInfo_addPhoto).performClick();
		android.content.Intent cam = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(TakePhotoActivity.class.getName(), cam.getComponent().getClassName());
		java.io.FileOutputStream out = new java.io.FileOutputStream(cam.getStringExtra("fileName"));
		// A 64×48 JPEG is written to that path where the camera would save its picture.
		android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		int before = count("SELECT COUNT(*) FROM clients_photos WHERE sent=1");
		shadowOf(info).receiveResult(cam, android.app.Activity.RESULT_OK, null);
		// Handling the result finishes off the main thread, so the loop polls up to 50 times at
		// 100 ms for another sent=1 row; a timeout ends silently and the asserts that follow catch
		// it.
		for (int i = 0; i < 50 && count("SELECT COUNT(*) FROM clients_photos WHERE sent=1") == before; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	@Test
	public void clientInfoPropertiesPhotosMapPoint() throws Exception {
		clients();
		// Rows for the client (magazin 0), for outlet 11, and one named #order_message.
		row("clients_properties", "client", 1, "magazin", 0, "name", "Адрес", "info", "ул. Ленина 1");
		row("clients_properties", "client", 1, "magazin", 11, "name", "Адрес", "info", "ул. Ленина 1а");
		row("clients_properties", "client", 1, "magazin", 0, "name", "#order_message", "info", "скрыто");
		// A stored point for outlet 11 gives the map its first centre.
		row("clients_points", "client", 1, "magazin", 11, "latitude", 55.7, "longitude", 37.6, "sent", 1);
		gpsOn();
		ClientsActivity a = openClients();
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		click(list, 0);
		// The info icon on Альфа's row opens ClientInfo.
		rowView(list, 0).findViewById(R.id.imageView_clientInfo).performClick();
		ClientInfo info = follow(a, ClientInfo.class);
		android.view.View props = info.findViewById(R.id.clientInfo_layout);
		assertEquals("Точка на Ленина", ((android.widget.TextView) info.findViewById(R.id.clientInfo_magazine)).getText().toString());
		// The outlet's address is shown, while the #order_message property is not.
		assertTrue(findText(props, "ул. Ленина 1а") != null && findText(props, "скрыто") == null);

		android.webkit.WebView web = (android.webkit.WebView) info.findViewById(R.id.webView);
		info.findViewById(R.id.clientInfo_buttonShowMap).performClick();
		// The map HTML is centred on the stored point.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("center: [55.7,37.6]"));
		info.findViewById(R.id.clientInfo_buttonShowMap).performClick();

		takePhoto(info);
		// After one shot, a sent=0 row for client 1 and outlet 11 exists next to a sent=1 row
		// named 1_11_0.
		assertEquals(1, count("SELECT COUNT(*) FROM clients_photos WHERE client=1 AND magazin=11 AND sent=0"));
		assertEquals(1, count("SELECT COUNT(*) FROM clients_photos WHERE name='1_11_0' AND sent=1"));
		assertEquals(android.view.View.VISIBLE, info.findViewById(R.id.clientInfo_layoutPhotoFull).getVisibility());
		info.findViewById(R.id.clientInfo_addPhoto).performClick(); // «Скрыть фото»
		takePhoto(info);
		// удалить первое фото: остается строка второго
		((android.view.ViewGroup) info.findViewById(R.id.clientInfo_photoIcons)).getChildAt(0).performClick();
		info.findViewById(R.id.clientInfo_deletePhoto).performClick();
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("SELECT COUNT(*) FROM clients_photos WHERE name='1_11_0'"));
		assertEquals(1, count("SELECT COUNT(*) FROM clients_photos WHERE name='1_11_1'"));
		// The second photo is 1_11_1; the sent=0 row survives the deletion.
		assertEquals(1, count("SELECT COUNT(*) FROM clients_photos WHERE sent=0"));

		info.findViewById(R.id.clientInfo_buttonPoint).performClick();
		// The point flow asks once before waiting for the fix and once after it.
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		fix(55.8, 37.7);
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		// The saved point is marked sent=0 with the new coordinates, and the map re-centres on
		// them.
		assertEquals(1, count("SELECT COUNT(*) FROM clients_points WHERE client=1 AND magazin=11 AND sent=0 AND latitude=55.8 AND longitude=37.7"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("center: [55.8,37.7]"));
	}

	@Test
	public void clientSelectionReturnsChosenClient() {
		clients();
		// как OrderHeader: client_extid кладется как int
		ClientSelection sel = org.robolectric.Robolectric.buildActivity(ClientSelection.class,
				new android.content.Intent(app, ClientSelection.class).putExtra("client_extid", 1)).setup().get();
		ListView list = (ListView) sel.findViewById(R.id.listViewClients);
		assertEquals(Arrays.asList("Альфа"), names(list));
		assertEquals(Arrays.asList("Магазины"), names((ListView) sel.findViewById(R.id.listView_clientsOpen)));
		click(list, 0);
		// Tapping a row finishes the screen with RESULT_OK and the chosen client's extras.
		assertTrue(sel.isFinishing());
		android.content.Intent r = shadowOf(sel).getResultIntent();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(sel).getResultCode());
		assertEquals(1, r.getIntExtra("client_extid", -1));
		assertEquals(0, r.getIntExtra("magazin_extid", -1));
		assertEquals("Альфа", r.getStringExtra("client_name"));
		assertEquals(false, r.getBooleanExtra("askdate", true));
	}

	@Test
	public void visitJournalOverDateRange() {
		clients();
		row("dtypes", "extid", 4, "name", "Плановый", "visits", 1);
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.MONTH, -1);
		String monthAgo = f.format(c.getTime());
		// c now points three months back and is reused below to set the start date.
		c.add(java.util.Calendar.MONTH, -2);
		String threeMonthsAgo = f.format(c.getTime());
		row("visits", "id", 1, "client", 2, "magazin", 0, "dtype", 4, "info", "был", "ddate", TODAY + " 10:15:00.000", "sent", 1);
		row("visits", "id", 2, "client", 2, "magazin", 0, "dtype", 0, "info", "звонок", "ddate", monthAgo + " 11:00:00.000", "sent", 0);
		row("visits", "id", 3, "client", 2, "magazin", 0, "dtype", 0, "info", "давно", "ddate", threeMonthsAgo + " 12:00:00.000", "sent", 1);
		// The visit for Альфа must never appear in Бета's journal.
		row("visits", "id", 4, "client", 1, "magazin", 11, "dtype", 0, "info", "чужой", "ddate", TODAY + " 09:00:00.000", "sent", 0);
		ClientsActivity a = openClients();
		ListView clients = (ListView) a.findViewById(R.id.listViewClients);
		click(clients, names(clients).indexOf("Бета"));
		clickText(lastDialog(), "Журнал посещений");
		VisitListActivity v = follow(a, VisitListActivity.class);
		ListView list = (ListView) v.findViewById(R.id.listView_docsList);
		// The default range holds today's and the month-old visits; a known type prefixes the
		// info, while type 0 shows the info alone.
		assertEquals(Arrays.asList("Плановый был", "звонок"), names(list));
		android.view.View first = rowView(list, 0);
		assertEquals("10:15", ((android.widget.TextView) first.findViewById(R.id.row_docs_time)).getText().toString());
		// Characters 8–10 of yyyy-MM-dd are the day and 5–7 the month, so the date shows as dd.MM.
		assertEquals(TODAY.substring(8, 10) + "." + TODAY.substring(5, 7), ((android.widget.TextView) first.findViewById(R.id.row_docs_date)).getText().toString());
		// The first row (sent 1) is expected in Common.color_red.
		assertEquals(com.dalriria.agent.Common.color_red, ((android.widget.TextView) first.findViewById(R.id.row_docs_time)).getCurrentTextColor());
		v.findViewById(R.id.docsList_dateFrom).performClick();
		android.app.DatePickerDialog dp = (android.app.DatePickerDialog) lastDialog();
		// Moving the start date back three months brings «давно» into the list.
		dp.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Плановый был", "звонок", "давно"), names(list));
	}

	private static java.util.List<android.widget.TextView> todo(ScoActivity sco) {
		// Each visible «Выполнить» button is one open stage or task.
		return findAll(sco.findViewById(R.id.layout_SCO), "Выполнить", new java.util.ArrayList<android.widget.TextView>());
	}

	@Test
	public void scoStagesDoneRefusedAndTask() {
		clients();
		row("sco_clients", "id", 9, "client", 2, "magazin", 0);
		// Six stages, npp 1 to 6, each with ntype equal to its position.
		for (int n = 1; n <= 6; n++) row("sco_stages", "id", 9, "npp", n, "ntype", n, "dtype", 0);
		row("tasks", "id", 7, "name", "Выложить товар", "user", "Иванов", "client", 2, "magazin", 0, "ddate", "", "number", TODAY + " 09:00");
		gpsOn();
		ClientsActivity a = openClients();
		ListView list = (ListView) a.findViewById(R.id.listViewClients);
		click(list, names(list).indexOf("Бета"));
		ScoActivity sco = follow(a, ScoActivity.class);
		// Opening Бета goes straight to ScoActivity; six stages plus one task give seven open
		// items.
		assertEquals(7, todo(sco).size());

		todo(sco).get(0).performClick(); // визит
		((EditText) lastDialog().findViewById(R.id.editText_pass)).setText("на месте");
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		fix(55.75, 37.61);
		assertEquals(1, count("SELECT COUNT(*) FROM visits WHERE client=2 AND info='на месте'"));
		assertEquals(6, todo(sco).size());

		todo(sco).get(0).performClick(); // заказ: «Да»
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		android.content.Intent i = shadowOf(sco).getNextStartedActivityForResult().intent;
		assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("order_id", -1));
		// mx 0 is expected in the intent for the order stage.
		assertEquals(0, i.getIntExtra("mx", -1));
		// This order row plays the part of the saved order, so the stage counts as done once the
		// result is delivered.
		row("orders", "id", 1, "client", 2, "magazin", 0, "mx", 0, "sent", 0, "ddate", TODAY + " 10:00:00.000");
		shadowOf(sco).receiveResult(i, android.app.Activity.RESULT_OK, null);
		assertEquals(5, todo(sco).size());
		// A finished order stage offers «Изменить».
		assertTrue(findText(sco.findViewById(R.id.layout_SCO), "Изменить") != null);

		todo(sco).get(0).performClick(); // оплата: «Отказ»
		button(android.content.DialogInterface.BUTTON_NEGATIVE);
		((EditText) lastDialog().findViewById(R.id.editText_pass)).setText("нет денег");
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		fix(55.75, 37.61);
		// The refusal is stored for stage type 3 with the reason and a number that starts with A7.
		assertEquals(1, count("SELECT COUNT(*) FROM rejects WHERE client=2 AND ntype=3 AND dtype=0 AND info='нет денег' AND number='A700000001'"));
		assertEquals(4, todo(sco).size());

		// With three items closed, the open ones are stages 4–6 and the task, so index 3 is the
		// task.
		todo(sco).get(3).performClick(); // задача
		((EditText) lastDialog().findViewById(R.id.editText_pass)).setText("сделано");
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		fix(55.75, 37.61);
		// Completing the task sets its ddate to a value later than today's date string and stores
		// the info text.
		assertEquals(1, count("SELECT COUNT(*) FROM tasks WHERE id=7 AND ddate>'" + TODAY + "' AND info='сделано'"));
		// The location row for a task uses its id, 7, as docnumber.
		assertEquals(1, count("SELECT COUNT(*) FROM locations WHERE doctype='tasks' AND docnumber='7'"));
		assertEquals(3, todo(sco).size());

		sco.onBackPressed(); // незакрытые этапы: подтверждение
		button(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(sco.isFinishing());
		// Confirming the exit finishes with RESULT_OK even though stages are still open.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(sco).getResultCode());
	}
}
