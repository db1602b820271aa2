package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import java.text.DecimalFormat;

public final class OrderActivity extends Activity {
    public static String TEMP_TABLE = "temp_orders_goods";
    private final ContentValues contvalues;
    private float dtype_discount1;
    private float dtype_discount2;
    private String dtype_name1;
    private String dtype_name2;
    private short dtype_extid;
    private short dtype2_extid;
    public int goods_filter;
    private float good_discount;
    private int good_extid;
    private float good_price;
    private boolean grant_discount;
    private int magazin_extid;
    private boolean order_changed;
    private boolean prefs_adiscount;
    private boolean prefs_checkstock;
    private boolean prefs_disable_discount1;
    private boolean prefs_disable_discount2;
    private boolean prefs_discountsum;
    private boolean prefs_ordermidq;
    private boolean prefs_showprofitsum;
    private boolean prefs_total_quantity;
    private boolean prefs_showpsum;
    private boolean prefs_profit;
    private DecimalFormat decimalFormat;
    private DecimalFormat decimalFormatP;
    private DecimalFormat roundFormat;
    private short toround;
    private int mx;
    private short stock_extid;
    private short pricelist_extid;
    private short firm_extid;
    private String deliverydate;
    private String info;
    private float discount;
    private int client_extid;
    private SQLiteOpenHelper db;
    private TableLayout table_sales_plans;
    private SimpleCursorAdapter listViewGoods_Adapter;
    private TextView[] viewQuantity;

