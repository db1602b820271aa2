/*
 * Exercises the settings screen end to end. It covers text and number preferences with their
 * validation and summaries, defaults chosen from database lists, the photo-folder picker,
 * resending photos for a date, clearing data, the text-size setting, and the GPS check for
 * tracking. Each test starts from the main screen through openSettings, changes a preference by
 * tapping it, and then checks SharedPreferences, the summary, the database, or the screens that
 * read the value. The private helpers rowOf and one read back list rows and single SQL values.
 */
package com.dalriria.agent.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.PreferencesEditActivity;
import com.dalriria.agent.Activity.TreeActivity;
import com.dalriria.agent.ActivityOrder.OrderListActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.mdbTrackOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends SettingsBase {

	// Текстовые и числовые настройки проверяются, хорошее значение хранится и видно в сводке;
	// флажок меняет то, что читают экраны
	@Test
	public void changeSettings() {
		PreferencesEditActivity a = openSettings();
		edit(a, R.string.prefs_ftp_port, "порт");
		// Non-numeric port text is rejected, so the key is not written and the empty default comes
		// back. 2121 is stored and also becomes the summary.
		assertEquals("", sp.getString(a.getString(R.string.prefs_ftp_port), ""));
		edit(a, R.string.prefs_ftp_port, "2121");
		assertEquals("2121", sp.getString(a.getString(R.string.prefs_ftp_port), ""));
		assertEquals("2121", summary(a, R.string.prefs_ftp_port).toString());
		// Leading and trailing spaces do not appear in the server name's summary.
		edit(a, R.string.prefs_ftp_server, " ftp.example ");
		assertEquals("ftp.example", summary(a, R.string.prefs_ftp_server).toString());

		// One click turns the check box on. The main controller from openSettings is still live,
		// and its menu item 1 opens the order list, which reads the flag and shows the psum row.
		click(a, R.string.prefs_showpsum);
		assertTrue(sp.getBoolean(a.getString(R.string.prefs_showpsum), false));
		// экран заказов показывает «Итого ТОП»
		ListView list = (ListView) mainController.get().findViewById(R.id.listView_main);
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(mainController.get()).getNextStartedActivity();
		OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, orders.findViewById(R.id.row_docsList_psum).getVisibility());
	}

	// Склад, фирма, тип цен и тип операции по умолчанию выбираются из списков базы
	@Test
	public void defaultsPickedFromDatabaseLists() {
		row("stocks", "extid", 1, "name", "Склад 1");
		row("firms", "extid", 3, "name", "Фирма А");
		row("pricelists", "extid", 7, "name", "Опт");
		row("dtypes", "extid", 9, "name", "Продажа");
		PreferencesEditActivity a = openSettings();
		int[] keys = { R.string.prefs_stockDefault, R.string.prefs_firmDefault, R.string.prefs_pricelistDefault, R.string.prefs_dtypeDefault };
		// These are the positions in each list dialog. The stock list puts the agent's own stock
		// first, so stock extid 1 sits at position 1. The firm, price-list and dtype lists each
		// show their single row at position 0.
		int[] items = { 1, 0, 0, 0 };
		int[] ids = { 1, 3, 7, 9 };
		String[] names = { "Склад 1", "Фирма А", "Опт", "Продажа" };
		for (int i = 0; i < keys.length; i++) {
			click(a, keys[i]);
			shadowOf(lastDialog()).clickOnItem(items[i]);
			idle();
			// The chosen row's extid is stored as an int, and the summary shows its name.
			assertEquals(ids[i], sp.getInt(a.getString(keys[i]), 0));
			assertEquals(names[i], summary(a, keys[i]).toString());
		}
		// склад агента стоит первым в списке
		click(a, R.string.prefs_stockDefault);
		assertEquals("Основной склад", lastDialog().getListView().getAdapter().getItem(0));
		shadowOf(lastDialog()).clickOnItem(0);
		assertEquals(5, sp.getInt(a.getString(R.string.prefs_stockDefault), 0));
	}

	// Папка для фото: TreeActivity показывает папки, выбранный путь возвращается и сохраняется
	@Test
	public void photoFolderPickedInTree() {
		// Creates Shop/2026 under external storage, so the tree has a folder with a child to
		// expand.
		File root = Environment.getExternalStorageDirectory();
		File shop = new File(root, "Shop");
		new File(shop, "2026").mkdirs();
		PreferencesEditActivity a = openSettings();
		click(a, R.string.prefs_photo_folder);
		// The photo-folder item starts TreeActivity for result. Its intent is reused to build the
		// tree so that the reply can be delivered back with the same request.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TreeActivity.class.getName(), started.intent.getComponent().getClassName());

		TreeActivity tree = Robolectric.buildActivity(TreeActivity.class, started.intent).setup().get();
		ListView lv = (ListView) tree.findViewById(R.id.listView_tree);
		int pos = rowOf(lv, "Shop");
		// Clicking the Shop row expands it, so 2026 appears below Shop in the cursor-backed list.
		lv.performItemClick(null, pos, pos); // раскрыть
		assertTrue(rowOf(lv, "2026") > pos);
		// The check box lives on the row view, so the row is rendered through the adapter and its
		// check box is clicked. The chosen path then appears in tree_folderChecked.
		View rowView = lv.getAdapter().getView(rowOf(lv, "Shop"), null, lv);
		rowView.findViewById(R.id.row_folder_checkBox).performClick();
		assertEquals(shop.getPath(), ((TextView) tree.findViewById(R.id.tree_folderChecked)).getText().toString());
		tree.findViewById(R.id.tree_imageView_Close).performClick();
		assertTrue(tree.isFinishing());

		Intent result = shadowOf(tree).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(tree).getResultCode());
		// The tree's result intent is handed to the settings screen by hand, which then shows a
		// dialog. Its positive button stores the path.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
		idle();
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(shop.getPath(), sp.getString(a.getString(R.string.prefs_photo_folder), ""));
		assertEquals(shop.getPath(), summary(a, R.string.prefs_photo_folder).toString());
		// Saving also creates a subfolder named by the photosFolder string followed by agent id 42
		// padded to 000042.
		assertTrue(new File(shop, a.getString(R.string.photosFolder) + "000042").isDirectory());
	}

	/**
	 * Each adapter item is a Cursor on its row, and the match is on the name column. Returns -1
	 * when no row has that name.
	 */
	private static int rowOf(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) lv.getAdapter().getItem(i);
			if (name.equals(c.getString(c.getColumnIndex("name")))) return i;
		}
		return -1;
	}

	// Повторная отправка фото за период: строки снова неотправленные, флаг prefs_resend_photo
	@Test
	public void resendPhotosForDateRange() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Report 100 is dated today and report 101 in 2020, and both photos start as sent. Form
		// 200 is dated today and has a photo answer (qtype 5) and a text answer (qtype 1).
		row("goods_reports", "id", 100, "ddate", today + " 12:00:00");
		row("goods_reports", "id", 101, "ddate", "2020-01-01 12:00:00");
		row("goods_reports_photos", "id", 100, "name", "a.jpg", "sent", 1);
		row("goods_reports_photos", "id", 101, "name", "b.jpg", "sent", 1);
		row("filledforms", "id", 200, "ddate", today + " 09:00:00");
		row("filledforms_answers", "id", 200, "qtype", 5, "answer", "c.jpg", "sent", 1);
		row("filledforms_answers", "id", 200, "qtype", 1, "answer", "да", "sent", 1);
		PreferencesEditActivity a = openSettings();
		click(a, R.string.prefs_resend_photo);
		AlertDialog d = lastDialog();
		String shown = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		// The from-date field starts at today's date in dd.MM.yyyy form.
		assertEquals(shown, ((TextView) d.findViewById(R.id.resend_dateFrom)).getText().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);

		// Only today's photos go back to sent=0: a.jpg from report 100 and c.jpg from the qtype 5
		// answer. b.jpg, dated 2020, and the text answer stay sent. Because one returns rows N
		// unless there is exactly one row, each check also proves a single match.
		assertEquals("a.jpg", one("SELECT name FROM goods_reports_photos WHERE sent=0"));
		assertEquals("c.jpg", one("SELECT answer FROM filledforms_answers WHERE sent=0"));
		assertTrue(sp.getBoolean(a.getString(R.string.prefs_resend_photo), false));
		assertTrue(a.isFinishing());
	}

	/**
	 * Returns column 0 of the single result row, or "rows N" with the row count when the query
	 * yields zero or several rows. Callers can thus check both value and count with one string. A
	 * null value in the single row gives null.
	 */
	private String one(String sql) {
		Cursor c = db.rawQuery(sql, null);
		String s = c.moveToFirst() && c.getCount() == 1 ? c.getString(0) : "rows " + c.getCount();
		c.close();
		return s;
	}

	// Очистка данных: после подтверждения lastconnection сброшен, фото удалены по согласию,
	// prefs_cleardata установлен
	@Test
	public void clearDataAfterConfirmation() throws Exception {
		// A goods_photos row and a file named 1 in the goods photo folder give the clear step
		// something to delete, both in the table and on disk.
		row("goods_photos", "good", 1, "name", "", "size", -10);
		PreferencesEditActivity a = openSettings();
		File photo = new File(BitmapStatic.goodsPhotosFolder, "1");
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());

		click(a, R.string.prefs_cleardata);
		// The flag is set only after confirmation, so it is still false while the first dialog is
		// open.
		assertFalse(sp.getBoolean(a.getString(R.string.prefs_cleardata), false));
		// The first positive button confirms the clear. A second dialog then asks about deleting
		// photos, and its positive button removes the file and the goods_photos rows.
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Удалить загруженные фото товаров и клиентов?", shadowOf(lastDialog()).getMessage().toString());
		press(lastDialog(), DialogInterface.BUTTON_POSITIVE);

		assertFalse(photo.exists());
		assertEquals("rows 0", one("SELECT name FROM goods_photos"));
		// Clearing also blanks the agent row's lastconnection, which openDb seeded with a date. It
		// then sets prefs_cleardata and closes the settings screen.
		assertEquals("", one("SELECT lastconnection FROM agents"));
		assertTrue(sp.getBoolean(a.getString(R.string.prefs_cleardata), false));
		assertTrue(a.isFinishing());
	}

	// Размер текста: новый процент меняет размеры, которые берут экраны
	@Test
	public void textSizeChangesScreenSizes() {
		PreferencesEditActivity a = openSettings();
		// Common.mainTextSize starts at the resource value. After 150 percent is saved and the
		// main screen is restarted, ChangeTextSize reports a change and scales the size; a base of
		// 16, for example, would become 24.
		float base = a.getResources().getInteger(R.integer.mainTextSize);
		assertEquals(base, Common.mainTextSize, 0.01);
		edit(a, R.string.prefs_settextsize, "150");
		assertEquals("150", summary(a, R.string.prefs_settextsize).toString());
		a.finish();
		mainController.pause().stop().restart().resume();
		assertTrue(Common.ChangeTextSize(mainController.get()));
		assertEquals(base * 1.5f, Common.mainTextSize, 0.01);
	}

	// Проверки ввода: что отвергается, что принимается и как показывается
	@Test
	public void validationRules() {
		PreferencesEditActivity a = openSettings();
		// при первом открытии сводки показывают значения по умолчанию, которые читает программа
		assertTrue(summary(a, R.string.prefs_sales_history).toString().endsWith(" 4"));
		assertTrue(summary(a, R.string.prefs_visitprogressmax).toString().endsWith(" 20"));
		assertTrue(summary(a, R.string.prefs_accuracy).toString().startsWith("25м, "));

		// Each case gives a key name, a value that must be rejected and a value that must be
		// accepted. The string resource is found by that name and its text becomes the preference
		// key, while SharedPreferences is read by the name itself. The test therefore relies on
		// each key's text equalling its resource name.
		String[][] cases = { // ключ, отвергнутое, принятое
				{ "prefs_sales_history", "-1", "0" }, { "prefs_visitprogressmax", "0", "1" },
				{ "prefs_holdfotos", "-1", "0" }, { "prefs_sentlevel", "x", "3" },
				{ "prefs_accuracy", "4", "5" }, { "prefs_settextsize", "abc", "30" }, { "prefs_minsum", "1.5", "-5" } };
		for (String[] c : cases) {
			int res = a.getResources().getIdentifier(c[0], "string", a.getPackageName());
			String before = sp.getString(c[0], null);
			edit(a, res, c[1]);
			// A rejected edit leaves the stored string as it was before, which is null if the key
			// was never written.
			assertEquals(c[0], before, sp.getString(c[0], null));
			edit(a, res, c[2]);
			assertEquals(c[0], c[2], sp.getString(c[0], null));
		}
		assertTrue(summary(a, R.string.prefs_visitprogressmax).toString().endsWith(" 1"));
		// The stored value is 30, but the summary shows it raised to 50. The next edit, 250, is
		// shown lowered to 200.
		assertEquals("50", summary(a, R.string.prefs_settextsize).toString()); // 30 показано как 50
		edit(a, R.string.prefs_settextsize, "250");
		assertEquals("200", summary(a, R.string.prefs_settextsize).toString());
		assertTrue(summary(a, R.string.prefs_minsum).toString().endsWith("-5"));
		assertTrue(summary(a, R.string.prefs_accuracy).toString().startsWith("5м, "));
		// смена точности пишется в track_log с id агента
		Cursor c = mdbTrackOpenHelper.getInstance(a).getReadableDatabase()
				.rawQuery("SELECT id FROM track_log WHERE info='accuracy 5'", null);
		assertTrue(c.moveToFirst());
		assertEquals(42, c.getInt(0));
		c.close();
		edit(a, R.string.prefs_ftp_password, "секрет");
		// The password summary is a fixed mask of eight stars rather than one star per character:
		// the six-letter entry still shows eight.
		assertEquals("********", summary(a, R.string.prefs_ftp_password).toString());
		// «пусто» в списке склада сбрасывает выбор в 0
		click(a, R.string.prefs_stockDefault);
		press(lastDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Reading with default -1 shows that 0 was actually written, not merely absent.
		assertEquals(0, sp.getInt(a.getString(R.string.prefs_stockDefault), -1));

		// при записи трека экран настроек открыт, только пока включен GPS
		click(a, R.string.prefs_tracking);
		assertTrue(sp.getBoolean(a.getString(R.string.prefs_tracking), false));
		// With tracking on, a fresh settings screen finishes at once when the allowed providers
		// lack gps, and stays open once gps is listed.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
		assertTrue(Robolectric.buildActivity(PreferencesEditActivity.class).setup().get().isFinishing());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		assertFalse(Robolectric.buildActivity(PreferencesEditActivity.class).setup().get().isFinishing());
	}
}
