/*
 * Uploads four groups of photo files (reports, forms, goods, clients) from one folder as multipart
 * POSTs in a background task. After each file's upload succeeds, it marks that file's row in the
 * local SQLite database. doInBackground first calls getToken, which reads connection data from the
 * agents table, sets kpk_id and fetches token; UploadFile then sends both with every file. The
 * groups run in the fixed order reports, forms, goods, clients, and the first failing file stops
 * the whole run with an error text. Bytes sent across all files build up in current_size, which
 * drives a progress dialog whose maximum is the sum of the four group sizes in kilobytes.
 */
package com.dalriria.agent.Connection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;
import android.util.JsonReader;
import android.view.View;
import android.widget.Toast;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Under AsyncTask, onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and
 * doInBackground on a worker thread. The String result is either the success text or an error text
 * carrying a group number.
 */
@SuppressWarnings("deprecation")
public final class PhotoPush extends AsyncTask<String,Long,String>
{
    private Context context;
    /**
     * Stays 0 until getToken reads extid from the first agents row; it is sent as the kpk form
     * field with every file.
     */
    private int kpk_id = 0;
    /**
     * Stays empty unless getToken finds a token field in the response; UploadFile sends it as the
     * r_code field.
     */
    private String token = "";
    /**
     * Shared by every export method and by onPostExecute; each one clears it before putting its
     * own columns, so columns from an earlier group never reach a later table.
     */
    final private ContentValues contvalues = new ContentValues();
    /**
     * The four group sizes must be in bytes, the same unit as current_size, because progress and
     * maximum are both divided by 1024. A group whose size is 0 is skipped even if its list has
     * names.
     */
    private long reports_size = 0;
    private long forms_size = 0;
    private long goods_size = 0;
    private long clients_size = 0;
    /**
     * Running total of bytes read from all files so far, across groups, not per file; reset in
     * doInBackground after the token step.
     */
    private long current_size = 0;
    /**
     * Each list holds file names resolved against photoDir.
     */
    private ArrayList<String> reports_photos;
    private ArrayList<String> forms_photos;
    private ArrayList<String> goods_photos;
    private ArrayList<String> clients_photos;
    private File photoDir;
    /**
     * May arrive null; the code reopens it through mdbOpenHelper wherever it is needed.
     */
    private SQLiteDatabase db;
    private android.app.ProgressDialog mProgressDialog;

    /**
     * Keeps references to the caller's lists rather than copies, so changing a list before the
     * task runs changes what gets uploaded.
     */
    public PhotoPush(Context contxt,SQLiteDatabase database,File photoDestDir,final ArrayList<String> rep_photos,long rep_size,
                     final ArrayList<String> shnk_photos,long shn_size,final ArrayList<String> goods_photos,long goods_size,
                     final ArrayList<String>clnt_photos,long clnt_photos_size)
    {
        context = contxt;
        db = database;
        photoDir = photoDestDir;
        reports_photos = rep_photos;
        reports_size = rep_size;
        forms_size = shn_size;
        forms_photos = shnk_photos;
        this.goods_photos = goods_photos;
        this.goods_size = goods_size;
        clients_photos = clnt_photos;
        this.clients_size = clnt_photos_size;
    }

