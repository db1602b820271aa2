/*
 * Drives the return-document screens under Robolectric and checks the rules behind them: the
 * return limit for a client's point, saving edits of an existing return, and deleting a return
 * together with its lines and location rows. Each test seeds SQLite rows, opens the returns
 * journal, works the screens through clicks and dialog buttons, and then reads the tables back
 * with SQL. The close helper links these steps: it presses the close button, runs the main looper
 * so the resulting dialog is shown, and returns that dialog for the title and button checks.
 */
package com.dalriria.agent.returns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityRetorder.RetorderActivity;
import com.dalriria.agent.ActivityRetorder.RetorderListActivity;
import com.dalriria.agent.ActivityRetorder.RetorderQuantity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Правила, на которых стоят задачи возвратов: лимит возврата, сохранение одной транзакцией, удаление
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class ReturnsRulesTest extends ReturnsBase {

	/**
	 * The click only posts the dialog, so the main looper is idled first; after that, the dialog
	 * raised by this click is the one ShadowDialog reports as latest.
	 */
	static AlertDialog close(RetorderActivity ret) {
		ret.findViewById(R.id.button_order_close).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * String.valueOf turns the shadow's CharSequence title into a String, so a dialog with no
	 * title yields the text "null" rather than throwing.
	 */
	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	// Лимит: rlimits клиента и точки минус сегодняшние другие возвраты той же точки; предупреждение не сохраняет
	@Test
	public void returnLimit() {
		// The limit for client 10 at point 11 is 1000. Of the three earlier returns only id 5
		// counts: it is dated today and has the same client and point. Id 6 is dated 2020 and id 7
		// is for point 0. The remainder is therefore 1000 - 800 = 200, the number shown in the
		// warning title.
		row("rlimits", "client", 10, "magazin", 11, "dsum", 1000);
		row("retorders", "id", 5, "ddate", TODAY + " 08:00:00", "client", 10, "magazin", 11, "dsum", 800, "sent", 1);
		row("retorders", "id", 6, "ddate", "2020-01-01 08:00:00", "client", 10, "magazin", 11, "dsum", 5000, "sent", 1);
		row("retorders", "id", 7, "ddate", TODAY + " 08:00:00", "client", 10, "magazin", 0, "dsum", 5000, "sent", 1);
		RetorderListActivity list = openJournal();
		RetorderActivity ret = newReturn(list);
		clickRow((ListView) ret.findViewById(R.id.listView_OrderGoods), 0);
		addLine(ret, 1, 4);
		addLine(ret, 0, 1, 5);
		AlertDialog warn = close(ret);
		assertEquals("Превышен лимит на возврат: 200", title(warn));
		// Button2 keeps the return open for editing: nothing is saved and the activity does not
		// finish.
		clickButton(warn, android.R.id.button2); // Продолжить
		assertFalse(ret.isFinishing());

		// чужие возвраты сегодня сверх лимита: остаток 0
		row("retorders", "id", 20, "ddate", TODAY + " 09:00:00", "client", 10, "magazin", 11, "dsum", 500, "sent", 1);
		// Return id 20 was inserted while the screen is open, and this close counts it: 1000 - 800
		// - 500 = -300. The warning shows that as 0, so the displayed remainder does not go below
		// zero.
		warn = close(ret);
		assertEquals("Превышен лимит на возврат: 0", title(warn));
		// Button1 leaves without saving. The result is RESULT_CANCELED, retorders still holds only
		// the four seeded rows (5, 6, 7, 20), and the draft table temp_retorders_goods no longer
		// exists in sqlite_master.
		clickButton(warn, android.R.id.button1); // Закрыть без сохранения
		assertTrue(ret.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ret).getResultCode());
		assertEquals("4", one("SELECT COUNT(*) FROM retorders"));
		assertNull(one("SELECT name FROM sqlite_master WHERE name='temp_retorders_goods'"));

		// в пределах лимита: сразу вопрос о сохранении
		db.execSQL("UPDATE rlimits SET dsum=5000");
		ret = newReturn(list);
		clickRow((ListView) ret.findViewById(R.id.listView_OrderGoods), 0);
		addLine(ret, 1, 4);
		assertEquals("Сохранить изменения?", title(close(ret)));
	}

	// Сохранение: правка существующего возврата заменяет строки и шапку; "Нет" ничего не пишет; без фирмы строку не ввести
	@Test
	public void saveTransaction() {
		// Return 1 holds two lines: 4 x 50 = 200 for good 101 and 5 x 20 = 100 for good 102, with
		// a header sum of 300. Return 2 has firm 0 and is used at the end for the missing-firm
		// check.
		row("retorders", "id", 1, "number", "A70000000001", "ddate", TODAY + " 10:15:00", "client", 10, "magazin", 11, "dsum", 300, "sent", 0,
				"firm", 1, "pricelist", 1, "stock", 1, "dtype", 1, "contract", 20, "info", "", "deliverydate", "20260101");
		row("retorders_goods", "id", 1, "good", 101, "quantity", 4, "price", 50, "dsum", 200, "unit", 0, "multiplier", 1);
		row("retorders_goods", "id", 1, "good", 102, "quantity", 5, "price", 20, "dsum", 100, "unit", 0, "multiplier", 1);
		row("retorders", "id", 2, "number", "A70000000002", "ddate", TODAY + " 11:00:00", "client", 10, "magazin", 11, "dsum", 0, "sent", 0,
				"firm", 0, "pricelist", 1);
		row("retorders_goods", "id", 2, "good", 101, "quantity", 1, "price", 50, "dsum", 50, "unit", 0, "multiplier", 1);
		RetorderListActivity list = openJournal();

		// строка Воды обнулена: удаляется, шапка обновляется по id
		RetorderActivity ret = openExisting(list, 1);
		ListView lines = (ListView) ret.findViewById(R.id.listView_OrderGoods);
		// Row 0 is the water line, good 102, as the quantity screen's name field confirms. That
		// screen is started for result, and its intent is taken from the shadow and used to build
		// it by hand.
		clickRow(lines, 0);
		Intent qi = forResult(ret, RetorderQuantity.class).intent;
		RetorderQuantity q = start(RetorderQuantity.class, qi);
		assertEquals("Вода", text(q, R.id.textView_dialogName));
		// Backspace clears the entered quantity, so OK confirms zero. The caller then receives
		// RESULT_CANCELED, and the zero line is dropped, leaving one row.
		q.findViewById(R.id.buttonBackspace_dialogQuantity).performClick();
		q.findViewById(R.id.buttonOK_dialogQuantity).performClick();
		shadowOf(ret).receiveResult(qi, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(1, lines.getAdapter().getCount());
		// Button1 saves. The header keeps id 1, its number and its date, and only dsum changes, to
		// 300 - 100 = 200. Only good 101 remains in retorders_goods, so the lines are replaced
		// rather than appended.
		clickButton(close(ret), android.R.id.button1);
		assertEquals("1|A70000000001|200|" + TODAY + " 10:15:00", one("SELECT group_concat(id||'|'||number||'|'||dsum||'|'||ddate) FROM retorders WHERE client=10 AND firm=1"));
		assertEquals("101", one("SELECT group_concat(good) FROM retorders_goods WHERE id=1"));
		destroy(ret);

		// "Нет": ни шапки, ни строк, черновик удален
		ret = openExisting(list, 1);
		clickRow((ListView) ret.findViewById(R.id.listView_OrderGoods), 0);
		qi = forResult(ret, RetorderQuantity.class).intent;
		q = start(RetorderQuantity.class, qi);
		// Typing 9 changes the quantity of good 101, now the only row. This gives the close dialog
		// an unsaved edit to ask about.
		q.findViewById(R.id.button9_dialogQuantity).performClick();
		q.findViewById(R.id.buttonOK_dialogQuantity).performClick();
		shadowOf(ret).receiveResult(qi, Activity.RESULT_CANCELED, null);
		idle();
		clickButton(close(ret), android.R.id.button3);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ret).getResultCode());
		assertEquals("101:4", one("SELECT group_concat(good||':'||quantity) FROM retorders_goods WHERE id=1"));
		assertNull(one("SELECT name FROM sqlite_master WHERE name='temp_retorders_goods'"));
		destroy(ret);

		// возврат без фирмы: строка не открывается
		ret = openExisting(list, 2);
		clickRow((ListView) ret.findViewById(R.id.listView_OrderGoods), 0);
		// With firm 0 the row click raises the missing-firm dialog instead of the quantity screen,
		// and the next activity started for result is not RetorderQuantity.
		assertEquals("Не указана Фирма!", title((AlertDialog) ShadowDialog.getLatestDialog()));
		assertFalse(RetorderQuantity.class.getName().equals(shadowOf(ret).getNextStartedActivityForResult().intent.getComponent().getClassName()));
	}

	// Удаление: отправленный документ – лишнее предупреждение; удаляются только его шапка, строки и координаты
	@Test
	public void delete() {
		// Return 1 (N1) is marked sent and return 2 (N2) is not. The locations row with doctype
		// orders and number N1 shares the number but not the type, so it shows whether deletion
		// matches on document type as well as number.
		row("retorders", "id", 1, "number", "N1", "ddate", TODAY + " 10:00:00", "client", 10, "magazin", 0, "dsum", 50, "sent", 1);
		row("retorders_goods", "id", 1, "good", 101, "quantity", 1, "price", 50, "dsum", 50);
		row("locations", "doctype", "retorders", "docnumber", "N1");
		row("gsmlocations", "doctype", "retorders", "docnumber", "N1");
		row("retorders", "id", 2, "number", "N2", "ddate", TODAY + " 11:00:00", "client", 10, "magazin", 0, "dsum", 20, "sent", 0);
		row("retorders_goods", "id", 2, "good", 102, "quantity", 1, "price", 20, "dsum", 20);
		row("locations", "doctype", "retorders", "docnumber", "N2");
		row("locations", "doctype", "orders", "docnumber", "N1");
		row("gsmlocations", "doctype", "retorders", "docnumber", "N2");
		RetorderListActivity list = openJournal();

		// "Нет" в подтверждении ничего не удаляет
		docAction(list, 2, "Удалить возврат");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Button2 on the confirmation cancels, and both returns are still present.
		clickButton(confirm, android.R.id.button2);
		assertEquals("2", one("SELECT COUNT(*) FROM retorders"));

		docAction(list, 1, "Удалить возврат");
		// Deleting sent return 1 first shows an extra warning. Button1 on it leads to the next
		// dialog, and button1 there performs the delete.
		AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Документ уже отправлен в учетную систему!", shadowOf(warn).getMessage().toString());
		clickButton(warn, android.R.id.button1);
		clickButton(ShadowDialog.getLatestDialog(), android.R.id.button1);
		// Only return 2 and its line survive. Locations keeps N2 and the orders-type N1 row,
		// gsmlocations keeps N2, and the journal list shrinks to one entry.
		assertEquals("2", one("SELECT group_concat(id) FROM retorders"));
		assertEquals("2", one("SELECT group_concat(id) FROM retorders_goods"));
		assertEquals("N2,N1", one("SELECT group_concat(docnumber) FROM locations ORDER BY _id"));
		assertEquals("N2", one("SELECT group_concat(docnumber) FROM gsmlocations"));
		assertEquals(1, ((ListView) list.findViewById(R.id.listView_docsList)).getAdapter().getCount());
	}
}
