/*
 * Edits one goods-return document for a client, keeping its lines in a temporary SQLite table
 * while the activity runs; only the Yes button of the close dialog copies the header into
 * retorders and the lines into retorders_goods. onCreate reads preferences, creates the temp
 * table, and then either loads an existing return into it or allocates a new id and number in
 * fillRetorderHeader. It then builds a goods catalogue list whose cursor comes from
 * getCursor_listViewGoods. Header fields are edited in RetorderHeader and quantities in
 * RetorderQuantity; both are started for a result that onActivityResult folds back into the
 * fields, the totals line and the list. For a new return with a known client, the Create*Dialog
 * methods pick shop, contract, firm, price type and operation type, and a changed price type
 * reprices the temp rows in RecalcIfNewPrice.
 */
package com.dalriria.agent.ActivityRetorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.Connection.AddLog;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * The *_extid fields hold the header choices of the return. They are sent to RetorderHeader,
 * compared against its result to set retorder_changed, and written into the retorders row on save.
 */
public final class RetorderActivity extends Activity{

	/**
	 * Obtained from mdbOpenHelper.getInstance in onCreate and closed in onDestroy; every query in
	 * this class goes through it.
	 */
	private SQLiteOpenHelper db;
	private ListView listView_RetorderGoods;
	private TextView button_goods_filter;
	private AlertDialog closeDialog;
	/**
	 * Request codes that let onActivityResult tell the quantity screen's result from the header
	 * screen's result.
	 */
	private final int QUANTITY_DIALOG_ID = 301;
	private final int CALLED_HEADER_ACTIVITY = 302; 
	/**
	 * goods_parent is the group whose children the catalogue shows; 0 means the top level, and
	 * search, filter changes and repricing reset it to this value.
	 */
	private final int TOP_PARENT_ID = 0;
	private int goods_parent = TOP_PARENT_ID;
	private short stock_extid = 0;
	private short firm_extid = 0;
	private short pricelist_extid = 0;
	private short dtype_extid = 0;
	private int magazin_extid = 0;
	private int client_extid = 0;
	private int contract_extid = 0;
	/**
	 * retorder_date is either read from the stored row or set to "%Y-%m-%d %H:%M:%S" for a new
	 * return; info starts empty and is compared with equals against the header result.
	 */
	private String retorder_date,info = "";
	/**
	 * Key of the retorders row and of its retorders_goods lines; a new return gets MAX(id)+1 in
	 * fillRetorderHeader.
	 */
	private long retorder_id;
	private AlertDialog contractDialog;
	/**
	 * Parallel arrays filled by CreatePricelistDialog: ids at index i match names at index i.
	 * GetContractDebt only adopts a contract's price type when it appears in the ids array.
	 */
	private short[] pricelistsArray0 = new short[0];
	private String[] pricelistsArray1 = new String[0];
	private AlertDialog pricelistsDialog;
	/**
	 * Read from the agents table; when it equals the demomode string, hint toasts are shown.
	 */
	private String    newip = "";
	private String    retorder_number;
	private boolean   prefs_local_search_goods,prefs_retcontrol,prefs_goodnogroups,prefs_mxnogroup;
	private boolean   prefs_notbaseunit_ret,prefs_widelines,prefs_use_contracts_retorder;
	private boolean   prefs_ctype_ontop = false,prefs_total_quantity = false,prefs_retorders_dtype = false;
	private int       sales_history;
	private OpenGroupAdapter listView_goodsOpen_Adapter;
	private SimpleCursorAdapter listViewGoods_Adapter;
	private DecimalFormat roundFormat,decimalFormat,decimalFormatQ;
	private boolean   prefs_show_icons = false;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	/**
	 * Stays true for a return started with retorder_id 0; for a stored return it comes from the
	 * "isnew" extra, and true there means a copy that gets a fresh id.
	 */
	private boolean isnew = true;
	/**
	 * Set when a stored, non-copied return has sent=1; it blocks the header result, the filter
	 * button and item clicks.
	 */
	private boolean open_view_only = false;
	/**
	 * Rounding setting read from the agents row and forwarded to RetorderQuantity.
	 */
	private short toround;
	private StringBuilder stringBuilder;
	/**
	 * Only when this is true and the temp table has rows does the close button offer to save;
	 * otherwise closing discards silently.
	 */
	private boolean retorder_changed = false;
	/**
	 * Index into Common.filterArray and Common.filterName; the filterArray value at this index
	 * (negative codes or a positive mx id) picks the query shape.
	 */
	private int goods_filter = 0;
	private float good_price;

	/**
	 * Column index of "quantity" in the current catalogue cursor, refreshed on every
	 * getCursor_listViewGoods call.
	 */
	private static int ci_quantity = -1;

	/**
	 * Scratch value used by the view binder while drawing one history cell.
	 */
	private long history_id;
	/**
	 * Holds two formats: "(id,id,...)" of recent order ids, or a "WHERE client=... ddate IN (...)"
	 * clause for salehist. A leading 'W' is how the binder and query builder tell them apart; an
	 * empty string means no history.
	 */
	private String orders_history_IN;
	/**
	 * Slots 0 and 1 hold the two newest history keys, used to colour history cells; slot 2 is
	 * scratch while reading order ids.
	 */
	private long[] orders_history = new long[3];
	/**
	 * Before the catalogue query this holds the client's ctype id; afterwards it is replaced by
	 * the column index of "ctype", or -1 when that column is absent.
	 */
	private int ctype;
	
	/**
	 * The -3 filter query spells this name literally, so renaming the table needs both places
	 * changed.
	 */
	private final String TEMP_TABLE = "temp_retorders_goods"; 
	/**
	 * Shared buffer for inserts and updates; every user clears it first so no column leaks between
	 * statements.
	 */
	private ContentValues contvalues = new ContentValues();
	private InputMethodManager imm;
	/**
	 * While search_on is true, the catalogue query filters on namelow with search_name bound to
	 * every placeholder.
	 */
	private boolean search_on = false;
	private String search_name = "";
	private boolean prefs_search_start = false;
	/**
	 * When set, closing a breadcrumb group jumps to the parent stored in goods_subgroups instead
	 * of the breadcrumb's own parent.
	 */
	private boolean hide_opened;
	/**
	 * True when clients_contracts has any row; GetContractDebt then sums contracts_debts instead
	 * of reading clients.debt.
	 */
	private boolean use_contracts_debts;
	/**
	 * Kept as eight digits, year then month then day, in both the default and the date-picker
	 * paths.
	 */
	private String deliverydate = "";
	/**
	 * True when goods_units has any row; forwarded to RetorderQuantity.
	 */
	private boolean useunits;
	private boolean prefs_askdate = false;

	/**
	 * Handles both child screens. Each branch marks the return as changed and logs, and the totals
	 * line is recomputed after quantity edits.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case CALLED_HEADER_ACTIVITY:
				// A view-only return ignores whatever the header screen sent back.
				if(open_view_only)
					break;
				// Each header value is compared with the current field; only a real difference
				// sets retorder_changed, so an unchanged header leaves the close button silent.
				Bundle bundle = data.getExtras();
				if(dtype_extid != bundle.getShort("dtype_extid")){
					dtype_extid = bundle.getShort("dtype_extid");
					retorder_changed = true;
				}
				if(stock_extid != bundle.getShort("stock_extid")){
					stock_extid = bundle.getShort("stock_extid");
					retorder_changed = true;
				}
				if(firm_extid != bundle.getShort("firm_extid")){
					firm_extid = bundle.getShort("firm_extid");
					retorder_changed = true;
				}
				// Tracks a price-type change separately because only that and a client change
				// require repricing the temp lines.
				boolean refresh_prices = false;
				if(pricelist_extid != bundle.getShort("pricelist_extid")){
					pricelist_extid  = bundle.getShort("pricelist_extid");
					retorder_changed = true;
					refresh_prices   = true;
				}
				boolean client_changed = false;
				if(client_extid != bundle.getInt("client_extid")){
					client_extid   = bundle.getInt("client_extid");
					retorder_changed = true;
					client_changed   = true;
				}
				if(magazin_extid != bundle.getInt("magazin_extid")){
					magazin_extid  = bundle.getInt("magazin_extid");
					retorder_changed = true;
				}
				if(contract_extid != bundle.getInt("contract_extid")){
					contract_extid = bundle.getInt("contract_extid");
					retorder_changed = true;
				}
				// TextUtils.equals is used because deliverydate can be null when read from a
				// stored row.
				if(!TextUtils.equals(deliverydate, bundle.getString("deliverydate"))){
					deliverydate = bundle.getString("deliverydate");
					retorder_changed = true;
				}
				if(!info.equals(bundle.getString("info"))){
					info = bundle.getString("info");
					retorder_changed = true;
				}
				// The client may have changed, so the name label is reloaded from clients by
				// extid.
				Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid="+client_extid, null);
				if(cursor.moveToFirst())
					((TextView)findViewById(R.id.textView_OrderClient)).setText(cursor.getString(0));
				cursor.close();
				// Debt and info text depend on client, firm and contract, so they are refreshed
				// before any repricing.
				GetContractDebt();
				if(refresh_prices || client_changed)
					RecalcIfNewPrice(client_changed);
				Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
				AddLog.add_ret_log(104, db, TEMP_TABLE, retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
				break;
			// The result code is not checked: returning from the quantity screen in any way counts
			// as a change.
			case QUANTITY_DIALOG_ID:
				retorder_changed = true;
				// Under the -3 filter the list is built from the temp table itself, so added or
				// removed lines need a new cursor; other filters only redraw.
				if(Common.filterArray[goods_filter] == -3)
					refillListView();
				else
					listViewGoods_Adapter.notifyDataSetInvalidated();
				Cursor cur;
				// Totals: SUM(dsum) with either the line count or, with prefs_total_quantity,
				// SUM(wt). For example, three lines worth 1234.5 show "Итого(3): 1'234.50".
				if(prefs_total_quantity)
					cur = db.getReadableDatabase().rawQuery("SELECT SUM(dsum), SUM(wt) FROM "+TEMP_TABLE, null);
				else
					cur = db.getReadableDatabase().rawQuery("SELECT SUM(dsum), COUNT(*) FROM "+TEMP_TABLE, null);
				if(cur.moveToFirst())
					((TextView)findViewById(R.id.textView_OrderSum)).setText("Итого("+(!prefs_total_quantity ? cur.getString(1) : roundFormat.format(cur.getFloat(1)))+"): "+decimalFormat.format(cur.getDouble(0)));
				cur.close();
				AddLog.add_ret_log(103, db, TEMP_TABLE, retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
				break;
		}
	}

	/**
	 * Back first leaves search, then closes the last opened group in the breadcrumb list, and only
	 * at the top level acts like the close button.
	 */
	@Override
	public final void onBackPressed(){
		if(search_on)
			findViewById(R.id.imageView_goodsSearchOFF).performClick();
		else if(listView_goodsOpen_Adapter.getCount() > 0)
			CloseParent(listView_goodsOpen_Adapter.getCount()-1);
		else
			findViewById(R.id.button_order_close).performClick();
	}

