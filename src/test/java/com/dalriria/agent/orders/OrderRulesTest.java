/*
 * Drives the order screens through their real UI under Robolectric and checks the outcome with SQL
 * on the app database. It covers quantity limits and discounts, the minimum-sum prompt on close,
 * repricing after the header's pricelist changes, moving an order to "don't send" under a negative
 * id, and the recommended order built from past orders and returns. Each test seeds data with the
 * OrdersBase helpers, sets preferences, then reaches the screen through the journal and starts
 * each next activity from the intent the previous one recorded. The static lastQuantity carries
 * the latest quantity-screen intent from openGood to a later receiveResult.
 */
package com.dalriria.agent.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.ActivityOrder.OrderQuantity;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// Правила, на которых стоят задания: скидки, минимальные количество и сумма, пересчёт цен, нумерация "Не отправлять"
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class OrderRulesTest extends OrdersBase {

	static String message(AlertDialog d) {
		// String.valueOf turns a missing message into the text "null", so a comparison fails on a
		// readable value instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	// набор количества в OrderQuantity с очисткой поля; true — экран закрылся (строка сохранена)
	static boolean type(OrderQuantity q, String keys) {
		// Four "←" presses clear at most four digits already in the field. Each typed character is
		// then found as a key button by its text, and "OK" submits. A false result means the
		// screen stayed open, which the tests use to detect a validation dialog.
		for (int i = 0; i < 4; i++) click(q.getWindow().getDecorView(), "←");
		for (char k : keys.toCharArray()) click(q.getWindow().getDecorView(), String.valueOf(k));
		click(q.getWindow().getDecorView(), "OK");
		return q.isFinishing();
	}

	/**
	 * Set by openGood and read later to hand the order screen a result for that exact quantity
	 * screen.
	 */
	static Intent lastQuantity;

	static OrderQuantity openGood(OrderActivity oa, int position) {
		// Clicking a goods row makes the order screen start the quantity screen. That intent is
		// taken from the shadow's queue, stored in lastQuantity and built with start().
		ListView lv = oa.findViewById(R.id.listView_OrderGoods);
		lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
		lastQuantity = shadowOf(oa).getNextStartedActivity();
		return start(lastQuantity);
	}

	@Test
	public void discountsMinimumQuantityAndSum() throws Exception {
		// The discount row for 101 has client 0 and dvalue 10. The assertions below show 12 × 20 =
		// 240 less 10%, giving 216.
		seedCatalog();
		// день скидок берётся из android.text.format.Time, а часы Robolectric стоят на 1970 году
		row("discounts", "dtype", 0, "client", 0, "good", 101, "damount", 0, "dlimit", 0, "dvalue", 10, "start", "19700101", "finish", "", "islevel", 0);
		// The row for 102 is tied to client 1 with dlimit 10 and dvalue 20. Below 10 pieces the
		// price stays at 75; from 10 on it drops by 20%.
		row("discounts", "dtype", 0, "client", 1, "good", 102, "damount", 1, "dlimit", 10, "dvalue", 20, "start", "19700101", "finish", "", "islevel", 0);
		row("goods_minq", "good", 101, "quantity", 6, "box", 6);
		db().execSQL("UPDATE agents SET grant_discount=0"); // скидку товара агент не правит — она из discounts
		// The minimum sum is stored as a string preference, so the screen reads 1000 from text.
		pref(R.string.prefs_minsum, "1000");
		OrderActivity oa = OrderGoodsTest.newOrder();
		// Waits at most 50 rounds of 50 ms (2.5 s) for Common.MapDiscounts1 to fill, running
		// main-looper tasks each round. Sleeping between rounds also gives work outside the test
		// thread time to finish. The loop does not fail by itself when the map stays empty.
		for (int i = 0; i < 50 && Common.MapDiscounts1.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ListView lv = oa.findViewById(R.id.listView_OrderGoods);
		// This first click on row 0 comes before any quantity is entered, as in the save test.
		// From then on, rows 0 and 1 are the goods the assertions check as 101 and 102.
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		idle();

		// минимум 6 и кратность 6, скидка товара 10%
		OrderQuantity q = openGood(oa, 0);
		// 4 is below the minimum of 6 and 8 is not a multiple of 6, so both leave the screen open
		// with a message. 12 passes both checks and the line is saved.
		assertFalse(type(q, "4"));
		assertEquals("Минимальное количество: 6", message((AlertDialog) lastDialog()));
		assertFalse(type(q, "8"));
		assertEquals("Количество должно быть кратно: 6", message((AlertDialog) lastDialog()));
		assertTrue(type(q, "12"));
		assertEquals("216", one("SELECT dsum FROM temp_orders_goods WHERE good=101"));

		// ступенчатая скидка 20% от 10 шт.
		assertTrue(type(openGood(oa, 1), "5"));
		// 5 × 75 = 375 with no discount, since 5 is under the limit of 10. Reopening the row with
		// 10 gives 10 × 75 = 750 less 20% = 600.
		assertEquals("375", one("SELECT dsum FROM temp_orders_goods WHERE good=102"));
		assertTrue(type(openGood(oa, 1), "10"));
		assertEquals("600", one("SELECT dsum FROM temp_orders_goods WHERE good=102"));

		// сумма 816 меньше минимальной 1000: "Продолжить" оставляет заказ открытым
		shadowOf(oa).receiveResult(lastQuantity, Activity.RESULT_CANCELED, null);
		oa.findViewById(R.id.button_order_close).performClick();
		idle();
		AlertDialog min = (AlertDialog) lastDialog();
		// The minimum is shown with an apostrophe as thousands separator and two decimals.
		assertEquals("Минимальная сумма заказа: 1'000.00", message(min));
		min.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(oa.isFinishing());
		// Pressing the positive button leaves the screen open and writes no row to orders.
		assertNull(one("SELECT id FROM orders"));
	}

	@Test
	public void newPricelistReprices() {
		seedCatalog();
		// The new pricelist 2 lists only good 101, at 25 instead of 20; good 102 has no price row
		// there.
		row("pricelists", "extid", 2, "name", "Розница");
		row("goods_pricelists", "good", 101, "pricelist", 2, "isgroup", 0, "islevel", 2, "name", "Вода", "namelow", "вода", "parent", 100, "price", 25, "amount", 50);
		// Order 9 holds 5 × 20 = 100 and 1 × 75 = 75, totalling 175, and it is not sent.
		order(9, 1, TODAY + " 10:00:00", 175, 0);
		line(9, 101, 5, 20, 100);
		line(9, 102, 1, 75, 75);
		pref(R.string.prefs_use_contracts_order, false);
		OrderActivity oa = viewFirstOrder();

		// The header screen is built from the intent the order screen started. Item 1 of the
		// pricelist dialog is chosen, the header is closed, and its result code and intent are
		// passed back by hand through receiveResult.
		oa.findViewById(R.id.button_order_header).performClick();
		Intent hi = shadowOf(oa).getNextStartedActivity();
		Activity header = start(hi);
		header.findViewById(R.id.tableRow_OH_pricelist).performClick();
		shadowOf((AlertDialog) lastDialog()).clickOnItem(1);
		header.findViewById(R.id.ImageView_OH_Close).performClick();
		shadowOf(oa).receiveResult(hi, shadowOf(header).getResultCode(), shadowOf(header).getResultIntent());
		// Running the posted work after the result is handled lets the query see the repriced
		// lines, where 5 × 25 = 125.
		idle();
		// Вода по новой цене, Сока нет в новом типе цен — строка удалена
		assertEquals("101:25:125", one("SELECT group_concat(good||':'||price||':'||dsum) FROM temp_orders_goods"));
	}

	@Test
	public void dontSendRenumbering() {
		seedCatalog();
		// Order -2 is already in the negative numbering, order 4 has one line of 20, and order 5
		// is sent. The assertions show journal row 0 is order 5 and row 1 is order 4.
		order(-2, 1, TODAY + " 09:00:00", 10, 0);
		order(4, 1, TODAY + " 10:00:00", 20, 0);
		order(5, 1, TODAY + " 11:00:00", 30, 1);
		line(4, 101, 1, 20, 20);
		pref(R.string.prefs_amizian, true);
		Activity list = openJournal();
		ListView lv = list.findViewById(R.id.listView_docsList);
		// отправленный заказ не меняется
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		// For the sent order the menu item only shows a message, and dont_sent stays 0.
		idle();
		click(lastDialog(), "Не отправлять заказ");
		assertEquals("Заказ уже отправлен.", message((AlertDialog) lastDialog()));
		assertEquals("0", one("SELECT dont_sent FROM orders WHERE id=5"));
		// при уже имеющемся отрицательном id новый на единицу меньше наименьшего
		lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
		idle();
		click(lastDialog(), "Не отправлять заказ");
		// The lowest existing id is -2, so order 4 becomes -2 - 1 = -3 with dont_sent 1, and its
		// line of 20 moves with it. No row with id 4 remains.
		assertEquals("1|20", one("SELECT o.dont_sent||'|'||g.dsum FROM orders o JOIN orders_goods g ON g.id=o.id WHERE o.id=-3"));
		assertNull(one("SELECT id FROM orders WHERE id=4"));
	}

	// Рекомендованный заказ: среднее по заказам точки за вычетом её возвратов, с коэффициентом
	@Test
	public void recommendedOrderSubtractsReturns() {
		seedCatalog();
		// Creates two sent orders of 10 pieces of 101 each for client 1. The UPDATE sets shop 11
		// on both, since order() always writes magazin 0; this matches the shop of return 5.
		order(1, 1, "2026-12-01 10:00:00.000", 200, 1);
		order(2, 1, "2026-12-02 10:00:00.000", 200, 1);
		db().execSQL("UPDATE orders SET magazin=11");
		line(1, 101, 10, 20, 200);
		line(2, 101, 10, 20, 200);
		row("retorders", "id", 5, "client", 1, "magazin", 11, "sent", 1);
		row("retorders_goods", "id", 5, "good", 101, "quantity", 4, "multiplier", 1);
		// A correction factor of "20" gives the 1.2 multiplier in the trace below.
		pref(R.string.prefs_correction_factor, "20");
		OrderActivity oa = start(newOrderIntent(1));
		// Every dialog shown so far is searched by title instead of only the latest one, so the
		// question is answered even if another dialog appeared after it.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Создать рекомендованный заказ?".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// (20/2 - 4/2) * 1.2 = 9.6 не больше среднего 10: среднее плюс последний заказ
		assertEquals("101:20", one("SELECT group_concat(good||':'||quantity) FROM temp_orders_goods"));
	}
}
