/*
 * Exercises the goods photo-report journal and editor through Robolectric on seeded tables,
 * checking list rows, started intents and stored rows. The goods fixture runs before each test and
 * seeds a catalog, one document type, matrix 5, two places and a plan row. newReport opens a new
 * report for filtered client 1. filter, rows, clickRow, press and saveReport then drive that
 * report screen and its child screens. rows renders each visible list row as name|quantity; so
 * results can be compared as one string.
 */
package com.dalriria.agent.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportActivity;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportHeader;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportPlaces;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportQuantity;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

// Фотоотчеты: журнал, новый отчет с количествами, местами и фото, камера, сканер; правила отборов и мест
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class GoodsReportTest extends ReportsBase {

	/**
	 * Seeds the catalog before every test. parent 0 marks top level and isgroup 1 marks a group:
	 * group Напитки holds Сок яблочный and Вода, and Хлеб sits at top level.
	 */
	@Before
	public void goods() {
		row("goods", "extid", 100, "parent", 0, "isgroup", 1, "name", "Напитки", "namelow", "напитки", "info", "");
		row("goods", "extid", 101, "parent", 100, "isgroup", 0, "name", "Сок яблочный", "namelow", "сок яблочный", "info", "");
		row("goods", "extid", 102, "parent", 100, "isgroup", 0, "name", "Вода", "namelow", "вода", "info", "");
		row("goods", "extid", 103, "parent", 0, "isgroup", 0, "name", "Хлеб", "namelow", "хлеб", "info", "");
		row("dtypes", "extid", 1, "name", "Выкладка", "goods_reports", 1);
		// Matrix 5 lists Хлеб with npp 1 ahead of Сок яблочный with npp 2, which sets their order
		// when groups are ignored.
		row("mxs", "id", 5, "name", "Матрица А", "qname", "Остаток", "tname", "Тип", "rrc", 0);
		row("mx_goods", "id", 5, "good", 101, "npp", 2);
		row("mx_goods", "id", 5, "good", 103, "npp", 1);
		// Place 1 has detail 1 and so gets an extra shelf row in the places table; place 2 has
		// none.
		row("places", "id", 1, "code", "01", "name", "Стеллаж", "detail", 1);
		row("places", "id", 2, "code", "02", "name", "Касса", "detail", 0);
		// Plan row for good 101 at client 1, outlet 11, place 1.
		row("report_places_plan", "client", 1, "magazin", 11, "good", 101, "place", 1, "plan", 1, "facing", 3, "info", "");
	}

	/** Журнал с отбором по клиенту 1 и кнопка нового отчета: открытый GoodsReportActivity. */
	private GoodsReportActivity newReport() {
		Activity list = openFromMain("Фотоотчеты");
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		answer(list, Activity.RESULT_OK, new Intent().putExtra("client_extid", 1).putExtra("client_name", "Магазин Ромашка"));
		button(AlertDialog.BUTTON_NEGATIVE);
		list.findViewById(R.id.button_newDoc).performClick();
		// idle lets the new-document dialog appear before it is confirmed.
		idle();
		button(AlertDialog.BUTTON_POSITIVE);
		return next(list);
	}

	/**
	 * Opens the filter list and clicks the item whose text equals name. The name must be one of
	 * the listed items, or the index runs past the array and the lookup throws.
	 */
	private static void filter(Activity gra, String name) {
		gra.findViewById(R.id.button_reportitems_filter).performClick();
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		int i = 0;
		while (!name.equals(d.getItems()[i].toString())) i++;
		d.clickOnItem(i);
		idle();
	}

	/**
	 * Builds a fresh view for each adapter position and appends its name and quantity cells. For
	 * example, two rows with no values give Напитки|;Хлеб|;, and a filled row reads like Сок
	 * яблочный|12, 5, , 1;.
	 */
	private static String rows(Activity gra) {
		ListView lv = (ListView) gra.findViewById(R.id.listView_ReportItems);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			sb.append(((TextView) v.findViewById(R.id.row_reportitems_name)).getText()).append('|')
					.append(((TextView) v.findViewById(R.id.row_reportitems_quantity)).getText()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Clicks position pos with a freshly built row view and its item id, then idle runs whatever
	 * the click posted, such as opening a group or starting the quantity screen.
	 */
	private static void clickRow(Activity a, int id, int pos) {
		ListView lv = (ListView) a.findViewById(id);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		idle();
	}

	private static void press(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Press close, idle so the confirmation appears, then accept it to save.
	 */
	private void saveReport(GoodsReportActivity gra) {
		press(gra, R.id.button_goods_report_close);
		idle();
		button(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void journalWindowFilterViewDeleteNew() throws Exception {
		// Outlet 21 belongs to client 2 and is used by report 2.
		row("clients_magazins", "client", 2, "extid", 21, "name", "Киоск");
		File dir = BitmapStatic.getOutPhotosFolder(org.robolectric.RuntimeEnvironment.getApplication());
		File photo = new File(dir, "old.jpg");
		photo.createNewFile();
		// Report 1 is dated now, so it falls in the default window. Report 2 is from March 2020
		// and shows only after the start date moves back.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
		row("goods_reports", "id", 1, "number", "AG0000000001", "ddate", today, "client", 1, "magazin", 0, "sent", 1);
		row("goods_reports", "id", 2, "number", "AG0000000002", "ddate", "2020-03-05 10:00:00.000", "client", 2, "magazin", 21, "sent", 1);
		row("goods_reports_items", "id", 1, "good", 101, "quantity", 3);
		// The sent photo row names old.jpg, so deleting report 1 must also remove that file.
		row("goods_reports_photos", "id", 1, "good", 0, "name", "old.jpg", "sent", 1);
		row("locations", "doctype", "goods_reports", "docnumber", "AG0000000001", "latitude", 55);

		Activity list = openFromMain("Фотоотчеты");
		ListView lv = (ListView) list.findViewById(R.id.listView_docsList);
		assertEquals("Фотоотчеты:", ((TextView) list.findViewById(R.id.docsList_name)).getText().toString());
		assertEquals(1, lv.getAdapter().getCount());

		list.findViewById(R.id.docsList_dateFrom).performClick();
		DatePickerDialog dp = (DatePickerDialog) dialog();
		// January 1, 2020 (the month is zero-based) is shown as 01.01.2020 and brings report 2
		// into the list.
		dp.updateDate(2020, 0, 1);
		button(dp, DatePickerDialog.BUTTON_POSITIVE);
		assertEquals("01.01.2020", ((TextView) list.findViewById(R.id.docsList_dateFrom)).getText().toString());
		assertEquals(2, lv.getAdapter().getCount());

		list.findViewById(R.id.imageView_docsFilterON).performClick();
		answer(list, Activity.RESULT_OK, new Intent().putExtra("client_extid", 1).putExtra("client_name", "Магазин Ромашка"));
		button(AlertDialog.BUTTON_NEGATIVE);
		// The client 1 filter leaves only report 1.
		assertEquals(1, lv.getAdapter().getCount());

		clickRow(list, R.id.listView_docsList, 0);
		clickText(dialog(), "Просмотр фотоотчета");
		GoodsReportActivity gra = next(list);
		// The view intent carries goods_report_id 1 as a long.
		assertEquals(1L, gra.getIntent().getLongExtra("goods_report_id", 0));
		// отправленный отчет: только просмотр его строк
		assertEquals("ВЫБРАН", ((TextView) gra.findViewById(R.id.button_reportitems_filter)).getText().toString());
		// Good 101 shows quantity 3, and the other three values are empty.
		assertEquals("Сок яблочный|3, , , ;", rows(gra));
		// Closing an unchanged sent report returns RESULT_CANCELED.
		press(gra, R.id.button_goods_report_close);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gra).getResultCode());
		back(list, gra);

		clickRow(list, R.id.listView_docsList, 0);
		// A sent report asks twice, first a sent warning and then the confirmation, and both must
		// be accepted before anything is deleted.
		clickText(dialog(), "Удалить фотоотчет");
		button(AlertDialog.BUTTON_POSITIVE); // уже отправлен
		button(AlertDialog.BUTTON_POSITIVE); // подтверждение
		assertEquals("0", one("SELECT COUNT(*) FROM goods_reports WHERE id=1"));
		assertEquals("0", one("SELECT COUNT(*) FROM goods_reports_items"));
		assertEquals("0", one("SELECT COUNT(*) FROM goods_reports_photos"));
		assertEquals("0", one("SELECT COUNT(*) FROM locations"));
		// The photo file is removed along with its rows.
		assertFalse(photo.exists());
		assertEquals(0, lv.getAdapter().getCount());

		// A new report starts with goods_report_id 0 and the filtered client 1.
		list.findViewById(R.id.button_newDoc).performClick();
		idle();
		button(AlertDialog.BUTTON_POSITIVE);
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(GoodsReportActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(0, add.getIntExtra("goods_report_id", -1));
		assertEquals(1, add.getIntExtra("client_extid", 0));
	}

	@Test
	public void newReportWithQuantitiesPlacesPhotoAndHeader() throws Exception {
		// Linking matrix 5 to client 1 at outlet 11 makes it the initial filter.
		row("mx_clients", "id", 5, "client", 1, "magazin", 11);
		GoodsReportActivity gra = newReport();
		assertEquals("Магазин Ромашка", ((TextView) gra.findViewById(R.id.textView_goods_report_client)).getText().toString());
		assertEquals("Матрица А", ((TextView) gra.findViewById(R.id.button_reportitems_filter)).getText().toString());
		// The catalog shows the top-level entries, Напитки and Хлеб. Clicking the group lists its
		// items as Вода, then Сок яблочный.
		filter(gra, "КАТАЛОГ");
		assertEquals("Напитки|;Хлеб|;", rows(gra));
		clickRow(gra, R.id.listView_ReportItems, 0);
		assertEquals("Вода|;Сок яблочный|;", rows(gra));

		// Row 1 is Сок яблочный, which opens the quantity screen.
		clickRow(gra, R.id.listView_ReportItems, 1);
		GoodsReportQuantity grq = next(gra);
		assertEquals("Сок яблочный", ((TextView) grq.findViewById(R.id.textView_ReportItemName)).getText().toString());
		// Keys 1 and 2 type 12 into the quantity. The touch on the facing field moves input there,
		// so key 4 goes to facing.
		press(grq, R.id.button1_dialogReportItem);
		press(grq, R.id.button2_dialogReportItem);
		long t = SystemClock.uptimeMillis();
		grq.findViewById(R.id.editText_dialogReportItemF).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		press(grq, R.id.button4_dialogReportItem);
		((EditText) grq.findViewById(R.id.editText_GRQ_infoValue)).setText("на полке");

		// The places button is visible for this good. Entering 3 on the Стеллаж row (child 1) and
		// 2 on the Касса row (child 3) totals 5, which replaces the 4 typed into facing.
		assertEquals(View.VISIBLE, grq.findViewById(R.id.button_places).getVisibility());
		press(grq, R.id.button_places);
		GoodsReportPlaces grp = next(grq);
		TableLayout tab = (TableLayout) grp.findViewById(R.id.tableLayout_places);
		((EditText) ((TableRow) tab.getChildAt(1)).getChildAt(1)).setText("3");
		((EditText) ((TableRow) tab.getChildAt(3)).getChildAt(1)).setText("2");
		press(grp, R.id.buttonOK_dialogReportPlaces);
		back(grq, grp);
		assertEquals("5", ((EditText) grq.findViewById(R.id.editText_dialogReportItemF)).getText().toString());

		// The kept shot adds one thumbnail to the item's strip and is stored with good 101.
		press(grq, R.id.imageView_reportitem_photo);
		File goodPhoto = shoot(grq, true);
		assertEquals(1, ((ViewGroup) grq.findViewById(R.id.linearLayout_photoReportQ)).getChildCount());
		press(grq, R.id.buttonOK_dialogReportItem);
		back(gra, grq);
		// Сок яблочный now shows quantity 12 and facing 5.
		assertEquals("Вода|;Сок яблочный|12, 5, , 1;", rows(gra));

		// The header shows the outlet and the single document type, which is already chosen.
		press(gra, R.id.button_goods_report_header);
		GoodsReportHeader grh = next(gra);
		assertEquals("Точка на Ленина", ((TextView) grh.findViewById(R.id.textView_GRH_magazinValue)).getText().toString());
		assertEquals("Выкладка", ((TextView) grh.findViewById(R.id.textView_GRH_dtypeValue)).getText().toString());
		assertEquals(1, ((android.widget.GridView) grh.findViewById(R.id.gridView_GHR)).getAdapter().getCount());
		((EditText) grh.findViewById(R.id.editText_GRH_infoValue)).setText("Выкладка 'ок'");
		// The quotes in the header info are dropped on save, as the stored info below shows.
		press(grh, R.id.ImageView_GRH_Close);
		back(gra, grh);

		// Close first lists matrix goods that have no values, here Хлеб, one per line. Accepting
		// that alert leads on to the save confirmation.
		press(gra, R.id.button_goods_report_close);
		idle();
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Хлеб\n", shadowOf(missing).getMessage().toString());
		button(missing, AlertDialog.BUTTON_POSITIVE);
		button(AlertDialog.BUTTON_POSITIVE);
		// Expected rows: the report header, the item with quantity 12, facing 5 and its info, the
		// item photo, and one place row per filled place.
		assertEquals(Activity.RESULT_OK, shadowOf(gra).getResultCode());
		assertEquals("1|AG0000000001|1|11|1|Выкладка ок|0", one("SELECT id||'|'||number||'|'||client||'|'||magazin||'|'||dtype||'|'||info||'|'||sent FROM goods_reports"));
		assertEquals("101|12|5|на полке", one("SELECT good||'|'||quantity||'|'||facing||'|'||info FROM goods_reports_items WHERE id=1"));
		assertEquals("101|" + goodPhoto.getName(), one("SELECT good||'|'||name FROM goods_reports_photos WHERE id=1"));
		assertEquals("1:3,2:2", one("SELECT group_concat(place||':'||facing) FROM (SELECT * FROM goods_reports_places WHERE id=1 ORDER BY place)"));
		// The temporary items table is dropped once the report is saved.
		assertNull(one("SELECT name FROM sqlite_master WHERE name='temp_report_items'"));
	}

	@Test
	public void takePhotoThroughFileProvider() throws Exception {
		GoodsReportActivity gra = newReport();
		ViewGroup strip = (ViewGroup) gra.findViewById(R.id.linearLayout_photoReport);
		// A kept shot yields a non-empty file and one thumbnail. A cancelled shot leaves no file
		// and adds no thumbnail.
		press(gra, R.id.imageView_goods_report_photo);
		File kept = shoot(gra, true);
		assertTrue(kept.length() > 0);
		assertEquals(1, strip.getChildCount());
		press(gra, R.id.imageView_goods_report_photo);
		File cancelled = shoot(gra, false);
		assertFalse(cancelled.exists());
		assertEquals(1, strip.getChildCount());
		saveReport(gra);
		// good 0 marks a report-level photo, and info holds the name of the photo's folder.
		assertEquals("0|" + kept.getName() + "|" + kept.getParentFile().getName(), one("SELECT good||'|'||name||'|'||info FROM goods_reports_photos"));
		assertTrue(kept.exists());
		// фото сохраненного отчета удалено, правка не сохранена: файл остается
		GoodsReportActivity edit = org.robolectric.Robolectric.buildActivity(GoodsReportActivity.class, new Intent().putExtra("goods_report_id", 1L)).setup().get();
		strip = (ViewGroup) edit.findViewById(R.id.linearLayout_photoReport);
		((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
		// Child 1 of the thumbnail is its delete control, and confirming removes the thumbnail
		// from the strip.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, strip.getChildCount());
		press(edit, R.id.button_goods_report_close);
		// Closing returns RESULT_CANCELED, so the stored photo row and its file stay as they were.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertTrue(kept.exists());
	}

	@Test
	public void facingKeypad() {
		// With prefs_facingonly on, the list's on-screen keypad enters facing rather than
		// quantity.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("prefs_facingonly", true).commit();
		GoodsReportActivity gra = newReport();
		filter(gra, "КАТАЛОГ");
		clickRow(gra, R.id.listView_ReportItems, 0);
		ListView lv = (ListView) gra.findViewById(R.id.listView_ReportItems);
		long t = SystemClock.uptimeMillis();
		// The touch on row 1's edit field (Сок яблочный, good 101) selects it for the keypad. Keys
		// 1 and 2 give 12, and the erase key removes one digit, leaving facing 1.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.row_reportitems_editq).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		press(gra, R.id.button_gr1);
		press(gra, R.id.button_gr2);
		press(gra, R.id.button_gre);
		// Keypad input is written to temp_report_items at once, before any save.
		assertEquals("101|1", one("SELECT good||'|'||facing FROM temp_report_items"));
		// поиск оставил одну строку: стирание не трогает прежнюю позицию
		press(gra, R.id.imageView_goods_repSearchON);
		((EditText) gra.findViewById(R.id.editText_goods_repSearch)).setText("вода");
		// The search leaves only Вода, so the earlier selected position no longer exists in the
		// list.
		assertEquals(1, lv.getAdapter().getCount());
		press(gra, R.id.button_gre);
		assertEquals("101|1", one("SELECT good||'|'||facing FROM temp_report_items"));
	}

	@Test
	public void barcodeScannerFillsSecondComment() {
		// Names the second comment field, which the scanner fills.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("prefs_report_i2name", "Штрихкоды").commit();
		GoodsReportActivity gra = newReport();
		filter(gra, "КАТАЛОГ");
		clickRow(gra, R.id.listView_ReportItems, 1);
		GoodsReportQuantity grq = next(gra);
		// The scan button starts the scanner action for result, with EAN_13 among the formats.
		press(grq, R.id.imageView_reportitem_scan);
		Intent scan = shadowOf(grq).peekNextStartedActivityForResult().intent;
		assertEquals("com.dalriria.zxing.client.android.SCAN", scan.getAction());
		assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("EAN_13"));
		// The repeated code is kept once, and the spaces around the second code are trimmed,
		// giving two comma-joined codes. The cancel ends the scanning.
		answer(grq, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600001000010"));
		answer(grq, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600001000010"));
		answer(grq, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 4600002 "));
		answer(grq, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(grq).peekNextStartedActivityForResult().intent.getAction()); // сканер больше не вызван
		assertEquals("4600001000010,4600002", ((EditText) grq.findViewById(R.id.editText_RI_info2Value)).getText().toString());
		press(grq, R.id.buttonOK_dialogReportItem);
		back(gra, grq);
		saveReport(gra);
		// Catalog row 1 is Хлеб, good 103, and the codes are stored in its info2.
		assertEquals("103|4600001000010,4600002", one("SELECT good||'|'||info2 FROM goods_reports_items"));
	}

	@Test
	public void matrixAndPriorityFilters() {
		// Matrix 5 goes to client 1 at outlet 11, and client type 3 links to good 102 for the
		// priority filter.
		row("mx_clients", "id", 5, "client", 1, "magazin", 11);
		row("clients_ctypes", "client", 1, "magazin", 0, "ctype", 3);
		row("goods_ctypes", "good", 102, "ctype", 3);
		GoodsReportActivity gra = newReport();
		// матрица клиента выбрана сразу; без групп видны только ее товары верхнего уровня
		assertEquals("Хлеб|;", rows(gra));
		// The priority filter shows only goods of the client's type, which here is Вода.
		filter(gra, "ПРИОРИТЕТ");
		assertEquals("Вода|;", rows(gra));
		// prefs_mxnogroup lists matrix goods that sit inside groups too, in npp order: Хлеб 1,
		// then Сок яблочный 2.
		PreferenceManager.getDefaultSharedPreferences(gra).edit().putBoolean("prefs_mxnogroup", true).commit();
		gra = newReport();
		assertEquals("Хлеб|;Сок яблочный|;", rows(gra));
		clickRow(gra, R.id.listView_ReportItems, 0);
		GoodsReportQuantity grq = next(gra);
		// Key 7 sets quantity 7 on Хлеб, and the ВЫБРАН filter then lists only goods with values.
		press(grq, R.id.button7_dialogReportItem);
		press(grq, R.id.buttonOK_dialogReportItem);
		back(gra, grq);
		filter(gra, "ВЫБРАН");
		assertEquals("Хлеб|7, , , ;", rows(gra));
		// The missing-goods alert now names only Сок яблочный.
		press(gra, R.id.button_goods_report_close);
		idle();
		assertEquals("Сок яблочный\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void placesTotalAndShelves() {
		// A third place without shelves makes five table rows.
		row("places", "id", 3, "code", "03", "name", "Холодильник", "detail", 0);
		GoodsReportActivity gra = newReport();
		filter(gra, "КАТАЛОГ");
		clickRow(gra, R.id.listView_ReportItems, 0);
		clickRow(gra, R.id.listView_ReportItems, 1);
		GoodsReportQuantity grq = next(gra);
		press(grq, R.id.button_places);
		GoodsReportPlaces grp = next(grq);
		TableLayout tab = (TableLayout) grp.findViewById(R.id.tableLayout_places);
		// строки: шапка, Стеллаж, его полки, Касса, Холодильник
		((EditText) ((TableRow) tab.getChildAt(1)).getChildAt(1)).setText("3");
		((TableRow) tab.getChildAt(2)).getChildAt(0).performClick();
		// Tapping the shelf row opens a shelf list. Picking items 1 and 3 is stored as 2,4.
		ShadowAlertDialog shelves = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		shelves.clickOnItem(1);
		shelves.clickOnItem(3);
		button(AlertDialog.BUTTON_POSITIVE);
		((EditText) ((TableRow) tab.getChildAt(3)).getChildAt(1)).setText("4");
		((EditText) ((TableRow) tab.getChildAt(4)).getChildAt(1)).setText("0");
		// The total is 3 + 4 + 0 = 7 and comes back as the facing extra. Place 3 with 0 gets no
		// row, and only place 1 keeps the shelves as info.
		press(grp, R.id.buttonOK_dialogReportPlaces);
		assertEquals("7", shadowOf(grp).getResultIntent().getStringExtra("facing"));
		assertEquals("1:3:2,4;2:4:", one("SELECT group_concat(place||':'||facing||':'||info, ';') FROM temp_report_places"));
		back(grq, grp);

		// повторно: сохраненные значения подставлены; все пусто - итог пустой, фейсинг не меняется
		press(grq, R.id.button_places);
		// The second opening restores 3 on Стеллаж and 2,4 on its shelf row.
		grp = next(grq);
		tab = (TableLayout) grp.findViewById(R.id.tableLayout_places);
		assertEquals("3", ((EditText) ((TableRow) tab.getChildAt(1)).getChildAt(1)).getText().toString());
		assertEquals("2,4", ((TextView) ((TableRow) tab.getChildAt(2)).getChildAt(1)).getText().toString());
		((EditText) ((TableRow) tab.getChildAt(1)).getChildAt(1)).setText("");
		((EditText) ((TableRow) tab.getChildAt(3)).getChildAt(1)).setText("");
		// Emptying both entries returns an empty facing and deletes every temp place row, and the
		// item screen still shows 7.
		press(grp, R.id.buttonOK_dialogReportPlaces);
		assertEquals("", shadowOf(grp).getResultIntent().getStringExtra("facing"));
		assertEquals("0", one("SELECT COUNT(*) FROM temp_report_places"));
		back(grq, grp);
		assertEquals("7", ((EditText) grq.findViewById(R.id.editText_dialogReportItemF)).getText().toString());
	}
}
