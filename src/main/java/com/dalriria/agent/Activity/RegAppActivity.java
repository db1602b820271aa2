/*
 * Lets the user pick a client's shop, contract, firm, price list and stock from the local SQLite
 * tables, then encodes those ids, an agent id, a token and the typed INN, phone and address as a
 * URL inside a QR bitmap. onCreate loads the client, builds each picker, and fetches the token
 * through getToken in a WaitTask; on success it draws the first QR code. The pickers share the
 * extid fields and their parallel id/name arrays. Choosing a contract resets and rebuilds the
 * price list and may switch the firm; choosing a firm may clear and rebuild the contract. Every
 * change hides the QR image and shows button_img, so the code is regenerated only on request.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.WaitTask;
import com.dalriria.agent.mdbOpenHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class RegAppActivity extends Activity {
	/**
	 * Used as the good= filter in the contracts_goods queries.
	 */
	private final static int TOP_PARENT_ID = 0;
	
	private mdbOpenHelper db;
	/**
	 * Current selections, where 0 means "nothing chosen". The pickers read and overwrite these,
	 * and showQRcode copies all of them into the URL. agent_extid is filled by getToken from the
	 * first agents row.
	 */
	private int agent_extid = 0;
	private int client_extid = 0;
	private	int magazin_extid = 0;
	private	int pricelist_extid = 0;
	/**
	 * When false, the contract row is hidden and no contract picker is built. contract_extid then
	 * stays 0, and CreatePricelistDialog no longer requires a contract.
	 */
	private boolean prefs_use_contracts_order = true;
	private	int contract_extid = 0;
	private	short firm_extid = 0;
	private	short stock_extid = 0;
	
	/**
	 * Filled by getToken from the server's JSON reply. It stays empty when the reply has no
	 * "token" field.
	 */
	private	String token = "";
	/**
	 * con_user and con_pass are cut out of agents.usestring by getToken. con_user also goes into
	 * the QR URL as id.
	 */
	private String con_user = "";
	private String con_pass = "";
	/**
	 * Written inside the WaitTask in showQRcode and shown by that task's dismiss listener. It is
	 * null when encoding failed.
	 */
	private Bitmap qr_bmp;

    /**
     * Each of these id/name pairs is filled by cursor position, so index i of the ids and of the
     * names describe the same row. Dialog callbacks index them with which.
     */
    private	int[] magazinIds;
    private	String[] magazinNames;
    /**
     * Parallel to contractIds. They hold each contract's price list, discount and firm; a value of
     * 0 means the contract doesn't fix it.
     */
    private	int[] contractIds;
    private	String[] contractNames;
    private	short[] contractPricelists;
    private	float[] contractDiscounts;
    private	short[] contractFirms;
    private	short[] pricelistIds;
    private	String[] pricelistNames;
    private	short[] firmIds;
    private	String[] firmNames;
    private	short[] stockIds;
    private	String[] stockNames;

    /**
     * Kept as fields so a rebuild can dismiss a copy that is still showing before replacing it.
     */
    private AlertDialog contractDialog;
    private AlertDialog firmDialog;
    private AlertDialog pricelistsDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is set, so this
		// comes before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regapp_layout);
		
        findViewById(R.id.imageView_clientBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		db = mdbOpenHelper.getInstance(this);

		// Both default to 0. With client_extid 0, every picker builder returns without filling its
		// row.
		client_extid = getIntent().getIntExtra("client_extid", 0);
		magazin_extid = getIntent().getIntExtra("magazin_extid", 0);

		// информация по клиенту
		SQLiteDatabase dbase = db.getReadableDatabase();
		// Fills the header and prefills the INN. This runs before the TextWatcher is attached, so
		// the prefill does not hide the QR image.
		Cursor clientscursor = dbase.rawQuery("SELECT name, inn FROM clients WHERE extid=" + client_extid, null);
		if(clientscursor.moveToFirst()) {
			((TextView)findViewById(R.id.client_name)).setText(clientscursor.getString(0));
			((TextView) findViewById(R.id.editText_inn)).setText(clientscursor.getString(1));
		}
		clientscursor.close();

		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
		
		// The preference defaults to true, which matches the field's initial value.
		prefs_use_contracts_order = prefs.getBoolean(getString(R.string.prefs_use_contracts_order), true);
		if (!prefs_use_contracts_order) {
			findViewById(R.id.tableRow_contract).setVisibility(View.GONE);
		}

		// This order matters. At this point contract_extid is still 0, so in contract mode this
		// call only clears the price list. CreateContractDialog rebuilds it once a contract is
		// chosen. CreateFirmDialog can in turn call back into CreateContractDialog.
		CreatePricelistDialog();
		
		CreateMagazinDialog();

		if (prefs_use_contracts_order)
			CreateContractDialog();

		CreateFirmDialog();

		CreateStockDialog();
		
		findViewById(R.id.button_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQRcode();
			}
		});

		// Any edit to INN, phone or address makes the displayed QR code stale. So the watcher
		// swaps the image back to the button that regenerates it.
		final TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				findViewById(R.id.button_img).setVisibility(View.VISIBLE);
				findViewById(R.id.regapp_img).setVisibility(View.GONE);
			}
		};

		((EditText) findViewById(R.id.editText_inn)).addTextChangedListener(tw);
		((EditText) findViewById(R.id.editText_phone)).addTextChangedListener(tw);
		((EditText) findViewById(R.id.editText_address)).addTextChangedListener(tw);

		//получаем токен
		new WaitTask(new ProgressDialog(RegAppActivity.this)) {
			// getToken reports failure by returning text rather than throwing. A non-empty result
			// is rethrown here so that onFinish receives it as error.
			@Override
			public void Run() throws Exception {
				String error = getToken();
				if (error.length() > 0)
					throw new Exception(error);
			}

			@Override
			public void onFinish(String error) {
				// A failed token fetch makes the screen useless. The alert is not cancelable, and
				// its dismissal finishes the activity.
				if (error.length() > 0) {
					new AlertDialog.Builder(RegAppActivity.this)
					.setCancelable(false)
					.setTitle("Ошибка получения рег.кода:")
					.setMessage(error)
					.setPositiveButton(R.string.OK, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					})
					.show();
				} else {
					// On success the first QR code is built automatically, without the user
					// tapping button_img.
					showQRcode();
				}
			}
		}.execute("Проверка рег.кода...");
	}

	//прлучаем токен с файла на сервере если он есть
	private String getToken() {
		// Returns "" on success and an error text otherwise. It never throws, because every
		// exception becomes its message, or its toString when the message is null. As side effects
		// it sets agent_extid, con_user, con_pass and token.
		try {
			SQLiteDatabase dbase = db.getReadableDatabase();
			String connection = "";

			// Only the first agents row is read. With no rows, connection stays "" and the method
			// returns the "no connection data" text.
			Cursor agentscursor = dbase.rawQuery("SELECT usestring, extid FROM agents", null);
			if (agentscursor.moveToFirst()) {
				connection = agentscursor.getString(0);
				agent_extid = agentscursor.getInt(1);
			}
			agentscursor.close();

			if (connection != null && connection.length() != 0) {
				// The 8 skips the eight characters of ";user=au". For example,
				// "x;user=au123;password=abc" leaves "123;password=abc".
				connection = connection.substring(connection.indexOf(";user=au")+8);

				con_user = connection.substring(0);
				// The 10 skips ";password=". The password is everything after it up to the end of
				// the string, so "123;password=abc" gives "abc".
				con_pass = con_user.substring(con_user.indexOf(";password=")+10);

				// The user is cut at the first ";". From "123;password=abc" that gives "123".
				con_user = con_user.substring(0, con_user.indexOf(";"));
				
				// Both branches send the same GET to the same URL. They differ only in the
				// connection class the result is cast to, chosen by SDK level.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					URL connect_url=new URL("https://images.agentapp.example/get_token.php?" + "db_id=" + URLEncoder.encode(con_user, "UTF-8") + "&db_pass=" + URLEncoder.encode(con_pass, "UTF-8"));  
			        //Create http cannection and get datastream from the connection  
			        HttpURLConnection urlConnection= (HttpURLConnection) connect_url.openConnection();
					try {
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setRequestMethod("GET");
					
					// On any status other than 200, the error stream is read in full and returned
					// together with the numeric code, and no token is set.
					int responseCode = urlConnection.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						StringBuilder builder = new StringBuilder();

						InputStream responseStream = urlConnection.getErrorStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8 * 1024);
						char[] buffer = new char[8 * 1024];
						int read; 
						for (read = reader.read(buffer); read > 0; read = reader.read(buffer)) {
							builder.append(buffer, 0, read);
						}
						reader.close();
						if (responseStream != null)
							responseStream.close();
						urlConnection.disconnect();

						return "Ошибка получения токен: HTTP Status Code " + String.valueOf(responseCode) + "\n" + builder.toString();
					}
					InputStream in=urlConnection.getInputStream();
					// Before Honeycomb the reply is scanned as text instead of with JsonReader.
					// For {"token":"abc"}, deleting up to start+10 leaves abc"}, and cutting at "}
					// gives abc. This works only when token is the first key.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						StringBuilder sb = new StringBuilder();
						BufferedReader reader= new BufferedReader(new InputStreamReader(in, "UTF-8"), 8 * 1024); 
						sb.setLength(0); 
						char buffer[] = new char[8 * 1024];
						for (int read = reader.read(buffer); read > 0; read = reader.read(buffer)) { 
							sb.append(buffer, 0, read); 
						} 
						reader.close();
						int start = sb.indexOf("{\"token\":\"");
						if (start != -1) {
							sb.delete(0, start + 10);
							token = sb.substring(0, sb.indexOf("\"}"));
						}
					}  else {
						// Reads one top-level JSON object, keeps the string under "token" and
						// skips every other value. Nested objects are skipped whole by skipValue.
						JsonReader reader=new JsonReader(new InputStreamReader(in,"UTF-8"));  
						reader.beginObject();  
						while(reader.hasNext()){  
							String name=reader.nextName();
							switch (name) {
								case "token":
									token=reader.nextString();
									break;
								default:
									reader.skipValue();
									break;
							}

						}  
						reader.endObject();  
						reader.close();
					}
					if (in != null)
						in.close();
					} finally {
					urlConnection.disconnect();
					}
				} else {
					URL connect_url=new URL("https://images.agentapp.example/get_token.php?" + "db_id=" + URLEncoder.encode(con_user, "UTF-8") + "&db_pass=" + URLEncoder.encode(con_pass, "UTF-8"));  
					//Create http cannection and get datastream from the connection  
					HttpsURLConnection urlConnection= (HttpsURLConnection) connect_url.openConnection();
					try {
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true); 
					urlConnection.setRequestMethod("GET");
					
					int responseCode = urlConnection.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						StringBuilder builder = new StringBuilder();

						InputStream responseStream = urlConnection.getErrorStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8 * 1024);
						char[] buffer = new char[8 * 1024];
						int read; 
						for (read = reader.read(buffer); read > 0; read = reader.read(buffer)) {
							builder.append(buffer, 0, read);
						}
						reader.close();
						if (responseStream != null)
							responseStream.close();
						urlConnection.disconnect();

						return "Ошибка получения токен: HTTP Status Code " + String.valueOf(responseCode) + "\n" + builder.toString();
					}
					InputStream in=urlConnection.getInputStream();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						StringBuilder sb = new StringBuilder();
						BufferedReader reader= new BufferedReader(new InputStreamReader(in, "UTF-8"), 8 * 1024); 
						sb.setLength(0); 
						char buffer[] = new char[8 * 1024];
						for (int read = reader.read(buffer); read > 0; read = reader.read(buffer)) { 
							sb.append(buffer, 0, read); 
						} 
						reader.close();
						int start = sb.indexOf("{\"token\":\"");
						if (start != -1) {
							sb.delete(0, start + 10);
							token = sb.substring(0, sb.indexOf("\"}"));
						}
					} else {
						JsonReader reader=new JsonReader(new InputStreamReader(in,"UTF-8"));  
						reader.beginObject();  
						while(reader.hasNext()){  
							String name=reader.nextName();
							switch (name) {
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
					if (in != null)
						in.close();
					} finally {
					urlConnection.disconnect();
					}
				}
			} else {
				// Reached when usestring is null or empty.
				return "нет данных для подключения";
			}
		} catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// Success also covers a reply without a token field; in that case token stays "".
		return "";
	}	
	
	/**
	 * Builds the URL from the current selections and field values in a WaitTask, and renders it as
	 * a 256×256 QR bitmap into qr_bmp. The dismiss listener on the task's progress dialog then
	 * swaps the button for the image.
	 */
	private final void showQRcode() {
		ProgressDialog dlg = new ProgressDialog(this);
		
		// This runs on the UI side when dlg is dismissed, and it shows whatever qr_bmp holds at
		// that time.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				findViewById(R.id.button_img).setVisibility(View.GONE);
				findViewById(R.id.regapp_img).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.regapp_img)).setImageBitmap(qr_bmp);
			}
		});
		
		new WaitTask(dlg) {
			@Override
			public void Run() throws Exception {
				// The token and the three text fields are URL-encoded. con_user and the numeric
				// ids are concatenated as they are. The fields are read with trim, so leading and
				// trailing spaces are not encoded.
				final String URL = "http://reg.agentapp.example/#/?" + 
	                    "id=" + con_user + 
	                    "&rc=" + URLEncoder.encode(token, "UTF-8") + 
	                    "&client=" + client_extid + 
	                    "&magazin=" + magazin_extid +
	                    "&contract=" + contract_extid + 
	                    "&firm=" + firm_extid + 
	                    "&stock=" + stock_extid +
	                    "&pricelist=" + pricelist_extid + 
	                    "&agent=" + agent_extid + 
	                    "&inn=" + URLEncoder.encode(((EditText) findViewById(R.id.editText_inn)).getText().toString().trim(), "UTF-8") + 
	                    "&phone=" + URLEncoder.encode(((EditText) findViewById(R.id.editText_phone)).getText().toString().trim(), "UTF-8") + 
	                    "&address=" + URLEncoder.encode(((EditText) findViewById(R.id.editText_address)).getText().toString().trim(), "UTF-8");
				
				// Cleared first, so that an encoding failure, which is caught below, leaves null
				// rather than the previous code.
				qr_bmp = null;
				try {
					Bitmap bitmap;
					final int WIDTH=256; 				
					 
					//QR कोड लिखने के लिए object उपलब्ध कराना - QRCodeWriter  
					QRCodeWriter writer = new QRCodeWriter(); 
					 
					//Encode  का उपयोग करके कोड बनवाना (ToEncode,Format,width,height ) 
					//QR_Code अथवा Bar_Code की फोर्मंट की जानकारी देना
					BitMatrix bitMatrix = writer.encode(URL, BarcodeFormat.QR_CODE, WIDTH, WIDTH); 
					 
					// RGB_565 is enough here because only black and white are written.
					bitmap = Bitmap.createBitmap(WIDTH, WIDTH, Bitmap.Config.RGB_565); 
					for(int j=0;j<WIDTH;j++) 
					{ 
						for(int k=0;k<WIDTH;k++) 
						{ 
							int color=Color.WHITE; 
							// j is the x and k the y coordinate. A set module becomes a black
							// pixel and everything else white, which means 65,536 setPixel calls
							// per code.
							if(bitMatrix.get(j,k)) 
							{ 
								color =Color.BLACK; 
							} 
							bitmap.setPixel(j, k, color); 
						} 
					}
					qr_bmp = bitmap;
				} catch (Exception e) {
					
				}
			}

			@Override
			public void onFinish(String error) {
			}
		}.execute("Создание QR-кода...");
	}
	
	/**
	 * Marks a value row as tappable: it gets the list background, a check icon on the right and
	 * white text.
	 */
	private final void SetChooseboxStyle(TextView tv) {
		tv.setBackgroundResource(R.drawable.listfon);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
		tv.setTextColor(Common.color_white);
	}

	/**
	 * Removes the tappable look and shows the "empty" string resource.
	 */
	private final void SetNoChooseStyle(TextView tv) {
		tv.setBackgroundResource(0);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tv.setText(R.string.isemty);
	}

	/**
	 * Rebuilds the price-list picker for the current client and contract. With no choices,
	 * pricelist_extid is reset to 0. With one choice, it is taken automatically. With several, a
	 * dialog is built. The current pricelist_extid is kept if it is among the choices.
	 */
	private final void CreatePricelistDialog() {
		if (pricelistsDialog != null && pricelistsDialog.isShowing())
			pricelistsDialog.dismiss();
		
		// Without a client, or in contract mode without a contract, there is nothing to filter by.
		// So the selection is cleared and no dialog is built.
		if (client_extid == 0 || (prefs_use_contracts_order && contract_extid == 0)) {
			pricelist_extid = 0;
			SetNoChooseStyle((TextView) findViewById(R.id.textView_pricelistValue));
			return;
		}

		// Only the count is used. If the contract lists price lists for good TOP_PARENT_ID, the
		// choices below are restricted to those. Otherwise all price lists qualify.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT pricelist FROM contracts_goods WHERE good=" + TOP_PARENT_ID + " AND client=" + client_extid + " AND contract=" + contract_extid, null);
		int clientpricelistscnt = c.getCount();
		c.close();

		// Price lists whose extid equals base_price*grant_price of any agents row are always
		// excluded. Results are sorted by name, so dialog positions follow that order.
		c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid NOT IN (SELECT base_price*grant_price FROM agents)" +
                (clientpricelistscnt == 0 ? "" : " AND extid IN (SELECT pricelist FROM contracts_goods WHERE good=" + TOP_PARENT_ID + " AND client=" + client_extid + " AND contract=" + contract_extid + ")") +
                " ORDER BY name", null);

		pricelistIds = new short[c.getCount()];
		pricelistNames = new String[c.getCount()];

		boolean noselect = true;

		while (c.moveToNext()) {
			int pos = c.getPosition();
			pricelistIds[pos] = c.getShort(0);
			pricelistNames[pos] = c.getString(1);

			// noselect stays true when the current pricelist_extid is not in the list. Below, that
			// forces the dialog to open.
			if (pricelist_extid == pricelistIds[pos]) {
				((TextView) findViewById(R.id.textView_pricelistValue)).setText(pricelistNames[pos]);
				noselect = false;
			}
		}
		c.close();

		// The old listener is cleared first, so the row stops opening an outdated dialog when the
		// new list has zero or one entry.
		findViewById(R.id.tableRow_pricelist).setOnClickListener(null);

		if (pricelistIds.length == 0) {
			pricelist_extid = 0;
			SetNoChooseStyle((TextView) findViewById(R.id.textView_pricelistValue));
		} else if (pricelistIds.length == 1) {
			// A single choice is applied without asking, even if it replaces a pricelist_extid
			// that a contract had set.
			pricelist_extid = pricelistIds[0];

			((TextView)findViewById(R.id.textView_pricelistValue)).setText(pricelistNames[0]);
		} else if (pricelistIds.length > 1) {
			// For two or more choices, the dialog is always built. The row becomes clickable, and
			// the dialog opens automatically only when the prefs_blockpricelist preference is off.
			SetChooseboxStyle((TextView) findViewById(R.id.textView_pricelistValue));

			this.pricelistsDialog = new AlertDialog.Builder(RegAppActivity.this)
			.setTitle("Тип цен:")
			.setItems(pricelistNames, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					pricelist_extid = pricelistIds[which];

					((TextView) findViewById(R.id.textView_pricelistValue)).setText(pricelistNames[which]);
					
					findViewById(R.id.button_img).setVisibility(View.VISIBLE);
					findViewById(R.id.regapp_img).setVisibility(View.GONE);
				}
			})
			.create();
			
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_blockpricelist), false)) {
				findViewById(R.id.tableRow_pricelist).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						pricelistsDialog.show();
					}
				});

				// Opens straight away when nothing is chosen or the current choice has dropped out
				// of the list, for example after a contract change.
				if (pricelist_extid == 0 || noselect) 
					pricelistsDialog.show();
			}
		}
	}
	
	/**
	 * Rebuilds the contract picker for the client and the current firm. It may choose a contract
	 * itself, and through CreatePricelistDialog and CreateFirmDialog it pushes that contract's
	 * price list and firm into the other rows.
	 */
	private final void CreateContractDialog() {
		if (contractDialog != null && contractDialog.isShowing())
			contractDialog.dismiss();
		
		if (client_extid == 0)
			return;
				
		SQLiteDatabase dbase = db.getReadableDatabase();
		// As with price lists, contracts are restricted to those in contracts_agents only when
		// that table has rows for this client.
		Cursor c = dbase.rawQuery("SELECT contract FROM contracts_agents WHERE client=" + client_extid, null);
		int contractcnt = c.getCount();
		c.close();

		// Contracts tied to another firm are hidden. With firm_extid 0, as on first build, only
		// contracts with firm 0 qualify.
		c = dbase.rawQuery("SELECT extid, name, pricelist, discount, principal, firm FROM clients_contracts WHERE client=" + client_extid + " AND (firm=0 OR firm=" + firm_extid + ")"
				+ (contractcnt == 0 ? "" : " AND extid IN (SELECT contract FROM contracts_agents WHERE client=" + client_extid + ")"), null);

		contractIds = new int[c.getCount()];
		contractNames = new String[c.getCount()];
		contractPricelists = new short[c.getCount()];
		contractDiscounts = new float[c.getCount()];
		contractFirms = new short[c.getCount()];

		// Index of the contract that ends up selected, or -1 when the current contract_extid is
		// not in the list.
		int principal = -1;

		while (c.moveToNext()) {
			int pos = c.getPosition();
			contractIds[pos] = c.getInt(0);
			contractNames[pos] = c.getString(1);
			contractPricelists[pos] = c.getShort(2);
			contractDiscounts[pos] = c.getFloat(3);
			contractFirms[pos] = c.getShort(5);

			if (contract_extid == contractIds[pos]) {
				((TextView) findViewById(R.id.textView_contractValue)).setText(c.getString(1));
				principal = pos;
			}

			// When no contract is set yet, the first row with a positive principal column becomes
			// the default. Once contract_extid is non-zero, later principal rows do not override
			// it. The price list is cleared because it belonged to no contract.
			if (c.getInt(4) > 0 && contract_extid == 0) {
				contract_extid = c.getInt(0);
				((TextView) findViewById(R.id.textView_contractValue)).setText(c.getString(1));
				principal = pos;

				pricelist_extid = 0;
				SetNoChooseStyle((TextView) findViewById(R.id.textView_pricelistValue));

				findViewById(R.id.tableRow_pricelist).setOnClickListener(null);
			}
		}
		c.close();

		// With no matching contracts, both contract and price list are cleared and made
		// non-tappable.
		if (contractIds.length == 0) {
			contract_extid = 0;
			SetNoChooseStyle((TextView) findViewById(R.id.textView_contractValue));

			findViewById(R.id.tableRow_contract).setOnClickListener(null);

			pricelist_extid = 0;
			SetNoChooseStyle((TextView) findViewById(R.id.textView_pricelistValue));

			findViewById(R.id.tableRow_pricelist).setOnClickListener(null);
		} else if (contractIds.length == 1) {
			// The price list is reset only when the contract actually changes, so rebuilding with
			// the same contract keeps the user's price list.
			if (contract_extid != contractIds[0]) {
				pricelist_extid = 0;
				SetNoChooseStyle((TextView) findViewById(R.id.textView_pricelistValue));
			}

			contract_extid = contractIds[0];
			((TextView) findViewById(R.id.textView_contractValue)).setText(contractNames[0]);

			// A contract's own price list, when non-zero, replaces the current one before the
			// price-list picker is rebuilt. That picker then shows or validates it.
			if (contractPricelists[0] != 0 && contractPricelists[0] != pricelist_extid)
				pricelist_extid = contractPricelists[0];

			CreatePricelistDialog();

			// Switching the firm rebuilds the firm picker. This cannot loop: contract_extid is
			// already set, so CreateFirmDialog's single-firm branch does not call back here.
			if (contractFirms[0] != 0 && contractFirms[0] != firm_extid) {
				firm_extid = contractFirms[0];

				CreateFirmDialog();
			}
		} else if (contractIds.length > 1) {
			SetChooseboxStyle((TextView) findViewById(R.id.textView_contractValue));

			contractDialog = new AlertDialog.Builder(RegAppActivity.this)
			.setTitle("Договор:")
			.setItems(contractNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (contract_extid != contractIds[which]) {
						pricelist_extid = 0;
						SetNoChooseStyle((TextView) findViewById(R.id.textView_pricelistValue));
					}

					contract_extid = contractIds[which];
					((TextView) findViewById(R.id.textView_contractValue)).setText(contractNames[which]);

					if (contractPricelists[which] != 0 && contractPricelists[which] != pricelist_extid)
						pricelist_extid = contractPricelists[which];

					CreatePricelistDialog();

					if (contractFirms[which] != 0 && contractFirms[which] != firm_extid) {
						firm_extid = contractFirms[which];

						CreateFirmDialog();
					}

					findViewById(R.id.button_img).setVisibility(View.VISIBLE);
					findViewById(R.id.regapp_img).setVisibility(View.GONE);
				}
			})
			.create();

			findViewById(R.id.tableRow_contract).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
						contractDialog.show();
				}
			});

			if (contract_extid == 0 || principal == -1)
					contractDialog.show();
			else if (principal != -1) {
				// The current contract is valid, so its price list is applied without showing the
				// contract dialog.
				int pos = principal;
				if (contractPricelists[pos] != 0 && contractPricelists[pos] != pricelist_extid)
					pricelist_extid = contractPricelists[pos];
	
				CreatePricelistDialog();
			}
		}
	}
	
	/**
	 * Fills the shop row from clients_magazins. One shop is chosen automatically. Several shops
	 * open a picker, first asking for a shop type when the shops span more than one ptype. With no
	 * shops, the row stays empty and magazin_extid keeps the value passed in.
	 */
	private final void CreateMagazinDialog() {
		if (client_extid == 0)
			return;

		// The label is reset before the lookup. If magazin_extid is found, the loop puts its name
		// back.
		findViewById(R.id.tableRow_magazin).setOnClickListener(null);

		SetNoChooseStyle((TextView) findViewById(R.id.textView_magazinValue));

		SQLiteDatabase dbase = db.getReadableDatabase();
		Cursor c = dbase.rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " ORDER BY name", null);
		magazinIds = new int[c.getCount()];
		magazinNames = new String[c.getCount()];

		boolean noselect = true;

		while (c.moveToNext()) {
			int pos = c.getPosition();
			magazinIds[pos] = c.getInt(0);
			magazinNames[pos] = c.getString(1);

			if (magazin_extid == magazinIds[pos]) {
				((TextView) findViewById(R.id.textView_magazinValue)).setText(magazinNames[pos]);
				noselect = false;
			}
		}
		c.close();

		if (magazinIds.length == 1) {
			magazin_extid = magazinIds[0];

			((TextView) findViewById(R.id.textView_magazinValue)).setText(magazinNames[0]);
		} else if (magazinIds.length > 1) {
			SetChooseboxStyle((TextView) findViewById(R.id.textView_magazinValue));

			dbase = db.getReadableDatabase();
			// The distinct ptype values decide the dialog flow: a single type goes straight to the
			// shop list, several types go to the type dialog.
			c = dbase.rawQuery("SELECT ptype FROM clients_magazins WHERE client=" + client_extid + " GROUP BY ptype ORDER BY ptype", null);
			final String[] magazin_ptypes = new String[c.getCount()];
			while (c.moveToNext()) {
				magazin_ptypes[c.getPosition()] = c.getString(0);
			}
			c.close();

			if (magazin_ptypes.length == 1) {
				final AlertDialog magazinDialog = new AlertDialog.Builder(RegAppActivity.this)
				.setTitle("Торг.точка:")
				.setItems(magazinNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						magazin_extid = magazinIds[which];

						((TextView) findViewById(R.id.textView_magazinValue)).setText(magazinNames[which]);
						
						findViewById(R.id.button_img).setVisibility(View.VISIBLE);
						findViewById(R.id.regapp_img).setVisibility(View.GONE);
					}
				})
				.create();

				findViewById(R.id.tableRow_magazin).setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						magazinDialog.show();
					}
				});
				// Opens automatically only when the shop passed in the intent is not among this
				// client's shops.
				if (noselect == true)
					magazinDialog.show();
			} else {
				// Not cancelable. "ВСЕ" opens the full shop list, and picking a type opens a list
				// filtered to that type. Both follow-up lists are also not cancelable, so the user
				// must pick a shop.
				final AlertDialog ptypeDialog = new AlertDialog.Builder(RegAppActivity.this)
				.setCancelable(false)
				.setTitle("Тип точки:")
				.setNeutralButton("ВСЕ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AlertDialog.Builder(RegAppActivity.this)
						.setCancelable(false)
						.setTitle("Торг.точка:")
						.setItems(magazinNames, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								magazin_extid = magazinIds[which];

								((TextView) findViewById(R.id.textView_magazinValue)).setText(magazinNames[which]);							
								findViewById(R.id.button_img).setVisibility(View.VISIBLE);
								findViewById(R.id.regapp_img).setVisibility(View.GONE);
							}
						})
						.show();
					}
				})
				.setItems(magazin_ptypes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase dbase = db.getReadableDatabase();
						// The type is passed as a bound argument. The filtered arrays are local to
						// this dialog and do not replace magazinIds.
						Cursor c = dbase.rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " AND ptype=? ORDER BY name", new String[] {magazin_ptypes[which]});

						final int[] magazinIds_filtered = new int[c.getCount()];
						final String[] magazinNames_filtered = new String[c.getCount()];
						while (c.moveToNext()) {
							int pos = c.getPosition();
							magazinIds_filtered[pos] = c.getInt(0);
							magazinNames_filtered[pos] = c.getString(1);
						}
						c.close();

						new AlertDialog.Builder(RegAppActivity.this)
						.setCancelable(false)
						.setTitle("Торг.точка:")
						.setItems(magazinNames_filtered, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								magazin_extid = magazinIds_filtered[which];
								((TextView) findViewById(R.id.textView_magazinValue)).setText(magazinNames_filtered[which]);							
								findViewById(R.id.button_img).setVisibility(View.VISIBLE);
								findViewById(R.id.regapp_img).setVisibility(View.GONE);
							}
						}).show();
					}
				})
				.create();
				if (noselect == true)
					ptypeDialog.show();
				
				findViewById(R.id.tableRow_magazin).setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						ptypeDialog.show();
					}
				});
			}
		}
	}

	/**
	 * Fills the firm row from firms with onlypko=0. One firm is taken automatically. Several firms
	 * open a picker, which opens on its own when firm_extid is 0 or not in the list.
	 */
	private final void CreateFirmDialog() {
		if (firmDialog != null && firmDialog.isShowing())
			firmDialog.dismiss();

		if (client_extid == 0)
			return;

		SQLiteDatabase dbase = db.getReadableDatabase();
		Cursor c = dbase.rawQuery("SELECT extid, name FROM firms WHERE onlypko=0", null);
		firmIds = new short[c.getCount()];
		firmNames = new String[c.getCount()];

		boolean noselect = true;
		while (c.moveToNext()) {
			int pos = c.getPosition();
			firmIds[pos] = c.getShort(0);
			firmNames[pos] = c.getString(1);

			if (firm_extid == firmIds[pos]) {
				((TextView) findViewById(R.id.textView_firmValue)).setText(firmNames[pos]);
				noselect = false;
			}
		}
		c.close();

		if (firmIds.length == 1) {
			firm_extid = firmIds[0];

			((TextView) findViewById(R.id.textView_firmValue)).setText(firmNames[0]);

			// Once the only firm is known, a contract can be filtered by it. So the contract
			// picker is rebuilt, but only when no contract is chosen yet.
			if (prefs_use_contracts_order && contract_extid == 0)
				CreateContractDialog();
		} else if (firmIds.length > 1) {
			SetChooseboxStyle((TextView) findViewById(R.id.textView_firmValue));

			firmDialog = new AlertDialog.Builder(RegAppActivity.this)
			.setTitle("Фирма:")
			.setItems(firmNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					firm_extid = firmIds[which];
					((TextView) findViewById(R.id.textView_firmValue)).setText(firmNames[which]);

					if (prefs_use_contracts_order) {
						// The chosen contract is dropped if it belongs to another non-zero firm or
						// is no longer in clients_contracts. A contract with firm 0 survives any
						// firm change.
						if (contract_extid != 0) {
							SQLiteDatabase dbase = db.getReadableDatabase();
							Cursor c = dbase.rawQuery("SELECT firm FROM clients_contracts WHERE extid=" + contract_extid, null);
							if (c.moveToFirst()) {
								if (c.getInt(0) > 0 && c.getInt(0) != firm_extid)
									contract_extid = 0;
							} else
								contract_extid = 0;
							c.close();
						}

						// With the contract cleared, the contract picker is rebuilt under the new
						// firm filter. It may pick a principal contract or open its own dialog.
						if (contract_extid == 0) {
							((TextView) findViewById(R.id.textView_contractValue)).setText(R.string.isemty);

							CreateContractDialog();
						}
					}
					
					findViewById(R.id.button_img).setVisibility(View.VISIBLE);
					findViewById(R.id.regapp_img).setVisibility(View.GONE);
				}
			})
			.create();

			findViewById(R.id.tableRow_firm).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					firmDialog.show();
				}
			});

			if (firm_extid == 0 || noselect == true)
				firmDialog.show();
		}
	}

	/**
	 * Builds the stock picker. Slot 0 holds the agent's own stock from the agents table, and slots
	 * 1..n hold the other stocks.
	 */
	private final void CreateStockDialog() {
		if (client_extid == 0)
			return;

		SQLiteDatabase dbase = db.getReadableDatabase();
		Cursor c = dbase.rawQuery("SELECT extid, name FROM stocks WHERE extid NOT IN (SELECT stock FROM agents)", null);
		// One extra slot is reserved for the agent's stock. For example, two other stocks give
		// arrays of length 3: index 0 for the agent's stock and 1–2 for the query rows.
		stockIds = new short[c.getCount() + 1];
		stockNames = new String[c.getCount() + 1];

		boolean noselect = true;
		while (c.moveToNext()) {
			// Cursor rows are shifted by one to leave slot 0 free.
			int pos = c.getPosition() + 1;
			stockIds[pos] = c.getShort(0);
			stockNames[pos] = c.getString(1);

			if (stock_extid == stockIds[pos]) {
				((TextView) findViewById(R.id.textView_stockValue)).setText(stockNames[pos]);
				noselect = false;
			}
		}
		c.close();

		// If there is no agents row, slot 0 keeps id 0 and a null name.
		c = dbase.rawQuery("SELECT stock, stockname FROM agents", null);
		if (c.moveToFirst()) {
			stockIds[0] = c.getShort(0);
			stockNames[0] = c.getString(1);

			// With no stock chosen, the agent's stock becomes the default. So with an agents row
			// present, noselect ends up false and the dialog does not open by itself.
			if (stock_extid == 0)
				stock_extid = stockIds[0];

			if (stock_extid == stockIds[0]) {
				stock_extid = c.getShort(0);

				((TextView) findViewById(R.id.textView_stockValue)).setText(stockNames[0]);
				noselect = false;
			}
		}
		c.close();

		// Length 1 means no other stocks exist, so the agent's stock is the only choice. The array
		// is never shorter than 1, so every other length takes the dialog branch.
		if (stockIds.length == 1) {
			stock_extid = stockIds[0];

			((TextView) findViewById(R.id.textView_stockValue)).setText(stockNames[0]);
		} else if (stockIds.length > 1) {
			SetChooseboxStyle((TextView) findViewById(R.id.textView_stockValue));

			final AlertDialog stockDialog = new AlertDialog.Builder(RegAppActivity.this)
			.setTitle("Склад:")
			.setItems(stockNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stock_extid = stockIds[which];

					((TextView) findViewById(R.id.textView_stockValue)).setText(stockNames[which]);
					
					findViewById(R.id.button_img).setVisibility(View.VISIBLE);
					findViewById(R.id.regapp_img).setVisibility(View.GONE);
				}
			})
			.create();

			findViewById(R.id.tableRow_stock).setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					stockDialog.show();
				}
			});
			
			// In practice this opens only when there is no agents row, because stock_extid then
			// stays 0.
			if (stock_extid == 0 || noselect == true)
				stockDialog.show();
		}
	}
}
