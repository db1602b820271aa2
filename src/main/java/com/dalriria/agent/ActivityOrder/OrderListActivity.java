/*
 * Shows the list of orders and the actions that run on the one order chosen: view, copy, delete,
 * mark as not to be sent, and print as an invoice or a ТОРГ-12 form. onCreate sets up the shared
 * list through Common and reads the demo flag. onCreateDialog builds the row menu, the delete
 * confirmation, the new-order prompt and the GPS prompt under ids 402 to 405, and every order
 * handler works on the id held in Common.docCurrent. Editing and creating start OrderActivity with
 * request code 401, and onActivityResult hands the results to Common. Printing fills HTML string
 * templates from orders, orders_goods and lookup tables, and doWebViewPrint loads the result into
 * a WebView and sends it to the print service once the page has loaded.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myDialogBuilder;
import com.dalriria.agent.myLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Every database access goes through the single helper from mdbOpenHelper.getInstance, which is
 * assigned in onCreate, so the handlers depend on onCreate having run first.
 */
public final class OrderListActivity extends Activity {
    /**
     * Starts true and stays true unless the agents table has a row; onResume reads it to decide
     * whether to show the help toast.
     */
    private boolean demomode = true;
    /**
     * Set once in onCreate. Handlers ask it for a readable or writable database on each use rather
     * than keeping a SQLiteDatabase in a field.
     */
    private SQLiteOpenHelper db;
    /**
     * Holds the WebView being printed so it stays referenced while its page loads; onPageFinished
     * sets it back to null after the print job is made.
     */
    private WebView mWebView;
    /**
     * Each created print job is appended here, and nothing in this class removes entries.
     */
    private ArrayList<PrintJob> printJobs = new ArrayList<>();

