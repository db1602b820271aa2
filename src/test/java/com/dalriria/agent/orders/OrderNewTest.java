/*
 * Robolectric test of creating a new order, from the selection dialogs through the header screen
 * and back. choose() answers the selection dialogs by their title, so the test does not depend on
 * the order in which they appear. After the choices are made, the test checks the debt-limit line,
 * the extras passed to OrderHeader, the values the header shows, and that the header's result is
 * applied to the order. text() reads a TextView as a string.
 */
package com.dalriria.agent.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.ActivityOrder.OrderHeader;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

// Задание 2: новый заказ из журнала — номер, даты, выбор реквизитов, экран шапки и возврат
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class OrderNewTest extends OrdersBase {

	/**
	 * Looks only at dialogs that are still showing, because the list of shown dialogs also keeps
	 * dismissed ones. String.valueOf turns a missing title into "null", so untitled dialogs never
	 * match. If no dialog matches, the test fails with the title in the message.
	 */
	static void choose(String title, int item) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
				shadowOf((AlertDialog) d).clickOnItem(item);
				idle();
				return;
			}
		}
		throw new AssertionError("нет диалога " + title);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void newOrderChoicesAndHeader() {
		seedCatalog();
		// Seeds a second outlet, firm and stock, two operation types, the second with a 5%
		// discount, and a debt of 1200.50 on contract 21 whose limit is set to 5000.
		row("clients_magazins", "client", 1, "extid", 12, "name", "Точка 2", "ptype", "Киоск");
		row("firms", "extid", 2, "name", "ИП Второй", "onlypko", 0, "torg12name", "");
		row("stocks", "extid", 2, "name", "Склад 2");
		row("dtypes", "extid", 1, "name", "Продажа", "discount", 0, "orders", 1, "orders2", 0);
		row("dtypes", "extid", 2, "name", "Акция", "discount", 5, "orders", 1, "orders2", 0);
		row("contracts_debts", "client", 1, "contract", 21, "firm", 1, "debt", 1200.50);
		db().execSQL("UPDATE clients_contracts SET debtlimit=? WHERE extid=21", new Object[] {5000});
		OrderActivity oa = start(newOrderIntent(1));
		// Item 1 of "Тип точки:" selects the kind of outlet, and item 0 then selects that kind's
		// first outlet.
		choose("Тип точки:", 1);
		choose("Торг.точка:", 0);
		choose("Фирма:", 0);
		choose("Склад:", 2);
		choose("Тип операции:", 1);
		// лимит 5000 при долге 1200.50: показан остаток лимита
		assertEquals("Остаток лимита задолженности: 3'799.50", text(oa, R.id.textView_Order_info));

		// экран шапки получает номер, даты и выбранные реквизиты
		oa.findViewById(R.id.button_order_header).performClick();
		Intent hi = shadowOf(oa).getNextStartedActivity();
		assertEquals(OrderHeader.class.getName(), hi.getComponent().getClassName());
		assertEquals(1L, hi.getLongExtra("order_id", 0));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The delivery date passed to the header is tomorrow, in yyyyMMdd form.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime()), hi.getStringExtra("deliverydate"));
		OrderHeader header = start(hi);
		// точка уже выбрана: диалог "Тип точки:" не всплывает сам
		for (android.app.Dialog dlg : ShadowDialog.getShownDialogs())
			assertTrue(!dlg.isShowing() || !"Тип точки:".equals(String.valueOf(shadowOf(dlg).getTitle())));
		assertEquals("Клиент А", text(header, R.id.textView_OH_clientValue));
		assertEquals("Точка 2", text(header, R.id.textView_OH_magazinValue));
		assertEquals("Договор 1", text(header, R.id.textView_OH_contractValue));
		assertEquals("Опт", text(header, R.id.textView_OH_pricelistValue));
		assertEquals("ООО Фирма", text(header, R.id.textView_OH_firmValue));
		assertEquals("Склад 2", text(header, R.id.textView_OH_stockValue));
		assertEquals("Акция", text(header, R.id.textView_OH_dtypeValue));
		assertTrue(text(header, R.id.textView_OH_deliverydateValue).startsWith(new SimpleDateFormat("dd.MM.yyyy").format(tomorrow.getTime())));

		// комментарий в шапке и возврат в заказ
		((EditText) header.findViewById(R.id.editText_OH_infoValue)).setText("Позвонить заранее");
		header.findViewById(R.id.ImageView_OH_Close).performClick();
		idle();
		assertTrue(header.isFinishing());
		// The header result is passed back by hand; it carries the entered comment as "info".
		shadowOf(oa).receiveResult(hi, shadowOf(header).getResultCode(), shadowOf(header).getResultIntent());
		idle();
		assertEquals("Позвонить заранее", shadowOf(header).getResultIntent().getStringExtra("info"));
		// The chosen operation type and its discount appear on the order screen.
		assertEquals("скидка: Акция 5%", text(oa, R.id.textView_Order_discount));
		assertEquals("Клиент А", text(oa, R.id.textView_OrderClient).substring(0, 8));
	}
}
