/*
 * Robolectric test of the order journal opened from the Orders menu. It walks the date window, the
 * client filter, view, copy, delete, "don't send", a new order, the unsent-order limit and the GPS
 * check. The steps share one journal activity and one database, so each expected row count depends
 * on the steps before it. pick() selects a journal row and an item of the context menu it opens.
 */
package com.dalriria.agent.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Задание 1: журнал заказов из пункта "Заказы"
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class OrderJournalTest extends OrdersBase {

	/**
	 * Clicks the row at position, idles so the context dialog appears, then clicks the menu item
	 * with the given label.
	 */
	private static void pick(Activity list, ListView lv, int position, String item) {
		lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
		idle();
		click(lastDialog(), item);
	}

	@Test
	public void journalWindowFilterViewDeleteDontSendCopyNew() {
		seedCatalog();
		// Orders 1 and 2 are dated today; order 3 is from 2020, so it is outside the default date
		// window and only two rows show at first.
		order(1, 1, TODAY + " 10:00:00", 100, 0);
		order(2, 2, TODAY + " 11:00:00", 200, 0);
		order(3, 1, "2020-01-15 09:00:00", 300, 1);
		line(2, 101, 10, 20, 200);
		row("locations", "doctype", "orders", "docnumber", "1");
		// prefs_sentlevel "3" sets the limit checked later when a new order is created.
		pref(R.string.prefs_amizian, true);
		pref(R.string.prefs_sentlevel, "3");
		Activity list = openJournal();
		ListView lv = list.findViewById(R.id.listView_docsList);
		assertEquals(2, lv.getAdapter().getCount());

		// окно дат: с 01.01.2020 видно и старый отправленный заказ
		list.findViewById(R.id.docsList_dateFrom).performClick();
		DatePickerDialog dp = (DatePickerDialog) lastDialog();
		// Calendar months are 0-based, so (2020, 0, 1) is 1 January 2020; the older order 3 then
		// appears as a third row.
		dp.updateDate(2020, 0, 1);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, lv.getAdapter().getCount());

		// отбор по клиенту через выбор клиента
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		Intent sel = shadowOf(list).getNextStartedActivity();
		// The client picker is answered as if client 1 was chosen. The dialog that follows is
		// dismissed with its negative button, which leaves orders 1 and 3.
		shadowOf(list).receiveResult(sel, Activity.RESULT_OK, new Intent().putExtra("client_extid", 1).putExtra("client_name", "Клиент А"));
		idle();
		((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, lv.getAdapter().getCount());

		// просмотр
		pick(list, lv, 0, "Просмотр заказа");
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), view.getComponent().getClassName());
		// Viewing opens the order by id with isnew false; copying opens the same id with isnew
		// true.
		assertEquals(1L, view.getLongExtra("order_id", 0));
		assertFalse(view.getBooleanExtra("isnew", true));

		// копия
		pick(list, lv, 0, "Скопировать заказ");
		Intent copy = shadowOf(list).getNextStartedActivity();
		assertEquals(1L, copy.getLongExtra("order_id", 0));
		assertTrue(copy.getBooleanExtra("isnew", false));

		// удаление с подтверждением
		pick(list, lv, 0, "Удалить заказ");
		((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting also removes the order's row in locations, found by docnumber "1".
		assertNull(one("SELECT id FROM orders WHERE id=1"));
		assertNull(one("SELECT docnumber FROM locations WHERE docnumber='1'"));
		assertEquals(1, lv.getAdapter().getCount());

		// "Не отправлять" на заказе клиента Б: новый отрицательный id у заказа и строк
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		idle();
		pick(list, lv, 0, "Не отправлять заказ");
		// The order and its goods lines move to id -3 and the order is marked dont_sent.
		assertEquals("1", one("SELECT dont_sent FROM orders WHERE id=-3"));
		assertEquals("200", one("SELECT dsum FROM orders_goods WHERE id=-3"));
		// список перечитан: строка уже с новым id
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		idle();
		assertEquals(-3L, com.dalriria.agent.Common.docCurrent);
		lastDialog().dismiss();

		// новый заказ: предел неотправленных ещё не достигнут
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent added = shadowOf(list).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), added.getComponent().getClassName());
		assertEquals(0, added.getIntExtra("client_extid", -1));

		// предел (3) достигнут: три неотправленных заказа
		order(4, 2, TODAY + " 12:00:00", 50, 0);
		order(5, 2, TODAY + " 12:30:00", 50, 0);
		order(6, 2, TODAY + " 12:40:00", 50, 0);
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		assertEquals("Внимание!", shadowOf((AlertDialog) lastDialog()).getTitle().toString());
		assertNull(shadowOf(list).getNextStartedActivity());

		// с разрешением GPS и выключенным GPS журнал просит включить GPS
		android.preference.PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("gps_permission", true).commit();
		android.provider.Settings.Secure.putString(list.getContentResolver(), "location_providers_allowed", "network");
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		assertTrue(shadowOf((AlertDialog) lastDialog()).getMessage().toString().contains("включить GPS"));
	}
}
