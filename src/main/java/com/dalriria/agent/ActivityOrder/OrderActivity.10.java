package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.myLog;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Order editor. Lines are edited in TEMP_TABLE and copied into orders and orders_goods only when
 * the close dialog's Yes is chosen.
 */
public final class OrderActivity extends Activity {
	public static String TEMP_TABLE = "temp_orders_goods";
	
	private long order_id;
	private SQLiteOpenHelper db;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private AlertDialog closeDialog;
	
	private boolean prefs_orderOst;
	private boolean prefs_checkstock;
	private boolean prefs_separatestock;
	private boolean prefs_showprofitsum;
	private boolean prefs_use_order_report;
	private boolean prefs_disable_discount1;
	private boolean prefs_disable_discount2;
	private boolean prefs_total_quantity;
	
	private int dont_sent;
	private boolean isnew;
	private boolean grant_price;
	private boolean grant_discount;
	private short base_price;
	private boolean allow_edit_sent_order;
	private final ContentValues contvalues;
	private InputMethodManager imm;

	private boolean open_galary;

	private String discount_day;
	private SimpleCursorAdapter listViewGoods_Adapter;
	private ListView listView_OrderGoods;
	private String order_date;
	private String order_number;
	private short toround;
	private boolean useunits;
	public int goods_parent;
	private int mx;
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
	private float discount;
	private String deliverydate;
	private String info;
	public int goods_filter;
	private String newip;

