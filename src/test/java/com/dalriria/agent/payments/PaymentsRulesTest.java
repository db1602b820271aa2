/*
 * Checks the payment screens against the test database. Helpers seed unpaid sales and returns for
 * a client, tap rows in the payment's sales list, then save or print. The tests read back pkos and
 * sales_return in a fixed text form. Payment row ids keep growing within a test, so the expected
 * strings depend on the order of saves.
 */
package com.dalriria.agent.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityPko.PkoActivity;
import com.dalriria.agent.ActivityPko.PkoListActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Правила оплат: раскладка суммы по отгрузкам и возвратам, отказ в сдаче денег, откат при сбое печати
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class PaymentsRulesTest extends PaymentsBase {

	/**
	 * Seeds an open sale for firm 1 and contract 0, numbered by its id, whose unpaid amount is the
	 * whole sum.
	 */
	private void sale(int client, String id, String date, int sum) {
		row("unpaid_sales", "saleid", id, "firm", 1, "contract", 0, "client", client, "ddate", date, "number", id, "dsum", sum, "unpaid", sum);
	}

	/**
	 * Seeds a return with pko 0, the value the print-failure case reads back as a return bound to
	 * no payment row.
	 */
	private void ret(int client, String id, String date, int sum) {
		row("sales_return", "extid", id, "firm", 1, "contract", 0, "client", client, "ddate", date, "number", id, "dsum", sum, "pko", 0);
	}

	/**
	 * Renders payment rows as id:saleid=dsum in id order, then " | " and each return as
	 * extid->pko. With no pkos rows the first half comes out as null, which the failed print case
	 * expects.
	 */
	private String rows(int client) {
		return one("SELECT group_concat(id||':'||saleid||'='||dsum, ' ') FROM (SELECT * FROM pkos WHERE client=" + client + " ORDER BY id)") + " | "
				+ one("SELECT group_concat(extid||'->'||pko, ' ') FROM (SELECT * FROM sales_return WHERE client=" + client + " ORDER BY extid)");
	}

	/**
	 * Taps list positions in the given order; each test passes 0 up to the last row, so every
	 * seeded sale and return is ticked.
	 */
	private void tickAll(PkoActivity pko, int... positions) {
		ListView list = pko.findViewById(R.id.listView_pkoSales);
		for (int p : positions) tap(list, p);
	}

	// Сумма отмеченных отгрузок и возвратов делится по отгрузкам; возврат ложится на отгрузку, которую покрывает
	@Test
	public void sumIsSplitOverTickedSalesAndReturns() {
		// возврат больше первой отгрузки уходит на последнюю
		sale(10, "S1", "2026.12.01", 20);
		sale(10, "S2", "2026.12.03", 100);
		// Ticked total is 20 + 100 - 50 = 70. The 50 return exceeds S1's 20, so it is netted
		// against S2: S2 gets 100 - 50 = 50 as payment row 2, and R1 points at that row.
		ret(10, "R1", "2026.12.04", 50);
		PkoActivity pko = newPayment(10);
		tickAll(pko, 0, 1, 2);
		assertEquals("70.00", shown(pko, R.id.editText_PKO_sum));
		save(pko);
		assertTrue(pko.isFinishing());
		assertEquals("1:S1=20 2:S2=50 | R1->2", rows(10));

		// возврат, зачтённый в средней отгрузке, не мешает следующей получить свою строку
		row("clients", "extid", 11, "name", "Лютик");
		sale(11, "T1", "2026.12.01", 20);
		sale(11, "T2", "2026.12.03", 100);
		ret(11, "Q1", "2026.12.04", 50);
		// Total is 20 + 100 - 50 + 30 = 100. Ids continue at 3 because the first client's rows
		// remain. Q1 binds to T2's row 4, and T3 still gets row 5 with its full 30.
		sale(11, "T3", "2026.12.05", 30);
		pko = newPayment(11);
		tickAll(pko, 0, 1, 2, 3);
		assertEquals("100.00", shown(pko, R.id.editText_PKO_sum));
		save(pko);
		assertEquals("3:T1=20 4:T2=50 5:T3=30 | Q1->4", rows(11));
	}

	// Сумма с клавиатуры записывается до копейки; нулевая сумма закрывает оплату без записи
	@Test
	public void keypadSumKeepsCentsAndZeroSumSavesNothing() {
		PkoActivity pko = newPayment(10);
		// Saving with nothing ticked closes the screen without writing a row.
		save(pko);
		assertTrue(pko.isFinishing());
		assertEquals("0", one("SELECT COUNT(*) FROM pkos"));

		pko = newPayment(10);
		// Clicking the sum field opens the keypad dialog; the key sequence below enters 1234567.89
		// and confirms.
		pko.findViewById(R.id.editText_PKO_sum).performClick();
		android.app.Dialog keypad = latest();
		for (int b : new int[] {R.id.buttonX_dialogSum, R.id.button1_dialogSum, R.id.button2_dialogSum, R.id.button3_dialogSum, R.id.button4_dialogSum, R.id.button5_dialogSum,
				R.id.button6_dialogSum, R.id.button7_dialogSum, R.id.buttonPoint_dialogSum, R.id.button8_dialogSum, R.id.button9_dialogSum, R.id.buttonSum_OK})
			keypad.findViewById(b).performClick();
		save(pko);
		assertEquals("1234567.89", one("SELECT printf('%.2f', dsum) FROM pkos"));
	}

	// Сдача денег: отказ, пока есть неотправленная оплата; сумма только после последней сдачи; нулевая не предлагается
	@Test
	public void handoverRefusedWhileAPaymentIsUnsent() {
		row("pkos", "id", 1, "number", "N1", "ddate", "2026-12-01 10:00:00.000", "client", 10, "firm", 1, "magazin", 0, "dsum", 40, "sent", 1);
		row("rkos", "id", 1, "ddate", "2026-12-02 09:00:00.000", "dsum", 40, "sent", 1);
		// N1 precedes the sent handover of 40, and N2 follows it unsent.
		row("pkos", "id", 2, "number", "N2", "ddate", "2026-12-03 10:00:00.000", "client", 10, "firm", 1, "magazin", 0, "dsum", 25, "sent", 0);
		prefs().edit().putBoolean(ctx.getString(R.string.prefs_rko), true).commit();
		PkoListActivity list = fromMain(ENTRY_PKO, PkoListActivity.class);
		// Only payments after the last handover count, so N1's 40 is left out and 25.00 remains.
		assertEquals("25.00", shown(list, R.id.textView_sumRKO));

		list.findViewById(R.id.button_newRKO).performClick();
		assertTrue(shadowOf((AlertDialog) latest()).getMessage().toString().startsWith("Найдены 'Оплаты' не отправленные"));
		assertEquals("1", one("SELECT COUNT(*) FROM rkos"));

		db.execSQL("UPDATE pkos SET sent=1");
		list.findViewById(R.id.button_newRKO).performClick();
		AlertDialog ask = (AlertDialog) latest();
		assertEquals("25.00", shadowOf(ask).getMessage().toString());
		// Confirming the offered 25.00 writes handover row 2, unsent.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2|25", one("SELECT id||'|'||dsum FROM rkos WHERE sent=0"));

		// Nothing is left after the new handover, so the button opens no dialog and writes no row.
		int dialogs = ShadowDialog.getShownDialogs().size();
		list.findViewById(R.id.button_newRKO).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("2", one("SELECT COUNT(*) FROM rkos"));
	}

	// Сбой печати: оплаты без чека удаляются, их возвраты освобождаются; напечатанные остаются
	@Test
	public void failedPrintRemovesTheUnprintedPayments() throws Exception {
		sale(10, "S1", "2026.12.01", 100);
		ret(10, "R1", "2026.12.02", 30);
		sale(10, "S2", "2026.12.03", 50);
		// Only S1 gets a sale document with a goods line, so a receipt can be built for S1's
		// payment but not for S2's.
		row("sales", "extid", "S1", "client", 10, "firm", 1, "dsum", 100);
		row("sale_goods", "extid", "S1", "good", 5, "name", "Товар", "quantity", 1, "price", 100, "dsum", 100, "vat_rate", 20);
		prefs().edit().putBoolean(ctx.getString(R.string.prefs_uses_kkm), true).putString("DEVICE_SETTINGS1", " ").commit();

		// драйвер не принял настройки: ничего не напечатано, обе строки оплаты удалены
		PkoActivity pko = newPayment(10);
		tickAll(pko, 0, 1, 2);
		print(pko);
		assertTrue(shadowOf((AlertDialog) latest()).getMessage().toString().contains("2001 setSettings"));
		// Both payment rows are gone, R1 is back to 0, and no receipt row exists.
		assertEquals("null | R1->0", rows(10));
		assertEquals("0", one("SELECT COUNT(*) FROM checks"));
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(pko.isFinishing());

		// первая оплата напечатана, у второй нет документа продажи: удаляется только вторая
		prefs().edit().putString("DEVICE_SETTINGS1", "{\"port\":\"usb\"}").commit();
		pko = newPayment(10);
		tickAll(pko, 0, 1, 2);
		print(pko);
		assertTrue(shadowOf((AlertDialog) latest()).getMessage().toString().startsWith("Не удалось найти данные о позициях"));
		// S1's row of 100 - 30 = 70 was printed and stays as id 1 with R1 bound to it; S2's row is
		// deleted.
		assertEquals("1:S1=70 | R1->1", rows(10));
		assertEquals("1|70", one("SELECT group_concat(pko||'|'||dsum) FROM checks"));
	}

	/**
	 * Taps print, confirms the prompt, then waits for the receipt failure dialog that both print
	 * cases end on.
	 */
	private void print(PkoActivity pko) throws Exception {
		pko.findViewById(R.id.buttonPKO_Print).performClick();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> latest() instanceof AlertDialog && "Не удалось пробить чек!".equals(String.valueOf(shadowOf((AlertDialog) latest()).getTitle())));
	}
}