	/**
	 * Goes back out of the breadcrumb group at position. The list is refilled for the new parent
	 * and scrolled so the group just closed is visible.
	 */
	private void CloseParent(int position){
		// groupid and getParent are read before setParent changes the adapter's contents.
		int currentParent = listView_goodsOpen_Adapter.groupid[position];
		goods_parent = listView_goodsOpen_Adapter.getParent(position);
		// With hide_opened, deeper breadcrumb entries jump to the goods_subgroups parent with the
		// highest islevel; position 0 keeps the adapter's parent.
		if(hide_opened && position > 0){
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT parent FROM goods_subgroups WHERE extid="+currentParent+" ORDER BY islevel DESC LIMIT 1", null);
			if(cursor.moveToFirst())
				goods_parent = cursor.getInt(0);
			cursor.close();
		}
		listView_goodsOpen_Adapter.setParent(goods_parent);
		refillListView();
		// Scans the new cursor for the row whose extid equals the closed group and selects it; if
		// none matches, the list stays at the top.
		Cursor cursor = listViewGoods_Adapter.getCursor();
		if(cursor.moveToFirst())
			do
				if(currentParent == cursor.getInt(Common.ci_extid)){
					listView_RetorderGoods.setSelection(cursor.getPosition());
					break;
				}
			while(cursor.moveToNext());
	}

