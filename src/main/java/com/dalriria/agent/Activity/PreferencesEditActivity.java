/*
 * Builds the app's settings screen from an XML preference resource and keeps each preference's
 * summary in step with its stored value. onCreate reads stocks, firms, price lists and operation
 * types from the main SQLite database into parallel id/name arrays, then attaches change listeners
 * that validate typed input, write a log entry outside demo mode and refresh the summary. Clicks
 * on the four list-backed preferences open pick dialogs built from those arrays, so onCreate must
 * fill them before onPreferenceTreeClick can use them. A full data reload, an app update request
 * and a photo resend only commit a boolean flag and close the screen. The photo-folder choice
 * comes back through onActivityResult and is stored only after the agent's photo subfolder exists.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.mdbTrackOpenHelper;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Settings screen on the framework PreferenceActivity. The lookup arrays, the date text views and
 * the scratch StringBuilder are shared between onCreate, the click handler and the dialog
 * callbacks, all of which run on the UI thread.
 */
public final class PreferencesEditActivity extends PreferenceActivity {
    /**
     * Helper from mdbOpenHelper.getInstance, set once in onCreate; every query and update on this
     * screen, including the dialog callbacks, goes through it.
     */
    private SQLiteOpenHelper db;
    /**
     * Parallel id arrays: the id at index z belongs to the name at the same index in the matching
     * names array. The stock arrays are one longer than the stocks table, because index 0 holds
     * the agent's own stock.
     */
    private short[] stockIds, firmIds, pricelistIds, dtypeIds;
    /**
     * Passed straight to AlertDialog.setItems, so the position the user taps is the index to read
     * from the id array.
     */
    private String[] stockNames, firmNames, pricelistNames, dtypeNames;

    /**
     * TOP_PARENT_ID (0) is both the default when a list preference has never been set and the
     * value the "empty" button stores. The two request codes tell onActivityResult which picker
     * the result came from.
     */
    private final int TOP_PARENT_ID = 0, CALLED_TREE_ACTIVITY = 11001, CALLED_FOLDER_ACTIVITY = 11002;

    /**
     * One scratch buffer used by the resend dialog, both date pickers and the folder-name padding.
     * Each user calls setLength(0) first, so nothing carries over between uses.
     */
    private final StringBuilder stringBuilder = new StringBuilder();
    /**
     * Looked up again each time the resend dialog is shown; the dialog's Yes handler reads their
     * current text.
     */
    private TextView resend_dateFrom, resend_dateTo;

