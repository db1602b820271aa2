package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.myLog;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class OrderActivity extends Activity
{
	public static String TEMP_TABLE = "temp_orders_goods";
	
	private final ContentValues contvalues;
	private final StringBuilder stringBuilder;
	
	private SQLiteOpenHelper db;
	private DecimalFormat decimalFormat;
	
	private int prefs_correction_factor;
	private DecimalFormat roundFormat;
	private short toround;
	
	private int client_extid, magazin_extid;

	private String order_number;
	private long order_id;
	private TableLayout table_sales_plans;
	
	private boolean isnew;

	private boolean CheckMinSum()
	{
		int sum;
		// A missing or non-numeric minimum sum becomes 0, which turns the check off.
		try { sum = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.prefs_minsum),"0").trim()); } catch (Exception e) { sum = 0; }
		
		if (sum>0)
		{
			Cursor c = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM "+TEMP_TABLE,null);
			double d = c.moveToFirst()?c.getDouble(0):0; c.close();
			
			// Returns false while the dialog is shown. "Продолжить" only closes the dialog. The
			// other button drops the temp table and logs an unsaved new document unless in demo
			// mode.
			if (d<sum)
			{
				new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("Внимание!")
				.setMessage("Минимальная сумма заказа: "+decimalFormat.format(sum))
				.setPositiveButton("Продолжить",null)
				.setNegativeButton("Закрыть без сохранения",new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+TEMP_TABLE);
						if (isnew && !myLog.inDemoMode(OrderActivity.this)) myLog.add(OrderActivity.this,"orders",order_number,R.string.log_doc_notsave,""+order_id,"");
						setResult(RESULT_CANCELED); finish();
					}
				})
				.show();
				
				return false;
			}
		}
		
		return true;
	}
	
	private void AskRecommended()
	{
		// Offered only for a new order with a nonzero correction factor and a chosen client.
		if (isnew && prefs_correction_factor != 0 && client_extid != 0) new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle("Создать рекомендованный заказ?")
		.setMessage("Внимание! Все уже выбранные позиции будут удалены!")
		.setNegativeButton("Нет",null)
		.setPositiveButton("Да",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { FillRecommended(); }
		})
		.show();
	}
	
	private void FillRecommended()
	{
		// The conditions are checked again because this also runs from a dialog callback.
		if (!isnew || prefs_correction_factor == 0 || client_extid == 0) return;
		
		long order_recommended_id = 0; int order_recommended_count = 0;
		
		// Ordering by id ascending leaves the last read id as the newest order for this outlet.
		// Its lines become do2 below.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM orders WHERE client="+client_extid+" AND magazin="+magazin_extid+" ORDER BY id ASC",null);
		order_recommended_count = c.getCount();
		while (c.moveToNext()) order_recommended_id = c.getLong(0); c.close();
		
		if (order_recommended_id == 0 || order_recommended_count == 0) { new AlertDialog.Builder(this).setMessage("Не найдены заказы на выбранную торговую точку!").setPositiveButton("Ок",null).show(); return; }
		
		c = db.getReadableDatabase().rawQuery("SELECT id FROM retorders WHERE client="+client_extid+" AND magazin="+magazin_extid,null);
		// The divisor is the larger of the number of orders and the number of return orders.
		if (order_recommended_count<c.getCount()) order_recommended_count = c.getCount();
		c.close();
		
		Map<Integer,Double> orders = new HashMap<Integer,Double>();
		Map<Integer,Double> mines = new HashMap<Integer,Double>();
		c = db.getReadableDatabase().rawQuery("SELECT id, good, quantity, multiplier FROM orders_goods WHERE id IN (SELECT id FROM orders WHERE client="+client_extid+" AND magazin="+magazin_extid+") ORDER BY id ASC",null);
		while (c.moveToNext())
		{
			// A multiplier of 0 is treated as 1.
			double q = c.getDouble(3) == 0 ? c.getDouble(2) : c.getDouble(2)*c.getDouble(3);
			if (c.getLong(0) == order_recommended_id) mines.put(c.getInt(1), q);
			Double d = orders.get(c.getInt(1)); if (d==null) d = q; else d+=q; orders.put(c.getInt(1), d);
		} c.close();

		Map<Integer,Double> rets = new HashMap<Integer,Double>();
		c = db.getReadableDatabase().rawQuery("SELECT id, good, quantity, multiplier FROM retorders_goods WHERE id IN (SELECT id FROM orders WHERE client="+client_extid+" AND magazin="+magazin_extid+") ORDER BY id ASC",null);
		while (c.moveToNext())
		{
			double q = c.getDouble(3) == 0 ? c.getDouble(2) : c.getDouble(2)*c.getDouble(3);
			Double d = rets.get(c.getInt(1)); if (d==null) d = q; else d+=q; rets.put(c.getInt(1), d);
		} c.close();

		Set<Integer> keys = orders.keySet(); if (keys == null) return;
		String s = "";
		for (Integer ikey:keys)
		{
			if (ikey == null) continue;
			if (s.length()>0) s = s + ",";
			s = s + ikey;
		}
		if (s.length()==0) return;

		Map<Integer,Double> wts = new HashMap<Integer,Double>(); c = db.getReadableDatabase().rawQuery("SELECT extid, wt FROM goods WHERE extid IN ("+s+")",null);
		while (c.moveToNext()) wts.put(c.getInt(0), c.getDouble(1));
		c.close();
		
		// Only reports dated today are used. For a repeated good, the later row overwrites the
		// earlier one.
		Map<Integer,Double> reports = new HashMap<Integer,Double>(); c = db.getReadableDatabase().rawQuery("SELECT good, quantity FROM goods_reports_items WHERE id IN (SELECT id FROM goods_reports WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND ddate > date('now','start of day')) ORDER BY id ASC",null);
		while (c.moveToNext()) reports.put(c.getInt(0), c.getDouble(1));
		c.close();
		
		// All positions already chosen are removed, as the confirmation dialog warns.
		db.getWritableDatabase().delete(TEMP_TABLE,null,null); contvalues.clear();
		
		for (Integer ikey:keys)
		{
			if (ikey == null) continue;
			
			Double do1 = orders.get(ikey), do2 = mines.get(ikey), dr1 = rets.get(ikey), drp = reports.get(ikey), dv = wts.get(ikey);

			if (do1 == null || do1 == 0) continue; // товар не заказывался ни разу
			
			if (do2 == null) do2 = 0d;
			if (dr1 == null) dr1 = 0d;
			if (drp == null) drp = 0d;
			// With no weight, a weight of 1 is used, so wt equals the quantity.
			if (dv == null || dv == 0) dv = 1d;

			// Example: do1=30 over 3 orders gives an average of 10, returns of 3 give 1, and
			// today's report is 2, so d=7. A factor of 20 makes 8.4, which is not above 10, so
			// d=10+do2 (for instance 12) and rounds to 22.
			double d = do1/order_recommended_count - dr1/order_recommended_count - drp;
			d = d * (1+((double) prefs_correction_factor / 100));
			if (d <= do1/(double) order_recommended_count) d = do1/(double) order_recommended_count + do2;
			d = toround == 0 ? Math.round(d) : (double) Math.round(d*10) / 10d;
			
			// Goods whose quantity rounds to zero are not added.
			if (d==0) continue;
			
			contvalues.put("good", ikey);
			contvalues.put("quantity", d);
			contvalues.put("price", 0);
			contvalues.put("dsum", 0);
			contvalues.put("unit", 0);
			contvalues.put("multiplier", 1);
			contvalues.put("discount", 0);
			contvalues.put("project", 0);
			contvalues.put("info", "");
			contvalues.put("profit", 0);
			contvalues.put("upcount", 0);
			contvalues.put("wt", d*dv);

			db.getWritableDatabase().delete(TEMP_TABLE,"good="+ikey,null); db.getWritableDatabase().insert(TEMP_TABLE,null,contvalues);
		}
		
		RecalcIfNewPrice(false,true); // пересчитываем цены на новые позиции
		new AlertDialog.Builder(this).setMessage("Рекомендованный заказ создан.").setPositiveButton("Ок",null).show();
	}
	
	private final void fill_sales_plans()
	{
		table_sales_plans.removeAllViews();
		
		Time time = new Time(); time.setToNow();
		
		// date2 is compared as yyyymmdd text, so plans ending today are still shown.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT id, name, date1, date2, amount, atype, stype FROM sales_plans WHERE date2 >= '"+time.format("%Y%m%d")+"' ORDER BY date1 ASC, name ASC",null);
		while (c.moveToNext())
		{
			stringBuilder.setLength(0); stringBuilder.append(c.getString(2)).append(c.getString(3));
			// The builder first holds date1 and date2 back to back as yyyymmdd (characters 0–7 and
			// 8–15). The substrings then build the SQL condition from index 16, so the date text
			// must stay exactly 8 characters each.
			stringBuilder.append("ddate BETWEEN '").append(stringBuilder.substring(0,4)).append('-').append(stringBuilder.substring(4,6)).append('-').append(stringBuilder.substring(6,8));
			stringBuilder.append("' AND '").append(stringBuilder.substring(8,12)).append('-').append(stringBuilder.substring(12,14)).append('-').append(stringBuilder.substring(14,16)).append("0'"); // завершающий 0 включает в интервал весь последний день
			// This skip also keeps the percentage below from dividing by zero.
			double d = c.getDouble(4); if (d == 0) continue; // вырожденный случай: нет суммы в плане продаж

			// анализируем агрегирующую функцию: 0=sum(dsum),1=sum(quantity*multiplier),2=sum(quantity*multiplier*wt)
			int atype = c.getInt(5);
			String function;
			switch (atype)
			{
				case 2: function = "quantity*multiplier*goods.wt"; break;
				case 1: function = "quantity*multiplier"; break;
				default: function = "dsum"; break;
			}

			// учитываем уже сохраненные заказы
			Cursor c1 = db.getReadableDatabase().rawQuery("SELECT SUM( "+function+") FROM orders_goods"+ (atype == 2 ? " LEFT JOIN (SELECT extid, wt FROM goods) AS goods ON orders_goods.good = goods.extid" : "")+" WHERE id !="+order_id+" AND id IN (SELECT id FROM orders WHERE "+stringBuilder.substring(16)+") AND good IN (SELECT good FROM sales_plans_goods WHERE id="+c.getString(0)+")",null);
			double dnow = c1.moveToFirst() ? c1.getDouble(0) : 0;
			c1.close();
			
			// учитываем текущий заказ
			c1 = db.getReadableDatabase().rawQuery("SELECT SUM( "+function+") FROM "+TEMP_TABLE+ (atype == 2 ? " LEFT JOIN (SELECT extid, wt FROM goods) AS goods ON "+TEMP_TABLE+".good = goods.extid" : "")+" WHERE good IN (SELECT good FROM sales_plans_goods WHERE id="+c.getString(0)+")",null);
			if (c1.moveToFirst()) dnow += c1.getDouble(0);
			c1.close();
			
			TextView tv1 = new TextView(this);
			tv1.setTextSize(Common.smallTextSize);
			tv1.setTextColor(Common.color_white);
			tv1.setPadding(1,1,10,1);
			tv1.setText(roundFormat.format(dnow));
			tv1.setGravity(Gravity.RIGHT);
			
			TextView tv2 = new TextView(this);
			tv2.setTextSize(Common.smallTextSize);
			tv2.setTextColor(Common.color_white);
			tv2.setPadding(1,1,10,1);
			tv2.setText(roundFormat.format(100*dnow/d)+"%");
			tv2.setGravity(Gravity.RIGHT);
			
			TextView tv3 = new TextView(this);
			tv3.setTextSize(Common.smallTextSize);
			tv3.setTextColor(Common.color_white);
			tv3.setPadding(1,1,10,1);
			tv3.setGravity(Gravity.RIGHT);
			if (dnow<d) tv3.setText(roundFormat.format(d-dnow)); else tv3.setText(""); // недовыполнили ли план?
			
			TextView tv4 = new TextView(this);
			tv4.setTextSize(Common.smallTextSize);
			tv4.setTextColor(Common.color_white);
			tv4.setPadding(1,1,1,1);
			tv4.setText(c.getString(1));
			
			TableRow tr = new TableRow(this);
			tr.addView(tv1);
			tr.addView(tv2);
			tr.addView(tv3);
			tr.addView(tv4);
			
			table_sales_plans.addView(tr);
		} c.close();
		
		// Column 3 holds the plan name; only it shrinks to fit.
		table_sales_plans.setColumnShrinkable(3, true);
	}	
}
