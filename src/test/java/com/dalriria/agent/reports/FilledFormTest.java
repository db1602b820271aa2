/*
 * Drives the questionnaire journal and form screens through Robolectric against seeded tables, and
 * checks both the visible widgets and the stored rows. The template helper seeds one template of
 * six questions whose qtype runs 0 to 5. It marks screen questions 1, 3 and 6 as control, gives
 * question 4 two choices and gives question 5 three. newForm walks from the main menu through the
 * client filter to a new form, and the fill tests start from it after template has run. question,
 * save and the list field then act on that open form and its journal.
 */
package com.dalriria.agent.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.ManagedDialogs;
import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.ActivityFilledForm.FilledFormActivity;
import com.dalriria.agent.ActivityFilledForm.FilledFormHeader;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportActivity;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportHeader;
import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

// Анкеты: журнал, заполнение шести видов вопросов с фото и шапкой; контрольные вопросы; шапки, закрытые без ответа
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class FilledFormTest extends ReportsBase {

	/**
	 * Seeds template 1 and links questions 10 to 15 in rows 1 to 6, so screen question k has id 9
	 * + k and qtype k - 1. For example, i = 3 gives question 13 in row 4 with qtype 3 and control
	 * 0. The control flag is 1 only for i 0, 2 and 5.
	 */
	private void template() {
		row("templates", "id", 1, "name", "Анкета выкладки", "good", 0);
		String[] names = { "Комментарий", "Цена полки", "Есть ценник", "Чисто?", "Бренды", "Фото полки" };
		for (int i = 0; i < 6; i++) {
			row("questions", "id", 10 + i, "name", names[i], "qtype", i);
			row("templates_questions", "id", 1, "nrow", i + 1, "question", 10 + i, "control", (i == 0 || i == 2 || i == 5) ? 1 : 0);
		}
		// Choice lists are keyed by question id. Question 13 gets the ordered pair Да, Нет, and
		// the fill test picks by index 1. Question 14 gets A, B and C.
		row("questions_answers", "id", 13, "nrow", 1, "answer", "Да");
		row("questions_answers", "id", 13, "nrow", 2, "answer", "Нет");
		for (String s : new String[] { "A", "B", "C" }) row("questions_answers", "id", 14, "answer", s);
	}

	/**
	 * Journal activity from the latest openFromMain call. Tests read the activities it started
	 * from it and return to it after closing a form.
	 */
	private Activity list;

	/** Журнал анкет с отбором по клиенту 1 и кнопка "новая": открытая анкета. */
	private FilledFormActivity newForm() {
		list = openFromMain("Анкеты");
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		// The filter icon starts client selection, and answer feeds back client 1 as the picked
		// result. The negative button then dismisses the dialog that follows.
		answer(list, Activity.RESULT_OK, new Intent().putExtra("client_extid", 1).putExtra("client_name", "Магазин Ромашка"));
		button(AlertDialog.BUTTON_NEGATIVE);
		list.findViewById(R.id.button_newDoc).performClick();
		// Confirming the new-document dialog starts the form, and next hands back that started
		// activity.
		button(AlertDialog.BUTTON_POSITIVE);
		return next(list);
	}

	/** Разметка k-го вопроса (с 1): в linearLayout_questions за планограммой идут разделитель и вопрос. */
	private static ViewGroup question(Activity ffa, int k) {
		// Child 0 is the planogram, and each question adds a separator and its own layout, so
		// question k sits at index 2k (question 3 is child 6). Six questions give 13 children.
		// Inside a question, child 0 is the caption, and for most types child 1 holds the answer
		// widget.
		return (ViewGroup) ((ViewGroup) ffa.findViewById(R.id.linearLayout_questions)).getChildAt(2 * k);
	}

	private static void save(Activity ffa) {
		// Close asks for confirmation, and the positive button saves. When control questions lack
		// answers, an alert naming them is shown instead and nothing is written.
		ffa.findViewById(R.id.button_filledform_close).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void journalWindowFilterViewDeleteNew() throws Exception {
		// The photo file must exist so that deleting form 1, whose answer row names f.jpg, can be
		// checked to remove it.
		File photo = new File(BitmapStatic.getOutPhotosFolder(RuntimeEnvironment.getApplication()), "f.jpg");
		photo.createNewFile();
		// Only form 1 is unsent, and form 3 belongs to client 2. All dates are old, so the default
		// date window shows only the unsent one.
		row("filledforms", "id", 1, "number", "AG0000000001", "ddate", "2021-06-01 09:00:00.000", "client", 1, "template", 1, "sent", 0);
		row("filledforms", "id", 2, "number", "AG0000000002", "ddate", "2021-06-02 09:00:00.000", "client", 1, "template", 1, "sent", 1);
		row("filledforms", "id", 3, "number", "AG0000000003", "ddate", "2021-06-03 09:00:00.000", "client", 2, "template", 1, "sent", 1);
		row("filledforms_questions", "id", 1, "question", 15, "qtype", 5, "answer", "");
		row("filledforms_answers", "id", 1, "question", 15, "qtype", 5, "answer", "f.jpg");
		row("locations", "doctype", "filledforms", "docnumber", "AG0000000001", "latitude", 55);

		list = openFromMain("Анкеты");
		ListView lv = (ListView) list.findViewById(R.id.listView_docsList);
		assertEquals("Анкеты:", ((TextView) list.findViewById(R.id.docsList_name)).getText().toString());
		assertEquals(1, lv.getAdapter().getCount()); // неотправленная видна при любом окне
		list.findViewById(R.id.docsList_dateFrom).performClick();
		DatePickerDialog dp = (DatePickerDialog) dialog();
		// The month is zero-based, so 5 means June 1, 2021, which covers all three form dates.
		dp.updateDate(2021, 5, 1);
		button(dp, DatePickerDialog.BUTTON_POSITIVE);
		assertEquals(3, lv.getAdapter().getCount());
		list.findViewById(R.id.imageView_docsFilterON).performClick();
		answer(list, Activity.RESULT_OK, new Intent().putExtra("client_extid", 1).putExtra("client_name", "Магазин Ромашка"));
		button(AlertDialog.BUTTON_NEGATIVE);
		// The client 1 filter drops form 3 and leaves forms 1 and 2.
		assertEquals(2, lv.getAdapter().getCount());

		// строки по убыванию даты: 0 - анкета 2, 1 - анкета 1
		lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
		// Row 1 is form 1. Viewing must start the form activity for result with filledform_id 1.
		clickText(dialog(), "Просмотр анкеты");
		Intent view = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(FilledFormActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(1L, view.getLongExtra("filledform_id", 0));

		// Deleting form 1 must also remove its question and answer rows, its location row and the
		// photo file its answer names.
		lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
		clickText(dialog(), "Удалить анкету");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", one("SELECT COUNT(*) FROM filledforms WHERE id=1"));
		assertEquals("0", one("SELECT COUNT(*) FROM filledforms_questions"));
		assertEquals("0", one("SELECT COUNT(*) FROM filledforms_answers"));
		assertEquals("0", one("SELECT COUNT(*) FROM locations"));
		assertFalse(photo.exists());
		// Only the sent form 2 remains listed.
		assertEquals(1, lv.getAdapter().getCount());

		// без шаблонов новая анкета не создается
		shadowOf(list).clearNextStartedActivities();
		list.findViewById(R.id.button_newDoc).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// With no template rows, the journal shows an alert instead of starting a form.
		assertEquals("Не создан шаблон анкеты в 1С!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(list).peekNextStartedActivity());
		// Once a template exists, the new form starts and carries the filtered client 1.
		template();
		list.findViewById(R.id.button_newDoc).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(FilledFormActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(1, add.getIntExtra("client_extid", 0));
	}

	@Test
	public void fillAllQuestionTypesAndSave() throws Exception {
		template();
		FilledFormActivity ffa = newForm();
		// The form shows the client name passed back by the filter.
		assertEquals("Магазин Ромашка", ((TextView) ffa.findViewById(R.id.textView_filledform_client)).getText().toString());
		((EditText) question(ffa, 1).getChildAt(1)).setText("Полка чистая");
		((EditText) question(ffa, 2).getChildAt(1)).setText("120");
		// Question 3 (qtype 2) is a check box: one click ticks it, and it is stored as 1.
		question(ffa, 3).getChildAt(1).performClick();
		assertTrue(((CheckBox) question(ffa, 3).getChildAt(1)).isChecked());
		// Question 4 (qtype 3) opens a single-choice list. Item 1 is Нет, following the nrow order
		// seeded for question 13.
		question(ffa, 4).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("Нет", ((TextView) question(ffa, 4).getChildAt(1)).getText().toString());
		// Question 5 (qtype 4) is multiple choice. Picking items 0 and 2 and then cancelling keeps
		// A and C, shown joined by a comma and a space.
		question(ffa, 5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals("A, C", ((TextView) question(ffa, 5).getChildAt(1)).getText().toString());
		// Question 6 (qtype 5) shoots through child 0. A kept shot returns its file and adds one
		// thumbnail inside the group in child 1.
		question(ffa, 6).getChildAt(0).performClick();
		File shot = shoot(ffa, true);
		assertEquals(1, ((ViewGroup) ((ViewGroup) question(ffa, 6).getChildAt(1)).getChildAt(0)).getChildCount());

		// The header shows the template name and the outlet. The info typed there keeps its single
		// quotes on screen, but the stored info below has them removed.
		ffa.findViewById(R.id.button_filledform_header).performClick();
		FilledFormHeader ffh = next(ffa);
		assertEquals("Анкета выкладки", ((TextView) ffh.findViewById(R.id.textView_AH_templateValue)).getText().toString());
		assertEquals("Точка на Ленина", ((TextView) ffh.findViewById(R.id.textView_AH_magazinValue)).getText().toString());
		((EditText) ffh.findViewById(R.id.editText_AH_infoValue)).setText("Всё 'хорошо'");
		ffh.findViewById(R.id.ImageView_AH_Close).performClick();
		back(ffa, ffh);

		// The expected line is: id 1, number, template 1, client 1, outlet 11, info without
		// quotes, template name, sent 0 and the folder that holds the shot.
		save(ffa);
		assertEquals(Activity.RESULT_OK, shadowOf(ffa).getResultCode());
		assertEquals("1|AG0000000001|1|1|11|Всё хорошо|Анкета выкладки|0|" + shot.getParent(),
				one("SELECT id||'|'||number||'|'||template||'|'||client||'|'||magazin||'|'||info||'|'||name||'|'||sent||'|'||photopath FROM filledforms"));
		// One row per question: typed text as is, 1 for the ticked box, the chosen choice, the
		// joined multi-choice text and an empty answer for the photo question.
		assertEquals("10:Полка чистая;11:120;12:1;13:Нет;14:A, C;15:",
				one("SELECT group_concat(question||':'||answer, ';') FROM (SELECT * FROM filledforms_questions WHERE id=1 ORDER BY question)"));
		// The answers table holds the detail: one row per picked choice of question 14 and one per
		// photo of question 15, all with sent 0.
		assertEquals("14:A;14:C;15:" + shot.getName(),
				one("SELECT group_concat(question||':'||answer, ';') FROM (SELECT * FROM filledforms_answers WHERE id=1 AND sent=0 ORDER BY question, answer)"));
		// Returning the form's result to the journal leaves one listed form.
		back(list, ffa);
		ListView lv = (ListView) list.findViewById(R.id.listView_docsList);
		assertEquals(1, lv.getAdapter().getCount());

		// просмотр сохраненной: ответы на месте
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		// Reopening the saved form must restore the typed text, the ticked box, the multi-choice
		// text and the thumbnail.
		clickText(dialog(), "Просмотр анкеты");
		ffa = next(list);
		assertEquals("Полка чистая", ((EditText) question(ffa, 1).getChildAt(1)).getText().toString());
		assertTrue(((CheckBox) question(ffa, 3).getChildAt(1)).isChecked());
		assertEquals("A, C", ((TextView) question(ffa, 5).getChildAt(1)).getText().toString());
		assertEquals(1, ((ViewGroup) ((ViewGroup) question(ffa, 6).getChildAt(1)).getChildAt(0)).getChildCount());
		// Control question 1 now has an answer, so its caption is white rather than the red shown
		// on a fresh form.
		assertEquals(Common.color_white, ((TextView) question(ffa, 1).getChildAt(0)).getCurrentTextColor());
	}

	@Test
	public void controlQuestionsRequiredBeforeSave() throws Exception {
		template();
		FilledFormActivity ffa = newForm();
		// On a fresh form, the caption of an unanswered control question is red, and an ordinary
		// question's caption is white.
		assertEquals(Common.color_red, ((TextView) question(ffa, 1).getChildAt(0)).getCurrentTextColor());
		assertEquals(Common.color_white, ((TextView) question(ffa, 2).getChildAt(0)).getCurrentTextColor());
		((EditText) question(ffa, 2).getChildAt(1)).setText("5");
		// Question 2 is answered but is not a control question, so it plays no part in the check.
		save(ffa);
		// флажок (вопрос 3) тоже контрольный, но ответа не требует
		assertEquals("Нет ответов на вопросы: 1, 6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused save writes no form row.
		assertEquals("0", one("SELECT COUNT(*) FROM filledforms"));
		((EditText) question(ffa, 1).getChildAt(1)).setText("  ");
		// Blank spaces in question 1 do not count as an answer, while a kept photo satisfies
		// question 6, so only question 1 is named next.
		question(ffa, 6).getChildAt(0).performClick();
		shoot(ffa, true);
		save(ffa);
		assertEquals("Нет ответов на вопросы: 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) question(ffa, 1).getChildAt(1)).setText("ок");
		// With text in question 1, every required control answer is present, and the form is
		// stored.
		save(ffa);
		assertEquals("1", one("SELECT COUNT(*) FROM filledforms"));
	}

	@Test
	public void headersClosedWithoutResultLeaveDocumentsOpen() {
		template();
		FilledFormActivity ffa = newForm();
		// A goods report for the same client is opened too, so both header screens are checked
		// under the same settings.
		GoodsReportActivity gra = goodsReport();
		// слежение включено, GPS выключен: шапка закрывается сама, без результата
		PreferenceManager.getDefaultSharedPreferences(ffa).edit().putBoolean("prefs_tracking", true).commit();
		// Only the network provider is allowed, which leaves GPS off.
		Settings.Secure.putString(ffa.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
		ffa.findViewById(R.id.button_filledform_header).performClick();
		FilledFormHeader ffh = next(ffa);
		// The header finishes at once without a result.
		assertTrue(ffh.isFinishing());
		back(ffa, ffh);
		// The form is still open with its six questions laid out: 12 or 13 children halve to 6.
		assertEquals(6, ((ViewGroup) ffa.findViewById(R.id.linearLayout_questions)).getChildCount() / 2);
		gra.findViewById(R.id.button_goods_report_header).performClick();
		GoodsReportHeader grh = next(gra);
		assertTrue(grh.isFinishing());
		back(gra, grh);
		// The goods report keeps the client it opened with.
		assertEquals("Магазин Ромашка", ((TextView) gra.findViewById(R.id.textView_goods_report_client)).getText().toString());
	}

	@Test
	public void documentsWithoutClientOpenHeaderWhichClosesItself() throws Exception {
		template();
		// устройство без настройки mock_location: документы сохраняются без координат
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", null);
		// A single document type for goods reports lets the header fill the type without asking.
		row("dtypes", "extid", 1, "name", "Выкладка", "goods_reports", 1);
		// This client selection reply is reused for both documents: client 1 with outlet 0.
		Intent client = new Intent().putExtra("client_extid", 1).putExtra("magazin_extid", 0).putExtra("client_name", "Магазин Ромашка");
		// Without a journal filter the new report has no client, so its header opens at once and
		// starts client selection.
		Activity grl = openFromMain("Фотоотчеты");
		grl.findViewById(R.id.button_newDoc).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		GoodsReportActivity gra = next(grl);
		GoodsReportHeader grh = next(gra);
		assertEquals(ClientSelection.class.getName(), shadowOf(grh).peekNextStartedActivity().getComponent().getClassName());
		answer(grh, Activity.RESULT_OK, client);
		assertTrue(grh.isFinishing()); // одна точка и один тип: шапка закрылась сама
		back(gra, grh);
		assertEquals("Магазин Ромашка", ((TextView) gra.findViewById(R.id.textView_goods_report_client)).getText().toString());
		gra.findViewById(R.id.button_goods_report_close).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// Outlet 0 from the reply is stored as 11, and type 1 is filled in by the header.
		assertEquals("1|11|1", one("SELECT client||'|'||magazin||'|'||dtype FROM goods_reports"));

		// The forms journal takes the same path: with no filter, the header opens and then closes
		// itself after the client reply.
		list = openFromMain("Анкеты");
		list.findViewById(R.id.button_newDoc).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		FilledFormActivity ffa = next(list);
		FilledFormHeader ffh = next(ffa);
		answer(ffh, Activity.RESULT_OK, client);
		assertTrue(ffh.isFinishing());
		back(ffa, ffh);
		// 13 children: the planogram, plus a separator and a layout for each of the six questions.
		assertEquals(13, ((ViewGroup) ffa.findViewById(R.id.linearLayout_questions)).getChildCount());
		((EditText) question(ffa, 1).getChildAt(1)).setText("ок");
		question(ffa, 6).getChildAt(0).performClick();
		shoot(ffa, true);
		// Answers to control questions 1 and 6 are enough to save.
		save(ffa);
		// The form takes template 1 and outlet 11 without the header being opened again.
		assertEquals("1|11|1", one("SELECT client||'|'||magazin||'|'||template FROM filledforms"));
	}

	/** Журнал фотоотчетов, отбор по уже выбранному клиенту 1, новый отчет. */
	private GoodsReportActivity goodsReport() {
		Activity grl = openFromMain("Фотоотчеты");
		// No client reply is fed here. idle lets the dialog appear, and the negative button closes
		// it, so the report opens for client 1 as the javadoc states.
		grl.findViewById(R.id.imageView_docsFilterON).performClick();
		idle();
		button(AlertDialog.BUTTON_NEGATIVE);
		grl.findViewById(R.id.button_newDoc).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		return next(grl);
	}
}
