/*
 * Shows the list of filled questionnaires (stored as "filledforms") and manages viewing, creating
 * and deleting them through managed dialogs. List setup, dialog preparation, activity results and
 * teardown are handed to Common, and the selected document is read from Common.docCurrent and
 * Common.docSent when a dialog button is pressed. The edit dialog leads either to
 * FilledFormActivity or to the delete confirmation. The delete confirmation removes photo files
 * and all related rows in one transaction and then refills the list. onResume closes the screen if
 * tracking is enabled while GPS is not an allowed location provider.
 */
package com.dalriria.agent.ActivityFilledForm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myDialogBuilder;
import com.dalriria.agent.myLog;

import java.io.File;

/**
 * Этот класс реализует окно Документы-Анкеты
 */
public final class FilledFormListActivity extends Activity {
    private SQLiteOpenHelper db;
    /**
     * Starts as true and is overwritten in onCreate only when the agents table has a row, so with
     * an empty table the demo hint is still shown.
     */
    private boolean demomode = true;

    private static final int AK_ADD = 401;
    private static final int AK_EDIT = 401;
    private static final int alertDialog_GPS = 405;
    private static final int editDialog = 402;
    private static final int deleteDialog = 403;
    private static final int addDialog = 404;

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from both form launches and from the location settings screen are passed on to
        // Common, together with a writable database.
        Common.onListActivityResult(db.getWritableDatabase(), requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docs_list_layout);
        db = mdbOpenHelper.getInstance(this);
        // startService can throw IllegalStateException when the app may not start a service from
        // its current state; the failure is swallowed so the list still opens without the GPS
        // service.
        try {
            startService(new Intent(this, gpsHandler.class));
        } catch (IllegalStateException ignored) {
        }

