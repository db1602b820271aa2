/*
 * Base class for Robolectric tests that drive the app's screens. Before each test it drops the
 * database helper's kept instance and resets static fields in Common and BitmapStatic, seeds an
 * agent, two clients and one point, and registers a camera app for image capture. openFromMain and
 * next build each screen from the Intent the previous one queued. back, answer and shoot deliver
 * results the way the system would. Every helper that changes the UI ends with idle, so tasks
 * queued on the main looper have run before a test asserts anything.
 */
package com.dalriria.agent.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.mdbOpenHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

// Общие данные и шаги для тестов фотоотчетов и анкет: база через mdbOpenHelper, запуск с главного экрана
public abstract class ReportsBase {
	/**
	 * Writable database of the helper created in base; row and one read and write through it.
	 */
	protected SQLiteDatabase db;

	@Before
	public void base() throws Exception {
		// Clears the static sInstance by reflection, so getInstance does not reuse a helper kept
		// from an earlier test.
		Field f = mdbOpenHelper.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		// Static fields outlive a single test in the same JVM, so they are set back to known
		// values before seeding.
		Common.filter_on = false;
		Common.client_extid = 0;
		Common.magazin_extid = 0;
		BitmapStatic.goodsPhotosFolder = null;
		db = mdbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		row("agents", "extid", 7, "code", "AG", "newip", "", "toround", 2, "base_price", 1, "name", "Агент");
		row("clients", "extid", 1, "name", "Магазин Ромашка", "isgroup", 0, "parent", 0);
		row("clients", "extid", 2, "name", "Лавка Лютик", "isgroup", 0, "parent", 0);
		row("clients_magazins", "client", 1, "extid", 11, "name", "Точка на Ленина");
		// Mock location is switched off, since the setting does not exist under Robolectric.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", "0");
		// камера на устройстве: приложение, принимающее ACTION_IMAGE_CAPTURE
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.camera";
		ri.activityInfo.name = "com.camera.Shot";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
	}

	/**
	 * kv alternates column name and value, and each value is stored as a String (7 becomes "7").
	 * An odd count fails at kv[i + 1]. Returns the insert's row id, or -1 when the insert fails.
	 */
	protected long row(String table, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		return db.insert(table, null, cv);
	}

	/**
	 * First column of the first row as a string, or null when the query returns no rows.
	 */
	protected String one(String sql) {
		Cursor c = db.rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Главный экран и его пункт с данным текстом; возвращает открытый им экран. */
	protected Activity openFromMain(String entry) {
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(com.dalriria.agent.R.id.listView_main);
		// The loop has no bound, so entry must be one of the adapter's items.
		int i = 0;
		while (!entry.equals(list.getAdapter().getItem(i))) i++;
		list.performItemClick(null, i, i);
		return next(main);
	}

	/** Экран, который activity запустило последним, создается с тем же Intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		// peek leaves the launch queued, so back or shoot can still take it later. The screen gets
		// the same Intent, so it sees the caller's extras.
		Intent in = shadowOf(from).peekNextStartedActivity();
		try {
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(in.getComponent().getClassName()), in).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		} finally {
			// Runs in finally, so pending main-looper work is flushed even when building the
			// screen fails.
			idle();
		}
	}

	/** Результат закрытого child доходит до parent, как его вернула бы система. */
	protected void back(Activity parent, Activity child) {
		// getNextStartedActivityForResult removes the queued launch and supplies the request code
		// that receiveResult matches. It can therefore serve only one child per launch.
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	protected static void answer(Activity parent, int code, Intent data) {
		Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
		shadowOf(parent).receiveResult(started, code, data);
		idle();
	}

	/**
	 * Съемка через TakePhotoActivity: камера (часть хоста) пишет JPEG в файл из EXTRA_OUTPUT и
	 * отвечает RESULT_OK; ответ TakePhotoActivity уходит вызвавшему экрану. Возвращает файл.
	 */
	protected File shoot(Activity parent, boolean ok) throws Exception {
		// next only peeks, so the parent's launch of the photo screen stays queued for back at the
		// end.
		Activity take = next(parent);
		Intent cam = shadowOf(take).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		android.net.Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.dalriria.agent.provider", out.getAuthority());
		// The file path comes from the fileName extra, not from the content URI, so the test
		// writes where the photo screen expects it.
		File file = new File(take.getIntent().getStringExtra("fileName"));
		// On cancel no file is written, but the File is still returned.
		if (ok) {
			FileOutputStream os = new FileOutputStream(file);
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
		}
		shadowOf(take).receiveResult(cam, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		idle();
		back(parent, take);
		return file;
	}

	protected static void button(int which) {
		// The latest dialog must be an AlertDialog; which is a button constant such as
		// BUTTON_POSITIVE (-1).
		button((android.app.AlertDialog) dialog(), which);
	}

	protected static void button(android.app.AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Нажимает в представлении первый TextView, чей текст содержит text. */
	protected static boolean clickText(View v, String text) {
		// Depth-first search that takes the first matching TextView which is also shown.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) {
			v.performClick();
			idle();
			return true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	protected static void clickText(Dialog d, String text) {
		// Searches the dialog window's decor view and fails with the missing text in the message.
		if (!clickText(d.getWindow().getDecorView(), text)) throw new AssertionError("нет \"" + text + "\" в диалоге");
	}
}
