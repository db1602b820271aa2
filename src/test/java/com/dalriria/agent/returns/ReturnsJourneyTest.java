/*
 * End-to-end Robolectric tests of returns, each starting from the main screen through the journal
 * built by ReturnsBase, with ManagedDialogs as a dialog shadow. The journal test covers the date
 * window, the client filter, viewing, deleting and creating. The header test covers the fields and
 * extras RetorderHeader returns. The lines test enters quantities, units, prices and reasons
 * through RetorderQuantity and its photo mode. The last two check what closing writes to
 * retorders, retorders_goods and ret_log. Each test seeds its own rows on top of the base data and
 * checks results both on screen and with SQL.
 */
package com.dalriria.agent.returns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.ActivityRetorder.RetorderActivity;
import com.dalriria.agent.ActivityRetorder.RetorderHeader;
import com.dalriria.agent.ActivityRetorder.RetorderListActivity;
import com.dalriria.agent.ActivityRetorder.RetorderQuantity;
import com.dalriria.agent.ActivityOrder.GalleryActivity;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Задачи возвратов, каждая от главного экрана
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class ReturnsJourneyTest extends ReturnsBase {

	// Журнал: окно дат, отбор по клиенту, просмотр, удаление, новый возврат
	@Test
	public void journal() {
		// Client 30 needs only a name here, for the filter and for the second document.
		row("clients", "extid", 30, "name", "ИП Сидоров");
		// Document 1 is today's and unsent; its 300 is 4×50 for good 101 plus 5×20 for good 102.
		row("retorders", "id", 1, "number", "A70000000001", "ddate", TODAY + " 10:15:00", "client", 10, "magazin", 0, "dsum", 300, "sent", 0, "firm", 1, "pricelist", 1);
		row("retorders_goods", "id", 1, "good", 101, "quantity", 4, "price", 50, "dsum", 200, "unit", 0, "multiplier", 1);
		row("retorders_goods", "id", 1, "good", 102, "quantity", 5, "price", 20, "dsum", 100, "unit", 0, "multiplier", 1);
		// Coordinate rows are tied to the document by doctype and docnumber; deletion is expected
		// to remove them.
		row("locations", "doctype", "retorders", "docnumber", "A70000000001", "sent", 0);
		row("gsmlocations", "doctype", "retorders", "docnumber", "A70000000001", "sent", 0);
		// Document 2 is sent and dated before the default window, so it appears only after the
		// start date moves back.
		row("retorders", "id", 2, "number", "A70000000002", "ddate", "2020-03-05 09:00:00", "client", 30, "magazin", 0, "dsum", 70, "sent", 1);
		RetorderListActivity list = openJournal();
		ListView docs = (ListView) list.findViewById(R.id.listView_docsList);
		assertEquals("Возвраты:", text(list, R.id.docsList_name));
		// Only document 1 falls in the default window.
		assertEquals(1, docs.getAdapter().getCount());
		assertEquals("300.00", text(list, R.id.row_docsList_sum));

		// окно дат с 01.03.2020: виден и отправленный возврат
		list.findViewById(R.id.docsList_dateFrom).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 2 is the third month, matching the label asserted
		// next.
		picker.updateDate(2020, 2, 1);
		clickButton(picker, android.R.id.button1);
		assertEquals("01.03.2020", text(list, R.id.docsList_dateFrom));
		assertEquals(2, docs.getAdapter().getCount());
		assertEquals("Итого (2): ", text(list, R.id.row_docsList_total));

		// отбор по клиенту 30
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		answer(list, ClientSelection.class, Activity.RESULT_OK, client(30, 0, "ИП Сидоров"));
		assertEquals(1, docs.getAdapter().getCount());
		assertEquals("70.00", text(list, R.id.row_docsList_sum));
		// A second click on the same icon clears the filter, and both documents show again.
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		assertEquals(2, docs.getAdapter().getCount());

		// просмотр: строки возврата из retorders_goods
		int pos = docs.getAdapter().getItemId(0) == 1 ? 0 : 1;
		clickRow(docs, pos);
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Просмотр возврата"));
		Intent view = forResult(list, RetorderActivity.class).intent;
		// The view launch carries the document id as a long extra.
		assertEquals(1L, view.getLongExtra("retorder_id", 0));
		RetorderActivity ret = start(RetorderActivity.class, view);
		assertEquals("ООО Ромашка", text(ret, R.id.textView_OrderClient));
		assertEquals("Итого(2): 300.00", text(ret, R.id.textView_OrderSum));
		assertEquals(2, ((ListView) ret.findViewById(R.id.listView_OrderGoods)).getAdapter().getCount());

		// удаление: документ, его строки и координаты
		clickRow(docs, pos);
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Удалить возврат"));
		clickButton(ShadowDialog.getLatestDialog(), android.R.id.button1);
		// Deletion is checked across all four tables seeded for document 1.
		assertEquals("0", one("SELECT COUNT(*) FROM retorders WHERE id=1"));
		assertEquals("0", one("SELECT COUNT(*) FROM retorders_goods WHERE id=1"));
		assertEquals("0", one("SELECT COUNT(*) FROM locations"));
		assertEquals("0", one("SELECT COUNT(*) FROM gsmlocations"));
		assertEquals(1, docs.getAdapter().getCount());

		// новый возврат
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		clickButton(ShadowDialog.getLatestDialog(), android.R.id.button1);
		Intent created = forResult(list, RetorderActivity.class).intent;
		assertEquals(RetorderActivity.class.getName(), created.getComponent().getClassName());
		// Read as an int, unlike the long read for viewing. getIntExtra gives the default -1 when
		// the extra is missing or of another type, so 0 shows an int extra of 0 is present.
		assertEquals(0, created.getIntExtra("retorder_id", -1));
	}

	// Новый возврат: шапка через RetorderHeader (клиент, точка, договор, цены, фирма, склад, тип, дата, комментарий) и обратно
	@Test
	public void newReturnHeader() {
		// Debts per firm for the contract: 1500 for firm 2 and 700 for firm 1.
		row("contracts_debts", "client", 10, "contract", 20, "firm", 2, "debt", 1500);
		row("contracts_debts", "client", 10, "contract", 20, "firm", 1, "debt", 700);
		RetorderActivity[] ret = new RetorderActivity[1];
		RetorderHeader header = newReturnHeader(openJournal(), ret);
		assertEquals("Возврат-шапка:", text(header, R.id.textView_OH_name));
		assertEquals("ООО Ромашка", text(header, R.id.textView_OH_clientValue));
		assertEquals("Магазин на Ленина", text(header, R.id.textView_OH_magazinValue));
		assertEquals("Договор 1", text(header, R.id.textView_OH_contractValue));
		assertEquals("Опт", text(header, R.id.textView_OH_pricelistValue));
		assertEquals("Основной", text(header, R.id.textView_OH_stockValue));
		((EditText) header.findViewById(R.id.editText_OH_infoValue)).setText(" Бой 'при' разгрузке ");
		chooseItem("Тип операции:", 1);
		assertEquals("Просрочка", text(header, R.id.textView_OH_dtypeValue));
		// Item 1 is Фирма Бета (extid 2), whose debt of 1500 is then shown, leaving 5000 − 1500 =
		// 3500 of the limit.
		chooseItem("Фирма:", 1);
		// все вопросы отвечены: шапка закрылась сама
		assertTrue(header.isFinishing());
		Intent back = shadowOf(header).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(header).getResultCode());
		assertEquals(10, back.getIntExtra("client_extid", 0));
		assertEquals(11, back.getIntExtra("magazin_extid", 0));
		assertEquals(20, back.getIntExtra("contract_extid", 0));
		// Price list, firm, stock and operation type come back as short extras, so they are read
		// with getShortExtra.
		assertEquals(1, back.getShortExtra("pricelist_extid", (short) 0));
		assertEquals(2, back.getShortExtra("firm_extid", (short) 0));
		assertEquals(1, back.getShortExtra("stock_extid", (short) 0));
		assertEquals(2, back.getShortExtra("dtype_extid", (short) 0));
		assertEquals("Бой при разгрузке", back.getStringExtra("info"));
		assertEquals(TODAY.replace("-", ""), back.getStringExtra("deliverydate"));

		headerBack(ret[0], header);
		assertEquals("ООО Ромашка", text(ret[0], R.id.textView_OrderClient));
		// Amounts use an apostrophe as the thousands separator.
		assertEquals("Долг: 1'500.00", text(ret[0], R.id.textView_Order_debt));
		assertEquals("Остаток лимита задолженности: 3'500.00", text(ret[0], R.id.textView_Order_info));
		// каталог по выбранному прайсу: группа "Напитки"
		ListView goods = (ListView) ret[0].findViewById(R.id.listView_OrderGoods);
		assertEquals(1, goods.getAdapter().getCount());
	}

	// Строки: каталог, количество/цена/единица/причина через RetorderQuantity, фото-режим через GalleryActivity, итоги
	@Test
	public void lines() throws Exception {
		// Box unit 5 holds 6 pieces of good 101.
		row("goods_units", "good", 101, "extid", 5, "name", "кор", "multiplier", 6);
		row("goods_photos", "good", 101, "name", "101");
		row("goods_photos", "good", 102, "name", "102");
		// Turns on the preference under which the quantity screen's reason row is used below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefs_retorders_dtype", true).commit();
		RetorderListActivity list = openJournal();
		// The photos folder is set by the time the journal is open. The placeholder PNG is copied
		// under each expected file name, with the path taken relative to the working directory.
		for (String f : new String[] { "101", "102", "101i", "102i" })
			Files.copy(new File("src/main/res/drawable/mode_nophoto.png").toPath(), new File(BitmapStatic.goodsPhotosFolder, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		RetorderActivity ret = newReturn(list);
		ListView goods = (ListView) ret.findViewById(R.id.listView_OrderGoods);
		ListView strip = (ListView) ret.findViewById(R.id.listView_OrderGoodsOpen);
		// поиск по всему каталогу
		ret.findViewById(R.id.imageView_goodsSearchON).performClick();
		((EditText) ret.findViewById(R.id.editText_goodsSearch)).setText("сок");
		assertEquals(1, goods.getAdapter().getCount());
		assertEquals("Сок яблочный", ((android.database.Cursor) goods.getAdapter().getItem(0)).getString(2));
		ret.findViewById(R.id.imageView_goodsSearchOFF).performClick();
		// With search off the list is back at the top; clicking the group fills the path strip and
		// shows its two goods.
		clickRow(goods, 0);
		assertEquals(1, strip.getAdapter().getCount());
		assertEquals("Напитки", strip.getAdapter().getItem(0));
		assertEquals(2, goods.getAdapter().getCount());

		// Сок: 2 коробки по 6, цена за коробку 240, причина "Просрочка"
		clickRow(goods, 1);
		Intent q = forResult(ret, RetorderQuantity.class).intent;
		RetorderQuantity quantity = start(RetorderQuantity.class, q);
		assertEquals("Сок яблочный", text(quantity, R.id.textView_dialogName));
		// The price starts per piece.
		assertEquals("50", text(quantity, R.id.editText_dialogPrice));
		quantity.findViewById(R.id.textViewUnit).performClick();
		chooseItem("Единица измерения:", 1);
		assertEquals("кор(6)", text(quantity, R.id.textViewUnit));
		// Choosing the box unit (item 1) multiplies the price by 6: 50 × 6 = 300.
		assertEquals("300.00", text(quantity, R.id.editText_dialogPrice));
		quantity.findViewById(R.id.linearLayout_RetorderDtype).performClick();
		chooseItem("Причина возврата:", 1);
		// The first digit goes to the quantity field: 2 boxes.
		quantity.findViewById(R.id.button2_dialogQuantity).performClick();
		// Touching the price field moves input there. Six backspaces clear "300.00", then 2, 4, 0
		// type 240.
		touch(quantity.findViewById(R.id.editText_dialogPrice));
		for (int i = 0; i < 6; i++) quantity.findViewById(R.id.buttonBackspace_dialogQuantity).performClick();
		quantity.findViewById(R.id.button2_dialogQuantity).performClick();
		quantity.findViewById(R.id.button4_dialogQuantity).performClick();
		quantity.findViewById(R.id.button0_dialogQuantity).performClick();
		quantity.findViewById(R.id.buttonOK_dialogQuantity).performClick();
		assertTrue(quantity.isFinishing());
		shadowOf(ret).receiveResult(q, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Итого(1): 480.00", text(ret, R.id.textView_OrderSum));
		// Stored per piece: price 40 = 240 / 6; dsum 480 = 2 boxes × 240. Quantity 2 is kept in
		// the unit 5, multiplier 6, and reason dtype 2 is Просрочка.
		assertEquals("2|5|6|40|480|2", one("SELECT quantity||'|'||unit||'|'||multiplier||'|'||price||'|'||dsum||'|'||dtype FROM temp_retorders_goods WHERE good=101"));

		// Вода в фото-режиме: +1 +1, галерея переводит на сок, +1 к его 2 коробкам
		clickRow(goods, 0);
		q = forResult(ret, RetorderQuantity.class).intent;
		quantity = start(RetorderQuantity.class, q);
		quantity.findViewById(R.id.imageView_QuantityMode).performClick();
		assertEquals(View.VISIBLE, quantity.findViewById(R.id.layout_pager).getVisibility());
		// Two +1 presses in photo mode give 2 of good 102, so dsum 40 = 2 × 20.
		quantity.findViewById(R.id.imageView_plus1).performClick();
		quantity.findViewById(R.id.imageView_plus1).performClick();
		// Leaving photo mode opens the gallery at the current goods position 0; the water line is
		// already saved at that point.
		quantity.findViewById(R.id.imageView_QuantityMode).performClick();
		ShadowActivity.IntentForResult gallery = forResult(quantity, GalleryActivity.class);
		assertEquals(0, gallery.intent.getIntExtra("goods_position", -1));
		assertEquals("2|40", one("SELECT quantity||'|'||dsum FROM temp_retorders_goods WHERE good=102"));
		// The gallery answers with position 1, which moves the quantity screen to the juice with
		// its 2 boxes.
		shadowOf(quantity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("goods_position", 1));
		idle();
		assertEquals("Сок яблочный", text(quantity, R.id.textView_dialogName));
		assertEquals("2", text(quantity, R.id.editText_dialogQuantity));
		quantity.findViewById(R.id.imageView_plus1).performClick();
		quantity.findViewById(R.id.imageView_QuantityBack).performClick();
		shadowOf(ret).receiveResult(q, Activity.RESULT_CANCELED, null);
		idle();
		// One more box makes 3, with dsum 3 × 240 = 720; the total is 720 + 40 = 760.
		assertEquals("3|720", one("SELECT quantity||'|'||dsum FROM temp_retorders_goods WHERE good=101"));
		assertEquals("Итого(2): 760.00", text(ret, R.id.textView_OrderSum));
		// строка пути: назад к верхнему уровню
		clickRow(strip, 0);
		assertEquals(0, strip.getAdapter().getCount());
		assertEquals(1, goods.getAdapter().getCount());
		// закрытие экрана при открытом поиске без текста (список без курсора)
		ret.findViewById(R.id.imageView_goodsSearchON).performClick();
		destroy(ret);
	}

	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	// Закрытие: проверка лимита из rlimits, затем retorders и retorders_goods одной транзакцией
	@Test
	public void closeAndSave() {
		// Limit of 1000 for client 10 at point 11. Sent document 7 adds 300 today; with the new
		// 500 the total is 800.
		row("rlimits", "client", 10, "magazin", 11, "dsum", 1000);
		row("retorders", "id", 7, "number", "A70000000007", "ddate", TODAY + " 08:00:00", "client", 10, "magazin", 11, "dsum", 300, "sent", 1);
		RetorderListActivity list = openJournal();
		RetorderActivity ret = newReturn(list);
		// Opens the group; row 1 is then good 101 and row 0 is good 102.
		clickRow((ListView) ret.findViewById(R.id.listView_OrderGoods), 0);
		// 4 × 50 = 200 for good 101 and 15 × 20 = 300 for good 102, total 500.
		addLine(ret, 1, 4);
		addLine(ret, 0, 1, 5);
		assertEquals("Итого(2): 500.00", text(ret, R.id.textView_OrderSum));
		ret.findViewById(R.id.button_order_close).performClick();
		idle();
		AlertDialog close = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Сохранить изменения?", String.valueOf(shadowOf(close).getTitle()));
		clickButton(close, android.R.id.button1);
		assertTrue(ret.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ret).getResultCode());
		// The new document takes id 8 after 7, is unsent, and carries the header choices: firm 1,
		// stock 1, price list 1, client 10, point 11, contract 20, type 1, sum 500 and today's
		// delivery date.
		assertEquals("8|A70000000002|0|1|1|1|10|11|20|1|500|" + TODAY.replace("-", ""),
				one("SELECT id||'|'||number||'|'||sent||'|'||firm||'|'||stock||'|'||pricelist||'|'||client||'|'||magazin||'|'||contract||'|'||dtype||'|'||dsum||'|'||deliverydate FROM retorders WHERE id=8"));
		assertTrue(one("SELECT ddate FROM retorders WHERE id=8").startsWith(TODAY + " "));
		assertEquals("101:4x50=200,102:15x20=300", one("SELECT group_concat(good||':'||quantity||'x'||price||'='||dsum) FROM retorders_goods WHERE id=8 ORDER BY _id"));
		// After saving, the temporary lines table no longer exists.
		assertEquals("0", one("SELECT COUNT(*) FROM sqlite_master WHERE name='temp_retorders_goods'"));
		// журнал обновился
		destroy(ret);
		// The journal's result is delivered with an Intent built here, since this journal's launch
		// was taken from the queue inside newReturn.
		shadowOf(list).receiveResult(new Intent(list, RetorderActivity.class), Activity.RESULT_OK, null);
		idle();
		assertEquals(2, ((ListView) list.findViewById(R.id.listView_docsList)).getAdapter().getCount());
		// 800.00 is 300 + 500.
		assertEquals("800.00", text(list, R.id.row_docsList_sum));
	}

	// Журнал возвратов ret_log: каждый шаг экрана возврата пишет строку (content, ddate, sent)
	@Test
	public void returnsLog() {
		RetorderActivity ret = newReturn(openJournal());
		clickRow((ListView) ret.findViewById(R.id.listView_OrderGoods), 0);
		addLine(ret, 1, 2);
		ret.findViewById(R.id.button_order_close).performClick();
		idle();
		clickButton(ShadowDialog.getLatestDialog(), android.R.id.button1);
		// retorders starts empty, so the saved return gets id 1.
		String date = one("SELECT ddate FROM retorders WHERE id=1");
		// The first three characters of each log line's content, in insertion order.
		assertEquals("104,103,109,110", one("SELECT group_concat(substr(content, 1, 3)) FROM ret_log ORDER BY _id"));
		assertEquals("110;retorders_goods;1;" + date + ";A70000000001;10;1;1", one("SELECT content FROM ret_log WHERE content LIKE '110;%'"));
		// Four log rows, none sent, all dated today.
		assertEquals("4|0|4", one("SELECT COUNT(*)||'|'||SUM(sent)||'|'||SUM(ddate LIKE '" + TODAY + " %') FROM ret_log"));
	}
}