    /**
     * Inflates the preferences and loads the four lookup lists, setting each list summary to the
     * stored item's name. It then attaches a listener to each editable preference. Listeners
     * return false to refuse a value, which leaves the stored one in place.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, or those calls find nothing to bind to.
        addPreferencesFromResource(R.xml.preferences);

        // The title shows the app name followed by the version string, separated by one space.
        setTitle(getString(R.string.app_name) + " " + getString(R.string.ver_name));

        // Assigned before the queries below and before any dialog callback can run.
        db = mdbOpenHelper.getInstance(this);

        // Opening the screen is logged unless the app is in demo mode. The same guard wraps every
        // myLog.add call in this class.
        if (!myLog.inDemoMode(this))
            myLog.add(this, "prefs", "", R.string.log_a_prefs, "", "");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // When the stored value changes, this listener finds the new id in stockIds and shows the
        // matching name. For example, with stockIds {5, 3, 7} and newVal 7 the loop stops at z = 2
        // and shows stockNames[2]. An id with no match leaves the summary as it was. The array is
        // read when the listener fires, not when it is attached, so filling it later in onCreate
        // is enough.
        final Preference p_stockDefault = findPreference(getString(R.string.prefs_stockDefault));
        p_stockDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                for (int z = 0; z < stockIds.length; z++)
                    if (stockIds[z] == (Integer) newVal) {
                        p_stockDefault.setSummary(stockNames[z]);
                        break;
                    }

                return true;
            }
        });

        // Same id-to-name lookup as the stock listener, over firmIds and firmNames.
        final Preference p_firmDefault = findPreference(getString(R.string.prefs_firmDefault));
        p_firmDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                for (int z = 0; z < firmIds.length; z++)
                    if (firmIds[z] == (Integer) newVal) {
                        p_firmDefault.setSummary(firmNames[z]);
                        break;
                    }

                return true;
            }
        });

        // Same lookup over pricelistIds and pricelistNames. The array holds only the price lists
        // the query below lets through.
        final Preference p_pricelistDefault = findPreference(getString(R.string.prefs_pricelistDefault));
        p_pricelistDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                for (int z = 0; z < pricelistIds.length; z++)
                    if (pricelistIds[z] == (Integer) newVal) {
                        p_pricelistDefault.setSummary(pricelistNames[z]);
                        break;
                    }

                return true;
            }
        });

        // Same lookup over dtypeIds and dtypeNames.
        final Preference p_dtypeDefault = findPreference(getString(R.string.prefs_dtypeDefault));
        p_dtypeDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                for (int z = 0; z < dtypeIds.length; z++)
                    if (dtypeIds[z] == (Integer) newVal) {
                        p_dtypeDefault.setSummary(dtypeNames[z]);
                        break;
                    }

                return true;
            }
        });

        // slot 0 is reserved for the agent's own stock, filled below
        Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM stocks", null);
        // The cursor's row count plus one sets the size. Three stock rows give length 4, with the
        // rows stored at indexes 1 to 3. If the agents query finds no row, index 0 keeps id 0 and
        // a null name.
        stockIds = new short[c.getCount() + 1];
        stockNames = new String[c.getCount() + 1];

        short stockDefault;
        // getInt throws ClassCastException when the key was stored as a long. The catch then reads
        // it with getLong and narrows it to short. A missing key gives TOP_PARENT_ID. The firm,
        // price list and operation type defaults below are read the same way.
        try {
            stockDefault = (short) preferences.getInt(getString(R.string.prefs_stockDefault), TOP_PARENT_ID);
        } catch (Exception e) {
            stockDefault = (short) preferences.getLong(getString(R.string.prefs_stockDefault), TOP_PARENT_ID);
        }

        // getPosition is 0-based, so the +1 shifts each row past the reserved slot. The summary is
        // set for whichever row's id equals the stored default.
        while (c.moveToNext()) {
            stockIds[c.getPosition() + 1] = c.getShort(0);
            stockNames[c.getPosition() + 1] = c.getString(1);
            if (stockDefault == stockIds[c.getPosition() + 1])
                p_stockDefault.setSummary(stockNames[c.getPosition() + 1]);
        }
        c.close();

        // Only the first agents row is read, and it fills slot 0. Because this runs after the
        // stock loop, the agent's stock name is the one shown if both ids equal the default.
        c = db.getReadableDatabase().rawQuery("SELECT stock, stockname FROM agents", null);
        if (c.moveToFirst()) {
            stockIds[0] = c.getShort(0);
            stockNames[0] = c.getString(1);
            if (stockDefault == stockIds[0])
                p_stockDefault.setSummary(stockNames[0]);
        }
        c.close();

        // Firms are stored from index 0 with no reserved slot, so positions in the pick dialog
        // match cursor positions exactly.
        c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM firms", null);
        firmIds = new short[c.getCount()];
        firmNames = new String[c.getCount()];
        short firmDefault;
        try {
            firmDefault = (short) preferences.getInt(getString(R.string.prefs_firmDefault), TOP_PARENT_ID);
        } catch (Exception e) {
            firmDefault = (short) preferences.getLong(getString(R.string.prefs_firmDefault), TOP_PARENT_ID);
        }
        while (c.moveToNext()) {
            firmIds[c.getPosition()] = c.getShort(0);
            firmNames[c.getPosition()] = c.getString(1);
            if (firmDefault == firmIds[c.getPosition()])
                p_firmDefault.setSummary(firmNames[c.getPosition()]);
        }
        c.close();

        // Leaves out any price list whose extid equals base_price*grant_price of any agent row.
        // For example, base_price 4 and grant_price 1 give 4, so price list 4 is left out. A
        // grant_price of 0 gives 0, so extid 0 is left out instead.
        c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid NOT IN (SELECT base_price*grant_price FROM agents)", null);
        pricelistIds = new short[c.getCount()];
        pricelistNames = new String[c.getCount()];
        short pricelistDefault;
        try {
            pricelistDefault = (short) preferences.getInt(getString(R.string.prefs_pricelistDefault), TOP_PARENT_ID);
        } catch (Exception e) {
            pricelistDefault = (short) preferences.getLong(getString(R.string.prefs_pricelistDefault), TOP_PARENT_ID);
        }
        while (c.moveToNext()) {
            pricelistIds[c.getPosition()] = c.getShort(0);
            pricelistNames[c.getPosition()] = c.getString(1);
            if (pricelistDefault == pricelistIds[c.getPosition()])
                p_pricelistDefault.setSummary(pricelistNames[c.getPosition()]);
        }
        c.close();

        // Operation types are loaded like firms: count-sized arrays filled from position 0.
        c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes", null);
        dtypeIds = new short[c.getCount()];
        dtypeNames = new String[c.getCount()];
        short dtypeDefault;
        try {
            dtypeDefault = (short) preferences.getInt(getString(R.string.prefs_dtypeDefault), TOP_PARENT_ID);
        } catch (Exception e) {
            dtypeDefault = (short) preferences.getLong(getString(R.string.prefs_dtypeDefault), TOP_PARENT_ID);
        }
        while (c.moveToNext()) {
            dtypeIds[c.getPosition()] = c.getShort(0);
            dtypeNames[c.getPosition()] = c.getString(1);
            if (dtypeDefault == dtypeIds[c.getPosition()])
                p_dtypeDefault.setSummary(dtypeNames[c.getPosition()]);
        }
        c.close();

        // The XML summary is captured once as a prefix, and the number is appended after a space.
        // Each update rebuilds the text from that prefix, so values never pile up. The stored
        // string is shown as is, with "0" if unset.
        final Preference p_sales_history = findPreference(getString(R.string.prefs_sales_history));
        final CharSequence sales_history_Summary = p_sales_history.getSummary();
        p_sales_history.setSummary(sales_history_Summary + " " + preferences.getString(getString(R.string.prefs_sales_history), "0"));
        p_sales_history.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // The trimmed text must parse as an int of at least 0. Text that doesn't parse, or
                // a negative number, returns false so the old value stays. For example, " 30 " is
                // accepted as 30, and "-1" or "abc" are refused.
                int sales_history;
                try {
                    sales_history = Integer.parseInt(((String) newVal).trim());
                    if (sales_history < 0)
                        return false;
                } catch (Exception e) {
                    return false;
                }

                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "sales_history", R.string.log_pref_change, "" + sales_history, "");

                p_sales_history.setSummary(sales_history_Summary + " " + sales_history);
                return true;
            }
        });

        // Same prefix-plus-number summary as sales history.
        final Preference p_visitprogressmax = findPreference(getString(R.string.prefs_visitprogressmax));
        final CharSequence visitprogressmax_Summary = p_visitprogressmax.getSummary();
        p_visitprogressmax.setSummary(visitprogressmax_Summary + " " + preferences.getString(getString(R.string.prefs_visitprogressmax), "0"));
        p_visitprogressmax.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Unlike sales history, 0 is refused here: the value must be 1 or more.
                int visitprogressmax;
                try {
                    visitprogressmax = Integer.parseInt(((String) newVal).trim());
                    if (visitprogressmax <= 0)
                        return false;
                } catch (Exception e) {
                    return false;
                }

                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "visitprogressmax", R.string.log_pref_change, "" + visitprogressmax, "");

                p_visitprogressmax.setSummary(visitprogressmax_Summary + " " + visitprogressmax);
                return true;
            }
        });

        // The summary starts with the stored server text, or empty if unset.
        final Preference p_ftp_server = findPreference(getString(R.string.prefs_ftp_server));
        p_ftp_server.setSummary(preferences.getString(getString(R.string.prefs_ftp_server), ""));
        p_ftp_server.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // The listener trims only what it logs and shows; the value it receives is
                // returned as accepted without changes.
                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "ftp_server", R.string.log_pref_change, "", ((String) newVal).trim());
                p_ftp_server.setSummary(((String) newVal).trim());
                return true;
            }
        });

        // Updates the summary but writes no log entry for user name changes.
        final Preference p_ftp_user = findPreference(getString(R.string.prefs_ftp_user));
        p_ftp_user.setSummary(preferences.getString(getString(R.string.prefs_ftp_user), ""));
        p_ftp_user.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                p_ftp_user.setSummary(((String) newVal).trim());
                return true;
            }
        });

        // The summary shows only whether a password is stored, never its text. No log entry is
        // written for password changes.
        final Preference p_ftp_password = findPreference(getString(R.string.prefs_ftp_password));
        if (preferences.getString(getString(R.string.prefs_ftp_password), "").length() > 0)
            p_ftp_password.setSummary("********");
        else
            p_ftp_password.setSummary("");
        p_ftp_password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Text made only of whitespace counts as empty here, so the summary is cleared.
                if (((String) newVal).trim().length() > 0)
                    p_ftp_password.setSummary("********");
                else
                    p_ftp_password.setSummary("");
                return true;
            }
        });

        // Goods photo path on the FTP server: the trimmed value is logged and shown, like the
        // server name.
        final Preference p_ftp_goods_photos_path = findPreference(getString(R.string.prefs_ftp_goods_photos_path));
        p_ftp_goods_photos_path.setSummary(preferences.getString(getString(R.string.prefs_ftp_goods_photos_path), ""));
        p_ftp_goods_photos_path.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "ftp_goods_photos_path", R.string.log_pref_change, "", ((String) newVal).trim());
                p_ftp_goods_photos_path.setSummary(((String) newVal).trim());
                return true;
            }
        });

        // Client photo path on the FTP server, handled the same way as the goods path.
        final Preference p_ftp_clients_photos_path = findPreference(getString(R.string.prefs_ftp_clients_photos_path));
        p_ftp_clients_photos_path.setSummary(preferences.getString(getString(R.string.prefs_ftp_clients_photos_path), ""));
        p_ftp_clients_photos_path.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "ftp_clients_photos_path", R.string.log_pref_change, "", ((String) newVal).trim());
                p_ftp_clients_photos_path.setSummary(((String) newVal).trim());
                return true;
            }
        });

        // The summary shows the stored port text, or empty if unset.
        final Preference p_ftp_port = findPreference(getString(R.string.prefs_ftp_port));
        p_ftp_port.setSummary(preferences.getString(getString(R.string.prefs_ftp_port), ""));
        p_ftp_port.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Any int of 0 or more is accepted; no upper bound is checked. The summary shows
                // the trimmed text, so " 21" is shown as "21".
                int port;
                try {
                    port = Integer.parseInt(((String) newVal).trim());
                    if (port < 0)
                        return false;
                } catch (Exception e) {
                    return false;
                }

                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "ftp_port", R.string.log_pref_change, "" + port, "");

                p_ftp_port.setSummary(((String) newVal).trim());
                return true;
            }
        });

        // The listener always returns false, so toggling this preference never stores its own
        // value. The reload flag is written only by ClearData, after the user confirms.
        final Preference p_clearData = findPreference(getString(R.string.prefs_cleardata));
        p_clearData.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                AlertDialog dialog = new AlertDialog.Builder(PreferencesEditActivity.this)
                        .setCancelable(true)
                        .setIcon(R.drawable.back)
                        .setTitle("Внимание")
                        .setMessage("Выполнить обмен данными с полной перезаписью данных?")
                        .setNegativeButton(R.string.No, null)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Counts the rows in both photo tables. Any row in either table
                                // leads to AskPhoto, which first asks whether to delete photos.
                                // With both tables empty, ClearData runs at once.
                                Cursor cursorGoodsPhotos = db.getReadableDatabase().rawQuery("SELECT good FROM goods_photos", null);
                                boolean hasPhotos = cursorGoodsPhotos.getCount() > 0;
                                cursorGoodsPhotos.close();

                                Cursor cursorClientsPhotos = db.getReadableDatabase().rawQuery("SELECT client FROM clients_photos", null);
                                hasPhotos |= cursorClientsPhotos.getCount() > 0;
                                cursorClientsPhotos.close();

                                if (hasPhotos)
                                    AskPhoto();
                                else
                                    ClearData();
                            }
                        })
                        .show();

                // tapping the dialog icon cancels the dialog
                int iconId = dialog.getContext().getResources().getIdentifier("icon", "id", "android");
                (dialog.findViewById(iconId)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                // Refuses the toggle. Only the confirmation path changes stored state.
                return false;
            }
        });

        // Requests an app update: the listener commits the update flag as true and closes the
        // screen.
        final Preference p_updateapk = findPreference(getString(R.string.prefs_updateapk));
        p_updateapk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // commit writes synchronously, so the flag is stored before finish runs.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PreferencesEditActivity.this).edit();
                editor.putBoolean(PreferencesEditActivity.this.getString(R.string.prefs_updateapk), true);
                editor.commit();
                finish();

                return true;
            }
        });

        // Photo retention value; the summary is the XML prefix plus the stored number, with "7" if
        // unset.
        final Preference p_holdfotos = findPreference(getString(R.string.prefs_holdfotos));
        final CharSequence holdfotos_Summary = p_holdfotos.getSummary();
        p_holdfotos.setSummary(holdfotos_Summary + " " + preferences.getString(getString(R.string.prefs_holdfotos), "7"));
        p_holdfotos.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Non-negative integers are accepted, so 0 is allowed; negative or text that
                // doesn't parse is refused.
                int holdfotos;
                try {
                    holdfotos = Integer.parseInt(((String) newVal).trim());
                    if (holdfotos < 0)
                        return false;
                } catch (Exception e) {
                    return false;
                }

                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "holdfotos", R.string.log_pref_change, "" + holdfotos, "");

                p_holdfotos.setSummary(holdfotos_Summary + " " + holdfotos);
                return true;
            }
        });

        // The summary shows the bare number, with "100" if unset.
        final Preference p_settextsize = findPreference(getString(R.string.prefs_settextsize));
        p_settextsize.setSummary("" + preferences.getString(getString(R.string.prefs_settextsize), "100"));
        p_settextsize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Only text that doesn't parse is refused. Numbers are clamped for the log and
                // summary instead: 0 or less becomes 100, 1 to 49 becomes 50, and above 200
                // becomes 200. For example, 30 becomes 50, 250 becomes 200, -5 becomes 100 and 120
                // stays 120.
                int settextsize;
                try {
                    settextsize = Integer.parseInt(((String) newVal).trim());
                } catch (Exception e) {
                    return false;
                }

                if (settextsize <= 0)
                    settextsize = 100;
                else if (settextsize < 50)
                    settextsize = 50;
                else if (settextsize > 200)
                    settextsize = 200;

                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "settextsize", R.string.log_pref_change, "" + settextsize, "");

                p_settextsize.setSummary("" + settextsize);
                return true;
            }
        });

        // Same prefix-plus-number summary, with "0" if unset.
        final Preference p_sentlevel = findPreference(getString(R.string.prefs_sentlevel));
        final CharSequence sentlevel_Summary = p_sentlevel.getSummary();
        p_sentlevel.setSummary(sentlevel_Summary + " " + preferences.getString(getString(R.string.prefs_sentlevel), "0"));
        p_sentlevel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Accepts 0 and above; negative or text that doesn't parse is refused.
                int sentlevel;
                try {
                    sentlevel = Integer.parseInt(((String) newVal).trim());
                    if (sentlevel < 0)
                        return false;
                } catch (Exception e) {
                    return false;
                }

                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "sentlevel", R.string.log_pref_change, "" + sentlevel, "");

                p_sentlevel.setSummary(sentlevel_Summary + " " + sentlevel);
                return true;
            }
        });

        // Here the number comes first: the stored value (or "25"), then the metre suffix, a comma
        // and the XML summary.
        final Preference p_accuracy = findPreference(getString(R.string.prefs_accuracy));
        final CharSequence accuracy_Summary = p_accuracy.getSummary();
        p_accuracy.setSummary(preferences.getString(getString(R.string.prefs_accuracy), "25") + "м, " + accuracy_Summary);
        p_accuracy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Values below 5 are refused, so 5 is the smallest accuracy that can be stored.
                int accuracy;
                try {
                    accuracy = Integer.parseInt(((String) newVal).trim());
                    if (accuracy < 5)
                        return false;
                } catch (Exception e) {
                    return false;
                }

                // Outside demo mode, besides the usual log entry, a row goes into track_log in the
                // separate track database. It holds the agent id from preferences, the text
                // "accuracy N" and a local timestamp with milliseconds.
                if (!myLog.inDemoMode(PreferencesEditActivity.this)) {
                    myLog.add(PreferencesEditActivity.this, "prefs", "accuracy", R.string.log_pref_change, "" + accuracy, "");

                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("id", preferences.getString(getString(R.string.prefs_agent_id), ""));
                    values.put("info", "accuracy " + accuracy);
                    values.put("ddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
                    mdbTrackOpenHelper track_db = mdbTrackOpenHelper.getInstance(PreferencesEditActivity.this);
                    track_db.getWritableDatabase().insert("track_log", null, values);
                }

                p_accuracy.setSummary(accuracy + "м, " + accuracy_Summary);
                return true;
            }
        });

        // The summary shows the stored folder, or the public Pictures directory when none is set.
        // The same default is used in onActivityResult to tell whether the choice changed.
        final Preference p_photo_folder = findPreference(getString(R.string.prefs_photo_folder));
        p_photo_folder.setSummary(preferences.getString(getString(R.string.prefs_photo_folder),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        // Mirrors the value into the summary. Clicks on this preference are handled in
        // onPreferenceTreeClick, which opens the folder tree instead of an editor.
        p_photo_folder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                p_photo_folder.setSummary((String) newVal);
                return true;
            }
        });

        // Cashier name: the trimmed value is logged and shown.
        final Preference p_cashier = findPreference(getString(R.string.prefs_cashier));
        p_cashier.setSummary(preferences.getString(getString(R.string.prefs_cashier), ""));
        p_cashier.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "cashier", R.string.log_pref_change, "", ((String) newVal).trim());
                p_cashier.setSummary(((String) newVal).trim());
                return true;
            }
        });

        // Rounding name: the trimmed value is logged and shown.
        final Preference p_roundname = findPreference(getString(R.string.prefs_roundname));
        p_roundname.setSummary(preferences.getString(getString(R.string.prefs_roundname), ""));
        p_roundname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "roundname", R.string.log_pref_change, "", ((String) newVal).trim());
                p_roundname.setSummary(((String) newVal).trim());
                return true;
            }
        });

        // The stored amount is added straight after the prefix, with no space, unlike the other
        // numeric summaries.
        final Preference p_minsum = findPreference(getString(R.string.prefs_minsum));
        final CharSequence minsum_Summary = p_minsum.getSummary();
        p_minsum.setSummary(minsum_Summary + preferences.getString(getString(R.string.prefs_minsum), "0"));
        p_minsum.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference objPref, Object newVal) {
                // Any int is accepted, including negative values and zero; only text that doesn't
                // parse is refused.
                int minsum;
                try {
                    minsum = Integer.parseInt(((String) newVal).trim());
                } catch (Exception e) {
                    return false;
                }
                if (!myLog.inDemoMode(PreferencesEditActivity.this))
                    myLog.add(PreferencesEditActivity.this, "prefs", "minsum", R.string.log_pref_change, "" + minsum, "");
                p_minsum.setSummary(minsum_Summary + String.valueOf(minsum));
                return true;
            }
        });
    }

    /**
     * Last step of the full reload, reached from the confirm dialog directly or from either
     * AskPhoto button. It blanks lastconnection for every agent row, commits the reload flag, logs
     * it outside demo mode and closes the screen.
     */
    private void ClearData() {
        db.getWritableDatabase().execSQL("UPDATE agents SET lastconnection = ''");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PreferencesEditActivity.this).edit();
        editor.putBoolean(getString(R.string.prefs_cleardata), true);
        editor.commit();

