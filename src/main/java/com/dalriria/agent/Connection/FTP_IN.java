/*
 * Downloads product and client photos from an FTP server on a background thread and records what
 * arrived in a local SQLite database. The constructor takes the connection settings and the
 * expected file names and sizes. doInBackground connects, then runs a goods pass and a clients
 * pass; each lists a server directory and fetches files whose name and size match, through
 * DownloadFile or DownloadFile2. Both passes add to one running byte count, which drives the
 * progress dialog built in onPreExecute. onPostExecute logs any message starting with "Ошибка" to
 * connect_errors and shows the result together with the names never matched.
 */
package com.dalriria.agent.Connection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.Time;
import android.view.View;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

//
// Класс закачки изображений с FTP сервера в AsyncTask
//
public final class FTP_IN extends AsyncTask<String, Long, String>
{
	private SQLiteDatabase db;
    private final ContentValues contvalues = new ContentValues();
    private Context context;
	private FTPClient ftpClient;
    private ProgressDialog mProgressDialog;
    private final int KILOBYTE = 1024;
    /**
     * goods_notfound and clients_notfound start as copies of goods and clients, and each matched
     * name is removed from them, so whatever remains at the end is reported as not found.
     */
    private ArrayList<String> goods, clients, goods_notfound, clients_notfound, total_photos;
    private ArrayList<Long> goods_size, clients_size;
    /**
     * current_size accumulates the bytes written across both passes and is reported through
     * publishProgress.
     */
    private long goods_size_total, clients_size_total, current_size = 0L;
    private String server, login, password, path_goods, path_clients, control_encoding;
    private int port;

    /**
     * Both flags are read in doInBackground and DownloadFile, so they must be set before execute
     * is called.
     */
    public boolean large_buffer = false, second_metod = false;
    //второй метод закачки - через поток retrieveFileStream (DownloadFile2)

	public FTP_IN(Context ctx, SQLiteDatabase dbase, String[] s, ArrayList<String> g, ArrayList<Long> g_size,  
			long g_total, ArrayList<String> c, ArrayList<Long> c_size, long c_total, ArrayList<String> total) 
    {
		context = ctx;
		db = dbase;
        // s is read by position: server, login, password, goods path, clients path, control
        // encoding, port.
        server = s[0];
        login = s[1];
        password = s[2];
        path_goods = s[3];
        path_clients = s[4];
        control_encoding = s[5];
        // A missing or non-numeric port, such as "21a", becomes 0, which makes doInBackground
        // connect on the default port.
        try { port = Integer.parseInt(s[6].trim()); } catch (Exception e) { port = 0; }
        goods = g;
        goods_size = g_size;
        goods_size_total = g_total;
        // The clone is a separate list, so removing matched names leaves goods intact for the
        // counts in the result text.
        goods_notfound = (ArrayList<String>) g.clone();
        clients = c;
        clients_size = c_size;
        clients_size_total = c_total;
        clients_notfound = (ArrayList<String>) c.clone();
        total_photos = total;
    }
	
