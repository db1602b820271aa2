/*
 * Checks the location-tracking service and the GPS helper service. It covers when TrackService
 * records fixes, when it stops and which reason it logs, and how accuracy, pause, distance and
 * time windows are applied. setUp clears static state (both database helpers, the service instance
 * and Common.location_gps) and seeds one agent with tracking on all day, every day. Tests usually
 * start mainActivity, take the TrackService intent it queued, and build the service from it. They
 * then push simulated fixes through the shadow LocationManager while advancing the main looper,
 * and read track and track_log back as semicolon-joined strings. tearDown destroys whatever
 * service is left in track.
 */
package com.dalriria.agent.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportListActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.Track.mdbTrackOpenHelper;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {
	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION,
			COARSE = Manifest.permission.ACCESS_COARSE_LOCATION, BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
	private Application app;
	private SQLiteDatabase db;
	private SharedPreferences sp;
	private LocationManager lm;
	private ServiceController<TrackService> track;
	private mainActivity main;
	/**
	 * Fix timestamps come from this counter, which fix advances by each step's delay, so fix times
	 * grow in step with the looper clock.
	 */
	private long clock = 1_800_000_000_000L;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Database helper singletons and TrackService's static instance would otherwise carry over
		// from an earlier test. Common.location_gps is cleared because documentScreenGetsGpsFix
		// expects it to start null.
		for (Class<?> c : new Class<?>[] { mdbOpenHelper.class, mdbTrackOpenHelper.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			if (f.get(null) != null) ((SQLiteOpenHelper) f.get(null)).close();
			f.set(null, null);
		}
		Field f = TrackService.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		Common.location_gps = null;
		db = mdbOpenHelper.getInstance(app).getWritableDatabase();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Agent 42 with a non-demo newip. The tests expect prefs_agent_id 42 and demomode off to
		// follow from this row.
		ContentValues cv = new ContentValues();
		cv.put("extid", 42);
		cv.put("name", "Агент");
		cv.put("newip", "10.0.0.1");
		db.insert("agents", null, cv);
		// запись весь день в любой день недели
		SharedPreferences.Editor e = sp.edit().putBoolean(app.getString(R.string.prefs_tracking), true);
		// Keys prefs_track_1 to prefs_track_7 are found by resource name. Setting each to 0-24
		// puts every hour of every day inside the recording window.
		for (int d = 1; d <= 7; d++) {
			e.putString(app.getString(app.getResources().getIdentifier("prefs_track_" + d, "string", app.getPackageName())), "0-24");
		}
		e.commit();
	}

	@After
	public void tearDown() {
		if (track != null) track.destroy();
	}

	// главный экран пишет состояние и запускает TrackService; сервис создаем с этим Intent
	private TrackService startFromMain() {
		main = Robolectric.buildActivity(mainActivity.class).setup().get();
		return startTrack();
	}

	private TrackService startTrack() {
		if (track != null) track.destroy();
		Intent i;
		// Started services are popped in order until TrackService. Services queued before it are
		// discarded, and those after it stay for later checks. If none is TrackService, the loop
		// ends with null and the assertion fails.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (TrackService.class.getName().equals(i.getComponent().getClassName())) break;
		}
		assertNotNull("TrackService не запущен", i);
		track = Robolectric.buildService(TrackService.class, i);
		// как Android 14: служба типа location без разрешения на геолокацию
		if (app.checkSelfPermission(FINE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
			shadowOf(track.get()).setThrowInStartForeground(new SecurityException("location"));
		track.create().startCommand(0, 1);
		return track.get();
	}

	private void fix(String provider, double lat, double lon, float acc, long dt) {
		// The clock and the main looper both move by dt before the fix, so delay checks in the
		// service see the gap. The final idle runs the listeners that the simulated fix reached.
		clock += dt;
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(dt));
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(acc);
		l.setTime(clock);
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins column 0 of every row with a trailing semicolon, for example "42 gps 55.75;42 gps
	 * 55.76;". No rows gives an empty string.
	 */
	private String rows(SQLiteOpenHelper h, String sql) {
		Cursor c = h.getReadableDatabase().rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(c.getString(0)).append(';');
		c.close();
		return s.toString();
	}

	private String log() {
		return rows(mdbTrackOpenHelper.getInstance(app), "SELECT info FROM track_log ORDER BY _id");
	}

	private String track() {
		return rows(mdbTrackOpenHelper.getInstance(app), "SELECT id||' '||provider||' '||latitude FROM track ORDER BY _id");
	}

	// Агент есть, разрешение дано, запись трека включена: сервис на переднем плане с уведомлением,
	// пишет точки в track и события в track_log
	@Test
	public void trackingRecordsFixes() {
		shadowOf(app).grantPermissions(FINE, COARSE, BACKGROUND);
		TrackService s = startFromMain();
		// mainActivity copied the agent's extid and non-demo state into preferences and marked GPS
		// permission as granted before TrackService ran.
		assertEquals("42", sp.getString(app.getString(R.string.prefs_agent_id), ""));
		assertFalse(sp.getBoolean(app.getString(R.string.prefs_demomode), true));
		assertTrue(sp.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false));

		Notification n = shadowOf(s).getLastForegroundNotification();
		assertNotNull(n);
		// The service runs in the foreground under notification id 4, and its tap intent opens
		// mainActivity through an immutable PendingIntent.
		assertEquals(4, shadowOf(s).getLastForegroundNotificationId());
		assertEquals(mainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(n.contentIntent).isImmutable()); // с Android 12 иначе исключение
		assertFalse(shadowOf(s).isStoppedBySelf());
		// startTrack stopped popping at TrackService, so this is the next service queued after it.
		assertEquals(gpsHandler.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10, 0);
		fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 10, 30_000);
		assertEquals("42 gps 55.75;42 gps 55.76;", track());
		// The values a25, p20 and d25 in the log match accuracy 25, the 20 000 ms interval and the
		// 25 m distance that windowDistanceAccuracyRules finds in the GPS request.
		assertTrue(log().startsWith("track create;track service1 a25 p20 d25;"));
		// повторный запуск (например, после смены настроек) не останавливает запись
		track.startCommand(0, 2);
		assertFalse(shadowOf(s).isStoppedBySelf());
		fix(LocationManager.GPS_PROVIDER, 55.77, 37.61, 10, 30_000);
		assertEquals("42 gps 55.75;42 gps 55.76;42 gps 55.77;", track());
		track.destroy();
		// Destroying the service logs track stop. Setting track to null keeps tearDown from
		// destroying it a second time.
		track = null;
		assertTrue(log().endsWith("track stop;"));
	}

	private void restart() {
		if (track != null) track.destroy();
		// Builds the service from a plain intent instead of through mainActivity, so preferences
		// set by pref are read as they stand.
		track = Robolectric.buildService(TrackService.class, new Intent(app, TrackService.class)).create().startCommand(0, 1);
	}

	private void pref(int key, Object v) {
		// Booleans go in with putBoolean and every other value is cast to String. commit writes
		// synchronously, so the next service start reads the new value.
		if (v instanceof Boolean) sp.edit().putBoolean(app.getString(key), (Boolean) v).commit();
		else sp.edit().putString(app.getString(key), (String) v).commit();
	}

	// Демо-режим, нет id агента, нет разрешения, запись выключена: сервис пишет причину и
	// останавливается
	@Test
	public void stopsAndLogsWhy() {
		// нет разрешения: главный экран просит его, gps_permission выключен
		TrackService s = startFromMain();
		// No permission is granted yet. mainActivity stores gps_permission false, the service
		// stops itself and logs track nopermision 1, and main requests fine and coarse location.
		assertFalse(sp.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, true));
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertTrue(log().contains("track nopermision 1;"));
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] { FINE, COARSE }, asked.requestedPermissions);

		// разрешение дали: gps_permission включен; для трека просит еще разрешение в фоне
		shadowOf(app).grantPermissions(FINE, COARSE);
		// Result codes 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
		// Granting fine and coarse turns gps_permission on and makes main ask for background
		// location, which is then denied.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0, 0 });
		assertTrue(sp.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false));
		asked = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] { BACKGROUND }, asked.requestedPermissions);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1 });
		startTrack();
		assertTrue(log().contains("track nopermission29 1;"));

		shadowOf(app).grantPermissions(BACKGROUND);
		// With every permission granted but tracking off, the service stops without a foreground
		// notification and logs track notracking 1.
		pref(R.string.prefs_tracking, false);
		restart();
		assertTrue(shadowOf(track.get()).isStoppedBySelf());
		assertNull(shadowOf(track.get()).getLastForegroundNotification());
		assertTrue(log().endsWith("track notracking 1;"));

		// демо-режим и пустой id агента: остановка без записи причины
		db.execSQL("UPDATE agents SET newip=?", new Object[] { app.getString(R.string.demomode) });
		startFromMain();
		assertTrue(sp.getBoolean(app.getString(R.string.prefs_demomode), false));
		assertTrue(shadowOf(track.get()).isStoppedBySelf());
		assertTrue(log().endsWith("track create;"));
		db.execSQL("DELETE FROM agents");
		startFromMain();
		assertEquals("", sp.getString(app.getString(R.string.prefs_agent_id), "?"));
		assertTrue(shadowOf(track.get()).isStoppedBySelf());
		assertTrue(log().endsWith("track create;"));
		// No fix was simulated in this test, so track stays empty.
		assertEquals("", track());
	}

	// gps_permission включен: экран документов запускает gpsHandler, точка попадает в
	// Common.location_gps; выключен: экран работает без точки
	@Test
	public void documentScreenGetsGpsFix() {
		shadowOf(app).grantPermissions(FINE, COARSE);
		main = Robolectric.buildActivity(mainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView_main);
		// Menu position 4 opens the photo report list, which queues gpsHandler. The loop with an
		// empty body pops services until it finds that one or runs out.
		list.performItemClick(null, 4, 4); // Фотоотчеты
		Intent i = shadowOf(main).getNextStartedActivity();
		GoodsReportListActivity screen = Robolectric.buildActivity(GoodsReportListActivity.class, i).setup().get();
		Intent g;
		while ((g = shadowOf(app).getNextStartedService()) != null && !gpsHandler.class.getName().equals(g.getComponent().getClassName()));
		assertNotNull(g);
		ServiceController<gpsHandler> gps = Robolectric.buildService(gpsHandler.class, g).create().startCommand(0, 1);
		// Accuracy 60 is worse than the required GPS accuracy, so Common.location_gps stays null.
		// The 8 m fix 5 s later is taken, after which gpsHandler stops itself.
		fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 60, 0); // хуже gps_accuracy
		assertNull(Common.location_gps);
		fix(LocationManager.GPS_PROVIDER, 55.76, 37.62, 8, 5_000);
		assertEquals(55.76, Common.location_gps.getLatitude(), 1e-9);
		assertTrue(shadowOf(gps.get()).isStoppedBySelf());
		gps.destroy();
		// GPS выключен: с gps_permission новый документ сначала просит включить GPS
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
		screen.findViewById(R.id.button_newDoc).performClick();
		assertEquals(Integer.valueOf(405), shadowOf(screen).getLastShownDialogId());

		// без gps_permission экран идет дальше без GPS
		sp.edit().putBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false).commit();
		screen.findViewById(R.id.button_newDoc).performClick();
		assertEquals(Integer.valueOf(404), shadowOf(screen).getLastShownDialogId());
	}

	// Правила записи: часы окна, точность; пауза и минимальное расстояние уходят в запрос к LocationManager
	@Test
	public void windowDistanceAccuracyRules() {
		shadowOf(app).grantPermissions(FINE, COARSE, BACKGROUND);
		startFromMain();
		// The first GPS request uses a 20 000 ms interval and a 25 m minimum distance, while the
		// network request asks for 60 000 ms.
		LocationRequest r = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(20_000, r.getIntervalMillis());
		assertEquals(25f, r.getMinUpdateDistanceMeters(), 0.01);
		assertEquals(60_000, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		// The fix with accuracy 30 is above the 25 limit and is dropped, so the 10 m fix 30 s
		// later is the only one stored.
		fix(LocationManager.GPS_PROVIDER, 55.70, 37.61, 30, 0); // точность 30 > 25
		fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10, 30_000);
		assertEquals("42 gps 55.75;", track());

		// окно «8-0»: с 0 часов уже не пишем; пустое окно — тоже
		for (String w : new String[] { "8-0", "", "20" }) {
			for (int d = 1; d <= 7; d++) pref(app.getResources().getIdentifier("prefs_track_" + d, "string", app.getPackageName()), w);
			restart();
			fix(LocationManager.GPS_PROVIDER, 56.0, 37.61, 10, 60_000);
			assertEquals(w, "42 gps 55.75;", track());
		}
		// «весь день» пишет при любом окне
		pref(R.string.prefs_mosrec, true);
		pref(R.string.prefs_track_pause, "5");
		pref(R.string.prefs_track_distance, "100");
		restart();
		assertEquals(5_000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		fix(LocationManager.GPS_PROVIDER, 57.0, 37.61, 10, 60_000);
		assertEquals("42 gps 55.75;42 gps 57.0;", track());
		assertTrue(log().contains("track service1 a25 p5 d100;"));
	}
}
