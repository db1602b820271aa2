/*
 * Lists the goods whose extid appears in OrderActivity.TEMP_TABLE, each with a checkbox that
 * starts checked. A dialog lets the user pick a markup from the upcounts table. Back, or the back
 * image, asks whether to apply it: Yes writes the markup to the TEMP_TABLE rows of every checked
 * good and closes, No closes, and Отмена keeps the screen open. checks_array, indexed by cursor
 * position, is shared by the binder, the checkbox listeners and the save step.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class UpcountActivity extends Activity
{
	private mdbOpenHelper db;
	private SimpleCursorAdapter listViewGoods_Adapter;
	private ListView listView_upcountGoods;
	private Cursor listView_cursor;
	/**
	 * One flag per cursor row, indexed by cursor position rather than by the goods id.
	 */
	private boolean[] checks_array;
	/**
	 * Stays 0 until a markup is picked, so choosing Yes without a pick writes 0.
	 */
	private double good_upcount;
	private TextView textView_upcount;
	private DecimalFormat roundFormat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upcount_activity);
		
		db = mdbOpenHelper.getInstance(this);
		
		// Курсор для List И массив с чекбоксами
		this.listView_cursor = db.getReadableDatabase().rawQuery("SELECT _id, extid, name FROM "
			+ "goods WHERE extid IN (SELECT good FROM " + OrderActivity.TEMP_TABLE
			+ ") ORDER BY name ASC", null);
		
		// Every good starts checked.
		this.checks_array = new boolean[this.listView_cursor.getCount()];
		for(int i=0; i<(this.checks_array.length); i++) checks_array[i] = true;
		
		// Адаптер для списка
		this.listViewGoods_Adapter = new SimpleCursorAdapter
		(
			this, R.layout.row_upcounts,
			this.listView_cursor,
			new String[]{"extid", "name"},
			new int[]{R.id.row_upcounts_check, R.id.row_upcounts_name}, 0
		);
		
		// ViewBinder для SimpleCursorAdapter
		this.listViewGoods_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public final boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				// Checkbox
				if(columnIndex == 1)
				{
					// Переносим данные
					final CheckBox checkBox = ((CheckBox) view);
					// Position is captured so that the listener updates this row's flag even after
					// the view is reused.
					final int position = cursor.getPosition();
					
					// Устанавливаем положение CheckBox (без слушателя прежней строки переиспользованного вида)
					checkBox.setOnCheckedChangeListener(null);
					checkBox.setChecked(checks_array[position]);
					// Writing the state back into checks_array keeps each row's check when it
					// scrolls away and its view is rebound.
					checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{ checks_array[position] = isChecked; }
					});
					
					// true because the checkbox was set here; the extid value is not shown as
					// text.
					return true;
				}
				
				return false;
			}
		});
		
		this.listView_upcountGoods = (ListView) findViewById(R.id.listView_upcountGoods);
		this.listView_upcountGoods.setFastScrollEnabled(true);
		this.listView_upcountGoods.setAdapter(listViewGoods_Adapter);
		
		// Нажатие на imageView
		findViewById(R.id.imageView_UpcountBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v) { UpcountActivity.this.onBackPressed(); }
		});
		
		// Список наценок
		Cursor C = db.getReadableDatabase().rawQuery("SELECT id, pcent, name FROM "
			+ "upcounts ORDER BY id ASC", null);
		// Parallel arrays filled in id order, so the dialog's `which` index picks the matching
		// percent.
		final double[] upcount_pcent = new double[C.getCount()];
		final String[] upcount_name = new String[C.getCount()];
		while(C.moveToNext())
		{
			upcount_pcent[C.getPosition()] = C.getDouble(1);
			upcount_name[C.getPosition()] = C.getString(2);
		}
		C.close();
		
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		// Example: 12.5 is shown as "12.5" and 10 is shown as "10".
		roundFormat = new DecimalFormat("#.##", symbols);
		
		// Нажатие на textview для выбора наценки
		textView_upcount = (TextView) findViewById(R.id.textView_upcount);
		textView_upcount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog cannot be cancelled, so it closes only when an item is chosen.
				new AlertDialog.Builder(UpcountActivity.this).setCancelable(false)
					.setTitle("Выберите наценку")
					.setItems(upcount_name, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface d, int which)
						{
							good_upcount = upcount_pcent[which];
							
							// A markup of 0 or less leaves the field empty.
							if(good_upcount > 0)
								textView_upcount.setText(roundFormat.format(good_upcount));
							else
								textView_upcount.setText("");
						}
					}).show();
			}
		});
	}
	
	/**
	 * Back does not finish directly but asks first; the Отмена button has no listener and only
	 * closes the dialog.
	 */
	@Override
	public void onBackPressed()
	{
		// Установить наценку? ДА НЕТ ОТМЕНА
		new AlertDialog.Builder(this).setMessage("Установить наценку на выбранные"
			+ " позиции?").setNeutralButton("Отмена", null).setNegativeButton("Нет",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{ finish(); }
			}).setPositiveButton("Да", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// UPDATE в TEMP_TABLE наценку
					final ContentValues contvalues = new ContentValues();
					contvalues.put("upcount", good_upcount);
					String[] args = new String[1];
					// Walks the whole cursor and runs one UPDATE per checked position, matching
					// TEMP_TABLE.good against the goods extid in column 1.
					if(listView_cursor.moveToFirst())
						do {
							if(checks_array[listView_cursor.getPosition()]) {
								args[0] = listView_cursor.getString(1);
								db.getWritableDatabase().update(OrderActivity.TEMP_TABLE,
									contvalues, "good=?", args);
							}
						} while(listView_cursor.moveToNext());
					finish();
				}
			}).show();
	}
	
	@Override
	protected void onDestroy()
	{
		// Closes the list cursor, which the save step uses until the screen finishes.
		if(listView_cursor != null) listView_cursor.close();
		super.onDestroy();
	}
}
