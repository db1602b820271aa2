package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.Photo.TakePhotoActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myLog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Order entry screen. Order lines are kept in TEMP_TABLE until the order is saved or discarded.
 */
public final class OrderActivity extends Activity {

	private TextView[] viewQuantity;
	
	private int ci_ctype;
	private int ci_color;
	private int ci_discountsum;
	private int ci_good_dep;
	public int goods_parent;
	private int mx;
	
	private SQLiteOpenHelper db;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private InputMethodManager imm;
	private File imageFile;

	private short stock_extid;
	private short firm_extid;

	private short pricelist_extid;
	
	private short dtype_extid;	
	private short dtype2_extid;	
	private float dtype_discount1;
	private float dtype_discount2;
	private String dtype_name1;
	private String dtype_name2;

	private int client_extid;
	private int magazin_extid;
	private int contract_extid;

	private long order_id;
	private String order_number;

	private float discount;
	private String deliverydate;
	private String info;
	private String newip;
	
	public int goods_filter;
	public static String TEMP_TABLE = "temp_orders_goods";
	private int dont_sent;
	
	// this is new order
	private boolean isnew;

	private boolean open_view_only;
	private boolean order_changed;
	
	// amount of decimal places after comma to round quantity
	private short toround;
	private DecimalFormat roundFormat;
	private DecimalFormat decimalFormat;
	private DecimalFormat decimalFormatQ;
	private DecimalFormat decimalFormatP;

	private TextView button_goods_filter;
	private SimpleCursorAdapter listViewGoods_Adapter;
	private OpenGroupAdapter listView_goodsOpen_Adapter;
	
	private ListView listView_OrderGoods;

	private AlertDialog closeDialog;

	// current search text
	private String search_name;
	
	// all sub-groups of main parent-group
	private String all_subgroups;
	
	// this variable will contain extids for orders of current client and magazin
	private long[] orders_history;

	/**
	 * Holds "good" and, for edit fields, "position" of the row last touched or chosen for a photo.
	 */
	private final ContentValues contvalues;
	/**
	 * Facing text per good extid. A missing entry, "" or "0" is shown as blank.
	 */
	private final HashMap<Integer, String> orderFacing;

	private String discount_day;
	private float good_discount;
	private int good_extid;
	private float good_price;
	
	// hide already opened groups
	private boolean hide_opened;

	private TableLayout table_sales_plans;

	private boolean useunits;

