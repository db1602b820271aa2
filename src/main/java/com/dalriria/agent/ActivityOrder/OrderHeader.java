/*
 * Edits the header of one order on an Android screen: client, trading point, contract, pricelist,
 * firm, stock, two operation types, discount, delivery date and comment. Starting values arrive as
 * intent extras. Each Create...Dialog method reads its options from local SQLite tables. It takes
 * the only option when there is one; otherwise it offers a list dialog and opens it at once when
 * the current value is not among the options. The choices live in extid fields shared by all
 * dialog callbacks, and onBackPressed packs them into the result intent. The contract, firm and
 * pricelist builders call each other because each list depends on the others.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

/**
 * Callers must start it with extras, and without them it finishes at once. It answers RESULT_OK
 * with the edited values from onBackPressed, or RESULT_CANCELED when it was opened only for
 * viewing.
 */
public final class OrderHeader extends Activity {

    /**
     * Request code for the client picker. onActivityResult acts only when this code comes back
     * with RESULT_OK, so cancelling the picker leaves every field as it was.
     */
    private static final int CALLED_CLIENT_SELECTION = 701;

    // parent для базовых элементов (parent=0)
    private static final int TOP_PARENT_ID = 0;

    /**
     * Id of the order being edited. Besides being shown in view mode, it bounds the search for the
     * previous order in fillDiscountLast, where only ids above 0 and below it count. It also
     * selects the orders row whose age may lock the dont_sent box.
     */
    long order_id;

    // ip для связи с сервером, может быть и демо-режим
    String newip;

    // только просмотр существующего заказа
    boolean open_view_only;

    /**
     * When true, the contract row is shown and the contract drives the pricelist, firm and
     * discount. When false, CreateContractDialog is never called and the contract row is hidden.
     */
    boolean prefs_use_contracts_order = false;
    /**
     * When false, the discount row is hidden and contract choices do not write the discount field,
     * but onBackPressed still reads that hidden field's text.
     */
    boolean prefs_use_discount = false;
    /**
     * Discount percent. It is shown with discountFormat, replaced by a contract's discount when a
     * contract is chosen, and finally reparsed from the text field in onBackPressed.
     */
    float discount = 0;

    /**
     * Helper from mdbOpenHelper.getInstance. Every query here goes through its readable database,
     * and fillDiscountLast writes the temp order table through its writable one.
     */
    private SQLiteOpenHelper db;

    // Текущие выбранные значения для заказа
    short stock_extid;
    /**
     * Current choices, returned by onBackPressed. Throughout the class 0 is read as nothing
     * chosen, which makes the matching dialog open on its own.
     */
    short firm_extid;
    short pricelist_extid;
    short dtype_extid;
    short dtype2_extid;
    /**
     * 0 means no client. In that case the pricelist falls back to the default from preferences,
     * the other dialog builders return at once, and in edit mode onCreate launches the client
     * picker.
     */
    int client_extid;
    /**
     * Trading point of the client. It comes from the picker result, or is set by
     * CreateMagazinDialog when the client has one point or the user picks one.
     */
    int magazin_extid;
    /**
     * Reset to 0 whenever a new client comes back from the picker, and when a newly picked firm no
     * longer matches the contract's firm, so that CreateContractDialog chooses again.
     */
    int contract_extid;
    /**
     * The label's text is the only place the delivery date is kept. Every write uses the form
     * DD.MM.YYYY followed by the weekday name, and the date pickers and onBackPressed read it back
     * by fixed character positions 0-2, 3-5 and 6-10.
     */
    private TextView deliverydateTextView;

    //  Договоры клиента, которые не привязаны к фирме, либо привязаны к выбранной фирме.
    private int[] contractExtids;
    /**
     * Parallel arrays filled by CreateContractDialog from one cursor, so index i describes the
     * same contract in each. The contract dialog callback reads them with the clicked position. A
     * pricelist or firm of 0 in them means the contract binds none.
     */
    private String[] contractNames;
    //      Прайс-листы, указанные в договорах.
    private short[] contractsPricelist;
    //      Скидки, указанные в договорах
    private float[] contractsDiscount;
    //      Привязанная фирма
    private short[] contractsFirm;

    // Для диалогов
    // Фирмы, доступные для заказов
    private short[] firmExtids;
    /**
     * Filled by CreateFirmDialog with firms whose onlypko column is 0, in query order. The firm
     * dialog indexes both arrays by the clicked row.
     */
    private String[] firmNames;

    // Прайс-листы для выбора
    private short[] pricelistExtids;
    /**
     * Pricelists offered for the current client and contract, ordered by name. They are refilled
     * each time CreatePricelistDialog gets past its early return.
     */
    private String[] pricelistNames;

    // Склады (первым идет склад агента)
    private short[] stockExtids;
    /**
     * Index 0 is reserved for the agent's own stock, read from the agents table. The other stocks
     * follow from index 1, so both arrays are one longer than the stock query.
     */
    private String[] stockNames;

    // Торговые точки клиента
    private int[] magazinExtids;
    /**
     * All trading points of the current client, ordered by name. The type-filtered dialogs use
     * their own local arrays instead.
     */
    private String[] magazinNames;

    // Типы операций
    private short[] dtypeExtids;
    /**
     * Operation types with orders=1. If there are none, the row is hidden.
     */
    private String[] dtypeNames;
    /**
     * Second operation type list, from rows with orders2=1, handled the same way as the first.
     */
    private short[] dtypes2Extids;
    private String[] dtypes2Names;

    /**
     * Kept as fields so that a rebuild can dismiss a dialog still on screen before a new one
     * replaces it. Dismissing fires any dismiss listener set on the old dialog, which counts
     * autoclose down.
     */
    AlertDialog pricelistsDialog = null, firmDialog = null, contractDialog = null;

    /**
     * Scratch buffer shared by several methods for parsing and composing text. Each use starts
     * with setLength(0) and finishes before anything else can touch the buffer.
     */
    private final StringBuilder stringBuilder = new StringBuilder();
    /**
     * Rebuilt on each open so that it starts at the date currently in the label.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Prints discounts with at most two decimals, a dot and no trailing zeros: 12.5 prints as
     * 12.5, 7.0 as 7 and 3.456 as 3.46.
     */
    private DecimalFormat discountFormat;

    // Для заполнения скидок из предыдущего заказа
    private boolean filldiscount = false;

    /**
     * When onCreate launches the client picker because no client was set, this becomes 0. Each
     * dialog that opens on its own after the pick adds 1, and each dismissal takes 1 off through
     * CheckAutoClose. Reaching 0 returns the result via onBackPressed. Example: the pricelist and
     * firm dialogs pop up and the count is 2; closing both brings it to 0 and the screen closes.
     */
    private int autoclose;    //-1-автоматика выключена; >=0-число автоматически открытых диалогов

