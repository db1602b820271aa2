/*
 * Shows one questionnaire (a filled form) for a client and shop, builds an answer widget for each
 * question of the chosen template from local SQLite tables, and writes the header, answers and
 * photo file names back on save. onCreate reads the header through fillHeader and may ask for a
 * template and shop in fillDialogArrays. It then either opens the FilledFormHeader screen or
 * builds the questions with refillQuestions, followed by fillAnswers for a saved form.
 * ArrayQuestions is the shared state: widget listeners write answers into its Question entries,
 * and the save branch of the close dialog reads them back in one transaction. Header edits and
 * camera shots return through onActivityResult, and filledform_changed decides whether closing
 * asks to save.
 */
package com.dalriria.agent.ActivityFilledForm;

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
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.Photo.TakePhotoActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Started either with a filledform_id extra naming a saved row of filledforms, or without it for a
 * new form with optional client_extid, magazin_extid and template_extid extras; it finishes with
 * RESULT_OK only after a successful save and with RESULT_CANCELED otherwise.
 */
public final class FilledFormActivity extends Activity {

    private final int TOP_PARENT_ID = 0;
    /**
     * Request codes that let onActivityResult tell a result from the header screen apart from a
     * camera result.
     */
    private final int CALLED_HEADER_ACTIVITY = 101;
    private final int CALLED_PHOTO_ACTIVITY = 102;
    /**
     * External ids of the chosen template, client and shop; 0 means nothing is chosen, and
     * template 0 leaves the question list empty in refillQuestions.
     */
    private int template_extid = 0;
    private int client_extid = 0;
    private int magazin_extid = 0;
    /**
     * Free comment of the form, edited on the header screen and passed through
     * Common.prepareComment when it is saved.
     */
    private String info = "";
    private SQLiteOpenHelper db;
    /**
     * True when no filledform_id came in; a new form gets a fresh id and number, turns location
     * updates on, and deletes its photo files when the user discards it.
     */
    private boolean isnew;
    /**
     * Set when the stored row has sent = 1; widgets are then built without edit listeners and
     * results from the header screen are ignored.
     */
    private boolean open_view_only = false;
    /**
     * imageFile holds the camera target between launching the camera and its result, and also
     * serves as a scratch variable in the delete and load loops; photoDir is the folder where form
     * photos are written and looked up.
     */
    private File imageFile, photoDir;
    /**
     * Number and creation time of the form, either generated in fillHeader for a new form or read
     * from its stored row.
     */
    private String filledform_number;
    private String filledform_date;
    private long filledform_id;
    /**
     * Set by every answer listener, by header changes and by new photos; when it is true and a
     * template is chosen, closing shows the save prompt instead of leaving at once.
     */
    private boolean filledform_changed = false;
    /**
     * Index into ArrayQuestions of the photo question whose camera shot is pending;
     * onActivityResult uses it to attach the new file.
     */
    private int photo_question;
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private LocationManager locationManager;
    private TelephonyManager telephonyManager;
    /**
     * Scratch objects reused across methods; each use clears them first with setLength(0) or
     * clear().
     */
    private final StringBuilder stringBuilder = new StringBuilder();
    private final ContentValues contvalues = new ContentValues();
    private String newip = "";
    /**
     * Layout params shared by every question row and widget; refillQuestions sets their weight,
     * gravity and margin before building rows, so one change here affects all rows.
     */
    private final LinearLayout.LayoutParams paramsMW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams paramsNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams paramsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams paramsPhoto = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Template picture shown above the questions; small_planograma records whether it currently
     * has the small square size or the full width.
     */
    private ImageView ImageView_planograma;
    private boolean small_planograma = false;
    /**
     * Questions in display order, so a Question's position here equals its nrow minus one and is
     * the value stored in photo_question.
     */
    private ArrayList<Question> ArrayQuestions;
    private ViewGroup linearLayout_questions;
    /**
     * Created once in prepareCloseDialog and shown again on each close attempt that needs a save
     * decision.
     */
    private AlertDialog closeDialog;

    /**
     * Sends Back through the close button so it gets the same auto-time step and save prompt as a
     * tap on that button.
     */
    @Override
    public final void onBackPressed() {
        findViewById(R.id.button_filledform_close).performClick();
    }

