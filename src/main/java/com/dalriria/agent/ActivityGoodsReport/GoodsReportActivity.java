/*
 * Runs the screen for creating, editing or viewing one goods report: a header of client, shop, two
 * operation types, comment and list id, plus per-good values and photos. Edits go to three scratch
 * tables, which are filled from the saved rows when an existing report is opened; the save dialog
 * copies them back into the goods_reports tables in one transaction and drops them.
 * getCursor_listViewGoods builds the catalog cursor and refills parallel arrays indexed by cursor
 * position, which the row binder and editors read. The shared contvalues carries the selected
 * row's position and good from a click to onActivityResult, where child screens report back
 * through request codes.
 */
package com.dalriria.agent.ActivityGoodsReport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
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
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Report state lives in fields because onCreate, the many listeners and onActivityResult all share
 * it; the per-row text arrays are reassigned together with each new list cursor.
 */
public final class GoodsReportActivity extends Activity {
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: the item
	 * editor, the header screen and the camera screen.
	 */
	private final int							REPORTITEM_DIALOG_ID = 801;
	private final int							CALLED_HEADER_ACTIVITY = 802;
	private final int							CALLED_PHOTO_ACTIVITY = 804;
	/**
	 * Group id meaning the catalog root; filtering by parent=0 lists the top-level entries.
	 */
	private final int							TOP_PARENT_ID = 0;
	private static final String 				JPEG_FILE_SUFFIX = ".jpg";
	
	/**
	 * extid of the catalog group currently open; the default list query selects rows whose parent
	 * equals it, and the breadcrumb adapter is kept at the same value.
	 */
	private int									goods_parent = TOP_PARENT_ID;
	private InputMethodManager					imm;
	private TelephonyManager 					telephonyManager;
	private LocationManager						locationManager;
	private TextView							button_goods_filter;
	private ListView 	 						listView_ReportItems;
	private ProgressDialog 						pd_refillListView;
    private boolean								prefs_widelines;
    private boolean								prefs_goodnogroups;
    private boolean								prefs_local_search_goods;
    private boolean								prefs_search_start;
	private boolean								prefs_hide_nogood_photo;
	private boolean								prefs_mxnogroup;
	private boolean								prefs_facingonly;
	/**
	 * When set, CloseParent looks up the parent of a closed group in goods_subgroups instead of
	 * taking it from the breadcrumb.
	 */
	private boolean								hide_opened;
    
	/**
	 * Compared against the demomode string to decide whether hint toasts are shown.
	 */
	private String								newip = "";
	private boolean								isnew;
	/**
	 * Row id of the report; for a new one it is MAX(id)+1 over goods_reports, and no goods_reports
	 * row has it until the save dialog inserts one.
	 */
	private long								goods_report_id;
	private String								goods_report_number;
	private String								goods_report_date;
	private int									client_extid = 0;
	private int									magazin_extid = 0;
	private String 								info = "";
	private short								dtype_extid = 0;
	private short								dtype2_extid = 0;
	/**
	 * Id of an mx list for the report, kept only if a matching mxs row exists; when positive it is
	 * passed to the item editor in place of the current filter value.
	 */
	private int									mx = 0;
	/**
	 * Number of fraction digits used to parse quantities and facings and to format them for
	 * display.
	 */
	private short								toround;
	/**
	 * First holds the client type found in clients_ctypes, then is overwritten with the index of
	 * the ctype column in the list cursor, which is -1 when the query did not add that column; the
	 * row binder colors names only when it is above zero.
	 */
	private int									ctype;
	
	/**
	 * Display strings per list row, indexed by cursor position; an empty string stands for a zero
	 * or missing value, and all of them are rebuilt whenever getCursor_listViewGoods runs.
	 */
	private String[] 							textQuantity;
	private String[] 							textFacing;
	private String[] 							textPrice;
	private String[] 							textPrice2;
	private String[] 							textPrice3;
	private String[] 							textInfo;
	private String[] 							textInfo2;
	private String[] 							textPhoto;
	/**
	 * Operation type ids per row, passed to the item editor and replaced by what it returns.
	 */
	private int[] 								textDtype;
	private int[] 								textDtype2;
	/**
	 * True for a saved report whose sent flag is 1; editing listeners are not attached and closing
	 * discards without asking.
	 */
	private boolean 							open_view_only = false;
	/**
	 * Set by each edit; while false, closing drops the scratch tables without showing the save
	 * dialog.
	 */
	private boolean								goods_report_changed = false;
	/**
	 * Index into Common.filterArray and Common.filterName, not the filter value itself; the values
	 * -3 and -4 and positive list ids each select a different query in getCursor_listViewGoods.
	 */
	private int 								goods_filter = 0;
	/**
	 * Facing view per row, recorded by the binder so the keypad can hand focus back to the row
	 * being typed into.
	 */
	private TextView[]							viewFacing;

	/**
	 * Scratch tables holding the report being edited; they live in the app database, so their
	 * content outlives a recreated activity until it is saved or discarded.
	 */
	private static final String 				TEMP_TABLE = "temp_report_items";
	private static final String 				TEMP_TABLE_PHOTO = "temp_report_photo";
	private static final String 				TEMP_TABLE_PLACES = "temp_report_places";

	private final StringBuilder 				stringBuilder = new StringBuilder();
	/**
	 * Shared scratch: between a list click and the matching result it must hold position and good,
	 * and between those uses it is cleared and filled as an insert row.
	 */
	private ContentValues 						contvalues = new ContentValues();
	private SQLiteOpenHelper					db;
	private SimpleCursorAdapter					listViewReportItems_Adapter;
	private OpenGroupAdapter					listView_reportitemsOpen_Adapter;
	private Intent 								intentQuantity;
	/**
	 * Built once in prepareCloseDialog and shown from the close button, either directly or after
	 * the missing-goods warning.
	 */
	private android.app.AlertDialog 			closeDialog;
	
    /**
     * Absolute path of the file handed to the camera screen; kept in instance state and cleared
     * once its result is handled.
     */
    private String 								imageFileName;
    private File 								photoDir;
    /**
     * Reused by many handlers as a temporary file reference; the long-press dialog reads it when
     * the user confirms, not when the dialog is built.
     */
    private File								imageFile;
    /**
     * True only when an activity answers the image-capture intent and the photo folder could be
     * obtained.
     */
    private boolean 							use_photo;
    private ViewGroup linearLayout_photoReport;
	
    /**
     * While search_on is set, the list query matches search_name against namelow instead of
     * browsing by group.
     */
    private boolean 							search_on = false;
    private String 								search_name = "";
	/**
	 * Formatters for quantities and prices, configured in onCreate once toround is known.
	 */
	private DecimalFormat 						decimalFormatQ;
	private DecimalFormat 						decimalFormatP;
	/**
	 * Default name color, restored on each bind because list rows are reused.
	 */
	private int 								def_textcolor;

