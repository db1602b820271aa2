package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalriria.agent.Common;
import java.util.ArrayList;
import java.util.List;

public final class OrderActivity extends Activity {
    private SQLiteOpenHelper db;
    private int client_extid, magazin_extid;
    private int prefs_sales_history;
    private long order_id;
    private long[] orders_history;

    final private StringBuilder stringBuilder;
    private String history_condition;

    // Loads the sales history of the current client and shop into the shared Common history tables.
    private void PrepareHistory() {
        history_condition = "";
        orders_history[0] = 0;
        orders_history[1] = 0;
        Common.historyOrder.clear();
        Common.historyQuantity.clear();
        Common.historyMap.clear();
        Common.historyArray = null;
        // Everything is cleared first, so a missing client or a disabled history (0) leaves empty
        // maps, a null historyArray and orders_history of {0, 0}.
        if (client_extid == 0 || prefs_sales_history == 0) return;
        Cursor c = db.getReadableDatabase().rawQuery("SELECT ddate FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" LIMIT 1", null);
        // Any salehist row for this client and shop makes it the only source; local orders are
        // then ignored.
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
        Cursor cursor_orders = db.getReadableDatabase().rawQuery("SELECT id, ddate, julianday(date('now','start of day')) - julianday(date(ddate,'start of day')) AS ddif FROM orders WHERE client="+client_extid+" AND magazin="
                +magazin_extid+" AND id > 0 AND id != "+order_id+" ORDER BY id DESC LIMIT "+prefs_sales_history, null);
        while (cursor_orders.moveToNext()) {
            stringBuilder.append(cursor_orders.getLong(0)).append(',');
            // Rows come newest first, so orders_history keeps the ids of the two newest orders.
            if (cursor_orders.getPosition() < 2) orders_history[cursor_orders.getPosition()] = cursor_orders.getLong(0);
            // Inserting at index 0 turns the list oldest-first, so column positions match
            // historyArray.
            orders_ids.add(0, cursor_orders.getLong(0));
            // Assumes ddate begins yyyy-MM-dd; the label is dd.MM plus the days elapsed, which
            // julianday returns as a real, e.g. "05.03 -2.0".
            orders_dates.add(0, cursor_orders.getString(1).substring(8, 10) + "." + cursor_orders.getString(1).substring(5, 7) + " -" + cursor_orders.getString(2));
        }
        cursor_orders.close();
        if (orders_ids.size() == 0) return;
        Common.historyArray = new String[orders_dates.size()];
        for(int i=0; i<Common.historyArray.length; i++) Common.historyArray[i] = orders_dates.get(i);
        // Drops the trailing comma; at least one id was appended, since the empty case returned
        // above.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(')');
        // On this path history_condition is a parenthesised id list, while PrepareHistory2 stores
        // a whole WHERE clause.
        history_condition = stringBuilder.toString();


        Cursor cursor_orders_goods = db.getReadableDatabase().rawQuery("SELECT orders_goods.good, orders_goods.id, SUM( quantity*multiplier) AS quantity FROM orders_goods WHERE orders_goods.id IN "+history_condition+" GROUP BY orders_goods.id, orders_goods.good ORDER BY orders_goods.id ASC", null);
        int history_size = orders_ids.size();
        int id;
        while (cursor_orders_goods.moveToNext()) {
            // Ids ascend, so for each good the maps end holding its highest order id with a
            // positive total.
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

    private void PrepareHistory2() {
        List<String> dates = new ArrayList<>();
        // вытащить даты
        Cursor c_dates = db.getReadableDatabase().rawQuery("SELECT ddate FROM salehist WHERE client="+client_extid+" AND magazin="+magazin_extid+" GROUP BY ddate ORDER BY ddate DESC", null);
        while (c_dates.moveToNext()) {
            dates.add(0, c_dates.getString(0));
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
            // An info starting with "-" counts as no sale; otherwise the quantity is the text
            // before the first "-", or all of it.
            int q_end = info.indexOf("-");
            if (q_end != 0) {
                try { Common.historyOrder.put(c.getInt(0), c.getLong(1)); } catch (Exception e) {}
                if (q_end > 0) Common.historyQuantity.put(c.getInt(0), info.substring(0, q_end));
                else Common.historyQuantity.put(c.getInt(0), info);
                if (stringBuilder.length() > 0) stringBuilder.append(',');
                stringBuilder.append(c.getString(1));
            }
            // Rows ascend by ddate, so later puts leave each good's newest date.
            id = dates.indexOf(c.getString(1));
            String[] arr = Common.historyMap.get(c.getInt(0));
            if (arr == null) arr = new String[society_size];
            arr[id] = info;
            Common.historyMap.put(c.getInt(0), arr);
        }
        if (stringBuilder.length() > 0) history_condition = "WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND ddate IN ("+stringBuilder.toString()+")";

        c.close();
    }
}