    @Override
    protected void onResume() {
        // With tracking switched on in the preferences, the screen finishes whenever the list of
        // allowed location providers lacks gps; the check runs on every return to this screen, not
        // only at start.
        super.onResume();
        // gps enabled?
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false))
            if (!Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) {
                this.finish();
            }
    }

    /**
     * One template question together with its widgets and answer state. qtype picks the widget in
     * refillQuestions: 0 text, 1 number, 2 check box, 3 single choice, 4 multiple choice, 5
     * photos. answer holds the text for 0, 1 and 3, "1" or "0" for 2, the comma-joined picks for
     * 4, and stays empty for 5, whose file names live in photoList.
     */
    private final class Question {
        /**
         * nrow is the 1-based display position used in the labels and in the list of missing
         * answers; id is the question id written to the answer tables.
         */
        int nrow, id, qtype;
        String name, answer = "";
        /**
         * Mandatory flag: the label is drawn red and the save branch refuses to save while it is
         * unanswered.
         */
        boolean control = false;
        /**
         * items are the choice texts from questions_answers; checkedItems runs parallel to them
         * for type 4; checkedItem is the preselected index for the type 3 dialog, -1 for none.
         */
        String[] items;
        boolean[] checkedItems;
        int checkedItem;
        ArrayList<String> photoList;
        TextView textView;
        /**
         * answerView is the EditText, CheckBox or TextView that shows the answer, or for photos
         * the horizontal LinearLayout that holds the thumbnails.
         */
        View answerView;
        LinearLayout layout;
    }


    @Override
    protected final void onDestroy() {
        // Stops the location updates that fillHeader starts for a new form; the save branch also
        // stops them.
        Common.enableLocationsUpdates(locationManager, false);
        super.onDestroy();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, which Android requires
        // for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filledform_layout);
        // время и дата - автоматически?
        try {
            // If the auto-time preference is set, the system's automatic time and time zone are
            // switched on when they read "0"; any exception from reading or writing these settings
            // is swallowed so the screen still opens. The same block runs again on close and on
            // save.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false)) {
                if (Settings.System.getString(this.getContentResolver(), Settings.System.AUTO_TIME).contentEquals("0")) {
                    Settings.System.putString(this.getContentResolver(), Settings.System.AUTO_TIME, "1");
                }
                if (Settings.System.getString(this.getContentResolver(), Settings.System.AUTO_TIME_ZONE).contentEquals("0")) {
                    Settings.System.putString(this.getContentResolver(), Settings.System.AUTO_TIME_ZONE, "1");
                }
            }
        } catch (Exception e) {
        }
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // открываем базу данных
        db = mdbOpenHelper.getInstance(this);
        // нужно обновление?
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Shows the pending update message only when the flag is set and the message text is not
        // empty.
        if (settings.getBoolean(getString(R.string.prefs_needupdate), false) && settings.getString(getString(R.string.prefs_needupdate_string), "").length() > 0) {
            new AlertDialog.Builder(this).setMessage(settings.getString(getString(R.string.prefs_needupdate_string), "")).setPositiveButton("ОК", null).show();
        }
        // используем данные о местоположении, запускаем GPS-сервис
        boolean trackService = settings.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false);
        // Only with GPS permission in the preferences are the gpsHandler service started and the
        // location and telephony managers fetched; otherwise both managers stay null and are still
        // handed to Common.
        if (trackService) {
            try {
                // startService can throw IllegalStateException; it is ignored so the form still
                // opens without the service.
                this.startService(new Intent(this, gpsHandler.class));
            } catch (IllegalStateException e) {
            }
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        // init locations
        Common.initLocations(locationManager, telephonyManager, trackService);
        // The dialog must exist before the first close click; its handlers read ArrayQuestions,
        // which onCreate sets further down, before the user can press anything.
        prepareCloseDialog();
        findViewById(R.id.button_filledform_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // time, zone -automatic?
                try {
                    if (PreferenceManager.getDefaultSharedPreferences(FilledFormActivity.this).getBoolean(getString(R.string.prefs_auto_time), false)) {
                        if (Settings.System.getString(getContentResolver(), Settings.System.AUTO_TIME).contentEquals("0")) {
                            Settings.System.putString(getContentResolver(), Settings.System.AUTO_TIME, "1");
                        }
                        if (Settings.System.getString(getContentResolver(), Settings.System.AUTO_TIME_ZONE).contentEquals("0")) {
                            Settings.System.putString(getContentResolver(), Settings.System.AUTO_TIME_ZONE, "1");
                        }
                    }
                } catch (Exception e) {
                }
                // With no changes, or with no template chosen, the screen leaves with
                // RESULT_CANCELED and nothing is written to the database.
                if (filledform_changed && template_extid != 0) {
                    closeDialog.show();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });
        findViewById(R.id.button_filledform_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current header values to FilledFormHeader; its answer comes back to
                // onActivityResult as CALLED_HEADER_ACTIVITY.
                Intent i = new Intent(FilledFormActivity.this, FilledFormHeader.class);
                i.putExtra("newip", newip);
                i.putExtra("open_view_only", open_view_only);
                i.putExtra("template_extid", template_extid);
                i.putExtra("client_extid", client_extid);
                i.putExtra("magazin_extid", magazin_extid);
                i.putExtra("info", info);
                startActivityForResult(i, CALLED_HEADER_ACTIVITY);
            }
        });

        // создаём папку для фото товаров
        if (BitmapStatic.goodsPhotosFolder == null) {
            // Builds the goods photos folder once per process as the preferred photo folder
            // (public Pictures by default), then photosFolder, then goodsPhotosFolder, and keeps
            // it in the static BitmapStatic.goodsPhotosFolder for showPlanogramma.
            File tmp = new File(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.prefs_photo_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()), getString(R.string.photosFolder));
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            BitmapStatic.goodsPhotosFolder = new File(tmp, getString(R.string.goodsPhotosFolder));
        }
        // Checked again on every start because the static path may outlive a folder deleted in the
        // meantime.
        if (!BitmapStatic.goodsPhotosFolder.exists()) {
            BitmapStatic.goodsPhotosFolder.mkdirs();
        }
        // Must be created before fillHeader, which calls showPlanogramma and sets this view's
        // size, visibility and image.
        ImageView_planograma = new ImageView(this);
        // заполняем заголовок анкеты исходными данными
        fillHeader();
        // Only a new form with a known client asks for template and shop here; it runs before
        // refillQuestions below, so a single matching template is already in template_extid when
        // the questions are built.
        if (isnew && client_extid != 0) {
            fillDialogArrays();
        }
        Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#filledform_message");
        // папка для фото
        photoDir = BitmapStatic.getOutPhotosFolder(this);
        if (photoDir == null) {
            Toast.makeText(this, "Не удалось создать папку для фотографий!", Toast.LENGTH_LONG).show();
        }
        linearLayout_questions = (ViewGroup) findViewById(R.id.linearLayout_questions);
        // Must be set before refillQuestions, which iterates the list to clear old questions.
        ArrayQuestions = new ArrayList<FilledFormActivity.Question>();
        // A new form without a client opens the header screen first; its questions are built when
        // the header returns, because the list is still empty for a new form.
        if (isnew && client_extid == 0) {
            // открываем шапку анкеты
            findViewById(R.id.button_filledform_header).performClick();
        } else {
            // заполняем вопросы анкеты
            refillQuestions();
            // Answers are loaded only after refillQuestions, since fillAnswers finds each Question
            // by its id in ArrayQuestions.
            if (! isnew) {
                // заполняем ответы анкеты
                fillAnswers();
            }
        }
    }

    /**
     * Reads the first agents row for newip and the agent code, so at least one agent row must
     * exist; then it sets id, number, date and the three external ids, either fresh for a new form
     * or from the stored filledforms row.
     */
    private final void fillHeader() {
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT newip, code FROM agents", null);
        cursor.moveToFirst();
        newip = cursor.getString(0);
        final String agentCode = cursor.getString(1);
        cursor.close();
        filledform_id = getIntent().getLongExtra("filledform_id", 0);
        if (filledform_id == 0) {
            isnew = true;
            Common.enableLocationsUpdates(locationManager, true);
            // новая анкета
            cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM filledforms", null);
            cursor.moveToFirst();
            filledform_id = cursor.getLong(0) + 1;
            // Builds agent code, twelve zeros and the counter, then trims the zeros below.
            stringBuilder.setLength(0);
            stringBuilder.append(agentCode);
            stringBuilder.append("000000000000");
            stringBuilder.append(cursor.getLong(1) + 1);
            cursor.close();
            // Deletes agentCode.length() + counter digits characters right after the code, which
            // leaves a 12-character number: for code "AB" and counter 57 the builder holds 16
            // characters, delete(2, 6) removes four zeros and leaves "AB0000000057".
            stringBuilder.delete(agentCode.length(), agentCode.length() + stringBuilder.length() - 12);
            filledform_number = stringBuilder.toString();
            // The same pattern is used for ddate2 on save, with milliseconds.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            filledform_date = sdf.format(new Date());
            // Missing extras default to 0, meaning nothing chosen.
            client_extid = getIntent().getIntExtra("client_extid", 0);
            magazin_extid = getIntent().getIntExtra("magazin_extid", 0);
            template_extid = getIntent().getIntExtra("template_extid", 0);
        } else {
            isnew = false;
            // открываем для редактирования
            cursor = db.getReadableDatabase().rawQuery("SELECT * FROM filledforms WHERE id=" + filledform_id, null);
            cursor.moveToFirst();
            // A form already sent (sent = 1) opens read-only.
            open_view_only = (1 == cursor.getInt(cursor.getColumnIndex("sent"))) ? true : false;
            filledform_number = cursor.getString(cursor.getColumnIndex("number"));
            filledform_date = cursor.getString(cursor.getColumnIndex("ddate"));
            template_extid = cursor.getInt(cursor.getColumnIndex("template"));
            client_extid = cursor.getInt(cursor.getColumnIndex("client"));
            magazin_extid = cursor.getInt(cursor.getColumnIndex("magazin"));
            info = cursor.getString(cursor.getColumnIndex("info"));
            cursor.close();
        }
        // наименование контрагента
        cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + client_extid, null);
        if (cursor.moveToFirst()) {
            ((TextView) findViewById(R.id.textView_filledform_client)).setText(cursor.getString(0));
        }
        cursor.close();
        // show template image
        showPlanogramma();
    }

    // info text: client and shop, then client only, then common
    private final void setInfoText(String text) {
        // Picks the first #filledform_info text found, from client plus shop, then client with
        // shop 0, then the common row with client 0 and shop 0; the second step is skipped when
        // magazin_extid is 0 because then the first query already asked for exactly that row. The
        // text passed in is used only if none of these rows exists.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " AND name='#filledform_info'", null);
        if (cursor.moveToFirst()) {
            text = cursor.getString(0);
        } else {
            cursor.close();
            cursor = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client=" + client_extid + " AND magazin=0 AND name='#filledform_info'", null);
            if (magazin_extid != 0 && cursor.moveToFirst()) {
                text = cursor.getString(0);
            } else {
                cursor.close();
                cursor = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client=0 AND magazin=0 AND name='#filledform_info'", null);
                if (cursor.moveToFirst()) {
                    text = cursor.getString(0);
                }
            }
        }
        cursor.close();
        TextView infoView = (TextView) findViewById(R.id.textView_filledform_info);
        // An empty result hides the info view; callers pass "" so a missing text hides it.
        if (text.length() == 0) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(text);
        }
    }

    private final void showPlanogramma() {
        // The picture is the goods photo of the template's good code; no template row or a good
        // code of 0 hides the view.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT good FROM templates WHERE id=" + template_extid, null);
        int good_code = 0;
        if (cursor.moveToFirst()) {
            good_code = cursor.getInt(0);
        }
        cursor.close();
        if (good_code == 0) {
            ImageView_planograma.setVisibility(View.GONE);
            return;
        }
        ImageView_planograma.setVisibility(View.VISIBLE);
        final LinearLayout.LayoutParams bigImageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Small mode is a centered square of galleryImageWidth per side; big mode spans the full
        // width.
        final LinearLayout.LayoutParams smallImageParam = new LinearLayout.LayoutParams(BitmapStatic.galleryImageWidth, BitmapStatic.galleryImageWidth);
        smallImageParam.gravity = Gravity.CENTER_HORIZONTAL;
        ImageView_planograma.setLayoutParams(smallImageParam);
        // Every call resets the picture to small mode and installs a fresh toggle listener.
        small_planograma = true;
        ImageView_planograma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips between the two sizes.
                small_planograma = !small_planograma;
                if (small_planograma) {
                    ImageView_planograma.setLayoutParams(smallImageParam);
                } else {
                    ImageView_planograma.setLayoutParams(bigImageParam);
                }
            }
        });
        // The photo file is named by the bare good code inside goodsPhotosFolder; without it the
        // default icon is shown.
        File fullName = new File(BitmapStatic.goodsPhotosFolder, "" + good_code);
        if (!fullName.exists()) {
            ImageView_planograma.setImageBitmap(BitmapStatic.defaultIcon);
        } else {
            BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + good_code, ImageView_planograma, 3);
        }
    }

    private final void fillDialogArrays() {
        // If respondents has any rows, only templates assigned to this client or to all clients
        // (client 0) are offered; if it is empty, every template is offered.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT client FROM respondents", null);
        if (cursor.getCount() > 0) {
            cursor.close();
            cursor = db.getReadableDatabase().rawQuery("SELECT id, name FROM templates WHERE id IN (SELECT template FROM respondents WHERE client=0 OR client=" + client_extid + ")", null);
        } else {
            cursor.close();
            cursor = db.getReadableDatabase().rawQuery("SELECT id, name FROM templates", null);
        }
        int cnt = cursor.getCount();
        final int[] templateIds = new int[cnt];
        String[] templateNames = new String[cnt];
        // With no template the warning is shown and the loops below run zero times; tapping the
        // dialog's icon closes it.
        if (cnt == 0) {
            // не найден шаблон анкеты!
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.back)
                    .setTitle("Внимание!")
                    .setMessage("Не создан шаблон анкеты в 1С!")
                    .show();
            dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }
        // flg_template stays true while the current template_extid is not among the offered ids.
        boolean flg_template = true;
        while (cursor.moveToNext()) {
            // Cursor positions run 0..cnt-1 and index the arrays directly.
            int i = cursor.getPosition();
            templateIds[i] = cursor.getInt(0);
            templateNames[i] = cursor.getString(1);
            if (template_extid == templateIds[i]) {
                flg_template = false;
            }
        }
        cursor.close();
        // A single template is taken without asking; refillQuestions in onCreate then builds its
        // questions.
        if (cnt == 1) {// однозначно определен шаблон
            template_extid = templateIds[0];
            showPlanogramma();
        } else if (cnt > 1 && (template_extid == 0 || flg_template)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Шаблон анкеты:")
                    .setItems(templateNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            // Picking rebuilds the picture and questions, because onCreate has
                            // already built them for the previous template.
                            template_extid = templateIds[position];
                            showPlanogramma();
                            refillQuestions();
                        }
                    })
                    .show();
        }
        // Shops of the client, sorted by name, chosen by the same rule: one shop is taken, several
        // shops prompt unless the current one is in the list.
        cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " ORDER BY name", null);
        cnt = cursor.getCount();
        final int[] magazinIds = new int[cnt];
        String[] magazinNames = new String[cnt];
        // The flag is reused for shops: true while magazin_extid is not among them.
        flg_template = true;
        while (cursor.moveToNext()) {
            int i = cursor.getPosition();
            magazinIds[i] = cursor.getInt(0);
            magazinNames[i] = cursor.getString(1);
            if (magazin_extid == magazinIds[i]) {
                flg_template = false;
            }
        }
        cursor.close();
        if (cnt == 1) {// однозначно определен магазин
            magazin_extid = magazinIds[0];
        } else if (cnt > 1 && (magazin_extid == 0 || flg_template)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Торг.точка:")
                    .setItems(magazinNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            // Client messages depend on the shop, so they are shown again for the
                            // picked one.
                            magazin_extid = magazinIds[position];
                            // сообщения по клиенту
                            Common.showClientMessage(FilledFormActivity.this, db.getReadableDatabase(), client_extid, magazin_extid, "#filledform_message");
                        }
                    }).show();
        }
    }

    private final void prepareCloseDialog() {
        // Cancel only closes the dialog; No discards and leaves; Yes validates and saves.
        closeDialog = new AlertDialog.Builder(FilledFormActivity.this)
                .setTitle("Сохранить изменения?")
                .setNegativeButton(R.string.Cancel, null)
                .setNeutralButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For a new form the photo files taken in this session are deleted, since
                        // no saved row refers to them; an existing form keeps its files.
                        if (isnew && ArrayQuestions.size() > 0) {
                            // delete unsaved photo files
                            for (int i = 0; i < ArrayQuestions.size(); i++) {
                                Question q = ArrayQuestions.get(i);
                                if (q.qtype == 5) {
                                    for (int ix = 0; ix < q.photoList.size(); ix++) {
                                        imageFile = new File(BitmapStatic.getOutPhotosFolder(FilledFormActivity.this), q.photoList.get(ix));
                                        if (imageFile.exists()) {
                                            imageFile.delete();
                                        }
                                    }
                                }
                            }
                        }
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // time, zone -automatic?
                        try {
                            if (PreferenceManager.getDefaultSharedPreferences(FilledFormActivity.this).getBoolean(getString(R.string.prefs_auto_time), false)) {
                                if (Settings.System.getString(getContentResolver(), Settings.System.AUTO_TIME).contentEquals("0")) {
                                    Settings.System.putString(getContentResolver(), Settings.System.AUTO_TIME, "1");
                                }
                                if (Settings.System.getString(getContentResolver(), Settings.System.AUTO_TIME_ZONE).contentEquals("0")) {
                                    Settings.System.putString(getContentResolver(), Settings.System.AUTO_TIME_ZONE, "1");
                                }
                            }
                        } catch (Exception e) {
                        }
                        // A client is required; without one the save stops and the screen stays
                        // open.
                        if (client_extid == 0) {
                            new AlertDialog.Builder(FilledFormActivity.this)
                                    .setMessage("Не указан Контрагент!")
                                    .show();
                            return;
                        }
                        // check mandatory questions
                        Question q;
                        // Collects the nrow of each unanswered mandatory question, comma
                        // separated: questions 2 and 5 give "2, 5".
                        String noanswers = "";
                        for (int i = 0; i < ArrayQuestions.size(); i++) {
                            q = ArrayQuestions.get(i);
                            if (q.control) {
                                // Text, number and single choice count as answered when answer has
                                // non-blank text, photos when photoList is not empty; check box
                                // and multiple choice questions are not checked here.
                                if (q.qtype == 0 || q.qtype == 1 || q.qtype == 3) {
                                    if (q.answer.trim().length() == 0) {
                                        if (noanswers.length() == 0) {
                                            noanswers += q.nrow;
                                        } else {
                                            noanswers += ", " + q.nrow;
                                        }
                                    }
                                } else if (q.qtype == 5) {
                                    if (q.photoList.size() == 0) {
                                        if (noanswers.length() == 0) {
                                            noanswers += q.nrow;
                                        } else {
                                            noanswers += ", " + q.nrow;
                                        }
                                    }
                                }
                            }
                        }
                        if (noanswers.length() > 0) {
                            final Dialog dialog2 = new AlertDialog.Builder(FilledFormActivity.this)
                                    .setIcon(R.drawable.back)
                                    .setTitle("Внимание!")
                                    .setMessage("Нет ответов на вопросы: " + noanswers)
                                    .show();
                            dialog2.findViewById(dialog2.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.cancel();
                                }
                            });
                            return;
                        }
                        // save header
                        SQLiteDatabase mdb = db.getWritableDatabase();
                        mdb.beginTransaction();
                        try {
                        contvalues.clear();
                        // Every save resets sent to 0 and extid to empty.
                        contvalues.put("sent", 0);
                        contvalues.put("extid", "");
                        contvalues.put("number", filledform_number);
                        contvalues.put("ddate", filledform_date);
                        contvalues.put("template", template_extid);
                        contvalues.put("client", client_extid);
                        contvalues.put("magazin", magazin_extid);
                        contvalues.put("info", Common.prepareComment(info));
                        // The absolute photo folder is stored with the header so the file names in
                        // the answer rows can be found later.
                        contvalues.put("photopath", BitmapStatic.getOutPhotosFolder(FilledFormActivity.this).getAbsolutePath());
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        // ddate2 records the save time in the same format as ddate.
                        contvalues.put("ddate2", sdf.format(new Date()));
                        // The template name is copied into the header; a template row with this id
                        // has to exist, as moveToFirst is not checked.
                        Cursor cursor = mdb.rawQuery("SELECT name FROM templates WHERE id=" + template_extid, null);
                        cursor.moveToFirst();
                        contvalues.put("name", cursor.getString(0));
                        cursor.close();
                        // Update first; if no row has this id yet, the same values plus id are
                        // inserted.
                        if (mdb.update("filledforms", contvalues, "id=" + filledform_id, null) == 0) {
                            contvalues.put("id", filledform_id);
                            mdb.insert("filledforms", null, contvalues);
                        }
                        // Old question and answer rows are deleted and all rows are written again
                        // from ArrayQuestions.
                        mdb.execSQL("DELETE FROM filledforms_questions WHERE id=" + filledform_id);
                        mdb.execSQL("DELETE FROM filledforms_answers WHERE id=" + filledform_id);
                        for (int i = 0; i < ArrayQuestions.size(); i++) {
                            q = ArrayQuestions.get(i);
                            contvalues.clear();
                            // One filledforms_questions row per question, holding its answer
                            // string.
                            contvalues.put("id", filledform_id);
                            contvalues.put("question", q.id);
                            contvalues.put("qtype", q.qtype);
                            contvalues.put("answer", q.answer);
                            mdb.insert("filledforms_questions", null, contvalues);
                            // sent is added only after the question insert, so only the answer
                            // rows below carry it.
                            contvalues.put("sent", 0);
                            // Multiple choice writes one filledforms_answers row per checked item
                            // text; photos write one row per file name.
                            if (q.qtype == 4) {
                                for (int ix = 0; ix < q.items.length; ix++) {
                                    if (q.checkedItems[ix]) {
                                        contvalues.put("question", q.id);
                                        contvalues.put("qtype", q.qtype);
                                        contvalues.put("answer", q.items[ix]);
                                        mdb.insert("filledforms_answers", null, contvalues);
                                    }
                                }
                            } else if (q.qtype == 5) {
                                for (int ix = 0; ix < q.photoList.size(); ix++) {
                                    contvalues.put("question", q.id);
                                    contvalues.put("qtype", q.qtype);
                                    contvalues.put("answer", q.photoList.get(ix));
                                    mdb.insert("filledforms_answers", null, contvalues);
                                }
                            }
                        }
                        // save location coordinates
                        if (isnew) {
                            String assignment = Settings.Secure.getString(getContentResolver(), "mock_location");
                            if("0".equals(assignment)) {
                                final String formname = "filledforms";
                                Common.saveLocations(mdb, formname, filledform_number, filledform_date, telephonyManager);
                            }
                            Common.enableLocationsUpdates(locationManager, false);
                        }
                            // Without this call endTransaction in the finally block rolls
                            // everything back.
                            mdb.setTransactionSuccessful();
                        } finally {
                            mdb.endTransaction();
                        }
                        // Reached only after the transaction finished without an exception.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .create();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Header results count only for an editable form returned with RESULT_OK.
        if (requestCode == CALLED_HEADER_ACTIVITY) {
            if (!open_view_only && resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                // Questions are rebuilt when the template changed, or for a new form that has no
                // questions yet, which is how the first header visit creates them.
                if (template_extid != extras.getInt("template_extid") || (isnew && ArrayQuestions.isEmpty())) {
                    template_extid = extras.getInt("template_extid");
                    filledform_changed = true;
                    showPlanogramma();
                    // refillQuestions deletes the photo files of the previous questions, so
                    // changing the template discards photos taken so far.
                    refillQuestions();
                }
                if (client_extid != extras.getInt("client_extid")) {
                    client_extid = extras.getInt("client_extid");
                    filledform_changed = true;
                }
                if (magazin_extid != extras.getInt("magazin_extid")) {
                    magazin_extid = extras.getInt("magazin_extid");
                    filledform_changed = true;
                }
                if (!info.equals(extras.getString("info"))) {
                    info = extras.getString("info");
                    filledform_changed = true;
                }
                // контрагент
                Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid=" + client_extid, null);
                if (cursor.moveToFirst()) {
                    ((TextView) findViewById(R.id.textView_filledform_client)).setText(cursor.getString(0));
                }
                cursor.close();
                // An empty default hides the info view when no #filledform_info row matches.
                setInfoText("");
                // сообщения по клиенту
                Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#filledform_message");
                // Warns when the header returned no template; the question list then holds only
                // the picture.
                if (template_extid == 0) {
                    // не найден шаблон анкеты!
                    final Dialog dialog1 = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.back)
                            .setTitle("Внимание!")
                            .setMessage("Не найден шаблон анкеты!")
                            .show();
                    dialog1.findViewById(dialog1.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog1.cancel();
                        }
                    });
                }
            }
        } else if (requestCode == CALLED_PHOTO_ACTIVITY) {
            // Camera result: resultCode is not read; success is judged by the file alone.
            photoDir = BitmapStatic.getOutPhotosFolder(this);
            // File.createTempFile already created the target, so an unused shot leaves an empty
            // file rather than no file.
            if (imageFile == null || !imageFile.exists()) {
                Toast.makeText(this, "Не удалось записать файл!", Toast.LENGTH_LONG).show();
                return;
            }
            // An empty file is deleted and nothing is attached.
            if (imageFile.length() == 0) {
                imageFile.delete();
                Toast.makeText(this, "Не удалось записать файл!", Toast.LENGTH_LONG).show();
                return;
            }
            // Unless the no-shrink preference is set, the photo is resized in place on a worker
            // thread; join waits for it so the thumbnail below loads the resized file.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_noshrink_photo), false)) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BitmapStatic.ResizeImageFile(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), BitmapStatic.fullImageWidth, BitmapStatic.fullImageHeight, false);
                        } catch (Exception e) {
                        }
                    }
                });
                t.start();
                try {
                    t.join();
                }catch (Exception e) {
                }
            }
            filledform_changed = true;
            // photo_question was set when the camera was launched and must still point at the same
            // question.
            Question q = ArrayQuestions.get(photo_question);
            q.photoList.add(imageFile.getName());
            final int questionIndex = photo_question;
            final String fileName = imageFile.getName();
            // Thumbnail and delete icon are wrapped together so one removeView drops both.
            final LinearLayout scr_layout = new LinearLayout(FilledFormActivity.this);
            scr_layout.setLayoutParams(paramsPhoto);
            final ImageView photoImage = new ImageView(FilledFormActivity.this);
            scr_layout.addView(photoImage);
            final ImageView deleteImage = new ImageView(FilledFormActivity.this);
            deleteImage.setImageResource(R.drawable.delete);
            scr_layout.addView(deleteImage);
            BitmapStatic.loadBitmap(imageFile.getAbsolutePath(), photoImage, 2);
            deleteImage.setClickable(true);
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(FilledFormActivity.this)
                            .setMessage("Удалить фото?")
                            .setIcon(R.drawable.delete)
                            .setNegativeButton(R.string.No, null)
                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deleting removes the file from photoDir, the name from
                                    // photoList and the wrapper from the strip.
                                    File imagefile = new File(photoDir, fileName);
                                    if (imagefile.exists()) {
                                        imagefile.delete();
                                    }
                                    ArrayQuestions.get(questionIndex).photoList.remove(fileName);
                                    ((ViewGroup) (ArrayQuestions.get(questionIndex).answerView)).removeView(scr_layout);
                                }
                            })
                            .show();
                }
            });
            ((ViewGroup) (q.answerView)).addView(scr_layout);
        }
    }

    /**
     * Rebuilds all question rows for template_extid after deleting the photo files and views of
     * the previous questions.
     */
    private final void refillQuestions() {
        // clear
        linearLayout_questions.removeAllViews();
        // The picture view is added back first so it stays above the questions.
        linearLayout_questions.addView(ImageView_planograma);
        showPlanogramma();
        Question prev;
        for (int i = 0; i < ArrayQuestions.size(); i++) {
            prev = ArrayQuestions.get(i);
            // remove files
            if (prev.qtype == 5) {
                for (int ix = 0; ix < prev.photoList.size(); ix++) {
                    imageFile = new File(photoDir, prev.photoList.get(ix));
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                }
            }
            // let GC remove the objects
            prev.layout = null;
            prev.answerView = null;
            prev.photoList = null;
        }
        ArrayQuestions.clear();
        // With no template only the picture remains.
        if (template_extid == 0) {
            return;
        }
        // Weights and margin are set on the shared params each time before they are applied to the
        // new views.
        paramsMW.weight = 1.f;
        paramsMW.gravity = Gravity.CENTER_VERTICAL;
        paramsNumber.weight = 2.f;
        paramsList.weight = 2.f;
        paramsPhoto.rightMargin = 5;
        // Template questions joined to their names and types, in the template's nrow order.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT questions.id, questions.name, questions.qtype, control FROM templates_questions LEFT JOIN (SELECT id, name, qtype FROM questions) AS questions ON templates_questions.question = questions.id  WHERE templates_questions.id=" + template_extid + " ORDER BY nrow ASC", null);
        int nrow = 0;
        while (cursor.moveToNext()) {
            // The displayed number counts rows from 1 in query order, not the stored nrow.
            nrow++;
            // разделитель
            LinearLayout delim = new LinearLayout(FilledFormActivity.this);
            // A 2-pixel line with 5-pixel margins separates questions.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            param.setMargins(5, 5, 5, 5);
            delim.setLayoutParams(param);
            delim.setBackgroundColor(Common.color_blind);
            linearLayout_questions.addView(delim);
            final Question q = new Question();
            q.nrow = nrow;
            q.id = cursor.getInt(0);
            q.name = cursor.getString(1);
            q.qtype = cursor.getInt(2);
            q.answer = "";
            // control = 1 marks a mandatory question.
            q.control = (cursor.getInt(3) == 1) ? true : false;
            // если тип - список
            Cursor cursor2 = db.getReadableDatabase().rawQuery("SELECT answer FROM questions_answers WHERE id=" + q.id, null);
            q.items = new String[cursor2.getCount()];
            // -1 tells setSingleChoiceItems that nothing is preselected.
            q.checkedItem = -1;
            q.checkedItems = new boolean[q.items.length];
            while (cursor2.moveToNext()) {
                int j = cursor2.getPosition();
                q.items[j] = cursor2.getString(0);
                q.checkedItems[j] = false;
            }
            cursor2.close();
            // для фото
            q.photoList = new ArrayList<String>();
            // layout
            q.layout = new LinearLayout(FilledFormActivity.this);
            q.layout.setLayoutParams(paramsMW);
            q.layout.setOrientation(LinearLayout.HORIZONTAL);
            q.textView = new TextView(FilledFormActivity.this);
            q.textView.setLayoutParams(paramsMW);
            q.textView.setText(" " + nrow + ") " + q.name);
            q.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
            // Mandatory labels are red until fillAnswers finds an answer for them.
            if (q.control) {
                q.textView.setTextColor(Common.color_red);
            } else {
                q.textView.setTextColor(Common.color_white);
            }
            q.layout.addView(q.textView);
            switch (q.qtype) {
                // Free text: the cleaned text is kept in answer on every change.
                case 0:
                    q.layout.setOrientation(LinearLayout.VERTICAL);
                    q.answerView = new EditText(FilledFormActivity.this);
                    q.answerView.setLayoutParams(paramsMW);
                    ((EditText) (q.answerView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
                    ((EditText) (q.answerView)).setTextColor(Common.color_white);
                    // Read-only forms make the field unfocusable and attach no watcher.
                    if (open_view_only) {
                        q.answerView.setFocusable(false);
                    } else {
                        ((EditText) (q.answerView)).addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // answer holds the text after Common.prepareComment, not the raw
                                // input.
                                q.answer = Common.prepareComment(s.toString());
                                filledform_changed = true;
                            }
                        });
                    }
                    q.layout.addView(q.answerView);
                    break;
                // Number: the same as text but with a decimal number keyboard and a horizontal
                // row.
                case 1:
                    q.answerView = new EditText(FilledFormActivity.this);
                    q.answerView.setLayoutParams(paramsNumber);
                    ((EditText) (q.answerView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
                    ((EditText) (q.answerView)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    ((EditText) (q.answerView)).setTextColor(Common.color_white);
                    if (open_view_only) {
                        q.answerView.setFocusable(false);
                    } else {
                        ((EditText) (q.answerView)).addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                q.answer = Common.prepareComment(s.toString());
                                filledform_changed = true;
                            }
                        });
                    }
                    q.layout.addView(q.answerView);
                    break;
                // Check box: its own label replaces the hidden text view.
                case 2:
                    q.textView.setVisibility(View.GONE);
                    q.answerView = new CheckBox(FilledFormActivity.this);
                    ((CheckBox)(q.answerView)).setButtonDrawable(R.drawable.checkbox_selector);
                    ((CheckBox) (q.answerView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
                    ((CheckBox) (q.answerView)).setTextColor(Common.color_white);
                    ((CheckBox) (q.answerView)).setText(" " + nrow + ") " + q.name);
                    if (open_view_only) {
                        // Read-only check boxes consume all touches so they can't be toggled.
                        q.answerView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    } else {
                        ((CheckBox) (q.answerView)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // answer becomes "1" or "0" only after the first toggle; an
                                // untouched box keeps "".
                                if (isChecked) {
                                    q.answer = "1";
                                } else {
                                    q.answer = "0";
                                }
                                filledform_changed = true;
                            }
                        });
                    }
                    q.layout.addView(q.answerView);
                    break;
                // Single choice: the whole row opens a dialog listing the items.
                case 3:
                    q.answerView = new TextView(FilledFormActivity.this);
                    q.answerView.setLayoutParams(paramsNumber);
                    q.answerView.setBackgroundResource(R.drawable.listfon);
                    ((TextView) (q.answerView)).setText(R.string.isemty);
                    ((TextView) (q.answerView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
                    ((TextView) (q.answerView)).setTextColor(Common.color_white);
                    if (!open_view_only) {
                        q.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Dialog dialog = new AlertDialog.Builder(FilledFormActivity.this)
                                        .setIcon(R.drawable.back)
                                        .setTitle(q.name)
                                        .setSingleChoiceItems(q.items, q.checkedItem, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Picking an item closes the dialog and shows the
                                                // picked text.
                                                dialog.dismiss();
                                                q.answer = q.items[which];
                                                ((TextView) (q.answerView)).setText(q.answer);
                                                filledform_changed = true;
                                            }
                                        })
                                        .show();
                                // Tapping the dialog icon cancels it without a change.
                                dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                            }
                        });
                    }
                    q.layout.addView(q.answerView);
                    break;
                // Multiple choice: ticks go straight into checkedItems while the dialog is open.
                case 4:
                    q.answerView = new TextView(FilledFormActivity.this);
                    q.answerView.setLayoutParams(paramsNumber);
                    q.answerView.setBackgroundResource(R.drawable.listfon);
                    ((TextView) (q.answerView)).setText(R.string.isemty);
                    ((TextView) (q.answerView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
                    ((TextView) (q.answerView)).setTextColor(Common.color_white);
                    if (!open_view_only) {
                        q.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Dialog dialog = new AlertDialog.Builder(FilledFormActivity.this)
                                        .setIcon(R.drawable.back)
                                        .setTitle(q.name)
                                        .setMultiChoiceItems(q.items, q.checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                                q.checkedItems[which] = isChecked;
                                                filledform_changed = true;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface arg0) {
                                                q.answer = "";
                                                for (int i = 0; i < q.items.length; i++) {
                                                    if (q.checkedItems[i]) {
                                                        if (q.answer.length() > 0) {
                                                            q.answer += ", ";
                                                        }
                                                        q.answer += q.items[i];
                                                    }
                                                }
                                                if (q.answer.length() == 0) {
                                                    ((TextView) (q.answerView)).setText(R.string.isemty);
                                                } else {
                                                    ((TextView) (q.answerView)).setText(q.answer);
                                                }
                                            }
                                        })
                                        .show();
                                dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                            }
                        });
                    }
                    q.layout.addView(q.answerView);
                    break;
                // Photos: thumbnails go into a horizontal strip inside a scroll view.
                case 5:
                    q.layout.setOrientation(LinearLayout.VERTICAL);
                    HorizontalScrollView scrollView = new HorizontalScrollView(FilledFormActivity.this);
                    q.answerView = new LinearLayout(FilledFormActivity.this);
                    q.answerView.setLayoutParams(paramsMW);
                    ((LinearLayout) (q.answerView)).setOrientation(LinearLayout.HORIZONTAL);
                    scrollView.addView(q.answerView);
                    q.layout.addView(scrollView);
                    // Editable forms get a camera icon on the label; tapping the label takes a
                    // photo.
                    if (!open_view_only) {
                        q.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.photo, 0, 0, 0);
                        q.textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Remembers which question the coming photo belongs to.
                                photo_question = ArrayQuestions.indexOf(q);
                                try {
                                    // Creates an empty .jpg in photoDir whose name starts with the
                                    // current time to the second; createTempFile adds more
                                    // characters so names stay unique.
                                    imageFile = File.createTempFile(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).toString(), JPEG_FILE_SUFFIX, photoDir);
                                } catch (IOException e) {
                                    Toast.makeText(FilledFormActivity.this, "Не удалось создать файл!", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // TakePhotoActivity gets the absolute path to write to; the result
                                // returns as CALLED_PHOTO_ACTIVITY.
                                Intent takePhotoIntent = new Intent(FilledFormActivity.this, TakePhotoActivity.class);
                                takePhotoIntent.putExtra("fileName", imageFile.getAbsolutePath());
                                startActivityForResult(takePhotoIntent, CALLED_PHOTO_ACTIVITY);
                            }
                        });
                    }
                    break;
            }
            // Questions are appended in display order, matching their nrow.
            ArrayQuestions.add(q);
            linearLayout_questions.addView(q.layout);
        }
        cursor.close();
    }

    // заполняем ответы
    private final void fillAnswers() {
        // Maps each question id to its list position so stored rows can be matched.
        ArrayList<Integer> arrayQuestions = new ArrayList<Integer>();
        Question q;
        for (int i = 0; i < ArrayQuestions.size(); i++) {
            q = ArrayQuestions.get(i);
            arrayQuestions.add(q.id);
        }
        // Stored question rows of this form; rows for questions no longer in the template are
        // skipped.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT question, answer FROM filledforms_questions WHERE id=" + filledform_id, null);
        while (cursor.moveToNext()) {
            int j = arrayQuestions.indexOf(cursor.getInt(0));
            if (j == -1) {
                continue;
            }
            q = ArrayQuestions.get(j);
            q.answer = cursor.getString(1);
            // Setting text or checks fires the listeners, which mark the form as changed; this is
            // undone at the end.
            switch (q.qtype) {
                case 0:
                    ((EditText) (q.answerView)).setText(q.answer);
                    break;
                case 1:
                    ((EditText) (q.answerView)).setText(q.answer);
                    break;
                case 2:
                    ((CheckBox) (q.answerView)).setChecked(q.answer.equals("1"));
                    break;
                case 3:
                    ((TextView) (q.answerView)).setText(q.answer);
                    break;
                // Multiple choice restores the joined text, then re-ticks items by matching each
                // stored answer text against the item list; texts not in the list are ignored.
                case 4:
                    ((TextView) (q.answerView)).setText(q.answer);
                    ArrayList<String> List = new ArrayList<String>();
                    for (int ix = 0; ix < q.items.length; ix++) {
                        List.add(q.items[ix]);
                    }
                    Cursor c = db.getReadableDatabase().rawQuery("SELECT answer FROM filledforms_answers WHERE id=" + filledform_id + " AND question=" + q.id, null);
                    while (c.moveToNext()) {
                        int l = List.indexOf(c.getString(0));
                        if (l != -1) {
                            q.checkedItems[l] = true;
                        }
                    }
                    c.close();
                    break;
                case 5:
                    // Photos come from the answer rows; names whose file is missing from photoDir
                    // are dropped and will not be saved again.
                    Cursor c1 = db.getReadableDatabase().rawQuery("SELECT answer FROM filledforms_answers WHERE id=" + filledform_id + " AND question=" + q.id, null);
                    while (c1.moveToNext()) {
                        imageFile = new File(photoDir, c1.getString(0));
                        if (!imageFile.exists()) {
                            continue;
                        }
                        q.photoList.add(imageFile.getName());
                        final String fileName = imageFile.getName();
                        final Question qq = q;
                        // Saved thumbnails sit in a RelativeLayout with a small padding.
                        final RelativeLayout scr_layout = new RelativeLayout(FilledFormActivity.this);
                        scr_layout.setPadding(2, 2, 0, 0);
                        final ImageView photoImage = new ImageView(FilledFormActivity.this);
                        scr_layout.addView(photoImage);
                        BitmapStatic.loadBitmap(imageFile.getAbsolutePath(), photoImage, 2);
                        // The delete icon is added only to editable forms.
                        if (!open_view_only) {
                            final ImageView deleteImage = new ImageView(FilledFormActivity.this);
                            deleteImage.setImageResource(R.drawable.delete);
                            scr_layout.addView(deleteImage);
                            deleteImage.setClickable(true);
                            deleteImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(FilledFormActivity.this)
                                            .setMessage("Удалить фото?")
                                            .setIcon(R.drawable.delete)
                                            .setNegativeButton(R.string.No, null)
                                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    File file = new File(photoDir, fileName);
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                    qq.photoList.remove(fileName);
                                                    // Removing a saved photo counts as a change, so
                                                    // closing will ask to save.
                                                    filledform_changed = true;
                                                    ((ViewGroup) (qq.answerView)).removeView(scr_layout);
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                        ((ViewGroup) q.answerView).addView(scr_layout);
                    }
                    c1.close();
                    break;
            }
            // A mandatory question that already has an answer or a photo gets a white label
            // instead of red.
            if (q.control) {
                if (q.qtype == 0 || q.qtype == 1 || q.qtype == 3 || q.qtype == 4) {
                    if (q.answer.trim().length() > 0) {
                        q.textView.setTextColor(Common.color_white);
                    }
                } else if (q.qtype == 5) {
                    if (q.photoList.size() > 0) {
                        q.textView.setTextColor(Common.color_white);
                    }
                }
            }
        }
        cursor.close();
        // Resets the flag that the listeners set while loading, so a form that was only opened
        // closes without the save prompt.
        filledform_changed = false;
    }

}
