/*
 * Robolectric test of the full connection request path: main menu entry, variant dialog, form,
 * POST to the stub, and the result handed back to the caller. open() and fill() are static so that
 * RulesTest reuses the same navigation and input helpers. open() returns a Zayavka built from the
 * exact intent that mainActivity started for a result, so the "which" extra travels as it does in
 * the app. The test seeds the database, starts the PhotoServer stub, fills every field, and checks
 * the one recorded request and its decoded form fields. tearDown stops the stub after each test.
 */
package com.dalriria.agent.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.Zayavka;
import com.dalriria.stub.PhotoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

// Задание 3: «Заявка на подключение» → вариант → форма → POST на anketa/c1.php → результат с "which"
@RunWith(RobolectricTestRunner.class)
public class ZayavkaTest {
	/**
	 * Stub that records request lines in requests and decoded form fields in forms; it is null if
	 * a test never started it.
	 */
	private PhotoServer server;

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	/**
	 * Variants are 1-based, while the dialog items are 0-based, so variant 1 clicks item 0. The
	 * list click at position 9 opens the variant dialog. The intent is checked to carry the
	 * variant as "which" before the form is built from it, so a wrong mapping fails here and not
	 * later inside a form test.
	 */
	static Zayavka open(int variant) {
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.listView_main)).performItemClick(null, 9, 9);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(variant - 1);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(variant, intent.getIntExtra("which", 0));
		return Robolectric.buildActivity(Zayavka.class, intent).setup().get();
	}

	/**
	 * Sets text directly on the view, without key events; the form reads the values only when Send
	 * is pressed.
	 */
	static void fill(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void filledFormIsPostedAndResultReturned() throws Exception {
		Rows.put(RuntimeEnvironment.getApplication());
		server = Rows.server();
		Zayavka z = open(1);
		fill(z, R.id.editText_1c, "Бухгалтерия 3.0");
		fill(z, R.id.editText_company, "ООО Ромашка");
		fill(z, R.id.editText_city, "Тверь");
		fill(z, R.id.editText_person, "Иван Петров");
		fill(z, R.id.editText_telefon, "+7 900 000-00-00");
		fill(z, R.id.editText_email, "ivan@example.org");
		fill(z, R.id.editText_kpk, " 3 ");
		fill(z, R.id.editText_comment, "Перезвоните после обеда");
		z.findViewById(R.id.buttonAnketa1CSend).performClick();
		// Sending is asynchronous; the form finishes only after the server's answer, so the test
		// waits for that.
		Rows.waitFor(z::isFinishing);
		// The progress dialog shown during the send is still the latest dialog, so its message can
		// be read after the form has finished.
		assertEquals("Отправка заявки", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		assertEquals(Activity.RESULT_OK, shadowOf(z).getResultCode());
		// The result intent returns the same variant that opened the form.
		assertEquals(1, shadowOf(z).getResultIntent().getIntExtra("which", 0));
		// один POST: ответ 200 с первого раза, повтора нет
		assertEquals(1, server.requests.size());
		assertEquals("POST forms.vendor.example /anketa/c1.php", server.requests.get(0));
		Map<String, String> form = server.forms.get(0);
		assertEquals("Заявка с КПК на подключение к 1С", form.get("subject"));
		// The fields are joined as "Label: value" pairs separated by <br> in screen order, and the
		// " 3 " typed into the device count arrives trimmed as "3".
		assertEquals("Название вашей 1С: Бухгалтерия 3.0<br>Название компании: ООО Ромашка<br>Город: Тверь<br>"
				+ "Контактное лицо: Иван Петров<br>Телефон: +7 900 000-00-00<br>E-mail: ivan@example.org<br>"
				+ "Количество КПК: 3<br>Комментарий: Перезвоните после обеда", form.get("message"));
	}
}
