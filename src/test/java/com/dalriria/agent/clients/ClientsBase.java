/*
 * Shared setup and helpers for the client-screen tests. Before each test the helper singleton is
 * reset through reflection, so a fresh database is opened, and one agent row with code A7 is
 * inserted. The helpers insert rows, set preferences, click list rows, dialog buttons and texts,
 * and then idle the main looper so posted work runs before the asserts. gpsOn and fix feed
 * locations through the shadow LocationManager, and openClients reaches ClientsActivity through
 * mainActivity as a user would.
 */
package com.dalriria.agent.clients;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.ClientsActivity;
import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// Общее для тестов клиентов: строки в базу, запуск с главного экрана, нажатия в списках и диалогах
public abstract class ClientsBase {
	protected Application app;
	protected SQLiteDatabase db;
	/**
	 * Computed once at class load in the default time zone, so a run that crosses midnight can
	 * disagree with dates the app writes.
	 */
	protected static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Before
	public void openDb() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// у каждого теста своя база: сбрасываем одиночку помощника
		Field f = mdbOpenHelper.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		// Setting sInstance to null makes the getInstance call below build a new helper for this
		// test's application.
		f.set(null, null);
		db = mdbOpenHelper.getInstance(app).getWritableDatabase();
		// The visit and reject numbers asserted in ClientsJobsTest begin with this code.
		row("agents", "extid", 1, "code", "A7", "newip", "", "name", "Агент");
		android.provider.Settings.Secure.putString(app.getContentResolver(), "mock_location", "0");
	}

	protected long row(String table, Object... kv) {
		ContentValues cv = new ContentValues();
		// kv alternates column name and value, so an odd length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			// Only Integer and Double get typed puts; any other value is cast to String, so a Long
			// or Boolean would throw ClassCastException.
			if (v instanceof Integer) cv.put((String) kv[i], (Integer) v);
			else if (v instanceof Double) cv.put((String) kv[i], (Double) v);
			else cv.put((String) kv[i], (String) v);
		}
		// SQLiteDatabase.insert returns the new rowid, or -1 on failure.
		return db.insert(table, null, cv);
	}

	protected void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Booleans are stored as booleans; any other value is stored as text, so 5 becomes "5".
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putString(key, String.valueOf(value));
		e.commit();
	}

	protected static int dayOfWeek() {
		// Calendar counts Sunday as 1 through Saturday as 7; after subtracting 1, Monday is 1 and
		// Sunday, 0, is mapped to 7.
		int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		return d == 0 ? 7 : d;
	}

	protected static void idle() {
		// Runs the tasks already queued on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// mainActivity, первый пункт «Клиенты и маршрут»
	protected ClientsActivity openClients() {
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		// Clears activities started during set-up, so the next read is the intent from the click.
		shadowOf(main).clearNextStartedActivities();
		ListView list = (ListView) main.findViewById(R.id.listView_main);
		// Row 0 is «Клиенты и маршрут», which maps to ClientsActivity.
		click(list, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ClientsActivity.class, intent).setup().get();
	}

	protected <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails early if the screen that was started is not the expected class.
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void click(ListView list, int position) {
		// A freshly built row view is passed, because performItemClick needs a view even when the
		// list has not been laid out.
		View v = list.getAdapter().getView(position, null, list);
		list.performItemClick(v, position, list.getAdapter().getItemId(position));
		idle();
	}

	protected static View rowView(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Cursor-backed rows are read from their name column; other items go through
			// String.valueOf, as OpenGroupAdapter's group names do.
			out.add(item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("name")) : String.valueOf(item));
		}
		return out;
	}

	protected static Dialog lastDialog() {
		// Idling first lets dialogs that were posted to the looper appear.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	// первое видимое TextView с таким текстом (без пробелов по краям)
	protected static TextView findText(View root, String text) {
		// Depth-first search in child order; the first visible match wins.
		if (root instanceof TextView && root.getVisibility() == View.VISIBLE && ((TextView) root).getText().toString().trim().equals(text)) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	// кнопка последнего AlertDialog (BUTTON_POSITIVE, BUTTON_NEGATIVE)
	protected static void button(int which) {
		((android.app.AlertDialog) lastDialog()).getButton(which).performClick();
		idle();
	}

	protected static List<TextView> findAll(View root, String text, List<TextView> out) {
		TextView t = findText(root, text);
		// A match on root itself is added without descending; otherwise every child subtree is
		// searched, so the matches come out in tree order.
		if (t == root) out.add(t);
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) findAll(((ViewGroup) root).getChildAt(i), text, out);
		return out;
	}

	protected static void clickText(View root, String text) {
		TextView t = findText(root, text);
		// Fails with a message naming the missing text.
		org.junit.Assert.assertNotNull("нет «" + text + "»", t);
		t.performClick();
		idle();
	}

	protected static void clickText(Dialog dialog, String text) {
		clickText(dialog.getWindow().getDecorView(), text);
	}

	protected int count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		// Assumes the query returns at least one row, as COUNT does.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	// включенный GPS с разрешениями; fix() отдает точку через теневой LocationManager
	protected void gpsOn() {
		pref("gps_permission", true);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		// Location providers are switched on in the secure settings as well as in the shadow
		// manager.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled("gps", true);
	}

	protected void fix(double lat, double lon) {
		android.location.Location l = new android.location.Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		// An accuracy of 5 m passes checks such as gpsHandler's as long as Common.gps_accuracy is
		// at least 5.
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		// After delivery the clock is moved one second on, so delayed work that waits for the fix
		// also runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}
}
