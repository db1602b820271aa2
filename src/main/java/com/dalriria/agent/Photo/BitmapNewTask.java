/*
 * Processes newly received photos in the background. Goods photos whose stored name differs from
 * the good id are copied to a file named after the good, given icon and gallery variants, and
 * marked done in goods_photos. Client photos with sent = 2 are renamed to the first free
 * client_magazin_N name, registered as a new row with sent = 1, and their source row is set to
 * sent = 3. onPreExecute counts rows with the same WHERE clauses that doInBackground uses, so the
 * count both sizes the bar and lets a zero count skip all work. Progress is one running count
 * across both tables.
 */
package com.dalriria.agent.Photo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;

public final class BitmapNewTask extends AsyncTask<Void, Integer, String> {
    private ProgressDialog mProgressDialog;
	private Context mContext;
    /**
     * Shared between both loops in doInBackground and cleared before each batch of puts, so keys
     * from a goods row cannot leak into a client insert.
     */
    private final ContentValues contvalues = new ContentValues();
    private SQLiteOpenHelper db;
    /**
     * When true, icon and gallery files are plain copies of the full photo instead of resized
     * versions.
     */
    private boolean nocut;
    private boolean prefs_phototree;
    /**
     * Written in onPreExecute on the UI thread and read in doInBackground; zero means no dialog
     * was created and no work is done.
     */
    private int progressMax;

    public BitmapNewTask(Context context) {
        this.mContext = context;
        this.db = mdbOpenHelper.getInstance(context);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.nocut = sPref.getBoolean(context.getString(R.string.prefs_nocut_photo), false);
        this.prefs_phototree = sPref.getBoolean(context.getString(R.string.prefs_phototree), false);
    }

