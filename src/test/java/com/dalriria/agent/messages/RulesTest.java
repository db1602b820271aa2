/*
 * Robolectric tests for the validation and failure paths of the connection request form (Zayavka)
 * and of the registration-code screen (RegAppActivity). Every test seeds the database with
 * Rows.put before it opens an activity. The form is reached through ZayavkaTest.open and filled
 * through ZayavkaTest.fill, and missing() presses Send and reads the title of the newest alert.
 * The retry test runs its own local HTTPS server that records every request and answers 503. The
 * token test uses the PhotoServer stub from Rows.server. tearDown stops whichever of the two
 * servers was started, so a later test can bind the same port again.
 */
package com.dalriria.agent.messages;

import static com.dalriria.agent.messages.ZayavkaTest.fill;
import static com.dalriria.agent.messages.ZayavkaTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;

import com.dalriria.agent.Activity.RegAppActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.Zayavka;
import com.dalriria.stub.PhotoServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Правила: обязательные поля заявки; отказ сервера в заявке (один повтор); отказ в токене и нет данных подключения
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Stub server started through Rows.server in the token test; it stays null in the other tests,
	 * which is why tearDown checks it.
	 */
	private PhotoServer server;
	/**
	 * Local HTTPS server that refuses every request; it is created only by the retry test and is
	 * stopped with a zero delay in tearDown.
	 */
	private HttpsServer failing;

	/**
	 * Runs after each test so that neither server keeps its port bound into the next test.
	 */
	@After
	public void tearDown() {
		if (server != null) server.stop();
		if (failing != null) failing.stop(0);
	}

	/**
	 * Clicks Send and returns the title of the newest alert. The form reports only one missing
	 * field per click, so a test calls this again after each fill to walk the required fields in
	 * order.
	 */
	static String missing(Zayavka z) {
		z.findViewById(R.id.buttonAnketa1CSend).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Each open() call goes through the main menu again, so the three forms checked here are
	 * independent activities with their own variant.
	 */
	@Test
	public void requiredFieldsInOrderAndCancel() {
		Rows.put(RuntimeEnvironment.getApplication());
		Zayavka z = open(1);
		// Variant 1 hides the "no 1C" field and asks for the 1C name as its first required field.
		assertEquals(View.GONE, z.findViewById(R.id.editText_no1c).getVisibility());
		assertEquals("Не заполнено поле: <Название вашей 1С>", missing(z));
		fill(z, R.id.editText_1c, "Бухгалтерия 3.0");
		fill(z, R.id.editText_company, "ООО Ромашка");
		// A city made only of spaces must still count as empty, as the next assertion shows.
		fill(z, R.id.editText_city, "   ");
		assertEquals("Не заполнено поле: <Город>", missing(z));
		fill(z, R.id.editText_city, "Тверь");
		fill(z, R.id.editText_person, "Иван");
		fill(z, R.id.editText_telefon, "+7 900 000-00-00");
		fill(z, R.id.editText_email, "ivan@example.org");
		assertEquals("Не заполнено поле: <Количество КПК>", missing(z));
		// A failed check only raises the alert; the form stays open.
		assertFalse(z.isFinishing());

		// Variant 2 hides the 1C field and asks for the accounting system name instead.
		Zayavka other = open(2);
		assertEquals(View.GONE, other.findViewById(R.id.editText_1c).getVisibility());
		assertEquals("Не заполнено поле: <Название вашей учетной системы>", missing(other));

		// только КПК: спрашивает лишь контактное лицо и e-mail
		Zayavka kpk = open(3);
		// Variant 3 hides the company field; once the contact person is filled, e-mail is the next
		// field it reports.
		assertEquals(View.GONE, kpk.findViewById(R.id.editText_company).getVisibility());
		fill(kpk, R.id.editText_person, "Иван");
		assertEquals("Не заполнено поле: <E-mail>", missing(kpk));

		// Cancel has to finish the activity with RESULT_CANCELED and no result intent, so the
		// caller gets no "which" value back.
		kpk.findViewById(R.id.buttonAnketa1CCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(kpk).getResultCode());
		assertEquals(null, shadowOf(kpk).getResultIntent());
		assertTrue(kpk.isFinishing());
	}

	/**
	 * Two requests with the same body show that the form retried exactly once and then gave up
	 * with an error dialog, without closing.
	 */
	@Test
	public void refusedFormIsRetriedOnceThenErrorShown() throws Exception {
		Rows.put(RuntimeEnvironment.getApplication());
		// сервер форм, который отвечает 503 на всё
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("src/test/resources/photoserver.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Filled from the server's handler thread and read after the error dialog appears.
		final List<String> posts = new ArrayList<String>();
		for (long end = System.currentTimeMillis() + 60000; failing == null; ) {
			try {
				failing = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			} catch (java.net.BindException ex) {
				if (System.currentTimeMillis() > end) throw ex;
				Thread.sleep(500);
			}
		}
		failing.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Each request is stored as "METHOD body", then answered with status 503; a length of -1
		// sends no response body.
		failing.createContext("/", ex -> {
			posts.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		failing.start();

		Zayavka z = open(3);
		fill(z, R.id.editText_person, "Иван");
		fill(z, R.id.editText_email, "ivan@example.org");
		z.findViewById(R.id.buttonAnketa1CSend).performClick();
		// Sending happens off the main thread, so the test polls until an alert titled "Ошибка"
		// appears.
		Rows.waitFor(() -> Rows.title().equals("Ошибка"));
		assertEquals("Не удалось отправить заявку. Проверьте настройки интернета.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The first element is the original POST and the second is the single retry; the equality
		// check shows that the retry sends the same form body.
		assertEquals(2, posts.size());
		assertEquals(posts.get(0), posts.get(1));
		// The body holds the variant 3 subject, which shows that the request really came from the
		// submitted form.
		assertTrue(posts.get(0).contains("Заявка с КПК вести учет только на КПК"));
		assertFalse(z.isFinishing());
	}

	@Test
	public void refusedTokenOrNoConnectionDataClosesRegApp() throws Exception {
		// Rows.put returns the seeded database, so the test can rewrite the agent's connection
		// string before the screen opens.
		SQLiteDatabase db = Rows.put(RuntimeEnvironment.getApplication());
		server = Rows.server();
		ContentValues v = new ContentValues();
		// Credentials that the stub rejects; the stub answers the token request with HTTP 403.
		v.put("usestring", "host=127.0.0.1;user=au4711;password=wrong");
		db.update("agents", v, null, null);
		RegAppActivity reg = RegAppTest.open(12);
		Rows.waitFor(() -> Rows.title().equals("Ошибка получения рег.кода:"));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the status code and the server's text, joined by a newline.
		assertEquals("Ошибка получения токен: HTTP Status Code 403\nwrong db_id or db_pass", shadowOf(error).getMessage().toString());
		// The screen stays open while the error is shown and closes only after the positive button
		// is pressed.
		assertFalse(reg.isFinishing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Rows.waitFor(reg::isFinishing);
		assertTrue(reg.isFinishing());
		// No code image was ever set on the screen, because the token request failed.
		assertEquals(null, ((ImageView) reg.findViewById(R.id.regapp_img)).getDrawable());

		// An empty connection string has to fail before any network call is made.
		v.put("usestring", "");
		db.update("agents", v, null, null);
		RegAppActivity none = RegAppTest.open(0);
		// The title is the same as in the first error, so the wait also requires a newer dialog
		// than error.
		Rows.waitFor(() -> Rows.title().equals("Ошибка получения рег.кода:") && ShadowAlertDialog.getLatestAlertDialog() != error);
		assertEquals("нет данных для подключения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Only the first screen's token request reached the stub; the empty connection string
		// produced no request at all.
		assertEquals(1, server.requests.size());
	}
}
