/*
 * Robolectric tests for browsing and filling the goods list of a new order, with helpers that
 * other order tests reuse. newOrder() starts an order for client 1 and picks the first stock.
 * enterQuantity() drives OrderQuantity through its on-screen keys and passes the activity result
 * back to the order by hand, because separately built activities do not exchange results. sum()
 * reads the totals line. Each test asserts on the temp_orders_goods rows through one() and on the
 * visible totals.
 */
package com.dalriria.agent.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.ActivityOrder.OrderQuantity;
import com.dalriria.agent.ActivityOrder.OrderQuantity2;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Задание 3: каталог, отборы, поиск, количество через OrderQuantity и через клавиатуру списка, итоги
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class OrderGoodsTest extends OrdersBase {

	/**
	 * Starting a new order shows a "Склад:" dialog; choosing item 1 is needed before the goods
	 * list can be used.
	 */
	static OrderActivity newOrder() {
		OrderActivity oa = start(newOrderIntent(1));
		OrderNewTest.choose("Склад:", 1);
		return oa;
	}

	// строка списка товаров -> OrderQuantity, набор на клавиатуре экрана, OK, результат обратно в заказ
	static void enterQuantity(OrderActivity oa, int position, String... keys) {
		ListView lv = oa.findViewById(R.id.listView_OrderGoods);
		lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
		Intent qi = shadowOf(oa).getNextStartedActivity();
		assertEquals(OrderQuantity.class.getName(), qi.getComponent().getClassName());
		OrderQuantity q = start(qi);
		for (String k : keys) click(q.getWindow().getDecorView(), k);
		click(q.getWindow().getDecorView(), "OK");
		shadowOf(oa).receiveResult(qi, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
		idle();
	}

	/**
	 * Returns the totals label as displayed, number formatting included.
	 */
	static String sum(OrderActivity oa) {
		return ((TextView) oa.findViewById(R.id.textView_OrderSum)).getText().toString();
	}

	@Test
	public void browseSearchFilterQuantityAndKeypad() {
		// With prefs_orderlist and prefs_total_quantity on, the list starts at group level and the
		// totals line shows a figure in parentheses before the sum.
		seedCatalog();
		pref(R.string.prefs_orderlist, true);
		pref(R.string.prefs_total_quantity, true);
		OrderActivity oa = newOrder();
		ListView lv = oa.findViewById(R.id.listView_OrderGoods);
		// Only the group row is shown at first; clicking it lists its two goods.
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		idle();
		assertEquals(2, lv.getAdapter().getCount());

		// Сок через OrderQuantity: 2 шт по 75
		enterQuantity(oa, 1, "2");
		// Two units of good 102 at 75 give 2 × 75 = 150.00.
		assertEquals("2", one("SELECT quantity FROM temp_orders_goods WHERE good=102"));
		assertEquals("Итого(2): 150.00", sum(oa));

		// Вода с клавиатуры списка: касание поля строки, затем "4"; вес 4 * 0.5
		shadowOf(lv).populateItems();
		// A touch on a row's quantity field selects that row for the list keypad, so the next key
		// press enters a quantity for good 101.
		lv.getChildAt(0).findViewById(R.id.row_goods_qe).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		oa.findViewById(R.id.button_order4).performClick();
		idle();
		// Four units of good 101 store a line sum of 80, and the total becomes 150 + 80 = 230.00.
		assertEquals("80", one("SELECT dsum FROM temp_orders_goods WHERE good=101"));
		assertEquals("Итого(4): 230.00", sum(oa));

		// поиск по названию
		oa.findViewById(R.id.imageView_goodsSearchON).performClick();
		((EditText) oa.findViewById(R.id.editText_goodsSearch)).setText("сок");
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		oa.findViewById(R.id.imageView_goodsSearchOFF).performClick();
		idle();

		// отбор "ВЫБРАН": только товары заказа
		oa.findViewById(R.id.button_goods_filter).performClick();
		// Item 2 of the filter dialog is the "ВЫБРАН" filter, and the button label changes to it;
		// the two goods that have quantities remain.
		shadowOf((AlertDialog) lastDialog()).clickOnItem(2);
		idle();
		assertEquals("ВЫБРАН", ((TextView) oa.findViewById(R.id.button_goods_filter)).getText().toString());
		assertEquals(2, lv.getAdapter().getCount());
	}

	// режим prefs_goods3: выбор группы 1-го уровня открывает OrderQuantity2 на первой группе 2-го уровня
	@Test
	public void goods3GroupToQuantity2() {
		// Adds a three-level tree: group 200 at level 1, group 210 at level 2, and good 211 priced
		// at 60 with stock 10. The stocks table is emptied before the order starts.
		seedCatalog();
		db().execSQL("DELETE FROM stocks");
		row("goods", "extid", 200, "parent", 0, "isgroup", 1, "islevel", 1, "name", "Бакалея", "namelow", "бакалея", "unitname", "", "wt", 0);
		row("goods", "extid", 210, "parent", 200, "isgroup", 1, "islevel", 2, "name", "Крупы", "namelow", "крупы", "unitname", "", "wt", 0);
		row("goods", "extid", 211, "parent", 210, "isgroup", 0, "islevel", 3, "name", "Рис", "namelow", "рис", "unitname", "кг", "wt", 1);
		row("goods_pricelists", "good", 200, "pricelist", 1, "isgroup", 1, "islevel", 1, "name", "Бакалея", "namelow", "бакалея", "parent", 0, "price", 0, "amount", 0);
		row("goods_pricelists", "good", 210, "pricelist", 1, "isgroup", 1, "islevel", 2, "name", "Крупы", "namelow", "крупы", "parent", 200, "price", 0, "amount", 0);
		row("goods_pricelists", "good", 211, "pricelist", 1, "isgroup", 0, "islevel", 3, "name", "Рис", "namelow", "рис", "parent", 210, "price", 60, "amount", 10);
		pref(R.string.prefs_goods3, true);
		pref(R.string.prefs_orderOst, true); // отбор по общему остатку (prefs_separatestock выключен)
		OrderActivity oa = start(newOrderIntent(1));
		// With prefs_goods3 on, the order opens with a group dialog instead of the goods list.
		AlertDialog groups = (AlertDialog) lastDialog();
		assertEquals("Выберите группу:", shadowOf(groups).getTitle().toString());
		shadowOf(groups).clickOnItem(0);
		idle();
		Intent qi = shadowOf(oa).getNextStartedActivity();
		assertEquals(OrderQuantity2.class.getName(), qi.getComponent().getClassName());
		OrderQuantity2 q = start(qi);
		// The second-level group under the chosen first-level group is the one opened.
		assertEquals("Крупы", ((TextView) q.findViewById(R.id.textView_group2name)).getText().toString());
		// Two presses of +1 give a quantity of 2; Back writes the line, 2 × 60 = 120.
		q.findViewById(R.id.imageView_plus1).performClick();
		q.findViewById(R.id.imageView_plus1).performClick();
		q.findViewById(R.id.imageView_QuantityBack).performClick();
		idle();
		assertEquals("2", one("SELECT quantity FROM temp_orders_goods WHERE good=211"));
		assertEquals("120", one("SELECT dsum FROM temp_orders_goods WHERE good=211"));
	}
}
