/*
 * Four end-to-end scenarios for payments and the cash register, each starting from the main list.
 * The first covers the payments journal with its date window, client filter, view, delete, new
 * payment and cash handover. The second fills in a new payment through its dialogs, with the sum
 * taken from marked sales and the keypad, and the third prints a receipt through the register
 * driver. The fourth covers the register journal with driver settings, refund, resend, cash
 * operations, reports and the unsent-to-ОФД warning. Data is seeded with row into PaymentsBase's
 * clean database, results are checked as SQL values via one and as screen text via shown, and work
 * finished off the main thread is awaited with waitFor.
 */
package com.dalriria.agent.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityPko.PkoActivity;
import com.dalriria.agent.ActivityPko.PkoListActivity;
import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Activity.KkmListActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.atol.drivers10.fptr.settings.SettingsActivity;

// Работы по оплатам и кассе, каждая от старта приложения (главный список)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class PaymentsJobsTest extends PaymentsBase {

	// Журнал оплат: окно дат, отбор по клиенту, просмотр, удаление, новая оплата, сдача денег
	@Test
	public void paymentsJournal() {
		// old starts 20 days back, which puts payment 2 outside the journal's default date window,
		// so only payment 1 is listed at first.
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DAY_OF_MONTH, -20);
		row("clients", "extid", 11, "name", "Лютик");
		row("dtypes", "extid", 41, "name", "Наличные", "pkos", 1);
		// Payment 1 is today's, for client 10, sum 100, with payment type 41. The return R1 and
		// the location row point at it so the delete below can be checked.
		row("pkos", "id", 1, "number", "A7000000000001", "ddate", now(), "client", 10, "firm", 1, "magazin", 0, "dsum", 100, "saleid", "", "sent", 1, "dtype", 41);
		row("pkos", "id", 2, "number", "A7000000000002", "ddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(old.getTime()),
				"client", 11, "firm", 1, "magazin", 0, "dsum", 50, "saleid", "", "sent", 1);
		row("sales_return", "extid", "R1", "client", 10, "firm", 1, "dsum", 30, "pko", 1);
		row("locations", "doctype", "pkos", "docnumber", "A7000000000001", "sent", 0);
		// With prefs_rko on, the journal shows the cash-handover sum and its button.
		prefs().edit().putBoolean(ctx.getString(R.string.prefs_rko), true).commit();

		PkoListActivity list = fromMain(ENTRY_PKO, PkoListActivity.class);
		ListView rows = list.findViewById(R.id.listView_docsList);
		assertEquals(1, rows.getAdapter().getCount());
		// 150.00 = 100 + 50: the handover sum includes payment 2 although the date window hides
		// it.
		assertEquals("150.00", shown(list, R.id.textView_sumRKO));

		// сдача денег: всё отправлено, сумма с последней сдачи
		list.findViewById(R.id.button_newRKO).performClick();
		// The dialog shows the 150.00 to hand over; confirming writes an rkos row of 150, and the
		// shown sum drops to 0.00.
		AlertDialog rko = (AlertDialog) latest();
		assertEquals("150.00", shadowOf(rko).getMessage().toString());
		rko.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(150.0, Double.parseDouble(one("SELECT dsum FROM rkos WHERE id=1")), 0.001);
		assertEquals("0.00", shown(list, R.id.textView_sumRKO));

		// окно дат: начало на 30 дней назад
		list.findViewById(R.id.docsList_dateFrom).performClick();
		DatePickerDialog picker = (DatePickerDialog) latest();
		// Moving old 10 more days back puts the start date 30 days ago, which covers payment 2, so
		// both payments are listed.
		old.add(Calendar.DAY_OF_MONTH, -10);
		picker.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Итого (2): ", shown(list, R.id.row_docsList_total));

		// отбор по клиенту через ClientSelection
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		// The filter starts ClientSelection for a result. Answering with client 10 leaves only
		// payment 1 and puts the client name in the header.
		Intent select = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ClientSelection.class.getName(), select.getComponent().getClassName());
		shadowOf(list).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("client_extid", 10).putExtra("client_name", "Ромашка"));
		idle();
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Ромашка", shown(list, R.id.header_docs_name));

		// просмотр
		rows.performItemClick(null, 0, 0);
		clickText(latest(), "Просмотр оплаты");
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(PkoActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(1L, view.getLongExtra("pko_id", 0));
		PkoActivity shown = Robolectric.buildActivity(PkoActivity.class, view).setup().get();
		assertEquals("Ромашка 100.00 Наличные", shown(shown, R.id.textView_PKO_clientValue) + " " + shown(shown, R.id.editText_PKO_sum) + " " + shown(shown, R.id.textView_PKO_dtypeValue));
		// The dialog count is taken before pressing back, so the assertion below can show that no
		// dialog was added.
		int dialogs = ShadowDialog.getShownDialogs().size();
		shown.onBackPressed();	// отправленная открыта только для просмотра: закрывается без вопросов
		idle();
		assertTrue(shown.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shown).getResultCode());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// удаление отправленной: два подтверждения, возврат отвязан, координаты удалены
		rows.performItemClick(null, 0, 0);
		clickText(latest(), "Удалить оплату");
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(one("SELECT id FROM pkos WHERE id=1"));
		assertEquals("0", one("SELECT pko FROM sales_return"));
		assertNull(one("SELECT _id FROM locations"));
		// The list still filters on client 10, so it is now empty.
		assertEquals(0, rows.getAdapter().getCount());

		// новая оплата для выбранного клиента
		list.findViewById(R.id.button_newDoc).performClick();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// A new payment from a filtered journal passes the selected client along. pko_id is read
		// as an int and is 0 here, unlike the long 1 passed when viewing.
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(PkoActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(0, add.getIntExtra("pko_id", -1));
		assertEquals(10, add.getIntExtra("client_extid", 0));
		assertTrue(add.getStringExtra("client_name").equals("Ромашка"));
	}

	// Новая оплата: клиент, фирма, договор, точка, тип, комментарий; сумма отметкой отгрузки и возврата и с клавиатуры
	@Test
	public void newPayment() {
		// Contract 21 carries a debt of 70, sale S1 is unpaid at 100, and return R1 of 30 is not
		// yet tied to a payment.
		row("firms", "extid", 2, "name", "Фирма 2");
		row("clients_contracts", "client", 10, "extid", 21, "firm", 1, "name", "Договор 1", "principal", 0);
		row("clients_contracts", "client", 10, "extid", 22, "firm", 1, "name", "Договор 2", "principal", 0);
		row("contracts_debts", "client", 10, "firm", 1, "contract", 21, "debt", 70);
		row("clients_magazins", "client", 10, "extid", 31, "name", "Магазин 1");
		row("clients_magazins", "client", 10, "extid", 32, "name", "Магазин 2");
		row("dtypes", "extid", 41, "name", "Наличные", "pkos", 1);
		row("dtypes", "extid", 42, "name", "Безнал", "pkos", 1);
		row("unpaid_sales", "saleid", "S1", "firm", 1, "contract", 21, "client", 10, "ddate", "2026.12.01 10:00:00", "number", "N1", "dsum", 100, "unpaid", 100);
		row("sales_return", "extid", "R1", "firm", 1, "contract", 21, "client", 10, "ddate", "2026.12.02 10:00:00", "number", "V1", "dsum", 30, "pko", 0);
		// These preferences turn on the shop row and the comment field used below.
		prefs().edit().putBoolean(ctx.getString(R.string.prefs_use_pko_magazin), true).putBoolean(ctx.getString(R.string.prefs_pko_info), true).commit();

		PkoListActivity list = fromMain(ENTRY_PKO, PkoListActivity.class);
		list.findViewById(R.id.button_newDoc).performClick();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		PkoActivity pko = started(list, PkoActivity.class);
		// The first dialog on opening is the operation type; item 1 ends up as payment type 42 in
		// the saved row.
		choose(1);	// тип операции
		pko.findViewById(R.id.tableRow_PKO_firm).performClick();
		choose(0);
		// The client selection this screen started for a result is answered with client 10.
		Intent select = shadowOf(pko).getNextStartedActivityForResult().intent;
		assertEquals(ClientSelection.class.getName(), select.getComponent().getClassName());
		shadowOf(pko).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("client_extid", 10).putExtra("client_name", "Ромашка"));
		idle();
		// Item 0 of the contract dialog is contract 21, whose debt of 70 appears in the debt
		// field; item 1 of the shop dialog is shop 32.
		choose(0);	// договор
		pko.findViewById(R.id.tableRow_PKO_magazin).performClick();
		choose(1);
		((TextView) pko.findViewById(R.id.editText_PKO_info)).setText("за декабрь");
		assertEquals("Ромашка Фирма 1 Договор 1 Магазин 2 Безнал 70.00", shown(pko, R.id.textView_PKO_clientValue) + " " + shown(pko, R.id.textView_PKO_firmValue) + " "
				+ shown(pko, R.id.textView_PKO_contractValue) + " " + shown(pko, R.id.textView_PKO_magazinValue) + " " + shown(pko, R.id.textView_PKO_dtypeValue) + " " + shown(pko, R.id.textView_PKO_debtValue));

		ListView sales = pko.findViewById(R.id.listView_pkoSales);
		assertEquals(2, sales.getAdapter().getCount());
		// The list holds the unpaid sale and the return; marking both sets the sum to 100 - 30 =
		// 70.
		tap(sales, 0);
		tap(sales, 1);
		assertEquals("70.00", shown(pko, R.id.editText_PKO_sum));
		// часть суммы с клавиатуры
		pko.findViewById(R.id.editText_PKO_sum).performClick();
		Dialog keypad = latest();
		// On the keypad, X clears the field, then 6, 0 and OK enter 60.
		for (int b : new int[] {R.id.buttonX_dialogSum, R.id.button6_dialogSum, R.id.button0_dialogSum, R.id.buttonSum_OK}) keypad.findViewById(b).performClick();
		assertEquals("60.00", shown(pko, R.id.editText_PKO_sum));

		pko.findViewById(R.id.buttonPKO_Close).performClick();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(pko.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pko).getResultCode());
		// The saved row keeps sale S1 and the choices above, with sent 0 and a number built from
		// agent code A7 and the counter 1. The return R1 is now tied to payment 1.
		assertEquals("S1|60|1|10|21|32|42|за декабрь|0|A70000000001", one("SELECT saleid||'|'||dsum||'|'||firm||'|'||client||'|'||contract||'|'||magazin||'|'||dtype||'|'||info||'|'||sent||'|'||number FROM pkos WHERE id=1"));
		assertEquals("1", one("SELECT pko FROM sales_return WHERE extid='R1'"));
	}

	// Чек на новую оплату через драйвер ККМ: строки checks, check_goods, kkm_log
	@Test
	public void printReceiptForNewPayment() throws Exception {
		// The sale has one item of 3 pieces at 33.33 with a total of 100, while 3 × 33.33 = 99.99.
		// The register is enabled and a driver settings entry is stored under DEVICE_SETTINGS1.
		row("unpaid_sales", "saleid", "S1", "firm", 1, "contract", 0, "client", 10, "ddate", "2026.12.01 10:00:00", "number", "N1", "dsum", 100, "unpaid", 100);
		row("sales", "extid", "S1", "client", 10, "firm", 1, "dsum", 100, "emailphone", "buyer@mail.ru");
		row("sale_goods", "extid", "S1", "good", 5, "name", "Товар", "quantity", 3, "price", 33.33, "dsum", 100, "vat_rate", 20);
		prefs().edit().putBoolean(ctx.getString(R.string.prefs_uses_kkm), true).putString("DEVICE_SETTINGS1", "{\"port\":\"usb\"}").commit();

		PkoActivity pko = newPayment(10);
		// The print button is visible because the register preference is on.
		assertEquals(View.VISIBLE, pko.findViewById(R.id.buttonPKO_Print).getVisibility());
		tap((ListView) pko.findViewById(R.id.listView_pkoSales), 0);
		pko.findViewById(R.id.buttonPKO_Print).performClick();
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Printing ends with the payment screen finishing after background work, so the test polls
		// for it.
		waitFor(pko::isFinishing);

		assertEquals("S1|100", one("SELECT saleid||'|'||dsum FROM pkos WHERE id=1"));
		// The check is found by number > 0; it is linked to payment 1 and carries the buyer
		// contact from the sale.
		assertEquals("S1|1|100|1|buyer@mail.ru", one("SELECT saleid||'|'||pko||'|'||dsum||'|'||firm||'|'||emailphone FROM checks WHERE number>0"));
		// 100 за 3 шт. печатается как 2 x 33.33 + 1 x 33.34
		assertEquals("2|33.33;1|33.34", one("SELECT group_concat(quantity||'|'||price, ';') FROM (SELECT * FROM check_goods WHERE uuid=(SELECT uuid FROM checks) ORDER BY price)"));
		// The kkm_log entry is matched to the check by both uuid and number, and is logged as a
		// sale of 100 for firm 1.
		assertEquals("Продажа|100|1", one("SELECT info||'|'||dsum||'|'||firm FROM kkm_log WHERE uuid=(SELECT uuid FROM checks) AND number=(SELECT number FROM checks)"));
	}

	// Журнал ККМ: настройки драйвера, чек возврата по продаже, повторная отправка, внесение, X, изъятие, Z, неотправленные в ОФД
	@Test
	public void registerJournal() throws Exception {
		// Seeds an already printed and sent sale check U1 of 2 × 50 = 100, so the journal starts
		// with one row.
		row("sales", "extid", "S1", "client", 10, "firm", 1, "dsum", 100);
		row("checks", "uuid", "U1", "saleid", "S1", "number", 5, "ddate", now(), "dsum", 100, "firm", 1, "pko", 1, "emailphone", "", "info", "");
		row("check_goods", "uuid", "U1", "good", 5, "name", "Товар", "quantity", 2, "price", 50, "dsum", 100, "vat_rate", 20);
		row("kkm_log", "uuid", "U1", "number", 5, "ddate", now(), "info", "Продажа", "dsum", 100, "firm", 1, "sent", 1);
		KkmListActivity kkm = fromMain(ENTRY_KKM, KkmListActivity.class);
		ListView rows = kkm.findViewById(R.id.listView_kkmList);
		assertEquals("Фирма 1", shown(kkm, R.id.textView_kkm_firmValue));
		assertEquals(1, rows.getAdapter().getCount());

		// экран настроек драйвера возвращает DEVICE_SETTINGS, он хранится по фирме
		kkm.findViewById(R.id.button_kkmSettings).performClick();
		// The settings screen is started for a result and built from that intent, and its result
		// is passed back by hand. After that, the value stored under DEVICE_SETTINGS1 for firm 1
		// equals the DEVICE_SETTINGS extra the screen was given.
		Intent toSettings = shadowOf(kkm).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
		shadowOf(kkm).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(toSettings.getStringExtra("DEVICE_SETTINGS"), prefs().getString("DEVICE_SETTINGS1", null));

		// пометка продажи к повторной отправке (долгое нажатие)
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The long-click listener is called directly; after confirming, sent of U1 is cleared to
		// NULL so the sale goes out again.
		idle();
		assertNull(one("SELECT sent FROM kkm_log WHERE uuid='U1'"));

		// возврат по строке продажи
		tap(rows, 0);
		((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The refund is printed in the background, so the test waits for its log row. The new
		// check is -100 for the same sale and payment, its goods copy 2 × 50 = 100, and the list
		// shows two rows.
		waitFor(() -> one("SELECT uuid FROM kkm_log WHERE info='Возврат'") != null);
		assertEquals("-100|S1|1", one("SELECT dsum||'|'||saleid||'|'||pko FROM checks WHERE uuid!='U1'"));
		assertEquals("2|50|100", one("SELECT quantity||'|'||price||'|'||dsum FROM check_goods WHERE uuid=(SELECT uuid FROM kkm_log WHERE info='Возврат')"));
		assertEquals(2, rows.getAdapter().getCount());

		// новые операции: внесение 500, X-отчет, изъятие 200, Z-отчет
		String[][] ops = {{"2", "500"}, {"1", null}, {"3", "200"}, {"0", null}};
		for (String[] op : ops) {
			int before = rows.getAdapter().getCount();
			kkm.findViewById(R.id.button_kkmDoc).performClick();
			choose(Integer.parseInt(op[0]));
			AlertDialog ask = (AlertDialog) latest();
			if (op[1] != null) ((TextView) ask.findViewById(R.id.editText_sum)).setText(op[1]);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> rows.getAdapter().getCount() == before + 1);
		}
		// Ordering by _id gives the log in the order the operations ran.
		assertEquals("Внесение наличных|500;Отчет без гашения (X-отчет)|0;Изъятие наличных|200;Закрыть смену (Z-отчет)|0",
				one("SELECT group_concat(info||'|'||dsum, ';') FROM (SELECT * FROM kkm_log WHERE firm=1 AND info NOT IN ('Продажа','Возврат') ORDER BY _id)"));

		// при открытии журнала с настройками: проверка неотправленных в ОФД
		KkmListActivity again = fromMain(ENTRY_KKM, KkmListActivity.class);
		// Opening the journal again starts the check for documents not sent to the ОФД. The test
		// waits for the "Внимание!" dialog and requires a positive count and the date of the
		// oldest document in its message.
		waitFor(() -> latest() instanceof AlertDialog && "Внимание!".equals(String.valueOf(shadowOf((AlertDialog) latest()).getTitle())));
		assertTrue(shadowOf((AlertDialog) latest()).getMessage().toString().matches("Не отправлено в ОФД документов: [1-9]\\d*\nДата самого старого: .+"));
		// The second journal is finished by hand at the end of the test.
		again.finish();
	}
}
