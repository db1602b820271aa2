/*
 * Runs the order entry screen: it loads a stored order or starts a new one, lets the user browse a
 * price-list catalogue by groups, filters or search, collects quantities, and saves header and
 * lines to the orders and orders_goods tables. Each edit lands first in the scratch table
 * temp_orders_goods. The catalogue query joins that table in, and it is copied to the real tables
 * by the save button of the close dialog or dropped when the order is abandoned.
 * getCursor_listViewGoods builds that query and fills per-row texts into Common arrays indexed by
 * cursor position; the adapter's ViewBinder reads those arrays, so cursor and arrays are replaced
 * together through refillListView. Header values (client, magazin, contract, firm, stock, price
 * list, dtypes, discount) come from chained choice dialogs for new orders or from the OrderHeader
 * screen, quantities come from the OrderQuantity screens, and both are applied in
 * onActivityResult.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.Photo.TakePhotoActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.WaitTask;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myLog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Suppresses deprecation warnings for the whole class, which relies on ProgressDialog,
 * android.text.format.Time, Cursor.requery, PreferenceManager and other old platform APIs.
 */
@SuppressWarnings("deprecation")
public final class OrderActivity extends Activity {

	/**
	 * Name of the scratch table that holds the lines of the order being edited. Most queries here
	 * concatenate this constant, but several SQL strings spell temp_orders_goods out literally, so
	 * a rename has to touch both forms.
	 */
	public static String TEMP_TABLE = "temp_orders_goods";
	/**
	 * roundFormat writes up to two decimals with a dot and no grouping, so Float.parseFloat can
	 * read its output back; prices kept in Common.textPrice rely on that. decimalFormat always
	 * shows two decimals with an apostrophe as thousands separator and is meant for display only.
	 * decimalFormatQ and decimalFormatP are configured in onCreate.
	 */
	private DecimalFormat decimalFormat, roundFormat, decimalFormatP, decimalFormatQ;
	private InputMethodManager imm;
	private TextView button_goods_filter;
	/**
	 * Quantity edit fields of the keypad mode, indexed by cursor position. The ViewBinder fills
	 * them as rows are bound, and getCursor_listViewGoods allocates a fresh array for every new
	 * cursor.
	 */
	private TextView[] viewQuantity;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private TableLayout table_sales_plans;
	private AlertDialog closeDialog;
	private SimpleCursorAdapter listViewGoods_Adapter;
	private OpenGroupAdapter listView_goodsOpen_Adapter;
	private ListView listView_OrderGoods;
	/**
	 * Helper from mdbOpenHelper.getInstance; every read and write of this screen goes through it.
	 */
	private SQLiteOpenHelper db;
	/**
	 * Temporary file that receives a new product photo from TakePhotoActivity; when request 303
	 * returns it is renamed to the good's extid.
	 */
	private File imageFile;
	/**
	 * order_number is the displayed document number, order_date the creation timestamp,
	 * deliverydate a yyyyMMdd string, and newip the agents.newip value compared with the demo-mode
	 * resource. history_condition is the filter built by PrepareHistory or PrepareHistory2,
	 * discount_day is today as yyyyMMdd for discount validity, and query_string is the last
	 * catalogue SQL seen by the photo tree logic. dtype_name1 and dtype_name2 are shown in the
	 * discount label.
	 */
	private String order_number,
		order_date,
		deliverydate,
		info,
		newip,
		history_condition,
		discount_day,
		query_string,
		// current search text
		search_name,
		// all sub-groups of main parent-group
		all_subgroups,
		dtype_name1,
		dtype_name2;
	// this is new order
	private boolean isnew,
		open_view_only,
		top_parent_closed,
		open_galary,
		// hide already opened groups
		hide_opened,
		grant_price,
		grant_discount,
		useunits,
		allow_edit_sent_order,
		order_changed,
		search_on,
		changeTextSize;
	/**
	 * Copies of boolean preferences, read once in onCreate, that switch features across the
	 * screen. prefs_goods3 is read there only after the adapter and the order header are set up.
	 * prefs_goodnogroups is also flipped at runtime by a long press on the name header.
	 */
	private boolean prefs_adiscount,
		prefs_amizian,
		prefs_checkstock,
		prefs_ctype_ontop,
		prefs_ctypecolor,
		prefs_disable_discount1,
		prefs_disable_discount2,
		prefs_discountsum,
		prefs_dnrapc,
		prefs_firmmessage,
		prefs_goodnogroups,
		prefs_goods3,
		prefs_historyprice,
		prefs_local_search_goods,
		prefs_mxnogroup,
		prefs_orderOst,
		prefs_order_pp,
		prefs_orderfacing,
		prefs_orderlist,
		prefs_ordermidq,
		prefs_pdiscount,
		prefs_phototree,
		prefs_profit,
		prefs_search_start,
		prefs_separatestock,
		prefs_show_icons,
		prefs_showprofitsum,
		prefs_showpsum,
		prefs_sortbyprice,
		prefs_sortprice,
		prefs_stockifmx,
		prefs_total_quantity,
		prefs_use_contracts_order,
		prefs_use_discount,
		prefs_use_order_report,
		prefs_widelines;
    /**
     * Condition suffix for goods_ctypes.ctype: "=N" for one ctype or " IN (a,b)" for several. Both
     * getCursor_listViewGoods and TotalPsum rebuild it.
     */
    protected String ctype_cond = "";
    /**
     * Highest ctype found for the current client and magazin, or 0 when there is none. With 0 the
     * catalogue query has no ctype columns, so ci_ctype and Common.ci_qctype become -1.
     */
    protected int ctype;
    /**
     * The ci_* fields are column indexes of the current catalogue cursor, refreshed in
     * getCursor_listViewGoods, with -1 for an absent column. mx is an mxs list id passed by the
     * caller. def_textcolor is the layout's default name color, restored before each row is
     * colored.
     */
    private int mx,
    	client_extid,
    	magazin_extid,
    	contract_extid,
    	dont_sent,
    	good_extid,
    	ci_profit,
    	ci_discountsum,
    	ci_good_dep,
    	ci_upcount,
    	ci_color,
    	ci_ctype,
    	prefs_correction_factor,
    	prefs_sales_history,
    	//номер позиции в адаптере
    	first_photo_position,
    	def_textcolor;
    /**
     * base_price is the agents.base_price list used for profit, and the *_extid shorts are the
     * chosen header references. Values read from preferences or the database are cast to short and
     * keep only their low 16 bits.
     */
    private short base_price,
    	// amount of decimal places after comma to round quantity
    	toround,
    	stock_extid,
    	firm_extid,
    	pricelist_extid,
    	dtype_extid,
    	dtype2_extid;
    /**
     * Request codes of the child screens. The startActivityForResult calls and onActivityResult
     * use the same numbers as literals: 301 quantity, 302 header, 303 photo, 304 upcounts.
     */
    private final int QUANTITY_DIALOG_ID = 301,
    	CALLED_HEADER_ACTIVITY = 302,
    	CALLED_PHOTO_ACTIVITY = 303,
    	CALLED_UPCOUNTS_ACTIVITY = 304,
    	TOP_PARENT_ID = 0;
    /**
     * goods_parent is the extid of the group whose contents are listed, with 0 meaning the root;
     * the query also has a branch for negative values in prefs_goods3 mode. goods_filter is an
     * index into Common.filterArray and Common.filterName.
     */
    public int goods_parent = 0,
    	goods_filter;
    // order_id = 0 for new orders
    private long order_id,
    	// this variable will contain extids for orders of current client and magazin
    	orders_history[];
    /**
     * dtype_discount1 and dtype_discount2 are the percentages of the two dtypes, and discount is
     * the order-level percentage. good_discount and good_price are scratch values: callers set
     * them before Get_Discount, which may overwrite them, and then read them back.
     */
    private float dtype_discount1,
    	dtype_discount2,
    	discount,
    	good_discount,
    	good_price;
    /**
     * Scratch ContentValues reused for inserts and updates. It is also a small mailbox: the keys
     * position and good record the row selected for the keypad, and good carries the extid across
     * the photo activity. A clear() between those writes and their readers loses the selection.
     */
    private final ContentValues contvalues = new ContentValues();
    /**
     * Shared builder for document numbers, the discount label, history conditions and sales plan
     * conditions; each user resets it with setLength(0) before writing.
     */
    private final StringBuilder stringBuilder = new StringBuilder();
    /**
     * Facing counts from the newest goods report of the client and magazin, keyed by good extid.
     * Filled only with prefs_orderfacing and shown in place of stock amounts.
     */
    private final HashMap<Integer, String> orderFacing = new HashMap<Integer, String>();
	/**
	 * Ordered group ids walked by prevPhotoBranch and nextPhotoBranch; fillPhotoTree loads them
	 * from photo_tree for the current price list.
	 */
	private ArrayList<Integer> photoTree;//список папок, которые содержат хоть одну фото
    /**
     * Number of choice dialogs still waiting for a pick. Each chooser that shows a dialog
     * increments it, and the final pick decrements it. When it reaches 0 with prefs_goods3 on, the
     * group picker on the filter button is opened, so the picker comes only after the last header
     * question.
     */
    int dialog_count;

    /**
     * Ids and names of the price lists last offered by CreatePricelistDialog, at matching indexes;
     * GetContractDebt checks a contract's list against the id array.
     */
    private short[] pricelistsArray0 = new short[0];
	private String[] pricelistsArray1 = new String[0];

	/**
	 * Kept so that a new contract or price list dialog can dismiss an older one still on screen.
	 */
	private AlertDialog contractDialog = null;
	private AlertDialog pricelistsDialog = null;
	/**
	 * True when clients_contracts has any row; the shown debt is then summed from contracts_debts
	 * instead of read from clients.debt.
	 */
	private boolean use_contracts_debts;

	/**
	 * Starts with every header reference at 0 (nothing chosen), the order new and editable, and
	 * orders_history with two slots. onCreate and fillOrderHeader then overwrite these from
	 * preferences, saved state, the intent or the stored order.
	 */
	public OrderActivity() {
		mx = 0;
		stock_extid = 0;
		firm_extid = 0;
		pricelist_extid = 0;
		dtype_extid = 0;
		dtype2_extid = 0;
		dtype_discount1 = 0f;
		dtype_discount2 = 0f;
		dtype_name1 = "";
		dtype_name2 = "";
		client_extid = 0;
		magazin_extid = 0;
		contract_extid = 0;
		dont_sent = 0;
		allow_edit_sent_order = false;
		discount = 0f;
		deliverydate = "";
		info = "";
		isnew = true;
		open_view_only = false;
		order_changed = false;
		goods_filter = 0;
		orders_history = new long[2];
		newip = "";
		search_on = false;
		search_name = "";
		grant_price = false;
		grant_discount = false;
		query_string = "";
		top_parent_closed = false;
		photoTree = new ArrayList<Integer>();
		first_photo_position = -1;
		open_galary = false;
		all_subgroups = "";
		dialog_count = 0;
	}

	/**
	 * Builds the screen in a fixed order: preferences, formats and the close dialog; then the
	 * scratch table and the catalogue adapter; then fillOrderHeader, which decides which order and
	 * client are edited; finally the header questions, repricing, discounts, history and totals.
	 * Later steps read fields set by earlier ones, so moving a step can make it see default
	 * values.
	 */
	@Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, which is why it comes
        // before the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_layout);
        
