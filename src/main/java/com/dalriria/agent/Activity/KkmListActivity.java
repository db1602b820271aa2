/*
 * Shows a log of cash-register operations (rows of kkm_log) for one firm over a date range, and
 * drives a fiscal printer through the IFptr driver to print shift reports, cash deposits and
 * withdrawals, and refund receipts for logged sales. onCreate wires the views, chooses the firm
 * and fills the list. refillkkmListView rebuilds the list query from the two date fields,
 * firm_extid and filter_string. Each print request first stores printType, printSum and printUuid
 * on the activity and then starts PrintAsyncTask, which reads those fields in the background,
 * talks to the device and records the result. IsnotsendAsyncTask connects with the same per-firm
 * device settings, reads a document count from the device and shows a warning when that count is
 * above zero.
 */
package com.dalriria.agent.Activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;
import ru.atol.drivers10.fptr.settings.SettingsActivity;

/**
 * Holds the UI state that the dialogs, list callbacks and the two AsyncTask inner classes share,
 * so those fields must be set before a task is started.
 */
public final class KkmListActivity extends AppCompatActivity {

    /**
     * Holds the start of the period as dd.MM.yyyy text; the date pickers and refillkkmListView
     * parse it back by fixed character positions, so it must keep exactly that 10-character
     * layout.
     */
    private TextView row_kkmList_dateFrom;
    /**
     * End of the period, in the same fixed dd.MM.yyyy layout as the start field.
     */
    private TextView row_kkmList_dateTo;
    private TextView header_kkm_name;
    private ListView listViewkkm;
    private SimpleCursorAdapter listViewkkm_Adapter;
    /**
     * Shared helper returned by mdbOpenHelper.getInstance; the activity never closes it and only
     * closes the cursors it opens.
     */
    private SQLiteOpenHelper db;
    private DecimalFormat decimalFormat;
    /**
     * Stays true when the agents table has no rows, because onCreate changes it only when a first
     * row exists.
     */
    private boolean demomode = true;
    /**
     * Scratch buffer reused by the date pickers and refillkkmListView; callers clear it with
     * setLength(0) before they append.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Empty means no filter; otherwise it holds one entry of doctype_array and is matched exactly
     * against kkm_log.info.
     */
    private String filter_string = "";