    /**
     * Child activities here are started with code 401, or 0 for the location settings. Every
     * outcome is passed to Common.onListActivityResult together with a writable database.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Common.onListActivityResult(this.db.getWritableDatabase(), requestCode, resultCode, data);
    }

    public final void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docs_list_layout);
        this.db = mdbOpenHelper.getInstance(this);
        try {
            // If the platform refuses the service start with IllegalStateException, the error is
            // swallowed so the list screen still opens.
            startService(new Intent(this, gpsHandler.class));
        } catch (IllegalStateException e) {
        }
        // Common keeps the list state for the "orders" table, and onDestroy releases it through
        // destroy_listDocsActivity.
        Common.init_listDocsActivity(this, "orders");
        ((TextView) findViewById(R.id.docsList_name)).setText("Заказы:");
        ((TextView) findViewById(R.id.button_newDoc)).setText(R.string.new_order);
        // Demo mode comes from comparing the first agents.newip value with the demomode string
        // resource; with no agents row the default true is kept.
        Cursor cursorDemo = this.db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
        if (cursorDemo.moveToFirst()) {
            this.demomode = cursorDemo.getString(0).equals(getString(R.string.demomode));
        }
        cursorDemo.close();
    }

    /**
     * Dialogs are built on first request by id, and onPrepareDialog then passes each one to Common
     * before it is shown. Unknown ids return null.
     */
    protected final Dialog onCreateDialog(int id, Bundle args) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        switch (id) {
            // The menu for the order in Common.docCurrent. Items are added in this order: view,
            // delete, optional do-not-send, optional copy, and the two optional print items, each
            // depending on preferences read when the dialog is first built.
            case 402:
                myDialogBuilder blder = new myDialogBuilder(this);
                blder.addTextView("Просмотр заказа", R.drawable.orders_edit, new View.OnClickListener() {
                    public final void onClick(View v) {
                        // Each item calls dismissDialog rather than removeDialog, so the built
                        // menu is kept and the next showDialog(402) reuses it.
                        OrderListActivity.this.dismissDialog(402);
                        Intent intent = new Intent(OrderListActivity.this, OrderActivity.class);
                        intent.putExtra("order_id", Common.docCurrent);
                        // isnew false opens the existing order under its own id. The copy item
                        // sends the same id with isnew true.
                        intent.putExtra("isnew", false);
                        OrderListActivity.this.startActivityForResult(intent, 401);
                    }
                });
                blder.addTextView("Удалить заказ", R.drawable.orders_del, new View.OnClickListener() {
                    public final void onClick(View v) {
                        OrderListActivity.this.dismissDialog(402);
                        // An order already sent gets an extra warning first. Its "Удалить" button
                        // leads to the same confirmation dialog 403, so in that case deletion
                        // takes two confirmations.
                        if (Common.docSent > 0) {
                            new AlertDialog.Builder(OrderListActivity.this).setMessage("Документ уже отправлен в учетную систему!").setNegativeButton(R.string.Cancel, null).setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    OrderListActivity.this.showDialog(403);
                                }
                            }).show();
                            return;
                        }
                        OrderListActivity.this.showDialog(403);
                    }
                });
                // This item is shown only when the prefs_amizian preference is on.
                if (prefs.getBoolean(getString(R.string.prefs_amizian), false)) {
                    blder.addTextView("Не отправлять заказ", R.drawable.orders_dont, new View.OnClickListener() {
                        public final void onClick(View v) {
                            OrderListActivity.this.dismissDialog(402);
                            // Only the sent flag is used. If there is no row, sent stays 0 and the
                            // update below matches nothing.
                            Cursor cursorOrder = OrderListActivity.this.db.getReadableDatabase().rawQuery("SELECT sent, dont_sent FROM orders WHERE id=" + Common.docCurrent, null);
                            int sent = 0;
                            if (cursorOrder.moveToFirst()) {
                                sent = cursorOrder.getInt(0);
                            }
                            cursorOrder.close();
                            // Only unsent orders can be marked; a sent order gets a message
                            // instead.
                            if (sent == 0) {
                                OrderListActivity.this.db.getWritableDatabase().execSQL("UPDATE orders SET dont_sent=1 WHERE id=" + Common.docCurrent);
                                // When the id is positive, the order and its lines are renumbered
                                // to a negative id. Ids of zero or below keep their value, and the
                                // list is not refilled in that case.
                                if (Common.docCurrent > 0) {
                                    // The new id is one below the smallest id when any id is
                                    // already negative; otherwise it is the negated largest id.
                                    // For example, ids 5, 7 and -3 with order 5 give -4, and ids 5
                                    // and 7 give -7. The negated own id is only the starting
                                    // value.
                                    long dontSentId = -Common.docCurrent;
                                    Cursor curIds = OrderListActivity.this.db.getReadableDatabase().rawQuery("SELECT MIN(id), MAX(id) FROM orders", null);
                                    if (curIds.moveToFirst()) {
                                        if (curIds.getLong(0) < 0) {
                                            dontSentId = curIds.getLong(0) - 1;
                                        } else if (curIds.getLong(1) > 0) {
                                            dontSentId = -curIds.getLong(1);
                                        }
                                    }
                                    curIds.close();
                                    // One ContentValues holding only id is applied to both tables,
                                    // so the order row and its orders_goods rows, which share the
                                    // id column, move to the same new id.
                                    ContentValues cv = new ContentValues();
                                    cv.put("id", Long.valueOf(dontSentId));
                                    OrderListActivity.this.db.getWritableDatabase().update("orders", cv, "id=" + Common.docCurrent, null);
                                    OrderListActivity.this.db.getWritableDatabase().update("orders_goods", cv, "id=" + Common.docCurrent, null);
                                    // The list is refilled only after renumbering, so it picks up
                                    // the new id.
                                    Common.refillDocsListView(OrderListActivity.this.db.getWritableDatabase());
                                    return;
                                }
                                return;
                            }
                            new AlertDialog.Builder(OrderListActivity.this).setMessage("Заказ уже отправлен.").setPositiveButton("Хорошо", null).show();
                        }
                    });
                }
                // Copying is offered unless prefs_blockcopy is on.
                if (!prefs.getBoolean(getString(R.string.prefs_blockcopy), false)) {
                    blder.addTextView("Скопировать заказ", R.drawable.orders_add, new View.OnClickListener() {
                        public final void onClick(View v) {
                            OrderListActivity.this.dismissDialog(402);
                            int sent_level = 0;
                            try {
                                // The preference is stored as a string. Anything that fails to
                                // parse leaves sent_level at 0, which means no limit.
                                sent_level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(OrderListActivity.this).getString(OrderListActivity.this.getString(R.string.prefs_sentlevel), "0"));
                            } catch (Exception e) {
                            }
                            // With a limit set, a new document is allowed only while fewer than
                            // sent_level orders are unsent and not marked. For example, a limit of
                            // 3 blocks with 3 such orders and allows with 2.
                            if (sent_level > 0) {
                                Cursor cursorOrder = OrderListActivity.this.db.getReadableDatabase().rawQuery("SELECT id FROM orders WHERE sent=0 AND dont_sent=0", null);
                                int docs_count = cursorOrder.getCount();
                                cursorOrder.close();
                                if (sent_level - docs_count <= 0) {
                                    new AlertDialog.Builder(OrderListActivity.this).setTitle("Внимание!").setMessage("Новый документ нельзя вводить пока не отправите созданные! Выполните обмен данными!").setPositiveButton(R.string.OK, null).show();
                                    return;
                                }
                            }
                            Intent intent = new Intent(OrderListActivity.this, OrderActivity.class);
                            intent.putExtra("order_id", Common.docCurrent);
                            intent.putExtra("isnew", true);
                            OrderListActivity.this.startActivityForResult(intent, 401);
                        }
                    });
                }
                // Both print items appear only when prefs_print is on, and each prints
                // Common.docCurrent.
                if (prefs.getBoolean(getString(R.string.prefs_print), false)) {
                    blder.addTextView("Печать накладной", R.drawable.print, new View.OnClickListener() {
                        public final void onClick(View v) {
                            OrderListActivity.this.dismissDialog(402);
                            OrderListActivity.this.printOrder(Common.docCurrent);
                        }
                    });
                    blder.addTextView("Печать ТОРГ-12", R.drawable.print, new View.OnClickListener() {
                        public final void onClick(View v) {
                            OrderListActivity.this.dismissDialog(402);
                            OrderListActivity.this.printTorg12(Common.docCurrent);
                        }
                    });
                }
                return blder.create();
            // Confirmation for deleting Common.docCurrent, reached from the menu directly or
            // through the already-sent warning.
            case 403:
                return new AlertDialog.Builder(this).setTitle("новый").setMessage("Подтверждаете удаление Заказа?").setNegativeButton(R.string.No, null).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface arg0, int arg1) {
                        // All deletes run in one transaction, so the order, its goods lines and
                        // its location rows are removed together.
                        SQLiteDatabase scrDb = OrderListActivity.this.db.getWritableDatabase();
                        scrDb.beginTransaction();
                        // The location rows are found through the order's number, so they go first.
                        scrDb.execSQL("DELETE FROM locations WHERE doctype='orders' AND docnumber IN (SELECT number FROM orders WHERE id=" + Common.docCurrent + ")");
                        scrDb.execSQL("DELETE FROM gsmlocations WHERE doctype='orders' AND docnumber IN (SELECT number FROM orders WHERE id=" + Common.docCurrent + ")");
                        scrDb.execSQL("DELETE FROM orders WHERE id=" + Common.docCurrent);
                        // Goods lines are matched through their id column, which holds the order's
                        // id.
                        scrDb.execSQL("DELETE FROM orders_goods WHERE id=" + Common.docCurrent);
                        scrDb.execSQL("DELETE FROM orders_goods WHERE id=" + Common.docCurrent);
                        try {
                            // endTransaction commits only because setTransactionSuccessful was
                            // called first; without that call the deletes would be rolled back.
                            scrDb.setTransactionSuccessful();
                        } finally {
                            scrDb.endTransaction();
                        }
                        // Logging and the list refill run after the transaction has ended.
                        myLog.add(OrderListActivity.this, "orders", "" + Common.docCurrent, R.string.log_doc_del, "", "");
                        Common.refillDocsListView(OrderListActivity.this.db.getWritableDatabase());
                    }
                }).create();
            // Prompt for a brand-new order. Before OrderActivity opens, the same unsent-order
            // limit as copying is checked.
            case 404:
                return new AlertDialog.Builder(this).setMessage("Создать новый Заказ?").setNegativeButton(R.string.No, null).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        int sent_level = 0;
                        try {
                            sent_level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(OrderListActivity.this).getString(OrderListActivity.this.getString(R.string.prefs_sentlevel), "0"));
                        } catch (Exception e) {
                        }
                        if (sent_level > 0) {
                            Cursor cursorOrder = OrderListActivity.this.db.getReadableDatabase().rawQuery("SELECT id FROM orders WHERE sent=0 AND dont_sent=0", null);
                            int docs_count = cursorOrder.getCount();
                            cursorOrder.close();
                            if (sent_level - docs_count <= 0) {
                                new AlertDialog.Builder(OrderListActivity.this).setTitle("Внимание!").setMessage("Новый документ нельзя вводить пока не отправите созданные! Выполните обмен данными!").setPositiveButton(R.string.OK, null).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(OrderListActivity.this, OrderActivity.class);
                        // Passes id 0 instead of an existing id, and no isnew extra is sent.
                        intent.putExtra("order_id", 0);
                        // When the list is filtered by a client, the new order starts with that
                        // client; otherwise client_extid 0 and the isemty string are passed.
                        if (Common.filter_on) {
                            intent.putExtra("client_extid", Common.client_extid);
                            intent.putExtra("client_name", Common.client_name);
                        } else {
                            intent.putExtra("client_extid", 0);
                            intent.putExtra("client_name", OrderListActivity.this.getString(R.string.isemty));
                        }
                        OrderListActivity.this.startActivityForResult(intent, 401);
                    }
                }).create();
            // GPS prompt. Cancel logs the refusal outside demo mode and then calls
            // Common.CheckSentLevel. Настройка opens the system location settings with request
            // code 0, whose result also goes through onActivityResult.
            case 405:
                return new AlertDialog.Builder(this).setTitle("Внимание!").setMessage("Для использования этого приложения требуется включить GPS. Включите на странице Настройки.").setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (!myLog.inDemoMode(OrderListActivity.this)) {
                            myLog.add(OrderListActivity.this, "gps", "cancel", R.string.log_gps_cancel, "", "");
                        }
                        Common.CheckSentLevel(OrderListActivity.this);
                    }
                }).setPositiveButton("Настройка", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        OrderListActivity.this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
                    }
                }).create();
            default:
                return null;
        }
    }

    /**
     * Releases the list state that Common.init_listDocsActivity set up in onCreate.
     */
    protected final void onDestroy() {
        Common.destroy_listDocsActivity();
        super.onDestroy();
    }

    /**
     * Every dialog id, not only the list ones, passes through Common.onPrepareDialogList with the
     * same id and args before it is shown.
     */
    protected final void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Common.onPrepareDialogList(id, dialog, args);
    }

    /**
     * Runs on every return to the screen, including coming back from the location settings.
     */
    protected final void onResume() {
        super.onResume();
        // With tracking on and "gps" absent from the secure location_providers_allowed setting,
        // the activity closes. This is a substring test, so any provider list that contains "gps"
        // passes.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false) && !Settings.Secure.getString(getContentResolver(), "location_providers_allowed").contains("gps")) {
            finish();
        } else if (this.demomode) {
            // The help toast shows only in demo mode and only when the screen did not close.
            Toast.makeText(this, "Здесь вы можете просмотреть заказы за выбранный период, изменить или удалить заказ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the loaded WebView to the print service under the name TAG with default attributes;
     * TAG also names the document adapter.
     */
    private void createWebPrintJob(WebView webView, String TAG) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintJob printJob = printManager.print(TAG, webView.createPrintDocumentAdapter(TAG), new PrintAttributes.Builder().build());

        this.printJobs.add(printJob);
    }

    /**
     * Printing waits for the page to load: the WebViewClient creates the job in onPageFinished,
     * not right after loadDataWithBaseURL returns.
     */
    private void doWebViewPrint(String HTMLDocument, final String TAG) {
        WebView mWebView = new WebView(this);

        // Returning false lets the WebView load any link itself.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                OrderListActivity.this.createWebPrintJob(view, TAG);
                // Clearing the field after the job exists drops the last reference this class
                // holds to the WebView.
                OrderListActivity.this.mWebView = null;
            }
        });
        try {
            // The HTML is loaded straight from the string with a null base URL. Any exception is
            // shown as a toast.
            mWebView.loadDataWithBaseURL(null, HTMLDocument, "text/HTML", "UTF-8",
                    null);
        }catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Stored so that the WebView stays referenced while its page loads asynchronously.
        this.mWebView = mWebView;
    }

    /**
     * Builds the invoice HTML for one order and prints it. It stops with a message below API 21,
     * or when the order is missing or its sum is zero.
     */
    private final void printOrder(long docId) {
        // WebView.createPrintDocumentAdapter(String), used on the print path, needs API 21.
        if (Build.VERSION.SDK_INT < 21) {
            new AlertDialog.Builder(this).setMessage("Печать возможна на устройствах с ОС Андроид версии не менее 5.0!").show();
            return;
        }
        // LEFT JOINs keep the order row when a firm, client or shop lookup is missing; only the
        // shop name is COALESCEd to an empty string.
        Cursor cursor = this.db.getReadableDatabase().rawQuery(
                "SELECT number, ddate, dsum, firm, client, magazin, " +
                        "firms.name AS firm_name, clients.name AS client_name, " +
                        "COALESCE( clients_magazins.name, '') AS magazin_name " +
                "FROM orders " +
                "LEFT JOIN (SELECT extid, name FROM firms) AS firms ON firms.extid = orders.firm " +
                "LEFT JOIN (SELECT extid, name FROM clients) AS clients ON clients.extid = orders.client " +
                "LEFT JOIN (SELECT extid, name FROM clients_magazins) AS clients_magazins ON clients_magazins.extid = orders.magazin " +
                "WHERE id=" + docId
                , null
        );
        String current_order_number = "";
        String current_order_date = "";
        double current_order_sum = 0.0;
        String current_order_firm = "";
        String current_order_client = "";
        int current_order_client_id = 0;
        int current_order_magazin_id = 0;
        // With no matching order, every field keeps its default and the zero-sum check below ends
        // the print.
        if (cursor.moveToFirst()) {
            current_order_number = cursor.getString(cursor.getColumnIndex("number"));
            current_order_date = cursor.getString(cursor.getColumnIndex("ddate"));
            current_order_sum = cursor.getDouble(cursor.getColumnIndex("dsum"));
            current_order_firm = cursor.getString(cursor.getColumnIndex("firm_name"));
            // Client and shop names are joined with a space to fill [client_name].
            current_order_client = cursor.getString(cursor.getColumnIndex("client_name")) + " " + cursor.getString(cursor.getColumnIndex("magazin_name"));
            current_order_client_id = cursor.getInt(cursor.getColumnIndex("client"));
            current_order_magazin_id = cursor.getInt(cursor.getColumnIndex("magazin"));
        }
        cursor.close();
        if (current_order_sum == 0.0) {
            new AlertDialog.Builder(this).setMessage("Печать отменена. Сумма заказа равна нулю!").show();
            return;
        }

        SQLiteDatabase db2 = this.db.getReadableDatabase();
        // The address is the clients_properties row for this client and shop whose name is bound
        // to "Адрес". It is trimmed and appended only when non-empty.
        Cursor cursor_client_address = db2.rawQuery("SELECT info FROM clients_properties WHERE " +
                "client=" + current_order_client_id + " AND magazin=" + current_order_magazin_id +
                " AND name=?", new String[] {"Адрес"}
        );
        String current_order_address = "";
        if (cursor_client_address.moveToFirst())  {
            current_order_address =cursor_client_address.getString(0).trim();
        }
        cursor_client_address.close();
        if (current_order_address.length()>0) {
            current_order_client = current_order_client + " Адрес: " + current_order_address;
        }

        // The discount layout is chosen if any line's price exceeds its effective unit price
        // dsum/quantity by more than 0.02. For example, price 100, quantity 3 and dsum 290 give
        // 100 - 96.67 = 3.33, so discounts apply.
        boolean contents_discounts = false;
        // Only lines with positive quantity and sum count, which also keeps the division above
        // away from a zero quantity.
        Cursor cursor2 = this.db.getReadableDatabase().rawQuery("SELECT quantity, price, dsum FROM orders_goods WHERE id=" + docId + " AND quantity > 0 AND dsum > 0", null);

        while (cursor2.moveToNext()) {
            if (cursor2.getDouble(1) - cursor2.getDouble(2) / cursor2.getDouble(0) > 0.02) {
                contents_discounts = true;
                break;
            }
        }
        cursor2.close();
        // The title is the first ten characters of ddate plus the number. The substrings here and
        // below expect ddate in year-month-day form.
        String title = current_order_date.substring(0, 10) + " " + current_order_number;
        String HTMLDocument = getString(contents_discounts ? R.string.print_top1 : R.string.print_top0).replace("[doc_num]", current_order_number);
        // Reorders year-month-day into day.month.year: a ddate starting YYYY-MM-DD becomes
        // DD.MM.YYYY.
        current_order_date = current_order_date.substring(8, 10) + "." + current_order_date.substring(5, 7) + "." + current_order_date.substring(0, 4);
        HTMLDocument = HTMLDocument.replace("[doc_date]", current_order_date).replace("[firm_name]", current_order_firm).replace("[client_name]", current_order_client);
        int rows=0;

        // Quantities print with up to three decimals and a dot, e.g. 2.5 or 3. Money prints with
        // two decimals, a dot and space-grouped thousands, so 12345.6 becomes 12 345.60.
        DecimalFormatSymbols fs = new DecimalFormatSymbols();
        fs.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#.###", fs);

        fs.setGroupingSeparator(' ');
        DecimalFormat df_money = new DecimalFormat("#,##0.00", fs);

        // Line names come from goods. The unit name comes from goods_units when the line's unit
        // matches one for that good, and from goods.unitname otherwise.
        cursor = this.db.getReadableDatabase().rawQuery("SELECT orders_goods.good, quantity, price, dsum, unit, discount, " +
                "goods.name AS good_name, " +
                "COALESCE( goods_units.name, goods.unitname) AS unit_name " +
            "FROM orders_goods " +
            "LEFT JOIN (SELECT extid, name, unitname FROM goods) AS goods ON goods.extid = orders_goods.good " +
            "LEFT JOIN (SELECT extid, name, good FROM goods_units) AS goods_units " +
                "ON goods_units.good = orders_goods.good AND goods_units.extid = orders_goods.unit " +
            "WHERE id=" + docId
            + " AND quantity > 0 AND dsum > 0", null);

        double total_sum = 0.0;
        // Each printed line adds its dsum to total_sum and gets a 1-based number in [npp], so rows
        // ends as the printed line count.
        while (cursor.moveToNext()) {
            rows++;
            total_sum += cursor.getDouble(cursor.getColumnIndex("dsum"));
            String HTMLRow = getString(contents_discounts ? R.string.print_row1 : R.string.print_row0).replace("[npp]", "" + rows);
            // наименование
            HTMLRow = HTMLRow.replace("[good_name]", cursor.getString(cursor.getColumnIndex("good_name")));
            // единицы измерения
            HTMLRow = HTMLRow.replace("[unit_name]", cursor.getString(cursor.getColumnIndex("unit_name")));
            // количество
            HTMLRow = HTMLRow.replace("[quantity]", df.format(cursor.getDouble(cursor.getColumnIndex("quantity"))));
            // цена
            HTMLRow = HTMLRow.replace("[price]", df_money.format(cursor.getDouble(cursor.getColumnIndex("price"))));
            // сумма
            HTMLRow = HTMLRow.replace("[row_sum]", df_money.format(cursor.getDouble(cursor.getColumnIndex("dsum"))));
            // Only the discount row template has [price_with_discount], which is filled with
            // dsum/quantity.
            if (contents_discounts) {
                HTMLRow = HTMLRow.replace("[price_with_discount]", df_money.format(cursor.getDouble(cursor.getColumnIndex("dsum"))/cursor.getDouble(cursor.getColumnIndex("quantity"))));
            }
            HTMLDocument += HTMLRow;
        }
        cursor.close();

        // The footer for the chosen layout gets the line count, the formatted total and the total
        // in words from MoneyToStr.
        HTMLDocument = HTMLDocument + getString(contents_discounts ? R.string.print_bottom1 : R.string.print_bottom0).replace(
                "[total_count]", "" + rows).replace(
                "[total_sum]", df_money.format(total_sum))
                .replace("[total_words]", MoneyToStr(total_sum));
        doWebViewPrint(HTMLDocument, title);
    }

    /**
     * Spells a ruble amount in Russian words, with the kopeks kept as digits. txt is built right
     * to left: the kopek part, then the ruble word, then each three-digit group from the units
     * upward, with words prepended each time. For example, 21.05 gives "Двадцать один рубль 5
     * копеек" and 2000 gives "Две тысячи рублей".
     */
    private final String MoneyToStr(double money) {
        String txt = "";
        // Amounts above 1e15 return an empty string.
        if (money > 1.0E15d) {
            return "";
        }
        String[] rublitxt = new String[]{"Рубль", "Рубля", "Рублей"};
        String[] kopejtxt = new String[]{"Копейка", "Копейки", "Копеек"};
        String[] edintxt = new String[]{"Один", "Два", "Три", "Четыре", "Пять", "Шесть", "Семь", "Восемь", "Девять"};
        String[] gjdestxt = new String[]{"Одна", "Две"};
        String[] edinnadcattxt = new String[]{"Одиннадцать", "Двенадцать", "Тринадцать", "Четырнадцать", "Пятнадцать", "Шестнадцать", "Семнадцать", "Восемнадцать", "Девятнадцать"};
        String[] desjatkitxt = new String[]{"Десять", "Двадцать", "Тридцать", "Сорок", "Пятьдесят", "Шестьдесят", "Семьдесят", "Восемьдесят", "Девяносто"};
        String[] sotnietxt = new String[]{"Сто", "Двести", "Триста", "Четыреста", "Пятьсот", "Шестьсот", "Семьсот", "Восемьсот", "Девятьсот"};
        String[] tumnpiztext = new String[]{"Тысяча", "Тысячи", "Тысяч", "Миллион", "Миллиона", "Миллионов", "Миллиард", "Миллиарда", "Миллиардов", "Триллион", "Триллиона", "Триллионов"};
        // Kopeks are the rounded hundredths, so 123.45 gives 45.
        int penn = (int) Math.round(money * 100.0d % 100.0d);
        if (penn > 0) {
            String sep = " " + penn + " ";
            // The numbers 11 to 19 take the third form. Otherwise the last digit decides: 1 takes
            // the first form, 2 to 4 the second, and anything else the third. The same rule picks
            // the ruble and group words below.
            if (penn > 10 && penn < 20) {
                txt = sep + kopejtxt[2];
            } else {
                switch (penn % 10) {
                    case 1:
                        txt = sep + kopejtxt[0];
                        break;
                    case 2:
                    case 3:
                    case 4:
                        txt = sep + kopejtxt[1];
                        break;
                    default:
                        txt = sep + kopejtxt[2];
                        break;
                }
            }
        }
        // A sum under one ruble returns only the kopek part, which starts with a space; for 0 that
        // part is empty.
        double rbl = Math.floor(money);
        if (rbl == 0.0d) {
            return txt;
        }
        int item = 0;
        // The ruble word agrees with the last two digits of the whole ruble amount.
        int rblt = (int) (rbl % 100.0d);
        if (rblt > 10 && rblt < 20) {
            txt = rublitxt[2] + txt;
        } else {
            switch (rblt % 10) {
                case 1:
                    txt = rublitxt[0] + txt;
                    break;
                case 2:
                case 3:
                case 4:
                    txt = rublitxt[1] + txt;
                    break;
                default:
                    txt = rublitxt[2] + txt;
                    break;
            }
        }
        // each pass handles one group of three digits, from the lowest up
        while (rbl > 0.0d) {
            // item counts the group: 0 for units, 1 for thousands, 2 for millions, and so on, and
            // its word forms sit at item*3-3 to item*3-1 of tumnpiztext. A zero group adds no
            // word, so 1000000 gives "Один миллион рублей" with no thousands word.
            int item_rbl = (int) (rbl % 1000.0d);
            if (item > 0 && item_rbl > 0) {
                rblt = item_rbl % 100;
                if (rblt > 10 && rblt < 20) {
                    txt = tumnpiztext[(item * 3) - 1] + " " + txt;
                } else {
                    switch (item_rbl % 10) {
                        case 1:
                            txt = tumnpiztext[(item * 3) - 3] + " " + txt;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            txt = tumnpiztext[(item * 3) - 2] + " " + txt;
                            break;
                        default:
                            txt = tumnpiztext[(item * 3) - 1] + " " + txt;
                            break;
                    }
                }
            }
            // A group ending in 0 gets only a tens word: 40 gives Сорок, and 0 gives nothing.
            if (item_rbl % 10 == 0) {
                rblt = item_rbl % 100;
                if (rblt > 0) {
                    txt = desjatkitxt[(rblt / 10) - 1] + " " + txt;
                }
            } else {
                rblt = item_rbl % 100;
                // 11 to 19 are a single word from edinnadcattxt, with no separate tens word.
                if (rblt > 10 && rblt < 20) {
                    txt = edinnadcattxt[rblt - 11] + " " + txt;
                } else {
                    switch (item_rbl % 10) {
                        case 1:
                            // In the thousands group, 1 and 2 take the forms from gjdestxt, so
                            // 2000 gives Две тысячи.
                            if (item != 1) {
                                txt = edintxt[0] + " " + txt;
                                break;
                            }
                            txt = gjdestxt[0] + " " + txt;
                            break;
                        case 2:
                            if (item != 1) {
                                txt = edintxt[1] + " " + txt;
                                break;
                            }
                            txt = gjdestxt[1] + " " + txt;
                            break;
                        default:
                            txt = edintxt[(item_rbl % 10) - 1] + " " + txt;
                            break;
                    }
                    // For 21 to 99, a tens word is prefixed after the unit word, so 21 gives
                    // Двадцать Один.
                    if (rblt > 10) {
                        txt = desjatkitxt[(rblt / 10) - 1] + " " + txt;
                    }
                }
            }
            // The hundreds word is prefixed last for the group, so 305 reads Триста Пять.
            if (item_rbl / 100 > 0) {
                txt = sotnietxt[(item_rbl / 100) - 1] + " " + txt;
            }
            // Drops the group just handled and moves to the next one up.
            rbl = Math.floor(rbl / 1000.0d);
            item++;
        }
        // Keeps the first letter as written and lowercases the rest, so only the first word stays
        // capitalised.
        return txt.substring(0, 1) + txt.substring(1).toLowerCase();
    }

    /**
     * Builds a ТОРГ-12 HTML document for one order, split into pages with per-page totals, and
     * prints it. It stops below API 21, on a zero sum, or when no line has a positive quantity and
     * sum.
     */
    private final void printTorg12(long docId) {
        if (Build.VERSION.SDK_INT < 21) {
            new AlertDialog.Builder(this).setMessage("Печать возможна на устройствах с ОС Андроид версии не менее 5.0!").show();
            return;
        }
        // Missing lookups fall back to empty strings. The stock name comes from stocks, or else
        // from agents.stockname.
        Cursor cursor = this.db.getReadableDatabase().rawQuery(
            "SELECT number, ddate, dsum, firm, client, magazin, stock, " +
                "COALESCE( firms.name, '') AS firm_name, " +
                "COALESCE( firms.torg12name, '') AS torg12name, " +
                "COALESCE( stocks.name, agents.stockname, '') AS stock_name, " +
                "COALESCE( clients.name, '') AS client_name, " +
                "COALESCE( clients_magazins.name, '') AS magazin_name " +
            "FROM orders " +
            "LEFT JOIN (SELECT extid, name, torg12name FROM firms) AS firms ON firms.extid = orders.firm " +
            "LEFT JOIN (SELECT extid, name FROM clients) AS clients ON clients.extid = orders.client " +
            "LEFT JOIN (SELECT extid, name FROM clients_magazins) AS clients_magazins ON clients_magazins.extid = orders.magazin " +
            "LEFT JOIN (SELECT extid, name FROM stocks) AS stocks ON stocks.extid = orders.stock " +
            "LEFT JOIN (SELECT stockname FROM agents) AS agents " +
            "WHERE id=" + docId
            , null
        );
        String current_order_number = "";
        String current_order_date = "";
        double current_order_sum = 0.0;
        String current_order_firm = "";
        String current_order_firm_long_name = "";
        String current_order_stock = "";
        String current_order_client = "";
        String current_order_address = "";
        if (cursor.moveToFirst()) {
            current_order_number = cursor.getString(cursor.getColumnIndex("number"));
            current_order_date = cursor.getString(cursor.getColumnIndex("ddate"));
            current_order_sum = cursor.getDouble(cursor.getColumnIndex("dsum"));
            // torg12name is preferred for the organisation, and a null or empty value falls back
            // to the firm name. The result fills both the organisation and the supplier
            // placeholders.
            current_order_firm_long_name = cursor.getString(cursor.getColumnIndex("torg12name"));
            if (current_order_firm_long_name == null || current_order_firm_long_name.isEmpty()) {
                current_order_firm_long_name = cursor.getString(cursor.getColumnIndex("firm_name"));
            }
            current_order_firm = current_order_firm_long_name;
            current_order_stock = cursor.getString(cursor.getColumnIndex("stock_name"));
            current_order_client = cursor.getString(cursor.getColumnIndex("client_name"));
            // The shop name is what fills [АдресДоставки].
            current_order_address = cursor.getString(cursor.getColumnIndex("magazin_name"));
        }
        cursor.close();
        if (current_order_sum == 0.0) {
            new AlertDialog.Builder(this).setMessage("Печать отменена. Сумма заказа равна нулю!").show();
            return;
        }
        String title = current_order_date.substring(0, 10) + " " + current_order_number;
        String HTMLDocument = getString(R.string.torg12_top);
        HTMLDocument = HTMLDocument.replace("[НомерДокумента]", current_order_number);
        current_order_date = current_order_date.substring(8, 10) + "." + current_order_date.substring(5, 7) + "." + current_order_date.substring(0, 4);
        HTMLDocument = HTMLDocument.replace("[ДатаДокумента]", current_order_date);
        HTMLDocument = HTMLDocument.replace("[ПредставлениеОрганизации]", current_order_firm);
        HTMLDocument = HTMLDocument.replace("[ПредставлениеПодразделения]", current_order_stock);
        // The client fills both the consignee and the payer placeholders.
        HTMLDocument = HTMLDocument.replace("[ПредставлениеГрузополучателя]", current_order_client);
        HTMLDocument = HTMLDocument.replace("[АдресДоставки]", current_order_address);
        HTMLDocument = HTMLDocument.replace("[ПредставлениеПоставщика]", current_order_firm_long_name);
        HTMLDocument = HTMLDocument.replace("[ПредставлениеПлательщика]", current_order_client);

        // total_rows and row_number drive the page breaks. page_rows counts the lines on the
        // current page, and page_number starts at 1 and goes into each page header.
        int total_rows = 0;
        int row_number = 0;
        int page_rows = 0;
        int page_number = 1;
        String current_page = getString(R.string.torg12_page_top);
        current_page = current_page.replace("[НомерСтраницы]", ""+page_number);

        // The line count is needed before the loop, because the page-break test compares against
        // total_rows - 1.
        cursor = this.db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM orders_goods WHERE id=" + docId
            + " AND quantity > 0 AND dsum > 0", null);
        if (cursor.moveToFirst()) {
            total_rows = cursor.getInt(0);
        }
        cursor.close();
        if (total_rows == 0) {
            new AlertDialog.Builder(this).setMessage("Печать отменена. Не найдены товары с количеством и суммой отличными от нуля!").show();
            return;
        }
        DecimalFormatSymbols fs = new DecimalFormatSymbols();
        fs.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#.###", fs);
        fs.setGroupingSeparator(' ');
        DecimalFormat df_money = new DecimalFormat("#,##0.00", fs);

        double total_sum_0 = 0.0;
        double total_sum_v = 0.0;
        double total_pprice = 0.0;
        double page_sum_0 = 0.0;
        double page_sum_v = 0.0;
        double page_total_pprice = 0.0;

        cursor = this.db.getReadableDatabase().rawQuery("SELECT orders_goods.good, quantity, price, dsum, unit, multiplier, " +
                "goods.name AS good_name, " +
                "COALESCE( goods_units.name, goods.unitname) AS unit_name, " +
                "goods.unitname " +
            "FROM orders_goods " +
            "LEFT JOIN (SELECT extid, name, unitname FROM goods) AS goods ON goods.extid = orders_goods.good " +
            "LEFT JOIN (SELECT extid, name, good FROM goods_units) AS goods_units " +
            "ON goods_units.good = orders_goods.good AND goods_units.extid = orders_goods.unit " +
            "WHERE id=" + docId
            + " AND quantity > 0 AND dsum > 0", null);

        while (cursor.moveToNext()) {
            row_number++;
            double quantity = 0;
            double cost = cursor.getDouble(cursor.getColumnIndex("dsum"));
            page_rows++;
            total_sum_0 += cost;
            page_sum_0 += cost;
            // Ставка НДС
            double nds_rate = 0;
            double sum_nds = nds_rate * cost / 100;
            total_sum_v += sum_nds;
            page_sum_v += sum_nds;
            total_pprice += (cost - sum_nds);
            page_total_pprice += (cost - sum_nds);

            // The good's base unit name, lowercased, chooses the base-unit columns.
            String Базоваязаиница = cursor.getString(cursor.getColumnIndex("unitname")).toLowerCase();

            quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
            double multiplier = cursor.getDouble(cursor.getColumnIndex("multiplier"));

            String HTMLRow = getString(R.string.torg12_row).replace("[Номер]", "" + row_number);
            // Наименование товара
            HTMLRow = HTMLRow.replace("[ТоварНаименование]", cursor.getString(cursor.getColumnIndex("good_name")));
            HTMLRow = HTMLRow.replace("[ТоварКод]", "");
            // Базовая единица код
            if (Базоваязаиница.length()>1) {
                HTMLRow = HTMLRow.replace("[БазоваяЕдиницаНаименование]", (Базоваязаиница.substring(0,2).equals("кг") ? "кг" : "шт"));
                HTMLRow = HTMLRow.replace("[БазоваяЕдиницаКодПоОКЕИ]", (Базоваязаиница.substring(0,2).equals("кг") ? "166" : "796"));
            } else {
                HTMLRow = HTMLRow.replace("[БазоваяЕдиницаНаименование]", "шт");
                HTMLRow = HTMLRow.replace("[БазоваяЕдиницаКодПоОКЕИ]", "796");
            }
            HTMLRow = HTMLRow.replace("[ВидУпаковки]", "");
            // The line quantity counts places and multiplier is the amount per place. Their
            // product is the total quantity, and the price is the untaxed sum divided by it: cost
            // 120, quantity 2 and multiplier 6 give Количество 12 and Цена 10.00.
            HTMLRow = HTMLRow.replace("[КоличествоВОдномМесте]", df.format(multiplier));
            HTMLRow = HTMLRow.replace("[КоличествоМест]", df.format(quantity));
            HTMLRow = HTMLRow.replace("[МассаБрутто]", "");
            HTMLRow = HTMLRow.replace("[Количество]", df.format(quantity * multiplier));
            HTMLRow = HTMLRow.replace("[Цена]", df_money.format((cost - sum_nds) / (quantity * multiplier)));
            HTMLRow = HTMLRow.replace("[СуммаБезНДС]", df_money.format(cost - sum_nds));
            HTMLRow = HTMLRow.replace("[СтавкаНДС]", "Без НДС");
            HTMLRow = HTMLRow.replace("[СуммаНДС]", df_money.format(sum_nds));
            HTMLRow = HTMLRow.replace("[СуммаСНДС]", df_money.format(cost));
            current_page += HTMLRow;

            if (
                (page_number == 1 && (page_rows==11 || page_rows==total_rows-1))
                || (page_rows==22 || (row_number==total_rows-1 && page_rows>11))
            ) {
                String page_bottom = getString(R.string.torg12_page_bottom);
                page_bottom = page_bottom.replace("[ИтогМестПоСтранице]","");
                page_bottom = page_bottom.replace("[ИтогМассаБруттоПоСтранице]","");
                page_bottom = page_bottom.replace("[ИтогКоличествоПоСтранице]","");
                page_bottom = page_bottom.replace("[ИтогСуммыПоСтранице]",df_money.format(page_total_pprice));
                page_bottom = page_bottom.replace("[ИтогНДСПоСтранице]",df_money.format(page_sum_v));
                page_bottom = page_bottom.replace("[ИтогСуммыСНДСПоСтранице]",df_money.format(page_sum_0));
                // The page footer gets only the money totals; places, gross weight and quantity
                // are left blank.
                current_page += page_bottom;
                HTMLDocument += current_page;
                page_number += 1;
                current_page = getString(R.string.torg12_page_top);
                current_page = current_page.replace("[НомерСтраницы]", ""+page_number);

                // Only the page counters restart; the running document totals keep accumulating.
                page_rows=0;
                page_total_pprice = 0.0;
                page_sum_0 = 0.0;
                page_sum_v = 0.0;
            }
        }
        cursor.close();

        // The page still open is added without a page footer. It holds whatever lines followed the
        // last break, or only a header if the last line closed a page.
        HTMLDocument += current_page;
        String document_bottom = getString(R.string.torg12_bottom);
        document_bottom = document_bottom.replace("[ИтогМест]", "");
        document_bottom = document_bottom.replace("[ИтогМассаБрутто]", "");
        document_bottom = document_bottom.replace("[ИтогКоличество]", "");
        // Document totals cover all lines, and the amount in words uses the with-tax total.
        document_bottom = document_bottom.replace("[ИтогСуммы]", df_money.format(total_pprice));
        document_bottom = document_bottom.replace("[ИтогНДС]", df_money.format(total_sum_v));
        document_bottom = document_bottom.replace("[ИтогСуммыСНДС]", df_money.format(total_sum_0));
        document_bottom = document_bottom.replace("[СуммаПрописью]", MoneyToStr(total_sum_0));
        // The footer date is the reformatted day.month.year form.
        document_bottom = document_bottom.replace("[ДатаДокумента]", current_order_date);
        HTMLDocument += document_bottom;
        doWebViewPrint(HTMLDocument, title);
    }
}
