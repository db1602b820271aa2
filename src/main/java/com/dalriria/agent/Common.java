/*
 * Static helpers and shared state for an Android app working with orders, clients and goods: they
 * build filter and group lists from SQLite, track GPS, network and GSM positions, scale text sizes
 * and drive a shared document-list screen. init_listDocsActivity binds one activity's views into
 * static fields. After that, refillDocsListView, the date pickers, the client filter and
 * onListActivityResult all rebuild the list from those fields and from the current client/magazin
 * choice. A single static StringBuilder is reused by most methods as scratch space. It also
 * carries the clicked document's title from the list click to onPrepareDialogList, so nothing may
 * reset it between those two calls. initLocations must run before enableLocationsUpdates, because
 * it creates the listeners that the latter registers and removes.
 */
package com.dalriria.agent;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.Track.TrackService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class Common {

	/**
	 * Activity whose views init_listDocsActivity binds into the static fields below; the list,
	 * dialogs and totals built here all use it as their Context.
	 */
	public static Activity listDocsActivity;
	public static OrderActivity orderActivity;

	/**
	 * Dialog ids passed to Activity.showDialog; the owning activity creates the dialogs, and
	 * onPrepareDialogList sets the titles of the select and delete ones.
	 */
	public static final int ADD_DOC_DIALOG_ID = 404;
	public static final int SELECT_DOC_DIALOG_ID = 402;
	public static final int DELETE_DOC_DIALOG_ID = 403;
	public static final int GPS_DIALOG_ID = 405;

	/**
	 * Request codes for startActivityForResult, handled when the result comes back through
	 * onListActivityResult.
	 */
	public static final int CALLED_DOC_ACTIVITY = 401;
	public static final int CALLED_CLIENT_SELECTION = 406;

	public static final int TOP_PARENT_ID = 0;
	/**
	 * Negative pseudo-ids for the fixed first slots of filterArray; fill_mx_array appends the ids
	 * read from mxs and totals after them.
	 */
	public static final int FILTER_PRICE = -1, FILTER_STOCK = -2, FILTER_ORDER = -3, FILTER_CTYPE = -4, FILTER_HISTORY = -5;

	public static int color_blind, color_noblind, color_nowhite, color_red, color_green, color_redgreen, color_yellow,
			color_black, color_white, color_darkred, color_darkblue, color_ctype, color_lightblue, color_lightred,
			color_orange;

	public static int[] units;
	public static float quantityTextSize, headerTextSize, mainTextSize, smallTextSize, historyTextSize;

	public static String[] textPrice, textSum, textDiscount, textQuantity, textProfit, textUpcount, historyArray;
	public static float dtype_discount1, dtype_discount2, discount;

	public static String client_name, magazin_name;

	public static Cursor goods_cursor;
	public static long docCurrent;
	/**
	 * Reused by saveLocations for both inserts; it is cleared before each row so no column carries
	 * over from one row to the next.
	 */
	private static final ContentValues contvalues = new ContentValues();

	public static int[] group1_id;
	public static String[] group1_name;
	public static int group1_p;

	/**
	 * The latest network fix and the first GPS fix within gps_accuracy; saveLocations falls back
	 * from GPS to network.
	 */
	public static Location location_gps = null, location_net = null;

	/**
	 * Sent flag of the document last clicked in the list, stored together with docCurrent; the
	 * dialogs and the resend confirmation work on these two values.
	 */
	public static short docSent = 0;
	public static int client_extid = 0, magazin_extid = 0;
	/**
	 * GSM signal value written by the phone listener in initLocations and stored with each
	 * gsmlocations row.
	 */
	private static int signalStrength = 0;
	/**
	 * Record which providers enableLocationsUpdates registered, so that disabling removes only
	 * those listeners.
	 */
	private static boolean GPS_ENABLED = false, NETWORK_ENABLED = false;
	private static LocationListener netLocationListener, gpsLocationListener;
	public static int gps_accuracy;

	public static int ci_extid = -1, ci_isgroup = -1, ci_name = -1, ci_amount = -1, ci_price = -1, ci_discount = -1,
			ci_quantity = -1, ci_dsum = -1, ci_unit = -1, ctype = -1, ci_photo = -1, ci_unitname = -1, ci_useunits = -1,
			ci_qctype = -1, ci_good_info = -1, ci_total_goods_id = -1;
	public static final ArrayList<String> photoList = new ArrayList<String>();
	public static final ArrayList<Integer> positionList = new ArrayList<Integer>();
	public static final HashMap<Integer, Long> historyOrder = new HashMap<Integer, Long>();
	public static final HashMap<Integer, String> historyQuantity = new HashMap<Integer, String>();
	public static final HashMap<Integer, String[]> historyMap = new HashMap<Integer, String[]>();
	public static final HashMap<Integer, String[]> reportMap = new HashMap<Integer, String[]>();
	/**
	 * Shared scratch buffer that nearly every method resets before use; any call that resets it
	 * between two uses overwrites the earlier content.
	 */
	private static final StringBuilder stringBuilder = new StringBuilder();
	/**
	 * Cap on the text length kept by prepareComment.
	 */
	private static final int MAX_INFO_LENGTH = 200;

	public static final HashMap<Integer, Float[]> MapDiscounts0 = new HashMap<Integer, Float[]>();
	public static final HashMap<Integer, ArrayList<Float[]>> MapDiscounts1 = new HashMap<Integer, ArrayList<Float[]>>();

	/**
	 * Cached group paths and names for the goods directory; fillGroupMap reuses them while
	 * saved_hide_opened matches the requested mode.
	 */
	public static HashMap<Integer, int[]> goodsGroupMap = new HashMap<Integer, int[]>();
	public static HashMap<Integer, CharSequence> goodsGroupNameMap = new HashMap<Integer, CharSequence>();
	private static boolean saved_hide_opened = false;

	private static int[] magazinsArray0;
	private static String[] magazinsArray1;

	/**
	 * Parallel arrays: filterArray[i] is the id behind the spinner label filterName[i], and
	 * fill_mx_array rebuilds both together.
	 */
	public static int[] filterArray = { FILTER_PRICE, FILTER_STOCK, FILTER_ORDER };
	public static String[] filterName = { "ПРАЙС", "СКЛАД", "ВЫБРАН" };
	/**
	 * Preference flags loaded by init_listDocsActivity; they decide which extra totals
	 * refillDocsListView computes and which columns the row binder fills.
	 */
	private static boolean prefs_total_quantity = false, prefs_showpsum = false, prefs_showprofitsum = false,
			prefs_pkofirmtotal = false;
	private static TextView row_docsList_total, row_docsList_sum, row_docsList_psum, row_docsList_profitsum,
			row_docsList_dateFrom, row_docsList_dateTo, header_docs_name;
	public static boolean filter_on;
	private static Intent intentClientSelection;
	private static SimpleCursorAdapter listViewDocs_Adapter;
	private static ListView listViewDocs;
	private static DecimalFormat decimalFormat;
	private static String docs_name;
	private static View docsList_totals;
	/**
	 * Maps a firm extid to the colour used for its sums; it is filled only when prefs_pkofirmtotal
	 * is on.
	 */
	private static HashMap<String, Integer> firmColorMap;
	private static ViewGroup layout_firmTotal = null;

	/**
	 * Rebuilds filterArray/filterName and returns the index to select. Layout: slots 0..2 hold
	 * fixed filters, slot 3 holds history when ORDER_FILTER is 1, then come the mxs rows, then one
	 * slot per add_totals. Example: 2 mxs rows, ORDER_FILTER 1 and add_totals 1 give size 2+3+1+1
	 * = 7. Slots 4 and 5 then hold mxs ids and slot 6 holds a total. arrayID is the previous
	 * selection index, and its id is read from the old array before the rebuild.
	 */
	public static int fill_mx_array(final SQLiteDatabase db, int clientid, int magazinid, int arrayID, TextView spinnerTextView,
			final int PKO_FILER, final int ORDER_FILTER) {

		// An arrayID outside the old array leaves -1, meaning no id is selected yet.
		int selected_filter_id = -1;
		try {
			selected_filter_id = filterArray[arrayID];
		} catch (Exception e) {
		}

		// AND binds tighter than OR, so rows with client=0 are always included, and the magazin
		// test only narrows the client's own rows.
		StringBuilder sql = new StringBuilder().append(
				"SELECT mxs.id, mxs.name, client, magazin FROM mx_clients LEFT JOIN (SELECT id, name FROM mxs) AS mxs ON "
						+ "mx_clients.id = mxs.id WHERE client=0");
		if (clientid != 0) {
			sql.append(" OR client=").append(clientid);
			if (magazinid != 0) {
				sql.append(" AND (magazin=0 OR magazin=").append(magazinid).append(")");
			}
		}
		sql.append(" ORDER BY client DESC, magazin DESC, mxs.name ASC");

		Cursor c = db.rawQuery(sql.toString(), null);
		// ORDER_FILTER is added as a slot count, so it is expected to be 0 or 1. add_totals has to
		// equal the number of rows in totals, since the last loop writes one slot per row starting
		// at size - add_totals.
		int size = c.getCount() + 3 + ORDER_FILTER + add_totals;
		int i;
		filterArray = new int[size];
		filterArray[0] = FILTER_PRICE;
		filterArray[1] = FILTER_STOCK;
		filterArray[2] = FILTER_ORDER;
		filterName = new String[size];
		filterName[0] = "ПРАЙС";
		filterName[1] = "СКЛАД";
		filterName[2] = "ВЫБРАН";
		if (PKO_FILER == 1) {
			filterArray[1] = FILTER_CTYPE;
			filterName[0] = "КАТАЛОГ";
			filterName[1] = "ПРИОРИТЕТ";
			filterName[2] = "ВЫБРАН";
		}
		if (ORDER_FILTER == 1) {
			filterArray[3] = FILTER_HISTORY;
			filterName[3] = "ИСТОРИЯ";
		}
		while (c.moveToNext()) {
			i = c.getPosition() + 3 + ORDER_FILTER;
			filterArray[i] = c.getInt(0);
			filterName[i] = c.getString(1);
			// Index 2 (ВЫБРАН) keeps its selection. Otherwise a row bound to this client and shop
			// wins. Next comes the first generic row (client 0, magazin 0), but only while no id
			// is chosen. Failing both, the slot still holding the earlier id is kept.
			if (arrayID != 2) {
				if (c.getInt(2) == clientid && c.getInt(3) == magazinid) {
					selected_filter_id = filterArray[i];
					arrayID = i;
				} else if (c.getInt(2) == 0 && c.getInt(3) == 0 && selected_filter_id < 0) {
					selected_filter_id = filterArray[i];
					arrayID = i;
				} else if (filterArray[i] == selected_filter_id) {
					arrayID = i;
				}
			}
		}
		c.close();
		// Totals ids are shifted by the largest mxs id, so they cannot equal an mxs id in
		// filterArray; for example, a maximum of 12 makes total 1 appear as 13.
		c = db.rawQuery("SELECT MAX(id) FROM mxs", null);
		max_mx_id = 0;
		if (c.moveToFirst()) {
			max_mx_id = c.getInt(0);
		}
		c.close();
		c = db.rawQuery("SELECT id, name FROM totals ORDER BY id ASC", null);
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				i = c.getPosition() + (size - add_totals);
				filterArray[i] = c.getInt(0) + max_mx_id;
				filterName[i] = c.getString(1);
			}
		}
		c.close();
		spinnerTextView.setText(filterName[arrayID]);
		return arrayID;
	}

	/**
	 * Builds, for each group extid, the path of group ids from the top down to that group, plus
	 * its name, and hands both maps to adapt. For goods, the result is cached in static maps and
	 * reused while hideOpened is unchanged. An adapt of null only fills or reuses that cache. Key
	 * -2 is a fixed Задачи entry. Routes also get a -1 entry, and all their rows are read with
	 * parent 0, so each route is top-level.
	 */
	public static void fillGroupMap(SQLiteDatabase db, String spr, OpenGroupAdapter adapt, final boolean hideOpened) {
		if (spr.equals("goods") && goodsGroupNameMap.size() > 0 && saved_hide_opened == hideOpened) {
			if (adapt != null) {
				adapt.groupMap = goodsGroupMap;
				adapt.groupNameMap = goodsGroupNameMap;
			}
			return;
		}
		HashMap<Integer, int[]> groupMap = new HashMap<Integer, int[]>();
		HashMap<Integer, CharSequence> groupNameMap = new HashMap<Integer, CharSequence>();
		HashMap<Integer, Integer> parentMap = new HashMap<Integer, Integer>();
		ArrayList<Integer> gids = new ArrayList<Integer>();
		int i;
		Cursor c;

		groupNameMap.put(-2, "Задачи");
		groupMap.put(-2, new int[] { -2 });

		if (spr.equals("routes")) {
			c = db.rawQuery("SELECT extid, 0 as parent, name FROM " + spr, null);
			groupNameMap.put(-1, "Все контрагенты");
			groupMap.put(-1, new int[] { -1 });
		} else {
			c = db.rawQuery("SELECT extid, parent, name FROM " + spr + " WHERE isgroup=1", null);
		}
		while (c.moveToNext()) {
			i = c.getInt(0);
			gids.add(i);
			groupNameMap.put(i, c.getString(2));
			parentMap.put(i, c.getInt(1));
		}
		c.close();
		// The top parent maps to an empty path.
		groupMap.put(TOP_PARENT_ID, new int[] {});
		for (i = 0; i < gids.size(); i++) {
			int extid = gids.get(i);
			// Example: with the chain 10→5→0 this returns [5], so group 10 maps to [5, 10]. A
			// group whose parent is 0 gets null and maps to [itself].
			ArrayList<Integer> parents = find_group_parents(extid, parentMap, null);
			if (parents == null) {
				groupMap.put(extid, new int[] { extid });
			} else {
				// With hideOpened, a group three or more levels deep keeps only its top ancestor
				// and itself. For example, 20→10→5→0 maps to [5, 20] instead of [5, 10, 20].
				if (hideOpened && parents.size() > 1) {
					groupMap.put(extid, new int[] { parents.get(0), extid });
				} else {
					parents.add(extid);
					int[] a = new int[parents.size()];
					for (int j = 0; j < parents.size(); j++) {
						a[j] = parents.get(j);
					}
					groupMap.put(extid, a);
				}
			}
		}
		if (spr.equals("goods")) {
			goodsGroupMap = groupMap;
			goodsGroupNameMap = groupNameMap;
			saved_hide_opened = hideOpened;
		}
		if (adapt != null) {
			adapt.groupMap = groupMap;
			adapt.groupNameMap = groupNameMap;
		}
	}

	/**
	 * Walks parentMap upward from good_id, inserting each parent at the front so that the list
	 * runs from the top group down. It returns the list it was given (null on the first call) when
	 * the id has no parent or has parent 0. The chain has to end in 0 or in an id missing from
	 * parentMap, because recursion stops only there.
	 */
	public static ArrayList<Integer> find_group_parents(int good_id, HashMap<Integer, Integer> parentMap,
			ArrayList<Integer> parents) {
		int parent_id = 0;
		if (parentMap.get(good_id) != null) {
			parent_id = parentMap.get(good_id);
		}
		if (parent_id == 0) {
			return parents;
		}
		if (parents == null) {
			parents = new ArrayList<Integer>();
		}
		parents.add(0, parent_id);
		return find_group_parents(parent_id, parentMap, parents);
	}

	/**
	 * Closes the list cursor; init_listDocsActivity must have run first, since the adapter is
	 * created there.
	 */
	public static void destroy_listDocsActivity() {
		listViewDocs_Adapter.getCursor().close();
	}

	/**
	 * Starts or stops location listening. Enabling clears both stored fixes, then registers the
	 * GPS listener with no time or distance limit and the network listener every 1000 ms. Each
	 * flag is set only when its registration succeeds; a missing provider or an exception leaves
	 * it false. Disabling removes only the listeners whose flag is set. The listener objects come
	 * from initLocations.
	 */
	public static void enableLocationsUpdates(LocationManager locationManager, boolean enabled) {
		if (enabled) {
			location_gps = null;
			location_net = null;
			if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				try {
					location_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					location_gps = null;
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
					GPS_ENABLED = true;
				} catch (Exception e) {
					GPS_ENABLED = false;
				}
			} else {
				GPS_ENABLED = false;
			}
			if (locationManager != null && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
				try {
					location_net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					location_net = null;
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
							netLocationListener);
					NETWORK_ENABLED = true;
				} catch (Exception e) {
					NETWORK_ENABLED = false;
				}
			} else {
				NETWORK_ENABLED = false;
			}
		} else {
			if (GPS_ENABLED) {
				GPS_ENABLED = false;
				if (locationManager != null) {
					locationManager.removeUpdates(gpsLocationListener);
				}
			}
			if (NETWORK_ENABLED) {
				NETWORK_ENABLED = false;
				if (locationManager != null) {
					locationManager.removeUpdates(netLocationListener);
				}
			}
		}
	}

	/**
	 * Turns the typed filter into a lower-case SQL LIKE pattern: words separated by spaces become
	 * %-joined parts, and single quotes are stripped. Input made only of spaces and quotes returns
	 * an empty string. Example: " Abc  de'f " yields %abc%def%%, because the trailing space adds a
	 * % before the closing one.
	 */
	public static String getLowerFilter(Editable editFilter) {
		if (editFilter.toString().trim().replace("'", "").length() == 0) {
			return "";
		}
		stringBuilder.setLength(0);
		stringBuilder.append('%');
		boolean empty = true;
		for (int i = 0; i < editFilter.length(); i++) {
			// empty tracks whether a % was just written, so a run of spaces collapses into one %,
			// and leading spaces add none.
			if (editFilter.charAt(i) != ' ') {
				stringBuilder.append(editFilter.charAt(i));
				empty = false;
			} else {
				if (!empty) {
					stringBuilder.append('%');
					empty = true;
				}
			}
		}
		stringBuilder.append('%');
		return stringBuilder.toString().replace("'", "").toLowerCase();
	}

	/**
	 * Parses a number typed with a comma or a dot as decimal mark, cutting it (not rounding it) to
	 * after decimal places. Example: "12,345" gives 12.34 with after 2 and 12 with after 0. Text
	 * that cannot be parsed returns 0.
	 */
	public static float getQuantity(String str, int after) {
		int i;
		stringBuilder.setLength(0);
		stringBuilder.append(str);
		i = stringBuilder.indexOf(",");
		while (i != -1) {
			stringBuilder.replace(i, i + 1, ".");
			i = stringBuilder.indexOf(",");
		}
		// indexOf > 0, so a leading dot is left as it is. When there are fewer decimals than
		// after, setLength pads with NUL characters, which Float.parseFloat trims away.
		if (stringBuilder.indexOf(".") > 0) {
			if (after == 0) {
				stringBuilder.setLength(stringBuilder.indexOf("."));
			} else {
				stringBuilder.setLength(stringBuilder.indexOf(".") + after + 1);
			}
		}
		float result = 0;
		try {
			result = Float.parseFloat(stringBuilder.toString());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Offset added to totals ids in filterArray; fill_mx_array sets it.
	 */
	public static int max_mx_id = 0;
	public static HashMap<Integer, String[]> total_photo_map = new HashMap<Integer, String[]>();
	public static HashMap<Integer, Integer> total_color1_map = new HashMap<Integer, Integer>();
	public static HashMap<Integer, Integer> total_color2_map = new HashMap<Integer, Integer>();
	/**
	 * Number of totals slots that fill_mx_array appends; when it is above 0, the orders list also
	 * shows per-total sums.
	 */
	public static int add_totals = 0;
	private static AlertDialog totals_dialog;
	private static TableLayout totals_table = null;
	/**
	 * For each order id, the formatted sum for each showsum total, indexed like totals_showsum_id;
	 * callers clear it before calling fill_orders_totals.
	 */
	private static HashMap<Long, String[]> orders_totals = new HashMap<Long, String[]>();
	private static int[] totals_showsum_id;

	/**
	 * For the totals with showsum set, sums each order's orders_goods dsum over the goods linked
	 * to that total, using the same date and client filter as the list. It fills orders_totals for
	 * the row binder and builds totals_table and totals_dialog with one coloured row per total. It
	 * returns early when no total has showsum set, and then the table and dialog from any earlier
	 * call remain.
	 */
	private static void fill_orders_totals() {
		SQLiteDatabase mDb = mdbOpenHelper.getInstance(listDocsActivity).getReadableDatabase();
		int i = 0;
		Cursor cur = mDb.rawQuery("SELECT id, name FROM totals WHERE showsum = 1 ORDER BY id ASC", null);
		i = cur.getCount();
		if (i == 0) {
			cur.close();
			return;
		}
		totals_showsum_id = new int[i];
		String[] totals_showsum_name = new String[i];
		double[] totals_showsum = new double[i];
		HashMap<Integer, Integer> totals_showsum_map = new HashMap<Integer, Integer>();
		while (cur.moveToNext()) {
			i = cur.getPosition();
			totals_showsum_id[i] = cur.getInt(0);
			totals_showsum_name[i] = cur.getString(1);
			totals_showsum[i] = 0;
			totals_showsum_map.put(cur.getInt(0), i);
		}
		cur.close();

		stringBuilder.setLength(0);
		stringBuilder.append(row_docsList_dateFrom.getText());
		stringBuilder.append(row_docsList_dateTo.getText());
		// Both date views hold dd.mm.yyyy, so the two texts joined give 20 characters: offsets 0-9
		// are the start and 10-19 the end. The trailing 0 makes the upper bound cover the whole
		// end day, because ddate YYYY-MM-DD hh:mm sorts below YYYY-MM-DD0, a space sorting before
		// '0'. Unsent documents are included whatever their date.
		String dateFilter = "(sent = 0 OR ddate BETWEEN '" + stringBuilder.substring(6, 10) // yyyy
				+ "-" + stringBuilder.substring(3, 5) // mm
				+ "-" + stringBuilder.substring(0, 2) // dd
				+ "' AND '" + stringBuilder.substring(16, 20) // yyyy
				+ "-" + stringBuilder.substring(13, 15) // mm
				+ "-" + stringBuilder.substring(10, 12) + "0')"; // dd
		String query = "SELECT orders_goods.id, total_goods.id, SUM(orders_goods.dsum)"
				+ " FROM orders_goods INNER JOIN " + "(SELECT id, good FROM total_goods WHERE id IN (SELECT id FROM totals WHERE showsum = 1)) AS total_goods "
				+ "ON total_goods.good = orders_goods.good "
				+ "WHERE orders_goods.id IN (SELECT id FROM orders WHERE " + dateFilter
				+ (filter_on ? " AND client=" + client_extid : "")
				+ (filter_on && magazin_extid != 0 ? " AND magazin=" + magazin_extid : "") + ")"
				+ " GROUP BY orders_goods.id, total_goods.id";
		cur = mDb.rawQuery(query, null);
		Integer ii = null;
		String[] tmp;
		while (cur.moveToNext()) {
			// Rows whose total is not in the showsum set are skipped.
			ii = totals_showsum_map.get(cur.getInt(1));
			if (ii == null)
				continue;
			i = ii.intValue();
			totals_showsum[i] += cur.getDouble(2);
			tmp = orders_totals.get(cur.getLong(0));
			if (tmp == null) {
				// Each order gets one slot per showsum total; slots without matching goods stay
				// null.
				tmp = new String[totals_showsum_id.length];
			}
			tmp[i] = decimalFormat.format(cur.getDouble(2));
			orders_totals.put(cur.getLong(0), tmp);
		}
		cur.close();

		totals_table = new TableLayout(listDocsActivity);
		for (i = 0; i < totals_showsum_id.length; i++) {
			TextView tv = new TextView(listDocsActivity);
			tv.setTextColor(color_black);
			tv.setTextSize(mainTextSize);
			tv.setText(totals_showsum_name[i]);
			tv.setPadding(0, 0, 5, 0);
			TextView tv1 = new TextView(listDocsActivity);
			tv1.setGravity(Gravity.RIGHT);
			tv1.setTextColor(color_black);
			tv1.setTextSize(mainTextSize);
			tv1.setText(decimalFormat.format(totals_showsum[i]));
			TableRow tr = new TableRow(listDocsActivity);
			tr.addView(tv);
			tr.addView(tv1);
			// Colours follow the total's index, the same scheme the row binder uses for the
			// per-order sums, so each value matches its row in this legend.
			switch (i) {
			case 0:
				tr.setBackgroundColor(color_yellow);
				break;
			case 1:
				tr.setBackgroundColor(color_lightblue);
				break;
			case 2:
				tr.setBackgroundColor(color_green);
				break;
			case 3:
				tr.setBackgroundColor(color_lightred);
				break;
			case 4:
				tr.setBackgroundColor(color_orange);
				break;
			case 5:
				tr.setBackgroundColor(color_red);
				break;
			case 6:
				tr.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
				break;
			case 7:
				tr.setBackgroundColor(Color.rgb(0x00, 0x00, 0xCD));
				break;
			case 8:
				tr.setBackgroundColor(Color.rgb(0x00, 0x64, 0x00));
				break;
			case 9:
				tr.setBackgroundColor(Color.rgb(0x80, 0x00, 0x00));
				break;
			default:
				tr.setBackgroundColor(color_white);
				break;
			}
			totals_table.addView(tr);
		}
		if (orders_totals.size() > 0) {
			docsList_totals.setVisibility(View.VISIBLE);
		} else {
			docsList_totals.setVisibility(View.GONE);
		}
		totals_dialog = new AlertDialog.Builder(listDocsActivity).setView(totals_table).create();
	}

	/**
	 * Binds the document-list screen of activity for the table named spr. It loads preferences and
	 * wires the back button, date pickers, list adapter, click handlers, new-document button and
	 * client filter into static fields, then fills the list once. Every other list method relies
	 * on these fields, so this has to run first for each screen instance.
	 */
	public static void init_listDocsActivity(Activity activity, final String spr) {
		docs_name = spr;
		SharedPreferences prefs = getDefaultSharedPreferences(activity);
		prefs_total_quantity = prefs.getBoolean(activity.getString(R.string.prefs_total_quantity), false);
		// Profit is shown only for orders, and firm totals (below) only for pkos.
		prefs_showprofitsum = docs_name.equals("orders")
				&& prefs.getBoolean(activity.getString(R.string.prefs_showprofitsum), false);

		listDocsActivity = activity;
		activity.findViewById(R.id.imageView_docsListBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listDocsActivity.finish();
			}
		});

		prefs_pkofirmtotal = docs_name.equals("pkos")
				&& prefs.getBoolean(listDocsActivity.getString(R.string.prefs_pkofirmtotal), false);

		layout_firmTotal = (ViewGroup) listDocsActivity.findViewById(R.id.layout_firmTotal);
		firmColorMap = new HashMap<String, Integer>();
		// Firms get colours in extid order: the first is orange, the second light blue, the third
		// light red, and the rest white.
		if (prefs_pkofirmtotal) {
			Cursor cur = mdbOpenHelper.getInstance(activity).getReadableDatabase()
					.rawQuery("SELECT extid FROM firms ORDER BY extid ASC", null);
			int i = 0;
			while (cur.moveToNext()) {
				i = i + 1;
				switch (i) {
				case 1:
					firmColorMap.put(cur.getString(0), color_orange);
					break;
				case 2:
					firmColorMap.put(cur.getString(0), color_lightblue);
					break;
				case 3:
					firmColorMap.put(cur.getString(0), color_lightred);
					break;
				default:
					firmColorMap.put(cur.getString(0), color_white);
					break;
				}
			}
			cur.close();
		}

		DecimalFormatSymbols decsym = new DecimalFormatSymbols();
		decsym.setDecimalSeparator('.');
		decsym.setGroupingSeparator('\'');
		// Reports and forms show counts, so they get no decimals; other lists show two. A dot as
		// decimal mark and an apostrophe for grouping give, for example, 1'234.50.
		if (docs_name.equals("goods_reports") || docs_name.equals("filledforms")) {
			decimalFormat = new DecimalFormat("#,##0", decsym);
		} else {
			decimalFormat = new DecimalFormat("#,##0.00", decsym);
		}

		docsList_totals = listDocsActivity.findViewById(R.id.docsList_totals);
		row_docsList_dateFrom = (TextView) listDocsActivity.findViewById(R.id.docsList_dateFrom);
		// Opens a picker preset from the view's dd.mm.yyyy text. DatePickerDialog months are
		// zero-based, hence the -1 here and the +1 on the way back. Setting a new date reloads the
		// list.
		row_docsList_dateFrom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stringBuilder.setLength(0);
				stringBuilder.append(row_docsList_dateFrom.getText());
				new DatePickerDialog(listDocsActivity, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						row_docsList_dateFrom.setText(String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear + 1,
								year));
						refillDocsListView(mdbOpenHelper.getInstance(activity).getReadableDatabase());
					}
				}, Integer.valueOf(stringBuilder.substring(6, 10)), Integer.valueOf(stringBuilder.substring(3, 5)) - 1,
						Integer.valueOf(stringBuilder.substring(0, 2))).show();
			}
		});
		row_docsList_dateTo = (TextView) listDocsActivity.findViewById(R.id.docsList_dateTo);
		// Same as the start-date picker, for the end of the range.
		row_docsList_dateTo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stringBuilder.setLength(0);
				stringBuilder.append(row_docsList_dateTo.getText());
				new DatePickerDialog(listDocsActivity, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						row_docsList_dateTo.setText(String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear + 1, year));
						refillDocsListView(mdbOpenHelper.getInstance(activity).getReadableDatabase());
					}
				}, Integer.valueOf(stringBuilder.substring(6, 10)), Integer.valueOf(stringBuilder.substring(3, 5)) - 1,
						Integer.valueOf(stringBuilder.substring(0, 2))).show();
			}
		});

		// Both ends default to today, so at first the list holds today's documents plus every
		// unsent one.
		Calendar cal = Calendar.getInstance();
		row_docsList_dateFrom.setText(String.format("%02d.%02d.%04d", cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
		row_docsList_dateTo.setText(String.format("%02d.%02d.%04d", cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));

		orders_totals.clear();
		// Per-order totals exist only for orders with totals configured; tapping the totals view
		// shows the dialog built by fill_orders_totals.
		if (docs_name.equals("orders") && add_totals > 0) {
			fill_orders_totals();
			docsList_totals.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (totals_table == null) {
						return;
					}
					totals_dialog.show();
				}
			});
		}

		// listView_docsList
		listViewDocs_Adapter = new SimpleCursorAdapter(listDocsActivity, R.layout.row_docs, null, new String[] {
				"ddate", "dtime", "name", "dsum", "doc_status" },
				new int[] { R.id.row_docs_date, R.id.row_docs_time, R.id.row_docs_name, R.id.row_docs_dsum,
						R.id.row_docs_status }, 0);
		// Column indexes refer to the cursor built in refillDocsListView: 2 is dtime, 4 is dsum
		// and 5 is doc_status. Returning false lets the adapter still set the text; returning true
		// means this binder handled the view.
		listViewDocs_Adapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				Cursor c;
				HashMap<String, Integer> gcolorMap;
				int cIndex;
				TextView tview;
				switch (columnIndex) {
				case 2: // dtime
					// The time is red for sent documents. The same call rebuilds the row's
					// per-total strip from orders_totals, coloured by total index, and hides the
					// strip when it ends up empty.
					if (cursor.getShort(cursor.getColumnIndex("sent")) != 0) {
						((TextView) view).setTextColor(color_red);
					} else {
						((TextView) view).setTextColor(color_noblind);
					}
					if (add_totals > 0 && orders_totals.size() > 0) {
						LinearLayout lview = (LinearLayout) ((ViewGroup) view.getParent().getParent()).findViewById(R.id.row_docs_totals);
						lview.removeAllViews();
						String[] tarray = orders_totals.get(cursor.getLong(cursor.getColumnIndex("id")));
						if (tarray != null) {
							for (int i5 = 0; i5 < tarray.length; i5++) {
								TextView tv1 = new TextView(listDocsActivity);
								tv1.setPadding(5, 0, 5, 0);
								tv1.setText(tarray[i5]);
								switch (i5) {
								case 0:
									tv1.setTextColor(color_yellow);
									break;
								case 1:
									tv1.setTextColor(color_lightblue);
									break;
								case 2:
									tv1.setTextColor(color_green);
									break;
								case 3:
									tv1.setTextColor(color_lightred);
									break;
								case 4:
									tv1.setTextColor(color_orange);
									break;
								case 5:
									tv1.setTextColor(color_red);
									break;
								case 6:
									tv1.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
									break;
								case 7:
									tv1.setTextColor(Color.rgb(0x00, 0x00, 0xCD));
									break;
								case 8:
									tv1.setTextColor(Color.rgb(0x00, 0x64, 0x00));
									break;
								case 9:
									tv1.setTextColor(Color.rgb(0x80, 0x00, 0x00));
									break;
								default:
									tv1.setTextColor(color_white);
									break;
								}
								lview.addView(tv1);
							}
						}
						if(lview.getChildCount()>0){
							lview.setVisibility(View.VISIBLE);
						} else {
							lview.setVisibility(View.GONE);
						}
					}
					// false, so the adapter still writes the time text.
					return false;
				case 4: // dsum
					// Profit is queried from orders_goods for each bound row and written to a
					// sibling view.
					if (prefs_showprofitsum) {
						cIndex = cursor.getColumnIndex("id");
						long orderid = cursor.getLong(cIndex);
						tview = ((TextView) ((ViewGroup) view.getParent()).findViewById(R.id.row_docs_profit));
						tview.setText("");
						SQLiteDatabase db = mdbOpenHelper.getInstance(activity).getReadableDatabase();
						c = db.rawQuery("SELECT SUM(profit) FROM orders_goods WHERE id=" + orderid, null);
						if (c.moveToFirst()) {
							tview.setText(decimalFormat.format(c.getDouble(0)));
						}
						c.close();
					}
					// A zero sum hides the view entirely.
					if (cursor.getDouble(columnIndex) == 0) {
						view.setVisibility(View.GONE);
						return true;
					}
					view.setVisibility(View.VISIBLE);
					if (cursor.getInt(cursor.getColumnIndex("sent")) == 0) {
						((TextView) view).setTextColor(color_green);
					} else {
						((TextView) view).setTextColor(color_red);
					}
					gcolorMap = null;
					// With firm totals on, the firm colour replaces the sent/unsent colour; a firm
					// not in the map shows white.
					if (prefs_pkofirmtotal) {
						gcolorMap = firmColorMap;
						if (gcolorMap.containsKey(cursor.getString(cursor.getColumnIndex("firm")))) {
							((TextView) view).setTextColor(gcolorMap.get(cursor.getString(cursor
									.getColumnIndex("firm"))));
						} else {
							((TextView) view).setTextColor(color_white);
						}
					}
					((TextView) view).setText(decimalFormat.format(cursor.getDouble(columnIndex)));
					return true;
				case 5: // doc_status
					// Only visibility is set here; the status text itself is not bound.
					if (cursor.getDouble(columnIndex) == 0) {
						view.setVisibility(View.GONE);
						return true;
					}
					view.setVisibility(View.VISIBLE);
					return true;
				default:
					return false;
				}
			}
		});
		listViewDocs = (ListView) listDocsActivity.findViewById(R.id.listView_docsList);
		listViewDocs.setAdapter(listViewDocs_Adapter);
		// Stores the clicked document and writes its title (date, time, name and any positive sum)
		// into stringBuilder, for onPrepareDialogList to read when the select dialog shows.
		listViewDocs.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
				c.moveToPosition(position);
				docCurrent = c.getLong(c.getColumnIndex("id"));
				docSent = c.getShort(c.getColumnIndex("sent"));
				stringBuilder.setLength(0);
				stringBuilder.append(c.getString(c.getColumnIndex("ddate"))).append(" ")
						.append(c.getString(c.getColumnIndex("dtime"))).append(" ")
						.append(c.getString(c.getColumnIndex("name")));
				if (c.getDouble(c.getColumnIndex("dsum")) > 0) {
					stringBuilder.append(" ").append(decimalFormat.format(c.getDouble(c.getColumnIndex("dsum"))));
				}
				listDocsActivity.showDialog(SELECT_DOC_DIALOG_ID);
			}
		});
		// Offers to resend a document, unless the block-copy preference is on or the document is
		// still unsent; returning false then leaves the click unhandled. Confirming sets sent to 0
		// and number to the document id in the docs_name table.
		listViewDocs.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (prefs.getBoolean(activity.getString(R.string.prefs_blockcopy), false)) {
					return false;
				}
				Cursor c = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
				c.moveToPosition(position);
				docCurrent = c.getLong(c.getColumnIndex("id"));
				docSent = c.getShort(c.getColumnIndex("sent"));
				if (docSent == 0) {
					return false;
				}

				new AlertDialog.Builder(activity)
						.setMessage("Отметить документ для повторной отправки в учетную систему?")
						.setNegativeButton(R.string.No, null)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								SQLiteDatabase db = mdbOpenHelper.getInstance(activity).getWritableDatabase();
								db.execSQL("UPDATE " + docs_name + " SET sent=0, number=" + docCurrent + " WHERE id="
										+ docCurrent);
								return;
							}
						}).show();
				return true;
			}
		});

		// Empty view added beside the list, so the nodata text shows when the query returns no
		// rows.
		TextView tv1 = new TextView(listDocsActivity);
		tv1.setText(R.string.nodata);
		tv1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		tv1.setVisibility(View.GONE);
		((ViewGroup) listViewDocs.getParent()).addView(tv1);
		listViewDocs.setEmptyView(tv1);

		// button_newDoc
		listDocsActivity.findViewById(R.id.button_newDoc).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the GPS permission preference is on, and the device has GPS but it is off
				// in settings, the GPS dialog is shown instead of creating a document.
				if (prefs.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false)) {
					LocationManager locationManager = (LocationManager) activity
							.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
						final String str = Settings.Secure.getString(listDocsActivity.getContentResolver(),
								Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
						if (!str.contains(LocationManager.GPS_PROVIDER)) { // Gps not active
							activity.showDialog(GPS_DIALOG_ID);
							return;
						}
					}
				}
				// Orders must first pass the unsent-orders limit; other types open the add dialog
				// directly.
				if (docs_name.equals("orders")) {
					CheckSentLevel(activity);
				} else {
					activity.showDialog(ADD_DOC_DIALOG_ID);
				}
			}
		});

		row_docsList_sum = (TextView) listDocsActivity.findViewById(R.id.row_docsList_sum);
		row_docsList_total = (TextView) listDocsActivity.findViewById(R.id.row_docsList_total);

		row_docsList_psum = (TextView) listDocsActivity.findViewById(R.id.row_docsList_psum);
		row_docsList_profitsum = (TextView) listDocsActivity.findViewById(R.id.row_docsList_profitsum);
		// The psum and profit totals views are made visible only on the orders list.
		prefs_showpsum = prefs.getBoolean(activity.getString(R.string.prefs_showpsum), false);
		if (docs_name.equals("orders")) {
			if (prefs_showpsum) {
				row_docsList_psum.setVisibility(View.VISIBLE);
			}
			if (prefs_showprofitsum) {
				row_docsList_profitsum.setVisibility(View.VISIBLE);
			}
		}

		// The client filter starts off on each init, while client_extid and magazin_extid keep
		// their last values.
		filter_on = false;
		intentClientSelection = new Intent(listDocsActivity, ClientSelection.class);
		header_docs_name = (TextView) listDocsActivity.findViewById(R.id.header_docs_name);
		// Tapping the header re-opens client selection, but only while the filter is on.
		header_docs_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (filter_on) {
					listDocsActivity.startActivityForResult(intentClientSelection, CALLED_CLIENT_SELECTION);
				}
			}
		});
		listDocsActivity.findViewById(R.id.imageView_docsFilterON).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the filter off clears the colouring and shows all clients. Turning it on
				// without a chosen client opens client selection, whose result arrives in
				// onListActivityResult. With a chosen client, it reloads and offers that client's
				// shops.
				if (filter_on) {
					// выключить фильтр
					filter_on = false;
					v.setBackgroundColor(color_blind);
					header_docs_name.setBackgroundColor(color_blind);
					header_docs_name.setText("Контрагент");
					refillDocsListView(mdbOpenHelper.getInstance(activity).getReadableDatabase());
				} else {
					// включить фильтр
					filter_on = true;
					v.setBackgroundResource(R.drawable.listfon);
					header_docs_name.setBackgroundResource(R.drawable.listfon);
					if (client_extid == 0) {
						header_docs_name.setText(R.string.isemty);
						listDocsActivity.startActivityForResult(intentClientSelection, CALLED_CLIENT_SELECTION);
					} else {
						header_docs_name.setText(client_name);
						refillDocsListView(mdbOpenHelper.getInstance(activity).getReadableDatabase());
						showMagazinDialog(mdbOpenHelper.getInstance(activity).getReadableDatabase());
					}
				}
			}
		});

		refillDocsListView(mdbOpenHelper.getInstance(activity).getReadableDatabase());
	} // END: init_listDocsActivity

	/**
	 * Limits how many unsent orders may exist before a new one is allowed. The limit comes from a
	 * string preference, where 0, a negative value or unparsable text means no limit. Orders
	 * flagged dont_sent are not counted. Example: a limit of 5 with 4 unsent orders leaves 1, so
	 * the add dialog opens; with 5 unsent it drops to 0 and a warning is shown instead.
	 */
	public static void CheckSentLevel(Activity activity) {
		int limit = 0;
		try {
			SharedPreferences prefs = getDefaultSharedPreferences(activity);
			limit = Integer.parseInt(prefs.getString(activity.getString(R.string.prefs_sentlevel), "0"));
		} catch (Exception e) {
		}
		if (limit <= 0) {
			activity.showDialog(ADD_DOC_DIALOG_ID);
			return;
		}
		SQLiteDatabase db = mdbOpenHelper.getInstance(activity).getReadableDatabase();
		Cursor cur;
		String query = "SELECT id FROM orders WHERE sent=0 AND dont_sent=0";
		cur = db.rawQuery(query, null);
		limit = limit - cur.getCount();
		cur.close();
		if (limit > 0) {
			activity.showDialog(ADD_DOC_DIALOG_ID);
		} else {
			new AlertDialog.Builder(activity).setTitle("Внимание!")
					.setMessage("Новый документ нельзя вводить пока не отправите созданные! Выполните обмен данными!")
					.setPositiveButton(R.string.OK, null).show();
		}
	}

	/**
	 * Loads the palette from resources into the static colour fields; this must run before any
	 * view here is coloured.
	 */
	public static final void initColors(mainActivity activity) {
		Resources res = activity.getResources();
		color_blind = res.getColor(R.color.color_blind);
		color_noblind = res.getColor(R.color.color_noblind);
		color_nowhite = res.getColor(R.color.color_nowhite);
		color_red = res.getColor(R.color.color_red);
		color_green = res.getColor(R.color.color_green);
		color_redgreen = res.getColor(R.color.color_redgreen);
		color_yellow = res.getColor(R.color.color_yellow);
		color_black = res.getColor(R.color.color_black);
		color_white = res.getColor(R.color.color_white);
		color_darkred = res.getColor(R.color.color_darkred);
		color_darkblue = res.getColor(R.color.color_darkblue);
		color_ctype = res.getColor(R.color.color_ctype);
		color_lightblue = res.getColor(R.color.color_lightblue);
		color_lightred = res.getColor(R.color.color_lightred);
		color_orange = res.getColor(R.color.color_orange);
	}

	/**
	 * Loads the base text sizes from resources and scales them by the percentage preference. A
	 * value at or below 0 means 100; other values are clamped to 50..200. Unparsable text keeps
	 * the base sizes. Example: 150 turns 16 into 24.
	 */
	public static final void initTextSize(mainActivity activity) {
		boolean Changed = false;
		Resources res = activity.getResources();
		mainTextSize = res.getInteger(R.integer.mainTextSize);
		smallTextSize = res.getInteger(R.integer.smallTextSize);
		quantityTextSize = res.getInteger(R.integer.quantityTextSize);
		headerTextSize = res.getInteger(R.integer.headerTextSize);
		historyTextSize = res.getInteger(R.integer.historyTextSize);
		int percent;
		SharedPreferences prefs = getDefaultSharedPreferences(activity);
		try {
			percent = Integer.parseInt(prefs.getString(activity.getString(R.string.prefs_settextsize), "100").trim());
			if (percent <= 0) {
				percent = 100;
			} else {
				if (percent < 50) {
					percent = 50;
				} else if (percent > 200) {
					percent = 200;
				}
			}
		} catch (Exception e) {
			return;
		}
		Changed = percent != 100;
		if (Changed) {
			mainTextSize = (mainTextSize * percent) / 100f;
			smallTextSize = (smallTextSize * percent) / 100f;
			quantityTextSize = (quantityTextSize * percent) / 100f;
			headerTextSize = (headerTextSize * percent) / 100f;
			historyTextSize = (historyTextSize * percent) / 100f;
		}
	} // END: public static final void initTextSize(mainActivity activity)

	public static final void initAccuracy(mainActivity activity) {
		SharedPreferences prefs = getDefaultSharedPreferences(activity);
		// Reads the GPS accuracy limit, which the GPS listener compares with
		// Location.getAccuracy() in metres; a missing or unparsable value gives 25.
		gps_accuracy = 25;
		try {
			gps_accuracy = Integer.parseInt(prefs.getString(activity.getString(R.string.prefs_accuracy), "25").trim());
		} catch (Exception e) {
			gps_accuracy = 25;
		}
	}

	/**
	 * Reports whether the text-size preference, after the same clamping as initTextSize, differs
	 * from 100. For example, "0" becomes 100 and gives false, while "30" becomes 50 and gives
	 * true. Unparsable text gives false.
	 */
	public static final boolean ChangeTextSize(Context context) {
		boolean Changed = false;
		int percent;
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		try {
			percent = Integer.parseInt(prefs.getString(context.getString(R.string.prefs_settextsize), "100").trim());
			if (percent <= 0) {
				percent = 100;
			} else {
				if (percent < 50) {
					percent = 50;
				} else if (percent > 200) {
					percent = 200;
				}
			}
		} catch (Exception e) {
			return Changed;
		}
		Changed = percent != 100;
		return Changed;
	}

	/**
	 * Applies the scaled sizes, in dip, to the views with the given ids inside layout_main; null
	 * arrays and ids that are not found are skipped.
	 */
	public static final void SetTextSize(View layout_main, int[] TextViewList, int[] SmallTextViewList,
			int[] QuantityTextViewList, int[] HeaderTextViewList, int[] HistoryTextViewList) {
		if (layout_main == null) {
			return;
		}

		int i;
		TextView tv;
		if (TextViewList != null) {
			for (i = 0; i < TextViewList.length; i++) {
				tv = (TextView) layout_main.findViewById(TextViewList[i]);
				if (tv != null) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainTextSize);
				}
			}
		} // END mainTextSize
		if (SmallTextViewList != null) {
			for (i = 0; i < SmallTextViewList.length; i++) {
				tv = (TextView) layout_main.findViewById(SmallTextViewList[i]);
				if (tv != null) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
				}
			}
		} // END smallTextSize
		if (QuantityTextViewList != null) {
			for (i = 0; i < QuantityTextViewList.length; i++) {
				tv = (TextView) layout_main.findViewById(QuantityTextViewList[i]);
				if (tv != null) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, quantityTextSize);
				}
			}
		} // END quantityTextSize
		if (HeaderTextViewList != null) {
			for (i = 0; i < HeaderTextViewList.length; i++) {
				tv = (TextView) layout_main.findViewById(HeaderTextViewList[i]);
				if (tv != null) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerTextSize);
				}
			}
		} // END headerTextSize
		if (HistoryTextViewList != null) {
			for (i = 0; i < HistoryTextViewList.length; i++) {
				tv = (TextView) layout_main.findViewById(HistoryTextViewList[i]);
				if (tv != null) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, historyTextSize);
				}
			}
		} // END historyTextSize
	}

	/**
	 * Clears the stored fixes and, when locations are needed, creates the listeners that
	 * enableLocationsUpdates registers and starts GSM signal tracking. Without locationsNeeded,
	 * the listener fields keep their previous values, which are null if this never ran with true.
	 */
	public static final void initLocations(final LocationManager locationManager,
			final TelephonyManager telephonyManager, boolean locationsNeeded) {
		location_gps = null;
		location_net = null;

		if (!locationsNeeded) {
			return;
		}

		netLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Any network fix replaces the previous one.
				if (location != null) {
					location_net = location;
				}
			}

			@Override
			public void onProviderDisabled(String arg0) {
			}

			@Override
			public void onProviderEnabled(String arg0) {
			}

			@Override
			public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			}
		};
		gpsLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					// Only a fix within gps_accuracy is kept. The listener then unregisters
					// itself, so the first good fix stays until location_gps is reset.
					if (location.hasAccuracy() && location.getAccuracy() <= gps_accuracy) {
						location_gps = location;
						locationManager.removeUpdates(this);
					} else {
						return;
					}
				}
			}

			@Override
			public void onProviderDisabled(String arg0) {
			}

			@Override
			public void onProviderEnabled(String arg0) {
			}

			@Override
			public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			}
		};
		if (telephonyManager != null) {
			telephonyManager.listen(new PhoneStateListener() {
				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
					// Only GSM readings are recorded; saveLocations stores the last one.
					if (signalStrength.isGsm()) {
						Common.signalStrength = signalStrength.getGsmSignalStrength();
					}
				}
			}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		return;
	}

	/**
	 * Routes activity results for the list screen. A chosen client resets the shop, updates the
	 * header, reloads the list and offers the client's shops. A finished document only reloads.
	 * Results that are not RESULT_OK change nothing.
	 */
	public static final void onListActivityResult(SQLiteDatabase db, int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CALLED_CLIENT_SELECTION:
			if (resultCode == Activity.RESULT_OK) {
				client_extid = data.getIntExtra("client_extid", 0);
				client_name = data.getStringExtra("client_name");
				magazin_extid = 0;
				magazin_name = "";
				header_docs_name.setText(client_name);
				refillDocsListView(db);
				showMagazinDialog(db);
			}
			break;
		case CALLED_DOC_ACTIVITY:
			if (resultCode == Activity.RESULT_OK) {
				refillDocsListView(db);
			}
			break;
		}
	}

	/**
	 * Sets the select and delete dialog titles from stringBuilder, which the list click filled.
	 * For the select dialog, the platform icon view is looked up by name and made to cancel the
	 * dialog when tapped.
	 */
	public static final void onPrepareDialogList(int id, final Dialog dialog, Bundle args) {
		switch (id) {
		case DELETE_DOC_DIALOG_ID:
			dialog.setTitle(stringBuilder.toString());
			break;
		case SELECT_DOC_DIALOG_ID:
			dialog.setTitle(stringBuilder.toString());
			View icon = dialog.findViewById(dialog.getContext().getResources()
					.getIdentifier("icon", "id", "android"));
			icon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			break;
		}
	} // END: public static final void onPrepareDialogList(int id, final Dialog dialog, Bundle args)

	/**
	 * Cleans free text for storage: it trims, removes every single quote and cuts the result to
	 * MAX_INFO_LENGTH characters; null gives an empty string. Example: " it's ok " becomes "its
	 * ok".
	 */
	public final static String prepareComment(String str) {
		if (str == null) {
			return "";
		}
		int i;
		stringBuilder.setLength(0);
		stringBuilder.append(str.trim());
		i = stringBuilder.indexOf("'");
		while (i != -1) {
			stringBuilder.deleteCharAt(i);
			i = stringBuilder.indexOf("'");
		}
		if (stringBuilder.length() > MAX_INFO_LENGTH) {
			stringBuilder.setLength(MAX_INFO_LENGTH);
		}
		return stringBuilder.toString();
	}

	/**
	 * Reruns the list query for docs_name with the current dates and client filter and swaps the
	 * cursor into the adapter; changeCursor closes the old cursor. It then refreshes the footer
	 * totals, the firm totals and the per-order totals.
	 */
	public final static void refillDocsListView(SQLiteDatabase db) {
		String query;
		Cursor c;
		stringBuilder.setLength(0);
		stringBuilder.append(row_docsList_dateFrom.getText());
		stringBuilder.append(row_docsList_dateTo.getText());
		String dateFilter = "(sent = 0 OR ddate BETWEEN '" + stringBuilder.substring(6, 10) // yyyy
				+ "-" + stringBuilder.substring(3, 5) // mm
				+ "-" + stringBuilder.substring(0, 2) // dd
				+ "' AND '" + stringBuilder.substring(16, 20) // yyyy
				+ "-" + stringBuilder.substring(13, 15) // mm
				+ "-" + stringBuilder.substring(10, 12) + "0')"; // dd

		// The substr offsets expect ddate in the form YYYY-MM-DD hh:mm..., giving DD.MM for the
		// date column and hh:mm for the time. The name is the client, with the shop name appended
		// when magazin is set. After name come dsum, doc_status, id, sent and, with firm totals,
		// firm: the order the row binder expects.
		query = "SELECT " + docs_name + "._id, substr( ddate, 9, 2)||'.'||substr( ddate, 6, 2) as ddate, substr( ddate, 12, 5) as dtime, "
				+ "CASE WHEN " + docs_name + ".magazin = 0 THEN " + "clients.name ELSE clients.name||' '||"
				+ "COALESCE( clients_magazins.name, '') END AS name,"
				+ ("goods_reports,filledforms".indexOf(docs_name) != -1 ? "0 as dsum," : " dsum,")
				+ " "
				+ (docs_name.equals("orders") ? "doc_status," : "0 as doc_status,")
				+ " "
				+ docs_name + ".id, sent " + (prefs_pkofirmtotal ? ",firm" : "") + " FROM " + docs_name
				+ " LEFT JOIN ( SELECT extid, name FROM clients" + ") AS clients ON "
				+ docs_name + ".client = clients.extid LEFT JOIN ( SELECT extid, name FROM clients_magazins"
				+ ") AS clients_magazins ON " + docs_name + ".magazin = clients_magazins.extid"
				+ (docs_name.equals("goods_reports") ? " LEFT JOIN ( SELECT id, COUNT(good) as dsum FROM goods_reports_items GROUP BY id"
						+ ") AS goods_reports_items ON " + docs_name + ".id = goods_reports_items.id" : "")
				+ (docs_name.equals("filledforms") ? " LEFT JOIN ( SELECT id, COUNT(question) as dsum FROM filledforms_questions GROUP BY id"
						+ ") AS filledforms_questions ON " + docs_name + ".id = filledforms_questions.id" : "")
				+ " WHERE " + dateFilter
				+ (filter_on ? " AND client=" + client_extid : "")
				+ (filter_on && magazin_extid != 0 ? " AND magazin=" + magazin_extid : "") + " ORDER BY "
				+ docs_name + ".ddate DESC";
		Cursor c0 = db.rawQuery(query, null);
		listViewDocs_Adapter.changeCursor(c0);
		// Report lists carry no money sums, so the footer is blanked.
		if ("goods_reports,filledforms".indexOf(docs_name) != -1) {
			row_docsList_total.setText("");
			row_docsList_sum.setText("");
		} else {
			query = "SELECT SUM(dsum), COUNT(*) FROM " + docs_name + " WHERE " + dateFilter
					+ (filter_on ? " AND client=" + client_extid : "")
					+ (filter_on && magazin_extid != 0 ? " AND magazin=" + magazin_extid : "");
			c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
				row_docsList_total.setText("Итого (" + c.getInt(1) + "): ");
				row_docsList_sum.setText(decimalFormat.format(c.getDouble(0)));
			} else {
				row_docsList_total.setText("Итого: ");
				row_docsList_sum.setText("0.00");
			}
			c.close();

			if (docs_name.equals("orders")) {
				// With total quantity on, the count in the label is replaced by the sum of
				// quantity × multiplier × goods weight, where a missing or zero weight counts as
				// 1.
				if (prefs_total_quantity) {
					query = "SELECT SUM(quantity * multiplier * COALESCE( goods.wt, 1))"
							+ "FROM orders_goods LEFT JOIN "
							+ "(SELECT extid, "
							+ "CASE wt WHEN 0 THEN 1 ELSE wt END AS wt FROM goods) AS goods ON "
							+ "goods.extid = orders_goods.good WHERE id IN (SELECT id FROM orders WHERE "
							+ dateFilter
							+ (filter_on ? " AND client=" + client_extid : "")
							+ (filter_on && magazin_extid != 0 ? " AND magazin=" + magazin_extid : "") + ")";
					c = db.rawQuery(query, null);
					if (c.moveToFirst()) {
						row_docsList_total.setText("Итого ("
								+ new DecimalFormat("#.##").format(c.getFloat(0)) + "): ");
					}
					c.close();
				}
				if (prefs_showpsum) {
					// The parentheses give WHERE (dateFilter) AND (client=... AND magazin=...)
					// when the filter is on, and WHERE (dateFilter) otherwise.
					query = "SELECT SUM( COALESCE( psum, 0)) FROM orders WHERE (" + dateFilter
							+ (filter_on ? ") AND (client=" + client_extid : "")
							+ (filter_on && magazin_extid != 0 ? " AND magazin=" + magazin_extid : "") + ")";
					c = db.rawQuery(query, null);
					if (c.moveToFirst()) {
						row_docsList_psum.setText("Итого ТОП: "
								+ new DecimalFormat("#.##").format(c.getFloat(0)));
					}
					c.close();
				}
				if (prefs_showprofitsum) {
					query = "SELECT SUM( profit) FROM orders WHERE (" + dateFilter
							+ (filter_on ? ") AND (client=" + client_extid : "")
							+ (filter_on && magazin_extid != 0 ? " AND magazin=" + magazin_extid : "") + ")";
					c = db.rawQuery(query, null);
					if (c.moveToFirst()) {
						row_docsList_profitsum.setText(new DecimalFormat("#.##").format(c.getFloat(0)));
					}
					c.close();
				}
			}
		}
		if (prefs_pkofirmtotal) {
			layout_firmTotal.removeAllViews();
			// One row per firm with its sum, coloured from firmColorMap, with white for firms not
			// in the map.
			query = "SELECT firm, firms.name, SUM(dsum) FROM "
					+ docs_name
					+ " LEFT JOIN (SELECT extid, name FROM "
					+ "firms"
					+ ") AS firms ON firms.extid = "
					+ docs_name
					+ ".firm WHERE "
					+ dateFilter
					+ (filter_on ? " AND client=" + client_extid : "")
					+ (filter_on && magazin_extid != 0 ? " AND magazin=" + magazin_extid : "")
					+ " GROUP BY firm, firms.name ORDER BY firm ASC";
			c = db.rawQuery(query, null);
			while (c.moveToNext()) {
				Integer gcolor = null;
				gcolor = firmColorMap.get(c.getString(0));
				if (gcolor == null) {
					gcolor = color_white;
				}
				TableRow row = new TableRow(listDocsActivity);
				row.setGravity(Gravity.RIGHT);
				TextView tview = new TextView(listDocsActivity);
				tview.setGravity(Gravity.RIGHT);
				tview.setTextColor(gcolor);
				tview.setText(c.getString(1) + ": ");
				row.addView(tview);
				tview = new TextView(listDocsActivity);
				tview.setGravity(Gravity.RIGHT);
				tview.setTextColor(gcolor);
				tview.setText(decimalFormat.format(c.getDouble(2)));
				row.addView(tview);
				layout_firmTotal.addView(row);
			}
			c.close();
		}
		// Per-order totals are recomputed after each reload, so the row binder sees current
		// values.
		orders_totals.clear();
		if (docs_name.equals("orders") && add_totals > 0) {
			fill_orders_totals();
			if (orders_totals.size() > 0) {
				docsList_totals.setVisibility(View.VISIBLE);
			} else {
				docsList_totals.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Records where a document was made. It writes a locations row from the GPS fix, or from the
	 * network fix when no GPS fix exists, and a gsmlocations row with the serving cell and the
	 * last signal strength. Each row is skipped when its source is missing. The GSM row is also
	 * skipped when getCellLocation is not a GsmCellLocation, since the cast then throws and the
	 * exception is caught. The fallback copies location_net into location_gps, so it persists for
	 * later calls.
	 */
	public static final void saveLocations(SQLiteDatabase db, String doctype, String docnumber, String docdate,
			TelephonyManager telephonyManager) {
		if (location_gps == null) {
			location_gps = location_net;
		}
		if (location_gps != null) {
			contvalues.clear();
			contvalues.put("sent", 0);
			contvalues.put("doctype", doctype);
			contvalues.put("docnumber", docnumber);
			contvalues.put("docdate", docdate);
			contvalues.put("latitude", location_gps.getLatitude());
			contvalues.put("longitude", location_gps.getLongitude());
			contvalues.put("provider", location_gps.getProvider());
			contvalues.put("ddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			db.insert("locations", null, contvalues);
		}
		if (telephonyManager != null) {
			try {
				GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
				if (cellLocation != null) {
					contvalues.clear();
					contvalues.put("sent", 0);
					contvalues.put("doctype", doctype);
					contvalues.put("docnumber", docnumber);
					contvalues.put("docdate", docdate);
					contvalues.put("mcc", telephonyManager.getNetworkCountryIso());
					contvalues.put("mnc", telephonyManager.getNetworkOperator());
					contvalues.put("cid", cellLocation.getCid());
					contvalues.put("lac", cellLocation.getLac());
					contvalues.put("strength", signalStrength);
					db.insert("gsmlocations", null, contvalues);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lists the shops of client_extid and lets the user pick one or choose none; each choice
	 * updates the header and reloads the list. When the client has no shops, no dialog appears and
	 * magazin_extid stays unchanged.
	 */
	public static final void showMagazinDialog(final SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid, null);
		magazinsArray0 = new int[c.getCount()];
		magazinsArray1 = new String[c.getCount()];
		while (c.moveToNext()) {
			int i = c.getPosition();
			magazinsArray0[i] = c.getInt(0);
			magazinsArray1[i] = c.getString(1);
		}
		c.close();
		if (magazinsArray0.length > 0) {
			new AlertDialog.Builder(listDocsActivity).setTitle("Торг.точка:")
					.setItems(magazinsArray1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							magazin_extid = magazinsArray0[which];
							magazin_name = magazinsArray1[which];
							header_docs_name.setText(client_name + " " + magazin_name);
							refillDocsListView(db);
						}
					}).setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							magazin_extid = 0;
							magazin_name = "";
							header_docs_name.setText(client_name);
							refillDocsListView(db);
						}
					}).show();
		}
	}

	/**
	 * Finds the info text for spr with fallbacks: first this client and shop, then the client with
	 * magazin 0, then the global row with client 0 and magazin 0. The middle lookup is used only
	 * when magazin is non-zero, since with magazin 0 the first query already covered it. A
	 * non-blank text is shown in a cancelable warning whose icon also cancels it.
	 */
	public static final void showClientMessage(final Context context, final SQLiteDatabase db, int client,
			int magazin, String spr) {
		Cursor cur = null;
		String message = "";
		cur = db.rawQuery("SELECT info FROM clients_properties WHERE client=" + client + " AND magazin=" + magazin
				+ " AND name=?", new String[] { spr });
		if (cur.moveToFirst()) {
			message = cur.getString(0);
		} else {
			cur.close();
			cur = db.rawQuery("SELECT info FROM clients_properties WHERE client=" + client + " AND magazin=0 AND name=?",
					new String[] { spr });
			if (magazin != 0 && cur.moveToFirst()) {
				message = cur.getString(0);
			} else {
				cur.close();
				cur = db.rawQuery("SELECT info FROM clients_properties WHERE client=0 AND magazin=0 AND name=?",
						new String[] { spr });
				if (cur.moveToFirst()) {
					message = cur.getString(0);
				}
			}
		}
		cur.close();
		message = message.trim();
		if (message.length() > 0) {
			final AlertDialog alertDialog = new AlertDialog.Builder(context).setCancelable(true)
					.setIcon(R.drawable.back).setTitle("Внимание!").setMessage(message).show();
			View icon = alertDialog.findViewById(alertDialog.getContext().getResources()
					.getIdentifier("icon", "id", "android"));
			icon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog.cancel();
				}
			});
		}
	}

}// END CLASS Common
