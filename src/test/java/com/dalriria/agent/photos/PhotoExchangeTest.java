/*
 * Drives the photo exchange item of the main screen against a local Apache FtpServer or a
 * PhotoServer HTTPS stub. Each test then checks the files that reach the server or the device, the
 * sent and size columns, and the dialogs shown. setUp empties the photo tables and seeds agent 42,
 * and each test starts one server, which tearDown stops. Results arrive as dialogs, so tests poll
 * with waitFor, which runs main-looper work between checks, and read the text through message or
 * the dialog items.
 */
package com.dalriria.agent.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.Connection.FindInternet;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.Photo.DeleteFoto;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.stub.PhotoServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

// Обмен фото из пункта "Обмен фото" главного экрана: FTP (Apache FtpServer) и HTTPS (PhotoServer)
@RunWith(RobolectricTestRunner.class)
public class PhotoExchangeTest {
	private Application app;
	private SQLiteDatabase db;
	private FtpServer ftp;
	private PhotoServer http;
	/**
	 * ftpHome is the FTP user's home, where uploads land; out is the device folder the app uploads
	 * from.
	 */
	private File ftpHome, out;
	/**
	 * Kept so a test can reach the same activity again, or pause and resume it.
	 */
	private ActivityController<mainActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = mdbOpenHelper.getInstance(app).getWritableDatabase();
		// Emptied so counts and single-row queries see only the rows this test seeds.
		for (String t : new String[] { "agents", "goods_reports", "goods_reports_photos", "filledforms", "filledforms_answers",
				"goods_photos", "clients_photos", "totals", "photo_tree", "pricelists", "goods_pricelists", "connect_errors" })
			db.delete(t, null, null);
		// The password here matches the one in PhotoServer's pair for agent 42; the refused-token
		// test changes it to get a 403.
		row("agents", "extid", 42, "usestring", "Server=s;user=au42;password=secret");
		out = BitmapStatic.getOutPhotosFolder(app);
		ftpHome = Files.createTempDirectory("ftp").toFile();
	}

	@After
	public void tearDown() {
		if (ftp != null) ftp.stop();
		if (http != null) http.stop();
	}

	private void ftpServer() throws Exception {
		int port;
		// Binds port 0 to obtain a free port, closes the socket, and hands the number to the
		// listener.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("agent");
		u.setPassword("pw");
		u.setHomeDirectory(ftpHome.getAbsolutePath());
		// Write permission lets the app upload into the home folder.
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		sf.getUserManager().save(u);
		ftp = sf.createServer();
		ftp.start();
		// Points the app at this server. Goods and clients photos go under these subfolders;
		// report and form photos go to the home root, as the upload test shows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.prefs_ftp_server), "127.0.0.1")
				.putString(app.getString(R.string.prefs_ftp_port), "" + port).putString(app.getString(R.string.prefs_ftp_user), "agent")
				.putString(app.getString(R.string.prefs_ftp_password), "pw").putString(app.getString(R.string.prefs_ftp_goods_photos_path), "goods")
				.putString(app.getString(R.string.prefs_ftp_clients_photos_path), "clients").commit();
	}

	private void httpServer() throws Exception {
		// Serves HTTPS on 443 from a temporary folder with a PKCS12 keystore, accepting the 42
		// credential pair. http.file(agent, kind, name) is where the tests put and find files.
		http = new PhotoServer(443, Files.createTempDirectory("http").toFile(), new File("src/test/resources/photoserver.p12"),
				"changeit", "42:secret").start();
	}

	private void row(String table, Object... kv) {
		ContentValues v = new ContentValues();
		// Every value goes in as text; kv must alternate column name and value, and an odd length
		// throws.
		for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
		db.insert(table, null, v);
	}

	private String one(String sql) {
		Cursor c = db.rawQuery(sql, null);
		// Null when there is no row or the first column is null.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/**
	 * Writes a 64x48 single-colour JPEG at quality 90, creating the parent folders. Its length
	 * serves as the expected size in the checks.
	 */
	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff336699);
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
		return f;
	}

	private mainActivity startExchange() {
		controller = Robolectric.buildActivity(mainActivity.class).setup();
		mainActivity main = controller.get();
		// Drops services started during setup, so getNextStartedService returns only those started
		// by the exchange.
		shadowOf(main).clearStartedServices();
		ListView list = (ListView) main.findViewById(R.id.listView_main);
		// Position 10 of the main list is the photo exchange item.
		list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
		return main;
	}

	private static void waitFor(BooleanSupplier ok) throws Exception {
		// Polls every 20 ms for up to 20 s, running pending main-looper work before each check.
		// Passing the deadline fails the test with its message.
		for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("не дождались", System.currentTimeMillis() < end);
		}
	}

	// ждет показанный диалог с этим заголовком
	private static AlertDialog dialog(String title) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		CharSequence m = shadowOf(d).getMessage();
		// Result dialogs built from a list have no message, so the first item is returned instead.
		return m != null ? m.toString() : String.valueOf(shadowOf(d).getItems()[0]);
	}

	// выгрузку закрыли - предложение загрузки (или ничего), "Да"
	private static void acceptDownload() throws Exception {
		dialog("Сообщение:").dismiss();
		// Dismissing the upload result brings up the download offer, and BUTTON_POSITIVE accepts
		// it.
		dialog("Обмен фото").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void sendsPhotosByFtpAndMarksThemSent() throws Exception {
		ftpServer();
		row("goods_reports_photos", "id", 1, "good", 5, "name", "r1.jpg", "sent", 0);
		// qtype 5 marks an answer that names a photo file; the qtype 1 text answer in a later test
		// is not uploaded.
		row("filledforms_answers", "id", 1, "question", 1, "answer", "f1.jpg", "qtype", 5, "sent", 0);
		long gl = jpeg(new File(out, "7.jpg")).length();
		// Good 7's stored size equals its local file's length.
		row("goods_photos", "good", 7, "name", "7", "size", gl);
		row("clients_photos", "client", 3, "magazin", 1, "name", "c1.jpg", "sent", 0, "size", 10);
		for (String n : new String[] { "r1.jpg", "f1.jpg", "c1.jpg" }) jpeg(new File(out, n));
		// Good 100 has no file in out.
		row("goods_photos", "good", 100, "name", "g100.jpg", "size", 500);

		startExchange();
		assertEquals("Фото успешно выгружены.", message(dialog("Сообщение:")));
		String dir = out.getName();
		// Report and form photos land in a folder named after out at the FTP root; goods and
		// clients photos go under their path prefs.
		assertTrue(new File(ftpHome, dir + "/r1.jpg").isFile());
		assertTrue(new File(ftpHome, dir + "/f1.jpg").isFile());
		assertEquals(gl, new File(ftpHome, "goods/" + dir + "/7.jpg").length());
		assertTrue(new File(ftpHome, "clients/" + dir + "/c1.jpg").isFile());
		assertEquals("1", one("SELECT sent FROM goods_reports_photos"));
		assertEquals("1", one("SELECT sent FROM filledforms_answers"));
		// After upload, good 7's name is cleared and its size negated, so the row reads "|-"
		// followed by the length.
		assertEquals("|" + (-gl), one("SELECT name || '|' || size FROM goods_photos WHERE good=7"));
		// Client photos are marked 3 after upload, not 1.
		assertEquals("3", one("SELECT sent FROM clients_photos"));
		dialog("Сообщение:").dismiss();
		// The download offer that follows counts one photo.
		assertTrue(message(dialog("Обмен фото")).contains("(1)"));
	}

	@Test
	public void receivesPhotosByFtpThenMakesCopiesAndPhotoTree() throws Exception {
		ftpServer();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_phototree), true).commit();
		long gl = jpeg(new File(ftpHome, "goods/g100.jpg")).length();
		long cl = jpeg(new File(ftpHome, "clients/c9.jpg")).length();
		// The server has g100, c9 and t1 but not g101. The goods count therefore reads 1 of 2, and
		// g101 is listed as failed.
		jpeg(new File(ftpHome, "goods/t1.jpg"));
		row("goods_photos", "good", 100, "name", "g100.jpg", "size", gl);
		row("goods_photos", "good", 101, "name", "g101.jpg", "size", 77);
		row("clients_photos", "client", 3, "magazin", 1, "name", "c9.jpg", "size", cl, "sent", 2);
		row("totals", "id", 1, "photo", "t1.jpg", "photo_size", 0);
		row("pricelists", "extid", 1);
		// Group 50 in pricelist 1 is the parent of good 100, which yields the photo_tree row 50|1.
		row("goods_pricelists", "good", 50, "isgroup", 1, "parent", 0, "pricelist", 1, "amount", 1);
		row("goods_pricelists", "good", 100, "isgroup", 0, "parent", 50, "pricelist", 1, "amount", 1);

		startExchange();
		acceptDownload();
		AlertDialog result = dialog("Сообщение:");
		assertArrayEquals(new CharSequence[] { "Успешно загружены фото:\nтоваров: 1 из 2\nточек: 1 из 1", "g101.jpg" },
				shadowOf(result).getItems());
		// Right after download the goods size is negated and the client size set to 0; the totals
		// row takes the downloaded file's length.
		assertEquals(String.valueOf(-gl), one("SELECT size FROM goods_photos WHERE good=100"));
		assertEquals("0", one("SELECT size FROM clients_photos"));
		assertEquals(String.valueOf(new File(BitmapStatic.goodsPhotosFolder, "t1.jpg").length()), one("SELECT photo_size FROM totals"));
		result.dismiss();
		// Copies and the photo tree are built only after the result is dismissed, so the test
		// waits for the photo_tree row.
		waitFor(() -> one("SELECT good FROM photo_tree") != null);
		File g = BitmapStatic.goodsPhotosFolder;
		// Good 100 now has copies named 100, 100i and 100s. The downloaded g100.jpg is removed,
		// the name cleared, and the size positive again.
		assertTrue(new File(g, "100").isFile() && new File(g, "100i").isFile() && new File(g, "100s").isFile());
		assertFalse(new File(g, "g100.jpg").exists());
		assertEquals("|" + gl, one("SELECT name || '|' || size FROM goods_photos WHERE good=100"));
		// The client photo is kept under the name 3_1_0 with sent 1.
		assertTrue(new File(BitmapStatic.clientsPhotosFolder, "3_1_0").isFile());
		assertEquals("1", one("SELECT sent FROM clients_photos WHERE name='3_1_0'"));
		assertEquals("50|1", one("SELECT good || '|' || pricelist FROM photo_tree"));
	}

	@Test
	public void sendsAndReceivesPhotosByHttps() throws Exception {
		httpServer();
		row("goods_reports_photos", "id", 1, "good", 5, "name", "r1.jpg", "sent", 0);
		long rl = jpeg(new File(out, "r1.jpg")).length();
		row("clients_photos", "client", 3, "magazin", 1, "name", "c1.jpg", "sent", 0, "size", 10);
		jpeg(new File(out, "c1.jpg"));
		// Files written through http.file under agent 42 are what the stub serves. g101 gets none,
		// so its download fails with 404.
		long gl = jpeg(http.file("42", "goods_photos", "g100.jpg")).length();
		row("goods_photos", "good", 100, "name", "g100.jpg", "size", gl);
		row("goods_photos", "good", 101, "name", "g101.jpg", "size", 77);

		startExchange();
		assertEquals("Фото успешно выгружены.", message(dialog("Сообщение:")));
		// Report photos go to the reports kind and client photos to clients, both under agent 42.
		assertEquals(rl, http.file("42", "reports", "r1.jpg").length());
		assertTrue(http.file("42", "clients", "c1.jpg").isFile());
		assertEquals("1", one("SELECT sent FROM goods_reports_photos"));
		assertEquals("3", one("SELECT sent FROM clients_photos"));
		acceptDownload();
		AlertDialog result = dialog("Сообщение:");
		CharSequence[] items = shadowOf(result).getItems();
		assertEquals("Успешно загружены фото:\nтоваров: 1 из 2", items[0]);
		assertTrue(items[1].toString().startsWith("g101.jpg\nHTTP Status Code 404"));
		// Without the photo tree pref the file keeps its name in goodsPhotosFolder, and the size
		// stays negated.
		assertEquals(gl, new File(BitmapStatic.goodsPhotosFolder, "g100.jpg").length());
		assertEquals(String.valueOf(-gl), one("SELECT size FROM goods_photos WHERE good=100"));
	}

	@Test
	public void oldReportAndFormPhotosAreDeletedAfterTheUpload() throws Exception {
		ftpServer();
		// Photo keeping follows prefs_holdfotos. Report 1 and form 1 are dated far in the past,
		// report 2 far in the future.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.prefs_holdfotos), "7").commit();
		row("goods_reports", "id", 1, "ddate", "2000-01-01 10:00:00");
		row("goods_reports", "id", 2, "ddate", "2999-01-01 10:00:00");
		row("goods_reports_photos", "id", 1, "name", "old.jpg", "sent", 1);
		row("goods_reports_photos", "id", 2, "name", "new.jpg", "sent", 1);
		row("filledforms", "id", 1, "ddate", "2000-01-01 10:00:00");
		row("filledforms_answers", "id", 1, "answer", "oldf.jpg", "qtype", 5, "sent", 1);
		for (String n : new String[] { "old.jpg", "new.jpg", "oldf.jpg" }) jpeg(new File(out, n));

		mainActivity main = startExchange();
		dialog("Сообщение:").dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Skips started services until DeleteFoto, then runs it directly, since Robolectric does
		// not run started services by itself.
		while ((started = shadowOf(main).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(DeleteFoto.class.getName())) ;
		Robolectric.buildService(DeleteFoto.class, started).create().startCommand(0, 1);
		assertFalse(new File(out, "old.jpg").exists());
		assertFalse(new File(out, "oldf.jpg").exists());
		assertTrue(new File(out, "new.jpg").exists());
		// Old report and form files are deleted, but both report photo rows remain.
		assertEquals("2", one("SELECT COUNT(*) FROM goods_reports_photos"));
	}

	@Test
	public void internetCheckIsStartedBeforeTheExchange() throws Exception {
		httpServer();
		mainActivity main = startExchange();
		// FindInternet is the first service the exchange starts. Running it sends one GET to the
		// stub, and the service then stops itself.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(FindInternet.class.getName(), started.getComponent().getClassName());
		FindInternet service = Robolectric.buildService(FindInternet.class, started).create().startCommand(0, 1).get();
		assertTrue(http.requests.contains("GET license.example /"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		dialog("Сообщение:");
	}

	@Test
	public void resendFromSettingsSendsThePhotosAgain() throws Exception {
		ftpServer();
		row("goods_reports", "id", 1, "ddate", "2999-01-01 10:00:00");
		row("goods_reports_photos", "id", 1, "name", "r1.jpg", "sent", 1);
		jpeg(new File(out, "r1.jpg"));
		controller = Robolectric.buildActivity(mainActivity.class).setup();
		// Pausing covers the visit to the settings screen. The update and the pref are what that
		// screen leaves behind, and resume starts the upload without a menu click.
		controller.pause();
		// что оставляет экран настроек после "Отправить фото повторно"
		db.execSQL("UPDATE goods_reports_photos SET sent=0 WHERE id IN (SELECT id FROM goods_reports)");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_resend_photo), true).commit();
		controller.resume();
		assertEquals("Фото успешно выгружены.", message(dialog("Сообщение:")));
		assertTrue(new File(ftpHome, out.getName() + "/r1.jpg").isFile());
		assertEquals("1", one("SELECT sent FROM goods_reports_photos"));
		// The read defaults to true, so false means the flag was written back off.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.prefs_resend_photo), true));
	}

	// которые строки уходят, пропавший файл обрывает выгрузку
	@Test
	public void onlyUnsentPhotosAreListedAndAMissingFileStopsTheUpload() throws Exception {
		ftpServer();
		row("goods_reports_photos", "id", 1, "name", "sent.jpg", "sent", 1);
		row("filledforms_answers", "id", 1, "answer", "text", "qtype", 1, "sent", 0);
		row("clients_photos", "client", 3, "magazin", 1, "name", "c1.jpg", "sent", 1);
		row("goods_photos", "good", 100, "name", "g100.jpg", "size", 5);
		// None of these rows is uploaded: two are already sent, one answer is text with qtype 1,
		// and nothing reaches the FTP home.
		for (String n : new String[] { "sent.jpg", "text", "c1.jpg", "g100.jpg" }) jpeg(new File(out, n));
		startExchange();
		assertEquals("Фото успешно выгружены.", message(dialog("Сообщение:")));
		assertEquals(0, ftpHome.list().length);
		dialog("Сообщение:").dismiss();

		// gone.jpg has no file, so the upload stops with error 3 before f2.jpg is sent, and the
		// same message is written to connect_errors.
		row("goods_reports_photos", "id", 2, "name", "gone.jpg", "sent", 0);
		row("goods_reports_photos", "id", 3, "name", "r3.jpg", "sent", 0);
		row("filledforms_answers", "id", 2, "answer", "f2.jpg", "qtype", 5, "sent", 0);
		jpeg(new File(out, "r3.jpg"));
		jpeg(new File(out, "f2.jpg"));
		// Reuses the activity from startExchange to run the exchange a second time.
		ListView list = (ListView) controller.get().findViewById(R.id.listView_main);
		list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
		String m = message(dialog("Сообщение:"));
		assertTrue(m, m.startsWith("Ошибка выгрузки FTP №3: Не найден файл: ") && m.endsWith("gone.jpg"));
		assertEquals("0", one("SELECT sent FROM filledforms_answers WHERE answer='f2.jpg'"));
		assertEquals(m, one("SELECT name FROM connect_errors"));
	}

	// неверный db_pass: выгрузка с сообщением кода, загрузка - с тостом и фото в ненайденных
	@Test
	public void refusedTokenGivesTheCodesMessages() throws Exception {
		httpServer();
		// A wrong password makes the registration code request fail with 403, and the error is
		// logged to connect_errors.
		db.execSQL("UPDATE agents SET usestring='Server=s;user=au42;password=wrong'");
		row("goods_photos", "good", 100, "name", "g100.jpg", "size", 5);
		startExchange();
		String m = message(dialog("Сообщение:"));
		assertTrue(m, m.startsWith("Ошибка получения рег.кода: HTTP Status Code 403"));
		assertEquals(m, one("SELECT name FROM connect_errors"));
		acceptDownload();
		AlertDialog result = dialog("Сообщение:");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP Status Code 403"));
		assertEquals("Ошибка получения рег.кода: HTTP Status Code 403", shadowOf(result).getItems()[0]);
		// Once the token is refused, no request is made for the goods photo.
		assertFalse(http.requests.contains("GET media.example /images//goods_photos/g100.jpg"));
	}
}
