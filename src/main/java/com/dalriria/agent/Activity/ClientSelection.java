/*
 * Lets the user pick a client, and optionally one of its shops, from a local SQLite database, and
 * returns the choice to the calling activity as a result intent. When any routes exist, the list
 * is organised by route. The top level shows routes sorted by weekday plus an extra entry for all
 * route clients, and opening a route lists its clients. Otherwise the list browses the client
 * group tree through parent ids. The field clients_parent, together with search_on and search_tt,
 * decides which query getCursor_listViewClients runs, and each navigation, search or checkbox
 * handler updates that state and then swaps the adapter's cursor. A second list shows the open
 * folder path, and client rows carry an info icon that opens ClientInfo.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

public final class ClientSelection extends Activity {

    /**
     * True when the routes table has at least one row; it switches both the folder list and the
     * client queries to route mode.
     */
    private boolean useroutes;
    private boolean widelines;
    /**
     * When set and routes are off, the client list ignores groups and shows every non-group client
     * in one flat list.
     */
    private boolean clientnogroups;

    private final int TOP_PARENT_ID = 0;
    /**
     * The level the client list shows: TOP_PARENT_ID (0) for the top, -1 for the all-route-clients
     * entry, otherwise a route extid or a client-group extid.
     */
    private int clients_parent = TOP_PARENT_ID;
    private OpenGroupAdapter listView_clientsOpen_Adapter;
    private ListView listView_clientsOpen;
    private InputMethodManager imm;
    private DecimalFormat decimalFormat;

    private ListView listViewClients;
    private SimpleCursorAdapter listViewClients_Adapter;

    /**
     * Request code passed when the info icon launches ClientInfo.
     */
    private final int CALLED_CLIENTINFO_ACTIVITY = 209;
    private SQLiteOpenHelper db;
    private boolean search_on = false;
    /**
     * Lower-cased filter from Common.getLowerFilter, bound to the LIKE parameter of both search
     * queries.
     */
    private String search_name = "";
    /**
     * When true, search matches shop names (clients_magazins.namelow) instead of client names.
     */
    private boolean search_tt = false;

    /**
     * Chooses a query from useroutes, search_on, search_tt and clients_parent. Every branch
     * returns columns in the same order (_id, isgroup, name, debt, info, extid, then magazin or
     * dayofweek), and the view binder relies on that order by index.
     */
    private final Cursor getCursor_listViewClients() {
        // Route mode applies only while not searching; a search in route mode falls through to the
        // name search at the bottom unless search_tt is on.
        if (useroutes && !search_on) {
            if (clients_parent == TOP_PARENT_ID) {
                Cursor c = db.getReadableDatabase().rawQuery("SELECT MAX( _id) FROM routes", null);
                c.moveToFirst();
                // The extra row gets an _id one above the largest route _id so it cannot repeat a
                // real row id; for example, routes with ids 1 to 5 give 6.
                int extid = c.getInt(0) + 1;
                c.close();
                // Every row here is a group. The extra entry has extid -1, which the inner branch
                // treats as all route clients, and dayofweek 8, so it sorts after the routes for
                // days 1 to 7.
                return db
                        .getReadableDatabase()
                        .rawQuery(
                                "SELECT _id, 1 as isgroup, name, 0 as debt, 1 as info, extid, dayofweek FROM routes UNION ALL "
                                        + "SELECT "
                                        + extid
                                        + " as _id, 1 as isgroup, 'Все контрагенты' as name,"
                                        + " 0 as debt, 1 as info, -1 as extid, 8 as dayofweek ORDER BY dayofweek, name ASC",
                                null);

            }
            // Inside a route, each routes_clients row becomes one line, with the shop name
            // appended when magazin is not 0. For parent -1 the rows are grouped by client, so
            // each client appears once with magazin 0. Lines follow the route's orderfield.
            return db
                    .getReadableDatabase()
                    .rawQuery(
                            "SELECT _id, isgroup, CASE WHEN routes.magazin = 0 THEN clients.name"
                                    + " ELSE clients.name||' '||routes.magazin_name END AS name, debt, isgroup as info, extid, routes.magazin AS magazin"
                                    + " FROM clients INNER JOIN("
                                    + (clients_parent == -1 ? "SELECT client, 0 as orderfield, 0 AS magazin, '' AS magazin_name FROM routes_clients GROUP BY client"
                                    : "SELECT client, orderfield, magazin, clients_magazins.name AS magazin_name FROM routes_clients"
                                            + " LEFT JOIN (SELECT extid, name FROM clients_magazins) AS clients_magazins"
                                            + " ON routes_clients.magazin = clients_magazins.extid WHERE route=" + clients_parent)
                                    + ") AS routes ON routes.client = clients.extid ORDER BY isgroup DESC, orderfield ASC, name ASC",
                            null);
        }
        else if (search_on && search_tt) {
            // Shop search returns one row per shop whose lower-case name matches. Each row is
            // labelled with the client name plus the shop name, carries the client's extid, and
            // puts the shop's extid in magazin.
            return db
                    .getReadableDatabase()
                    .rawQuery(
                            "SELECT _id, 0 AS isgroup, clients.name||' '||clients_magazins.name AS name, clients.debt AS debt,"
                                    + " 0 AS info, clients_magazins.client AS extid, clients_magazins.extid AS magazin FROM clients_magazins INNER JOIN ("
                                    + "SELECT name, debt, extid FROM clients WHERE isgroup = 0"
                                    + ") AS clients ON clients_magazins.client = clients.extid WHERE clients_magazins.namelow like ?"
                                    + " ORDER BY name ASC", new String[] { search_name });
        }
        // The fallback is a name search over non-group clients, the flat list when clientnogroups
        // is set, or the children of clients_parent in the group tree. Groups sort before clients,
        // and the parameter array is passed only when the SQL has a placeholder.
        return db
                .getReadableDatabase()
                .rawQuery(
                        "SELECT _id, isgroup, name, debt, isgroup as info, extid, 0 AS magazin FROM clients WHERE "
                                + (search_on ? "isgroup=0 AND namelow like ?" : (clientnogroups ? "isgroup=0" : "parent=" + clients_parent))
                                + " ORDER BY isgroup DESC, namelow ASC", search_on ? new String[] { search_name } : null);
    }

    @Override
    public final void onBackPressed() {
        // While searching, Back leaves search mode through the close-search icon's handler instead
        // of leaving the screen.
        if (search_on) {
            findViewById(R.id.imageView_clientsSearchOFF).performClick();
        }
        else {
            // Leaving without a choice reports RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, as Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clients_layout);
        findViewById(R.id.imageView_clientsBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        db = mdbOpenHelper.getInstance(this);

        // Starts the GPS service; an IllegalStateException from startService is swallowed so the
        // screen still opens.
        try {
            this.startService(new Intent(this, gpsHandler.class));
        } catch (IllegalStateException e) {
        }

        ((TextView) findViewById(R.id.header_clients_dsum)).setText("");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        widelines = prefs.getBoolean(getString(R.string.prefs_widelines), true);
        clientnogroups = prefs.getBoolean(getString(R.string.prefs_clientnogroups), false);

        {
            // Money format with '.' as the decimal point and an apostrophe between thousands, so
            // 1234.5 becomes 1'234.50.
            DecimalFormatSymbols sybols = new DecimalFormatSymbols();
            sybols.setDecimalSeparator('.');
            sybols.setGroupingSeparator('\'');
            decimalFormat = new DecimalFormat("#,##0.00", sybols);
        }

        // Route mode is on whenever the routes table has any row, and it must be known before the
        // folder list and the first cursor are built.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM routes", null);
        useroutes = c.getCount() > 0;
        c.close();

        // open groups go first

        listView_clientsOpen_Adapter = new OpenGroupAdapter(this, widelines);

        // The open-folder list is filled from the routes table in route mode and from the clients
        // table otherwise.
        if (useroutes)
            Common.fillGroupMap(db.getReadableDatabase(), "routes", listView_clientsOpen_Adapter, false);
        else
            Common.fillGroupMap(db.getReadableDatabase(), "clients", listView_clientsOpen_Adapter, false);

        listView_clientsOpen = (ListView) findViewById(R.id.listView_clientsOpen);
        listView_clientsOpen.setAdapter(listView_clientsOpen_Adapter);

        listView_clientsOpen.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Tapping an entry in the folder path jumps back to that level and reloads the
                // client list for it.
                clients_parent = listView_clientsOpen_Adapter.getParent(position);
                listView_clientsOpen_Adapter.setParent(clients_parent);
                listViewClients_Adapter.changeCursor(getCursor_listViewClients());
                listViewClients_Adapter.notifyDataSetChanged();
            }
        });
        
        // Optional client to preselect, where 0 means none. Its route in route mode, or its parent
        // group otherwise, becomes the opening level before the first cursor is built; if several
        // rows match, the first one is taken.
        long extid = getIntent().getIntExtra("client_extid", 0);
        if (extid != 0) {
            if (useroutes) {
                c = db.getReadableDatabase().rawQuery("select route from routes_clients where client=" + extid, null);
            } else
                c = db.getReadableDatabase().rawQuery("select parent from clients where extid=" + extid, null);

            if (c.moveToFirst()) {
                clients_parent = c.getInt(0);
                listView_clientsOpen_Adapter.setParent(clients_parent);
            }

            c.close();
        }

        // List View

        listViewClients_Adapter =
                new SimpleCursorAdapter(this, R.layout.row_clients, getCursor_listViewClients(), new String[] { "isgroup", "name", "debt", "info" }, new int[] {
                        R.id.row_clients_isgroup, R.id.row_clients_name, R.id.row_clients_debt, R.id.imageView_clientInfo });

        listViewClients_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public final boolean setViewValue(View view, final Cursor cursor, int columnIndex) {
                // columnIndex refers to the cursor column, so cases 1 to 4 are isgroup, name, debt
                // and info in the fixed order of getCursor_listViewClients.
                switch (columnIndex) {
                    case 1:
                        // isgroup 0 shows a person icon and 1 a closed folder; returning true
                        // stops the default binding.
                        switch (cursor.getInt(columnIndex)) {
                            case 0:
                                ((ImageView) view).setImageResource(R.drawable.single);
                                break;
                            case 1:
                                ((ImageView) view).setImageResource(R.drawable.folder_closed);
                                break;
                        }
                        return true;
                    case 2:
                        if (widelines)
                            ((TextView) view).setMinLines(2);
                        // Returning false lets SimpleCursorAdapter still set the name text after
                        // the line height change.
                        return false;
                    case 3:
                        // Zero debt shows as blank; any other amount goes through decimalFormat.
                        if (cursor.getDouble(columnIndex) == 0)
                            ((TextView) view).setText("");
                        else
                            ((TextView) view).setText(decimalFormat.format(cursor.getDouble(columnIndex)));
                        return true;
                    case 4:
                        // Group rows hide the info icon and drop its listener, because row views
                        // are reused between groups and clients.
                        if (cursor.getInt(1) == 1) {
                            view.setVisibility(View.GONE);
                            view.setOnClickListener(null);
                            return true;
                        }
                        view.setVisibility(View.VISIBLE);
                        // Later binds move the shared cursor, so the row position is saved here
                        // and restored in the click handler before extid and magazin are read.
                        final int position = cursor.getPosition();
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                cursor.moveToPosition(position);
                                Intent intent = new Intent(ClientSelection.this, ClientInfo.class);
                                intent.putExtra("client_extid", cursor.getInt(cursor.getColumnIndex("extid")));
                                intent.putExtra("magazin_extid", cursor.getInt(cursor.getColumnIndex("magazin")));
                                
                                // Hides the keyboard before switching to ClientInfo.
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                intent.addFlags(0x00010000);
                                ClientSelection.this.startActivityForResult(intent, CALLED_CLIENTINFO_ACTIVITY);
                                overridePendingTransition(0, 0);
                            }
                        });

                        return true;
                }
                return false;
            }
        });

        listViewClients = ((ListView) findViewById(R.id.listViewClients));
        listViewClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                // A group row opens that folder: its extid becomes clients_parent and the list
                // reloads in place.
                if (cursor.getInt(cursor.getColumnIndex("isgroup")) == 1) {
                    clients_parent = cursor.getInt(cursor.getColumnIndex("extid"));
                    listView_clientsOpen_Adapter.setParent(clients_parent);
                    adapter.changeCursor(getCursor_listViewClients());
                    adapter.notifyDataSetChanged();
                } else {
                    // checkRoute may refuse and show a warning, in which case the click does
                    // nothing more.
                    if (!checkRoute(cursor.getInt(cursor.getColumnIndex("extid")), cursor.getInt(cursor.getColumnIndex("magazin")))) return;

                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    Intent intent = new Intent();
                    intent.putExtra("client_extid", cursor.getInt(cursor.getColumnIndex("extid")));
                    intent.putExtra("magazin_extid", cursor.getInt(cursor.getColumnIndex("magazin")));

                    // Without routes no date prompt is requested, and the name shown in the list
                    // is returned as is.
                    if (!useroutes) {
                        intent.putExtra("askdate", false);
                        intent.putExtra("client_name", cursor.getString(cursor.getColumnIndex("name")));
                    } else {

                        // In route mode the list name may carry a shop name, so the plain client
                        // name is read from clients; the list name is used if no client row
                        // matches.
                        Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + cursor.getString(cursor.getColumnIndex("extid")), null);

                        if (c.moveToFirst())
                            intent.putExtra("client_name", c.getString(0));
                        else
                            intent.putExtra("client_name", cursor.getString(cursor.getColumnIndex("name")));
                        c.close();

                        c = db.getReadableDatabase().rawQuery("SELECT MAX(dayofweek) FROM routes", null);

                        // askdate is false when the query yields no row or the highest route
                        // weekday is 0, meaning no route is tied to a day.
                        if (!c.moveToFirst())
                            intent.putExtra("askdate", false);
                        else if (c.getInt(0) == 0)
                            intent.putExtra("askdate", false);
                        else {
                            // Calendar gives Sunday=1 through Saturday=7. Subtracting 1 and
                            // turning 0 into 7 yields Monday=1 through Sunday=7, so a Wednesday
                            // (4) becomes 3.
                            int dayofweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                            if (dayofweek == 0) dayofweek = 7;
                            Cursor routeCursor = db.getReadableDatabase().rawQuery(
                                    "SELECT route FROM routes_clients WHERE client="
                                            + cursor.getInt(cursor.getColumnIndex("extid"))
                                            + " AND magazin="
                                            + cursor.getInt(cursor.getColumnIndex("magazin"))
                                            + " AND route IN(SELECT extid FROM routes WHERE dayofweek="
                                            + dayofweek + ")",
                                    null);
                            // A client and shop found on a route for today need no date prompt;
                            // otherwise askdate is true. Routes with dayofweek 0 do not count
                            // here, unlike in checkRoute.
                            if (routeCursor.moveToFirst())
                                intent.putExtra("askdate", false);
                            else
                                intent.putExtra("askdate", true);
                            routeCursor.close();
                        }

                        c.close();
                    }

                    // Returns the client extid, shop extid, name and askdate to the caller and
                    // closes the screen.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        listViewClients.setAdapter(listViewClients_Adapter);

        // Scrolls to the preselected client if it is listed at the opening level, stopping at the
        // first row whose extid matches.
        if (extid != 0) {
            Cursor cursor = listViewClients_Adapter.getCursor();
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("extid");
                do {
                    if (extid == cursor.getLong(columnIndex)) {
                        listViewClients.setSelection(cursor.getPosition());
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }

        // Search

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // imm is assigned just above; the listeners created earlier use it only on user clicks,
        // which come after onCreate has finished.
        findViewById(R.id.imageView_clientsSearchON).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.linearLayout_clientsHeader).setVisibility(View.GONE);
                findViewById(R.id.linearLayout_clientsSearch).setVisibility(View.VISIBLE);
                // Search always starts from the top level, so the folder path resets and the list
                // reloads with the search query.
                search_on = true;
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                clients_parent = TOP_PARENT_ID;
                listView_clientsOpen_Adapter.setParent(clients_parent);
                listViewClients_Adapter.changeCursor(getCursor_listViewClients());
                listViewClients_Adapter.notifyDataSetChanged();
                if (!findViewById(R.id.editText_clientsSearch).isFocused())
                    findViewById(R.id.editText_clientsSearch).requestFocus();
            }
        });
        findViewById(R.id.imageView_clientsSearchOFF).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.linearLayout_clientsSearch).setVisibility(View.GONE);
                findViewById(R.id.linearLayout_clientsHeader).setVisibility(View.VISIBLE);
                // clients_parent was reset when search started, so closing search returns to the
                // top level. search_name is kept for the next search.
                search_on = false;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                listViewClients_Adapter.changeCursor(getCursor_listViewClients());
                listViewClients_Adapter.notifyDataSetChanged();
            }
        });

        ((EditText) findViewById(R.id.editText_clientsSearch)).addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the current query with the new filter.
                search_name = Common.getLowerFilter(s);
                listViewClients_Adapter.changeCursor(getCursor_listViewClients());
                listViewClients_Adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The shop-search checkbox appears only when the preference enables it, and it restores
        // the last choice.
        if (prefs.getBoolean(getString(R.string.prefs_search_tt), false)) {
            CheckBox checkbox = (CheckBox) findViewById(R.id.checkBox_tt);
            checkbox.setVisibility(View.VISIBLE);
            search_tt = prefs.getBoolean(getString(R.string.prefs_search_tt_last), false);
            checkbox.setChecked(search_tt);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    search_tt = isChecked;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.prefs_search_tt_last), isChecked);
                    // commit writes synchronously, so the choice is stored before the list
                    // reloads.
                    editor.commit();

                    listViewClients_Adapter.changeCursor(getCursor_listViewClients());
                    listViewClients_Adapter.notifyDataSetChanged();
                }
            });
        }

        // start at right day folder and select current

        if (useroutes) {
            // Runs last in onCreate. When a route exists for today (Monday=1 through Sunday=7, as
            // above), it becomes the opening level and replaces any folder chosen from
            // client_extid; the first matching route is used.
            int dayofweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            if (dayofweek == 0) dayofweek = 7;
            c = db.getReadableDatabase().rawQuery("SELECT extid FROM routes WHERE dayofweek=" + dayofweek, null);
            if (c.moveToFirst()) {
                clients_parent = c.getInt(0);
                listView_clientsOpen_Adapter.setParent(clients_parent);
                listViewClients_Adapter.changeCursor(getCursor_listViewClients());
                listViewClients_Adapter.notifyDataSetChanged();
            }
            c.close();
        }
    }

    /**
     * Enforced only in route mode with the onlyroute preference. The client and shop must then be
     * on a route for today or on a route with dayofweek 0; otherwise a warning dialog is shown and
     * false is returned. In every other case the result is true.
     */
    private final boolean checkRoute(int extid, int magazin) {
        if (useroutes && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_onlyroute), false)) {
            int dayofweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            if (dayofweek == 0) dayofweek = 7;
            Cursor c =
                    db.getReadableDatabase().rawQuery(
                            "SELECT client FROM routes_clients WHERE client=" + extid + " AND magazin=" + magazin + " AND route IN "
                                    + "(SELECT extid FROM routes WHERE dayofweek=0 OR dayofweek=" + dayofweek + ")", null);
            boolean check = c.getCount() > 0;
            c.close();
            if (!check) new AlertDialog.Builder(this).setTitle("Внимание!").setMessage("Контрагент не включен в маршрут текущего дня!")
                    .setPositiveButton(R.string.OK, null).show();
            return check;
        }
        return true;
    }

    @Override
    protected final void onDestroy() {
        // Closes the adapter's current cursor; changeCursor closed the earlier ones.
        if (listViewClients_Adapter != null) listViewClients_Adapter.getCursor().close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With tracking enabled, the screen closes on resume whenever the allowed location
        // providers do not include gps.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)) {
            if (!Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                    .contains("gps")) {
                finish();
            }
        }
    }
}
