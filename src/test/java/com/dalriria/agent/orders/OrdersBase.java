/*
 * Shared static fixture for the order tests. Each test gets a new database helper; rows are
 * inserted with row, order and line, preferences with pref, and single values are read with one.
 * Navigation helpers go from mainActivity to the order journal and on to OrderActivity, building
 * each next activity with start from the intent the previous one recorded. click and find locate
 * widgets by their visible text, and the main looper is idled after each UI step so posted work
 * and dialogs are in place before the next step.
 */
package com.dalriria.agent.orders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

// Общие данные и шаги для тестов заказов: строки в базе, вход из mainActivity, нажатия в диалогах
abstract class OrdersBase {
	/**
	 * Computed once when the class loads; tests append a time of day to form order dates.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	// у каждого теста своя база: сбрасываем синглтон помощника и выбранного в журнале клиента
	@Before
	public void freshDatabase() throws Exception {
		// Setting the private static field to null makes the next getInstance call, reached
		// through db(), build a new helper. The previous helper is not closed here.
		Field f = mdbOpenHelper.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		Common.client_extid = 0;
		Common.magazin_extid = 0;
	}

	static SQLiteDatabase db() {
		// Every call goes through getInstance, so the first call after the reset creates the
		// helper for this test.
		return mdbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	static void row(String table, Object... kv) {
		// kv alternates column name and value. Each value is stored as text via String.valueOf, so
		// null becomes "null", and an odd-length array throws at kv[i + 1]. insertOrThrow throws
		// on a rejected row, failing the test at the seed step. For example, row("stocks",
		// "extid", 1, "name", "X") writes extid "1".
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		db().insertOrThrow(table, null, cv);
	}

	static void pref(int key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// The key is resolved from a string resource. A Boolean is stored as boolean and any other
		// value is cast to String, so an Integer would throw ClassCastException. commit writes
		// synchronously, so a screen started next reads the new value.
		String k = RuntimeEnvironment.getApplication().getString(key);
		if (value instanceof Boolean) e.putBoolean(k, (Boolean) value); else e.putString(k, (String) value);
		e.commit();
	}

	static String one(String sql) {
		// Returns the first column of the first row. null means either no rows or a NULL value,
		// which the tests use to assert that a row is gone.
		Cursor c = db().rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	// справочники: агент, клиенты с точкой и договором, фирма, склад, тип цен, группа и два товара с ценами
	static void seedCatalog() {
		// Pricelist 1 gives 101 at 20 and 102 at 75, the prices behind the sums asserted in the
		// order tests; group 100 is their parent.
		row("agents", "extid", 7, "name", "Агент", "code", "A7", "newip", "srv", "stockname", "Основной", "stock", 0, "base_price", 0, "toround", 2, "grant_price", 1, "grant_discount", 1, "lastconnection", TODAY);
		row("clients", "extid", 1, "name", "Клиент А", "namelow", "клиент а", "isgroup", 0, "parent", 0, "salesban", 0);
		row("clients", "extid", 2, "name", "Клиент Б", "namelow", "клиент б", "isgroup", 0, "parent", 0, "salesban", 0);
		row("clients_magazins", "client", 1, "extid", 11, "name", "Точка 1", "ptype", 0);
		row("clients_contracts", "client", 1, "extid", 21, "firm", 1, "name", "Договор 1", "pricelist", 1, "discount", 0, "principal", 1, "debtlimit", 0, "deferment", 0);
		row("firms", "extid", 1, "name", "ООО Фирма", "onlypko", 0, "torg12name", "ООО Фирма полное");
		row("stocks", "extid", 1, "name", "Склад 1");
		row("pricelists", "extid", 1, "name", "Опт");
		row("goods", "extid", 100, "parent", 0, "isgroup", 1, "islevel", 1, "name", "Напитки", "namelow", "напитки", "unitname", "", "wt", 0);
		row("goods", "extid", 101, "parent", 100, "isgroup", 0, "islevel", 2, "name", "Вода", "namelow", "вода", "unitname", "шт", "wt", 0.5);
		row("goods", "extid", 102, "parent", 100, "isgroup", 0, "islevel", 2, "name", "Сок", "namelow", "сок", "unitname", "шт", "wt", 1);
		row("goods_pricelists", "good", 100, "pricelist", 1, "isgroup", 1, "islevel", 1, "name", "Напитки", "namelow", "напитки", "parent", 0, "price", 0, "amount", 0);
		row("goods_pricelists", "good", 101, "pricelist", 1, "isgroup", 0, "islevel", 2, "name", "Вода", "namelow", "вода", "parent", 100, "price", 20, "amount", 50);
		row("goods_pricelists", "good", 102, "pricelist", 1, "isgroup", 0, "islevel", 2, "name", "Сок", "namelow", "сок", "parent", 100, "price", 75, "amount", 30);
	}

	static void order(long id, int client, String ddate, double dsum, int sent) {
		// number repeats id, magazin and contract are 0, and ddate2 equals ddate.
		row("orders", "id", id, "number", id, "ddate", ddate, "ddate2", ddate, "client", client, "magazin", 0, "firm", 1, "stock", 1, "pricelist", 1,
				"contract", 0, "dsum", dsum, "sent", sent, "dont_sent", 0, "doc_status", 0, "extid", "", "info", "", "deliverydate", "", "dtype", 0, "dtype2", 0,
				"discount", 0, "discount1", 0, "discount2", 0, "mx", 0, "psum", 0, "profit", 0, "id1", 0);
	}

	static void line(long id, int good, double quantity, double price, double dsum) {
		// id is the owning order's id. multiplier is 1 and discount 0, so dsum is passed in
		// already computed.
		row("orders_goods", "id", id, "good", good, "quantity", quantity, "price", price, "dsum", dsum, "unit", 0, "multiplier", 1, "discount", 0,
				"project", 0, "info", "", "profit", 0, "upcount", 0);
	}

	static void idle() {
		// Runs every task queued on the main looper, so dialogs, results and list updates posted
		// by a click are in place before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// вход в журнал заказов, как в программе: пункт "Заказы" главного экрана
	static Activity openJournal() {
		// setup takes mainActivity through create, start and resume. Clearing its started
		// activities leaves only the one the click starts; row 1, used as both position and id, is
		// the order journal.
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		ListView list = main.findViewById(R.id.listView_main);
		list.performItemClick(null, 1, 1);
		return start(shadowOf(main).getNextStartedActivity());
	}

	// первый заказ журнала: «Просмотр заказа»
	static OrderActivity viewFirstOrder() {
		// Row 0 of the journal opens an item menu whose "Просмотр заказа" entry starts
		// OrderActivity from the journal.
		Activity list = openJournal();
		ListView docs = list.findViewById(R.id.listView_docsList);
		docs.performItemClick(null, 0, docs.getAdapter().getItemId(0));
		idle();
		click(lastDialog(), "Просмотр заказа");
		return start(shadowOf(list).getNextStartedActivity());
	}

	// новый заказ из журнала с отбором по клиенту: журнал передаёт клиента в OrderActivity
	static Intent newOrderIntent(int client) {
		Activity list = openJournal();
		// The filter icon starts client selection; instead of running it, the test returns
		// RESULT_OK with client_extid and client_name. If the latest dialog is an AlertDialog, its
		// negative button is pressed; then a new order is confirmed with the positive button. The
		// intent is returned unstarted, so the caller builds OrderActivity itself and can look at
		// the dialogs it shows on start.
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		Intent sel = shadowOf(list).getNextStartedActivity();
		shadowOf(list).receiveResult(sel, Activity.RESULT_OK, new Intent().putExtra("client_extid", client).putExtra("client_name", "Клиент"));
		idle();
		if (lastDialog() instanceof AlertDialog) ((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(list).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			// The intent must name an explicit component, since the class is loaded from its name.
			// setup runs the activity up to resume, and idle settles its posted work. A missing
			// class is rethrown unchecked.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T a = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Dialog lastDialog() {
		// This is the latest dialog ever shown, which may already be dismissed.
		return ShadowDialog.getLatestDialog();
	}

	// нажатие на пункт диалога или экрана по его тексту
	static void click(View root, String text) {
		// A missing item fails with an AssertionError naming the text; after the click the looper
		// is idled.
		View v = find(root, text);
		if (v == null) throw new AssertionError("нет пункта: " + text);
		v.performClick();
		idle();
	}

	static void click(Dialog d, String text) {
		click(d.getWindow().getDecorView(), text);
	}

	static View find(View v, String text) {
		// A depth-first search that returns the first match. Only the matching TextView's own
		// visibility is checked, so a visible text inside a hidden parent can still match. Buttons
		// match too, as they are TextViews; text is trimmed before the exact comparison.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().trim().equals(text)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
