/*
 * Edits, for one good, the facing counted at each store place and the shelf numbers used there,
 * showing planned values beside each input. The intent must carry good, name, client and magazin.
 * The screen finishes at once with no extras, with no plan rows for that client, store and good,
 * or with no places. It builds a table row per place with a facing field and plan columns, plus a
 * second row with a shelf picker when the place's detail is positive. Rows saved earlier in
 * temp_report_places pre-fill the fields; OK rewrites those rows for the good and returns the
 * summed facing.
 */
package com.dalriria.agent.ActivityGoodsReport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.text.DecimalFormat;

public final class GoodsReportPlaces extends Activity {

	/**
	 * Good id from the intent; it keys both the plan query and the rows in the temporary table.
	 */
	private int good;
	/**
	 * Parallel arrays indexed by the cursor position of the places query, ordered by code, so
	 * index i means the same place in each.
	 */
	private int[] places_id;
	private String[] places_name;
	private EditText[] places_facing;
	private TextView[] places_info;
	private SQLiteOpenHelper db;
	// форма заполнения полок на которых размещается товар
	private final String TEMP_TABLE_PLACES = "temp_report_places";
	/**
	 * One ContentValues reused for every insert; it is cleared before each row so no column
	 * carries over.
	 */
	private final ContentValues contvalues = new ContentValues();
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_report_places);
		
		db = mdbOpenHelper.getInstance(this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		findViewById(R.id.buttonCancel_dialogReportPlaces).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// данные, переданные в интенте
		final Bundle inttent = getIntent().getExtras();
		if (inttent == null) {
			finish();
			return;
		}
		
		((TextView)findViewById(R.id.textView_ReportPlacesName)).setText(inttent.getString("name"));
		
		good = inttent.getInt("good");
		findViewById(R.id.buttonOK_dialogReportPlaces).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// сохраняем-запоминаем то, что тут наредактировали
				final SQLiteDatabase dbw = db.getWritableDatabase();
				// удаляем все предыдущие записи
				dbw.delete(TEMP_TABLE_PLACES, "good=" + good, null);
				float total = 0;
				for (int i = 0; i < places_id.length; i++) {
					final String sfacing = places_facing[i].getText().toString();
					// Empty, unparsable and zero or negative values are skipped, so they are
					// neither saved nor added to the total.
					if (sfacing.length() == 0)
						continue;
					float facing = 0;
					try {
						facing = Float.valueOf(sfacing);
					} catch (Exception e) {
						continue;
					}
					if (facing <= 0)
						continue;
					contvalues.clear();
					contvalues.put("good", good);
					contvalues.put("place", places_id[i]);
					contvalues.put("facing", facing);
					contvalues.put("info", places_info[i].getText().toString());
					db.getWritableDatabase().insert(TEMP_TABLE_PLACES, null, contvalues);
					total += facing;
				}
				
				final Intent intent = new Intent();
				// The total is formatted with "#.##": for example 2.5 + 1.25 gives "3.75" and 3
				// gives "3"; a zero total returns an empty string.
				if (total > 0)
					intent.putExtra("facing", new DecimalFormat("#.##").format(total));
				else
					intent.putExtra("facing", "");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// готовим варианты полок, на которых может быть размещен товар
		shelves = new String[10];
		// Shelf labels are "1" to "10"; shelf k maps to checkedItems[k - 1].
		for (int i = 0; i < shelves.length; i++)
			shelves[i] = "" + (i + 1);
		checkedItems = new boolean[shelves.length];
		
		final TableLayout tab_places = (TableLayout)findViewById(R.id.tableLayout_places);
		final ViewGroup vg1 = (ViewGroup)findViewById(R.id.tr_places_group);
		
		// формируем строку плана
		Cursor c = db.getReadableDatabase().rawQuery("SELECT plan, place, facing, info FROM report_places_plan WHERE client=" + inttent.getInt("client") + " AND magazin=" + inttent.getInt("magazin") + " AND good=" + good + " ORDER BY plan", null);
		// Plan rows are read before the places, because every place row needs one plan column per
		// plan row.
		int plan_count = c.getCount();
		
		int[] plan = new int[plan_count];
		// With no plan rows there is nothing to compare against, so the screen closes without
		// setting a result.
		if (plan_count == 0) {
			c.close();
			finish();
			return;
		}
		int[] plan_place = new int[plan_count];
		String[] plan_facing = new String[plan_count];
		String[] plan_info = new String[plan_count];
		
		while (c.moveToNext()) {
			int index = c.getPosition();
			// Only plan rows with a positive place and facing get a "План n" header; other rows
			// are blanked so their cells stay empty.
			if (c.getInt(1) > 0 && c.getFloat(2) > 0) {
				plan[index] = c.getInt(0);
				plan_place[index] = c.getInt(1);
				plan_facing[index] = c.getString(2);
				plan_info[index] = c.getString(3);
				
				TextView tv = new TextView(this);
				tv.setText("План " + plan[index]);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.smallTextSize);
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				tv.setTextColor(Common.color_white);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				vg1.addView(tv);
				((LayoutParams)tv.getLayoutParams()).leftMargin = 5;
			} else {
				plan[index] = 0;
				plan_place[index] = 0;
				plan_facing[index] = "";
				plan_info[index] = "";
			}
		}
		c.close();
		
		// вытаскиваем данные, которые мы сохранили для этого товара (если есть)
		c = db.getReadableDatabase().rawQuery("SELECT place, facing, info FROM " + TEMP_TABLE_PLACES + " WHERE good=" + good, null);
		// Earlier entries for this good, used below to pre-fill the facing and shelf fields.
		int saved_places = c.getCount();
		int[] saved_places_id = new int[saved_places];
		String[] saved_places_facing = new String[saved_places];
		String[] saved_places_info = new String[saved_places];
		while (c.moveToNext()) {
			int index = c.getPosition();
			saved_places_id[index] = c.getInt(0);
			saved_places_facing[index] = c.getString(1);
			saved_places_info[index] = c.getString(2);
		}
		c.close();
		
		c = db.getReadableDatabase().rawQuery("SELECT id, name, detail, code FROM places ORDER BY code", null);
		places_id = new int[c.getCount()];
		// With no places there is nothing to fill in, so the screen closes.
		if (places_id.length == 0) {
			c.close();
			finish();
			return;
		}

		places_name = new String[places_id.length];
		places_facing = new EditText[places_id.length];
		places_info = new TextView[places_id.length];
		
		while (c.moveToNext()) {
			final int i = c.getPosition();
			places_id[i] = c.getInt(0);
			places_name[i] = c.getString(1);
			
			places_facing[i] = new EditText(this);
			places_facing[i].setGravity(Gravity.RIGHT);
			places_facing[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.quantityTextSize);
			places_facing[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			places_facing[i].setText("");
			places_facing[i].setMinEms(2);

			places_info[i] = new TextView(this);
			places_info[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);

			// Pre-fills from the saved row with the same place id; places without one start empty.
			for (int j = 0; j < saved_places; j++) {
				if (saved_places_id[j] == places_id[i]) {
					places_facing[i].setText(saved_places_facing[j]);
					places_info[i].setText(saved_places_info[j]);
					break;
				}
			}
			
			// первая строка - facing
			TableRow row = new TableRow(this);
			tab_places.addView(row);

			TextView tv = new TextView(this);
			tv.setText(places_name[i]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
			row.addView(tv);
			((LayoutParams)tv.getLayoutParams()).weight = 1;
			((LayoutParams)tv.getLayoutParams()).topMargin = -(int)(Common.mainTextSize * 0.9);
			
			row.addView(places_facing[i]);
			
			LinearLayout ll = new LinearLayout(this);
			row.addView(ll);
			// Adds one cell per plan row, filled with that plan's facing only in the row of its
			// own place.
			for (int j = 0; j < plan_count; j++) {
				tv = new TextView(this);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				tv.setTextColor(Common.color_white);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tv.setMinEms(2);
				if (plan_place[j] == places_id[i])
					tv.setText(plan_facing[j]);
				else
					tv.setText("");
				ll.addView(tv);
			}

			// вторая строка - shelves
			if (c.getInt(2) > 0) {
				// The second row with the shelf button is built only when the place's detail
				// column is positive.
				row = new TableRow(this);
				tab_places.addView(row);
				
				Button b = new Button(this);
				b.setText("Полки");
				row.addView(b);
				
				row.addView(places_info[i]);
				
				ll = new LinearLayout(this);
				row.addView(ll);
				for (int j = 0; j < plan_count; j++) {
					tv = new TextView(this);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
					tv.setTextColor(Common.color_white);
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					if (plan_place[j] == places_id[i])
						tv.setText(plan_info[j]);
					else
						tv.setText("");
					ll.addView(tv);
				}
				
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int j = 0; j < checkedItems.length; j++)
							checkedItems[j] = false;
						// Parses the current comma list back into checks: "1,3" sets
						// checkedItems[0] and [2]; parts that fail to parse count as 0 and are
						// skipped.
						String s = places_info[i].getText().toString();
						while (s.length() > 0) {
							String res;
							int j = s.indexOf(",");
							if (j == -1) {
								res = s;
								s = "";
							} else {
								res = s.substring(0, j);
								s = s.substring(j + 1);
							}
							int k = 0;
							try {
								k = Integer.valueOf(res);
							} catch (Exception e) {}
							if (k > 0)
								checkedItems[k - 1] = true;
						}
						// The dialog edits the shared checkedItems; Cancel leaves places_info
						// unchanged.
						new AlertDialog.Builder(GoodsReportPlaces.this).
							setTitle(places_name[i]).
							setMultiChoiceItems(shelves, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									checkedItems[which] = isChecked;
								}
							}).
							setNegativeButton(R.string.Cancel, null).
							setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String sres = "";
									// Rebuilds the list in ascending shelf order, so picking 3
									// then 1 yields "1,3".
									for (int j = 0; j < checkedItems.length; j++) {
										if (checkedItems[j]) {
											if (sres.length() > 0)
												sres += "," + (j+1);
											else
												sres += (j+1);
										}
									}
									places_info[i].setText(sres);
								}
							}).
							show();
					}});
			}
		}
		c.close();
	}
	/**
	 * Shared by every place's shelf button; each click resets checkedItems before the dialog
	 * opens.
	 */
	private String[] shelves;
	private boolean[] checkedItems;
}