    @Override
    protected final String doInBackground(String... args) 
    {
        ftpClient = new FTPClient();
        try {
        String path = "/";
        if (control_encoding.length() > 0)
          ftpClient.setControlEncoding(control_encoding);
        // The server string may carry a start directory: "host/photos/new" gives server "host" and
        // path "/photos/new"; without a slash the path stays "/".
        int i = server.indexOf("/");
        if (i != -1)
        {
          path = server.substring(i);
          server = server.substring(0, i);
        }
        try
        {
          if(port > 0)
            ftpClient.connect(server, port);
          else
            ftpClient.connect(server);
          if (!ftpClient.login(login, password))
            return "Ошибка подключения FTP №3: неверное имя пользователя или пароль.";
          if (!ftpClient.changeWorkingDirectory(path)) 
            return "Ошибка подключения FTP №4: не удалось перейти в каталог: " + path;

          // Passive mode and binary type are set after login and before any listing or transfer,
          // so image bytes arrive unchanged.
          ftpClient.enterLocalPassiveMode();
          ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
          // large_buffer selects a 1 MB transfer buffer; otherwise 0 is passed.
          if (large_buffer)
            ftpClient.setBufferSize(1024 * 1024);
          else
            ftpClient.setBufferSize(0);
        }
        catch (Exception ex)
        {
            return "Ошибка подключения FTP №2: " + ex.getLocalizedMessage();
        }

        // Reset so that progress starts from zero on each run.
        current_size = 0L;
        try
        {
          // The goods pass also runs when only total photos are requested, because those files are
          // looked up in the same goods directory.
          if(goods_size_total > 0 || total_photos.size() > 0)
          {
            ImportGoodsPhotos();
            // ImportGoodsPhotos changes into path_goods, which may be relative, so the start path
            // is restored before the clients pass resolves path_clients.
            if (!ftpClient.changeWorkingDirectory(path)) 
              return "Ошибка подключения FTP №5: не удалось перейти в каталог: " + path;
          }
        }
        catch(Exception e)
        {
          return "Ошибка загрузки FTP №3: " + e.getMessage();
        }

        try
        {
          if(clients_size_total > 0)
          {
            ImportClientsPhotos();
            if (!ftpClient.changeWorkingDirectory(path)) 
              return "Ошибка подключения FTP №6: не удалось перейти в каталог: " + path;
          }
        }
        catch(Exception e)
        {
          return "Ошибка загрузки FTP №4: " + e.getMessage();
        }

        try
        {
          // Logout is attempted only while connected. A failed logout returns an error; the
          // connection is still closed on the way out.
          if (ftpClient.isConnected() && !ftpClient.logout()) 
            return "Ошибка отключения FTP.";
          ftpClient.disconnect();
        }
        catch (Exception ex)
        {
          return "Ошибка отключения FTP: " + ex.getLocalizedMessage();
        }
        
        // Each count is the listed names minus those left unmatched; for example, 10 goods with 3
        // left gives "7 из 10".
        String result = "Успешно загружены фото:";
        if(goods_size_total > 0)
        {
          result += "\nтоваров: " + (goods.size() - goods_notfound.size()) + " из " + goods.size();
        }
        if(clients_size_total > 0)
        {
          result += "\nточек: " + (clients.size() - clients_notfound.size()) + " из " + clients.size();
        }
   		
   		return result;
        } finally {
          // Closes the connection on every early return as well as on success.
          if (ftpClient.isConnected()) try {ftpClient.disconnect();} catch (Exception ex) {}
        }
    }
    
    /**
     * Walks the goods directory listing. A file whose name is in goods and whose size equals the
     * expected size is downloaded, unless a local copy of that length already exists; either way,
     * the negated size is stored in goods_photos. Names not in goods but present in total_photos
     * go to ImportTotalPhoto. Any download error is thrown, which aborts the pass.
     */
    private void ImportGoodsPhotos() throws Exception
    {
    	int i, index;
    	File downloadFile;
    	
    	String errors;
        
        // contvalues is shared with other methods, so it is cleared before reuse.
        contvalues.clear();
        // An empty path_goods lists the current start directory instead.
        if (path_goods.length() > 0 && !ftpClient.changeWorkingDirectory(path_goods)) 
          throw new Exception("Путь к фото товаров на сервере не найден.");
        FTPFile files[] = ftpClient.listFiles();
        FTPFile ftpFile;
        for(i=0; i<files.length; i++)
        {
        	// Cancellation is checked once per file; the exception becomes an error string in
        	// doInBackground.
        	if (this.isCancelled()) throw new Exception("Операция прервана!");
        	ftpFile = files[i];
        	
        	index = goods.indexOf(ftpFile.getName());
    		if(index == -1) 
          {
            index = total_photos.indexOf(ftpFile.getName());
            if(index != -1)
              ImportTotalPhoto(total_photos.get(index));
    			  continue;
          }

    		// проверяем размер файла
    		if(goods_size.get(index) != ftpFile.getSize()) continue;
    		
    		downloadFile = new File(BitmapStatic.goodsPhotosFolder, goods.get(index));
    		// A local copy of the expected length is kept without a transfer, and current_size is
    		// not increased for it.
    		if(!downloadFile.exists() || downloadFile.length() != goods_size.get(index))
    		{
	    	    errors = DownloadFile(downloadFile);
	     		if(errors.length() > 0) throw new Exception(errors);
    		}
            // The stored size is negated, so 5120 bytes is written as -5120.
            contvalues.put("size", -files[i].getSize());
     		db.update("goods_photos", contvalues, "name=?", new String[] { goods.get(index) });
    		
     		goods_notfound.remove(goods_notfound.indexOf(goods.get(index)));
    	}
    }
    
