package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.myLog;

import java.io.File;
import java.text.DecimalFormat;

public final class OrderActivity extends Activity {
    public static String TEMP_TABLE = "temp_orders_goods";
    public int goods_parent;
    private int good_extid, contract_extid, client_extid, magazin_extid;
    private SQLiteOpenHelper db;
    private boolean prefs_showprofitsum, prefs_disable_discount2, prefs_disable_discount1,
            prefs_amizian, prefs_adiscount;
    private short toround, pricelist_extid, firm_extid, dtype_extid, base_price;
    private float discount, good_price, good_discount, dtype_discount1, dtype_discount2;
    private String order_date, info;
    private ListView listView_OrderGoods;
    private OpenGroupAdapter listView_goodsOpen_Adapter;
    private SimpleCursorAdapter listViewGoods_Adapter;
    private TelephonyManager telephonyManager;
    private final ContentValues contvalues;
    private final StringBuilder stringBuilder;
    private String all_subgroups;
    private DecimalFormat roundFormat;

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
        // The document id and the number counter come from two different columns: id from MAX(id),
        // the number from MAX(_id).
        id = cursor.getLong(0) + 1;
        stringBuilder.setLength(0);
        stringBuilder.append(agent_code).append("000000000000").append(cursor.getLong(1) + 1);
        cursor.close();
        // Keep the agent code and cut the zero padding so the number is always 12 characters:
        // agent code "AB" and _id 41 give "AB000000000042", then "AB" plus the last 10 digits of
        // 42 gives "AB0000000042".
        stringBuilder.delete(agent_code.length(), agent_code.length() + stringBuilder.length() - 12);
        String doc_num = stringBuilder.toString();

        // сохраняем новый документ
        SQLiteDatabase db = this.db.getWritableDatabase();
        // The header, items, photos and locations are written in one transaction, so they are
        // committed together by setTransactionSuccessful.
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
        // Keys are good extids. In each value array, [0] is quantity, [1] is facing, [2] is price,
        // and [3..] are photo file names in the out photos folder.
        Object[] objects = Common.reportMap.keySet().toArray();
        for (i = 0; i < objects.length; i++) {
            id2 = (int) objects[i];
            contvalues.clear();
            contvalues.put("id", id);
            contvalues.put("good", id2);
            good_str_arr = Common.reportMap.get(id2);
            // An empty field is stored as 0. Quantity and facing are rounded to toround places,
            // and price to 2 places.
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
                    // The size is read from the file on disk. File.length() gives 0 if the file is
                    // missing.
                    contvalues.put("size", new File(out_path, good_str_arr[j]).length());
                    db.insert("goods_reports_photos", null, contvalues);
                }

        }
        // Locations are saved only when the mock-location setting is "0".
        if(Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
            Common.saveLocations(db, "goods_reports", doc_num, order_date, telephonyManager);

        try {
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // The log entry is written after the transaction ends, and not in demo mode.
        if(!myLog.inDemoMode(this))
            myLog.add(this, "goods_reports", doc_num, R.string.log_doc_save, id+"", ((TextView)findViewById(R.id.textView_OrderClient)).getText()+"");
    }

    /**
     * A line's project (its price type) stays only if one of three sources allows it, checked in
     * this order: the contract for the good's parent group, firm_goods, then the contract for all
     * goods (good=0). Otherwise the line's project, price and dsum are set to 0, and the user is
     * warned once.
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
        // An empty order returns here, before any dialog is shown.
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
        // The same zeroing values serve every update in the loop, so they are set once.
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
                        "IN (SELECT pricelist FROM firm_goods WHERE good=" + good_extid + " AND firm=" + firm_extid + ") " +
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
     * Recalculates price, discount, sum and profit for every temp line against pricelist_extid.
     * Lines whose good is not in that pricelist are deleted.
     */
    private final void RecalcIfNewPrice(boolean dtype_mode, boolean force) {
        CreateTempTable();
        // The group navigation is reset to the top level before the list is refilled.
        goods_parent = 0;
        listView_goodsOpen_Adapter.setParent(goods_parent);
        all_subgroups = "";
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
        // COALESCE with -1 marks goods that have no row in the selected pricelist.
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
            // With this option a line with project 0 gets price 0. A line with another project
            // takes its price from that pricelist, and keeps the selected pricelist's price if no
            // row is found.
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
            // dtype_mode applies the header discount to every line. Otherwise the line's stored
            // discount is kept.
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
            // The total discount d is good_discount + dtype_discount1 + dtype_discount2. Each
            // dtype part is dropped when the line has its own discount and the matching disable
            // option is on. With prefs_adiscount the sum is divided: 100 * 100/(100+10) = 90.91.
            // Otherwise it is reduced: 100 * (100-10)/100 = 90.
            if (good_discount != 0F || dtype_discount1 != 0F || dtype_discount2 != 0)
                dsum = dsum*((prefs_adiscount ? 100F/(good_discount+ (good_discount != 0F && prefs_disable_discount1 ? 0F : dtype_discount1)+ (good_discount != 0F && prefs_disable_discount2 ? 0F : dtype_discount2)+100F) :(100F-(good_discount+ (good_discount != 0F && prefs_disable_discount1 ? 0F : dtype_discount1)+ (good_discount != 0F && prefs_disable_discount2 ? 0F : dtype_discount2)))/100F));
            //---------------------
            // округляем, чтобы было совпадение суммы позиции с общей
            contvalues.put("dsum", Double.parseDouble(roundFormat.format(dsum)));
            // обнуляем прибыль
            contvalues.put("profit", 0);
            // считаем прибыль по сумме для базового типа цен, если в настройках включена опция
            if(prefs_showprofitsum && base_price > 0){
                Cursor cursor2 = db.getReadableDatabase().rawQuery("SELECT price FROM goods_pricelists WHERE good="+cursor.getInt(col_extid)+" AND pricelist="+base_price, null);
                if(cursor2.moveToFirst()) {
                    if(cursor2.getFloat(0)>0)
                        contvalues.put("profit", dsum - (cursor2.getFloat(0)*cursor.getFloat(col_quantity)));
                }
                cursor2.close();
            }
            // contvalues is reused across rows; upcount is set to 0 on every row this loop
            // updates.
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

        // The total is shown after the list is refilled from the recalculated table.
        ShowTotalSum();

        // Errors from dismissing the dialog are ignored, so they cannot interrupt the
        // recalculation.
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private final void refillListView() {
        // The adapter is detached before the cursor is swapped and then reattached, so the list
        // rebuilds from the new cursor.
        listView_OrderGoods.setAdapter(null);
        listViewGoods_Adapter.changeCursor(getCursor_listViewGoods());
        listView_OrderGoods.setAdapter(listViewGoods_Adapter);
    }

}
