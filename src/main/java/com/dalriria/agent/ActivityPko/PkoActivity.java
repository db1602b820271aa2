/*
 * Lets an agent record a client payment in the pkos table, spread it across the client's unpaid
 * sales and returns, and optionally print a receipt for it on a fiscal device. onCreate builds a
 * temp table of sales, returns and earlier payments through getCursor_listViewSales, and the list
 * shows that table. The checkflag array follows the adapter cursor row by row and holds each row's
 * tick state, while sales_checked and return_checked count the ticked sales and returns. Choosing
 * a client, firm or contract calls GetContractDebt, which reloads the debt and rebuilds the list.
 * The Close and Print buttons go through onSaveClick and its dialogs to SaveConfirmed, which
 * writes one pkos row for each ticked sale the sum reaches plus any unlinked remainder, then
 * either finishes or runs PrintAsyncTask over the saved ids.
 */
package com.dalriria.agent.ActivityPko;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;

public final class PkoActivity extends Activity {

	/**
	 * Request code for ClientSelection; onActivityResult acts only on this code.
	 */
	private final int CALLED_CLIENT_SELECTION = 801;
    private final int TOP_PARENT_ID = 0;
    /**
     * Tolerance of one cent for money comparisons: two sums closer than 0.01 count as equal, and
     * amounts below it count as zero.
     */
    private final double PRECISION = 0.01;

    /**
     * Shared helper from mdbOpenHelper.getInstance; every query and write in the activity goes
     * through it.
     */
    private SQLiteOpenHelper db;
	/**
	 * Both managers stay null unless onCreate finds the GPS permission preference set; the Common
	 * location helpers receive them as they are.
	 */
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	
	/**
	 * pko_number is 12 characters: agent_code followed by a zero-padded counter, built the same
	 * way in fillPKOHeader and SaveConfirmed. For new documents pko_date uses the pattern
	 * yyyy-MM-dd HH:mm:ss.SSS.
	 */
	private String agent_code,  pko_number,  pko_date;
	/**
	 * Value of pkos.id for the row being written. For a new document it is one past the largest
	 * id, and SaveConfirmed moves it on to a fresh id for each extra row it creates.
	 */
	private long   pko_id;
	/**
	 * Zero means no firm or operation type is chosen. firm_extid also filters the list queries and
	 * is the suffix of the DEVICE_SETTINGS preference key that holds the printer settings.
	 */
	private short  firm_extid = 0, dtype_extid = 0;
	/**
	 * gci_unpaid and gci_dtype are column indexes into the adapter cursor, set at the end of
	 * getCursor_listViewSales; contract_deferment is the chosen contract's deferment in days, 0
	 * when there is none.
	 */
	private int    client_extid, contract_extid = 0, contract_deferment = 0, magazin_extid = 0, gci_unpaid, gci_dtype;
	/**
	 * newip is read from the agents table and compared with the demomode string in onResume.
	 */
	private String    client_name, newip = "";
	/**
	 * Set in onCreate when clients_contracts has at least one row; GetContractDebt then sums
	 * contracts_debts instead of reading clients.debt.
	 */
	private boolean   use_contracts_debts;
	private boolean   prefs_pko_confirm;
	private boolean   prefs_use_pko_magazin;
	private boolean   prefs_use_contracts_pko;
	/**
	 * dsum mirrors the sum field. Inside SaveConfirmed it becomes the amount still to allocate and
	 * goes down as each row is written.
	 */
	private double    client_debt = 0, dsum = 0;
	/**
	 * open_view_only is true for a stored row whose sent flag is 1. The list then shows only
	 * ticked rows, clicks on rows are ignored and saving just discards.
	 */
	private boolean   open_view_only = false, isnew;

    private EditText  editText_PKO_sum, editText_dsum;
	private TextView buttonSum_dialogSum;
	private ListView  listView_pkoSales;
	
	/**
	 * Scratch values reused by getCursor_listViewSales and SaveConfirmed; each clears it before
	 * filling, so one must not run while the other is halfway through.
	 */
	private final ContentValues contvalues = new ContentValues();

	/**
	 * Each pair of arrays is parallel: the 0 array holds extids and the 1 array the names shown in
	 * the picker at the same index.
	 */
	private int[]     contractsArray0, magazinsArray0;
	private String[]  contractsArray1, magazinsArray1;
	private short[]   dtypesArray0, firmsArray0;
	private String[]  dtypesArray1, firmsArray1;
	private DecimalFormat decimalFormat, dsumFormat;
	private final String  TEMP_TABLE = "temp_sales";		
	/**
	 * One entry per adapter cursor row, in cursor order. -1 means the row can't be ticked and its
	 * checkbox is hidden, 0 means unticked and 1 ticked. The array is rebuilt with every new
	 * cursor.
	 */
	private byte[]  checkflag;
	/**
	 * Ticked rows with positive unpaid count as sales and those with negative unpaid as returns;
	 * both counters are reset when the list is rebuilt.
	 */
	private byte    sales_checked = 0, return_checked = 0;
	
	/**
	 * Shared scratch buffer for document numbers, for the id list in getCursor_listViewSales and
	 * for parsing the sum in onSaveClick; each use starts with setLength(0).
	 */
	private final StringBuilder stringBuilder = new StringBuilder();
	private SimpleCursorAdapter pkoSalesAdapter;
	
	private AlertDialog checkDialog, closeDialog, minsumDialog, dsumDialog;
	private AlertDialog contractDialog = null;
	/**
	 * _id of the unpaid_sales row matching the opened document's saleid, or 0; on the first list
	 * build it marks that sale as ticked.
	 */
	private long  sale_id = 0;
	
	/**
	 * Set by the Print button and cleared by Close; SaveConfirmed reads it to choose between
	 * printing and finishing.
	 */
	private boolean print_check = false;
	/**
	 * pkos ids written by SaveConfirmed for a new document whose firm equals firm_extid.
	 * PrintAsyncTask removes each id once its receipt is done, and onPostExecute deletes the rows
	 * still listed after a failure.
	 */
	ArrayList<Long> print_id_list = new ArrayList<>();
	

