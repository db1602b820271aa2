/*
 * Robolectric tests for the extra order screens: per-line markups, client debts, a goods photo and
 * the photo gallery. They extend OrdersBase, which supplies catalog seeding, row and preference
 * helpers, activity starting, looper idling and the single-value query one(). Dialogs are read
 * through the ManagedDialogs shadow. Each screen is started from the intent that the previous
 * screen recorded, so every step checks which activity is opened as well as what it shows.
 * clickable() finds the tap target inside a gallery cell.
 */
package com.dalriria.agent.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityOrder.GalleryActivity;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.ActivityOrder.OrderDebts;
import com.dalriria.agent.ActivityOrder.OrderQuantity;
import com.dalriria.agent.ActivityOrder.UpcountActivity;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

// Задание 4: наценки (UpcountActivity), долги (OrderDebts), фото товара и галерея (GalleryActivity)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class OrderExtrasTest extends OrdersBase {

	/**
	 * Depth-first search that returns the first ImageView with a click listener in the tree under
	 * v, or null if there is none. Children are tried in index order, so the first match in layout
	 * order wins.
	 */
	static View clickable(View v) {
		if (v instanceof ImageView && v.hasOnClickListeners()) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = clickable(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		return null;
	}

	@Test
	public void upcountsAndDebts() throws Exception {
		// Seeds order 8 for client 1 on contract 21 with goods 101 and 102, a single 10% markup,
		// and a debt of 500 with one unpaid sale on that contract. prefs_goods3 and prefs_showpsum
		// are switched on before the order is viewed.
		seedCatalog();
		order(8, 1, TODAY + " 10:00:00", 175, 0);
		db().execSQL("UPDATE orders SET contract=21 WHERE id=8");
		line(8, 101, 5, 20, 100);
		line(8, 102, 1, 75, 75);
		row("upcounts", "id", 1, "pcent", 10, "name", "Наценка 10%");
		row("contracts_debts", "client", 1, "contract", 21, "firm", 1, "debt", 500);
		row("unpaid_sales", "saleid", 1, "firm", 1, "ddate", "2026-01-10 00:00:00", "number", "Р-1", "dsum", 500, "unpaid", 500, "client", 1, "contract", 21);
		pref(R.string.prefs_goods3, true);
		pref(R.string.prefs_showpsum, true);
		OrderActivity oa = viewFirstOrder();

		// наценка 10% на все выбранные строки
		oa.findViewById(R.id.header_goods_upcounts).performClick();
		Intent ui = shadowOf(oa).getNextStartedActivity();
		assertEquals(UpcountActivity.class.getName(), ui.getComponent().getClassName());
		UpcountActivity up = start(ui);
		ListView goods = up.findViewById(R.id.listView_upcountGoods);
		assertEquals(2, goods.getAdapter().getCount());
		// Воду снимаем; вид строки переиспользуется для Сока и флажок Воды не возвращается
		View row = goods.getAdapter().getView(0, null, goods);
		((android.widget.CheckBox) row.findViewById(R.id.row_upcounts_check)).performClick();
		goods.getAdapter().getView(1, row, goods);
		// The first item of the markup dialog is the 10% markup.
		up.findViewById(R.id.textView_upcount).performClick();
		shadowOf((AlertDialog) lastDialog()).clickOnItem(0);
		idle();
		// Back asks for confirmation; only the positive button writes the markups and closes the
		// screen.
		up.findViewById(R.id.imageView_UpcountBack).performClick();
		idle();
		((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(up.isFinishing());
		// Lines are concatenated in order of good, so the expected string reads good 101 without
		// markup and good 102 with 10.
		assertEquals("101:0,102:10", one("SELECT group_concat(good||':'||upcount) FROM (SELECT * FROM temp_orders_goods ORDER BY good)"));

		// долги клиента из шапки заказа
		oa.findViewById(R.id.button_order_header).performClick();
		Activity header = start(shadowOf(oa).getNextStartedActivity());
		header.findViewById(R.id.button_OH_debts).performClick();
		Intent di = shadowOf(header).getNextStartedActivity();
		assertEquals(OrderDebts.class.getName(), di.getComponent().getClassName());
		OrderDebts debts = start(di);
		assertEquals("Клиент А", ((TextView) debts.findViewById(R.id.textView_debts_clientValue)).getText().toString());
		// The 500 debt seeded for contract 21 is shown with two decimals.
		assertEquals("500.00", ((TextView) debts.findViewById(R.id.textView_debts_debtValue)).getText().toString());
		assertTrue(((ListView) debts.findViewById(R.id.listView_debts)).getAdapter().getCount() > 0);
	}

	@Test
	public void goodsPhotoAndGallery() throws Exception {
		seedCatalog();
		pref(R.string.prefs_show_icons, true);
		OrderActivity oa = OrderGoodsTest.newOrder();
		ListView lv = oa.findViewById(R.id.listView_OrderGoods);
		// Opens the single top-level group, so row 0 becomes good 101.
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		idle();

		// фото товара: долгое нажатие на значок строки, "Да", снимок из TakePhotoActivity
		shadowOf(lv).populateItems();
		lv.getChildAt(0).findViewById(R.id.row_goods_isgroup).performLongClick();
		((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The started intent names the file the camera is expected to write. The test writes a few
		// bytes there and returns RESULT_OK.
		Intent photo = shadowOf(oa).getNextStartedActivity();
		try (FileOutputStream out = new FileOutputStream(photo.getStringExtra("fileName"))) {
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		shadowOf(oa).receiveResult(photo, Activity.RESULT_OK, null);
		// The photo is handled asynchronously. The loop polls up to 50 times, 50 ms apart (about
		// 2.5 s), and idles the main looper on each pass until 101.jpg appears.
		for (int i = 0; i < 50 && !new File(BitmapStatic.getOutPhotosFolder(oa), "101.jpg").exists(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// A stored photo leaves three traces: a goods_photos row, a file named after the good in
		// the goods photo folder, and a .jpg copy in the outgoing folder.
		assertEquals("101", one("SELECT name FROM goods_photos WHERE good=101"));
		assertTrue(new File(BitmapStatic.goodsPhotosFolder, "101").exists());
		assertTrue(new File(BitmapStatic.getOutPhotosFolder(oa), "101.jpg").exists());

		// галерея: из OrderQuantity с фото (режим листания, затем полный экран), выбор снимка
		OrderGoodsTest.enterQuantity(oa, 1, "1");
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		Intent qi = shadowOf(oa).getNextStartedActivity();
		OrderQuantity q = start(qi);
		// The first click on the mode button switches to browsing; the second opens the
		// full-screen gallery as a new activity.
		q.findViewById(R.id.imageView_QuantityMode).performClick();
		q.findViewById(R.id.imageView_QuantityMode).performClick();
		Intent gi = shadowOf(q).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gi.getComponent().getClassName());
		GalleryActivity g = start(gi);
		GridView grid = g.findViewById(R.id.gridView_gallery);
		// Only one photo exists, so the grid has one cell.
		assertEquals(1, grid.getAdapter().getCount());
		clickable(grid.getAdapter().getView(0, null, grid)).performClick();
		assertTrue(g.isFinishing());
		// Choosing a photo closes the gallery and returns the good's list position as
		// goods_position.
		assertEquals(0, shadowOf(g).getResultIntent().getIntExtra("goods_position", -1));
	}
}
