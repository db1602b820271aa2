/*
 * Base class for Robolectric tests of returns. Before each test it aligns the clock, resets
 * Common.client_extid, drops and recreates the database helper, and seeds one client with a point
 * and a contract, two operation types, and a goods group holding two priced items. start builds a
 * screen from a queued Intent and records its controller, so destroy can later take that screen
 * through its lifecycle. forResult finds the queued launch of a given screen, and answer feeds a
 * result back to it. These helpers combine into openJournal, newReturnHeader and newReturn, which
 * walk the main screen → journal → new return → header → client path used by every test.
 */
package com.dalriria.agent.returns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.ActivityRetorder.RetorderActivity;
import com.dalriria.agent.ActivityRetorder.RetorderHeader;
import com.dalriria.agent.ActivityRetorder.RetorderListActivity;
import com.dalriria.agent.ActivityRetorder.RetorderQuantity;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.text.SimpleDateFormat;
import java.util.Date;

// Общие данные и шаги: главный экран → "Возвраты" → журнал → новый возврат → шапка → клиент
abstract class ReturnsBase {
	/**
	 * Computed once when the class loads, in the yyyy-MM-dd form. Tests compare it with dates the
	 * app writes, and with deliverydate after dashes are removed.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	SQLiteDatabase db;

	@Before
	public void fillDatabase() throws Exception {
		// android.text.format.Time берет время из часов Robolectric: ставим их на настоящее время
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// отбор по клиенту в списках документов общий (Common) и с прошлых тестов не тянется
		Common.client_extid = 0;
		// устройство без фиктивных координат (под Robolectric настройки нет)
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", "0");
		// Clears the helper's static sInstance, so getInstance does not hand back a database kept
		// from an earlier test.
		Field f = mdbOpenHelper.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		db = mdbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Stock 1 with its name is what the header shows as the stock; rounding and price flags
		// are zeroed.
		row("agents", "extid", 1, "name", "Агент", "code", "A7", "newip", "10.0.0.1", "stock", 1, "stockname", "Основной",
				"toround", 0, "base_price", 0, "grant_price", 0);
		row("firms", "extid", 1, "name", "Фирма Альфа");
		row("firms", "extid", 2, "name", "Фирма Бета");
		row("pricelists", "extid", 1, "name", "Опт");
		row("clients", "extid", 10, "name", "ООО Ромашка", "namelow", "ооо ромашка", "isgroup", 0, "parent", 0, "debt", 1500);
		row("clients_magazins", "extid", 11, "client", 10, "name", "Магазин на Ленина", "ptype", "A");
		// The contract's debtlimit of 5000 is what the header test checks: 5000 minus a debt of
		// 1500 leaves 3'500.00.
		row("clients_contracts", "extid", 20, "client", 10, "firm", 0, "name", "Договор 1", "pricelist", 1, "principal", 1,
				"debtlimit", 5000);
		// Dialog item 0 is Брак (extid 1) and item 1 is Просрочка (extid 2); tests choose them by
		// index.
		row("dtypes", "extid", 1, "name", "Брак", "retorders", 1);
		row("dtypes", "extid", 2, "name", "Просрочка", "retorders", 1);
		// Group 100 sits at the top level (parent 0) and holds goods 101 and 102, so the top of
		// the catalogue shows a single row.
		row("goods", "extid", 100, "parent", 0, "isgroup", 1, "name", "Напитки", "namelow", "напитки");
		row("goods", "extid", 101, "parent", 100, "isgroup", 0, "name", "Сок яблочный", "namelow", "сок яблочный", "unitname", "шт", "wt", 1);
		row("goods", "extid", 102, "parent", 100, "isgroup", 0, "name", "Вода", "namelow", "вода", "unitname", "шт", "wt", 1);
		// Price list 1 copies the tree with prices 50 for 101 and 20 for 102; the tests' sums are
		// built from these.
		row("goods_pricelists", "good", 100, "pricelist", 1, "isgroup", 1, "name", "Напитки", "namelow", "напитки", "parent", 0, "info", "", "price", 0);
		row("goods_pricelists", "good", 101, "pricelist", 1, "isgroup", 0, "name", "Сок яблочный", "namelow", "сок яблочный", "parent", 100, "info", "", "price", 50);
		row("goods_pricelists", "good", 102, "pricelist", 1, "isgroup", 0, "name", "Вода", "namelow", "вода", "parent", 100, "info", "", "price", 20);
	}

	final void row(String table, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
		db.insert(table, null, v);
	}

	/**
	 * Reads through the helper's readable database rather than db, and returns the first column of
	 * the first row, or null when there is no row.
	 */
	final String one(String sql) {
		Cursor c = mdbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The assertion fails early when the Intent names a different screen. The controller is kept
	 * so destroy can finish the lifecycle later.
	 */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		idle();
		return c.get();
	}

