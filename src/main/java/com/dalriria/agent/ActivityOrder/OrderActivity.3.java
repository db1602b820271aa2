package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.WaitTask;
import com.dalriria.agent.myLog;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class OrderActivity extends Activity {

	public static String TEMP_TABLE = "temp_orders_goods";

	private SQLiteOpenHelper db;
	private TextView button_goods_filter;

	private String order_number, order_date, deliverydate, info, newip, discount_day;
	private int client_extid, magazin_extid, contract_extid, mx, dont_sent;
	private short firm_extid, pricelist_extid, dtype_extid, dtype2_extid, stock_extid;
	private float discount, dtype_discount1, dtype_discount2;
	private short[] pricelistsArray0;

	private boolean use_contracts_debts;
	private final ContentValues contvalues;
	private final StringBuilder stringBuilder;
	private DecimalFormat decimalFormat;

	// order_id = 0 for new orders
	private long order_id;
	private boolean isnew;
	private short toround;
	private boolean grant_price;
	private boolean grant_discount;
	private boolean allow_edit_sent_order;
	private boolean order_changed;
	private short base_price;

	private float good_price;
	private float good_discount;

	private LocationManager locationManager;
	private boolean prefs_stockifmx;

	public int goods_filter;

	private final void fillOrderHeader(final Bundle bundle) {

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		Cursor c = db.getReadableDatabase().rawQuery(
				"SELECT newip, stock, toround, code, grant_price, grant_discount, base_price FROM agents",
				null);
		String agent_code = "";
		if (c.moveToFirst()) {
			newip = c.getString(0);
			toround = c.getShort(2);
			agent_code = c.getString(3);
			grant_price = c.getShort(4) > 0;
			grant_discount = c.getShort(5) > 0;
			base_price = c.getShort(6);
		}
		c.close();

		order_id = getIntent().getLongExtra("order_id", 0);
		if (order_id == 0) {
			client_extid = getIntent().getIntExtra("client_extid", 0);
			magazin_extid = getIntent().getIntExtra("magazin_extid", 0);
			try {
				mx = getIntent().getIntExtra("mx", 0);
			} catch (Exception e) {
			}
			// An mx id with no row in mxs is dropped.
			if (mx > 0) {
				c = db.getReadableDatabase().rawQuery(
						"SELECT name FROM mxs WHERE id=" + mx, null);
				if (!c.moveToFirst())
					mx = 0;
				c.close();
				c = null;
			}
		}

		// Saved state overrides the intent values read above. For an existing order these fields
		// are then reloaded from its row.
		if (bundle != null) {
			client_extid = bundle.getInt("client_extid");
			magazin_extid = bundle.getInt("magazin_extid");
			mx = bundle.getInt("mx");
			stock_extid = bundle.getShort("stock_extid");
		}

		if (order_id != 0) {
			isnew = getIntent().getBooleanExtra("isnew", false);
			c = db.getReadableDatabase().rawQuery(
					"SELECT *  FROM orders WHERE id=" + order_id, null);
			// The requested order no longer exists, so the screen closes.
			if (!c.moveToFirst()) {
				c.close();
				finish();
				return;
			}
			// Filter 2 means search is off. The mx lookup below skips this value.
			goods_filter = 2; // search disabled
			findViewById(R.id.imageView_goodsSearchON).setVisibility(
					View.GONE);

			// Copies always open editable, whatever the source's sent flag.
			if (!isnew) {
				open_view_only = 1 == c.getInt(c.getColumnIndex("sent"));
			}
			if (open_view_only)
				button_goods_filter.setTextColor(Common.color_blind);
			order_number = c.getString(c.getColumnIndex("number"));
			order_date = c.getString(c.getColumnIndex("ddate"));
			stock_extid = c.getShort(c.getColumnIndex("stock"));
			firm_extid = c.getShort(c.getColumnIndex("firm"));
			pricelist_extid = c.getShort(c.getColumnIndex("pricelist"));
			dtype_extid = c.getShort(c.getColumnIndex("dtype"));
			dtype2_extid = c.getShort(c.getColumnIndex("dtype2"));
			client_extid = c.getInt(c.getColumnIndex("client"));
			magazin_extid = c.getInt(c.getColumnIndex("magazin"));
			contract_extid = c.getInt(c.getColumnIndex("contract"));
			discount = c.getFloat(c.getColumnIndex("discount"));
			dtype_discount1 = c.getFloat(c.getColumnIndex("discount1"));
			dtype_discount2 = c.getFloat(c.getColumnIndex("discount2"));
			info = c.getString(c.getColumnIndex("info"));
			deliverydate = c.getString(c.getColumnIndex("deliverydate"));
			dont_sent = c.getInt(c.getColumnIndex("dont_sent"));

			c.close();
			Cursor order_goods;
			order_goods = db
					.getReadableDatabase()
					.rawQuery(
							"SELECT good, quantity, price, dsum, unit, multiplier, discount, project, goods.wt AS wt, info, profit, upcount FROM orders_goods LEFT JOIN (SELECT "
									+ "extid"
									+ ", wt FROM goods WHERE extid IN (SELECT good FROM orders_goods WHERE id="
									+ order_id
									+ ")) AS goods ON goods."
									+ "extid"
									+ " = orders_goods.good WHERE id="
									+ order_id + " ORDER BY _id ASC", null);

			final int in_extid = order_goods.getColumnIndex("good");
			final int in_quantity = order_goods.getColumnIndex("quantity");
			final int in_price = order_goods.getColumnIndex("price");
			final int in_dsum = order_goods.getColumnIndex("dsum");
			final int in_unit = order_goods.getColumnIndex("unit");
			final int in_multiplier = order_goods.getColumnIndex("multiplier");
			final int in_discount = order_goods.getColumnIndex("discount");
			final int in_project = order_goods.getColumnIndex("project");
			final int in_wt = order_goods.getColumnIndex("wt");
			final int in_info = order_goods.getColumnIndex("info");
			final int in_profit = order_goods.getColumnIndex("profit");
			final int in_upcount = order_goods.getColumnIndex("upcount");

			// Cleared once only: every pass puts the same keys, so no value from a previous row
			// survives.
			contvalues.clear();
			while (order_goods.moveToNext()) {
				contvalues.put("good", order_goods.getInt(in_extid));
				contvalues.put("quantity", order_goods.getFloat(in_quantity));
				contvalues.put("price", order_goods.getFloat(in_price));
				contvalues.put("dsum", order_goods.getFloat(in_dsum));
				contvalues.put("unit", order_goods.getInt(in_unit));
				contvalues
						.put("multiplier", order_goods.getFloat(in_multiplier));
				contvalues.put("discount", order_goods.getFloat(in_discount));
				contvalues.put("project", order_goods.getInt(in_project));
				contvalues.put("info", order_goods.getString(in_info));
				contvalues.put("profit", order_goods.getDouble(in_profit));
				contvalues.put("upcount", order_goods.getFloat(in_upcount));

				// Weight is quantity times multiplier times unit weight. A missing or non-positive
				// weight counts as 1. For example, 3 × 10 × 0.5 = 15.
				contvalues.put(
						"wt",
						order_goods.getFloat(in_quantity)
								* order_goods.getFloat(in_multiplier)
								* ((order_goods.getFloat(in_wt) > 0) ? order_goods
										.getFloat(in_wt) : 1));
				// Deleting before inserting keeps one temp row per good. If the order lists a good
				// twice, the last row wins.
				db.getWritableDatabase().delete(
						TEMP_TABLE,
						"good = " + order_goods.getInt(in_extid) + "",
						null);
				db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);

			}
			order_goods.close();

			refillListView();
			// A copied order keeps the goods just loaded into the temp table. Resetting order_id
			// to 0 sends it through the new-order block below, which assigns a fresh id, number
			// and dates.
			if (isnew) {
				order_id = 0;
				order_changed = true;
			}
		}

		if (order_id == 0) {
			Common.enableLocationsUpdates(locationManager, true);
			c = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM orders", null);
			c.moveToFirst();
			// On an empty table MAX(id) is NULL and reads as 0, so the first order gets id 1.
			order_id = c.getLong(0) + 1;
			if (order_id <= 0)
				order_id = 1;

			stringBuilder.setLength(0);
			stringBuilder.append(agent_code);
			stringBuilder.append("000000000000");
			stringBuilder.append(order_id);
			c.close();
			c = null;
			// Keeps the number at 12 characters: the agent code, zero padding, then the id. Agent
			// "AB" and id 57 give "AB00000000000057"; deleting indices 2 to 5 leaves
			// "AB0000000057". If the code plus the id digits exceed 12, the leading id digits are
			// cut.
			stringBuilder.delete(agent_code.length(),
					agent_code.length() + stringBuilder.length() - 12);
			order_number = stringBuilder.toString();

			// Only reached for a copy, because an existing order keeps a nonzero order_id. Its
			// number then becomes the source order's id.
			long id_from_prev_order = getIntent().getLongExtra("order_id", 0);
			if (id_from_prev_order != 0)
				order_number = "" + id_from_prev_order;

			order_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
					.format(new Date());
			final Calendar cal = Calendar.getInstance();
			if (!sharedPreferences.getBoolean(
					OrderActivity.this.getString(R.string.prefs_ordertoday),
					false))
				cal.add(Calendar.DAY_OF_MONTH, 1);
			deliverydate = new SimpleDateFormat("yyyyMMdd").format(
					new Date(cal.getTimeInMillis())).toString();
			if (client_extid != 0)
				if (getIntent().getBooleanExtra("askdate", false)
						|| sharedPreferences.getBoolean(
								OrderActivity.this
										.getString(R.string.prefs_askdate),
								false)) {
					// let the user pick the delivery date
					DatePickerDialog dlg = new DatePickerDialog(this,
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									// monthOfYear is zero-based, so month 0 is written as "01".
									deliverydate = String.format("%04d%02d%02d",
											year, (monthOfYear + 1),
											dayOfMonth);
								}
							}, cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					dlg.setTitle("Дата доставки:");
					// The picker does not block. deliverydate keeps the default until a date is
					// set.
					dlg.show();
				}
		}

		c = db.getReadableDatabase().rawQuery(
				"SELECT name FROM clients WHERE extid=" + client_extid, null);
		String tmpOrder_client = "";
		if (c.moveToFirst())
			tmpOrder_client = c.getString(0);
		c.close();
		if (magazin_extid > 0) {
			c = db.getReadableDatabase().rawQuery(
					"SELECT name FROM clients_magazins WHERE extid="
							+ magazin_extid, null);
			if (c.moveToFirst())
				tmpOrder_client += (" " + c.getString(0));
			c.close();
		}

		((TextView) findViewById(R.id.textView_OrderClient))
				.setText(tmpOrder_client);
		goods_filter = Common.fill_mx_array(db.getReadableDatabase(),
				client_extid, magazin_extid, goods_filter,
				button_goods_filter, 0, 1);
		if (goods_filter != 2 && mx > 0) {

			// finding the right mx index at Common.filterArray
			for (int i = 0; i < Common.filterArray.length; i++) {
				if (Common.filterArray[i] == mx) {
					goods_filter = i;
					break;
				}
			}
		}

		// With this preference, a filter pointing at an mx switches to filter 1.
		if (prefs_stockifmx && Common.filterArray[goods_filter] > 0)
			goods_filter = 1;

		if (isnew && !myLog.inDemoMode(OrderActivity.this))
			myLog.add(OrderActivity.this, "orders", order_number,
					R.string.log_doc_new, order_id + "",
					"" + ((TextView) findViewById(R.id.textView_OrderClient))
							.getText());

		setDiscountText();
		GetContractDebt();

		// Sent orders are offered for editing only when the preference allows it. Otherwise they
		// stay view-only.
		if (open_view_only
				&& sharedPreferences
						.getBoolean(
								OrderActivity.this
										.getString(R.string.prefs_allow_edit_sent_order),
								false)) {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle("Внимание!")
					.setMessage("Этот документ уже отправлен в ученную систему!")
					.setPositiveButton("Только просмотр", null)
					.setNegativeButton("Изменить документ и повторно отправить",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									allow_edit_sent_order = true;
									open_view_only = false;
								}
							}).show();
		}
	}

	/**
	 * Tiered rules are checked first, then flat rules. item[0] > 0 sets a price; otherwise it sets
	 * a discount.
	 */
	private final void Get_Discount(final int id, final float sum) {

		ArrayList<Float[]> list = Common.MapDiscounts1.get(id);
		boolean found = false;
		if (list != null && list.size() > 0)
			for (int i = list.size() - 1; i >= 0; i--) {
				Float[] item = list.get(i);
				if (sum < item[2])
					continue;
				if (item[0] > 0)
					good_price = item[1];
				else
					good_discount = item[1];
				found = true;
				break;
			}
		if (found)
			return;

		Float[] item = Common.MapDiscounts0.get(id);
		if (item != null)
			if (item[0] > 0)// positive discount type: item[1] is a fixed price
			{
				// A positive item[1] is a fixed price. Otherwise item[2] is a floor under the
				// current price.
				if (item[1] > 0 && good_price != item[1])
					good_price = item[1];
				else if (good_price < item[2])
					good_price = item[2];
			} else if (item[1] != 0 && good_discount != item[1])
				good_discount = item[1];
			else if (good_discount > item[2])
				good_discount = item[2];
	}

	private final void GetContractDebt() {

		Cursor c;
		// Firm and contract narrow the sum only when they are nonzero.
		if (use_contracts_debts)
			c = db.getReadableDatabase().rawQuery(
					"SELECT SUM( debt) FROM contracts_debts WHERE client="
							+ client_extid
							+ ((firm_extid == 0) ? "" : (" AND firm=" + firm_extid))
							+ ((contract_extid == 0) ? "" : (" AND contract=" + contract_extid)), null);
		else
			c = db.getReadableDatabase().rawQuery(
					"SELECT debt FROM clients WHERE extid=" + client_extid,
					null);

		double curr_debt = 0;
		if (c.moveToFirst())
			curr_debt = c.getDouble(0);
		c.close();
		((TextView) findViewById(R.id.textView_Order_debt)).setText("Долг: "
				+ decimalFormat.format(curr_debt));

		if (contract_extid != 0)
			c = db.getReadableDatabase().rawQuery(
					"SELECT debtlimit, pricelist FROM clients_contracts WHERE extid="
							+ contract_extid, null);
		else
			// prepare info to show debt limit for the client if any
			c = db.getReadableDatabase()
					.rawQuery(
							"SELECT debtlimit, pricelist FROM clients_contracts WHERE client="
									+ client_extid + " AND principal=1", null);

		// Cleared first so a limit from an earlier call does not linger.
		setInfoText("");
		if (c.moveToFirst()) {
			int debtlimit = c.getInt(0);
			if (debtlimit > 0)
				setInfoText(getString(R.string.debtlimittext)
						+ decimalFormat.format((double) c.getInt(0) - curr_debt));

			// The contract's pricelist is applied only to new orders with no pricelist yet.
			if (isnew)
				if (pricelistsArray0.length > 0 && pricelist_extid == 0) {
					boolean allowed = true;

					if (c.getShort(1) != 0) {
						pricelist_extid = c.getShort(1);
						for (int i = 0; i < pricelistsArray0.length; i++)
							if (pricelist_extid == pricelistsArray0[i]) {
								allowed = false;
								break;
							}

						// The contract pricelist survives only if it appears in pricelistsArray0.
						if (allowed)
							pricelist_extid = 0;
					}

				}
		}
		c.close();
	}

	private boolean open_view_only;

	private final void PrepareDiscounts() {
		// Loads the client's current discounts from the discounts table
		// into the common maps

		// local common map for 2 kinds of prepared discounts
		Common.MapDiscounts0.clear();
		// Both maps are emptied even when there is no client, so a previous client's discounts
		// never carry over.
		Common.MapDiscounts1.clear();

		if (client_extid == 0)
			return;

		Cursor c = db
				.getReadableDatabase()
				.rawQuery(
						"SELECT "
								+ "good"
								+ " FROM discounts WHERE (client="
								+ client_extid
								+ " OR client=0) AND damount=0 AND "
										+ "start <='"
										+ discount_day
										+ "' AND (finish='' OR finish >='"
										+ discount_day
										+ "') LIMIT 1", null);

		// LIMIT 1 probes only check whether rows exist, so the progress task starts only when
		// there is something to load.
		boolean b0 = c.getCount() > 0;
		c.close();
		c = db.getReadableDatabase().rawQuery("SELECT "
				+ "good"
				+ " FROM discounts WHERE (client="
				+ client_extid
				+ " OR client=0) AND damount=1 AND " + "start <='"
				+ discount_day + "' AND (finish='' OR finish >='" + discount_day
				+ "') LIMIT 1", null);
		boolean b1 = c.getCount() > 0;
		c.close();
		c = null;

		if (!b0 && !b1)
			return;

		// Final copies so the anonymous task can read the flags.
		final boolean loadDamount0 = b0;
		final boolean loadDamount1 = b1;
		new WaitTask(new ProgressDialog(this)) {
			@Override
			public void onFinish(String errmsg) {
			}

			@Override
			public void Run() throws Exception {
				if (loadDamount0) {
				Cursor c = db
						.getReadableDatabase()
						.rawQuery(
								"SELECT good, dtype, dvalue, dlimit FROM discounts WHERE (client="
										+ client_extid
										+ " OR client=0) AND damount=0 AND "
										+ "start <='"
										+ discount_day
										+ "' AND (finish='' OR finish >='"
										+ discount_day
										+ "') ORDER BY start ASC", null);
				while (c.moveToNext())
					Common.MapDiscounts0.put(c.getInt(0), new Float[] {
							c.getFloat(1), c.getFloat(2), c.getFloat(3) });
				c.close();
				}

				if (loadDamount1) {
				Cursor c = db.getReadableDatabase().rawQuery(
						"SELECT good, dtype, dvalue, dlimit, start FROM discounts WHERE (client="
								+ client_extid
								+ " OR client=0) AND damount=1 AND "
								+ "discounts.start <='"
								+ discount_day
								+ "' AND (finish='' OR finish >='"
								+ discount_day + "')ORDER BY dlimit ASC", null);
				while (c.moveToNext()) {
					ArrayList<Float[]> list;
					if ((list = Common.MapDiscounts1.get(c.getInt(0))) == null) {
						list = new ArrayList<Float[]>();
						list.add(new Float[] { c.getFloat(1), c.getFloat(2),
								c.getFloat(3) });
						Common.MapDiscounts1.put(c.getInt(0), list);
					} else {
						list.add(new Float[] { c.getFloat(1), c.getFloat(2),
								c.getFloat(3) });
						Common.MapDiscounts1.put(c.getInt(0), list);
					}
				}
				c.close();
				}

			}

		}.execute("Подготовка скидок");

	}
}