    @Override
    protected final void onPreExecute() {
        Cursor cursor;

        // Посчитать количество фото
        cursor = db.getReadableDatabase().rawQuery("SELECT name FROM goods_photos WHERE name != '' AND name != good", null);
        // Must use the same filter as the goods query in doInBackground so the bar maximum matches
        // the rows processed.
        progressMax = cursor.getCount();
        cursor.close();

        cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients_photos WHERE sent = 2", null);
        // Same filter as the client loop, so progressMax is the total across both tables.
        progressMax += cursor.getCount();
        cursor.close();

        // Если обрабатывать нечего - выходим
        if (progressMax == 0) return;

        // Засимулировать прогрессбар
        mProgressDialog = new ProgressDialog(mContext);
        // Cancelling the dialog calls cancel(true), and both loops poll isCancelled() once per row
        // and return early.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("Обработка фото");
        mProgressDialog.setIcon(R.drawable.back);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(progressMax);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                cancel(true);
            }
        });
        // The icon view is looked up only after show(), once the dialog content exists.
        mProgressDialog.show();

        // Закрытие диалога по нажатию на картинку
        mProgressDialog.findViewById(mProgressDialog.getContext().getResources().getIdentifier("icon", "id", "android"))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.cancel();
            }
        });
    }

    @Override
    protected final void onProgressUpdate(Integer... progress) {
        // Only reached when progressMax > 0, because doInBackground returns before publishing
        // otherwise, so mProgressDialog is set here.
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected final void onPostExecute(String message) {
        // mProgressDialog stays null when onPreExecute found nothing to process.
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

        // Every return in doInBackground yields "", so after any run that is not cancelled this
        // rebuilds the tree when the preference is on. The cast requires the context to be a
        // mainActivity.
        if (message != null && message.length() == 0 && prefs_phototree) {
            ((mainActivity) mContext).fillPhotoTree();
        }

        if (message != null && message.length() != 0) {
            final AlertDialog alert = new AlertDialog.Builder(mContext)
                    .setCancelable(true)
                    .setIcon(R.drawable.back)
                    .setTitle("Сообщение:")
                    .setMessage(message)
                    .show();
            // Закрытие диалога по нажатию на картинку
            alert.findViewById(alert.getContext().getResources().getIdentifier("icon", "id", "android"))
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.cancel();
                }
            });
        }
    }

    @Override
    protected final String doInBackground(Void... params) {
        // Nothing was counted, so folders are not touched and no progress is published.
        if (progressMax == 0)  return "";

        // Проверяем наличие папки для фото по номенклатуре
        if (!BitmapStatic.goodsPhotosFolder.exists()) {
            BitmapStatic.goodsPhotosFolder.mkdirs();
            // mkdirs() is followed by an existence check, so a folder that could not be created
            // stops the whole task.
            if (!BitmapStatic.goodsPhotosFolder.exists()) return ""; // если не получается - дальше делать нечего
            // создаем папки для маленьких изображений
            if (BitmapStatic.toomanyphotos) {
                // The i and s subfolders are created only together with a new main folder; an
                // existing folder is assumed to have them already.
                new File(BitmapStatic.goodsPhotosFolder, "i").mkdirs();
                new File(BitmapStatic.goodsPhotosFolder, "s").mkdirs();
            }
        }
        // Проверяем наличие папки для фото клиентов
        if (!BitmapStatic.clientsPhotosFolder.exists()) {
            BitmapStatic.clientsPhotosFolder.mkdirs();
            if (!BitmapStatic.clientsPhotosFolder.exists()) return ""; // если не получается - дальше делать нечего
        }

        Cursor cursor;

        int goodId, value;

        // Cleared before the first goods row; the goods puts overwrite the same three keys on
        // every row.
        contvalues.clear();

        // Получаем downloaded, но не used фото товаров
        cursor = db.getReadableDatabase().rawQuery("SELECT good, name, size FROM goods_photos WHERE name != '' AND name != good", null);
        // oldphotos has one slot per cursor row. value is incremented before any skip, so it
        // always equals the row position, and skipped rows leave a null slot.
        int countoldphotos = cursor.getCount();
        String oldphotos[] = new String[countoldphotos];

        // Переразмерить фото, переместить в папку с именем good и удалить
        value = -1; int progress = 0;
        while (cursor.moveToNext()) {
            value++;
            if (isCancelled()) {
                cursor.close();
                return "";
            }

            File f = new File(BitmapStatic.goodsPhotosFolder, cursor.getString(1)); // name

            // A missing source file is skipped without publishing progress, so the bar can stop
            // short of its maximum.
            if (!f.exists()) continue;

            goodId = cursor.getInt(0);

            // The destination is named by the good id. For example, good 42 gives "42", with "42i"
            // and "42s" beside it, or inside the i/ and s/ subfolders when toomanyphotos is set.
            File newf = new File(BitmapStatic.goodsPhotosFolder, goodId + "");

            //#region Файл назначения удаляем, если он существует
            if (newf.exists()) newf.delete();
            //#endregion

            //#region Копируем файл
            try {
                // Copy errors are swallowed; the existence and length check below decides whether
                // the row goes on.
                BitmapStatic.copyFile(f, newf);
            } catch (Exception e) {}

            // If the copy is missing or empty, the row is skipped before its source is recorded,
            // so the original file is kept.
            if ((!newf.exists()) || (newf.length() == 0)) continue;
            //#endregion

            // Запоминаем старый файл, чтобы удалить его после обработки
            oldphotos[value] = f.getAbsolutePath();
            // The full copy is the input for both variants and is resized in place last, after the
            // variants have been read from it at full size.
            String newfpath = newf.getAbsolutePath();


            //#region Если надо копировать миниатюры
            if (nocut) {
                try {
                    // Делаем миниатюры, копируя
                    File icon = new File(newf.getParent() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + newf.getName() + "i");
                    if (icon.exists()) icon.delete();
                    icon.createNewFile();
                    BitmapStatic.copyFile(newf, icon);

                    File small = new File(newf.getParent() + "/" + (BitmapStatic.toomanyphotos ? "s/" : "") + newf.getName() + "s");
                    if (small.exists()) small.delete();
                    small.createNewFile();
                    BitmapStatic.copyFile(newf, small);
                } catch (Exception e) {}
            } else {
                //#endregion

                //#region Переразмер иконки и миниатюры
                BitmapStatic.ResizeImageFile(newfpath, newf.getParent() + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + newf.getName() + "i", BitmapStatic.iconWidth, BitmapStatic.iconWidth, true);
                // The gallery variant uses galleryImageWidth for both bounds, and the icon above
                // uses iconWidth for both.
                BitmapStatic.ResizeImageFile(newfpath, newf.getParent() + "/" + (BitmapStatic.toomanyphotos ? "s/" : "") + newf.getName() + "s", BitmapStatic.galleryImageWidth, BitmapStatic.galleryImageWidth, true);
                //#endregion

                //#region Переразмер оригинала
                BitmapStatic.ResizeImageFile(newfpath, newfpath, BitmapStatic.fullImageWidth, BitmapStatic.fullImageHeight, false);
            }

            //#endregion

            //#region Пишем в базу и диалог
            contvalues.put("good", goodId);
            // Blanking name makes the row fail the name != '' filter, so it is not processed again
            // on a later run.
            contvalues.put("name", "");
            // The size is stored negated.
            contvalues.put("size", -cursor.getLong(2)); // size
            // Updates every goods_photos row for this good, not only the cursor row.
            db.getWritableDatabase().update("goods_photos", contvalues, "good=" + goodId, null);

            progress++;
            // Published only for rows that completed, with the same counter continuing into the
            // client loop.
            publishProgress(progress);
            //#endregion
        }
        cursor.close();

        //#region Удаляем старый
        for (int i = 0; i < countoldphotos; i++) {
            // Old files are deleted only after the loop, so no source is removed while another row
            // could still need it. Null slots are rows that were skipped.
            if (oldphotos[i] == null || oldphotos[i].length() == 0) continue;
            File j = new File(oldphotos[i]);
            if (j.exists()) j.delete();
        }
        //#endregion

        // Перемещаем фото клиентов, переразмериваем, перемещаем в БД
        cursor = db.getReadableDatabase().rawQuery("SELECT client, magazin, name, size FROM clients_photos WHERE sent = 2", null);
        // Reads columns by index: 0 client, 1 magazin, 2 current file name, 3 size.
        while (cursor.moveToNext()) {
            if (isCancelled()) {
                cursor.close();
                return "";
            }

            File f = new File(BitmapStatic.clientsPhotosFolder, cursor.getString(2)); // name
            if (!f.exists()) continue;

            // For example, client 7 and magazin 3 give the prefix "7_3_". The probe below tries
            // "7_3_0", then "7_3_1", and so on until a name is free.
            String fname = cursor.getString(0) + "_" + cursor.getString(1) + "_";

            File newf = new File(BitmapStatic.clientsPhotosFolder, fname + "0");
            value = 0;
            while (newf.exists()) {
                value++;
                newf = new File(BitmapStatic.clientsPhotosFolder, fname + value);
            }

            // Переименовываем файл в первое свободное имя
            f.renameTo(newf);

            String newfpath = newf.getAbsolutePath();

            //#region Пишем в базу, делаем миниатюру и уменьшаем оригинал
            contvalues.clear();
            //#region Отдаём себе координаты фотки
            contvalues.put("client", cursor.getInt(0));
            contvalues.put("magazin", cursor.getInt(1));
            // The new row holds the renamed file with sent = 1, and the old row, matched by its
            // original name, becomes sent = 3 so it no longer matches the sent = 2 query.
            contvalues.put("name", newf.getName());
            contvalues.put("size", -cursor.getLong(3)); // size
            contvalues.put("sent", 1);
            //#endregion
            //#region Пишем имя в базу
            db.getWritableDatabase().insert("clients_photos", null, contvalues);
            contvalues.clear();
            contvalues.put("sent", 3);
            // Uses the original name from the cursor, because the file itself has already been
            // renamed.
            db.getWritableDatabase().update("clients_photos", contvalues, "name=?", new String[]{cursor.getString(2)});
            //#endregion

            //#region Создаём эскиз
            BitmapStatic.ResizeImageFile(newfpath, newfpath + "i", BitmapStatic.iconWidth, BitmapStatic.iconWidth, true);
            //#endregion

            //#region Переразмерим оригинал
            BitmapStatic.ResizeImageFile(newfpath, newfpath, BitmapStatic.fullImageWidth, BitmapStatic.fullImageHeight, true);
            //#endregion

            progress++;
            // Continues the counter from the goods loop, so the value stays within progressMax.
            publishProgress(progress);
            //#endregion
        }
        cursor.close();

        return "";
    }
}
