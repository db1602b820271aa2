/*
 * Shared fixture for the payment and register tests. Before each test it closes and drops the
 * database helper, empties the listed tables and seeds one agent, firm 1 and client 10 with debt
 * 500. The instance fields ctx and db set there are used by row and one. Screens are opened from
 * mainActivity by list position, each next activity is built from its opener's recorded intent
 * after checking its class, and waitFor polls the main looper for work finished outside the test
 * thread.
 */
package com.dalriria.agent.payments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.ActivityPko.PkoActivity;
import com.dalriria.agent.ActivityPko.PkoListActivity;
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
import java.util.function.BooleanSupplier;

// Общее для тестов оплат и ККМ: чистая база с агентом, фирмой и клиентом, запуск экранов из главного списка
abstract class PaymentsBase {
	/**
	 * Positions in the main list, passed as both position and id: 3 opens the payments journal, 6
	 * the register journal.
	 */
	static final int ENTRY_PKO = 3, ENTRY_KKM = 6;
	Context ctx;
	SQLiteDatabase db;

	@Before
	public void freshDatabase() throws Exception {
		Field f = mdbOpenHelper.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		// An open helper from the previous test is closed before the field is cleared, so its
		// connection is not left open.
		if (f.get(null) != null) ((mdbOpenHelper) f.get(null)).close();
		f.set(null, null);
		ctx = RuntimeEnvironment.getApplication();
		db = mdbOpenHelper.getInstance(ctx).getWritableDatabase();
		// These tables are emptied so each test starts with only the rows seeded below.
		for (String t : new String[] {"agents", "firms", "clients", "clients_contracts", "clients_magazins", "dtypes", "unpaid_sales",
				"sales_return", "sales", "sale_goods", "pkos", "rkos", "checks", "check_goods", "kkm_log", "locations"}) db.delete(t, null, null);
		Common.client_extid = 0;
		Common.magazin_extid = 0;
		// так отвечает устройство без фиктивных координат
		Settings.Secure.putString(ctx.getContentResolver(), "mock_location", "0");
		row("agents", "code", "A7", "newip", "");
		row("firms", "extid", 1, "name", "Фирма 1");
		row("clients", "extid", 10, "name", "Ромашка", "inn", "7707083893", "debt", 500);
	}

	long row(String table, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		// Unlike the order fixture, this uses insert, which returns the new row id, or -1 instead
		// of throwing when the row is rejected.
		return db.insert(table, null, cv);
	}

	String one(String sql) {
		Cursor c = db.rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	static String now() {
		// Uses the same pattern, with milliseconds, as the ddate values seeded for payments,
		// register documents and logs.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	<T extends Activity> T fromMain(int entry, Class<T> screen) {
		// The main list is clicked at entry, and started then checks the activity this click
		// started.
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		shadowOf(main).clearNextStartedActivities();
		ListView list = main.findViewById(R.id.listView_main);
		list.performItemClick(null, entry, entry);
		return started(main, screen);
	}

	<T extends Activity> T started(Activity from, Class<T> screen) {
		// Fails with the intent's text if a different screen was started. If nothing was started,
		// next is null and the call throws NullPointerException.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (!screen.getName().equals(next.getComponent().getClassName())) throw new AssertionError(next.toString());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	// Новая оплата из журнала, клиент выбран в ClientSelection
	PkoActivity newPayment(int client) {
		// The new-document button asks for confirmation first. The new payment screen then starts
		// client selection for a result, which is answered with the given client instead of
		// running that screen.
		PkoListActivity list = fromMain(ENTRY_PKO, PkoListActivity.class);
		list.findViewById(R.id.button_newDoc).performClick();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		PkoActivity pko = started(list, PkoActivity.class);
		Intent select = shadowOf(pko).getNextStartedActivityForResult().intent;
		shadowOf(pko).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("client_extid", client).putExtra("client_name", "Клиент"));
		idle();
		return pko;
	}

	// Сохранить через «Записать» → «Сохранить изменения?» Да
	static void save(PkoActivity pko) {
		pko.findViewById(R.id.buttonPKO_Close).performClick();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Фоновые задачи (AsyncTask) идут в своём потоке: ждём не дольше 5 с
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give the 5 s limit, and each round idles the main looper so results
		// posted back from background work are processed. A final idle and check throw
		// AssertionError if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		if (!done.getAsBoolean()) throw new AssertionError("не дождались");
	}

	static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	// Нажать строку диалога (myDialogBuilder) по её тексту
	static void clickText(Dialog d, String text) {
		View v = find(d.getWindow().getDecorView(), text);
		// The error names the dialog and whether it is still showing, since the latest dialog may
		// already be closed.
		if (v == null) throw new AssertionError("нет " + text + " в " + d + " " + d.isShowing());
		v.performClick();
		idle();
	}

	private static View find(View v, String text) {
		// Unlike the order fixture's find, visibility is not checked, so hidden views with the
		// text can be matched.
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null) return r;
		}
		return null;
	}

	// Касание строки списка: как ListView, сперва getItemId (ставит курсор адаптера на строку)
	static void tap(ListView list, int position) {
		// The row view comes from the adapter with no recycled view, so the click passes a real
		// row as ListView would.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	static void choose(int item) {
		// Clicks the item at index item in the list of the latest AlertDialog.
		shadowOf((android.app.AlertDialog) latest()).clickOnItem(item);
		idle();
	}

	static String shown(Activity a, int id) {
		// Throws ClassCastException if the id does not belong to a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
