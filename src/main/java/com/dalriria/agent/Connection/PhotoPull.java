package com.dalriria.agent.Connection;

import android.app.Activity;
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
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public final class PhotoPull extends AsyncTask<String, Long, String> {
	
	//константы
	private final int KILOBYTE = 1024;

	//ссылки
	private Context context;
	private SQLiteDatabase db;
	private final ArrayList<String> goods, clients;									//полученные списки имен фото для скачивания
	private final ArrayList<Long> goods_size, clients_size;
	private long goods_size_total, clients_size_total;
	private ArrayList<String> goods_notfound, clients_notfound;						//список не загруженных файлов - изначально все, по ходу загрузки из него удаляются скачанные
	private final ContentValues contvalues = new ContentValues();
	private ProgressDialog mProgressDialog;

	//прочее
	private String token = "";
	private long current_size = 0;

	
	//Конструктор
	public PhotoPull(Context context, SQLiteDatabase db, 
			ArrayList<String> goods, ArrayList<Long> goods_size, long goods_size_total, 
			ArrayList<String> clients, ArrayList<Long> clients_size, long clients_size_total) {
		this.context = context;
		this.db = db;
		
		this.goods = goods;
		this.goods_size = goods_size;
		this.goods_size_total = goods_size_total;
		goods_notfound = (ArrayList<String>)this.goods.clone();		//список не загруженных файлов
		
		this.clients = clients;
		this.clients_size = clients_size;
		this.clients_size_total = clients_size_total;
		clients_notfound = (ArrayList<String>)this.clients.clone();
	}
	
	
	//Функция, которая выполняет все необходимые операции в отдельном потоке
	@Override
    protected final String doInBackground(String... params) {
		String errstr = getToken();
		if (errstr.length() > 0)
			return "Ошибка получения рег.кода: " + errstr;
		current_size = 0;
		
		try {
			if (goods_size_total > 0)			//загрузка фото товаров
				ImportGoodsPhotos();
		}
		catch (Exception e) {
			return "Ошибка загрузки HTTP №3: " + e.getMessage();
		}
		
		try {
			if (clients_size_total > 0)			//загрузка фото точек
				ImportClientsPhotos();
		}
		catch (Exception e) {
			return "Ошибка загрузки HTTP №4: " + e.getMessage();
		}
		
		String txttoast = "Успешно загружены фото:";
		if (goods_size_total > 0)
			txttoast += "\nтоваров: " + (goods.size() - goods_notfound.size()) + " из " + goods.size();
		if (clients_size_total > 0)
			txttoast += "\nточек: " + (clients.size() - clients_notfound.size()) + " из " + clients.size();
		return txttoast;
	}


	
	//Загрузка фото товаров
	private final void ImportGoodsPhotos() throws Exception {
		//используемые переменные
		File fphoto;
		String name;
		Long photo_size;
		String istr;
		
		contvalues.clear();
		
		//сохраняем фото на устройстве и пишем размер фото на телефоне в базу
		for (int i = 0; i < goods.size(); i++) {
			//прерывание?
			if (isCancelled())
				throw new Exception("Операция прервана!");

			name = goods.get(i);		//имя загруженного файла
			photo_size = goods_size.get(i);
			fphoto = new File(BitmapStatic.goodsPhotosFolder, name);		//куда загрузили эту фото
			
			//проверим существует ли на устройстве такое фото с таким же размером?
			if (fphoto.exists() && (fphoto.length() == photo_size)) {
				//пишем свой его размер (с минусом - пока это будет служить флагом, что фото уже успешно загружено на устройство и оно актуальное)
				contvalues.put("size", -photo_size);
				db.update("goods_photos", contvalues, "name=?", new String[]{name});
				//удаляем его из списка не загруженных
				goods_notfound.remove(goods_notfound.indexOf(name));

				continue;										//и переходим на следующую итерацию
			}
			
			//если такого фото нет или оно изменилось - закачиваем
			istr = DownloadFile(fphoto, "goods_photos");
			if (istr.length() > 0) {							//не получилось - была какая то ошибка
				if (istr.startsWith("HTTP Status Code "))		//ошибка связана с отсутствием такого фото на сервере
					goods_notfound.set(goods_notfound.indexOf(name), name + "\n" + istr);		//добавляем его в список ненайденных (с уточнением для кого данная ошибка)
				else
					throw new Exception(istr);
			}
			else if (fphoto.exists() && (fphoto.length() > 0)) {	//получилось - тогда удаляем его из списка не загруженных
				//пишем свой его размер (с минусом - пока это будет служить флагом, что фото уже успешно загружено на устройство и оно актуальное)
				contvalues.put("size", -photo_size);
				db.update("goods_photos", contvalues, "name=?", new String[]{name});
				//и удаляем его из списка не загруженных
				goods_notfound.remove(goods_notfound.indexOf(name));
			}
		}
	}
	

	
	//Загрузка фото точек
	private final void ImportClientsPhotos() throws Exception {
		//используемые переменные
		File fphoto;
		String name;
		Long photo_size;
		String istr;
		
		contvalues.clear();
		contvalues.put("size", 0);								//сбросим его. 0 - потому что эта база не проверяется на размер
		
		//сохраняем фото на устройстве и пишем размер фото на телефоне в базу
		for (int i = 0; i < clients.size(); i++) {
			if (isCancelled())						//прерывание?
				throw new Exception("Операция прервана!");

			name = clients.get(i);		//имя загруженного файла
			photo_size = clients_size.get(i);
			fphoto = new File(BitmapStatic.clientsPhotosFolder, name);		//куда загрузить это фото

			//закачиваем фото по адресу
			istr = DownloadFile(fphoto, "clients_photos");
			if (istr.length() > 0) {							//не получилось - была какая то ошибка
				if (istr.startsWith("HTTP Status Code "))		//ошибка связана с отсутствием такого фото на сервере
					clients_notfound.set(clients_notfound.indexOf(name), name + "\n" + istr);		//добавляем его в список ненайденных
				else
					throw new Exception(istr);		//выбрасываем ошибку посерьезней
			}
			//получилось - тогда удаляем его из списка не загруженных
			else if (fphoto.exists() && (fphoto.length() != 0)) {	//получилось
				db.update("clients_photos", contvalues, "name=?", new String[]{name});
				clients_notfound.remove(clients_notfound.indexOf(name));
			}
		}
	}
	
	

	//После выполнения
	@Override
    protected final void onPostExecute(String result) {
        if ((mProgressDialog != null) && (mProgressDialog.getWindow() != null) && mProgressDialog.isShowing()) {
        	try {
                mProgressDialog.dismiss();
            } 
        	catch (Exception e) {} 
        }
        
        //заголовок итогового сообщения
        String str = "Сообщение:";
    	
        
    	//если результат - ошибка, записываем ее в базу
	 	String errbase = result.substring(0, 6);
		if (errbase.equals("Ошибка")) {
			Time today = new Time();		//берем текущее время
			today.setToNow();	
			contvalues.clear();		
			contvalues.put("ddate",today.format("%Y-%m-%d %H:%M:%S"));
			contvalues.put("name", result);
			contvalues.put("sent", 0);
			db.insert("connect_errors", null, contvalues);
		}
        
        //выводим итоговую картинку по полученным данным
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
		.setIcon(R.drawable.back)
	    .setTitle(str);
        
    	//если все удалось загрузить
    	if (goods_notfound.size() + clients_notfound.size() == 0)
    		alertDialog.setMessage(result);
    	//если где то были ошибки
    	else {
    		CharSequence[] item = new CharSequence[goods_notfound.size() + clients_notfound.size() + 1];
    		item[0] = result;
    		for (int i = 0; i < goods_notfound.size(); i++)
    			item[i+1] = goods_notfound.get(i);
    		for (int i = 0; i < clients_notfound.size(); i++)
    			item[i + goods_notfound.size() + 1] = clients_notfound.get(i);
        	alertDialog.setItems(item, null);
    	}
        
        //выводим итоговую картинку по полученным данным
        final AlertDialog dialog = alertDialog.show();					//в итоговом диалоге после его закрытия
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface arg0){
            	((mainActivity)context).CheckNewPhotos();			//тут же пытаемся загрузить остальные фото, если они еще не загружены
            }
        });
        
        //настройка диалога для возможности его закрытия нажатием по лого
        int imageId = dialog.getContext().getResources().getIdentifier("icon", "id", "android");
	    View image = dialog.findViewById(imageId);
	    image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
	    });
    }

	
	
	
	//---------------------------------------------------------------------
	//Перед выполнением задания
	//Функции для создания прогрессбара при работе с фото
	@Override
    protected final void onPreExecute() {
		//создание текста прогрессбара
		mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
        mProgressDialog.setTitle("Загрузка фото (Кб)");
        mProgressDialog.setIcon(R.drawable.back);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax((int) ((goods_size_total + clients_size_total) / KILOBYTE));
        
        //при нажатии в прогрессбаре на кнопку отмены
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
     	
            @Override
            public void onCancel(DialogInterface arg0) {
            	cancel(true);
            	((mainActivity)context).CheckNewPhotos();			//тут же пытаемся загрузить остальные фото
            }
        });
        
        mProgressDialog.show();
      	//настройка для возможности отмены нажатием по лого
      	int imageId = mProgressDialog.getContext().getResources().getIdentifier("icon", "id", "android");
  		View image = mProgressDialog.findViewById(imageId);
  		image.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
              	mProgressDialog.cancel();
              }
  		});
    }
	
	
	//индикатор закачки (вызывается функцией publishProgress())
	@Override
	protected final void onProgressUpdate(Long... progress) {
		if (mProgressDialog == null)
			return;
		mProgressDialog.setProgress((int)(progress[0] / KILOBYTE));
	}
	//---------------------------------------------------------------------
	
	
	
	
	//Функция закачки фото с сервера
	private final String DownloadFile(File fphoto, String dir) { 
		if (fphoto == null)
			return "Нет файла!";
		
		try {
			if (Build.VERSION.SDK_INT < 26) {		//до 8й версии Android используем HttpURLConnection
				URL url = new URL("https://media.example/images/" + URLEncoder.encode(token, "UTF-8") + "/" + URLEncoder.encode(dir, "UTF-8") + "/" + URLEncoder.encode(fphoto.getName(), "UTF-8"));
				//создаем соединение с url
				HttpURLConnection cn = (HttpURLConnection)url.openConnection();
				cn.setConnectTimeout(3000);
				cn.setUseCaches(false);
				cn.setDoInput(true);
				cn.setRequestMethod("GET");
	
				//если соединение прошло, получаем ответ сервера о загрузке
				int responseCode = cn.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
				    int l;
					StringBuilder sb = new StringBuilder();
				    InputStream errorstream = cn.getErrorStream();
				    if (errorstream != null) {
			        BufferedReader bReader = new BufferedReader(new InputStreamReader(errorstream, "UTF-8"), 8192);
					char[] buffer = new char[8192];
				    do {
				    	l = bReader.read(buffer);
				    	if (l > 0)
				    		sb.append(buffer, 0, l);
				    } while (l > 0);
					bReader.close();
				    }
				    if (errorstream != null)
				        errorstream.close();
				    cn.disconnect();
				    return "HTTP Status Code " + responseCode + "\n" + sb.toString();
				}
				
				//запускаем потоки
		        int bufferSize = 1024 * 1024;
				BufferedInputStream in = null;
				BufferedOutputStream writer = null;
				boolean done = false;
				try {
					in = new BufferedInputStream(cn.getInputStream(), bufferSize);
					writer = new BufferedOutputStream(new FileOutputStream(fphoto.getAbsoluteFile()), bufferSize);
					
					int readed;
					byte[] bb = new byte[bufferSize];
					//чтение и запись файла
					do {
		    			readed = in.read(bb);
		    			if (readed > 0) {
		    				writer.write(bb, 0, readed);
		    				publishProgress(current_size += readed);
		    			}
		    		} while (readed > 0);
					
					writer.flush();
					
					writer.close();
					done = true;
				}
				finally {
					if (writer != null)
						try { writer.close(); } catch (Exception ex) {}
					if (in != null)
						try { in.close(); } catch (Exception ex) {}
					cn.disconnect();		//закрываем соединение
					if (!done && (writer != null))
						fphoto.delete();
				}
			}
			else {							//с 8й версии используем HTTPS
				URL url = new URL("https://media.example/images/" + URLEncoder.encode(token, "UTF-8") + "/" + URLEncoder.encode(dir, "UTF-8") + "/" + URLEncoder.encode(fphoto.getName(), "UTF-8"));
				//создаем соединение с url
				HttpsURLConnection cn = (HttpsURLConnection)url.openConnection();
				cn.setConnectTimeout(3000);
				cn.setUseCaches(false);
				cn.setDoInput(true);
				cn.setRequestMethod("GET");
	
				//если соединение прошло, получаем ответ сервера о загрузке
				int responseCode = cn.getResponseCode();
				if (responseCode != HttpsURLConnection.HTTP_OK) {
				    int l;
					StringBuilder sb = new StringBuilder();
				    InputStream errorstream = cn.getErrorStream();
				    if (errorstream != null) {
			        BufferedReader bReader = new BufferedReader(new InputStreamReader(errorstream, "UTF-8"), 8192);
					char[] buffer = new char[8192];
				    do {
				    	l = bReader.read(buffer);
				    	if (l > 0)
				    		sb.append(buffer, 0, l);
				    } while (l > 0);
					bReader.close();
				    }
				    if (errorstream != null)
				        errorstream.close();
				    cn.disconnect();
				    return "HTTP Status Code " + responseCode + "\n" + sb.toString();
				}
				
				//запускаем потоки
		        int bufferSize = 1024 * 1024;
				BufferedInputStream in = null;
				BufferedOutputStream writer = null;
				boolean done = false;
				try {
					in = new BufferedInputStream(cn.getInputStream(), bufferSize);
					writer = new BufferedOutputStream(new FileOutputStream(fphoto.getAbsoluteFile()), bufferSize);
					
					int readed;
					byte[] bb = new byte[bufferSize];
					//чтение и запись файла
					do {
		    			readed = in.read(bb);
		    			if (readed > 0) {
		    				writer.write(bb, 0, readed);
		    				publishProgress(current_size += readed);
		    			}
		    		} while (readed > 0);
					
					writer.flush();
					
					writer.close();
					done = true;
				}
				finally {
					if (writer != null)
						try { writer.close(); } catch (Exception ex) {}
					if (in != null)
						try { in.close(); } catch (Exception ex) {}
					cn.disconnect();		//закрываем соединение
					if (!done && (writer != null))
						fphoto.delete();
				}
			}
		}
		catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	
		return "";
	}
	
	
	
	//Получение токена (по строке подключения с именем пользователя и паролем)
	private String getToken() {
		String usestring;
		try {
			//находим строку подключения - берем ее из первой записи таблицы
			Cursor cursor = db.rawQuery("SELECT usestring, extid FROM agents",null);		
			usestring = "";
			if (cursor.moveToFirst()) 
				usestring = cursor.getString(0);
			cursor.close();
			
			if ((usestring == null) || usestring.length() == 0)
				return "нет данных для подключения";

			//исходная строка в usestring содержит в себе информацию о нужной нам сейчас строке подключения
			//она вытаскивается поиском подстрок
			usestring = usestring.substring(usestring.indexOf(";user=au") + 8);
			String dbpassword = usestring.substring(usestring.indexOf(";password=") + 10);
			String dbname = usestring.substring(0,usestring.indexOf(";"));

			if (Build.VERSION.SDK_INT < 26) {		//до 8й версии Android используем HttpURLConnection
				// Create URL
				URL endpoint = new URL("https://media.example/get_token.php?db_id=" + URLEncoder.encode(dbname, "UTF-8") + "&db_pass=" + URLEncoder.encode(dbpassword, "UTF-8"));
				HttpURLConnection myConnection = (HttpURLConnection)endpoint.openConnection();
				myConnection.setUseCaches(false);
				myConnection.setDoInput(true);
				myConnection.setRequestMethod("GET");
	
				//если соединение прошло, получаем данные токена
				int responseCode = myConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
				    int l;
					StringBuilder sb = new StringBuilder();
				    InputStream errorstream = myConnection.getErrorStream();
				    if (errorstream != null) {
			        BufferedReader bReader = new BufferedReader(new InputStreamReader(errorstream, "UTF-8"), 8192);
					char[] buffer = new char[8192];
				    do {
				    	l = bReader.read(buffer);
				    	if (l > 0)
				    		sb.append(buffer, 0, l);
				    } while (l > 0);
					bReader.close();
				    }
				    if (errorstream != null)
				        errorstream.close();
				    myConnection.disconnect();
					Activity activity = (Activity) context;
		      	   	final StringBuilder sbf = sb;
		      	   	final int responseCodef = responseCode;
		      	   	activity.runOnUiThread(new Runnable() {
		      	   		public void run() {
		      	   			Toast.makeText(context, "HTTP Status Code " + responseCodef + "\n" + sbf.toString(), Toast.LENGTH_SHORT).show();
		      	   		}
		      	   	});
				    return "HTTP Status Code " + responseCode;		//тут выходим - смысла идти дальше нет
				}
			    
	          	InputStream response = myConnection.getInputStream();
				if (Build.VERSION.SDK_INT < 11) {		//до 3й версии работаем через обработку строки
					StringBuilder sb = new StringBuilder();
	    			BufferedReader responseReader = new BufferedReader(new InputStreamReader(response, "UTF-8"), 8192);
    				sb.setLength(0);
    				char[] buffer = new char[8192];
    				int l = responseReader.read(buffer);
    				while (l > 0) {
    					sb.append(buffer, 0, l);
    					l = responseReader.read(buffer);
    				}
    				responseReader.close();
    				//вырезаем значение токена из ответа вида {"token":"..."}
    				int start = sb.indexOf("{\"token\":\"");
    				if (start != -1) {
    					sb.delete(0, start + 10);
    					token = sb.substring(0, sb.indexOf("\"}"));
    				}
				}
	            else {
	    			JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
	    	        reader.beginObject();
	    	        while (reader.hasNext()) {
	    	        	String param = reader.nextName();
	    	        	switch(param) {
	    	        	case "token":
	    	        		token = reader.nextString();
	    	        		break;
	    	        	default:
	    	        		reader.skipValue();
	    	        		break;
	    	        	}
	    	        }
	    	        reader.endObject();
	    	        reader.close();
	            }
				
				if (response != null) 
					response.close();
				myConnection.disconnect();		//закрываем соединение
			}
			else {							//с 8й версии используем HTTPS
				// Create URL
				URL endpoint = new URL("https://media.example/get_token.php?db_id=" + URLEncoder.encode(dbname, "UTF-8") + "&db_pass=" + URLEncoder.encode(dbpassword, "UTF-8"));
				HttpsURLConnection myConnection = (HttpsURLConnection)endpoint.openConnection();
				myConnection.setUseCaches(false);
				myConnection.setDoInput(true);
				myConnection.setRequestMethod("GET");
	
				//если соединение прошло, получаем данные токена
				int responseCode = myConnection.getResponseCode();
				if (responseCode != HttpsURLConnection.HTTP_OK) {
				    int l;
					StringBuilder sb = new StringBuilder();
				    InputStream errorstream = myConnection.getErrorStream();
				    if (errorstream != null) {
			        BufferedReader bReader = new BufferedReader(new InputStreamReader(errorstream, "UTF-8"), 8192);
					char[] buffer = new char[8192];
				    do {
				    	l = bReader.read(buffer);
				    	if (l > 0)
				    		sb.append(buffer, 0, l);
				    } while (l > 0);
					bReader.close();
				    }
				    if (errorstream != null)
				        errorstream.close();
				    myConnection.disconnect();
					Activity activity = (Activity) context;
		      	   	final StringBuilder sbf = sb;
		      	   	final int responseCodef = responseCode;
		      	   	activity.runOnUiThread(new Runnable() {
		      	   		public void run() {
		      	   			Toast.makeText(context, "HTTP Status Code " + responseCodef + "\n" + sbf.toString(), Toast.LENGTH_SHORT).show();
		      	   		}
		      	   	});
				    return "HTTP Status Code " + responseCode;		//тут выходим - смысла идти дальше нет
				}
			    
	          	InputStream response = myConnection.getInputStream();
				if (Build.VERSION.SDK_INT < 11) {		//до 3й версии работаем через обработку строки
	    			StringBuilder sb = new StringBuilder();
	    			BufferedReader responseReader = new BufferedReader(new InputStreamReader(response, "UTF-8"), 8192);
    				sb.setLength(0);
    				char[] buffer = new char[8192];
    				int l = responseReader.read(buffer);
    				while (l > 0) {
    					sb.append(buffer, 0, l);
    					l = responseReader.read(buffer);
    				}
    				responseReader.close();
    				//вырезаем значение токена из ответа вида {"token":"..."}
    				int start = sb.indexOf("{\"token\":\"");
    				if (start != -1) {
    					sb.delete(0, start + 10);
    					token = sb.substring(0, sb.indexOf("\"}"));
    				}
				}
	            else {
	    			JsonReader reader = new JsonReader(new InputStreamReader(response, "UTF-8"));
	    	        reader.beginObject();
	    	        while (reader.hasNext()) {
	    	        	String param = reader.nextName();
	    	        	switch(param) {
	    	        	case "token":
	    	        		token = reader.nextString();
	    	        		break;
	    	        	default:
	    	        		reader.skipValue();
	    	        		break;
	    	        	}
	    	        }
	    	        reader.endObject();
	    	        reader.close();
	            }
				
				if (response != null) 
					response.close();
				myConnection.disconnect();		//закрываем соединение
			}
		}
		catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return "";
	}
}
