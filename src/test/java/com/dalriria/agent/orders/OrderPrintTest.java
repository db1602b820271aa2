/*
 * Robolectric test of printing an invoice and a TORG-12 form from the order journal. print() opens
 * the first order's menu, chooses a print item, and reads the HTML the journal loaded into its
 * private WebView through reflection. It then calls onPageFinished by hand so the journal passes
 * the page to printing, which adds an entry to its private printJobs list. The test checks dates,
 * parties, table rows and totals in both documents, and the number of print jobs.
 */
package com.dalriria.agent.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

// Задание 6: печать накладной и ТОРГ-12 из журнала: HTML по шаблонам print_* / torg12_* уходит в WebView и в PrintManager
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class OrderPrintTest extends OrdersBase {

	// пункт меню заказа -> HTML в WebView; окончание загрузки отдаёт WebView в службу печати
	static String print(Activity list, String item) {
		// Row 0 is the only order in the journal, order 5.
		ListView lv = list.findViewById(R.id.listView_docsList);
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		idle();
		click(lastDialog(), item);
		// The WebView and the print job list are private fields, read with ReflectionHelpers.
		WebView wv = ReflectionHelpers.getField(list, "mWebView");
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		// Robolectric does not finish page loads by itself; this call triggers the step that sends
		// the page to printing.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, null);
		idle();
		return html;
	}

	@Test
	public void invoiceAndTorg12() {
		seedCatalog();
		// Client 1 gets an address property, which the invoice shows after the buyer's name.
		row("clients_properties", "client", 1, "magazin", 0, "name", "Адрес", "info", "ул. Мира, 1");
		order(5, 1, TODAY + " 10:00:00", 334, 0);
		line(5, 101, 2, 20, 40);
		line(5, 102, 4, 75, 294);
		pref(R.string.prefs_print, true);
		Activity list = openJournal();

		String inv = print(list, "Печать накладной");
		// Turns TODAY, written year first as "yyyy-MM-dd", into dd.MM.yyyy; for example
		// "2026-03-05" becomes "05.03.2026".
		String d = TODAY.substring(8, 10) + "." + TODAY.substring(5, 7) + "." + TODAY.substring(0, 4);
		assertTrue(inv.contains("Накладная № 5 от " + d));
		assertTrue(inv.contains("Поставщик: ООО Фирма<br>Покупатель: Клиент А  Адрес: ул. Мира, 1"));
		// скидка есть (75*4 > 294), поэтому столбец цены со скидкой
		assertTrue(inv.contains("<td>2</td><td>Сок</td><td>шт</td><td class=n>4</td><td class=n>75.00</td><td class=n>73.50</td><td class=n>294.00</td>"));
		// The total is repeated in words after the item count.
		assertTrue(inv.contains("Всего наименований 2, на сумму 334.00<br>Триста тридцать четыре рубля"));
		assertFalse(inv.contains("["));
		// The list is read once, after the first print; the later check of 2 shows that the second
		// print adds to the same list.
		List<?> jobs = ReflectionHelpers.getField(list, "printJobs");
		assertEquals(1, jobs.size());

		String torg = print(list, "Печать ТОРГ-12");
		assertTrue(torg.contains("ТОВАРНАЯ НАКЛАДНАЯ № 5 от " + d));
		// The shipper line uses the firm's full name followed by the stock name.
		assertTrue(torg.contains("Грузоотправитель:</td><td>ООО Фирма полное, Склад 1"));
		assertTrue(torg.contains("<td>1</td><td>Вода</td><td></td><td>шт</td><td>796</td>"));
		assertTrue(torg.contains("Страница 2"));
		assertTrue(torg.contains("Всего по накладной</td><td class=n></td><td class=n></td><td class=n></td><td>X</td><td class=n>334.00</td>"));
		assertFalse(torg.contains("["));
		assertEquals(2, jobs.size());
	}
}
