/*
 * Shows the rows of the local messages table in a list, filtered by a from/to date pair and an
 * optional search text, and each filter change calls refillDocsListView to re-query and swap the
 * adapter's cursor. Tapping a row stamps its finish column with the current time, which marks it
 * as read. It then opens the text in WebActivity if it holds "<html>", or in a dialog if not, and
 * refreshes the list. The demo flag read from the agents table in onCreate decides whether
 * onResume shows a hint toast.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class mailListActivity extends Activity {

    /**
     * Request code passed to startActivityForResult when a message opens in WebActivity.
     */
    private final int CALLED_WEB_ACTIVITY = 1001;
    /**
     * Stays true when the agents table has no row, because onCreate only overwrites it after a
     * successful moveToFirst.
     */
    private boolean demomode = true;

    private TextView row_docsList_dateFrom;
    private TextView row_docsList_dateTo;
    private SQLiteOpenHelper db;
    private SimpleCursorAdapter listAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_list_layout);

        View imageView = findViewById(R.id.imageView_maillist_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        db = mdbOpenHelper.getInstance(this);

        // Screen opening is logged only outside demo mode.
        if (!myLog.inDemoMode(this)) myLog.add(this, "messages", "", R.string.log_a_mess, "", "");

        row_docsList_dateFrom = (TextView) findViewById(R.id.mailList_dateFrom);
        row_docsList_dateFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field holds "dd.MM.yyyy", so characters 6–10 give the year, 3–5 the month
                // and 0–2 the day. One is subtracted from the month because DatePickerDialog
                // counts months from zero, and onDateSet adds it back when formatting.
                String date = row_docsList_dateFrom.getText().toString();

                new DatePickerDialog(mailListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        row_docsList_dateFrom.setText(String
                                .format("%02d.%02d.%04d", dayOfMonth, month + 1, year));
                        refillDocsListView();
                    }
                }, Integer.valueOf(date.substring(6, 10)), Integer.valueOf(date.substring(3, 5)) - 1,
                Integer.valueOf(date.substring(0, 2))).show();
            }
        });

        row_docsList_dateTo = (TextView) findViewById(R.id.mailList_dateTo);
        row_docsList_dateTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String date = row_docsList_dateTo.getText().toString();

                new DatePickerDialog(mailListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        row_docsList_dateTo.setText(String
                                .format("%02d.%02d.%04d", dayOfMonth, month + 1, year));
                        refillDocsListView();
                    }
                }, Integer.valueOf(date.substring(6, 10)), Integer.valueOf(date.substring(3, 5)) - 1,
                Integer.valueOf(date.substring(0, 2))).show();
            }
        });

        // Both bounds start at today, so the first query shows today's messages plus every unread
        // one.
        Calendar c = Calendar.getInstance();
        row_docsList_dateTo.setText(String
                .format("%02d.%02d.%04d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)));
        row_docsList_dateFrom.setText(String
                .format("%02d.%02d.%04d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)));

        EditText editText = (EditText) findViewById(R.id.mailList_search);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refillDocsListView();
            }
        });

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_mailSearch);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) findViewById(R.id.mailList_search).setVisibility(View.VISIBLE);
                else {
                    // Clearing the text fires afterTextChanged, so hiding the search box also
                    // refreshes the list without the name/info filter.
                    findViewById(R.id.mailList_search).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.mailList_search)).setText("");
                }
            }
        });

        // инициализация ListAdapter и ListView
        listAdapter = new SimpleCursorAdapter(this, R.layout.row_mail, null,
                new String[] {"ddate", "dtime", "name", "info",},
                new int[] {R.id.row_mail_date, R.id.row_mail_time, R.id.row_mail_name, R.id.row_mail_info},
                0);

        // Colours only the info column, which is index 4 in the query's column order (_id, ddate,
        // dtime, name, info, finish). Column 5 is finish, and "0" there means unread, which is
        // drawn red. Returning false in every case lets the adapter still bind the text itself.
        listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex != 4) return false;

                if (cursor.getString(5).equals("0"))
                    ((TextView) view).setTextColor(Common.color_red);
                else ((TextView) view).setTextColor(Common.color_white);

                return false;
            }
        });

        final ListView listView = (ListView) findViewById(R.id.listView_mailList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions match cursor rows one to one, so the row is read straight from
                // the adapter's current cursor.
                Cursor c = listAdapter.getCursor();
                c.moveToPosition(position);

                // Columns 1–3 are ddate, dtime and name, giving a title such as "dd.MM HH:mm
                // name".
                String title = c.getString(1) + " " + c.getString(2) + " " + c.getString(3);
                String message = c.getString(4);

                // помечаем сообщение, как прочитанное
                db.getWritableDatabase().execSQL("UPDATE messages SET finish = '" +
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "' WHERE _id=" + c.getString(0));

                // Any message containing "<html>" is rendered in WebActivity. Plain text goes to
                // an AlertDialog.
                if (message.indexOf("<html>") != -1) {
                    Intent intent = new Intent(mailListActivity.this, WebActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    startActivityForResult(intent, CALLED_WEB_ACTIVITY);
                } else {
                        final AlertDialog dialog = new AlertDialog.Builder(mailListActivity.this).setCancelable(true)
                                .setIcon(R.drawable.back).setTitle(title).setMessage(message).show();

                        // close the dialog after tapping on the icon
                        View dragIV = dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android"));
                        dragIV.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                }
                // Re-queries so the row just stamped read shows its new state.
                refillDocsListView();
            }
        });

        // A "no data" text is added to the list's parent and set as its empty view, so it appears
        // in place of an empty list.
        TextView textNoData = new TextView(this);
        textNoData.setText(R.string.nodata);
        textNoData.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textNoData.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(textNoData);
        listView.setEmptyView(textNoData);

        // Demo mode is on when the first agent row's newip equals the demomode string resource.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
        if (cursor.moveToFirst()) demomode = cursor.getString(0).equals(getString(R.string.demomode));
        cursor.close();

        refillDocsListView();
    }

    public final void refillDocsListView() {

        EditText editText = (EditText) findViewById(R.id.mailList_search);
        String searchSTRING = editText.getText().toString().toLowerCase().trim();

        // The two "dd.MM.yyyy" texts are joined into one 20-character string. Characters 0–9 are
        // the from date and 10–19 the to date, and the next statement slices both into
        // "yyyy-MM-dd".
        String sdt = row_docsList_dateFrom.getText().toString() + row_docsList_dateTo.getText().toString();

        // Unread rows (finish = '0') always match, whatever the dates. The upper bound gets a
        // trailing "0", so a start value like "yyyy-MM-dd HH:mm..." on the last day still sorts
        // below it, because a space is lower than '0'. That keeps the whole end day in range.
        sdt = "(finish = '0' OR start BETWEEN '" + sdt.substring(6, 10) + "-" + sdt.substring(3, 5) + "-" +

        sdt.substring(0, 2) + "' AND '" + sdt.substring(16, 20) + "-" + sdt.substring(13, 15) + "-" + sdt.substring(10, 12) + "0')";

        // substr is 1-based. Characters 9–10 and 6–7 of start give ddate as "dd.MM", and
        // characters 12–16 give dtime as "HH:mm".
        String query = "SELECT _id," +

        " substr( start, 9, 2)||'.'||substr( start, 6, 2) as ddate," +

        " substr( start, 12, 5) as dtime, name, info, finish FROM messages WHERE " + sdt +

        (searchSTRING.length() == 0 ? "" : " AND (name like ? OR info like ?)") +

        " ORDER BY start DESC";

        // changeCursor closes the cursor it replaces, so repeated refills do not leave earlier
        // query cursors open.
        listAdapter.changeCursor(db.getReadableDatabase().rawQuery(query, searchSTRING.length() == 0 ? null
        : new String[] {'%' + searchSTRING + '%', '%' + searchSTRING + '%'}));

        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected final void onDestroy() {
        // Only the cursor is closed: the helper is the shared one, the other screens keep using it.
        listAdapter.getCursor().close();

        super.onDestroy();
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // If the tracking preference is on and the allowed location providers do not include gps,
        // the screen closes itself. Otherwise a demo-mode hint is shown.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false) &&

        !Settings.Secure.getString( this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED)

        .contains("gps")) finish();
        else {
            if (demomode) Toast.makeText(this, "Здесь вы можете просмотреть сообщения.", Toast.LENGTH_LONG).show();
        }
    }
}