    /**
     * Total photos are always fetched again: any existing copy is deleted first, and after the
     * download the local length is written as text into totals.photo_size.
     */
    private void ImportTotalPhoto(String tp) throws Exception
  {
    final File downloadFile = new File(BitmapStatic.goodsPhotosFolder, tp);
    if(downloadFile.exists()) downloadFile.delete();
    String errors = DownloadFile(downloadFile);
    if(errors.length() > 0) throw new Exception(errors);
    db.execSQL("UPDATE totals SET photo_size=? WHERE photo=?", new String[] { downloadFile.length() + "", tp });
  }
    
    /**
     * Same name and size matching as the goods pass, but every match is downloaded without
     * checking for a local copy. Each matched row in clients_photos gets size 0, which is put into
     * contvalues once before the loop.
     */
    private void ImportClientsPhotos() throws Exception
    {
    	File downloadFile;
    	int i, index;
    	
    	contvalues.clear();
    	contvalues.put("size", 0);
        if (path_clients.length() > 0 && ! ftpClient.changeWorkingDirectory(path_clients)) 
          throw new Exception("Путь к фото точек на сервере не найден.");
        FTPFile files[] = ftpClient.listFiles();
        FTPFile ftpFile;
        for(i=0; i<files.length; i++)
        {
        	if (this.isCancelled()) throw new Exception("Операция прервана!");
        	ftpFile = files[i];
        	
        	index = clients.indexOf(ftpFile.getName());
    		if(index == -1) continue;
    		
    		if(clients_size.get(index) != ftpFile.getSize()) continue;
    		    		
    		downloadFile = new File(BitmapStatic.clientsPhotosFolder, clients.get(index));

    	    String errors = DownloadFile(downloadFile);
     		if(errors.length() > 0) throw new Exception(errors);
     		
            db.update("clients_photos", contvalues, "name=?", new String[] { clients.get(index) });
     		
     		clients_notfound.remove(clients_notfound.indexOf(clients.get(index)));
    	}
    }
    
