/*
 * Saves a new order through its UI and checks the orders and orders_goods rows. It then reopens
 * the saved order to check that declining the save prompt leaves it unchanged, and finally marks
 * it sent and checks that the journal opens it view-only. close presses the close button, checks
 * that the save prompt appeared and answers it with the given button. The phases run in order over
 * one database, each depending on the rows the previous one left.
 */
package com.dalriria.agent.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Задание 5: сохранение заказа (orders и orders_goods), отправленный заказ только для просмотра, отказ от изменений
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class OrderSaveTest extends OrdersBase {

	static void close(OrderActivity oa, int button) {
		// The prompt is checked by title before the button is pressed, so a different dialog, such
		// as the minimum-sum one, fails here instead of being answered by mistake.
		oa.findViewById(R.id.button_order_close).performClick();
		idle();
		AlertDialog d = (AlertDialog) lastDialog();
		assertEquals("Сохранить изменения?", shadowOf(d).getTitle().toString());
		d.getButton(button).performClick();
		idle();
	}

	@Test
	public void saveViewOnlyAndDiscard() {
		seedCatalog();
		// Gives the secure mock_location setting the value a device without mock locations
		// reports.
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", "0");
		OrderActivity oa = OrderGoodsTest.newOrder();
		ListView lv = oa.findViewById(R.id.listView_OrderGoods);
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		idle();
		OrderGoodsTest.enterQuantity(oa, 0, "3");
		// The keys "1" and "0" enter 10. With pricelist 1 the lines are 3 × 20 = 60 and 10 × 75 =
		// 750, so the order sum is 810, as asserted below together with contract 21 from client
		// 1's seeded contract.
		OrderGoodsTest.enterQuantity(oa, 1, "1", "0");
		close(oa, DialogInterface.BUTTON_POSITIVE);
		assertTrue(oa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oa).getResultCode());
		assertEquals("A70000000001|1|1|1|21|810|0|0", one("SELECT number||'|'||client||'|'||firm||'|'||pricelist||'|'||contract||'|'||dsum||'|'||sent||'|'||dont_sent FROM orders WHERE id=1"));
		assertEquals("101:3:20:60,102:10:75:750", one("SELECT group_concat(good||':'||quantity||':'||price||':'||dsum) FROM (SELECT * FROM orders_goods WHERE id=1 ORDER BY good)"));
		oa.onBackPressed(); // экран уже закрыт
		idle();

		// отказ: открыть сохранённый заказ, изменить строку, "Нет" — заказ прежний
		Intent edit = new Intent(oa, OrderActivity.class).putExtra("order_id", 1L).putExtra("isnew", false);
		OrderActivity again = start(edit);
		OrderGoodsTest.enterQuantity(again, 0, "9");
		// The neutral button declines saving: the result is RESULT_CANCELED and the stored
		// quantity of 101 is still 3, not 9.
		close(again, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertEquals("3", one("SELECT quantity FROM orders_goods WHERE id=1 AND good=101"));

		// отправленный заказ из журнала открывается только для просмотра: товар не открывает ввод количества
		db().execSQL("UPDATE orders SET sent=1");
		OrderActivity view = viewFirstOrder();
		lv = view.findViewById(R.id.listView_OrderGoods);
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		idle();
		// No activity was started by the row click, so no quantity screen opened. Closing gives
		// RESULT_CANCELED and the stored sum stays 810.
		assertNull(shadowOf(view).getNextStartedActivity());
		view.findViewById(R.id.button_order_close).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
		assertEquals("810", one("SELECT dsum FROM orders WHERE id=1"));
	}
}
