package com.dalriria.agent.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dalriria.agent.ActivityPko.PkoActivity;
import com.dalriria.agent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Правила оплат: раскладка суммы по отгрузкам и возвратам, отказ в сдаче денег, откат при сбое печати
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PaymentsRulesTest extends PaymentsBase {

	private void sale(int client, String id, String date, int sum) {
		row("unpaid_sales", "saleid", id, "firm", 1, "contract", 0, "client", client, "ddate", date, "number", id, "dsum", sum, "unpaid", sum);
	}

	private void ret(int client, String id, String date, int sum) {
		row("sales_return", "extid", id, "firm", 1, "contract", 0, "client", client, "ddate", date, "number", id, "dsum", sum, "pko", 0);
	}

	private String rows(int client) {
		return one("SELECT group_concat(id||':'||saleid||'='||dsum, ' ') FROM (SELECT * FROM pkos WHERE client=" + client + " ORDER BY id)") + " | "
				+ one("SELECT group_concat(extid||'->'||pko, ' ') FROM (SELECT * FROM sales_return WHERE client=" + client + " ORDER BY extid)");
	}

	private void tickAll(PkoActivity pko, int... positions) {
		ListView list = pko.findViewById(R.id.listView_pkoSales);
		for (int p : positions) tap(list, p);
	}

	// Сумма отмеченных отгрузок и возвратов делится по отгрузкам; возврат ложится на отгрузку, которую покрывает
	@Test
	public void sumIsSplitOverTickedSalesAndReturns() {
		// возврат больше первой отгрузки уходит на последнюю
		sale(10, "S1", "2026.12.01", 20);
		sale(10, "S2", "2026.12.03", 100);
		ret(10, "R1", "2026.12.04", 50);
		PkoActivity pko = newPayment(10);
		tickAll(pko, 0, 1, 2);
		assertEquals("70.00", shown(pko, R.id.editText_PKO_sum));
		save(pko);
		assertTrue(pko.isFinishing());
		assertEquals("1:S1=20 2:S2=50 | R1->2", rows(10));

		// возврат, зачтённый в средней отгрузке, не мешает следующей получить свою строку
		row("clients", "extid", 11, "name", "Лютик");
		sale(11, "T1", "2026.12.01", 20);
		sale(11, "T2", "2026.12.03", 100);
		ret(11, "Q1", "2026.12.04", 50);
		sale(11, "T3", "2026.12.05", 30);
		pko = newPayment(11);
		tickAll(pko, 0, 1, 2, 3);
		assertEquals("100.00", shown(pko, R.id.editText_PKO_sum));
		save(pko);
		assertEquals("3:T1=20 4:T2=50 5:T3=30 | Q1->4", rows(11));
	}
}