    @Override
    protected final void onPostExecute(String result)
    {
    	// The dialog may already be closed or have lost its window; an error from dismiss is
    	// ignored.
    	if(mProgressDialog != null && mProgressDialog.getWindow() != null)
     	  if(mProgressDialog.isShowing())
     	 	try { mProgressDialog.dismiss(); } catch (Exception e) {}
     	
     	// Every failure string built in doInBackground begins with "Ошибка", which is exactly six
     	// characters long, so this prefix test separates failures from the success text.
     	if(result.substring(0, 6).equals("Ошибка"))
     	{
       		final Time now = new Time();
       		now.setToNow(); 
        	contvalues.clear();
            contvalues.put("ddate", now.format("%Y-%m-%d %H:%M:%S"));
            contvalues.put("name", result);
            contvalues.put("sent", 0);
            db.insert("connect_errors", null, contvalues);
     	}
     	
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
      	.setIcon(R.drawable.back)
    	.setTitle("Сообщение:");
    	
    	// With nothing unmatched, only the message is shown. Otherwise a list is shown: the result
    	// first, then the unmatched goods, then the unmatched clients. For example, 2 goods and 1
    	// client give [result, g0, g1, c0].
    	if(goods_notfound.size() + clients_notfound.size() == 0)
    	{
    		alertDialog.setMessage(result);
    	}
    	else
    	{
    		int i1, i2 = goods_notfound.size();
    		CharSequence[] list = new CharSequence[i2 + clients_notfound.size() + 1];
    		list[0] = result;
    		for(i1=0; i1<i2; i1++)
    			list[i1 + 1] = goods_notfound.get(i1);
    		for(i1=0; i1<clients_notfound.size(); i1++)
    			list[i2 + i1 + 1] = clients_notfound.get(i1);

    		alertDialog.setItems(list, null);
    	}
    	
    	final AlertDialog dialog = alertDialog.show();
	    // The listener casts context to mainActivity, so the task must be created with that
	    // activity as its context.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
     	{
    		//при закрытии окна - проверяем вновь поступившие фото
    		@Override
			public void onDismiss(DialogInterface arg0)  
			{
    			((mainActivity) context).CheckNewPhotos();
			}
		});
	    // добавляем обработчик нажатия на иконку
	    dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) {
	            // Tapping the title icon closes the dialog, which also runs the dismiss listener
	            // above.
	            dialog.dismiss();
	        }
	    });
    }
    
    @Override
    protected final void onPreExecute() 
    {
    	mProgressDialog = new ProgressDialog(context);
    	mProgressDialog.setCancelable(true);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mProgressDialog.setTitle("Загрузка фото (Кб)");
    	mProgressDialog.setIcon(R.drawable.back);
    	mProgressDialog.setProgress(0);
    	// The maximum is in kilobytes, so 3,145,728 bytes gives 3072; onProgressUpdate divides by
    	// the same KILOBYTE, so the scales match.
    	mProgressDialog.setMax((int) ((goods_size_total + clients_size_total) / KILOBYTE));
    	mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
    	{
			@Override
			public void onCancel(DialogInterface arg0) 
			{
		        // The per-file isCancelled checks in both import loops stop the work after this
		        // call.
		        cancel(true);
		        
		        //при закрытии окна - проверяем вновь поступившие фото
    			((mainActivity) context).CheckNewPhotos();
			}
		});
    	mProgressDialog.show();
    	// Here a tap on the icon calls cancel(), which fires the cancel listener above, whereas in
    	// the result dialog a tap only dismisses.
    	mProgressDialog.findViewById(mProgressDialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() 
     	{
			@Override
			public void onClick(View arg0) {
				mProgressDialog.cancel();
			}
		});
    }

    @Override
    protected final void onProgressUpdate(Long... progress) 
    {
    	if(mProgressDialog == null) return;
    	
    	mProgressDialog.setProgress((int) (progress[0] / KILOBYTE));
    }    

	/**
	 * Returns "" on success or an error text otherwise. It fetches the file of the same name from
	 * the current FTP directory into downloadFile and, once the transfer completes, advances
	 * progress by the local file length.
	 */
	private final String DownloadFile(File downloadFile)
    {
		if(downloadFile == null) return "Нет файла!";
		
		if(ftpClient == null) return "Потеряна связь с FTP сервером!";
		
		if(second_metod) return DownloadFile2(downloadFile);
		
		OutputStream outputStream = null;
		try 
		{
			outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
	        boolean success = ftpClient.retrieveFile(downloadFile.getName(), outputStream);
	        // The stream is closed before downloadFile.length is read, so buffered bytes are
	        // flushed and the length is complete.
	        outputStream.close();
	        if (success == false) 
	   		 return "Не удалось получить файл: " + downloadFile.getName();
	        else
	       	{
	       		current_size += downloadFile.length();
	            //progress listener
	       		publishProgress(current_size);       		
	        }
		}
		catch (Exception e)
    	{
   		 // A failure while closing is ignored so that the original message is returned; when
   		 // getMessage is null, toString is used instead.
   		 if (outputStream != null) try {outputStream.close();} catch (Exception ex) {}
   		 return e.getMessage() != null ? e.getMessage() : e.toString();
        }	
    	return "";
    }
	
	/**
	 * Copies from retrieveFileStream in chunks of 1 MB or 8 KB and publishes progress after each
	 * chunk, so the dialog moves during a large file.
	 */
	private final String DownloadFile2(File downloadFile)
	{
	    int bufferSize = (large_buffer ? 1024 * 1024 : 8 * 1024);
		
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try
		{
		    inputStream = ftpClient.retrieveFileStream(downloadFile.getName());
		    outputStream = new FileOutputStream(downloadFile);
			BufferedInputStream bufferedIn = new BufferedInputStream(inputStream, bufferSize);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(outputStream, bufferSize);
			
	        byte[] buffer = new byte[bufferSize];
	        int readCount = bufferedIn.read(buffer);
	        while (readCount > 0) {
	            bufferedOut.write(buffer, 0, readCount);
	            current_size += readCount;
	            //progress listener
	       		publishProgress(current_size);
	            readCount = bufferedIn.read(buffer);
	        }

	        bufferedOut.close();
	        outputStream.close();
		    bufferedIn.close();
		    if(inputStream != null) inputStream.close();
		    
		    // completePendingCommand reads the server's final reply for the transfer. It has to
		    // come after the streams are closed, or the control connection is out of step for the
		    // next command.
		    if (!ftpClient.completePendingCommand()) 
		     return "Не удалось получить файл.";
		}
		catch (Exception e)
	    {
	   		 if (inputStream != null) try {inputStream.close();} catch (Exception ex) {}
	   		 if (outputStream != null) try {outputStream.close();} catch (Exception ex) {}
	   		 return e.getMessage() != null ? e.getMessage() : e.toString();
	    }
		
	    return ""; 
	}
}