	/**
	 * Sets up the whole screen. The temp table must exist before fillRetorderHeader fills it, and
	 * fillRetorderHeader must run before the dialogs and the catalogue, which depend on the client
	 * and price type.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState){
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_layout);
		// When prefs_auto_time is on, automatic time and time zone are switched back on if they
		// read "0". Any exception, including a null setting value, is swallowed.
		try{
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false)){
				if(android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME).contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME, "1");
				if(android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE, "1");
			}
		}
		catch(Exception e){
		}
		((TextView)findViewById(R.id.header_goods_name)).setText("Возврат");
		// Keeps the screen on while the return is being edited.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		db = mdbOpenHelper.getInstance(this);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Shows the stored update notice once per creation when the flag is set and the text is
		// non-empty.
		if (settings.getBoolean(getString(R.string.prefs_needupdate), false) && settings.getString(getString(R.string.prefs_needupdate_string), "").length()>0){
			new AlertDialog.Builder(this)
			.setMessage(settings.getString(getString(R.string.prefs_needupdate_string), ""))
			.setPositiveButton("ОК", null)
			.show();
		}
		// Without the GPS preference, locationManager and telephonyManager stay null and are
		// passed to Common as null.
		boolean petcha = settings.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false);
		if (petcha){
			try{
				startService(new Intent(this, gpsHandler.class));
			}
			catch(IllegalStateException e){
			}
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		Common.initLocations(locationManager,telephonyManager, petcha);
		// Makes sure the photo folder exists before row icons look up files in it.
		if(BitmapStatic.goodsPhotosFolder != null && !BitmapStatic.goodsPhotosFolder.exists())
			BitmapStatic.goodsPhotosFolder.mkdirs();
		BitmapStatic.ResizeIconResource(R.drawable.mode_nophoto);
		// roundFormat gives at most two decimals with a dot, so 3.456 becomes "3.46" and
		// Float.valueOf can parse it back. decimalFormat always shows two decimals with apostrophe
		// grouping, so 12345.5 becomes "12'345.50".
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		roundFormat = new DecimalFormat("#.##",otherSymbols);
		otherSymbols.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00", otherSymbols);
		decimalFormatQ = new DecimalFormat("",otherSymbols);
		decimalFormatQ.setGroupingUsed(false);
		decimalFormatQ.setMaximumFractionDigits(toround);
		decimalFormatQ.setMinimumIntegerDigits(1);
		// The save dialog is built once here and only shown later by the close button.
		prepareCloseDialog();
		// Closing repeats the auto-time check, then either discards, warns about the return limit,
		// or asks whether to save.
		findViewById(R.id.button_order_close).setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				try{
					if(PreferenceManager.getDefaultSharedPreferences(RetorderActivity.this).getBoolean(getString(R.string.prefs_auto_time), false)){
						if(android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME).contentEquals("0"))
							android.provider.Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME, "1");
						if(android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
							android.provider.Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE, "1");
					}
				}
				catch(Exception e){
				}
				// Counts the temp lines; an empty return is never offered for saving.
				Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM "+TEMP_TABLE, null);
				int howmanyrecords = c.getCount();
				c.close();
				// Nothing changed or no lines: the temp table is dropped and the caller gets
				// RESULT_CANCELED.
				if(!retorder_changed || howmanyrecords == 0){
					AddLog.add_ret_log(107, db, "retorders_goods", retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
					db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+TEMP_TABLE);
					setResult(RESULT_CANCELED);
					finish();
				}
				else{
					// Return limit check. debtlimit stays -1 when rlimits has no row for this
					// client and shop, which skips the whole check.
					float debtlimit = -1;
					Cursor cursor = db.getReadableDatabase().rawQuery("SELECT dsum FROM rlimits WHERE client="+client_extid+" AND magazin="+magazin_extid, null);
					if(cursor.moveToFirst()){
						debtlimit = cursor.getFloat(0);
					}
					cursor.close();
					if(debtlimit >= 0){
						Time now = new Time();
						now.setToNow();
						// Subtracts other returns of this client and shop dated from today on; a
						// stored "YYYY-MM-DD HH:MM:SS" compares greater than today's bare date as
						// text, so returns made today count too. Example: limit 1000 and 700
						// already returned leaves 300.
						cursor = db.getReadableDatabase().rawQuery("SELECT SUM( dsum) FROM retorders WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND id !="+retorder_id+" AND ddate > '"+now.format("%Y-%m-%d")+"'", null);
						if(cursor.moveToFirst()){
							if(debtlimit < cursor.getFloat(0))
								debtlimit = 0;
							else
								debtlimit -= cursor.getFloat(0);
						}
						cursor.close();
						// If the remaining limit covers this return's total, debtlimit becomes -1
						// and no warning appears. With 300 left, a total of 250 passes and a total
						// of 400 warns with "300".
						cursor = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM "+TEMP_TABLE, null);
						cursor.moveToFirst();
						if(debtlimit >= cursor.getFloat(0))
							debtlimit = -1;
						cursor.close();
					}
					// The warning's negative button only closes the dialog so lines can be edited;
					// the positive button discards the return.
					if(debtlimit >= 0){
						AlertDialog alertDialog = new AlertDialog.Builder(RetorderActivity.this)
						.setTitle("Превышен лимит на возврат: "+roundFormat.format(debtlimit))
						.setIcon(R.drawable.back)
						.setNegativeButton("Продолжить", null)
						.setPositiveButton("Закрыть без сохранения", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								AddLog.add_ret_log(106, db, "retorders_goods", retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
								db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+TEMP_TABLE);
								setResult(RESULT_CANCELED);
								finish();
							}
						})
						.show();
						// Looks up the platform "icon" view inside the dialog so that tapping the
						// icon also cancels it.
						final AlertDialog dialog = alertDialog;
						int dialogIcon = alertDialog.getContext().getResources().getIdentifier("icon", "id", "android");
						View iconView = alertDialog.findViewById(dialogIcon);
						iconView.setOnClickListener(new OnClickListener(){
							public void onClick(View v){
								dialog.cancel();
							}
						});
					}
					else{
						// Limit passed or not configured: ask whether to save.
						closeDialog.show();
					}
				}
			}
		});
		// Hands every header value to RetorderHeader; the same keys are read back in
		// onActivityResult under CALLED_HEADER_ACTIVITY.
		findViewById(R.id.button_order_header).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(RetorderActivity.this, RetorderHeader.class);
				intent.putExtra("newip", newip);
				intent.putExtra("open_view_only", open_view_only);
				intent.putExtra("firm_extid", firm_extid);
				intent.putExtra("pricelist_extid", pricelist_extid);
				intent.putExtra("stock_extid", stock_extid);
				intent.putExtra("dtype_extid", dtype_extid);
				intent.putExtra("client_extid", client_extid);
				intent.putExtra("magazin_extid", magazin_extid);
				intent.putExtra("contract_extid", contract_extid);
				intent.putExtra("prefs_use_contracts_retorder", prefs_use_contracts_retorder);
				intent.putExtra("prefs_retorders_dtype", prefs_retorders_dtype);
				intent.putExtra("info", info);
				intent.putExtra("deliverydate", deliverydate);
				intent.putExtra("prefs_askdate", prefs_askdate);
				startActivityForResult(intent, CALLED_HEADER_ACTIVITY);
			}
		});
		// Defaults may be stored as int or long; getInt throws on a long value, so the catch
		// rereads it with getLong. Both are cast to short.
		try{
			stock_extid = (short)settings.getInt(getString(R.string.prefs_stockDefault),0);
		}
		catch(Exception e){
			stock_extid = (short)settings.getLong(getString(R.string.prefs_stockDefault),0);
		}
		try{
			firm_extid = (short)settings.getInt(getString(R.string.prefs_firmDefault),0);
		}
		catch(Exception e){
			firm_extid = (short)settings.getLong(getString(R.string.prefs_firmDefault),0);
		}
		try{
			pricelist_extid = (short)settings.getInt(getString(R.string.prefs_pricelistDefault),0);
		}
		catch(Exception e){
			pricelist_extid = (short)settings.getLong(getString(R.string.prefs_pricelistDefault),0);
		}
		try{
			dtype_extid = (short)settings.getInt(getString(R.string.prefs_dtypeDefault),0);
		}
		catch(Exception e){
			dtype_extid = (short)settings.getLong(getString(R.string.prefs_dtypeDefault),0);
		}
		prefs_widelines = settings.getBoolean(getString(R.string.prefs_widelines), true);
		prefs_notbaseunit_ret = settings.getBoolean(getString(R.string.prefs_notbaseunit_ret), false);
		prefs_goodnogroups = settings.getBoolean(getString(R.string.prefs_goodnogroups), false);
		prefs_use_contracts_retorder = settings.getBoolean(getString(R.string.prefs_use_contracts_retorder), true);
		// The history depth is stored as text; blank or non-numeric text falls back to 4, and 0
		// disables history in getCursor_listViewGoods.
		try{
			sales_history = Integer.parseInt(settings.getString(getString(R.string.prefs_sales_history), "4").trim());
		}
		catch(Exception e){
			sales_history = 4;
		}
		prefs_local_search_goods = settings.getBoolean(getString(R.string.prefs_local_search_goods), false);
		prefs_search_start = settings.getBoolean(getString(R.string.prefs_search_start), false);
		prefs_show_icons = settings.getBoolean(getString(R.string.prefs_show_icons), false);
		prefs_ctype_ontop = settings.getBoolean(getString(R.string.prefs_ctype_ontop), true);
		prefs_total_quantity = settings.getBoolean(getString(R.string.prefs_total_quantity), false);
		prefs_retorders_dtype = settings.getBoolean(getString(R.string.prefs_retorders_dtype), false);
		prefs_askdate = settings.getBoolean(getString(R.string.prefs_retorder_askdate), false);
		prefs_mxnogroup = settings.getBoolean(getString(R.string.prefs_mxnogroup), false);
		prefs_retcontrol = settings.getBoolean(getString(R.string.prefs_retcontrol), false);
		// Without return control the amount column header is blanked.
		if(!prefs_retcontrol)
			((TextView)findViewById(R.id.header_goods_amount)).setText("");
		stringBuilder = new StringBuilder();
		// CREATE IF NOT EXISTS keeps any rows already in the table; only the stored-return path of
		// fillRetorderHeader empties it.
		SQLiteDatabase mdb = db.getWritableDatabase();
		mdb.beginTransaction();
		mdb.execSQL("CREATE TABLE IF NOT EXISTS " + TEMP_TABLE + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, good INTEGER, quantity NUMERIC, price NUMERIC, dsum NUMERIC, unit INTEGER, multiplier NUMERIC, dtype INTEGER, wt NUMERIC)");
		try{
			mdb.setTransactionSuccessful();
		}
		finally{
			mdb.endTransaction();
		}
		// Existence probes: one row is enough to decide whether units and contract debts are in
		// use.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT good FROM goods_units LIMIT 1", null);
		useunits = cursor.getCount()>0;
		cursor.close();
		cursor = db.getReadableDatabase().rawQuery("SELECT extid FROM clients_contracts LIMIT 1", null);
		use_contracts_debts = cursor.getCount()>0;
		cursor.close();
		// The filter index is first derived for no client and shop; fillRetorderHeader may then
		// set it to 2 for a stored return, and CreateMagazinDialog recomputes it once the shop is
		// known.
		button_goods_filter = (Button)findViewById(R.id.button_goods_filter);
		goods_filter = 0;
		goods_filter = Common.fill_mx_array(db.getReadableDatabase(), 0, 0, goods_filter, button_goods_filter, 0, 1);
		// For a new return with a client from the intent, the selection dialogs run right after
		// the header is filled.
		fillRetorderHeader();
		if(isnew && client_extid!=0)
			fillDialogArrays();
		button_goods_filter.setText(Common.filterName[goods_filter]);
		Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
		// In view-only mode the filter button gets no listener and stays inert.
		if(!open_view_only){
			final Context thiscontext = this; 
			button_goods_filter.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					new AlertDialog.Builder(thiscontext)
					.setTitle("Установить отбор:")
					.setIcon(R.drawable.icon_filter)
					.setSingleChoiceItems(Common.filterName, goods_filter, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int item){
							dialog.dismiss();
							goods_filter = item;
							button_goods_filter.setText(Common.filterName[item]);
							// The -3 filter lists only the return's own lines, so the search icon
							// is hidden for it.
							if(Common.filterArray[goods_filter] == -3)
								findViewById(R.id.imageView_goodsSearchON).setVisibility(View.GONE);
							else
								findViewById(R.id.imageView_goodsSearchON).setVisibility(View.VISIBLE);
							// Any filter except -1 and -2 restarts browsing from the top group.
							if((Common.filterArray[goods_filter]!=-1) && (Common.filterArray[goods_filter]!=-2))
								goods_parent = TOP_PARENT_ID;
							listView_goodsOpen_Adapter.setParent(goods_parent);
							refillListView();
						}
					})
					.show();
					if(newip.equals(getString(R.string.demomode)))
						Toast.makeText(RetorderActivity.this,"Выберите фильтр для каталога номенклатуры",Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Breadcrumb adapter of opened groups; tapping an entry closes back to it through
		// CloseParent.
		listView_goodsOpen_Adapter = new OpenGroupAdapter(this,prefs_widelines);
		hide_opened = settings.getBoolean(getString(R.string.prefs_hide_goods_openedgroups), false);
		Common.fillGroupMap(db.getReadableDatabase(), "goods", listView_goodsOpen_Adapter, hide_opened);
		ListView listView_goodsOpen = (ListView)findViewById(R.id.listView_OrderGoodsOpen);
		listView_goodsOpen.setAdapter(listView_goodsOpen_Adapter);
		listView_goodsOpen.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public final void onItemClick(AdapterView<?> arg0, View v, int position, long id){
				CloseParent(position);
			}
		});
		// The first catalogue cursor is built here, before listView_RetorderGoods is assigned, so
		// getCursor_listViewGoods must not touch the list view.
		listViewGoods_Adapter = new SimpleCursorAdapter(this, R.layout.row_goods,
			getCursor_listViewGoods(), new String[] { "isgroup", "name", "amount", "quantity", "price", "dsum", "history_quantity" },
			new int[] { R.id.row_goods_isgroup, R.id.row_goods_name, R.id.row_goods_amount, R.id.row_goods_quantity, R.id.row_goods_price, R.id.row_goods_sum, R.id.row_goods_history });
		// Case labels are cursor column positions (1 isgroup, 2 name, 4 amount, 5 price, 6
		// quantity, 7 dsum, 11 history_quantity), which both query shapes keep. Returning true
		// means the binder set the view itself.
		listViewGoods_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			@SuppressWarnings("deprecation")
			public final boolean setViewValue(View view, Cursor cursor, int columnIndex){
				switch(columnIndex){
					case 1://row_goods_isgroup
						ImageView iv = (ImageView)view;
						// Group rows get a folder icon; with icons on, the icon cell is made
						// non-clickable.
						if(cursor.getInt(columnIndex)>0){
							iv.setImageResource(R.drawable.folder_closed);
							if(prefs_show_icons){
								view.setClickable(false);
								view.setBackgroundColor(Common.color_black);
								view.setPadding(0,0,2,0);
							}
						}
						else					
							if(prefs_show_icons){
								iv.setClickable(true);
								// The row position is captured so tapping a goods icon opens the
								// quantity screen in photo mode for that row.
								final int position = cursor.getPosition();
								view.setOnClickListener(new OnClickListener(){
									public void onClick(View v){
										showQuantityDialog(position, true);
									}
								});
								// The photo column holds the good's id text or ''. The icon file
								// is the folder, an "i/" subfolder when toomanyphotos is set, then
								// that id plus "i"; a missing file shows the default icon.
								String goodphoto = cursor.getString(Common.ci_photo);
								if(goodphoto.length() != 0 && new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath()+"/"+(BitmapStatic.toomanyphotos ? "i/" : "")+goodphoto+"i").exists())
									BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder.getAbsolutePath()+"/"+(BitmapStatic.toomanyphotos ? "i/" : "")+goodphoto+"i", iv, 1);
								else
									iv.setImageBitmap(BitmapStatic.defaultIcon);
								view.setBackgroundColor(Common.color_black);
								view.setPadding(0,0,2,0);
							}
							else
								iv.setImageResource(R.drawable.single);
						return true;
					case 2://row_goods_name
						// Returning false after setMinLines lets the adapter still bind the name
						// text.
						if(prefs_widelines)
							((TextView)view).setMinLines(2);
						return false;
					case 4://row_goods_amount
						if(cursor.getInt(1)>0){//row_goods_isgroup
							view.setVisibility(View.GONE);
							return true;
						}
						view.setVisibility(View.VISIBLE);
						// A null, empty or "0" amount shows a blank so zero stock does not clutter
						// the row.
						String amount = cursor.getString(columnIndex);
						if(amount==null || amount.length()==0 || amount.equals("0")){
							((TextView)view).setText(" ");
							return true;
						}
						return false;
					case 5://row_goods_price
						// The cell and its grandparent row are first reset to black, because
						// recycled row views may still carry the ctype colour from another row.
						view.setBackgroundColor(Common.color_black);
						((View)((View)view.getParent()).getParent()).setBackgroundColor(Common.color_black);
						if(cursor.getInt(1)>0){//row_goods_isgroup
							view.setVisibility(View.GONE);
							return true;
						}
						view.setVisibility(View.VISIBLE);
						// ctype here is a column index; a positive value means the query joined
						// goods_ctypes, and a non-zero value in that column highlights the row.
						if(ctype>0 && cursor.getInt(ctype)>0){
							view.setBackgroundColor(Color.TRANSPARENT);
							((View)((View)view.getParent()).getParent()).setBackgroundColor(Common.color_ctype);
						}
						((TextView)view).setText(Common.textPrice[cursor.getPosition()]);
						return true;
					case 6://row_goods_quantity
						// Yellow marks lines entered in a non-base unit and red marks base-unit
						// lines, both by the unit value cached in Common.units.
						if(Common.units[cursor.getPosition()] != 0)
							((TextView)view).setTextColor(Common.color_yellow);
						else
							((TextView)view).setTextColor(Common.color_red);
						((TextView)view).setText(Common.textQuantity[cursor.getPosition()]);
						return true;
					case 7://row_goods_sum
						if(cursor.getInt(1)>0)//row_goods_isgroup
							view.setVisibility(View.GONE);
						else{
							view.setVisibility(View.VISIBLE);
							((TextView)view).setText(Common.textSum[cursor.getPosition()]);
						}
						return true;
					case 11://row_goods_history
						// Starts from the cursor's history_id. In salehist mode ('W') the order
						// and quantity come from Common.historyOrder and Common.historyQuantity
						// keyed by the good's extid, and a good missing there shows nothing.
						history_id = cursor.getLong(10);
						String htext = cursor.getString(columnIndex);
						if(orders_history_IN!=null && orders_history_IN.length()>0 && orders_history_IN.charAt(0)=='W'){
							Long tmpord = Common.historyOrder.get(cursor.getInt(cursor.getColumnIndex("extid")));
							if(tmpord==null)
								history_id = 0;
							else{
								history_id = tmpord;
								htext = Common.historyQuantity.get(cursor.getInt(cursor.getColumnIndex("extid")));
							}
						}
						// History is hidden once the good already has a quantity in this return,
						// or when there is nothing to show.
						if(history_id == 0 || htext == null || htext.length()==0 || Common.textQuantity[cursor.getPosition()].length() > 0)
							view.setVisibility(View.GONE);
						else{
							view.setVisibility(View.VISIBLE);
							// The newest history key gets one colour, the second newest another,
							// and older ones a third.
							if(history_id == orders_history[0])
								((TextView)view).setTextColor(Common.color_nowhite);
							else if(history_id == orders_history[1])
								((TextView)view).setTextColor(Common.color_noblind);
							else
								((TextView)view).setTextColor(Common.color_blind);
							((TextView)view).setText(htext);
						}
						return true;
				}
				return false;
			}
		});
		listView_RetorderGoods = (ListView)findViewById(R.id.listView_OrderGoods);
		listView_RetorderGoods.setFastScrollEnabled(true);
		listView_RetorderGoods.setAdapter(listViewGoods_Adapter);
		if (settings.getBoolean(getString(R.string.prefs_hidescrollbar), false)) 
			listView_RetorderGoods.setVerticalScrollBarEnabled(false);
		// Item clicks and search are wired only for editable returns.
		if(!open_view_only){
			listView_RetorderGoods.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public final void onItemClick(AdapterView<?> parent, View v, int position, long id){
					Cursor cursor = listViewGoods_Adapter.getCursor();
					cursor.moveToPosition(position);
					// A group row opens that group; any other row opens the quantity screen for
					// its position.
					if(cursor.getInt(Common.ci_isgroup)==1){//значит элемент - группа
						goods_parent = cursor.getInt(Common.ci_extid);
						listView_goodsOpen_Adapter.setParent(goods_parent);
						refillListView();
					}
					else
						showQuantityDialog(position, false);
				}
			});
			// Kept in a field because the search buttons and showQuantityDialog all hide or show
			// the keyboard.
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			findViewById(R.id.imageView_goodsSearchON).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					// Search stays off under the -3 filter, matching the hidden icon.
					if(Common.filterArray[goods_filter] == -3)
						return;
					findViewById(R.id.linearLayout_goodsHeader).setVisibility(View.GONE);
					findViewById(R.id.linearLayout_goodsSearch).setVisibility(View.VISIBLE);
					search_on = true;
					search_name = "";
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); 
					((EditText)findViewById(R.id.editText_goodsSearch)).setText("");
					// Unless local search is enabled, search runs over the whole catalogue from
					// the top group.
					if(!prefs_local_search_goods){
						goods_parent = TOP_PARENT_ID;
						listView_goodsOpen_Adapter.setParent(goods_parent);
					}
					// The list is emptied until text is entered; changeCursor(null) closes the
					// previous cursor.
					listViewGoods_Adapter.changeCursor(null);
					listViewGoods_Adapter.notifyDataSetChanged();
					if(!findViewById(R.id.editText_goodsSearch).isFocused())
						findViewById(R.id.editText_goodsSearch).requestFocus();
				}
			});
			findViewById(R.id.imageView_goodsSearchOFF).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					findViewById(R.id.linearLayout_goodsSearch).setVisibility(View.GONE);
					findViewById(R.id.linearLayout_goodsHeader).setVisibility(View.VISIBLE);
					search_on = false;
					search_name = "";
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Leaving search builds a fresh browsing cursor with search_on already false.
					listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());
					listViewGoods_Adapter.notifyDataSetChanged();
				}
			});
			// With prefs_search_start the query runs only when the start icon is tapped; otherwise
			// every text change requeries. Empty text shows an empty list in both cases.
			if(prefs_search_start){
				findViewById(R.id.imageView_goodsSearchStart).setVisibility(View.VISIBLE);
				findViewById(R.id.imageView_goodsSearchStart).setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						search_name = Common.getLowerFilter(((EditText)findViewById(R.id.editText_goodsSearch)).getText());
						if(search_name.length()==0)
							listViewGoods_Adapter.changeCursor(null);
						else
							listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());
						listViewGoods_Adapter.notifyDataSetChanged();
					}
				});
			}
			else
				((EditText)findViewById(R.id.editText_goodsSearch)).addTextChangedListener(new TextWatcher(){
					public void afterTextChanged(Editable s){
						search_name = Common.getLowerFilter(s);
						if(search_name.length()==0)
							listViewGoods_Adapter.changeCursor(null);
						else
							listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());
						listViewGoods_Adapter.notifyDataSetChanged();
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after){
					}
					public void onTextChanged(CharSequence s, int start, int before, int count){
					}
				});
		}
		// A new return without a client opens the header screen at once; with a client the lines
		// are priced for the chosen price type.
		if(isnew){
			if(client_extid == 0)
				findViewById(R.id.button_order_header).performClick();
			else
				RecalcIfNewPrice(true);
		}
	}

	/**
	 * Opens RetorderQuantity for a catalogue row. It refuses with an alert while firm or price
	 * type is 0, because both are needed to price a line.
	 */
	private final void showQuantityDialog(int position, boolean photo_mode){
		if(firm_extid == 0){
			AlertDialog alertDialog = new AlertDialog.Builder(RetorderActivity.this)
			.setTitle("Не указана Фирма!")
			.setIcon(R.drawable.back)
			.show();
			final AlertDialog dialog = alertDialog;
			int dialogIcon = alertDialog.getContext().getResources().getIdentifier("icon", "id", "android");
			View iconView = alertDialog.findViewById(dialogIcon);
			iconView.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					dialog.cancel();
				}
			});
		}
		else if(pricelist_extid == 0){
			AlertDialog alertDialog = new AlertDialog.Builder(RetorderActivity.this)
			.setTitle("Не указан Тип цен!")
			.setIcon(R.drawable.back)
			.show();
			final AlertDialog dialog = alertDialog;
			int dialogIcon = alertDialog.getContext().getResources().getIdentifier("icon", "id", "android");
			View iconView = alertDialog.findViewById(dialogIcon);
			iconView.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					dialog.cancel();
				}
			});
		}
		else{
			// imm is set only in the editable branch of onCreate, but photo-mode taps can reach
			// here in view-only mode, so it is fetched on demand.
			if(imm==null)
				imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(listView_RetorderGoods.getWindowToken(), 0); 
			// Only the row position is sent, which refers into the catalogue cursor current at the
			// time of the tap.
			Intent intent = new Intent(RetorderActivity.this, RetorderQuantity.class);
			intent.putExtra("goods_position", position);
			intent.putExtra("client_extid", client_extid);
			intent.putExtra("sales_history", sales_history);
			intent.putExtra("orders_history_IN", orders_history_IN);
			intent.putExtra("retorder_date", retorder_date);
			intent.putExtra("useunits", useunits);
			intent.putExtra("prefs_notbaseunit", prefs_notbaseunit_ret);
			intent.putExtra("prefs_retorders_dtype", prefs_retorders_dtype);
			intent.putExtra("prefs_total_quantity", prefs_total_quantity);
			intent.putExtra("prefs_retcontrol", prefs_retcontrol);
			intent.putExtra("toround", toround);
			intent.putExtra("photo_mode", photo_mode);
			// The transition animation is suppressed both on the intent and through
			// overridePendingTransition.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, QUANTITY_DIALOG_ID);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Sets the starting price type from the client's contract, preferring a principal one, and
	 * drops it if the pricelists table does not know it. It then runs the selection dialogs;
	 * show() does not block, so these dialogs appear together, the last opened on top.
	 */
	private final void fillDialogArrays(){
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT pricelist FROM clients_contracts WHERE client="+client_extid+" ORDER BY principal DESC LIMIT 1", null);
		if(cursor.moveToFirst() && cursor.getShort(0)!=0){
			pricelist_extid =  cursor.getShort(0);
		}
		cursor.close();
		cursor = db.getReadableDatabase().rawQuery("SELECT name FROM pricelists WHERE extid="+pricelist_extid, null);
		if(!cursor.moveToFirst())
			pricelist_extid = 0;
		cursor.close();
		CreatePricelistDialog();
		CreateMagazinDialog();
		if(prefs_use_contracts_retorder)
			CreateContractDialog();
		CreateFirmDialog();
		CreateDtypeDialog();
	}

	/**
	 * Reprices the temp lines with prices from the current price type, then updates the totals and
	 * refills the list. It always returns to the top group first.
	 */
	private final void RecalcIfNewPrice(boolean recalc){
		goods_parent = TOP_PARENT_ID;
		listView_goodsOpen_Adapter.setParent(goods_parent);
		// Returns early, with only a refill, when there is no price type, no lines, or an unknown
		// price type.
		if(pricelist_extid == 0){
			refillListView();
			return;
		}
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT good FROM "+TEMP_TABLE, null);
		if(cursor.getCount() == 0){// значит пуст и не нужно обрабатывать
			cursor.close();
			refillListView();
			return;
		}
		cursor.close();
		cursor = db.getReadableDatabase().rawQuery("SELECT extid FROM pricelists WHERE extid="+pricelist_extid, null);
		if(cursor.getCount() == 0){// значит такого типа цен нет и не нужно ничего обрабатывать
			cursor.close();
			refillListView();
			return;
		}
		cursor.close();
		AddLog.add_ret_log(111, db, TEMP_TABLE, retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
		SQLiteDatabase mdb = db.getWritableDatabase();
		mdb.beginTransaction();
		// A LEFT JOIN gives -1 for goods missing from the new price list, and those lines keep
		// their old price and sum.
		cursor = mdb.rawQuery("SELECT "+TEMP_TABLE+".good, COALESCE( goods_pricelists.price, -1) AS price, "+TEMP_TABLE+".quantity, "+TEMP_TABLE+".multiplier FROM "+
				TEMP_TABLE+" LEFT JOIN (SELECT good, price FROM goods_pricelists WHERE pricelist="+pricelist_extid+") AS goods_pricelists ON goods_pricelists.good = "+TEMP_TABLE+".good",null);
		int ci_good = cursor.getColumnIndex("good");
		int ci_quantity = cursor.getColumnIndex("quantity");
		int ci_price = cursor.getColumnIndex("price");
		int ci_multiplier = cursor.getColumnIndex("multiplier");
		contvalues.clear();
		while(cursor.moveToNext()){
			if(cursor.getFloat(ci_price) == -1)
				continue;
			good_price = cursor.getFloat(ci_price);
			contvalues.put("price", good_price);
			// dsum = price × quantity × multiplier, rounded through roundFormat. Price 12.5,
			// quantity 3, multiplier 2 gives 75; price 1.333 and quantity 3 gives 3.999, stored as
			// 4.0.
			double price = good_price * cursor.getDouble(ci_quantity);
			if(cursor.getFloat(ci_multiplier) != 1) 
				price *= cursor.getFloat(ci_multiplier);
			contvalues.put("dsum", (Float.valueOf(roundFormat.format(price)).floatValue()));
			// The update matches on good, so every temp row for that good receives the values
			// computed from this row.
			mdb.update(TEMP_TABLE, contvalues, "good="+cursor.getInt(ci_good), null);
		}
		cursor.close();
		try{
			mdb.setTransactionSuccessful();
		}
		finally{
			mdb.endTransaction();
		}
		AddLog.add_ret_log(112, db, "retorders_goods", retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
		Cursor cur;
		if(prefs_total_quantity)
			cur = mdb.rawQuery("SELECT SUM(dsum), SUM(wt) FROM "+TEMP_TABLE, null);
		else
			cur = mdb.rawQuery("SELECT SUM(dsum), COUNT(*) FROM "+TEMP_TABLE, null);
		if(cur.moveToFirst())
			((TextView)findViewById(R.id.textView_OrderSum)).setText("Итого("+(!prefs_total_quantity ? cur.getString(1) : roundFormat.format(cur.getFloat(1)))+"): "+decimalFormat.format(cur.getDouble(0)));
		cur.close();
		refillListView();
	}

	/**
	 * Loads agent settings, then either copies a stored return into the temp table or allocates an
	 * id and number for a new one, and finally shows the client's name and debt.
	 */
	private final void fillRetorderHeader(){
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip, stock, toround, code FROM agents", null);
		// Expects one agents row; newip, toround and the agent code used in new numbers all come
		// from it.
		cursor.moveToFirst();
		newip = cursor.getString(0);
		toround = cursor.getShort(2);
		String agentcode = cursor.getString(3);
		cursor.close();
		retorder_id = getIntent().getLongExtra("retorder_id", 0);
		// For a new return, client and shop come from the intent; a stored return overrides them
		// with its own values below.
		if(retorder_id == 0){
			client_extid = getIntent().getIntExtra("client_extid", 0);
			magazin_extid = getIntent().getIntExtra("magazin_extid", 0);
		}
		if(retorder_id != 0){
			AddLog.add_ret_log(101, db, "retorders_goods", retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
			isnew = getIntent().getBooleanExtra("isnew", false);
			cursor = db.getReadableDatabase().rawQuery("SELECT *  FROM retorders WHERE id="+retorder_id, null);
			cursor.moveToFirst();
			goods_filter = 2;
			findViewById(R.id.imageView_goodsSearchON).setVisibility(View.GONE);
			// Only a stored, non-copied return can be view-only, and only when its sent flag is 1.
			if(!isnew)//значит не новый
				open_view_only = 1==cursor.getInt(cursor.getColumnIndex("sent"));
			if(open_view_only)
				button_goods_filter.setTextColor(Common.color_blind);
			retorder_number = cursor.getString(cursor.getColumnIndex("number"));
			retorder_date = cursor.getString(cursor.getColumnIndex("ddate"));
			stock_extid = cursor.getShort(cursor.getColumnIndex("stock"));
			firm_extid = cursor.getShort(cursor.getColumnIndex("firm"));
			pricelist_extid = cursor.getShort(cursor.getColumnIndex("pricelist"));
			dtype_extid = cursor.getShort(cursor.getColumnIndex("dtype"));
			client_extid = cursor.getInt(cursor.getColumnIndex("client"));
			magazin_extid = cursor.getInt(cursor.getColumnIndex("magazin"));
			contract_extid = cursor.getInt(cursor.getColumnIndex("contract"));
			info = cursor.getString(cursor.getColumnIndex("info"));
			deliverydate = cursor.getString(cursor.getColumnIndex("deliverydate"));
			cursor.close();
			// The temp table is emptied and refilled in one transaction with the stored lines.
			db.getWritableDatabase().beginTransaction();
			db.getWritableDatabase().delete(TEMP_TABLE, null, null);
			cursor = db.getReadableDatabase().rawQuery("SELECT good, quantity, price, dsum, unit, multiplier, dtype, COALESCE( goods.wt, 0) AS wt FROM retorders_goods"+
								" LEFT JOIN (SELECT extid, wt FROM goods WHERE extid IN (SELECT good FROM retorders_goods WHERE id="+retorder_id+")) AS goods ON goods.extid = retorders_goods.good"+
								" WHERE id="+retorder_id, null);
			final int ci_good = cursor.getColumnIndex("good");
			final int ci_quantity = cursor.getColumnIndex("quantity");
			final int ci_price = cursor.getColumnIndex("price");
			final int ci_dsum = cursor.getColumnIndex("dsum");
			final int ci_unit = cursor.getColumnIndex("unit");
			final int ci_multiplier = cursor.getColumnIndex("multiplier");
			final int ci_dtype = cursor.getColumnIndex("dtype");
			final int ci_wt = cursor.getColumnIndex("wt");
			contvalues.clear();
			while(cursor.moveToNext()){
				contvalues.put("good", cursor.getInt(ci_good));
				contvalues.put("quantity", cursor.getFloat(ci_quantity));
				contvalues.put("price", cursor.getFloat(ci_price));
				contvalues.put("dsum", cursor.getFloat(ci_dsum));
				contvalues.put("unit", cursor.getInt(ci_unit));
				contvalues.put("multiplier", cursor.getFloat(ci_multiplier));
				contvalues.put("dtype", cursor.getShort(ci_dtype));
				// wt is not stored with the lines, so it is rebuilt as quantity × multiplier ×
				// weight, with weight 1 when goods.wt is 0 or missing. Quantity 2, multiplier 6,
				// weight 0.5 gives 6; with no weight it gives 12.
				contvalues.put("wt", cursor.getFloat(ci_quantity) * cursor.getFloat(ci_multiplier) * (cursor.getFloat(ci_wt)>0 ? cursor.getFloat(ci_wt) : 1));
				db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
			}
			cursor.close();
			try{
				db.getWritableDatabase().setTransactionSuccessful();
			}
			finally{
				db.getWritableDatabase().endTransaction();
			}
			Cursor cur;
			if(prefs_total_quantity)
				cur = db.getReadableDatabase().rawQuery("SELECT SUM(dsum), SUM(wt) FROM "+TEMP_TABLE, null);
			else
				cur = db.getReadableDatabase().rawQuery("SELECT SUM(dsum), COUNT(*) FROM "+TEMP_TABLE, null);
			if(cur.moveToFirst())
				((TextView)findViewById(R.id.textView_OrderSum)).setText("Итого("+(!prefs_total_quantity ? cur.getString(1) : roundFormat.format(cur.getFloat(1)))+"): "+decimalFormat.format(cur.getFloat(0)));
			cur.close();
			AddLog.add_ret_log(102, db, TEMP_TABLE, retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
			// A copy keeps the loaded lines but drops the id so the block below allocates a new id
			// and number; marking it changed makes closing offer to save.
			if(isnew){
				retorder_id = 0;
				retorder_changed = true;
			}
		}
		if(retorder_id == 0){
			Common.enableLocationsUpdates(locationManager, true);
			// MAX over an empty table reads as 0, so the first return gets id 1 and counter 1.
			cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM retorders", null);
			cursor.moveToFirst();
			retorder_id = cursor.getLong(0) + 1;
			stringBuilder.setLength(0);
			stringBuilder.append(agentcode).append("000000000000").append(cursor.getLong(1) + 1);
			cursor.close();
			// Trims the zero run so the number is 12 characters for short codes. Code "A1" with
			// counter 57 builds "A1"+"000000000000"+"57" (16 chars); deleting 4 chars after the
			// code leaves "A10000000057".
			stringBuilder.delete(agentcode.length(), agentcode.length()+stringBuilder.length()-12);
			retorder_number = stringBuilder.toString();
			Time now = new Time();
			now.setToNow();
			retorder_date = now.format("%Y-%m-%d %H:%M:%S");
			// Time.month counts from 0, hence the +1; the default delivery date is today.
			deliverydate = String.format("%04d%02d%02d", now.year, (now.month+1), now.monthDay);
			// With prefs_askdate the user may pick another delivery date. The listener only
			// overwrites deliverydate, so dismissing the picker keeps today.
			if(client_extid != 0 && prefs_askdate){
				DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener(){
					public void onDateSet(DatePicker paramAnonymousDatePicker, int year, int monthOfYear, int dayOfMonth){
						deliverydate = String.format("%04d%02d%02d", year, (monthOfYear+1), dayOfMonth);
					}
				};
				DatePickerDialog datePickerDialog = new DatePickerDialog(this, myDateListener, now.year, now.month, now.monthDay);
				datePickerDialog.setTitle("Дата отгрузки:");
				datePickerDialog.show();
			}
		}
		cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid="+client_extid,null);
		if(cursor.moveToFirst())
			((TextView)findViewById(R.id.textView_OrderClient)).setText(cursor.getString(0));
		cursor.close();
		GetContractDebt();
	}

	/**
	 * Shows the client's debt: summed over contracts_debts, narrowed by firm and contract when
	 * those are set, or else taken from clients.debt. It then shows the remaining limit and may
	 * adopt the contract's price type.
	 */
	private final void GetContractDebt(){
		Cursor cursor;
		if(use_contracts_debts)
			cursor = db.getReadableDatabase().rawQuery("SELECT SUM( debt) FROM contracts_debts WHERE client="+client_extid
			+	(firm_extid == 0 ? "" : " AND firm="+firm_extid)
			+	(contract_extid == 0 ? "" : " AND contract="+contract_extid), null);
		else
			cursor = db.getReadableDatabase().rawQuery("SELECT debt FROM clients WHERE extid="+client_extid, null);
		double debt = 0;
		if(cursor.moveToFirst())
			debt = cursor.getDouble(0);
		cursor.close();
		((TextView)findViewById(R.id.textView_Order_debt)).setText("Долг: "+decimalFormat.format(debt));
		// Uses the chosen contract, or else the client's principal contract.
		if(contract_extid != 0)
			cursor = db.getReadableDatabase().rawQuery("SELECT debtlimit, pricelist FROM clients_contracts WHERE extid="+contract_extid, null);
		else
			cursor = db.getReadableDatabase().rawQuery("SELECT debtlimit, pricelist FROM clients_contracts WHERE client="+client_extid+" AND principal=1", null);
		setInfoText("");
		if(cursor.moveToFirst()){
			// The limit is read as an int and the remaining amount is limit minus debt: limit 5000
			// and debt 3200.5 show 1'799.50 after the limit text.
			if(cursor.getInt(0) > 0)
				setInfoText(getString(R.string.debtlimittext)+decimalFormat.format(cursor.getInt(0) - debt));
			// Only for a new return with no price type yet; the contract's price type is kept only
			// when it is among the choices CreatePricelistDialog found.
			if(isnew && pricelistsArray0.length > 0 && pricelist_extid == 0){
				boolean new_debt_pricelist = true;
				if(cursor.getShort(1) != 0){
					pricelist_extid = cursor.getShort(1);
					for(int i = 0; i < pricelistsArray0.length; i++)
						if(pricelist_extid == pricelistsArray0[i]){
							new_debt_pricelist = false;
							break;
						}
					if(new_debt_pricelist)
						pricelist_extid = 0;
				}
			}
		}
		cursor.close();
	}

	/**
	 * Shows debtlimittext unless a '#retorder_info' property replaces it. The lookup tries client
	 * plus shop, then client with shop 0 (only when a shop is set), then the global client-0 row;
	 * an empty result hides the view.
	 */
	private final void setInfoText(String debtlimittext){
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND name='#retorder_info'", null);
		if(cursor.moveToFirst())
			debtlimittext = cursor.getString(0);
		else{
			cursor.close();
			cursor = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client="+client_extid+" AND magazin=0 AND name='#retorder_info'", null);
			if(magazin_extid != 0 && cursor.moveToFirst())
				debtlimittext = cursor.getString(0);
			else{
				cursor.close();
				cursor = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client=0 AND magazin=0 AND name='#retorder_info'", null);
				if(cursor.moveToFirst())
					debtlimittext = cursor.getString(0);
			}
		}
		cursor.close();
		TextView limit = (TextView)findViewById(R.id.textView_Order_info);
		if(debtlimittext.length()==0)
			limit.setVisibility(View.GONE);
		else{
			limit.setVisibility(View.VISIBLE);
			limit.setText(debtlimittext);
		}
	}

	/**
	 * Loads sales history from salehist for the client and shop. It fills Common.historyArray with
	 * dates oldest first, Common.historyMap with one text per date for each good, and
	 * Common.historyOrder and historyQuantity with each good's latest entry.
	 */
	private final void PrepareHistory2(){
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT ddate FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" GROUP BY ddate ORDER BY ddate DESC", null);
		while(cursor.moveToNext()){
			// Dates arrive newest first and are inserted at index 0, so the list ends oldest
			// first: d3, d2, d1 becomes [d1, d2, d3], while slots 0 and 1 get d3 and d2.
			list.add(0, cursor.getString(0));
			if(cursor.getPosition() < 2)
				try{
					orders_history[cursor.getPosition()] = cursor.getLong(0);
				}
				catch(Exception e){
				}
		}
		cursor.close();
		orders_history_IN = "";
		if(list.size() == 0)
			return;
		Common.historyArray = new String[list.size()];
		for(int i=0; i<Common.historyArray.length; i++)
			Common.historyArray[i] = list.get(i);
		cursor = db.getReadableDatabase().rawQuery("SELECT good, ddate, info FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" ORDER BY ddate ASC", null);
		int fullsize = list.size();
		stringBuilder.setLength(0);
		while(cursor.moveToNext()){
			String history_quantity = cursor.getString(2);
			// info is quantity text, optionally followed by "-" and more. "5-2" records quantity
			// "5"; text starting with "-" is skipped for the latest-entry maps but still goes into
			// historyMap.
			int index = history_quantity.indexOf("-");
			if(!(index == 0)){
				try{
					// Rows come in ascending date order, so later dates overwrite earlier ones and
					// each good keeps its latest date and quantity.
					Common.historyOrder.put(cursor.getInt(0), cursor.getLong(1));
				}
				catch(Exception e){
				}
				if(index>0)
					Common.historyQuantity.put(cursor.getInt(0), history_quantity.substring(0, index));
				else
					Common.historyQuantity.put(cursor.getInt(0), history_quantity);
				if(stringBuilder.length() > 0)
					stringBuilder.append(',');
				stringBuilder.append(cursor.getString(1));
			}
			// The column slot is the date's index in the oldest-first list.
			index = list.indexOf(cursor.getString(1));
			String[] previous = Common.historyMap.get(cursor.getInt(0));
			String[] history = previous!=null ? previous : new String[fullsize];
			history[index] = history_quantity;
			Common.historyMap.put(cursor.getInt(0),history);
		}
		cursor.close();
		// The clause starts with 'W', which marks salehist mode for the binder and the query
		// builder.
		if(stringBuilder.length() > 0)
			orders_history_IN = "WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND ddate IN ("+stringBuilder.toString()+")";
	}
	/**
	 * Builds the catalogue cursor and resets all history state first. It publishes the column
	 * indices and per-row display strings through Common and returns the cursor for the adapter.
	 */
	private final Cursor getCursor_listViewGoods(){
		ctype = 0;
		orders_history_IN = "";
		orders_history[0] = 0;
		orders_history[1] = 0;
		Common.historyOrder.clear();
		Common.historyQuantity.clear();
		Common.historyMap.clear();
		Common.historyArray = null;
		Cursor cursor;
		// History needs a client and a non-zero depth; salehist data wins, otherwise the last
		// sales_history orders are used.
		if(client_extid != 0 && sales_history != 0){
			cursor = db.getReadableDatabase().rawQuery("SELECT ddate FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" LIMIT 1", null);
			boolean prepare2 = cursor.getCount() > 0;
			cursor.close();
			if(prepare2)
				PrepareHistory2();
			else{
				stringBuilder.setLength(0);
				// Newest ids first: for ids 12, 9, 4 the list becomes "(12,9,4)", slots 0 and 1
				// hold 12 and 9, and slot 2 ends at 4.
				cursor = db.getReadableDatabase().rawQuery("SELECT id FROM orders WHERE client="+client_extid+" AND magazin="+magazin_extid+" ORDER BY id DESC LIMIT "+sales_history, null);
				orders_history[0] = 0;
				orders_history[1] = 0;
				orders_history[2] = 0;
				while(cursor.moveToNext()){
					orders_history[2] = cursor.getLong(0);
					if(stringBuilder.length() > 0)
						stringBuilder.append(',');
					stringBuilder.append(orders_history[2]);
					if(cursor.getPosition() < 2)
						orders_history[cursor.getPosition()] = orders_history[2];
				}
				cursor.close();
				if(stringBuilder.length() > 0)
					orders_history_IN = "("+stringBuilder.toString()+")";
			}
		}
		// The -3 filter lists only the return's own lines, joined to names, units, photos and rets
		// amounts, with history columns fixed at 0.
		if(Common.filterArray[goods_filter] == -3)	
			cursor = db.getReadableDatabase().rawQuery("SELECT temp_retorders_goods._id AS _id, COALESCE( goods.isgroup, 0) AS isgroup, COALESCE( goods.name, '') AS name, COALESCE( goods.info, '') AS info, COALESCE( rets.damount, 0) AS amount, temp_retorders_goods.price AS price,"
									+" temp_retorders_goods.quantity AS quantity, temp_retorders_goods.dsum AS dsum, temp_retorders_goods.good AS extid, temp_retorders_goods.unit, 0 AS history_id, 0 AS history_quantity, COALESCE( goods_photos.good, '') AS photo,"
									+" COALESCE( goods.unitname, '') AS unitname, COALESCE( goods_units.good, 0) AS useunits"
									+" FROM "+TEMP_TABLE+" LEFT JOIN (SELECT extid, name, namelow, isgroup, info, unitname FROM goods WHERE extid IN (SELECT good FROM "+TEMP_TABLE+")) AS goods ON "+TEMP_TABLE+".good = goods.extid"
									+" LEFT JOIN (SELECT good FROM goods_units WHERE good IN (SELECT good FROM "+TEMP_TABLE+") GROUP BY good) AS goods_units ON "+TEMP_TABLE+".good = goods_units.good"
									+" LEFT JOIN (SELECT good FROM goods_photos WHERE good IN (SELECT good FROM "+TEMP_TABLE+")) AS goods_photos ON "+TEMP_TABLE+".good = goods_photos.good"
									+" LEFT JOIN (SELECT good, damount FROM rets WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND good IN (SELECT good FROM "+TEMP_TABLE+")) AS rets ON "+TEMP_TABLE+".good = rets.good"
									+" ORDER BY info ASC, namelow ASC", null);
		else{
			cursor = db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE client="+client_extid+" AND magazin="+magazin_extid+" LIMIT 1", null);
			if(cursor.moveToFirst())
				ctype = cursor.getInt(0);
			cursor.close();
			// Priority: search, then an mx filter with prefs_mxnogroup, then -5 (goods in history,
			// or none), then prefs_goodnogroups, then the client's ctype goods shown at the top
			// level, and otherwise the children of goods_parent.
			String filterString = "parent="+goods_parent;
			if(search_on)
				filterString = (prefs_local_search_goods && goods_parent != 0 ? "parent="+goods_parent+" AND " : "")+"isgroup=0 AND namelow like ?";
			else
			if(Common.filterArray[goods_filter] > 0 && prefs_mxnogroup)
				filterString = "isgroup=0";
			else
			if(Common.filterArray[goods_filter] == -5)
				if(orders_history_IN != null && orders_history_IN.length()!=0){
					String subselect;
					if(orders_history_IN.charAt(0)=='W')
						subselect = "SELECT good FROM salehist "+orders_history_IN+" GROUP BY good";
					else
						subselect = "SELECT good FROM orders_goods WHERE id IN "+orders_history_IN+" GROUP BY good";
					filterString = "extid IN ("+subselect+")";
				}
				else
					filterString = "extid = -1";
			else
			if(prefs_goodnogroups)
				filterString = "isgroup=0";
			else
			if(ctype > 0 && goods_parent == TOP_PARENT_ID && prefs_ctype_ontop)
				filterString = "(parent="+goods_parent+" OR extid IN (SELECT good FROM goods_ctypes WHERE ctype="+ctype+"))";
			// One row per good or group in the current price list. A line already in the temp
			// table supplies quantity, price, sum and unit, and history quantities are summed from
			// the newest matching order. A positive filter joins mx_goods for its order, and -2
			// keeps only rows whose amount is above 0.
			String sql = "SELECT goods_pricelists._id AS _id, " +
									"goods_pricelists.isgroup AS isgroup, " +
									"goods_pricelists.name AS name, " +
									"goods_pricelists.info AS info, " +
									"COALESCE( rets.damount, 0) AS amount, "+
									"CASE isgroup WHEN 1 THEN 0 ELSE "+"COALESCE( "+TEMP_TABLE+".price, goods_pricelists.price) END AS price, "+
									" COALESCE( "+TEMP_TABLE+".quantity, 0) AS quantity, "+
									"COALESCE( "+TEMP_TABLE+".dsum, 0) AS dsum, "+
									"goods_pricelists.good AS extid, "+
									"COALESCE( "+TEMP_TABLE+".unit, 0) AS unit, "+
									"COALESCE( orders_history.id, 0) AS history_id, "+
									"COALESCE( orders_history.quantity, '') AS history_quantity, "+
									"COALESCE( goods_photos.good, '') AS photo, "+
									"COALESCE( goods.unitname, '') AS unitname, "+
									"COALESCE( goods_units.good, 0) AS useunits"+
									(ctype==0 ? "" : ",COALESCE( goods_ctypes.ctype, 0) AS ctype")+
									(Common.filterArray[goods_filter] > 0 ? ", mx_goods.npp AS npp" : "")+
									" FROM goods_pricelists"+
									(Common.filterArray[goods_filter] > 0 ? " INNER JOIN (SELECT good, npp FROM mx_goods WHERE id="+Common.filterArray[goods_filter]+") AS mx_goods ON goods_pricelists.good = mx_goods.good" : "")+
									(ctype==0 ? "" : " LEFT JOIN (SELECT good, ctype FROM goods_ctypes WHERE ctype="+ctype+") AS goods_ctypes ON goods_ctypes.good = goods_pricelists.good")+
									" LEFT JOIN (SELECT good, quantity, price, dsum, unit FROM "+TEMP_TABLE+") AS "+TEMP_TABLE+" ON goods_pricelists.good = "+TEMP_TABLE+".good"+
									" LEFT JOIN (SELECT extid, unitname FROM goods WHERE "+filterString+") AS goods ON goods_pricelists.good = goods.extid"+
									" LEFT JOIN (SELECT good FROM goods_units WHERE good IN (SELECT extid FROM goods WHERE "+filterString+") GROUP BY good) AS goods_units ON goods_pricelists.good = goods_units.good"+
									" LEFT JOIN ("+
									(orders_history_IN != null && orders_history_IN.length()!=0 && orders_history_IN.charAt(0)!='W' ?
									"SELECT orders_goods.id, orders_goods.good, SUM(quantity*multiplier) AS quantity FROM orders_goods INNER JOIN (SELECT MAX(id) AS id, good FROM orders_goods WHERE id IN "
									+orders_history_IN+" AND good IN (SELECT extid FROM goods WHERE "+filterString
									+") GROUP BY good) AS max_id ON max_id.id = orders_goods.id AND max_id.good = orders_goods.good"
									+" WHERE orders_goods.id IN "+orders_history_IN+" AND orders_goods.good IN (SELECT extid FROM goods WHERE "+filterString+") GROUP BY orders_goods.id, orders_goods.good"
									: "SELECT orders_goods.id, orders_goods.good, 0 AS quantity FROM orders_goods WHERE id=-1")
									+") AS orders_history ON goods_pricelists.good = orders_history.good"+
									" LEFT JOIN (SELECT good, name FROM goods_photos) AS goods_photos ON goods_pricelists.good = goods_photos.good"+
									" LEFT JOIN (SELECT good, damount FROM rets WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND good IN (SELECT extid FROM goods WHERE "+filterString+")) AS rets ON goods_pricelists.good = rets.good"+
									" WHERE pricelist="+pricelist_extid+" AND "+filterString+
									(Common.filterArray[goods_filter] == -2 ? " AND amount > 0" : "")+
									" ORDER BY "+(ctype > 0 && prefs_ctype_ontop ? "ctype DESC," : "")+"isgroup DESC"+
									(Common.filterArray[goods_filter] > 0 ? ", npp ASC" : "")+
									", info ASC, namelow ASC";
			// During search every "namelow like ?" copy of filterString needs its own argument, so
			// searchArgs repeats search_name once per placeholder.
			cursor = db.getReadableDatabase().rawQuery(sql, search_on ? searchArgs(sql, search_name) : null);
		}
		// The column indices are published through Common and reset on every query, so they always
		// match the cursor just built.
		Common.ci_extid = cursor.getColumnIndex("extid");
		Common.ci_isgroup = cursor.getColumnIndex("isgroup");
		Common.ci_name = cursor.getColumnIndex("name");
		Common.ci_amount = cursor.getColumnIndex("amount");
		Common.ci_price = cursor.getColumnIndex("price");
		Common.ci_discount = -1;
		ci_quantity = cursor.getColumnIndex("quantity");
		Common.ci_dsum = cursor.getColumnIndex("dsum"); 
		Common.ci_unit = cursor.getColumnIndex("unit");
		Common.ci_photo = cursor.getColumnIndex("photo");
		Common.ci_unitname = cursor.getColumnIndex("unitname");
		Common.ci_useunits = cursor.getColumnIndex("useunits");
		// ctype switches from the client's ctype id to the column index, or -1 when the query had
		// no ctype column.
		ctype = cursor.getColumnIndex("ctype");
		Common.ci_qctype = -1;
		Common.ci_good_info = -1;
		// Per-position strings are precomputed for the binder: blanks for zero quantity, price or
		// sum, so 3.5 shows "3.5" and 0 shows nothing.
		int total = cursor.getCount();
		Common.textQuantity = new String[total];
		Common.textPrice = new String[total];
		Common.textSum = new String[total];
		Common.units = new int[total];
		Common.textProfit = new String[total];
		while(cursor.moveToNext()){
			int position = cursor.getPosition();
			Common.textQuantity[position] = cursor.getFloat(ci_quantity) > 0 ? cursor.getString(ci_quantity) : "";
			Common.textPrice[position] = cursor.getFloat(Common.ci_price) > 0 ? roundFormat.format(cursor.getFloat(Common.ci_price)) : "";
			Common.textSum[position] = cursor.getDouble(Common.ci_dsum) > 0 ? decimalFormat.format(cursor.getDouble(Common.ci_dsum)) : "";
			Common.units[position] = cursor.getInt(Common.ci_unit);
		}
		// The same cursor is kept in Common.goods_cursor; the loop leaves it past the last row.
		Common.goods_cursor = cursor;
		return cursor;
	}

	/**
	 * Returns an array with value repeated once for every '?' in sql. Without order history the
	 * search SQL holds 4 placeholders and gets 4 copies; with order-id history it holds 6.
	 */
	private static String[] searchArgs(String sql, String value){
		int count = 0;
		for(int i = 0; i < sql.length(); i++)
			if(sql.charAt(i) == '?')
				count++;
		String[] args = new String[count];
		for(int i = 0; i < count; i++)
			args[i] = value;
		return args;
	}

	/**
	 * Detaching and reattaching the adapter around changeCursor shows the new cursor from the top;
	 * changeCursor closes the old one.
	 */
	private final void refillListView(){
		listView_RetorderGoods.setAdapter(null);
		listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());
		listView_RetorderGoods.setAdapter(listViewGoods_Adapter);
	}

	/**
	 * Builds the price-type choice for the current client and contract. It returns early without a
	 * client, or when contracts are required but none is chosen, and always dismisses any
	 * price-type dialog already showing.
	 */
	private final void CreatePricelistDialog(){
		if(pricelistsDialog != null && pricelistsDialog.isShowing())
			pricelistsDialog.dismiss();
		if(client_extid == 0 || (prefs_use_contracts_retorder && contract_extid == 0))
			return;
		// Any good=0 row for this client and contract means the choice is limited to those price
		// types.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT pricelist FROM contracts_goods WHERE good=0 AND client="+client_extid+" AND contract="+contract_extid, null);
		int find_goodsinpricelists = cursor.getCount();
		cursor.close();
		// Price types equal to base_price*grant_price from agents are left out of the list.
		cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid NOT IN (SELECT base_price*grant_price FROM agents)"
				+(find_goodsinpricelists == 0 ? "" : " AND extid IN (SELECT pricelist FROM contracts_goods WHERE good=0 AND client="+client_extid+" AND contract="+contract_extid+")")
				+" ORDER BY name", null);
		pricelistsArray0 = new short[cursor.getCount()];
		pricelistsArray1 = new String[cursor.getCount()];
		boolean new_pricelist = true;
		while(cursor.moveToNext()){
			pricelistsArray0[cursor.getPosition()] = cursor.getShort(0);
			pricelistsArray1[cursor.getPosition()] = cursor.getString(1);
			if(pricelist_extid == pricelistsArray0[cursor.getPosition()])
				new_pricelist = false;
		}
		cursor.close();
		// A single choice is taken silently. Several choices open a non-cancellable picker only
		// when the preference does not block it and the current price type is unset or not in the
		// list.
		if(pricelistsArray0.length==1)
			pricelist_extid = pricelistsArray0[0];
		else if(pricelistsArray0.length>1){
			SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
			if(!settings.getBoolean(getString(R.string.prefs_blockpricelist), false)){
				if(pricelist_extid == 0 || new_pricelist)
					pricelistsDialog = new AlertDialog.Builder(RetorderActivity.this)
					.setCancelable(false)
					.setTitle("Тип цен:")
					.setItems(pricelistsArray1, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							pricelist_extid = pricelistsArray0[which];
							// The catalogue shows prices, so it is refilled after a pick, except
							// under the -3 filter.
							if(Common.filterArray[goods_filter] != -3)
								refillListView();
						}
					})
					.show();
			}
		}
	}

	/**
	 * Picks the contract among the client's contracts for the current firm (or firm 0), limited to
	 * the agent's contracts when contracts_agents has any for this client, and then continues to
	 * CreatePricelistDialog.
	 */
	private final void CreateContractDialog(){
		if(contractDialog != null && contractDialog.isShowing())
			contractDialog.dismiss();
		if(client_extid == 0)
			return;
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT contract FROM contracts_agents WHERE client="+client_extid, null);
		int contracts_filter = cursor.getCount();
		cursor.close();
		cursor = db.getReadableDatabase().rawQuery("SELECT extid, name, pricelist, discount, principal FROM clients_contracts WHERE client="+client_extid
						+" AND (firm=0 OR firm="+firm_extid+")"
						+(contracts_filter == 0 ? "" : " AND extid IN (SELECT contract FROM contracts_agents WHERE client="+client_extid+")"), null);
		int contractsArray_length = cursor.getCount();
		final int[] contractsArray0 = new int[contractsArray_length];
		final String[] contractsArray = new String[cursor.getCount()];
		final short[] contractsPricelist = new short[cursor.getCount()];
		final float[] contractsDiscount = new float[cursor.getCount()];
		int contract_current_item = -1;
		while(cursor.moveToNext()){
			contractsArray0[cursor.getPosition()] = cursor.getInt(0);
			contractsArray[cursor.getPosition()] = cursor.getString(1);
			contractsPricelist[cursor.getPosition()] = cursor.getShort(2);
			contractsDiscount[cursor.getPosition()] = cursor.getFloat(3);
			if(contract_extid == contractsArray0[cursor.getPosition()])
				contract_current_item = cursor.getPosition();
			// With no contract chosen yet, a principal contract is taken automatically; its own
			// price type replaces the current one, or clears it when the contract has none.
			if(cursor.getInt(4)>0 && contract_extid == 0){//приоритет для ПРИНЦИПАЛА, если еще не выбрана позиция из списка руками
				contract_extid = cursor.getInt(0);
				pricelist_extid = 0;
				if(contractsPricelist[cursor.getPosition()] != 0 && contractsPricelist[cursor.getPosition()] != 0)
					pricelist_extid = contractsPricelist[cursor.getPosition()];
				contract_current_item = cursor.getPosition();
			}
		}
		cursor.close();
		// A single contract is taken automatically; switching to it clears the price type before
		// the contract's own price type, if any, is applied.
		if(contractsArray_length == 1){
			if(contract_extid != contractsArray0[0])
				pricelist_extid = 0;
			contract_extid = contractsArray0[0];
			if(contractsPricelist[0] != 0 && contractsPricelist[0] != pricelist_extid)
				pricelist_extid = contractsPricelist[0];
			CreatePricelistDialog();
		}
		else if(contractsArray_length>1){
			// A contract already in the list keeps its selection and only applies its price type;
			// otherwise a non-cancellable contract picker opens.
			if(contract_extid!=0 && contract_current_item != -1){
				if(contract_current_item != -1){
					if(contractsPricelist[contract_current_item] != 0 && contractsPricelist[contract_current_item] != pricelist_extid)
						pricelist_extid = contractsPricelist[contract_current_item];
					CreatePricelistDialog();
				}
			}
			else
				contractDialog = new AlertDialog.Builder(RetorderActivity.this)
				.setCancelable(false)
				.setTitle("Договор:")
				.setItems(contractsArray, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						if(contract_extid != contractsArray0[which])
							pricelist_extid = 0;
						contract_extid = contractsArray0[which];
						if(contractsPricelist[which] != 0 && contractsPricelist[which] != pricelist_extid)
							pricelist_extid = contractsPricelist[which];
						CreatePricelistDialog();
					}
				})
				.show();
		}
	}

	/**
	 * Operation types allowed for returns: one is taken silently, several open a picker when the
	 * current one is unset or not listed.
	 */
	private final void CreateDtypeDialog(){
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name, discount FROM dtypes WHERE retorders=1", null);
		int count = cursor.getCount();
		final short[] dtypesArray0    = new short[count];
		final String[] dtypesArray = new String[cursor.getCount()];
		final float[] dtypesDiscount = new float[cursor.getCount()];
		boolean new_dtype = true;
		while(cursor.moveToNext()){
			dtypesArray0[cursor.getPosition()] = cursor.getShort(0);
			dtypesArray[cursor.getPosition()] = cursor.getString(1);
			dtypesDiscount[cursor.getPosition()] = cursor.getFloat(2);
			if(dtype_extid == dtypesArray0[cursor.getPosition()])
				new_dtype = false;
		}
		cursor.close();
		if(count==1)
			dtype_extid = dtypesArray0[0];
		else if(count>1){
			if(dtype_extid == 0 || new_dtype)
				new AlertDialog.Builder(RetorderActivity.this)
				.setCancelable(false)
				.setTitle("Тип операции:")
				.setItems(dtypesArray, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dtype_extid = dtypesArray0[which];
					}
				})
				.show();
		}
	}

	/**
	 * Same pattern for firms; once a firm is set and no contract is chosen, the contract dialog
	 * follows, since contracts are filtered by firm.
	 */
	private final void CreateFirmDialog(){
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM firms", null);
		int count = cursor.getCount();
		final short[]  firmsArray0    = new short[count];
		final String[] firmsArray = new String[cursor.getCount()];
		boolean new_firm = true;
		while(cursor.moveToNext()){
			firmsArray0[cursor.getPosition()]    = cursor.getShort(0);
			firmsArray[cursor.getPosition()] = cursor.getString(1);
			if(firm_extid == firmsArray0[cursor.getPosition()])
				new_firm = false;
		}
		cursor.close();
		if(count==1){
			firm_extid = firmsArray0[0];
			if(prefs_use_contracts_retorder && contract_extid == 0)
				CreateContractDialog();
		}
		else if(count>1){
			if(firm_extid==0 || new_firm)
				new AlertDialog.Builder(RetorderActivity.this)
				.setCancelable(false)
				.setTitle("Фирма:")
				.setItems(firmsArray, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					firm_extid = firmsArray0[which];
					if(prefs_use_contracts_retorder && contract_extid == 0)
						CreateContractDialog();
				}
			})
			.show();
		}
	}
		
	/**
	 * Chooses the shop (clients_magazins) for the client. A single shop is taken silently; with
	 * several and none valid, the user picks directly, or first by ptype when shops have more than
	 * one ptype.
	 */
	private final void CreateMagazinDialog(){
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client="+client_extid+" ORDER BY name", null);
		int count = cursor.getCount();
		final int[]	magazinsArray0 = new int[count];
		final String[] magazinsArray = new String[cursor.getCount()];
		boolean new_magazin = true;
		while(cursor.moveToNext()){
			magazinsArray0[cursor.getPosition()] = cursor.getInt(0);
			magazinsArray[cursor.getPosition()] = cursor.getString(1);
			if(magazin_extid == magazinsArray0[cursor.getPosition()])
				new_magazin = false;
		}
		cursor.close();
		if(count==1){
			magazin_extid = magazinsArray0[0];
			// Each shop change recomputes the filter index for that client and shop.
			goods_filter = Common.fill_mx_array(db.getReadableDatabase(), client_extid, magazin_extid, goods_filter, button_goods_filter, 0, 1);
		}
		else if(count>1 && (magazin_extid==0 || new_magazin)){
			cursor = db.getReadableDatabase().rawQuery("SELECT ptype FROM clients_magazins WHERE client="+client_extid+" GROUP BY ptype ORDER BY ptype", null);
			final String[] magazin_ptypes = new String[cursor.getCount()];
			while(cursor.moveToNext())
				magazin_ptypes[cursor.getPosition()] = cursor.getString(0);
			cursor.close();
			if(magazin_ptypes.length == 1){
				new AlertDialog.Builder(RetorderActivity.this)
				.setCancelable(false)
				.setTitle("Торг.точка:")
				.setItems(magazinsArray, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						magazin_extid = magazinsArray0[which];
						Common.showClientMessage(RetorderActivity.this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
						goods_filter = Common.fill_mx_array(db.getReadableDatabase(), client_extid, magazin_extid, goods_filter, button_goods_filter, 0, 1);
						if(Common.filterArray[goods_filter] != -3)
							refillListView();
					}
				})
				.show();
			}
			else
				new AlertDialog.Builder(RetorderActivity.this)
				.setCancelable(false)
				.setTitle("Тип точки:")
				.setNeutralButton("ВСЕ", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						new AlertDialog.Builder(RetorderActivity.this)
						.setCancelable(false)
						.setTitle("Торг.точка:")
						.setItems(magazinsArray, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								magazin_extid = magazinsArray0[which];
								Common.showClientMessage(RetorderActivity.this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
								goods_filter = Common.fill_mx_array(db.getReadableDatabase(), client_extid, magazin_extid, goods_filter, button_goods_filter, 0, 1);
								if(Common.filterArray[goods_filter] != -3)
									refillListView();
							}
						})
						.show();
					}
				})
				.setItems(magazin_ptypes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// The ptype is bound as a parameter because it is text taken from the
						// list.
						Cursor cursor = db.getReadableDatabase().rawQuery(
							"SELECT extid, name FROM clients_magazins WHERE client="+client_extid+" AND ptype=? ORDER BY name", 
							new String[]{magazin_ptypes[which]});
						final int[] magazinsArray0 = new int[cursor.getCount()];
						final String[] magazinsArray = new String[cursor.getCount()];
						while(cursor.moveToNext()){
							magazinsArray0[cursor.getPosition()] = cursor.getInt(0);
							magazinsArray[cursor.getPosition()] = cursor.getString(1);
						}
						cursor.close();
						new AlertDialog.Builder(RetorderActivity.this)
						.setCancelable(false)
						.setTitle("Торг.точка:")
						.setItems(magazinsArray, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								magazin_extid = magazinsArray0[which];
								Common.showClientMessage(RetorderActivity.this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
								goods_filter = Common.fill_mx_array(db.getReadableDatabase(), client_extid, magazin_extid, goods_filter, button_goods_filter, 0, 1);
								if(Common.filterArray[goods_filter] != -3)
									refillListView();
							}
						})
						.show();
					}
				})
				.show();
		}
	}

	/**
	 * Stops location updates, closes the catalogue cursor and the database helper.
	 */
	@Override
	protected final void onDestroy(){
		Common.enableLocationsUpdates(locationManager, false);
		if(listViewGoods_Adapter!=null && listViewGoods_Adapter.getCursor()!=null)
			listViewGoods_Adapter.getCursor().close();
		if(db!=null)
			db.close();
		super.onDestroy();
	}

	@Override
	protected final void onResume(){
		super.onResume();
		// With tracking enabled, the screen closes whenever the GPS provider is not among the
		// allowed location providers.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)){
			if(!android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")){
				finish();
				return;
			}
		}
		if(newip.equals(getString(R.string.demomode)) && client_extid != 0)
			Toast.makeText(this,"Перемещаясь по каталогу выбирайте позиции номенклатуры",Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the save prompt. Cancel keeps editing, No discards the temp table, and Yes validates
	 * and saves the return in one transaction.
	 */
	private final void prepareCloseDialog(){
		closeDialog = new AlertDialog.Builder(this)
		.setTitle("Сохранить изменения?")
		.setNegativeButton(R.string.Cancel, null)
		.setNeutralButton(R.string.No, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				AddLog.add_ret_log(108, db, "retorders_goods", retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
				db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+TEMP_TABLE);
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				try{
					if(PreferenceManager.getDefaultSharedPreferences(RetorderActivity.this).getBoolean(getString(R.string.prefs_auto_time), false)){
						if(android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME).contentEquals("0"))
							android.provider.Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME, "1");
						if(android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
							android.provider.Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE, "1");
					}
				}
				catch(Exception e){
				}
				// Firm, price type and client must all be set; a missing one shows an alert and
				// leaves the prompt closed without saving.
				if(firm_extid == 0){
					new AlertDialog.Builder(RetorderActivity.this)
					.setMessage("Не указана Фирма!")
					.show();
					return;
				}
				if(pricelist_extid == 0){
					new AlertDialog.Builder(RetorderActivity.this)
					.setMessage("Не указан Тип цен!")
					.show();
					return;
				}
				if(client_extid == 0){
					new AlertDialog.Builder(RetorderActivity.this)
					.setMessage("Не указан Контрагент!")
					.show();
					return;
				}
				AddLog.add_ret_log(109, db, TEMP_TABLE, retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
				db.getWritableDatabase().beginTransaction();
				contvalues.clear();
				// The header is saved unsent, with an empty extid and dsum equal to the lines'
				// total.
				contvalues.put("sent", 0);
				contvalues.put("extid", "");
				contvalues.put("number", retorder_number);
				contvalues.put("ddate", retorder_date);
				contvalues.put("firm", firm_extid);
				contvalues.put("stock", stock_extid);
				contvalues.put("pricelist", pricelist_extid);
				contvalues.put("client", client_extid);
				contvalues.put("magazin", magazin_extid);
				contvalues.put("contract", contract_extid);
				contvalues.put("dtype", dtype_extid);
				contvalues.put("deliverydate", deliverydate);
				contvalues.put("info", Common.prepareComment(info));
				Cursor cur = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM "+TEMP_TABLE, null);
				cur.moveToFirst();
				contvalues.put("dsum", cur.getDouble(0));
				cur.close();
				// Updates the row with this id and inserts it only when no row was updated, which
				// covers both new and edited returns.
				if(db.getWritableDatabase().update("retorders", contvalues, "id="+retorder_id, null) == 0){
					contvalues.put("id", retorder_id);
					db.getWritableDatabase().insert("retorders", null, contvalues);
				}
				// Old lines are deleted and the temp lines copied in _id order, so stored lines
				// keep their entry order; wt is not copied.
				db.getWritableDatabase().execSQL("DELETE FROM retorders_goods WHERE id="+retorder_id);
				Cursor cursor = db.getWritableDatabase().rawQuery("SELECT * FROM "+TEMP_TABLE+" ORDER BY _id ASC", null);
				int ci_good = cursor.getColumnIndex("good");
				int ci_quantity = cursor.getColumnIndex("quantity");
				int ci_price = cursor.getColumnIndex("price");
				int ci_dsum = cursor.getColumnIndex("dsum");
				int ci_unit = cursor.getColumnIndex("unit");
				int ci_multiplier = cursor.getColumnIndex("multiplier");
				int ci_dtype = cursor.getColumnIndex("dtype");
				contvalues.clear();
				contvalues.put("id", retorder_id);
				while(cursor.moveToNext()){
					contvalues.put("good", cursor.getInt(ci_good));
					contvalues.put("quantity", cursor.getDouble(ci_quantity));
					contvalues.put("price", cursor.getDouble(ci_price));
					contvalues.put("dsum", cursor.getDouble(ci_dsum));
					contvalues.put("unit", cursor.getInt(ci_unit));
					contvalues.put("multiplier", cursor.getFloat(ci_multiplier));
					contvalues.put("dtype", cursor.getShort(ci_dtype));
					db.getWritableDatabase().insert("retorders_goods", null, contvalues);
				}
				cursor.close();
				// For a new return, locations are saved only while the mock-location setting reads
				// "0", and location updates stop either way.
				if(isnew){
					if(Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
						Common.saveLocations(db.getWritableDatabase(), "retorders", retorder_number, retorder_date, telephonyManager);
					Common.enableLocationsUpdates(locationManager, false);
				}
				try{
					db.getWritableDatabase().setTransactionSuccessful();
				}
				finally{
					db.getWritableDatabase().endTransaction();
				}
				AddLog.add_ret_log(110, db, "retorders_goods", retorder_id, retorder_date, retorder_number, client_extid, pricelist_extid, firm_extid);
				// The temp table is dropped only after the transaction ends, and the caller gets
				// RESULT_OK.
				db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+TEMP_TABLE);
				setResult(RESULT_OK);
				finish();
			}
		})
		.create();
	}
}