	/**
	 * Handles the client picker's result. On RESULT_OK the shop and the contract are cleared
	 * before their pickers are rebuilt, so the pickers start empty for the new client, and
	 * GetContractDebt then reloads the debt and the sales list. The client message is shown
	 * whatever the result code, for whichever client is current.
	 */
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case CALLED_CLIENT_SELECTION:
			if (resultCode == RESULT_OK) {
				client_extid = intent.getIntExtra("client_extid", 0);
				client_name = intent.getStringExtra("client_name");
				((TextView)findViewById(R.id.textView_PKO_clientValue)).setText( client_name);
                if (!myLog.inDemoMode(this)) {
                    myLog.add(this, "pkos", pko_number, R.string.log_ch_client, client_extid + "", client_name);
                }

				magazin_extid = 0;
				if ( prefs_use_pko_magazin) CreateMagazinDialog();

				contract_extid = 0;
                if (prefs_use_contracts_pko) CreateContractDialog();
				
				GetContractDebt();
			}
			Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#pko_message");
			break;
		}
	}
	

	/**
	 * Back goes through the Close button, so it takes the same save-or-discard path instead of
	 * closing the screen directly.
	 */
	@Override
	public final void onBackPressed() {
		findViewById( R.id.buttonPKO_Close).performClick();
	}	


	/**
	 * Sets up the screen in a fixed order: formats and dialogs, the temp table and list, the
	 * document header and pickers, and finally the debt and the printer check. Each step relies on
	 * fields set by the earlier ones.
	 */
	@Override
	protected final void onCreate( final Bundle savedInstanceState) {

		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pko_layout);

        // With the prefs_auto_time preference on, this turns automatic time and time zone back on
        // when the setting reads "0". Any exception, such as a null setting value, is swallowed so
        // the screen still opens. The Print, Close and Yes handlers repeat the same check.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean(getString(R.string.prefs_auto_time), false)){
                if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME).contentEquals("0")) {
                    android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME, "1");
                }
                if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE).contentEquals("0")) {
                    android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, "1");
                }
            }
        } catch (Exception ignored) {}

		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		db = mdbOpenHelper.getInstance(this);
		
		@SuppressLint("CommitPrefEdits") final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Shows the pending update message each time the screen opens, as long as the flag is set
		// and the text is not empty.
		if (prefs.getBoolean(getString(R.string.prefs_needupdate), false) &&
				prefs.getString(getString(R.string.prefs_needupdate_string), "").length() > 0) {
			new AlertDialog.Builder(this)
					.setMessage(prefs.getString(getString(R.string.prefs_needupdate_string), "")).setPositiveButton("ОК", null).show();
		}
		
		// With GPS permission granted, starts gpsHandler and fetches the managers.
		// IllegalStateException, which startService throws when the app may not start services at
		// that moment, is ignored.
		if ( prefs.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false)) {
		    try {
                startService(new Intent(this, gpsHandler.class));
            } catch (IllegalStateException ignored) {}

			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			telephonyManager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE);
		}
		Common.initLocations(locationManager, telephonyManager, prefs.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false));
		
		// Amounts use '.' as the decimal point. decimalFormat groups thousands with an apostrophe
		// for display, so 12345.6 shows as 12'345.60. dsumFormat writes 12345.60, which
		// Double.parseDouble reads back.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00", otherSymbols);
		dsumFormat    = new DecimalFormat("#0.00", otherSymbols);
		
		// Creates editText_dsum, buttonSum_dialogSum and dsumDialog, which the sum field's click
		// listener below relies on.
		CreateSumDialog();
		
        editText_PKO_sum = findViewById(R.id.editText_PKO_sum);
        // Tapping the sum field opens the keypad dialog with the current sum copied in.
        editText_PKO_sum.setOnClickListener( new OnClickListener() { @Override public void onClick( final View v) {
			editText_dsum.setText( editText_PKO_sum.getText());
			buttonSum_dialogSum.setText("Сумма:");
			dsumDialog.show();
		}});

		// Shown by onSaveClick when the list has rows but no sale is ticked. Item 0 saves without
		// a linked sale by taking closeDialog's Yes path, and item 1 discards the document. Item 2
		// has no case, so the dialog just closes and editing continues.
		checkDialog = new AlertDialog.Builder(this).setTitle("Не выбран документ основание!")
				
				.setItems(new CharSequence[] {"Записать оплату без привязки к Отгрузке",
						"Закрыть без сохранения",
                		"Вернуться к редактированию"},
					new DialogInterface.OnClickListener() { @Override public void onClick( final DialogInterface dialog, final int which) {
					switch (which) {
					case 0:
						closeDialog.show();
						// The dialog must be shown first: AlertDialog creates its buttons only on
						// show, so getButton would return null before that.
						closeDialog.getButton( DialogInterface.BUTTON_POSITIVE).performClick();
						break;
					case 1:
						db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
						if (!myLog.inDemoMode( PkoActivity.this)) myLog.add( PkoActivity.this, "pkos", pko_number, R.string.log_doc_notsave, pko_id + "", "");
						setResult(RESULT_CANCELED);	finish();
						break;
					}
				}}).create();

        // Shown by onSaveClick when the entered sum can't reach every ticked sale.
        minsumDialog = new AlertDialog.Builder(this).setTitle("Указанной суммы не хватает на все Отгрузки!")
                .setMessage("Необходимо уменьшить количество оплачиваемых Отгрузок!")
				.setPositiveButton("ОК", null).create();
        
        // Printing needs printer settings stored for the current firm. Without them a message
        // appears and nothing is saved; otherwise the normal save flow runs with print_check set.
        findViewById(R.id.buttonPKO_Print).setOnClickListener( new OnClickListener() { @Override public void onClick( final View v) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PkoActivity.this);
                if (prefs.getBoolean(getString(R.string.prefs_auto_time), false)){
                    if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME).contentEquals("0")) {
                        android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME, "1");
                    }
                    if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE).contentEquals("0")) {
                        android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, "1");
                    }
                }
            } catch (Exception ignored) {}

            @SuppressLint("CommitPrefEdits") final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PkoActivity.this);
            if (prefs.getString("DEVICE_SETTINGS" + firm_extid, null) == null) {
                new AlertDialog.Builder(PkoActivity.this).setTitle("Не удалось пробить чек!")
                        .setMessage("Необходимо настроить параметры подключения ККМ в журнале Операции ККМ.")
                        .setNegativeButton(R.string.OK, null).show();
            } else {
            	print_check = true;
                onSaveClick();
            }
		}});
		
        // Plain close: the same save flow without printing.
        findViewById(R.id.buttonPKO_Close).setOnClickListener( new OnClickListener() { @Override public void onClick( final View v) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PkoActivity.this);
                if (prefs.getBoolean(getString(R.string.prefs_auto_time), false)){
                    if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME).contentEquals("0")) {
                        android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME, "1");
                    }
                    if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE).contentEquals("0")) {
                        android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, "1");
                    }
                }
            } catch (Exception ignored) {}

            print_check = false;
            onSaveClick();
        }});
		
        // closeDialog has to exist before onSaveClick or checkDialog can show it.
        prepareCloseDialog();
        
        prefs_use_contracts_pko  = prefs.getBoolean(getString(R.string.prefs_use_contracts_pko), true);
        prefs_use_pko_magazin    = prefs.getBoolean(getString(R.string.prefs_use_pko_magazin), false);
        prefs_pko_confirm        = prefs.getBoolean(getString(R.string.prefs_pko_confirm), false);
        
        if (prefs.getBoolean(getString(R.string.prefs_pko_info), false)) {
        	findViewById(R.id.textView_PKO_infoName).setVisibility(View.VISIBLE);
        	findViewById(R.id.editText_PKO_info).setVisibility(View.VISIBLE);
        }
        
		if ( !prefs_use_contracts_pko) findViewById(R.id.tableRow_PKO_contract).setVisibility(View.GONE);
        if ( !prefs_use_pko_magazin) findViewById(R.id.tableRow_PKO_magazin).setVisibility(View.GONE);

		// The temp table is dropped and recreated in a transaction, so rows left by an earlier
		// screen never mix in. Column id holds the _id of the source row in unpaid_sales,
		// sales_return or pkos, and saleid holds its text key.
		SQLiteDatabase writable_db = db.getWritableDatabase();
		writable_db.beginTransaction();
		writable_db.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
		writable_db.execSQL(String.format("CREATE TEMP TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s NUMERIC, %s NUMERIC, %s TEXT, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)",
				TEMP_TABLE, "ddate", "ddate1", "dsum", "unpaid", "dtype", "number", "checkflag", "deferment", "firm", "contract", "id", "saleid"));
		try { writable_db.setTransactionSuccessful();
		} finally { writable_db.endTransaction();
		}
		
		// The first cursor is built while the client, firm and pko ids still hold their defaults;
		// GetContractDebt at the end of onCreate swaps in a cursor for the real client through
		// changeCursor. In the final query of getCursor_listViewSales, index 1 is the date and
		// index 7 the deferment text, and the binder below switches on these indexes.
		pkoSalesAdapter = new SimpleCursorAdapter(this, R.layout.row_sales, getCursor_listViewSales(),
				
				new String[] { "ddate", "dsum", "unpaid", "dtype", "number", "checkflag", "deferment"},
				new int[] { R.id.row_sales_date, R.id.row_sales_sum, R.id.row_sales_unpaid, R.id.row_sales_dtype, R.id.row_sales_number, R.id.row_sales_checkbox, R.id.row_sales_deferment });
		listView_pkoSales = findViewById(R.id.listView_pkoSales);
		listView_pkoSales.setAdapter( pkoSalesAdapter);
		
		// Returning true means the binder filled the view itself. For columns 1, 4, 5 and 7 it
		// only sets colour or visibility and returns false, so the adapter still writes the text.
		pkoSalesAdapter.setViewBinder(new ViewBinder() { public final boolean setViewValue( final View view, final Cursor cursor, final int columnIndex) {
			switch (columnIndex) {
			// Date, type and number are dimmed on rows with nothing left to pay.
			case 1:
				if (cursor.getDouble( gci_unpaid) == 0) ((TextView)view).setTextColor(Common.color_noblind);
				else ((TextView)view).setTextColor(Common.color_white);
				break;
			case 2:
				// The sum is left blank when it is zero. Rows whose dtype is "Оплата" show it in
				// dark blue. Other rows show dark red when nothing is unpaid and red otherwise.
				if (cursor.getDouble( columnIndex) == 0) ((TextView) view).setText("");
				else {
					((TextView) view).setText( decimalFormat.format( cursor.getDouble( columnIndex)));
					if (cursor.getString( gci_dtype).equals("Оплата")) ((TextView) view).setTextColor( Common.color_darkblue);
					else {
						if (cursor.getDouble( gci_unpaid) == 0) ((TextView) view).setTextColor( Common.color_darkred);
						else ((TextView) view).setTextColor( Common.color_red);
					}
				}
				return true;
			case 3:
				// Unpaid amount, blank when zero; rows whose dtype is "Возврат" get their own
				// colour.
				if (cursor.getDouble( columnIndex) == 0) ((TextView)view).setText("");
				else ((TextView)view).setText( decimalFormat.format( cursor.getDouble( columnIndex)));

				if (cursor.getString( gci_dtype).equals("Возврат")) ((TextView) view).setTextColor( Common.color_redgreen);
				else ((TextView) view).setTextColor( Common.color_green);
				return true;
			case 4:
				if (cursor.getDouble( gci_unpaid) == 0) ((TextView)view).setTextColor(Common.color_noblind);
				else ((TextView)view).setTextColor(Common.color_white);
				break;
			case 5:
				if (cursor.getDouble( gci_unpaid) == 0) ((TextView)view).setTextColor(Common.color_noblind);
				else ((TextView)view).setTextColor(Common.color_white);
				break;
			case 6:
				// Reads the tick state by cursor position. This works because checkflag was filled
				// from this cursor in the same order.
				byte flag = checkflag[cursor.getPosition()];
				if (flag == -1) view.setVisibility(View.GONE);
				else {
				    view.setVisibility( View.VISIBLE);
				    if (flag == 0) ((ImageView)view).setImageResource(R.drawable.check_off);
				    else ((ImageView)view).setImageResource(R.drawable.check_on);
				}
				return true;
			case 7:
				// Shown only when the contract has a deferment and the row has text. The first
				// seven characters tell the overdue text apart from the remaining-days text, both
				// written in getCursor_listViewSales.
				if ( (contract_deferment > 0) && ( cursor.getString( 7).length() != 0) ) {
					view.setVisibility(View.VISIBLE);
					if (cursor.getString( 7).substring(0, 7).equals("ПРОСРОЧ")) ((TextView) view).setTextColor( Common.color_red);
					else ((TextView) view).setTextColor( Common.color_white);
				}
				else view.setVisibility( View.GONE);
				break;
			}
			return false;
		}});

		// Toggles a row and keeps dsum, the sum field and the counters in step. Example: ticking a
		// sale with unpaid 300 as the first sale drops any typed sum, so the field shows 300.00.
		// Ticking a return of -100 then makes it 200.00. Unticking the sale after that is refused,
		// because 200 - 300 goes below zero while a return is still ticked.
		listView_pkoSales.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public final void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id) {
		    if (open_view_only) return;
		    if (checkflag[position] == -1) return;
			
			// A field that doesn't parse counts as 0.
			try { dsum = Double.parseDouble(editText_PKO_sum.getText().toString());
			} catch (Exception e) {dsum = 0;}
			
			Cursor cursor = ((SimpleCursorAdapter)parent.getAdapter()).getCursor();
			cursor.moveToPosition(position);
			double unpaid = cursor.getDouble( gci_unpaid);
			
			if (checkflag[ position] == 0) {
				if (unpaid > 0) {
					sales_checked++;
					// The first ticked sale replaces any typed sum, so the field starts as the
					// plain total of the ticked rows.
					if (sales_checked == 1) dsum = 0;
				} else {
					// A return can only be ticked after a sale, and only while the total stays at
					// or above zero.
					if (sales_checked == 0) {
						Toast t = Toast.makeText( PkoActivity.this, "Сначала укажите отгрузки!", Toast.LENGTH_SHORT); t.show();
						return;
					}
					if (( dsum + unpaid) < - PRECISION) {
						Toast t = Toast.makeText( PkoActivity.this, "Сумма возвратов больше суммы отгрузок!", Toast.LENGTH_SHORT); t.show();
						return;
					}
					return_checked++;
				}
				checkflag[ position] = 1;
                ((ImageView)view.findViewById(R.id.row_sales_checkbox)).setImageResource(R.drawable.check_on);
				dsum = dsum + unpaid;
			} else {
				// Unticking a return subtracts a negative amount, so dsum grows back.
				if ( unpaid < 0) {
					return_checked--;
				} else {
					// If the sum was lowered below this sale's amount, only what is left is taken
					// off, so dsum ends at 0 instead of going negative. Example: dsum 200 and
					// unpaid 300 give unpaid 200 and dsum 0.
					if (( dsum - unpaid) < - PRECISION) {
						if (return_checked > 0) {
							Toast t = Toast.makeText( PkoActivity.this, "Сначала отмените возвраты!", Toast.LENGTH_SHORT); t.show();
							return;
						}
						unpaid = dsum;
						sales_checked--;
					}
					else {
						sales_checked--;
					}
				}
				checkflag[ position] = 0;
                ((ImageView)view.findViewById(R.id.row_sales_checkbox)).setImageResource(R.drawable.check_off);
				dsum = dsum - unpaid;
			}
			editText_PKO_sum.setText( dsumFormat.format( dsum)); editText_PKO_sum.setSelection( 0, editText_PKO_sum.length());
			if (!myLog.inDemoMode( PkoActivity.this)) myLog.add( PkoActivity.this,
					"pkos", pko_number, (checkflag[position] > 0) ? R.string.log_add_saleid : R.string.log_del_saleid,
					dsumFormat.format( dsum), (unpaid > 0 ? "+" : "")+ unpaid+" "+cursor.getString(1)+" "+cursor.getString( cursor.getColumnIndex("saleid")));

			// The first ticked row sets the firm when none is chosen; a firm missing from
			// firmsArray0 is reset to 0 and shown as not found.
			if (firm_extid == 0 ) {
				firm_extid = cursor.getShort(cursor.getColumnIndex("firm"));
				boolean not_found = true;
				for (int i=0; i<firmsArray0.length; i++) {
					if (firm_extid == firmsArray0[i]) {
						not_found = false;
						((TextView)findViewById(R.id.textView_PKO_firmValue)).setText( firmsArray1[i]);
						break;
					}
				}
				if ( not_found) {
					firm_extid = 0;
					((TextView)findViewById(R.id.textView_PKO_firmValue)).setText(R.string.notfound);
				}
			}
			
			// In the same way, the first ticked row sets the contract when contracts are in use
			// and none is chosen.
			if ((prefs_use_contracts_pko == true) && (contract_extid == 0)) {
				contract_extid = cursor.getInt(cursor.getColumnIndex("contract"));
				boolean not_found = true;
				for (int i = 0; i < contractsArray0.length; i++) {
					if (contract_extid == contractsArray0[i]) {
						not_found = false;
						((TextView) findViewById(R.id.textView_PKO_contractValue)).setText(contractsArray1[i]);
						break;
					}
				}
				if ( not_found) {
					contract_extid = 0;
					((TextView)findViewById(R.id.textView_PKO_contractValue)).setText(R.string.notfound);
				}
			}
		}});
		
		// Only whether the table has any row matters here.
		Cursor cursor_check_debts = db.getReadableDatabase().rawQuery("SELECT extid FROM clients_contracts", null);
		use_contracts_debts = cursor_check_debts.moveToFirst();
		cursor_check_debts.close();
		
        // fillPKOHeader must run first: it loads the document and client ids that the pickers
        // built by fillDialogArrays filter on.
        fillPKOHeader();
        fillDialogArrays();

        Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#pko_message");
        
        // Printing is offered only for new documents with the KKM preference on.
        if ( isnew && prefs.getBoolean(getString(R.string.prefs_uses_kkm), false) ) findViewById(R.id.buttonPKO_Print).setVisibility(View.VISIBLE);
		
        GetContractDebt();
        // When the firm has printer settings, this checks in the background for fiscal documents
        // not yet sent and warns if there are any.
        if (prefs.getString("DEVICE_SETTINGS" + firm_extid, null) != null) new IsnotsendAsyncTask().execute();
	}


	/**
	 * Builds the save prompt. Cancel just closes it, and No drops the temp table and finishes with
	 * RESULT_CANCELED. Yes checks the firm and the sum, then saves through SaveConfirmed, after an
	 * extra confirmation when prefs_pko_confirm is on.
	 */
	private final void prepareCloseDialog() {
		closeDialog = new AlertDialog.Builder(this).setTitle("Сохранить изменения?")
				.setNegativeButton(R.string.Cancel, null).setNeutralButton(R.string.No, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
					db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
					if (!myLog.inDemoMode( PkoActivity.this)) myLog.add( PkoActivity.this, "pkos", pko_number, R.string.log_doc_notsave, dsumFormat.format(dsum), client_name);
					setResult(RESULT_CANCELED);	finish();
				}}).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PkoActivity.this);
                        if (prefs.getBoolean(getString(R.string.prefs_auto_time), false)){
                            if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME).contentEquals("0")) {
                                android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME, "1");
                            }
                            if (android.provider.Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE).contentEquals("0")) {
                                android.provider.Settings.System.putString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, "1");
                            }
                        }
                    } catch (Exception ignored) {}
                    
					// A firm is required. The dialog has no buttons, so tapping its icon, found by
					// the framework id "icon", cancels it.
					if (firm_extid == 0) {
						final AlertDialog dsum_dialog = new AlertDialog.Builder(PkoActivity.this).setTitle("Не указана Фирма!").setIcon(R.drawable.back).show();
						View titleDivider = dsum_dialog.findViewById( dsum_dialog.getContext().getResources().getIdentifier("icon", "id", "android"));
						titleDivider.setOnClickListener( new OnClickListener() { @Override public void onClick(View v) { dsum_dialog.cancel();
						}}); return;
					}
					// A sum under one cent closes the screen without saving.
					if ( dsum < PRECISION) {
						db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
						setResult(RESULT_CANCELED);	finish(); return;
					}

					if ( !prefs_pko_confirm) SaveConfirmed();
					else new AlertDialog.Builder( PkoActivity.this).setTitle("Требуется подтверждение").setMessage("Вы уверены, что все реквизиты документа заполнены верно?")
						.setNegativeButton( R.string.No, null).setPositiveButton( R.string.Yes, new DialogInterface.OnClickListener() {	public final void onClick(final DialogInterface dialog, final int which) {
							SaveConfirmed();
						}}).show();
				}}).create();
	}
	
	/**
	 * Writes the payment. The first ticked sale gets the current pkos row, and ticked returns are
	 * linked to it through sales_return.pko while its net amount stays positive. The stored dsum
	 * is the smaller of the payment and that net. While money remains, each further ticked sale
	 * gets a new pkos row with a new id and number, and any leftover goes into one more row with
	 * no saleid. Example: a payment of 500 with ticked sales of 300 and 150 gives rows of 300 and
	 * 150 and an unlinked row of 50.
	 */
	private final void SaveConfirmed() {
		print_id_list.clear();
	    Cursor cursor = pkoSalesAdapter.getCursor();

		// Fields shared by every row written below; saleid, firm, number, dsum and id change from
		// row to row.
		contvalues.clear(); contvalues.put("sent", 0); contvalues.put("extid", ""); contvalues.put("number", pko_number); contvalues.put("ddate", pko_date); contvalues.put("firm", firm_extid);
		contvalues.put("client", client_extid); contvalues.put("dtype", dtype_extid); contvalues.put("contract", contract_extid); contvalues.put("magazin", magazin_extid);
		contvalues.put("csum", 0); contvalues.put("info", getInfo()); contvalues.put("saleid", "");
		
		double contsum = 0, unpaid;

		// Finds the first ticked sale in list order. Its unpaid amount goes into contsum and its
		// saleid and firm come from unpaid_sales; a firm of 0 there falls back to firm_extid. The
		// sale is then unticked, so the later loop skips it.
		if ( (sales_checked > 0) && cursor.moveToFirst())
			for ( int position = -1; ; ) {
				position++;
				unpaid = cursor.getDouble( gci_unpaid);
				contsum = unpaid;
				if ( (checkflag[position] > 0) && (unpaid >= PRECISION) ) {
					Cursor cursor1 = db.getReadableDatabase().rawQuery("SELECT saleid, firm FROM unpaid_sales WHERE _id="+ cursor.getLong(cursor.getColumnIndex("id")), null);
					if (cursor1.moveToFirst()) {
						contvalues.put("saleid", cursor1.getString(0));
						int firmid = cursor1.getInt(1);
						if (firmid > 0) contvalues.put("firm", firmid);
						else contvalues.put("firm", firm_extid);
					}
					cursor1.close();

					checkflag[position] = 0;

					break;
				}
				if (!cursor.moveToNext()) break;
			}
		
		
		// For an edited document, the returns linked to it are unlinked first, so only the ones
		// ticked now get linked again below.
		if ( !isnew) {
			ContentValues vals = new ContentValues();
			vals.put("pko", 0);
			db.getWritableDatabase().update( "sales_return", vals, "pko=" + pko_id, null);
		}
		
		
		// Here the sale taken above stops being counted. While other sales are still ticked, a
		// return is linked only if the sale's net stays at least a cent; for the last sale it is
		// linked only if the net still covers the payment. Example with one sale: unpaid 300,
		// return -100 and payment 200 give 300 - 100 - 200 = 0, so the return is linked and
		// contsum becomes 200.
		if ( (sales_checked > 0) && (return_checked > 0) ) {
			sales_checked--;
			if (cursor.moveToFirst())
				for ( int position = -1; ; ) {
					position++;
					unpaid = cursor.getDouble( gci_unpaid);
					if ( (checkflag[position] > 0) && (unpaid < -PRECISION) ) {
						if (sales_checked > 0){
							if ( (contsum + unpaid) >= PRECISION) {
								contsum = contsum + unpaid;
								checkflag[position] = 0;
							}
						}
						else if ( (contsum + unpaid - dsum) > -PRECISION) {
							contsum = contsum + unpaid;
							checkflag[position] = 0;
						}
						if (checkflag[position] == 0) {
							return_checked--;
							ContentValues vals = new ContentValues();
							vals.put("pko", pko_id);
							db.getWritableDatabase().update( "sales_return", vals, "_id=" + cursor.getLong(cursor.getColumnIndex("id")), null);
						}
					}
					if (!cursor.moveToNext()) break;
				}
		}
		// contsum stays 0 when no sale was ticked, so the row takes the whole payment.
		if (contsum == 0) contsum = dsum;

		// The stored amount is the smaller of the payment and the net amount. dsum keeps the rest,
		// which is zero or negative when the payment did not exceed the net.
		if (dsum > contsum) contvalues.put("dsum", contsum);
		else contvalues.put("dsum", dsum);
		dsum = dsum - contsum;
		
		// Update first, and insert with the id only when no row has it yet, so saving an existing
		// document rewrites its row.
		if (db.getWritableDatabase().update("pkos", contvalues, "id="+ pko_id, null) == 0) {
			contvalues.put("id", pko_id); db.getWritableDatabase().insert("pkos", null, contvalues);
		}
		if (!myLog.inDemoMode( PkoActivity.this)) {
		    myLog.add( PkoActivity.this, "pkos", pko_number, R.string.log_doc_save, dsumFormat.format(contvalues.getAsDouble("dsum")), client_name);
        }
        // For new documents the location is saved only when the secure mock_location setting reads
        // "0". Common.enableLocationsUpdates then gets false, and the row is queued for printing
        // when its firm matches the screen's firm.
        if (isnew) {
			if ("0".equals(android.provider.Settings.Secure.getString( getContentResolver(), "mock_location"))) {
				Common.saveLocations(db.getWritableDatabase(), "pkos", pko_number, pko_date, telephonyManager);
			}
			Common.enableLocationsUpdates(locationManager, false);

			if ((contvalues.containsKey("firm")) && (contvalues.getAsInteger("firm") == firm_extid)) print_id_list.add( pko_id);
        }
        
        
        // Allocates what is left to the remaining ticked sales in list order, one new pkos row
        // each. It stops when the list ends or less than a cent remains.
        if ( (sales_checked > 0) && (dsum >= PRECISION) && cursor.moveToFirst())
            for ( int position = -1;;) {
                position++;
                unpaid = cursor.getDouble( gci_unpaid);
                if ( (checkflag[position] > 0) && (unpaid > PRECISION) ) {
                    // Same number scheme as fillPKOHeader, based on the current maxima, so each
                    // new row gets the next id and number.
                    Cursor cursor_MAX = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM pkos", null); cursor_MAX.moveToFirst();
                    pko_id = 1 + cursor_MAX.getInt(0);
                    stringBuilder.setLength(0);
                    stringBuilder.append(agent_code).append("000000000000").append(1 + cursor_MAX.getInt(1));
                    cursor_MAX.close(); stringBuilder.delete(agent_code.length(), agent_code.length()+ stringBuilder.length()- 12);
                    pko_number = stringBuilder.toString(); contvalues.put( "number", pko_number);

					Cursor cursor1 = db.getReadableDatabase().rawQuery("SELECT saleid, firm FROM unpaid_sales WHERE _id="+ cursor.getLong(cursor.getColumnIndex("id")), null);
					if (cursor1.moveToFirst()) {
						contvalues.put("saleid", cursor1.getString(0));
						int firmid = cursor1.getInt(1);
						if (firmid > 0) contvalues.put("firm", firmid);
						else contvalues.put("firm", firm_extid);
					}
					cursor1.close();

                    // The sale is unticked and uncounted, so the return rule below can tell
                    // whether it is the last sale.
                    checkflag[position] = 0; sales_checked--;
                    contsum = unpaid;
                    
                    if (return_checked > 0) {
                        // the adapter cursor is the same object as cursor
                        Cursor cursor2 = pkoSalesAdapter.getCursor();
	                	if (cursor2.moveToFirst())
	                	for ( int position1 = -1; ; ) {
	    					position1++;
	    					unpaid = cursor2.getDouble( gci_unpaid);
	    					if ( (checkflag[position1] > 0) && (unpaid < -PRECISION) ) {
	    						if (sales_checked > 0) {
	    							if ( (contsum + unpaid) >= PRECISION) {
			    						contsum = contsum + unpaid;
			    						checkflag[position1] = 0;
	    							}
	    						}
	    						else if ( (contsum + unpaid - dsum) > -PRECISION) {
			    						contsum = contsum + unpaid;
			    						checkflag[position1] = 0;
	    						}
	    						if (checkflag[position1] == 0) {
	    							return_checked--;
									ContentValues vals = new ContentValues();
									vals.put("pko", pko_id);
									db.getWritableDatabase().update( "sales_return", vals, "_id=" + cursor.getLong(cursor.getColumnIndex("id")), null);
	    						}
	    					}
	    					// Stops early once every ticked return is linked.
	    					if ( (!cursor2.moveToNext()) || (return_checked <= 0) ) break;
	                	}
	                	// cursor2 is the outer cursor: back to this sale's row
	                	cursor.moveToPosition(position);
                    }
                    if (dsum > contsum) contvalues.put("dsum", contsum);
                    else contvalues.put("dsum", dsum);
                    dsum = dsum - contsum;

                    if (db.getWritableDatabase().update("pkos", contvalues, "id="+ pko_id, null) == 0) {
                        contvalues.put("id", pko_id); db.getWritableDatabase().insert("pkos", null, contvalues);
                    }
					if (!myLog.inDemoMode(PkoActivity.this)) {
						myLog.add(PkoActivity.this, "pkos", pko_number, R.string.log_doc_save,
								dsumFormat.format(contvalues.getAsDouble("dsum")), client_name);
					}
                    if (isnew) {
						if ("0".equals(android.provider.Settings.Secure.getString( getContentResolver(), "mock_location"))) {
							Common.saveLocations(db.getWritableDatabase(), "pkos", pko_number, pko_date, telephonyManager);
						}

						if ((contvalues.getAsInteger("firm") == firm_extid)) print_id_list.add( pko_id);
                    }
                }
                if ( (!cursor.moveToNext()) || (dsum < PRECISION) ) break;
            }

        // Money left after all ticked sales goes into one unlinked row with the screen's firm.
        // When the first row had no saleid, it already took the whole payment and this step is
        // skipped.
        if ( (dsum >= PRECISION) && (contvalues.getAsString("saleid").length() != 0) ) {
            contvalues.put("dsum", dsum); contvalues.put("saleid", ""); contvalues.put("firm", firm_extid);
            Cursor cursor_MAX = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM pkos", null); cursor_MAX.moveToFirst();
            pko_id = 1 + cursor_MAX.getInt(0);
            stringBuilder.setLength(0);
            stringBuilder.append(agent_code).append("000000000000").append(1 + cursor_MAX.getInt(1));
            cursor_MAX.close(); stringBuilder.delete(agent_code.length(), agent_code.length()+ stringBuilder.length()- 12);
            pko_number = stringBuilder.toString(); contvalues.put( "number", pko_number);

            if (db.getWritableDatabase().update("pkos", contvalues, "id="+ pko_id, null) == 0) {
                contvalues.put("id", pko_id); db.getWritableDatabase().insert("pkos", null, contvalues);
            }
			if (!myLog.inDemoMode(PkoActivity.this)) {
				myLog.add(PkoActivity.this, "pkos", pko_number, R.string.log_doc_save,
						dsumFormat.format(contvalues.getAsDouble("dsum")), client_name);
			}
            if (isnew) {
				if ("0".equals(android.provider.Settings.Secure.getString( getContentResolver(), "mock_location"))) {
					Common.saveLocations(db.getWritableDatabase(), "pkos", pko_number, pko_date, telephonyManager);
				}

				if ((contvalues.getAsInteger("firm") == firm_extid)) print_id_list.add( pko_id);
            }
        }
        db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+ TEMP_TABLE);
        
		setResult(RESULT_OK);

        // Printing happens only for the Print button and only when at least one row was queued;
        // PrintAsyncTask then finishes the activity itself.
        if (print_check && (print_id_list.size() > 0)) {
            new PrintAsyncTask().execute();
        } else finish();
	}

	
	/**
	 * Refills the temp table and returns a cursor over it sorted by full date, rebuilding
	 * checkflag and both counters from the stored tick states. It reads client_extid, firm_extid,
	 * contract_extid and pko_id, so it has to be called again after they change, as
	 * GetContractDebt does.
	 */
	private final Cursor getCursor_listViewSales() {
		// Collects the ids of rows stored as ticked in the current temp table, as ",15,42,", so
		// that they are ticked again after the rebuild. On the first build, before checkflag
		// exists, the opened document's sale is used instead.
		stringBuilder.setLength(0);
		stringBuilder.append(",");
		
		if ( (checkflag != null) && (checkflag.length > 0) ){
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id FROM " + TEMP_TABLE + " WHERE checkflag > 0", null);
			while (cursor.moveToNext()) stringBuilder.append(cursor.getLong(cursor.getColumnIndex("id"))).append(",");
			cursor.close();
		} else if (sale_id > 0) stringBuilder.append(sale_id).append(",");

		// Midnight today in local time, the base for the deferment day counts.
		contract_deferment = 0;
		Time time = new Time();       
		time.setToNow();       
		time.set(0, 0, 0, time.monthDay, time.month, time.year);
		long current_time = time.toMillis(false);
		
		if (contract_extid != 0) {
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT deferment FROM clients_contracts WHERE extid=" + contract_extid, null);
			if (cursor.moveToFirst()) contract_deferment = cursor.getInt(0);
			cursor.close();
		}		
		
		db.getWritableDatabase().delete(TEMP_TABLE, null, null);
		// Lists the client's unpaid sales. Unpaid is reduced by what other pkos rows linked to the
		// same saleid already cover: their dsum minus asum plus the returns linked to them. The
		// current document is left out, so its own amount does not count against its sale. ddate
		// shows as day.month taken from characters 9-10 and 6-7, and ddate1 keeps the full date
		// for sorting.
		String SQLUnion = String.format("SELECT _id, (substr( unpaid_sales.ddate, 9, 2)||'.'||substr( unpaid_sales.ddate, 6, 2)) as ddate, unpaid_sales.dsum, unpaid_sales.unpaid - COALESCE( pkos.pkosum, 0) AS unpaid, unpaid_sales.number, unpaid_sales.firm, unpaid_sales.saleid, unpaid_sales.ddate as ddate1, unpaid_sales.contract, unpaid_sales.saleid AS saleid FROM unpaid_sales LEFT JOIN (SELECT id, saleid, SUM(dsum - COALESCE( asum, 0) + COALESCE( sales_return.returnsum, 0)) AS pkosum FROM pkos LEFT JOIN (SELECT pko, SUM(dsum) AS returnsum FROM sales_return WHERE pko > 0 GROUP BY pko) AS sales_return ON pkos.id = sales_return.pko WHERE saleid != '' AND id != %s GROUP BY saleid) AS pkos ON unpaid_sales.saleid = pkos.saleid WHERE unpaid_sales.client=%s%s%s ORDER BY unpaid_sales.ddate ASC", pko_id, client_extid, firm_extid == 0 ? "" : " AND unpaid_sales.firm="+ firm_extid, contract_extid == 0 ? "" : " AND unpaid_sales.contract="+ contract_extid);
		Cursor cursor = db.getReadableDatabase().rawQuery(SQLUnion, null);
		int gci_id = cursor.getColumnIndex("_id");
		int gci_ddate = cursor.getColumnIndex("ddate");
		int gci_ddate1 = cursor.getColumnIndex("ddate1");
		int gci_dsum = cursor.getColumnIndex("dsum");
		int gci_unpaid = cursor.getColumnIndex("unpaid");
		int gci_firm = cursor.getColumnIndex("firm");
		int gci_contract = cursor.getColumnIndex("contract");
		int gci_saleid = cursor.getColumnIndex("saleid");
		int gci_number = cursor.getColumnIndex("number");
		// Starts above any real date, so the first sale replaces it. Returns and payments older
		// than the oldest sale are not listed, and with no sales none are listed.
		String ddate_min = "9999.99.99";

		contvalues.clear();
		contvalues.put("dtype", "Отгрузка");
		sales_checked = 0; return_checked = 0;
		while (cursor.moveToNext()) {
			contvalues.put("id", cursor.getLong( gci_id));
			contvalues.put("ddate", cursor.getString( gci_ddate));
			contvalues.put("ddate1", cursor.getString( gci_ddate1));
			contvalues.put("firm", cursor.getShort( gci_firm));
			contvalues.put("contract", cursor.getInt( gci_contract));
			contvalues.put("saleid", cursor.getString( gci_saleid));
			contvalues.put("number", cursor.getString( gci_number));
			// Amounts under one cent, negatives included, are stored as 0.
			double dsum = cursor.getDouble( gci_dsum); if (dsum < PRECISION) dsum = 0;
			contvalues.put("dsum", dsum);
			double unpaid = cursor.getDouble( gci_unpaid); if (unpaid < PRECISION) unpaid = 0;
			contvalues.put("unpaid", unpaid);
			
			// New documents start with no sale ticked. Otherwise a sale in the id list is ticked
			// and counted, and the rest can be ticked only when something is unpaid.
			if (isnew || stringBuilder.indexOf( ","+ cursor.getLong( gci_id) + ",") == -1) {
				if ( unpaid > 0) contvalues.put("checkflag", 0);
				else contvalues.put("checkflag", -1);
			} else {
				contvalues.put("checkflag", 1);
				sales_checked++;
			}
			
			// The due date is the sale date plus the contract's deferment days. Example: with a
			// deferment of 14 days, a sale made 20 days ago was due 6 days ago, so the text reads
			// "ПРОСРОЧЕНА 6 дн."; a sale made 4 days ago gets "ОТСРОЧКА 10 дн.".
			if ( (contract_deferment > 0) && (unpaid >= PRECISION) ) {
				String string_date = cursor.getString( gci_ddate1);
				// Reads year, month and day from fixed positions of ddate1; Time months start at
				// 0.
				time.set(0, 0, 0, Integer.valueOf( string_date.substring( 8, 10)), Integer.valueOf( string_date.substring( 5, 7)) -1, Integer.valueOf( string_date.substring( 0, 4)));
				long unpaid_time = time.toMillis(false) + contract_deferment * 86400000L;
				if ( unpaid_time < current_time) contvalues.put("deferment", "ПРОСРОЧЕНА "+ String.format("%.0f", (float) (current_time - unpaid_time) / 86400000L) + " дн.");
				else contvalues.put("deferment", "ОТСРОЧКА "+ String.format("%.0f", (float) (unpaid_time - current_time) / 86400000L) + " дн.");
			} else contvalues.put("deferment", "");
			
			db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
			if (ddate_min.compareTo( cursor.getString( gci_ddate1)) > 0) ddate_min = cursor.getString( gci_ddate1);
		}
		cursor.close();

		
		// The client's returns that are unlinked or linked to this document, dated from the oldest
		// sale on.
		SQLUnion = String.format("SELECT _id, (substr( sales_return.ddate, 9, 2)||'.'||substr( sales_return.ddate, 6, 2)) as ddate, dsum, pko, firm, contract, sales_return.ddate as ddate1, extid, number FROM sales_return WHERE sales_return.client=%s AND (sales_return.pko=0 OR sales_return.pko=%s) AND sales_return.ddate >= '%s'%s%s ORDER BY sales_return.ddate ASC", client_extid, pko_id, ddate_min, firm_extid == 0 ? "" : " AND sales_return.firm="+ firm_extid, contract_extid == 0 ? "" : " AND sales_return.contract="+ contract_extid);
		cursor = db.getReadableDatabase().rawQuery(SQLUnion, null);
		gci_id = cursor.getColumnIndex("_id");
		gci_ddate = cursor.getColumnIndex("ddate");
		gci_ddate1 = cursor.getColumnIndex("ddate1");
		gci_dsum = cursor.getColumnIndex("dsum");
		gci_firm = cursor.getColumnIndex("firm");
		gci_contract = cursor.getColumnIndex("contract");
		gci_saleid = cursor.getColumnIndex("extid");
		gci_number = cursor.getColumnIndex("number");
		int gci_pko = cursor.getColumnIndex("pko");
		
		contvalues.clear();
		contvalues.put("dtype", "Возврат");
		contvalues.put("deferment", "");
		while (cursor.moveToNext()) {
			contvalues.put("id", cursor.getLong( gci_id));
			contvalues.put("ddate", cursor.getString( gci_ddate));
			contvalues.put("ddate1", cursor.getString( gci_ddate1));
			contvalues.put("firm", cursor.getShort( gci_firm));
			contvalues.put("contract", cursor.getInt( gci_contract));
			contvalues.put("saleid", cursor.getString( gci_saleid));
			contvalues.put("number", cursor.getString( gci_number));
			
			// A return linked to this document shows its amount as negative unpaid and is ticked
			// when the id list is not empty. One linked to another payment only shows as a
			// negative sum and can't be ticked. An unlinked one is offered unticked.
			if (cursor.getInt( gci_pko) > 0) {
				if (cursor.getInt( gci_pko) == pko_id) {
					contvalues.put("dsum", 0);
					contvalues.put("unpaid", -cursor.getDouble( gci_dsum));
					if ( stringBuilder.length() > 1) {
						contvalues.put("checkflag", 1);
						return_checked++;
					} else contvalues.put("checkflag", 0);
				} else {
					contvalues.put("dsum", -cursor.getDouble( gci_dsum));
					contvalues.put("unpaid", 0);
					contvalues.put("checkflag", -1);
				}
			} else {
				contvalues.put("dsum", 0);
				contvalues.put("unpaid", -cursor.getDouble( gci_dsum));
				contvalues.put("checkflag", 0);
			}
			db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
		}
		cursor.close();
		
		// Earlier payments of the client since the oldest sale, shown for information only:
		// negative sum, nothing unpaid, never tickable. pkos dates use dashes, so ddate_min is
		// converted for the query and the dates are turned back to dots so that all rows sort
		// together.
		SQLUnion = String.format("SELECT _id, (substr( pkos.ddate, 9, 2)||'.'||substr( pkos.ddate, 6, 2)) as ddate, dsum, firm, contract, substr( pkos.ddate, 1, 10) as ddate1, extid FROM pkos WHERE pkos.client=%s AND pkos.ddate >= '%s'%s%s AND pkos.id != %s ORDER BY pkos.ddate ASC", client_extid, ddate_min.replace('.', '-'), firm_extid == 0 ? "" : " AND pkos.firm="+ firm_extid, contract_extid == 0 ? "" : " AND pkos.contract="+ contract_extid, pko_id);
		cursor = db.getReadableDatabase().rawQuery(SQLUnion, null);
		gci_id = cursor.getColumnIndex("_id");
		gci_ddate = cursor.getColumnIndex("ddate");
		gci_ddate1 = cursor.getColumnIndex("ddate1");
		gci_dsum = cursor.getColumnIndex("dsum");
		gci_firm = cursor.getColumnIndex("firm");
		gci_contract = cursor.getColumnIndex("contract");
		gci_saleid = cursor.getColumnIndex("extid");

		contvalues.clear();
		contvalues.put("dtype", "Оплата");
		contvalues.put("number", "");
		contvalues.put("unpaid", 0);
		contvalues.put("checkflag", -1);
		contvalues.put("deferment", "");
		while (cursor.moveToNext()) {
			contvalues.put("id", cursor.getLong( gci_id));
			contvalues.put("ddate", cursor.getString( gci_ddate));
			contvalues.put("ddate1", cursor.getString( gci_ddate1).replace("-", "."));
			contvalues.put("dsum", -cursor.getDouble( gci_dsum));
			contvalues.put("firm", cursor.getShort( gci_firm));
			contvalues.put("contract", cursor.getShort( gci_contract));
			contvalues.put("saleid", cursor.getString( gci_saleid));
			
			db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
		}
		cursor.close();
		
		// In view-only mode only the ticked rows are listed.
		SQLUnion = String.format("SELECT _id, ddate, dsum, unpaid, dtype, number, checkflag, deferment, firm, contract, id, saleid FROM %s%s ORDER BY ddate1 ASC", TEMP_TABLE, (open_view_only)?" WHERE checkflag > 0":"");
		cursor = db.getReadableDatabase().rawQuery(SQLUnion, null);
		// Sets the field, not the local of the same name declared above, so the binder and the
		// click handler read the right column.
		this.gci_unpaid = cursor.getColumnIndex("unpaid");
		gci_dtype = cursor.getColumnIndex("dtype");
		int gci_checkflag = cursor.getColumnIndex("checkflag");

		checkflag = new byte[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			checkflag[i] = (byte)cursor.getInt( gci_checkflag);
			i++;
		}
		// A new document's sum field is cleared every time the list is rebuilt.
		if (isnew) editText_PKO_sum.setText("");
		return cursor;
	}
	
	
	/**
	 * Reloads the client's debt and rebuilds the list. With contract debts in use, the debt is the
	 * sum over contracts_debts, filtered by firm and contract when they are chosen; otherwise it
	 * is the client's own debt column. No matching row leaves 0.
	 */
	private final void GetContractDebt() {
		client_debt = 0;
		Cursor cursor; String SQLstring;
		if (use_contracts_debts) {
			SQLstring = "SELECT SUM( debt) FROM contracts_debts WHERE client="+ client_extid + (firm_extid == 0 ? "" : " AND firm="+ firm_extid) + (contract_extid != 0 ? " AND contract="+ contract_extid : "");
			cursor = db.getReadableDatabase().rawQuery(SQLstring, null);
		} else {
			SQLstring = "SELECT debt FROM clients WHERE extid="+ client_extid;
			cursor = db.getReadableDatabase().rawQuery(SQLstring, null);
		}
		if (cursor.moveToFirst()) client_debt = cursor.getDouble(0);
		cursor.close();
		((TextView)findViewById(R.id.textView_PKO_debtValue)).setText( decimalFormat.format( client_debt));
		
		// Client, firm and contract changes end up here, so the rows and ticks follow the current
		// filters.
		pkoSalesAdapter.changeCursor( getCursor_listViewSales());
		pkoSalesAdapter.notifyDataSetChanged();
	}


    /**
     * Loads the agent code, then either starts a new document or reads a stored one, and wires up
     * the client row. A new document takes its client, shop and operation type from the intent; a
     * stored one takes them from its pkos row.
     */
    @SuppressLint("SimpleDateFormat")
    private final void fillPKOHeader() {
		Cursor cursor;
		String SQLstring;
		cursor = db.getReadableDatabase().rawQuery("SELECT code, newip FROM agents", null);
		if (cursor.moveToFirst()) {
			agent_code = cursor.getString(0); newip = cursor.getString(1);
		}
		cursor.close();
		
		pko_id = getIntent().getLongExtra("pko_id", 0);
		
		// An id of 0 in the intent means a new document.
		if (pko_id == 0) {
			isnew = true;
			Common.enableLocationsUpdates(locationManager, true);

			// The next id and number come from the current maxima. The buffer holds agent_code,
			// twelve zeros and the counter, and the delete keeps the agent code plus the last
			// characters, 12 in total. Example: code "A1" and counter 57 give "A1" + 12 zeros +
			// "57", 16 characters; 4 zeros are cut, leaving "A10000000057".
			SQLstring = "SELECT MAX(id), MAX(_id) FROM pkos";
			cursor = db.getReadableDatabase().rawQuery(SQLstring, null); cursor.moveToFirst();
			pko_id = 1 + cursor.getInt(0);
			stringBuilder.setLength(0);
			stringBuilder.append(agent_code).append("000000000000").append(1 + cursor.getInt(1));
			cursor.close(); stringBuilder.delete(agent_code.length(), agent_code.length()+ stringBuilder.length()- 12);
			pko_number = stringBuilder.toString();

			SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			pko_date = dataformat.format( new Date());
            
            client_extid = getIntent().getIntExtra("client_extid", 0);
            client_name = getIntent().getStringExtra("client_name");
            magazin_extid = getIntent().getIntExtra("magazin_extid", 0);
            try { dtype_extid = (short)getIntent().getIntExtra("dtype", 0);
            } catch (Exception e) {dtype_extid = 0;}
            
            dsum = 0;
            if (!myLog.inDemoMode(this)) myLog.add(this, "pkos", pko_number, R.string.log_doc_new, dsumFormat.format(dsum), client_name);
            
		} else {
			isnew = false;
			// Joins the matching unpaid sale to get its _id as sale_id, or 0 when the sale is no
			// longer in unpaid_sales.
			SQLstring = "SELECT *, COALESCE( unpaid_sales._id, 0) as sale_id FROM pkos LEFT JOIN (SELECT _id, saleid FROM unpaid_sales) AS unpaid_sales ON unpaid_sales.saleid = pkos.saleid WHERE id="+ pko_id;
			cursor = db.getReadableDatabase().rawQuery(SQLstring, null); cursor.moveToFirst();

			// Sent documents open read-only.
			open_view_only = (cursor.getInt(cursor.getColumnIndex("sent")) == 1);
            
			pko_number = cursor.getString(cursor.getColumnIndex("number"));
			pko_date = cursor.getString(cursor.getColumnIndex("ddate"));
            
			firm_extid = cursor.getShort(cursor.getColumnIndex("firm"));
			dtype_extid = cursor.getShort(cursor.getColumnIndex("dtype"));
			client_extid = cursor.getInt(cursor.getColumnIndex("client"));
			magazin_extid = cursor.getInt(cursor.getColumnIndex("magazin"));
			contract_extid = cursor.getInt(cursor.getColumnIndex("contract"));

			sale_id = cursor.getLong(cursor.getColumnIndex("sale_id"));
			
			dsum = cursor.getDouble(cursor.getColumnIndex("dsum"));
			editText_PKO_sum.setText( dsumFormat.format(dsum));
			((TextView)findViewById(R.id.editText_PKO_info)).setText(cursor.getString(cursor.getColumnIndex("info")));
			cursor.close();
			
			cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + client_extid, null);
			if (cursor.moveToFirst()) client_name = cursor.getString(0);
			else client_name = getString(R.string.notfound);
			cursor.close();
			
			if (!myLog.inDemoMode(this)) myLog.add(this, "pkos", pko_number, open_view_only ? R.string.log_doc_view : R.string.log_doc_open, dsumFormat.format(dsum), client_name);
		}
		
		((TextView)findViewById(R.id.textView_PKO_clientValue)).setText( client_name);
		// Editable documents get a tappable client row. With no client yet the picker opens at
		// once; otherwise the debt and list load for the stored client.
		if ( !open_view_only) {
			SetChooseboxStyle((TextView)findViewById( R.id.textView_PKO_clientValue));
			findViewById( R.id.tableRow_PKO_client).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
				Intent intent = new Intent(PkoActivity.this, ClientSelection.class);
				intent.putExtra("client_extid", client_extid);
				startActivityForResult(intent, CALLED_CLIENT_SELECTION);
			}});
			if (client_extid == 0) findViewById( R.id.tableRow_PKO_client).performClick();
			else GetContractDebt();
		}
	}

	/**
	 * Builds the pickers. CreateFirmDialog may rebuild the contract picker once it has chosen a
	 * firm.
	 */
	private final void fillDialogArrays() {
		if ( prefs_use_pko_magazin) CreateMagazinDialog();
        
        if (prefs_use_contracts_pko) CreateContractDialog();

		CreateFirmDialog();
		
		CreateDtypeDialog();

	}

	/**
	 * Builds the numeric keypad dialog for the sum. Digit and point buttons append their own label
	 * text, backspace and X edit the entry, and OK parses it into dsum and writes it to the sum
	 * field. The label button copies the document's current sum back in.
	 */
	private final void CreateSumDialog() {
		AlertDialog.Builder a = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.dsum_dialog, (ViewGroup)findViewById(R.id.mainLayout_dsum));
		a.setView( view);
		dsumDialog = a.create();
		editText_dsum = view.findViewById(R.id.editText_dsum);
		buttonSum_dialogSum = view.findViewById(R.id.buttonSum_dialogSum);
		
		final OnClickListener digitListener = new OnClickListener() { public final void onClick( final View v) {
			editText_dsum.getText().append( ((TextView)v).getText());
        }};
        view.findViewById( R.id.button1_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button2_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button3_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button4_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button5_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button6_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button7_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button8_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button9_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.button0_dialogSum).setOnClickListener( digitListener);
        view.findViewById( R.id.buttonPoint_dialogSum).setOnClickListener( digitListener);
		view.findViewById( R.id.buttonBackspace_dialogSum).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
			int length = editText_dsum.getText().length();
			if (length > 0) {
				editText_dsum.getText().delete(length-1, length);
				// After a delete, the label shows the document's current sum, which a tap on it
				// copies back.
				if (editText_PKO_sum.getText().length() > 0) buttonSum_dialogSum.setText( editText_PKO_sum.getText());
			}
		}});
		view.findViewById( R.id.buttonSum_Cancel).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
			dsumDialog.dismiss();
		}});
		view.findViewById( R.id.buttonSum_OK).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
			dsumDialog.dismiss();
			// An entry that doesn't parse leaves dsum and the field unchanged; the dialog is
			// already closed.
			try { dsum = Double.parseDouble(editText_dsum.getText().toString());
			} catch (Exception ignored) {return;}
			editText_PKO_sum.setText( dsumFormat.format(dsum));
            if (!myLog.inDemoMode( PkoActivity.this)) myLog.add( PkoActivity.this, "pkos", pko_number, R.string.log_ch_pko_sum, dsumFormat.format(dsum), client_name);
		}});
		view.findViewById( R.id.buttonX_dialogSum).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
			editText_dsum.setText("");
			if (editText_PKO_sum.getText().length() > 0) buttonSum_dialogSum.setText( editText_PKO_sum.getText());
		}});

		buttonSum_dialogSum.setOnClickListener(new OnClickListener() { public final void onClick( final View view) {
			if (editText_PKO_sum.getText().length() > 0) editText_dsum.setText( editText_PKO_sum.getText());
		}});
	}
	

	/**
	 * Loads all firms and shows the current one. A read-only document gets a "not found" label
	 * when its firm is missing from the list, or when its firm is 0 and a firm with extid 0
	 * exists. An editable one selects a single firm on its own. With several firms, the picker
	 * opens at once if no valid firm is set, and each pick reloads debt, list and contract picker
	 * and rechecks the printer.
	 */
	private final void CreateFirmDialog() {
		String SQLstring;
		Cursor cursor;
		SQLstring = "SELECT extid, name FROM firms";
		cursor = db.getReadableDatabase().rawQuery(SQLstring, null);
		firmsArray0 = new short[cursor.getCount()];
		firmsArray1 = new String[cursor.getCount()];
		
		boolean not_found = true;
		while (cursor.moveToNext()) {
			int i = cursor.getPosition();
			firmsArray0[i] = cursor.getShort(0);
			firmsArray1[i] = cursor.getString(1);
			if (firm_extid == firmsArray0[i]) {
				((TextView)findViewById(R.id.textView_PKO_firmValue)).setText( firmsArray1[i]);
				not_found = false;
			}
		}
		cursor.close();
		
		if ( open_view_only) {
			if ((firm_extid == 0) != not_found) ((TextView)findViewById(R.id.textView_PKO_firmValue)).setText(R.string.notfound);

			GetContractDebt(); 
		} else {
			// With no firms nothing is chosen and firm_extid keeps its value.
			if (firmsArray0.length == 1) {
				firm_extid = firmsArray0[0];
				((TextView)findViewById(R.id.textView_PKO_firmValue)).setText(firmsArray1[0]);
				
				GetContractDebt(); 
                if (prefs_use_contracts_pko) CreateContractDialog();  
			} else
			if (firmsArray0.length > 1) {
				SetChooseboxStyle((TextView)findViewById( R.id.textView_PKO_firmValue));
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Фирма:")
                .setItems(firmsArray1, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
                    firm_extid = firmsArray0[which];
                    ((TextView)findViewById(R.id.textView_PKO_firmValue)).setText(firmsArray1[which]);

                    GetContractDebt(); if (prefs_use_contracts_pko) CreateContractDialog();

					@SuppressLint("CommitPrefEdits") final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PkoActivity.this);
                    // The new firm may have its own printer settings, so the unsent-documents
                    // check runs again for it.
                    if (prefs.getString("DEVICE_SETTINGS" + firm_extid, null) != null) new IsnotsendAsyncTask().execute();
                }})
                .setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
                    firm_extid = 0;
                    ((TextView)findViewById(R.id.textView_PKO_firmValue)).setText(R.string.isemty);

                    GetContractDebt(); if (prefs_use_contracts_pko) CreateContractDialog();
                }})
                        .create();
                findViewById( R.id.tableRow_PKO_firm).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
                    dialog.show();
                }});

				if ((firm_extid == 0) || not_found) dialog.show();
			}
		}
	}
	

	/**
	 * Rebuilds the contract picker for the current client and firm, listing contracts bound to
	 * firm 0 or to the chosen firm. It first closes any open picker and resets the label, and it
	 * returns early when there is no client. Read-only handling and the one-or-many choice follow
	 * CreateFirmDialog, with a log entry for each pick.
	 */
	private final void CreateContractDialog() {		
        if (contractDialog != null) if (contractDialog.isShowing()) contractDialog.dismiss();
        findViewById( R.id.tableRow_PKO_contract).setOnClickListener(null);
		SetNoChooseStyle((TextView)findViewById( R.id.textView_PKO_contractValue));
		
		String SQLstring;
		Cursor cursor;
		
		if (client_extid == 0) return;
		
		SQLstring = "SELECT extid, name, principal FROM clients_contracts WHERE client="+ client_extid + " AND (firm=0 OR firm="+ firm_extid +")";
		cursor = db.getReadableDatabase().rawQuery(SQLstring, null);
		contractsArray0 = new int[cursor.getCount()];
		contractsArray1 = new String[cursor.getCount()];
		
		boolean not_found = true;
		while (cursor.moveToNext()) {
			int i = cursor.getPosition();
			contractsArray0[i] = cursor.getInt(0);
			contractsArray1[i] = cursor.getString(1);
			if (contract_extid == contractsArray0[i]) {
				((TextView)findViewById(R.id.textView_PKO_contractValue)).setText(cursor.getString(1));
				not_found = false;
			}
			// principal > 0 marks the default contract; it takes effect only while contract_extid
			// is still 0.
			if ((cursor.getInt(2) > 0) && (contract_extid == 0)) {
				contract_extid = cursor.getInt(0);
				((TextView)findViewById(R.id.textView_PKO_contractValue)).setText(cursor.getString(1));
				not_found = false;
			}
		}
		cursor.close();
		
		if ( open_view_only) {
			if ((contract_extid == 0) != not_found) ((TextView)findViewById(R.id.textView_PKO_contractValue)).setText(R.string.notfound);

			GetContractDebt(); 
		} else {
	        if (contractsArray0.length == 1) {
				contract_extid = contractsArray0[0];
				((TextView)findViewById(R.id.textView_PKO_contractValue)).setText(contractsArray1[0]);
				
				GetContractDebt(); 
			} else
			if (contractsArray0.length > 1) {
				SetChooseboxStyle((TextView)findViewById( R.id.textView_PKO_contractValue));
                contractDialog = new AlertDialog.Builder(this).setTitle("Договор:")
				.setItems( contractsArray1, new DialogInterface.OnClickListener() { public final void onClick(final DialogInterface dialog, final int position) {
                	contract_extid = contractsArray0[position];
					((TextView)findViewById(R.id.textView_PKO_contractValue)).setText(contractsArray1[position]);
					GetContractDebt(); 
					if ( !myLog.inDemoMode(PkoActivity.this)) myLog.add(PkoActivity.this, "pkos", pko_number, R.string.log_ch_contract, contract_extid + "", contractsArray1[position]);
				}})
				.setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
                	contract_extid = 0;
					((TextView)findViewById(R.id.textView_PKO_contractValue)).setText(R.string.isemty);
					if ( !myLog.inDemoMode(PkoActivity.this)) myLog.add(PkoActivity.this, "pkos", pko_number, R.string.log_ch_contract, contract_extid + "", getString(R.string.isemty));
                	GetContractDebt(); 
				}})
				.create();
                findViewById( R.id.tableRow_PKO_contract).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
                	contractDialog.show();
				}});
				
                if ((contract_extid == 0) || not_found) contractDialog.show();
			}
	    }
	}

	/**
	 * Same pattern for the client's shops, sorted by name, and a pick also reshows the client
	 * message for that shop. The shop is not a list filter, so no reload follows.
	 */
	private final void CreateMagazinDialog() {
		findViewById(R.id.tableRow_PKO_magazin).setOnClickListener(null);
		SetNoChooseStyle((TextView)findViewById( R.id.textView_PKO_magazinValue));
		
		Cursor cursor = null;
		
		if (client_extid == 0) return;
		
		String SQLstring = "SELECT extid, name FROM clients_magazins WHERE client="+ client_extid +" ORDER BY name";
		cursor = db.getReadableDatabase().rawQuery(SQLstring, null);
		magazinsArray0 = new int[cursor.getCount()];
		magazinsArray1 = new String[cursor.getCount()];
		
		boolean not_found = true;
		while (cursor.moveToNext()) {
			int i = cursor.getPosition();
			magazinsArray0[i] = cursor.getInt(0);
			magazinsArray1[i] = cursor.getString(1);
			if (magazin_extid == magazinsArray0[i]) {
				((TextView)findViewById(R.id.textView_PKO_magazinValue)).setText(magazinsArray1[i]);
				not_found = false;
			}
		}
		cursor.close();
		
		if ( open_view_only) {
			if ((magazin_extid == 0) != not_found) ((TextView)findViewById(R.id.textView_PKO_magazinValue)).setText(R.string.notfound);

		} else {
			if (magazinsArray0.length == 1) {
				magazin_extid  = magazinsArray0[0];
				((TextView)findViewById(R.id.textView_PKO_magazinValue)).setText(magazinsArray1[0]);
			} else
			if (magazinsArray0.length > 1) {
				SetChooseboxStyle((TextView)findViewById( R.id.textView_PKO_magazinValue));
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Торг.точка:")
				.setItems(magazinsArray1, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
					magazin_extid = magazinsArray0[which];
					Common.showClientMessage(PkoActivity.this, db.getReadableDatabase(), client_extid, magazin_extid, "#pko_message");
					((TextView)findViewById(R.id.textView_PKO_magazinValue)).setText(magazinsArray1[which]);
					if ( !myLog.inDemoMode(PkoActivity.this)) myLog.add(PkoActivity.this, "pkos", pko_number, R.string.log_ch_magazin, magazin_extid + "", magazinsArray1[which]);
				}})
				.setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
					magazin_extid = 0;
					((TextView)findViewById(R.id.textView_PKO_magazinValue)).setText(R.string.isemty);
				}})
				.create();
                findViewById( R.id.tableRow_PKO_magazin).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
                        dialog.show();
                }});
                
				if ((magazin_extid == 0) || not_found) dialog.show();
			}		
		}
	}


	/**
	 * Operation types allowed for payments, those with pkos=1. Unlike the other pickers it has no
	 * empty choice, so a type can be changed but not cleared.
	 */
	private final void CreateDtypeDialog() {
		String SQLstring;
		Cursor cursor;
		SQLstring = "SELECT extid, name FROM dtypes WHERE pkos=1";
		cursor = db.getReadableDatabase().rawQuery(SQLstring, null);
		dtypesArray0 = new short[cursor.getCount()];
		dtypesArray1 = new String[cursor.getCount()];
		
		boolean not_found = true;
		while (cursor.moveToNext()) {
			int i = cursor.getPosition();
			dtypesArray0[i] = cursor.getShort(0);
			dtypesArray1[i] = cursor.getString(1);
			if (dtype_extid == dtypesArray0[i]) {
				((TextView)findViewById(R.id.textView_PKO_dtypeValue)).setText( dtypesArray1[i]);
				not_found = false;
			}
		}
		cursor.close();
		
		if ( open_view_only) {
			if ((dtype_extid == 0) != not_found) ((TextView)findViewById(R.id.textView_PKO_dtypeValue)).setText(R.string.notfound);

		} else {
			if (dtypesArray0.length == 1) {
				dtype_extid = dtypesArray0[0];
				((TextView)findViewById(R.id.textView_PKO_dtypeValue)).setText(dtypesArray1[0]);
			} else
			if (dtypesArray0.length > 1) {
				SetChooseboxStyle((TextView)findViewById( R.id.textView_PKO_dtypeValue));
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Тип операции:")
				.setItems( dtypesArray1, new DialogInterface.OnClickListener() { public final void onClick( final DialogInterface dialog, final int which) {
					dtype_extid = dtypesArray0[which];
					((TextView)findViewById(R.id.textView_PKO_dtypeValue)).setText(dtypesArray1[which]);
					if ( !myLog.inDemoMode(PkoActivity.this)) myLog.add(PkoActivity.this, "pkos", pko_number, R.string.log_ch_dtype, dtype_extid + "", dtypesArray1[which]);
				}})
				.create();
                findViewById( R.id.tableRow_PKO_dtype).setOnClickListener(new OnClickListener() { public final void onClick( final View v) {
						dialog.show();
                }});
                
                if ((dtype_extid == 0) || not_found) dialog.show();
			}
	    }
	}
	
	
	/**
	 * Marks a value as tappable with the list background and arrow.
	 */
	private final void SetChooseboxStyle( TextView textview) {
		textview.setBackgroundResource(R.drawable.listfon);
		textview.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.listcheck, 0);
		textview.setTextColor( Common.color_white);
	}
	
	/**
	 * Resets a value to the empty text with no background or arrow.
	 */
	private final void SetNoChooseStyle( TextView textview) {
		textview.setBackgroundResource(0);
		textview.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
		textview.setText(R.string.isemty);
	}
	
	
	/**
	 * Entry point of Close and Print. Read-only documents and a sum of 0 are discarded. With no
	 * sale ticked, checkDialog shows if the list has rows and closeDialog otherwise; with one
	 * sale, closeDialog shows. With several sales, the ticked unpaid amounts (returns included)
	 * are totalled, and minsumDialog appears when the shortfall is larger than the last ticked
	 * sale, since that sale would get nothing.
	 */
	private final void onSaveClick() {
		if (open_view_only) {
			db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
			if (!myLog.inDemoMode( PkoActivity.this)) myLog.add( PkoActivity.this, "pkos", pko_number, R.string.log_doc_notsave, pko_id + "", "");
			setResult(RESULT_CANCELED);	finish(); return;
		}
		// A comma decimal separator is accepted: "150,5" becomes 150.5.
		stringBuilder.setLength(0);
		stringBuilder.append(editText_PKO_sum.getText().toString());
		int pos = stringBuilder.indexOf(",");
		if (pos != -1) stringBuilder.replace(pos, pos + 1, ".");
		
		try { dsum = Double.parseDouble(stringBuilder.toString());
		} catch (Exception ignored) { dsum = 0;}

		if ( dsum == 0) {
			db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
			if (!myLog.inDemoMode( PkoActivity.this)) myLog.add( PkoActivity.this, "pkos", pko_number, R.string.log_doc_notsave, pko_id + "", "");
			setResult(RESULT_CANCELED);	finish(); return;
		}
		
	    Cursor cursor = pkoSalesAdapter.getCursor();
	    
	    if (sales_checked == 0) {
	    	if (cursor.getCount() > 0) checkDialog.show();
	    	else closeDialog.show();
	    }
	    else if (sales_checked == 1) closeDialog.show();
	    else {
		    // Example: ticked sales of 300 then 200 with a sum of 250 total 500; the shortfall of
		    // 250 is over 200.01, so minsumDialog shows. With a sum of 350 the shortfall is 150,
		    // and saving gives 300 to the first sale and 50 to the second.
		    double double_temp, contsum = 0, last_unpaid = dsum;
	    	if (cursor.moveToFirst())
	           for ( int position = 0;;) {
	               double_temp = cursor.getDouble( gci_unpaid);
	               if (checkflag[position] > 0) {
	                   contsum = contsum + double_temp;
	                   if (double_temp > 0) last_unpaid = double_temp;
	               }
	               position++;
	               if ( (!cursor.moveToNext()) ) break;
	           }	    			

	    	if ((contsum - dsum < PRECISION) && (dsum - contsum < PRECISION)) closeDialog.show();
			else if ((contsum - dsum) > (last_unpaid + PRECISION)) minsumDialog.show();
	    	else	closeDialog.show();
	    }
	}

	/**
	 * Prints one receipt per queued pkos id through IFptr, off the UI thread. doInBackground
	 * returns "" on success or an error text. onPostExecute finishes on success; on failure it
	 * deletes the rows still queued, unlinks their returns, shows the error and finishes once the
	 * message is dismissed. Ids printed before a failure have already left the queue, so their
	 * rows stay.
	 */
	private final class PrintAsyncTask extends AsyncTask<String, String, String> {
		private ProgressDialog mProgressDialog;
		private IFptr fptr;

		/**
		 * Always throws, with the driver's error code and text plus the label of the step that
		 * failed.
		 */
		private void checkError(String where) throws Exception  {
			String error_description = String.format("%d [%s]", fptr.errorCode(), fptr.errorDescription());
			throw new Exception(error_description +"\n"+ where);
		}

		private long doc_number;
        /**
         * Checks a trimmed 10- or 12-digit number: the weighted digit sum, taken mod 11 and then
         * mod 10, must equal the check digit. Example: for 123456789 the weighted sum is 279 and
         * 279 mod 11 is 4, so "1234567894" passes and "1234567890" fails. The 12-digit form has
         * two check digits, and the first weight list ends in 0, so the first check skips the 11th
         * digit, its own check digit.
         */
        private boolean validateINN(String inn) {
            inn = inn.trim();

            if (inn.length() != 10 && inn.length() != 12) {
                return false;
            }

            String checkNumber = "0123456789";
            int length = inn.length();
            int[] digits = new int[length];
            for (int i = 0; i < length; i++) {
                // indexOf turns a character into its digit value; any other character gives -1 and
                // fails.
                digits[i] = checkNumber.indexOf(inn.charAt(i));
                if (digits[i] == -1) {
                    return false;
                }
            }

            if (length == 10) {
                int[] coef10 = new int[] {
                        2, 4, 10, 3, 5, 9, 4, 6, 8
                };
                int sum = 0;
                for (int i = 0; i < 9; i++) {
                    sum += digits[i] * coef10[i];
                }
                return digits[9] == (sum % 11) % 10;
            } else if (length == 12) {
                int[] coef11 = new int[] {
                        7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0
                };
                int[] coef12 = new int[] {
                        3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8
                };
                int sum11 = 0;
                int sum12 = 0;
                for (int i = 0; i < 11; i++) {
                    sum11 += digits[i] * coef11[i];
                    sum12 += digits[i] * coef12[i];
                }
                return digits[10] == (sum11 % 11) % 10
                        && digits[11] == (sum12 % 11) % 10;
            }
            return false;
        }

		/**
		 * Registers one receipt position on the driver with name, price, quantity, tax type and
		 * payment method. Payment methods 3 and 7 set one more parameter, and country code and
		 * declaration number are sent only when not blank. A failed registration throws with the
		 * item name.
		 */
		private void registrationFZ54(String item_name, double item_price, double item_quantity, int tax_type, String countryCode, String declarationNumber, int payment_method) throws Exception {
			fptr.setParam(65631, item_name);
			fptr.setParam(65632, item_price);
			fptr.setParam(65633, item_quantity);
			fptr.setParam(65569, tax_type);
			fptr.setParam(1214, payment_method);

			if ((payment_method == 3) || (payment_method == 7)) fptr.setParam(1212, 10);

			if ((countryCode != null) && (countryCode.trim().length() > 0))
				fptr.setParam(1230, countryCode);
			if ((declarationNumber != null) && (declarationNumber.trim().length() > 0))
				fptr.setParam(1231, declarationNumber);

			if (fptr.registration() < 0) { checkError("1001 registration() "+item_name); }
		}

		/**
		 * Registers a position and returns its record for check_goods. With vat_check, a rate of 0
		 * maps to tax type 5, 10 to 2 and any other rate to 7; without it the type is 6. The
		 * record's dsum is quantity times price and vat_sum is that sum times the rate over 100: 3
		 * × 10.50 at 20 gives 31.50 and 6.30.
		 */
		private ContentValues PositionAdd(int good, String item_name, double item_quantity, double item_price, int vat_rate, String countryCode, String declarationNumber, boolean vat_check, int payment_method) throws Exception {
            int tax_type;
            if (vat_check) {
                switch (vat_rate) {
                    case 0:
                        tax_type = 5;
                        break;
                    case 10:
                        tax_type = 2;
                        break;
                    default:
                        tax_type = 7;
                }
            } else tax_type = 6;

			registrationFZ54(item_name, item_price, item_quantity, tax_type, countryCode, declarationNumber, payment_method);
			
			ContentValues contvalues = new ContentValues();
			contvalues.put("good", good); contvalues.put("name", item_name);
			contvalues.put("quantity", item_quantity); contvalues.put("price", item_price);
			double double_temp = item_quantity * item_price;
			contvalues.put("dsum", double_temp); contvalues.put("vat_rate", vat_rate);
			double_temp = double_temp * vat_rate / 100;
			contvalues.put("vat_sum", double_temp); contvalues.put("country", countryCode);
			contvalues.put("gtd", declarationNumber);
			return contvalues;
		}

		/**
		 * Spinner that can't be dismissed while the device works.
		 */
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog( PkoActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Печать чека...");
			mProgressDialog.show();
		}

		protected void onProgressUpdate(String... result) {
			if (result == null || result.length == 0)
				return;
			mProgressDialog.setMessage(result[0]);
		}

		protected void onPostExecute(String s) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (s == null || s.trim().length() == 0) { finish(); }
			else {
				for (long i : print_id_list) {
					long j = i;
					ContentValues contvalues = new ContentValues();
					contvalues.put("pko", 0);
					db.getWritableDatabase().update("sales_return", contvalues, "pko="+j, null);
					db.getWritableDatabase().delete("pkos", "id="+j, null);
				}

				new AlertDialog.Builder( PkoActivity.this).setTitle("Не удалось пробить чек!")
					.setMessage(s).setNegativeButton("Хорошо", null).setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss( DialogInterface arg0) {
						finish();
				}}).show();
			}
		}

		/**
		 * Connects with the firm's settings, logs the cashier in, cancels any receipt left open
		 * and closes an open shift, then loops over print_id_list, taking its head each time. The
		 * driver object is destroyed in every case by the finally block; missing settings return
		 * before it is created.
		 */
		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PkoActivity.this);
			String driverParams = prefs.getString("DEVICE_SETTINGS" + firm_extid, null);
			if (driverParams == null) { return "Необходимо настроить параметры подключения ККМ!"; }

			fptr = new Fptr(getApplicationContext());

			try {
				if (fptr.setSettings(driverParams) < 0) { checkError("2001 setSettings("+driverParams+")"); }

				publishProgress("Установка соединения...");
				if (fptr.open() < 0) { checkError("2002 open()"); }

				// Cashier name from preferences, empty when unset.
				fptr.setParam( 1021, prefs.getString(getString(R.string.prefs_cashier), ""));
				if (fptr.operatorLogin() < 0) { checkError("1002 operatorLogin()"); }

				// If the flag read after checkDocumentClosed is false, the pending receipt is
				// cancelled before anything new starts.
				if (fptr.checkDocumentClosed() < 0) { checkError("2004 checkDocumentClosed()"); }
				if ( !fptr.getParamBool( 65644)) {
					publishProgress("Отмена чека");
					fptr.cancelReceipt();
				}

				fptr.setParam( 65587, 14);
				if (fptr.queryData() < 0) { checkError("2003 SHIFT_STATE"); }
				// the shift has to be closed before a new receipt
				if (fptr.getParamInt( 65592) == 2) {
					publishProgress("Закрытие смены...");
					fptr.setParam( 65546, 0);
					if (fptr.report() < 0) { checkError("1003 report()"); }
					if (fptr.checkDocumentClosed() < 0) { checkError("1004 checkDocumentClosed()"); }
					if (!fptr.getParamBool( 65644)) { fptr.cancelReceipt(); }
				}

                final boolean onerow = prefs.getBoolean(getString(R.string.prefs_onerow_check), false);
                final boolean vat_check = prefs.getBoolean(getString(R.string.prefs_vat_check), false);
                final boolean vat10 = prefs.getBoolean(getString(R.string.prefs_vat10), false);
                final boolean onecheck = prefs.getBoolean(getString(R.string.prefs_onecheck), false);
                final boolean roundadvance = prefs.getBoolean(getString(R.string.prefs_roundadvance), false);
                final String roundname = prefs.getString(getString(R.string.prefs_roundname), "");

				while (print_id_list.size() > 0) {
					long pko_id = print_id_list.get(0);
					Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM pkos WHERE id="+ pko_id, null);
					// Rows no longer in pkos are dropped from the queue.
					if ( !cursor.moveToFirst()) {
						cursor.close();
						print_id_list.remove(0);
						continue;
					}
					String saleid_extid = cursor.getString(cursor.getColumnIndex("saleid"));
					// Rounds to cents: 123.456 becomes 123.46.
					double pkoSum = Math.round(cursor.getDouble( cursor.getColumnIndex("dsum")) * 100) / 100.0;

					String info  = getInfo();

					// These locals shadow the activity's fields; the activity's firm is reached as
					// PkoActivity.this.firm_extid.
					int client_extid = cursor.getInt( cursor.getColumnIndex("client"));
					int firm_extid = cursor.getInt( cursor.getColumnIndex("firm"));
					cursor.close();
					if (firm_extid != PkoActivity.this.firm_extid) continue;

					cursor = db.getReadableDatabase().rawQuery("SELECT name, inn FROM clients WHERE extid="+ client_extid, null);
					String client_name = "", clientINN = "";
					if (cursor.moveToFirst()) {
						client_name = cursor.getString(0);
						clientINN = cursor.getString(1);
					}
					cursor.close();

					String sale_date = ""; String sale_number = ""; String emailphone = "";
					double sale_sum = 0;  double unpaid_sum = 0;

					// For a payment linked to a sale, the sale must exist in sales unless onerow
					// is set. Its sum and contact come from sales, and its unpaid amount, date and
					// number come from the matching row of the list cursor.
					if ( !saleid_extid.isEmpty()) {
						cursor = db.getReadableDatabase().rawQuery("SELECT * FROM sales WHERE extid=?", new String[] {saleid_extid});

						if ((cursor.getCount() == 0) && !onerow) { cursor.close(); throw new Exception("Не удалось найти данные о позициях документа основания для печати чека!"); }

						if (cursor.moveToFirst()) {
							emailphone = cursor.getString( cursor.getColumnIndex("emailphone"));
							sale_sum = Math.round(cursor.getDouble( cursor.getColumnIndex("dsum")) * 100) / 100.0;
						}
						cursor.close();

						Cursor cursor1 = pkoSalesAdapter.getCursor();
						int id_column = cursor1.getColumnIndex("saleid");
						cursor1.moveToFirst();
						do {
							if (saleid_extid.equals( cursor1.getString( id_column))) {
								unpaid_sum = Math.round(cursor1.getDouble( cursor1.getColumnIndex("unpaid")) * 100) / 100.0;
								sale_date = cursor1.getString( cursor1.getColumnIndex("ddate"));
								sale_number = cursor1.getString( cursor1.getColumnIndex("number"));
								break;
							}
						} while (cursor1.moveToNext());
					}

					String pkoList = "" + pko_id;
					// Without onecheck, a payment larger than its sale stops printing unless
					// roundadvance allows the excess.
					if ( !onecheck) {
						if ((sale_sum > 0) && (pkoSum > sale_sum) && !roundadvance) {
							throw new Exception("Сумма оплаты "+decimalFormat.format(pkoSum)+"\n"+
									"больше суммы позиций "+decimalFormat.format(sale_sum)+"\n"+
									"документа основания №"+ sale_number +" от "+ sale_date);
						}
					} else {
						// one receipt for all payments in the list
						for (int i=1; i<print_id_list.size(); i++) pkoList = pkoList +"," + print_id_list.get(i);

						// With onecheck the receipt covers the whole queue: pkoSum becomes the
						// total, csum of every queued row is set to it, and the sale total covers
						// every linked sale, counted as fully unpaid.
						cursor = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM pkos WHERE id IN ("+ pkoList +")", null);
						if (cursor.moveToFirst()) pkoSum = Math.round(cursor.getDouble(0) * 100) / 100.0;
						cursor.close();

						db.getWritableDatabase().execSQL("UPDATE pkos SET csum=? WHERE id IN ("+ pkoList +")", new String[] {"" + pkoSum});

						cursor = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM sales WHERE extid IN (SELECT saleid FROM pkos WHERE id IN ("+ pkoList +") AND saleid IS NOT NULL AND saleid != '')", null);
						if (cursor.moveToFirst()) {
							sale_sum = Math.round(cursor.getDouble(0) * 100) / 100.0;
							unpaid_sum = sale_sum;
						}
						cursor.close();
					}

					// payment method (tag 1214)
					int payment_method;
					// onerow gives 7 and no linked sale gives 3. A sale with nothing paid yet
					// gives 5 for a part payment and 4 for full payment: a sale of 1000 with a
					// payment of 400 gives 5, and with 1000 gives 4. A partly paid sale gives 5
					// with roundadvance and 7 otherwise.
					if (onerow) payment_method = 7;
					else if (saleid_extid.isEmpty()) payment_method = 3;
					else if (unpaid_sum == sale_sum) payment_method = (pkoSum < sale_sum) ? 5 : 4;
					else payment_method = roundadvance ? 5 : 7;

					if (fptr.checkDocumentClosed() < 0) { checkError("2005 checkDocumentClosed()"); }
					if ( !fptr.getParamBool( 65644)) {
						publishProgress("Отмена чека");
						fptr.cancelReceipt();
					}

					publishProgress("Открытие чека...");
					// Client name and number are sent only when both are known, and an invalid
					// number stops printing; emailphone is sent when not blank.
					if ((client_name != null) && (client_name.trim().length() > 0) && (clientINN != null) && (clientINN.trim().length() > 0)) {
						fptr.setParam(1227, client_name.trim());
						if ( !validateINN(clientINN.trim())) throw new Exception("Некорректный ИНН: " + clientINN);
						fptr.setParam(1228, clientINN.trim());
					}
					if ((emailphone != null) && (emailphone.trim().length() > 0)) fptr.setParam(1008, emailphone);

					fptr.setParam(65545, 1);
					if (fptr.openReceipt() < 0) { checkError("2006 openReceipt()"); }

					// Reads the receipt state to get the document number stored with the check.
					fptr.setParam(65587, 15);
					if (fptr.queryData() < 0) { checkError("2007 RECEIPT_STATE"); }
					doc_number = fptr.getParamInt(65598);

					ArrayList<ContentValues> check_goods = new ArrayList<>();

					if ((payment_method == 7) || (payment_method == 3)) {
						// a single position for the whole payment
						registrationFZ54("", pkoSum, 1.0, !vat_check ? 6 : vat10 ? 2 : 7, "", "", payment_method);
						ContentValues item_values = new ContentValues();
						item_values.put("good", 0);
						item_values.put("name", "");
						item_values.put("quantity", 1);
						item_values.put("price", pkoSum);
						item_values.put("dsum", pkoSum);
						item_values.put("vat_rate", 0);
						item_values.put("vat_sum", 0);
						item_values.put("country", "");
						item_values.put("gtd", "");
						check_goods.add(item_values);
					} else {
						Cursor cursor_goods;
						// The goods go to a plain temp_check_goods table, recreated each time,
						// then are grouped by good, name and price, and the receipt uses method 4.
						// Example: payment 250, nothing paid yet, goods A 2 × 100 and B 3 × 50. A
						// goes in whole, leaving 50, and B gets floor(50 / 50) = 1 unit, so the
						// receipt holds A 2 × 100 and B 1 × 50.
						if ((payment_method == 5) && roundadvance) {
							// collect the goods that are covered by the payment, oldest sales first
							db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS temp_check_goods");
							db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS temp_check_goods ( _id INTEGER PRIMARY KEY AUTOINCREMENT, good INTEGER, name TEXT, price NUMERIC, quantity NUMERIC, dsum NUMERIC, vat_rate INTEGER, country TEXT, gtd TEXT)");

							cursor = db.getReadableDatabase().rawQuery("SELECT extid, ddate FROM sales WHERE extid IN (SELECT saleid FROM pkos WHERE id IN ("+ pkoList +") AND saleid IS NOT NULL AND saleid != '') ORDER BY ddate ASC", null);
							String[] sale_ids = new String[cursor.getCount()];
							while (cursor.moveToNext()) sale_ids[cursor.getPosition()] = cursor.getString(0);
							cursor.close();

							Cursor cursor1 = pkoSalesAdapter.getCursor();
							int id_column = cursor1.getColumnIndex("saleid");
							double rest_sum = pkoSum;
							for (int i = 0; i < sale_ids.length; i++) {
								// already paid part of the sale
								double paid_sum = 0;
								cursor1.moveToFirst();
								do {
									if (sale_ids[i].equals( cursor1.getString( id_column))) {
										// Already paid = the row's sum minus its unpaid amount, in
										// cents.
										paid_sum = Math.round((cursor1.getDouble( cursor1.getColumnIndex("dsum")) - cursor1.getDouble( cursor1.getColumnIndex("unpaid"))) * 100) / 100.0;
										break;
									}
								} while (cursor1.moveToNext());

								Cursor cursor2 = db.getReadableDatabase().rawQuery("SELECT good, name, price, quantity, dsum, vat_rate, country, gtd FROM sale_goods WHERE extid=? ORDER BY name ASC, price ASC", new String[] {sale_ids[i]});
								int gci_good = cursor2.getColumnIndex("good");
								int gci_name = cursor2.getColumnIndex("name");
								int gci_quantity = cursor2.getColumnIndex("quantity");
								int gci_dsum = cursor2.getColumnIndex("dsum");
								int gci_vat_rate = cursor2.getColumnIndex("vat_rate");
								int gci_country = cursor2.getColumnIndex("country");
								int gci_gtd = cursor2.getColumnIndex("gtd");
								while (cursor2.moveToNext()) {
									double good_sum = Math.round(cursor2.getDouble( gci_dsum) * 100) / 100.0;
									// Quantities are rounded to whole units here.
									double good_quantity = Math.round(cursor2.getDouble( gci_quantity));
									if ((good_sum <= 0) || (good_quantity <= 0)) continue;
									double good_price = Math.round(good_sum / good_quantity * 100) / 100.0;

									// Goods are skipped whole while the paid amount covers them.
									// The first good it covers only in part loses as many whole
									// units as the paid amount buys. Example: paid 120 against 2 ×
									// 100 leaves one unit worth 100.
									if (paid_sum > 0) {
										if (good_sum <= paid_sum) {
											paid_sum -= good_sum;
											good_sum = 0;
										} else {
											good_quantity -= Math.floor(paid_sum / good_price);
											good_sum = good_quantity * good_price;
											paid_sum = 0;
										}
									}
									if (good_sum == 0) continue;
									// Stops at the first good whose unit price exceeds what is
									// left; a good costing more than the rest is cut to the whole
									// units the rest can buy.
									if (rest_sum < good_price) break;

									if (rest_sum < good_sum) {
										good_quantity = Math.floor(rest_sum / good_price);
										good_sum = good_quantity * good_price;
										rest_sum = 0;
									} else rest_sum = Math.round((rest_sum - good_sum) * 100) / 100.0;

									ContentValues good_values = new ContentValues();
									good_values.put("good", cursor2.getString( gci_good));
									good_values.put("name", cursor2.getString( gci_name));
									good_values.put("quantity", good_quantity);
									good_values.put("price", good_price);
									good_values.put("dsum", good_sum);
									good_values.put("vat_rate", cursor2.getInt( gci_vat_rate));
									good_values.put("country", cursor2.getString( gci_country));
									good_values.put("gtd", cursor2.getString( gci_gtd));
									db.getWritableDatabase().insert("temp_check_goods", null, good_values);
									if (rest_sum <= 0) break;
								}
								cursor2.close();
								if (rest_sum <= 0) break;
							}

							cursor_goods = db.getReadableDatabase().rawQuery("SELECT good, name, price, SUM(quantity) AS quantity, SUM(dsum) AS dsum, MAX(vat_rate) AS vat_rate, MAX(country) AS country, MAX(gtd) AS gtd FROM temp_check_goods GROUP BY good, name, price ORDER BY name ASC, price ASC", null);
							payment_method = 4;
						} else if (onecheck) {
							cursor_goods = db.getReadableDatabase().rawQuery("SELECT good, name, price, SUM(quantity) AS quantity, SUM(dsum) AS dsum, MAX(vat_rate) AS vat_rate, MAX(country) AS country, MAX(gtd) AS gtd FROM sale_goods WHERE extid IN (SELECT saleid FROM pkos WHERE id IN ("+ pkoList +") AND saleid IS NOT NULL AND saleid != '') GROUP BY good, name, price ORDER BY name ASC, price ASC", null);
						} else {
							cursor_goods = db.getReadableDatabase().rawQuery("SELECT * FROM sale_goods WHERE extid=? ORDER BY name ASC, price ASC", new String[] {saleid_extid});
						}

						int gci_good = cursor_goods.getColumnIndex("good");
						int gci_name = cursor_goods.getColumnIndex("name");
						int gci_quantity = cursor_goods.getColumnIndex("quantity");
						int gci_dsum = cursor_goods.getColumnIndex("dsum");
						int gci_vat_rate = cursor_goods.getColumnIndex("vat_rate");
						int gci_country = cursor_goods.getColumnIndex("country");
						int gci_gtd = cursor_goods.getColumnIndex("gtd");
						double goods_sum = 0;
						// Positions with zero or negative quantity or sum are skipped. A price
						// rounded to cents can miss the sum: 3 units for 10.00 give 3.33 and 9.99,
						// a difference of -0.01, so one unit goes at 3.34 and two at 3.33, 10.00
						// in total. A positive difference moves units a cent down instead.
						try { while (cursor_goods.moveToNext()) {
							double item_quantity = cursor_goods.getDouble( gci_quantity);
							double item_sum = Math.round(cursor_goods.getDouble( gci_dsum) * 100) / 100.0;
							if ((item_quantity <= 0) || (item_sum <= 0)) continue;
							goods_sum += item_sum;
							double item_price = Math.round(item_sum / item_quantity * 100) / 100.0;
							double difference = item_quantity * item_price - item_sum;
							if ((difference < 0.00499) && (difference > -0.00501)) {
								check_goods.add(PositionAdd(cursor_goods.getInt( gci_good), cursor_goods.getString( gci_name), item_quantity, item_price,
										cursor_goods.getInt( gci_vat_rate), cursor_goods.getString( gci_country), cursor_goods.getString( gci_gtd), vat_check, payment_method));
							} else {
								// split the position so that its sum matches to a cent
								double split_quantity = Math.round(difference / 0.01 * 1000) / 1000.0;
								double split_price;
								if (split_quantity > 0) split_price = item_price - 0.01;
								else if (split_quantity < 0) {
									split_quantity = -split_quantity;
									split_price = item_price + 0.01;
								} else split_price = item_price;
								check_goods.add(PositionAdd(cursor_goods.getInt( gci_good), cursor_goods.getString( gci_name), item_quantity - split_quantity, item_price,
										cursor_goods.getInt( gci_vat_rate), cursor_goods.getString( gci_country), cursor_goods.getString( gci_gtd), vat_check, payment_method));
								check_goods.add(PositionAdd(cursor_goods.getInt( gci_good), cursor_goods.getString( gci_name), split_quantity, split_price,
										cursor_goods.getInt( gci_vat_rate), cursor_goods.getString( gci_country), cursor_goods.getString( gci_gtd), vat_check, payment_method));
							}
						}
						} finally { cursor_goods.close(); }
						// From here on, sale_sum means the total of the goods actually registered.
						sale_sum = Math.round(goods_sum * 100) / 100.0;

						if (pkoSum > sale_sum) {
							// the rest of the payment goes as a separate position
							if (roundname.isEmpty()) payment_method = 7;
							double round_sum = pkoSum - sale_sum;
							registrationFZ54(roundname, round_sum, 1.0, !vat_check ? 6 : vat10 ? 2 : 7, "", "", payment_method);
							ContentValues round_values = new ContentValues();
							round_values.put("good", 0);
							round_values.put("name", roundname);
							round_values.put("quantity", 1);
							round_values.put("price", round_sum);
							round_values.put("dsum", round_sum);
							// The record's rate is 0, 10 or 20, matching the tax type chosen
							// above; its VAT sum stays 0.
							round_values.put("vat_rate", !vat_check ? 0 : vat10 ? 10 : 20);
							round_values.put("vat_sum", 0);
							round_values.put("country", "");
							round_values.put("gtd", "");
							check_goods.add(round_values);
						}
					}

					publishProgress("Оплата...");
					// For a part payment without roundadvance, the receipt carries the sale's full
					// goods. The part already paid (sale_sum - unpaid_sum) and the part still owed
					// after this payment (unpaid_sum - pkoSum) are entered as payment types 2 and
					// 3 before this payment as type 0. Example: sale 1000, unpaid 600 and payment
					// 250 give 400, 350 and 250, 1000 in total.
					if ( !roundadvance && (pkoSum < sale_sum) && (payment_method != 7) && (payment_method != 3)) {
						if (unpaid_sum < sale_sum) {
							fptr.setParam(65564, 2);
							fptr.setParam(65565, sale_sum - unpaid_sum);
							if (fptr.payment() < 0) { checkError("2011 payment()"); }
						}
						if (pkoSum < unpaid_sum) {
							fptr.setParam(65564, 3);
							fptr.setParam(65565, unpaid_sum - pkoSum);
							if (fptr.payment() < 0) { checkError("2012 payment()"); }
						}
					}
					fptr.setParam(65564, 0);
					fptr.setParam(65565, pkoSum);
					if (fptr.payment() < 0) { checkError("2010 payment()"); }

					publishProgress("Закрытие чека");
					if (fptr.closeReceipt() < 0) { checkError("2009 closeReceipt()"); }

					// Retries until the device answers; each failure shows the driver's message on
					// the UI thread, and the background thread stays in this loop until then.
					while (fptr.checkDocumentClosed() < 0) {
						runOnUiThread(new Runnable() { @Override public void run() {
							Toast.makeText(PkoActivity.this, fptr.errorDescription(), Toast.LENGTH_SHORT).show();
						}});
					}

					// When the flag checked above is true, continuePrint runs (retried until it
					// succeeds) if the second flag reads false. The receipt is then stored in
					// checks, its positions in check_goods under a new 32-character uuid, and one
					// line in kkm_log. With onecheck that single receipt covers the whole queue,
					// so the queue is emptied.
					if (fptr.getParamBool(65644)) {
						if ( !fptr.getParamBool(65709)) {
							while (fptr.continuePrint() < 0) {
								runOnUiThread(new Runnable() { @Override public void run() {
									Toast.makeText(PkoActivity.this,
											String.format("Не удалось напечатать документ (Ошибка \"%s\"). Устраните неполадку и повторите.", fptr.errorDescription()),
											Toast.LENGTH_SHORT).show();
								}});
							}
						}

						String uuid = UUID.randomUUID().toString().replace("-", "");
						String check_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
						ContentValues check_values = new ContentValues();
						check_values.put("uuid", uuid);
						check_values.put("saleid", saleid_extid);
						check_values.put("number", doc_number);
						check_values.put("ddate", check_date);
						check_values.put("emailphone", emailphone);
						check_values.put("info", info);
						check_values.put("dsum", pkoSum);
						check_values.put("firm", PkoActivity.this.firm_extid);
						check_values.put("pko", pko_id);
						db.getWritableDatabase().insert("checks", null, check_values);

						for (ContentValues good_values : check_goods) {
							good_values.put("uuid", uuid);
							db.getWritableDatabase().insert("check_goods", null, good_values);
						}

						check_values.clear();
						check_values.put("uuid", uuid);
						check_values.put("number", doc_number);
						check_values.put("ddate", check_date);
						check_values.put("info", "Продажа");
						check_values.put("dsum", pkoSum);
						check_values.put("firm", PkoActivity.this.firm_extid);
						db.getWritableDatabase().insert("kkm_log", null, check_values);

						print_id_list.remove(0);
						if (onecheck) print_id_list.clear();
						continue;
					}

					// Otherwise the receipt is cancelled and the error ends the task, so
					// onPostExecute deletes the rest of the queue.
					fptr.cancelReceipt();
					return "Документ не закрылся";
				}

				// An empty result means every queued payment was printed.
				fptr.close();
				return "";
			} catch (Exception e) {
			    // The message, or the exception's own text when there is no message, goes back to
			    // onPostExecute.
			    String msg = e.getMessage();
				return (msg != null) ? msg : e.toString();
			} finally {
				fptr.destroy();
			}
		}

	}
	
	

	/**
	 * Opens the device for the current firm and reads how many documents are still waiting to be
	 * sent. It returns a warning with that count and the oldest one's date, or "" when none wait
	 * or no settings exist. onPostExecute shows any non-empty result, errors included, in a
	 * dialog; nothing else changes.
	 */
	private final class IsnotsendAsyncTask extends AsyncTask<String, String, String> {
		private ProgressDialog mProgressDialog;
		private IFptr fptr;

		private void checkError() throws Exception  {
			String error_description = String.format("%d [%s]", fptr.errorCode(), fptr.errorDescription());
			throw new Exception(error_description);
		}

		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog( PkoActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Проверка состояния ФН...");
			mProgressDialog.show();
		}

		protected void onProgressUpdate(String... result) {
			if (result == null || result.length == 0) return;
			mProgressDialog.setMessage(result[0]);
		}

		protected void onPostExecute(String s) {
			if (mProgressDialog.isShowing()) mProgressDialog.dismiss();

			if (s != null && s.trim().length() != 0) new AlertDialog.Builder( PkoActivity.this).setTitle("Внимание!").setMessage(s)
				.setNegativeButton(R.string.OK, null).show();
		}

		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... args) {
			@SuppressLint("CommitPrefEdits") final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PkoActivity.this);
			String driverParams = prefs.getString("DEVICE_SETTINGS" + firm_extid, null);
			String result = "";
			if (driverParams == null) return "";
			fptr = new Fptr(getApplicationContext());

			try {
				if (fptr.setSettings(driverParams) < 0) checkError();

				publishProgress("Установка соединения...");
				if (fptr.open() < 0) checkError();
				
				publishProgress("Проверка связи...");
				fptr.setParam( 65622, 1);
				if (fptr.fnQueryData() < 0) checkError();
				// A positive count builds the warning; the date is written as dd.MM.yy HH:mm:ss.
				long msgcount = fptr.getParamInt( 65625);
				if (msgcount > 0) {
					String odftime = new SimpleDateFormat("dd.MM.yy HH:mm:ss").format( fptr.getParamDateTime( 65590));
					result = "Не отправлено в ОФД документов: "+ msgcount +"\nДата самого старого: "+ odftime;
				} 
				
				fptr.close();
			} catch (Exception e) {
				String str = e.getMessage();
				result = (str != null) ? str : e.toString();
			} finally { fptr.destroy();
			}
			return result;

		}

	}

	/**
	 * Calls Common.enableLocationsUpdates with false and closes the adapter's current cursor;
	 * earlier cursors were already closed by changeCursor.
	 */
	@Override
	protected final void onDestroy() {
		Common.enableLocationsUpdates( locationManager, false);
		pkoSalesAdapter.getCursor().close();
		super.onDestroy();
	}	

	/**
	 * With tracking on, the screen closes when the GPS provider is not allowed. In demo mode a
	 * hint about entering the sum or ticking documents is shown on every resume.
	 */
	@Override
	protected final void onResume() {
		super.onResume();

		@SuppressLint("CommitPrefEdits") final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean(getString(R.string.prefs_tracking), false)) {
			if (!android.provider.Settings.Secure.getString( getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
				finish();
				return;
			}
		}
		if (newip.equals(getString(R.string.demomode))) {
			Toast toast = Toast.makeText(PkoActivity.this, "Введите сумму или укажите документы, с учетом которых производится оплата", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Text of the info field, read both when saving and when printing each receipt.
	 */
	private final String getInfo() {
		String info = ((TextView)findViewById(R.id.editText_PKO_info)).getText().toString();
		return info;
	}
}
