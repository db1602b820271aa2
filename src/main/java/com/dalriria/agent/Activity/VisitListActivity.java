/*
 * Lists the visits of one client, given by the client_extid extra, within a date range set through
 * two tappable date labels. onCreate starts the gpsHandler service, reads the demo flag from the
 * agents table, and sets the range to the two months ending today. It also prepares the adapter
 * and an empty-list view, then loads data through refillDocsListView. That method runs again after
 * every date pick and swaps in a new cursor. onResume may close the screen when tracking is
 * enabled and GPS is not an allowed location provider.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.util.Calendar;

public final class VisitListActivity extends Activity {
	
	private SQLiteOpenHelper db;
	
    private SimpleCursorAdapter listViewDocs_Adapter;
    private ListView listViewDocs;

    private TextView row_docsList_dateFrom;
    private TextView row_docsList_dateTo;
    
    /**
     * Placed straight into the SQL text of refillDocsListView.
     */
    private int client_extid;

    /**
     * Stays true if the agents table has no rows; it only controls the hint toast in onResume.
     */
    private boolean demomode = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.docs_list_layout);

		// Needs the launching intent to carry extras, or getExtras() returns null here.
		client_extid = getIntent().getExtras().getInt("client_extid");

		db = mdbOpenHelper.getInstance(this);
		
		// The exception is swallowed so the list still opens if the service cannot be started.
		try {
			startService(new Intent(this, gpsHandler.class));
		} catch (IllegalStateException e) { }            			

		((TextView)findViewById(R.id.docsList_name)).setText("Посещения:");
		
		// Header and bottom bar are unused on this screen.
		findViewById(R.id.layout_docsListBottom).setVisibility(View.GONE);
		findViewById(R.id.layout_docsListHeader).setVisibility(View.GONE);

		// Only the first agents row is checked: demo mode means its newip equals the demomode
		// string resource.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
		if (cursor.moveToFirst()) {
			demomode = cursor.getString(0).equals(getString(R.string.demomode));
		}
		cursor.close();

		findViewById(R.id.imageView_docsListBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		
		row_docsList_dateFrom = (TextView) findViewById(R.id.docsList_dateFrom);
		row_docsList_dateFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The label holds dd.MM.yyyy: characters 0-1 are the day, 3-4 the month and 6-9
				// the year.
				String dateStr = row_docsList_dateFrom.getText().toString();

				DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months are zero-based, so 1 is added for display.
						row_docsList_dateFrom.setText(String.format("%02d.%02d.%04d", dayOfMonth, (monthOfYear + 1), year));
						refillDocsListView();
					}
				};

				int year = Integer.valueOf(dateStr.substring(6, 10));
				// Converted back to zero-based for the dialog, so "03" becomes 2.
				int month = Integer.valueOf(dateStr.substring(3, 5)) - 1;
				int day = Integer.valueOf(dateStr.substring(0, 2));

				DatePickerDialog dpd = new DatePickerDialog(VisitListActivity.this, mDateSetListener, year, month, day);
				dpd.show();
			}
		});

		row_docsList_dateTo = (TextView) findViewById(R.id.docsList_dateTo);
		row_docsList_dateTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String dateStr = row_docsList_dateTo.getText().toString();

				DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						row_docsList_dateTo.setText(String.format("%02d.%02d.%04d", dayOfMonth, (monthOfYear + 1), year));
						refillDocsListView();
					}
				};

				int year = Integer.valueOf(dateStr.substring(6, 10));
				int month = Integer.valueOf(dateStr.substring(3, 5)) - 1;
				int day = Integer.valueOf(dateStr.substring(0, 2));

				DatePickerDialog dpd = new DatePickerDialog(VisitListActivity.this, mDateSetListener, year, month, day);
				dpd.show();
			}
		});
		
		// Upper bound is today; Calendar.add then moves back two months for the lower bound,
		// clamping the day (a 31st landing in a 30-day month becomes the 30th).
		Calendar cal = Calendar.getInstance();
        row_docsList_dateTo.setText(String.format("%02d.%02d.%04d", cal.get(Calendar.DAY_OF_MONTH), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR)));
        cal.add(Calendar.MONTH, -2);
        row_docsList_dateFrom.setText(String.format("%02d.%02d.%04d", cal.get(Calendar.DAY_OF_MONTH), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR)));
		
		// Starts with no cursor; the query runs at the end of onCreate.
		listViewDocs_Adapter = new SimpleCursorAdapter(this, R.layout.row_docs, null, new String[] { "ddate", "dtime", "name", "dsum" }, new int[] { R.id.row_docs_date, R.id.row_docs_time, R.id.row_docs_name, R.id.row_docs_dsum });

		listViewDocs_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				// Indexes follow the query: _id 0, ddate 1, dtime 2, name 3, dsum 4, id 5, sent 6.
				switch (columnIndex) {

				case 2: // dtime, colored by the "sent" column

					// Column 6 is sent; a nonzero value colors the time red.
					int priznak = cursor.getShort(6);
					if (priznak!=0) {
						((TextView) view).setTextColor(Common.color_red);
					} else {
						((TextView) view).setTextColor(Common.color_noblind);
					}
						
				// break leads to return false, so the adapter still sets the time text after
				// coloring.
				break;

				case 4: // dsum

					// dsum is always 0 in the query and is hidden; returning true skips its text.
					view.setVisibility(View.GONE);
					
				return true;
					
				}

				return false;

			}
		});

		listViewDocs = (ListView) findViewById(R.id.listView_docsList);
		listViewDocs.setAdapter(listViewDocs_Adapter);
		listViewDocs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
	        	
			}
		});

		// The empty view must be added to the list's parent for setEmptyView to show it when the
		// cursor has no rows.
		TextView emptyView = new TextView(this);
        emptyView.setText(R.string.nodata);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        emptyView.setVisibility(View.GONE);
 
        ((ViewGroup) listViewDocs.getParent()).addView(emptyView);
        listViewDocs.setEmptyView(emptyView);

        refillDocsListView();
		
    }
    
	public final void refillDocsListView() {

		SQLiteDatabase dbDocs = mdbOpenHelper.getInstance(VisitListActivity.this).getReadableDatabase();

		// the trailing "0" makes the upper bound include every time of the last day
		String dateStr = row_docsList_dateFrom.getText().toString() + row_docsList_dateTo.getText().toString();
		// The two 10-character labels are joined into 20 characters: 0-9 are the "from" date and
		// 10-19 the "to" date, each rebuilt as yyyy-MM-dd.
		String dateN = "ddate BETWEEN '" + dateStr.substring(6, 10) + "-" + dateStr.substring(3, 5) + "-" + dateStr.substring(0, 2) 
				     + "' AND '" + dateStr.substring(16, 20) + "-" + dateStr.substring(13, 15) + "-" + dateStr.substring(10, 12) + "0'";

	    // ddate becomes dd.MM and dtime the five characters from position 12. The name is info
	    // alone when dtype is 0, otherwise the type name plus info; a dtype with no dtypes row
	    // yields a NULL name, since concatenating NULL gives NULL in SQLite.
	    String query = "SELECT " + 
				       "visits._id, " +
				       "substr( ddate, 9, 2)||'.'||substr( ddate, 6, 2) as ddate, " +
				       "substr( ddate, 12, 5) as dtime, " +
	                   "CASE WHEN dtype = 0 THEN info ELSE dtypes.name||' '||info END AS name, " +
				       "0 AS dsum, " +
				       "visits.id, " +
				       "sent " +
				       "FROM visits " +
				       "LEFT JOIN ( SELECT extid, name FROM dtypes) AS dtypes ON dtypes.extid = visits.dtype " +
				       "WHERE client=" + client_extid + " AND " + dateN +
				    " ORDER BY visits.ddate DESC";
		
		// changeCursor closes the previous cursor, so repeated refills don't leak.
		listViewDocs_Adapter.changeCursor(dbDocs.rawQuery(query, null));

	}

	@Override
	protected final void onDestroy() {
		// Non-null because refillDocsListView ran in onCreate.
		Cursor cursor = listViewDocs_Adapter.getCursor();
		cursor.close();
		super.onDestroy();
	}
	
	@Override
	protected final void onResume() {

		super.onResume();

		SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(VisitListActivity.this);
        if(mSP.getBoolean(getString(R.string.prefs_tracking), false)) {
        	//если разрешен трэкинг, то проверяем еще включен ли ДжиПиЭС на телефоне, иначе закрываем активити у агента
        	String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!locationProviders.contains("gps")) {                
            	finish();
            	return;
            }
        }

        // Shown on every resume while in demo mode.
        if (demomode)
        	Toast.makeText(VisitListActivity.this, "Здесь вы можете просмотреть посещения за выбранный период", Toast.LENGTH_LONG).show();
		
	}

}