	private boolean prefs_widelines;	
	private boolean prefs_use_discount;
	private boolean prefs_disable_discount1;	
	private boolean prefs_disable_discount2;	
	private boolean prefs_local_search_goods;	
	private boolean prefs_search_start;	
	private boolean prefs_show_icons;
	private boolean prefs_ctype_ontop;
	private int prefs_sales_history; 
	private boolean prefs_total_quantity;
	private int def_textcolor;
	private boolean prefs_goodnogroups;
	private boolean prefs_use_contracts_order;
	private boolean search_on;
	private boolean prefs_use_order_report;
	private boolean prefs_order_pp;
	private boolean prefs_mxnogroup;
	private boolean prefs_dnrapc;
	private boolean prefs_ctypecolor;
	private boolean prefs_discountsum;
	private boolean prefs_orderfacing;
	private boolean prefs_orderlist;
	private boolean prefs_showpsum;
	private boolean prefs_separatestock;
	private boolean prefs_adiscount;
	private boolean prefs_pdiscount;
	private boolean prefs_checkstock;
	private boolean prefs_sortprice;
	private boolean prefs_sortbyprice;
	private boolean prefs_firmmessage;
	private boolean prefs_ordermidq;
	private boolean prefs_profit;
	private boolean prefs_orderOst;
	private boolean prefs_historyprice;
	private boolean prefs_showprofitsum;
	private boolean use_contracts_debts;
	private boolean prefs_phototree;
	private boolean prefs_stockifmx;
	private boolean prefs_goods3;
	private boolean changeTextSize;
	private boolean prefs_amizian;
	private int prefs_correction_factor;

	
	@Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_layout);
        
        try {
	        // Automatic time and time zone are switched on when the preference asks for it. Any
	        // failure to read or write the system setting is ignored so the screen still opens.
	        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false)) {
	        	if (Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME).contentEquals("0"))
	        		Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME, "1");
	        	if (Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
	        		Settings.System.putString(getContentResolver(), android.provider.Settings.System.AUTO_TIME_ZONE, "1");
	        }
        } catch (Exception e) {}

    	if (!myLog.inDemoMode(this))
    		myLog.add(this, "aorder", "create_start", R.string.log_test, "", "");
        
        changeTextSize = Common.ChangeTextSize(this);
        if (changeTextSize)
        	Common.SetTextSize(findViewById(R.id.order_layout_main), 
        			new int[]{R.id.button_goods_filter, R.id.textView_OrderSum, R.id.header_goods_name, R.id.editText_goodsSearch},
        			new int[]{R.id.textView_OrderClient, R.id.textView_Order_debt, R.id.textView_Order_discount, R.id.textView_Order_info}, 
        			new int[]{R.id.button_order_header},
        			new int[]{R.id.button_order_close, R.id.header_goods_quantity, R.id.header_goods_amount, R.id.header_goods_price, R.id.header_goods_sum},
        			null);
        
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	db = mdbOpenHelper.getInstance(this);

    	Common.orderActivity = this;
    	
    	// show the update message if an update is needed
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The message is shown only when the flag is set and its text is not empty.
		if (prefs.getBoolean(getString(R.string.prefs_needupdate), false) && prefs.getString(getString(R.string.prefs_needupdate_string), "").length() > 0) {
    		new AlertDialog.Builder(this).setMessage(prefs.getString(getString(R.string.prefs_needupdate_string), "")).setPositiveButton("ОК", null).show();
    	}

		// Without GPS permission both managers stay null and are passed to Common.initLocations as
		// null.
		boolean gps_permission = prefs.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false);
		if (gps_permission) {
			try {
				startService(new Intent(this, gpsHandler.class));
			} catch (IllegalStateException e) {}
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		}
		Common.initLocations(locationManager, telephonyManager, gps_permission);
		
		// The folder is held in a static field, so it is resolved once per process. The check
		// below recreates it if it was deleted since.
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
		dfs.setDecimalSeparator('.');
		// Shows at most two decimals and drops trailing zeros, e.g. 3.50 becomes "3.5" and 3.0
		// becomes "3".
		roundFormat = new DecimalFormat("#.##", dfs);

		// The grouping separator is set after roundFormat is built, which has no grouping anyway.
		// With it, decimalFormat shows 1234.5 as "1'234.50".
		dfs.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00", dfs);
		decimalFormatQ = new DecimalFormat("", dfs);
		decimalFormatQ.setGroupingUsed(false);
		// The fraction limit is fixed from toround's value at this moment. A later change to
		// toround does not reach this format.
		decimalFormatQ.setMaximumFractionDigits(toround);
		decimalFormatQ.setMinimumIntegerDigits(1);

		decimalFormatP = new DecimalFormat("", dfs);
		decimalFormatP.setGroupingUsed(false);
		decimalFormatP.setMaximumFractionDigits(2);
		decimalFormatP.setMinimumIntegerDigits(1);

		prepareCloseDialog();
		
		Cursor c = null;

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
				CreateTempTable();
				// Leaving without a prompt is allowed only when nothing changed or the temporary
				// table is empty. The table is recreated first so the count query has a table to
				// read.
				if (order_changed && db.getReadableDatabase().rawQuery("SELECT good FROM " + TEMP_TABLE, null).getCount() > 0) {
					 if (prefs_amizian) {
						 // посчитаем строки без проекта
						 int no_project = 0;
    					 // For this mode every row needs a price type, and rows with project 0
    					 // have none.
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
								// Returning keeps the activity open. "Продолжить" only closes the
								// dialog.
								return;
						 }
					 }
					 
					// проверить минимальные суммы
					 if (CheckMinSum())
						 // спрашиваем необходимо ли выйти не сохраняя
						 closeDialog.show();
				} else {
					// Unsaved lines are discarded by dropping the temporary table. Only a new
					// order logs that it was not saved.
					db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);

					if (isnew && !myLog.inDemoMode(OrderActivity.this))
						myLog.add(OrderActivity.this, "orders", order_number, R.string.log_doc_notsave, order_id + "", "");
					
					// closing odrerActivity
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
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
				
				// 302 identifies this screen's result. The no-animation flag and
				// overridePendingTransition(0, 0) together suppress the transition.
				startActivityForResult(goto_order_header, 302);
				OrderActivity.this.overridePendingTransition(0, 0);
			}
		});

		// загрузим из настроечного файла
		try {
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

		prefs_widelines = prefs.getBoolean(getString(R.string.prefs_widelines), true);
		prefs_goodnogroups = prefs.getBoolean(getString(R.string.prefs_goodnogroups), false);
		prefs_use_contracts_order = prefs.getBoolean(getString(R.string.prefs_use_contracts_order), true);

		// информация о скидках
		prefs_use_discount = prefs.getBoolean(getString(R.string.prefs_use_discount), false);			
		prefs_disable_discount1 = prefs.getBoolean(getString(R.string.prefs_disable_discount1), false);			
		prefs_disable_discount2 = prefs.getBoolean(getString(R.string.prefs_disable_discount2), false);			
		
		// история продаж
		try {
			// The history length is stored as text. Blank or non-numeric input falls back to 4.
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
		
		// commit writes synchronously so the copied flag is in place before the goods list is
		// built.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("hidegoodpricelist", prefs.getBoolean(getString(R.string.prefs_hide_good_pricelist), false));
		ed.commit();
		
		if (prefs_showprofitsum) findViewById(R.id.header_goods_profit).setVisibility(View.VISIBLE);
		
		// clear map before use
		if (prefs_use_order_report) Common.reportMap.clear();	
		
		if (prefs_orderfacing) ((TextView) findViewById(R.id.header_goods_amount)).setText("Фейсинг");
		
		button_goods_filter = (TextView) findViewById(R.id.button_goods_filter);
		// The returned filter is overwritten just below, so only the call's other effects matter
		// here. client_extid and magazin_extid still hold their field values at this point, since
		// the restore comes later.
		goods_filter = Common.fill_mx_array(db.getReadableDatabase(), client_extid, magazin_extid, goods_filter, button_goods_filter, 0, 1);

		if (prefs_orderOst) goods_filter = 1;
		else goods_filter = 0;
		// A positive filterArray entry for the chosen filter switches to filter 1 when
		// prefs_stockifmx is set.
		if (prefs_stockifmx && Common.filterArray[goods_filter] > 0) goods_filter = 1;
		
		// Saved state is applied after the preference defaults so restored values win over them.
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

    	// LIMIT 1 turns these into cheap existence checks. Any row switches the feature on.
    	c = db.getReadableDatabase().rawQuery("SELECT good FROM goods_units LIMIT 1", null);
    	useunits = c.getCount() > 0;
    	c.close();

    	c = db.getReadableDatabase().rawQuery("SELECT extid FROM clients_contracts LIMIT 1", null);
    	use_contracts_debts= c.getCount() > 0;
    	c.close();

    	// discount day is today
		Time now = new Time();
		now.setToNow();
		// The day is four-digit year, month and day with no separators.
		discount_day = now.format("%Y%m%d");

        
        // getting default text color of the goods row for further usage in listview
        TextView test_color = (TextView) getLayoutInflater().inflate(R.layout.row_goods, (ViewGroup) findViewById(R.id.row_goods_layout)).findViewById(R.id.row_goods_name);
        def_textcolor = test_color.getTextColors().getDefaultColor();        

        table_sales_plans = (TableLayout) findViewById(R.id.table_sales_plans);

        //
		//    FILLING ADAPTERS with cursors
        //
        
        //listViewGoodsOpen
		listView_goodsOpen_Adapter = new OpenGroupAdapter(this, prefs_widelines);		
		hide_opened = prefs.getBoolean(getString(R.string.prefs_hide_goods_openedgroups), false);
		// first place main group in listView
		Common.fillGroupMap(db.getReadableDatabase(), "goods", listView_goodsOpen_Adapter, hide_opened);
        ListView listView_goodsOpen = (ListView) findViewById(R.id.listView_OrderGoodsOpen);
        listView_goodsOpen.setAdapter(listView_goodsOpen_Adapter);
        listView_goodsOpen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CloseParent(position);
            }
        });
        listView_goodsOpen.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A long click toggles between the current group and all its subgroups.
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
		listViewGoods_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public final boolean setViewValue(final View v, Cursor c, int i) {
				
				// Position and extid are copied into finals because the listeners below run later,
				// after the adapter has moved the cursor to other rows.
				final int cursor_position = c.getPosition();
				final int good_extid = c.getInt(Common.ci_extid);
				
				// Rows are recycled, so each case resets visibility, colour and background before
				// it applies any condition. Otherwise a previous row's state would show through.
				switch (i) {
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
							image.setClickable(!open_view_only);							
							if (!open_view_only){
								image.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										showQuantityDialog(cursor_position, true, false);
									}
								});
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
							
							String photo = c.getString(Common.ci_photo);
							// An empty photo name shows the shared default icon instead of
							// touching the file system.
							if (photo.length() == 0 ) image.setImageBitmap(BitmapStatic.defaultIcon);
							else {
								// Thumbnails are the photo name with "i" appended, stored in an
								// "i" subfolder when toomanyphotos is set. For example, photo "ab"
								// maps to ".../i/abi".
								File photo_file = new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + photo + "i");
								if (photo_file.exists()) 
									BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + photo + "i", image, 1);
								else image.setImageBitmap(BitmapStatic.defaultIcon);
							}
							
							// discount
							if (c.getFloat(Common.ci_discount) > 0) {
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
							if (c.getFloat(Common.ci_discount) > 0)
								image.setImageResource(R.drawable.single_discount);
							else if (Common.MapDiscounts0.containsKey(good_extid)) 
								image.setImageResource(R.drawable.single_discount);
							else image.setImageResource(R.drawable.single);
						}
					}
						
					// ci_good_info == -1 means the column is absent. Group rows never show the
					// info marker.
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

				case 2:
					// названия товаров, цвет и тд
					if (prefs_widelines) ((TextView) v).setMinLines(2);
					
					final TextView noimage_name = (TextView) v;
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
								// This loop reuses i, so nothing after it in this case may read
								// the cursor column through i.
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

				case 4:
					v.setVisibility(View.VISIBLE);
					// Group rows hide the amount. A zero or empty value is shown as a single space
					// so the cell keeps its height.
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
					
					
				case 5:
					// цены (добавим сюда цвет ячейки и тд)
					((View) ((View) v.getParent()).getParent()).setBackgroundColor(0);
					if (c.getInt(1) > 0) {
						v.setVisibility(View.GONE);
						return true;} 
					v.setVisibility(View.VISIBLE);
					v.setBackgroundColor(0);

					if (ci_ctype > 0 && c.getInt(ci_ctype) > 0 && !prefs_ctypecolor){
						v.setBackgroundColor(Common.color_black);
						((View) ((View) v.getParent()).getParent()).setBackgroundColor(Common.color_ctype);
					}
					
					// The unit price is derived from the entered sum: sum / (quantity *
					// multiplier). A zero quantity or multiplier counts as 1. Example: sum
					// "1'200.00", quantity 4, multiplier 3 gives 100.00.
					if (prefs_goods3 && !Common.textQuantity[cursor_position].isEmpty()) {
						double d_sum = 0;
						float quantity = 1;
						float multiplier = 1;
						try {
							// The grouping separator is stripped first because Double.valueOf
							// cannot parse "1'200.00". If parsing fails, the defaults remain and
							// 0.00 is shown.
							d_sum = Double.valueOf(Common.textSum[cursor_position].replace(String.valueOf('\''), ""));
							quantity = Float.valueOf(Common.textQuantity[cursor_position]);
							if (quantity == 0) quantity = 1;
							float column_multiplier = c.getFloat(c.getColumnIndex("multiplier"));			
							if (column_multiplier != 0) multiplier = column_multiplier;
						} catch (Exception e) {}
						((TextView) v).setText(decimalFormat.format(d_sum/(quantity*multiplier)));
						return true;
					} 
					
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
						// The total percentage adds the good's own discount to both document-type
						// discounts. Each document-type part is dropped when its disable flag is
						// set and the good already has its own discount. Example: good 5, type1
						// 10, type2 0 with disable1 on gives 5.
						if (good_discount != 0 || dtype_discount1 != 0 || dtype_discount2 != 0) {
							float discount = good_discount + 
									(prefs_disable_discount1 && good_discount != 0 ? 0 : dtype_discount1) + 
									(prefs_disable_discount2 && good_discount != 0 ? 0 : dtype_discount2);								
							// With prefs_adiscount the price is divided by (100 + d)/100,
							// otherwise it is reduced by d percent. Example: price 200 and d 25
							// give 160 in the first mode and 150 in the second.
							good_price = good_price * (prefs_adiscount ? (100/(discount + 100)) : (((float) 100 - discount)/100));
							((TextView) v).setText(roundFormat.format(good_price)); // price
						} else ((TextView) v).setText(Common.textPrice[cursor_position]);
					}
					
					return true;
				case 6:
					// количество
					if (prefs_orderlist && !open_view_only) {
						v.setVisibility(View.GONE);	
						return true;
					}

					
					// Yellow marks a quantity entered in non-base units, red a quantity in base
					// units.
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
				case 8:
					// история заказов
					Long check = Common.historyOrder.get(c.getInt(i));
					// History is shown only for goods with no quantity entered yet and no positive
					// qctype. The colour tells which entry of orders_history the quantity came
					// from: the first, the second or any other.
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
				case 9:
					// The qctype hint only appears while the row has no entered quantity.
					if (Common.ci_qctype != -1 && Common.textQuantity[cursor_position].length() <= 0) {
						if (c.getFloat(Common.ci_qctype) != 0) {
							v.setVisibility(View.VISIBLE);
							((TextView) v).setText(roundFormat.format(c.getFloat(Common.ci_qctype)));
						} else 	v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.GONE);
					}
					return true;
				case 10:
					if (!(prefs_discountsum && c.getFloat(ci_discountsum) != 0)) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(decimalFormat.format(c.getFloat(ci_discountsum)));
					}
					return true;

				case 11:
					//  поля для ввода количества
					View dep = (View) v.getParent().getParent();
					// Edit fields exist only in list-entry mode, for goods rows, when the order is
					// editable. Listeners are removed otherwise so recycled rows stop reacting.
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
										// contvalues is a shared scratch store. It is cleared so
										// keys from an earlier touch or photo request do not mix
										// with this row.
										contvalues.clear();
										contvalues.put("position", cursor_position);
										contvalues.put("good", good);
									}
									// Returning false lets the touch continue to normal focus and
									// keyboard handling.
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
						
						// viewQuantity is indexed by cursor row, like Common.textQuantity, textSum
						// and textPrice. All must hold one entry per row of the current cursor.
						viewQuantity[cursor_position] = (TextView) v;
					} 
					return true;
				case 12:
					if (c.getFloat(ci_good_dep) == 0) v.setVisibility(View.GONE);	
					else {
						v.setVisibility(View.VISIBLE);
						((TextView) v).setText(roundFormat.format(c.getFloat(ci_good_dep)));
					}
					return true;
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
        
        listView_OrderGoods = (ListView) findViewById(R.id.listView_OrderGoods);
        listView_OrderGoods.setFastScrollEnabled(true);
        listView_OrderGoods.setAdapter(listViewGoods_Adapter);
		// hide scrollbar
		if (prefs.getBoolean(getString(R.string.prefs_hidescrollbar), false)) {
			listView_OrderGoods.setVerticalScrollBarEnabled(false);
			listView_OrderGoods.setFastScrollEnabled(false);            
		}
		listView_OrderGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (open_view_only) return;
				
                Cursor tempcursor = listViewGoods_Adapter.getCursor();
                if (tempcursor.getPosition() != position) tempcursor.moveToPosition(position);

            	// In view-only mode clicks do nothing. Groups open in place, and goods open the
            	// quantity dialog.
            	if (tempcursor.getInt(Common.ci_isgroup) == 1) {
	                goods_parent = tempcursor.getInt(Common.ci_extid);
	                listView_goodsOpen_Adapter.setParent(goods_parent);
	                
	                refillListView();
    			} else showQuantityDialog(position, false, false);
        }});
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

                // During search a long click jumps to the good's parent group and ends the search
                // through the OFF button handler.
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
				
				if (Common.ci_good_info == -1) return true;
				
				// показать дополнительную информацию по товару
                String info = tempcursor.getString(Common.ci_good_info);
                if (info != null && info.trim().length() != 0)
                	new AlertDialog.Builder(OrderActivity.this).setTitle(tempcursor.getString(Common.ci_name)).setMessage(info).show();
				return true;
			}
        });


		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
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
				
				// Unless search is local, the parent is reset to 0 so the whole catalogue is
				// searched.
				if (!prefs_local_search_goods) {
					goods_parent = 0;
					listView_goodsOpen_Adapter.setParent(goods_parent);
				}
				// The list stays empty until a search text is entered.
				listViewGoods_Adapter.changeCursor(null);
				listViewGoods_Adapter.notifyDataSetChanged();
				
				if (!findViewById(R.id.editText_goodsSearch).isFocused())
					findViewById(R.id.editText_goodsSearch).requestFocus();
				
			}
		});
		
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
			findViewById(R.id.imageView_goodsSearchStart).setVisibility(View.VISIBLE);
			findViewById(R.id.imageView_goodsSearchStart).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search_name = Common.getLowerFilter(((EditText) findViewById(R.id.editText_goodsSearch)).getText());
					// An empty search text shows an empty list rather than all goods.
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
        
		findViewById(R.id.header_goods_name).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only the field is toggled. The stored preference is left unchanged.
				prefs_goodnogroups = !prefs_goodnogroups;
				goods_parent = 0;
				listView_goodsOpen_Adapter.setParent(goods_parent);
                all_subgroups = "";
                
				refillListView();
				return true;
			}
		});
		
		fillOrderHeader(savedInstanceState);
		
		// add listener for each quantity button
		if (prefs_orderlist && !open_view_only) AddQuantityButtons();
		
		prefs_goods3 = prefs.getBoolean(getString(R.string.prefs_goods3), false);
		if (prefs_goods3) {
			// Mode 3 always uses filter 2 and offers group selection instead of search.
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
						// The upcount screen (304) is opened only when the order has lines.
						if (check == 0) {
							new AlertDialog.Builder(OrderActivity.this)
								.setMessage("Не выбраны товары!").show();
							return;
						}
						startActivityForResult(new Intent(OrderActivity.this, UpcountActivity.class), 304);
					}
				});
				button_goods_filter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goods_parent = 0;
						// With no price list chosen, the first one by name is used.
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
			    		
			    		Cursor cur = db.getReadableDatabase().rawQuery(request + ")) ORDER BY name", null);
			    		int count = cur.getCount();
			    		if (count == 0) {
			    			 new AlertDialog.Builder(OrderActivity.this)
				    		.setMessage("Нет групп на 1-м уровне!")
				    		.show();
			    			 cur.close();
			    			return;
			    		}
			    		// -1 marks that no first-level group has been picked yet.
			    		Common.group1_p = -1;
			    		Common.group1_id = new int[count];
			    		Common.group1_name = new String[count];
			    		
			    		// Positions start before the first row, so getPosition matches the array
			    		// index 0..count-1.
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
		    			    		if (cu2.getCount() == 0){ 
		    			    			new AlertDialog.Builder(OrderActivity.this)
		    			    			.setMessage("В этой группе 1-го уровня нет групп на 2-м уровне!")
		    			    			.show();
		    			    			cu2.close();
		    			    			return;
		    			    		}
		    			    		
		    			    		// Second-level groups are tried in name order. goods_parent
		    			    		// becomes the first one with direct goods. If none qualifies
		    			    		// it still equals the first-level id, which the check below
		    			    		// detects.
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
		    			    		if (goods_parent == Common.group1_id[which]) {
		    			    			new AlertDialog.Builder(OrderActivity.this)
		    			    			.setMessage("В этой группе 1-го уровня нет позиций!")
		    			    			.show();
		    			    			return;
		    			    		}
		    			    		
		    			    		// The list cursor is built under the normal stock filter, then
		    			    		// goods_filter is set back to 2 for this mode. The returned
		    			    		// cursor itself is not used.
		    			    		if (prefs_orderOst) goods_filter = 1;
		    			    		else goods_filter = 0;
		    			    		getCursor_listViewGoods();
		    			    		goods_filter = 2;
		    			    		
		    			    		// Opens the quantity dialog at the first row in the mode that
		    			    		// steps through the whole group.
		    			    		showQuantityDialog(0, true, true);
		    					}
		    			}).show();						
					}
				});
			}
		}
		
		// получим коэффициент корректировки
		prefs_correction_factor = 0;
		try {
			// Non-numeric text leaves the factor at 0, which means no recommendation is asked for.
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
		    	        		
		    	        		// Filters -1 and -2 keep the current group. All others restart
		    	        		// from the top level.
		    	        		if (Common.filterArray[goods_filter] != -1 && Common.filterArray[goods_filter] != -2) {
		    	        			goods_parent = 0;
		    	        		}
		    	        		listView_goodsOpen_Adapter.setParent(goods_parent);
		    	        		all_subgroups = "";
		    	        		refillListView();
						    }
		    			 }).show();
					// newip must be set by now. In demo mode a hint follows the dialog.
					if (newip.equals(getString(R.string.demomode)))
						Toast.makeText(OrderActivity.this, "Выберите фильтр для каталога номенклатуры", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		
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

			// Comparison is lexical, so it holds only while lastconnection starts in the same
			// yyyy-MM-dd form. An empty value or any earlier day requires an exchange before work
			// can continue.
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
				// Returning here skips discounts, history, totals and the closing log entry. The
				// dialog cannot be cancelled and finishes the activity.
				return;
			}
			// Existing editable orders are checked against current price lists and repriced on
			// opening.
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
			PrepareDiscounts();
			PrepareHistory();
		}
		
        ShowTotalSum();
        
        // вывод плана продаж
        findViewById(R.id.textView_OrderSum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The plan table is refilled every time it is shown.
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
}
