package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public final class OrderActivity extends Activity {
	public static String TEMP_TABLE = "temp_orders_goods";
	private String query_string;
	public int goods_parent;
	protected int ctype;
	public int goods_filter;
	private String all_subgroups;
	 private int ci_ctype, ci_good_dep, ci_profit, ci_upcount, ci_discountsum;
	protected String ctype_cond;
	private int ci_color;
	private boolean top_parent_closed;
	private ArrayList<Integer> photoTree;
	private int first_photo_position;
	private SQLiteOpenHelper db;
	private DecimalFormat decimalFormat;
	private DecimalFormat roundFormat;
	private String history_condition;
	private boolean prefs_ctype_ontop;
	private boolean prefs_discountsum;
	private boolean prefs_goodnogroups;
	private boolean prefs_goods3;
	private boolean prefs_historyprice;
	private boolean prefs_local_search_goods;
	private boolean prefs_mxnogroup;
	private boolean prefs_order_pp;
	private boolean prefs_orderfacing;
	private boolean prefs_phototree;
	private boolean prefs_separatestock;
	private boolean prefs_sortbyprice;
	private boolean prefs_sortprice;
	private TextView[] viewQuantity;
	private short stock_extid;
	private short pricelist_extid;
	private int client_extid;
	private int magazin_extid;
	private float discount;
	private boolean search_on;
	private String search_name;
	
	private final HashMap<Integer, String> orderFacing;

	/**
	 * Rebuilds the goods list cursor and publishes it, its column indexes and per-row display
	 * strings through Common. The caller takes the returned cursor, which is also kept in
	 * Common.goods_cursor and is not closed here.
	 */
	protected final Cursor getCursor_listViewGoods() {
		
		// Every query below joins or reads TEMP_TABLE, so it has to exist before any of them runs.
		CreateTempTable();
		
		if (prefs_orderfacing) {
			orderFacing.clear();
			final Time nowtm = new Time();
			nowtm.setToNow();
			// Takes facings only from the newest report (highest id) for this client and shop, and
			// only goods with a positive facing.
			final Cursor tempCursor = db.getReadableDatabase().rawQuery("SELECT good, facing FROM goods_reports_items WHERE facing > 0 AND id IN (SELECT id FROM goods_reports WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " ORDER BY id DESC  LIMIT 1)", null);
			while (tempCursor.moveToNext()) {
				orderFacing.put(tempCursor.getInt(0), tempCursor.getString(1));
			}
			tempCursor.close();
		}

		// LIMIT 1 makes this a presence test: goods_dep_size is 0 or 1 and only decides whether
		// goods_deps is joined.
		Cursor tempCursor = db.getReadableDatabase().rawQuery("SELECT good FROM goods_deps LIMIT 1", null);
		final int goods_dep_size = tempCursor.getCount();
		tempCursor.close();
		
		ctype = 0;
		final HashMap<Integer, Float> historyPricesMap = new HashMap<Integer, Float>();
		String sqlquery;
		// -3: show only the goods already in the current order
		if (Common.filterArray[goods_filter] == -3) {
			// Rows come only from the temp table here, and ctype stays 0, so the result has no
			// ctype or qctype columns. Stock 0 is read unless separate stocks are on.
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
			
			
		
		// The rows are ascending, so after the loop ctype holds the largest type and ctype_cond
		// lists them all. For rows 2 and 5, ctype is 5 and ctype_cond is "2,5".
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

		// Falls back to the client's rows with magazin=0 only when the shop-specific rows gave no
		// positive ctype.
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

		// For "2,5" this gives " IN (2,5)", and for a single 3 it gives "=3". When ctype stays 0
		// the condition is left unconverted, and it is used only under ctype > 0.
		if (ctype > 0)
			ctype_cond = ctype_cond.indexOf(",") == -1 ? "=" + ctype : " IN (" + ctype_cond + ")";

		// The branches below are tried in order, so an active search overrides every filter, group
		// and preference setting.
		String whereGroup = "parent=" + goods_parent;

		if (search_on) {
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

			// Prices are taken only from order history, not from sales history (conditions
			// starting with 'W'). Ascending ids mean a later order's price replaces an earlier one
			// for the same good.
			if (prefs_historyprice && history_condition != null && history_condition.length() > 0 && history_condition.charAt(0) != 'W') {
				final Cursor tempCursor6 = db.getReadableDatabase().rawQuery("SELECT id, good, price FROM orders_goods WHERE id IN " + history_condition + " ORDER BY id ASC", null);
				while (tempCursor6.moveToNext()) {
					historyPricesMap.put(tempCursor6.getInt(1), tempCursor6.getFloat(2));
				}
				tempCursor6.close();
			}
		} else if (prefs_goodnogroups) {
			whereGroup = "isgroup=0";
		} else if (!all_subgroups.isEmpty()) { 
			// all_subgroups is appended right after goods_parent, so it must be non-null and
			// either empty or start with a comma. For parent 10 and ",11,12", this gives "parent
			// IN (10,11,12)".
			whereGroup = "isgroup=0 AND parent IN (" + goods_parent + all_subgroups + ")";
		} else if (ctype > 0 && goods_parent == 0 && prefs_ctype_ontop) { 
			whereGroup = "(parent=" + goods_parent + " OR extid IN (SELECT good FROM goods_ctypes WHERE ctype" + ctype_cond + "))";
		} else if (prefs_goods3 && ctype > 0 && goods_parent < 0) {
			// A negative goods_parent holds a price-list group id negated. For -7, this selects
			// goods of this ctype under price-list groups whose parent is 7.
			whereGroup = "(extid IN (SELECT good FROM goods_ctypes WHERE ctype" + ctype_cond + " GROUP BY good) AND parent IN (SELECT good FROM goods_pricelists WHERE pricelist=" + pricelist_extid + " AND isgroup=1 AND parent=" + (0 - goods_parent) + "))";
		}

		// Filter values 1..max_mx_id select an mx_goods list and add npp ordering. Larger values
		// select a totals group: with max_mx_id 20, filter 23 reads total_goods id 3. With several
		// ctypes, each good joins only its row with the highest matching ctype. The colour
		// expression builds an opaque ARGB int: red 255, green 0, blue 0 gives 16711680 - 16777216
		// = -65536, which is 0xFFFF0000.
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
		
		final Cursor goods_cursor = db.getReadableDatabase().rawQuery(sqlquery, null);
		
		// These indexes are shared through Common with other code. ctype and qctype are -1
		// whenever the query has no ctype columns.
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
		ci_ctype = goods_cursor.getColumnIndex("ctype");
		Common.ci_qctype = goods_cursor.getColumnIndex("qctype");
		ci_discountsum = goods_cursor.getColumnIndex("discountsum");
		ci_color = goods_cursor.getColumnIndex("color");
		
		ci_good_dep = goods_cursor.getColumnIndex("good_dep");
		ci_profit = goods_cursor.getColumnIndex("profit");
		ci_upcount = goods_cursor.getColumnIndex("upcount");
		
		Common.ci_good_info = goods_cursor.getColumnIndex("good_info");
		Common.ci_total_goods_id = goods_cursor.getColumnIndex("total_goods_id");
		
		Common.total_photo_map.clear();
		Common.total_color1_map.clear();
		Common.total_color2_map.clear();
		
		final int countGoods = goods_cursor.getCount();
		// All arrays are indexed by cursor position, so they are rebuilt together with each new
		// cursor. An empty result gives zero-length arrays.
		Common.textQuantity = new String[countGoods];
		Common.textPrice = new String[countGoods];
		Common.textSum = new String[countGoods];
		Common.textDiscount = new String[countGoods];
		Common.units = new int[countGoods];
		Common.textProfit = new String[countGoods];
		Common.textUpcount = new String[countGoods];
		
		viewQuantity = new TextView[countGoods];

		int index;
		final boolean bUseDiscount = Common.MapDiscounts0.size() > 0;
		final boolean bUseHistoryPrice = historyPricesMap.size() > 0;
		
		Float[] discounts;
		Float historyPrice;
		first_photo_position = -1;
		while (goods_cursor.moveToNext()) {
			index = goods_cursor.getPosition();

			// Quantity is shown as stored, without formatting. Zero or negative quantities show as
			// blank.
			Common.textQuantity[index] = goods_cursor.getFloat(Common.ci_quantity) > 0 ? goods_cursor.getString(Common.ci_quantity) : "";
			Common.textPrice[index] = goods_cursor.getFloat(Common.ci_price) > 0 ? roundFormat.format(goods_cursor.getFloat(Common.ci_price)) : "";
			
			Common.textSum[index] = goods_cursor.getDouble(Common.ci_dsum) > 0 ? decimalFormat.format(goods_cursor.getDouble(Common.ci_dsum)) : "";
			
			// Unlike the other fields, negative discounts are also shown.
			Common.textDiscount[index] = goods_cursor.getFloat(Common.ci_discount) != 0 ? roundFormat.format(goods_cursor.getFloat(Common.ci_discount)) : "";
			Common.textProfit[index] = goods_cursor.getDouble(ci_profit) > 0 ? decimalFormat.format(goods_cursor.getDouble(ci_profit)) : "";
			Common.textUpcount[index] = goods_cursor.getFloat(ci_upcount) > 0 ? decimalFormat.format(goods_cursor.getFloat(ci_upcount)) : "";
			
			Common.units[index] = goods_cursor.getInt(Common.ci_unit);
			
			// The discount price is applied only when both entries are positive. A positive
			// history price, applied afterwards, wins over it.
			if (bUseDiscount) {
				discounts = Common.MapDiscounts0.get(goods_cursor.getInt(Common.ci_extid));
			
				if (discounts != null && discounts[0] > 0 && discounts[1] > 0)
					Common.textPrice[index] = roundFormat.format(discounts[1]);
			}
			
			if (bUseHistoryPrice) {
				historyPrice = historyPricesMap.get(goods_cursor.getInt(Common.ci_extid));
				if (historyPrice != null && historyPrice > 0)
					Common.textPrice[index] = roundFormat.format(historyPrice);
			}
			
			// Remembers the first row whose thumbnail file (photo name plus "i") exists. When
			// toomanyphotos is set, thumbnails are kept in an "i/" subfolder.
			if (first_photo_position == -1) {
				final String photoname = goods_cursor.getString(Common.ci_photo);
				if (photoname == null || photoname.trim().length() < 1) {
				}else{
					final File file1 = new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + photoname + "i");
					if (file1.exists())
						first_photo_position = index;
				}
			}
			
			// Totals are looked up only when they are enabled and the good is linked to one. That
			// lookup is one extra query per such row.
			if (Common.add_totals <= 0 || goods_cursor.getInt(Common.ci_total_goods_id) <= 0)
				continue;

			final int good_extid = goods_cursor.getInt(Common.ci_extid);

			// Ordering by type, then id, makes photo entries append in id order and lets the
			// highest id win for each colour type.
			final Cursor tc = db.getReadableDatabase().rawQuery("SELECT id, info, type, photo, red*65536 + green*256 + blue - 16777216 AS color FROM totals WHERE id IN (SELECT id FROM total_goods WHERE good=" + good_extid + ") ORDER BY type ASC, id ASC", null);
			String[] returnPhotoData;
			while (tc.moveToNext()) {
				switch (tc.getInt(2)) {
				case 0:
					// Photo totals are kept flat as triples (photo, info, id), so the array length
					// is always a multiple of 3. Two photo totals give length 6.
					final String[] existingData = Common.total_photo_map.get(good_extid);
					if (existingData == null) {
						returnPhotoData = new String[3];
						returnPhotoData[0] = tc.getString(3);
						returnPhotoData[1] = tc.getString(1);
						returnPhotoData[2] = tc.getString(0);
					}else{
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
		Common.goods_cursor = goods_cursor;
		
		// The photo tree changes only when the query text differs from the last one, so
		// query_string must be non-null on the first call. A list without a parent condition
		// clears the tree, and the top level refills it unless it was just closed. That closed
		// flag lasts for one change only.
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

}
