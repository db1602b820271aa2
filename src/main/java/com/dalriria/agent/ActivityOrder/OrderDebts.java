/*
 * Shows one client's debt history, optionally narrowed to a firm and a contract. onCreate reads
 * the ids from the intent, shows the summed debt from contracts_debts and recreates the temporary
 * table. getCursor_listView then fills that table with unpaid sales, returns not tied to a payment
 * and payments made since the earliest sale, and returns a cursor over the rows sorted by date. A
 * SimpleCursorAdapter binds that cursor to the list, and its ViewBinder colours and hides cells.
 * The binder reads contract_deferment, gci_unpaid and gci_dtype, which getCursor_listView sets, so
 * the table must exist before that method runs.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class OrderDebts extends Activity
{
	/**
	 * The final query in getCursor_listView names this table literally, so a new name must be
	 * written in both places.
	 */
	private final String TEMP_TABLE = "temp_debts";
	private SQLiteOpenHelper db;
	private ListView listView_debts;
	private DecimalFormat decimalFormat;
	private SimpleCursorAdapter debtsAdapter;
	/**
	 * Amounts below this value are stored as 0, and negative amounts also fall below it, so -3 is
	 * stored as 0.
	 */
	private final double PRECISION = 0.005;	// точность
	/**
	 * A value of 0 adds no filter for that column in any query.
	 */
	private int client_extid = 0, contract_extid = 0, firm_extid = 0;
	/**
	 * Length of the contract's deferment in days, loaded by getCursor_listView; the binder hides
	 * the deferment column when it is 0 or less.
	 */
	int contract_deferment = 0;
	/**
	 * Column indexes in the adapter's cursor, set by getCursor_listView so the ViewBinder can read
	 * other columns of the same row.
	 */
	private int gci_unpaid, gci_dtype;
	
	// Курсор для ListView
	private final ContentValues contvalues = new ContentValues();	// для UNION
	/**
	 * Rebuilds the temporary table from three queries, each inserting rows with its own dtype, and
	 * returns a cursor over all rows sorted by ddate1. ddate1 is kept as yyyy.mm.dd text, so
	 * sorting the text sorts the dates.
	 */
	private final Cursor getCursor_listView()
	{
		final Time time = new Time();
		time.setToNow();
		// Today is cut to midnight so that day counts below come out in whole days.
		time.set(0, 0, 0, time.monthDay, time.month, time.year);
		final long long_timenow = time.toMillis(false);
		
		// Отсрочка
		if(contract_extid != 0)
		{
			// If the contract has no row, contract_deferment keeps its earlier value, which starts
			// at 0.
			Cursor C = db.getReadableDatabase().rawQuery("SELECT deferment FROM clients_contracts WHERE extid=" + contract_extid, null);
			if(C.moveToFirst()) contract_deferment = C.getInt(0);
			C.close();
		}
		
		// Очистка таблицы TEMP_TABLE
		db.getWritableDatabase().delete(TEMP_TABLE, null, null);
		
		// Список отгрузок
		final String query_sales =
			"SELECT " +
			"_id, " +
			"(substr( unpaid_sales.ddate, 9, 2)||'.'||substr( unpaid_sales.ddate, 6, 2)) as ddate, " +
			"unpaid_sales.dsum, " +
			"unpaid_sales.unpaid - COALESCE( pkos.pkosum, 0) AS unpaid, " +
			"unpaid_sales.number, " +
			"unpaid_sales.firm, " +
			"unpaid_sales.saleid, " +
			"unpaid_sales.ddate as ddate1, " +
			"unpaid_sales.contract, " +
			"unpaid_sales.saleid AS saleid " +
			"FROM unpaid_sales " +
			
			"LEFT JOIN " +
			"(SELECT " +
			"id, " +
			"saleid, " +
			"SUM(dsum - COALESCE( asum, 0) + COALESCE( sales_return.returnsum, 0)) AS pkosum " +
			"FROM pkos " +
			
			"LEFT JOIN " +
			"(SELECT pko, SUM(dsum) AS returnsum " +
			"FROM sales_return WHERE pko > 0 GROUP BY pko) AS sales_return " +
			"ON pkos.id = sales_return.pko " +
			
			"WHERE saleid != '' " +
			"GROUP BY saleid) AS pkos " +
			"ON unpaid_sales.saleid = pkos.saleid " +
			
			"WHERE unpaid_sales.client=" + this.client_extid +
			((this.firm_extid == 0) ? "" : " AND unpaid_sales.firm=" + this.firm_extid) +
			((this.contract_extid == 0) ? "" : " AND unpaid_sales.contract=" + this.contract_extid) +
			" ORDER BY unpaid_sales.ddate ASC";
		
		// Выбираем из unpaid_sales
		Cursor C = db.getReadableDatabase().rawQuery(query_sales, null);
		
		// Each row is an unpaid_sales record for the client. Its unpaid value is reduced by the
		// pkos that share its saleid, where each pko counts as dsum minus asum plus the returns
		// attached to it; COALESCE makes a missing join count as 0.
		final int _id_columnIndex = C.getColumnIndex("_id"),
			ddate_columnIndex = C.getColumnIndex("ddate"),
			ddate1_columnIndex = C.getColumnIndex("ddate1"),
			dsum_columnIndex = C.getColumnIndex("dsum"),
			unpaid_columnIndex = C.getColumnIndex("unpaid"),
			number_columnIndex = C.getColumnIndex("number"),
			saleid_columnIndex = C.getColumnIndex("saleid");
		
		// The same ContentValues is reused for all three groups; clearing it stops keys from the
		// previous group from leaking in, and each loop overwrites the per-row keys.
		contvalues.clear();
		contvalues.put("dtype", "Отгрузка");
		// This sentinel sorts after any real yyyy.mm.dd date, so with no sales the return and
		// payment filters below match nothing.
		String min_date = "9999.99.99";
		while(C.moveToNext())
		{
			contvalues.put("id", C.getLong(_id_columnIndex));
			contvalues.put("ddate", C.getString(ddate_columnIndex));
			contvalues.put("ddate1", C.getString(ddate1_columnIndex));
			contvalues.put("saleid", C.getString(saleid_columnIndex));
			contvalues.put("number", C.getString(number_columnIndex));
			
			final double dsum = C.getDouble(dsum_columnIndex);
			// Sums below PRECISION are stored as 0; the binder then leaves the cell blank.
			contvalues.put("dsum", ((dsum < PRECISION) ? 0 : dsum));
			
			final double unpaid = C.getDouble(unpaid_columnIndex);
			contvalues.put("unpaid", ((unpaid < PRECISION) ? 0 : unpaid));
			
			// Отсрочка
			if((this.contract_deferment > 0) && !(unpaid < PRECISION))
			{
				final String short_ddate = C.getString(ddate1_columnIndex);
				// ddate1 is read as yyyy.mm.dd through fixed substrings; the month is reduced by 1
				// because Time months start at 0.
				time.set(0, 0, 0,
					Integer.valueOf(short_ddate.substring(8, 10)),
					Integer.valueOf(short_ddate.substring(5, 7)) - 1,
					Integer.valueOf(short_ddate.substring(0, 4)) );
				// The long cast keeps the product from overflowing int: 25 days × 86400000 ms =
				// 2,160,000,000, which is larger than Integer.MAX_VALUE.
				final long deferment_end = time.toMillis(false) + ((long) this.contract_deferment) * 86400000;
				// Example: a 30-day deferment on a sale from 40 days ago ends 10 days before
				// today, giving "ПРОСРОЧЕНА 10 дн."; a deferment ending today gives "ОТСРОЧКА 0
				// дн.". %.0f rounds away any fraction of a day.
				if(deferment_end < long_timenow)
					// Просрочена
					contvalues.put("deferment", "ПРОСРОЧЕНА " + (String.format("%.0f", (float)(long_timenow - deferment_end) / 86400000)) + " дн.");
				else
					// Отсрочка
					contvalues.put("deferment", "ОТСРОЧКА " + (String.format("%.0f", (float)(deferment_end - long_timenow) / 86400000)) + " дн.");
			}
			else
				contvalues.put("deferment", "");
			
			db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
			
			// Самая ранняя дата отгрузки
			min_date = (min_date.compareTo(C.getString(ddate1_columnIndex))>0) ? C.getString(ddate1_columnIndex) : min_date;
		}
		
		// The returns are limited to those with pko=0, dated on or after the earliest sale shown.
		C.close();
		// Список возвратов
		C = db.getReadableDatabase().rawQuery
		(
			"SELECT " +
			"_id, " +
			"(substr( sales_return.ddate, 9, 2)||'.'||substr( sales_return.ddate, 6, 2)) as ddate, " +
			"dsum, " +
			"pko, " +
			"firm, " +
			"contract, " +
			"sales_return.ddate as ddate1, " +
			"extid, " +
			"number " +
			"FROM sales_return WHERE " +
			"sales_return.client=" + this.client_extid + " AND (sales_return.pko=0) " +
			"AND sales_return.ddate >= '" + min_date + "'" +
			((this.firm_extid == 0) ? "" : " AND sales_return.firm=" + this.firm_extid) +
			((this.contract_extid == 0) ? "" : " AND sales_return.contract=" + this.contract_extid) +
			" ORDER BY sales_return.ddate ASC"
		, null);
		
		final int ret_id_columnIndex = C.getColumnIndex("_id"),
			ret_ddate_columnIndex = C.getColumnIndex("ddate"),
			ret_ddate1_columnIndex = C.getColumnIndex("ddate1"),
			ret_dsum_columnIndex = C.getColumnIndex("dsum"),
			ret_extid_columnIndex = C.getColumnIndex("extid"),
			ret_number_columnIndex = C.getColumnIndex("number"),
			ret_pko_columnIndex = C.getColumnIndex("pko");
		
		// Clearing removes the sale keys; deferment is set once because no return carries one.
		contvalues.clear();
		contvalues.put("dtype", "Возврат");
		contvalues.put("deferment", "");
		while(C.moveToNext())
		{
			contvalues.put("id", C.getLong(ret_id_columnIndex));
			contvalues.put("ddate", C.getString(ret_ddate_columnIndex));
			contvalues.put("ddate1", C.getString(ret_ddate1_columnIndex));
			// For returns, the saleid column holds the return's own extid.
			contvalues.put("saleid", C.getString(ret_extid_columnIndex));
			contvalues.put("number", C.getString(ret_number_columnIndex));
			
			final boolean isReturn_inCash = C.getInt(ret_pko_columnIndex) > 0;	// Является возвратом + ПКО наличными
			if(isReturn_inCash)
			{
				contvalues.put("dsum", -C.getDouble(ret_dsum_columnIndex));
				contvalues.put("unpaid", 0);
			}
			else
			{
				// Such a return shows its amount as a negative unpaid value and a zero sum, so the
				// binder leaves the sum cell blank.
				contvalues.put("dsum", 0);
				contvalues.put("unpaid", -C.getDouble(ret_dsum_columnIndex));
			}
			
			db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
		}
		
		// pkos dates use '-' separators, so min_date is converted to that form for the comparison;
		// ddate1 takes the first 10 characters, which is the date part.
		C.close();
		// Список платежей
		C = db.getReadableDatabase().rawQuery("SELECT _id, " +
			"(substr( pkos.ddate, 9, 2)||'.'||substr( pkos.ddate, 6, 2)) as ddate, " +
			"dsum, " +
			"firm, " +
			"contract, " +
			"substr( pkos.ddate, 1, 10) as ddate1, " +
			"extid " +
			"FROM pkos WHERE " +
			"pkos.client=" + this.client_extid + " " +
			"AND pkos.ddate >= '" + min_date.replace('.', '-') + "'" +
			((this.firm_extid == 0) ? "" : " AND pkos.firm=" + this.firm_extid) +
			((this.contract_extid == 0) ? "" : " AND pkos.contract=" + this.contract_extid) +
			" ORDER BY pkos.ddate ASC", null);
		
		final int pkos_id_columnIndex = C.getColumnIndex("_id"),
			pkos_ddate_columnIndex = C.getColumnIndex("ddate"),
			pkos_ddate1_columnIndex = C.getColumnIndex("ddate1"),
			pkos_dsum_columnIndex = C.getColumnIndex("dsum"),
			pkos_extid_columnIndex = C.getColumnIndex("extid");
		
		// Payments have no number, no unpaid value and no deferment, so these are set once for the
		// whole group.
		contvalues.clear();
		contvalues.put("dtype", "Оплата");
		contvalues.put("number", "");
		contvalues.put("unpaid", 0);
		contvalues.put("deferment", "");
		while(C.moveToNext())
		{
			contvalues.put("id", C.getLong(pkos_id_columnIndex));
			contvalues.put("ddate", C.getString(pkos_ddate_columnIndex));
			// The date is switched to dot form so that the ORDER BY ddate1 across all three groups
			// compares the same format.
			contvalues.put("ddate1", C.getString(pkos_ddate1_columnIndex).replace("-", "."));
			// Payments are stored as negative sums.
			contvalues.put("dsum", -C.getDouble(pkos_dsum_columnIndex));
			contvalues.put("saleid", C.getString(pkos_extid_columnIndex));
			
			db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
		}
		
		C.close();
		// The column positions 1 to 6 (ddate, dsum, unpaid, dtype, number, deferment) are the case
		// numbers the ViewBinder switches on, so a change to this column order must also change
		// the binder.
		C = db.getReadableDatabase().rawQuery("SELECT _id, ddate, dsum, unpaid, dtype, number, deferment, id, saleid " +
			"FROM temp_debts ORDER BY ddate1 ASC", null);
		gci_unpaid = C.getColumnIndex("unpaid");
		gci_dtype = C.getColumnIndex("dtype");
		
		return C;
	}
	
	/**
	 * The temporary table is created before getCursor_listView is called, which fills it.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		// Must run before setContentView, because a window feature cannot be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_debts);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		db = mdbOpenHelper.getInstance(this);
		PreferenceManager.getDefaultSharedPreferences(this);
		
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator('\'');
		// Example: 1234567.5 is shown as 1'234'567.50.
		decimalFormat = new DecimalFormat("#,##0.00", symbols);
		
		final Intent intent = getIntent();
		// Missing extras default to 0, which turns the matching filter off.
		this.client_extid = intent.getIntExtra("client_extid", 0);
		((TextView) findViewById(R.id.textView_debts_clientValue)).setText(intent.getStringExtra("client_name"));
		this.contract_extid = intent.getIntExtra("contract_extid", 0);
		((TextView) findViewById(R.id.textView_debts_contractValue)).setText(intent.getStringExtra("contract_name"));
		this.firm_extid = getIntent().getIntExtra("firm_extid", 0);
		
		// Вывод итоговой суммы долга
		final SQLiteDatabase dbw = db.getWritableDatabase();
		double total_debt = 0;
		Cursor C = db.getReadableDatabase().rawQuery("SELECT SUM( debt) FROM contracts_debts WHERE client=" +
			this.client_extid +
			((this.firm_extid == 0) ? "" : " AND firm=" + this.firm_extid) +
			((this.contract_extid == 0) ? "" : " AND contract=" + this.contract_extid), null);
		if(C.moveToFirst()) total_debt = C.getDouble(0);
		C.close();
		((TextView) findViewById(R.id.textView_debts_debtValue)).setText(decimalFormat.format(total_debt));
		
		// The drop and the re-create run inside one transaction; the TEMP table lives only on this
		// database connection.
		dbw.beginTransaction();
		{
			// Создаем (пересоздаем) TEMP_TABLE
			dbw.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
			dbw.execSQL("CREATE TEMP TABLE " + TEMP_TABLE + " ( "+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"ddate TEXT, "+
				"ddate1 TEXT, "+
				"dsum NUMERIC, "+
				"unpaid NUMERIC, "+
				"dtype TEXT, "+
				"number TEXT, " +
				"deferment TEXT, " +
				"id INTEGER, " +
				"saleid TEXT" +
				")");
		}
		
		try
		{
			// Marking the transaction successful before endTransaction commits the drop and
			// create; without it they would be rolled back.
			dbw.setTransactionSuccessful();
		}
		finally
		{
			dbw.endTransaction();
		}
		
		// составляем список
		debtsAdapter = new SimpleCursorAdapter
		(
			this, R.layout.row_debts,
			getCursor_listView(),
			new String[]{"ddate", "dsum", "unpaid", "dtype", "number", "deferment"},
			new int[]{R.id.row_debts_date, R.id.row_debts_sum, R.id.row_debts_unpaid, R.id.row_debts_dtype,
				R.id.row_debts_number, R.id.row_debts_deferment}
		);
		
		// The adapter's cursor comes from getCursor_listView, and onDestroy closes it.
		listView_debts = (ListView) findViewById(R.id.listView_debts);
		listView_debts.setAdapter(debtsAdapter);
		
		// ViewBinder для SimpleCursorAdapter
		debtsAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			// Cases are column positions in the final cursor. Returning false lets the adapter
			// still set the text after the colour is chosen, while true means the binder set the
			// text itself.
			@Override
			public final boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				switch(columnIndex)
				{
					// Дата
					case 1:
						// Если оплачен, выводим серым
						if(cursor.getDouble(gci_unpaid) == 0)
							((TextView) view).setTextColor(Common.color_noblind);
						else
							((TextView) view).setTextColor(Common.color_white);
						// The colour is set here, but the adapter fills in the date text.
						return false;
					
					// Сумма
					case 2:
						// Если сумма 0, то не выводим
						if(cursor.getDouble(columnIndex) == 0)
							((TextView) view).setText("");
						else
						{
							((TextView) view).setText(decimalFormat.format(cursor.getDouble(columnIndex)));
							// Оплата
							if(cursor.getString(gci_dtype).equals("Оплата"))
								((TextView) view).setTextColor(Common.color_darkblue);
							else
							{
								// Если оплачена
								if(cursor.getDouble(gci_unpaid) == 0)
									((TextView) view).setTextColor(Common.color_darkred);
								else
									((TextView) view).setTextColor(Common.color_red);
							}
						}
						// true because the text was already set here, or deliberately left blank.
						return true;
					
					// Неоплаченные суммы
					case 3:
						// Если сумма 0 - не выводим
						if(cursor.getDouble(columnIndex) == 0)
							((TextView) view).setText("");
						else
							((TextView) view).setText(decimalFormat.format(cursor.getDouble(columnIndex)));
						// Колонка "Не оплачено"
						// Возврат
						if(cursor.getString(gci_dtype).equals("Возврат"))
							((TextView) view).setTextColor(Common.color_redgreen);
						else	// отгрузки
							((TextView) view).setTextColor(Common.color_green);
						// Return rows use a different colour from sales in the unpaid column.
						return true;
					
					// Тип
					case 4:
						// Если оплачен, выводим серым
						if(cursor.getDouble(gci_unpaid) == 0)
							((TextView) view).setTextColor(Common.color_noblind);
						else
							((TextView) view).setTextColor(Common.color_white);
						// Rows with 0 unpaid are greyed, the same rule used for the date.
						return false;
					
					// Номер
					case 5:
						// Если оплачен, выводим серым
						if(cursor.getDouble(gci_unpaid) == 0)
							((TextView) view).setTextColor(Common.color_noblind);
						else
							((TextView) view).setTextColor(Common.color_white);
						// Same greying rule for the number column.
						return false;
					
					// Отсрочка
					case 6:
						// Если отсрочка 0 дней у клиента, или текст отсрочки пуст, то не выводим
						if((OrderDebts.this.contract_deferment <= 0) ||
							(cursor.getString(columnIndex) == null) || (cursor.getString(columnIndex).length() == 0))
							view.setVisibility(View.GONE);
						else
						{
							// Visibility is set again because row views are reused, and a view
							// hidden for an earlier row would otherwise stay GONE.
							view.setVisibility(View.VISIBLE);
							// Если просрочена
							if(	(cursor.getString(columnIndex).length() > 6) &&
								(cursor.getString(columnIndex).substring(0, 7).equals("ПРОСРОЧ")))
									((TextView) view).setTextColor(Common.color_red);
							else
									((TextView) view).setTextColor(Common.color_white);
						}
						// The adapter still sets the deferment text itself.
						return false;
				}
				
				// _id and any other column fall back to the adapter's default binding.
				return false;
			}
		});
	}
	
	/**
	 * If the tracking preference is on and the allowed location providers do not include gps, the
	 * screen closes each time it resumes.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean isTrackingOn = sharedPrefs.getBoolean(getString(R.string.prefs_tracking), false);
		if(isTrackingOn)
			if(!Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps"))
				finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// Closes the cursor that getCursor_listView created.
		debtsAdapter.getCursor().close();
		super.onDestroy();
	}
}
