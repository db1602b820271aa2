/*
 * Rebuilds the photo_tree table in the background. It lists every pricelist, empties photo_tree,
 * then walks each pricelist's group hierarchy recursively from parent "0". A group gets one row
 * holding its id, the pricelist and its amount when at least one good directly under it has a
 * small photo file on disk. The spinner's message is updated per pricelist. Any exception becomes
 * the message shown in an alert.
 */
package com.dalriria.agent.Photo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.view.View;

import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class BitmapPhotoTree extends AsyncTask<Void, String, String> {
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private SQLiteOpenHelper db;
    private final ContentValues contvalues = new ContentValues();

    public BitmapPhotoTree(Context context) {
        this.mContext = context;
        this.db = mdbOpenHelper.getInstance(context);
    }

    @Override
    protected final void onPreExecute() {
        // Засимулировать прогрессбар
        mProgressDialog = new ProgressDialog(mContext);
        // Not cancelable, and doInBackground does not poll isCancelled(), so the rebuild always
        // runs to its end or to an exception.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Подготовка дерева фото ...");
        mProgressDialog.show();
    }

    @Override
    protected final void onProgressUpdate(String... progress) {
        mProgressDialog.setMessage(progress[0]);
    }

    @Override
    protected final void onPostExecute(String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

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
    protected final String doInBackground(Void... params)
    {
        try {
            // An empty string means success, and onPostExecute then shows no alert.
            fillPhotoTree();
            return "";
        } catch (Exception e) {
            // getMessage() can be null, and onPostExecute's null check then also skips the alert.
            return e.getMessage();
        }
    }

    private void fillPhotoTree()
    {
        String[] pricelists;

        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid FROM pricelists", null);
        pricelists = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            // The cursor position is the array index, so pricelists keeps the query's row order.
            pricelists[cursor.getPosition()] = cursor.getString(0);
        }
        cursor.close();

        // Очищаем дерево фото
        db.getWritableDatabase().beginTransaction();
        // The clear commits in its own transaction, before any pricelist is rebuilt.
        db.getWritableDatabase().delete("photo_tree", null, null);
        try {
            db.getWritableDatabase().setTransactionSuccessful();
        } finally {
            db.getWritableDatabase().endTransaction();
        }

        for (int i = 0; i < pricelists.length; i++) {

            publishProgress("Подготовка дерева фото " + (i + 1) + " из " + pricelists.length);

            // Each pricelist commits separately. If an exception is thrown, earlier pricelists
            // stay written and the rest are not built.
            db.getWritableDatabase().beginTransaction();

            try {
                addParentToPhotoTree(pricelists[i], "0", "0");
                db.getWritableDatabase().setTransactionSuccessful();
            } finally {
                db.getWritableDatabase().endTransaction();
            }
        }
    }

    /**
     * parent is the group being scanned and amount is its own amount, which is stored on the row
     * recorded for that group. The root call uses "0" for both.
     */
    private void addParentToPhotoTree(String pricelist, String parent, String amount) {
        ArrayList<String> groups = new ArrayList<>();
        HashMap<String, String> groupsamounts = new HashMap<>();
        // The LEFT JOIN with COALESCE gives '' for goods without a goods_photos row. Ordering by
        // isgroup DESC returns every subgroup before any good.
        Cursor cursor = db.getReadableDatabase().rawQuery("" +
                "SELECT goods_pricelists.good, isgroup, amount, " +
                "COALESCE( goods_photos.good, '') AS photo FROM goods_pricelists " +
                "LEFT JOIN (SELECT good FROM goods_photos) AS goods_photos " +
                "ON goods_pricelists.good = goods_photos.good " +
                "WHERE pricelist=? AND parent=? " +
                "ORDER BY isgroup DESC, info ASC, namelow ASC", new String[]{pricelist, parent});
        while (cursor.moveToNext()) {
            if (cursor.getInt(1) > 0) {
                groups.add(cursor.getString(0));
                groupsamounts.put(cursor.getString(0), cursor.getString(2));
            } else {
                String photoname = cursor.getString(3);
                if (photoname != null && photoname.trim().length() > 0) {
                    // Only the small "s" file is checked, in the s/ subfolder when toomanyphotos
                    // is set.
                    File f = new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + (BitmapStatic.toomanyphotos ? "s/" : "") + photoname + "s");
                    if (f.exists()) {
                        contvalues.clear();
                        contvalues.put("good", parent);
                        contvalues.put("pricelist", pricelist);
                        contvalues.put("amount", amount);
                        db.getWritableDatabase().insert("photo_tree", null, contvalues);
                        // One row per group is enough. Because groups sort first, breaking here
                        // never loses a subgroup still to be collected.
                        break;
                    }
                }
            }
        }
        cursor.close();

        for (String group : groups) {
            // Recursion depth follows the depth of the group hierarchy, and each subgroup passes
            // its own amount down.
            addParentToPhotoTree(pricelist, group, groupsamounts.get(group));
        }
    }

}