        // With prefs_auto_time set, switches automatic time and time zone back on when they read
        // "0". Any exception, for example from lacking permission to write system settings, is
        // swallowed and the screen carries on.
        try {
	        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false)) {
	        	if (Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME).contentEquals("0"))
	        		Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME, "1");
	        	if (Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
	        		Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE, "1");
	        }
        } catch (Exception e) {}

    	if (!myLog.inDemoMode(this))
    		myLog.add(this, "aorder", "create_start", R.string.log_test, "", "");
        
        // Optionally rescales header fonts; the five id groups are passed to Common.SetTextSize,
        // which defines what each group means.
        changeTextSize = Common.ChangeTextSize(this);
        if (changeTextSize)
        	Common.SetTextSize(findViewById(R.id.order_layout_main), 
        			new int[]{R.id.button_goods_filter, R.id.textView_OrderSum, R.id.header_goods_name, R.id.editText_goodsSearch},
        			new int[]{R.id.textView_OrderClient, R.id.textView_Order_debt, R.id.textView_Order_discount, R.id.textView_Order_info}, 
        			new int[]{R.id.button_order_header},
        			new int[]{R.id.button_order_close, R.id.header_goods_quantity, R.id.header_goods_amount, R.id.header_goods_price, R.id.header_goods_sum},
        			null);
        
    	// Keeps the display on while this window is visible.
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	db = mdbOpenHelper.getInstance(this);

    	Common.orderActivity = this;
    	
    	// show the update message if an update is needed
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The pending update notice is shown only when the flag is set and the stored message is
		// non-empty.
		if (prefs.getBoolean(getString(R.string.prefs_needupdate), false) && prefs.getString(getString(R.string.prefs_needupdate_string), "").length() > 0) {
    		new AlertDialog.Builder(this).setMessage(prefs.getString(getString(R.string.prefs_needupdate_string), "")).setPositiveButton("ОК", null).show();
    	}

		// Location services start only with the stored GPS permission flag. Without it both
		// managers stay null, and Common.initLocations receives the nulls with false.
		boolean gps_permission = prefs.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false);
		if (gps_permission) {
			try {
				startService(new Intent(this, gpsHandler.class));
			} catch (IllegalStateException e) {}
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		}
		Common.initLocations(locationManager, telephonyManager, gps_permission);
		
		// The goods photo folder is a static field resolved once: the configured folder or the
		// public Pictures directory, then the photos subfolder and the goods subfolder. The mkdirs
		// right after recreates it if it has since been deleted.
		if (BitmapStatic.goodsPhotosFolder == null) {
	    	// ссылки на файлы
			File parent = new File(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.prefs_photo_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()), getString(R.string.photosFolder));
			if (!parent.exists()) parent.mkdirs();
	    	BitmapStatic.goodsPhotosFolder = new File(parent, getString(R.string.goodsPhotosFolder));
		}
		if (!BitmapStatic.goodsPhotosFolder.exists()) BitmapStatic.goodsPhotosFolder.mkdirs();

		// чтобы не грузить каждый раз из ресурса создадим переменную
		BitmapStatic.ResizeIconResource(R.drawable.mode_nophoto);

		// initialization of decimal format
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// The dot separator makes roundFormat output readable by Float.parseFloat and
		// Double.parseDouble, which the price and sum code relies on. The pattern drops trailing
		// zeros, so 12.50 becomes 12.5.
		dfs.setDecimalSeparator('.');
		roundFormat = new DecimalFormat("#.##", dfs);

		// roundFormat's pattern has no grouping, so only decimalFormat shows the apostrophe:
		// 1234.5 becomes 1'234.50. Code that parses such sums strips the apostrophe first.
		dfs.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00", dfs);
		decimalFormatQ = new DecimalFormat("", dfs);
		decimalFormatQ.setGroupingUsed(false);
		// toround is still 0 at this point because fillOrderHeader reads it later, so
		// decimalFormatQ allows no fraction digits.
		decimalFormatQ.setMaximumFractionDigits(toround);
		decimalFormatQ.setMinimumIntegerDigits(1);

		decimalFormatP = new DecimalFormat("", dfs);
		decimalFormatP.setGroupingUsed(false);
		decimalFormatP.setMaximumFractionDigits(2);
		decimalFormatP.setMinimumIntegerDigits(1);

		// The save/discard dialog is built once here; the close button shows it only when there
		// are changed lines.
		prepareCloseDialog();
		
		Cursor c = null;

		// Close flow. With changed lines present it runs the checks and asks whether to save. With
		// no lines or no changes it drops the scratch table, logs an unsaved new document and
		// finishes with RESULT_CANCELED.
		findViewById(R.id.button_order_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
	        	try {
			        if (PreferenceManager.getDefaultSharedPreferences(OrderActivity.this).getBoolean(getString(R.string.prefs_auto_time), false)) {
		        		if (Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME).contentEquals("0"))
		        			Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME, "1");
		        		if (Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
		        			Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE, "1");
			        }
	        	} catch (Exception e) {}
				// The table is recreated first so the count query below cannot fail on a missing
				// table.
				CreateTempTable();
				Cursor cnt = db.getReadableDatabase().rawQuery("SELECT good FROM " + TEMP_TABLE, null);
				int temp_count = cnt.getCount();
				cnt.close();
				// order_changed alone is not enough: an order whose lines were all removed is
				// closed like an unchanged one, dropping the scratch table without asking.
				if (order_changed && temp_count > 0) {
					 // In prefs_amizian mode each line needs a project price list. Lines with
					 // project 0 block the save path and leave only two choices: keep editing, or
					 // leave without saving.
					 if (prefs_amizian) {
						 // посчитаем строки без проекта
						 int no_project = 0;
    					 Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TEMP_TABLE + " WHERE project = 0", null);
						 if (c.moveToFirst()) no_project = c.getInt(0);
						 c.close();
						 if (no_project > 0) {
								 new AlertDialog.Builder(OrderActivity.this)
								 .setMessage("Для некоторых позиций необходимо выбрать Тип цен!")
								 .setPositiveButton("Продолжить", null)
								 .setNegativeButton("Закрыть без сохранения", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
										
										if (isnew && !myLog.inDemoMode(OrderActivity.this))
											myLog.add(OrderActivity.this, "orders", order_number, R.string.log_doc_notsave, order_id + "", "");
										
										// closing odrerActivity
										setResult(RESULT_CANCELED);
										finish();
									}
								}).show();
								// Returning here keeps CheckMinSum and the save dialog from
								// appearing on top.
								return;
						 }
					 }
					 
					// проверить минимальные суммы
					 if (CheckMinSum())
						 // спрашиваем необходимо ли выйти не сохраняя
						 closeDialog.show();
				} else {
					db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);

					if (isnew && !myLog.inDemoMode(OrderActivity.this))
						myLog.add(OrderActivity.this, "orders", order_number, R.string.log_doc_notsave, order_id + "", "");
					
					// closing odrerActivity
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		// Opens OrderHeader with every current header value; its result arrives as request 302 in
		// onActivityResult. The no-animation flag plus overridePendingTransition(0, 0) make the
		// switch instant.
		findViewById(R.id.button_order_header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent goto_order_header = new Intent(OrderActivity.this, OrderHeader.class);
    			goto_order_header.putExtra("newip", newip);
    			
    			goto_order_header.putExtra("open_view_only", open_view_only);
    			
				goto_order_header.putExtra("order_id", order_id);

				goto_order_header.putExtra("firm_extid", firm_extid);
				goto_order_header.putExtra("pricelist_extid", pricelist_extid);
				goto_order_header.putExtra("stock_extid", stock_extid);
				
				goto_order_header.putExtra("dtype_extid", dtype_extid);
				goto_order_header.putExtra("dtype2_extid", dtype2_extid);
				
				goto_order_header.putExtra("client_extid", client_extid);
				goto_order_header.putExtra("magazin_extid", magazin_extid);
				goto_order_header.putExtra("contract_extid", contract_extid);
				
				goto_order_header.putExtra("prefs_use_contracts_order", prefs_use_contracts_order);
				
				goto_order_header.putExtra("prefs_use_discount", prefs_use_discount);
				goto_order_header.putExtra("discount", discount);

				goto_order_header.putExtra("deliverydate", deliverydate);
				goto_order_header.putExtra("info", info);
				goto_order_header.putExtra("dont_sent", dont_sent);
				
				goto_order_header.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				startActivityForResult(goto_order_header, 302);
				OrderActivity.this.overridePendingTransition(0, 0);
			}
		});

		// загрузим из настроечного файла
		try {
			// Default references may be stored as int or as long. getInt throws ClassCastException
			// for a long value, so the catch retries with getLong; both results are cast to short.
			stock_extid = (short) prefs.getInt(getString(R.string.prefs_stockDefault), 0);
		} catch (Exception e) {
			stock_extid = (short) prefs.getLong(getString(R.string.prefs_stockDefault), 0);
		}
		try {
			firm_extid = (short) prefs.getInt(getString(R.string.prefs_firmDefault), 0);
		} catch (Exception e) {
			firm_extid = (short) prefs.getLong(getString(R.string.prefs_firmDefault), 0);
		}
		try {
			pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0);
		} catch (Exception e) {
			pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);
		}
		try {
			dtype_extid = (short) prefs.getInt(getString(R.string.prefs_dtypeDefault), 0);
		} catch (Exception e) {
			dtype_extid = (short) prefs.getLong(getString(R.string.prefs_dtypeDefault), 0);
		}

		// Feature switches are copied into fields once, so a changed preference takes effect the
		// next time this screen is created.
		prefs_widelines = prefs.getBoolean(getString(R.string.prefs_widelines), true);
		prefs_goodnogroups = prefs.getBoolean(getString(R.string.prefs_goodnogroups), false);
		prefs_use_contracts_order = prefs.getBoolean(getString(R.string.prefs_use_contracts_order), true);

		// информация о скидках
		prefs_use_discount = prefs.getBoolean(getString(R.string.prefs_use_discount), false);			
		prefs_disable_discount1 = prefs.getBoolean(getString(R.string.prefs_disable_discount1), false);			
		prefs_disable_discount2 = prefs.getBoolean(getString(R.string.prefs_disable_discount2), false);			
		
		// история продаж
		try {
			// The history depth is stored as text. Blank or non-numeric text falls back to 4
			// orders, and 0 turns history off in PrepareHistory.
			prefs_sales_history = Integer.parseInt(prefs.getString(getString(R.string.prefs_sales_history), "4").trim());
		} catch (Exception e) {
			prefs_sales_history = 4;
		}
		prefs_local_search_goods = prefs.getBoolean(getString(R.string.prefs_local_search_goods), false);
		prefs_search_start = prefs.getBoolean(getString(R.string.prefs_search_start), false);
		prefs_show_icons = prefs.getBoolean(getString(R.string.prefs_show_icons), false);
		prefs_ctype_ontop = prefs.getBoolean(getString(R.string.prefs_ctype_ontop), true);
		prefs_total_quantity = prefs.getBoolean(getString(R.string.prefs_total_quantity), false);

		prefs_use_order_report = prefs.getBoolean(getString(R.string.prefs_use_order_report), false);	

		prefs_mxnogroup = prefs.getBoolean(getString(R.string.prefs_mxnogroup), false);
		prefs_dnrapc = prefs.getBoolean(getString(R.string.prefs_dnrapc), false);
		prefs_ctypecolor = prefs.getBoolean(getString(R.string.prefs_ctypecolor), false);
		prefs_discountsum = prefs.getBoolean(getString(R.string.prefs_discountsum), false);
		prefs_orderfacing = prefs.getBoolean(getString(R.string.prefs_orderfacing), false);
		prefs_orderlist = prefs.getBoolean(getString(R.string.prefs_orderlist), false);
		prefs_showpsum = prefs.getBoolean(getString(R.string.prefs_showpsum), false);
		prefs_separatestock = prefs.getBoolean(getString(R.string.prefs_separatestock), false);
		prefs_adiscount = prefs.getBoolean(getString(R.string.prefs_adiscount), false);
		prefs_pdiscount = prefs.getBoolean(getString(R.string.prefs_pdiscount), false);
		prefs_checkstock = prefs.getBoolean(getString(R.string.prefs_checkstock), false);
		prefs_sortprice = prefs.getBoolean(getString(R.string.prefs_sortprice), false);
		prefs_sortbyprice = prefs.getBoolean(getString(R.string.prefs_sortbyprice), false);
		prefs_firmmessage = prefs.getBoolean(getString(R.string.prefs_firmmessage), false);
		prefs_ordermidq = prefs.getBoolean(getString(R.string.prefs_ordermidq), false);
		prefs_profit = prefs.getBoolean(getString(R.string.prefs_profit), false);
		prefs_orderOst = prefs.getBoolean(getString(R.string.prefs_orderOst), false);
		prefs_historyprice = prefs.getBoolean(getString(R.string.prefs_historyprice), false);
		prefs_order_pp = prefs.getBoolean(getString(R.string.prefs_order_pp), false);
		prefs_showprofitsum = prefs.getBoolean(getString(R.string.prefs_showprofitsum), false);
		prefs_phototree = prefs.getBoolean(getString(R.string.prefs_phototree), false);
		prefs_stockifmx = prefs.getBoolean(getString(R.string.prefs_stockifmx), false);
		prefs_amizian = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_amizian), false);
		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("hidegoodpricelist", prefs.getBoolean(getString(R.string.prefs_hide_good_pricelist), false));
		ed.commit();
		
		if (prefs_showprofitsum) findViewById(R.id.header_goods_profit).setVisibility(View.VISIBLE);
		
		// clear map before use
		if (prefs_use_order_report) Common.reportMap.clear();	
		
		// With facings on, the amount column shows report facings instead of stock, and its header
		// is relabelled to match.
		if (prefs_orderfacing) ((TextView) findViewById(R.id.header_goods_amount)).setText("Фейсинг");
		
		button_goods_filter = (TextView) findViewById(R.id.button_goods_filter);
		// fill_mx_array rebuilds Common.filterArray and filterName for the client and magazin and
		// returns a filter index; both ids are still 0 here unless saved state is restored later.
		// The result is then overridden: index 1 when prefs_orderOst is on, otherwise index 0.
		goods_filter = Common.fill_mx_array(db.getReadableDatabase(), client_extid, magazin_extid, goods_filter, button_goods_filter, 0, 1);

		if (prefs_orderOst) goods_filter = 1;
		else goods_filter = 0;
		// With prefs_stockifmx, an mx or totals filter (positive filterArray value) is replaced by
		// index 1.
		if (prefs_stockifmx && Common.filterArray[goods_filter] > 0) goods_filter = 1;
		
		// After recreation the header values come from the saved bundle rather than from
		// preferences; onSaveInstanceState writes the same keys.
		if (savedInstanceState != null) {
			client_extid = savedInstanceState.getInt("client_extid");
			magazin_extid = savedInstanceState.getInt("magazin_extid");
			goods_filter = savedInstanceState.getInt("goods_filter");
			mx = savedInstanceState.getInt("mx");

			stock_extid = savedInstanceState.getShort("stock_extid");
			firm_extid = savedInstanceState.getShort("firm_extid");
			pricelist_extid = savedInstanceState.getShort("pricelist_extid");
			dtype_extid = savedInstanceState.getShort("dtype_extid");
			dtype2_extid = savedInstanceState.getShort("dtype2_extid");
			
			deliverydate = savedInstanceState.getString("deliverydate");
			info = savedInstanceState.getString("info");
			
			dtype_name1 = savedInstanceState.getString("dtype_name1");
			dtype_name2 = savedInstanceState.getString("dtype_name2");
			dtype_discount1 = savedInstanceState.getFloat("dtype_discount1");
			dtype_discount2 = savedInstanceState.getFloat("dtype_discount2");			
		}
		
		// create temp_order_goods
		CreateTempTable();

    	// Only the presence of one row matters; the flag is passed to the quantity screen.
    	c = db.getReadableDatabase().rawQuery("SELECT good FROM goods_units LIMIT 1", null);
    	useunits = c.getCount() > 0;
    	c.close();

    	// Decides once, for this screen's lifetime, which table GetContractDebt reads the debt
    	// from.
    	c = db.getReadableDatabase().rawQuery("SELECT extid FROM clients_contracts LIMIT 1", null);
    	use_contracts_debts= c.getCount() > 0;
    	c.close();

    	// discount day is today
		Time now = new Time();
		// The yyyyMMdd form compares correctly as text against discounts.start and finish.
		now.setToNow();
		discount_day = now.format("%Y%m%d");

        
        // getting default text color of the goods row for further usage in listview
        TextView test_color = (TextView) getLayoutInflater().inflate(R.layout.row_goods, (ViewGroup) findViewById(R.id.row_goods_layout)).findViewById(R.id.row_goods_name);
        // A throwaway row is inflated just to read the layout's default text color. Bound rows are
        // reset to it before custom colors are applied, because recycled rows would otherwise keep
        // another row's color.
        def_textcolor = test_color.getTextColors().getDefaultColor();        

        table_sales_plans = (TableLayout) findViewById(R.id.table_sales_plans);

        //
		//    FILLING ADAPTERS with cursors
        //
        
        //listViewGoodsOpen
		listView_goodsOpen_Adapter = new OpenGroupAdapter(this, prefs_widelines);		
		// With this option, opened groups are hidden from the opened-groups list, and CloseParent
		// then looks up the real parent in goods_subgroups.
		hide_opened = prefs.getBoolean(getString(R.string.prefs_hide_goods_openedgroups), false);
		// first place main group in listView
		Common.fillGroupMap(db.getReadableDatabase(), "goods", listView_goodsOpen_Adapter, hide_opened);
        ListView listView_goodsOpen = (ListView) findViewById(R.id.listView_OrderGoodsOpen);
        listView_goodsOpen.setAdapter(listView_goodsOpen_Adapter);
        // Tapping an entry of the opened-groups list returns to that level through CloseParent.
        listView_goodsOpen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CloseParent(position);
            }
        });
        // A long press toggles between the current group alone and the current group with all
        // nested subgroups flattened into one list of goods (see fillAllSubGroups and the
        // all_subgroups branch of the query).
        listView_goodsOpen.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                listView_goodsOpen_Adapter.setParent(goods_parent);
                // показываем или убираем все подгруппы этой группы
                if (all_subgroups.isEmpty()) 
                	fillAllSubGroups(goods_parent);
                else all_subgroups = "";
                refillListView();
    			return true;
			}
        });
        
        
        //listViewGoods
		listViewGoods_Adapter = new SimpleCursorAdapter(this, R.layout.row_goods, getCursor_listViewGoods(), new String[] {"isgroup", "name", "amount", "quantity", "price", "dsum", "extid", "unit", "discountsum", "discount", "good_dep", "profit"}, new int[] {R.id.row_goods_isgroup, R.id.row_goods_name, R.id.row_goods_amount, R.id.row_goods_quantity, R.id.row_goods_price, R.id.row_goods_sum, R.id.row_goods_history, R.id.row_goods_qctype, R.id.row_goods_discountsum, R.id.row_goods_qe, R.id.row_goods_dep, R.id.row_goods_profit}, 0);
		// Binds each row from the cursor and from the Common arrays indexed by cursor position.
		// Returning true means the case filled the view itself; false lets the adapter write the
		// column text.
		listViewGoods_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public final boolean setViewValue(final View v, Cursor c, int i) {
				
				// Captured as finals for the click and touch listeners created below, which
				// outlive this binding call.
				final int cursor_position = c.getPosition();
				final int good_extid = c.getInt(Common.ci_extid);
				
				switch (i) {
				// Column 1 (isgroup) drives the icon: a folder for groups, otherwise a photo
				// thumbnail in icon mode, or a plain or discount marker.
				case 1:
					// для всех типов
					if (changeTextSize)
						Common.SetTextSize((View) v.getParent(), 
								new int[]{R.id.row_goods_quantity, R.id.row_goods_amount, R.id.row_goods_price, R.id.row_goods_name}, 
								new int[]{R.id.row_goods_sum, R.id.row_goods_discountsum, R.id.row_goods_profit, R.id.row_goods_dep},
								new int[]{R.id.row_goods_qctype}, 
								new int[]{}, 
								new int[]{R.id.row_goods_history});
					
					ImageView image = (ImageView) v;
					if (c.getInt(i) > 0) {
						image.setImageResource(R.drawable.folder_closed);						
						if (prefs_show_icons) {
							v.setClickable(false);
							v.setBackgroundColor(Common.color_black);
							v.setPadding(0,0,2,0);
						}
					} else {
						// если включен предпросмотр то ограничим показ иконок
						if (prefs_show_icons) {
							// In view-only mode icons get no new listeners, so they cannot open
							// the quantity screen or start a photo.
							image.setClickable(!open_view_only);							
							if (!open_view_only){
								// A tap opens the quantity screen in photo mode for this row
								// position.
								image.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										showQuantityDialog(cursor_position, true, false);
									}
								});
								// A long press offers to take a new photo. The target extid is
								// parked in contvalues under good and the file in imageFile; both
								// are read back when request 303 returns.
								image.setOnLongClickListener(new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										
										if (!BitmapStatic.goodsPhotosFolder.exists()) BitmapStatic.goodsPhotosFolder.mkdirs();

										new AlertDialog.Builder(OrderActivity.this)
									    .setMessage("Создать/Заменить фото товара?")
									    .setNegativeButton(R.string.No, null)
									    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
									        	dialog.dismiss();
												Intent intent = new Intent(OrderActivity.this, TakePhotoActivity.class);
												try {
													// createTempFile gives a unique name in the goods
													// photo folder. On failure the user is told and no
													// camera screen starts.
													imageFile = File.createTempFile("temp", ".jpg", BitmapStatic.goodsPhotosFolder);
												} catch (Exception e) {
													Toast.makeText(OrderActivity.this, "Не удалось создать файл!", Toast.LENGTH_LONG).show();
													return;
												}
												contvalues.clear();
												contvalues.put("good", good_extid);
												intent.putExtra("fileName", imageFile.getAbsolutePath());
												startActivityForResult(intent, 303);
									        }
									     }).show();
										return true;
									}
								});						
							}
							
							// A thumbnail is the photo name plus an i suffix, inside an i
							// subfolder when BitmapStatic.toomanyphotos is set. A missing name or
							// file falls back to the shared default icon.
							String photo = c.getString(Common.ci_photo);
							if (photo.length() == 0 ) image.setImageBitmap(BitmapStatic.defaultIcon);
							else {
								File photo_file = new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + photo + "i");
								if (photo_file.exists()) 
									BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + photo + "i", image, 1);
								else image.setImageBitmap(BitmapStatic.defaultIcon);
							}
							
							// discount
							if (c.getFloat(Common.ci_discount) > 0) {
								// A red frame marks goods with a line discount or an entry in
								// Common.MapDiscounts0; the frame is the background color showing
								// through the padding.
								v.setBackgroundColor(Common.color_red);
								v.setPadding(2,2,2,2);
							} else if (Common.MapDiscounts0.containsKey(good_extid)) {
								v.setBackgroundColor(Common.color_red);
								v.setPadding(2,2,2,2);
							} else {
								v.setBackgroundColor(Common.color_black);
								v.setPadding(0,0,2,0);
							}
						} else {
							// Without icons, the same discount test only switches between the two
							// marker images.
							if (c.getFloat(Common.ci_discount) > 0)
								image.setImageResource(R.drawable.single_discount);
							else if (Common.MapDiscounts0.containsKey(good_extid)) 
								image.setImageResource(R.drawable.single_discount);
							else image.setImageResource(R.drawable.single);
						}
					}
						
					// Relies on Common.ci_good_info being -1 when the column is missing; groups
					// never show the info marker.
					if (Common.ci_good_info != -1 && c.getInt(i) <= 0) {
						String info = c.getString(Common.ci_good_info);
						if (info != null && info.trim().length() != 0) 
							((View) v.getParent()).findViewById(R.id.row_goods_info).setVisibility(View.VISIBLE);
						else ((View) v.getParent()).findViewById(R.id.row_goods_info).setVisibility(View.GONE);
					} else {
						// remove image in case of info
						((View) v.getParent()).findViewById(R.id.row_goods_info).setVisibility(View.GONE);
					}
					return true;

				// Name column. The text color is reset and then overridden, each step winning over
				// the one before: the goods_colors color, red for ctype goods with
				// prefs_ctypecolor, and the totals text color for key positions.
				case 2:
					// названия товаров, цвет и тд
					if (prefs_widelines) ((TextView) v).setMinLines(2);
					
					final TextView noimage_name = (TextView) v;
					// ci_color is -1 when the column is absent, so the > 0 test below also guards
					// the lookup; a stored color of 0 means no color.
					noimage_name.setTextColor(def_textcolor);
					// цвет текста
					if (ci_color > 0 && c.getInt(ci_color) != 0) noimage_name.setTextColor(c.getInt(ci_color));
					if (prefs_ctypecolor && ci_ctype > 0 && c.getInt(ci_ctype) > 0)
						noimage_name.setTextColor(Common.color_red);
					
					// выделить все ключевые позиции заказа и вставить в них фотографию
					if (Common.add_totals > 0) {
						v.setBackgroundColor(0);
						final ViewGroup container = (ViewGroup) ((ViewGroup) v.getParent()).findViewById(R.id.row_goods_totals);
						container.removeAllViews();
						// проверяем ключевую
						if (c.getInt(Common.ci_total_goods_id) > 0) {
							// цвета текста и фона
							Integer container_color;
							container_color = Common.total_color1_map.get(good_extid);
							if (container_color != null && container_color != 0) noimage_name.setTextColor(container_color);
							container_color = Common.total_color2_map.get(good_extid);
							if (container_color != null && container_color != 0) v.setBackgroundColor(container_color);
							
							// photos
							final String[] photos = Common.total_photo_map.get(good_extid);
							if (photos != null) {
								final int len = photos.length/3;
								for (i = 0; i < len; i++) {
									File photo_file = new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + photos[i*3]);
									if (photo_file.exists()) {
										final ImageView img = new ImageView(OrderActivity.this);
										BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + photos[i*3], img, 1);
										final String info = photos[i*3 + 1];
										img.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												new AlertDialog.Builder(OrderActivity.this)
											    .setMessage(info)
											    .show();
											}
										});
										container.addView(img);
									}
								}
							}
						}						
					}
					// the name text itself is set by the adapter
					return false;

				// Amount column: hidden for groups. With facings it shows the orderFacing value.
				// Otherwise a zero or empty amount is blanked with a space, and any other value is
				// left to the adapter by returning false.
				case 4:
					v.setVisibility(View.VISIBLE);
					if (c.getInt(1) > 0) {
						v.setVisibility(View.GONE);
					} else if (prefs_orderfacing) {
						String facing = orderFacing.get(c.getInt(Common.ci_extid));
						if (facing == null || facing.length() == 0 || facing.equals("0")) ((TextView) v).setText(" ");
						else ((TextView) v).setText(facing);
					} else {
						String amount = c.getString(i);
						if (amount == null || amount.length() == 0 || amount.equals("0")) ((TextView) v).setText(" ");
						else  return false;
					}
					return true;
					
					
				// Price column. The row's grandparent background is reset first because a recycled
				// row may still carry another good's ctype highlight.
				case 5:
					// цены (добавим сюда цвет ячейки и тд)
					((View) ((View) v.getParent()).getParent()).setBackgroundColor(0);
					if (c.getInt(1) > 0) {
						v.setVisibility(View.GONE);
						return true;} 
					v.setVisibility(View.VISIBLE);
					v.setBackgroundColor(0);

					// ctype goods get a highlighted row, unless prefs_ctypecolor already marks
					// them by text color.
					if (ci_ctype > 0 && c.getInt(ci_ctype) > 0 && !prefs_ctypecolor){
						v.setBackgroundColor(Common.color_black);
						((View) ((View) v.getParent()).getParent()).setBackgroundColor(Common.color_ctype);
					}
					
					// With prefs_goods3 and a quantity entered, the shown price is derived from
					// the line sum. A sum of 1'200.00 with quantity 3 and multiplier 2 gives 1200
					// / (3 × 2) = 200.00. A zero quantity or multiplier counts as 1, and a parse
					// failure keeps the values read so far.
					if (prefs_goods3 && !Common.textQuantity[cursor_position].isEmpty()) {
						double d_sum = 0;
						float quantity = 1;
						float multiplier = 1;
						try {
							d_sum = Double.valueOf(Common.textSum[cursor_position].replace(String.valueOf('\''), ""));
							quantity = Float.valueOf(Common.textQuantity[cursor_position]);
							if (quantity == 0) quantity = 1;
							float column_multiplier = c.getFloat(c.getColumnIndex("multiplier"));			
							if (column_multiplier != 0) multiplier = column_multiplier;
						} catch (Exception e) {}
						((TextView) v).setText(decimalFormat.format(d_sum/(quantity*multiplier)));
						return true;
					} 
					
					// Without prefs_pdiscount the precomputed Common.textPrice is shown; otherwise
					// the price after discounts for the current quantity is computed.
					if (!prefs_pdiscount) ((TextView) v).setText(Common.textPrice[cursor_position]);
					else {
						float quantity = 0;
						try {
							quantity = Float.valueOf(Common.textQuantity[cursor_position]);
						} catch (Exception e) {}
						// save current price
						good_price = c.getFloat(c.getColumnIndex("price"));		
						// save current discount
						good_discount = discount;		
						// apply discount based on quantity
						Get_Discount(c.getInt(Common.ci_extid), quantity);
						// Binding writes the shared good_price and good_discount fields, so any
						// code reading them later must set them itself first.
						if (good_discount != 0 || dtype_discount1 != 0 || dtype_discount2 != 0) {
							// Total percent is the line discount plus each dtype discount, where a
							// prefs_disable flag drops the matching dtype part when a line
							// discount exists. prefs_adiscount divides instead of subtracting: a
							// price of 110 with 10% gives 100, otherwise 99.
							float discount = good_discount + 
									(prefs_disable_discount1 && good_discount != 0 ? 0 : dtype_discount1) + 
									(prefs_disable_discount2 && good_discount != 0 ? 0 : dtype_discount2);								
							good_price = good_price * (prefs_adiscount ? (100/(discount + 100)) : (((float) 100 - discount)/100));
							((TextView) v).setText(roundFormat.format(good_price)); // price
						} else ((TextView) v).setText(Common.textPrice[cursor_position]);
					}
					
					return true;
				// Quantity text column. It is hidden in keypad mode, where the case 11 field
				// replaces it. It is yellow when the line uses an alternative unit (units != 0)
				// and red otherwise.
				case 6:
					// количество
					if (prefs_orderlist && !open_view_only) {
						v.setVisibility(View.GONE);	
						return true;
					}

					
					if (Common.units[cursor_position] != 0) 
						((TextView) v).setTextColor(Common.color_yellow);
					else ((TextView) v).setTextColor(Common.color_red);
					
					((TextView) v).setText(Common.textQuantity[cursor_position]);
					return true;
				case 7:
					// сумма
					if (c.getInt(1) > 0) v.setVisibility(View.GONE);	
					else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(Common.textSum[cursor_position]);
					}
					return true;
				// History column, bound from the extid column. It shows the last ordered quantity
				// only while nothing is entered for the good and no ctype quantity applies. The
				// color tells whether that quantity came from the newest history entry, the one
				// before, or an older one.
				case 8:
					// история заказов
					Long check = Common.historyOrder.get(c.getInt(i));
					if (check != null && Common.textQuantity[cursor_position].length() <= 0) {
						if (Common.ci_qctype != -1 && c.getFloat(Common.ci_qctype) > 0) {
							v.setVisibility(View.GONE);
						} else {
							v.setVisibility(View.VISIBLE);
							// select color for quantity
							if (check == orders_history[0]) ((TextView) v).setTextColor(Common.color_nowhite);
							else if (check == orders_history[1]) ((TextView) v).setTextColor(Common.color_noblind);
							else ((TextView) v).setTextColor(Common.color_blind);
							
							((TextView) v).setText(Common.historyQuantity.get(c.getInt(i)));
						}
					} else {
						v.setVisibility(View.GONE);	
					}
					return true;
				// The unit column slot is reused to show the ctype quantity from goods_ctypes, but
				// only while no quantity is entered.
				case 9:
					if (Common.ci_qctype != -1 && Common.textQuantity[cursor_position].length() <= 0) {
						if (c.getFloat(Common.ci_qctype) != 0) {
							v.setVisibility(View.VISIBLE);
							((TextView) v).setText(roundFormat.format(c.getFloat(Common.ci_qctype)));
						} else 	v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.GONE);
					}
					return true;
				// Discount sum column: shown only with prefs_discountsum and a non-zero saving.
				case 10:
					if (!(prefs_discountsum && c.getFloat(ci_discountsum) != 0)) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(decimalFormat.format(c.getFloat(ci_discountsum)));
					}
					return true;

				// The discount column slot hosts the keypad quantity field. Touching the field or
				// its row stores the position and extid in contvalues, where the
				// AddQuantityButtons handlers read them; touching the row also moves focus into
				// the field.
				case 11:
					//  поля для ввода количества
					View dep = (View) v.getParent().getParent();
					if (!prefs_orderlist || open_view_only || c.getInt(1) > 0) {
						v.setVisibility(View.GONE);
						v.setOnTouchListener(null);
						dep.setOnTouchListener(null);
					} else {
						v.setVisibility(View.VISIBLE);
						final int good = c.getInt(c.getColumnIndex("extid"));
						// делаем редактируемым только если не в совсем режиме сопровождения
						if (open_view_only) ((TextView) v).setFocusable(false);
						else {
							v.setFocusable(true);
							v.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if(event.getAction() == MotionEvent.ACTION_DOWN){
										contvalues.clear();
										contvalues.put("position", cursor_position);
										contvalues.put("good", good);
									}
									return false;
								}
							});
							dep.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View view, MotionEvent event) {
									if(event.getAction() == MotionEvent.ACTION_DOWN){
										contvalues.clear();
										contvalues.put("position", cursor_position);
										contvalues.put("good", good);
										// move focus to the quantity field
										view.clearFocus();
										v.requestFocus();
									}
									return false;
								}
							});							
						}
						if (Common.textQuantity[cursor_position].length() > 0) ((TextView) v).setText(Common.textQuantity[cursor_position]);
						else ((TextView) v).setText("");
						
						// Registered by position so the keypad handlers can refocus the field
						// after the cursor is requeried.
						viewQuantity[cursor_position] = (TextView) v;
					} 
					return true;
				// Stock from goods_deps for the chosen stock, shown only when non-zero.
				case 12:
					if (c.getFloat(ci_good_dep) == 0) v.setVisibility(View.GONE);	
					else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(roundFormat.format(c.getFloat(ci_good_dep)));
					}
					return true;
				// Line profit text, shown only with prefs_showprofitsum.
				case 13:
					if (!prefs_showprofitsum || Common.textProfit[cursor_position].length() == 0) {
						v.setVisibility(View.GONE);	
					} else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(Common.textProfit[cursor_position]);
					}
					return true;
				}
				return false;
			}
		});
        
        // Fast scroll stays on unless the hide-scrollbar preference turns it off together with the
        // scrollbar.
        listView_OrderGoods = (ListView) findViewById(R.id.listView_OrderGoods);
        listView_OrderGoods.setFastScrollEnabled(true);
        listView_OrderGoods.setAdapter(listViewGoods_Adapter);
		// hide scrollbar
		if (prefs.getBoolean(getString(R.string.prefs_hidescrollbar), false)) {
			listView_OrderGoods.setVerticalScrollBarEnabled(false);
			listView_OrderGoods.setFastScrollEnabled(false);            
		}
		// A tap on a group opens it; a tap on a good opens the quantity screen for that list
		// position. Nothing happens in view-only mode.
		listView_OrderGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (open_view_only) return;
				
                Cursor tempcursor = listViewGoods_Adapter.getCursor();
                // Binding may leave the adapter's cursor on another row, so it is moved before the
                // row is read.
                if (tempcursor.getPosition() != position) tempcursor.moveToPosition(position);

            	if (tempcursor.getInt(Common.ci_isgroup) == 1) {
	                goods_parent = tempcursor.getInt(Common.ci_extid);
	                listView_goodsOpen_Adapter.setParent(goods_parent);
	                
	                refillListView();
    			} else showQuantityDialog(position, false, false);
        }});
		// Long press: on a group, open it with all nested subgroups flattened; during a catalogue
		// search, jump to the good's parent group and end the search; otherwise show the good's
		// extra info text if it has one.
		listView_OrderGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
               Cursor tempcursor = listViewGoods_Adapter.getCursor();
               if (tempcursor.getPosition() != position) tempcursor.moveToPosition(position);
               // текущая группа
				if (tempcursor.getInt(Common.ci_isgroup) == 1) {
	                goods_parent = tempcursor.getInt(Common.ci_extid);
	                listView_goodsOpen_Adapter.setParent(goods_parent);
	                all_subgroups = "";
	                // показываем все подгруппы этой группы
	                fillAllSubGroups(goods_parent);
					refillListView();
					return true;
				} 

                if (search_on && !prefs_goodnogroups) {
                	// ищем родительский каталог
                	Cursor cur = db.getReadableDatabase().rawQuery("SELECT parent FROM goods WHERE extid=" + tempcursor.getString(Common.ci_extid), null);
					if (cur.moveToFirst()) {
						goods_parent = cur.getInt(0);
						listView_goodsOpen_Adapter.setParent(goods_parent);
					}
					cur.close();
					// погашаем поиск
					findViewById(R.id.imageView_goodsSearchOFF).performClick();
					return true;
                }
				
				// Without a good_info column there is nothing to show.
				if (Common.ci_good_info == -1) return true;
				
				// показать дополнительную информацию по товару
                String info = tempcursor.getString(Common.ci_good_info);
                if (info != null && info.trim().length() != 0)
                	new AlertDialog.Builder(OrderActivity.this).setTitle(tempcursor.getString(Common.ci_name)).setMessage(info).show();
				return true;
			}
        });


		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// Search on hides the header and empties the list until text arrives. Unless
		// prefs_local_search_goods keeps the current group, browsing goes back to the root so the
		// search covers the whole price list. Filter -3 (order lines only) does not allow
		// searching.
		findViewById(R.id.imageView_goodsSearchON).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// disable search for some filters
				if (Common.filterArray[goods_filter] == -3) return;
				
				findViewById(R.id.linearLayout_goodsHeader).setVisibility(View.GONE);
				
				findViewById(R.id.linearLayout_goodsSearch).setVisibility(View.VISIBLE);
				search_on = true;
				search_name = "";
				
		    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				((EditText) findViewById(R.id.editText_goodsSearch)).setText("");
				
				if (!prefs_local_search_goods) {
					goods_parent = 0;
					listView_goodsOpen_Adapter.setParent(goods_parent);
				}
				// A null cursor shows an empty list; changeCursor closes the previous cursor.
				listViewGoods_Adapter.changeCursor(null);
				listViewGoods_Adapter.notifyDataSetChanged();
				
				if (!findViewById(R.id.editText_goodsSearch).isFocused())
					findViewById(R.id.editText_goodsSearch).requestFocus();
				
			}
		});
		
		// Search off restores the header and reloads the catalogue for the current group.
		// onBackPressed and the long-press handler also trigger it.
		findViewById(R.id.imageView_goodsSearchOFF).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.linearLayout_goodsSearch).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_goodsHeader).setVisibility(View.VISIBLE);
				
				search_on = false;
				search_name = "";

				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());
				listViewGoods_Adapter.notifyDataSetChanged();
				
				
			}
		});
		
		// search starts by button instead of typing
		if (prefs_search_start) {
			// Either the start button or every text change runs the search. An empty filter
			// empties the list instead of querying.
			findViewById(R.id.imageView_goodsSearchStart).setVisibility(View.VISIBLE);
			findViewById(R.id.imageView_goodsSearchStart).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text from Common.getLowerFilter is escaped in the query and matched
					// against namelow with LIKE.
					search_name = Common.getLowerFilter(((EditText) findViewById(R.id.editText_goodsSearch)).getText());
					if (search_name.length() == 0) listViewGoods_Adapter.changeCursor(null);
					else listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());

					listViewGoods_Adapter.notifyDataSetChanged();
				}
			});
		} else {
			((EditText) findViewById(R.id.editText_goodsSearch)).addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					search_name = Common.getLowerFilter(s);
					if (search_name.length() == 0) listViewGoods_Adapter.changeCursor(null);
					else listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());

					listViewGoods_Adapter.notifyDataSetChanged();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){}
			});
		}
        
		// Long press on the name header toggles flat browsing (goods without groups) for this
		// session only and returns to the root.
		findViewById(R.id.header_goods_name).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				prefs_goodnogroups = !prefs_goodnogroups;
				goods_parent = 0;
				listView_goodsOpen_Adapter.setParent(goods_parent);
                all_subgroups = "";
                
				refillListView();
				return true;
			}
		});
		
		// Decides which order is edited and loads it. It must run after the adapter exists,
		// because loading a stored order refills the list.
		fillOrderHeader(savedInstanceState);
		
		// add listener for each quantity button
		if (prefs_orderlist && !open_view_only) AddQuantityButtons();
		
		// prefs_goods3 mode fixes filter index 2, hides search, and turns the filter button into a
		// two-level group picker; the upcounts button opens UpcountActivity once the order has
		// lines.
		prefs_goods3 = prefs.getBoolean(getString(R.string.prefs_goods3), false);
		if (prefs_goods3) {
			goods_filter = 2;
			button_goods_filter.setText(Common.filterName[goods_filter]);
			// hide search
			findViewById(R.id.imageView_goodsSearchON).setVisibility(View.GONE);
			// show button
			if (!open_view_only) {
				findViewById(R.id.header_goods_upcounts).setVisibility(View.VISIBLE);
				findViewById(R.id.header_goods_upcounts).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// проверим на наличие товара в заказе
						Cursor cur = db.getReadableDatabase().rawQuery("SELECT * FROM " + TEMP_TABLE, null);
						int check = cur.getCount();
						cur.close();
						if (check == 0) {
							new AlertDialog.Builder(OrderActivity.this)
								.setMessage("Не выбраны товары!").show();
							return;
						}
						// Returns as request 304, which only reloads the list.
						startActivityForResult(new Intent(OrderActivity.this, UpcountActivity.class), 304);
					}
				});
				// Group picker. It lists level-one groups under goods_parent 0 that contain at
				// least one group holding goods (in stock when prefs_orderOst is on). After a
				// pick, the first level-two group with such goods becomes goods_parent and the
				// weight-mode quantity screen opens at position 0.
				button_goods_filter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goods_parent = 0;
						// Without a price list, the first list by name is used.
						if (pricelist_extid == 0) {
							Cursor cur = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists ORDER BY name", null);
							if (cur.moveToFirst()) pricelist_extid = cur.getShort(0);
							cur.close();
						}

						// only goods in stock if needed
						String stockFilter = !prefs_orderOst ? "" : (prefs_separatestock ? " AND good IN  (SELECT good FROM goods_stocks WHERE amount > 0 AND stock=" + stock_extid + ")" : " AND amount > 0");

						// groups of the 1st level that contain groups with goods
			    		String request = "SELECT good, name FROM goods_pricelists WHERE pricelist=" + pricelist_extid +
			    				" AND isgroup=1 AND parent=" + goods_parent +
			    				" AND good IN (SELECT parent FROM goods_pricelists WHERE pricelist=" + pricelist_extid +
			    				" AND parent!=0 AND good IN (SELECT parent FROM goods_pricelists WHERE pricelist=" + pricelist_extid +
			    				" AND parent!=0 AND isgroup=0" + stockFilter;
			    		
			    		// The two closing parentheses end the nested IN subqueries opened in
			    		// request.
			    		Cursor cur = db.getReadableDatabase().rawQuery(request + ")) ORDER BY name", null);
			    		int count = cur.getCount();
			    		if (count == 0) {
			    			 new AlertDialog.Builder(OrderActivity.this)
				    		.setMessage("Нет групп на 1-м уровне!")
				    		.show();
			    			 cur.close();
			    			return;
			    		}
			    		// Common.group1_id and group1_name keep the picker's entries, and group1_p
			    		// holds the picked index, -1 until a pick.
			    		Common.group1_p = -1;
			    		Common.group1_id = new int[count];
			    		Common.group1_name = new String[count];
			    		
			    		while (cur.moveToNext()) {
		    				Common.group1_id[cur.getPosition()] = cur.getInt(0);
		    				Common.group1_name[cur.getPosition()] = cur.getString(1);
		    			}
		    			cur.close();
		    			
		    			 new AlertDialog.Builder(OrderActivity.this)
		    			 .setTitle("Выберите группу:")
		    			    .setItems(Common.group1_name, new DialogInterface.OnClickListener() {
		    			        public void onClick(DialogInterface dialog, int which) {
		    			        	Common.group1_p = which;
		    			        	goods_parent = Common.group1_id[which];
		    			        	String stockFilter = !prefs_orderOst ? "" : (prefs_separatestock ? " AND good IN  (SELECT good FROM goods_stocks WHERE amount > 0 AND stock=" + stock_extid + ")" : " AND amount > 0");
		    			        	// find the first group of the 2nd level that has goods and set it to goods_parent
		    			        	Cursor cu2 = db.getReadableDatabase().rawQuery("SELECT good, name FROM goods_pricelists WHERE pricelist=" + pricelist_extid +
		    			        			" AND isgroup=1 AND parent=" + goods_parent +
		    			        			" AND good IN (SELECT parent FROM goods_pricelists WHERE pricelist=" + pricelist_extid +
		    			        			" AND parent!=0 AND isgroup=0" + stockFilter +
		    			        			") ORDER BY name", null);
		    			    		// No level-two group has goods: report it and leave
		    			    		// goods_parent on the level-one group.
		    			    		if (cu2.getCount() == 0){ 
		    			    			new AlertDialog.Builder(OrderActivity.this)
		    			    			.setMessage("В этой группе 1-го уровня нет групп на 2-м уровне!")
		    			    			.show();
		    			    			cu2.close();
		    			    			return;
		    			    		}
		    			    		
		    			    		// Takes the first level-two group, in name order, that has at
		    			    		// least one good under the same stock filter.
		    			    		while (cu2.moveToNext()) {
		    			    			Cursor cu1 = db.getReadableDatabase().rawQuery("SELECT good FROM goods_pricelists WHERE pricelist=" + pricelist_extid +
		    			    					" AND isgroup=0 AND parent=" + cu2.getInt(0) + stockFilter, null);
		    			    			int count1 = cu1.getCount();
		    			    					cu1.close();
		    			    			
			    						if (count1 > 0) {
			    								goods_parent = cu2.getInt(0);
			    								break;
			    						}
			    					}
		    			    		cu2.close();
		    			    		// goods_parent still equals the level-one id only when no
		    			    		// level-two group qualified.
		    			    		if (goods_parent == Common.group1_id[which]) {
		    			    			new AlertDialog.Builder(OrderActivity.this)
		    			    			.setMessage("В этой группе 1-го уровня нет позиций!")
		    			    			.show();
		    			    			return;
		    			    		}
		    			    		
		    			    		// The query is built with a normal filter index so it returns
		    			    		// the group's goods. The cursor is not given to the list
		    			    		// adapter; it stays in Common.goods_cursor and the Common
		    			    		// arrays, and goods_filter goes back to 2 before the
		    			    		// weight-mode screen opens at position 0.
		    			    		if (prefs_orderOst) goods_filter = 1;
		    			    		else goods_filter = 0;
		    			    		getCursor_listViewGoods();
		    			    		goods_filter = 2;
		    			    		
		    			    		showQuantityDialog(0, true, true);
		    					}
		    			}).show();						
					}
				});
			}
		}
		
		// получим коэффициент корректировки
		prefs_correction_factor = 0;
		// A non-numeric correction factor counts as 0, which turns recommended orders off.
		try {
			prefs_correction_factor = Integer.valueOf(prefs.getString(getString(R.string.prefs_correction_factor), "0"));
		} catch (Exception e) {
			prefs_correction_factor = 0;
		}
		
		
		// if order is new and client was selected
		if (isnew && client_extid != 0) {
			if (savedInstanceState == null) {
				if (prefs_correction_factor != 0) AskRecommended();
				fillDialogArrays();
			}
		}
		
		if (!prefs_goods3) button_goods_filter.setText(Common.filterName[goods_filter]);
		
		// Filter picker. Choosing -3 hides search, goods_parent is kept only for filters -1 and
		// -2, and the flattened subgroups are cleared before the reload.
		if (!open_view_only && !prefs_goods3) {
			// set listener on goods list filter
			button_goods_filter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(OrderActivity.this)
		    			 .setTitle("Установить отбор:")
		    			 .setIcon(R.drawable.icon_filter)
		    			 .setSingleChoiceItems(Common.filterName, goods_filter, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						        dialog.dismiss();
		    	    	        goods_filter = which;
		    	        		button_goods_filter.setText(Common.filterName[which]);
		    	        		
		    	        		if (Common.filterArray[goods_filter] == -3) {
		    	        			findViewById(R.id.imageView_goodsSearchON).setVisibility(View.GONE);
		    	        		} else findViewById(R.id.imageView_goodsSearchON).setVisibility(View.VISIBLE);
		    	        		
		    	        		if (Common.filterArray[goods_filter] != -1 && Common.filterArray[goods_filter] != -2) {
		    	        			goods_parent = 0;
		    	        		}
		    	        		listView_goodsOpen_Adapter.setParent(goods_parent);
		    	        		all_subgroups = "";
		    	        		refillListView();
						    }
		    			 }).show();
					if (newip.equals(getString(R.string.demomode)))
						Toast.makeText(OrderActivity.this, "Выберите фильтр для каталога номенклатуры", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		
		// prefs_amizian mode switches alternative units off and refuses to work until data was
		// exchanged today; lastconnection is compared as yyyy-MM-dd text. An opened stored order
		// then has its line price lists checked and its prices refreshed.
		if (prefs_amizian) {
			SharedPreferences.Editor ed2 = prefs.edit();
			ed2.putBoolean(getString(R.string.prefs_notbaseunit), false);
			ed2.commit();
			
			
			c = db.getReadableDatabase().rawQuery("SELECT lastconnection FROM agents", null);
			c.moveToFirst();
			String lastconnection = c.getString(0);
			c.close();
			
			  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			  String currentDateandTime = sdf.format(new Date());

			if (lastconnection == null || lastconnection.trim().length() == 0 || lastconnection.compareTo(currentDateandTime) < 0) {
				new AlertDialog.Builder(this)
				    .setCancelable(false)
				    .setTitle("Внимание!")
				    .setMessage("Необходимо выполнить обмен данными.")
				    .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
				    	@Override
					    public void onClick(DialogInterface dialog, int which) {
				    		finish();
					    }
					    })
				   .show();
				// Stops onCreate here; the dialog's only button finishes the screen.
				return;
			}
			if (!isnew && !open_view_only) {
				checkGoodsPricelists();
				RecalcIfNewPrice(false, false);
			}
			
		}
		
		// new order
		if (isnew) {
			// if no client - ask
			if (client_extid == 0) findViewById(R.id.button_order_header).performClick();
			else if (!prefs_goods3) RecalcIfNewPrice(false, true);
		}
		
		// check for discounts 
		if (client_extid != 0) {
			// Both need a client. They fill the Common discount maps and history tables used by
			// pricing and by the history column.
			PrepareDiscounts();
			PrepareHistory();
		}
		
        ShowTotalSum();
        
        // вывод плана продаж
        findViewById(R.id.textView_OrderSum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the total toggles the sales plan table and refills it each time it is
				// opened.
				if (table_sales_plans.getVisibility() == View.GONE) {
					fill_sales_plans();
					table_sales_plans.setVisibility(View.VISIBLE);	
				} else table_sales_plans.setVisibility(View.GONE);
			}
		});
        
      Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#order_message");
        
    	if (!myLog.inDemoMode(this))
    		myLog.add(this, "aorder", "create_end", R.string.log_test, "", "");
	}

	/**
	 * With tracking enabled the screen closes whenever GPS is missing from the allowed location
	 * providers, so no order can be entered without it. The demo hint follows.
	 */
	@Override
	protected final void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    if (prefs.getBoolean(getString(R.string.prefs_tracking),false)) {
		    String listOfProviders = Settings.Secure.getString(getContentResolver(),
		    		Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		    if (!listOfProviders.contains(LocationManager.GPS_PROVIDER)) {
		    	finish();
		    	return;
		    }    
	    }


		if (newip.equals(getString(R.string.demomode))&&(client_extid!=0))	{
			Toast.makeText(this,"Перемещаясь по каталогу выбирайте позиции номенклатуры" ,Toast.LENGTH_LONG).show();
		}
	}

	 /**
	  * Handles the child screens: 303 new photo, 301 quantity or gallery navigation, 302 header,
	  * 304 upcounts. The case values match the literals passed to startActivityForResult.
	  */
	 @Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data)
		{
	       super.onActivityResult(requestCode, resultCode, data);
	       
			    if(!myLog.inDemoMode(this))
			    	myLog.add(this,"aorder","aresult",R.string.log_test,
			    		requestCode+"",resultCode+"");
		    switch (requestCode) {
            // Photo result. An empty file is deleted. Otherwise the file replaces the photo named
            // after the good's extid, goods_photos gets an update or insert, and a WaitTask makes
            // the server copy and the sized variants before the list is reloaded and scrolled to
            // the good.
            case 303:
            	if(imageFile!= null && imageFile.exists()){
            		if(imageFile.length()==0){
        				imageFile.delete();
        				Toast.makeText(this,"Файл пустой."
    		    				,Toast.LENGTH_LONG).show();
        				return;
        			}
            		// The extid was parked in contvalues before the camera started and has to
            		// still be there now.
            		good_extid=contvalues.getAsInteger("good");
            		File old=new File(BitmapStatic.goodsPhotosFolder,""+good_extid);
            		if(old.exists())
            			old.delete();
            		imageFile.renameTo(old);
            		imageFile=new File(BitmapStatic.goodsPhotosFolder,""+good_extid);
        	        // contvalues now holds good, name and size, used by both the update and the
        	        // fallback insert.
        	        contvalues.put("name",good_extid);
        	        contvalues.put("size",imageFile.length());
        	        // Update first and insert only when no row matched, which keeps one
        	        // goods_photos row per good.
        	        int rows=db.getWritableDatabase().update("goods_photos",contvalues,"good="+good_extid,null);
        	        if(rows==0)
        	        	db.getWritableDatabase().insert("goods_photos",null,contvalues);
            		new WaitTask(new ProgressDialog(this)){
	    				@Override
	    				public void Run() throws Exception
	    				{
	    					try{
	    						// The server copy goes to the out-photos folder with a .jpg
	    						// suffix. A failure is reported, but the resizing below still
	    						// runs.
	    						File imageFile_out=new File(BitmapStatic.getOutPhotosFolder(OrderActivity.this),imageFile.getName()+".jpg");
    								if(imageFile_out.exists())
    			    					imageFile_out.delete();
    								imageFile_out.createNewFile();
    								BitmapStatic.copyFile(imageFile,imageFile_out);
	    					}
	    					catch(Exception e){
	    						Toast.makeText(OrderActivity.this,"Не создан файл для сервера!"
	    				    			,Toast.LENGTH_SHORT).show();
	    					}
	    					String full_path=imageFile.getAbsolutePath();
	    					// Makes the icon (i suffix) and gallery (s suffix) files, in i and s
	    					// subfolders when toomanyphotos is set. Both read the original, so the
	    					// original is shrunk in place last.
	    					BitmapStatic.ResizeImageFile(full_path,imageFile.getParent()+"/"+
	    							(BitmapStatic.toomanyphotos?"i/":"")+imageFile.getName()+"i",
	    							BitmapStatic.iconWidth,BitmapStatic.iconWidth,true);
	    					BitmapStatic.ResizeImageFile(full_path,imageFile.getParent()+"/"+
	    							(BitmapStatic.toomanyphotos?"s/":"")+imageFile.getName()+"s",
	    							BitmapStatic.galleryImageWidth,BitmapStatic.galleryImageWidth,true);
	    					BitmapStatic.ResizeImageFile(full_path,full_path,
	    							BitmapStatic.fullImageWidth,BitmapStatic.fullImageHeight,false);
	    				}
	    				@Override
	    				public void onFinish(String success)
	    				{
                            // Reloads so the new thumbnail shows, then selects this good's row if
                            // it is in the current list.
                            refillListView();
                            Cursor c=listViewGoods_Adapter.getCursor();
                            if(c.moveToFirst())do
                            if(good_extid==c.getInt(Common.ci_extid))
                            {
                            	listView_OrderGoods.setSelection(c.getPosition());
                            	return;
                            }while(c.moveToNext());
	    				}
	    			}.execute("");
            	}
            	else{
            		Toast.makeText(this,"Файл не найден."
    		    				,Toast.LENGTH_LONG).show();
            		return;
            	}
                break;
    		
		    	// CHANGE_PARENT_RESULT means the gallery moved to another group. The list switches
		    	// to that group, and if the group has a row with a photo the gallery reopens
		    	// there. refillListView has to run first because it recomputes
		    	// first_photo_position.
		    	case 301:
		    		if(resultCode==GalleryActivity.CHANGE_PARENT_RESULT){
		    			goods_parent=data.getIntExtra("new_parent", 0);
		    			listView_goodsOpen_Adapter.setParent(goods_parent);
		    			all_subgroups="";
		    			refillListView();
		    			if(first_photo_position!=-1){
		    				open_galary=true;
		    				showQuantityDialog(first_photo_position,true,false);
		    			}
		    			return;
		    		}else{
		    			// Any other result counts as an edit. With filter -3 the set of rows may
		    			// have changed, so the query is rerun; otherwise the adapter is only
		    			// invalidated.
		    			order_changed=true;
				    	if(Common.filterArray[goods_filter]==-3)
		    				refillListView();
		    			else
		    				listViewGoods_Adapter.notifyDataSetInvalidated();
				    	ShowTotalSum();	
		    		}
			    	break;
	
		    	// Header result. Each field is compared with the current value, so only real
		    	// changes set order_changed and trigger the matching refresh.
		    	case 302:
	    		// Если заказ открыт только для просмотра, то изменять его реквизиты нельзя.
				    	if(open_view_only)
				    		return;
				    	// Leaving the header without result data closes the whole order screen.
				    	if(data==null)
				    	{
				    		finish();
				    		return;
				    	}
				    	Bundle datas=data.getExtras();
				    	if(datas==null)
				    	{
				    		finish();
				    		return;
				    	}
				    	dont_sent=datas.getInt("dont_sent");
				    	boolean discount_changed=false;
				    	// An empty discount text keeps the current discount. A different value
				    	// marks the order changed and makes the repricing apply it to every line.
				    	if(datas.getString("discount").length()>0){
				    		float new_discount=Float.parseFloat(datas.getString("discount"));
				    		if(new_discount!=discount){
				    			discount=new_discount;
				    			order_changed=true;
				    			discount_changed=true;
				    		}
				    	}
				    	// The header's filldiscount flag also requests a reprice.
				    	boolean refill_pricelist=datas.getBoolean("filldiscount");
				    	// A new dtype re-reads its percentage and name from dtypes; if the row is
				    	// missing, the old values stay.
				    	if(dtype_extid!=datas.getShort("dtype_extid")){
					    	dtype_extid=datas.getShort("dtype_extid");
					    	order_changed=true;

					    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT discount, name FROM dtypes WHERE extid="+dtype_extid, null);
					    	if (cursor.moveToFirst()) 
					    	{
					    		dtype_discount1=cursor.getFloat(0);
					    		dtype_name1=cursor.getString(1);
					    	}
					    	cursor.close();		
				    	}
				    	if(dtype2_extid!=datas.getShort("dtype2_extid")){
					    	dtype2_extid=datas.getShort("dtype2_extid");
					    	order_changed=true;

					    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT discount, name FROM dtypes WHERE extid="+dtype2_extid, null);
					    	if (cursor.moveToFirst()) 
					    	{
					    		dtype_discount2=cursor.getFloat(0);
					    		dtype_name2=cursor.getString(1);
					    	}
					    	cursor.close();		
				    	}
				    	boolean stock_changed=false;
				    	if(stock_extid!=datas.getShort("stock_extid")){
					    	stock_extid=datas.getShort("stock_extid");
					    	order_changed=true;
					    	stock_changed=true;
				    	}
				    	boolean firm_changed=false;
				    	if(firm_extid!=datas.getShort("firm_extid")){
					    	firm_extid=datas.getShort("firm_extid");
					    	order_changed=true;
					    	firm_changed=true;
				    	}
				    	
				    	// A new price list triggers a reprice unless prefs_dnrapc is set; in that
				    	// case the list is only refilled further down.
				    	if(pricelist_extid!=datas.getShort("pricelist_extid")){
				    		pricelist_extid=datas.getShort("pricelist_extid");
					    	order_changed=true;
					    	//если не отметка "применять цены для всех", то не перезаполняем
					    	if(!prefs_dnrapc)
				    			refill_pricelist=true;
				    	}
				    	
				    	boolean client_changed=false;
				    	if(client_extid!=datas.getInt("client_extid")){
					    	client_extid=datas.getInt("client_extid");
					    	order_changed=true;
					    	client_changed=true;
				    	}
				    	boolean magazin_changed=false;
				    	if(magazin_extid!=datas.getInt("magazin_extid")){
				    		magazin_extid=datas.getInt("magazin_extid");
				    		order_changed=true;
				    		magazin_changed=true;
				    	}
				    	boolean contract_changed=false;
				    	if(contract_extid!=datas.getInt("contract_extid")){
					    	contract_extid=datas.getInt("contract_extid");
					    	order_changed=true;
					    	contract_changed=true;
				    	}
				    	// TextUtils.equals treats two nulls as equal, so a null delivery date
				    	// compares safely.
				    	if(!TextUtils.equals(deliverydate,datas.getString("deliverydate"))){
				    		deliverydate=datas.getString("deliverydate");
				    		order_changed=true;
				    	}
				    	if(!info.equals(datas.getString("info"))){
				    		info=datas.getString("info");
				    		order_changed=true;
				    	}

				    	// The client label is the client name with the magazin name appended, as
				    	// in fillOrderHeader.
				    	String magazin_name="";
				    	all_subgroups="";
				    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT name FROM clients" +
						" WHERE extid="+client_extid, null);
				    	if (cursor.moveToFirst()) 
				    		magazin_name=cursor.getString(0);
				    	cursor.close();
				    	if(magazin_extid>0){
				    		cursor=db.getReadableDatabase().rawQuery("SELECT name FROM clients_magazins" +
							" WHERE extid="+magazin_extid, null);
					    	if (cursor.moveToFirst()) 
					    		magazin_name+=" "+cursor.getString(0);
					    	cursor.close();
					    }
				    	((TextView)findViewById(R.id.textView_OrderClient)).setText(magazin_name);

				    	// Debt and limit depend on client, firm and contract, so they are
				    	// refreshed after every header return.
				    	GetContractDebt();
				    	if(client_changed){
					    	PrepareDiscounts();
					    	PrepareHistory();
				    	}else if(magazin_changed){
					    	PrepareHistory();
				    	}
				    	
				    	// A new client or magazin rebuilds the filter list and may offer a
				    	// recommended order.
				    	if(client_changed||magazin_changed){
					    	goods_filter=Common.fill_mx_array(db.getReadableDatabase(),client_extid,
					    			magazin_extid,
					    			goods_filter,button_goods_filter,0,1);
	
							if(prefs_stockifmx&&Common.filterArray[goods_filter]>0)
								goods_filter=1;
							if(prefs_correction_factor!=0)
								AskRecommended();
				    	}
				    	// prefs_amizian line price lists depend on contract and firm, so they are
				    	// checked again.
				    	if(prefs_amizian&&(contract_changed||firm_changed)){
				    		checkGoodsPricelists();
							RecalcIfNewPrice(false,false);
				    	}
				    	// Repricing ends with a list refill. Without it, a stock change still
				    	// needs a refill to show new amounts, and with prefs_dnrapc the list is
				    	// refilled after every header return.
				    	if(refill_pricelist||discount_changed||client_changed){
					    	RecalcIfNewPrice(discount_changed, client_changed);
				    	}
				    	else if(prefs_dnrapc||stock_changed)
				    		refillListView();		    	
				    	
				    	setDiscountText();
				    	
				    	// In prefs_goods3 mode a new order goes straight on to the group picker.
				    	if(prefs_goods3&&isnew)
				    		button_goods_filter.performClick();
				    	if(prefs_firmmessage)
				    		Common.showClientMessage(this, db.getReadableDatabase(), client_extid, firm_extid,"#order_message");
				    	else
				    		Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid,"#order_message");
		    	break;
		    	
		    	case 304:
		    		refillListView();
		    		break;
	    	}
	    }

	/**
	 * Back first closes search, then the deepest opened group, and only at the root runs the close
	 * flow.
	 */
	@Override
	    public final void onBackPressed()
	    {
	    	if(search_on)
	    	{
	    		findViewById(R.id.imageView_goodsSearchOFF).performClick();
	    		return;
	    	}
	    	if(listView_goodsOpen_Adapter.getCount()>0)
	    		CloseParent(listView_goodsOpen_Adapter.getCount()-1);
	    	else
	    		findViewById(R.id.button_order_close).performClick();
	    }

    /**
     * Saves the header values that onCreate and fillOrderHeader read back after recreation; the
     * order lines themselves stay in the scratch table.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putShort("firm_extid", firm_extid);
        outState.putShort("pricelist_extid", pricelist_extid);
        outState.putShort("dtype_extid", dtype_extid);
        outState.putShort("dtype2_extid", dtype2_extid);
        outState.putInt("goods_filter", goods_filter);
        outState.putString("deliverydate", deliverydate);
        outState.putString("info", info);
        outState.putString("dtype_name1", dtype_name1);
        outState.putString("dtype_name2", dtype_name2);
        outState.putFloat("dtype_discount1", dtype_discount1);
        outState.putFloat("dtype_discount2", dtype_discount2);
        outState.putInt("client_extid", client_extid);
        outState.putInt("magazin_extid", magazin_extid);
        outState.putShort("stock_extid", stock_extid);
        outState.putInt("mx", mx);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Stops location updates and closes the list cursor and the database helper. It then turns the
	 * last filter into the prefs_orderOst preference: -1 clears it, -2 sets it, and other filters
	 * leave it unchanged.
	 */
	@Override
	protected final void onDestroy() {		
		Common.enableLocationsUpdates(locationManager,false);
		final Cursor cur=listViewGoods_Adapter.getCursor();
		if (cur!=null) cur.close();
		
		try {
			db.close();			
		} catch (Exception e) {};
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs_orderOst)
			if (Common.filterArray[goods_filter]==-1) {
				  SharedPreferences.Editor editor=prefs.edit(); 
				  editor.putBoolean(getString(R.string.prefs_orderOst), false);	
				  editor.commit();	
			}

		if (!prefs_orderOst)
			if (Common.filterArray[goods_filter]==-2) {
				  SharedPreferences.Editor editor=prefs.edit(); 
				  editor.putBoolean(getString(R.string.prefs_orderOst), true);	
				  editor.commit();	
			}

		super.onDestroy();
	}	

    /**
     * Shows the #order_info client property. It looks first for the client and magazin, then for
     * the client with magazin 0 (only when a magazin is set), then for the row with client and
     * magazin 0. def is shown only when none of these exists, and an empty result hides the view.
     */
    private final void setInfoText(String def) {
        Cursor c = db.getReadableDatabase().rawQuery(
            "SELECT info FROM clients_properties WHERE client=" + client_extid +
            " AND magazin=" + magazin_extid + " AND name='#order_info'", null);
        if (c.moveToFirst()) {
            def = c.getString(0);
        } else {
            c.close();
            c = db.getReadableDatabase().rawQuery(
                "SELECT info FROM clients_properties WHERE client=" + client_extid +
                 " AND magazin=0 AND name='#order_info'", null);
            if (magazin_extid != 0 && c.moveToFirst()) {
                def = c.getString(0);
            } else {
                c.close();
                c = db.getReadableDatabase().rawQuery(
                    "SELECT info FROM clients_properties WHERE client=0 AND magazin=0 AND name='#order_info'", null);
                if (c.moveToFirst()) {
                    def = c.getString(0);
                }
            }
        }
        c.close();
        
    	TextView title = (TextView) findViewById(R.id.textView_Order_info);
    	if (def.length() == 0) {
    		title.setVisibility(View.GONE);
    	} else {
    		title.setVisibility(View.VISIBLE);
    		title.setText(def);
    	}
    }

    /**
     * Builds the discount label from the order discount and the two dtype discounts. When more
     * than one is present a total follows, so 5 and 3 end in "... 5% + name 3% = 8%". With
     * prefs_discountsum the money saved on discounted lines is appended. The label is hidden when
     * all three percentages are 0 and the sum option is off.
     */
    private final void setDiscountText() {
    	
    	TextView t = (TextView) findViewById(R.id.textView_Order_discount);
    	if ((discount == 0f) && (dtype_discount1 == 0f) && (dtype_discount2 == 0f) && !prefs_discountsum) {
    		t.setVisibility(View.GONE);
    	} else {
    		stringBuilder.setLength(0);
    		if (discount != 0f) stringBuilder.append("скидка: ").append(roundFormat.format(discount)).append("%");
    		if (dtype_discount1 != 0f) {
    			if (stringBuilder.length() > 0) {
    				stringBuilder.append(" + ");
    			} else {
    				stringBuilder.append("скидка: ");
    			}
    			stringBuilder.append(dtype_name1).append(" ").append(roundFormat.format(dtype_discount1)).append("%");
    		}
    		if (dtype_discount2 != 0f) {
    			if (stringBuilder.length() > 0) {
    				stringBuilder.append(" + ");
    			} else {
    				stringBuilder.append("скидка: ");
    			}
    			stringBuilder.append(dtype_name2).append(" ").append(roundFormat.format(dtype_discount2)).append("%");
    		}
    		// The " + " separator appears only after a second part was added, so its presence
    		// means a total is worth showing.
    		if (stringBuilder.indexOf(" + ") != -1) {
    			stringBuilder.append(" = ").append(roundFormat.format(discount + dtype_discount1 + dtype_discount2)).append("%");
    		}
            if (prefs_discountsum) {
                // Savings per discounted line are price × quantity × multiplier minus the stored
                // sum; lines without a discount add 0.
                final Cursor c = db.getReadableDatabase().rawQuery(
                    "SELECT SUM( CASE WHEN COALESCE( temp_orders_goods.discount, 0) = 0 THEN 0 ELSE temp_orders_goods.price * temp_orders_goods.quantity * temp_orders_goods.multiplier - temp_orders_goods.dsum END) FROM temp_orders_goods", null);                
                if (c.moveToFirst() && c.getFloat(0) > 0f) {
            		if (stringBuilder.length() > 0) {
            			stringBuilder.append(" сумма ");
            		} else {
            			stringBuilder.append("сумма скидки ");
            		}
                	stringBuilder.append(decimalFormat.format(c.getFloat(0)));                	
                }
                c.close();
            }
    		t.setText(stringBuilder.toString());
    		t.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Offers the price lists allowed for the client and contract: the contract's lists when
     * contracts_goods has good-0 rows for them, otherwise every list except the agent's excluded
     * one. A single list is taken silently and a valid current one is kept. Otherwise a
     * non-cancellable picker is shown, unless prefs_blockpricelist forbids it.
     */
    private final void CreatePricelistDialog() {
    	
    	if ((pricelistsDialog != null) && pricelistsDialog.isShowing()) pricelistsDialog.dismiss();
    	
    	// Nothing is offered until a client is chosen and, when contracts are used, a contract as
    	// well.
    	if ((client_extid != 0) && (!prefs_use_contracts_order || (contract_extid != 0))) {
    		// stays true while the current price list is missing from the offered ones
    		boolean itemnotexist = true;
    		Cursor c;
    		
    		int count = 0;
    		c = db.getReadableDatabase().rawQuery(
    			"SELECT pricelist FROM contracts_goods WHERE good=0 AND client=" + client_extid +
    				" AND contract=" + contract_extid, null);
    		count = c.getCount();
			c.close();
			
 			// base_price*grant_price equals the base list when grant_price is 1 and 0 when it is
 			// 0: with base 3, grant 1 excludes list 3, while grant 0 excludes only id 0.
 			c = db.getReadableDatabase().rawQuery(
 				"SELECT extid, name FROM pricelists WHERE extid NOT IN (SELECT base_price*grant_price FROM agents)" +
 				(count == 0 ? "" : (" AND extid IN " +
 							"(SELECT pricelist FROM contracts_goods " +
 							"WHERE good=0 AND client=" + client_extid + " AND contract=" + contract_extid + ")")) + " ORDER BY name", null);
	    	pricelistsArray0 = new short[c.getCount()];
	    	pricelistsArray1 = new String[c.getCount()];
	    	while (c.moveToNext()) {
	    		pricelistsArray0[c.getPosition()] = c.getShort(0);
	    		pricelistsArray1[c.getPosition()] = c.getString(1);
	    		if (pricelist_extid == pricelistsArray0[c.getPosition()]) {
	                itemnotexist = false;
	            }
	    	}
	    	c.close();
	    	
			// Refills skip filter -3, whose rows come from the order itself rather than from the
			// price list.
			if (pricelistsArray0.length == 1) {
		    	pricelist_extid = pricelistsArray0[0];
				if (Common.filterArray[goods_filter] != -3) {
					refillListView();
				}
			} else if (pricelistsArray0.length > 1) {				
                if ((pricelist_extid != 0) && !itemnotexist) {
        			if (Common.filterArray[goods_filter] != -3) {
        				refillListView();
        			}
                } else if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_blockpricelist), false)) {
    				pricelistsDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("Тип цен:").setItems(pricelistsArray1, new DialogInterface.OnClickListener() {

    					@Override
    					public final void onClick(DialogInterface dialog, int item) {
    						
    						pricelist_extid = pricelistsArray0[item];
    	        			if (Common.filterArray[goods_filter] != -3) {
    	        				refillListView();
    	        			}
    	        			dialog_count--;	                	

    	                	if (prefs_goods3 && dialog_count == 0) {
    	            			button_goods_filter.performClick();
    	                	}    			
    					}
    				}).show();
    				// Counted only when the picker is actually shown; its click releases the
    				// count.
    				dialog_count++;
    			}
	    	}
		}
    }

    /**
     * Chooses the contract among the client's contracts for the current firm or for firm 0,
     * restricted to contracts_agents links when the client has any. A principal contract is taken
     * automatically when none is set, a single contract is taken as is, and several open a picker
     * unless the current one is among them. Each choice resets the price list to the default
     * preference, lets the contract's own list override it, reruns CreatePricelistDialog and takes
     * the contract discount.
     */
    private final void CreateContractDialog() {

    	Cursor c;
    	
    	if ((contractDialog != null) && contractDialog.isShowing()) contractDialog.dismiss();
    	
    	int count = 0;
    	c = db.getReadableDatabase().rawQuery("SELECT contract FROM contracts_agents WHERE client=" + client_extid, null);
 		count = c.getCount();
		c.close();

 		c = db.getReadableDatabase().rawQuery(
			"SELECT extid, name, pricelist, discount, principal FROM clients_contracts " +
			"WHERE client=" + client_extid + " AND " + "(firm=0 OR firm=" + firm_extid + ")" +
			(count == 0 ? "" : (" AND extid IN " +
						"(SELECT contract FROM contracts_agents " +
						"WHERE client=" + client_extid + ")")), null);

    	final int[] contractsArray0 = new int[c.getCount()];
    	final String[] contractsArray1 = new String[c.getCount()];
    	final short[] contractsArray2 = new short[c.getCount()];
    	final float[] contractsArray3 = new float[c.getCount()];
    	int nContract = -1;
    	
    	if (c.getCount() > 0) {
    		while (c.moveToNext()) {
    			contractsArray0[c.getPosition()] = c.getInt(0);
    			contractsArray1[c.getPosition()] = c.getString(1);
    			contractsArray2[c.getPosition()] = c.getShort(2);
    			contractsArray3[c.getPosition()] = c.getFloat(3);
    			if (contract_extid == contractsArray0[c.getPosition()]) nContract = c.getPosition();
    			// The principal contract is applied only while no contract is set, so among
    			// several principal rows the first wins. The default price list preference is
    			// reloaded before the contract's list overrides it.
    			if ((c.getInt(4) > 0) && (contract_extid == 0)) {
    				contract_extid = c.getInt(0);
    				pricelist_extid = 0;
    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    				try {
    					pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0);
    				} catch (Exception e) {
    					pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);
    				}
					// A contract price list of 0 means no override.
					if ((contractsArray2[c.getPosition()] != 0) && (contractsArray2[c.getPosition()] != pricelist_extid)) {
						pricelist_extid = contractsArray2[c.getPosition()];
					}
					nContract = c.getPosition();
    			}
    		}
    	}
    	c.close();

    	// With one contract the price list is reset only when the contract actually changes, so a
    	// list already chosen for the same contract survives.
    	if (contractsArray0.length == 1) {
    		if (contract_extid != contractsArray0[0]) {
    			pricelist_extid = 0;
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    			try {
    				pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0);
    			} catch (Exception e) {
    				pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);
    			}
    		}
    		contract_extid = contractsArray0[0];
			if ((contractsArray2[0] != 0) && (contractsArray2[0] != pricelist_extid)) {
				pricelist_extid = contractsArray2[0];
			}
			CreatePricelistDialog();
			discount = contractsArray3[0];
			setDiscountText();    		
    	} else if (contractsArray0.length > 1) {
    		// A known current contract, at index nContract, is reapplied without asking.
    		if ((contract_extid != 0) && (nContract != -1)) {
    			if (nContract != -1) {
        			if ((contractsArray2[nContract] != 0) && (contractsArray2[nContract] != pricelist_extid)) {
        				pricelist_extid = contractsArray2[nContract];
        			}
        			CreatePricelistDialog();
        			discount = contractsArray3[nContract];
        			setDiscountText();
                	if (prefs_goods3 && dialog_count == 0) {
            			button_goods_filter.performClick();
                	}
    			}
    		} else {
    			contractDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("Договор:").setItems(contractsArray1, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int item) {		
    					if (contract_extid != contractsArray0[item]) {
    						pricelist_extid = 0;
    						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
    						try {
    							pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0);
    						} catch (Exception e) {
    							pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);
    						}
    					}
    					contract_extid = contractsArray0[item];
						if ((contractsArray2[item] != 0) && (contractsArray2[item] != pricelist_extid)) {
							pricelist_extid = contractsArray2[item];
						}
    					CreatePricelistDialog();
    					discount = contractsArray3[item];
    					setDiscountText();
    					dialog_count--;     	                
    	                
                    	if (prefs_goods3 && dialog_count == 0) {
                			button_goods_filter.performClick();
                    	}
    				}
    			}).show();
    			dialog_count++;
    		}
    	}

    }

    /**
     * Chooses magazin_extid among the client's clients_magazins rows. A single row is taken
     * silently. Several rows with no valid current choice lead to a picker, grouped by ptype when
     * more than one ptype exists.
     */
    private final void CreateMagazinDialog()
    {
        Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + this.client_extid + " ORDER BY name", null);
        // mi stays 1 while the current magazin_extid is not among the client's rows.
        int mi = 1;
        final int[] magazin_ids = new int[cur.getCount()];
        final String[] magazin_names = new String[cur.getCount()];
        while (cur.moveToNext())
        {
            magazin_ids[cur.getPosition()] = cur.getInt(0);
            magazin_names[cur.getPosition()] = cur.getString(1);
            if (this.magazin_extid == magazin_ids[cur.getPosition()])
            {
                mi = 0;
            }
        }
        cur.close();
        // A single magazin is taken without asking, and the mx filters are rebuilt for it.
        if (magazin_ids.length == 1)
        {
            this.magazin_extid = magazin_ids[0];
            this.goods_filter = Common.fill_mx_array(this.db.getReadableDatabase(), this.client_extid, this.magazin_extid, this.goods_filter, this.button_goods_filter, 0, 1);
            if (this.prefs_stockifmx && Common.filterArray[this.goods_filter] > 0)
            {
                this.goods_filter = 1;
            }
        }
        else if (magazin_ids.length > 1 && (this.magazin_extid == 0 || mi != 0))
        {
            // When all rows share one ptype, one list of magazins is shown. Otherwise the ptype
            // list comes first, with a neutral button that lists all magazins instead.
            cur = this.db.getReadableDatabase().rawQuery("SELECT ptype FROM clients_magazins WHERE client=" + this.client_extid + " GROUP BY ptype ORDER BY ptype", null);
            final String[] magazin_ptypes = new String[cur.getCount()];
            while (cur.moveToNext())
            {
                magazin_ptypes[cur.getPosition()] = cur.getString(0);
            }
            cur.close();
            if (magazin_ptypes.length == 1)
            {
                new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u043e\u0440\u0433.\u0442\u043e\u0447\u043a\u0430:").setItems(magazin_names, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface d, final int w)
                    {
                        OrderActivity.this.magazin_extid = magazin_ids[w];
                        Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, "#order_message");
                        OrderActivity.this.goods_filter = Common.fill_mx_array(OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, OrderActivity.this.goods_filter, OrderActivity.this.button_goods_filter, 0, 1);
                        if (OrderActivity.this.prefs_stockifmx && Common.filterArray[OrderActivity.this.goods_filter] > 0)
                        {
                            OrderActivity.this.goods_filter = 1;
                        }
                        OrderActivity.this.PrepareHistory();
                        if (Common.filterArray[OrderActivity.this.goods_filter] != -3)
                        {
                            OrderActivity.this.refillListView();
                        }
                        --OrderActivity.this.dialog_count;
                        if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                        {
                            OrderActivity.this.button_goods_filter.performClick();
                        }
                    }
                }).show();
            }
            else
            {
                // First pick a point type, or "all" to choose from every point of the client
                new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u0438\u043f \u0442\u043e\u0447\u043a\u0438:").setNeutralButton("\u0412\u0421\u0415", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface d, final int w)
                    {
                        // Every pick path runs the same steps: set the magazin, show its message,
                        // rebuild filters, reload history and the list, and release one
                        // dialog_count.
                        new AlertDialog.Builder(OrderActivity.this).setCancelable(false).setTitle("\u0422\u043e\u0440\u0433.\u0442\u043e\u0447\u043a\u0430:").setItems(magazin_names, (d1, w1) ->
                        {
                            OrderActivity.this.magazin_extid = magazin_ids[w1];
                            Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, "#order_message");
                            OrderActivity.this.goods_filter = Common.fill_mx_array(OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, OrderActivity.this.goods_filter, OrderActivity.this.button_goods_filter, 0, 1);
                            if (OrderActivity.this.prefs_stockifmx && Common.filterArray[OrderActivity.this.goods_filter] > 0)
                            {
                                OrderActivity.this.goods_filter = 1;
                            }
                            OrderActivity.this.PrepareHistory();
                            if (Common.filterArray[OrderActivity.this.goods_filter] != -3)
                            {
                                OrderActivity.this.refillListView();
                            }
                            --OrderActivity.this.dialog_count;
                            if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                            {
                                OrderActivity.this.button_goods_filter.performClick();
                            }
                        }).show();
                    }
                }).setItems(magazin_ptypes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface d, final int w)
                    {
                        // The ptype value is bound as a query argument, so its text is matched
                        // literally.
                        final Cursor cur = OrderActivity.this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + OrderActivity.this.client_extid + " AND ptype=? ORDER BY name", new String[] { magazin_ptypes[w] });
                        final int[] magazin_ids1 = new int[cur.getCount()];
                        final String[] magazin_names1 = new String[cur.getCount()];
                        while (cur.moveToNext())
                        {
                            magazin_ids1[cur.getPosition()] = cur.getInt(0);
                            magazin_names1[cur.getPosition()] = cur.getString(1);
                        }
                        cur.close();
                        new AlertDialog.Builder(OrderActivity.this).setCancelable(false).setTitle("\u0422\u043e\u0440\u0433.\u0442\u043e\u0447\u043a\u0430:").setItems(magazin_names1, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface d1, final int w1)
                            {
                                OrderActivity.this.magazin_extid = magazin_ids1[w1];
                                Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, "#order_message");
                                OrderActivity.this.goods_filter = Common.fill_mx_array(OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.magazin_extid, OrderActivity.this.goods_filter, OrderActivity.this.button_goods_filter, 0, 1);
                                if (OrderActivity.this.prefs_stockifmx && Common.filterArray[OrderActivity.this.goods_filter] > 0)
                                {
                                    OrderActivity.this.goods_filter = 1;
                                }
                                OrderActivity.this.PrepareHistory();
                                if (Common.filterArray[OrderActivity.this.goods_filter] != -3)
                                {
                                    OrderActivity.this.refillListView();
                                }
                                --OrderActivity.this.dialog_count;
                                if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                                {
                                    OrderActivity.this.button_goods_filter.performClick();
                                }
                            }
                        }).show();
                    }
                }).show();
            }
            // Counted once for the whole chain, since exactly one final pick releases it.
            ++this.dialog_count;
        }
    }

    /**
     * Chooses the firm among firms with onlypko=0: one firm is taken silently, and several open a
     * picker unless the current firm is valid. Once a firm is set, a missing contract is asked
     * for, because contracts are filtered by firm.
     */
    private final void CreateFirmDialog()
    {
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM firms WHERE onlypko=0", null);
        int mi = 1;
        final short[] firm_ids = new short[cur.getCount()];
        final String[] firm_names = new String[cur.getCount()];
        while (cur.moveToNext())
        {
            firm_ids[cur.getPosition()] = cur.getShort(0);
            firm_names[cur.getPosition()] = cur.getString(1);
            if (this.firm_extid == firm_ids[cur.getPosition()])
            {
                mi = 0;
            }
        }
        cur.close();
        if (firm_ids.length == 1)
        {
            this.firm_extid = firm_ids[0];
            if (this.prefs_use_contracts_order && this.contract_extid == 0)
            {
                this.CreateContractDialog();
            }
            if (this.prefs_firmmessage)
            {
                Common.showClientMessage(this, this.db.getReadableDatabase(), this.client_extid, this.firm_extid, "#order_message");
            }
        }
        else
        {
            // Also reached with zero firms, in which case nothing changes.
            if (firm_ids.length <= 1 || this.firm_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0424\u0438\u0440\u043c\u0430:").setItems(firm_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.firm_extid = firm_ids[w];
                    if (OrderActivity.this.prefs_use_contracts_order && OrderActivity.this.contract_extid == 0)
                    {
                        OrderActivity.this.CreateContractDialog();
                    }
                    if (OrderActivity.this.prefs_firmmessage)
                    {
                        Common.showClientMessage(OrderActivity.this, OrderActivity.this.db.getReadableDatabase(), OrderActivity.this.client_extid, OrderActivity.this.firm_extid, "#order_message");
                    }
                    --OrderActivity.this.dialog_count;
                    if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                    {
                        OrderActivity.this.button_goods_filter.performClick();
                    }
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Chooses the stock. Slot 0 holds the agent's own stock from agents, and the other slots hold
     * the remaining stocks. With no other stocks the agent's stock is taken; otherwise a picker
     * appears unless the current stock is one of them.
     */
    private final void CreateStockDialog()
    {
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name FROM stocks WHERE extid NOT IN (SELECT stock FROM agents)", null);
        int mi = 1;
        // Slot 0 is reserved for the agent's own stock
        final short[] stock_ids = new short[cur.getCount() + 1];
        final String[] stock_names = new String[cur.getCount() + 1];
        while (cur.moveToNext())
        {
            stock_ids[cur.getPosition() + 1] = cur.getShort(0);
            stock_names[cur.getPosition() + 1] = cur.getString(1);
            if (this.stock_extid == stock_ids[cur.getPosition() + 1])
            {
                mi = 0;
            }
        }
        cur.close();
        final Cursor curt = this.db.getReadableDatabase().rawQuery("SELECT stock, stockname FROM agents", null);
        if (curt.moveToFirst())
        {
            stock_ids[0] = curt.getShort(0);
            stock_names[0] = curt.getString(1);
            if (this.stock_extid == stock_ids[0])
            {
                mi = 0;
            }
        }
        curt.close();
        // Length 1 means only the agent slot exists; it is taken as is, and stays 0 when agents
        // has no row.
        if (stock_ids.length == 1)
        {
            this.stock_extid = stock_ids[0];
        }
        else
        {
            if (stock_ids.length <= 1 || this.stock_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0421\u043a\u043b\u0430\u0434:").setItems(stock_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.stock_extid = stock_ids[w];
                    --OrderActivity.this.dialog_count;
                    if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                    {
                        OrderActivity.this.button_goods_filter.performClick();
                    }
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Chooses the first dtype among dtypes rows with orders=1 and loads its percentage and name
     * for pricing and the discount label. A single row is taken silently, and a valid current one
     * is kept.
     */
    private final void CreateDtypeDialog()
    {
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name, discount FROM dtypes WHERE orders=1", null);
        int mi = 1;
        final short[] dtype_ids = new short[cur.getCount()];
        final String[] dtype_names = new String[cur.getCount()];
        final float[] dtype_discounts = new float[cur.getCount()];
        while (cur.moveToNext())
        {
            dtype_ids[cur.getPosition()] = cur.getShort(0);
            dtype_names[cur.getPosition()] = cur.getString(1);
            dtype_discounts[cur.getPosition()] = cur.getFloat(2);
            // A current dtype found among the rows reloads its name and discount and refreshes the
            // label.
            if (this.dtype_extid == dtype_ids[cur.getPosition()])
            {
                this.dtype_name1 = dtype_names[cur.getPosition()];
                this.dtype_discount1 = dtype_discounts[cur.getPosition()];
                this.setDiscountText();
                mi = 0;
            }
        }
        cur.close();
        if (dtype_ids.length == 1)
        {
            this.dtype_extid = dtype_ids[0];
            this.dtype_name1 = dtype_names[0];
            this.dtype_discount1 = dtype_discounts[0];
            this.setDiscountText();
        }
        else
        {
            if (dtype_ids.length <= 1 || this.dtype_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u0438\u043f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438:").setItems(dtype_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.dtype_extid = dtype_ids[w];
                    OrderActivity.this.dtype_name1 = dtype_names[w];
                    OrderActivity.this.dtype_discount1 = dtype_discounts[w];
                    OrderActivity.this.setDiscountText();
                    --OrderActivity.this.dialog_count;
                    if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                    {
                        OrderActivity.this.button_goods_filter.performClick();
                    }
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Same as CreateDtypeDialog for the second dtype, taken from rows with orders2=1 and stored in
     * the *2 fields.
     */
    private final void CreateDtype2Dialog()
    {
        final Cursor cur = this.db.getReadableDatabase().rawQuery("SELECT extid, name, discount FROM dtypes WHERE orders2=1", null);
        int mi = 1;
        final short[] dtype_ids = new short[cur.getCount()];
        final String[] dtype_names = new String[cur.getCount()];
        final float[] dtype_discounts = new float[cur.getCount()];
        while (cur.moveToNext())
        {
            dtype_ids[cur.getPosition()] = cur.getShort(0);
            dtype_names[cur.getPosition()] = cur.getString(1);
            dtype_discounts[cur.getPosition()] = cur.getFloat(2);
            if (this.dtype2_extid == dtype_ids[cur.getPosition()])
            {
                this.dtype_name2 = dtype_names[cur.getPosition()];
                this.dtype_discount2 = dtype_discounts[cur.getPosition()];
                this.setDiscountText();
                mi = 0;
            }
        }
        cur.close();
        if (dtype_ids.length == 1)
        {
            this.dtype2_extid = dtype_ids[0];
            this.dtype_name2 = dtype_names[0];
            this.dtype_discount2 = dtype_discounts[0];
            this.setDiscountText();
        }
        else
        {
            if (dtype_ids.length <= 1 || this.dtype2_extid != 0 && mi == 0)
            {
                return;
            }
            new AlertDialog.Builder(this).setCancelable(false).setTitle("\u0422\u0438\u043f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 2:").setItems(dtype_names, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface d, final int w)
                {
                    OrderActivity.this.dtype2_extid = dtype_ids[w];
                    OrderActivity.this.dtype_name2 = dtype_names[w];
                    OrderActivity.this.dtype_discount2 = dtype_discounts[w];
                    OrderActivity.this.setDiscountText();
                    --OrderActivity.this.dialog_count;
                    if (OrderActivity.this.prefs_goods3 && OrderActivity.this.dialog_count == 0)
                    {
                        OrderActivity.this.button_goods_filter.performClick();
                    }
                }
            }).show();
            ++this.dialog_count;
        }
    }

    /**
     * Starts a new order's header. It takes price list and discount from the client's principal
     * contract, or from another contract when none is principal, and drops a price list id that
     * has no pricelists row. Then it runs the choosers in order. Choosers that can decide alone do
     * so at once; the others show stacked dialogs counted in dialog_count, and the group picker
     * waits for that count to reach zero.
     */
    private final void fillDialogArrays()
    {
        Cursor curt = this.db.getReadableDatabase().rawQuery("SELECT pricelist, discount FROM clients_contracts WHERE client=" + this.client_extid + " ORDER BY principal DESC LIMIT 1", null);
        if (curt.moveToFirst())
        {
            if (curt.getShort(0) != 0)
            {
                this.pricelist_extid = curt.getShort(0);
            }
            this.discount = curt.getFloat(1);
            this.setDiscountText();
        }
        curt.close();
        curt = this.db.getReadableDatabase().rawQuery("SELECT name FROM pricelists WHERE extid=" + this.pricelist_extid, null);
        if (!curt.moveToFirst())
        {
            this.pricelist_extid = 0;
        }
        curt.close();
        this.CreatePricelistDialog();
        this.CreateMagazinDialog();
        if (this.prefs_use_contracts_order)
        {
            this.CreateContractDialog();
        }
        this.CreateFirmDialog();
        this.CreateStockDialog();
        this.CreateDtypeDialog();
        this.CreateDtype2Dialog();
        if (this.prefs_goods3 && this.dialog_count == 0)
        {
            this.button_goods_filter.performClick();
        }
    }

	/**
	 * Reads agent settings, then decides the order. An order_id of 0 in the intent means a new
	 * order for the passed client, magazin and mx; a non-zero id loads that order's header and
	 * copies its lines into the scratch table. With isnew set alongside an id, the stored order is
	 * only a template and gets a fresh id. New orders get an id, number, timestamp and delivery
	 * date; the client label, filters, discount text and debt follow.
	 */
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
			// An mx without an mxs row is dropped, so the filter lookup below cannot pick a
			// missing list.
			if (mx > 0) {
				c = db.getReadableDatabase().rawQuery(
						"SELECT name FROM mxs WHERE id=" + mx, null);
				if (!c.moveToFirst())
					mx = 0;
				c.close();
				c = null;
			}
		}

		// After recreation, saved state takes precedence over the intent.
		if (bundle != null) {
			client_extid = bundle.getInt("client_extid");
			magazin_extid = bundle.getInt("magazin_extid");
			mx = bundle.getInt("mx");
			stock_extid = bundle.getShort("stock_extid");
		}

		if (order_id != 0) {
			// isnew alongside an id means copying a stored order. Otherwise the order is edited,
			// or opened read-only when it was already sent.
			isnew = getIntent().getBooleanExtra("isnew", false);
			c = db.getReadableDatabase().rawQuery(
					"SELECT *  FROM orders WHERE id=" + order_id, null);
			// A missing stored order closes the screen.
			if (!c.moveToFirst()) {
				c.close();
				finish();
				return;
			}
			goods_filter = 2; // search disabled
			findViewById(R.id.imageView_goodsSearchON).setVisibility(
					View.GONE);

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
			// Lines are read in their stored _id order with the good's wt joined in, so the
			// scratch rows keep the same order.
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

				// wt is quantity × multiplier × the good's weight, with a missing or non-positive
				// weight counting as 1: 3 × 2 × 0.5 gives 3.
				contvalues.put(
						"wt",
						order_goods.getFloat(in_quantity)
								* order_goods.getFloat(in_multiplier)
								* ((order_goods.getFloat(in_wt) > 0) ? order_goods
										.getFloat(in_wt) : 1));
				// Deleting by good first keeps one scratch row per good, even when an earlier run
				// left one behind.
				db.getWritableDatabase().delete(
						TEMP_TABLE,
						"good = " + order_goods.getInt(in_extid) + "",
						null);
				db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);

			}
			order_goods.close();

			refillListView();
			// A copied order has to be saved as a new document, so its id is cleared and it counts
			// as changed.
			if (isnew) {
				order_id = 0;
				order_changed = true;
			}
		}

		// New orders only: location updates start here, and stop after saving or in onDestroy.
		if (order_id == 0) {
			Common.enableLocationsUpdates(locationManager, true);
			// The next id is MAX(id)+1. An empty table, or only negative ids, gives at most 0,
			// which becomes 1.
			c = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM orders", null);
			c.moveToFirst();
			order_id = c.getLong(0) + 1;
			if (order_id <= 0)
				order_id = 1;

			// The number is the agent code plus the id, zero-padded to 12 characters in all. Code
			// A1 with id 57 first gives A1, twelve zeros and 57 (16 characters); the delete then
			// removes 4 zeros after the code, leaving A10000000057.
			stringBuilder.setLength(0);
			stringBuilder.append(agent_code);
			stringBuilder.append("000000000000");
			stringBuilder.append(order_id);
			c.close();
			c = null;
			stringBuilder.delete(agent_code.length(),
					agent_code.length() + stringBuilder.length() - 12);
			order_number = stringBuilder.toString();

			// When the intent carried an order id (a copied order), that id becomes the new
			// document's number instead.
			long id_from_prev_order = getIntent().getLongExtra("order_id", 0);
			if (id_from_prev_order != 0)
				order_number = "" + id_from_prev_order;

			// Creation timestamp, in the same form the save path writes to ddate and ddate2.
			order_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
					.format(new Date());
			// Delivery defaults to tomorrow unless prefs_ordertoday is set, and is stored as
			// yyyyMMdd.
			final Calendar cal = Calendar.getInstance();
			if (!sharedPreferences.getBoolean(
					OrderActivity.this.getString(R.string.prefs_ordertoday),
					false))
				cal.add(Calendar.DAY_OF_MONTH, 1);
			deliverydate = new SimpleDateFormat("yyyyMMdd").format(
					new Date(cal.getTimeInMillis())).toString();
			// The date picker is offered only once a client is known. Picking a date overwrites
			// the default; dismissing the picker keeps it.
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
									// DatePicker months are 0-based, hence the +1.
									deliverydate = String.format("%04d%02d%02d",
											year, (monthOfYear + 1),
											dayOfMonth);
								}
							}, cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					dlg.setTitle("Дата доставки:");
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
		// Rebuilds the mx filters for the client and magazin now known. Unless the filter is the
		// fixed index 2, the passed mx list is preselected by finding its id in
		// Common.filterArray.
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

		if (prefs_stockifmx && Common.filterArray[goods_filter] > 0)
			goods_filter = 1;

		if (isnew && !myLog.inDemoMode(OrderActivity.this))
			myLog.add(OrderActivity.this, "orders", order_number,
					R.string.log_doc_new, order_id + "",
					"" + ((TextView) findViewById(R.id.textView_OrderClient))
							.getText());

		// Header texts for the loaded or default values.
		setDiscountText();
		GetContractDebt();

		// A sent order opens read-only. With prefs_allow_edit_sent_order the user may unlock it;
		// the save path then stores its id in id1, a new ddate, and sent 0.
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
	 * Applies quantity tiers and plain discounts for one good to the shared good_price and
	 * good_discount, which the caller must preset to the list price and the order discount.
	 * MapDiscounts1 entries {type, value, limit} are sorted by limit ascending and scanned from
	 * the highest down; the first with limit ≤ sum applies, as a fixed price for a positive type
	 * and as a percentage otherwise. Tiers 10 → 5% and 50 → 8% give 5% for a sum of 30.
	 * MapDiscounts0 is consulted only when no tier applies.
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

		// Plain entry {type, value, limit}. For a positive type, a positive value different from
		// the current price replaces it; otherwise a price below the limit is raised to the limit.
		// For other types, a non-zero value different from the current discount replaces it;
		// otherwise a discount above the limit is lowered to it.
		Float[] item = Common.MapDiscounts0.get(id);
		if (item != null)
			if (item[0] > 0)// positive discount type: item[1] is a fixed price
			{
				if (item[1] > 0 && good_price != item[1])
					good_price = item[1];
				else if (good_price < item[2])
					good_price = item[2];
			} else if (item[1] != 0 && good_discount != item[1])
				good_discount = item[1];
			else if (good_discount > item[2])
				good_discount = item[2];
	}

	/**
	 * Shows the debt and the remaining limit, and for new orders may preset the contract's price
	 * list. Debt is summed from contracts_debts, filtered by firm and contract when they are set,
	 * or read from clients.debt when that table is not in use.
	 */
	private final void GetContractDebt() {

		Cursor c;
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

		// Resets the info line; setInfoText prefers a stored #order_info property, so the limit
		// text appears only when no such property exists.
		setInfoText("");
		if (c.moveToFirst()) {
			int debtlimit = c.getInt(0);
			// The remaining limit is debtlimit minus debt: 50000 − 12345.6 shows 37'654.40.
			if (debtlimit > 0)
				setInfoText(getString(R.string.debtlimittext)
						+ decimalFormat.format((double) c.getInt(0) - curr_debt));

			// For a new order still without a price list, the contract's list is kept only when it
			// is among the ids CreatePricelistDialog offered; otherwise pricelist_extid goes back
			// to 0.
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

						if (allowed)
							pricelist_extid = 0;
					}

				}
		}
		c.close();
	}

	/**
	 * LIMIT 1 probes decide which of the two discount kinds are valid today (start ≤ today, finish
	 * empty or ≥ today, compared as yyyyMMdd text), for this client or for client 0. Only kinds
	 * that exist are loaded, inside a WaitTask with a progress dialog. damount=0 rows go to
	 * MapDiscounts0 with one entry per good, a later start overwriting an earlier one; damount=1
	 * rows go to MapDiscounts1 as per-good lists.
	 */
	private final void PrepareDiscounts() {
		// Loads the client's current discounts from the discounts table
		// into the common maps

		// local common map for 2 kinds of prepared discounts
		Common.MapDiscounts0.clear();
		Common.MapDiscounts1.clear();

		// The maps are cleared before this check, so client 0 leaves no discounts behind from a
		// previous client.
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
				// Rows arrive by ascending dlimit, so each list stays sorted, which Get_Discount
				// relies on when it scans from the end.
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

    // Loads the sales history of the current client and shop into the shared Common history tables.
    private void PrepareHistory() {
        // All shared history state is reset first, so client 0 or a depth of 0 leaves an empty
        // history. When salehist has rows for the client and magazin, PrepareHistory2 builds the
        // history from them instead.
        history_condition = "";
        orders_history[0] = 0;
        orders_history[1] = 0;
        Common.historyOrder.clear();
        Common.historyQuantity.clear();
        Common.historyMap.clear();
        Common.historyArray = null;
        if (client_extid == 0 || prefs_sales_history == 0) return;
        Cursor c = db.getReadableDatabase().rawQuery("SELECT ddate FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" LIMIT 1", null);
        if (c.getCount() > 0) {
            c.close();
            PrepareHistory2();
            return;
        }
        c.close();


        List<Long> orders_ids = new ArrayList<>();
        List<String> orders_dates = new ArrayList<>();
        stringBuilder.setLength(0);
        stringBuilder.append('(');
        // Takes the newest prefs_sales_history saved orders of this client and magazin, excluding
        // the current order and ids ≤ 0; ddif is the age in days.
        Cursor cursor_orders = db.getReadableDatabase().rawQuery("SELECT id, ddate, julianday(date('now','start of day')) - julianday(date(ddate,'start of day')) AS ddif FROM orders WHERE client="+client_extid+" AND magazin="
                +magazin_extid+" AND id > 0 AND id != "+order_id+" ORDER BY id DESC LIMIT "+prefs_sales_history, null);
        while (cursor_orders.moveToNext()) {
            stringBuilder.append(cursor_orders.getLong(0)).append(',');
            // The two newest ids feed the history column colors.
            if (cursor_orders.getPosition() < 2) orders_history[cursor_orders.getPosition()] = cursor_orders.getLong(0);
            // Inserting at index 0 reverses the newest-first rows, so orders_ids, orders_dates and
            // the slots of each historyMap array run from oldest to newest.
            orders_ids.add(0, cursor_orders.getLong(0));
            // A column label is the day and month taken from the ISO ddate, then a minus sign and
            // the day difference as returned by SQLite.
            orders_dates.add(0, cursor_orders.getString(1).substring(8, 10) + "." + cursor_orders.getString(1).substring(5, 7) + " -" + cursor_orders.getString(2));
        }
        cursor_orders.close();
        if (orders_ids.size() == 0) return;
        Common.historyArray = new String[orders_dates.size()];
        for(int i=0; i<Common.historyArray.length; i++) Common.historyArray[i] = orders_dates.get(i);
        // Turns "(12,15,17," into "(12,15,17)". getCursor_listViewGoods treats a condition that
        // does not start with W as a list of order ids.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(')');
        history_condition = stringBuilder.toString();


        // Sums quantities per order and good in base units (quantity × multiplier). Ascending id
        // order lets newer orders overwrite historyOrder and historyQuantity, so each good ends
        // with its latest positive quantity, while historyMap keeps one slot per order.
        Cursor cursor_orders_goods = db.getReadableDatabase().rawQuery("SELECT orders_goods.good, orders_goods.id, SUM( quantity*multiplier) AS quantity FROM orders_goods WHERE orders_goods.id IN "+history_condition+" GROUP BY orders_goods.id, orders_goods.good ORDER BY orders_goods.id ASC", null);
        int history_size = orders_ids.size();
        int id;
        while (cursor_orders_goods.moveToNext()) {
            if (cursor_orders_goods.getFloat(2) > 0) {
                Common.historyOrder.put(cursor_orders_goods.getInt(0), cursor_orders_goods.getLong(1));
                Common.historyQuantity.put(cursor_orders_goods.getInt(0), cursor_orders_goods.getString(2));
            }
            id = orders_ids.indexOf(cursor_orders_goods.getLong(1));
            String[] arr = Common.historyMap.get(cursor_orders_goods.getInt(0));
            if (arr == null) arr = new String[history_size];
            arr[id] = cursor_orders_goods.getString(2);
            Common.historyMap.put(cursor_orders_goods.getInt(0), arr);
        }
        cursor_orders_goods.close();
    }

    /**
     * Builds the same shared history from salehist rows, with one column per distinct ddate in
     * ascending order. historyMap keeps each row's info text whole. The last quantity is the text
     * before the first dash, or the whole text when there is no dash, so 5-2 gives 5. Rows whose
     * info starts with a dash stay out of the last-quantity maps and the date list.
     * history_condition becomes a WHERE clause over those dates, which the W check in
     * getCursor_listViewGoods tells apart from order id lists.
     */
    private void PrepareHistory2() {
        List<String> dates = new ArrayList<>();
        // вытащить даты
        Cursor c_dates = db.getReadableDatabase().rawQuery("SELECT ddate FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" GROUP BY ddate ORDER BY ddate DESC", null);
        while (c_dates.moveToNext()) {
            dates.add(0, c_dates.getString(0));
            // The ddate is read as a number for the color comparison; any failure is ignored.
            if (c_dates.getPosition() < 2) try { orders_history[c_dates.getPosition()] = c_dates.getLong(0); } catch (Exception e) {}
        }
        c_dates.close();
        history_condition = "";
        if (dates.size() == 0) {
            return;
        }
        Common.historyArray = new String[dates.size()];
        for(int i=0; i<Common.historyArray.length; i++) Common.historyArray[i] = dates.get(i);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT good, ddate, info FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" ORDER BY ddate ASC", null);
        int society_size = dates.size(), id;
        stringBuilder.setLength(0);
        while (c.moveToNext()) {
            String info = c.getString(2);
            int q_end = info.indexOf("-");
            if (q_end != 0) {
                try { Common.historyOrder.put(c.getInt(0), c.getLong(1)); } catch (Exception e) {}
                if (q_end > 0) Common.historyQuantity.put(c.getInt(0), info.substring(0, q_end));
                else Common.historyQuantity.put(c.getInt(0), info);
                if (stringBuilder.length() > 0) stringBuilder.append(',');
                stringBuilder.append(c.getString(1));
            }
            id = dates.indexOf(c.getString(1));
            String[] arr = Common.historyMap.get(c.getInt(0));
            if (arr == null) arr = new String[society_size];
            arr[id] = info;
            Common.historyMap.put(c.getInt(0), arr);
        }
        if (stringBuilder.length() > 0) history_condition = "WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND ddate IN ("+stringBuilder.toString()+")";

        c.close();
    }

	/**
	 * Builds and runs the catalogue query, precomputes display texts into the Common arrays by
	 * cursor position, and refreshes the ci_* column indexes. Filter -3 lists only the scratch
	 * lines. Every other filter lists goods_pricelists rows of the current price list, joined with
	 * scratch lines, stock, photos, colors, info, totals and ctype data, and whereGroup decides
	 * which rows appear. The returned cursor must replace the adapter's cursor, because the arrays
	 * now describe it.
	 */
	protected final Cursor getCursor_listViewGoods() {
		
		CreateTempTable();
		
		// Facings come only from the newest goods report of the client and magazin.
		if (prefs_orderfacing) {
			orderFacing.clear();
			final Time nowtm = new Time();
			nowtm.setToNow();
			final Cursor tempCursor = db.getReadableDatabase().rawQuery("SELECT good, facing FROM goods_reports_items WHERE facing > 0 AND id IN (SELECT id FROM goods_reports WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " ORDER BY id DESC  LIMIT 1)", null);
			while (tempCursor.moveToNext()) {
				orderFacing.put(tempCursor.getInt(0), tempCursor.getString(1));
			}
			tempCursor.close();
		}

		// Only whether goods_deps has rows matters; without rows, its join and column are left
		// out.
		Cursor tempCursor = db.getReadableDatabase().rawQuery("SELECT good FROM goods_deps LIMIT 1", null);
		final int goods_dep_size = tempCursor.getCount();
		tempCursor.close();
		
		ctype = 0;
		final HashMap<Integer, Float> historyPricesMap = new HashMap<Integer, Float>();
		String sqlquery;
		// -3: show only the goods already in the current order
		if (Common.filterArray[goods_filter] == -3) {
			// Order-lines query: one row per scratch line, with goods data joined in and defaults
			// when the good is gone from goods. Rows are sorted by entry order with
			// prefs_order_pp, otherwise by info and name.
			sqlquery = "SELECT "
				+ "temp_orders_goods._id AS _id, COALESCE( goods.isgroup, 0) AS isgroup, COALESCE( goods.name, '') AS name, COALESCE( goods.info, '') AS info, COALESCE( goods_stocks.amount, 0) AS amount, "
				+ "temp_orders_goods.price AS price, "
				+ "temp_orders_goods.quantity AS quantity, "
				+ "temp_orders_goods.dsum AS dsum, "
				+ "temp_orders_goods.good AS extid, "
				+ "temp_orders_goods.unit,"
				
				+ (prefs_discountsum ? " CASE WHEN COALESCE( temp_orders_goods.discount, 0) = 0 THEN 0 ELSE temp_orders_goods.price * temp_orders_goods.quantity * temp_orders_goods.multiplier - temp_orders_goods.dsum END AS discountsum," : "0 AS discountsum,")
				+ " temp_orders_goods.discount AS discount, "
				+ "0 AS good_dep, "
				+ "temp_orders_goods.profit AS profit, "
				+ "temp_orders_goods.upcount AS upcount, "
				
				+ "temp_orders_goods.multiplier AS multiplier, "
		
				+ "COALESCE( goods_photos.good, '') AS photo, "
				+ "goods.unitname AS unitname, "
				+ "COALESCE( goods_units.good, 0) AS useunits, "
				+ "COALESCE( goods_colors.color, 0) AS color, "
				+ "COALESCE( goods_info.info, '') AS good_info, "
				+ "COALESCE( total_goods.max_id, -1) AS total_goods_id"
				
				+ " FROM " + TEMP_TABLE
				
				+ " LEFT JOIN (SELECT extid, name, namelow, isgroup, info, unitname FROM goods"
				+ " WHERE extid IN (SELECT good FROM " + TEMP_TABLE + ")) AS goods"
				+ " ON temp_orders_goods.good = goods.extid"
				
				+ " LEFT JOIN (SELECT good FROM goods_units"
				+ " WHERE good IN (SELECT good FROM " + TEMP_TABLE + ") GROUP BY good) AS goods_units"
				+ " ON temp_orders_goods.good = goods_units.good"
				
				+ " LEFT JOIN (SELECT good, amount FROM goods_stocks"
				+ " WHERE stock=" + (prefs_separatestock ? stock_extid : 0) + " AND good IN (SELECT good FROM " + TEMP_TABLE + ")) AS goods_stocks"
				+ " ON temp_orders_goods.good = goods_stocks.good"
				
				+ " LEFT JOIN (SELECT good FROM goods_photos"
				+ " WHERE good IN (SELECT good FROM " + TEMP_TABLE + ")) AS goods_photos"
				+ " ON temp_orders_goods.good = goods_photos.good"
				
				+ " LEFT JOIN (SELECT good, red*65536 + green*256 + blue - 16777216 AS color FROM goods_colors"
				+ " WHERE good IN (SELECT good FROM " + TEMP_TABLE + ")) AS goods_colors"
				+ " ON temp_orders_goods.good = goods_colors.good"
				
				+ " LEFT JOIN (SELECT good, info FROM goods_info"
				+ " WHERE good IN (SELECT good FROM " + TEMP_TABLE + ")) AS goods_info"
				+ " ON temp_orders_goods.good = goods_info.good"
				
				+ " LEFT JOIN (SELECT good, MAX(id) AS max_id FROM total_goods"
				+ " WHERE good IN (SELECT good FROM " + TEMP_TABLE + ") GROUP BY good) AS total_goods"
				+ " ON temp_orders_goods.good = total_goods.good"
				
				+ " ORDER BY " + (prefs_order_pp ? "_id ASC" : "info ASC, namelow ASC");
			
		}else{
			
			
		
		// ctypes of the client and magazin, falling back to the client with magazin 0. Rows are
		// ascending, so ctype ends as the highest: rows 3 and 5 give ctype 5 and " IN (3,5)", a
		// single row 4 gives "=4".
		final Cursor tempCursor3 = db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " ORDER BY ctype ASC", null);

		ctype = 0;
		ctype_cond = "";
		while (tempCursor3.moveToNext()) {
			ctype = tempCursor3.getInt(0);

			if (ctype_cond.length() > 0)
				ctype_cond += ",";
			ctype_cond += ctype;
		}
		tempCursor3.close();

		if (ctype == 0) {
			final Cursor tempCursor5 = db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE client=" + client_extid + " AND magazin=0 ORDER BY ctype ASC", null);

			while (tempCursor5.moveToNext()) {
				ctype = tempCursor5.getInt(0);

				if (ctype_cond.length() > 0)
					ctype_cond += ",";
				ctype_cond += ctype;
			}
			tempCursor5.close();
		}

		if (ctype > 0)
			ctype_cond = ctype_cond.indexOf(",") == -1 ? "=" + ctype : " IN (" + ctype_cond + ")";

		// whereGroup picks the row set, first match wins: search; an mx or totals filter with
		// prefs_mxnogroup; history filter -5; flat mode; flattened subgroups; the root with ctype
		// goods added; and the prefs_goods3 branch for a negative parent. The default is the
		// children of goods_parent.
		String whereGroup = "parent=" + goods_parent;

		if (search_on) {
			// search_name passes through DatabaseUtils.sqlEscapeString, so quotes in the typed
			// text cannot break the query.
			whereGroup = (prefs_local_search_goods && goods_parent != 0 ? "parent=" + goods_parent + " AND " : "") + "isgroup=0 AND namelow like " + DatabaseUtils.sqlEscapeString(search_name);
		} else if (Common.filterArray[goods_filter] > 0 && prefs_mxnogroup) {
			whereGroup = "isgroup=0";
		} else if (Common.filterArray[goods_filter] == -5) {
			// -5: goods from the sales or order history
			if (history_condition != null && history_condition.length() != 0) 

				if (history_condition.charAt(0) == 'W')
					whereGroup = "extid IN (SELECT good FROM salehist " + history_condition + " GROUP BY good)";
				else
					whereGroup = "extid IN (SELECT good FROM orders_goods WHERE id IN " + history_condition + " GROUP BY good)";

			else
				whereGroup = "extid = -1";

			// Prices from past orders are collected only for the order-id form of the condition.
			if (prefs_historyprice && history_condition != null && history_condition.length() > 0 && history_condition.charAt(0) != 'W') {
				final Cursor tempCursor6 = db.getReadableDatabase().rawQuery("SELECT id, good, price FROM orders_goods WHERE id IN " + history_condition + " ORDER BY id ASC", null);
				while (tempCursor6.moveToNext()) {
					// Rows come in ascending id order, so the newest order's price wins.
					historyPricesMap.put(tempCursor6.getInt(1), tempCursor6.getFloat(2));
				}
				tempCursor6.close();
			}
		} else if (prefs_goodnogroups) {
			whereGroup = "isgroup=0";
		} else if (!all_subgroups.isEmpty()) { 
			// all_subgroups starts with a comma, so parent 7 with subgroups 12 and 15 gives parent
			// IN (7,12,15).
			whereGroup = "isgroup=0 AND parent IN (" + goods_parent + all_subgroups + ")";
		} else if (ctype > 0 && goods_parent == 0 && prefs_ctype_ontop) { 
			// At the root, goods of the client's ctypes are listed next to the top groups; the
			// ORDER BY puts them first with prefs_ctype_ontop.
			whereGroup = "(parent=" + goods_parent + " OR extid IN (SELECT good FROM goods_ctypes WHERE ctype" + ctype_cond + "))";
		} else if (prefs_goods3 && ctype > 0 && goods_parent < 0) {
			// 0 - goods_parent turns the negative parent back into the level-one group id.
			whereGroup = "(extid IN (SELECT good FROM goods_ctypes WHERE ctype" + ctype_cond + " GROUP BY good) AND parent IN (SELECT good FROM goods_pricelists WHERE pricelist=" + pricelist_extid + " AND isgroup=1 AND parent=" + (0 - goods_parent) + "))";
		}

		// Main query; its column order must match the ViewBinder cases. Scratch-line price and
		// quantity take precedence over the price list, groups show 0 amount and price, and
		// discount defaults to the order discount. A filter value up to Common.max_mx_id joins
		// that mx list and sorts by npp; larger values select totals group value − max_mx_id. With
		// several ctypes, each good joins its highest matching one.
		sqlquery = "SELECT "
				+ "goods_pricelists._id AS _id, "
				+ "goods_pricelists.isgroup AS isgroup, "
				+ "goods_pricelists.name AS name, "
				+ "goods_pricelists.info AS info,"
				
				+ (!prefs_separatestock ? " CASE isgroup WHEN 1 THEN 0 ELSE goods_pricelists.amount END AS amount,"
				: " CASE isgroup WHEN 1 THEN 0 ELSE COALESCE( goods_stocks.amount, 0) END AS amount,")
				
				+ " CASE isgroup WHEN 1 THEN 0 ELSE COALESCE( "
				+ "temp_orders_goods.price, goods_pricelists.price) END AS price, "
				
				+ " COALESCE( temp_orders_goods.quantity, 0) AS quantity, "
				+ "COALESCE( temp_orders_goods.dsum, 0) AS dsum, "
				
				+ "goods_pricelists.good AS extid, COALESCE( temp_orders_goods.unit, 0) AS unit,"
				+ (!prefs_discountsum ? "0 AS discountsum," : 
					" CASE WHEN COALESCE( temp_orders_goods.discount, 0) = 0 THEN 0 ELSE COALESCE( temp_orders_goods.price, 0) * COALESCE( temp_orders_goods.quantity, 0) * COALESCE( temp_orders_goods.multiplier, 0) - COALESCE( temp_orders_goods.dsum, 0) END AS discountsum,")
				+ " COALESCE( temp_orders_goods.discount, " + discount + ") AS discount,"
				+ (goods_dep_size > 0 ? "COALESCE( goods_deps.amount, 0) AS good_dep," : "0 AS good_dep,")
				
				+ " COALESCE( temp_orders_goods.profit, 0) AS profit, "
				+ "COALESCE( temp_orders_goods.upcount, 0) AS upcount, "
				
				+ "COALESCE( temp_orders_goods.multiplier, 1) AS multiplier, "
				+ "COALESCE( "
				+ "goods_photos.good, '') AS photo, "
				+ "goods.unitname AS unitname, "
				+ "COALESCE( goods_units.good, 0) AS useunits, "
				+ "COALESCE( goods_colors.color, 0) AS color, "
				+ "COALESCE( goods_info.info, '') AS good_info, "
				+ "COALESCE( total_goods.max_id, -1) AS total_goods_id"
				+ (ctype == 0 ? "" : ", COALESCE( goods_ctypes.ctype, 0) AS ctype, COALESCE( goods_ctypes.quantity, 0) AS qctype")
				
				+ (Common.filterArray[goods_filter] > 0 && Common.filterArray[goods_filter] <= Common.max_mx_id ? ", mx_goods.npp AS npp" : "")
				+ " FROM goods_pricelists"
				+ (Common.filterArray[goods_filter] > 0 && Common.filterArray[goods_filter] <= Common.max_mx_id ? " INNER JOIN (SELECT good, npp FROM mx_goods WHERE id=" + Common.filterArray[goods_filter] + ") AS mx_goods ON goods_pricelists.good = mx_goods.good" : "")
				+ (Common.filterArray[goods_filter] > 0 && Common.filterArray[goods_filter] > Common.max_mx_id ? " INNER JOIN (SELECT good FROM total_goods WHERE id=" + (Common.filterArray[goods_filter] - Common.max_mx_id) + ") AS total_filter ON goods_pricelists.good = total_filter.good" : "")
				+ (ctype == 0 ? "" : (ctype_cond.indexOf(",") == -1 ? " LEFT JOIN (SELECT good, ctype, quantity FROM goods_ctypes WHERE ctype=" + ctype + ") AS goods_ctypes ON goods_ctypes.good = goods_pricelists.good" : " LEFT JOIN (SELECT goods_ctypes.good, goods_ctypes.ctype, quantity FROM goods_ctypes INNER JOIN (SELECT good, MAX(ctype) AS ctype FROM goods_ctypes WHERE ctype" + ctype_cond + " GROUP BY good) AS max_ctype ON max_ctype.good = goods_ctypes.good AND max_ctype.ctype = goods_ctypes.ctype) AS goods_ctypes ON goods_ctypes.good = goods_pricelists.good"))
				
				+ (!prefs_separatestock ? "" : " LEFT JOIN (SELECT good, amount FROM goods_stocks WHERE amount > 0 AND stock=" + stock_extid + ") AS goods_stocks ON goods_stocks.good = goods_pricelists.good")
				
				+ (goods_dep_size < 1 ? "" : " LEFT JOIN (SELECT good, amount FROM goods_deps WHERE amount > 0 AND stock=" + stock_extid + ") AS goods_deps ON goods_deps.good = goods_pricelists.good")
				
				+ " LEFT JOIN (SELECT good, quantity, price, dsum, unit, discount, multiplier, profit, upcount FROM " + TEMP_TABLE + ") AS temp_orders_goods ON goods_pricelists.good = temp_orders_goods.good"
				
				+ " LEFT JOIN (SELECT extid, unitname FROM goods WHERE " + whereGroup + ") AS goods ON goods_pricelists.good = goods.extid"
				
				+ " LEFT JOIN (SELECT good FROM goods_units WHERE good IN (SELECT extid FROM goods WHERE " + whereGroup + ") GROUP BY good) AS goods_units"
				+ " ON goods_pricelists.good = goods_units.good"
				
				+ " LEFT JOIN (SELECT good, name FROM goods_photos) AS goods_photos"
				+ " ON goods_pricelists.good = goods_photos.good"
				
				+ " LEFT JOIN (SELECT good, red*65536 + green*256 + blue - 16777216 AS color FROM goods_colors) AS goods_colors"
				+ " ON goods_pricelists.good = goods_colors.good"
				
				+ " LEFT JOIN (SELECT good, info FROM goods_info) AS goods_info"
				+ " ON goods_pricelists.good = goods_info.good"
				
				+ " LEFT JOIN (SELECT good, MAX(id) AS max_id FROM total_goods GROUP BY good) AS total_goods"
				+ " ON goods_pricelists.good = total_goods.good"
				
				+ " WHERE pricelist=" + pricelist_extid + " AND " + whereGroup
				
				// -2: only goods in stock
				+ (Common.filterArray[goods_filter] == -2 ? (goods_dep_size < 1 ? " AND goods_pricelists.amount > 0" : " AND (goods_pricelists.amount > 0 OR COALESCE( goods_deps.amount, 0) > 0)") : "")
				+ (!prefs_separatestock || Common.filterArray[goods_filter] != -2 ? "" 
				: " AND (goods_pricelists.isgroup = 1 OR goods_pricelists.good IN  (SELECT good FROM goods_stocks WHERE amount > 0 AND stock=" + stock_extid + "))")
				
				+ " ORDER BY " + (ctype > 0 && prefs_ctype_ontop ? "ctype DESC," : "")
				+ "isgroup DESC" + (Common.filterArray[goods_filter] > 0 && Common.filterArray[goods_filter] <= Common.max_mx_id ? ", npp ASC" : "") 
				+ (prefs_sortbyprice ? ", price ASC, amount DESC" : (prefs_sortprice ? ", amount DESC, price ASC" : ""))
				+ ", info ASC, namelow ASC";
		
			}
		
		// Column indexes are looked up by name, since the ctype and npp columns are optional.
		final Cursor goods_cursor = db.getReadableDatabase().rawQuery(sqlquery, null);
		
		Common.ci_extid = goods_cursor.getColumnIndex("extid");
		Common.ci_isgroup = goods_cursor.getColumnIndex("isgroup");
		Common.ci_name = goods_cursor.getColumnIndex("name");
		Common.ci_amount = goods_cursor.getColumnIndex("amount");
		Common.ci_price = goods_cursor.getColumnIndex("price");
		Common.ci_discount = goods_cursor.getColumnIndex("discount");
		Common.ci_quantity = goods_cursor.getColumnIndex("quantity");
		Common.ci_dsum = goods_cursor.getColumnIndex("dsum");
		Common.ci_unit = goods_cursor.getColumnIndex("unit");
		Common.ci_photo = goods_cursor.getColumnIndex("photo");
		Common.ci_unitname = goods_cursor.getColumnIndex("unitname");
		Common.ci_useunits = goods_cursor.getColumnIndex("useunits");
		// ci_ctype and Common.ci_qctype become -1 when ctype is 0, because those columns are then
		// not selected.
		ci_ctype = goods_cursor.getColumnIndex("ctype");
		Common.ci_qctype = goods_cursor.getColumnIndex("qctype");
		ci_discountsum = goods_cursor.getColumnIndex("discountsum");
		ci_color = goods_cursor.getColumnIndex("color");
		
		ci_good_dep = goods_cursor.getColumnIndex("good_dep");
		ci_profit = goods_cursor.getColumnIndex("profit");
		ci_upcount = goods_cursor.getColumnIndex("upcount");
		
		Common.ci_good_info = goods_cursor.getColumnIndex("good_info");
		Common.ci_total_goods_id = goods_cursor.getColumnIndex("total_goods_id");
		
		// The totals maps are rebuilt below for the new rows.
		Common.total_photo_map.clear();
		Common.total_color1_map.clear();
		Common.total_color2_map.clear();
		
		final int countGoods = goods_cursor.getCount();
		// Per-row texts sized to the row count and indexed by cursor position. The binder and
		// keypad read them, so they must be replaced together with the cursor.
		Common.textQuantity = new String[countGoods];
		Common.textPrice = new String[countGoods];
		Common.textSum = new String[countGoods];
		Common.textDiscount = new String[countGoods];
		Common.units = new int[countGoods];
		Common.textProfit = new String[countGoods];
		Common.textUpcount = new String[countGoods];
		
		viewQuantity = new TextView[countGoods];

		int index;
		// Map lookups are skipped when there is nothing to apply.
		final boolean bUseDiscount = Common.MapDiscounts0.size() > 0;
		final boolean bUseHistoryPrice = historyPricesMap.size() > 0;
		
		Float[] discounts;
		Float historyPrice;
		first_photo_position = -1;
		while (goods_cursor.moveToNext()) {
			index = goods_cursor.getPosition();

			// A zero quantity becomes an empty string, which the binder and keypad treat as no
			// line.
			Common.textQuantity[index] = goods_cursor.getFloat(Common.ci_quantity) > 0 ? goods_cursor.getString(Common.ci_quantity) : "";
			// Prices use roundFormat so the keypad's Float.parseFloat can read them back; a price
			// of 0 becomes an empty string.
			Common.textPrice[index] = goods_cursor.getFloat(Common.ci_price) > 0 ? roundFormat.format(goods_cursor.getFloat(Common.ci_price)) : "";
			
			Common.textSum[index] = goods_cursor.getDouble(Common.ci_dsum) > 0 ? decimalFormat.format(goods_cursor.getDouble(Common.ci_dsum)) : "";
			
			Common.textDiscount[index] = goods_cursor.getFloat(Common.ci_discount) != 0 ? roundFormat.format(goods_cursor.getFloat(Common.ci_discount)) : "";
			Common.textProfit[index] = goods_cursor.getDouble(ci_profit) > 0 ? decimalFormat.format(goods_cursor.getDouble(ci_profit)) : "";
			Common.textUpcount[index] = goods_cursor.getFloat(ci_upcount) > 0 ? decimalFormat.format(goods_cursor.getFloat(ci_upcount)) : "";
			
			Common.units[index] = goods_cursor.getInt(Common.ci_unit);
			
			if (bUseDiscount) {
				discounts = Common.MapDiscounts0.get(goods_cursor.getInt(Common.ci_extid));
			
				// A plain discount of positive type with a positive value shows that fixed price
				// instead of the list price.
				if (discounts != null && discounts[0] > 0 && discounts[1] > 0)
					Common.textPrice[index] = roundFormat.format(discounts[1]);
			}
			
			// A positive price from past orders then replaces whatever was set above.
			if (bUseHistoryPrice) {
				historyPrice = historyPricesMap.get(goods_cursor.getInt(Common.ci_extid));
				if (historyPrice != null && historyPrice > 0)
					Common.textPrice[index] = roundFormat.format(historyPrice);
			}
			
			// Remembers the first row whose icon file exists, for reopening the gallery after a
			// group change.
			if (first_photo_position == -1) {
				final String photoname = goods_cursor.getString(Common.ci_photo);
				if (photoname == null || photoname.trim().length() < 1) {
				}else{
					final File file1 = new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + photoname + "i");
					if (file1.exists())
						first_photo_position = index;
				}
			}
			
			// Totals data is looked up, one query per good, only for key positions.
			if (Common.add_totals <= 0 || goods_cursor.getInt(Common.ci_total_goods_id) <= 0)
				continue;

			final int good_extid = goods_cursor.getInt(Common.ci_extid);

			// Colors are packed as red*65536 + green*256 + blue - 16777216, the opaque ARGB int
			// Android views take: 255,0,0 gives 16711680 − 16777216 = -65536, which is 0xFFFF0000.
			// Type 0 rows add a photo triple, type 1 a text color, type 2 a background color; for
			// types 1 and 2 later rows overwrite earlier ones.
			final Cursor tc = db.getReadableDatabase().rawQuery("SELECT id, info, type, photo, red*65536 + green*256 + blue - 16777216 AS color FROM totals WHERE id IN (SELECT id FROM total_goods WHERE good=" + good_extid + ") ORDER BY type ASC, id ASC", null);
			String[] returnPhotoData;
			while (tc.moveToNext()) {
				switch (tc.getInt(2)) {
				case 0:
					final String[] existingData = Common.total_photo_map.get(good_extid);
					if (existingData == null) {
						returnPhotoData = new String[3];
						returnPhotoData[0] = tc.getString(3);
						returnPhotoData[1] = tc.getString(1);
						returnPhotoData[2] = tc.getString(0);
					}else{
						// Grows the triple array by three, copying the earlier triples first.
						returnPhotoData = new String[existingData.length + 3];
						
						for (int rp = 0; rp < existingData.length; rp++)
							returnPhotoData[rp] = existingData[rp];
						
						returnPhotoData[existingData.length] = tc.getString(3);
						returnPhotoData[existingData.length + 1] = tc.getString(1);
						returnPhotoData[existingData.length + 2] = tc.getString(0);
					}
					Common.total_photo_map.put(good_extid, returnPhotoData);

					break;

				case 1:
					Common.total_color1_map.put(good_extid, tc.getInt(4));

					break;

				case 2:
					Common.total_color2_map.put(good_extid, tc.getInt(4));

					break;
				}
			}
			tc.close();
		}
		// The same cursor is also published through Common.goods_cursor.
		Common.goods_cursor = goods_cursor;
		
		// The photo tree is refreshed only when the query text changed. It is cleared for queries
		// without a parent condition, and reloaded for root queries unless the root was reached by
		// closing a group (top_parent_closed), which keeps the current tree.
		if (prefs_phototree && !query_string.equals(sqlquery)) {
			query_string = sqlquery;
			
			if (sqlquery.indexOf("parent=") == -1)
				photoTree.clear();
			else if (query_string.indexOf("parent=0") != -1 && !top_parent_closed) {
				photoTree.clear();
				fillPhotoTree();
			}
			top_parent_closed = false;
		}
		return goods_cursor;
	}

	 /**
	  * Depth-first walk that appends ",id" to all_subgroups for every nested group below
	  * parent_extid, one query per group. Callers clear all_subgroups first, or ids would repeat.
	  */
	 private void fillAllSubGroups(int parent_extid)
	    {
	    	Cursor cursor_goody=db.getReadableDatabase().rawQuery("SELECT extid FROM goods WHERE isgroup = 1 AND parent="+parent_extid, null);
	    		while (cursor_goody.moveToNext()){
	    			all_subgroups+=","+cursor_goody.getInt(0);
	    			fillAllSubGroups(cursor_goody.getInt(0));
	    		}
	    	cursor_goody.close();
	    }

	    /**
	     * Returns from the opened group at list position parent. goods_parent becomes that entry's
	     * parent, or with hide_opened the goods_subgroups parent with the highest islevel. After
	     * the reload, the closed group's own row is selected so the user lands where they left.
	     */
	    private void CloseParent(int parent)
	    {
	    	int old_parent=listView_goodsOpen_Adapter.groupid[parent];
	    	goods_parent=listView_goodsOpen_Adapter.getParent(parent);
	    	if(hide_opened&&parent>0)
	    	{
	    		//родитель закрываемой группы берётся из goods_subgroups с наибольшим islevel
	    		Cursor cursor_goody=db.getReadableDatabase().rawQuery("SELECT parent FROM goods_subgroups" +
							" WHERE extid="+old_parent+" ORDER BY islevel DESC LIMIT 1", null);
	    		if(cursor_goody.moveToFirst())
	    			goods_parent=cursor_goody.getInt(0);
	    		cursor_goody.close();
	    	}
	    	listView_goodsOpen_Adapter.setParent(goods_parent);
	    	top_parent_closed=(goods_parent==0);
	    	all_subgroups="";
	    	refillListView();
	    	
			Cursor cursor=listViewGoods_Adapter.getCursor();
			if(cursor.moveToFirst())do
	        	if(old_parent==cursor.getInt(Common.ci_extid))
	        	{
	    			listView_OrderGoods.setSelection(cursor.getPosition());
	        		return;
	        	}
	        	while(cursor.moveToNext());		
	    }

	    /**
	     * Loads, in a WaitTask, the photo_tree group ids of the current price list in stored
	     * order, limited to rows with stock under filter -2.
	     */
	    private void fillPhotoTree(){
	    	new WaitTask(new ProgressDialog(this)){
				@Override
				public void Run() throws Exception
				{
					Cursor cursor_goody=db.getReadableDatabase().rawQuery("SELECT good FROM photo_tree WHERE pricelist="+pricelist_extid+
							(Common.filterArray[goods_filter]==-2?
							" AND amount > 0":"")+
							" ORDER BY _id ASC",null);
					while(cursor_goody.moveToNext()){
						photoTree.add(cursor_goody.getInt(0));
					} 
					cursor_goody.close();
				}
				@Override
				public void onFinish(String success){
				}
			}.execute("Подготовка дерева фото");
	    }

	    /*
	     * добавляет в photoTree все группы, в которых есть товары с фото
	     */
	    private void addParentToPhotoTree(int parent)
	    {
	    	ArrayList<Integer> subgroups=new ArrayList<Integer>();
	    	String query=query_string.replace("parent=0","parent="+parent);
	    	Cursor cursor_goody=db.getReadableDatabase().rawQuery(query,null);
	    	while(cursor_goody.moveToNext()){
	    		if(cursor_goody.getInt(Common.ci_isgroup)>0)
	    			subgroups.add(cursor_goody.getInt(Common.ci_extid));
	    		else{
	    			boolean onlyctype0=prefs_ctype_ontop&&ci_ctype!=-1&&cursor_goody.getInt(ci_ctype)!=0;
	    			if(onlyctype0)
	    				continue;
	    			String s=cursor_goody.getString(Common.ci_photo);
		    		if(s!=null&&s.trim().length()>0){
		    			File file=new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath()+"/"+
		    					(BitmapStatic.toomanyphotos?"i/":"")+s+"i");
		    			if(file.exists())
		    			{
		    					photoTree.add(parent);
		    					break;
		    			}
		    		}
	    		}
	    	}
	    	cursor_goody.close();
	    	for(Integer sub:subgroups)
	    		addParentToPhotoTree(sub);
	    }

	    /**
	     * Group before goods_parent in photoTree, or -1 when goods_parent is first or absent.
	     */
	    protected int prevPhotoBranch() {
	    	int i=photoTree.indexOf(goods_parent);
	    	if(i==-1||i==0)
	    		return -1;
	    	return photoTree.get(i-1);
	    }

	    /**
	     * Group after goods_parent in photoTree, or -1 when goods_parent is last or absent.
	     */
	    protected int nextPhotoBranch() {
	    	int i=photoTree.indexOf(goods_parent);
	    	if(i==-1||i==photoTree.size()-1)
	    		return -1;
	    	return photoTree.get(i+1);
	    }

	    /**
	     * Sum of scratch-line sums for goods of the client's ctypes, or 0 without any ctype.
	     * Rebuilds ctype and ctype_cond the same way getCursor_listViewGoods does, overwriting the
	     * shared fields with equal values.
	     */
	    private float TotalPsum()
	    {
	    	float psum=0;
	    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE " +
				"client="+client_extid+" AND magazin="+magazin_extid+
				" ORDER BY ctype ASC", null);
	        ctype=0;
	        ctype_cond="";
	        while (cursor.moveToNext()) 
	        {
	        	ctype=cursor.getInt(0);
	        	if(ctype_cond.length()>0)
	        		ctype_cond+=",";
	        	ctype_cond+=""+ctype;
	        }
	        cursor.close();
	        if(ctype==0)
	        {
	          	cursor=db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE " +
					"client="+client_extid+" AND magazin=0" +
					" ORDER BY ctype ASC", null);
	            while(cursor.moveToNext())
	            {
	            	ctype=cursor.getInt(0);
	            	if(ctype_cond.length()>0)
	            		ctype_cond+=",";
	            	ctype_cond+=""+ctype;
	            }
	            cursor.close();
	        }
	        if(ctype>0)
	        	if(ctype_cond.indexOf(",")==-1)
	        		ctype_cond="="+ctype;
	        	else
	        		ctype_cond=" IN ("+ctype_cond+")";
	        if(ctype==0)
	        	return 0;
			String query="SELECT SUM(dsum) FROM "+TEMP_TABLE+
				" WHERE good IN (SELECT good FROM goods_ctypes " +
				"WHERE ctype"+ctype_cond+" GROUP BY good)";
			cursor = db.getReadableDatabase().rawQuery(query, null);
			if(cursor.moveToFirst())
				psum=cursor.getFloat(0);
			cursor.close();
			return psum;
	    }

    /**
     * Refreshes the totals line: line count (or total weight with prefs_total_quantity) and the
     * sum, then average price per weight unit, profit percent, sales plans when visible, the ctype
     * sum and the profit total. Call it after every change to the scratch table.
     */
    private void ShowTotalSum() {
        double total_wt = 0.0D;
        if (prefs_discountsum)
            setDiscountText();
        Cursor stats;
        double sum = 0.0;
        // With prefs_total_quantity, column 1 is SUM(wt), otherwise COUNT(*); wt is then looked up
        // by name because its position differs.
        if (prefs_total_quantity)
            stats = ((SQLiteOpenHelper)db).getReadableDatabase().rawQuery("SELECT SUM(dsum), SUM(wt) AS wt FROM "+TEMP_TABLE, null);
        else
            stats = ((SQLiteOpenHelper)db).getReadableDatabase().rawQuery("SELECT SUM(dsum), COUNT(*), SUM(wt) AS wt FROM "+TEMP_TABLE, null);
        if (stats.moveToFirst()) {
            ((TextView)findViewById(R.id.textView_OrderSum)).setText("Итого("+(prefs_total_quantity?roundFormat.format(stats.getDouble(1)):stats.getString(1))+"): "+decimalFormat.format(stats.getDouble(0)));
            sum = stats.getDouble(0);
            total_wt = stats.getDouble(stats.getColumnIndex("wt"));
        }
        stats.close();
        stats = null;
        // Average price is sum over total weight: 1500 over 30 shows 50.00.
        if (prefs_ordermidq && total_wt != 0.0) {
            ((TextView)findViewById(R.id.textView_Order_midq)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textView_Order_midq)).setText("сред.цена: "+decimalFormat.format(sum / total_wt));
        } else
            ((TextView)findViewById(R.id.textView_Order_midq)).setVisibility(View.GONE);
        ShowTotalProfit(sum);
        if (table_sales_plans.getVisibility() == View.VISIBLE)
            fill_sales_plans();
        if (prefs_showpsum) {
            ((TextView)findViewById(R.id.textView_Order_psum)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textView_Order_psum)).setText("Итог ТОП: "+decimalFormat.format(TotalPsum()));
        } else
            ((TextView)findViewById(R.id.textView_Order_psum)).setVisibility(View.GONE);
        if (prefs_showprofitsum) {
            double profittotal = 0.0D;
            Cursor profitscur = ((SQLiteOpenHelper)db).getReadableDatabase().rawQuery("SELECT SUM(profit) FROM "+TEMP_TABLE, null);
            if (profitscur.moveToFirst())
                profittotal = profitscur.getDouble(0);
            profitscur.close();
            profitscur = null;
            ((TextView)findViewById(R.id.textView_Order_profittotal)).setText(decimalFormat.format(profittotal));
        }
    }

    /**
     * Profit percent of the order. Each line adds dsum × (profit − discount) / 100, where the
     * profits row is matched on the good and on the line's project as client. One line of 1000
     * with 20 profit and 5 discount adds 150, shown as 15% of 1000.
     */
    private void ShowTotalProfit(double total) {
        if (prefs_profit && total != 0) {
            ((TextView)findViewById(R.id.textView_Order_profit)).setVisibility(View.VISIBLE);
            double profit = 0.0;
            Cursor c = ((SQLiteOpenHelper)db).getReadableDatabase().rawQuery("SELECT "+TEMP_TABLE+".good, dsum, discount, COALESCE( profits.profit, 0) " +
                    "FROM "+TEMP_TABLE+
                    " LEFT JOIN " +
                    "(SELECT good, client, profit FROM profits WHERE good IN (SELECT good FROM "+TEMP_TABLE+")) AS profits " +
                    "ON profits.good = "+TEMP_TABLE+".good AND profits.client = "+TEMP_TABLE+".project"
                    , null);
            double dsum;
            double discount;
            double iprofit;
            while (c.moveToNext()) {
                dsum = c.getDouble(1);
                discount = c.getDouble(2);
                iprofit = c.getDouble(3);
                profit = profit + dsum*(iprofit-discount)/100.0;
            }
            c.close();
            c = null;
            ((TextView)findViewById(R.id.textView_Order_profit)).setText("профит: "+decimalFormatP.format(profit / total * 100)+"%");
        } else
            ((TextView)findViewById(R.id.textView_Order_profit)).setVisibility(View.GONE);
    }

    /**
     * Keypad mode. Digit buttons append to the quantity text of the row stored in contvalues by
     * touching a quantity field, price the line, write it to the scratch table and refresh the
     * list. The erase button removes the last character. Both do nothing without a selected row.
     */
    private final void AddQuantityButtons() {
        findViewById(R.id.layout_order_buttons).setVisibility(View.VISIBLE);
        // digit buttons: append the pressed digit to the quantity of the selected good
        final View.OnClickListener quantityListener = new View.OnClickListener() {public final void onClick(final View v) {
            if (Common.textQuantity.length == 0) {
                return;
            }
            if (contvalues == null) {
                return;
            }
            if (!(contvalues.containsKey("position") && contvalues.containsKey("good"))) {
                return;
            }
            int curPosition = contvalues.getAsInteger("position");
            final int good = contvalues.getAsInteger("good");
            if (good == 0) {
                return;
            }
            if (prefs_checkstock) {
                Cursor c = listViewGoods_Adapter.getCursor();
                c.moveToPosition(curPosition);
                // An amount below 0.0005 counts as no stock.
                if (c.getDouble(c.getColumnIndex("amount")) < 0.0005) {
                    AlertDialog alert = new AlertDialog.Builder(OrderActivity.this).setTitle("По выбранной позиции отсутствует остаток!").setIcon(R.drawable.back).show();
                    final AlertDialog finalAlert = alert;
                    // The dialog has no buttons; tapping its title icon closes it.
                    alert.findViewById(alert.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(
                            new View.OnClickListener() {public void onClick(View v) {
                                finalAlert.cancel();
                            }});
                    return;
                }
            }
            CreateTempTable();
            int v_i = curPosition;
            // Clamps a stale position to the last row when the list shrank after the row was
            // touched.
            if (Common.textQuantity.length > 0 && curPosition >= Common.textQuantity.length) {
                v_i = Common.textQuantity.length - 1;
            }
            // The Common texts are edited by hand because requery below does not rebuild them;
            // Common.getQuantity parses the text using toround.
            Common.textQuantity[v_i] += ((TextView) v).getText();
            order_changed = true;
            float quantity = Common.getQuantity(Common.textQuantity[v_i], toround);
            // A result of zero or less removes the line, as when 0 is pressed on an empty field.
            if (quantity <= 0.0f) {
                Common.textQuantity[v_i] = "";
                Common.textSum[v_i] = "";
                ((SQLiteOpenHelper)db).getWritableDatabase().execSQL("DELETE FROM "+TEMP_TABLE+" WHERE good="+good);
                listViewGoods_Adapter.getCursor().requery();
                listViewGoods_Adapter.notifyDataSetChanged();
                ShowTotalSum();
                v.clearFocus();
                viewQuantity[v_i].requestFocus();
            } else {
                float multiplier = 1.0f;
                contvalues.clear();
                contvalues.put("quantity", Float.valueOf(quantity));
                contvalues.put("unit", Integer.valueOf(0));
                contvalues.put("multiplier", Float.valueOf(multiplier));
                // Starts from the displayed price, which may already be a fixed or history price,
                // and from the order discount; Get_Discount then applies tiers for the new
                // quantity.
                good_price = Float.parseFloat(Common.textPrice[v_i]);
                good_discount = discount;
                float rest_amount = 1.0F;
                Get_Discount(good, multiplier*quantity);
                if (grant_discount)
                    Common.textDiscount[v_i] = (good_discount != 0.0f) ? roundFormat.format(good_discount) : "";
                contvalues.put("price", Float.valueOf(good_price));
                contvalues.put("discount", Float.valueOf(good_discount));
                // Line sum with discounts, as in the binder: 2 × 55 with 10% gives 99, or 100 with
                // prefs_adiscount.
                float dsum = good_price*quantity;
                if (good_discount != 0.0f || dtype_discount1 != 0.0f || dtype_discount2 != 0.0f) {
                    float alldiscount = good_discount +
                            (prefs_disable_discount1 && good_discount != 0.0f ? 0.0f : dtype_discount1) +
                            (prefs_disable_discount2 && good_discount != 0.0f ? 0.0f : dtype_discount2);
                    if (prefs_adiscount)
                        dsum *= 100.0f / (alldiscount + 100.0f);
                    else
                        dsum *= (100.0f - alldiscount) / 100.0f;
                }
                // Rounding through roundFormat keeps the stored sum at two decimals, so it matches
                // the total; a parse failure stores 0.
                try { dsum = Float.valueOf(roundFormat.format(dsum)); } catch (Exception ignore) {dsum = 0.0f;}
                Common.textSum[v_i] = decimalFormat.format(dsum);
                contvalues.put("dsum", Float.valueOf(dsum));
                // wt is first quantity × multiplier and then replaced by that times the good's
                // weight, which counts as 1 when missing or not positive.
                if (prefs_total_quantity) {
                    contvalues.put("wt", Float.valueOf(multiplier*quantity));
                    SQLiteDatabase rdb = ((SQLiteOpenHelper)db).getReadableDatabase();
                    Cursor stock_rest_cur = rdb.rawQuery("SELECT wt FROM goods WHERE extid="+good, null);
                    if (stock_rest_cur.moveToFirst())
                        rest_amount = stock_rest_cur.getFloat(0)>0 ? stock_rest_cur.getFloat(0) : 1.0F;
                    stock_rest_cur.close(); stock_rest_cur = null;
                    contvalues.put("wt", Float.valueOf(multiplier * quantity * rest_amount));
                }
                contvalues.put("project", Integer.valueOf(0));
                contvalues.put("info", "");
                contvalues.put("profit", Integer.valueOf(0));
                contvalues.put("upcount", Integer.valueOf(0));
                ((SQLiteOpenHelper)db).getWritableDatabase().delete(TEMP_TABLE, "good="+good, null);
                contvalues.put("good", Integer.valueOf(good));
                ((SQLiteOpenHelper)db).getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
                // requery reruns the same SQL on the same arrays, which is why the texts were
                // updated by hand above.
                Cursor c = listViewGoods_Adapter.getCursor();
                if (c != null) {
                    c.requery();
                    listViewGoods_Adapter.notifyDataSetChanged();
                }  else
                    refillListView();
                ShowTotalSum();
                // Restores the selection so the next digit goes to the same good.
                contvalues.clear();
                contvalues.put("position", Integer.valueOf(v_i));
                contvalues.put("good", Integer.valueOf(good));
                v.clearFocus();
                if (viewQuantity.length > v_i)
                    viewQuantity[v_i].requestFocus();
            }
        }};
        findViewById(R.id.button_order1).setOnClickListener(quantityListener);
        findViewById(R.id.button_order2).setOnClickListener(quantityListener);
        findViewById(R.id.button_order3).setOnClickListener(quantityListener);
        findViewById(R.id.button_order4).setOnClickListener(quantityListener);
        findViewById(R.id.button_order5).setOnClickListener(quantityListener);
        findViewById(R.id.button_order6).setOnClickListener(quantityListener);
        findViewById(R.id.button_order7).setOnClickListener(quantityListener);
        findViewById(R.id.button_order8).setOnClickListener(quantityListener);
        findViewById(R.id.button_order9).setOnClickListener(quantityListener);
        findViewById(R.id.button_order0).setOnClickListener(quantityListener);

        // erase button: removes the last digit of the quantity of the selected good
        findViewById(R.id.button_ordere).setOnClickListener(
                new View.OnClickListener() {public final void onClick(View v) {
                    if (contvalues == null) {
                        return;
                    }
                    if (!(contvalues.containsKey("position") && contvalues.containsKey("good"))) {
                        return;
                    }
                    int curPosition = contvalues.getAsInteger("position");
                    int good = contvalues.getAsInteger("good");
                    if (good == 0) {
                        return;
                    }
                    int v_i = curPosition;
                    if (v_i >= Common.textQuantity.length && Common.textQuantity.length > 0) {
                        v_i = Common.textQuantity.length - 1;
                    }
                    // Removing the only character deletes the line; otherwise the shortened text
                    // is repriced like a digit press, so 12 becomes 1.
                    int quantity_length = Common.textQuantity[v_i].length();
                    if (quantity_length == 0) {
                        return;
                    }
                    order_changed = true;
                    if (quantity_length == 1) {
                        Common.textQuantity[v_i] = "";
                        Common.textSum[v_i] = "";
                        ((SQLiteOpenHelper)db).getWritableDatabase().execSQL("DELETE FROM "+TEMP_TABLE+" WHERE good="+good);
                        listViewGoods_Adapter.getCursor().requery();
                        listViewGoods_Adapter.notifyDataSetChanged();
                        ShowTotalSum();
                        v.clearFocus();
                        viewQuantity[v_i].requestFocus();
                        return;
                    }
                    Common.textQuantity[v_i] = Common.textQuantity[v_i].substring(0, quantity_length - 1);
                    order_changed = true;
                    float quantity = Common.getQuantity(Common.textQuantity[v_i], toround);
                    if (quantity <= 0.0f) {
                        Common.textQuantity[v_i] = "";
                        ((SQLiteOpenHelper)db).getWritableDatabase().execSQL("DELETE FROM "+TEMP_TABLE+" WHERE good="+good);
                        listViewGoods_Adapter.getCursor().requery();
                        listViewGoods_Adapter.notifyDataSetChanged();
                        v.clearFocus();
                        viewQuantity[v_i].requestFocus();
                    } else {
                        float multiplier = 1.0f;
                        contvalues.clear();
                        contvalues.put("quantity", Float.valueOf(quantity));
                        contvalues.put("unit", Integer.valueOf(0));
                        contvalues.put("multiplier", Float.valueOf(multiplier));
                        good_price = Float.parseFloat(Common.textPrice[v_i]);
                        good_discount = discount;
                        float rest_amount = 1.0F;
                        Get_Discount(good, multiplier*quantity);
                        if (grant_discount)
                            Common.textDiscount[v_i] = (good_discount != 0.0f) ? roundFormat.format(good_discount) : "";
                        contvalues.put("price", Float.valueOf(good_price));
                        contvalues.put("discount", Float.valueOf(good_discount));
                        float dsum = good_price*quantity;
                        if (good_discount != 0.0f || dtype_discount1 != 0.0f || dtype_discount2 != 0.0f) {
                            float alldiscount = good_discount +
                                    (prefs_disable_discount1 && good_discount != 0.0f ? 0.0f : dtype_discount1) +
                                    (prefs_disable_discount2 && good_discount != 0.0f ? 0.0f : dtype_discount2);
                            if (prefs_adiscount)
                                dsum *= 100.0f / (alldiscount + 100.0f);
                            else
                                dsum *= (100.0f - alldiscount) / 100.0f;
                        }
                        float floatValue = Float.valueOf(roundFormat.format(dsum));
                        Common.textSum[v_i] = decimalFormat.format(floatValue);
                        contvalues.put("dsum", Float.valueOf(floatValue));
                        if (prefs_total_quantity) {
                            contvalues.put("wt", Float.valueOf(multiplier*quantity));
                            SQLiteDatabase rdb = ((SQLiteOpenHelper)db).getReadableDatabase();
                            Cursor stock_rest_cur = rdb.rawQuery("SELECT wt FROM goods WHERE extid="+good, null);
                            if (stock_rest_cur.moveToFirst())
                                rest_amount = (stock_rest_cur.getFloat(0)>0 ? stock_rest_cur.getFloat(0) : 1.0F);
                            stock_rest_cur.close(); stock_rest_cur = null;
                            contvalues.put("wt", Float.valueOf(multiplier * quantity * rest_amount));
                        }
                        contvalues.put("project", Integer.valueOf(0));
                        contvalues.put("info", "");
                        contvalues.put("profit", Integer.valueOf(0));
                        contvalues.put("upcount", Integer.valueOf(0));
                        ((SQLiteOpenHelper)db).getWritableDatabase().delete(TEMP_TABLE, "good="+good, null);
                        contvalues.put("good", Integer.valueOf(good));
                        ((SQLiteOpenHelper)db).getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
                        listViewGoods_Adapter.getCursor().requery();
                        listViewGoods_Adapter.notifyDataSetChanged();
                        ShowTotalSum();
                        contvalues.clear();
                        contvalues.put("position", Integer.valueOf(v_i));
                        contvalues.put("good", Integer.valueOf(good));
                        v.clearFocus();
                        viewQuantity[v_i].requestFocus();
                    }
                }});
    }

    /**
     * Creates the scratch table if it is missing. Only the save and discard paths drop it, so the
     * lines survive a recreated activity. Its columns mirror orders_goods, plus wt for weight
     * totals.
     */
    private void CreateTempTable() {
        ((SQLiteOpenHelper)db).getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS "+TEMP_TABLE+
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, good INTEGER, quantity NUMERIC, price NUMERIC," +
                " dsum NUMERIC, unit INTEGER, multiplier NUMERIC, discount NUMERIC, wt NUMERIC, " +
                "project INTEGER, info TEXT, profit NUMERIC, upcount NUMERIC)");

    }

	/**
	 * Returns true when the order may go on to the save question. With a positive prefs_minsum and
	 * a scratch total below it, a dialog offers to keep editing or leave without saving, and false
	 * is returned. A non-numeric setting counts as 0, which turns the check off.
	 */
	private boolean CheckMinSum()
	{
		int sum;
		try { sum = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.prefs_minsum),"0").trim()); } catch (Exception e) { sum = 0; }
		
		if (sum>0)
		{
			Cursor c = db.getReadableDatabase().rawQuery("SELECT SUM(dsum) FROM "+TEMP_TABLE,null);
			double d = c.moveToFirst()?c.getDouble(0):0; c.close();
			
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

	/**
	 * Offers to replace the current lines with a recommended order, only for new orders with a
	 * client and a non-zero correction factor.
	 */
	private void AskRecommended()
	{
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

	/**
	 * Recommends a quantity per good from the client and magazin history: average ordered, minus
	 * average returned (both over the larger of the order and return counts), minus today's
	 * reported quantity, raised by the correction factor in percent. If that is not above the
	 * average, the average plus the latest order's quantity is used instead. All current lines are
	 * replaced, and prices come from RecalcIfNewPrice.
	 */
	private void FillRecommended()
	{
		if (!isnew || prefs_correction_factor == 0 || client_extid == 0) return;
		
		long order_recommended_id = 0; int order_recommended_count = 0;
		
		// Rows are ascending, so order_recommended_id ends as the highest id, the latest order.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM orders WHERE client="+client_extid+" AND magazin="+magazin_extid+" ORDER BY id ASC",null);
		order_recommended_count = c.getCount();
		while (c.moveToNext()) order_recommended_id = c.getLong(0); c.close();
		
		if (order_recommended_id == 0 || order_recommended_count == 0) { new AlertDialog.Builder(this).setMessage("Не найдены заказы на выбранную торговую точку!").setPositiveButton("Ок",null).show(); return; }
		
		c = db.getReadableDatabase().rawQuery("SELECT id FROM retorders WHERE client="+client_extid+" AND magazin="+magazin_extid,null);
		if (order_recommended_count<c.getCount()) order_recommended_count = c.getCount();
		c.close();
		
		Map<Integer,Double> orders = new HashMap<Integer,Double>();
		Map<Integer,Double> mines = new HashMap<Integer,Double>();
		c = db.getReadableDatabase().rawQuery("SELECT id, good, quantity, multiplier FROM orders_goods WHERE id IN (SELECT id FROM orders WHERE client="+client_extid+" AND magazin="+magazin_extid+") ORDER BY id ASC",null);
		while (c.moveToNext())
		{
			// Quantities are in base units; a multiplier of 0 counts as 1.
			double q = c.getDouble(3) == 0 ? c.getDouble(2) : c.getDouble(2)*c.getDouble(3);
			if (c.getLong(0) == order_recommended_id) mines.put(c.getInt(1), q);
			Double d = orders.get(c.getInt(1)); if (d==null) d = q; else d+=q; orders.put(c.getInt(1), d);
		} c.close();

		Map<Integer,Double> rets = new HashMap<Integer,Double>();
		c = db.getReadableDatabase().rawQuery("SELECT id, good, quantity, multiplier FROM retorders_goods WHERE id IN (SELECT id FROM retorders WHERE client="+client_extid+" AND magazin="+magazin_extid+") ORDER BY id ASC",null);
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
		
		// Only reports dated after the start of today count; for a good in several reports, a
		// later one overwrites an earlier one.
		Map<Integer,Double> reports = new HashMap<Integer,Double>(); c = db.getReadableDatabase().rawQuery("SELECT good, quantity FROM goods_reports_items WHERE id IN (SELECT id FROM goods_reports WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND ddate > date('now','start of day')) ORDER BY id ASC",null);
		while (c.moveToNext()) reports.put(c.getInt(0), c.getDouble(1));
		c.close();
		
		db.getWritableDatabase().delete(TEMP_TABLE,null,null); contvalues.clear();
		
		for (Integer ikey:keys)
		{
			if (ikey == null) continue;
			
			Double do1 = orders.get(ikey), do2 = mines.get(ikey), dr1 = rets.get(ikey), drp = reports.get(ikey), dv = wts.get(ikey);

			if (do1 == null || do1 == 0) continue; // товар не заказывался ни разу
			
			if (do2 == null) do2 = 0d;
			if (dr1 == null) dr1 = 0d;
			if (drp == null) drp = 0d;
			if (dv == null || dv == 0) dv = 1d;

			// 3 orders totalling 30, no returns, report 4, factor 10: (10 − 0 − 4) × 1.1 = 6.6,
			// not above 10, so 10 plus the last order's 12 gives 22. With report 0 and factor 20:
			// 10 × 1.2 = 12, which is kept.
			double d = do1/order_recommended_count - dr1/order_recommended_count - drp;
			d = d * (1+((double) prefs_correction_factor / 100));
			if (d <= do1/(double) order_recommended_count) d = do1/(double) order_recommended_count + do2;
			// Rounded to whole units when toround is 0, otherwise to one decimal: 6.66 gives 6.7.
			d = toround == 0 ? Math.round(d) : (double) Math.round(d*10) / 10d;
			
			if (d==0) continue;
			
			contvalues.put("good", ikey);
			contvalues.put("quantity", d);
			// Price 0 is filled in later by RecalcIfNewPrice with force, which also sets discount
			// and sum from the current price list.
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

	/**
	 * Rebuilds the sales plan table for plans ending today or later. For each plan it adds up the
	 * saved orders in the plan's date range (excluding the current id) and the current scratch
	 * lines, then shows the result, the percent of target and the shortfall.
	 */
	private final void fill_sales_plans()
	{
		table_sales_plans.removeAllViews();
		
		Time time = new Time(); time.setToNow();
		
		Cursor c = db.getReadableDatabase().rawQuery("SELECT id, name, date1, date2, amount, atype, stype FROM sales_plans WHERE date2 >= '"+time.format("%Y%m%d")+"' ORDER BY date1 ASC, name ASC",null);
		while (c.moveToNext())
		{
			// The two yyyyMMdd dates are appended first so that substrings can reshape them. The
			// condition itself starts at character 16 and is read back with substring(16).
			stringBuilder.setLength(0); stringBuilder.append(c.getString(2)).append(c.getString(3));
			stringBuilder.append("ddate BETWEEN '").append(stringBuilder.substring(0,4)).append('-').append(stringBuilder.substring(4,6)).append('-').append(stringBuilder.substring(6,8));
			stringBuilder.append("' AND '").append(stringBuilder.substring(8,12)).append('-').append(stringBuilder.substring(12,14)).append('-').append(stringBuilder.substring(14,16)).append("0'"); // завершающий 0 включает в интервал весь последний день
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
			// Percent reached: 7500 of 10000 shows 75%. The shortfall column stays empty once the
			// target is met.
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
		
		// Column 3 holds the plan name, the only column allowed to shrink.
		table_sales_plans.setColumnShrinkable(3, true);
	}	

	/**
	 * Opens the quantity screen for list position good, a position in the adapter's cursor rather
	 * than an extid: OrderQuantity2 in weight mode, OrderQuantity otherwise, both returning as
	 * request 301. It refuses with a closable dialog when the good has no stock under
	 * prefs_checkstock, or when firm or price list is missing.
	 */
	private final void showQuantityDialog(int good, boolean photo_mode, boolean weight_mode) {
		if (!myLog.inDemoMode(this)) myLog.add(this,"aorder","sqdialog",
				R.string.log_test,"","");

		if (prefs_checkstock) {
			Cursor gr_cursor =listViewGoods_Adapter.getCursor();
			gr_cursor.moveToPosition(good);
			final double amount =gr_cursor.getDouble(gr_cursor.getColumnIndex("amount"));
			if (amount<0.0005) {
				final AlertDialog qdg = new AlertDialog.Builder(this)
				.setTitle("По выбранной позиции отсутствует остаток!")
				.setIcon(R.drawable.back)
				.show();
				final int icon_id = qdg.getContext().getResources()
						.getIdentifier("icon", "id", "android");
				final View alertTitle_icon = qdg.findViewById(icon_id);
				// tapping the icon closes the dialog
				alertTitle_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						qdg.cancel();
					}
				});
				return;
			}
		}


		if (firm_extid==0) {
			final AlertDialog qdg = new AlertDialog.Builder(this)
			.setTitle("Не указана Фирма!")
			.setIcon(R.drawable.back)
			.show();
			final int icon_id = qdg.getContext().getResources()
					.getIdentifier("icon", "id", "android");
			final View alertTitle_icon = qdg.findViewById(icon_id);
			alertTitle_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					qdg.cancel();
				}
			});
			return;			
		}
		if (pricelist_extid==0) {
			final AlertDialog qdg = new AlertDialog.Builder(this)
			.setTitle("Не указан Тип цен!")
			.setIcon(R.drawable.back)
			.show();
			final int icon_id = qdg.getContext().getResources()
					.getIdentifier("icon", "id", "android");
			final View alertTitle_icon = qdg.findViewById(icon_id);
			alertTitle_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					qdg.cancel();
				}
			});
			return;			
		}
		// The keyboard is hidden before the child screen opens.
		if (imm==null) imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);			
		imm.hideSoftInputFromWindow(listView_OrderGoods.getWindowToken(), 0);

		Intent quantityint;
		if (weight_mode) 
				quantityint =new Intent(OrderActivity.this, OrderQuantity2.class);
		else
			quantityint =new Intent(OrderActivity.this, OrderQuantity.class);
		
		quantityint.putExtra("goods_position",good);
		quantityint.putExtra("goods_parent",goods_parent);
		quantityint.putExtra("pricelist_extid",pricelist_extid);
		quantityint.putExtra("firm_extid",firm_extid);
		quantityint.putExtra("client_extid",client_extid);
    	quantityint.putExtra("contract_extid",contract_extid);
    	quantityint.putExtra("magazin_extid",magazin_extid);
    	quantityint.putExtra("order_id",order_id);
    	quantityint.putExtra("dtype_discount1",dtype_discount1);
    	quantityint.putExtra("dtype_name1",dtype_name1);
    	quantityint.putExtra("dtype_discount2",dtype_discount2);
    	quantityint.putExtra("dtype_name2",dtype_name2);
    	quantityint.putExtra("prefs_disable_discount1",prefs_disable_discount1);
    	quantityint.putExtra("prefs_disable_discount2",prefs_disable_discount2);
    	quantityint.putExtra("order_date",order_date);
    	quantityint.putExtra("useunits",useunits);
	    quantityint.putExtra("prefs_total_quantity",prefs_total_quantity);
    	quantityint.putExtra("toround",toround);
    	quantityint.putExtra("grant_price",grant_price);
    	quantityint.putExtra("grant_discount",grant_discount);
    	quantityint.putExtra("base_price",base_price);
    	quantityint.putExtra("discount_day",discount_day);

   		quantityint.putExtra("photo_mode",photo_mode);
   		// The report flag is passed as true only for new orders, just as SaveNewReport runs only
   		// for them.
   		quantityint.putExtra("prefs_use_order_report",prefs_use_order_report && isnew);
   		quantityint.putExtra("prefs_orderOst",prefs_orderOst);
    	quantityint.putExtra("prefs_separatestock",prefs_separatestock);
    	quantityint.putExtra("stock_extid",stock_extid);
		
    	quantityint.putExtra("open_galary",open_galary);
    	// open_galary is consumed by one launch.
    	open_galary=false;
    	// The discounts are also handed over through Common static fields.
    	Common.discount=discount;
		Common.dtype_discount1=dtype_discount1;
		Common.dtype_discount2=dtype_discount2;
		
    	quantityint.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivityForResult(quantityint, 301);
    	overridePendingTransition(0,0);	
	}

	/**
	 * Creates the close dialog. Cancel keeps editing. No drops the scratch table and finishes with
	 * RESULT_CANCELED. Yes checks firm, price list and client, then saves.
	 */
	private final void prepareCloseDialog() {
	    closeDialog = new AlertDialog.Builder(this)
		.setTitle("Сохранить изменения?")
        .setNegativeButton(R.string.Cancel,null)
        .setNeutralButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	SQLiteDatabase dbw = db.getWritableDatabase();
            	dbw.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
            	if (isnew &&
            			(!myLog.inDemoMode(OrderActivity.this))) myLog.add(OrderActivity.this,
            					"orders",order_number, R.string.log_doc_notsave,""+order_id,"");
	    		setResult(RESULT_CANCELED);
	    		finish();
            } })
        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
        // Save path. One transaction updates or inserts the orders row under order_id, replaces
        // its orders_goods rows with the scratch lines in entry order, drops the scratch table
        // and, for new orders without mock locations, saves location samples. Then follow the
        // goods report, the log entry, the optional move to a negative id, and RESULT_OK.
        public void onClick(DialogInterface dialog, int whichButton) {
        	try {
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
		    	if (prefs.getBoolean(getString(R.string.prefs_auto_time),false)) {
		    		if (Settings.System.getString(getContentResolver(),
		    			Settings.System.AUTO_TIME).contentEquals("0"))
		    			Settings.System.putString(getContentResolver(), 
		    						Settings.System.AUTO_TIME, "1");
		    		if (Settings.System.getString(getContentResolver(),
		    				Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
			    			Settings.System.putString(getContentResolver(), 
	    						Settings.System.AUTO_TIME_ZONE, "1");

		    	};	
        	} catch (Exception e) {};
        	if (firm_extid==0) {
				new AlertDialog.Builder(OrderActivity.this)
				.setMessage("Не указана Фирма!")
				.show();
				return;
            }
            if (pricelist_extid==0) {
                new AlertDialog.Builder(OrderActivity.this)
                            .setMessage("Не указан Тип цен!")
                            .show();
                return;
            }            
            if (client_extid==0) {				
           				new AlertDialog.Builder(OrderActivity.this)
           				.setMessage("Не указан Контрагент!")
           				.show();
           				return;
            }             			
        	SQLiteDatabase dbw = db.getWritableDatabase();
    		dbw.beginTransaction();
			contvalues.clear();
			// sent and doc_status 0 mark the document as not yet sent, also for an unlocked sent
			// order.
			contvalues.put("sent",0);
			contvalues.put("dont_sent", dont_sent);
			contvalues.put("doc_status",0);
			contvalues.put("extid", "");						
    		contvalues.put("number",order_number);
    		contvalues.put("ddate", order_date);
    		contvalues.put("firm", firm_extid);
    		contvalues.put("stock", stock_extid);
    		contvalues.put("pricelist", pricelist_extid);
    		contvalues.put("client", client_extid);
    		contvalues.put("magazin", magazin_extid);
    		contvalues.put("contract", contract_extid);
    		contvalues.put("deliverydate", deliverydate);
    		contvalues.put("dtype", dtype_extid);
    		contvalues.put("dtype2", dtype2_extid);
    		contvalues.put("discount", discount);
    		contvalues.put("discount1", dtype_discount1);
    		contvalues.put("discount2", dtype_discount2);
    		contvalues.put("mx", mx);
    		contvalues.put("info", Common.prepareComment(info));
    		// The total is read from the scratch lines inside the transaction.
    		final Cursor sc = dbw.rawQuery("SELECT SUM(dsum) FROM "+TEMP_TABLE, null);
    		if (sc.moveToFirst()) contvalues.put("dsum", sc.getDouble(0));
    			else contvalues.put("dsum", 0);
    		contvalues.put("psum", TotalPsum());
    		contvalues.put("profit", 0);
    		// Profit is stored only when the base price list is known.
    		if (prefs_showprofitsum) 
    			if (base_price>0) { //считаем прибыль
    				Cursor cp =db.getReadableDatabase().rawQuery("SELECT SUM(profit) FROM "+TEMP_TABLE, null);
    				if (cp.moveToFirst())	contvalues.put("profit", cp.getDouble(0));
    				cp.close();    		
    			}	
    		DecimalFormatSymbols dsymb = new DecimalFormatSymbols();
			dsymb.setDecimalSeparator('.');
			dsymb.setGroupingSeparator('\''); 
			DecimalFormat dformat = new DecimalFormat("#0.00",dsymb);
			// Fixed two-decimal total for the log entry.
			final String praise = dformat.format(sc.getDouble(0));
			sc.close();
			final SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			contvalues.put("ddate2", sdf.format(new Date()));			
			// An unlocked sent order stores its own id in id1 and takes a new ddate; other orders
			// store id1 0.
			if (allow_edit_sent_order) {
			   contvalues.put("id1", order_id);
			   contvalues.put("ddate",sdf.format(new Date()));
			}
			else contvalues.put("id1", 0);

			// Update first and insert only when no row exists, so a stored order keeps its row.
			if (dbw.update("orders",contvalues, "id="+order_id, null)==0) {
				contvalues.put("id",order_id);
				dbw.insert("orders",null,contvalues);
			};				
			
			// Old lines are removed so the scratch lines fully replace them.
			dbw.execSQL("DELETE FROM orders_goods WHERE id="+order_id);
			final Cursor tc = dbw.rawQuery("SELECT * FROM "+TEMP_TABLE +" ORDER BY _id ASC", null);

        	int	 tgcolGood=tc.getColumnIndex( "good");
        	int	 tgcolQuantity=tc.getColumnIndex( "quantity");
        	int	 tgcolPrice=tc.getColumnIndex( "price");
        	int	 tgcolDsum=tc.getColumnIndex( "dsum");
        	int	 tgcolUnit=tc.getColumnIndex( "unit");
        	int  tgcolMulti=tc.getColumnIndex( "multiplier");
        	int  tgcolDiscount=tc.getColumnIndex( "discount");
        	int  tgcolProject=tc.getColumnIndex( "project");
        	int  tgcolInfo=tc.getColumnIndex( "info");						
        	int	 tpcolProfit=tc.getColumnIndex( "profit");
        	int  tucount=tc.getColumnIndex( "upcount");
        	
			contvalues.clear();
			contvalues.put("id", order_id);

			while (tc.moveToNext()) {
				contvalues.put("good", tc.getInt(tgcolGood));	
				contvalues.put("quantity", tc.getDouble(tgcolQuantity));	
				contvalues.put("price", tc.getDouble(tgcolPrice));	
				contvalues.put("dsum", tc.getDouble(tgcolDsum));	
				contvalues.put("unit", tc.getInt(tgcolUnit));		
				contvalues.put("multiplier", tc.getFloat(tgcolMulti));
				contvalues.put("discount", tc.getFloat(tgcolDiscount));	
				contvalues.put("project", tc.getInt(tgcolProject));
				contvalues.put("info", tc.getString(tgcolInfo));
				contvalues.put("profit", tc.getDouble(tpcolProfit));
				contvalues.put("upcount", tc.getFloat(tucount));
				dbw.insert("orders_goods", null, contvalues);
			};

    		tc.close();
			dbw.execSQL("DROP TABLE IF EXISTS "+TEMP_TABLE);
			// Location samples are saved only for new orders and only when the mock_location
			// secure setting reads "0".
			if ((isnew)&&"0".equals(Settings.Secure.getString(getContentResolver(), "mock_location")))
				Common.saveLocations(dbw, "orders",order_number,order_date,telephonyManager);

    		try {
    	        dbw.setTransactionSuccessful();
    	      } finally {
    	        dbw.endTransaction();
    	      };

  		    // The goods report is written after the order transaction, in its own transaction.
  		    if (prefs_use_order_report &&
			        isnew && 
			        Common.reportMap.size()>0) {
  		    	SaveNewReport();
  		    }; 
  		  if (isnew)
			  Common.enableLocationsUpdates(locationManager,false);
			if (!myLog.inDemoMode(OrderActivity.this)) 
				myLog.add(OrderActivity.this,"orders",order_number, R.string.log_doc_save,praise,""+((TextView)OrderActivity.this.findViewById(R.id.textView_OrderClient)).getText());
			// dont_sent orders move to a negative id below all existing ones: with a negative
			// minimum, min − 1 (−3 gives −4); otherwise minus the maximum (max 9 gives −9). Header
			// and lines are updated in one transaction.
			if ((dont_sent>0)&&(order_id>0)) {
					// the order gets a negative id
					long new_order_id=-order_id;
					final Cursor oc = db.getReadableDatabase().rawQuery("SELECT MIN(id), MAX(id) FROM orders", null);
					if (oc.moveToFirst())	{
						if (oc.getLong(0)<0) new_order_id=oc.getLong(0)-1;
						else if (oc.getLong(1)>0) new_order_id=-oc.getLong(1);
					}
					oc.close();
					
					contvalues.clear();
					contvalues.put("id",new_order_id);
					dbw.beginTransaction();
					dbw.update("orders",contvalues, "id="+order_id, null);
					dbw.update("orders_goods",contvalues, "id="+order_id, null);

    		      try {
    		        dbw.setTransactionSuccessful();
    		      } finally {
    		        dbw.endTransaction();
    		      };
					myLog.add(OrderActivity.this,"orders",order_number, R.string.log_change_id,""+order_id,""+new_order_id);
					};
			setResult(RESULT_OK);
			
			finish();
        }
            })
            .create();
	};	

    /**
     * Saves Common.reportMap as a goods_reports document with the order's client, magazin, date
     * and comment. Each good gets one goods_reports_items row with quantity, facing and price,
     * plus one goods_reports_photos row per photo name after the first three entries. Everything,
     * including location samples, is written in one transaction.
     */
    private final void SaveNewReport() {
        String ext_white;
        long id;
        int id2;
        if(!myLog.inDemoMode(this))
            myLog.add(this, "aorder", "save_report", R.string.log_test, "", "");
        SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT code, extid FROM agents", null);
        cursor.moveToFirst();
        String agent_code = cursor.getString(0);

        // extid агента, дополненный нулями
        stringBuilder.setLength(0);
        stringBuilder.append("000000").append(cursor.getShort(1));
        stringBuilder.delete(0, stringBuilder.length() - 6);// оставляем 6 крайних символов в номере

        cursor.close();
        // получаем самый большой id
        cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM goods_reports", null);
        cursor.moveToFirst();
        id = cursor.getLong(0) + 1;
        stringBuilder.setLength(0);
        stringBuilder.append(agent_code).append("000000000000").append(cursor.getLong(1) + 1);
        cursor.close();
        stringBuilder.delete(agent_code.length(), agent_code.length() + stringBuilder.length() - 12);
        String doc_num = stringBuilder.toString();

        // сохраняем новый документ
        SQLiteDatabase db = this.db.getWritableDatabase();
        db.beginTransaction();
        contvalues.clear();
        contvalues.put("sent", 0);
        contvalues.put("extid", "");
        contvalues.put("number", doc_num);
        contvalues.put("ddate", order_date);
        contvalues.put("client", client_extid);
        contvalues.put("magazin", magazin_extid);
        contvalues.put("info", Common.prepareComment(info));
        contvalues.put("dtype", dtype_extid);
        Time time = new Time();
        time.setToNow();
        contvalues.put("ddate2", time.format("%Y-%m-%d %H:%M:%S"));
        contvalues.put("id", id);
        db.insert("goods_reports", null, contvalues);
        int i;
        String[] good_str_arr;
        File out_path = BitmapStatic.getOutPhotosFolder(this);
        ext_white = out_path.getName();
        Object[] objects = Common.reportMap.keySet().toArray();
        for (i = 0; i < objects.length; i++) {
            id2 = (int) objects[i];
            contvalues.clear();
            contvalues.put("id", id);
            contvalues.put("good", id2);
            good_str_arr = Common.reportMap.get(id2);
            // Each reportMap value is [quantity, facing, price, photo names...]. Empty texts are
            // stored as 0, and the price is parsed with 2 digits.
            contvalues.put("quantity", good_str_arr[0].length() == 0 ? 0D : Common.getQuantity(good_str_arr[0], toround));// save QUANTITY
            contvalues.put("facing", good_str_arr[1].length() == 0 ? 0D : Common.getQuantity(good_str_arr[1], toround));// save FACING
            contvalues.put("price", good_str_arr[2].length() == 0 ? 0D : Common.getQuantity(good_str_arr[2], 2));// save PRICE
            db.insert("goods_reports_items", null, contvalues);
            if (good_str_arr.length > 3)
                for (int j = 3; j < good_str_arr.length; j++) {// save PHOTOS
                    contvalues.clear();
                    contvalues.put("id", id);
                    contvalues.put("sent", 0);
                    contvalues.put("good", id2);
                    contvalues.put("name", good_str_arr[j]);
                    contvalues.put("info", ext_white);
                    // The photo size is read from the file in the out-photos folder, whose folder
                    // name is stored in info.
                    contvalues.put("size", new File(out_path, good_str_arr[j]).length());
                    db.insert("goods_reports_photos", null, contvalues);
                }

        }
        // Location samples are added only when the mock location setting reads "0".
        if(Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
            Common.saveLocations(db, "goods_reports", doc_num, order_date, telephonyManager);

        try {
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        if(!myLog.inDemoMode(this))
            myLog.add(this, "goods_reports", doc_num, R.string.log_doc_save, id+"", ((TextView)findViewById(R.id.textView_OrderClient)).getText()+"");
    }

    /**
     * prefs_amizian check that each scratch line's project is a price list allowed for it. Allowed
     * lists come from contracts_goods for the good's parent group and contract, from firm_goods
     * for the good and firm, or from the contract's good-0 rows. Lines without a match get
     * project, price and sum reset to 0 and a warning follows; the close flow then offers only to
     * keep editing or discard.
     */
    private void checkGoodsPricelists(){
        // сбрасываем тип цен у позиций, для которых он не разрешен
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM "+TEMP_TABLE, null);
        boolean pricelist_exists;
        int goods_count = 0;
        int rows_updated = 0;
        if(cursor.moveToFirst())
            goods_count = cursor.getInt(0);
        cursor.close();
        if(goods_count == 0) return;

        int goods_ext_id, goods_project, goods_parext;

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Проверка типов цен...");
        progressDialog.show();

        cursor = db.getReadableDatabase().rawQuery("SELECT good, project FROM "+TEMP_TABLE, null);
        int col_good = cursor.getColumnIndex("good");
        int col_project = cursor.getColumnIndex("project");
        // The same reset values serve every failing line.
        contvalues.clear();
        contvalues.put("project", 0);
        contvalues.put("price", 0);
        contvalues.put("dsum", 0);
        while (cursor.moveToNext()){
            goods_ext_id = cursor.getInt(col_good);
            goods_project = cursor.getInt(col_project);
            // заглядываем в goods и берем parent
            Cursor cursor2 = db.getReadableDatabase().rawQuery("SELECT parent FROM goods WHERE extid="+goods_ext_id, null);
            if(cursor2.moveToFirst()) goods_parext = cursor2.getInt(0); else goods_parext = 0;
            cursor2.close();
            pricelist_exists = false;
            // типы цен по договору для группы товара
            cursor2 = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid " +
                    "IN (SELECT pricelist FROM contracts_goods WHERE contract="+contract_extid+" AND good != 0 AND good="+goods_parext+") " +
                    "ORDER BY name", null);
            while (cursor2.moveToNext()){
                if(goods_project == cursor2.getInt(0)){
                    pricelist_exists = true;
                    break;
                }
            }
            cursor2.close();
            if(!pricelist_exists) {
                // возможные типы цен в связи с производителем
                cursor2 = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid " +
                        "IN (SELECT pricelist FROM firm_goods WHERE good=" + goods_ext_id + " AND firm=" + firm_extid + ") " +
                        "ORDER BY name", null);
                while (cursor2.moveToNext()) {
                    if (goods_project == cursor2.getInt(0)) {
                        pricelist_exists = true;
                        break;
                    }
                }
                cursor2.close();
            }
            if(!pricelist_exists) {
                // типы цен по договору для всех товаров
                cursor2 = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid " +
                        "IN (SELECT pricelist FROM contracts_goods WHERE contract="+contract_extid+" AND good=0) " +
                        "ORDER BY name", null);
                while (cursor2.moveToNext()){
                    if(goods_project == cursor2.getInt(0)){
                        pricelist_exists = true;
                        break;
                    }
                }
                cursor2.close();
            }
            // если значение не найдено
            if(!pricelist_exists) {
                db.getWritableDatabase().update(TEMP_TABLE, contvalues, "good=" + goods_ext_id, null);
                rows_updated++;
            }
        }
        cursor.close();
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }
        if(rows_updated>0)
            new AlertDialog.Builder(this)
                    .setMessage("Для некоторых позиций необходимо выбрать Тип цен!")
                    .setPositiveButton("Хорошо", null)
                    .show();
    }

    /**
     * Reprices every scratch line from the current price list in one transaction, then reloads the
     * list at the root. dtype_mode replaces each line discount with the order discount; otherwise
     * lines keep their discount, and force also reapplies Get_Discount for the line quantity.
     * Lines missing from the price list are deleted.
     */
    private final void RecalcIfNewPrice(boolean dtype_mode, boolean force) {
        CreateTempTable();
        goods_parent = 0;
        listView_goodsOpen_Adapter.setParent(goods_parent);
        all_subgroups = "";
        // Without a price list or lines there is nothing to reprice, but the list is still
        // reloaded at the root.
        if (pricelist_extid == 0) {// нет типа цен
            refillListView();
            return;
        }
        // проверяем что задание не пустое
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT good FROM " +TEMP_TABLE, null);
        if(cursor.getCount() == 0){
            cursor.close();
            refillListView();
            return;
        }
        cursor.close();
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Пересчет цен...");
        progressDialog.show();

        // пересчитываем цены во временном заказе
        db.getWritableDatabase().beginTransaction();
        // COALESCE to -1 marks goods absent from the price list.
        cursor = db.getWritableDatabase().rawQuery("SELECT "+OrderActivity.TEMP_TABLE+".good, COALESCE( goods_pricelists.price, -1) AS price, "+OrderActivity.TEMP_TABLE+".quantity, "+OrderActivity.TEMP_TABLE+".multiplier, "+OrderActivity.TEMP_TABLE+".discount, "+OrderActivity.TEMP_TABLE+".project " +
                "FROM "+OrderActivity.TEMP_TABLE+" LEFT JOIN (SELECT good, price FROM goods_pricelists " +
                "WHERE pricelist="+pricelist_extid+" AND good IN (SELECT good FROM "+OrderActivity.TEMP_TABLE+")) AS goods_pricelists " +
                "ON goods_pricelists.good = "+OrderActivity.TEMP_TABLE+".good", null);
        int col_extid = cursor.getColumnIndex("good");
        int col_quantity = cursor.getColumnIndex("quantity");
        int col_price = cursor.getColumnIndex("price");
        int col_multiplier = cursor.getColumnIndex("multiplier");
        int col_discount = cursor.getColumnIndex("discount");
        int col_project = cursor.getColumnIndex("project");
        contvalues.clear();
        while (cursor.moveToNext()){
            // если в прайслисте нет этого товара - удаляем его из списка
            if(cursor.getFloat(col_price) == -1F) {
                db.getWritableDatabase().delete(OrderActivity.TEMP_TABLE, "good=" + cursor.getInt(col_extid), null);
                continue;
            }
            good_price = cursor.getFloat(col_price);
            // In prefs_amizian mode the price follows the line's project: 0 clears the price, and
            // another list id takes that list's price.
            if(prefs_amizian){
                if(cursor.getInt(col_project) == 0){
                    good_price = 0F;
                }else if(cursor.getInt(col_project) != pricelist_extid){
                    // цену берем из типа цен позиции
                    Cursor cursor2 = db.getWritableDatabase().rawQuery("SELECT price FROM goods_pricelists WHERE good="+cursor.getInt(col_extid)+" AND pricelist="+cursor.getInt(col_project), null);
                    if(cursor2.moveToFirst())
                        good_price = cursor2.getFloat(0);
                    cursor2.close();
                }
            }
            // good_price and good_discount are set before Get_Discount because it reads and
            // overwrites them.
            if(dtype_mode)
                good_discount = discount;
            else {
                good_discount = cursor.getFloat(col_discount);
                if(force)
                    Get_Discount(cursor.getInt(col_extid), cursor.getFloat(col_quantity)*cursor.getFloat(col_multiplier));
            }
            contvalues.put("discount", good_discount);
            contvalues.put("price", good_price);
            //---------------------
            double dsum = good_price * cursor.getFloat(col_quantity);
            if(cursor.getFloat(col_multiplier) != 1F)
                dsum = dsum *cursor.getFloat(col_multiplier);
            if (good_discount != 0F || dtype_discount1 != 0F || dtype_discount2 != 0)
                dsum = dsum*((prefs_adiscount ? 100F/(good_discount+ (good_discount != 0F && prefs_disable_discount1 ? 0F : dtype_discount1)+ (good_discount != 0F && prefs_disable_discount2 ? 0F : dtype_discount2)+100F) :(100F-(good_discount+ (good_discount != 0F && prefs_disable_discount1 ? 0F : dtype_discount1)+ (good_discount != 0F && prefs_disable_discount2 ? 0F : dtype_discount2)))/100F));
            //---------------------
            // округляем, чтобы было совпадение суммы позиции с общей
            contvalues.put("dsum", Double.parseDouble(roundFormat.format(dsum)));
            // обнуляем прибыль
            contvalues.put("profit", 0);
            // считаем прибыль по сумме для базового типа цен, если в настройках включена опция
            if(prefs_showprofitsum && base_price > 0){
                // Profit is the line sum minus the base list price × quantity, and is set only
                // when the base list has a positive price for the good.
                Cursor cursor2 = db.getReadableDatabase().rawQuery("SELECT price FROM goods_pricelists WHERE good="+cursor.getInt(col_extid)+" AND pricelist="+base_price, null);
                if(cursor2.moveToFirst()) {
                    if(cursor2.getFloat(0)>0)
                        contvalues.put("profit", dsum - (cursor2.getFloat(0)*cursor.getFloat(col_quantity)));
                }
                cursor2.close();
            }
            // upcount is reset on every repriced line.
            contvalues.put("upcount", 0);
            db.getWritableDatabase().update(OrderActivity.TEMP_TABLE, contvalues, "good=" + cursor.getInt(col_extid), null);
        }
        cursor.close();
        try {
            db.getWritableDatabase().setTransactionSuccessful();
        } finally {
            db.getWritableDatabase().endTransaction();
        }

        refillListView();

        ShowTotalSum();

        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Swaps in a freshly built cursor; getCursor_listViewGoods also rebuilds the Common arrays the
     * binder reads, and changeCursor closes the old cursor. Detaching and reattaching the adapter
     * makes the ListView rebind every row.
     */
    private final void refillListView() {
        listView_OrderGoods.setAdapter(null);
        listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());
        listView_OrderGoods.setAdapter(listViewGoods_Adapter);
    }
}
