/*
 * Walks the messages flow from the main menu to the message list, then into WebActivity. Along the
 * way it checks the date and unread filtering, the red colour for unread rows, and that a tap
 * marks a message read. It also checks that HTML opens in a WebView while plain text opens in a
 * dialog, and that a URL page can hand off to a browser. The seeded database is reused across
 * screens, and the test ends by checking it stays open after the list activity is destroyed.
 */
package com.dalriria.agent.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.WebActivity;
import com.dalriria.agent.Activity.mailListActivity;
import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// Задание 1: «Сообщения» → список, тап помечает прочитанным и открывает WebActivity с HTML
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Test
	public void listMarksReadOpensHtmlAndKeepsSharedDatabase() {
		// Seeds the shared helper's database and keeps a handle to it, for the direct query and
		// the final isOpen check.
		SQLiteDatabase db = Rows.put(RuntimeEnvironment.getApplication());
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		ListView entries = (ListView) main.findViewById(R.id.listView_main);
		// Position 7 of the main menu leads to the message list.
		entries.performItemClick(null, 7, 7);
		Intent toList = shadowOf(main).getNextStartedActivity();
		assertEquals(mailListActivity.class.getName(), toList.getComponent().getClassName());

		ActivityController<mailListActivity> ctl = Robolectric.buildActivity(mailListActivity.class, toList).setup();
		mailListActivity mail = ctl.get();
		ListView list = (ListView) mail.findViewById(R.id.listView_mailList);
		// Makes the shadow list build its row views so getChildAt returns real rows.
		shadowOf(list).populateItems();
		// сегодняшнее и непрочитанное (старое, но finish=0); старое прочитанное вне диапазона дат
		assertEquals(2, list.getAdapter().getCount());
		TextView info = (TextView) list.getChildAt(0).findViewById(R.id.row_mail_info);
		assertEquals("План на неделю выполнен", info.getText().toString());
		TextView unread = (TextView) list.getChildAt(1).findViewById(R.id.row_mail_info);
		assertEquals(Common.color_red, unread.getCurrentTextColor());

		// Tapping the unread promotion replaces its finish value "0" and opens its HTML with the
		// message name at the end of the title.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		Cursor c = db.rawQuery("SELECT finish FROM messages WHERE extid=1", null);
		c.moveToFirst();
		assertNotEquals("0", c.getString(0));
		c.close();
		Intent toWeb = shadowOf(mail).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), toWeb.getComponent().getClassName());
		assertTrue(toWeb.getStringExtra("title").endsWith(" Акция"));

		WebActivity web = Robolectric.buildActivity(WebActivity.class, toWeb).setup().get();
		assertEquals(toWeb.getStringExtra("title"), ((TextView) web.findViewById(R.id.dialog_webview_title)).getText().toString());
		assertTrue(shadowOf((WebView) web.findViewById(R.id.dialog_webview)).getLastLoadData().data.contains("Скидка 10%"));

		// простое сообщение — в диалоге
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		// The plain-text message shows its info as the message of an AlertDialog instead of
		// opening WebActivity.
		assertEquals("План на неделю выполнен", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// страница по url; «Отчет по представленности» даёт кнопку «Браузер»
		Intent byUrl = new Intent(web, WebActivity.class).putExtra("title", "Отчет по представленности")
				.putExtra("url", "http://127.0.0.1/report.html");
		// With a url extra the page is loaded from that address. This title also makes the browser
		// button visible, and that button fires ACTION_VIEW with the same URL.
		WebActivity page = Robolectric.buildActivity(WebActivity.class, byUrl).setup().get();
		assertEquals("http://127.0.0.1/report.html", shadowOf((WebView) page.findViewById(R.id.dialog_webview)).getLastLoadedUrl());
		View browser = page.findViewById(R.id.dialog_webview_button);
		assertEquals(View.VISIBLE, browser.getVisibility());
		browser.performClick();
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/report.html", view.getDataString());

		// уход из списка не закрывает общую базу для остальных экранов
		ctl.pause().stop().destroy();
		// Runs tasks posted during teardown before checking that the shared database is still
		// open.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(db.isOpen());
	}
}
