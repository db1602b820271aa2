/*
 * This is an AsyncTask that uploads four groups of local photos to an FTP server and marks each
 * uploaded photo as sent in the local SQLite database. doInBackground connects and logs in, then
 * runs the report, form, goods and client exports in that fixed order. Each export enters a server
 * folder named after the local photo directory, uploads its list file by file through UploadFile,
 * updates the matching table row and appends a track_log entry. All exports share one FTPClient,
 * the running byte counter current_size and the reusable contvalues. onPreExecute sizes a kilobyte
 * progress dialog from the four sizes, and onPostExecute closes it, records failures in
 * connect_errors and shows the returned message.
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
import android.text.format.Time;
import android.view.View;
import android.widget.Toast;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.mdbTrackOpenHelper;
import com.dalriria.agent.mdbOpenHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Params are not read. Each Long progress value is the cumulative number of bytes sent. The String
 * result is the message shown to the user, and every failure message starts with the word that
 * onPostExecute checks for.
 */
public final class FTP_OUT extends AsyncTask<String, Long, String> {
	/**
	 * Divisor that turns byte counts into the kilobyte units of the progress dialog; for example,
	 * 3,145,728 bytes shows as 3072.
	 */
	private final int KILOBYTE = 1024;
	private Context context;
	private SQLiteDatabase db;
	private File photoDir;
	private ProgressDialog mProgressDialog;
	/**
	 * server may carry a path after its first slash, which doInBackground splits off as the
	 * starting remote directory.
	 */
	private String server, login, password, path_goods, path_clients, control_encoding;
	private int port;
	/**
	 * Sizes are in bytes. A group whose size is 0 or less is skipped entirely, even if its list is
	 * not empty. current_size is one running total across all groups.
	 */
	private long reports_size, forms_size, goods_size, clients_size, current_size;
	private FTPClient ftpClient;
	private ArrayList<String> reports_photos, forms_photos, goods_photos, clients_photos;
	/**
	 * Public switches that must be set before execute(). large_buffer selects 1 MiB buffers, and
	 * second_metod routes uploads through the streaming UploadFile2.
	 */
	public boolean large_buffer = false; 
	public boolean second_metod = false; 
	/**
	 * Shared row values: each export clears and refills them before its updates, and onPostExecute
	 * reuses them for the error row.
	 */
	private final ContentValues contvalues = new ContentValues();
   /**
    * Stays "0" when the agents table has no rows.
    */
   private String agent_extid = "0";
    /**
     * server_prms is read by position: 0 server, 1 login, 2 password, 3 goods path, 4 clients
     * path, 5 control encoding, 6 port. The photo lists are kept as given and read later on the
     * background thread.
     */
    public FTP_OUT(Context context, SQLiteDatabase db, File photoDir, String[] server_prms, 
    		ArrayList<String> reports_photos, long reports_size,
    		ArrayList<String> forms_photos, long forms_size,
    		ArrayList<String> goods_photos, long goods_size,
    		ArrayList<String> clients_photos, long clients_size) {
    	this.reports_size = 0;
		this.forms_size = 0;
		this.goods_size = 0;
		this.clients_size = 0;
		this.current_size = 0;
    	this.context = context;
        this.db = db;
        this.photoDir = photoDir;
        this.server = server_prms[0];
        this.login = server_prms[1];
        this.password = server_prms[2];
        this.path_goods = server_prms[3];
        this.path_clients = server_prms[4];
        this.control_encoding = server_prms[5];
        this.port = 0;
        // For example, " 2121 " gives 2121, while an empty or non-numeric value gives 0, which
        // later makes connect use the client's default port.
        try {this.port = Integer.parseInt(server_prms[6].trim());} catch (Exception ex) {this.port = 0;}
        this.reports_photos = reports_photos;
        this.reports_size = reports_size;
        this.forms_photos = forms_photos;
        this.forms_size = forms_size;
        this.goods_photos = goods_photos;
        this.goods_size = goods_size;
        this.clients_photos = clients_photos;
        this.clients_size = clients_size;
    }

   
    /**
     * Returns at the first failure, so later groups are not attempted, while rows already marked
     * as sent in earlier groups stay marked. The finally block closes the socket on every path,
     * including early returns.
     */
    @Override
    /*
     * Ошибка подключения FTP №
     * Ошибка выгрузки FTP №
     * Ошибка отключения FTP
     * Фото успешно выгружены.
     */
    protected String doInBackground(String... params) {
    	ftpClient = new FTPClient();
    	try {
    	// The control encoding is applied before connect, so it covers the login and path commands
    	// as well. It is skipped when empty.
    	if (control_encoding.length()>0) ftpClient.setControlEncoding(control_encoding);
    	//проверяем server, если в server есть слэш, все, что справа, в path_forms, слева в server
        String path_forms = "";
        // Only the first slash splits the value; for example, "host.example/in/photos" gives
        // server "host.example" and path_forms "in/photos".
        int slashidx = server.indexOf("/");
        if (slashidx != -1) {
        	path_forms = server.substring(slashidx+1);
        	server = server.substring(0, slashidx);
        }
    	try {
    		if ((port>0)) { 
    			ftpClient.connect(server, port);
    		} else {
	    		ftpClient.connect(server);	
    		}
    		if (!ftpClient.login(login, password)) {
    			return "Ошибка подключения FTP №2: неверное имя пользователя или пароль.";
        	}
    		// path_forms becomes the base working directory. Every export creates its folders
    		// relative to it and climbs back with "..", so the next group starts from the same
    		// place.
    		if ((path_forms.length()>0) && (!ftpClient.changeWorkingDirectory(path_forms))) {
    			return "Ошибка подключения FTP №2: не удалось перейти в каталог: "+path_forms;
    		}	
    		// Binary type keeps JPEG bytes from being changed by ASCII line-ending conversion.
    		// Passive mode has the client open the data connections.
    		ftpClient.enterLocalPassiveMode();
       		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    	   	if (large_buffer) {
    	   		ftpClient.setBufferSize(1024*1024);
    	   	} else {
    	   		// A buffer size of 0 leaves the client to use its default buffer.
    	   		ftpClient.setBufferSize(0);
    	   	}
    	} catch (Exception ex) {
    		return "Ошибка подключения FTP №2: "+ex.getLocalizedMessage();
    	}
    	
        current_size = 0;
    	// db may have been passed as null to the constructor, so it is opened lazily here and
    	// again in each export.
    	if (db==null) db = mdbOpenHelper.getInstance(this.context).getWritableDatabase();
    	// Only the first agents row is used as the id on all track_log entries.
    	Cursor cursor = db.rawQuery("SELECT extid FROM agents", null);
        if (cursor.moveToFirst()) {
        	agent_extid = cursor.getString(0);
        }
    	cursor.close();
    	try {
            ContentValues values = new ContentValues();
            values.put("id", agent_extid);
            values.put("info", "ftp push begin");
            values.put("ddate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
            mdbTrackOpenHelper.getInstance(context).getWritableDatabase().insert("track_log", null, values);
	    } catch (Exception ex) {}
    	
     	// The number in each error message identifies the group: 3 reports, 5 forms, 4 goods, 6
     	// clients.
     	try {
	        if (reports_size>0) this.ExportReportPhotos();
    	} catch (Exception ex) {
    		return "Ошибка выгрузки FTP №3: "+ex.getMessage();
	    }  		
        try {
            if (forms_size>0) this.ExportFormsPhotos();
        } catch (Exception ex) {
        	return "Ошибка выгрузки FTP №5: "+ex.getMessage();
	    }
        try {
            if (goods_size>0) this.ExportGoodsPhotos();
        } catch (Exception ex) {
        	return "Ошибка выгрузки FTP №4: "+ex.getMessage();
	    }
        
        try {
            if (clients_size>0) this.ExportClientsPhotos();
        } catch (Exception ex) {
        	return "Ошибка выгрузки FTP №6: "+ex.getMessage();
	    }

        try {
        	// Logout is attempted only while the connection is still open. A refused logout is
        	// reported as an error; the connection is still closed on the way out.
        	if ((ftpClient.isConnected()) && (!ftpClient.logout())) return "Ошибка отключения FTP.";
        	ftpClient.disconnect();
        } catch (Exception ex) {
        	return "Ошибка отключения FTP: "+ex.getLocalizedMessage();
        }
    	try {
            ContentValues values = new ContentValues();
            values.put("id", agent_extid);
            values.put("info", "ftp push end");
            values.put("ddate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
            mdbTrackOpenHelper.getInstance(context).getWritableDatabase().insert("track_log", null, values);
	    } catch (Exception ex) {}
        return "Фото успешно выгружены.";
    	} finally {
    		// Runs after every return above. Disconnect errors are ignored because a result has
    		// already been chosen.
    		if (ftpClient.isConnected()) try {ftpClient.disconnect();} catch (Exception ex) {}
    	}
    }


    /**
     * Uploads form-answer photos into a folder named after photoDir under the current remote
     * directory. Each filledforms_answers row whose answer equals the file name gets sent=1. No
     * local existence check is made, so a missing file surfaces as the upload's error message.
     */
    private final void ExportFormsPhotos() throws Exception {
    	
    	contvalues.clear();
        contvalues.put("sent", 1);
    	if (db==null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
     	if (photoDir == null) throw new Exception("Нет папки с фото!");
    	if (!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
     	if (ftpClient==null) throw new Exception("Отсутствует соединение!");
	    // Tries the folder first and creates it only if entering fails. The result of
	    // makeDirectory is ignored; the second changeWorkingDirectory decides whether to throw.
	    if (!ftpClient.changeWorkingDirectory(photoDir.getName())) {
	       ftpClient.makeDirectory(photoDir.getName());
	    	if (!this.ftpClient.changeWorkingDirectory(photoDir.getName())) throw new Exception("Не удалось создать папку на сервере.");
	    }	
	    String res;
	    for (int i = 0; i<forms_photos.size(); i++) {
       		if (this.isCancelled()) {
         		throw new Exception("Операция прервана!");
       		}
       		res = UploadFile(new File(photoDir, forms_photos.get(i)));
       		if (res.length()>0) throw new Exception(res);
			// The row is marked only after a successful upload. A failure therefore leaves that
			// photo and every later one unmarked, and they can be sent again on the next run.
			db.update("filledforms_answers", contvalues, "answer=?", new String[]{forms_photos.get(i)});
            try {
                ContentValues values = new ContentValues();
                values.put("id", agent_extid);
                values.put("info", "ftp push "+ forms_photos.get(i));
                values.put("ddate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
                mdbTrackOpenHelper.getInstance(context).getWritableDatabase().insert("track_log", null, values);
            } catch (Exception ex) {}
       	}
	    ftpClient.changeWorkingDirectory("..");
    }
   
    /**
     * Uploads report photos, marking goods_reports_photos rows by name with sent=1. Null names are
     * skipped, and a missing local file aborts the whole group.
     */
    private final void ExportReportPhotos() throws Exception  {
    	contvalues.clear();
        contvalues.put("sent", 1);
        if (db==null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
	    if (photoDir == null) throw new Exception("Нет папки с фото!");
	    if (!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
	    if (ftpClient==null) throw new Exception("Отсутствует соединение!");
	    if (!ftpClient.changeWorkingDirectory(photoDir.getName())) {
	       ftpClient.makeDirectory(photoDir.getName());
	    	if (!this.ftpClient.changeWorkingDirectory(photoDir.getName())) throw new Exception("Не удалось создать папку на сервере.");
	    }	
	    
	    if (reports_photos==null) throw new Exception("Не готов список для выгрузки!");
	    String name, res;
	    File file;
	    for (int i = 0; i<reports_photos.size(); i++) {
      		//Проверка на прерывание
       		if (this.isCancelled()) {
       		  throw new Exception("Операция прервана!");
       		}
       		name = reports_photos.get(i);
       		if (name == null) continue; 
       		file = new File(photoDir, name);
       		if (!file.exists()) throw new Exception("Не найден файл: "+file.getAbsolutePath());
       		
       		res = UploadFile(file);
       		if (res==null) throw new Exception("Не удалось отправить файл: "+file.getAbsolutePath());
       		if (res.length()>0) throw new Exception(res);
       		if (db==null) throw new Exception("Не удалось записать поддтверждение об отправке: "+file.getAbsolutePath());
			db.update("goods_reports_photos", contvalues, "name=?", new String[]{name});
			try {
                ContentValues values = new ContentValues();
                values.put("id", agent_extid);
                values.put("info", "ftp push "+ reports_photos.get(i));
                values.put("ddate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
                mdbTrackOpenHelper.getInstance(context).getWritableDatabase().insert("track_log", null, values);
            } catch (Exception ex) {}
       	}
	    if (ftpClient==null) throw new Exception("Потеряно соединение!");
	    ftpClient.changeWorkingDirectory("..");
    }   
    
    /**
     * Uploads goods photos and, for each one sent, clears name and stores the negated file size in
     * its goods_photos row. For example, a 48,213-byte "1532.jpg" updates the row where good=1532
     * with size -48213.
     */
    private final void ExportGoodsPhotos() throws Exception {
    	if (db==null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
    	contvalues.clear();
        contvalues.put("name", "");
    	File file;
     	if (photoDir == null) throw new Exception("Нет папки с фото!");
    	if (!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
     	if (ftpClient==null) throw new Exception("Отсутствует соединение!");
     	//перейти в папку сервера, если задано
      	if ((path_goods != null) && (path_goods.length()>0) ) {
		   if (!ftpClient.changeWorkingDirectory(path_goods)) {
		      ftpClient.makeDirectory(path_goods);
		      if (!ftpClient.changeWorkingDirectory(path_goods)) throw new Exception("Путь к фото товаров на сервере не найден.");
		   }	
      	}
      	//перейти в папку для выгрузки
	    if (!ftpClient.changeWorkingDirectory(photoDir.getName())) {
	       ftpClient.makeDirectory(photoDir.getName());
	    	if (!ftpClient.changeWorkingDirectory(photoDir.getName())) throw new Exception("Не удалось создать папку на сервере.");
	    }	
	    
	    String res;
	    for (int i = 0; i<goods_photos.size(); i++) {
       		//Проверка на прерывание
       		if (this.isCancelled()) {
         		throw new Exception("Операция прервана!");
       		}
            
    		
    		file = new File(photoDir, goods_photos.get(i));
    		res = UploadFile(file);
    		if (res.length()>0) throw new Exception(res);
			
    		// The size is overwritten on every pass because contvalues is shared across
    		// iterations.
    		contvalues.put("size", -file.length());
    		// The condition is built from the file name with ".jpg" removed, so names are expected
    		// to be a good id plus that extension.
    		db.update("goods_photos", contvalues, "good="+goods_photos.get(i).replace(".jpg", ""), null);
            try {
                ContentValues values = new ContentValues();
                values.put("id", agent_extid);
                values.put("info", "ftp push "+ goods_photos.get(i));
                values.put("ddate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
                mdbTrackOpenHelper.getInstance(context).getWritableDatabase().insert("track_log", null, values);
            } catch (Exception ex) {}
       	}
	    ftpClient.changeWorkingDirectory("..");
	    // The second ".." is taken only when path_goods was entered, which returns to the base
	    // directory before the client export runs.
	    if (path_goods.length()>0) ftpClient.changeWorkingDirectory("..");
    }
    
    /**
     * Same flow as the goods export, using the path_clients folder. Each clients_photos row
     * matched by name is marked with sent=3.
     */
    private final void ExportClientsPhotos() throws Exception {
    	if (db==null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
     	contvalues.clear();
        contvalues.put("sent", 3);
     	if (photoDir == null) throw new Exception("Нет папки с фото!");
    	if (!photoDir.exists()) throw new Exception("Не найдена папка с фото: "+photoDir.getAbsolutePath());
     	if (ftpClient==null) throw new Exception("Отсутствует соединение!");
     	//если указана папка каталога
		if (path_clients!=null && path_clients.length()>0) {
		//перейти в папку сервера
		   if (!ftpClient.changeWorkingDirectory(path_clients)) {
		      ftpClient.makeDirectory(path_clients);
		      if (!ftpClient.changeWorkingDirectory(path_clients)) throw new Exception("Путь к фото точек на сервере не найден.");
		   }	
		}
	    if (!ftpClient.changeWorkingDirectory(photoDir.getName())) {
	       ftpClient.makeDirectory(photoDir.getName());
	    	if (!ftpClient.changeWorkingDirectory(photoDir.getName())) throw new Exception("Не удалось создать папку на сервере.");
	    }	

	    String res;
	    for (int i = 0; i<clients_photos.size(); i++) {
       		//Проверка на прерывание
       		if (this.isCancelled()) {
         		throw new Exception("Операция прервана!");
       		}
    		res = UploadFile(new File(photoDir, clients_photos.get(i)));
    		if (res.length()>0) throw new Exception(res);
			db.update("clients_photos", contvalues, "name=?", new String[]{clients_photos.get(i)});
            try {
                ContentValues values = new ContentValues();
                values.put("id", agent_extid);
                values.put("info", "ftp push "+ clients_photos.get(i));
                values.put("ddate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
                mdbTrackOpenHelper.getInstance(context).getWritableDatabase().insert("track_log", null, values);
            } catch (Exception ex) {}
       	}
		ftpClient.changeWorkingDirectory("..");
		// Climbs out of path_clients only when it was entered, mirroring the goods export.
		if (path_clients.length()>0)  ftpClient.changeWorkingDirectory("..");
    }
   
    //Показ диалога
    @Override
	protected void onPostExecute(final String result) {
    	// A cancelled task adds its own track_log entry before the dialogs are handled.
    	if (isCancelled()) {
    		try {
                ContentValues values = new ContentValues();
                values.put("id", agent_extid);
                values.put("info", "ftp push cancelled");
                values.put("ddate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
                mdbTrackOpenHelper.getInstance(context).getWritableDatabase().insert("track_log", null, values);
    		} catch (Exception ex) {}
    	}
        // Each check guards the dismiss against a dialog that is already closed or detached from
        // its window.
        if (mProgressDialog != null) {
        	if (mProgressDialog.getWindow()!=null) {
        		if (mProgressDialog.isShowing()) {
        			try {
        				mProgressDialog.dismiss();	
        			} catch (Exception ex) {}
        		}
        	}
        }
	    
	    // Failure messages are also saved in connect_errors, stamped with the device's local time
	    // and sent=0.
	    if (result.substring(0,6).equals("Ошибка")) {
	    	Time now = new Time();
			now.setToNow();
			contvalues.clear();
			contvalues.put("ddate", now.format("%Y-%m-%d %H:%M:%S"));
			contvalues.put("name", result);
			contvalues.put("sent",0);
			if (db==null) db = mdbOpenHelper.getInstance(context).getWritableDatabase();
			db.insert("connect_errors", null, contvalues);
		 }
	    // The user must see the result. Dismissing it hands control back to
	    // mainActivity.DialogReceivePhotos, so context must be that activity.
	    final AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(true).
		    setIcon(R.drawable.back).setTitle("Сообщение:").setMessage(result).show();
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
	    	@Override
	    	public void onDismiss(DialogInterface arg0) {
	    		if (!result.equals("Фото успешно выгружены.")){
	    			Toast.makeText(context, "Начните работу с выбора маршрута", Toast.LENGTH_SHORT).show();
	    		}
	    		((mainActivity)context).DialogReceivePhotos();
            }
        });
   	    // Looks up the platform's dialog icon view by name so that tapping the icon closes the
   	    // message.
   	    View titleView = dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android"));
        titleView.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                  dialog.dismiss();
             }
        });        
	}

	@Override
	protected void onPreExecute() {
	   // Built here on the UI thread before doInBackground starts. Cancelling it with back or with
	   // the icon cancels the task.
	   mProgressDialog = new ProgressDialog(context);
	   mProgressDialog.setCancelable(true);
	   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	   mProgressDialog.setTitle("Выгрузка фото (Кб)");
	   mProgressDialog.setIcon(R.drawable.back);
	   mProgressDialog.setProgress(0);
       // The maximum is the sum of the four group sizes in kilobytes; for example, 2,097,152 + 0 +
       // 524,288 + 0 bytes gives 2560.
       mProgressDialog.setMax((int)((this.reports_size+this.forms_size+this.goods_size+this.clients_size)/KILOBYTE));
       // cancel(true) sets the flag that each export loop checks before its next file. That file
       // then throws, which ends doInBackground.
       mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			//задача завершена
			cancel(true);
			((mainActivity)context).DialogReceivePhotos();
		}
       });
       mProgressDialog.show();
       View titleView = mProgressDialog.findViewById(mProgressDialog.getContext().getResources().getIdentifier("icon", "id", "android"));
       titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 mProgressDialog.cancel();
            }
       });        
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// The dialog is created in onPreExecute; the check skips updates when it is absent.
		if (mProgressDialog==null) return;
	    // Integer division truncates, so the bar moves only by whole kilobytes.
	    mProgressDialog.setProgress((int)(values[0]/KILOBYTE));
	}

	/**
	 * Returns "" on success or a non-empty message, which the exports turn into an exception. The
	 * file is stored under its own name in the current remote directory. With the default method,
	 * progress advances by the whole file length only after the server accepts it.
	 */
	private String UploadFile(File file) {
		String result = "";
		if (file==null) return "Нет файла!";
		if (ftpClient==null) return "Потеряна связь с FTP сервером!";  
		if (second_metod) return UploadFile2(file);
		InputStream input = null;
		boolean res;
		try {
			input = new BufferedInputStream(new FileInputStream(file));
            res = ftpClient.storeFile(file.getName(), input);
            input.close();
			if (!res) {
				result = "Не удалось передать файл.";
            } else {
            	current_size += file.length();
            	this.publishProgress(current_size);
			}
		} catch (Exception ex) {
			// Some exceptions have no message, so their class text is used instead, which keeps
			// the result non-empty.
			result = ex.getMessage() != null ? ex.getMessage() : ex.toString(); 
			if (input != null) try {input.close();} catch (Exception e) {}
   		}
		return result;
	}
	
	//метод с выгрузкой в поток
	private String UploadFile2(File file) {
		// The streaming method writes the file through storeFileStream and reports progress after
		// every chunk. For example, a 20,000-byte file with 8192-byte buffers reports +8192, +8192
		// and +3616.
		String result = "";
		// Uses 1 MiB buffers when large_buffer is set, otherwise 8 KiB, for both the file read and
		// the data connection.
		int buff_size = large_buffer ? 1024*1024 : 8192;
		InputStream filein = null;
		OutputStream fileout = null;
   		try {
			filein = new FileInputStream(file);
	        fileout = ftpClient.storeFileStream(file.getName());
		    BufferedInputStream in = new BufferedInputStream(filein, buff_size);
			BufferedOutputStream out = new BufferedOutputStream(fileout, buff_size);
	        byte[] buffer = new byte[buff_size];
	        int n = in.read(buffer);
	        while (n>0) {
	            out.write(buffer,0,n);
	            current_size += n;
	        	this.publishProgress(current_size);
	            n = in.read(buffer);
	        }
	        // The data stream must be closed before completePendingCommand. Closing it ends the
	        // transfer, which lets the server send its final reply that the command then reads.
	        out.close();
	        if (fileout != null) {
	        	fileout.close();
	        }
	        in.close();
	        filein.close();
	        // A transfer can write every byte and still fail if the server's final reply is not a
	        // success.
	        if (!ftpClient.completePendingCommand()) result = "Не удалось передать файл.";
		} catch (Exception ex) {
			result = ex.getMessage() != null ? ex.getMessage() : ex.toString(); 
			if (filein != null) try {filein.close();} catch (Exception e) {}
			if (fileout != null) try {fileout.close();} catch (Exception e) {}
   		}
		return result;
	}
	
	
}
