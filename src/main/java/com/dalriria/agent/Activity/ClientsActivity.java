/*
 * Shows the agent's clients as a browsable list and lets the agent open a per-client action menu
 * or record a visit. Clients are grouped either by route, when the routes table has rows, or by
 * client folders. getCursor_listViewClients builds one of several SQL shapes from useroutes,
 * search_on, search_tt and clients_parent. It also stores the column indexes (the gci_* fields)
 * that the view binder and click handlers read, and every navigation, search or result change
 * swaps in a fresh cursor. Tapping a row stores client_extid, magazin_extid and client_name, which
 * the dialogs and launched activities read afterwards. Tapping the check mark runs a chain:
 * checkRoute, the GPS or visit dialog, showMagazinDialog or showDtypeDialog, startVisitProgress,
 * then the countdown runnable and the dismiss listener, and finally calcDeviation or fixVisit.
 * fixVisit inserts the row into visits.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.ActivityFilledForm.FilledFormActivity;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportActivity;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.ActivityPko.PkoActivity;
import com.dalriria.agent.ActivityRetorder.RetorderActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;
import com.dalriria.agent.myDialogBuilder;
import com.dalriria.agent.myLog;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

final public class ClientsActivity extends Activity
{
	/**
	 * Request codes for startActivityForResult. onActivityResult reloads the list for the order,
	 * PKO, goods report, retorder and filled form codes only on RESULT_OK, and for the SCO code on
	 * any result; the remaining codes have no case there.
	 */
	private final int CALLED_ORDER_ACTIVITY = 201;
	private final int CALLED_PKO_ACTIVITY = 202;

	/**
	 * Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
	 * refreshes its per-client content before every show.
	 */
	private final int CLIENT_DIALOG_ID = 203;
	private final int VISIT_DIALOG_ID = 204;
	private final int GPS_DIALOG_ID = 205;

	private final int CALLED_GOODSREPORT_ACTIVITY = 206;
	private final int CALLED_RETORDER_ACTIVITY = 207;
	private final int CALLED_FILLEDFORM_ACTIVITY = 208;
	private final int CALLED_CLIENTINFO_ACTIVITY = 209;
	private final int CALLED_SCO_ACTIVITY = 210;
	private final int CALLED_VISITLIST_ACTIVITY = 211;
	private final int CALLED_REGAPP_ACTIVITY = 212;
	private final int CALLED_DEBIT_ACTIVITY = 213;
	
	/**
	 * clients_parent holds 0 for the top level, -1 for the synthetic all-clients row, -2 for the
	 * synthetic tasks row, and otherwise the extid of a route or client folder.
	 */
	private final int TOP_PARENT_ID = 0;
	private int clients_parent = TOP_PARENT_ID;

	private SQLiteOpenHelper db;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private OpenGroupAdapter listView_clientsOpen_Adapter = null;
	private SimpleCursorAdapter listViewClients_Adapter = null;
	private ListView listViewClients;
	private myDialogBuilder myBuilder;
	/**
	 * Read from agents in onCreate and compared with the demomode string to shorten the visit
	 * countdown and to show hint toasts.
	 */
	private String newip = "";

	/**
	 * Reused buffers: fixVisit clears both before building the visit number and the insert values.
	 */
	private final StringBuilder stringBuilder = new StringBuilder();
	private final ContentValues contvalues = new ContentValues();
	/**
	 * visit_id is 0 when no visit attempt is running. startVisitProgress sets it to 1 so that
	 * check-mark taps are ignored. fixVisit or a failed GPS wait in the dismiss listener sets it
	 * back to 0.
	 */
	private long visit_id = 0;
	/**
	 * Today as yyyy-MM-dd, used in the queries' ddate > today tests. A stored timestamp from today
	 * starts with the same ten characters and is longer, so it compares greater, while earlier
	 * days compare smaller.
	 */
	private String today;

	/**
	 * Filled in by onPrepareDialog for the visit dialog; fixVisit reads its text, so a visit must
	 * pass through that dialog before it is written.
	 */
	private EditText visitComment;
	/**
	 * Set from the tapped row. A magazin_extid of 0 means no outlet is chosen yet, and the visit
	 * dialog resolves that through showMagazinDialog.
	 */
	private int client_extid, magazin_extid;
	private short dtype_extid;
	/**
	 * visit_pressed records whether the GPS dialog came from the check mark (true) or from a row
	 * tap (false), so that its Cancel button reopens the matching dialog. gpsvisit makes a GPS fix
	 * mandatory for recording a visit.
	 */
	private boolean useroutes, widelines, visit_pressed, gpsvisit, clientnogroups;

	private String client_name;

	private InputMethodManager imm;
	private ListView listView_clientsOpen;
	/**
	 * search_name is the lower-cased filter passed as the LIKE argument. search_tt switches the
	 * search from clients to client outlets.
	 */
	private boolean search_on = false;
	private String search_name = "";
	private boolean search_tt = false;
	/**
	 * Countdown dialog shown while a location fix is awaited; visitProgressMax is its length in
	 * one-second ticks.
	 */
	private ProgressDialog visitProgressDialog;
	private int visitProgressMax;
	/**
	 * Both fields are static and shared by every instance. onCreate reassigns the runnable, and
	 * onDestroy and the dismiss listener remove its pending posts.
	 */
	private static Handler handler = new Handler();
	private static Runnable visitProgressUpdate;
	/**
	 * Formats the debt column, for example 1234567.5 becomes 1'234'567.50.
	 */
	private DecimalFormat decimalFormat;

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// The window feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clients_layout);
		if (!myLog.inDemoMode(this))
			myLog.add(this, "aclients", "create_start", R.string.log_test, "", "");

		// The back image behaves like the hardware back key, so in search mode it closes the
		// search instead of the screen.
		findViewById(R.id.imageView_clientsBack).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		db = mdbOpenHelper.getInstance(this);
		if (!myLog.inDemoMode(this))
			myLog.add(this, "routes", "", R.string.log_test, "", "");
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		widelines = preferences.getBoolean(getString(R.string.prefs_widelines), true);
		clientnogroups = preferences.getBoolean(getString(R.string.prefs_clientnogroups), false);
		gpsvisit = preferences.getBoolean(getString(R.string.prefs_gpsvisit), false);
		// When GPS use is not allowed, locationManager and telephonyManager stay null and are
		// passed on as null. The GPS-disabled checks in the click handlers are then skipped
		// because they test locationManager first.
		boolean useGPS = preferences.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false);
		if (useGPS)
		{
			// startService can throw IllegalStateException when the app is not in the foreground;
			// the screen then carries on without the service.
			try
			{
				startService(new Intent(ClientsActivity.this, gpsHandler.class));
			}
			catch (IllegalStateException e)
			{}

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		Common.initLocations(locationManager, telephonyManager, useGPS);
		
		// A non-numeric preference such as "abc" falls back to 20, " 15 " becomes 15 thanks to
		// trim(), and "0" is turned into 20 just below.
		try
		{
			visitProgressMax = Integer.parseInt(preferences.getString(getString(R.string.prefs_visitprogressmax), "20").trim());
		}
		catch (Exception e)
		{
			visitProgressMax = 20;
		}
		if (visitProgressMax == 0)
			visitProgressMax = 20;
		// One dialog is reused for every visit attempt. Because it is cancelable, a back press
		// ends the wait early and runs the same dismiss listener as a timeout.
		visitProgressDialog = new ProgressDialog(this);
		visitProgressDialog.setCancelable(true);
		visitProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		visitProgressDialog.setMax(visitProgressMax);
		visitProgressDialog.setIndeterminate(false);
		visitProgressDialog.setIcon(R.drawable.check_off);
		// Every visit attempt ends here, whether by a fix, a timeout or the user cancelling the
		// dialog.
		visitProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				// Stops the countdown so that no tick runs against a dismissed dialog.
				handler.removeCallbacks(visitProgressUpdate);
				if (gpsvisit)
				{
					// With a fix, the stored coordinates of this client and outlet are looked up.
					// If both are nonzero, calcDeviation shows the distance and lets the user
					// retry or record; if they are missing or zero, the visit is recorded at once.
					if (Common.location_gps != null)
					{
						double client_point_lat = 0;
						double client_point_lon = 0;
						Cursor cursor = db.getReadableDatabase().rawQuery("SELECT latitude, longitude FROM clients_points WHERE client=" + client_extid + " AND magazin=" + magazin_extid, null);
						if (cursor.moveToFirst())
						{
							client_point_lat = cursor.getDouble(0);
							client_point_lon = cursor.getDouble(1);
						}
						cursor.close();
						
						if (client_point_lat != 0 && client_point_lon != 0)
							calcDeviation(client_point_lat, client_point_lon, Common.location_gps.getLatitude(), Common.location_gps.getLongitude());
						else
							fixVisit();
					}
					else
					{
						// No fix while gpsvisit demands one: location updates stop, visit_id
						// returns to 0 so the check mark works again, and no visit row is written.
						Common.enableLocationsUpdates(locationManager, false);
						visit_id = 0;
						listViewClients_Adapter.changeCursor(getCursor_listViewClients());
						listViewClients_Adapter.notifyDataSetChanged();
					}
				}
				else
					fixVisit();

				// Undoes the keep-screen-on flag that startVisitProgress sets.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		
		// Ticks once a second and lowers the progress by one from visitProgressMax. It dismisses
		// the dialog as soon as Common.location_gps is set or the progress reaches 0; with a max
		// of 20 and no fix, the dialog closes after about 20 seconds.
		visitProgressUpdate = new Runnable()
		{
			public void run()
			{
				// Clearing pending posts before reposting keeps exactly one tick chain alive.
				handler.removeCallbacks(visitProgressUpdate);
				visitProgressDialog.incrementProgressBy(-1);
				if (Common.location_gps != null)
				{
					if (visitProgressDialog.isShowing())
						visitProgressDialog.dismiss();
				}
				else if (visitProgressDialog.getProgress() == 0)
				{
					if (visitProgressDialog.isShowing())
						visitProgressDialog.dismiss();
				}
				else
					handler.postDelayed(visitProgressUpdate, 1000);
			}
		};

		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		decimalFormatSymbols.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);

		// Route mode is on whenever the routes table holds at least one row.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT _id FROM routes", null);
		useroutes = (cursor.getCount() > 0);
		cursor.close();

		// Only the first agents row is read.
		cursor = db.getReadableDatabase().rawQuery("SELECT newip FROM agents", null);
		cursor.moveToFirst();
		newip = cursor.getString(0);
		// In demo mode the wait drops from 20 to 5 seconds, but only when the preference was left
		// at the value 20.
		if (newip.equals(ClientsActivity.this.getString(R.string.demomode)) && visitProgressMax == 20)
		{
			visitProgressMax = 5;
			visitProgressDialog.setMax(visitProgressMax);
		}
		cursor.close();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		today = simpleDateFormat.format(new Date()).toString();
		Calendar calendar = Calendar.getInstance();
		// Calendar counts Sunday as 1 through Saturday as 7. Subtracting 1 and mapping Sunday's 0
		// to 7 gives Monday 1 through Sunday 7, the numbering the routes queries use.
		int dayofweek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayofweek == 0)
			dayofweek = 7;

		// The breadcrumb bar above the list is filled from routes in route mode and from client
		// folders otherwise.
		listView_clientsOpen_Adapter = new OpenGroupAdapter(this, widelines);
		if (useroutes)
			Common.fillGroupMap(db.getReadableDatabase(), "routes", listView_clientsOpen_Adapter, false);
		else
			Common.fillGroupMap(db.getReadableDatabase(), "clients", listView_clientsOpen_Adapter, false);
		listView_clientsOpen = (ListView) findViewById(R.id.listView_clientsOpen);
		listView_clientsOpen.setAdapter(listView_clientsOpen_Adapter);
		// Tapping a breadcrumb jumps the list back to that level.
		listView_clientsOpen.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				clients_parent = listView_clientsOpen_Adapter.getParent(position);
				listView_clientsOpen_Adapter.setParent(clients_parent);
				listViewClients_Adapter.changeCursor(getCursor_listViewClients());
				listViewClients_Adapter.notifyDataSetChanged();
			}
		});

		// The binder below receives cursor column indexes. Every query in
		// getCursor_listViewClients returns _id, isgroup, name, debt, info and task as columns 0
		// to 5, and the branches depend on that order.
		listViewClients_Adapter = new SimpleCursorAdapter(this, R.layout.row_clients, getCursor_listViewClients(), new String[] { "isgroup", "name", "debt", "info", "task" }, new int[] { R.id.row_clients_isgroup, R.id.row_clients_name, R.id.row_clients_debt,
				R.id.imageView_clientInfo, R.id.textView_tasks });

		listViewClients_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			public final boolean setViewValue(View v, final Cursor c, int columnIndex)
			{
				// Column 1 (isgroup) drives the check image. A client row shows check_on when v is
				// above 0, meaning a document, visit or completed task is dated today; a folder
				// shows folder_closed. Returning true stops the adapter's own binding.
				if (columnIndex == 1)
				{
					int isgroup = c.getInt(columnIndex);

					ImageView imageView = (ImageView) v;
					imageView.setClickable(false);
					if (isgroup == 0)
					{
						if (c.getInt(gci_v) > 0)
							imageView.setImageResource(R.drawable.check_on);
						else
							imageView.setImageResource(R.drawable.check_off);

						// The cursor is shared by all rows and moved while other rows bind, so the
						// position is captured now and restored in the click handler before
						// reading.
						final int position = c.getPosition();
						imageView.setClickable(true);
						v.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								// Ignored while a visit attempt is running.
								if (visit_id > 0)
									return;

								try
								{
									// требуем включённую сетевую дату и время
									if (PreferenceManager.getDefaultSharedPreferences(ClientsActivity.this).getBoolean(getString(R.string.prefs_auto_time), false))
									{
										if (android.provider.Settings.System.getString(ClientsActivity.this.getContentResolver(), "auto_time").contentEquals("0"))
										{
											new AlertDialog.Builder(ClientsActivity.this).setTitle("Внимание!").setMessage(
													"Для работы приложения необходимо открыть приложение 'Настройки' и включить настройку 'Дата и время сети'").setPositiveButton(R.string.OK, null).show();
											return;
										}
									}
								}
								catch (Exception e)
								{}

								// Stores the tapped client so that the dialogs opened next act on
								// it.
								c.moveToPosition(position);
								client_name = c.getString(gci_name);
								client_extid = c.getInt(gci_extid);
								magazin_extid = c.getInt(gci_magazin);
								if (!checkRoute())
									return;
								// The GPS provider exists but is not among the allowed providers.
								// visit_pressed is set to true so that the GPS dialog's Cancel
								// continues to the visit dialog.
								if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null && !android.provider.Settings.Secure.getString(ClientsActivity.this.getContentResolver(),
										android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains(LocationManager.GPS_PROVIDER))
								{
									visit_pressed = true;
									showDialog(GPS_DIALOG_ID);
								}
								else
								{
									// Tries to switch automatic time and time zone on. Writing
									// system settings needs permission, and any failure is
									// ignored.
									try
									{
										if (PreferenceManager.getDefaultSharedPreferences(ClientsActivity.this).getBoolean(getString(R.string.prefs_auto_time), false))
										{
											if (android.provider.Settings.System.getString(ClientsActivity.this.getContentResolver(), "auto_time").contentEquals("0"))
												android.provider.Settings.System.putString(ClientsActivity.this.getContentResolver(), "auto_time", "1");
											if (android.provider.Settings.System.getString(ClientsActivity.this.getContentResolver(), "auto_time_zone").contentEquals("0"))
												android.provider.Settings.System.putString(ClientsActivity.this.getContentResolver(), "auto_time_zone", "1");
										}
									}
									catch (Exception e)
									{}
									showDialog(VISIT_DIALOG_ID);
								}
							}
						});
					}
					else if (isgroup == 1)
						imageView.setImageResource(R.drawable.folder_closed);
					return true;
				}
				else if (columnIndex == 2)
				{
					// Returning false lets the adapter set the name text after the line count has
					// been adjusted.
					if (widelines)
						((TextView) v).setMinLines(2);
					return false;
				}
				else if (columnIndex == 3)
				{
					// A zero debt is shown blank instead of 0.00.
					if (c.getDouble(columnIndex) == 0)
						((TextView) v).setText("");
					else
						((TextView) v).setText(decimalFormat.format(c.getDouble(columnIndex)));
					return true;
				}
				else if (columnIndex == 4)
				{
					// Column 1 is isgroup. Folders, which include every top-level route row, hide
					// the info icon and lose its listener; clients get an icon that opens
					// ClientInfo for that row's client and outlet.
					if (c.getInt(1) == 1)
					{
						v.setVisibility(View.GONE);
						v.setOnClickListener(null);
					}
					else
					{
						v.setVisibility(View.VISIBLE);

						final int position = c.getPosition();
						v.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								c.moveToPosition(position);
								Intent intent = new Intent(ClientsActivity.this, ClientInfo.class);
								intent.putExtra("client_extid", c.getInt(gci_extid));
								intent.putExtra("magazin_extid", c.getInt(gci_magazin));
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivityForResult(intent, CALLED_CLIENTINFO_ACTIVITY);
								overridePendingTransition(0, 0);
							}
						});
					}
					return true;
				}
				else if (columnIndex == 5)
				{
					// The task count is hidden when it is 0. Returning false lets the adapter
					// still write the number.
					if (c.getInt(columnIndex) == 0)
						v.setVisibility(View.GONE);
					else
						v.setVisibility(View.VISIBLE);
					return false;
				}

				return false;
			}
		});

		listViewClients = (ListView) findViewById(R.id.listViewClients);
		listViewClients.setAdapter(listViewClients_Adapter);
		listViewClients.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// Uses the same network-time guard as the check mark before any row action.
			public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				try
				{
					// требуем включённую сетевую дату и время
					if (PreferenceManager.getDefaultSharedPreferences(ClientsActivity.this).getBoolean(getString(R.string.prefs_auto_time), false))
					{
						if (android.provider.Settings.System.getString(ClientsActivity.this.getContentResolver(), "auto_time").contentEquals("0"))
						{
							new AlertDialog.Builder(ClientsActivity.this).setTitle("Внимание!").setMessage("Для работы приложения необходимо открыть приложение 'Настройки' и включить настройку 'Дата и время сети'").setPositiveButton(R.string.OK, null).show();
							return;
						}
					}
				}
				catch (Exception e)
				{}

				SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
				final android.database.Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);

				// A folder tap descends into it: its extid becomes the new parent, so a route row
				// opens that route, the all-clients row gives -1 and the tasks row gives -2.
				if (cursor.getInt(gci_isgroup) > 0)
				{
					clients_parent = cursor.getInt(gci_extid);
					listView_clientsOpen_Adapter.setParent(clients_parent);
					adapter.changeCursor(getCursor_listViewClients());
					adapter.notifyDataSetChanged();

					if (newip.equals(ClientsActivity.this.getString(R.string.demomode)))
					{
						Toast.makeText(ClientsActivity.this, "Выберите клиента чтобы начать ввод документа, или отметьте посещение нажав на галочку", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// A client tap stores the selection, then passes the route check and the SCO
					// intercept, then the GPS check, and finally shows the client menu.
					client_extid = cursor.getInt(gci_extid);
					client_name = cursor.getString(gci_name);
					magazin_extid = cursor.getInt(gci_magazin);
					if (!checkRoute())
						return;
					// When an SCO applies, its activity replaces the menu.
					if (showSCO())
						return;
					if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null && !android.provider.Settings.Secure.getString(ClientsActivity.this.getContentResolver(),
							android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains(LocationManager.GPS_PROVIDER))
					{
						// visit_pressed is set to false so that the GPS dialog's Cancel leads to
						// the client menu.
						visit_pressed = false;
						showDialog(GPS_DIALOG_ID);
					}
					else
						showDialog(CLIENT_DIALOG_ID);
				}
			}
		});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Turning search on resets the list to the top level and focuses the search field.
		findViewById(R.id.imageView_clientsSearchON).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				findViewById(R.id.linearLayout_clientsHeader).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_clientsSearch).setVisibility(View.VISIBLE);
				search_on = true;
				imm.toggleSoftInput(2, 0);
				clients_parent = TOP_PARENT_ID;
				listView_clientsOpen_Adapter.setParent(clients_parent);
				listViewClients_Adapter.changeCursor(getCursor_listViewClients());
				listViewClients_Adapter.notifyDataSetChanged();
				if (!findViewById(R.id.editText_clientsSearch).isFocused())
					findViewById(R.id.editText_clientsSearch).requestFocus();
			}
		});

		// Turning search off reloads at clients_parent, which search-on had reset to the top
		// level.
		findViewById(R.id.imageView_clientsSearchOFF).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				findViewById(R.id.linearLayout_clientsSearch).setVisibility(View.GONE);
				findViewById(R.id.linearLayout_clientsHeader).setVisibility(View.VISIBLE);
				search_on = false;
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				listViewClients_Adapter.changeCursor(getCursor_listViewClients());
				listViewClients_Adapter.notifyDataSetChanged();
			}
		});
		
		((EditText) findViewById(R.id.editText_clientsSearch)).addTextChangedListener(new TextWatcher()
		{
			// Every edit requeries with the new filter.
			public void afterTextChanged(Editable s)
			{
				search_name = Common.getLowerFilter(s);
				listViewClients_Adapter.changeCursor(getCursor_listViewClients());
				listViewClients_Adapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// The outlet-search checkbox appears only when the preference enables it, and its last
		// state is stored and restored through prefs_search_tt_last.
		if (preferences.getBoolean(getString(R.string.prefs_search_tt), false))
		{
			final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_tt);
			checkBox.setVisibility(View.VISIBLE);
			search_tt = preferences.getBoolean(getString(R.string.prefs_search_tt_last), false);
			checkBox.setChecked(search_tt);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					search_tt = isChecked;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(getString(R.string.prefs_search_tt_last), isChecked);
					editor.commit();
					listViewClients_Adapter.changeCursor(getCursor_listViewClients());
					listViewClients_Adapter.notifyDataSetChanged();
				}
			});
		}
		
		// начинаем с маршрута текущего дня недели
		if (useroutes)
		{
			// If several routes share today's weekday, the first row returned is opened; with
			// none, the list stays at the top level.
			cursor = db.getReadableDatabase().rawQuery("SELECT extid FROM routes WHERE dayofweek=" + dayofweek, null);
			if (cursor.moveToFirst())
			{
				clients_parent = cursor.getInt(0);
				listView_clientsOpen_Adapter.setParent(clients_parent);
				listViewClients_Adapter.changeCursor(getCursor_listViewClients());
				listViewClients_Adapter.notifyDataSetChanged();
			}
			cursor.close();
		}
		
		if (!myLog.inDemoMode(this))
			myLog.add(this, "aclients", "create_end", R.string.log_test, "", "");
	}

	@Override
	protected final void onDestroy()
	{
		// Closes the adapter's current cursor. Pending ticks are removed because the handler is
		// static and would outlive this screen.
		if (listViewClients_Adapter != null)
			listViewClients_Adapter.getCursor().close();
		handler.removeCallbacks(visitProgressUpdate);
		super.onDestroy();
	}

	@Override
	protected final void onResume()
	{
		super.onResume();

		// With tracking required but GPS not allowed, the screen closes on every resume.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false) && !android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains(LocationManager.GPS_PROVIDER))
		{
			finish();
			return;
		}

		if (newip.equals(ClientsActivity.this.getString(R.string.demomode)))
		{
			// Demo hints: choose a route at the top level, otherwise choose a client or tap a
			// check mark.
			if (clients_parent == TOP_PARENT_ID)
			{
				Toast.makeText(this, "Выберите маршрут", Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(this, "Выберите клиента чтобы начать ввод документа, или отметьте посещение нажав на галочку", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected final Dialog onCreateDialog(int id, Bundle args)
	{
		// Each dialog is created once and reused, so its entries depend on the preferences at
		// first creation, while per-client text is set in onPrepareDialog. myBuilder keeps the
		// last client menu built so that onPrepareDialog can update its tasks view.
		switch (id)
		{
			case CLIENT_DIALOG_ID:
			{
				myBuilder = new myDialogBuilder(this);
				// The tasks entry opens ScoActivity with sco_id 0 for the selected client.
				myBuilder.addTasksView(new View.OnClickListener()
				{
					public final void onClick(View v)
					{
						dismissDialog(CLIENT_DIALOG_ID);
						imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
						Intent intent = new Intent(ClientsActivity.this, ScoActivity.class);
						intent.putExtra("sco_id", 0);
						intent.putExtra("client_name", client_name);
						intent.putExtra("client_extid", client_extid);
						intent.putExtra("magazin_extid", magazin_extid);
						intent.putExtra("useroutes", useroutes);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivityForResult(intent, CALLED_SCO_ACTIVITY);
						overridePendingTransition(0, 0);
					}
				});

				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				if (sp.getBoolean(getString(R.string.prefs_uses_orders), true))
				{
					myBuilder.addTextView("Новый Заказ", R.drawable.orders_add, new View.OnClickListener()
					{
						public final void onClick(View v)
						{
							dismissDialog(CLIENT_DIALOG_ID);
							imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);

							// проверка ограничения на максимальное число недосланных документов
							int sent_level = 0;
							// sent_level caps the number of unsent orders. With a limit of 5, five
							// orders with sent=0 and dont_sent=0 give level 0 and block the entry,
							// while four allow it; an unparsable or zero value turns the check
							// off.
							try
							{
								sent_level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ClientsActivity.this).getString(getString(R.string.prefs_sentlevel), "0"));
							}
							catch (Exception e)
							{}
							if (sent_level > 0)
							{
								Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id FROM orders WHERE sent=0 AND dont_sent=0", null);
								int level = sent_level - cursor.getCount();
								cursor.close();
								if (level <= 0)
								{
									new AlertDialog.Builder(ClientsActivity.this).setTitle("Внимание!").setMessage("Новый документ нельзя вводить пока не отправите созданные! Выполните обмен данными!").setPositiveButton(R.string.OK, null).show();
									return;
								}
							}

							// проверка запрета на работу с контрагентом
							short salesban = 0;
							// A nonzero salesban blocks new orders and shows the client's
							// '#order_message' property, stored with magazin 0, or an empty
							// message if that property is absent.
							Cursor cursor = db.getReadableDatabase().rawQuery("SELECT salesban FROM clients WHERE extid=" + client_extid, null);
							if (cursor.moveToFirst())
								salesban = cursor.getShort(0);
							cursor.close();
							
							if (salesban > 0)
							{
								cursor = db.getReadableDatabase().rawQuery("SELECT info FROM clients_properties WHERE client=" + client_extid + " AND magazin=0 AND name='#order_message'", null);
								String info = "";
								if (cursor.moveToFirst())
									info = cursor.getString(0);
								cursor.close();
								
								new AlertDialog.Builder(ClientsActivity.this).setTitle("Закрыта выписка!").setMessage(info).setPositiveButton(R.string.OK, null).show();
									return;
							}
							
							Intent intent = new Intent(ClientsActivity.this, OrderActivity.class);
							intent.putExtra("order_id", 0);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);
							// askdate is false without routes or when no route has a weekday.
							// Otherwise it is true only when this client and outlet belong to no
							// route for today.
							if (!useroutes)
							{
								intent.putExtra("askdate", false);
							}
							else
							{
								// MAX over an empty table still returns one row, holding NULL,
								// which getInt reads as 0, so askdate ends up false.
								cursor = db.getReadableDatabase().rawQuery("SELECT MAX(dayofweek) FROM routes", null);
								if (!cursor.moveToFirst())
								{
									intent.putExtra("askdate", false);
								}
								else
								{
									int maxdayofweek = cursor.getInt(0);
									if (maxdayofweek == 0)
										intent.putExtra("askdate", false);
									else
									{
										Calendar calendar = Calendar.getInstance();
										int dayofweek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
										if (dayofweek == 0)
											dayofweek = 7;
										Cursor routeCursor = db.getReadableDatabase().rawQuery("SELECT route FROM routes_clients WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " AND route IN(SELECT extid FROM routes WHERE dayofweek=" + dayofweek + ")", null);
										if (routeCursor.moveToFirst())
											intent.putExtra("askdate", false);
										else
											intent.putExtra("askdate", true);
										routeCursor.close();
									}
								}
								cursor.close();
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_ORDER_ACTIVITY);
							overridePendingTransition(0, 0);
						}
					});
				}
				// Payment entry: opens PkoActivity for the selected client and outlet with pko_id
				// 0.
				if (sp.getBoolean(getString(R.string.prefs_uses_pkos), true))
				{
					myBuilder.addTextView("Новая Оплата", R.drawable.pkos_add, new View.OnClickListener()
					{
						public final void onClick(View v)
						{
							dismissDialog(CLIENT_DIALOG_ID);
							imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
							Intent intent = new Intent(ClientsActivity.this, PkoActivity.class);
							intent.putExtra("pko_id", 0);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_PKO_ACTIVITY);
							overridePendingTransition(0, 0);
						}
					});
				}
				// Photo report entry: opens GoodsReportActivity the same way with goods_report_id
				// 0.
				if (sp.getBoolean(getString(R.string.prefs_uses_goods_reports), true))
				{
					myBuilder.addTextView("Новый Фотоотчет", R.drawable.goods_reports_add, new View.OnClickListener()
					{
						public final void onClick(View v)
						{
							dismissDialog(CLIENT_DIALOG_ID);
							imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
							Intent intent = new Intent(ClientsActivity.this, GoodsReportActivity.class);
							intent.putExtra("goods_report_id", 0);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_GOODSREPORT_ACTIVITY);
							overridePendingTransition(0, 0);
						}
					});
				}
				// Return entry: opens RetorderActivity the same way with retorder_id 0.
				if (sp.getBoolean(getString(R.string.prefs_uses_retorders), true))
				{
					myBuilder.addTextView("Новый Возврат", R.drawable.retorders_add, new View.OnClickListener()
					{
						public final void onClick(View v)
						{
							dismissDialog(CLIENT_DIALOG_ID);
							imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
							Intent intent = new Intent(ClientsActivity.this, RetorderActivity.class);
							intent.putExtra("retorder_id", 0);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_RETORDER_ACTIVITY);
							overridePendingTransition(0, 0);
						}
					});
				}
				if (sp.getBoolean(getString(R.string.prefs_uses_filledforms), true))
				{
					myBuilder.addTextView("Новая Анкета", R.drawable.filledform_add, new View.OnClickListener()
					{
						public final void onClick(View v)
						{
							dismissDialog(CLIENT_DIALOG_ID);
							imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);

							// если заданы респонденты, берём только шаблоны, доступные клиенту
							Cursor cursor = db.getReadableDatabase().rawQuery("SELECT client FROM respondents", null);
							// If any respondents rows exist, only templates assigned to client 0
							// or to this client count; otherwise every template counts.
							if (cursor.getCount() > 0)
							{
								cursor.close();
								cursor = db.getReadableDatabase().rawQuery("SELECT id, name FROM templates WHERE id IN (SELECT template FROM respondents WHERE client=0 OR client=" + client_extid + ")", null);
							}
							else
							{
								cursor.close();
								cursor = db.getReadableDatabase().rawQuery("SELECT id, name FROM templates", null);
							}

							int templates_count = cursor.getCount();
							cursor.close();
							// With no usable template, an alert is shown instead of the form, and
							// tapping its icon closes it.
							if (templates_count == 0)
							{
								final AlertDialog alertDialog = new AlertDialog.Builder(ClientsActivity.this).setIcon(R.drawable.back).setTitle("Внимание!").setMessage("Не создан шаблон анкеты в 1С!").show();
								alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										alertDialog.cancel();
									}
								});
								return;
							}
							Intent intent = new Intent(ClientsActivity.this, FilledFormActivity.class);
							intent.putExtra("filledform_id", 0);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_FILLEDFORM_ACTIVITY);
							overridePendingTransition(0, 0);
						}
					});
				}
				// The visit log entry does not depend on any preference.
				myBuilder.addTextView("Журнал посещений", R.drawable.check_list, new View.OnClickListener()
				{
					public final void onClick(View v)
					{
						dismissDialog(CLIENT_DIALOG_ID);
						imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
						Intent intent = new Intent(ClientsActivity.this, VisitListActivity.class);
						intent.putExtra("client_name", client_name);
						intent.putExtra("client_extid", client_extid);
						intent.putExtra("magazin_extid", magazin_extid);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivityForResult(intent, CALLED_VISITLIST_ACTIVITY);
						overridePendingTransition(0, 0);
					}
				});

				// The debt entry needs the debitorka preference, no demo mode and the ssl
				// preference off.
				if (sp.getBoolean(getString(R.string.prefs_debitorka), false))
				{
					if (!myLog.inDemoMode(this) && !sp.getBoolean(getString(R.string.prefs_ssl), false))
					{
						myBuilder.addTextView("Дебиторка", R.drawable.pkos, new View.OnClickListener()
						{
							public final void onClick(View v)
							{
								dismissDialog(CLIENT_DIALOG_ID);
								imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);

								String uuid = "";
								Cursor cursor = db.getReadableDatabase().rawQuery("SELECT uuid FROM clients WHERE extid=" + client_extid, null);
								if (cursor.moveToFirst())
									uuid = cursor.getString(0);
								cursor.close();
								// A client without a uuid cannot be looked up, so the user is told
								// to rewrite the database.
								if (uuid == null || uuid.isEmpty())
								{
									new AlertDialog.Builder(ClientsActivity.this).setMessage("Не заполнен идентификатор контрагента, выполните перезапись базы данных!").show();
									return;
								}
								
								String db_id = "";
								String db_pass = "";
								String link = null;
								cursor = db.getReadableDatabase().rawQuery("SELECT usestring FROM agents", null);
								if (cursor.moveToFirst())
								{
									String usestring = cursor.getString(0);
									// usestring is split by markers. For
									// "a;user=auX12;password=pw", the text after ";user=au" is
									// "X12;password=pw", db_pass becomes "pw", and db_id is cut at
									// the first ';' to "X12".
									if (usestring != null && !usestring.isEmpty())
									{
										db_id = usestring.substring(usestring.indexOf(";user=au")+8);
										db_pass = db_id.substring(db_id.indexOf(";password=")+10);
										db_id = db_id.substring(0, db_id.indexOf(";"));
									}
								}
								cursor.close();

								try
								{
									link = "https://images.vendor.example/show_debt.php?db_id=" + URLEncoder.encode(db_id, "UTF-8") + "&db_pass=" + URLEncoder.encode(db_pass, "UTF-8") + "&client=" + URLEncoder.encode(uuid);
								}
								catch (Exception e)
								{
									link = null;
								}
								// Opens the debt page in a viewer, with the database id, password
								// and client uuid URL-encoded as query parameters.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
								return;
							}
						});
					}
				}

				// The QR entry for the ordering app has the same demo and ssl conditions as the
				// debt entry.
				if (!myLog.inDemoMode(this) && !sp.getBoolean(getString(R.string.prefs_ssl), false))
				{
					myBuilder.addTextView("QR-код для приложения Заказ", R.drawable.qr_code, new View.OnClickListener()
					{
						public final void onClick(View v)
						{
							dismissDialog(CLIENT_DIALOG_ID);
							imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
							Intent intent = new Intent(ClientsActivity.this, RegAppActivity.class);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_REGAPP_ACTIVITY);
							overridePendingTransition(0, 0);
						}
					});
				}

				return myBuilder.create();
			}

			case VISIT_DIALOG_ID:
			{
				// The password layout is reused to collect a visit comment. Yes picks an outlet
				// first when none is set, otherwise goes straight to the operation type.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("новый");
				builder.setMessage("Отметить посещение?");
				builder.setIcon(R.drawable.check_on);

				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.dialog_pass, (ViewGroup) findViewById(R.id.pass_layout));
				builder.setView(dialogLayout);

				builder.setNegativeButton(R.string.No, null);
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						// проверка на выбор магазина
						if (magazin_extid == 0)
						{
							showMagazinDialog();
						}
						else
							showDtypeDialog();
					}
				});
				return builder.create();
			}

			case GPS_DIALOG_ID:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Внимание!");
				builder.setMessage("Для использования этого приложения требуется включить GPS. Включите на странице Настройки.");
				// Cancel continues without GPS: it logs the refusal, checks the route again, and
				// reopens the dialog that led here.
				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (!myLog.inDemoMode(ClientsActivity.this))
							myLog.add(ClientsActivity.this, "gps", "cancel", R.string.log_gps_cancel, "0", "");

						if (!checkRoute())
							return;
						
						if (visit_pressed)
							showDialog(VISIT_DIALOG_ID);
						else
							showDialog(CLIENT_DIALOG_ID);
					}
				});

				// Opens location settings with request code 0, which onActivityResult ignores, so
				// the user must tap the row again afterwards.
				builder.setPositiveButton("Настройка", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
						Intent startSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(startSettings, 0);
					}
				});

				return builder.create();
			}
		}

		return null;
	}

	@Override
	protected final void onPrepareDialog(int id, final Dialog dialog, Bundle args)
	{
		// включаем авто-установку даты/времени
		try
		{
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false))
			{
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time", "1");
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time_zone").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time_zone", "1");
			}
		}
		catch (Exception e)
		{}

		if (!myLog.inDemoMode(this))
			myLog.add(this, "aclients", "pdialog", R.string.log_test, client_extid + " " + magazin_extid, id + "");

		Cursor cursor;
		switch (id)
		{
			case CLIENT_DIALOG_ID:
			{
				dialog.setTitle(client_name);

				dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dialog.cancel();
					}
				});

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String today = simpleDateFormat.format(new Date()).toString();
				// Counts tasks still open (empty ddate) or completed after today's date. In route
				// mode the count is limited to the selected outlet.
				cursor = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tasks WHERE (ddate='' OR ddate>'" + today + "') AND client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : ""), null);
				cursor.moveToFirst();
				int tasks_count = cursor.getInt(0);
				cursor.close();
				
				// With no such tasks the tasks view gets no count; otherwise it is given the
				// number still open.
				if (tasks_count == 0)
					myBuilder.setTasksView();
				else
				{
					cursor = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tasks WHERE ddate='' AND client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : ""), null);
					cursor.moveToFirst();
					int tasks = cursor.getInt(0);
					cursor.close();
					myBuilder.setTasksView(tasks);
				}
				break;
			}

			case VISIT_DIALOG_ID:
			{
				dialog.setTitle(client_name);
				((TextView) dialog.findViewById(R.id.textView_pass)).setText(R.string.Comment);
				// Stores the comment field for fixVisit and clears text left from the previous
				// visit.
				visitComment = ((EditText) dialog.findViewById(R.id.editText_pass));
				visitComment.setText("");
				break;
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (!myLog.inDemoMode(this))
			myLog.add(this, "aclients", "aresult", R.string.log_test, requestCode + "", "");

		switch (requestCode)
		{
			case CALLED_ORDER_ACTIVITY:
			{
				if (resultCode == RESULT_OK)
				{
					listViewClients_Adapter.changeCursor(getCursor_listViewClients());
					listViewClients_Adapter.notifyDataSetChanged();
				}
				break;
			}

			case CALLED_PKO_ACTIVITY:
			{
				if (resultCode == RESULT_OK)
				{
					listViewClients_Adapter.changeCursor(getCursor_listViewClients());
					listViewClients_Adapter.notifyDataSetChanged();
				}
				break;
			}

			case CALLED_GOODSREPORT_ACTIVITY:
			{
				if (resultCode == RESULT_OK)
				{
					listViewClients_Adapter.changeCursor(getCursor_listViewClients());
					listViewClients_Adapter.notifyDataSetChanged();
				}
				break;
			}

			case CALLED_RETORDER_ACTIVITY:
			{
				if (resultCode == RESULT_OK)
				{
					listViewClients_Adapter.changeCursor(getCursor_listViewClients());
					listViewClients_Adapter.notifyDataSetChanged();
				}
				break;
			}

			case CALLED_FILLEDFORM_ACTIVITY:
			{
				if (resultCode == RESULT_OK)
				{
					listViewClients_Adapter.changeCursor(getCursor_listViewClients());
					listViewClients_Adapter.notifyDataSetChanged();
				}
				break;
			}

			case CALLED_SCO_ACTIVITY:
			{
				// Returning from an SCO always refreshes, because it may have changed tasks or
				// documents.
				listViewClients_Adapter.changeCursor(getCursor_listViewClients());
				listViewClients_Adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Builds the cursor for the current level and search state and records its column indexes.
	 * Columns 0 to 5 always follow the order the view binder expects.
	 */
	private final Cursor getCursor_listViewClients()
	{
		Cursor cursor;
		
		// посчитаем невыполненные задачи
		cursor = db.getReadableDatabase().rawQuery("SELECT COUNT(id) FROM tasks WHERE ddate=''", null);
		cursor.moveToFirst();
		int tasks = cursor.getInt(0);
		cursor.close();

		if (useroutes && !search_on)
		{
			// верхний уровень просмотра
			if (clients_parent == TOP_PARENT_ID)
			{
				// Top level: route rows plus an all-clients row whose _id is one above the highest
				// route _id, so with a highest _id of 12 it gets 13. That row has dayofweek 8 so
				// it sorts last, and the tasks row has dayofweek -1 so it sorts first.
				cursor = db.getReadableDatabase().rawQuery("SELECT MAX( _id) FROM routes", null);
				cursor.moveToFirst();
				int maxRoute_id = cursor.getInt(0);
				cursor.close();
				++maxRoute_id;
				cursor = db
						.getReadableDatabase()
						.rawQuery(
								"SELECT _id, 1 as isgroup, name, 0 as debt, 1 as info, 0 AS task, extid, 0 AS magazin, 0 AS v, dayofweek FROM routes UNION ALL SELECT " + maxRoute_id
										+ " as _id, 1 as isgroup, 'Все контрагенты' as name, 0 as debt, 1 as info, 0 AS task, -1 as extid, 0 AS magazin, 0 AS v, 8 as dayofweek"
										+ (tasks == 0 ? "" : " UNION ALL SELECT 7654321 as _id, 1 as isgroup, 'Задачи' as name, 0 as debt, 1 as info, " + tasks + " AS task, -2 as extid, 0 AS magazin, 0 AS v, -1 as dayofweek")
										+ " ORDER BY dayofweek, name ASC", null);
			}
			// не верхний уровень просмотра
			else
			{
				StringBuilder query = new StringBuilder();
				// Joins clients to a derived table named routes holding client, orderfield,
				// magazin, magazin_name, v and task. The name gains the outlet name whenever
				// magazin is nonzero.
				query.append("SELECT _id, isgroup, CASE WHEN routes.magazin = 0 THEN clients.name ELSE clients.name||' '||COALESCE( routes.magazin_name,'') END AS name, debt, isgroup as info, routes.task AS task, extid, routes.magazin AS magazin, routes.v AS v");
				query.append(" FROM clients INNER JOIN");
				// задачи
				if (clients_parent == -2)
				{
					query.append("(SELECT tasks.client, 0 AS orderfield, tasks.magazin, COALESCE( clients_magazins.name,'') AS magazin_name, ");
					// v is the first non-null of today's per-table sums or done-task counts. Any
					// document dated today makes it nonzero, which switches the check image on.
					query.append("COALESCE( orders.id, pkos.id, visits.id, goods_reports.id, retorders.id, filledforms.id, task_done.id, 0) AS v, COALESCE( task_count.id, 0) AS task FROM tasks ");
					query.append("LEFT JOIN (");
					query.append("SELECT client, magazin, COUNT(id) AS id FROM tasks WHERE ddate='' GROUP BY client, magazin");
					query.append(") AS task_count ON tasks.client = task_count.client AND tasks.magazin = task_count.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, COUNT(id) AS id FROM tasks WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS task_done ON tasks.client = task_done.client AND tasks.magazin = task_done.magazin LEFT JOIN (");
					query.append("SELECT extid, name FROM ").append("clients_magazins");
					query.append(") AS clients_magazins ON tasks.magazin = clients_magazins.extid LEFT JOIN (");
					query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("orders").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS orders ON tasks.client = orders.client AND tasks.magazin = orders.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("pkos").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS pkos ON tasks.client = pkos.client AND tasks.magazin = pkos.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM(id) AS id FROM ").append("visits").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS visits ON tasks.client = visits.client AND tasks.magazin = visits.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM(id) AS id FROM ").append("goods_reports").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS goods_reports ON tasks.client = goods_reports.client AND tasks.magazin = goods_reports.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("retorders").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS retorders ON tasks.client = retorders.client AND tasks.magazin = retorders.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM(id) AS id FROM ").append("filledforms").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS filledforms ON tasks.client = filledforms.client AND tasks.magazin = filledforms.magazin GROUP BY tasks.client, tasks.magazin");
				}
				// внутри одного маршрута
				else if (clients_parent != -1)
				{
					query.append("(SELECT routes_clients.client, orderfield, routes_clients.magazin, clients_magazins.name AS magazin_name, ");
					query.append("COALESCE( orders.id, pkos.id, visits.id, goods_reports.id, retorders.id, filledforms.id, task_done.id, 0) AS v, COALESCE( tasks.id, 0) AS task FROM routes_clients ");
					query.append("LEFT JOIN (");
					query.append("SELECT client, magazin, COUNT(id) AS id FROM tasks WHERE ddate='' GROUP BY client, magazin");
					query.append(") AS tasks ON routes_clients.client = tasks.client AND routes_clients.magazin = tasks.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, COUNT(id) AS id FROM tasks WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS task_done ON routes_clients.client = task_done.client AND routes_clients.magazin = task_done.magazin LEFT JOIN (");
					query.append("SELECT extid, name FROM ").append("clients_magazins");
					query.append(") AS clients_magazins ON routes_clients.magazin = clients_magazins.extid LEFT JOIN (");
					query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("orders").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS orders ON routes_clients.client = orders.client AND routes_clients.magazin = orders.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("pkos").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS pkos ON routes_clients.client = pkos.client AND routes_clients.magazin = pkos.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM(id) AS id FROM ").append("visits").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS visits ON routes_clients.client = visits.client AND routes_clients.magazin = visits.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM(id) AS id FROM ").append("goods_reports").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS goods_reports ON routes_clients.client = goods_reports.client AND routes_clients.magazin = goods_reports.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("retorders").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS retorders ON routes_clients.client = retorders.client AND routes_clients.magazin = retorders.magazin LEFT JOIN (");
					query.append("SELECT client, magazin, SUM(id) AS id FROM ").append("filledforms").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
					query.append(") AS filledforms ON routes_clients.client = filledforms.client AND routes_clients.magazin = filledforms.magazin WHERE route=").append(clients_parent);
				}
				// все контрагенты
				else
				{
					query.append("(SELECT routes_clients.client, 0 AS orderfield, 0 AS magazin, '' AS magazin_name, ");
					query.append("COALESCE( orders.id, pkos.id, visits.id, goods_reports.id, retorders.id, filledforms.id, task_done.id, 0) AS v, COALESCE( tasks.id, 0) AS task FROM routes_clients ");
					query.append("LEFT JOIN (");
					query.append("SELECT client, COUNT(id) AS id FROM tasks WHERE ddate='' GROUP BY client");
					query.append(") AS tasks ON routes_clients.client = tasks.client LEFT JOIN (");
					query.append("SELECT client, COUNT(id) AS id FROM tasks WHERE ddate > '").append(today).append("' GROUP BY client");
					query.append(") AS task_done ON routes_clients.client = task_done.client LEFT JOIN (");
					query.append("SELECT client, SUM( id) AS id FROM ").append("orders").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
					query.append(") AS orders ON routes_clients.client = orders.client LEFT JOIN (");
					query.append("SELECT client, SUM( id) AS id FROM ").append("pkos").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
					query.append(") AS pkos ON routes_clients.client = pkos.client LEFT JOIN (");
					query.append("SELECT client, SUM(id) AS id FROM ").append("visits").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
					query.append(") AS visits ON routes_clients.client = visits.client LEFT JOIN (");
					query.append("SELECT client, SUM(id) AS id FROM ").append("goods_reports").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
					query.append(") AS goods_reports ON routes_clients.client = goods_reports.client LEFT JOIN (");
					query.append("SELECT client, SUM( id) AS id FROM ").append("retorders").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
					query.append(") AS retorders ON routes_clients.client = retorders.client LEFT JOIN (");
					query.append("SELECT client, SUM(id) AS id FROM ").append("filledforms").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
					query.append(") AS filledforms ON routes_clients.client = filledforms.client GROUP BY routes_clients.client");
				}
				query.append(") AS routes");
				// Folders first, then route order, then name.
				query.append(" ON routes.client = clients.extid ORDER BY isgroup DESC, orderfield ASC, name ASC");
				cursor = db.getReadableDatabase().rawQuery(query.toString(), null);
			}
		}
		else
		{
			StringBuilder query = new StringBuilder();
			String[] queryArgs = null;
			// Outlet search: one row per outlet of a non-folder client, named client plus outlet
			// and matched on the outlet's namelow.
			if (search_on && search_tt)
			{
				query.append("SELECT _id, 0 AS isgroup, clients.name||' '||clients_magazins.name AS name, clients.debt AS debt, 0 AS info, COALESCE( tasks.id, 0) AS task, clients_magazins.client AS extid, clients_magazins.extid AS magazin, ");
				query.append("COALESCE( orders.id, pkos.id, visits.id, goods_reports.id, retorders.id, filledforms.id, task_done.id, 0) AS v, clients_magazins.namelow AS namelow FROM ");
				query.append("clients_magazins INNER JOIN").append(" (SELECT name, debt, extid FROM clients WHERE isgroup = 0) AS clients ON clients_magazins.client = clients.extid");
				query.append(" LEFT JOIN (");
				query.append("SELECT client, magazin, COUNT(id) AS id FROM tasks WHERE ddate='' GROUP BY client, magazin");
				query.append(") AS tasks ON clients_magazins.client = tasks.client AND clients_magazins.extid = tasks.magazin LEFT JOIN (");
				query.append("SELECT client, magazin, COUNT(id) AS id FROM tasks WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
				query.append(") AS task_done ON clients_magazins.client = task_done.client AND clients_magazins.extid = task_done.magazin LEFT JOIN (");
				query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("orders").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
				query.append(") AS orders ON clients_magazins.client = orders.client AND clients_magazins.extid = orders.magazin LEFT JOIN (");
				query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("pkos").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
				query.append(") AS pkos ON clients_magazins.client = pkos.client AND clients_magazins.extid = pkos.magazin LEFT JOIN (");
				query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("visits").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
				query.append(") AS visits ON clients_magazins.client = visits.client AND clients_magazins.extid = visits.magazin LEFT JOIN (");
				query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("goods_reports").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
				query.append(") AS goods_reports ON clients_magazins.client = goods_reports.client AND clients_magazins.extid = goods_reports.magazin LEFT JOIN (");
				query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("retorders").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
				query.append(") AS retorders ON clients_magazins.client = retorders.client AND clients_magazins.extid = retorders.magazin LEFT JOIN (");
				query.append("SELECT client, magazin, SUM( id) AS id FROM ").append("filledforms").append(" WHERE ddate > '").append(today).append("' GROUP BY client, magazin");
				query.append(") AS filledforms ON clients_magazins.client = filledforms.client AND clients_magazins.extid = filledforms.magazin WHERE ");
				query.append("clients_magazins.namelow like ? ORDER BY name ASC");
				queryArgs = new String[] { search_name };
			}
			else
			{
				// Plain client table, with today's activity and open tasks aggregated per client.
				query.append("SELECT _id, isgroup, name, debt, isgroup as info, COALESCE( tasks.id, 0) AS task, clients.extid AS extid, 0 AS magazin, ");
				query.append("COALESCE( orders.id, pkos.id, visits.id, goods_reports.id, retorders.id, filledforms.id, task_done.id, 0) AS v, namelow FROM ").append("clients").append(" LEFT JOIN (");
				query.append("SELECT client, COUNT(id) AS id FROM tasks WHERE ddate='' GROUP BY client");
				query.append(") AS tasks ON clients.extid = tasks.client LEFT JOIN (");
				query.append("SELECT client, COUNT(id) AS id FROM tasks WHERE ddate > '").append(today).append("' GROUP BY client");
				query.append(") AS task_done ON clients.extid = task_done.client LEFT JOIN (");
				query.append("SELECT client, SUM( id) AS id FROM ").append("orders").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
				query.append(") AS orders ON clients.extid = orders.client LEFT JOIN (");
				query.append("SELECT client, SUM( id) AS id FROM ").append("pkos").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
				query.append(") AS pkos ON clients.extid = pkos.client LEFT JOIN (");
				query.append("SELECT client, SUM( id) AS id FROM ").append("visits").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
				query.append(") AS visits ON clients.extid = visits.client LEFT JOIN (");
				query.append("SELECT client, SUM( id) AS id FROM ").append("goods_reports").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
				query.append(") AS goods_reports ON clients.extid = goods_reports.client LEFT JOIN (");
				query.append("SELECT client, SUM( id) AS id FROM ").append("retorders").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
				query.append(") AS retorders ON clients.extid = retorders.client LEFT JOIN (");
				query.append("SELECT client, SUM( id) AS id FROM ").append("filledforms").append(" WHERE ddate > '").append(today).append("' GROUP BY client");
				query.append(") AS filledforms ON clients.extid = filledforms.client WHERE ");
				if (search_on)
				{
					query.append("isgroup=0 AND namelow like ?");
					queryArgs = new String[] { search_name };
				}
				else
				{
					// -2 lists clients with open tasks, clientnogroups gives a flat list of all
					// clients, and otherwise the children of clients_parent are listed.
					if (clients_parent == -2)
					{
						query.append("extid IN (SELECT client FROM tasks WHERE ddate='')");
					}
					else if (clientnogroups)
					{
						query.append("isgroup=0");
					}
					else
					{
						query.append("parent=").append(clients_parent);
					}
				}
				// The tasks folder is added only at the top level when tasks are open. Its _id is
				// 1 << 20 (1048576) and its namelow '_____' fixes its place among the folders.
				if (tasks > 0 & clients_parent == 0)
				{
					query.append(" UNION ALL SELECT ").append(1 << 20).append(" AS _id, 1 AS isgroup, 'Задачи' AS name, 0 AS debt, 1 AS info, ").append(tasks).append(" AS task, ").append(-2).append(" AS extid, 0 AS magazin, 0 AS v, '_____' AS namelow");
				}
				query.append(" ORDER BY isgroup DESC, namelow ASC");
			}

			cursor = db.getReadableDatabase().rawQuery(query.toString(), queryArgs);
		}
		
		// These indexes are read by the binder and click handlers, and they are set before the
		// cursor reaches the adapter, which only happens after this method returns.
		gci_isgroup = cursor.getColumnIndex("isgroup");
		gci_name = cursor.getColumnIndex("name");
		gci_extid = cursor.getColumnIndex("extid");
		gci_magazin = cursor.getColumnIndex("magazin");
		gci_v = cursor.getColumnIndex("v");

		return cursor;
	}

	/**
	 * Column indexes of the most recently built cursor.
	 */
	private int gci_isgroup, gci_name, gci_extid, gci_magazin, gci_v;
	
	@Override
	public final void onBackPressed()
	{
		// Back first leaves search mode, and only a second press closes the screen.
		if (search_on)
			findViewById(R.id.imageView_clientsSearchOFF).performClick();
		else
			finish();
	}
	
	/**
	 * Returns true unless route mode and the route-only preference are both on. In that case the
	 * client and outlet must belong to a route for today or to a route with dayofweek 0, and
	 * otherwise an alert is shown and false is returned.
	 */
	private final boolean checkRoute()
	{
		if (!useroutes)
			return true;
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (!sp.getBoolean(getString(R.string.prefs_onlyroute), false))
			return true;
		
		Calendar calendar = Calendar.getInstance();
		int dayofweek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayofweek == 0)
			dayofweek = 7;
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT client FROM routes_clients WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " AND route IN (SELECT extid FROM routes WHERE dayofweek=0 OR dayofweek=" + dayofweek
				+ ")", null);
		boolean visit = cursor.getCount() > 0;
		cursor.close();
		if (!visit)
			new AlertDialog.Builder(ClientsActivity.this).setTitle("Внимание!").setMessage("Контрагент не включен в маршрут текущего дня!").setPositiveButton(R.string.OK, null).show();
		
		return visit;
	}
	
	/**
	 * Finds an SCO for this client or for all clients (client 0). Sorting by client DESC and
	 * magazin DESC puts an exact client and outlet match first, so for client 15 a row (15, 0)
	 * wins over (0, 0). Returns true after launching ScoActivity, or false when no SCO with a
	 * nonzero id matches.
	 */
	private final boolean showSCO()
	{
		int sco_id = 0;
		String extra_select = "";
		if (magazin_extid != 0)
			extra_select = " AND (magazin=0 OR magazin=" + magazin_extid + ")";
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, client, magazin FROM sco_clients WHERE client=0 OR client=" + client_extid + extra_select + " ORDER BY client DESC, magazin DESC", null);
		// в первую очередь сработает точное соответствие по клиент+магазин
		if (cursor.moveToFirst())
			sco_id = cursor.getInt(0);
		cursor.close();
		if (sco_id == 0)
			return false;

		imm.hideSoftInputFromWindow(listViewClients.getWindowToken(), 0);
		Intent intent = new Intent(ClientsActivity.this, ScoActivity.class);
		intent.putExtra("sco_id", sco_id);
		intent.putExtra("client_name", client_name);
		intent.putExtra("client_extid", client_extid);
		intent.putExtra("magazin_extid", magazin_extid);
		intent.putExtra("useroutes", useroutes);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, CALLED_SCO_ACTIVITY);
		overridePendingTransition(0, 0);
		return true;
	}
	
	/**
	 * Loads the operation types allowed for visits. Exactly one is chosen silently, several open a
	 * non-cancelable picker, and none leave dtype_extid at 0; every path then starts the
	 * countdown.
	 */
	private final void showDtypeDialog()
	{
		// включаем авто-установку даты/времени
		try
		{
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false))
			{
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time", "1");
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time_zone").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time_zone", "1");
			}
		}
		catch (Exception e)
		{}
		
		// Проверка типа операции
		dtype_extid = 0;
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE visits=1", null);
		final short[] dtypes = new short[cursor.getCount()];
		final String[] dtypes_names = new String[cursor.getCount()];
		while (cursor.moveToNext())
		{
			dtypes[cursor.getPosition()] = cursor.getShort(0);
			dtypes_names[cursor.getPosition()] = cursor.getString(1);
		}
		cursor.close();
		if (dtypes.length == 1)
			dtype_extid = dtypes[0];
		if (dtypes.length > 1)
		{
			new AlertDialog.Builder(ClientsActivity.this).setCancelable(false).setTitle("Тип операции:").setItems(dtypes_names, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dtype_extid = dtypes[which];
					startVisitProgress();
				}
			}).show();
		}
		else
			startVisitProgress();
	}
	
	/**
	 * Loads the client's outlets. One is chosen silently; several open a non-cancelable picker
	 * that also appends the outlet name to client_name for the titles that follow; none leave
	 * magazin_extid at 0. Every path then continues to the operation type.
	 */
	private final void showMagazinDialog()
	{
		// включаем авто-установку даты/времени
		try
		{
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false))
			{
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time", "1");
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time_zone").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time_zone", "1");
			}
		}
		catch (Exception e)
		{}
		
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " ORDER BY name", null);
		final int[] magazins = new int[cursor.getCount()];
		final String[] magazins_names = new String[cursor.getCount()];
		while (cursor.moveToNext())
		{
			magazins[cursor.getPosition()] = cursor.getInt(0);
			magazins_names[cursor.getPosition()] = cursor.getString(1);
		}
		cursor.close();
		if (magazins.length == 1)
			magazin_extid = magazins[0];
		if (magazins.length > 1)
		{
			new AlertDialog.Builder(ClientsActivity.this).setCancelable(false).setTitle("Торг.точка:").setItems(magazins_names, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					magazin_extid = magazins[which];
					client_name = client_name + " " + magazins_names[which];

					showDtypeDialog();
				}
			}).show();
		}
		else
			showDtypeDialog();
	}
	
	/**
	 * Begins a visit attempt: it starts the GPS service, turns on location updates and marks
	 * visit_id as busy. It then shows the dialog, resets its progress to the maximum, keeps the
	 * screen on and starts the first tick a second later.
	 */
	private final void startVisitProgress()
	{
		// включаем авто-установку даты/времени
		try
		{
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_auto_time), false))
			{
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time", "1");
				if (android.provider.Settings.System.getString(getContentResolver(), "auto_time_zone").contentEquals("0"))
					android.provider.Settings.System.putString(getContentResolver(), "auto_time_zone", "1");
			}
		}
		catch (Exception e)
		{}
		
		if (!myLog.inDemoMode(this))
			myLog.add(this, "aclients", "svdialog", R.string.log_test, client_extid + " " + magazin_extid, client_name + "");

		try
		{
			startService(new Intent(ClientsActivity.this, gpsHandler.class));
		}
		catch (IllegalStateException e)
		{}
		
		Common.enableLocationsUpdates(locationManager, true);

		visit_id = 1;
		visitProgressDialog.setTitle(client_name);
		visitProgressDialog.setMessage("Определение местоположения ...");
		visitProgressDialog.show();
		visitProgressDialog.setProgress(visitProgressMax);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler.removeCallbacks(visitProgressUpdate);
		handler.postDelayed(visitProgressUpdate, 1000);
	}
	
	/**
	 * Computes the spherical great-circle distance in metres between the stored client point and
	 * the GPS fix, using Earth radius 6372795 m. Two points 0.001° of latitude apart on one
	 * meridian give 1.745e-5 rad × 6372795 ≈ 111 m. If any coordinate is 0 the visit is recorded
	 * without the prompt.
	 */
	private void calcDeviation(double lat_client, double lon_client, double lat_gps, double lon_gps)
	{
		if (lat_client != 0 && lon_client != 0 && lat_gps != 0 && lon_gps != 0)
		{
			double radiusSphere = 6372795;
			double latclientRad = lat_client * Math.PI / 180;
			double latgpsRad = lat_gps * Math.PI / 180;
			double CosClientLat = Math.cos(latclientRad);
			double CosGpsLat = Math.cos(latgpsRad);
			double SinClientLat = Math.sin(latclientRad);
			double SinGpsLat = Math.sin(latgpsRad);
			double deltaLambda = lon_gps * Math.PI / 180 - lon_client * Math.PI / 180;
			double CosGpsDeltaLambda = Math.cos(deltaLambda);
			double SinGpsDeltaLambda = Math.sin(deltaLambda);
			double SeverDivider = Math.pow(CosClientLat * SinGpsLat - SinClientLat * CosGpsLat * CosGpsDeltaLambda, 2) + Math.pow(CosGpsLat * SinGpsDeltaLambda, 2);
			SeverDivider = Math.sqrt(SeverDivider);
			double Divider = SinClientLat * SinGpsLat + CosClientLat * CosGpsLat * CosGpsDeltaLambda;						
			final long distance = Math.round(Math.atan(SeverDivider / Divider) * radiusSphere);
			
			// The non-cancelable prompt keeps visit_id at 1 until the user chooses. Retry restarts
			// the countdown, and record writes the visit.
			new AlertDialog.Builder(ClientsActivity.this).setCancelable(false).setTitle("Внимание!").setMessage("Отклонение от координат точки составляет: " + distance).
				setNegativeButton("Повторить поиск координат", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						startVisitProgress();
					}
				}).
				setPositiveButton("Записать отметку посещения", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						fixVisit();
					}
				}).show();
		}
		else
			fixVisit();
	}
	
	private final void fixVisit()
	{
		// With gpsvisit on, nothing is written without a fix.
		if (gpsvisit && Common.location_gps == null)
			return;
		
		if (!myLog.inDemoMode(this))
			myLog.add(this, "aclients", "fvisit", R.string.log_test, "", "");
		
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT code FROM agents", null);
		cursor.moveToFirst();
		String agentcode = cursor.getString(0);
		cursor.close();

		// The new id is MAX(id) + 1, which on an empty table is 1 because MAX returns NULL and
		// getLong reads it as 0. The number's sequence part is MAX(_id) + 1.
		cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM visits", null);
		cursor.moveToFirst();
		visit_id = cursor.getLong(0);
		++visit_id;
		stringBuilder.setLength(0);
		stringBuilder.append(agentcode).append("0000000000").append(cursor.getInt(1) + 1);
		cursor.close();
		// номер визита: код агента и порядковый номер, дополненный нулями до 10 знаков
		stringBuilder.delete(agentcode.length(), agentcode.length() + stringBuilder.length() - 10);
		String visit_number = stringBuilder.toString();

		// Millisecond timestamp; it begins with today's date and so passes the list queries' ddate
		// > today test.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

		contvalues.clear();
		contvalues.put("id", visit_id);
		contvalues.put("sent", 0);
		contvalues.put("number", visit_number);
		contvalues.put("ddate", date);
		contvalues.put("client", client_extid);
		contvalues.put("magazin", magazin_extid);
		contvalues.put("dtype", dtype_extid);
		contvalues.put("extid", "");
		contvalues.put("info", Common.prepareComment(visitComment.getText().toString()));
		db.getWritableDatabase().insert("visits", null, contvalues);

		// Coordinates are saved with the visit only when the system mock_location setting reads
		// exactly "0".
		if ("0".equals(android.provider.Settings.Secure.getString(ClientsActivity.this.getContentResolver(), "mock_location")))
			Common.saveLocations(db.getWritableDatabase(), "visits", visit_number, date, telephonyManager);

		// Ends the attempt: updates stop, visit_id is freed and the list is reloaded so the row's
		// check turns on.
		Common.enableLocationsUpdates(locationManager, false);
		visit_id = 0;
		listViewClients_Adapter.changeCursor(getCursor_listViewClients());
		listViewClients_Adapter.notifyDataSetChanged();

		if (!myLog.inDemoMode(this))
			myLog.add(this, "aclients", "fvisit_end", R.string.log_test, client_extid + " " + magazin_extid, "");
	}
}