    @Override
    protected String doInBackground(String... params)
    {
        // The database must be open before getToken, because getToken queries the agents table
        // through db.
        if(db == null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
        final String error = getToken();
        // Any non-empty return from getToken is an error text, so no file is sent without a token.
        if(error.length() > 0)
            return "Ошибка получения рег.кода: "+error;
        current_size = 0;
        if(db == null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
        try
        {
            // Each group has its own try, so the returned text shows which step failed: №3 for
            // reports, №5 for forms, №4 for goods, №6 for clients. The first exception ends the
            // run and later groups are not attempted.
            if(reports_size > 0) ExportReportPhotos();
        }
        catch(Exception e)
        {
            return "Ошибка выгрузки HTTP №3: "+e.getMessage();
        }
        try
        {
            if(forms_size > 0) ExportFormsPhotos();
        }
        catch(Exception e)
        {
            return "Ошибка выгрузки HTTP №5: "+e.getMessage();
        }
        try
        {
            if(goods_size > 0) ExportGoodsPhotos();
        }
        catch(Exception e)
        {
            return "Ошибка выгрузки HTTP №4: "+e.getMessage();
        }
        try
        {
            if(clients_size > 0) ExportClientsPhotos();
            // Returned only when all four steps finish without an exception. onDismiss compares
            // against this exact text, so both places must change together.
            return "Фото успешно выгружены.";
        }
        catch(Exception e)
        {
            return "Ошибка выгрузки HTTP №6: "+e.getMessage();
        }
    }

    /**
     * Sends each name in forms_photos with type "questionnaires". After each upload that returns
     * an empty error, sets sent=1 on filledforms_answers rows whose answer equals the file name.
     * If a later file fails, rows already updated stay marked.
     */
    private void ExportFormsPhotos()throws Exception
    {
        contvalues.clear();
        contvalues.put("sent", 1); // отправлены
        if(db == null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
        if(photoDir == null) throw new Exception("Нет папки с фото!");
        if(!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
        for(int i = 0;i<forms_photos.size(); i++)
        {
            // Cancellation is checked only between files, so a file whose upload has begun is not
            // stopped by this test.
            if(isCancelled()) throw new Exception("Операция прервана!");
            final File ph = new File(photoDir,forms_photos.get(i));
            // A non-empty return is the error text; an empty one means the server answered 200.
            final String error = UploadFile(ph,"questionnaires");
            if (error.length() > 0)
            {
                throw new Exception(error);
            }
            db.update("filledforms_answers",contvalues,"answer=?",new String[]{forms_photos.get(i)});
        }
    }

    /**
     * Stricter than the other groups: it rejects a null list, skips null names, and aborts on a
     * missing file before opening any connection. Each successful file sets sent=1 on its
     * goods_reports_photos row matched by name.
     */
    private void ExportReportPhotos()throws Exception
    {
        contvalues.clear();
        contvalues.put("sent", 1); // отправлены
        if(db == null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
        if(photoDir == null) throw new Exception("Нет папки с фото!");
        if(!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
        if(reports_photos == null) throw new Exception("Не готов список для выгрузки!");
        for(int i = 0;i<reports_photos.size(); i++)
        {
            if(isCancelled()) throw new Exception("Операция прервана!");
            final String filename = reports_photos.get(i);
            // Null entries are skipped silently and do not count as failures.
            if(filename == null) continue;
            final File ph = new File(photoDir,filename);
            // A missing file aborts the whole group instead of being skipped.
            if (!ph.exists()) throw new Exception("Не найден файл: " + ph.getAbsolutePath());
            final String error = UploadFile(ph, "reports");
            if (error == null) throw new Exception("Не удалось отправить файл: " + ph.getAbsolutePath());

            if (error.length() > 0) throw new Exception(error);
            if(db == null) throw new Exception("Не удалось записать подтверждение об отправке: "+ph.getAbsolutePath());
            db.update("goods_reports_photos",contvalues,"name=?",new String[]{filename});
        }
    }

    /**
     * Sends each goods file with type "goods". It then updates the goods_photos row whose good
     * column equals the file name with ".jpg" removed, for example "125.jpg" matches good=125.
     */
    private void ExportGoodsPhotos()throws Exception
    {
        if(db == null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
        contvalues.clear();
        // name is set to an empty string once before the loop and stays in contvalues for every
        // row, because each pass replaces only size.
        contvalues.put("name", "");
        if(photoDir == null) throw new Exception("Нет папки с фото!");
        if(!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
        for(int i = 0;i<goods_photos.size(); i++)
        {
            if(isCancelled()) throw new Exception("Операция прервана!");
            final File ph = new File(photoDir,goods_photos.get(i));
            final String error = UploadFile(ph, "goods");
            if (error.length() > 0)
            {
                throw new Exception(error);
            }
            // Stores the file length as a negative number, e.g. a 150000-byte file writes size
            // -150000; the length is read after the upload has finished.
            contvalues.put("size", -ph.length());
            db.update("goods_photos", contvalues, "good=" + goods_photos.get(i).replace(".jpg", ""), null);
        }
    }

    /**
     * Sends each clients file with type "clients" and sets sent=3 on its clients_photos row
     * matched by name, a different value from the 1 used by the forms and reports groups.
     */
    private void ExportClientsPhotos()throws Exception
    {
        if(db == null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
        contvalues.clear();
        contvalues.put("sent", 3); // отправлены
        if(photoDir == null) throw new Exception("Нет папки с фото!");
        if(!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
        for(int i = 0;i<clients_photos.size(); i++)
        {
            if(isCancelled()) throw new Exception("Операция прервана!");
            final File ph = new File(photoDir,clients_photos.get(i));
            final String error = UploadFile(ph,"clients");
            if (error.length() > 0)
            {
                throw new Exception(error);
            }
            db.update("clients_photos",contvalues,"name=?",new String[]{clients_photos.get(i)});
        }
    }

    @Override
    protected void onPostExecute(final String result)
    {
        // The progress dialog is dismissed only if it still has a window and is showing, and any
        // exception from dismiss is ignored so the result dialog below is still shown.
        if(mProgressDialog != null && mProgressDialog.getWindow() != null && mProgressDialog.isShowing())
        {
            try{mProgressDialog.dismiss();}catch(Exception e){}
        }
        // Errors are detected by the first six characters: every error text from doInBackground
        // starts with the same six-letter word, and the success text does not.
        if(result.substring(0, 6).equals("Ошибка"))
        {
            final Time now = new Time();
            now.setToNow();
            contvalues.clear();
            // The timestamp uses the local time in the pattern year-month-day hour:minute:second.
            contvalues.put("ddate",now.format("%Y-%m-%d %H:%M:%S"));
            contvalues.put("name",result);
            contvalues.put("sent",0);
            // db was already set at the start of doInBackground, which ran before this method.
            db.insert("connect_errors",null,contvalues);
        }
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setIcon(R.drawable.back)
                .setTitle("Сообщение:")
                .setMessage(result).show();
        // On any result other than the exact success text, a toast is shown first; in every case
        // control then goes to mainActivity.DialogReceivePhotos, so context must be a mainActivity
        // or the cast throws.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
                if(!result.equals("Фото успешно выгружены."))
                {
                    Toast.makeText(context, "Начните работу с выбора маршрута", Toast.LENGTH_SHORT).show();
                }
                ((mainActivity)context).DialogReceivePhotos();
            }
        });
        // The platform "icon" view is looked up after show() so the dialog's views exist; tapping
        // the icon dismisses the dialog, which runs the listener above.
        final int id = dialog.getContext().getResources().getIdentifier("icon", "id", "android");
        dialog.findViewById(id).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sets up a horizontal progress dialog in kilobytes. Example: sizes 2097152, 0, 1048576 and 0
     * bytes give 3145728 bytes, so the maximum is 3072.
     */
    @Override
    protected void onPreExecute()
    {
        mProgressDialog = new android.app.ProgressDialog(context);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("Выгрузка фото (Кб)");
        mProgressDialog.setIcon(R.drawable.back);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax((int)((reports_size+forms_size+goods_size+clients_size)/1024L));
        // Cancelling the dialog cancels the task with interruption. AsyncTask then calls
        // onCancelled instead of onPostExecute, which is why control goes back to
        // mainActivity.DialogReceivePhotos here and not in onPostExecute.
        mProgressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                PhotoPush.this.cancel(true);
                ((mainActivity)context).DialogReceivePhotos();
            }
        });
        mProgressDialog.show();
        // Tapping the title icon calls cancel rather than dismiss, so the cancel listener above
        // runs and the task stops.
        final int id = mProgressDialog.getContext().getResources().getIdentifier("icon", "id", "android");
        mProgressDialog.findViewById(id).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                mProgressDialog.cancel();
            }
        });
    }
    /**
     * Turns the running byte total into kilobytes to match the maximum; e.g. 1572864 bytes shows
     * as 1536.
     */
    @Override
    protected void onProgressUpdate(final Long... progress)
    {
        if(mProgressDialog == null) return;
        mProgressDialog.setProgress((int)(progress[0]/1024L));
    }

    /**
     * Posts one file as multipart form data with the fields r_code (token), kpk (kpk_id), type,
     * and images[] holding the file bytes. Returns "" on HTTP 200, "HTTP Status Code N" plus the
     * server's error body on any other status, or the exception text. The two branches build the
     * same body and differ only in the connection class chosen by SDK level.
     */
    private String UploadFile(final File file, final String type)
    {
        try
        {
            // A random UUID with dashes removed gives a 32-character hex boundary, which is
            // unlikely to occur inside the image bytes.
            final String boundary = UUID.randomUUID().toString().replace("-","");
            if(Build.VERSION.SDK_INT < 26) // старые: HttpURLConnection
            {
                final URL url = new URL("https://images.photo-upload.example/upload_image.php");
                final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                try
                {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("Charset", "UTF-8");
                // Opening the output stream starts the request, so every request property must be
                // set before this line.
                final DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;  name=\"r_code\"" + "\r\n"); // секретный код
                request.writeBytes("\r\n" + token + "\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;  name=\"kpk\"" + "\r\n");
                request.writeBytes("\r\n" + kpk_id + "\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;  name=\"type\"" + "\r\n");
                request.writeBytes("\r\n" + type + "\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"images[]\";filename=\"" + file.getName() + "\"" + "\r\n");
                request.writeBytes("\r\n");
                // Copies the file in chunks of up to 1 << 20 = 1048576 bytes. Each chunk adds to
                // current_size and publishes the new running total, so a 2.5 MB file usually gives
                // about three progress steps.
                final BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(file), 1 << 20);
                try
                {
                int bytesRead;
                byte[] buffer = new byte[1 << 20];
                bytesRead = fileStream.read(buffer);
                // read returns -1 at end of file, which ends the loop.
                while(bytesRead > 0)
                {
                    request.write(buffer, 0, bytesRead);
                    current_size += bytesRead;
                    publishProgress(current_size);
                    bytesRead = fileStream.read(buffer);
                }
                }
                finally
                {
                    fileStream.close();
                }
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary);
                request.flush();
                request.close();

                // Waits for the server's answer after the body is closed; any status other than
                // 200, including other 2xx codes, counts as a failure.
                final int responseCode = conn.getResponseCode();
                if(responseCode != 200)
                {
                    InputStream is = null;
                    final StringBuilder sb = new StringBuilder();
                    try
                    {
                        is = conn.getErrorStream();
                        // The error body is read as UTF-8 in chunks of 1 << 13 = 8192 characters
                        // and returned to the caller so it appears in the dialog and in
                        // connect_errors.
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1 << 13);
                        int cnt;
                        final char[] cbuf = new char[1 << 13];
                        cnt = bufferedReader.read(cbuf);
                        while(cnt > 0)
                        {
                            sb.append(cbuf, 0, cnt);
                            cnt = bufferedReader.read(cbuf);
                        }
                        bufferedReader.close();
                    }
                    finally
                    {
                        if(is != null) is.close();
                    }
                    conn.disconnect();
                    return "HTTP Status Code " + responseCode + "\n" + sb.toString();
                }
                conn.disconnect();
                }
                finally
                {
                    conn.disconnect();
                }
            }
            else // https
            {
                // Builds the same request as the branch above on HttpsURLConnection; a change to
                // the form fields must be made in both branches.
                final URL url = new URL("https://images.photo-upload.example/upload_image.php");
                final HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                try
                {
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("Charset", "UTF-8");
                final DataOutputStream request = new DataOutputStream(conn.getOutputStream());
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;  name=\"r_code\"" + "\r\n"); // секретный код
                request.writeBytes("\r\n" + token + "\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;  name=\"kpk\"" + "\r\n");
                request.writeBytes("\r\n" + kpk_id + "\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;  name=\"type\"" + "\r\n");
                request.writeBytes("\r\n" + type + "\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"images[]\";filename=\"" + file.getName() + "\"" + "\r\n");
                request.writeBytes("\r\n");
                // Same chunked copy as above; current_size keeps growing across files, so the
                // progress bar advances across groups.
                final BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(file), 1 << 20);
                try
                {

                int bytesRead;
                final byte[] buffer = new byte[1 << 20];
                bytesRead = fileStream.read(buffer);
                while(bytesRead > 0)
                {
                    request.write(buffer, 0, bytesRead);
                    current_size += bytesRead;
                    publishProgress(current_size);
                    bytesRead = fileStream.read(buffer);
                }
                }
                finally
                {
                    fileStream.close();
                }
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary);
                request.flush();
                request.close();

                // Same status handling as the branch above: only 200 counts as success.
                final int responseCode = conn.getResponseCode();
                if(responseCode != 200)
                {
                    InputStream is = null;
                    final StringBuilder sb = new StringBuilder();

                    try
                    {
                        is = conn.getErrorStream();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1 << 13);
                        int cnt;
                        final char[] cbuf = new char[1 << 13];
                        cnt = bufferedReader.read(cbuf);
                        while(cnt > 0)
                        {
                            sb.append(cbuf, 0, cnt);
                            cnt = bufferedReader.read(cbuf);
                        }
                        bufferedReader.close();
                    }
                    finally
                    {
                        if(is != null) is.close();
                    }
                    conn.disconnect();
                    return "HTTP Status Code " + responseCode + "\n" + sb.toString();
                }
                conn.disconnect();
                }
                finally
                {
                    conn.disconnect();
                }
            }
            // The empty string is the success signal; the export methods treat any non-empty
            // return as an error.
            return "";
        }
        catch(Exception e)
        {
            // getMessage can be null, and toString then still gives at least the exception class
            // name, so callers never get an empty text on failure.
            return e.getMessage() != null?e.getMessage():e.toString();
        }
    }

    /**
     * Reads usestring and extid from the first agents row, takes db_id and a password out of
     * usestring, and sends them in a GET query. It then reads the token field of the JSON reply
     * into token. Returns "" on success, or an error text.
     */
    private String getToken()
    {
        try
        {
            String usestring = "";
            final Cursor cur = db.rawQuery("SELECT usestring, extid FROM agents", null);
            // Only the first row is used; if the table is empty, usestring stays empty and the
            // check below reports no connection data.
            if(cur.moveToFirst())
            {
                usestring = cur.getString(0);
                kpk_id = cur.getInt(1);
            }
            cur.close();
            if((usestring == null)||(usestring.length() == 0)) return "нет данных для подключения";
            // db_id is the text after ";user=au" up to the next ";", and the password is
            // everything after ";password=" to the end. Example: "x;user=au42;password=p&q" gives
            // db_id "42" and password "p&q", which the encoding below turns into "p%26q".
            String db_id = usestring.substring(usestring.indexOf(";user=au") + 8);
            String db_pass = db_id.substring(db_id.indexOf(";password=") + 10);
            db_id = db_id.substring(0, db_id.indexOf(";"));
            // The password is URL-encoded because it goes into the query string; db_id is added as
            // it is.
            db_pass = URLEncoder.encode(db_pass, "UTF-8");
            if(Build.VERSION.SDK_INT < 26) // старые: HttpURLConnection
            {
                final URL url = new URL("https://images.photo-upload.example/get_token.php?db_id="+db_id+"&db_pass="+db_pass);
                final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                final int responseCode = conn.getResponseCode();
                // A non-200 answer returns the status and error body, and the token stays unset.
                if(responseCode != 200)
                {
                    InputStream is = null;
                    final StringBuilder sb = new StringBuilder();
                    try
                    {
                        is = conn.getErrorStream();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1 << 13);
                        int cnt;
                        final char[] cbuf = new char[1 << 13];
                        cnt = bufferedReader.read(cbuf);
                        while(cnt > 0)
                        {
                            sb.append(cbuf, 0, cnt);
                            cnt = bufferedReader.read(cbuf);
                        }
                        bufferedReader.close();
                    }
                    finally
                    {
                        if(is != null) is.close();
                    }
                    conn.disconnect();
                    return "HTTP Status Code " + responseCode + "\n" + sb.toString();
                }
                InputStream in = conn.getInputStream();

                // android.util.JsonReader exists only from API 11, so older systems find the token
                // by plain text search instead.
                if(android.os.Build.VERSION.SDK_INT < 11)
                {
                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1 << 13);
                    sb.setLength(0);
                    int cnt;
                    final char[] cbuf = new char[1 << 13];
                    cnt = bufferedReader.read(cbuf);
                    while(cnt > 0)
                    {
                        sb.append(cbuf, 0, cnt);
                        cnt = bufferedReader.read(cbuf);
                    }
                    bufferedReader.close();
                    // {"token":"...","db_id":"...","db_pass":"..."}

                    final int pos = sb.indexOf("{\"token\":\"");
                    if (pos != -1)
                    {
                        // Example: a body starting with {"token":"abc","db_id":… becomes
                        // abc","db_id":…, the next quote is at index 3, and token becomes "abc".
                        // If the prefix is not found, token stays unchanged.
                        sb.delete(0, pos + "{\"token\":\"".length());
                        final int epq = sb.indexOf("\"");
                        token = sb.substring(0, epq);
                    }
                }
                else
                {
                    // Walks the top-level object, keeps the string under "token" and skips every
                    // other value, so field order does not matter.
                    final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    reader.beginObject();
                    while(reader.hasNext())
                    {
                        final String name = reader.nextName();
                        if(name.equals("token"))
                        {
                            token = reader.nextString();
                        }
                        else
                        {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                }
                if(in != null)in.close();
                conn.disconnect();
            }
            else // https
            {
                // Same token request and parsing as the branch above, built on HttpsURLConnection.
                final URL url = new URL("https://images.photo-upload.example/get_token.php?db_id="+db_id+"&db_pass="+db_pass);
                final HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                final int responseCode = conn.getResponseCode();
                if(responseCode != 200)
                {
                    InputStream is = null;
                    final StringBuilder sb = new StringBuilder();

                    try
                    {
                        is = conn.getErrorStream();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1 << 13);
                        int cnt;
                        final char[] cbuf = new char[1 << 13];
                        cnt = bufferedReader.read(cbuf);
                        while(cnt > 0)
                        {
                            sb.append(cbuf, 0, cnt);
                            cnt = bufferedReader.read(cbuf);
                        }
                        bufferedReader.close();
                    }
                    finally
                    {
                        if(is != null) is.close();
                    }
                    conn.disconnect();
                    return "HTTP Status Code " + responseCode + "\n" + sb.toString();
                }
                final InputStream in = conn.getInputStream();
                // The same fallback for systems below API 11 as in the branch above.
                if(Build.VERSION.SDK_INT < 11)
                {
                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1 << 13);
                    sb.setLength(0);
                    int cnt;
                    final char[] cbuf = new char[1 << 13];
                    cnt = bufferedReader.read(cbuf);
                    while(cnt > 0)
                    {
                        sb.append(cbuf, 0, cnt);
                        cnt = bufferedReader.read(cbuf);
                    }
                    bufferedReader.close();
                    // {"token":"...","db_id":"...","db_pass":"..."}
                    final int pos = sb.indexOf("{\"token\":\"");
                    if (pos != -1)
                    {
                        sb.delete(0, pos + "{\"token\":\"".length());
                        final int epq = sb.indexOf("\"");
                        token = sb.substring(0, epq);
                    }
                }
                else
                {
                    final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    reader.beginObject();
                    while(reader.hasNext())
                    {
                        final String name = reader.nextName();
                        if(name.equals("token"))
                        {
                            token = reader.nextString();
                        }
                        else
                        {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                }
                if(in != null)in.close();
                conn.disconnect();
            }
            // Success is reported even when no token field was found, in which case uploads go
            // ahead with an empty token.
            return "";
        }
        catch(Exception e)
        {
            // Same rule as in UploadFile: the error text is never empty, so doInBackground's
            // length test catches every failure.
            return e.getMessage() != null?e.getMessage():e.toString();
        }
    }
}