	/**
	 * Picks the shop and both operation types for a new report. For each of the three lists,
	 * exactly one row sets the value directly, several rows with no current value or a value not
	 * among them show a non-cancelable chooser, and zero rows leave the value as it is. show()
	 * returns at once, so the method ends before any choice and up to three choosers can be open
	 * together; only the shop choice refreshes the client message, the filter and the list.
	 */
	private final void fillDialogArrays() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " ORDER BY name",null);
		int mx_count = cursor.getCount();
		boolean mx_magazin_not_exist = true;
		// Both arrays are sized from the cursor count and filled by cursor position, so index i of
		// each refers to the same row.
		final int mx_extid[] = new int[mx_count];
		final String mx_name[] = new String[cursor.getCount()];

		while (cursor.moveToNext()) {
			mx_extid[cursor.getPosition()] = cursor.getInt(0);
			mx_name[cursor.getPosition()] = cursor.getString(1);
			// Tracks whether the shop already set on the report is one of this client's shops.
			if (magazin_extid == mx_extid[cursor.getPosition()]) mx_magazin_not_exist = false;
		}
		cursor.close();
		
		// только один магазин - подставляем его
		if (mx_count == 1) {
			magazin_extid = mx_extid[0];
			
			// The filter index is replaced by what Common.fill_mx_array returns for this client
			// and shop, with the filter button passed along.
			goods_filter = Common.fill_mx_array(db.getReadableDatabase(),client_extid, magazin_extid, goods_filter, button_goods_filter, 1, 0);
		}
		// несколько магазинов и не выбран или текущий не существует - показываем список для выбора
		else if (mx_count > 1 && (magazin_extid == 0 || mx_magazin_not_exist)) {
			// setCancelable(false) keeps back from dismissing the chooser without a choice.
			new AlertDialog.Builder(this).setCancelable(false).setTitle("Торг.точка:").setItems(mx_name, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	magazin_extid = mx_extid[item];
					Common.showClientMessage(GoodsReportActivity.this, db.getReadableDatabase(), client_extid, magazin_extid, "#goods_report_message");
			    	goods_filter = Common.fill_mx_array(db.getReadableDatabase(),client_extid, magazin_extid, goods_filter, button_goods_filter, 1, 0);
			    	// With filter value -3 the list is built only from the scratch items, so it is
			    	// not rebuilt after a shop choice.
			    	if (Common.filterArray[goods_filter]!=-3) {
			    		refillListView();
			    	}
			    }
			}).show();
		}

		// Operation types flagged for goods reports, in name order.
		cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE goods_reports=1 ORDER BY name",null);
		boolean dtype_not_exist = true;
		final short dtype_extids[] = new short[cursor.getCount()];
		final String dtype_names[] = new String[cursor.getCount()];

		while (cursor.moveToNext()) {
			dtype_extids[cursor.getPosition()] = cursor.getShort(0);
			dtype_names[cursor.getPosition()] = cursor.getString(1);
			if (dtype_extid == dtype_extids[cursor.getPosition()]) dtype_not_exist = false;
		}
		cursor.close();

		// только один - подставляем его
		if (dtype_extids.length == 1) {
			dtype_extid = dtype_extids[0];
		}
		// несколько и не выбран или текущий не существует - показываем список для выбора
		else if (dtype_extids.length > 1 && (dtype_extid == 0 || dtype_not_exist)) {
			// The chooser title comes from a preference, falling back to the default text when the
			// stored one is blank; a colon is appended.
			final String dlgTxt = prefs.getString(getString(R.string.prefs_report_tname), "Тип операции");
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle((dlgTxt.trim().length() == 0 ? "Тип операции" : dlgTxt) + ":")
			.setItems(dtype_names, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	dtype_extid = dtype_extids[item];
			    }
			}).show();
		}

		// Same selection for the second operation type, drawn from dtypes flagged goods_reports2.
		cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE goods_reports2=1 ORDER BY name",null);
		boolean dtype2_not_exist = true;
		final short dtype2_extids[] = new short[cursor.getCount()];
		final String dtype2_names[] = new String[cursor.getCount()];

		while (cursor.moveToNext()) {
			dtype2_extids[cursor.getPosition()] = cursor.getShort(0);
			dtype2_names[cursor.getPosition()] = cursor.getString(1);
			if (dtype2_extid == dtype2_extids[cursor.getPosition()]) dtype2_not_exist = false;
		}
		cursor.close();

		// только один - подставляем его
		if (dtype2_extids.length == 1) {
			dtype2_extid = dtype2_extids[0];
		}
		// несколько и не выбран или текущий не существует - показываем список для выбора
		else if (dtype2_extids.length > 1 && (dtype2_extid == 0 || dtype2_not_exist)) {
			final String dlgTxt = prefs.getString(getString(R.string.prefs_report_t2name), "Тип операции2");
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle((dlgTxt.trim().length() == 0 ? "Тип операции2" : dlgTxt) + ":")
			.setItems(dtype2_names, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	dtype2_extid = dtype2_extids[item];
			    }
			}).show();
		}
		
	}
	
	/**
	 * Loads the header. A new report gets its id, number and date computed here and its client,
	 * shop and list id from the intent; an existing one reads goods_reports and copies its items,
	 * photos and places into the scratch tables. Either way it then shows the client name,
	 * recomputes the filter and, for a list id, selects the matching filter entry. The scratch
	 * tables must already exist when it runs.
	 */
	private final void fillReportHeader() {
		String code;
		
		// The first agents row supplies newip, the rounding digits and the agent code that
		// prefixes new report numbers.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip, toround, code FROM agents",null);
		cursor.moveToFirst();
		newip = cursor.getString(0);
		toround = cursor.getShort(1);
		code = cursor.getString(2);
		cursor.close();	

		// A missing or zero extra means a new report.
		goods_report_id  = getIntent().getLongExtra("goods_report_id", 0);
		
		if (goods_report_id == 0) {
			isnew = true;
			// Location updates run only for a new report; they are turned off again on save and in
			// onDestroy.
			Common.enableLocationsUpdates(locationManager,true);
		    cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM goods_reports",null);
			cursor.moveToFirst();
			// On an empty goods_reports the MAX is NULL, which getLong reads as 0, so the first
			// report gets id 1.
			goods_report_id = cursor.getLong(0) + 1;
			stringBuilder.setLength(0);
			stringBuilder.append(code);
			stringBuilder.append("000000000000");
			stringBuilder.append(cursor.getLong(1)+1);
			cursor.close();
			// Removes as many padding zeros as needed to make the whole number 12 characters: code
			// A1 with next _id 57 builds A1, twelve zeros and 57 (16 characters), and deleting
			// positions 2 to 6 leaves A10000000057.
			stringBuilder.delete(code.length(), code.length() + stringBuilder.length() - 12);
			goods_report_number = stringBuilder.toString();
			// Creation time kept as text with milliseconds; the save dialog writes it to ddate.
			goods_report_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
			client_extid = getIntent().getIntExtra("client_extid", 0);
			magazin_extid = getIntent().getIntExtra("magazin_extid", 0);
			// Any exception while reading the mx extra is ignored and leaves mx at 0.
			try {mx = getIntent().getIntExtra("mx", 0);} catch (Exception e) {}
			if (mx > 0) {
			    cursor = db.getReadableDatabase().rawQuery("SELECT name FROM mxs WHERE id=" + mx,null);
				// An id with no row in mxs falls back to 0.
				if (!cursor.moveToFirst())
					mx = 0;
				cursor.close();
			}
		}
		else {
			isnew = false;
		    cursor = db.getReadableDatabase().rawQuery("SELECT * FROM goods_reports WHERE id=" + goods_report_id,null);
			cursor.moveToFirst();
			// A sent value of 1 makes the whole screen read-only.
			open_view_only = (1 == cursor.getInt(cursor.getColumnIndex("sent")));
			// Existing reports start at filter index 2, and the later mx lookup is skipped for
			// that index.
			goods_filter = 2;
			if (open_view_only) button_goods_filter.setTextColor(Common.color_blind);
			goods_report_number = cursor.getString(cursor.getColumnIndex("number"));
			goods_report_date = cursor.getString(cursor.getColumnIndex("ddate"));
			client_extid = cursor.getInt(cursor.getColumnIndex("client"));
			magazin_extid = cursor.getInt(cursor.getColumnIndex("magazin"));
			info = cursor.getString(cursor.getColumnIndex("info"));
			dtype_extid = cursor.getShort(cursor.getColumnIndex("dtype"));
			dtype2_extid = cursor.getShort(cursor.getColumnIndex("dtype2"));
			mx = cursor.getInt(cursor.getColumnIndex("mx"));
			cursor.close();
			
			// Each saved item row becomes one scratch row; contvalues is cleared once because
			// every key is overwritten per row.
			cursor = db.getReadableDatabase().rawQuery("SELECT * FROM goods_reports_items WHERE id=" + goods_report_id,null);
			int indx1 = cursor.getColumnIndex("good");
			int indx2 = cursor.getColumnIndex("quantity");
			int indx3 = cursor.getColumnIndex("facing");
			int indx4 = cursor.getColumnIndex("price");
			int indx5 = cursor.getColumnIndex("price2");
			int indx6 = cursor.getColumnIndex("price3");
			int indx7 = cursor.getColumnIndex("info");
			int indx8 = cursor.getColumnIndex("info2");
			int indx9 = cursor.getColumnIndex("dtype");
			int indx10 = cursor.getColumnIndex("dtype2");
			contvalues.clear();
			while (cursor.moveToNext()) {
				contvalues.put("good", cursor.getInt(indx1));
				contvalues.put("quantity", cursor.getFloat(indx2));
				contvalues.put("facing", cursor.getFloat(indx3));
				contvalues.put("price", cursor.getFloat(indx4));
				contvalues.put("price2", cursor.getFloat(indx5));
				contvalues.put("price3", cursor.getFloat(indx6));
				contvalues.put("dtype", cursor.getInt(indx9));
				contvalues.put("dtype2", cursor.getInt(indx10));
				contvalues.put("info", cursor.getString(indx7));
				contvalues.put("info2", cursor.getString(indx8));
				db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
			}
			cursor.close();	

			// Photo rows are copied with file name, folder name and size; the files themselves are
			// not touched.
			cursor = db.getReadableDatabase().rawQuery("SELECT * FROM goods_reports_photos WHERE id=" + goods_report_id,null);
			int ixgood = cursor.getColumnIndex("good");
			int ixname = cursor.getColumnIndex("name");
			int ixinfo = cursor.getColumnIndex("info");
			int ixsize = cursor.getColumnIndex("size");
			contvalues.clear();
			while (cursor.moveToNext()) {
				contvalues.put("good", cursor.getInt(ixgood));
				contvalues.put("name", cursor.getString(ixname));
				contvalues.put("info", cursor.getString(ixinfo));
				contvalues.put("size", cursor.getString(ixsize));
				db.getWritableDatabase().insert(TEMP_TABLE_PHOTO, null, contvalues);
			}
			cursor.close();	

			// Places reuse some index variables from the items copy, each reassigned from this
			// cursor first.
			cursor = db.getReadableDatabase().rawQuery("SELECT * FROM goods_reports_places WHERE id=" + goods_report_id,null);
			indx1 = cursor.getColumnIndex("good");
			indx2 = cursor.getColumnIndex("place");
			indx3 = cursor.getColumnIndex("facing");
			indx7 = cursor.getColumnIndex("info");
			contvalues.clear();
			while (cursor.moveToNext()) {
				contvalues.put("good", cursor.getInt(indx1));
				contvalues.put("place", cursor.getInt(indx2));
				contvalues.put("facing", cursor.getFloat(indx3));
				contvalues.put("info", cursor.getString(indx7));
				db.getWritableDatabase().insert(TEMP_TABLE_PLACES, null, contvalues);
			}
			cursor.close();	
		}

		cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + client_extid,null);
		// The client label keeps its layout text when no clients row matches.
		if (cursor.moveToFirst()) ((TextView)findViewById(R.id.textView_goods_report_client)).setText(cursor.getString(0));
		cursor.close();
		
		goods_filter = Common.fill_mx_array(db.getReadableDatabase(),client_extid, magazin_extid, goods_filter, button_goods_filter, 1, 0);
		
		// When the index is not 2 and the report has a list id, the filter entry whose value
		// equals that id is selected; with no match the index from fill_mx_array stays.
		if (goods_filter!=2) {
			if (mx > 0) {
				for (int i=0; i<Common.filterArray.length; i++) {
					if (Common.filterArray[i] == mx) {
						goods_filter = i;
						break;
					}
				}
			}
		}
		
		// A new report is logged on opening unless in demo mode; closing without saving logs a
		// matching not-saved entry.
		if (isnew) {
			if (!myLog.inDemoMode(this)) myLog.add(this,"goods_reports",goods_report_number,R.string.log_doc_new, goods_report_id + "",((TextView)findViewById(R.id.textView_goods_report_client)).getText() + "");
		}
	}

	/**
	 * Builds the cursor behind the goods list and refills every per-row array from it, so the
	 * adapter should get new cursors only through here. Filter value -3 lists only the scratch
	 * items; otherwise catalog goods are listed with their scratch values joined in. Both queries
	 * produce the same columns in the same order, which the row binder relies on by column index.
	 * The cursor is returned open and the adapter takes it over.
	 */
	private final Cursor getCursor_listViewGoods() {
		Cursor cursor;
		
		ctype = 0;
		
		// LEFT JOIN keeps scratch rows whose good is not in the catalog, shown with an empty name
		// and isgroup 0; photos are counted per good and read as an empty string when there are
		// none.
		if (Common.filterArray[goods_filter] ==-3) {
			cursor = db.getReadableDatabase().rawQuery(
					  "SELECT " 
					+	TEMP_TABLE + "._id AS _id, "
					+	"COALESCE( goods.isgroup, 0) AS isgroup, "
					+	"COALESCE( goods.name, '') AS name, "
					+	"COALESCE( goods.info, '') AS gi, "
					+	TEMP_TABLE + ".quantity AS quantity, "
					+	TEMP_TABLE + ".good AS extid, "
					+	TEMP_TABLE + ".facing AS facing, "
					+	TEMP_TABLE + ".price AS price, "
					+	TEMP_TABLE + ".info AS info, "
					+	TEMP_TABLE + ".dtype AS dtype, "
					+	"COALESCE( photos.photo, '') AS photo, "
					+	TEMP_TABLE + ".price2 AS price2, "
					+	TEMP_TABLE + ".price3 AS price3, "
					+	TEMP_TABLE + ".info2 AS info2, "
					+	TEMP_TABLE + ".dtype2 AS dtype2 "
					+ "FROM " + TEMP_TABLE + " LEFT JOIN "
					+	"(SELECT extid, name, isgroup, info FROM goods WHERE extid IN (SELECT good FROM " + TEMP_TABLE + ")) AS goods " 
					+ "ON " + TEMP_TABLE + ".good = goods.extid "
					+ "LEFT JOIN (SELECT good, COUNT( name) AS photo FROM " + TEMP_TABLE_PHOTO + " GROUP BY good) AS photos " 
					+ "ON " + TEMP_TABLE + ".good = photos.good "
					+ "ORDER BY goods.info ASC, goods.name ASC", null);
		}
		else {
		    // The client type lookup prefers a row for this shop and falls back to the client's
		    // magazin=0 row; 0 means none was found.
		    cursor = db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " LIMIT 1",null);
		    ctype = 0;
			if (cursor.moveToFirst()) ctype = cursor.getInt(0);
			cursor.close();
			if (ctype == 0) {
			    cursor = db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE client=" + client_extid + " AND magazin=0 LIMIT 1",null);
			    if (cursor.moveToFirst()) ctype = cursor.getInt(0);
				cursor.close();
			}
			
			// Default: list the children of the open group.
			String sgoods_where = "parent=" + goods_parent;
			if (search_on) {
				// Search lists goods only, matching namelow with LIKE after doubling single quotes
				// in the term; it stays inside the open group only when local search is enabled
				// and a group is open.
				sgoods_where = (prefs_local_search_goods && goods_parent != TOP_PARENT_ID ? "parent=" + goods_parent + " AND " : "") + "isgroup=0 AND namelow like '" + search_name.replace("'", "''") + "'";
			}
			else if (Common.filterArray[goods_filter] == -4)
				sgoods_where = "extid IN (SELECT good FROM goods_ctypes WHERE ctype=" + ctype + ")"; 
			else if (Common.filterArray[goods_filter] > 0 && prefs_mxnogroup || prefs_goodnogroups)
				sgoods_where = "isgroup=0"; 
			
			// Positive filter values inner-join mx_goods so only goods of that list appear,
			// ordered by npp; the ctype column and its join are added only when a client type was
			// found. Groups sort before goods.
			cursor = db.getReadableDatabase().rawQuery(
				  "SELECT goods._id AS _id, "
		        + "goods.isgroup AS isgroup, "
		        + "goods.name AS name, "
		        + "goods.info AS gi, "
		        + "COALESCE( temp_report_items.quantity, 0) AS quantity, "
		        + "goods.extid AS extid, "
		        + "COALESCE( temp_report_items.facing, 0) AS facing, "
		        + "COALESCE( temp_report_items.price, 0) AS price, "
		        + "COALESCE( temp_report_items.info, '') AS info, "
		        + "COALESCE( temp_report_items.dtype, 0) AS dtype, "
		        + "COALESCE( photos.photo, '') AS photo, "
		        + "COALESCE( temp_report_items.price2, 0) AS price2, "
		        + "COALESCE( temp_report_items.price3, 0) AS price3, "
		        + "COALESCE( temp_report_items.info2, '') AS info2, "
		        + "COALESCE( temp_report_items.dtype2, 0) AS dtype2" + (ctype == 0 ? "" : ", COALESCE( goods_ctypes.ctype, 0) AS ctype") + (Common.filterArray[goods_filter] > 0 ? ", mx_goods.npp AS npp " : " ") 
		        + "FROM " + "goods" + (Common.filterArray[goods_filter] > 0 ? " INNER JOIN (SELECT good, npp FROM mx_goods WHERE id=" + Common.filterArray[goods_filter] + ") AS mx_goods ON goods.extid = mx_goods.good" : "") + (ctype == 0 ? "" : " LEFT JOIN (SELECT good, ctype FROM goods_ctypes WHERE ctype=" + ctype + ") AS goods_ctypes ON goods_ctypes.good = goods.extid")
		        + " LEFT JOIN (SELECT good, quantity, facing, price, price2, price3, info, info2, dtype, dtype2 FROM " + TEMP_TABLE + ") AS temp_report_items ON goods.extid = temp_report_items.good "
		        + "LEFT JOIN (SELECT good, COUNT( name) AS photo FROM " + TEMP_TABLE_PHOTO + " GROUP BY good) AS photos ON goods.extid = photos.good "
			    + "WHERE "+ sgoods_where + " ORDER BY isgroup DESC" + (Common.filterArray[goods_filter] > 0 ? ", npp ASC" : "") + ", goods.info ASC, namelow ASC",null);
		}
		
		final int indx2 = cursor.getColumnIndex("quantity");
		final int indx3 = cursor.getColumnIndex("facing");
		final int indx4 = cursor.getColumnIndex("price");
		final int indx41 = cursor.getColumnIndex("price2");
		final int indx42 = cursor.getColumnIndex("price3");
		final int indx6 = cursor.getColumnIndex("info");
		final int indx7 = cursor.getColumnIndex("info2");
		final int indx8 = cursor.getColumnIndex("dtype");
		final int indx9 = cursor.getColumnIndex("dtype2");
		final int indx10 = cursor.getColumnIndex("photo");
		// From here ctype is a column index: 15 when the column exists, -1 otherwise.
		ctype = cursor.getColumnIndex("ctype");

		// This local mx is the row count and hides the field for the rest of the method.
		int mx = cursor.getCount();
		textQuantity = new String[mx];
		textFacing = new String[mx];
		textPrice = new String[mx];
		textPrice2 = new String[mx];
		textPrice3 = new String[mx];
		textInfo = new String[mx];
		textInfo2 = new String[mx];
		textPhoto = new String[mx];
		textDtype = new int[mx];
		textDtype2 = new int[mx];
		viewFacing = new TextView[mx];
		int i;
		while (cursor.moveToNext()) {
			i = cursor.getPosition();
			// Values of zero or less show as empty; positive ones use the column's text form, so a
			// stored 2.5 shows as 2.5.
			textQuantity[i] = (cursor.getFloat(indx2) > 0 ? cursor.getString(indx2) : "");
			textFacing[i] = (cursor.getFloat(indx3) > 0 ? cursor.getString(indx3) : "");
			textPrice[i] = (cursor.getFloat(indx4) > 0 ? cursor.getString(indx4) : "");
			textPrice2[i] = (cursor.getFloat(indx41) > 0 ? cursor.getString(indx41) : "");
			textPrice3[i] = (cursor.getFloat(indx42) > 0 ? cursor.getString(indx42) : "");
			textInfo[i] = cursor.getString(indx6);
			textInfo2[i] = cursor.getString(indx7);
			// Photo count as text, or empty when the good has no photos.
			textPhoto[i] = cursor.getString(indx10);
			textDtype[i] = cursor.getInt(indx8);
			textDtype2[i] = cursor.getInt(indx9);
		}
		
		return cursor;
	}
	
	/**
	 * Handles the three child screens. The item editor's result writes or deletes the good's
	 * scratch row and updates that row's arrays in place. The header result copies changed header
	 * fields, refreshes client data and drops photos whose files are gone. The camera result
	 * post-processes the new file and adds it as a report-level photo.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Makes sure the scratch tables exist before any branch reads or writes them.
		CreateTempTable(false);

		// Photo rows without a file name are removed before every result.
		db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE_PHOTO + " WHERE name IS NULL OR name = ''");

		switch (requestCode) {
		case REPORTITEM_DIALOG_ID:
			// The good and position stored by the click that opened the editor must still be in
			// contvalues; otherwise the result is ignored.
			if (resultCode != Activity.RESULT_OK || data == null || contvalues == null || contvalues.size() == 0 || !contvalues.containsKey("good")) return;
			
			// Both keys are removed so that what remains in contvalues can serve as the update
			// row.
			final int good = contvalues.getAsInteger("good");
		    contvalues.remove("good");
			final int position = contvalues.getAsInteger("position");
			contvalues.remove("position");
			// Quantity text is parsed with toround fraction digits; the prices below use 2.
			final float quantity = Common.getQuantity(data.getStringExtra("quantity"),toround);
			SQLiteDatabase db_WriteDB;
			db_WriteDB = db.getWritableDatabase();
			db_WriteDB.beginTransaction();
													
			// When every field returned by the editor is blank, the good's row is deleted and its
			// display values cleared.
			if (data.getStringExtra("quantity").trim().length()==0 &&
				data.getStringExtra("facing").trim().length()==0 &&
				data.getStringExtra("price").trim().length()==0 &&
				data.getStringExtra("price2").trim().length()==0 &&
				data.getStringExtra("price3").trim().length()==0 &&
				data.getStringExtra("info").trim().length()==0 &&
				data.getStringExtra("info2").trim().length()==0 &&
				data.getStringExtra("photo").trim().length()==0) {
				db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE + " WHERE good=" + good);
				textQuantity[position] = "";
				textFacing[position] = "";
				textPrice[position] = "";
				textPrice2[position] = "";
				textPrice3[position] = "";
				textInfo[position] = "";
				textInfo2[position] = "";
				textPhoto[position] = "";
				textDtype[position] = 0;
				textDtype2[position] = 0;
			}
			else {
				contvalues.put("quantity", quantity);
				// Unlike facing and prices, quantity is formatted even when zero, so a row with
				// only a price shows 0 as its quantity.
				textQuantity[position] = decimalFormatQ.format(quantity);
				final float facing = Common.getQuantity(data.getStringExtra("facing"),toround);
				contvalues.put("facing", facing);
				if (facing>0) textFacing[position] = decimalFormatQ.format(facing);
				else  textFacing[position] = "";
				final float price = Common.getQuantity(data.getStringExtra("price"),2);
				contvalues.put("price", price);
				if (price>0) textPrice[position] = decimalFormatP.format(price);
				else textPrice[position] = "";
				final float price2 = Common.getQuantity(data.getStringExtra("price2"),2);
				contvalues.put("price2", price2);
				if (price2>0) textPrice2[position] = decimalFormatP.format(price2);
				else textPrice2[position] = "";
				final float price3 = Common.getQuantity(data.getStringExtra("price3"),2);
				contvalues.put("price3", price3);
				if (price3>0) textPrice3[position] = decimalFormatP.format(price3);
				else textPrice3[position] = "";
				textInfo[position] = data.getStringExtra("info");
				contvalues.put("info", textInfo[position]);
				textInfo2[position] = data.getStringExtra("info2");
				contvalues.put("info2", textInfo2[position]);
				textDtype[position] = data.getIntExtra("dtype", 0);
				contvalues.put("dtype", textDtype[position]);
				textDtype2[position] = data.getIntExtra("dtype2", 0);
				contvalues.put("dtype2", textDtype2[position]);
				// Update first, insert only when no row matched this good.
				if (db_WriteDB.update(TEMP_TABLE, contvalues, "good=" + good,null) == 0) {
					contvalues.put("good", good);
					db_WriteDB.insert(TEMP_TABLE, null, contvalues);
				}
				textPhoto[position] = data.getStringExtra("photo");
			}
			try {
				db_WriteDB.setTransactionSuccessful();
			}
			finally {
				db_WriteDB.endTransaction();	
			}

			// With filter -3 rows can appear or vanish, so the list is rebuilt; otherwise the same
			// cursor is redrawn from the updated arrays.
			if (Common.filterArray[goods_filter] ==-3)
				refillListView();
			else
				listViewReportItems_Adapter.notifyDataSetInvalidated();

			goods_report_changed = true;
			
			break;
		case CALLED_HEADER_ACTIVITY:
			// Ignored for read-only reports and when the header screen was cancelled.
			if (!open_view_only && resultCode == RESULT_OK) {
				Bundle b = data.getExtras();
				boolean use_goodFilter = false;
				
				// A new client or shop also triggers the filter recomputation further down.
				if (client_extid != b.getInt("client_extid")) {
					client_extid = b.getInt("client_extid");
					goods_report_changed = true;
					use_goodFilter = true;
				}
				if (magazin_extid != b.getInt("magazin_extid")) {
					magazin_extid = b.getInt("magazin_extid");
					goods_report_changed = true;
					use_goodFilter = true;
				}
				if (!info.equals(b.getString("info"))) {
					info = b.getString("info");
					goods_report_changed = true;
				}
				if (dtype_extid != b.getShort("dtype_extid")) {
					dtype_extid = b.getShort("dtype_extid");
					goods_report_changed = true;
				}
				if (dtype2_extid != b.getShort("dtype2_extid")) {
					dtype2_extid = b.getShort("dtype2_extid");
					goods_report_changed = true;
				}

				Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + client_extid,null);
				if (cursor.moveToFirst()) ((TextView)findViewById(R.id.textView_goods_report_client)).setText(cursor.getString(0));
				cursor.close();

				Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#goods_report_message");

				if (use_goodFilter) goods_filter = Common.fill_mx_array(db.getReadableDatabase(),client_extid, magazin_extid, goods_filter, button_goods_filter, 1, 0);

				// Photo rows whose files no longer exist in photoDir are removed and count as a
				// change, then the photo strip is redrawn.
				if (use_photo) {
					cursor = db.getReadableDatabase().rawQuery("SELECT name FROM " + TEMP_TABLE_PHOTO, null);
					while (cursor.moveToNext()) {
						imageFile = new File(photoDir,cursor.getString(0));
						if (!imageFile.exists()) {
							db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE_PHOTO + " WHERE name='" + cursor.getString(0) + "'");
							goods_report_changed = true;
						}
					}
					cursor.close();	

					ShowPhotos();
				}

				if (Common.filterArray[goods_filter] !=-3) {
					refillListView();
				}
			}
			break;
		case CALLED_PHOTO_ACTIVITY:
			// imageFileName was set when the camera screen was started; it is cleared so a
			// repeated result cannot reuse it.
			if (imageFileName!=null && imageFileName.length()!=0) {
				imageFile = new File(imageFileName);
				imageFileName = "";
				// An empty file is deleted, which makes the existence check below report the
				// failure.
				if (imageFile.length() == 0) {
					try {
						imageFile.delete();
					}
					catch (Exception e) {}
				}
				if (!imageFile.exists()) {
					Toast.makeText(this,"Не удалось записать файл. Возможно файл был удален.",Toast.LENGTH_LONG).show();
					break;
				}
				final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
				if (!prefs.getBoolean(getString(R.string.prefs_noshrink_photo),false)) {
			    	// Resizing runs on a worker thread, but join waits for it, so the steps below
			    	// see the finished file; a failure is ignored and leaves the file as taken.
			    	Thread save_photo_thread = new Thread(new Runnable() {
						public void run() {
							try {
								BitmapStatic.ResizeImageFile(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), BitmapStatic.fullImageWidth, BitmapStatic.fullImageHeight, false);
							}
							catch (Exception e) {}
						}
					});
					save_photo_thread.start();
					try {save_photo_thread.join();} catch (Exception e) {}
				}
				
				if (!prefs.getBoolean(getString(R.string.prefs_dnt_date_photo),false)) {
			    	// Stamps the client name and, when found, the shop name onto the image.
			    	Thread save_photo_thread = new Thread(new Runnable() {
						public void run() {
							Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + client_extid,null);
							String text = "";
							if (cursor.moveToFirst()) text+=cursor.getString(0);
							cursor.close();
							cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients_magazins WHERE extid=" + magazin_extid,null);
							if (cursor.moveToFirst()) text+=" " + cursor.getString(0);
							cursor.close();
							try {
								BitmapStatic.WriteDate(imageFile.getAbsolutePath(),text);
							}
							catch (Exception e) {}
						}
					});
					save_photo_thread.start();
					try {save_photo_thread.join();} catch (Exception e) {}
				}
		    	
				
		        goods_report_changed = true;
		        
		        // Only the file name and folder name are stored; the folder name goes into the
		        // info column.
		        final String newImageFileName = imageFile.getName();
		        final String newImageInfoFolderName = photoDir == null ? null : photoDir.getName();
		        if (newImageFileName == null || newImageFileName.length()==0 || newImageInfoFolderName == null || newImageInfoFolderName.length()==0) {
		        	imageFile.delete();
		        	Toast.makeText(this,"Не удалось записать файл! Попробуйте еще раз.",Toast.LENGTH_LONG).show();
					break;
		        }
		        
		        contvalues.clear();
		        // good 0 marks a photo of the whole report; ShowPhotos lists only those.
		        contvalues.put("good", 0);
		        contvalues.put("name", newImageFileName);
		        contvalues.put("info", newImageInfoFolderName);
		        contvalues.put("size", imageFile.length());
				db.getWritableDatabase().insert(TEMP_TABLE_PHOTO, null, contvalues);

				// A thumbnail plus, when editable, a delete icon whose confirmation deletes this
				// file and its scratch row and removes the thumbnail.
				final ViewGroup removeLayout = new LinearLayout(this);
				removeLayout.setPadding(2, 2, 0, 0);
				final ImageView photo = new ImageView(this);
				removeLayout.addView(photo);
				BitmapStatic.loadBitmap(imageFile.getAbsolutePath(), photo, 2);

				if (!open_view_only) {
					final ImageView delimage = new ImageView(this);
					delimage.setImageResource(R.drawable.delete);
					removeLayout.addView(delimage);

					delimage.setClickable(true);
					delimage.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							new AlertDialog.Builder(GoodsReportActivity.this)
						    .setMessage("Удалить фото?")
						    .setIcon(R.drawable.delete)
						    .setNegativeButton(R.string.No, null)
						    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
							        File prev_file = new File(photoDir,newImageFileName);
							        if (prev_file.exists()) prev_file.delete();
						        	db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE_PHOTO + " WHERE name='" + newImageFileName + "'");
									linearLayout_photoReport.removeView(removeLayout);
						        }

						    })
						    .show();
						}
					});
				}
		        linearLayout_photoReport.addView(removeLayout);
			}
			else Toast.makeText(this,"Не удалось записать файл! Попробуйте еще раз.",Toast.LENGTH_LONG).show();
		break;
		}
	}

	/**
	 * Rebuilds the report photo strip from scratch rows with good 0, skipping blank names and
	 * files that do not exist. Each entry gets a delete icon unless the report is read-only.
	 */
	private final void ShowPhotos() {
        linearLayout_photoReport.removeAllViews();

		db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE_PHOTO + " WHERE name IS NULL OR name = ''");

		
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM " + TEMP_TABLE_PHOTO + " WHERE good=0", null);
        while (cursor.moveToNext()){
            final String fileName = cursor.getString(0);
            if (fileName==null || fileName.trim().length()==0) continue;
            // Assigns the shared imageFile field.
            imageFile = new File(photoDir,fileName);
			if (imageFile!=null && imageFile.exists()) {
				final ViewGroup removeLayout = new LinearLayout(this);
				removeLayout.setPadding(2, 2, 0, 0);
				final ImageView photo = new ImageView(this);
				removeLayout.addView(photo);
				BitmapStatic.loadBitmap(imageFile.getAbsolutePath(), photo, 2);
				if (!open_view_only) {
					final ImageView delimage = new ImageView(this);
					delimage.setImageResource(R.drawable.delete);
					removeLayout.addView(delimage);
					delimage.setClickable(true);
					delimage.setOnClickListener( new View.OnClickListener() {
						public void onClick(View v) {
							new AlertDialog.Builder(GoodsReportActivity.this)
						    .setMessage("Удалить фото?")
						    .setIcon(R.drawable.delete)
						    .setNegativeButton(R.string.No, null)
						    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
							        File prev_file = new File(photoDir,fileName);
							        // A file that a saved report still names stays, so a discarded edit loses no photo.
							        if (prev_file.exists() && android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "goods_reports_photos", "name=?", new String[] {fileName}) == 0) prev_file.delete();
						        	// The scratch row is removed whether or not the file was kept.
						        	db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE_PHOTO + " WHERE name='" + fileName + "'");
									linearLayout_photoReport.removeView(removeLayout);
						        }

						    })
						    .show();
						}
					});
				}
		        linearLayout_photoReport.addView(removeLayout);
			}
       }
       cursor.close();
	}

	/**
	 * Back leaves search first, then closes the innermost open group, and only then acts as the
	 * close button.
	 */
	@Override
	public final void onBackPressed() {
		if (search_on) findViewById(R.id.imageView_goods_repSearchOFF).performClick();
		else if (listView_reportitemsOpen_Adapter.getCount() > 0) CloseParent(listView_reportitemsOpen_Adapter.getCount()-1);
		else findViewById(R.id.button_goods_report_close).performClick();
	}

	/**
	 * Moves the list up to the parent of the breadcrumb entry at position, then selects the group
	 * that was closed. With hide_opened and a non-root entry, the parent comes from
	 * goods_subgroups, taking the row with the highest islevel.
	 */
	private void CloseParent(int position) {
		final int id = listView_reportitemsOpen_Adapter.groupid[position];
		goods_parent = listView_reportitemsOpen_Adapter.getParent(position);
		
		if (hide_opened && position>0) {
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT parent FROM goods_subgroups WHERE extid=" + id + " ORDER BY islevel DESC LIMIT 1",null);
			if (cursor.moveToFirst()) goods_parent = cursor.getInt(0);
			cursor.close();
		}

		listView_reportitemsOpen_Adapter.setParent(goods_parent);

		refillListView();
		
		// After the refill, the row whose extid equals the closed group's id is selected; if none
		// matches, no row is selected.
		final Cursor cursor = listViewReportItems_Adapter.getCursor(); 
		
		final int indx = cursor.getColumnIndex("extid");
		if (cursor.moveToFirst())
		do {
			if (id == cursor.getInt(indx)) {
				listView_ReportItems.setSelection(cursor.getPosition());
				break;
			}
		}while (cursor.moveToNext());
	}

	/**
	 * Saves header fields and navigation state; items and photos need nothing here because they
	 * already sit in the scratch tables.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("newip",newip);
		savedInstanceState.putShort("toround",toround);
		savedInstanceState.putBoolean("isnew",isnew);
		savedInstanceState.putBoolean("open_view_only",open_view_only);
		savedInstanceState.putLong("goods_report_id",goods_report_id);
		savedInstanceState.putString("goods_report_number",goods_report_number);
		savedInstanceState.putString("goods_report_date",goods_report_date);
		savedInstanceState.putInt("client_extid",client_extid);
		savedInstanceState.putInt("magazin_extid",magazin_extid);
		savedInstanceState.putString("info", info);
		savedInstanceState.putShort("dtype_extid", dtype_extid);
		savedInstanceState.putShort("dtype2_extid", dtype2_extid);
		savedInstanceState.putInt("mx", mx);
		savedInstanceState.putInt("goods_filter",goods_filter);
		savedInstanceState.putString("client_name", ((TextView)findViewById(R.id.textView_goods_report_client)).getText().toString());
		// The pending camera path must survive recreation so the camera result can still find its
		// file.
		savedInstanceState.putString("imageFileName",imageFileName);
		savedInstanceState.putInt("goods_parent",goods_parent);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Mirror of onSaveInstanceState; every key read here must match one written there.
	 * Preferences, photo state and formatters are recomputed by onCreate.
	 */
	private void fillReportState(Bundle savedInstanceState) {
		newip  = savedInstanceState.getString("newip");
		toround  = savedInstanceState.getShort("toround");
		goods_report_id  = savedInstanceState.getLong("goods_report_id");
		isnew = savedInstanceState.getBoolean("isnew");
		open_view_only = savedInstanceState.getBoolean("open_view_only");
		goods_report_number = savedInstanceState.getString("goods_report_number");
		goods_report_date = savedInstanceState.getString("goods_report_date");
		client_extid = savedInstanceState.getInt("client_extid");
		magazin_extid = savedInstanceState.getInt("magazin_extid");
		info = savedInstanceState.getString("info");
		dtype_extid = savedInstanceState.getShort("dtype_extid");
		dtype2_extid = savedInstanceState.getShort("dtype2_extid");
		mx = savedInstanceState.getInt("mx");
		goods_filter = savedInstanceState.getInt("goods_filter");
		((TextView)findViewById(R.id.textView_goods_report_client)).setText(savedInstanceState.getString("client_name"));
		imageFileName = savedInstanceState.getString("imageFileName");
		goods_parent = savedInstanceState.getInt("goods_parent");
		
	}

	/**
	 * Creates the three scratch tables when absent; with recreate true they are dropped first and
	 * come back empty. Column names match those used by the copies in fillReportHeader and the
	 * save dialog.
	 */
	private final void CreateTempTable(boolean recreate) {
		if (recreate) {
			db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
			db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PHOTO);
			db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PLACES);
		}
		db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TEMP_TABLE + " ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "good INTEGER, "
				+ "quantity NUMERIC, "
				+ "facing NUMERIC, "
				+ "price NUMERIC, "
				+ "price2 NUMERIC, "
				+ "price3 NUMERIC, "
				+ "info TEXT, "
				+ "info2 TEXT, "
				+ "dtype INTEGER, "
				+ "dtype2 INTEGER)");
		db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TEMP_TABLE_PHOTO + " ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "good INTEGER, "
				+ "name TEXT, "
				+ "info TEXT, "
				+ "size INTEGER)");
		db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TEMP_TABLE_PLACES + " ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "good INTEGER, "
				+ "place INTEGER, "
				+ "facing NUMERIC, "
				+ "info TEXT)");
	}

	/**
	 * Shows the facing keypad. Digit buttons append their label to the selected row's facing text
	 * and the erase button removes its last character; the row comes from the position and good
	 * that the facing view's touch listener stores in contvalues. Each change rewrites the good's
	 * scratch row with only facing set, putting zero or empty into quantity, prices, notes and
	 * types.
	 */
	private final void AddFacingButtons() {
		findViewById(R.id.layout_gr_buttons).setVisibility(View.VISIBLE);
		
		View.OnClickListener onfacing = new View.OnClickListener() {
			public final void onClick(View v) {
				if (contvalues==null) return;
				if (!contvalues.containsKey("position") || !contvalues.containsKey("good")) return;
				final int position = contvalues.getAsInteger("position");
				final int good = contvalues.getAsInteger("good");
				// good 0 means no good row is selected.
				if (good == 0) return;
				addfacingvalue:
				{
					if (textFacing.length == 0 || textFacing.length <= position) break addfacingvalue;
					
					goods_report_changed = true;
					
					// Example: facing text 1 plus key 2 gives 12, which parses to 12.
					textFacing[position]+=((TextView)v).getText();
					final float facing = Common.getQuantity(textFacing[position],toround);
					
					// A result of zero or less, such as typing 0 first, deletes the row and clears
					// the text.
					if (facing<=0) {
						textFacing[position] = "";
						db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE + " WHERE good=" + good);
						listViewReportItems_Adapter.notifyDataSetChanged();
						v.clearFocus();
						viewFacing[position].requestFocus();
						break addfacingvalue;
					}
					else {
						contvalues.clear();
						contvalues.put("quantity", 0);
						contvalues.put("facing", facing);
						contvalues.put("price", 0);
						contvalues.put("price2", 0);
						contvalues.put("price3", 0);
						contvalues.put("info", "");
						contvalues.put("info2", "");
						contvalues.put("dtype", 0);
						contvalues.put("dtype2", 0);

						if (db.getWritableDatabase().update(TEMP_TABLE, contvalues, "good=" + good,null) == 0) {
							contvalues.put("good", good);
							db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
						}

						// Position and good are put back so the next key press still targets the
						// same row.
						contvalues.clear();
						contvalues.put("position", position);
						contvalues.put("good", good);
						listViewReportItems_Adapter.notifyDataSetChanged();
						v.clearFocus();
						viewFacing[position].requestFocus();
						break addfacingvalue;
					}
				}
			}
		};

		findViewById(R.id.button_gr1).setOnClickListener(onfacing);
		findViewById(R.id.button_gr2).setOnClickListener(onfacing);
		findViewById(R.id.button_gr3).setOnClickListener(onfacing);
		findViewById(R.id.button_gr4).setOnClickListener(onfacing);
		findViewById(R.id.button_gr5).setOnClickListener(onfacing);
		findViewById(R.id.button_gr6).setOnClickListener(onfacing);
		findViewById(R.id.button_gr7).setOnClickListener(onfacing);
		findViewById(R.id.button_gr8).setOnClickListener(onfacing);
		findViewById(R.id.button_gr9).setOnClickListener(onfacing);
		findViewById(R.id.button_gr0).setOnClickListener(onfacing);
		
		findViewById(R.id.button_gre).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (contvalues==null) return;
				if (!contvalues.containsKey("position") || !contvalues.containsKey("good")) return;
				final int position = contvalues.getAsInteger("position");
				final int good = contvalues.getAsInteger("good");
				// Stops when no good is selected, the position is past the arrays, or the text is
				// already empty.
				if (good == 0 || textFacing.length <= position) return;
				final int maxLength = textFacing[position].length();
				if (maxLength == 0) return;

				goods_report_changed = true;
				
				// Removing the only character deletes the good's row instead of storing zero.
				if (maxLength == 1) {
					textFacing[position] = "";
					db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE + " WHERE good=" + good);
					listViewReportItems_Adapter.notifyDataSetChanged();
					v.clearFocus();
					viewFacing[position].requestFocus();
					return;
				}
				else {
					textFacing[position] = textFacing[position].substring(0, maxLength-1);

					contvalues.clear();
					contvalues.put("quantity", 0);
					final float facing = Common.getQuantity(textFacing[position],toround);
					contvalues.put("facing", facing);
					contvalues.put("price", 0);
					contvalues.put("price2", 0);
					contvalues.put("price3", 0);
					contvalues.put("info", "");
					contvalues.put("info2", "");
					contvalues.put("dtype", 0);
					contvalues.put("dtype2", 0);

					if (db.getWritableDatabase().update(TEMP_TABLE, contvalues, "good=" + good,null) == 0) {
						contvalues.put("good", good);
						db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
					}

					contvalues.clear();
					contvalues.put("position", position);
					contvalues.put("good", good);
					listViewReportItems_Adapter.notifyDataSetChanged();
					v.clearFocus();
					viewFacing[position].requestFocus();
					return;
				}
			}
		});
		
	}

	
    /**
     * Builds the screen in a fixed order: preferences and services, scratch tables, header data
     * from saved state or the database, then dialogs, photo strip, formatters, adapters and
     * listeners, and last the first list load. The scratch tables must exist before
     * fillReportHeader copies rows into them, and the formatters need toround from the header.
     */
    @Override
	protected final void onCreate(Bundle savedInstanceState) {
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.goods_report_layout);
        
    	try {
    		// When the preference is on, automatic time and time zone are switched on if they read
    		// 0; any exception is ignored.
    		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false)) {
    			if (Settings.System.getString(getContentResolver(),Settings.System.AUTO_TIME).contentEquals("0"))
    				Settings.System.putString(getContentResolver(),Settings.System.AUTO_TIME,"1");
    			if (Settings.System.getString(getContentResolver(),Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
    				Settings.System.putString(getContentResolver(),Settings.System.AUTO_TIME_ZONE,"1");
    		}
    	}
    	catch (Exception e) {}
			
    	db = mdbOpenHelper.getInstance(this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// A pending update notice stored in preferences is shown each time the screen opens.
    	if (prefs.getBoolean(getString(R.string.prefs_needupdate),false) && prefs.getString(getString(R.string.prefs_needupdate_string),"").length() > 0) {
    		new AlertDialog.Builder(this)
    		.setMessage(prefs.getString(getString(R.string.prefs_needupdate_string),""))
    		.setPositiveButton("ОК",null)
    		.show();

    	}
    	
    	boolean prefs_user_GPS_Permission = prefs.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false);
		// Without the GPS preference, locationManager and telephonyManager stay null and are
		// passed to Common that way.
		if (prefs_user_GPS_Permission) {
			try {
				startService(new Intent(this, gpsHandler.class));
			}
			catch (IllegalStateException e){}
			
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}

		Common.initLocations(locationManager, telephonyManager, prefs_user_GPS_Permission);

		
	    // One intent is reused for every item edit; each launch overwrites all its extras.
	    intentQuantity = new Intent(this, GoodsReportQuantity.class); 

	    prepareCloseDialog(); 
		
    	// Close button. Unchanged or read-only reports are discarded at once. Otherwise, when the
    	// current client and shop have an mx list, goods of that list missing from the report are
    	// named and must be confirmed before the save dialog.
    	findViewById(R.id.button_goods_report_close).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				try {
		    		if (PreferenceManager.getDefaultSharedPreferences(GoodsReportActivity.this).getBoolean(getString(R.string.prefs_auto_time), false)) {
		    			if (Settings.System.getString(getContentResolver(),Settings.System.AUTO_TIME).contentEquals("0"))
		    				Settings.System.putString(getContentResolver(),Settings.System.AUTO_TIME,"1");
		    			if (Settings.System.getString(getContentResolver(),Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
		    				Settings.System.putString(getContentResolver(),Settings.System.AUTO_TIME_ZONE,"1");
		    		}
		    	}
		    	catch (Exception e) {}
				
		     	// This local mx comes from mx_clients for the current client and shop and hides
		     	// the field.
		     	int mx = 0;
		     	Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id FROM mx_clients WHERE client=" + client_extid + " AND magazin=" + magazin_extid,null);
				if (cursor.moveToFirst()) mx = cursor.getInt(0);
				cursor.close();
				

				CreateTempTable(false);

				Cursor cursor_goodsItem = db.getReadableDatabase().rawQuery("SELECT good FROM " + TEMP_TABLE,null);
				
				ArrayList<Integer> mxs = new ArrayList<Integer>();
				if (mx>0) {
					// Report goods are collected only when such a list exists.
					while (cursor_goodsItem.moveToNext()) {
						mxs.add(cursor_goodsItem.getInt(0));
					}
				}
				
				Cursor cursor_photo = db.getReadableDatabase().rawQuery("SELECT name FROM " + TEMP_TABLE_PHOTO,null);

				if (open_view_only || !goods_report_changed) {
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					
					// For a new report the files named in the scratch photo table are deleted
					// along with the tables; an existing report keeps its files.
					if (isnew & use_photo) {
						while (cursor_photo.moveToNext()) {
				            imageFile = new File(photoDir,cursor_photo.getString(0));
							if (imageFile.exists()) imageFile.delete();
						}
					}
					cursor_photo.close();	
					
					cursor_goodsItem.close();
					
					db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PLACES);
					db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PHOTO);
					db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
					
					if (isnew) if (!myLog.inDemoMode(GoodsReportActivity.this)) myLog.add(GoodsReportActivity.this,"goods_reports",goods_report_number,R.string.log_doc_notsave, goods_report_id + "","");
					setResult(RESULT_CANCELED);
					finish();
					return ;
				}
				
				cursor_goodsItem.close();
				cursor_photo.close();
				
				if (mx==0) {
					closeDialog.show();
		    		return;
		    	}
				
				// Goods of the list that have no scratch row are joined with newlines; an empty
				// result goes straight to the save dialog.
				cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM goods WHERE isgroup = 0 AND extid IN (SELECT good FROM mx_goods WHERE id=" + mx + ")",null);
				stringBuilder.setLength(0);

				while (cursor.moveToNext()) {
					if (mxs.indexOf(cursor.getInt(0))==-1) stringBuilder.append(cursor.getString(1)).append("\n");
				}
				cursor.close();
		    	
		    	if (stringBuilder.length()==0) closeDialog.show();
				else {
			    	new AlertDialog.Builder(GoodsReportActivity.this)
			        .setTitle("Не отмечены следующие наименования:")
			        .setMessage(stringBuilder.toString())
			        .setNegativeButton(R.string.Cancel, null)
			        .setPositiveButton("Подтвердить отсутствие", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
							closeDialog.show();
			            }
			        })
			        .show();
				}
	        }
		});
		
		// Opens the header screen with the current header values; when photos are on it also gets
		// the absolute paths of existing photo files.
		findViewById(R.id.button_goods_report_header).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				Intent intentHeader = new Intent(GoodsReportActivity.this, GoodsReportHeader.class);
    			intentHeader.putExtra("newip",newip);
				intentHeader.putExtra("open_view_only", open_view_only);
				intentHeader.putExtra("goods_report_id", goods_report_id);
				intentHeader.putExtra("client_extid", client_extid);
				intentHeader.putExtra("magazin_extid", magazin_extid);
				intentHeader.putExtra("info", info);
				intentHeader.putExtra("dtype_extid", dtype_extid);
				intentHeader.putExtra("dtype2_extid", dtype2_extid);
				
				intentHeader.putExtra("use_photo", use_photo);
				if (use_photo) {
					db.getWritableDatabase().execSQL("DELETE FROM " + TEMP_TABLE_PHOTO + " WHERE name IS NULL OR name = ''");
			        
			        String imageFileName;
					Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM " + TEMP_TABLE_PHOTO,null);
					// The array is sized to the row count; rows whose file is missing leave a null
					// slot.
					String[] photoArray =new String[cursor.getCount()];
					while (cursor.moveToNext()){
				        imageFileName = cursor.getString(0);
				        if (imageFileName==null || imageFileName.trim().length() == 0)  {
				        	continue;
				        }
			            imageFile = new File(photoDir,imageFileName);
						if (imageFile!=null && imageFile.exists()) {
							imageFileName = imageFile.getAbsolutePath();
				    		if (imageFileName!=null && imageFileName.trim().length() != 0)
				    			photoArray[cursor.getPosition()] = imageFileName;
						}
						
			        }
			        cursor.close();	
			    	intentHeader.putExtra("photoArray", photoArray);
				}
	    		startActivityForResult(intentHeader,CALLED_HEADER_ACTIVITY);
	        }
		});

    	prefs_widelines = prefs.getBoolean(getString(R.string.prefs_widelines),true);
	    prefs_goodnogroups = prefs.getBoolean(getString(R.string.prefs_goodnogroups),false);
		prefs_local_search_goods = prefs.getBoolean(getString(R.string.prefs_local_search_goods),false);
		prefs_search_start = prefs.getBoolean(getString(R.string.prefs_search_start),false);
		prefs_hide_nogood_photo = prefs.getBoolean(getString(R.string.prefs_hide_nogood_photo),false);
		prefs_mxnogroup = prefs.getBoolean(getString(R.string.prefs_mxnogroup),false);
		prefs_facingonly = prefs.getBoolean(getString(R.string.prefs_facingonly),false);
		
		button_goods_filter = (Button)findViewById(R.id.button_reportitems_filter);
    	// Starting filter index, 1 when the client-type preference is set; header loading or saved
    	// state replaces it.
    	goods_filter = (prefs.getBoolean(getString(R.string.prefs_report_ctype),false) ? 1 : 0); 

		// The tables must exist before fillReportHeader copies saved rows into them.
		CreateTempTable(false);
        
		if (savedInstanceState != null) fillReportState(savedInstanceState);
        else fillReportHeader();
        
        if (prefs_facingonly) {
        	((TextView)findViewById(R.id.header_reportitems_quantity)).setText("Фейсинг");
        	// The keypad is added only for editable reports.
        	if (!open_view_only) AddFacingButtons();
        }
        
		// Shop and type choosers run only for a new report that already has a client; a new report
		// without one opens the header screen at the end of onCreate.
		if (isnew & client_extid!=0) fillDialogArrays();
		// Falls back to index 0 when the stored index lies past the current filter names.
		if (goods_filter>=Common.filterName.length) goods_filter = 0; 
		button_goods_filter.setText(Common.filterName[goods_filter]);	

		Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#goods_report_message");

		if (!open_view_only)
			button_goods_filter.setOnClickListener(new View.OnClickListener(){
		        public final void onClick(View v) {
		            new AlertDialog.Builder(GoodsReportActivity.this)
		            .setTitle("Установить отбор:")
		            .setIcon(R.drawable.icon_filter)
		            .setSingleChoiceItems( Common.filterName, goods_filter, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                	goods_filter = which;
			                button_goods_filter.setText(Common.filterName[which]);
			                // Filter values -1 and -2 keep the open group; every other choice
			                // returns to the catalog root.
			                if (Common.filterArray[goods_filter]!=-1 && Common.filterArray[goods_filter]!=-2) goods_parent = TOP_PARENT_ID;
			                listView_reportitemsOpen_Adapter.setParent(goods_parent);
		            		refillListView();
		                }
		            }).show();
		            if (newip.equals(getString(R.string.demomode))) Toast.makeText(GoodsReportActivity.this, "Выберите фильтр для каталога номенклатуры", Toast.LENGTH_SHORT).show();
		       }
		    });

        linearLayout_photoReport = (ViewGroup) findViewById(R.id.linearLayout_photoReport);
		// Photos are enabled when any activity answers the image-capture intent.
		use_photo = (getPackageManager().queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
		if (use_photo) {
        	photoDir = BitmapStatic.getOutPhotosFolder(this);
	        if (photoDir == null) {
	        	Toast.makeText(this,"Не удалось создать папку для фотографий!",Toast.LENGTH_LONG).show();
	        	use_photo = false;
	        }
	        if (use_photo) ShowPhotos();
		}

        if (use_photo && !prefs_hide_nogood_photo) {
			if (!open_view_only) findViewById(R.id.imageView_goods_report_photo).setOnClickListener( new View.OnClickListener() {
	       	public final void onClick(View v) {
	        		try {
						// New file in photoDir with a timestamp prefix and .jpg suffix; its path
						// is kept in imageFileName for the result handler.
						imageFile = File.createTempFile(new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()).toString(), JPEG_FILE_SUFFIX,photoDir);
					}
					catch (IOException e) {
			        	Toast.makeText(GoodsReportActivity.this,"Не удалось создать файл!",Toast.LENGTH_LONG).show();
						return;
					}
					imageFileName = imageFile.getAbsolutePath();
					Intent intent_photo = new Intent(GoodsReportActivity.this,TakePhotoActivity.class);
					intent_photo.putExtra("fileName", imageFileName);
					startActivityForResult(intent_photo,CALLED_PHOTO_ACTIVITY);
				}
			});
		}
        else  findViewById(R.id.imageView_goods_report_photo).setVisibility(View.GONE);
		
        // Dot as decimal separator and no grouping; quantities keep up to toround fraction digits
        // and prices up to 2, with at least one integer digit. With toround 3, 1.5f formats as
        // 1.5, 0.25f as 0.25 and 2f as 2.
        final DecimalFormatSymbols ds = new DecimalFormatSymbols();
        ds.setDecimalSeparator('.');
        ds.setGroupingSeparator('\'');
		decimalFormatQ = new DecimalFormat("",ds);
		decimalFormatQ.setGroupingUsed(false);
		decimalFormatQ.setMaximumFractionDigits(toround);
		decimalFormatQ.setMinimumIntegerDigits(1);
		decimalFormatP = new DecimalFormat("",ds);
		decimalFormatP.setGroupingUsed(false);
		decimalFormatP.setMaximumFractionDigits(2);
		decimalFormatP.setMinimumIntegerDigits(1);

		// Default text color read once from an inflated row_goods layout.
		def_textcolor = ((TextView)getLayoutInflater().inflate(R.layout.row_goods, (ViewGroup)findViewById(R.id.row_goods_layout)).findViewById(R.id.row_goods_name)).getTextColors().getDefaultColor();
		
		listView_reportitemsOpen_Adapter = new OpenGroupAdapter(this,prefs_widelines);

		hide_opened = prefs.getBoolean(getString(R.string.prefs_hide_goods_openedgroups),false);
		// Common.fillGroupMap gets the breadcrumb adapter and the hide_opened flag.
		Common.fillGroupMap(db.getReadableDatabase(),"goods",listView_reportitemsOpen_Adapter,hide_opened);

		ListView listView_ReportItemsOpen = (ListView)findViewById(R.id.listView_ReportItemsOpen);
		listView_ReportItemsOpen.setAdapter(listView_reportitemsOpen_Adapter);
		listView_ReportItemsOpen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> a, View v, int position, long id) {
				CloseParent(position);
			}
		});
		
		// Maps isgroup, name, quantity and facing to the icon, name, summary and facing views; the
		// first cursor comes from getCursor_listViewGoods.
		listViewReportItems_Adapter = new SimpleCursorAdapter(
		        this,
		        R.layout.row_reportitems,
		        getCursor_listViewGoods(),
		        new String[] {"isgroup","name","quantity","facing"},
		        new int[] {R.id.row_reportitems_isgroup, R.id.row_reportitems_name, R.id.row_reportitems_quantity, R.id.row_reportitems_editq});

		listViewReportItems_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// columnIndex is the cursor column index, fixed by the column order of both queries: 1
			// isgroup, 2 name, 4 quantity, 6 facing.
			public final boolean setViewValue(final View view, final Cursor cursor, int columnIndex) {
				switch (columnIndex) {
					case 1: // isgroup
				        if (cursor.getInt(columnIndex)==0) {
				            ((ImageView)view).setImageResource(R.drawable.single);
				        }
				        else {
				            ((ImageView)view).setImageResource(R.drawable.folder_closed);
				        }
				        return true;
					case 2: // name
						if (prefs_widelines) ((TextView)view).setMinLines(2);
						((TextView)view).setTextColor(def_textcolor);
				    	// Names turn red when the row's goods_ctypes value is positive, meaning
				    	// the good has a row for the client type.
				    	if (ctype>0) if (cursor.getInt(ctype)>0) ((TextView)view).setTextColor(Common.color_red);
						break;
					case 4:
						if (prefs_facingonly) {
							view.setVisibility(View.GONE);
							return true;
						}
						final int position = cursor.getPosition();
						// The summary reads quantity, facing, price, photo count and is shown when
						// any of six values is set; quantity 2 with one photo shows 2, , , 1.
						if (textQuantity[position].length() + 
						    textFacing[position].length() +
						    textPrice[position].length() +
						    textPrice2[position].length() +
						    textPrice3[position].length() +
						    textPhoto[position].length() > 0) {
							((TextView)view).setText(textQuantity[position] + ", " + textFacing[position] + ", " + textPrice[position] + ", " + textPhoto[position]);
						}
						else ((TextView)view).setText("");
						return true;
					case 6:
						final View parent = (View)view.getParent().getParent();
						// The facing field is shown only in facing mode and only for goods; cursor
						// column 1 is isgroup.
						if (prefs_facingonly && cursor.getInt(1)<=0) {
							view.setVisibility(View.VISIBLE);
							final int f_position = cursor.getPosition();
							final int good = cursor.getInt(cursor.getColumnIndex("extid"));
							if (open_view_only)
								view.setFocusable(false);
							else {
								view.setFocusable(true);
								// Touch listeners only record which row the keypad targets and
								// return false, so normal touch handling continues.
								view.setOnTouchListener(new View.OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN) {
											contvalues.clear();
											contvalues.put("position", f_position);
											contvalues.put("good",good);
										}
										return false;
									}
								});
								// Touching anywhere on the row, two levels up from the field, also
								// selects it and moves focus to the facing field.
								parent.setOnTouchListener(new View.OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN) {
											contvalues.clear();
											contvalues.put("position", f_position);
											contvalues.put("good",good);
											v.clearFocus();
											view.requestFocus();
										}
										return false;
									}
								});
							}
							if (textFacing[f_position].length()>0) ((TextView)view).setText(textFacing[f_position]);
							else ((TextView)view).setText("");
							viewFacing[f_position] = (TextView)view;
							return true;
						}
						// Reused rows lose the facing field and its listeners when they do not
						// show an editable good.
						view.setVisibility(View.GONE);
						view.setOnTouchListener(null);
						parent.setOnTouchListener(null);
						return true;
				}
				return false;
			} });
		
		listView_ReportItems = (ListView)findViewById(R.id.listView_ReportItems);
		listView_ReportItems.setFastScrollEnabled(true);
		listView_ReportItems.setAdapter(listViewReportItems_Adapter);
	    if (prefs.getBoolean(getString(R.string.prefs_hidescrollbar),false)) {
	    	listView_ReportItems.setVerticalScrollBarEnabled(false);
	    	listView_ReportItems.setFastScrollEnabled(false);
	    }
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        findViewById(R.id.imageView_goods_repSearchON).setOnClickListener(new View.OnClickListener(){
			public final void onClick(View v) {
				// Search is not offered for filter -3.
				if (Common.filterArray[goods_filter]==-3) return;
        		findViewById(R.id.linearLayout_goods_repHeader).setVisibility(View.GONE);
	    		findViewById(R.id.linearLayout_goods_repSearch).setVisibility(View.VISIBLE);
				search_on = true;
				search_name = "";					
        		imm.toggleSoftInput(2, 0);
			    ((EditText) findViewById(R.id.editText_goods_repSearch)).setText("");
			    if (!prefs_local_search_goods) {
			    	goods_parent = TOP_PARENT_ID;
			    	listView_reportitemsOpen_Adapter.setParent(goods_parent);
			    }

				// The list stays empty until a term is entered; the arrays keep their old content,
				// but no row reads them.
				listViewReportItems_Adapter.changeCursor(null);
				listViewReportItems_Adapter.notifyDataSetChanged();
				if (!findViewById(R.id.editText_goods_repSearch).isFocused()) findViewById(R.id.editText_goods_repSearch).requestFocus();
	        }
		});
        
    	findViewById(R.id.imageView_goods_repSearchOFF).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
        		findViewById(R.id.linearLayout_goods_repSearch).setVisibility(View.GONE);
        		findViewById(R.id.linearLayout_goods_repHeader).setVisibility(View.VISIBLE);
				search_on = false;
				search_name = "";					
        		imm.hideSoftInputFromWindow(v.getWindowToken(),0);

				// Leaving search rebuilds the list for the current goods_parent.
				listViewReportItems_Adapter.changeCursor(getCursor_listViewGoods());
				listViewReportItems_Adapter.notifyDataSetChanged();
	      }
		});

        if (prefs_search_start) {
	      findViewById(R.id.imageView_goods_repSearchStart).setVisibility(View.VISIBLE);
	      findViewById(R.id.imageView_goods_repSearchStart).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// With the start button the query runs only on press; otherwise every text change
				// reruns it. An empty term shows no rows.
				search_name = Common.getLowerFilter(((EditText) findViewById(R.id.editText_goods_repSearch)).getText());
		        
		        if (search_name.length()==0) listViewReportItems_Adapter.changeCursor(null);
	       		else listViewReportItems_Adapter.changeCursor(getCursor_listViewGoods());
		        
				listViewReportItems_Adapter.notifyDataSetChanged();
			}
		  });
        }
        else ((EditText) findViewById(R.id.editText_goods_repSearch)).addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			public void afterTextChanged(Editable ss) {
				search_name = Common.getLowerFilter(ss);
		        
		        if (search_name.length()==0) listViewReportItems_Adapter.changeCursor(null);
		        else listViewReportItems_Adapter.changeCursor(getCursor_listViewGoods());
		        
		   		listViewReportItems_Adapter.notifyDataSetChanged();
			}
		});
        
		// Editing listeners are attached only for editable reports.
		if (!open_view_only) {
			listView_ReportItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> a, View v, int position, long id) {
					final Cursor cursor = listViewReportItems_Adapter.getCursor(); 
					cursor.moveToPosition(position);
					contvalues.clear();
					contvalues.put("position", position);
					contvalues.put("good",0);
					// A group click descends into it; a good click opens the item editor with the
					// row's current values and stores position and good for onActivityResult.
					if (cursor.getInt(cursor.getColumnIndex("isgroup")) == 1) {
						goods_parent = cursor.getInt(cursor.getColumnIndex("extid"));
						listView_reportitemsOpen_Adapter.setParent(goods_parent);
						refillListView();
					}
					else {
						contvalues.put("good", cursor.getInt(cursor.getColumnIndex("extid")));
						intentQuantity.putExtra("good", cursor.getInt(cursor.getColumnIndex("extid")));
						intentQuantity.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
						intentQuantity.putExtra("quantity", textQuantity[position]);
						intentQuantity.putExtra("facing", textFacing[position]);
				    	intentQuantity.putExtra("price", textPrice[position]);
						intentQuantity.putExtra("price2", textPrice2[position]);
						intentQuantity.putExtra("price3", textPrice3[position]);
				    	intentQuantity.putExtra("info", textInfo[position]);
				    	intentQuantity.putExtra("info2", textInfo2[position]);
				    	intentQuantity.putExtra("dtype", textDtype[position]);
				    	intentQuantity.putExtra("dtype2", textDtype2[position]);
				    	// The report's list id is passed when set, otherwise the current filter
				    	// value.
				    	intentQuantity.putExtra("mx", (GoodsReportActivity.this.mx > 0 ? GoodsReportActivity.this.mx : Common.filterArray[goods_filter]));
				    	intentQuantity.putExtra("client", client_extid);
				    	intentQuantity.putExtra("magazin", magazin_extid);
						startActivityForResult(intentQuantity, REPORTITEM_DIALOG_ID);
					}
				}
			});
			
			// A long press on a good without any values offers to attach the photo named in the
			// lastPhoto preference, then opens the item editor. In every other case it returns
			// false and leaves the long press unconsumed.
			listView_ReportItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
					
					final Cursor goods_cursor = listViewReportItems_Adapter.getCursor();
					goods_cursor.moveToPosition(position);

					if (goods_cursor.getInt(goods_cursor.getColumnIndex("isgroup")) == 1) return false;
					if (textQuantity[position].length() +
					    textFacing[position].length() +
					    textPrice[position].length() +
					    textPrice2[position].length() +
					    textPrice3[position].length() +
					    textPhoto[position].length() > 0) return false;

			        final String lastPhoto = PreferenceManager.getDefaultSharedPreferences(GoodsReportActivity.this).getString("lastPhoto", "");

			        if (lastPhoto == null || lastPhoto.length() == 0) return false;
			        
		            imageFile = new File(photoDir,lastPhoto);
		            if (!imageFile.exists() || imageFile.length() == 0) return false;
		            
					contvalues.clear();
					contvalues.put("position", position);
					// Position is stored with good 0 while the dialog is open; confirming replaces
					// it with the real good.
					contvalues.put("good",0);

			        new AlertDialog.Builder(GoodsReportActivity.this)
				    .setMessage("Скопировать последнее фото?")
				    .setNegativeButton(R.string.No, null)
				    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
							contvalues.clear();
							contvalues.put("good", goods_cursor.getInt(goods_cursor.getColumnIndex("extid")));
							contvalues.put("name", imageFile.getName());
							contvalues.put("info",  photoDir.getName());
							contvalues.put("size", imageFile.length());
							// Inserts another scratch photo row that points at the same file,
							// attached to this good.
							db.getWritableDatabase().insert(TEMP_TABLE_PHOTO, null, contvalues);

							contvalues.clear();
							contvalues.put("position", position);
							contvalues.put("good", goods_cursor.getInt(goods_cursor.getColumnIndex("extid")));
					
							intentQuantity.putExtra("good", goods_cursor.getInt(goods_cursor.getColumnIndex("extid")));
							intentQuantity.putExtra("name", goods_cursor.getString(goods_cursor.getColumnIndex("name")));
							intentQuantity.putExtra("quantity", textQuantity[position]);
							intentQuantity.putExtra("facing", textFacing[position]);
					    	intentQuantity.putExtra("price", textPrice[position]);
							intentQuantity.putExtra("price2", textPrice2[position]);
							intentQuantity.putExtra("price3", textPrice3[position]);
					    	intentQuantity.putExtra("info", textInfo[position]);
					    	intentQuantity.putExtra("info2", textInfo2[position]);
					    	intentQuantity.putExtra("dtype", textDtype[position]);
					    	intentQuantity.putExtra("dtype2", textDtype2[position]);
					    	intentQuantity.putExtra("mx", (GoodsReportActivity.this.mx > 0 ? GoodsReportActivity.this.mx : Common.filterArray[goods_filter]));
					    	intentQuantity.putExtra("client", client_extid);
					    	intentQuantity.putExtra("magazin", magazin_extid);
							startActivityForResult(intentQuantity, REPORTITEM_DIALOG_ID);
				        }

				    })
				    .show();			        
			        
			        return true;
			}});
		}
        
        // A new report with no client opens the header screen at once. A recreated activity
        // reloads the list through WaitTask with a progress dialog; otherwise the list is reloaded
        // unless the filter value is -4, where the cursor the adapter got above stays.
        if (isnew & client_extid==0) findViewById(R.id.button_goods_report_header).performClick();
        else if (savedInstanceState != null) {
        	pd_refillListView = new ProgressDialog(this);
    		new WaitTask(pd_refillListView) {
    			@Override
    			public void Run() throws Exception {
    			}

    			@Override
    			public void onFinish(String errstr) {
                    refillListView();
    			}
    			
    		}.execute("");
        }
		else if (Common.filterArray[goods_filter]!=-4) refillListView();
	}
	
    @Override
	protected final void onDestroy() {
		// lastPhoto is cleared, so the long-press copy finds nothing until it is set again;
		// location updates stop and the list cursor is closed.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("lastPhoto", "");
		editor.commit();

		if (pd_refillListView!=null) pd_refillListView.dismiss();
		Common.enableLocationsUpdates(locationManager,false);
		try {listViewReportItems_Adapter.getCursor().close();} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	protected final void onResume() {
		super.onResume();

    	// With the tracking preference on, the screen closes whenever the allowed location
    	// providers do not include GPS.
    	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking),false) && 
    		!android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains(LocationManager.GPS_PROVIDER)) {
			finish();
	    	return;
    	}

    	if (newip.equals(getString(R.string.demomode)) && client_extid!=0)
    		Toast.makeText(this, "Перемещаясь по каталогу выбирайте позиции номенклатуры", Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds the save dialog. Cancel keeps editing; No discards as the unchanged-report path does;
	 * Yes requires a client and then, in one transaction, writes the header, replaces the report's
	 * items, photos and places with the scratch rows and drops the scratch tables.
	 */
	private final void prepareCloseDialog() {
	    closeDialog = new AlertDialog.Builder(this)
		.setTitle("Сохранить изменения?")
		.setNegativeButton(R.string.Cancel, null)
		.setNeutralButton(R.string.No, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	    		imm.hideSoftInputFromWindow(button_goods_filter.getWindowToken(),0);
	    		
				if (isnew & use_photo) {
					Cursor cursor_photo = db.getReadableDatabase().rawQuery("SELECT name FROM " + TEMP_TABLE_PHOTO,null);
					while (cursor_photo.moveToNext()) {
			            imageFile = new File(photoDir,cursor_photo.getString(0));
						if (imageFile.exists()) imageFile.delete();
					}
					cursor_photo.close();
				}
				db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);			
				db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PHOTO);	
				db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PLACES);	
		    	if (isnew) if (!myLog.inDemoMode(GoodsReportActivity.this)) myLog.add(GoodsReportActivity.this,"goods_reports",goods_report_number,R.string.log_doc_notsave, goods_report_id + "","");
				setResult(RESULT_CANCELED);
				finish();
	        }
	    })
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {

		    try {
	    		if (PreferenceManager.getDefaultSharedPreferences(GoodsReportActivity.this).getBoolean(getString(R.string.prefs_auto_time), false)) {
	    			if (Settings.System.getString(getContentResolver(),Settings.System.AUTO_TIME).contentEquals("0"))
	    				Settings.System.putString(getContentResolver(),Settings.System.AUTO_TIME,"1");
	    			if (Settings.System.getString(getContentResolver(),Settings.System.AUTO_TIME_ZONE).contentEquals("0"))
	    				Settings.System.putString(getContentResolver(),Settings.System.AUTO_TIME_ZONE,"1");
	    		}
	    	}
	    	catch (Exception e) {}
    		imm.hideSoftInputFromWindow(button_goods_filter.getWindowToken(),0);

        	if (client_extid==0) {
	    		new AlertDialog.Builder(GoodsReportActivity.this).setMessage("Не указан Контрагент!").show();
	    		return;
	    	}

            SQLiteDatabase db_WriteDB;
            db_WriteDB = db.getWritableDatabase();
            db_WriteDB.beginTransaction();
			Cursor cursor;
			
			contvalues.clear();
			// Saving sets sent to 0 and extid to empty, and records the save time in ddate2.
			contvalues.put("sent", 0);
			contvalues.put("extid", "");
			contvalues.put("number", goods_report_number);
			contvalues.put("ddate", goods_report_date);
			contvalues.put("client", client_extid);
			contvalues.put("magazin", magazin_extid);
			contvalues.put("info", Common.prepareComment(info));
			contvalues.put("dtype", dtype_extid);
			contvalues.put("dtype2",dtype2_extid);
			contvalues.put("mx", mx);
			contvalues.put("ddate2", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
			// Update first; a new report is inserted with its precomputed id.
			if(db_WriteDB.update("goods_reports", contvalues, "id=" + goods_report_id,null) == 0) {
				contvalues.put("id", goods_report_id);
				db_WriteDB.insert("goods_reports", null, contvalues);
			}

			// Saved items are deleted and rewritten from the scratch rows.
			db_WriteDB.execSQL("DELETE FROM goods_reports_items WHERE id=" + goods_report_id);
			
			cursor = db.getReadableDatabase().rawQuery("SELECT * FROM " + TEMP_TABLE,null);
			final int indx1 = cursor.getColumnIndex("good");
			final int indx2 = cursor.getColumnIndex("quantity");
			final int indx3 = cursor.getColumnIndex("facing");
			final int indx4 = cursor.getColumnIndex("price");
			final int indx4a = cursor.getColumnIndex("price2");
			final int indx4b = cursor.getColumnIndex("price3");
			final int indx5 = cursor.getColumnIndex("info");
			final int indx5a = cursor.getColumnIndex("info2");
			final int indx6 = cursor.getColumnIndex("dtype");
			final int indx7 = cursor.getColumnIndex("dtype2");
			contvalues.clear();
			// id is set once; each row overwrites every other key.
			contvalues.put("id", goods_report_id);
			while (cursor.moveToNext()) {
				contvalues.put("good", cursor.getInt(indx1));
				contvalues.put("quantity", cursor.getFloat(indx2));
				contvalues.put("facing", cursor.getFloat(indx3));
				contvalues.put("price", cursor.getFloat(indx4));
				contvalues.put("price2", cursor.getFloat(indx4a));
				contvalues.put("price3", cursor.getFloat(indx4b));
				contvalues.put("info", cursor.getString(indx5));
				contvalues.put("info2", cursor.getString(indx5a));
				contvalues.put("dtype", cursor.getString(indx6));
				contvalues.put("dtype2", cursor.getString(indx7));
				db_WriteDB.insert("goods_reports_items", null, contvalues);
			}
			cursor.close();	
			
			db_WriteDB.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE);
			
			db_WriteDB.execSQL("DELETE FROM goods_reports_photos WHERE id=" + goods_report_id);								
	        Cursor cursor_photo = db.getReadableDatabase().rawQuery("SELECT * FROM " + TEMP_TABLE_PHOTO ,null);
			final int ixgood = cursor_photo.getColumnIndex("good");
			final int ixname = cursor_photo.getColumnIndex("name");
			final int ixinfo = cursor_photo.getColumnIndex("info");
			final int ixsize = cursor_photo.getColumnIndex("size");
			contvalues.clear();
			contvalues.put("id", goods_report_id);
			contvalues.put("sent", 0);
			while (cursor_photo.moveToNext()){
	            imageFile = new File(photoDir,cursor_photo.getString(ixname));
				// Only photo rows whose file exists and is non-empty are saved, each with sent 0.
				if (imageFile.exists()) {
					if (imageFile.length() == 0) continue;
					contvalues.put("good", cursor_photo.getInt(ixgood));
					contvalues.put("name", cursor_photo.getString(ixname));
					contvalues.put("info", cursor_photo.getString(ixinfo));
					contvalues.put("size", cursor_photo.getString(ixsize));
					db_WriteDB.insert("goods_reports_photos", null, contvalues);
				}
	        }
	        cursor_photo.close();	
			
	        db_WriteDB.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PHOTO);
	        
	        
			db_WriteDB.execSQL("DELETE FROM goods_reports_places WHERE id=" + goods_report_id);								
			cursor = db.getReadableDatabase().rawQuery("SELECT * FROM " + TEMP_TABLE_PLACES,null);
			int p6indx1 = cursor.getColumnIndex("good");
			int p6indx2 = cursor.getColumnIndex("place");
			int p6indx3 = cursor.getColumnIndex("facing");
			int p6indx4 = cursor.getColumnIndex("info");
			contvalues.clear();
			contvalues.put("id", goods_report_id);
			while (cursor.moveToNext()) {
				contvalues.put("good", cursor.getInt(p6indx1));
				contvalues.put("place", cursor.getInt(p6indx2));
				contvalues.put("facing", cursor.getFloat(p6indx3));
				contvalues.put("info", cursor.getString(p6indx4));
				db_WriteDB.insert("goods_reports_places", null, contvalues);
			}
			cursor.close();	
			db_WriteDB.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_PLACES);
			
			if (isnew) {
				// For a new report, locations are saved only when the mock_location setting reads
				// 0; updates stop either way.
				if ("0".equals(android.provider.Settings.Secure.getString(GoodsReportActivity.this.getContentResolver(), "mock_location")))
					Common.saveLocations(db_WriteDB,"goods_reports",goods_report_number,goods_report_date,telephonyManager);
				Common.enableLocationsUpdates(locationManager,false);
			}
			
			try {
				db_WriteDB.setTransactionSuccessful();
			}
			finally {
				db_WriteDB.endTransaction();	
			}
	    	// The log entry carries the report's mx value.
	    	if (!myLog.inDemoMode(GoodsReportActivity.this)) myLog.add(GoodsReportActivity.this,"goods_reports",goods_report_number,R.string.log_doc_save,mx + "",((TextView)findViewById(R.id.textView_goods_report_client)).getText() + "");

	    	setResult(RESULT_OK);
			finish();
			return;
        }
      		}).create();
	}
	
	/**
	 * Makes sure the tables exist, then swaps in a fresh cursor while the list is detached;
	 * reattaching the adapter makes the list rebuild every row from the new cursor and arrays.
	 */
	private final void refillListView() {
		CreateTempTable(false);
		
		listView_ReportItems.setAdapter(null);
		listViewReportItems_Adapter.changeCursor(getCursor_listViewGoods());		
		listView_ReportItems.setAdapter(listViewReportItems_Adapter);
	}

	
}