    /**
     * Reads the extras, fills the labels and wires the listeners. It then either launches the
     * client picker and stops early, or builds every choice dialog for the client already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_header);

        // All later queries and dialog builders use this helper, so it is set before any of them
        // run.
        db = mdbOpenHelper.getInstance(this);

        try {
            // startService throws IllegalStateException when the app may not start a service in
            // its current state. The exception is swallowed so that the order screen still opens.
            startService(new Intent(this, gpsHandler.class));
        } catch (IllegalStateException ignored) {
        }

        // Without extras there is nothing to edit, so the screen closes before touching any view.
        Bundle data = getIntent().getExtras();
        if (data == null) {
            finish();
            return;
        }
        // Absent keys read as null, 0 or false, so an id that was not passed counts as nothing
        // chosen.
        newip = data.getString("newip");
        order_id = data.getLong("order_id");
        open_view_only = data.getBoolean("open_view_only");

        // Only view mode shows the order id.
        if (open_view_only) {
            TextView textView = findViewById(R.id.textView_OH_id);
            textView.setText("id: " + order_id);
        }

        // Текущие выбранные (или имеющиеся)
        firm_extid = data.getShort("firm_extid");
        pricelist_extid = data.getShort("pricelist_extid");
        stock_extid = data.getShort("stock_extid");
        dtype_extid = data.getShort("dtype_extid");
        dtype2_extid = data.getShort("dtype2_extid");
        client_extid = data.getInt("client_extid");
        magazin_extid = data.getInt("magazin_extid");
        contract_extid = data.getInt("contract_extid");
        // These two switches come from the caller rather than from preferences, so the caller
        // decides whether the contract and discount rows are used.
        prefs_use_contracts_order = data.getBoolean("prefs_use_contracts_order");
        prefs_use_discount = data.getBoolean("prefs_use_discount");
        discount = data.getFloat("discount");

        // Without contracts the row is hidden. contract_extid is still returned as it came in.
        if (!prefs_use_contracts_order) {
            findViewById(R.id.tableRow_OH_contract).setVisibility(View.GONE);
        }

        // A fixed dot separator keeps the discount text the same on every locale, so
        // Float.parseFloat in onBackPressed can read it back.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator('\'');
        discountFormat = new DecimalFormat("#.##", symbols);

        // A zero discount leaves the field empty rather than showing 0.
        if (!prefs_use_discount) {
            findViewById(R.id.tableRow_OH_discount).setVisibility(View.GONE);
        } else if (discount != 0) {
            ((EditText) findViewById(R.id.editText_OH_discountValue)).setText(discountFormat.format(discount));
        }

        // Shows the client name, or the not-found text when no clients row has this id.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + client_extid, null);
        if (c.moveToFirst()) {
            ((TextView) findViewById(R.id.textView_OH_clientValue)).setText(c.getString(0));
        } else {
            ((TextView) findViewById(R.id.textView_OH_clientValue)).setText(R.string.notfound);
        }
        c.close();

        // today is reused: first for today's label, then overwritten with the delivery date.
        Time today = new Time();
        today.setToNow();

        // Сегодня
        ((TextView) findViewById(R.id.textView_OH_todayValue)).
                setText(String.format("%02d.%02d.%04d", today.monthDay, today.month + 1, today.year) + " " + getNameWeekDay(today.weekDay));

        // Дата доставки
        try {
            // The extra is stored as YYYYMMDD: characters 0-4 give the year, 4-6 the 1-based month
            // (hence the -1) and 6-8 the day. A null extra is appended as the four letters null,
            // so the substring call throws and the code falls into the catch.
            stringBuilder.setLength(0);
            stringBuilder.append(data.getString("deliverydate"));
            today.set(Integer.valueOf(stringBuilder.substring(6, 8)), Integer.valueOf(stringBuilder.substring(4, 6)) - 1,
                    Integer.valueOf(stringBuilder.substring(0, 4)));
            // normalize fills in weekDay for the label.
            today.normalize(false);
        } catch (Exception e) {
            // завтра
            today.set(today.toMillis(false) + 86400000L);
        } finally {
            // Runs on both paths. Any parse failure is thrown before set is called, so the catch
            // still sees the current time and moves it 86400000 ms, one day, ahead.
            deliverydateTextView = findViewById(R.id.textView_OH_deliverydateValue);
            deliverydateTextView.setText(String.format("%02d.%02d.%04d", today.monthDay, today.month + 1, today.year)
                    + " " + getNameWeekDay(today.weekDay));
            // In view mode the label is plain text with no picker.
            if (!open_view_only) {
                SetChooseboxStyle(deliverydateTextView);
                deliverydateTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the label so the picker starts at the shown date: positions 6-10
                        // give the year, 3-5 the month (made 0-based) and 0-2 the day.
                        stringBuilder.setLength(0);
                        stringBuilder.append(deliverydateTextView.getText());
                        datePickerDialog = new DatePickerDialog(OrderHeader.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // Both today and the picked date are set to midnight, so only
                                // calendar days are compared.
                                Time today = new Time();
                                today.setToNow();
                                today.set(0, 0, 0, today.monthDay, today.month, today.year);
                                long nowtime = today.toMillis(false);
                                today.set(0, 0, 0, day, month, year);
                                today.normalize(false);
                                // A date before today is ignored and the label keeps its old
                                // value. Today itself is accepted.
                                if (nowtime > today.toMillis(false)) {
                                    return;
                                }
                                // Picker months are 0-based, so 1 is added for the label.
                                deliverydateTextView.setText(String.format("%02d.%02d.%04d", day, month + 1, year) + " "
                                        + getNameWeekDay(today.weekDay));
                            }
                        }, Integer.valueOf(stringBuilder.substring(6, 10)), Integer.valueOf(stringBuilder.substring(3, 5)) - 1,
                                Integer.valueOf(stringBuilder.substring(0, 2)));
                        datePickerDialog.setTitle("Дата доставки:");
                        datePickerDialog.show();
                    }
                });
            }
        }
        ((EditText) findViewById(R.id.editText_OH_infoValue)).setText(data.getString("info"));
        // In view mode the comment field cannot take focus, so it cannot be edited.
        if (open_view_only) {
            findViewById(R.id.editText_OH_infoValue).setFocusable(false);
        }

        // The close image behaves like Back, so it also returns the result.
        findViewById(R.id.ImageView_OH_Close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Разрешаем заполнять скидку из прошлого заказа
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_filldiscount), false)) {
            // The fill-discount button appears only when the preference is on, and it asks for
            // confirmation before overwriting the temp table's discounts.
            findViewById(R.id.layout_OH_filldiscount).setVisibility(View.VISIBLE);
            findViewById(R.id.button_filldiscountlast).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(OrderHeader.this).setMessage("Заполнить % скидки из предыдущего заказа?")
                            .setNegativeButton(R.string.No, null).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fillDiscountLast();
                        }
                    }).show();
                }
            });
        }

        //Отображение общего остатка задолженности
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_showpsum), false)) {
            // Opens the debts screen for the current client and contract. The names are passed as
            // the labels show them.
            findViewById(R.id.button_OH_debts).setVisibility(View.VISIBLE);
            findViewById(R.id.button_OH_debts).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ids are read at click time, so a client or contract changed after
                    // onCreate is the one used.
                    Intent i = new Intent(OrderHeader.this, OrderDebts.class);
                    i.putExtra("client_extid", client_extid);
                    i.putExtra("client_name", ((TextView) findViewById(R.id.textView_OH_clientValue)).getText());
                    i.putExtra("contract_extid", contract_extid);
                    i.putExtra("contract_name", ((TextView) findViewById(R.id.textView_OH_contractValue)).getText());
                    startActivity(i);
                }
            });
        }

        // In edit mode the client row opens the picker and passes it the current client id.
        if (!open_view_only) {
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_clientValue));
            findViewById(R.id.tableRow_OH_client).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    Intent i = new Intent(OrderHeader.this, ClientSelection.class);
                    i.putExtra("client_extid", client_extid);
                    startActivityForResult(i, CALLED_CLIENT_SELECTION);
                }
            });
            // With no client yet, the picker opens at once and autoclose switches on. The dialog
            // builders and the check boxes below are skipped here; the builders run from
            // onActivityResult once a client comes back.
            if (client_extid == 0) {
                autoclose = 0;
                findViewById(R.id.tableRow_OH_client).performClick();
                return;
            }
        }

        // Automatic closing stays off when a client was already set, so dialogs opened from here
        // never close the screen.
        autoclose = -1;
        // Order matters. The pricelist is built before the contract, which may replace it. The
        // contract is built before the firm, whose single-firm case calls back into
        // CreateContractDialog only while no contract is set.
        CreatePricelistDialog();
        CreateMagazinDialog();
        if (prefs_use_contracts_order) {
            CreateContractDialog();
        }
        CreateFirmDialog();
        CreateStockDialog();
        CreateDtypeDialog();
        CreateDtype2Dialog();

        // The check box appears only when any contracts_goods row exists. LIMIT 1 keeps the count
        // at 0 or 1.
        c = db.getReadableDatabase().rawQuery("SELECT * FROM contracts_goods LIMIT 1", null);
        int use_pricelists = c.getCount();
        c.close();
        if (use_pricelists > 0) {
            CheckBox chk = findViewById(R.id.hidegoodpricelist);
            chk.setVisibility(View.VISIBLE);
            // Its state is kept in preferences under hidegoodpricelist and is saved with commit on
            // every change.
            chk.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hidegoodpricelist", false));
            chk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reads the preferences again inside the callback, so it does not depend on
                    // any object captured in onCreate.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OrderHeader.this).edit();
                    editor.putBoolean("hidegoodpricelist", isChecked);
                    editor.commit();
                }
            });
        }

        // Shown only in edit mode with the preference on. Otherwise the box keeps its layout
        // state, which onBackPressed still returns.
        if (!open_view_only && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_amizian), false)) {
            CheckBox chk = findViewById(R.id.dont_sent);
            chk.setVisibility(View.VISIBLE);
            chk.setChecked(data.getInt("dont_sent") > 0);
            // Computes the order's age in whole days: the start of today minus the start of the
            // order's ddate, both as SQLite julian day numbers.
            c = db.getReadableDatabase().rawQuery("SELECT julianday(date('now','start of day')) - julianday(date(ddate,'start of day'))  FROM orders WHERE id=" + order_id, null);
            if (c.moveToFirst()) {
                // Заказ старше 6 дней: флажок не меняется
                if (c.getInt(0) > 6) {
                    // An order 7 or more days old gets a touch listener that consumes every touch,
                    // so the box can no longer be toggled. At 6 days it can still be changed.
                    chk.setOnTouchListener(new OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent m) {
                            return true;
                        }
                    });
                }
            }
            c.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When tracking is required, the screen closes whenever gps is not among the allowed
        // location providers. The check runs again on each resume, so returning from settings
        // re-checks it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)) {
            String s = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!s.contains("gps")) {
                finish();
                return;
            }
        }

        // Для демо-режима
        if (newip.equals(getString(R.string.demomode))) {
            // In demo mode a hint tells the user that the order details and comment can be changed
            // here.
            Toast.makeText(OrderHeader.this, "Вы можете изменить реквизиты заказа, или добавить комментарий", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the client picker result. It applies the new client, takes the pricelist and
     * discount from its principal contract, may ask for the delivery date, resets the trading
     * point and contract, and rebuilds the dependent dialogs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CALLED_CLIENT_SELECTION && resultCode == RESULT_OK) {
            // Не меняем, если выбрали того же
            if (client_extid == data.getIntExtra("client_extid", 0) && magazin_extid == data.getIntExtra("magazin_extid", 0)) {
                // Same client and same point means nothing to redo. In automatic mode autoclose
                // stays 0 here and the screen stays open.
                return;
            }

            // A banned client is refused with a message and nothing changes. A client id with no
            // row counts as not banned.
            if (!checkBan(data.getIntExtra("client_extid", 0))) {
                return;
            }

            // Выбран другой клиент
            client_extid = data.getIntExtra("client_extid", 0);

            ((TextView) findViewById(R.id.textView_OH_clientValue)).setText(data.getStringExtra("client_name"));

            // Local variable hiding the field. The principal contract's pricelist is copied to the
            // field below only once a pricelists row with that id is found.
            short pricelist_extid = 0;
            // Основной вид договора для автоматического прайс-листа и скидки
            Cursor c = db.getReadableDatabase().rawQuery("SELECT pricelist, discount  FROM clients_contracts WHERE client=" +
                    client_extid + " ORDER BY principal DESC LIMIT 1", null);
            // ORDER BY principal DESC puts the principal contract first, but any contract of the
            // client can come back. With no contract the local pricelist stays 0 and the discount
            // is left as it was.
            if (c.moveToFirst()) {
                pricelist_extid = c.getShort(0);
                discount = c.getFloat(1);
            }
            c.close();

            //Дата доставки
            if (data.getBooleanExtra("askdate", false) || (PreferenceManager.getDefaultSharedPreferences(OrderHeader.this).getBoolean(getString(R.string.prefs_askdate), false))) {
                // Asked when the picker result requests it or the preference is on. Unlike the
                // label click, this picker accepts past dates.
                stringBuilder.setLength(0);
                stringBuilder.append(deliverydateTextView.getText());
                datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Calendar counts Sunday as 1, so subtracting 1 gives the 0-for-Sunday
                        // numbering that getNameWeekDay expects.
                        Calendar date = Calendar.getInstance();
                        date.set(year, month, day);
                        deliverydateTextView.setText(String.format("%02d.%02d.%04d", day, month + 1, year) + " " + getNameWeekDay(date.get(Calendar.DAY_OF_WEEK) - 1));
                    }
                }, Integer.valueOf(stringBuilder.substring(6, 10)), Integer.valueOf(stringBuilder.substring(3, 5)) - 1,
                        Integer.valueOf(stringBuilder.substring(0, 2)));
                // In automatic mode the date dialog counts as one of the dialogs that must be
                // dismissed before the screen closes.
                if (autoclose >= 0) {
                    autoclose++;
                    datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CheckAutoClose();
                        }
                    });
                }
                datePickerDialog.setTitle("Дата доставки:");

                datePickerDialog.show();

            }

            //Скидка
            c = db.getReadableDatabase().rawQuery("SELECT discount FROM clients_contracts WHERE client=" +
                    client_extid + " ORDER BY principal DESC LIMIT 1", null);
            // Same query again, but the discount is only applied when positive, and then also
            // written to the field if discounts are shown. A contract with zero discount leaves
            // the field text untouched.
            if (c.moveToFirst()) {
                if (c.getFloat(0) > 0) {
                    discount = c.getFloat(0);
                    if (prefs_use_discount) {
                        if (discount == 0) {
                            ((EditText) findViewById(R.id.editText_OH_discountValue)).setText("");
                        } else {
                            ((EditText) findViewById(R.id.editText_OH_discountValue)).setText(discountFormat.format(discount));
                        }
                    }
                }
            }
            c.close();

            // When no row matches, the field keeps its previous pricelist while the label shows
            // the empty text.
            c = db.getReadableDatabase().rawQuery("SELECT name FROM pricelists WHERE extid=" + pricelist_extid, null);
            if (c.moveToFirst()) {
                this.pricelist_extid = pricelist_extid;
                ((TextView) findViewById(R.id.textView_OH_pricelistValue)).setText(c.getString(0));
            } else {
                ((TextView) findViewById(R.id.textView_OH_pricelistValue)).setText(getString(R.string.isemty));
            }
            c.close();

            // Only in automatic mode is the pricelist dialog rebuilt here. Otherwise it was built
            // in onCreate and changes only through the contract flow below.
            if (autoclose >= 0) {
                CreatePricelistDialog();
            }

            // The trading point comes from the picker. CreateMagazinDialog replaces it when the
            // client has exactly one point, and opens a choice when it is not among several.
            magazin_extid = data.getIntExtra("magazin_extid", 0);
            CreateMagazinDialog();

            // A contract of the old client never carries over. With contracts on, the builder
            // takes the principal or the sole contract, or asks.
            contract_extid = 0;
            if (prefs_use_contracts_order) {
                CreateContractDialog();
            }

            // Firm, stock and operation types only need building in automatic mode, because
            // onCreate returned before building them.
            if (autoclose >= 0) {
                CreateFirmDialog();
                CreateStockDialog();
                CreateDtypeDialog();
                CreateDtype2Dialog();
            }

            Common.showClientMessage(OrderHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#order_message");

            // If no dialog opened on its own, autoclose is still 0 and the result is returned
            // immediately. Otherwise CheckAutoClose returns it when the last dialog is dismissed.
            if (autoclose == 0) {
                onBackPressed();
            }
        }
    }

    /**
     * Returns the header to the caller. In view mode nothing is returned. Otherwise the result
     * carries every choice, the dont_sent flag, the fill-discount flag, the discount text, the
     * date as YYYYMMDD and the prepared comment.
     */
    @Override
    public void onBackPressed() {
        if (open_view_only) {
            setResult(RESULT_CANCELED);
            finish();
            // Called after finish to suppress the closing animation.
            overridePendingTransition(0, 0);
            return;
        }

        Intent returnIntent = new Intent();

        returnIntent.putExtra("stock_extid", stock_extid);
        returnIntent.putExtra("firm_extid", firm_extid);
        returnIntent.putExtra("pricelist_extid", pricelist_extid);
        returnIntent.putExtra("dtype_extid", dtype_extid);
        returnIntent.putExtra("dtype2_extid", dtype2_extid);
        returnIntent.putExtra("client_extid", client_extid);
        returnIntent.putExtra("magazin_extid", magazin_extid);
        returnIntent.putExtra("contract_extid", contract_extid);
        // Read even when the box is hidden, in which case its layout state is sent.
        CheckBox chk = findViewById(R.id.dont_sent);
        returnIntent.putExtra("dont_sent", chk.isChecked() ? 1 : 0);
        // Tells the caller whether fillDiscountLast rewrote the temp table's discounts.
        returnIntent.putExtra("filldiscount", filldiscount);

        stringBuilder.setLength(0);
        stringBuilder.append(((EditText) findViewById(R.id.editText_OH_discountValue)).getText().toString().trim());
        // An empty field is returned as an empty string rather than as a number.
        if (stringBuilder.length() == 0) {
            returnIntent.putExtra("discount", "");
        } else {
            // Only the first comma becomes a dot. 12,5 parses as 12.5, while 1,2,3 becomes 1.2,3,
            // fails to parse and is sent as 0.
            final int sep = stringBuilder.indexOf(",");
            if (sep != -1) {
                stringBuilder.replace(sep, sep + 1, ".");
            }
            try {
                discount = Float.parseFloat(stringBuilder.toString());
                // Values over 100 are capped, so 150 is sent as 100. Unparseable text is sent as
                // 0.
                if (discount > 100) {
                    discount = 100;
                }
            } catch (Exception e) {
                discount = 0;
            }
            // Formatted with discountFormat, so typing 12.50 sends 12.5.
            returnIntent.putExtra("discount", discountFormat.format(discount));
        }

        stringBuilder.setLength(0);
        stringBuilder.append(deliverydateTextView.getText());
        // Rebuilds YYYYMMDD from the label's DD.MM.YYYY, the same layout onCreate parses from the
        // deliverydate extra.
        returnIntent.putExtra("deliverydate", stringBuilder.substring(6, 10) + stringBuilder.substring(3, 5)
                + stringBuilder.substring(0, 2));

        final EditText et = findViewById(R.id.editText_OH_infoValue);
        returnIntent.putExtra("info", Common.prepareComment(et.getText().toString()));

        setResult(RESULT_OK, returnIntent);

        finish();
        overridePendingTransition(0, 0);
    }