	/**
	 * Static map from each screen built by start to its controller; entries stay for the life of
	 * the class.
	 */
	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	// Закрытый экран проходит onPause/onStop/onDestroy, как в Android после finish()
	static void destroy(Activity a) {
		// Works only for screens built by start; for any other screen get returns null and the
		// call fails.
		controllers.get(a).pause().stop().destroy();
		idle();
	}

	// Главный экран, пункт "Возвраты"
	static RetorderListActivity openJournal() {
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		// Drops launches made during setup, so getNextStartedActivity returns the one caused by
		// the click.
		shadowOf(main).clearNextStartedActivities();
		ListView list = (ListView) main.findViewById(R.id.listView_main);
		// Pins the position of "Возвраты" to 2, so the click below hits the right entry.
		assertEquals("Возвраты", list.getAdapter().getItem(2));
		list.performItemClick(list.getChildAt(2), 2, 2);
		return start(RetorderListActivity.class, shadowOf(main).getNextStartedActivity());
	}

	// Последний запуск экрана cls из a (в очереди бывают и чужие запуски)
	static ShadowActivity.IntentForResult forResult(Activity a, Class<?> cls) {
		ShadowActivity.IntentForResult r;
		// Each call removes a queued launch. Launches of other screens that come before the match
		// are discarded, and an empty queue gives null.
		do r = shadowOf(a).getNextStartedActivityForResult();
		while (r != null && !cls.getName().equals(r.intent.getComponent().getClassName()));
		if (r == null) throw new AssertionError("не запущен " + cls.getSimpleName());
		return r;
	}

	// Ответ экрана, который Robolectric не запускает (выбор клиента)
	static void answer(Activity a, Class<?> expected, int resultCode, Intent data) {
		ShadowActivity.IntentForResult r = forResult(a, expected);
		shadowOf(a).receiveResult(r.intent, resultCode, data);
		idle();
	}

	/**
	 * Builds the extras a client-selection result carries: client and point ids plus the display
	 * name.
	 */
	static Intent client(int client, int magazin, String name) {
		return new Intent().putExtra("client_extid", client).putExtra("magazin_extid", magazin).putExtra("client_name", name);
	}

	// Журнал → "Новый возврат" → Да → возврат без клиента открывает шапку, шапка – выбор клиента
	static RetorderHeader newReturnHeader(RetorderListActivity list, RetorderActivity[] out) {
		// The new-document button asks for confirmation; the positive button starts
		// RetorderActivity with request code 401.
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		clickButton(ShadowDialog.getLatestDialog(), android.R.id.button1);
		ShadowActivity.IntentForResult r = forResult(list, RetorderActivity.class);
		assertEquals(401, r.requestCode);
		out[0] = start(RetorderActivity.class, r.intent);
		// A return without a client opens its header at once. peek leaves that launch queued for
		// headerBack.
		RetorderHeader header = start(RetorderHeader.class, shadowOf(out[0]).peekNextStartedActivityForResult().intent);
		// The header starts client selection, which is answered with client 10 and point 11.
		answer(header, ClientSelection.class, Activity.RESULT_OK, client(10, 11, "ООО Ромашка"));
		return header;
	}

