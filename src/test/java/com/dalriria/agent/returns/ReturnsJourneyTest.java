package com.dalriria.agent.returns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.ActivityRetorder.RetorderActivity;
import com.dalriria.agent.ActivityRetorder.RetorderHeader;
import com.dalriria.agent.ActivityRetorder.RetorderListActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Задачи возвратов, каждая от главного экрана
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ReturnsJourneyTest extends ReturnsBase {

	// 1. Журнал: окно дат, отбор по клиенту, просмотр, удаление, новый возврат
	@Test
	public void journal() {
		row("clients", "extid", 30, "name", "ИП Сидоров");
		row("retorders", "id", 1, "number", "A70000000001", "ddate", TODAY + " 10:15:00", "client", 10, "magazin", 0, "dsum", 300, "sent", 0, "firm", 1, "pricelist", 1);
		row("retorders_goods", "id", 1, "good", 101, "quantity", 4, "price", 50, "dsum", 200, "unit", 0, "multiplier", 1);
		row("retorders_goods", "id", 1, "good", 102, "quantity", 5, "price", 20, "dsum", 100, "unit", 0, "multiplier", 1);
		row("locations", "doctype", "retorders", "docnumber", "A70000000001", "sent", 0);
		row("gsmlocations", "doctype", "retorders", "docnumber", "A70000000001", "sent", 0);
		row("retorders", "id", 2, "number", "A70000000002", "ddate", "2020-03-05 09:00:00", "client", 30, "magazin", 0, "dsum", 70, "sent", 1);
		RetorderListActivity list = openJournal();
		ListView docs = (ListView) list.findViewById(R.id.listView_docsList);
		assertEquals("Возвраты:", text(list, R.id.docsList_name));
		assertEquals(1, docs.getAdapter().getCount());
		assertEquals("300.00", text(list, R.id.row_docsList_sum));

		// окно дат с 01.03.2020: виден и отправленный возврат
		list.findViewById(R.id.docsList_dateFrom).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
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
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		assertEquals(2, docs.getAdapter().getCount());

		// просмотр: строки возврата из retorders_goods
		int pos = docs.getAdapter().getItemId(0) == 1 ? 0 : 1;
		clickRow(docs, pos);
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Просмотр возврата"));
		Intent view = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(1L, view.getLongExtra("retorder_id", 0));
		RetorderActivity ret = start(RetorderActivity.class, view);
		assertEquals("ООО Ромашка", text(ret, R.id.textView_OrderClient));
		assertEquals("Итого(2): 300.00", text(ret, R.id.textView_OrderSum));
		assertEquals(2, ((ListView) ret.findViewById(R.id.listView_OrderGoods)).getAdapter().getCount());

		// удаление: документ, его строки и координаты
		clickRow(docs, pos);
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Удалить возврат"));
		clickButton(ShadowDialog.getLatestDialog(), android.R.id.button1);
		assertEquals("0", one("SELECT COUNT(*) FROM retorders WHERE id=1"));
		assertEquals("0", one("SELECT COUNT(*) FROM retorders_goods WHERE id=1"));
		assertEquals("0", one("SELECT COUNT(*) FROM locations"));
		assertEquals("0", one("SELECT COUNT(*) FROM gsmlocations"));
		assertEquals(1, docs.getAdapter().getCount());

		// новый возврат
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		clickButton(ShadowDialog.getLatestDialog(), android.R.id.button1);
		Intent created = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(RetorderActivity.class.getName(), created.getComponent().getClassName());
		assertEquals(0, created.getIntExtra("retorder_id", -1));
	}

	// 2. Новый возврат: шапка через RetorderHeader (клиент, точка, договор, цены, фирма, склад, тип, дата, комментарий) и обратно
	@Test
	public void newReturnHeader() {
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
		chooseItem("Фирма:", 1);
		// все вопросы отвечены: шапка закрылась сама
		assertTrue(header.isFinishing());
		Intent back = shadowOf(header).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(header).getResultCode());
		assertEquals(10, back.getIntExtra("client_extid", 0));
		assertEquals(11, back.getIntExtra("magazin_extid", 0));
		assertEquals(20, back.getIntExtra("contract_extid", 0));
		assertEquals(1, back.getShortExtra("pricelist_extid", (short) 0));
		assertEquals(2, back.getShortExtra("firm_extid", (short) 0));
		assertEquals(1, back.getShortExtra("stock_extid", (short) 0));
		assertEquals(2, back.getShortExtra("dtype_extid", (short) 0));
		assertEquals("Бой при разгрузке", back.getStringExtra("info"));
		assertEquals(TODAY.replace("-", ""), back.getStringExtra("deliverydate"));

		headerBack(ret[0], header);
		assertEquals("ООО Ромашка", text(ret[0], R.id.textView_OrderClient));
		assertEquals("Долг: 1'500.00", text(ret[0], R.id.textView_Order_debt));
		assertEquals("Превышен лимит задолженности клиента!3'500.00", text(ret[0], R.id.textView_Order_info));
		// каталог по выбранному прайсу: группа "Напитки"
		ListView goods = (ListView) ret[0].findViewById(R.id.listView_OrderGoods);
		assertEquals(1, goods.getAdapter().getCount());
	}
}