    /**
     * Refreshes every order total shown on screen from the temp table. It must run after each
     * temp-table change, because nothing else updates these labels.
     */
    private void ShowTotalSum() {
        double total_wt = 0.0D;
        if (prefs_discountsum)
            setDiscountText();
        Cursor stats;
        double sum = 0.0;
        if (prefs_total_quantity)
            stats = ((SQLiteOpenHelper)db).getReadableDatabase().rawQuery("SELECT SUM(dsum), SUM(wt) AS wt FROM "+TEMP_TABLE, null);
        else
            stats = ((SQLiteOpenHelper)db).getReadableDatabase().rawQuery("SELECT SUM(dsum), COUNT(*), SUM(wt) AS wt FROM "+TEMP_TABLE, null);
        if (stats.moveToFirst()) {
            ((TextView)findViewById(R.id.textView_OrderSum)).setText("Итого("+(prefs_total_quantity?roundFormat.format(stats.getDouble(1)):stats.getString(1))+"): "+decimalFormat.format(stats.getDouble(0)));
            sum = stats.getDouble(0);
            // wt is read by name because it sits at index 1 or 2 depending on which query ran.
            total_wt = stats.getDouble(stats.getColumnIndex("wt"));
        }
        stats.close();
        stats = null;
        // The zero check keeps the average price from dividing by zero when no weight is recorded.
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
            // An aggregate query always returns one row. On an empty table SUM is NULL, which
            // getDouble reads as 0.
            Cursor profitscur = ((SQLiteOpenHelper)db).getReadableDatabase().rawQuery("SELECT SUM(profit) FROM "+TEMP_TABLE, null);
            if (profitscur.moveToFirst())
                profittotal = profitscur.getDouble(0);
            profitscur.close();
            profitscur = null;
            ((TextView)findViewById(R.id.textView_Order_profittotal)).setText(decimalFormat.format(profittotal));
        }
    }

    /**
     * Shows the order's weighted profit margin as a percentage of the total sum passed in.
     */
    private void ShowTotalProfit(double total) {
        // A zero order total would divide by zero in the percentage below, so the profit line is
        // hidden instead.
        if (prefs_profit && total != 0) {
            ((TextView)findViewById(R.id.textView_Order_profit)).setVisibility(View.VISIBLE);
            double profit = 0.0;
            // A LEFT JOIN with COALESCE makes goods with no profits row for the row's project
            // count as 0% margin instead of dropping out of the sum.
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
                // Each line adds its sum times the margin left after the discount. Example: dsum
                // 200, profit 15, discount 5 adds 20.
                profit = profit + dsum*(iprofit-discount)/100.0;
            }
            c.close();
            c = null;
            ((TextView)findViewById(R.id.textView_Order_profit)).setText("профит: "+decimalFormatP.format(profit / total * 100)+"%");
        } else
            ((TextView)findViewById(R.id.textView_Order_profit)).setVisibility(View.GONE);
    }

    /**
     * Wires the on-screen keypad. Digits build the quantity text for the selected good, and each
     * change rewrites that good's temp-table row.
     */
    private final void AddQuantityButtons() {
        // 0 is View.VISIBLE.
        findViewById(R.id.layout_order_buttons).setVisibility(0);
        // digit buttons: append the pressed digit to the quantity of the selected good
        final View.OnClickListener quantityListener = new View.OnClickListener() {public final void onClick(final View v) {
            // Nothing is listed, so there is no quantity slot to edit.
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
            // good 0 means no good is selected.
            if (good == 0) {
                return;
            }
            if (prefs_checkstock) {
                Cursor c = listViewGoods_Adapter.getCursor();
                c.moveToPosition(curPosition);
                // Stock below 0.0005 counts as none, so float leftovers near zero block ordering.
                if (c.getDouble(c.getColumnIndex("amount")) < 0.0005) {
                    AlertDialog alert = new AlertDialog.Builder(OrderActivity.this).setTitle("По выбранной позиции отсутствует остаток!").setIcon(R.drawable.back).show();
                    final AlertDialog finalAlert = alert;
                    // The alert has no buttons; it is closed by tapping its title icon.
                    alert.findViewById(alert.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(
                            new View.OnClickListener() {public void onClick(View v) {
                                finalAlert.cancel();
                            }});
                    return;
                }
            }
            // IF NOT EXISTS makes this call repeatable, so the table is ensured before every
            // write.
            CreateTempTable();
            int v_i = curPosition;
            // A position past the end of the quantity array is clamped to its last entry, so
            // indexing stays in range.
            if (Common.textQuantity.length > 0 && curPosition >= Common.textQuantity.length) {
                v_i = Common.textQuantity.length - 1;
            }
            // The pressed button's own text is the digit appended, which is why one listener
            // serves all ten buttons.
            Common.textQuantity[v_i] += ((TextView) v).getText();
            order_changed = true;
            float quantity = Common.getQuantity(Common.textQuantity[v_i], toround);
            // A quantity that parses to zero or less removes the good from the order instead of
            // storing a zero line.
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
                good_price = Float.parseFloat(Common.textPrice[v_i]);
                good_discount = discount;
                float rest_amount = 1.0F;
                Get_Discount(good, multiplier*quantity);
                if (grant_discount)
                    Common.textDiscount[v_i] = (good_discount != 0.0f) ? roundFormat.format(good_discount) : "";
                contvalues.put("price", Float.valueOf(good_price));
                contvalues.put("discount", Float.valueOf(good_discount));
                float dsum = good_price*quantity;
                // Discounts add up before they are applied. With prefs_adiscount the sum is
                // divided by (100 + discount)/100, otherwise it is multiplied by (100 −
                // discount)/100. Example: price 50 × quantity 2 = 100 with a total discount of 10
                // gives 90.91 in the first mode and 90 in the second.
                if (good_discount != 0.0f || dtype_discount1 != 0.0f || dtype_discount2 != 0.0f) {
                    // When a disable_discount pref is set, that document-type discount is dropped
                    // for any good that has its own discount. Goods without their own discount
                    // still get it.
                    float alldiscount = good_discount +
                            (prefs_disable_discount1 && good_discount != 0.0f ? 0.0f : dtype_discount1) +
                            (prefs_disable_discount2 && good_discount != 0.0f ? 0.0f : dtype_discount2);
                    if (prefs_adiscount)
                        dsum *= 100.0f / (alldiscount + 100.0f);
                    else
                        dsum *= (100.0f - alldiscount) / 100.0f;
                }
                // Rounding goes through roundFormat's text and back to a float. If that text does
                // not parse, the line sum becomes 0.
                try { dsum = Float.valueOf(roundFormat.format(dsum)); } catch (Exception ignore) {dsum = 0.0f;}
                Common.textSum[v_i] = decimalFormat.format(dsum);
                contvalues.put("dsum", Float.valueOf(dsum));
                if (prefs_total_quantity) {
                    contvalues.put("wt", Float.valueOf(multiplier*quantity));
                    SQLiteDatabase rdb = ((SQLiteOpenHelper)db).getReadableDatabase();
                    Cursor stock_rest_cur = rdb.rawQuery("SELECT wt FROM goods WHERE extid="+good_extid, null);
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
                Cursor c = listViewGoods_Adapter.getCursor();
                // Without an adapter cursor the list is rebuilt from scratch; with one, it is only
                // requeried.
                if (c != null) {
                    c.requery();
                    listViewGoods_Adapter.notifyDataSetChanged();
                }  else
                    refillListView();
                ShowTotalSum();
                // contvalues first serves as the row to insert and is then refilled with position
                // and good. That refill is what lets the next key press find the selection;
                // without it the early returns above would ignore every later press.
                contvalues.clear();
                contvalues.put("position", Integer.valueOf(v_i));
                contvalues.put("good", Integer.valueOf(good));
                v.clearFocus();
                // Focus returns to the quantity field only when that view exists for the index.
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
                    int quantity_length = Common.textQuantity[v_i].length();
                    if (quantity_length == 0) {
                        return;
                    }
                    order_changed = true;
                    // Erasing the only remaining character empties the quantity, so the good's row
                    // is removed instead of being re-parsed.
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
                    // Dropping the last character leaves a shorter quantity, which is re-parsed
                    // and repriced exactly as a digit press would be.
                    Common.textQuantity[v_i] = Common.textQuantity[v_i].substring(0, quantity_length - 1);
                    order_changed = true;
                    float quantity = Common.getQuantity(Common.textQuantity[v_i], toround);
                    // If what remains parses to zero or less, the good's row is deleted.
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
                            Cursor stock_rest_cur = rdb.rawQuery("SELECT wt FROM goods WHERE extid="+good_extid, null);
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
     * Schema of the per-order scratch table that holds the goods lines being edited.
     */
    private void CreateTempTable() {
        ((SQLiteOpenHelper)db).getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS "+TEMP_TABLE+
                " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, good INTEGER, quantity NUMERIC, price NUMERIC," +
                " dsum NUMERIC, unit INTEGER, multiplier NUMERIC, discount NUMERIC, wt NUMERIC, " +
                "project INTEGER, info TEXT, profit NUMERIC, upcount NUMERIC)");

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Order header choices are kept under their field names so they survive the activity being
        // recreated. The superclass call comes last, after these are written.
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

}