	/**
	 * Opens the quantity screen for the goods row at cursor position good. It stops with a dialog
	 * when stock checking finds no remainder, or when firm or price type is unset. weight_mode
	 * selects OrderQuantity2.
	 */
	private final void showQuantityDialog(int good, boolean photo_mode, boolean weight_mode) {
		if (!myLog.inDemoMode(this)) myLog.add(this,"aorder","sqdialog",
				R.string.log_test,"","");

		if (prefs_checkstock) {
			Cursor gr_cursor =listViewGoods_Adapter.getCursor();
			gr_cursor.moveToPosition(good);
			final double amount =gr_cursor.getDouble(gr_cursor.getColumnIndex("amount"));
			// Amounts below 0.0005 count as no stock, so tiny floating remainders do not allow
			// ordering.
			if (amount<0.0005) {
				final AlertDialog qdg = new AlertDialog.Builder(this)
				.setTitle("По выбранной позиции отсутствует остаток!")
				.setIcon(R.drawable.back)
				.show();
				// Looks up the framework's title icon view so it can act as a close button.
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
		// The input manager is fetched once and reused. The keyboard is hidden before the next
		// screen opens.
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
   		// The order report is offered only for new orders.
   		quantityint.putExtra("prefs_use_order_report",prefs_use_order_report && isnew);
   		quantityint.putExtra("prefs_orderOst",prefs_orderOst);
    	quantityint.putExtra("prefs_separatestock",prefs_separatestock);
    	quantityint.putExtra("stock_extid",stock_extid);
		
    	quantityint.putExtra("open_galary",open_galary);
    	// The gallery flag is passed once, then reset for the next call.
    	open_galary=false;
    	// The discount values are also copied into Common statics alongside the extras.
    	Common.discount=discount;
		Common.dtype_discount1=dtype_discount1;
		Common.dtype_discount2=dtype_discount2;
		
    	quantityint.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	// Request code 301 identifies this result.
    	startActivityForResult(quantityint, 301);
    	overridePendingTransition(0,0);	
	}
	
	@Override
	protected final void onDestroy() {		
		Common.enableLocationsUpdates(locationManager,false);
		final Cursor cur=listViewGoods_Adapter.getCursor();
		if (cur!=null) cur.close();
		
		try {
			db.close();			
		} catch (Exception e) {};
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Keeps the stored prefs_orderOst preference in step with the goods filter on exit. A
		// filter value of -1 turns it off and -2 turns it on.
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

	@Override
	protected final void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // With tracking enabled, the activity closes on every resume while the GPS provider is not
	    // allowed.
	    if (prefs.getBoolean(getString(R.string.prefs_tracking),false)) {
		    String listOfProviders = Settings.Secure.getString(getContentResolver(),
		    		Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		    if (!listOfProviders.contains(LocationManager.GPS_PROVIDER)) {
		    	finish();
		    	return;
		    }    
	    }


		// The demo hint is shown only once a client has been chosen.
		if (newip.equals(getString(R.string.demomode))&&(client_extid!=0))	{
			Toast.makeText(this,"Перемещаясь по каталогу выбирайте позиции номенклатуры" ,Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the close dialog: Cancel keeps editing, No discards changes, Yes validates and saves.
	 */
	private final void prepareCloseDialog() {
	    closeDialog = new AlertDialog.Builder(this)
		.setTitle("Сохранить изменения?")
        .setNegativeButton(R.string.Cancel,null)
        .setNeutralButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	SQLiteDatabase dbw = db.getWritableDatabase();
            	// "No" discards all line edits by dropping the temp table and returns
            	// RESULT_CANCELED. Only a new order is logged as not saved.
            	dbw.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
            	if (isnew &&
            			(!myLog.inDemoMode(OrderActivity.this))) myLog.add(OrderActivity.this,
            					"orders",order_number, R.string.log_doc_notsave,""+order_id,"");
	    		setResult(RESULT_CANCELED);
	    		finish();
            } })
        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	try {
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
		    	// Forces automatic time and time zone on when the preference asks for it. Any
		    	// exception is swallowed so the save still proceeds.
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
        	// Firm, price type and client are required. Returning here leaves the activity open
        	// with nothing written.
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
    		// Header, lines, dropping the temp table and saving locations commit together. The
    		// report, logging and renumbering below run only after this transaction ends.
    		dbw.beginTransaction();
			contvalues.clear();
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
    		// SUM yields one row even for an empty table. The cursor stays open until the total is
    		// formatted for the log below.
    		final Cursor sc = dbw.rawQuery("SELECT SUM(dsum) FROM "+TEMP_TABLE, null);
    		if (sc.moveToFirst()) contvalues.put("dsum", sc.getDouble(0));
    			else contvalues.put("dsum", 0);
    		contvalues.put("psum", TotalPsum());
    		contvalues.put("profit", 0);
    		// Profit stays 0 unless the preference is on and base_price is positive.
    		if (prefs_showprofitsum) 
    			if (base_price>0) { //считаем прибыль
    				Cursor cp =db.getReadableDatabase().rawQuery("SELECT SUM(profit) FROM "+TEMP_TABLE, null);
    				if (cp.moveToFirst())	contvalues.put("profit", cp.getDouble(0));
    				cp.close();    		
    			}	
    		DecimalFormatSymbols dsymb = new DecimalFormatSymbols();
			dsymb.setDecimalSeparator('.');
			dsymb.setGroupingSeparator('\''); 
			// Only '.' is used as the separator, since the pattern has no grouping. Example:
			// 1234.5 becomes "1234.50".
			DecimalFormat dformat = new DecimalFormat("#0.00",dsymb);
			final String praise = dformat.format(sc.getDouble(0));
			sc.close();
			final SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			contvalues.put("ddate2", sdf.format(new Date()));			
			// When sent orders may be edited, id1 keeps this order's id and ddate is overwritten
			// with the save time. Otherwise id1 is 0.
			if (allow_edit_sent_order) {
			   contvalues.put("id1", order_id);
			   contvalues.put("ddate",sdf.format(new Date()));
			}
			else contvalues.put("id1", 0);

			// Updates the existing header first and inserts only when no row matched, so "id" is
			// added to the values only for a new order.
			if (dbw.update("orders",contvalues, "id="+order_id, null)==0) {
				contvalues.put("id",order_id);
				dbw.insert("orders",null,contvalues);
			};				
			
			// Old lines are deleted and rebuilt from the temp table in _id order, so an edit
			// replaces the whole line set rather than merging into it.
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
        	
			// Cleared once. Every key is rewritten on each pass, so no value carries over from the
			// previous line, and "id" stays order_id for all of them.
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
			// Locations are stored only for new orders, and only when the mock_location setting
			// reads "0".
			if ((isnew)&&(Settings.Secure.getString(getContentResolver(), "mock_location")).equals("0"))
				Common.saveLocations(dbw, "orders",order_number,order_date,telephonyManager);

    		try {
    	        dbw.setTransactionSuccessful();
    	      } finally {
    	        dbw.endTransaction();
    	      };

  		    // The report is saved only for a new order and only when reportMap holds entries.
  		    if (prefs_use_order_report &&
			        isnew && 
			        Common.reportMap.size()>0) {
  		    	SaveNewReport();
  		    }; 
  		  if (isnew)
			  Common.enableLocationsUpdates(locationManager,false);
			if (!myLog.inDemoMode(OrderActivity.this)) 
				myLog.add(OrderActivity.this,"orders",order_number, R.string.log_doc_save,praise,""+((TextView)OrderActivity.this.findViewById(R.id.textView_OrderClient)).getText());
			// Renumbers the saved order to a negative id: one below the current minimum if
			// negatives exist, otherwise minus the current maximum. Example: ids {-3, 7} give -4;
			// ids {5, 8} give -8. With no rows matched, it stays -order_id. This runs after the
			// save transaction has committed, in its own transaction, so the header and its lines
			// move together.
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
	
}