    @Override
    protected final void onDestroy() {
        // The adapter owns the current cursor, because changeCursor closes each earlier one, so
        // only the last cursor is left to close here.
        if (listViewkkm_Adapter != null) {
            Cursor cursor = listViewkkm_Adapter.getCursor();
            if (cursor != null) cursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // When location tracking is enabled in preferences, the screen refuses to stay open unless
        // "gps" appears in the allowed location providers.
        if (PreferenceManager.getDefaultSharedPreferences(KkmListActivity.this)
                .getBoolean(getString(R.string.prefs_tracking), false)) {
            if (!Settings.Secure.getString(getContentResolver(), "location_providers_allowed").contains("gps")) {
                finish();
                return;
            }
        }
        // Runs on every resume, so the demo hint appears again each time the user returns to this
        // screen.
        if (demomode) {
            Toast.makeText(KkmListActivity.this, "Здесь вы можете просмотреть операции ккм за выбранный период", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Request code that lets onActivityResult recognise the result coming back from the driver's
     * SettingsActivity.
     */
    private final int REQUEST_FPTR_SETTINGS = 105;
    /**
     * Id of the selected firm; it feeds the list query, the log rows and the preference key
     * "DEVICE_SETTINGS" + id. It stays 0 until a firm is chosen.
     */
    private int firm_extid = 0;
    /**
     * Index into doctype_array: 0 to 3 are started from the new-operation dialog, and 5 (refund)
     * is set only from a tap on a sale row.
     */
    private int printType;
    /**
     * Amount sent with deposits, withdrawals and refunds; reports set it to 0, so their log rows
     * have no amount shown.
     */
    private double printSum;
    /**
     * uuid of the sale row tapped in the list; PrintAsyncTask uses it to find the matching checks
     * and check_goods rows.
     */
    private String printUuid;
    /**
     * The same strings serve as dialog labels, as values written to kkm_log.info and as filter
     * values, so changing any text breaks matching with rows already stored.
     */
    private CharSequence[] doctype_array = new CharSequence[]{
            "Закрыть смену (Z-отчет)",
            "Отчет без гашения (X-отчет)",
            "Внесение наличных",
            "Изъятие наличных",
            "Продажа",
            "Возврат"};


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Saves the settings string returned by the driver's settings screen under the key of the
        // firm selected now; a cancelled screen with no extras leaves the stored value as it was.
        if (requestCode == REQUEST_FPTR_SETTINGS) {
            if (data != null) {
                if (data.getExtras() != null) {
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(KkmListActivity.this).edit();
                    editor.putString("DEVICE_SETTINGS" + firm_extid, data.getExtras()
                            .getString("DEVICE_SETTINGS"));
                    editor.apply();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Must come before super.onCreate and setContentView, because a window feature cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kkm_list_layout);


        db = mdbOpenHelper.getInstance(KkmListActivity.this);

        // Demo mode holds only when the first agents row's newip equals the demomode string
        // resource; other rows are ignored.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
        if (cursor.moveToFirst()) {
            demomode = cursor.getString(0).equals(getString(R.string.demomode));
        }
        cursor.close();

        findViewById(R.id.imageView_kkmListBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Fixed symbols make amounts look the same on every locale: 1234.5 is shown as 1'234.50.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator('\'');
        decimalFormat = new DecimalFormat("#,##0.00", symbols);

        // Replaces the builder set up in the field initializer, so the date listeners and
        // refillkkmListView all use this instance.
        stringBuilder = new StringBuilder();
        row_kkmList_dateFrom = findViewById(R.id.kkmList_dateFrom);
        // Opens a picker preset to the date shown: from dd.MM.yyyy it takes the year from
        // characters 6 to 10, the month from 3 to 5 minus one, because DatePicker months start at
        // 0, and the day from 0 to 2.
        row_kkmList_dateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                stringBuilder.setLength(0);
                stringBuilder.append(row_kkmList_dateFrom.getText());
                DatePickerDialog datePickerDialog = new DatePickerDialog(KkmListActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Writes the date back as zero-padded dd.MM.yyyy and adds one to
                                // the zero-based month, keeping the layout that the substring
                                // parsing relies on.
                                row_kkmList_dateFrom.setText(String.format("%02d.%02d.%04d", dayOfMonth, (monthOfYear + 1), year));
                                refillkkmListView();
                            }
                        },
                        Integer.valueOf(stringBuilder.substring(6, 10)),
                        Integer.valueOf(stringBuilder.substring(3, 5)) - 1,
                        Integer.valueOf(stringBuilder.substring(0, 2)));
                datePickerDialog.show();
            }
        });

        row_kkmList_dateTo = findViewById(R.id.kkmList_dateTo);
        // Same picker logic as the start date, applied to the end of the period.
        row_kkmList_dateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                stringBuilder.setLength(0);
                stringBuilder.append(row_kkmList_dateTo.getText());
                DatePickerDialog datePickerDialog = new DatePickerDialog(KkmListActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                row_kkmList_dateTo.setText(String.format("%02d.%02d.%04d", dayOfMonth, (monthOfYear + 1), year));
                                refillkkmListView();
                            }
                        },
                        Integer.valueOf(stringBuilder.substring(6, 10)),
                        Integer.valueOf(stringBuilder.substring(3, 5)) - 1,
                        Integer.valueOf(stringBuilder.substring(0, 2)));
                datePickerDialog.show();
            }
        });

        // Both ends start at today, so the first list shows only today's operations.
        Calendar calendar = Calendar.getInstance();
        row_kkmList_dateFrom.setText(String.format("%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.YEAR)));
        row_kkmList_dateTo.setText(String.format("%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.YEAR)));

        // The cursor starts as null and is supplied later by refillkkmListView; the column names
        // must match the aliases in that query.
        listViewkkm_Adapter = new SimpleCursorAdapter(KkmListActivity.this, R.layout.row_docs,
                null,
                new String[]{"ddate", "dtime", "info", "dsum"},
                new int[]{R.id.row_docs_date, R.id.row_docs_time, R.id.row_docs_name, R.id.row_docs_dsum},
                0);
        listViewkkm_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Index 4 is dsum in the SELECT order _id, ddate, dtime, info, dsum, uuid;
                // returning false leaves every other column to the adapter's default text binding.
                if (columnIndex != 4) return false;
                // A zero amount, as written for Z and X reports, hides the field instead of
                // showing 0.00.
                if (cursor.getDouble(columnIndex) == 0) {
                    view.setVisibility(View.GONE);
                    return true;
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(decimalFormat.format(cursor.getDouble(columnIndex)));
                    return true;
                }
            }
        });
        listViewkkm = findViewById(R.id.listView_kkmList);
        listViewkkm.setAdapter(listViewkkm_Adapter);
        listViewkkm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View ignored, int i, long ll) {
                Cursor cursor = ((SimpleCursorAdapter) adapterView.getAdapter()).getCursor();
                cursor.moveToPosition(i);
                // Only rows logged as a sale (doctype_array[4]) offer a refund; a tap on any other
                // row does nothing.
                if (!cursor.getString(cursor.getColumnIndex("info")).equals(doctype_array[4])) return;
                printUuid = cursor.getString(cursor.getColumnIndex("uuid"));
                // 5 is the refund entry of doctype_array; PrintAsyncTask later writes this label
                // into the refund's kkm_log row.
                printType = 5;
                // The refund amount is the logged sale sum, so the whole sale is refunded.
                printSum = cursor.getDouble(cursor.getColumnIndex("dsum"));

                new android.app.AlertDialog.Builder(KkmListActivity.this)
                        .setTitle("Печатать чек на возврат?")
                        .setMessage(cursor.getString(cursor.getColumnIndex("ddate")) +
                                " " + cursor.getString(cursor.getColumnIndex("dtime")) + " " + cursor.getString(cursor.getColumnIndex("dsum")))
                        .setNegativeButton(R.string.No, null)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // The task reads printType, printSum and printUuid when it
                                    // runs, so a later tap that changes them before the background
                                    // work starts would change what is printed.
                                    new PrintAsyncTask().execute();
                                } catch (Exception e) {
                                    new android.app.AlertDialog.Builder(KkmListActivity.this)
                                            .setMessage(e.getMessage())
                                            .show();
                                }
                            }
                        })
                        .show();
            }
        });

        listViewkkm.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View ignored, int i, long l) {
                Cursor cursor = ((SimpleCursorAdapter) adapterView.getAdapter()).getCursor();
                cursor.moveToPosition(i);
                final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

                new android.app.AlertDialog.Builder(KkmListActivity.this)
                        .setMessage("Отметить документ для повторной отправки в учетную систему?")
                        .setNegativeButton(R.string.No, null)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Setting sent to NULL marks the row so that it goes to the
                                // accounting system again; only this kkm_log row changes.
                                db.getWritableDatabase().execSQL("UPDATE kkm_log SET sent = NULL WHERE uuid=?", new String[]{uuid});
                            }
                        })
                        .show();

                // Returning true consumes the long press, so the normal item click, which could
                // start a refund, does not also fire.
                return true;
            }
        });

        // The empty view is added to the list's parent at runtime; ListView shows it in place of
        // the list whenever the adapter has no rows.
        TextView emptyView = new TextView(this);
        emptyView.setText(R.string.nodata);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listViewkkm.getParent()).addView(emptyView);
        listViewkkm.setEmptyView(emptyView);

        findViewById(R.id.button_kkmDoc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {

                new android.app.AlertDialog.Builder(KkmListActivity.this)
                        .setTitle("Новая операция")
                        .setItems(new CharSequence[]{doctype_array[0], doctype_array[1], doctype_array[2], doctype_array[3]}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Set before the follow-up dialog is built, because each confirm
                                // button uses doctype_array[printType] as its label.
                                printType = i;
                                // Resets any amount left from an earlier operation, so reports are
                                // logged with 0.
                                printSum = 0;
                                switch (i) {
                                    case 0:
                                        // Z and X reports need only a confirmation, because they
                                        // carry no amount.
                                        new android.app.AlertDialog.Builder(KkmListActivity.this)
                                                .setTitle("Распечатать отчет?")
                                                .setNegativeButton(R.string.Cancel, null)
                                                .setPositiveButton(doctype_array[printType], new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        new PrintAsyncTask().execute();
                                                    }
                                                }).show();
                                        break;
                                    case 1:
                                        new android.app.AlertDialog.Builder(KkmListActivity.this)
                                                .setTitle("Распечатать отчет?")
                                                .setNegativeButton(R.string.Cancel, null)
                                                .setPositiveButton(doctype_array[printType], new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        new PrintAsyncTask().execute();
                                                    }
                                                }).show();
                                        break;
                                    case 2:
                                        android.app.AlertDialog.Builder incomeAlertDialog = new android.app.AlertDialog.Builder(KkmListActivity.this);
                                        // Deposit and withdrawal ask for an amount in a small
                                        // layout with one input field.
                                        View incomeView = getLayoutInflater().inflate(R.layout.dialog_sum, (ViewGroup) findViewById(R.id.dialog_summ_main));
                                        incomeAlertDialog.setView(incomeView);
                                        final EditText editText_sum3 = incomeView.findViewById(R.id.editText_sum);
                                        incomeAlertDialog.setNegativeButton(R.string.Cancel, null);
                                        incomeAlertDialog.setPositiveButton(doctype_array[printType], new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                try {
                                                    // Empty or non-numeric input fails to parse and
                                                    // leaves printSum at 0, so the guard below prints
                                                    // nothing. For example, "abc" gives 0 and nothing is
                                                    // sent to the device.
                                                    printSum = Double.parseDouble(editText_sum3.getText().toString());
                                                } catch (Exception e) {
                                                    printSum = 0;
                                                }
                                                if (printSum > 0) {
                                                    new PrintAsyncTask().execute();
                                                }
                                            }
                                        });
                                        incomeAlertDialog.show();
                                        break;

                                    case 3:
                                        android.app.AlertDialog.Builder outcomeAlertDialog = new android.app.AlertDialog.Builder(KkmListActivity.this);
                                        // Withdrawal uses the same amount dialog and checks as the
                                        // deposit above.
                                        View outcomeView = getLayoutInflater().inflate(R.layout.dialog_sum, (ViewGroup) findViewById(R.id.dialog_summ_main));
                                        outcomeAlertDialog.setView(outcomeView);
                                        final EditText editText_sum4 = outcomeView.findViewById(R.id.editText_sum);
                                        outcomeAlertDialog.setNegativeButton(R.string.Cancel, null);
                                        outcomeAlertDialog.setPositiveButton(doctype_array[printType], new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                try {
                                                    printSum = Double.parseDouble(editText_sum4.getText().toString());
                                                } catch (Exception e) {
                                                    printSum = 0;
                                                }
                                                if (printSum > 0) {
                                                    new PrintAsyncTask().execute();
                                                }
                                            }
                                        });
                                        outcomeAlertDialog.show();
                                        break;
                                }

                            }
                        }).show();
            }
        });

        findViewById(R.id.button_kkmSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads this firm's stored settings; when none exist it starts from the driver's
                // own defaults, so the settings screen always opens with a full settings string.
                String settings = PreferenceManager.getDefaultSharedPreferences(KkmListActivity.this)
                        .getString("DEVICE_SETTINGS" + firm_extid, null);
                if (settings == null) {
                    IFptr fptr = new Fptr(getApplicationContext());
                    settings = fptr.getSettings();
                    // The temporary driver object exists only to read defaults and is released at
                    // once.
                    fptr.destroy();
                }
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra("DEVICE_SETTINGS", settings);
                // The result comes back in onActivityResult, which stores it under the firm
                // selected at that time.
                startActivityForResult(intent, REQUEST_FPTR_SETTINGS);
            }
        });

        header_kkm_name = findViewById(R.id.header_kkm_name);
        header_kkm_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing a type filters the list to that exact info value; Cancel removes the
                // filter rather than keeping the old one.
                new android.app.AlertDialog.Builder(KkmListActivity.this)
                        .setTitle("Выберите вид операции:")
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                filter_string = "";
                                header_kkm_name.setText("Операция");
                                // The filter icon is repainted here as well, so its colour always
                                // shows whether a filter is active.
                                findViewById(R.id.imageView_kkmFilterON).setBackgroundColor(Common.color_blind);
                                refillkkmListView();
                            }
                        })
                        .setItems(doctype_array, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                filter_string = (String) doctype_array[i];
                                header_kkm_name.setText(filter_string);
                                findViewById(R.id.imageView_kkmFilterON).setBackgroundResource(R.drawable.listfon);
                                refillkkmListView();
                            }
                        }).show();
            }
        });

        // Works as a toggle: with a filter active one tap clears it; with none it opens the same
        // type chooser as the header.
        findViewById(R.id.imageView_kkmFilterON).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View target) {
                if (filter_string.length() > 0) {
                    filter_string = "";
                    header_kkm_name.setText("Операция");
                    target.setBackgroundColor(Common.color_blind);
                    refillkkmListView();
                } else {
                    new android.app.AlertDialog.Builder(KkmListActivity.this)
                            .setTitle("Выберите вид операции")
                            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    filter_string = "";
                                    header_kkm_name.setText("Операция");
                                    target.setBackgroundColor(Common.color_blind);
                                    refillkkmListView();
                                }
                            })
                            .setItems(doctype_array, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    filter_string = (String) doctype_array[i];
                                    header_kkm_name.setText(filter_string);
                                    target.setBackgroundResource(R.drawable.listfon);
                                    refillkkmListView();
                                }
                            }).show();
                }
            }
        });

        // Loads all firms; the two arrays are filled in parallel by cursor position, so index i
        // gives the id and name of the same firm.
        Cursor firmCursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM firms", null);
        final short firmsArray0[] = new short[firmCursor.getCount()];
        final String firmsArray1[] = new String[firmCursor.getCount()];
        while (firmCursor.moveToNext()) {
            firmsArray0[firmCursor.getPosition()] = firmCursor.getShort(0);
            firmsArray1[firmCursor.getPosition()] = firmCursor.getString(1);
        }
        firmCursor.close();
        // With exactly one firm it is chosen at once and the list is filled; with no firms
        // firm_extid stays 0 and the list stays empty until a date is picked.
        if (firmsArray0.length == 1) {
            firm_extid = firmsArray0[0];
            ((TextView) findViewById(R.id.textView_kkm_firmValue)).setText(firmsArray1[0]);
            refillkkmListView();
        } else if (firmsArray0.length > 1) {
            final TextView target = findViewById(R.id.textView_kkm_firmValue);
            target.setBackgroundResource(R.drawable.listfon);
            target.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
            target.setTextColor(Common.color_white);
            // The chooser cannot be dismissed without a choice, so the list is first filled for a
            // real firm.
            final android.app.AlertDialog firmDialog = new android.app.AlertDialog.Builder(KkmListActivity.this)
                    .setCancelable(false)
                    .setTitle("Фирма:")
                    .setItems(firmsArray1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            firm_extid = firmsArray0[i];
                            ((TextView) findViewById(R.id.textView_kkm_firmValue)).setText(firmsArray1[i]);
                            refillkkmListView();
                            // The device check runs again because device settings are stored per
                            // firm.
                            new IsnotsendAsyncTask().execute();
                        }
                    }).create();
            // The same dialog instance is reused, so the firm can be changed later by tapping the
            // firm row.
            findViewById(R.id.layout_kkm_firm).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    firmDialog.show();
                }
            });
            firmDialog.show();
        }
        // Runs with the firm_extid current at this point, which is still 0 while the multi-firm
        // chooser is open; choosing a firm starts the check again.
        new IsnotsendAsyncTask().execute();
    }

    /**
     * Rebuilds the list cursor from the two date fields, firm_extid and filter_string; it is
     * called after every change to any of them.
     */
    private final void refillkkmListView() {
        // Joins both dates into one 20-character string: characters 0 to 9 are the start date and
        // 10 to 19 the end date, so the end day, month and year sit at 10, 13 and 16.
        stringBuilder.setLength(0);
        stringBuilder.append(row_kkmList_dateFrom.getText());
        stringBuilder.append(row_kkmList_dateTo.getText());
        // Turns dd.MM.yyyy into the yyyy-MM-dd order used by stored timestamps. The extra '0'
        // after the end day makes the bound 'yyyy-MM-dd0', and a stored 'yyyy-MM-dd hh:mm:ss.SSS'
        // on that day sorts below it because a space comes before '0', so the whole last day is
        // included.
        String period = "(ddate BETWEEN '" + stringBuilder.substring(6, 10) + "-" + stringBuilder.substring(3, 5) + "-" + stringBuilder.substring(0, 2) + "'" +
                " AND '" + stringBuilder.substring(16, 20) + "-" + stringBuilder.substring(13, 15) + "-" + stringBuilder.substring(10, 12) + "0')";

        // changeCursor closes the previous cursor. The query cuts 'yyyy-MM-dd HH:mm:ss.SSS' into
        // dd.MM (characters 9-10 and 6-7) and HH:mm (12-16), while ORDER BY uses the qualified
        // kkm_log.ddate, that is the full stored timestamp rather than the dd.MM alias, so the
        // newest rows come first.
        listViewkkm_Adapter.changeCursor(db.getReadableDatabase().rawQuery(
                "SELECT _id, substr( ddate, 9, 2)||'.'||substr( ddate, 6, 2) as ddate, " +
                        "substr( ddate, 12, 5) as dtime, info, dsum, uuid " +
                        " FROM kkm_log" +
                        " WHERE firm=" + firm_extid + " AND " + period +
                        ((filter_string.length() > 0) ? " AND info='" + filter_string + "'" : "") +
                        " ORDER BY kkm_log.ddate DESC", null));
    }


    /**
     * Connects to the device in the background using the selected firm's settings, and returns
     * either warning text or an error message for the UI thread to show.
     */
    private class IsnotsendAsyncTask extends AsyncTask<String, String, String> {
        private IFptr fptr_async1;
        private ProgressDialog mProgressDialog;

        /**
         * Always throws, using the driver's last error code and description as "code
         * [description]"; callers use it right after a negative return value.
         */
        private void checkError() throws Exception {
            throw new Exception(String.format("%d [%s]", fptr_async1.errorCode(), fptr_async1.errorDescription()));
        }

        @Override
        protected void onPreExecute() {

            // The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(KkmListActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Проверка состояния ФН...");
            mProgressDialog.show();

        }

        @Override
        protected void onProgressUpdate(String... strings) {
            // Shows each step passed to publishProgress as the spinner text.
            if (strings != null) {
                if (strings.length != 0) mProgressDialog.setMessage(strings[0]);
            }
        }

        @Override
        protected void onPostExecute(String alertstring) {
            // A null or blank result means there is nothing to report, and no dialog is shown.
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (alertstring != null) {
                if (alertstring.trim().length() != 0) {
                    new android.app.AlertDialog.Builder(KkmListActivity.this)
                            .setTitle("Внимание!")
                            .setMessage(alertstring)
                            .setNegativeButton(R.string.OK, null)
                            .show();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            String alertstring = "";
            String settings = PreferenceManager
                    .getDefaultSharedPreferences(KkmListActivity.this).getString("DEVICE_SETTINGS" + firm_extid, null);
            // Without stored settings for this firm the device is never contacted and the empty
            // result produces no alert.
            if (settings == null) return alertstring;


            // A new driver is made for each run and released in finally, so no connection outlives
            // the task.
            fptr_async1 = new Fptr(getApplicationContext());

            try {
                // Each driver call that returns a negative value is turned into an exception, so
                // the first failure skips the remaining steps and becomes the alert text.
                if (fptr_async1.setSettings(settings) < 0) checkError();
                publishProgress("Установка соединения...");

                if (fptr_async1.open() < 0) checkError();

                publishProgress("Проверка связи...");

                // Parameter 65622 is set before fnQueryData, and the count below is read from that
                // query's result.
                fptr_async1.setParam(65622, 1);
                if (fptr_async1.fnQueryData() < 0) checkError();

                // количество документов, не отправленных в ОФД
                long isNoNumSuccess = fptr_async1.getParamInt(65625);
                // The alert is built only when the count is positive, and it adds the date of the
                // oldest document as dd.MM.yy HH:mm:ss.
                if (isNoNumSuccess > 0) {
                    alertstring = "Не отправлено в ОФД документов: " + isNoNumSuccess;
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
                    alertstring += "\nДата самого старого: " + sdf.format(fptr_async1.getParamDateTime(65590));
                }

                fptr_async1.close();

            } catch (Exception e) {
                // Some exceptions have no message, so toString is used to make sure the user still
                // sees some text.
                alertstring = e.getMessage();
                if (alertstring == null) alertstring = e.toString();
            } finally {
                // Runs on success and on failure, so the driver is released even when the
                // connection fails partway.
                fptr_async1.destroy();
            }

            return alertstring;
        }
    }

    /**
     * Prints the operation chosen by printType in the background and returns null or an empty
     * string on success and an error text on failure. A refund also writes its new checks,
     * check_goods and kkm_log rows here, while other types are logged in onPostExecute.
     */
    private class PrintAsyncTask extends AsyncTask<String, String, String> {
        private IFptr fptr_async;
        /**
         * Document number read from the device; onPostExecute and the refund rows store it in the
         * log.
         */
        private long doc_number;
        private ProgressDialog mProgressDialog;

        /**
         * Always throws with the driver's last error code and description; each device step calls
         * it on a negative return value.
         */
        private void checkError() throws Exception {
            throw new Exception(String.format("%d [%s]", fptr_async.errorCode(), fptr_async.errorDescription()));
        }

        /**
         * Sets the item name, price, quantity and VAT tag parameters and registers one receipt
         * line; a negative result aborts the receipt through checkError.
         */
        private void registrationFZ54(String name, double price, double quantity, double cost, int vatTag) throws Exception {
            fptr_async.setParam(65631, name);
            fptr_async.setParam(65632, price);
            fptr_async.setParam(65633, quantity);
            fptr_async.setParam(65569, vatTag);
            if (fptr_async.registration() < 0) checkError();
        }

        /**
         * Report with parameter 65546 set to 0; this is the one run for printType 0 and before
         * deposit, withdrawal or refund when the device mode is 2.
         */
        private void reportZ() throws Exception {
            fptr_async.setParam(65546, 0);
            if (fptr_async.report() < 0) checkError();
        }

        /**
         * The same report call with parameter 65546 set to 1, used for printType 1.
         */
        private void reportX() throws Exception {
            fptr_async.setParam(65546, 1);
            if (fptr_async.report() < 0) checkError();
        }

        /**
         * Sends the amount under parameter 65613 and registers a cash deposit.
         */
        private void printIncome(double summ) throws Exception {
            fptr_async.setParam(65613, summ);
            if (fptr_async.cashIncome() < 0) checkError();
        }

        /**
         * Same amount parameter as printIncome, but registers a cash withdrawal.
         */
        private void printOutcome(double summ) throws Exception {
            fptr_async.setParam(65613, summ);
            if (fptr_async.cashOutcome() < 0) checkError();
        }

        /**
         * Checks a taxpayer number by its check digits: each check digit must equal the weighted
         * sum of the digits before it, mod 11 and then mod 10. Example: for the digits 123456789
         * the 10-digit weighted sum is 279, and 279 % 11 = 4, so only 1234567894 passes.
         */
        private boolean validateINN(final String inn) {
            String correctNumbers = "0123456789";
            int interpretedNumbers[];
            int validationWeights10[] = new int[]{2, 4, 10, 3, 5, 9, 4, 6, 8};
            int validationWeights12_1[] = new int[]{7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0};
            int validationWeights12_2[] = new int[]{3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8};

            // Only leading and trailing spaces are trimmed; any space inside the number makes the
            // digit check below fail.
            String trimmedINN = inn.trim();

            // Only 10-digit and 12-digit numbers are checked; any other length fails at once.
            if (trimmedINN.length() != 10 && trimmedINN.length() != 12)
                return false;

            interpretedNumbers = new int[trimmedINN.length()];

            for (int i = 0; i < interpretedNumbers.length; ++i) {
                // indexOf in "0123456789" turns each character into its digit value, and any
                // character that is not a digit gives -1 and fails.
                interpretedNumbers[i] = correctNumbers.indexOf(trimmedINN.charAt(i));
                if (interpretedNumbers[i] == -1) return false;
            }

            if (interpretedNumbers.length == 10) {
                int checksum10 = 0;
                for (int i = 0; i < 9; ++i) {
                    checksum10 += interpretedNumbers[i] * validationWeights10[i];
                }
                // The extra % 10 maps a remainder of 10 to check digit 0.
                return !(interpretedNumbers[9] != checksum10 % 11 % 10);

            } else if (interpretedNumbers.length == 12) {
                int checksum12_1 = 0;
                int checksum12_2 = 0;
                // Both sums run over the first 11 digits. The first weight list ends in 0, so
                // digit 11 adds nothing to the first check digit, while the second list weights it
                // by 8, so it counts toward the last check digit.
                for (int i = 0; i < 11; ++i) {
                    checksum12_1 += interpretedNumbers[i] * validationWeights12_1[i];
                    checksum12_2 += interpretedNumbers[i] * validationWeights12_2[i];
                }
                return (interpretedNumbers[10] == checksum12_1 % 11 % 10) && (interpretedNumbers[11] == checksum12_2 % 11 % 10);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {

            // The spinner blocks the screen until onPostExecute, which stops repeated taps from
            // starting a second print.
            mProgressDialog = new ProgressDialog(KkmListActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Печать чека...");
            mProgressDialog.show();

        }

        @Override
        protected void onProgressUpdate(String... strings) {
            if (strings != null) {
                if (strings.length != 0) mProgressDialog.setMessage(strings[0]);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // A null or blank result counts as success; any other text is shown as a print failure
            // and nothing is logged.
            if (mProgressDialog != null) if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (s != null) {
                if (s.trim().length() > 0) {
                    new android.app.AlertDialog.Builder(KkmListActivity.this)
                            .setTitle("Не удалось пробить чек!")
                            .setMessage(s)
                            .setNegativeButton(R.string.OK, null)
                            .show();
                    return;
                }
            }

            // Refunds already wrote their own log row in doInBackground, so only types 0 to 3 are
            // logged here.
            if (printType < 4) {// не продажа и не возврат
                ContentValues newlog = new ContentValues();
                // A random UUID with the hyphens removed gives a 32-character hex key.
                newlog.put("uuid", UUID.randomUUID().toString().replace("-", ""));
                newlog.put("number", doc_number);
                // This format is the one refillkkmListView cuts with substr and compares by string
                // order, so rows written with another format would show wrong dates or fall
                // outside the period.
                newlog.put("ddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
                newlog.put("info", (String) doctype_array[printType]);
                // Reports store 0 here, which the list's ViewBinder hides.
                newlog.put("dsum", printSum);
                newlog.put("firm", firm_extid);
                db.getWritableDatabase().insert("kkm_log", null, newlog);
            }

            // Reloads the list so the new row appears, and also after a refund written in the
            // background.
            refillkkmListView();


        }

        @Override
        protected String doInBackground(String... strings) {

            String settings;

            try {
                // A refund uses the device settings of the firm recorded on the original sale
                // check, not the firm selected on screen.
                if (printType == 5) {//возврат

                    // A missing sale check ends the task before any device connection is opened.
                    Cursor cursor_sale_uid = db.getReadableDatabase().rawQuery("SELECT * FROM checks WHERE uuid=?", new String[]{printUuid});
                    if (!cursor_sale_uid.moveToFirst()) {
                        cursor_sale_uid.close();
                        return "Не удалось найти чек продажи!";
                    }
//получаем настройки прописанные для ккм
                    settings = PreferenceManager.getDefaultSharedPreferences(KkmListActivity.this).getString("DEVICE_SETTINGS" + cursor_sale_uid.getInt(cursor_sale_uid.getColumnIndex("firm")), null);
                    // The cursor is closed only after the firm value has been read from it.
                    cursor_sale_uid.close();
                    // A returned message string is shown by onPostExecute as a failed print.
                    if (settings == null) return "Необходимо настроить параметры подключения ККМ!";

                } else {//Обычные документы
//получаем настройки прописанные для ккм
                    settings = PreferenceManager.getDefaultSharedPreferences(KkmListActivity.this).getString("DEVICE_SETTINGS" + firm_extid, null);
                    // Other operations need settings stored for the selected firm.
                    if (settings == null) return "Необходимо настроить параметры подключения ККМ!";
                }
            } catch (Exception e) {
                // This block runs before the driver exists, so it returns directly instead of
                // going through the finally that destroys the driver.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }


            fptr_async = new Fptr(getApplicationContext());//инициализация внутри потока
            try {

                // From here every return or exception passes through the finally below, so destroy
                // runs in each case.
                if (fptr_async.setSettings(settings) < 0) checkError();
                publishProgress("Установка соединения...");

                if (fptr_async.open() < 0) checkError();
                //Настройки и общие действия
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(KkmListActivity.this);
                //Авторизация кассира
                fptr_async.setParam(1021, preferences.getString(getString(R.string.prefs_cashier), ""));
                // The cashier name comes from preferences and is empty when none is set.
                if (fptr_async.operatorLogin() < 0) checkError();

                // This state check runs before any new document, so the device is not asked to
                // open one while an earlier document is still open.
                if (fptr_async.checkDocumentClosed() < 0) {
                    checkError();
                }

                // When parameter 65644 reads false, the pending receipt is cancelled first so that
                // the new operation can start.
                if (!fptr_async.getParamBool(65644)) {
                    // Документ не закрыт. Требуется отменить его.
                    publishProgress("Отмена чека");
                    fptr_async.cancelReceipt();
                }

                //запрос состояния ККМ: режим и номер документа
                fptr_async.setParam(65587, 0);
                // Parameter 65587 = 0 selects the status query whose results give the mode in
                // 65592 and the document number in 65598.
                if (fptr_async.queryData() < 0) checkError();
                long modereg = fptr_async.getParamInt(65592);
                doc_number = fptr_async.getParamInt(65598);
                // Each branch maps printType to one device action; printType 4 (sale) is never set
                // here and ends in the "wrong print type" message.
                if (printType == 0) {//Z отчет
                    reportZ();
                } else if (printType == 1) {//X отчет
                    reportX();

                } else if (printType == 2) { //внесение наличных
                    // Repeats the amount check already done in the dialog, so a zero or negative
                    // amount never reaches the device.
                    if (printSum > 0) {
                        // In mode 2 a Z report runs first, so one confirmation can print two
                        // documents, the report and then the deposit.
                        if (modereg == 2) {//Сначала закрываем смену
                            reportZ();
                        }
                        printIncome(printSum);
                    } else {
                        return "Не указана сумма!";
                    }

                } else if (printType == 3) { //изъятие наличных
                    if (printSum > 0) {
                        if (modereg == 2) {//Сначала закрываем смену
                            reportZ();
                        }
                        printOutcome(printSum);
                    } else {
                        return "Не указана сумма!";
                    }
                } else if (printType == 5) {//возврат чек


                    // These preferences decide whether the refund repeats each sale line or prints
                    // one summary line, and how VAT rates map to device tags.
                    boolean useONErow_check = preferences.getBoolean(getString(R.string.prefs_onerow_check), false);
                    boolean vat_check = preferences.getBoolean(getString(R.string.prefs_vat_check), false);
                    boolean vat10_check = preferences.getBoolean(getString(R.string.prefs_vat10), false);

//получаем параметры чека продажи
                    Cursor cursor_sale_uid = db.getReadableDatabase().rawQuery("SELECT * FROM checks WHERE uuid=?", new String[]{printUuid});
                    // The sale check is read again here because the first lookup only fetched the
                    // settings and closed its cursor.
                    if (!cursor_sale_uid.moveToFirst()) {
                        cursor_sale_uid.close();
                        throw new Exception("Не удалось найти чек продажи!");
                    }
                    // Copies the sale's fields into the row that becomes the new refund check;
                    // dsum and the keys are replaced before it is inserted.
                    ContentValues backcost = new ContentValues();
                    backcost.put("saleid", cursor_sale_uid.getString(cursor_sale_uid.getColumnIndex("saleid")));
                    backcost.put("emailphone", cursor_sale_uid.getString(cursor_sale_uid.getColumnIndex("emailphone")));
                    backcost.put("info", cursor_sale_uid.getString(cursor_sale_uid.getColumnIndex("info")));
                    backcost.put("dsum", cursor_sale_uid.getDouble(cursor_sale_uid.getColumnIndex("dsum")));
                    backcost.put("firm", cursor_sale_uid.getInt(cursor_sale_uid.getColumnIndex("firm")));
                    backcost.put("pko", cursor_sale_uid.getLong(cursor_sale_uid.getColumnIndex("pko")));
                    cursor_sale_uid.close();
                    // The name and INN start empty, so a sale without a matching client adds no
                    // buyer details.
                    final String final_client_inn;
                    String client_name = "";
                    String client_inn = "";
                    // Finds the buyer through the sales row whose extid equals the check's saleid;
                    // when several clients match only the first row is used.
                    Cursor cursor_sale_client = db.getReadableDatabase().rawQuery("SELECT name, inn FROM clients " +
                                    "WHERE extid IN (SELECT client FROM sales WHERE extid=?)",
                            new String[]{backcost.getAsString("saleid")});
                    if (cursor_sale_client.moveToFirst()) {
                        client_name = cursor_sale_client.getString(0);
                        client_inn = cursor_sale_client.getString(1);
                    }
                    cursor_sale_client.close();

                    // Mode 2 again triggers a Z report before the refund receipt.
                    if (modereg == 2) {//Сначала закрываем смену
                        reportZ();
                    }

                    publishProgress("Открытие чека...");
                    // Buyer details are sent only when both name and INN are non-blank; an invalid
                    // INN still sends the name, warns on the UI thread and leaves the INN out
                    // without stopping the receipt.
                    if (client_name != null)
                        if ((client_name.trim().length() > 0) && (client_inn != null))
                            if (client_inn.trim().length() > 0) {
                                fptr_async.setParam(1227, client_name.trim());
                                if (validateINN(client_inn.trim()))
                                    fptr_async.setParam(1228, client_inn.trim());
                                else {
                                    // A final copy is needed because the Runnable can only capture
                                    // final or effectively final locals.
                                    final_client_inn = client_inn;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new android.app.AlertDialog.Builder(KkmListActivity.this)
                                                    .setTitle("Некорректный ИНН")
                                                    .setMessage(final_client_inn)
                                                    .setPositiveButton("Хорошо", null)
                                                    .show();
                                        }
                                    });
                                }
                            }
                    // Parameter 65545 = 2 sets the receipt type; refunds always open with this
                    // value.
                    fptr_async.setParam(65545, 2);
                    if (fptr_async.openReceipt() < 0) checkError();

                    //номер открытого документа
                    fptr_async.setParam(65587, 15);
                    // The query with 65587 = 15 replaces doc_number with the number of the receipt
                    // just opened, which the saved rows then store.
                    if (fptr_async.queryData() < 0) checkError();
                    doc_number = fptr_async.getParamInt(65598);
                    // Sums the original line amounts, which are compared with the check total at
                    // payment time.
                    double totalsum = 0;
                    //Работа с табличными значениями. Сначала считываем в массив данные
                    ArrayList<ContentValues> arrayList = new ArrayList<>();
                    // The lines are copied into memory so they can be saved under the new refund
                    // uuid once the receipt is closed.
                    Cursor cursor_sale_linecost = db.getReadableDatabase().rawQuery("SELECT * FROM check_goods WHERE uuid=?",
                            new String[]{printUuid});
                    // таблицу детей в массив. Затем в документ
                    int u_good = cursor_sale_linecost.getColumnIndex("good");
                    int u_name = cursor_sale_linecost.getColumnIndex("name");
                    int u_quantity = cursor_sale_linecost.getColumnIndex("quantity");
                    int u_price = cursor_sale_linecost.getColumnIndex("price");
                    int u_dsum = cursor_sale_linecost.getColumnIndex("dsum");
                    int u_vat_rate = cursor_sale_linecost.getColumnIndex("vat_rate");
                    int u_vat_sum = cursor_sale_linecost.getColumnIndex("vat_sum");
                    int u_country = cursor_sale_linecost.getColumnIndex("country");
                    int u_gtd = cursor_sale_linecost.getColumnIndex("gtd");
                    // The finally closes the line cursor even when a registration fails partway
                    // through the loop.
                    try {
                    while (cursor_sale_linecost.moveToNext()) {

                        ContentValues linecost = new ContentValues();
                        linecost.put("good", cursor_sale_linecost.getInt(u_good));
                        linecost.put("name", cursor_sale_linecost.getString(u_name));
                        linecost.put("quantity", cursor_sale_linecost.getDouble(u_quantity));
                        linecost.put("price", cursor_sale_linecost.getDouble(u_price));
                        linecost.put("dsum", cursor_sale_linecost.getDouble(u_dsum));
                        linecost.put("vat_rate", cursor_sale_linecost.getInt(u_vat_rate));
                        linecost.put("vat_sum", cursor_sale_linecost.getDouble(u_vat_sum));
                        linecost.put("country", cursor_sale_linecost.getString(u_country));
                        linecost.put("gtd", cursor_sale_linecost.getString(u_gtd));

                        arrayList.add(linecost);
                        // totalsum adds up every line, even in one-row mode, where the lines are
                        // not printed one by one.
                        totalsum += cursor_sale_linecost.getDouble(u_dsum);
                        // In one-row mode the line is only collected here, and a single summary
                        // line is registered after the loop.
                        if (useONErow_check) {
                            continue;
                        }
                        //ставка НДС позиции в коде ККМ
                        int vatTag = cursor_sale_linecost.getInt(u_vat_rate);
                        // With VAT enabled, rate 0 maps to tag 5, rate 10 to tag 2 and every other
                        // rate to tag 7; for example, a stored rate of 20 gives 7.
                        if (vat_check) {
                            if (vatTag == 0)
                                vatTag = 5;
                            else if (vatTag == 10)
                                vatTag = 2;
                            else
                                vatTag = 7;
                        } else {
                            // With VAT disabled every line is sent with tag 6, whatever rate is
                            // stored.
                            vatTag = 6;
                        }
                        // Sends the sale's price, quantity and name for each line; the line sum is
                        // passed but does not reach the device.
                        registrationFZ54(linecost.getAsString("name"),
                                linecost.getAsDouble("price"),
                                linecost.getAsDouble("quantity"),
                                linecost.getAsDouble("dsum"),
                                vatTag);
                    }
                    } finally {
                        cursor_sale_linecost.close();
                    }
//Если передаем одной строкой.
                    if (useONErow_check) {
                        // The single line uses tag 2 when the 10% preference is on and 7 otherwise
                        // under VAT, or 6 without VAT, so lines with mixed rates are not split.
                        int vatTag;
                        if (vat_check) {
                            if(vat10_check){
                                vatTag = 2;
                            }else{
                                vatTag = 7;
                            }
                        } else {
                            vatTag = 6;
                        }
                        // The summary line has an empty name and quantity 1 at a price of
                        // printSum, the logged sale amount.
                        registrationFZ54("", printSum, 1, printSum, vatTag);
                    }

                    publishProgress("Оплата...");
                    // Rounds the line total to whole cents: for example, 100.004999 becomes 10000
                    // cents, that is 100.00.
                    long lineSum = Math.round(totalsum * 100);
                    double etotal = lineSum / 100d;//сумма чек продажи
                    // When the lines add up to more than the check's dsum, the difference is paid
                    // first with payment type 3. For example, lines of 150.00 against a check of
                    // 120.00 pay 30.00 this way and then 120.00 below.
                    if (etotal > backcost.getAsDouble("dsum")) {
                        fptr_async.setParam(65564, 3);
                        fptr_async.setParam(65565,
                                etotal - backcost.getAsDouble("dsum"));
                        if (fptr_async.payment() < 0) {
                            checkError();
                        }
                    }
                    // The check's own dsum is always paid with payment type 0, after any type-3
                    // difference.
                    fptr_async.setParam(65564, 0);
                    fptr_async.setParam(65565, backcost.getAsDouble("dsum"));
                    if (fptr_async.payment() < 0) {
                        checkError();
                    }

                    publishProgress("Закрытие чека");
                    // A failed close throws, so none of the refund rows below are written.
                    if (fptr_async.closeReceipt() < 0) checkError();

                    // Repeats the state check with no delay until it succeeds, posting the
                    // driver's error text as a toast on each failed try.
                    while (fptr_async.checkDocumentClosed() < 0) {
                        // Не удалось проверить состояние документа. Вывести пользователю текст ошибки, попросить устранить неполадку и повторить запрос.
                        runOnUiThread(new Runnable() { @Override public void run() {
                            Toast.makeText(KkmListActivity.this, fptr_async.errorDescription(), Toast.LENGTH_SHORT).show();
                        }});
                    }
                    // When parameter 65644 reads false the receipt is cancelled and the task
                    // returns a message, so nothing is saved for it.
                    if (!fptr_async.getParamBool(65644)) {
                        // Документ не закрылся. Требуется его отменить (если это чек) и сформировать заново.
                        fptr_async.cancelReceipt();
                        return "Документ не закрылся";
                    }
                    // Parameter 65709 false leads to continuePrint, which is repeated until it
                    // succeeds, with a toast for each failed try.
                    if (!fptr_async.getParamBool(65709)) {
                        // Можно сразу вызвать метод допечатывания документа, он завершится с ошибкой, если это невозможно.
                        while (fptr_async.continuePrint() < 0) {
                            // Если не удалось допечатать документ - показать пользователю ошибку и попробовать еще раз.
                            runOnUiThread(new Runnable() { @Override public void run() {
                                Toast.makeText(KkmListActivity.this, String.format("Не удалось напечатать документ (Ошибка \"%s\"). Устраните неполадку и повторите.",
                                        fptr_async.errorDescription()), Toast.LENGTH_SHORT).show();
                            }});
                        }
                    }

                    // The new refund check gets its own uuid, shared by its check row, its copied
                    // lines and its log row.
                    String doc_uuid = UUID.randomUUID().toString().replace("-", "");
                    backcost.put("uuid", doc_uuid);
                    backcost.put("number", doc_number);
                    String ddatestring = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
                    backcost.put("ddate", ddatestring);
                    // The refund check stores the negated logged sale amount, so refunds sum
                    // against sales.
                    backcost.put("dsum", -printSum);
                    // Written only after the device confirmed the receipt closed; an exception at
                    // any earlier step leaves the database unchanged.
                    db.getWritableDatabase().insert("checks", null, backcost);
                    //сохраняем строки
                    for (ContentValues content : arrayList) {
                        // Each copied line is saved under the refund's uuid and keeps the good,
                        // price and VAT data of the sale line.
                        content.put("uuid", doc_uuid);
                        db.getWritableDatabase().insert("check_goods", null, content);
                    }

                    // This local takes the firm from the sale check and shadows the activity
                    // field, so the log row is filed under the sale's firm.
                    int firm_extid = backcost.getAsInteger("firm");

                    // The same ContentValues is cleared and reused for the kkm_log row, which has
                    // fewer columns than checks.
                    backcost.clear();
                    backcost.put("uuid", doc_uuid);
                    backcost.put("number", doc_number);
                    backcost.put("ddate", ddatestring);
                    backcost.put("info", (String) doctype_array[printType]);
                    backcost.put("dsum", -printSum);
                    backcost.put("firm", firm_extid);
                    // This log row carries the refund label of doctype_array[5], so a refund row
                    // never offers another refund when tapped.
                    db.getWritableDatabase().insert("kkm_log", null, backcost);

                    // null signals success; onPostExecute then skips its own logging because
                    // printType is 5, and reloads the list.
                    return null;
                } else {
                    // Any printType not handled above, including 4, ends here without printing
                    // anything.
                    return "Неверный тип печати!";
                }

                return null;
            } catch (Exception e) {
                // Any device or database error becomes the failure text; when the exception has no
                // message, toString is used instead.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // destroy is wrapped in its own try so that a failure while releasing the driver
                // cannot replace the result already being returned.
                try {
                    fptr_async.destroy();
                } catch (Exception e) {

                }
            }
        }
    }
}
