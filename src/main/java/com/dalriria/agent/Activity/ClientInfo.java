/*
 * Shows one client's details from the local SQLite database: its properties, a choice of trading
 * point, saved coordinates with an embedded map, and photos. onCreate reads client_extid and
 * magazin_extid from the intent, settles the trading point, wires the buttons, then calls
 * fillForm, which rebuilds the view for the current client and point pair. form_mode records
 * whether the normal, full-photo or map view is showing, and the shared buttons act on it.
 * Capturing a point polls Common.location_gps through a static handler and, when the dialog
 * closes, offers to save the fix in clients_points. A new photo returns through onActivityResult
 * and gets two clients_photos rows: sent=0 for the file in the out folder and sent=1 for its
 * numbered copy in the clients photo folder.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.Photo.TakePhotoActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.WaitTask;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ClientInfo extends Activity {
	private final int TOP_PARENT_ID = 0; 
	private SQLiteOpenHelper db;
	private ProgressDialog visitProgressDialog;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager; 

	/**
	 * Client and trading point keys; they are put straight into every query, and magazin_extid 0
	 * selects rows stored with magazin=0.
	 */
	private int client_extid;
	private int magazin_extid;
	private TextView buttonAddPhoto;
	private View clientInfo_scroll;
	private ImageView clientInfo_full_photo;
	private View clientInfo_layoutPhotoFull;
	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	private final int CALLED_PHOTO_ACTIVITY = 101;
	private final String JPEG_FILE_SUFFIX = ".jpg";
	/**
	 * Shared by the add-photo button, onActivityResult and the delete handlers. It first holds the
	 * temporary capture, then its numbered copy, and the delete handler later reassigns it.
	 */
	private File imageFile;
	/**
	 * Reused for every insert and update, so each use clears it first.
	 */
	private final ContentValues contvalues = new ContentValues();
	private final int MODE_NORMAL = 0;
	private final int MODE_PHOTO = 1;
	private final int MODE_MAP = 2;
	private int form_mode=MODE_NORMAL;
	/**
	 * Zero means no stored point; the map button shows only when both values are above zero.
	 */
	private float latitude = 0;
	private float longitude = 0;
	private String client_name = "";
	private boolean prefs_googlemap=false;
	private WebView webView;
	/**
	 * onPageFinished can fire more than once per load, so only the first call after a map load
	 * closes waitDialog.
	 */
	private boolean page_finished=false;
	private ProgressDialog waitDialog;

	
	/**
	 * requestWindowFeature must run before setContentView, so it comes first.
	 */
	@Override public final void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_info);
		db = mdbOpenHelper.getInstance(this);		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When this preference is false, locationManager and telephonyManager stay null, and so
		// the point button is hidden further down.
		boolean tracking = prefs.getBoolean(com.dalriria.agent.Track.TrackService.PREFERENCE_GPS_PERMISSION, false);
		if (tracking) {
		    // The IllegalStateException from startService is swallowed so the screen still opens
		    // when the service cannot start.
		    try {startService(new Intent(this, gpsHandler.class));} catch (IllegalStateException e) {}
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		Common.initLocations(locationManager, telephonyManager, tracking);
		client_extid = getIntent().getIntExtra("client_extid",0);
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid="+client_extid,null);
		// With no matching client row, client_name stays empty and the name view keeps its layout
		// text.
		if (cursor.moveToFirst()) {
			client_name = cursor.getString(0);
			((TextView)findViewById(R.id.clientInfo_name)).setText(cursor.getString(0));
		}
		cursor.close();

		magazin_extid = getIntent().getIntExtra("magazin_extid",0);
		// Parallel id and name arrays ordered by name; i_current stays -1 unless the intent's
		// point appears in the list.
		cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client="+client_extid+" ORDER BY name",null);
		final int[] magazinIds = new int[cursor.getCount()];
		final String[] magazinNames = new String[cursor.getCount()];
		int i_current=-1;
		int i=0;
		while(cursor.moveToNext()) {
			i = cursor.getPosition();
			magazinIds[i] = cursor.getInt(0);
			magazinNames[i] = cursor.getString(1);
			if (magazin_extid==magazinIds[i]) i_current=i;
		}
		cursor.close();
		// No points hides the row and keeps the intent value, one point is forced as current, and
		// several points turn the label into a picker.
		if (magazinIds.length==0)
			findViewById(R.id.linearLayout_clientInfoMagazine).setVisibility(View.GONE);
		else 
			if (magazinIds.length==1) {
				magazin_extid = magazinIds[0];
				((TextView)findViewById(R.id.clientInfo_magazine)).setText(magazinNames[0]);
			}
			else {
				if (magazinIds.length>1) {
					final TextView tv = ((TextView)findViewById(R.id.clientInfo_magazine));
					tv.setBackgroundResource(R.drawable.listfon);
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
					tv.setTextColor(Common.color_white);
					// The picker cannot be cancelled, and each choice resets magazin_extid and
					// rebuilds the form through fillForm.
					tv.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							new AlertDialog.Builder(ClientInfo.this)
							.setCancelable(false)
							.setTitle("Торг.точка:")
							.setItems(magazinNames, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int item) {
									magazin_extid = magazinIds[item];
									tv.setText(magazinNames[item]);
									fillForm();
								}
							})
							.show();
						}
					});
					// If the intent named a listed point, its name is shown; otherwise the picker
					// opens at once. The fillForm call at the end of onCreate still runs first
					// with the old magazin_extid, and the user's choice then rebuilds the form.
					if (magazin_extid!=0 && i_current!=-1) {
						tv.setText(magazinNames[i_current]);
					} else {
						tv.performClick();
					}
				}
			}
		
		clientInfo_scroll = (ViewGroup)findViewById(R.id.clientInfo_scroll);
		clientInfo_layoutPhotoFull = findViewById(R.id.clientInfo_layoutPhotoFull);
		clientInfo_full_photo = (ImageView)findViewById(R.id.clientInfo_full_photo);
		buttonAddPhoto = (TextView)findViewById(R.id.clientInfo_addPhoto);
		((TextView)this.buttonAddPhoto).setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(View v) {
				
				// In normal mode the button starts a capture. In any other mode it leaves the
				// full-photo view and shows the scroll again.
				if (form_mode==MODE_NORMAL) {
					try {
						String imageFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).toString();
						// createTempFile adds random digits between the timestamp prefix and
						// ".jpg". A failure shows a toast, and the camera is not started.
						imageFile = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, BitmapStatic.getOutPhotosFolder(ClientInfo.this));
					} catch (Exception e) {
						Toast.makeText(ClientInfo.this, "Не удалось создать файл!", Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(ClientInfo.this, TakePhotoActivity.class);
					// The absolute path goes in the fileName extra; onActivityResult then checks
					// imageFile itself.
					intent.putExtra("fileName",imageFile.getAbsolutePath());
					startActivityForResult(intent,CALLED_PHOTO_ACTIVITY);
					
				} else {
					form_mode = MODE_NORMAL;
					((TextView)buttonAddPhoto).setText("Добавить фото");
					clientInfo_layoutPhotoFull.setVisibility(View.GONE);
					clientInfo_scroll.setVisibility(View.VISIBLE);
				}
			}
		});

		prefs_googlemap = prefs.getBoolean(getString(R.string.prefs_googlemap), false);
		webView = (WebView)findViewById(R.id.webView);
		// The map page is built by script, so it needs JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				if (!page_finished) {
					page_finished = true;
					if (waitDialog!=null && waitDialog.isShowing()) try {waitDialog.dismiss();} catch (Exception e) {;}
				}
			}
		});
		
		((TextView)findViewById(R.id.clientInfo_buttonShowMap)).setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(View v) {
				// Works as a toggle: closing the map loads an empty page to unload it and restores
				// the photo strip.
				if (form_mode==MODE_MAP) {
					webView.setVisibility(View.GONE);
					webView.loadData("", "text/html", "UTF-8");
					findViewById(R.id.linearLayout_clientPhoto).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.clientInfo_buttonShowMap)).setText("Показать на карте");
					form_mode = MODE_NORMAL;
				} else {
					form_mode = MODE_MAP;
					((TextView)findViewById(R.id.clientInfo_buttonShowMap)).setText("Скрыть карту");
					findViewById(R.id.linearLayout_clientPhoto).setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);

					// Reset before each load so the next onPageFinished closes the new waitDialog.
					page_finished = false;
					waitDialog = new ProgressDialog(ClientInfo.this);
					waitDialog.setCancelable(true);
					waitDialog.setIndeterminate(true);
					waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					waitDialog.setMessage("Загружается карта...");
					try {waitDialog.show();} catch (Exception e) {;}
					
					String html;
					html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>";
					html += "<style type=\"text/css\">html, body, #map {width: 100%; height: 100%; padding: 0; margin: 0;}</style></head>";
					html += "<body><div id=\"map\"></div>";
					// The map comes from the Yandex Maps JavaScript API, loaded over the network
					// inside the page.
					html += "<script src=\"https://api-maps.yandex.ru/2.1/?load=package.standard&lang=ru-RU\" type=\"text/javascript\"></script>";
					html += "<script type=\"text/javascript\">ymaps.ready(init);";
					html += "var myMap = null;function init(){";
					html += "myMap = new ymaps.Map('map',{center: [";
					// The float fields are written in as text, so 55.75 and 37.62 become center:
					// [55.75,37.62].
					html += latitude+","+longitude+"],zoom:14});";
					html += "myPlacemark(";
					// Double quotes are removed because the name sits inside a double-quoted
					// script string, so Shop "North" becomes Shop North.
					html += latitude+","+longitude+",\""+client_name.replace("\"", "")+"\");";
					html += "};";
					html += "function myPlacemark( latitude, longitude, content){if (latitude == null || longitude == null || content == null) return;";
					html += "myMap.setCenter([latitude, longitude]);";
					html += "myMap.panTo([latitude, longitude]);";
					html += "myMap.geoObjects.add(new ymaps.Placemark([latitude,longitude],{balloonContent: content}));";
					html += "};</script></body></html>";
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}
			}
		});
		
		// One dialog is built here and reused for every point capture.
		visitProgressDialog = new ProgressDialog(this);
		visitProgressDialog.setCancelable(true);
		visitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Runs on every dismissal: when the poll sees a fix, when the icon is tapped, or when the
		// user cancels. It always stops polling and the keep-screen-on flag. Only when a fix
		// exists does it turn location updates off and offer to save.
		visitProgressDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				handler.removeCallbacks(visitProgressUpdate);
				final Window wnd = getWindow();
				wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (Common.location_gps!=null) {
					// These locals hide the float fields and keep full double precision for the
					// stored row.
					final double latitude = Common.location_gps.getLatitude();
					final double longitude = Common.location_gps.getLongitude();
					Common.enableLocationsUpdates(locationManager,false);
					AlertDialog.Builder alert = new AlertDialog.Builder(ClientInfo.this)
					.setTitle("Записать новые координаты?") 
					.setMessage("Широта: "+latitude+"\nДолгота: "+longitude)
					.setNegativeButton(R.string.No, null)
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Acts as an upsert: update the row for this client and point, and
							// insert only when the update touched no rows. sent=0 marks it as not
							// yet sent.
							contvalues.clear();
							contvalues.put("sent",0);
							contvalues.put("client",client_extid);
							contvalues.put("magazin",magazin_extid);
							contvalues.put("latitude",latitude);
							contvalues.put("longitude",longitude);
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
							contvalues.put("ddate",formatter.format(new Date()));
							SQLiteDatabase mDB = db.getWritableDatabase();
							if (mDB.update("clients_points", contvalues, "client="+client_extid+" AND magazin="+magazin_extid, null)==0)
								mDB.insert("clients_points", null, contvalues);
							
							// Only positive coordinates are shown, the same rule fillForm applies.
							// form_mode is set to normal first so that performClick switches the
							// toggle into map mode and draws the new point.
							if (latitude>0 && longitude>0) {
								// карта строится заново по новой точке
								ClientInfo.this.latitude = (float)latitude;
								ClientInfo.this.longitude = (float)longitude;
								form_mode = MODE_NORMAL;
								findViewById(R.id.clientInfo_buttonShowMap).setVisibility(View.VISIBLE);
								findViewById(R.id.clientInfo_buttonShowMap).performClick();
							}
						}
					});
					alert.show();
				}
			}
	    });
		// The point button exists only when tracking gave a location manager that has a "gps"
		// provider.
		if (locationManager!=null && locationManager.getProvider("gps")!=null) {
			findViewById(R.id.clientInfo_buttonPoint).setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View v) { //определение местоположения магазина
					// The allowed-providers setting lists enabled providers. If "gps" is missing,
					// the user is sent to the location settings instead of starting a capture.
					if (locationManager!=null && locationManager.getProvider("gps")!=null
							&& !(Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps"))) {
						new AlertDialog.Builder(ClientInfo.this)
						.setTitle("Внимание!") 
						.setMessage("Для использования этого приложения требуется включить GPS. Включите на странице Настройки.")
						.setNegativeButton(R.string.Cancel, null)
						.setPositiveButton("Настройка", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								// Request code 0 has no handling in onActivityResult, which acts
								// only on the photo code.
								startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"),0);
							}
						}).show();
					}
					else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ClientInfo.this)
						.setMessage("Записать координаты текущего положения как координаты точки?") 
						.setNegativeButton(R.string.No, null)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								try {startService(new Intent(ClientInfo.this, gpsHandler.class));} catch (IllegalStateException e) {}
								// Updates are switched on here and off in onDismiss once a fix
								// exists, or in onDestroy.
								Common.enableLocationsUpdates(locationManager,true);
								visitProgressDialog.setIcon(R.drawable.back);
								visitProgressDialog.setTitle("Определение местоположения");
								visitProgressDialog.setMessage("Ожидайте получения координат.");
								visitProgressDialog.show();
								final Window wnd = getWindow();
								// Keeps the screen on while waiting for a fix; onDismiss clears
								// the flag.
								wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								// The dialog's icon view is looked up only after show(), and
								// tapping it ends the wait the same way a fix would.
								visitProgressDialog.findViewById(visitProgressDialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
									@Override public void onClick(View v) {
										handler.removeCallbacks(visitProgressUpdate);
										visitProgressDialog.dismiss();
									}
								});
								// Any pending poll is removed first so that only one one-second
								// chain runs.
								handler.removeCallbacks(visitProgressUpdate);
								handler.postDelayed(visitProgressUpdate, 1000);
							}
						});
						alert.show();
					}
				}
			});
			// polls every second until a GPS fix arrives, then closes the progress dialog
			visitProgressUpdate = new Runnable() {
				@Override public void run() {
					// Dismissing here triggers the onDismiss flow, and because nothing is posted
					// again the chain ends.
					if (Common.location_gps!=null) {
						if (visitProgressDialog!=null && visitProgressDialog.getWindow()!=null && visitProgressDialog.isShowing())
							visitProgressDialog.dismiss();
					} else {
						handler.postDelayed(this, 1000);
					}
				}
			};
		}
		else findViewById(R.id.clientInfo_buttonPoint).setVisibility(View.GONE);
		
	    ((ImageView)findViewById(R.id.imageView_clientInfoBack)).setOnClickListener(new View.OnClickListener() {
	        @Override public final void onClick(View v) {ClientInfo.this.onBackPressed();}
	    });
	    
		// Builds the first view for the point settled above.
		fillForm();
	}
	
	/**
	 * Rebuilds the property list, map button and photo strip for the current client_extid and
	 * magazin_extid, and returns to normal mode. It runs from onCreate and again after each
	 * trading-point choice.
	 */
	private final void fillForm() {

		form_mode = MODE_NORMAL;

		clientInfo_scroll.setVisibility(View.VISIBLE);

		ViewGroup layout = (ViewGroup)findViewById(R.id.clientInfo_layout);
		// Old rows are cleared because the method runs again on every point change.
		layout.removeAllViews();
		// The TreeMap sorts properties by name, and point rows are put after client rows, so a
		// shared name shows the point value: client Phone=1 and point Phone=2 displays 2.
		SortedMap<String,String> sortedParams = new TreeMap<String,String>();
		TextView textView;

		// Property names that start with '#' are left out.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name, info FROM clients_properties WHERE client="+client_extid+" AND magazin=0 AND substr( name, 1, 1) <> '#'",null);
		while (cursor.moveToNext()) {
			sortedParams.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		if (magazin_extid!=0) {
			cursor = db.getReadableDatabase().rawQuery("SELECT name, info FROM clients_properties WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND substr( name, 1, 1) <> '#'",null);
			while (cursor.moveToNext()) {
				sortedParams.put(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}
		for (final Map.Entry<String, String> entry : sortedParams.entrySet()) {
			// A 2-pixel divider goes above each name and value pair.
			LinearLayout line = new LinearLayout(this);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2);
			lParams.setMargins(5, 5, 5, 5);
			line.setLayoutParams(lParams);
			line.setBackgroundColor(Common.color_blind);
			layout.addView(line);
			
			textView = new TextView(this);
			textView.setText(entry.getKey()+":");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
			textView.setTypeface(textView.getTypeface(),Typeface.BOLD_ITALIC);
			textView.setTextColor(Common.color_noblind);
			layout.addView(textView);

			textView = new TextView(this);
			textView.setText(entry.getValue());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
			textView.setTextColor(Common.color_white);
			layout.addView(textView);
		}

		// The coordinates reset to zero first, so a pair with no clients_points row keeps the map
		// button hidden.
		latitude = 0;
		longitude = 0;
		webView.setVisibility(View.GONE);
		findViewById(R.id.clientInfo_buttonShowMap).setVisibility(View.GONE);
		((TextView)findViewById(R.id.clientInfo_buttonShowMap)).setText("Показать на карте");
		cursor = db.getReadableDatabase().rawQuery("SELECT latitude, longitude FROM clients_points WHERE client="+client_extid+" AND magazin="+magazin_extid,null);
		if (cursor.moveToFirst()) {
			latitude = cursor.getFloat(0);
			longitude = cursor.getFloat(1);
		}
		cursor.close();
		// Both values must be above zero, so a stored latitude of 0 or any negative value hides
		// the map button.
		if (latitude>0 && longitude>0) {
			findViewById(R.id.clientInfo_buttonShowMap).setVisibility(View.VISIBLE);
		}
		buttonAddPhoto.setText("Добавить фото");
		findViewById(R.id.linearLayout_clientPhoto).setVisibility(View.VISIBLE);
		clientInfo_layoutPhotoFull.setVisibility(View.GONE);
		final ViewGroup clientInfo_photoIcons = (ViewGroup)findViewById(R.id.clientInfo_photoIcons);
		clientInfo_photoIcons.removeAllViews();
		
		// Only sent=1 rows are listed; they name the numbered copies in clientsPhotosFolder, and
		// rows whose file is gone are skipped.
		cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients_photos WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND sent=1",null);
		while(cursor.moveToNext()) {
			File outFile = new File(BitmapStatic.clientsPhotosFolder, cursor.getString(0));
			if (outFile.exists()) {
				final String imagePath = outFile.getAbsolutePath();

				final ImageView iv = new ImageView(this);
				iv.setPadding(5, 0, 5, 0);
				clientInfo_photoIcons.addView(iv);
				// The thumbnail is the same path with an "i" suffix, written by the icon resize in
				// onActivityResult.
				BitmapStatic.loadBitmap(imagePath+"i", iv, 1);
				((ImageView)iv).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						form_mode = MODE_PHOTO;
						buttonAddPhoto.setText("Скрыть фото");
						clientInfo_scroll.setVisibility(View.GONE);
						clientInfo_layoutPhotoFull.setVisibility(View.VISIBLE);
						BitmapStatic.loadBitmap(imagePath, clientInfo_full_photo, 3);
						
						findViewById(R.id.clientInfo_deletePhoto).setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								new AlertDialog.Builder(ClientInfo.this)
								.setTitle("Удалить это фото?")
								.setNegativeButton(R.string.No, null)
								.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										// Removes the icon and full file and this photo's row. The
										// photo's byte size is then used to find the matching
										// unsent out-folder row.
										File file = new File(imagePath+"i");
										if (file.exists()) file.delete();
										file = new File(imagePath);
										long fSize = 0;
										if (file.exists()) {
											fSize = file.length();
											file.delete();
										}
										db.getWritableDatabase().delete("clients_photos", "name=?", new String[] {file.getName()});
										// also remove the unsent copy of the same photo, matched by size
										Cursor outCursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients_photos WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND sent=0 AND size="+fSize,null);
										if (outCursor.moveToFirst()) {
											file = new File(BitmapStatic.getOutPhotosFolder(ClientInfo.this), outCursor.getString(0));
											if (file.exists()) file.delete();
											db.getWritableDatabase().delete("clients_photos", "name=?", new String[] {file.getName()});
										}
										outCursor.close();
										// Restores normal mode and drops just this icon without
										// rebuilding the form.
										buttonAddPhoto.setText("Добавить фото");
										clientInfo_layoutPhotoFull.setVisibility(View.GONE);
										clientInfo_scroll.setVisibility(View.VISIBLE);
										clientInfo_photoIcons.removeView(iv);
										form_mode = MODE_NORMAL;
									}
								}).show();
							}
						});
					}
				});
			}
		}
		cursor.close();
	}
	
	/**
	 * Static, so every instance shares it; visitProgressUpdate is replaced by each onCreate that
	 * has a GPS provider.
	 */
	private static Handler handler = new Handler();
	private static Runnable visitProgressUpdate; 
	/**
	 * Turns location updates off and removes any pending poll so the runnable does not run after
	 * the screen is gone.
	 */
	@Override protected final void onDestroy() { 
		Common.enableLocationsUpdates(locationManager,false);
		handler.removeCallbacks(visitProgressUpdate);
		super.onDestroy();
	}

	/**
	 * The result code is never checked; whether imageFile exists and has data decides what
	 * happens.
	 */
	@Override public final void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALLED_PHOTO_ACTIVITY)
        {
        	if (imageFile==null || !imageFile.exists()) {
    			Toast.makeText(ClientInfo.this, "Файл не найден. Попробуйте еще раз.", Toast.LENGTH_LONG).show();
        		return;
        	}
        	// An empty capture is deleted so no zero-byte file is kept in the out folder.
        	if (imageFile.length()==0) {
        		imageFile.delete();
    			Toast.makeText(ClientInfo.this, "Файл пустой. Попробуйте еще раз.", Toast.LENGTH_LONG).show();
    			return;
        	}
	        // Shrinks the capture in place to the full-image size before its length is stored.
	        BitmapStatic.ResizeImageFile(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), BitmapStatic.fullImageWidth, BitmapStatic.fullImageHeight, false);
	        
			// The sent=0 row records the out-folder name and the resized size, which the delete
			// handler in fillForm later matches on.
			contvalues.clear();
			contvalues.put("client",client_extid);
			contvalues.put("magazin",magazin_extid);
			contvalues.put("name",imageFile.getName());
			contvalues.put("sent",0);
			contvalues.put("size",imageFile.length());
			db.getWritableDatabase().insert("clients_photos", null, contvalues);
			final String tempFilePath = imageFile.getAbsolutePath();
			// Picks the first unused name client_point_N: for client 12 and point 5, if 12_5_0
			// exists, 12_5_1 is tried next.
			String s = client_extid+"_"+magazin_extid+"_";
			imageFile = new File(BitmapStatic.clientsPhotosFolder, s+'0');
			int i=0;
			while (imageFile.exists()) imageFile = new File(BitmapStatic.clientsPhotosFolder, s+(++i));
			
			// onFinish returns early on a non-empty result string, so only an empty result leads
			// to the sent=1 row and the new icon.
			WaitTask waittask = new WaitTask(new ProgressDialog(this)) {
				@Override public void Run() throws Exception {
					try {
						// If the copy fails, the user sees a toast and the temporary capture is
						// deleted. The exception is rethrown so onFinish adds nothing.
						imageFile.createNewFile();
						BitmapStatic.copyFile(new File(tempFilePath), imageFile);
					} catch (Exception e) {
						Toast.makeText(ClientInfo.this, "Не удалось скопировать файл!", Toast.LENGTH_SHORT).show();
						new File(tempFilePath).delete();
						throw e;
					}
					String path = imageFile.getAbsolutePath();
					// Writes a square icon at iconWidth on both sides, next to the copy with an
					// "i" suffix.
					BitmapStatic.ResizeImageFile(path, path+"i", BitmapStatic.iconWidth, BitmapStatic.iconWidth, true);
				}
				
				@Override public void onFinish(String result) {
					if (result.length()>0) return;
					contvalues.clear();
					contvalues.put("client",client_extid);
					contvalues.put("magazin",magazin_extid);
					contvalues.put("name",imageFile.getName());
					contvalues.put("sent",1);
					contvalues.put("size",imageFile.length());
					// The sent=1 row names the numbered copy, which fillForm lists the next time
					// it runs.
					db.getWritableDatabase().insert("clients_photos", null, contvalues);
					final String imagePath = imageFile.getAbsolutePath();
					final ImageView iv = new ImageView(ClientInfo.this);
					iv.setPadding(5, 0, 5, 0);
					((ViewGroup)findViewById(R.id.clientInfo_photoIcons)).addView(iv);
					BitmapStatic.loadBitmap(imagePath+"i",iv,1);
					((ImageView)iv).setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							form_mode = MODE_PHOTO;
							buttonAddPhoto.setText("Скрыть фото");
							clientInfo_scroll.setVisibility(View.GONE);
							clientInfo_layoutPhotoFull.setVisibility(View.VISIBLE);
							BitmapStatic.loadBitmap(imagePath,clientInfo_full_photo,3);
							
							findViewById(R.id.clientInfo_deletePhoto).setOnClickListener(new View.OnClickListener() {
								@Override public void onClick(View v) {
									new AlertDialog.Builder(ClientInfo.this)
									.setTitle("Удалить это фото?")
									.setNegativeButton(R.string.No, null)
									.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											// Deletes both rows, the copy, its icon and the
											// temporary capture, reusing imageFile for each path.
											db.getWritableDatabase().delete("clients_photos", "name=?", new String[] {new File(imagePath).getName()});
											imageFile = new File(imagePath);
											if (imageFile.exists()) imageFile.delete();
											imageFile = new File(imagePath+"i");
											if (imageFile.exists()) imageFile.delete();
											imageFile = new File(tempFilePath);
											if (imageFile.exists()) imageFile.delete();
											db.getWritableDatabase().delete("clients_photos", "name=?", new String[] {imageFile.getName()});
											buttonAddPhoto.setText("Добавить фото");
											clientInfo_layoutPhotoFull.setVisibility(View.GONE);
											clientInfo_scroll.setVisibility(View.VISIBLE);
											((ViewGroup)findViewById(R.id.clientInfo_photoIcons)).removeView(iv);
											form_mode = MODE_NORMAL;
										}
									}).show();
								}
							});
						}
					});
					// Opens the new photo's full-size view at once.
					iv.performClick();
				}
			};
			waittask.execute("");
        }
	}
	
	/**
	 * With the tracking preference on, returning to the screen while GPS is disabled closes the
	 * activity.
	 */
	@Override protected void onResume() { 
		super.onResume();
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)) {
			if (!Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) finish();
		}
	}
}