	// Шапка вернула результат: передать его экрану возврата
	static void headerBack(RetorderActivity ret, RetorderHeader header) {
		ShadowActivity.IntentForResult r = forResult(ret, RetorderHeader.class);
		shadowOf(ret).receiveResult(r.intent, shadowOf(header).getResultCode(), shadowOf(header).getResultIntent());
		idle();
	}

	// Новый возврат клиента 10 с фирмой 1 и типом операции "Брак", каталог на верхнем уровне
	static RetorderActivity newReturn(RetorderListActivity list) {
		// The one-element array carries the return screen out of newReturnHeader alongside the
		// header it returns.
		RetorderActivity[] ret = new RetorderActivity[1];
		RetorderHeader header = newReturnHeader(list, ret);
		// Item 0 in both dialogs: operation type Брак and the first firm. Once all are answered
		// the header finishes itself.
		chooseItem("Тип операции:", 0);
		chooseItem("Фирма:", 0);
		headerBack(ret[0], header);
		return ret[0];
	}

	static void clickButton(Dialog d, int id) {
		((android.app.AlertDialog) d).getButton(id == android.R.id.button1 ? -1 : id == android.R.id.button2 ? -2 : -3).performClick();
		idle();
	}

	// Пункт списка в показанном диалоге с заголовком title
	static void chooseItem(String title, int item) {
		// Goes through dialogs in the order shown and takes the first that is still showing, is an
		// AlertDialog and has this exact title.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof android.app.AlertDialog
					&& title.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))) {
				shadowOf((android.app.AlertDialog) d).clickOnItem(item);
				idle();
				return;
			}
		}
		throw new AssertionError("нет диалога " + title);
	}

	// Текст в дереве окна, по которому щелкнуть (строки myDialogBuilder)
	static boolean clickText(View v, String text) {
		// Unlike the shown-only search, this one also matches hidden views; the first match in
		// depth-first order is clicked.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			v.performClick();
			idle();
			return true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static void clickRow(ListView lv, int position) {
		// Measuring and laying out 1000×2000 gives the list its child views. The row view passed
		// is built fresh by the adapter for that position.
		lv.measure(0, 0);
		lv.layout(0, 0, 1000, 2000);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// Строка возврата: щелчок по товару, цифры на клавиатуре RetorderQuantity, ОК
	static void addLine(RetorderActivity ret, int position, int... digits) {
		clickRow((ListView) ret.findViewById(R.id.listView_OrderGoods), position);
		Intent q = forResult(ret, RetorderQuantity.class).intent;
		RetorderQuantity quantity = start(RetorderQuantity.class, q);
		int[] keys = { R.id.button0_dialogQuantity, R.id.button1_dialogQuantity, R.id.button2_dialogQuantity, R.id.button3_dialogQuantity,
				R.id.button4_dialogQuantity, R.id.button5_dialogQuantity, R.id.button6_dialogQuantity, R.id.button7_dialogQuantity,
				R.id.button8_dialogQuantity, R.id.button9_dialogQuantity };
		for (int d : digits) quantity.findViewById(keys[d]).performClick();
		quantity.findViewById(R.id.buttonOK_dialogQuantity).performClick();
		shadowOf(ret).receiveResult(q, Activity.RESULT_CANCELED, null);
		idle();
	}

	// Строка журнала с документом id: щелчок и пункт меню (myDialogBuilder)
	static void docAction(RetorderListActivity list, long id, String action) {
		ListView docs = (ListView) list.findViewById(R.id.listView_docsList);
		int pos = 0;
		while (docs.getAdapter().getItemId(pos) != id) pos++;
		clickRow(docs, pos);
		// The row click opens a menu dialog; the action is the menu text that gets clicked.
		if (!clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action)) throw new AssertionError(action);
	}

	static RetorderActivity openExisting(RetorderListActivity list, long id) {
		// The view action launches RetorderActivity for result, and that launch is built here.
		docAction(list, id, "Просмотр возврата");
		return start(RetorderActivity.class, forResult(list, RetorderActivity.class).intent);
	}
}
