/*
 * Seeds the rows that the messages and registration tests run on, and starts the local HTTPS
 * server they call. It also provides the waits and dialog helpers they share. put() writes through
 * the app's shared database helper, so the activities read the same rows. waitFor() lets
 * background work finish before assertions.
 */
package com.dalriria.agent.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.stub.PhotoServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

// Строки базы, на которых идут задания: агент, клиент с двумя точками, договоры, фирмы, склады, типы цен, сообщения
final class Rows {
	/**
	 * Connection string on agent 42. Its user and password match the credentials server() passes
	 * to PhotoServer.
	 */
	static final String USESTRING = "host=127.0.0.1;user=au4711;password=pa ss";

	static SQLiteDatabase put(Context ctx) {
		// Writes through the app's shared helper, so activities see these rows. The tables are
		// emptied first, so repeated calls start from the same data.
		SQLiteDatabase db = mdbOpenHelper.getInstance(ctx).getWritableDatabase();
		for (String t : new String[] { "agents", "clients", "clients_magazins", "clients_contracts", "contracts_agents",
				"contracts_goods", "firms", "stocks", "pricelists", "messages" })
			db.delete(t, null, null);
		row(db, "agents", "extid", 42, "name", "Петров", "newip", "10.0.0.1", "usestring", USESTRING,
				"stock", 1, "stockname", "Основной склад", "base_price", 1, "grant_price", 1);
		row(db, "clients", "extid", 100, "name", "ООО Ромашка", "inn", "7701234567", "isgroup", 0, "parent", 0);
		row(db, "clients_magazins", "client", 100, "extid", 11, "name", "Магазин на Ленина", "ptype", "Магазин");
		row(db, "clients_magazins", "client", 100, "extid", 12, "name", "Киоск у вокзала", "ptype", "Киоск");
		row(db, "clients_contracts", "client", 100, "extid", 21, "name", "Договор основной", "firm", 0, "pricelist", 0, "principal", 1);
		row(db, "clients_contracts", "client", 100, "extid", 22, "name", "Договор разовый", "firm", 0, "pricelist", 0, "principal", 0);
		row(db, "firms", "extid", 31, "name", "Фирма Альфа", "onlypko", 0);
		row(db, "firms", "extid", 33, "name", "Касса ПКО", "onlypko", 1);
		row(db, "stocks", "extid", 1, "name", "Основной склад");
		row(db, "stocks", "extid", 2, "name", "Выездной склад");
		row(db, "pricelists", "extid", 1, "name", "Базовая");
		row(db, "pricelists", "extid", 2, "name", "Опт");
		row(db, "pricelists", "extid", 3, "name", "Розница");
		// Message 2 starts and finishes now, which puts it in today's range. Message 1 is old but
		// has finish "0". Message 3 is old and has a finish time.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		row(db, "messages", "extid", 1, "name", "Акция", "start", "2020-01-06 09:30:00", "finish", "0",
				"info", "<html><body><b>Скидка 10%</b></body></html>");
		row(db, "messages", "extid", 2, "name", "План", "start", now, "finish", now, "info", "План на неделю выполнен");
		row(db, "messages", "extid", 3, "name", "Старое", "start", "2020-01-05 10:00:00", "finish", "2020-01-05 11:00:00", "info", "Прочитано давно");
		return db;
	}

	// сервер-заменитель на 443: имена из кода ведут на 127.0.0.1 через -Djdk.net.hosts.file
	static PhotoServer server() throws Exception {
		// Serves on port 443 from a fresh temporary directory, with the keystore from the test
		// resources and the agent's user and password.
		return new PhotoServer(443, Files.createTempDirectory("http").toFile(), new File("src/test/resources/photoserver.p12"),
				"changeit", "4711:pa ss").start();
	}

	// фоновые WaitTask: крутим главный цикл, пока не выполнится условие (не дольше 20 с)
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 20 s, idling the main looper each round, then idles once
		// more. On timeout it returns without failing, so callers' assertions report the problem.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Empty string when no dialog has been shown.
		return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
	}

	/**
	 * kv alternates column names and values. Each value is stored as its String.valueOf text, and
	 * insertOrThrow throws if the insert fails.
	 */
	static void row(SQLiteDatabase db, String table, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		db.insertOrThrow(table, null, cv);
	}
}