        if (!myLog.inDemoMode(PreferencesEditActivity.this))
            myLog.add(PreferencesEditActivity.this, "prefs", "cleardata", R.string.log_pref_change, "1", "");
        finish();
    }

    /**
     * Asks whether downloaded photos should go too. No keeps the photos and goes straight to
     * ClearData. Yes removes the files under both photo folders, then empties both photo tables,
     * then calls ClearData, so the screen closes only after the deletions.
     */
    private void AskPhoto() {
        new android.app.AlertDialog.Builder(this)
                .setMessage("Удалить загруженные фото товаров и клиентов?")
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ClearData();
                    }
                })
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DeleteSubfolders(BitmapStatic.goodsPhotosFolder);
                        DeleteSubfolders(BitmapStatic.clientsPhotosFolder);

                        db.getWritableDatabase().delete("goods_photos", null, null);
                        db.getWritableDatabase().delete("clients_photos", null, null);

                        ClearData();
                    }
                }).show();
    }

    /**
     * Deletes everything under the folder, going deeper first, but keeps the folder itself.
     * Contents go before their directory because File.delete fails on a directory that isn't
     * empty. listFiles returns null for a folder that is missing or not a directory, which ends
     * that branch. Failed deletions are not reported.
     */
    private void DeleteSubfolders(File folder) {
        File[] filesList = folder.listFiles();
        if (filesList == null)
            return;
        for (int i = 0; i < filesList.length; i++) {
            if (filesList[i].isDirectory())
                DeleteSubfolders(filesList[i]);

            filesList[i].delete();
        }
    }

    /**
     * Takes over clicks on the four list preferences, the photo resend entry and the photo folder;
     * any other key goes to the default handling. Returning true marks the click as handled. Each
     * list dialog's "empty" button stores TOP_PARENT_ID and clears the summary. Picking an item
     * stores the id at the same index.
     */
    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if (preference.getKey().equals(getString(R.string.prefs_stockDefault))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Склад:");
            builder.setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_stockDefault), TOP_PARENT_ID);
                    editor.commit();
                    preference.setSummary("");
                }
            });
            // The tapped index reads the same slot in stockIds. Index 0 is the agent's own stock
            // from the agents table.
            builder.setItems(stockNames, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int item) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    // Stored with putInt, which is why onCreate tries getInt before getLong.
                    // Writing through the editor doesn't go through the change listener, so the
                    // summary is set here.
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_stockDefault), stockIds[item]);
                    editor.commit();
                    preference.setSummary(stockNames[item]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return true;
        } else if (preference.getKey().equals(getString(R.string.prefs_firmDefault))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Фирма:");
            builder.setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_firmDefault), TOP_PARENT_ID);
                    editor.commit();
                    preference.setSummary("");
                }
            });
            // Firm positions match firmIds one to one, because both arrays were filled from cursor
            // position 0.
            builder.setItems(firmNames, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int item) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_firmDefault), firmIds[item]);
                    editor.commit();
                    preference.setSummary(firmNames[item]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return true;
        } else if (preference.getKey().equals(getString(R.string.prefs_pricelistDefault))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Тип цен:");
            builder.setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_pricelistDefault), TOP_PARENT_ID);
                    editor.commit();
                    preference.setSummary("");
                }
            });
            // Only the price lists that passed the agents filter in onCreate are offered.
            builder.setItems(pricelistNames, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int item) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_pricelistDefault), pricelistIds[item]);
                    editor.commit();
                    preference.setSummary(pricelistNames[item]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return true;
        } else if (preference.getKey().equals(getString(R.string.prefs_dtypeDefault))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Тип операции:");
            builder.setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_dtypeDefault), TOP_PARENT_ID);
                    editor.commit();
                    preference.setSummary("");
                }
            });
            // Operation type ids follow the same index rule as firms.
            builder.setItems(dtypeNames, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int item) {
                    SharedPreferences.Editor editor = preference.getEditor();
                    editor.putInt(PreferencesEditActivity.this.getString(R.string.prefs_dtypeDefault), dtypeIds[item]);
                    editor.commit();
                    preference.setSummary(dtypeNames[item]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }else if (preference.getKey().equals(getString(R.string.prefs_resend_photo))) {
            // Shows a dialog with two date fields. The Yes handler turns the range into a SQL date
            // condition, marks matching photos as unsent, commits the resend flag and closes the
            // screen.
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Повторная отправка фото")
            .setView(getLayoutInflater().inflate(R.layout.resend_photo_layout, (ViewGroup) findViewById(R.id.resend_layout)))
            .setNegativeButton(R.string.No, null)
            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Joins the two "dd.MM.yyyy" texts into one 20-character string. Characters
                    // 0-9 are the start date and 10-19 the end date. Substrings 6-10, 3-5 and 0-2
                    // give the start's year, month and day, and 16-20, 13-15 and 10-12 give the
                    // end's. These build "yyyy-MM-dd 00:00:00" through "yyyy-MM-dd 23:59:59", so
                    // the whole end day is included.
                    stringBuilder.setLength(0);
                    stringBuilder.append(resend_dateFrom.getText());
                    stringBuilder.append(resend_dateTo.getText());
                    String where = "ddate BETWEEN '" + stringBuilder.substring(6, 10) + "-" + stringBuilder.substring(3, 5) + "-" + stringBuilder.substring(0, 2) + " 00:00:00'"
                    + " AND '" + stringBuilder.substring(16, 20) + "-" + stringBuilder.substring(13, 15) + "-" + stringBuilder.substring(10, 12) + " 23:59:59'";
                    // Resets sent to 0 on photos of goods reports dated in the range.
                    db.getWritableDatabase().execSQL("UPDATE goods_reports_photos SET sent=0 WHERE id IN (SELECT id FROM goods_reports WHERE " + where + ")");
                    // Does the same for form answers with qtype 5 whose filled form is dated in
                    // the range.
                    db.getWritableDatabase().execSQL("UPDATE filledforms_answers SET sent=0 WHERE qtype=5 AND id IN (SELECT id FROM filledforms WHERE " + where + ")");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PreferencesEditActivity.this).edit();
                    editor.putBoolean(getString(R.string.prefs_resend_photo), true);
                    editor.commit();
                    finish();
                }
            }).show();

            // Looked up after show, because the dialog's content views exist only once it is
            // shown. The view is stored in the field that the Yes handler reads later.
            resend_dateFrom = (TextView) dialog.findViewById(R.id.resend_dateFrom);
            resend_dateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parses the field's current "dd.MM.yyyy" text to open the picker on that
                    // date. One is taken off the month because DatePickerDialog months count from
                    // 0, and onDateSet adds it back.
                    stringBuilder.setLength(0);
                    stringBuilder.append(resend_dateFrom.getText());
                    new DatePickerDialog(PreferencesEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker date, int year, int month, int day) {
                            // Zero padding keeps the day, month and year at fixed positions, which
                            // both the picker seed and the range substrings rely on.
                            resend_dateFrom.setText(String.format("%02d.%02d.%04d", day, month + 1, year));
                        }
                    }
                    , Integer.valueOf(stringBuilder.substring(6, 10)), (Integer.valueOf(stringBuilder.substring(3, 5)) - 1), Integer.valueOf(stringBuilder.substring(0, 2))).show();
                }
            }) ;

            // End-date field, wired the same way as the start field.
            resend_dateTo = (TextView) dialog.findViewById(R.id.resend_dateTo);
            resend_dateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stringBuilder.setLength(0);
                    stringBuilder.append(resend_dateTo.getText());
                    new DatePickerDialog(PreferencesEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker date, int year, int month, int day) {
                            resend_dateTo.setText(String.format("%02d.%02d.%04d", day, month + 1, year));
                        }
                    }
                    , Integer.valueOf(stringBuilder.substring(6, 10)), (Integer.valueOf(stringBuilder.substring(3, 5)) - 1), Integer.valueOf(stringBuilder.substring(0, 2))).show();
                }
            });

            // Both fields start on today's date, so confirming without changes resends only
            // today's photos.
            Calendar calendar = Calendar.getInstance();
            resend_dateFrom.setText(String.format("%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)));
            resend_dateTo.setText(String.format("%02d.%02d.%04d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)));

            return true;
        } else if (preference.getKey().equals(getString(R.string.prefs_photo_folder))) {
            // The folder tree result comes back to onActivityResult under CALLED_TREE_ACTIVITY.
            Intent intent = new Intent(this, TreeActivity.class);
            startActivityForResult(intent, CALLED_TREE_ACTIVITY);
            return true;
        } else
            return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Cancelled results are ignored. Both request codes end in the same confirm-and-create flow,
     * which saves the new folder only when the agent's photo subfolder exists in it.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case CALLED_TREE_ACTIVITY:
                // The current setting, with the public Pictures directory as the default. Picking
                // the same path does nothing.
                final String defaultPath = PreferenceManager.getDefaultSharedPreferences(this).getString
                        (getString(R.string.prefs_photo_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
                // The chosen path comes back in the "checkedPath" extra. A blank path is ignored.
                final String checkedPath = data.getStringExtra("checkedPath");

                if (checkedPath.trim().length() == 0)
                    return;

                if (defaultPath.equals(checkedPath))
                    return;

                // Nothing is stored until the user confirms. No leaves the setting unchanged.
                new AlertDialog.Builder(this)
                .setTitle("Изменить папку для хранения фото?")
                .setMessage(checkedPath)
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The agent's extid names the subfolder. With no agent row, the dialog
                        // shows the folder-creation failure toast and stops.
                        Cursor c = mdbOpenHelper.getInstance(PreferencesEditActivity.this).getReadableDatabase().rawQuery("SELECT extid FROM agents", null);
                        if (!c.moveToFirst()) {
                            c.close();
                            Toast.makeText(PreferencesEditActivity.this, "Не удалось создать папку для фотографий!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        final short agentId = c.getShort(0);
                        c.close();

                        // Left-pads the id to six digits: "000000" + 42 is "00000042", and
                        // deleting all but the last six characters leaves "000042".
                        stringBuilder.setLength(0);
                        stringBuilder.append("000000").append(agentId);
                        stringBuilder.delete(0, stringBuilder.length() - 6);
                        // The subfolder is the photosFolder string plus the padded id, inside the
                        // chosen path.
                        File dirPh = new File(checkedPath, getString(R.string.photosFolder) + stringBuilder.toString());
                        if (!dirPh.exists())
                            dirPh.mkdirs();
                        // If the first mkdirs fails, a second attempt is made on API 9 and up
                        // (where setReadable and setWritable exist). It grants read and write on
                        // the parent, tries mkdirs again, then makes sure the new folder can be
                        // read and written.
                        if (!dirPh.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            File parent = dirPh.getParentFile();
                            if (!parent.canRead())
                                parent.setReadable(true);
                            if (!parent.canWrite())
                                parent.setWritable(true);
                            dirPh.mkdirs();
                            if (dirPh.exists()) {
                                if (!dirPh.canRead())
                                    dirPh.setReadable(true);
                                if (!dirPh.canWrite())
                                    dirPh.setWritable(true);
                            }
                        }
                        // Existence is the only test of success. On failure the old setting stays
                        // and a toast is shown.
                        if (!dirPh.exists())
                            Toast.makeText(PreferencesEditActivity.this, "Не удалось создать папку для фотографий!", Toast.LENGTH_LONG).show();
                        else{
                            Preference preference = findPreference(getString(R.string.prefs_photo_folder));
                            SharedPreferences.Editor editor = preference.getEditor();
                            // Stores the chosen parent path, not the agent subfolder inside it.
                            editor.putString(getString(R.string.prefs_photo_folder), checkedPath);
                            editor.commit();
                            preference.setSummary(checkedPath);
                        }
                    }
                })
                .create().show();
                break;
            // Turns a document-tree URI path into a file path. For example, with storage at
            // "/storage/emulated/0", "/tree/primary:DCIM/Cam" becomes
            // "/storage/emulated/0/DCIM/Cam". For "/tree/vol:Photos" a colon remains, so the last
            // character of the storage path is replaced by "1" and the text after the colon is
            // appended, giving "/storage/emulated/1/Photos".
            case CALLED_FOLDER_ACTIVITY:
                Uri uri = data.getData();
                final String tempPath = Environment.getExternalStorageDirectory().getPath();
                final String newPath = uri.getPath().replace("/tree/primary:", tempPath + "/");
                final String checkedPath2;
                if(newPath.indexOf(":") == -1){
                    checkedPath2 = newPath;
                }else{
                    // a non-primary volume is mapped next to the primary storage path
                    final String internalPath = tempPath.substring(0, tempPath.length() - 1) + "1" + "/";
                    checkedPath2 = internalPath + newPath.substring(newPath.indexOf(":") + 1);
                }

                // A blank result, or one equal to the stored folder, ends here without a dialog.
                if (checkedPath2.trim().length() == 0)
                    return;

                final String defaultPath2 = PreferenceManager.getDefaultSharedPreferences(this).getString
                        (getString(R.string.prefs_photo_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
                if (defaultPath2.equals(checkedPath2))
                    return;

                // From here on the flow is the same as the tree case, using checkedPath2.
                new AlertDialog.Builder(this)
                .setTitle("Изменить папку для хранения фото?")
                .setMessage(checkedPath2)
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With no agent row there is no subfolder name, so the failure toast is
                        // shown.
                        Cursor c = mdbOpenHelper.getInstance(PreferencesEditActivity.this).getReadableDatabase().rawQuery("SELECT extid FROM agents", null);
                        if (!c.moveToFirst()) {
                            c.close();
                            Toast.makeText(PreferencesEditActivity.this, "Не удалось создать папку для фотографий!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        final short agentId = c.getShort(0);
                        c.close();

                        // Pads the agent id to six digits, the same way as in the tree case.
                        stringBuilder.setLength(0);
                        stringBuilder.append("000000").append(agentId);
                        stringBuilder.delete(0, stringBuilder.length() - 6);
                        File dirPh = new File(checkedPath2, getString(R.string.photosFolder) + stringBuilder.toString());
                        if (!dirPh.exists())
                            dirPh.mkdirs();
                        // Same permission-granting retry as the tree case, limited to API 9 and
                        // up.
                        if (!dirPh.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            File parent = dirPh.getParentFile();
                            if (!parent.canRead())
                                parent.setReadable(true);
                            if (!parent.canWrite())
                                parent.setWritable(true);
                            dirPh.mkdirs();
                            if (dirPh.exists()) {
                                if (!dirPh.canRead())
                                    dirPh.setReadable(true);
                                if (!dirPh.canWrite())
                                    dirPh.setWritable(true);
                            }
                        }
                        if (!dirPh.exists())
                            Toast.makeText(PreferencesEditActivity.this, "Не удалось создать папку для фотографий!", Toast.LENGTH_LONG).show();
                        else {
                            Preference preference = findPreference(getString(R.string.prefs_photo_folder));
                            SharedPreferences.Editor editor = preference.getEditor();
                            // The converted path is what gets saved and shown.
                            editor.putString(getString(R.string.prefs_photo_folder), checkedPath2);
                            editor.commit();
                            preference.setSummary(checkedPath2);
                        }
                    }
                })
                .create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every resume, including returns from the pickers. If tracking is on and the
     * LOCATION_PROVIDERS_ALLOWED string doesn't contain "gps", the screen closes at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean(getString(R.string.prefs_tracking), false) && !Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
            finish();
        }
    }
}