    //-------------- PRICELIST ---------------------------------------------

    private void CreatePricelistDialog() {
        // Closes a dialog still showing from an earlier build. Its dismiss listener, if one was
        // set, counts autoclose down.
        if (pricelistsDialog != null && pricelistsDialog.isShowing()) {
            pricelistsDialog.dismiss();
        }

        // Если нет клиента, или строго по договорам и договор не задан, то прайс-лист по умолчанию
        if (client_extid == 0 || (prefs_use_contracts_order && contract_extid == 0)) {
            // With no client, or with contracts required but none chosen, the pricelist comes from
            // the default in preferences and cannot be chosen here.
            pricelist_extid = 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrderHeader.this);
            try {
                // getInt throws ClassCastException when the preference was stored as a long, so
                // the long form is read instead. Both values are cut to short.
                pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0); //Старый (integer )
            } catch (Exception e) {
                pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);  //Новый (то же значение только long )
            }

            // The label shows the empty text even though a default id may be set.
            SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_pricelistValue));
            return;
        }

        // Если для договора заданы прайс-листы, то выбор только из них
        int usepricelistsgood = 0;
        // Rows of contracts_goods with good=0 list the pricelists allowed for this client and
        // contract. Any such row restricts the list to them.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT pricelist FROM contracts_goods WHERE good=0 AND client=" + client_extid
                + " AND contract=" + contract_extid, null);
        usepricelistsgood = c.getCount();
        c.close();

        // Заполняем список доступных прайс-листов
        c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid NOT IN (SELECT base_price*grant_price FROM agents)" +
                (usepricelistsgood == 0 ? "" : " AND extid IN (SELECT pricelist FROM contracts_goods WHERE good=0 AND client=" + client_extid + " AND contract=" + contract_extid + ")") +
                " ORDER BY name", null);
        // Pricelists whose id equals base_price*grant_price of an agents row are left out. The
        // arrays are sized to the row count and filled by cursor position, and the label updates
        // if the current id is in the list.
        pricelistExtids = new short[c.getCount()];
        pricelistNames = new String[c.getCount()];
        boolean isnotfind = true;
        while (c.moveToNext()) {
            pricelistExtids[c.getPosition()] = c.getShort(0);
            pricelistNames[c.getPosition()] = c.getString(1);
            if (pricelist_extid == pricelistExtids[c.getPosition()]) {
                ((TextView) findViewById(R.id.textView_OH_pricelistValue)).setText(pricelistNames[c.getPosition()]);
                isnotfind = false;
            }
        }
        c.close();

        // Clears any earlier click handler. Only the several-pricelists case below sets a new one.
        findViewById(R.id.tableRow_OH_pricelist).setOnClickListener(null);

        // View mode only reports whether the stored pricelist is known.
        if (open_view_only) {
            if ((pricelist_extid == 0 || isnotfind)) {
                ((TextView) findViewById(R.id.textView_OH_pricelistValue)).setText(R.string.notfound);
            }
        } else if (pricelistExtids.length == 0) {
            // With no allowed pricelist, the id becomes 0 and the row shows empty.
            pricelist_extid = 0;
            SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_pricelistValue));
        } else if (pricelistExtids.length == 1) {
            // A single option is taken without asking.
            pricelist_extid = pricelistExtids[0];
            ((TextView) findViewById(R.id.textView_OH_pricelistValue)).setText(pricelistNames[0]);
        } else if (pricelistExtids.length > 1) {
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_pricelistValue));
            // With several options the dialog is built, and picking an item sets both the id and
            // the label.
            pricelistsDialog = new AlertDialog.Builder(OrderHeader.this).setTitle("Тип цен:")
                    .setItems(pricelistNames, new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            pricelist_extid = pricelistExtids[i];
                            ((TextView) findViewById(R.id.textView_OH_pricelistValue)).setText(pricelistNames[i]);
                        }
                    }).create();

            // When the block preference is on, the row stays unclickable and the dialog never
            // opens, so the current id is kept even if it is not in the list.
            if (!PreferenceManager.getDefaultSharedPreferences(OrderHeader.this).getBoolean(getString(R.string.prefs_blockpricelist), false)) {
                findViewById(R.id.tableRow_OH_pricelist).setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        pricelistsDialog.show();
                    }
                });

                // Opens on its own when no pricelist is chosen or the current one is not allowed.
                if ((pricelist_extid == 0 || isnotfind)) {
                    if (autoclose >= 0) {
                        autoclose++;
                        pricelistsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CheckAutoClose();
                            }
                        });
                    }

                    pricelistsDialog.show();
                }
            }
        }
    }

    //-------------- DEFAULT CONTRACT --------------------------------------

    private void CreateContractDialog() {
        // Same rule as for the pricelist dialog: a showing dialog is dismissed, which fires its
        // dismiss listener.
        if (contractDialog != null && contractDialog.isShowing()) {
            contractDialog.dismiss();
        }

        // Without a client there are no contracts, and the label is left unchanged.
        if (client_extid == 0) return;

        // Если задан ключ для агенто-договоров то только выданные ему договора.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT contract FROM contracts_agents" +
                " WHERE client=" + client_extid, null);
        // If any contracts_agents row exists for this client, only the contracts listed there are
        // offered.
        boolean uselinkcontracts = c.getCount() > 0;
        c.close();

        // Offers contracts not bound to any firm (firm=0) or bound to the current firm.
        c = db.getReadableDatabase().rawQuery("SELECT extid, name, pricelist, discount, principal, firm FROM clients_contracts WHERE client=" + client_extid +
                " AND (firm=0 OR firm=" + firm_extid + ")" +
                (uselinkcontracts ? (" AND extid IN (SELECT contract FROM contracts_agents WHERE client=" + client_extid + ")") : ""), null);
        contractExtids = new int[c.getCount()];
        contractNames = new String[c.getCount()];
        contractsPricelist = new short[c.getCount()];
        contractsDiscount = new float[c.getCount()];
        contractsFirm = new short[c.getCount()];
        // Позиция выбранного договора в списке (-1 - не найден)
        int foundPosition = -1;
        while (c.moveToNext()) {
            contractExtids[c.getPosition()] = c.getInt(0);
            contractNames[c.getPosition()] = c.getString(1);
            contractsPricelist[c.getPosition()] = c.getShort(2);
            contractsDiscount[c.getPosition()] = c.getFloat(3);
            contractsFirm[c.getPosition()] = c.getShort(5);
            // The current contract, when listed, sets the label and records its position.
            if (contract_extid == contractExtids[c.getPosition()]) {
                ((TextView) findViewById(R.id.textView_OH_contractValue)).setText(c.getString(1));
                foundPosition = c.getPosition();
            }
            // With no contract set, the first principal contract in cursor order is taken. The
            // pricelist is reset to 0 and locked until a branch below rebuilds it. Once
            // contract_extid is set, later principal rows are skipped.
            if (c.getInt(4) > 0 && contract_extid == 0) {
                contract_extid = c.getInt(0);
                ((TextView) findViewById(R.id.textView_OH_contractValue)).setText(c.getString(1));
                pricelist_extid = 0;
                SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_pricelistValue));
                findViewById(R.id.tableRow_OH_pricelist).setOnClickListener(null);
                foundPosition = c.getPosition();
            }
        }
        c.close();

        if (open_view_only) {
            // The label turns not-found when exactly one of "no contract id" and "no matching row"
            // holds, for example an id with no row. An id of 0 with no row leaves the label as it
            // was.
            if ((contract_extid == 0) != (foundPosition == -1)) {
                ((TextView) findViewById(R.id.textView_OH_contractValue)).setText(R.string.notfound);
            }
        } else if (contractExtids.length == 0) {
            // With no contracts, the contract and the pricelist are both cleared and locked.
            contract_extid = 0;
            SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_contractValue));
            findViewById(R.id.tableRow_OH_contract).setOnClickListener(null);
            pricelist_extid = 0;
            SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_pricelistValue));
            findViewById(R.id.tableRow_OH_pricelist).setOnClickListener(null);
        } else if (contractExtids.length == 1) {
            // Switching to a different contract drops the old pricelist first.
            if (contract_extid != contractExtids[0]) {
                pricelist_extid = 0;
                SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_pricelistValue));
            }
            contract_extid = contractExtids[0];
            ((TextView) findViewById(R.id.textView_OH_contractValue)).setText(contractNames[0]);
            // The contract's own pricelist, when it has one, replaces the current id before
            // CreatePricelistDialog checks it against the allowed list.
            if (contractsPricelist[0] != 0 && contractsPricelist[0] != pricelist_extid) {
                pricelist_extid = contractsPricelist[0];
            }
            CreatePricelistDialog();
            // Если привязка договора к фирме и он индивидуальный
            if (contractsFirm[0] != 0 && contractsFirm[0] != firm_extid) {
                // A contract bound to another firm switches the firm. CreateFirmDialog does not
                // call back here, because contract_extid is already set.
                firm_extid = contractsFirm[0];
                CreateFirmDialog();
            }

            //Если разрешено изменение скидки
            if (prefs_use_discount) {
                // The contract's discount replaces the current one, and 0 clears the field.
                discount = contractsDiscount[0];
                if (discount == 0) {
                    ((EditText) findViewById(R.id.editText_OH_discountValue)).setText("");
                } else {
                    ((EditText) findViewById(R.id.editText_OH_discountValue)).setText(discountFormat.format(discount));
                }
            }

        } else if (contractExtids.length > 1) {
            // With several contracts, the list dialog applies the same steps as the
            // single-contract case to the picked row.
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_contractValue));
            contractDialog = new AlertDialog.Builder(OrderHeader.this).setTitle("Договор:")
                    .setItems(contractNames, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            if (contract_extid != contractExtids[i]) {
                                pricelist_extid = 0;
                                SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_pricelistValue));
                            }
                            contract_extid = contractExtids[i];
                            ((TextView) findViewById(R.id.textView_OH_contractValue)).setText(contractNames[i]);
                            if (contractsPricelist[i] != 0 && contractsPricelist[i] != pricelist_extid) {
                                pricelist_extid = contractsPricelist[i];
                            }
                            CreatePricelistDialog();
                            // Если привязка договора к фирме и он индивидуальный
                            if (contractsFirm[i] != 0 && contractsFirm[i] != firm_extid) {
                                firm_extid = contractsFirm[i];
                                CreateFirmDialog();
                            }

                            //Если разрешено изменение скидки
                            if (prefs_use_discount) {
                                discount = contractsDiscount[i];
                                if (discount == 0) {
                                    ((EditText) findViewById(R.id.editText_OH_discountValue)).setText("");
                                } else {
                                    ((EditText) findViewById(R.id.editText_OH_discountValue)).setText(discountFormat.format(discount));
                                }
                            }
                        }
                    }).create();

            // The row reopens the current contractDialog, which each rebuild replaces.
            findViewById(R.id.tableRow_OH_contract).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    contractDialog.show();
                }
            });

            // A known current contract applies its pricelist, if it has one, and rebuilds the
            // pricelist list; the firm and discount are not touched. Otherwise the dialog opens on
            // its own and, in automatic mode, counts toward autoclose.
            if (contract_extid != 0 && foundPosition != -1) {
                if (contractsPricelist[foundPosition] != 0 && contractsPricelist[foundPosition] != pricelist_extid) {
                    pricelist_extid = contractsPricelist[foundPosition];
                }
                CreatePricelistDialog();
            } else {
                if (autoclose >= 0) {
                    autoclose++;
                    contractDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CheckAutoClose();
                        }
                    });
                }
                contractDialog.show();
            }
        }    // ===Много
    }

    //-------------- MAGAZIN --------------------------------------

    private void CreateMagazinDialog() {
        // Without a client there is nothing to list.
        if (client_extid == 0) return;

        // Starts from an unclickable row. SetNoChooseStyle also overwrites the label, which the
        // loop below restores if the current point is found.
        findViewById(R.id.tableRow_OH_magazin).setOnClickListener(null);
        SetNoChooseStyle((TextView) findViewById(R.id.textView_OH_magazinValue));

        Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " ORDER BY name", null);
        magazinExtids = new int[c.getCount()];
        magazinNames = new String[c.getCount()];
        boolean isnotfind = true;
        while (c.moveToNext()) {
            magazinExtids[c.getPosition()] = c.getInt(0);
            magazinNames[c.getPosition()] = c.getString(1);
            if (magazin_extid == magazinExtids[c.getPosition()]) {
                ((TextView) findViewById(R.id.textView_OH_magazinValue)).setText(magazinNames[c.getPosition()]);
                isnotfind = false;
            }
        }
        c.close();

        // A single point is taken without a route check. With no points, the label stays empty and
        // magazin_extid is left as it was.
        if (magazinExtids.length == 1) {
            magazin_extid = magazinExtids[0];
            ((TextView) findViewById(R.id.textView_OH_magazinValue)).setText(magazinNames[0]);
        } else if (magazinExtids.length > 1) {
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_magazinValue));

            // Reads the client's distinct point types. With one type the list of points is shown
            // directly; otherwise a type is chosen first.
            c = db.getReadableDatabase().rawQuery("SELECT ptype FROM clients_magazins WHERE client=" + client_extid +
                    " GROUP BY ptype ORDER BY ptype",null);
            final String[] magazin_ptypes = new String[c.getCount()];
            while (c.moveToNext()) {
                magazin_ptypes[c.getPosition()] = c.getString(0);
            }
            c.close();

            if (magazin_ptypes.length == 1) {
                // Диалог для конкретных точек
                final AlertDialog MagazinDialog = new AlertDialog.Builder(OrderHeader.this).setTitle("Торг.точка:")
                        .setItems(magazinNames, new DialogInterface.OnClickListener() {
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                // When route checking is on and the point is not on today's route,
                                // the pick is refused and the point stays unchanged, although the
                                // list dialog still closes.
                                if (!checkRoute(magazinExtids[i]))
                                    return;

                                magazin_extid = magazinExtids[i];
                                Common.showClientMessage(OrderHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#order_message");
                                ((TextView) findViewById(R.id.textView_OH_magazinValue)).setText(magazinNames[i]);
                            }
                        }).create();

                findViewById(R.id.tableRow_OH_magazin).setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        MagazinDialog.show();
                    }
                });

                // Opens on its own when the current point is not one of the client's. In automatic
                // mode it counts toward autoclose through its dismiss listener.
                if (isnotfind) {
                    if (autoclose >= 0) {
                        autoclose++;
                        MagazinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CheckAutoClose();
                            }
                        });
                    }
                    MagazinDialog.show();
                }
            } else {
                // Диалог для выбора ТИПА точки
                final AlertDialog ptypeDialog = new AlertDialog.Builder(OrderHeader.this).setCancelable(false).setTitle("Тип точки:")
                        .setNeutralButton("ВСЕ", new DialogInterface.OnClickListener() {
                            // The neutral button shows every point and skips the type filter.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Диалог для конкретных точек
                                final AlertDialog MagazinDialog = new AlertDialog.Builder(OrderHeader.this).setCancelable(false).setTitle("Торг.точка:")
                                        .setItems(magazinNames, new DialogInterface.OnClickListener() {
                                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                                if (!checkRoute(magazinExtids[i]))
                                                    return;

                                                magazin_extid = magazinExtids[i];
                                                Common.showClientMessage(OrderHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#order_message");
                                                ((TextView) findViewById(R.id.textView_OH_magazinValue)).setText(magazinNames[i]);
                                                // These nested dialogs have no dismiss listener. An
                                                // accepted pick counts autoclose down directly; a
                                                // refused pick does not.
                                                if (autoclose > 0) {
                                                    CheckAutoClose();
                                                }
                                            }
                                        }).create();

                                MagazinDialog.show();
                            }
                        }).setItems(magazin_ptypes, new DialogInterface.OnClickListener() {
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                // The type is bound as a query argument. That type's points fill
                                // local arrays used only by this nested dialog.
                                Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid +
                                        " AND ptype=? ORDER BY name",new String[] {magazin_ptypes[i]});
                                final int[] ptypeExtid = new int[c.getCount()];
                                final String[] ptypeNames = new String[c.getCount()];
                                while (c.moveToNext()) {
                                    ptypeExtid[c.getPosition()] = c.getInt(0);
                                    ptypeNames[c.getPosition()] = c.getString(1);
                                }
                                c.close();

                                // Диалог для конкретных точек
                                final AlertDialog MagazinDialog = new AlertDialog.Builder(OrderHeader.this).setCancelable(false).setTitle("Торг.точка:")
                                        .setItems(ptypeNames, new DialogInterface.OnClickListener() {
                                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                                if (!checkRoute(ptypeExtid[i]))
                                                    return;

                                                magazin_extid = ptypeExtid[i];
                                                Common.showClientMessage(OrderHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#order_message");
                                                ((TextView) findViewById(R.id.textView_OH_magazinValue)).setText(ptypeNames[i]);
                                                if (autoclose > 0) {
                                                    CheckAutoClose();
                                                }
                                            }
                                        }).create();

                                MagazinDialog.show();
                            }
                        }).create();

                // The type dialog cannot be cancelled, so the user must pick a type or press the
                // neutral button. The count added here is taken off only by an accepted pick in a
                // nested list.
                if (isnotfind) {
                    if (autoclose >= 0) {
                        autoclose++;
                    }
                    ptypeDialog.show();
                }

                // The row reopens the type dialog rather than the plain list of points.
                findViewById(R.id.tableRow_OH_magazin).setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        ptypeDialog.show();
                    }
                });
            }
        }
    }

    //-------------- FIRM --------------------------------------

    private void CreateFirmDialog() {
        // Dismissing a showing firm dialog fires its dismiss listener, as with the other rebuilt
        // dialogs.
        if (firmDialog != null && firmDialog.isShowing()) {
            firmDialog.dismiss();
        }

        if (client_extid == 0) return;

        // Offers firms with onlypko=0, in query order.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM firms WHERE onlypko=0", null);
        firmExtids = new short[c.getCount()];
        firmNames = new String[c.getCount()];
        boolean isnotfind = true;
        while (c.moveToNext()) {
            firmExtids[c.getPosition()] = c.getShort(0);
            firmNames[c.getPosition()] = c.getString(1);
            if (firm_extid == firmExtids[c.getPosition()]) {
                ((TextView) findViewById(R.id.textView_OH_firmValue)).setText(firmNames[c.getPosition()]);
                isnotfind = false;
            }
        }
        c.close();

        // View mode only reports whether the firm is known. With no firm rows, none of the
        // branches below runs and firm_extid is kept.
        if (open_view_only) {
            if ((firm_extid == 0 || isnotfind)) {
                ((TextView) findViewById(R.id.textView_OH_firmValue)).setText(R.string.notfound);
            }
        } else if (firmExtids.length == 1) {
            // A single firm is taken. With contracts on and none chosen, the contracts are listed
            // again, because that list depends on the firm.
            firm_extid = firmExtids[0];
            ((TextView) findViewById(R.id.textView_OH_firmValue)).setText(firmNames[0]);
            if (prefs_use_contracts_order && contract_extid == 0) {
                CreateContractDialog();
            }
        } else if (firmExtids.length > 1) {
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_firmValue));
            firmDialog = new AlertDialog.Builder(OrderHeader.this).setTitle("Фирма:")
                    .setItems(firmNames, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            firm_extid = firmExtids[i];
                            ((TextView) findViewById(R.id.textView_OH_firmValue)).setText(firmNames[i]);
                            // По договорам сбрасываем договор чужой фирмы и выбираем заново
                            if (prefs_use_contracts_order) {
                                // After a pick, a contract bound to a different firm, or no longer
                                // found, is dropped and the contract list rebuilt. An unbound
                                // contract (firm 0) is kept.
                                if (contract_extid != 0) {
                                    Cursor c = db.getReadableDatabase().rawQuery("SELECT firm FROM clients_contracts WHERE extid=" + contract_extid, null);
                                    if (c.moveToFirst()) {
                                        if (c.getInt(0) > 0 && c.getInt(0) != firm_extid) {
                                            contract_extid = 0;
                                        }
                                    } else {
                                        contract_extid = 0;
                                    }
                                    c.close();
                                }
                                if (contract_extid == 0) {
                                    ((TextView) findViewById(R.id.textView_OH_contractValue)).setText(R.string.isemty);
                                    CreateContractDialog();
                                }    // Договор все еще не выбран
                            }    // Если по договорам
                        }
                    }).create();

            findViewById(R.id.tableRow_OH_firm).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    firmDialog.show();
                }
            });

            // Opens on its own when no firm is set or the current one is not listed.
            if ((firm_extid == 0 || isnotfind)) {
                if (autoclose >= 0) {
                    autoclose++;
                    firmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CheckAutoClose();
                        }
                    });
                }
                firmDialog.show();
            }
        }    // ===Много
    }

    //-------------- STOCK ---------------------------------------------

    private void CreateStockDialog() {
        // Without a client the stock row is not built.
        if (client_extid == 0) return;

        // Stocks not used by any agent fill index 1 onward.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM stocks WHERE extid NOT IN (SELECT stock FROM agents)", null);
        stockExtids = new short[c.getCount() + 1];
        stockNames = new String[c.getCount() + 1];
        boolean isnotfind = true;
        while (c.moveToNext()) {
            stockExtids[c.getPosition() + 1] = c.getShort(0);
            stockNames[c.getPosition() + 1] = c.getString(1);
            if (stock_extid == stockExtids[c.getPosition() + 1]) {
                ((TextView) findViewById(R.id.textView_OH_stockValue)).setText(stockNames[c.getPosition() + 1]);
                isnotfind = false;
            }
        }
        c.close();

        // The first agents row supplies slot 0. Without one, slot 0 keeps id 0.
        c = db.getReadableDatabase().rawQuery("SELECT stock, stockname FROM agents", null);
        if (c.moveToFirst()) {
            stockExtids[0] = c.getShort(0);
            stockNames[0] = c.getString(1);
            if (stock_extid == stockExtids[0]) {
                stock_extid = c.getShort(0);
                ((TextView) findViewById(R.id.textView_OH_stockValue)).setText(stockNames[0]);
                isnotfind = false;
            }
        }
        c.close();

        // View mode only reports whether the stock is known.
        if (open_view_only) {
            if ((stock_extid == 0 || isnotfind)) {
                ((TextView) findViewById(R.id.textView_OH_stockValue)).setText(R.string.notfound);
            }
        } else if (stockExtids.length == 1) {
            // Only slot 0, the agent's stock, exists, so it is taken.
            stock_extid = stockExtids[0];
            ((TextView) findViewById(R.id.textView_OH_stockValue)).setText(stockNames[0]);
        } else if (stockExtids.length > 1) {
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_stockValue));
            // Not kept in a field, so a later rebuild cannot dismiss it.
            final AlertDialog stockDialog = new AlertDialog.Builder(OrderHeader.this).setTitle("Склад:")
                    .setItems(stockNames, new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            stock_extid = stockExtids[i];
                            ((TextView) findViewById(R.id.textView_OH_stockValue)).setText(stockNames[i]);
                        }
                    }).create();

            findViewById(R.id.tableRow_OH_stock).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    stockDialog.show();
                }
            });

            // Opens on its own when no stock is set or the current one is not listed.
            if ((stock_extid == 0 || isnotfind)) {
                if (autoclose >= 0) {
                    autoclose++;
                    stockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CheckAutoClose();
                        }
                    });
                }
                stockDialog.show();
            }
        }
    }

    //-------------- DTYPE ---------------------------------------------

    private void CreateDtypeDialog() {
        if (client_extid == 0) return;

        // Offers the operation types allowed for orders, by name.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE orders=1 ORDER BY name", null);
        dtypeExtids = new short[c.getCount()];
        dtypeNames = new String[c.getCount()];
        boolean isnotfind = true;
        while (c.moveToNext()) {
            dtypeExtids[c.getPosition()] = c.getShort(0);
            dtypeNames[c.getPosition()] = c.getString(1);
            if (dtype_extid == dtypeExtids[c.getPosition()]) {
                ((TextView) findViewById(R.id.textView_OH_dtypeValue)).setText(dtypeNames[c.getPosition()]);
                isnotfind = false;
            }
        }
        c.close();

        // An empty list hides the row and leaves dtype_extid unchanged.
        if (dtypeExtids.length == 0) {
            findViewById(R.id.tableRow_OH_dtype).setVisibility(View.GONE);
        } else if (open_view_only) {
            if ((dtype_extid == 0 || isnotfind)) {
                ((TextView) findViewById(R.id.textView_OH_dtypeValue)).setText(R.string.notfound);
            }
        } else if (dtypeExtids.length == 1) {
            // A single type is taken without asking.
            dtype_extid = dtypeExtids[0];
            ((TextView) findViewById(R.id.textView_OH_dtypeValue)).setText(dtypeNames[0]);
        } else if (dtypeExtids.length > 1) {
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_dtypeValue));

            final AlertDialog dtypeDialog = new AlertDialog.Builder(OrderHeader.this).setTitle("Тип операции:")
                    .setItems(dtypeNames, new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            dtype_extid = dtypeExtids[i];
                            ((TextView) findViewById(R.id.textView_OH_dtypeValue)).setText(dtypeNames[i]);
                        }
                    }).create();

            findViewById(R.id.tableRow_OH_dtype).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    dtypeDialog.show();
                }
            });

            // Opens on its own when no type is set or the current one is not listed.
            if ((dtype_extid == 0 || isnotfind)) {
                if (autoclose >= 0) {
                    autoclose++;
                    dtypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CheckAutoClose();
                        }
                    });
                }
                dtypeDialog.show();
            }
        }
    }

    //-------------- DTYPE2 ---------------------------------------------

    private void CreateDtype2Dialog() {
        if (client_extid == 0) return;

        // Same as CreateDtypeDialog, but for rows flagged orders2=1.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE orders2=1 ORDER BY name", null);
        dtypes2Extids = new short[c.getCount()];
        dtypes2Names = new String[c.getCount()];
        boolean isnotfind = true;
        while (c.moveToNext()) {
            dtypes2Extids[c.getPosition()] = c.getShort(0);
            dtypes2Names[c.getPosition()] = c.getString(1);
            if (dtype2_extid == dtypes2Extids[c.getPosition()]) {
                ((TextView) findViewById(R.id.textView_OH_dtype2Value)).setText(dtypes2Names[c.getPosition()]);
                isnotfind = false;
            }
        }
        c.close();

        // An empty list hides the second type row and leaves dtype2_extid unchanged.
        if (dtypes2Extids.length == 0) {
            findViewById(R.id.tableRow_OH_dtype2).setVisibility(View.GONE);
        } else if (open_view_only) {
            if ((dtype2_extid == 0 || isnotfind)) {
                ((TextView) findViewById(R.id.textView_OH_dtype2Value)).setText(R.string.notfound);
            }
        } else if (dtypes2Extids.length == 1) {
            // A single type is taken without asking.
            dtype2_extid = dtypes2Extids[0];
            ((TextView) findViewById(R.id.textView_OH_dtype2Value)).setText(dtypes2Names[0]);
        } else if (dtypes2Extids.length > 1) {
            SetChooseboxStyle((TextView) findViewById(R.id.textView_OH_dtype2Value));

            final AlertDialog dtype2Dialog = new AlertDialog.Builder(OrderHeader.this).setTitle("Тип операции 2:")
                    .setItems(dtypes2Names, new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            dtype2_extid = dtypes2Extids[i];
                            ((TextView) findViewById(R.id.textView_OH_dtype2Value)).setText(dtypes2Names[i]);
                        }
                    }).create();

            findViewById(R.id.tableRow_OH_dtype2).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    dtype2Dialog.show();
                }
            });

            // Opens on its own when no second type is set or the current one is not listed.
            if ((dtype2_extid == 0 || isnotfind)) {
                if (autoclose >= 0) {
                    autoclose++;
                    dtype2Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CheckAutoClose();
                        }
                    });
                }
                dtype2Dialog.show();
            }
        }
    }

    /**
     * Marks a label as a tappable choice: list background, right-hand icon and white text. It sets
     * no click handler itself.
     */
    private static void SetChooseboxStyle(final TextView tv) {
        tv.setBackgroundResource(R.drawable.listfon);
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
        tv.setTextColor(Common.color_white);
    }

    /**
     * Marks a label as fixed and also replaces its text with the empty string resource, so callers
     * set the real text afterwards when there is one.
     */
    private static void SetNoChooseStyle(final TextView tv) {
        tv.setBackgroundResource(0);
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tv.setText(R.string.isemty);
    }

    // Переключатель открытия диалоговых окон
    private void CheckAutoClose() {
        // Does nothing while automatic mode is off (-1) or already at 0. Otherwise it counts one
        // dialog as closed, and the last one returns the result.
        if (autoclose > 0) {
            autoclose--;
            if (autoclose == 0) {
                onBackPressed();
            }
        }
    }

    // Проверка на запрет выписки по клиенту
    private boolean checkBan(int clientExtid) {
        boolean banSales = false;
        // A nonzero salesban blocks the client, and a client with no row is not blocked.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT salesban FROM clients WHERE extid=" + clientExtid, null);
        if (c.moveToFirst()) {
            banSales = c.getShort(0) != 0;
        }
        c.close();
        if (!banSales) {
            return true;
        }

        String banMessage = "";
        // Shows the client-level #order_message property (magazin=0). If there is none, the
        // dialog's message is empty.
        c = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client=" + clientExtid + " AND magazin=0 AND name='#order_message'", null);
        if (c.moveToFirst()) {
            banMessage = c.getString(0);
        }
        c.close();

        new AlertDialog.Builder(OrderHeader.this).setTitle("Закрыта выписка!").setMessage(banMessage).setPositiveButton(R.string.OK, null).show();

        return false;
    }

    // Проверка маршрута для выписки заказа, если в параметрах стоит "только по маршрутам"
    private boolean checkRoute(int magazinExtid) {
        // Route checking applies only when the preference is on; otherwise every point passes.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_onlyroute), false)) {
            return true;
        }

        // Calendar gives Sunday=1 to Saturday=7. Subtracting 1 and mapping 0 to 7 gives Monday=1
        // to Sunday=7: Sunday 1→0→7, Wednesday 4→3.
        int dayinweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        dayinweek = dayinweek == 0 ? 7 : dayinweek;

        boolean isincurrentroute = false;
        // Uses the client_extid field, so that field must already hold the point's client. Routes
        // with dayofweek 0 are included on every day.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT magazin FROM routes_clients " +
                "WHERE client=" + client_extid +
                " AND magazin=" + magazinExtid +
                " AND route IN (SELECT extid FROM routes WHERE dayofweek=0 OR dayofweek=" + dayinweek + ")", null);
        isincurrentroute = c.getCount() > 0;
        c.close();

        if (!isincurrentroute) {
            //Разрешены ЗАКАЗЫ только по маршруту
            new AlertDialog.Builder(OrderHeader.this).setTitle("Внимание!").setMessage("Торговая точка не включена в маршрут текущего дня!").setPositiveButton(R.string.OK, null).show();
        }
        return isincurrentroute;
    }

    //Заполнение скидок из предыдущего заказа
    private void fillDiscountLast() {
        // Nothing to do when the temp order table is empty, and the flag then stays false.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT good FROM " + OrderActivity.TEMP_TABLE, null);
        if (c.getCount() == 0) {
            c.close();
            return;
        }
        c.close();
        // Set before the lookup, so the caller is told even when no earlier order exists.
        filldiscount = true;

        // Takes the goods of the newest earlier order (highest id above 0 and below order_id) for
        // this client and point.
        c = db.getReadableDatabase().rawQuery("SELECT good, discount FROM orders_goods WHERE id IN (SELECT id FROM orders" +
                " WHERE client=" + client_extid +
                " AND magazin=" + magazin_extid +
                " AND id > 0" +
                " AND id<" + order_id +
                " ORDER BY id DESC LIMIT 1)", null);

        final int[] goods = new int[c.getCount()];
        final double[] discounts = new double[c.getCount()];

        while (c.moveToNext()) {
            goods[c.getPosition()] = c.getInt(0);
            discounts[c.getPosition()] = c.getDouble(1);
        }
        c.close();

        // All discounts are zeroed first. Goods absent from the earlier order end at 0, and so do
        // all goods when there is no earlier order.
        db.getWritableDatabase().execSQL("UPDATE " + OrderActivity.TEMP_TABLE + " SET discount=0");
        // One UPDATE per good of the earlier order. Goods not in the temp table match no row and
        // are skipped.
        for (int i = 0; i < goods.length; i++) {
            db.getWritableDatabase().execSQL("UPDATE " + OrderActivity.TEMP_TABLE + " SET discount=" + discounts[i] + " WHERE good=" + goods[i]);
        }
    }

    //Название дня недели
    private String getNameWeekDay(int weekday) {
        // Accepts 0 for Sunday, as Time.weekDay and the Calendar value minus 1 both give it, and
        // maps it to 7. 1-6 are Monday to Saturday, and any other value gives an empty string.
        weekday = weekday == 0 ? 7 : weekday;
        switch (weekday) {
            case 1:
                return "понедельник";
            case 2:
                return "вторник";
            case 3:
                return "среда";
            case 4:
                return "четверг";
            case 5:
                return "пятница";
            case 6:
                return "суббота";
            case 7:
                return "воскресенье";
            default:
                return "";
        }
    }
}