        // The same "filledforms" string is used below as the table name and as the doctype in the
        // location deletes.
        Common.init_listDocsActivity(this, "filledforms");
        ((TextView) findViewById(R.id.docsList_name)).setText("Анкеты:");
        ((TextView) findViewById(R.id.button_newDoc)).setText(R.string.new_filledform);
        ((TextView) findViewById(R.id.header_docs_dsum)).setText("");

        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
        if (cursor.moveToFirst()) {
            // Demo mode is on only when the first agent's newip equals the demomode string
            // resource.
            demomode = cursor.getString(0).equals(getString(R.string.demomode));
        }
        cursor.close();
    }

    @Override
    protected final Dialog onCreateDialog(final int id, final Bundle args) {
        // Managed dialogs are built once per id here and cached, so the selected document is read
        // inside the click handlers rather than when the dialog is built.
        switch (id) {
            case editDialog: {
                myDialogBuilder dialogBuilder = new myDialogBuilder(this);
                dialogBuilder.addTextView("Просмотр анкеты", R.drawable.filledform_edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FilledFormListActivity.this.dismissDialog(editDialog);
                        final Intent intent = new Intent(FilledFormListActivity.this, FilledFormActivity.class);
                        // Passes the currently selected document id, whereas the add path passes
                        // 0.
                        intent.putExtra("filledform_id", Common.docCurrent);
                        startActivityForResult(intent, AK_EDIT);
                    }
                });
                dialogBuilder.addTextView("Удалить анкету", R.drawable.filledform_del, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FilledFormListActivity.this.dismissDialog(editDialog);
                        // A document already sent to the accounting system gets an extra warning
                        // first, and both paths end at the same delete confirmation.
                        if (Common.docSent > 0) {
                            new AlertDialog.Builder(FilledFormListActivity.this)
                                    .setMessage("Документ уже отправлен в учетную систему!")
                                    .setNegativeButton(R.string.Cancel, null)
                                    .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FilledFormListActivity.this.showDialog(deleteDialog);
                                        }
                                    }).show();
                        } else {
                            FilledFormListActivity.this.showDialog(deleteDialog);
                        }
                    }
                });
                return dialogBuilder.create();
            }
            case deleteDialog: {
                // Captured under another name because the listener declares a local variable named
                // db, which hides the field.
                final SQLiteOpenHelper dbref = db;
                return new AlertDialog.Builder(this)
                        .setTitle("новый")
                        .setMessage("Подтверждаете удаление Анкеты?")
                        .setNegativeButton(R.string.No, null)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final SQLiteDatabase db = dbref.getWritableDatabase();
                                // Every file lookup and row delete below runs in a single
                                // transaction and becomes permanent only when endTransaction runs
                                // after setTransactionSuccessful.
                                db.beginTransaction();
                                // photo answers (qtype 5) keep file names of the stored pictures
                                Cursor cursor = db.rawQuery("SELECT answer FROM filledforms_answers WHERE id=" + Common.docCurrent + " AND qtype=5", null);
                                File outFolder = BitmapStatic.getOutPhotosFolder(FilledFormListActivity.this);
                                File outFile;
                                while (cursor.moveToNext()) {
                                    // Each qtype 5 answer is taken as a file name inside the
                                    // output photos folder, and only files that exist are deleted.
                                    outFile = new File(outFolder, cursor.getString(0));
                                    if (outFile.exists()) {
                                        outFile.delete();
                                    }
                                }
                                cursor.close();
                                // Location rows are linked by document number, not id, so the two
                                // location deletes must run while the filledforms row still exists
                                // for the subquery to find its number.
                                db.execSQL("DELETE FROM locations WHERE doctype='filledforms' AND docnumber IN (SELECT number FROM filledforms WHERE id=" + Common.docCurrent + ")");
                                db.execSQL("DELETE FROM gsmlocations WHERE doctype='filledforms' AND docnumber IN (SELECT number FROM filledforms WHERE id=" + Common.docCurrent + ")");
                                db.execSQL("DELETE FROM filledforms WHERE id=" + Common.docCurrent);
                                db.execSQL("DELETE FROM filledforms_questions WHERE id=" + Common.docCurrent);
                                db.execSQL("DELETE FROM filledforms_answers WHERE id=" + Common.docCurrent);
                                try {
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                                // The list is refilled only after the transaction has ended, so it
                                // no longer shows the removed document.
                                Common.refillDocsListView(dbref.getReadableDatabase());
                            }
                        }).create();
            }
            case addDialog:
                return new AlertDialog.Builder(this)
                        .setMessage("Создать новую Анкету?")
                        .setNegativeButton(R.string.No, null)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean stop = false;
                                final Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id FROM templates", null);
                                // With no templates, no form can be created, so a warning is shown
                                // and the launch is stopped.
                                if (cursor.getCount() == 0) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(FilledFormListActivity.this)
                                            .setIcon(R.drawable.back)
                                            .setTitle("Внимание!")
                                            .setMessage("Не создан шаблон анкеты в 1С!")
                                            .show();
                                    // The warning has no buttons, so the system "icon" view inside
                                    // the dialog is looked up by resource name and made to close
                                    // the dialog when tapped.
                                    alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    stop = true;
                                }
                                cursor.close();
                                if (!stop) {
                                    final Intent intent = new Intent(FilledFormListActivity.this, FilledFormActivity.class);
                                    intent.putExtra("filledform_id", 0);
                                    // When the list is filtered by a client, the new form is
                                    // prefilled with that client; otherwise it gets client_extid 0
                                    // and a placeholder name from resources.
                                    if (Common.filter_on) {
                                        intent.putExtra("client_extid", Common.client_extid);
                                        intent.putExtra("client_name", Common.client_name);
                                    } else {
                                        intent.putExtra("client_extid", 0);
                                        intent.putExtra("client_name", FilledFormListActivity.this.getString(R.string.isemty));
                                    }
                                    startActivityForResult(intent, AK_ADD);
                                }
                            }
                        }).create();
            case alertDialog_GPS:
                return new AlertDialog.Builder(this)
                        .setTitle("Внимание!")
                        .setMessage("Для использования этого приложения требуется включить GPS. Включите на странице Настройки.")
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // In demo mode the refusal is not logged, but either way the flow
                                // goes on to the create-form prompt.
                                if (!myLog.inDemoMode(FilledFormListActivity.this)) {
                                    myLog.add(FilledFormListActivity.this, "gps", "cancel", R.string.log_gps_cancel, "0", "");
                                }
                                FilledFormListActivity.this.showDialog(addDialog);
                            }
                        })
                        .setPositiveButton("Настройка", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system location settings with request code 0, and its
                                // result also passes through onActivityResult to Common.
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            }
                        })
                        .create();
            default:
                return null;
        }
    }

    @Override
    protected final void onDestroy() {
        // The shared list state in Common is cleared before the activity itself is destroyed.
        Common.destroy_listDocsActivity();
        super.onDestroy();
    }

    @Override
    protected final void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        // All dialog preparation, including any per-showing refresh, is left to Common, and the
        // superclass method is not called.
        Common.onPrepareDialogList(id, dialog, args);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(getString(R.string.prefs_tracking), false)) {
            // LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list; for example
            // "network,gps" passes, while "network" alone closes the screen when tracking is
            // enabled.
            if (!Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
                // Returning right after finish also skips the demo hint.
                finish();
                return;
            }
        }
        // The hint appears on every resume while demo mode is set, not only on first display.
        if (demomode) {
            Toast.makeText(this, "Здесь вы можете просмотреть анкеты за выбранный период, изменить или удалить анкету", Toast.LENGTH_LONG).show();
        }
    }
}
