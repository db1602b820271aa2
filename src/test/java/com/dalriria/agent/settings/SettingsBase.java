/*
 * Shared setup for the settings tests: each test gets a fresh database with one agent row, can
 * walk from the main screen to the settings screen, and can act on preferences the way a user taps
 * them. openDb runs before every test. openSettings keeps the main activity's controller in
 * mainController, so subclasses can return to the main screen or restart it. click, edit and press
 * run the main looper after acting, so dialogs and change listeners have fired before the caller
 * asserts.
 */
package com.dalriria.agent.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalriria.agent.Activity.PreferencesEditActivity;
import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.mdbTrackOpenHelper;
import com.dalriria.agent.mdbOpenHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

// Общее для тестов настроек: база, запуск с главного экрана, нажатия по пунктам настроек
public abstract class SettingsBase {
	protected Application app;
	protected SQLiteDatabase db;
	protected SharedPreferences sp;
	protected ActivityController<mainActivity> mainController;

	@Before
	public void openDb() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// у каждого теста своя база: сбрасываем одиночки помощников
		for (Class<?> c : new Class<?>[] { mdbOpenHelper.class, mdbTrackOpenHelper.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			if (f.get(null) != null) ((android.database.sqlite.SQLiteOpenHelper) f.get(null)).close();
			f.set(null, null);
		}
		db = mdbOpenHelper.getInstance(app).getWritableDatabase();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		// Agent extid 42 with stock 5, named Основной склад, is what the settings tests expect as
		// the agent id and as the first entry in the default-stock list.
		row("agents", "extid", 42, "name", "Агент", "newip", "10.0.0.1", "stock", 5, "stockname", "Основной склад",
				"base_price", 1, "grant_price", 0, "lastconnection", "2026-01-01 10:00:00");
	}

	/**
	 * Arguments alternate column name and value. Integer values are stored as integers and every
	 * other value is cast to String, so a Long or Double throws ClassCastException and an
	 * odd-length array runs past its end. The method returns the new rowid, or -1 if SQLite
	 * rejects the insert.
	 */
	protected long row(String table, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof Integer) cv.put((String) kv[i], (Integer) v);
			else cv.put((String) kv[i], (String) v);
		}
		return db.insert(table, null, cv);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// главный экран → пункт «Настройки»
	protected PreferencesEditActivity openSettings() {
		mainController = Robolectric.buildActivity(mainActivity.class).setup();
		mainActivity main = mainController.get();
		// Position 8 of the main menu must be Настройки. The click starts the settings screen
		// through an intent, which is taken from the shadow and used to build
		// PreferencesEditActivity so that it gets the same extras.
		ListView list = (ListView) main.findViewById(R.id.listView_main);
		assertEquals("Настройки", list.getAdapter().getItem(8));
		list.performItemClick(null, 8, 8);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesEditActivity.class.getName(), intent.getComponent().getClassName());
		PreferencesEditActivity a = Robolectric.buildActivity(PreferencesEditActivity.class, intent).setup().get();
		idle();
		return a;
	}

	// нажатие по пункту списка настроек, как пальцем
	protected static void click(PreferencesEditActivity a, int keyRes) {
		// Searches the adapter for the Preference whose key matches the string resource. Because
		// positions are looked up rather than fixed, the order of items on the screen does not
		// matter.
		String key = a.getString(keyRes);
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("нет пункта " + key);
	}

	// ввод текста в поле настройки и «ОК»
	protected static void edit(PreferencesEditActivity a, int keyRes, String text) {
		click(a, keyRes);
		// The preceding click opened the EditTextPreference dialog. Pressing its positive button
		// goes through the same change handling as a user's tap, so a value the preference rejects
		// is not stored.
		EditTextPreference p = (EditTextPreference) a.findPreference(a.getString(keyRes));
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static CharSequence summary(PreferencesEditActivity a, int keyRes) {
		return a.findPreference(a.getString(keyRes)).getSummary();
	}

	protected static AlertDialog lastDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}
}
