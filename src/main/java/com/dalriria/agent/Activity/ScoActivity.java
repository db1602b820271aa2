/*
 * Shows the step-by-step work plan for one client and records what the agent does with each step;
 * when routes are used, the plan is also limited to one shop. FillSco reads the plan's ordered
 * stages from sco_stages. For each stage an Add… method looks for a matching document or refusal
 * dated today or later and passes the result to AddStage, which draws a row and counts the rows
 * still open. A second pass lists the client's tasks. Tapping an open row either launches the
 * matching editor activity, whose return redraws everything, or starts a GPS wait that saves a
 * visit, refusal or task completion and then redraws.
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
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.ActivityFilledForm.FilledFormActivity;
import com.dalriria.agent.ActivityGoodsReport.GoodsReportActivity;
import com.dalriria.agent.ActivityOrder.OrderActivity;
import com.dalriria.agent.ActivityPko.PkoActivity;
import com.dalriria.agent.ActivityRetorder.RetorderActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.Track.TrackService;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads sco_id, client_extid, client_name, magazin_extid and useroutes from the launching intent's
 * extras, and closes at once when the intent carries no extras at all.
 */
public final class ScoActivity extends Activity
{
	/**
	 * Request codes for the editor activities. onActivityResult never inspects them: every return
	 * from any editor leads to the same full redraw.
	 */
	private final int CALLED_ORDER_ACTIVITY = 101;
	private final int CALLED_PKO_ACTIVITY = 102;
	private final int CALLED_GOODSREPORT_ACTIVITY = 103;
	private final int CALLED_FILLEDFORM_ACTIVITY = 104;
	private final int CALLED_RETORDER_ACTIVITY = 106;

	/**
	 * Shared by every instance of the screen. It is the only scheduler of visitProgressUpdate, so
	 * removeCallbacks on it cancels whatever one-second poll is pending.
	 */
	private static Handler handler = new Handler();
	/**
	 * Every query and write on this screen goes through this helper, obtained once in onCreate.
	 */
	private SQLiteOpenHelper db;

	/**
	 * Filled once from the intent extras. client_extid and magazin_extid filter every document
	 * lookup and are copied into every new record and every editor launch intent.
	 */
	private int sco_id, client_extid, magazin_extid;
	private String client_name;
	/**
	 * When true, lookups also filter by magazin_extid and a new order may prompt for a date. When
	 * false, a document for any of the client's shops satisfies a stage.
	 */
	private boolean useroutes;
	/**
	 * Reusable scratch buffers. Each save method clears them before filling, so no data carries
	 * over from one save to the next.
	 */
	private final StringBuilder stringBuilder = new StringBuilder();
	private final ContentValues contvalues = new ContentValues();

	/**
	 * Both stay null when the GPS permission preference is off. They are still passed as null to
	 * Common.initLocations, enableLocationsUpdates and saveLocations in that case.
	 */
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;

	private ViewGroup layout_SCO; 
	/**
	 * visitProgressDialog is replaced by each GPS wait. The three AlertDialog fields keep the
	 * latest prompt so its button handler can read the comment EditText from it.
	 */
	private ProgressDialog visitProgressDialog;
	private AlertDialog visit_dialog;
	private AlertDialog reject_dialog;
	private AlertDialog taskDialog;
	/**
	 * When true, a task is marked finished immediately instead of first waiting for a location
	 * fix.
	 */
	private boolean tasknogps;
	/**
	 * Number of rows drawn with doc_id 0 by the last FillSco. Refusals carry negative ids and so
	 * are not counted. onBackPressed asks for confirmation only when this is above zero.
	 */
	private int count_sco_notdone =0;
	//-------------------------------------------------------------------------------------------------------------
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The whole plan is rebuilt after any child activity returns, so a document saved there
		// shows up as done or editable. The result code is ignored, so a cancelled editor also
		// triggers a redraw.
		super.onActivityResult(requestCode, resultCode, data);
		FillSco();
	}
	//-------------------------------------------------------------------------------------------------------------
	@Override
	public final void onBackPressed()
	{
		// A plan with no open stage closes at once with RESULT_OK. An empty plan, or one where
		// every stage is done or refused, counts as having no open stage. Tasks never affect this
		// counter.
		if (count_sco_notdone == 0) 
		{
	    	setResult(Activity.RESULT_OK);
			finish();
		} else 
		{
			// Confirming leaves with the same RESULT_OK as a finished plan, so the caller cannot
			// tell the two cases apart. Cancel keeps the screen open.
			new AlertDialog.Builder(this)
	    	.setTitle("Внимание!")
	    	.setMessage("Работа с торговой точкой не окончена.\nВы действительно хотите покинуть этот раздел?")
	    	.setNegativeButton(R.string.Cancel, null)
	    	.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
	    	{
	    		@Override
				public void onClick(final DialogInterface dialog, final int whichButton)
	    		{
	    			setResult(Activity.RESULT_OK);
	    			finish();
	    		}
	    	})
	    	.show();
			
		}
	}
	//-------------------------------------------------------------------------------------------------------------
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		// requestWindowFeature has to run before setContentView adds content, otherwise the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sco_layout);

		db = mdbOpenHelper.getInstance(this);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The GPS service and the system managers are set up only when this preference allows
		// location use.
		final boolean gpsPemission = preferences.getBoolean(TrackService.PREFERENCE_GPS_PERMISSION, false);
		if (gpsPemission)
		{
			// An IllegalStateException from startService is swallowed so the screen still opens
			// when the service cannot be started.
			try
			{
				startService(new Intent(this, gpsHandler.class));
			}
			catch (IllegalStateException e)
			{
			}
			
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		// Called in both cases. With permission off, the managers are null here.
		Common.initLocations(locationManager, telephonyManager, gpsPemission);
		// Read once per creation, so a change to this preference applies only to screens opened
		// afterwards.
		tasknogps = preferences.getBoolean(getString(R.string.prefs_tasknogps), false);

		findViewById(R.id.ImageView_SCO_Close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				onBackPressed();
			}
		});

		// Without extras nothing identifies the client. The activity therefore finishes before
		// layout_SCO is looked up or FillSco runs.
		final Bundle extras = getIntent().getExtras();
		if (extras == null)
		{
			finish();

			return;
		}

		// Bundle returns 0 for a missing int and false for a missing boolean. An absent sco_id
		// therefore simply matches stage id 0.
		sco_id = extras.getInt("sco_id");
		client_extid = extras.getInt("client_extid");
		client_name = extras.getString("client_name");
		magazin_extid = extras.getInt("magazin_extid");
		useroutes = extras.getBoolean("useroutes");

		((TextView) findViewById(R.id.textView_SCO_name)).setText(client_name);

		// Container that FillSco empties and refills on every redraw.
		layout_SCO = (ViewGroup) findViewById(R.id.layout_SCO);
		FillSco();
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void FillSco()
	{
		// Rebuilds the list from scratch. Clearing the views and zeroing the counter first keeps
		// repeated redraws from stacking duplicate rows or inflating the open count.
		layout_SCO.removeAllViews();
		count_sco_notdone = 0;
		
		// today is a bare yyyy-MM-dd string, while stored ddate values are full yyyy-MM-dd
		// HH:mm:ss.SSS timestamps. A timestamp starting with today's date is longer than the bare
		// date, so it sorts after it. The ddate > today tests below therefore match anything
		// stamped today or later.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(date).toString();
		
		// Stages are drawn in npp order. ntype chooses which Add method runs, and dtype is passed
		// on as the subtype. In most document lookups, a dtype of 0 or less adds no subtype
		// filter.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT ntype, " +
				"dtype FROM sco_stages WHERE " +
				"id=" + sco_id + " "+
				"ORDER BY npp", null);
		
		while (cursor.moveToNext())
		{
			int ntype = cursor.getInt(0);
			
			// Each case draws exactly one row through AddStage.
			switch (ntype)
			{
				case 1: //	1	Отметить визит
					AddVizit(cursor.getInt(1), today, ntype);
					break;

				case 2: //	2	Новый заказ
					AddOrder(cursor.getInt(1), today, ntype);
					break;

				case 3: //	3	Новая оплата
					AddPko(cursor.getInt(1), today, ntype);
					break;			

				case 4: //	4	Новый фотоотчет
					AddReport(cursor.getInt(1), today, ntype);
					break;

				case 5: //	5	Заполнить анкету
					AddForm(cursor.getInt(1), today, ntype);
					break;

				case 6: //	6	Новый возврат
					AddRetorder(cursor.getInt(1), today, ntype);
					break;

				// An unknown ntype draws nothing and is not counted as open.
				default:
			}
		}

		// Tasks are fetched by the next query: this client's tasks, restricted to the current shop
		// when routes are on, that are either unfinished (empty ddate) or finished today or later.
		cursor.close();

		//список задач
		cursor = db.getReadableDatabase().rawQuery("SELECT tasks.id, tasks.name, user, number, ddate, info, magazin, magazins.name " +
							"FROM tasks " +
							"LEFT JOIN (SELECT extid, name FROM clients_magazins) AS magazins ON magazins.extid = tasks.magazin " +
							"WHERE client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + " AND " +
							"(ddate='' OR ddate>'" + today + "') " +
							"ORDER BY number",
			null);

		// With no tasks, the Задачи header is skipped as well and the method ends here.
		if (cursor.getCount() == 0)
		{
			cursor.close();
			return;
		}

		// Header shown once above all task rows.
		TextView textv = new TextView(this);
		textv.setText("Задачи:");
		textv.setTextColor(Common.color_red);
		textv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common.quantityTextSize);

		layout_SCO.addView(textv);

		// Columns by index: 0 tasks.id, 1 tasks.name, 2 user, 3 number, 4 ddate, 5 info, 6
		// magazin, 7 the shop name from the LEFT JOIN. Column 5 is selected but never read in this
		// loop.
		while (cursor.moveToNext())
		{
			final int id = cursor.getInt(0);
			final String name = cursor.getString(1);
			// Column 3 is treated as a timestamp string in yyyy-MM-dd HH:mm form. The substrings
			// below assume it is at least 16 characters long.
			String datetime_to_do = cursor.getString(3);
			String ddate = cursor.getString(4);
			
			// A 2-px coloured strip with 5-px side margins separates one task from the next.
			LinearLayout linelayout = new LinearLayout(this);
				LinearLayout.LayoutParams PLP = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 2);
				PLP.leftMargin = 5;
				PLP.rightMargin = 5;
				linelayout.setLayoutParams(PLP);
				linelayout.setBackgroundColor(Common.color_noblind);
			layout_SCO.addView(linelayout);
			
			LinearLayout stagelayout = new LinearLayout(this);
			stagelayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			stagelayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView textview = new TextView(this);
			LinearLayout.LayoutParams LLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				LLP.weight = 1;
				
			textview.setLayoutParams(LLP);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common.mainTextSize);
			// Characters 8-9, 5-6 and 11-15 are rearranged into dd.MM HH:mm, followed by " - " and
			// column 2. The shop name is appended in parentheses only when the task's shop differs
			// from the current one. That can happen only with routes off, because with routes on
			// the query already forces them equal.
			textview.setText("" + datetime_to_do.substring(8, 10) 
								+ "." + datetime_to_do.substring(5, 7) 
								+ " " + datetime_to_do.substring(11, 16) 
								+ " - " + cursor.getString(2)
								+ ((cursor.getInt(6) != magazin_extid) ? " (" + cursor.getString(7) + ")" : ""));

			ImageView imageView = new ImageView(this);
			// A non-empty ddate marks the task finished. It gets a checked box and its completion
			// time but no button, so a finished task cannot be reopened here.
			if (ddate.trim().length() > 0)
			{
				//задача выполнена
				imageView.setImageResource(R.drawable.check_on);
				stagelayout.addView(imageView);
				stagelayout.addView(textview);
				// Weight 0 keeps this block at its natural width, while the weighted text takes
				// the rest of the row.
				LinearLayout InfoLayout = new LinearLayout(this);
				LLP = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				LLP.weight = 0;

				InfoLayout.setLayoutParams(LLP);
				InfoLayout.setOrientation(LinearLayout.VERTICAL);

				TextView textview1 = new TextView(this);
				textview1.setText("Выполнена:");
				InfoLayout.addView(textview1);
				textview1 = new TextView(this);
				textview1.setText(""+ddate.substring(8, 10) + "." + ddate.substring(5, 7) + " " +  ddate.substring(11, 16));
				InfoLayout.addView(textview1);

				stagelayout.addView(InfoLayout);
			} else
			{
				//задача не выполнена
				final OnClickListener OnImageClick = new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						final View passLayout = getLayoutInflater().inflate(R.layout.dialog_pass, 
								(ViewGroup)findViewById(R.id.pass_layout));
						
						final TextView tx = (TextView)passLayout.findViewById(R.id.textView_pass);
						tx.setText("Комментарий:");
						// Stored in taskDialog so the positive-button handler can find the comment
						// field of the dialog it belongs to.
						taskDialog = new AlertDialog.Builder(ScoActivity.this)
							.setTitle("Задача:")
							.setMessage(name)
							.setView(passLayout)
							.setNegativeButton(R.string.Cancel, null)
							.setPositiveButton("Выполнена", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton)
								{
									// With tasknogps set, the task is saved straight away.
									// Otherwise showGpsDialog waits for a location and saves when
									// its dialog closes. In both paths the comment is read before
									// the dialog's views go away.
									if (tasknogps)
									{
										saveFinishTask(
												id,
												((EditText)taskDialog.findViewById(R.id.editText_pass)).getText().toString().trim());
									}else 
									{
										showGpsDialog(
												id,
												((EditText)taskDialog.findViewById(R.id.editText_pass)).getText().toString().trim());
									}
								}

							}).show();
					}
				};

				imageView.setImageResource(R.drawable.check_off);
				imageView.setOnClickListener(OnImageClick);

				stagelayout.addView(imageView);
				stagelayout.addView(textview);

				// Button with the same action as the unchecked image, giving a larger touch
				// target.
				final Button button = new Button(this);
				LLP = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				LLP.weight = 0;
				
				button.setLayoutParams(LLP);
				button.setText("Выполнить");
				button.setOnClickListener(OnImageClick);

				stagelayout.addView(button);
			}

			layout_SCO.addView(stagelayout);

			//задание
			textview = new TextView(this);

			textview.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common.mainTextSize);
			textview.setTextColor(Common.color_white);
			// The task text itself goes on its own full-width line under the row.
			textview.setText(name);
			layout_SCO.addView(textview);
		}

		cursor.close();
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void showGpsDialog(final int id, final String info)
	{
		// Waits for Common.location_gps to become non-null, polling once a second, then saves the
		// task. The dialog is cancelable and its dismiss listener saves on any close. Backing out
		// of the wait therefore still records the task, just without waiting for a fix.
		visitProgressDialog = new ProgressDialog(ScoActivity.this);
		visitProgressDialog.setCancelable(true);
		visitProgressDialog.setMessage("Определение местоположения ...");
		// Runs for both a cancel and a dismiss from the poll, so this is the single place where
		// the save happens.
		visitProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				// Stops any queued tick before saving, so the poll does not keep running after the
				// dialog is gone.
				handler.removeCallbacks(visitProgressUpdate);
				saveFinishTask(id, info);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});

		// Each tick first removes itself, then either closes the dialog once a location exists or
		// reposts itself one second later. Assigning the static field here replaces any poll a
		// previous wait had installed.
		visitProgressUpdate = new Runnable()
		{
			@Override
			public void run()
			{
				handler.removeCallbacks(visitProgressUpdate);
				if (Common.location_gps != null) visitProgressDialog.dismiss();				
				else	handler.postDelayed(visitProgressUpdate, 1000);
			}
		};
		// Location updates are switched on for the wait. saveFinishTask switches them off again.
		Common.enableLocationsUpdates(locationManager, true);
		visitProgressDialog.show();
		// Keeps the display awake while waiting for a fix. The dismiss listener clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Removing before posting guarantees at most one pending tick, even if an older one was
		// still queued.
		handler.removeCallbacks(visitProgressUpdate);
		handler.postDelayed(visitProgressUpdate, 1000);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void saveFinishTask(final int id, final String info)
	{
		// The completion time uses the same yyyy-MM-dd HH:mm:ss.SSS form that FillSco's ddate test
		// and substrings read.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		final String nowdate = formatter.format(new Date());

		// contvalues is shared with the other save methods, so it is cleared before filling.
		contvalues.clear();
		contvalues.put("ddate", nowdate);
		contvalues.put("info", Common.prepareComment(info));

		// Writes ddate and the processed comment onto the task row. On the next draw its non-empty
		// ddate shows it as finished.
		db.getWritableDatabase().update("tasks", contvalues, "id=" + id, null);

		// Coordinates are stored against the record only when the secure mock-location setting
		// reads 0. The task update above is kept either way.
		if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
		{
			Common.saveLocations(db.getWritableDatabase(), "tasks", "" + id, nowdate, telephonyManager);
		}
		// Location updates are turned off and the list is redrawn on every path, including when no
		// coordinates were stored.
		Common.enableLocationsUpdates(locationManager, false);		
		// The redraw moves the task into its finished form and refreshes the open-stage count.
		FillSco();
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void saveVisit(final int dtype, final String info)
	{
		// Inserts a new visit row, numbers it from the agent code and the table's counters,
		// optionally stores coordinates, then turns location updates off and redraws.
		String code = null, number = null;
		// The agent code comes from the first row of agents, and the document number starts with
		// it. The code expects at least one agent row.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT code FROM agents", null);
		cursor.moveToFirst();
		code = cursor.getString(0);
		cursor.close();

		long id = 0;
		// The new id continues from the largest id in visits, and the number counter from the
		// largest _id. Both are read in one query before the insert.
		cursor = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM visits", null);
		cursor.moveToFirst();
		id = cursor.getLong(0);
		++id;

		stringBuilder.setLength(0);
		// Worked example: code AB and a largest _id of 42 build AB000000000043, which is 14
		// characters. The next step deletes from index 2 up to 2+14-10=6, dropping four zeros and
		// leaving AB0000000043: the code followed by the counter padded to ten characters. A
		// counter longer than ten digits keeps only its last ten.
		stringBuilder.append(code).append("0000000000").append(cursor.getInt(1) + 1);
		cursor.close();

		// номер документа: код агента + счетчик с ведущими нулями, всего 10 знаков
		stringBuilder.delete(code.length(), code.length() + stringBuilder.length() - 10);
		number = stringBuilder.toString();

		// Stamped in the form that the ddate > today lookups in the Add methods compare against.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String nowdate = formatter.format(new Date());

		// sent starts at 0 and extid empty for a freshly recorded visit. dtype ties it to the
		// stage subtype that AddVizit filters on.
		contvalues.clear();
		contvalues.put("id", id);
		contvalues.put("sent", 0);
		contvalues.put("number", number);
		contvalues.put("ddate", nowdate);
		contvalues.put("client", client_extid);
		contvalues.put("magazin", magazin_extid);
		contvalues.put("dtype", dtype);
		contvalues.put("extid", "");
		contvalues.put("info", Common.prepareComment(info));

		// After this insert, AddVizit finds the row and the stage is drawn as done.
		db.getWritableDatabase().insert("visits", null, contvalues);

		// Visits store coordinates under the document number, whereas tasks use the row id.
		if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
		{
			Common.saveLocations(db.getWritableDatabase(), "visits", number, nowdate, telephonyManager);
		}
		// Turned off here after the wait that fixVisit started.
		Common.enableLocationsUpdates(locationManager, false);
		FillSco();
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void fixVisit(final int dtype, final String caption)
	{
		// Asks to confirm the visit with an optional comment, then waits for a fix. Unlike the
		// other waits, the visit is saved only when a location exists and came from the gps
		// provider. Cancelling before such a fix closes the dialog without saving anything.
		visit_dialog = new AlertDialog.Builder(ScoActivity.this)
				.setTitle(client_name)
				.setMessage(((caption.length() == 0) ? "" : caption + "\n") + "Отметить посещение?")
				.setIcon(R.drawable.check_on)
				.setView(getLayoutInflater().inflate(R.layout.dialog_pass, 
						(ViewGroup)findViewById(R.id.pass_layout)))
				.setNegativeButton(R.string.No, null)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton)
					{
						// Closes the confirmation before the wait begins. Its comment field is
						// still read later through visit_dialog.
						dialog.dismiss();
						try
						{
							// Restarts the location service in case it is not running. A refusal
							// to start is ignored as in onCreate.
							startService(new Intent(ScoActivity.this, gpsHandler.class));
						}
						catch (IllegalStateException e)
						{
						}
						// A fresh wait dialog for each confirmation. It replaces any earlier one
						// in the shared field.
						visitProgressDialog = new ProgressDialog(ScoActivity.this);
						visitProgressDialog.setCancelable(true);
						visitProgressDialog.setMessage("Определение местоположения ...");
						visitProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(final DialogInterface dialog)
							{
								handler.removeCallbacks(visitProgressUpdate);
								// A fix from a provider other than gps, for example a network
								// location, does not count. In that case closing the dialog
								// records nothing.
								if (Common.location_gps != null && "gps".equals(Common.location_gps.getProvider()))
								{
									saveVisit(
										dtype,
										((EditText)visit_dialog.findViewById(R.id.editText_pass)).getText().toString().trim());
								}
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						});
						// The poll uses the same gps-provider test, so it keeps ticking until a
						// real satellite fix arrives or the user cancels.
						visitProgressUpdate = new Runnable()
						{
							@Override
							public void run()
							{
								handler.removeCallbacks(visitProgressUpdate);
								visitProgressDialog.incrementProgressBy(1);
								if (Common.location_gps != null && "gps".equals(Common.location_gps.getProvider()))
								{
									visitProgressDialog.dismiss();										
								} else
								{
									handler.postDelayed(visitProgressUpdate, 1000);
								}
							}
						};
						// Switched off again only in saveVisit. A cancelled wait leaves location
						// updates enabled.
						Common.enableLocationsUpdates(locationManager, true);
						visitProgressDialog.setTitle(client_name);
						visitProgressDialog.setMessage("Определение местоположения ...");
						visitProgressDialog.show();
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						handler.removeCallbacks(visitProgressUpdate);
						handler.postDelayed(visitProgressUpdate, 1000);
					}
				}).show();
		// Runs after show(), because the dialog's views exist only once it has been created.
		// Hiding the label leaves just the comment field.
		visit_dialog.findViewById(R.id.textView_pass).setVisibility(View.GONE);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void saveReject(final int ntype, final int dtype, final String reason)
	{
		// Stores a refusal for one stage, numbered exactly like saveVisit but counted from the
		// rejects table.
		String code = null, number = null;
		Cursor c = db.getReadableDatabase().rawQuery("SELECT code FROM agents", null);
		c.moveToFirst();
		code = c.getString(0);
		
		c.close();

		long id = 0;
		// The largest id and _id in rejects give the new id and the counter for the number.
		c = db.getReadableDatabase().rawQuery("SELECT MAX(id), MAX(_id) FROM rejects", null);
		c.moveToFirst();
		id = c.getLong(0);
		++id;

		stringBuilder.setLength(0);
		// The same padding step as in saveVisit keeps the code followed by a ten-character
		// counter; for example, code AB and _id 6 give AB0000000007.
		stringBuilder.append(code).append("0000000000").append(c.getInt(1) + 1);
		
		c.close();

		// номер документа: код агента + счетчик с ведущими нулями, всего 10 знаков
		stringBuilder.delete(code.length(), code.length() + stringBuilder.length() - 10);
		number = stringBuilder.toString();

		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		final String nowdate = formatter.format(new Date());

		contvalues.clear();
		contvalues.put("id", id);
		contvalues.put("sent", 0);
		contvalues.put("number", number);
		contvalues.put("ddate", nowdate);
		contvalues.put("client", client_extid);
		contvalues.put("magazin", magazin_extid);
		// ntype and dtype are the keys the Add… refusal lookups match on, which is how this row
		// marks its stage as refused.
		contvalues.put("ntype", ntype);
		contvalues.put("dtype", dtype);
		contvalues.put("extid", "");
		contvalues.put("info", Common.prepareComment(reason));

		// The reason typed in fixReject is stored in info after Common.prepareComment.
		db.getWritableDatabase().insert("rejects", null, contvalues);

		if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
		{
			Common.saveLocations(db.getWritableDatabase(), "rejects", number, nowdate, telephonyManager);
		}
		Common.enableLocationsUpdates(locationManager, false);
		FillSco();
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void fixReject(final int type, 
								 final int dtype, 
								 final String caption)
	{
		// Asks for a refusal reason. Only the OK button with a non-empty reason starts the
		// location wait and the save.
		reject_dialog = new AlertDialog.Builder(ScoActivity.this).setTitle("Укажите причину отказа").setMessage(caption).setView(getLayoutInflater().inflate(R.layout.dialog_pass, (ViewGroup)findViewById(R.id.pass_layout))).setNegativeButton(R.string.Cancel,
				null).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				final String reject_s = ((EditText)reject_dialog.findViewById(R.id.editText_pass)).getText().toString().trim();
				// An empty reason only shows a toast. The AlertDialog has already closed on the
				// button press, so the user has to tap the stage again to retry.
				if (reject_s.length() == 0)
				{
					Toast.makeText(ScoActivity.this, "Не указана причина отказа!", Toast.LENGTH_LONG).show();
				} else
				{
					try
					{
						// A failure to start the location service is ignored, as in the other
						// waits.
						startService(new Intent(ScoActivity.this, gpsHandler.class));
					}
					catch (IllegalStateException e)
					{
					}
					visitProgressDialog = new ProgressDialog(ScoActivity.this);
					visitProgressDialog.setCancelable(true);
					visitProgressDialog.setMessage("Определение местоположения ...");
					// Any close of the wait, including a cancel, saves the refusal.
					visitProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(final DialogInterface dialog)
						{
							handler.removeCallbacks(visitProgressUpdate);
							saveReject(type, dtype, reject_s);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
					// The poll accepts a location from any provider, unlike the visit wait.
					visitProgressUpdate = new Runnable()
					{
						@Override
						public void run()
						{
							handler.removeCallbacks(visitProgressUpdate);
							// The poll stops as soon as any location has been recorded.
							if (Common.location_gps != null)
								visitProgressDialog.dismiss();
							else
								handler.postDelayed(visitProgressUpdate, 1000);
						}
					};
					Common.enableLocationsUpdates(locationManager, true);
					visitProgressDialog.setTitle(client_name);
					visitProgressDialog.setMessage("Определение местоположения ...");
					visitProgressDialog.show();
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					handler.removeCallbacks(visitProgressUpdate);
					handler.postDelayed(visitProgressUpdate, 1000);
				}
			}
		}).show();
		((TextView) reject_dialog.findViewById(R.id.textView_pass)).setText("Причина отказа:");
	}

	//-------------------------------------------------------------------------------------------------------------
	private final void AddStage(long doc_id, 
								String doc_name,
								String doc_type,
								String doc_date,
								int kind,
								OnClickListener OnImageClick,
								OnLongClickListener OnButtonLongClick)
	{
		// Draws one stage row plus a 1-px separator. doc_id encodes the state: 0 is open
		// (unchecked box and Выполнить), negative is a refusal, positive is an existing document.
		// A document gets Изменить when kind is 0 and a Выполнено label with its time otherwise.
		LinearLayout linelayout = new LinearLayout(this);
		LinearLayout.LayoutParams LLP = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LLP.topMargin = 5;
		LLP.bottomMargin = 5;
		linelayout.setLayoutParams(LLP);
		linelayout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView imageView = new ImageView(this);
		LLP = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LLP.gravity = Gravity.CENTER_VERTICAL;
		imageView.setLayoutParams(LLP);
		// Only open stages add to the count that onBackPressed checks.
		if (doc_id == 0)
		{
			imageView.setImageResource(R.drawable.check_off);
			count_sco_notdone++;
		}
		else
			imageView.setImageResource(R.drawable.check_on);
		// The image shares the row's click listener. Stages with nothing to do pass null here.
		imageView.setOnClickListener(OnImageClick);
		linelayout.addView(imageView);

		LinearLayout infolayout = new LinearLayout(this);
		infolayout.setOrientation(LinearLayout.VERTICAL);
		LLP = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LLP.weight = 1;
		infolayout.setLayoutParams(LLP);

		TextView textView = new TextView(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common.mainTextSize);
		textView.setTextColor(Common.color_white);
		textView.setText(doc_name);
		infolayout.addView(textView);

		textView = new TextView(this);
		textView.setText(doc_type);
		infolayout.addView(textView);
		linelayout.addView(infolayout);

		// отрицательный doc_id - отказ
		if (doc_id < 0)
		{
			// A refusal shows Отказ with the time it was recorded and offers no action.
			LinearLayout InfoLayout = new LinearLayout(this);
			LLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LLP.weight = 0;
			InfoLayout.setLayoutParams(LLP);
			InfoLayout.setOrientation(LinearLayout.VERTICAL);
			textView = new TextView(this);
			textView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			textView.setText("Отказ:");
			InfoLayout.addView(textView);
			textView = new TextView(this);
			textView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// doc_date is a full timestamp. Characters 8-9, 5-6 and 11-15 give dd.MM HH:mm.
			textView.setText("" + doc_date.substring(8, 10) + "."
					+ doc_date.substring(5, 7) + " "
					+ doc_date.substring(11, 16));
			InfoLayout.addView(textView);

			linelayout.addView(InfoLayout);
		} else if (doc_id == 0)
		{
			// The open stage's button repeats the image's action.
			Button button = new Button(this);
			LLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LLP.weight = 0;
			LLP.gravity = Gravity.CENTER_VERTICAL;
			button.setLayoutParams(LLP);
			button.setText(" Выполнить ");
			button.setOnClickListener(OnImageClick);

			linelayout.addView(button);
		} else
		{
			// kind 0 means a document that can still be changed. Only this branch uses the
			// long-click listener.
			if (kind == 0)
			{
				Button button = new Button(this);
				LLP = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				LLP.weight = 0;
				LLP.gravity = Gravity.CENTER_VERTICAL;
				button.setLayoutParams(LLP);
				button.setText(" Изменить ");
				button.setOnClickListener(OnImageClick);
				// A long press on Изменить runs the separate long-click action, which starts
				// another new document in the Add methods that provide one.
				button.setOnLongClickListener(OnButtonLongClick);

				linelayout.addView(button);
			} else
			{
				// Any kind other than 0 shows the document as done with its time and no button.
				LinearLayout InfoLayout = new LinearLayout(this);
				LLP = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				LLP.weight = 0;
				InfoLayout.setLayoutParams(LLP);
				InfoLayout.setOrientation(LinearLayout.VERTICAL);
				textView = new TextView(this);
				textView.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				textView.setText("Выполнено:");
				InfoLayout.addView(textView);

				textView = new TextView(this);
				textView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				textView.setText("" + doc_date.substring(8, 10) + "."
						+ doc_date.substring(5, 7) + " "
						+ doc_date.substring(11, 16));
				InfoLayout.addView(textView);

				linelayout.addView(InfoLayout);
			}
		}
		// The row is added before its separator, so each stage is followed by a line.
		layout_SCO.addView(linelayout);

		//разделительная полоса
		LinearLayout separator = new LinearLayout(this);
		// 1 px high and full width, with 2-px side margins.
		LLP = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, 1);
		LLP.leftMargin = 2;
		LLP.rightMargin = 2;
		separator.setLayoutParams(LLP);
		separator.setBackgroundColor(Common.color_noblind);
		layout_SCO.addView(separator);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void AddVizit(final int dtype, final String today, final int ntype)
	{
		// Any visit found counts as done. kind is forced to 1, so visits are never edited from
		// this screen.
		long doc_id = 0;
		String doc_name = "", doc_type = "", doc_date = "";
		int kind = 0;

		// A positive dtype restricts the match to that visit type. Only the first matching row is
		// used.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
					"ddate, " +
					"sent FROM visits " +
					"WHERE " +
					"ddate>'" + today + "' AND " +
					"client=" + client_extid + 
					(useroutes ? " AND magazin=" + magazin_extid : "") + 
					(dtype > 0 ? " AND dtype=" + dtype : ""), null);
		
		// Without a match doc_id stays 0 and the row is drawn as open.
		if (cursor.moveToFirst())
		{
			doc_id = cursor.getLong(0);
			doc_date = cursor.getString(1);
			kind = 1;
		}
		cursor.close();

		// A positive dtype looks up a display name in dtypes. Missing names fall back to the
		// generic label below.
		if (dtype > 0)
		{
			cursor = db.getReadableDatabase().rawQuery("SELECT name FROM dtypes WHERE extid="+dtype, null);
			if (cursor.moveToFirst())
				doc_name = cursor.getString(0);

			cursor.close();
		}

		// With a type name, the name becomes the title and the generic label moves to the second
		// line. Without one, the generic label is the title.
		if (doc_name.length() == 0) 
			{doc_name = "Отметить Посещение"; doc_type = "";}
		else
			doc_type = "Отметить Посещение";

		// caption is empty unless a type name was found, so fixVisit shows the bare question for
		// untyped visits.
		String caption = (doc_type.length() == 0) ? "" : doc_name;
		OnClickListener OnImageClick = null;

		// Only an open stage gets an action. A done visit's row has no listener.
		if (doc_id == 0)
		{
			OnImageClick = new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					fixVisit(dtype, caption);
				}
			};
		}

		// Visits never get a long-press action.
		AddStage(doc_id, 
				doc_name, 
				doc_type,
				doc_date, 
				kind, 
				OnImageClick, 
				null);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void AddOrder(final int dtype, 
								final String today,
								final int ntype)
	{
		// An order dated today or later fills the row. kind takes the sent column, so an unsent
		// order (0) stays editable and any other value shows as done.
		long doc_id = 0;
		String doc_name = "", 
				doc_type = "", 
				doc_date = "";
		int kind = 0;

		// A positive dtype filters orders by their mx column.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
					"ddate, " +
					"sent FROM orders " +
					"WHERE " +
					"ddate>'" + today + "' AND " +
					"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + (dtype > 0 ? " AND mx=" + dtype : ""),
			null);
		if (cursor.moveToFirst())
		{
			doc_id = cursor.getLong(0);
			doc_date = cursor.getString(1);
			kind = cursor.getInt(2);
		}
		cursor.close();

		// With no order found, a refusal saved for this ntype and dtype marks the stage.
		if (doc_id == 0)
		{
			cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
				"ddate FROM rejects " +
				"WHERE " +
				"ddate>'" + today + "' AND " +
				"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + " AND ntype="+ntype+" AND dtype="+dtype,
					null);
			if (cursor.moveToFirst())
			{
				// The id is negated so AddStage draws the row as a refusal; for example, refusal
				// id 7 becomes -7. kind 1 keeps the row from being treated as editable.
				doc_id = -1 * cursor.getLong(0);
				doc_date = cursor.getString(1);
				kind = 1;
			}
			cursor.close();
		}

		// For orders the display name comes from mxs, matched on id.
		if (dtype > 0)
		{
			cursor = db.getReadableDatabase().rawQuery("SELECT name FROM mxs WHERE id="+dtype, null);
			if (cursor.moveToFirst())
				doc_name = cursor.getString(0);

			cursor.close();
		}

		if (doc_name.length() == 0)
			{doc_name = "Новый Заказ"; doc_type = "";}
		else
			doc_type = "Новый Заказ";

		// caption is either the name alone or the name above the generic label. It is shown in the
		// confirm dialog and passed to fixReject.
		String caption = (doc_type.length() == 0) ? doc_name : doc_name + '\n' + doc_type;
		OnClickListener OnImageClick = null;
		OnLongClickListener OnButtonLongClick = null;

		// An open stage offers Отказ, which goes to fixReject, or Yes, which opens OrderActivity
		// on a new order (order_id 0) with mx set to dtype.
		if (doc_id == 0)
		{
			OnImageClick = new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
				      // The dialog has no cancel button, so backing out is the only way to close
				      // it without choosing.
				      new AlertDialog.Builder(ScoActivity.this)
				      .setMessage(caption)
				      .setNegativeButton("Отказ",
				      new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(final DialogInterface dialog, final int whichButton) 
				    	  {
				    		  fixReject(ntype, dtype, caption);
				    	  }
				      })
				      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				      {
				          @Override
				          public void onClick(final DialogInterface dialog, final int whichButton)
				          {
				        	  // Starts true, then the route check below decides the final value.
				        	  boolean askdate = true;
				        	  
	        				Intent intent = new Intent(ScoActivity.this, OrderActivity.class);
	        				intent.putExtra("order_id", 0);
	        				intent.putExtra("client_name", client_name);
	        				intent.putExtra("client_extid", client_extid);
	        				intent.putExtra("magazin_extid", magazin_extid);
	        				
	        				intent.putExtra("mx", dtype);
	        				
	        				// при работе по маршрутам спросить дату, если клиента нет в маршрутах текущего дня недели
	        				if (!useroutes)
	        				{
	        					askdate = false;
	        				}else 
	        				{
	    						// askdate stays false when routes are off, when routes is empty,
	    						// or when its largest dayofweek is 0. Otherwise it is true only
	    						// when this client and shop are missing from every route for
	    						// today.
	    						Cursor cursor = db.getReadableDatabase().rawQuery("SELECT MAX(dayofweek) FROM routes", null);
	        					if (!cursor.moveToFirst()) askdate = false;
	        					else if (cursor.getInt(0) == 0) askdate = false;
	        					else 
	        					{
	            						// Calendar counts Sunday as 1 and Saturday as 7.
	            						// Subtracting 1 and mapping 0 to 7 gives Monday 1 through
	            						// Sunday 7, the value compared with routes.dayofweek; for
	            						// example, Sunday gives 1-1=0, which becomes 7.
	            						final int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
	        							int current_day = (day != 0 ? day : 7);

	        						Cursor routeCursor = db.getReadableDatabase().rawQuery(
	        							"SELECT route FROM routes_clients " +
	        							"WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND "+
	        							"route IN (SELECT extid FROM routes WHERE dayofweek="+current_day+")", 
	        						null);
	        						// Any matching route row means the client is scheduled today,
	        						// so no date prompt is needed.
	        						if (!routeCursor.moveToFirst()) askdate = true;	 
	        						else askdate = false;
	        						routeCursor.close();
	        					}
	        					cursor.close();
	        				}
	        				
	        				// OrderActivity receives the decision. No date is chosen here.
	        				intent.putExtra("askdate", askdate);

	        				// The editor opens without a transition animation, and
	        				// overridePendingTransition(0, 0) right after start suppresses it as
	        				// well.
	        				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        				startActivityForResult(intent, CALLED_ORDER_ACTIVITY);
	        				overridePendingTransition(0, 0);
				          }
				      })
				      .show();
				}
			};

		} else
		{
			// For an unsent order, a tap reopens it by id with no date prompt. A long press on
			// Изменить starts another new order of the same mx after confirmation.
			if (kind == 0)
			{
				// Captured as a final copy for the listener below.
				final long open_doc_id = doc_id; 
				OnImageClick = new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
    					Intent intent = new Intent(ScoActivity.this, OrderActivity.class);
    					intent.putExtra("order_id", open_doc_id);
    					intent.putExtra("client_name", client_name);
    					intent.putExtra("client_extid", client_extid);
    					intent.putExtra("magazin_extid", magazin_extid);
    					intent.putExtra("askdate", false);

    					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    					startActivityForResult(intent, CALLED_ORDER_ACTIVITY);
    					overridePendingTransition(0, 0);
					}
				};

				// Returns true so the press is consumed and no ordinary click follows.
				OnButtonLongClick = new OnLongClickListener()
				{
	
					@Override
					public boolean onLongClick(View arg0)
					{
				      new AlertDialog.Builder(ScoActivity.this)
				      .setMessage(caption)
				      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				      {
				          @Override
				          public void onClick(final DialogInterface dialog, final int whichButton)
				          {
				        	  // Same route-based date rule as the tap path for open stages.
				        	  boolean askdate = true;

				        	  Intent intent = new Intent(ScoActivity.this, OrderActivity.class);
	        				intent.putExtra("order_id", 0);
	        				intent.putExtra("client_name", client_name);
	        				intent.putExtra("client_extid", client_extid);
	        				intent.putExtra("magazin_extid", magazin_extid);

	        				intent.putExtra("mx", dtype);
	        				
	        				// при работе по маршрутам спросить дату, если клиента нет в маршрутах текущего дня недели
	        				if (!useroutes)
	        				{
	        					askdate = false;
	        				}else 
	        				{
	    						// Identical checks, so a new order behaves the same whether
	    						// started from an open or an editable row.
	    						Cursor cursor = db.getReadableDatabase().rawQuery("SELECT MAX(dayofweek) FROM routes", null);
	        					if (!cursor.moveToFirst()) askdate = false;
	        					else if (cursor.getInt(0) == 0) askdate = false;
	        					else 
	        					{
	            						final int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
	        							int current_day = (day != 0 ? day : 7);

	        						Cursor routeCursor = db.getReadableDatabase().rawQuery(
	        							"SELECT route FROM routes_clients " +
	        							"WHERE client="+client_extid+" AND magazin="+magazin_extid+" AND "+
	        							"route IN (SELECT extid FROM routes WHERE dayofweek="+current_day+")", 
	        						null);
	        						if (!routeCursor.moveToFirst()) askdate = true;	 
	        						else askdate = false;
	        						routeCursor.close();
	        					}
	        					cursor.close();
	        				}
	        				
	        				intent.putExtra("askdate", askdate);

	        				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        				startActivityForResult(intent, CALLED_ORDER_ACTIVITY);
	        				overridePendingTransition(0, 0);
				          }
				      }).show();
					// Consumes the long press even before the user answers the dialog.
					return true;
					}
				};
			}
		}

		// Orders are the first stage type that can pass a long-click action.
		AddStage(doc_id, 
				doc_name, 
				doc_type, 
				doc_date, 
				kind, 
				OnImageClick, 
				OnButtonLongClick);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void AddPko(final int dtype, 
							   final String today,
							   final int ntype)
	{
		long doc_id = 0;
		String doc_name = "", doc_type = "", doc_date = "";
		int kind = 0;

		// Payments are matched on their dtype column when dtype is positive.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
				"ddate, " +
				"sent FROM pkos " +
				"WHERE " +
				"ddate>'" + today + "' AND " +
				"client=" + client_extid +
				(useroutes ? " AND magazin=" + magazin_extid : "") +
				(dtype > 0 ? " AND dtype=" + dtype : ""), null);
		if (cursor.moveToFirst())
		{
			doc_id = cursor.getLong(0);
			doc_date = cursor.getString(1);
			kind = cursor.getInt(2);
		}
		cursor.close();

		// Refusal lookup uses the same ntype and dtype keys that saveReject writes.
		if (doc_id == 0)
		{
			cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
					"ddate FROM rejects " +
					"WHERE " +
					"ddate>'" + today + "' AND " +
					"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + " AND ntype="+ntype+" AND dtype="+dtype,
							null);
			if (cursor.moveToFirst())
			{
				// The negated refusal id makes AddStage draw this row as Отказ.
				doc_id = -1 * cursor.getLong(0);
				doc_date = cursor.getString(1);
				kind = 1;
			}
			cursor.close();
		}

		// Payment names come from dtypes, matched on extid, as for visits.
		if (dtype > 0)
		{
			cursor = db.getReadableDatabase().rawQuery("SELECT name FROM dtypes WHERE extid="+dtype, null);
			if (cursor.moveToFirst())
				doc_name = cursor.getString(0);

			cursor.close();
		}

		// The generic payment label is used as the title when no type name exists.
		if (doc_name.length() == 0)
			{doc_name = "Новый Оплата"; doc_type = "";}
		else
			doc_type = "Новый Оплата";

		String caption = (doc_type.length() == 0) ? doc_name : doc_name + '\n' + doc_type;
		OnClickListener OnImageClick = null;
		OnLongClickListener OnButtonLongClick = null;

		// An open stage offers Отказ or Yes. Yes opens PkoActivity on a new payment (pko_id 0)
		// carrying dtype.
		if (doc_id == 0)
		{
			OnImageClick = new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
				      new AlertDialog.Builder(ScoActivity.this)
				      .setMessage(caption)
				      .setNegativeButton("Отказ",
				      new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(final DialogInterface dialog, final int whichButton) 
				    	  {
				    		  fixReject(ntype, dtype, caption);
				    	  }
				      })
				      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				      {
				          @Override
				          public void onClick(final DialogInterface dialog, final int whichButton)
				          {
	        				// The new payment gets dtype so the editor knows the stage subtype.
	        				Intent intent = new Intent(ScoActivity.this, PkoActivity.class);
	        				intent.putExtra("pko_id", 0);
	        				intent.putExtra("client_name", client_name);
	        				intent.putExtra("client_extid", client_extid);
	        				intent.putExtra("magazin_extid", magazin_extid);
	        				
	        				intent.putExtra("dtype", dtype);
	        				
	        				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        				startActivityForResult(intent, CALLED_PKO_ACTIVITY);
	        				overridePendingTransition(0, 0);
				          }
				      })
				      .show();
				}
			};

		} else
		{
			// Unlike orders, tapping an unsent payment still offers the Отказ/Yes choice. Yes
			// reopens the existing payment, and Отказ records a refusal for the stage even though
			// a payment exists.
			if (kind == 0)
			{
				final long open_doc_id = doc_id; 
				OnImageClick = new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
					      new AlertDialog.Builder(ScoActivity.this)
					      .setMessage(caption)
					      .setNegativeButton("Отказ",
					      new DialogInterface.OnClickListener() {
					    	  @Override
					    	  public void onClick(final DialogInterface dialog, final int whichButton) 
					    	  {
					    		  fixReject(ntype, dtype, caption);
					    	  }
					      })
					      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
					      {
					          @Override
					          public void onClick(final DialogInterface dialog, final int whichButton)
					          {
							Intent intent = new Intent(ScoActivity.this, PkoActivity.class);
							intent.putExtra("pko_id", open_doc_id);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);

							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_PKO_ACTIVITY);
							overridePendingTransition(0, 0);
					          }
					      })
					      .show();
					}
				};

				// A long press starts another new payment of the same dtype after confirmation.
				OnButtonLongClick = new OnLongClickListener()
				{
				
					@Override
					public boolean onLongClick(View arg0)
					{
				      new AlertDialog.Builder(ScoActivity.this)
				      .setMessage(caption)
				      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				      {
				          @Override
				          public void onClick(final DialogInterface dialog, final int whichButton)
				          {
				        	Intent intent = new Intent(ScoActivity.this, PkoActivity.class);
				      				intent.putExtra("pko_id", 0);
				      				intent.putExtra("client_name", client_name);
				      				intent.putExtra("client_extid", client_extid);
				      				intent.putExtra("magazin_extid", magazin_extid);
				      				
				      				intent.putExtra("dtype", dtype);
				      				
				      				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				      				startActivityForResult(intent, CALLED_PKO_ACTIVITY);
				      				overridePendingTransition(0, 0);
				          }
				      }).show();
					return true;
					}
				};
			}
		}

		// Open and editable payments both get actions, while done ones pass nulls.
		AddStage(doc_id, 
				doc_name, 
				doc_type, 
				doc_date, 
				kind, 
				OnImageClick, 
				OnButtonLongClick);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void AddReport(final int dtype, 
									final String today,
									final int ntype)
	{
		long doc_id = 0;
		String doc_name = "", doc_type = "", doc_date = "";
		int kind = 0;

		// Photo reports are matched on mx when dtype is positive, as orders are.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
					"ddate, " +
					"sent FROM goods_reports " +
					"WHERE " +
					"ddate>'" + today + "' AND " +
					"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + (dtype > 0 ? " AND mx=" + dtype : ""),
			null);
		if (cursor.moveToFirst())
		{
			doc_id = cursor.getLong(0);
			doc_date = cursor.getString(1);
			kind = cursor.getInt(2);
		}
		cursor.close();

		// With no report found, a refusal under this ntype and dtype can mark the stage.
		if (doc_id == 0)
		{
			cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
				"ddate FROM rejects " +
				"WHERE " +
				"ddate>'" + today + "' AND " +
				"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + " AND ntype="+ntype+" AND dtype="+dtype,
					null);
			if (cursor.moveToFirst())
			{
				doc_id = -1 * cursor.getLong(0);
				doc_date = cursor.getString(1);
				kind = 1;
			}
			cursor.close();
		}

		if (dtype > 0)
		{
			// Report names also come from mxs by id.
			cursor = db.getReadableDatabase().rawQuery("SELECT name FROM mxs WHERE id="+dtype, null);

			if (cursor.moveToFirst())
				doc_name = cursor.getString(0);

			cursor.close();
		}

		if (doc_name.length() == 0)
			{doc_name = "Новый Фотоотчет"; doc_type = "";}
		else
			doc_type = "Новый Фотоотчет";

		// Same caption rule as orders and payments.
		String caption = (doc_type.length() == 0) ? doc_name : doc_name + '\n' + doc_type;
		OnClickListener OnImageClick = null;
		OnLongClickListener OnButtonLongClick = null;

		if (doc_id == 0)
		{
			// An open stage offers Отказ or Yes. Yes opens GoodsReportActivity on a new report
			// with mx set to dtype.
			OnImageClick = new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
				      new AlertDialog.Builder(ScoActivity.this)
				      .setMessage(caption)
				      .setNegativeButton("Отказ",
				      new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(final DialogInterface dialog, final int whichButton) 
				    	  {
				    		  fixReject(ntype, dtype, caption);
				    	  }
				      })
				      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				      {
				          @Override
				          public void onClick(final DialogInterface dialog, final int whichButton)
				          {
	        				Intent intent = new Intent(ScoActivity.this, GoodsReportActivity.class);
	        				intent.putExtra("goods_report_id", 0);
	        				intent.putExtra("client_name", client_name);
	        				intent.putExtra("client_extid", client_extid);
	        				intent.putExtra("magazin_extid", magazin_extid);
	        				
	        				intent.putExtra("mx", dtype);

	        				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        				startActivityForResult(intent, CALLED_GOODSREPORT_ACTIVITY);
	        				overridePendingTransition(0, 0);
				          }
				      })
				      .show();
				}
			};

		} else
		{
			// For an unsent report, a tap reopens it by id and a long press starts another new
			// report after confirmation.
			if (kind == 0)
			{
				final long open_doc_id = doc_id; 
				OnImageClick = new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
    					Intent intent = new Intent(ScoActivity.this, GoodsReportActivity.class);
    					intent.putExtra("goods_report_id", open_doc_id);
    					intent.putExtra("client_name", client_name);
    					intent.putExtra("client_extid", client_extid);
    					intent.putExtra("magazin_extid", magazin_extid);

    					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    					startActivityForResult(intent, CALLED_GOODSREPORT_ACTIVITY);
    					overridePendingTransition(0, 0);
					}
				};

				// Returns true after showing the dialog so no click is delivered as well.
				OnButtonLongClick = new OnLongClickListener()
				{
	
					@Override
					public boolean onLongClick(View arg0)
					{
				      new AlertDialog.Builder(ScoActivity.this)
				      .setMessage(caption)
				      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				      {
				          @Override
				          public void onClick(final DialogInterface dialog, final int whichButton)
				          {
							Intent intent = new Intent(ScoActivity.this, GoodsReportActivity.class);
							intent.putExtra("goods_report_id", 0);
							intent.putExtra("client_name", client_name);
							intent.putExtra("client_extid", client_extid);
							intent.putExtra("magazin_extid", magazin_extid);

							intent.putExtra("mx", dtype);

							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(intent, CALLED_GOODSREPORT_ACTIVITY);
							overridePendingTransition(0, 0);
				          }
				      }).show();
					return true;
					}
				};
			}
		}

		// Passes both listeners, either or both of which may be null.
		AddStage(doc_id, 
				doc_name, 
				doc_type, 
				doc_date, 
				kind, 
				OnImageClick, 
				OnButtonLongClick);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void AddForm(final int dtype, 
								final String today,
								final int ntype)
	{
		long doc_id = 0;
		String doc_name = "", doc_type = "", doc_date = "";
		int kind = 0;

		// Filled forms are matched on template when dtype is positive.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
					"ddate, " +
					"sent FROM filledforms " +
					"WHERE " +
					"ddate>'" + today + "' AND " +
					"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + (dtype > 0 ? " AND template=" + dtype : ""),
					null);
		if (cursor.moveToFirst())
		{
			doc_id = cursor.getLong(0);
			doc_date = cursor.getString(1);
			kind = cursor.getInt(2);
		}
		cursor.close();

		// With no form found, a refusal under this ntype and dtype can mark the stage.
		if (doc_id == 0)
		{
			cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
					"ddate FROM rejects " +
					"WHERE " +
					"ddate>'" + today + "' AND " +
					"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + " AND ntype="+ntype+" AND dtype="+dtype,
							null);
			if (cursor.moveToFirst())
			{
				doc_id = -1 * cursor.getLong(0);
				doc_date = cursor.getString(1);
				kind = 1;
			}
			cursor.close();
		}

		if (dtype > 0)
		{
			// Form names come from templates by id.
			cursor = db.getReadableDatabase().rawQuery("SELECT name FROM templates WHERE id="+dtype, null);

			if (cursor.moveToFirst())
				doc_name = cursor.getString(0);

			cursor.close();
		}

		if (doc_name.length() == 0)
			{doc_name = "Заполнить Анкету"; doc_type = "";}
		else
			doc_type = "Заполнить Анкету";

		String caption = (doc_type.length() == 0) ? doc_name : doc_name + '\n' + doc_type;
		OnClickListener OnImageClick = null;

		if (doc_id == 0)
		{
			// An open stage offers Отказ or Yes. Yes opens FilledFormActivity on a new form.
			OnImageClick = new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
				      new AlertDialog.Builder(ScoActivity.this)
				      .setMessage(caption)
				      .setNegativeButton("Отказ",
				      new DialogInterface.OnClickListener() {
				    	  @Override
				    	  public void onClick(final DialogInterface dialog, final int whichButton) 
				    	  {
				    		  fixReject(ntype, dtype, caption);
				    	  }
				      })
				      .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
				      {
				          @Override
				          public void onClick(final DialogInterface dialog, final int whichButton)
				          {
	        				Intent intent = new Intent(ScoActivity.this, FilledFormActivity.class);
	        				intent.putExtra("filledform_id", 0);
	        				intent.putExtra("client_name", client_name);
	        				intent.putExtra("client_extid", client_extid);
	        				intent.putExtra("magazin_extid", magazin_extid);
	        				
	        				// The stage subtype is handed to the editor as template_extid.
	        				intent.putExtra("template_extid", dtype);

	        				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        				startActivityForResult(intent, CALLED_FILLEDFORM_ACTIVITY);
	        				overridePendingTransition(0, 0);
				          }
				      })
				      .show();
				}
			};

		} else
		{
			// An unsent form reopens by id on tap. Forms get no long-press action.
			if (kind == 0)
			{
				final long open_doc_id = doc_id; 
				OnImageClick = new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						Intent intent = new Intent(ScoActivity.this, FilledFormActivity.class);
	    				intent.putExtra("filledform_id", open_doc_id);
	    				intent.putExtra("client_name", client_name);
	    				intent.putExtra("client_extid", client_extid);
	    				intent.putExtra("magazin_extid", magazin_extid);

	    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    				startActivityForResult(intent, CALLED_FILLEDFORM_ACTIVITY);
	    				overridePendingTransition(0, 0);
					}
				};
			}
		}

		// The long-click argument is always null for forms.
		AddStage(doc_id, 
				doc_name, 
				doc_type, 
				doc_date, 
				kind, 
				OnImageClick, 
				null);
	}
	//-------------------------------------------------------------------------------------------------------------
	private final void AddRetorder(final int dtype, 
			final String today,
			final int ntype)
	{
		// Return stages use a fixed title and do no name lookup.
		long doc_id = 0;
		String doc_date = "";
		int kind = 0;
	
		// Returns are matched on dtype when dtype is positive.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
		"ddate, " +
		"sent FROM retorders " +
		"WHERE " +
		"ddate>'" + today + "' AND " +
		"client=" + client_extid + 
		(useroutes ? " AND magazin=" + magazin_extid : "") +
		(dtype > 0 ? " AND dtype=" + dtype : ""), null);
	
		if (cursor.moveToFirst())
		{
			doc_id = cursor.getLong(0);
			doc_date = cursor.getString(1);
			kind = cursor.getInt(2);
		}
		cursor.close();
	
		if (doc_id == 0)
		{
		// This refusal lookup matches on ntype alone, so any return refusal recorded today for
		// this client, and shop when routes are on, marks the stage whatever its dtype.
		cursor = db.getReadableDatabase().rawQuery("SELECT id, " +
				"ddate FROM rejects " +
				"WHERE " +
				"ddate>'" + today + "' AND " +
				"client=" + client_extid + (useroutes ? " AND magazin=" + magazin_extid : "") + " AND ntype="+ntype,
				null);
		if (cursor.moveToFirst())
		{
				doc_id = -1 * cursor.getLong(0);
				doc_date = cursor.getString(1);
				kind = 1;
		}
			cursor.close();
		}

		// Fixed caption used for both the confirm dialog and any refusal.
		String caption = "Новый Возврат";
		OnClickListener OnImageClick = null;
		
		if (doc_id == 0)
		{
		OnImageClick = new OnClickListener()
		{
		@Override
		public void onClick(final View v)
		{
		  new AlertDialog.Builder(ScoActivity.this)
		  .setMessage(caption)
		  .setNegativeButton("Отказ",
		  new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(final DialogInterface dialog, final int whichButton) 
			  {
				  fixReject(ntype, dtype, caption);
			  }
		  })
		  .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		  {
		      @Override
		      public void onClick(final DialogInterface dialog, final int whichButton)
		      {
					// A new return gets only the client and shop extras. dtype is not passed to
					// RetorderActivity.
					Intent intent = new Intent(ScoActivity.this, RetorderActivity.class);
					intent.putExtra("retorder_id", 0);
					intent.putExtra("client_name", client_name);
					intent.putExtra("client_extid", client_extid);
					intent.putExtra("magazin_extid", magazin_extid);
					
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, CALLED_RETORDER_ACTIVITY);
					overridePendingTransition(0, 0);
		      }
		  })
		  .show();
		}
		};
		
		} else
		{
			// An unsent return reopens by id on tap, with no long-press action.
			if (kind == 0)
			{
			final long open_doc_id = doc_id; 
			OnImageClick = new OnClickListener()
			{
			@Override
			public void onClick(final View v)
			{
					Intent intent = new Intent(ScoActivity.this, RetorderActivity.class);
					intent.putExtra("retorder_id", open_doc_id);
					intent.putExtra("client_name", client_name);
					intent.putExtra("client_extid", client_extid);
					intent.putExtra("magazin_extid", magazin_extid);

					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, CALLED_RETORDER_ACTIVITY);
					overridePendingTransition(0, 0);
			}
			};
			}
		}
		
		// Title and subtitle are fixed for returns.
		AddStage(doc_id, 
				"Новый Возврат", 
				"", 
				doc_date, 
				kind, 
				OnImageClick, 
				null);
	}
	//-------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		// Checked on every resume, including the return from a child activity.
		super.onResume();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// With the tracking preference on, the screen closes whenever gps is not among the allowed
		// location providers.
		if (preferences.getBoolean(getString(R.string.prefs_tracking), false))
		{
			// The setting is a comma-separated provider list, so contains tests for the gps
			// substring.
			final String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!provider.contains("gps"))
			{
				// The activity closes without setting a result.
				finish();
			}
		}
	}
	//-------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Cancels any pending poll so the static runnable does not keep ticking after this screen
		// is gone.
		handler.removeCallbacks(visitProgressUpdate);
		super.onDestroy();
	}
	//-------------------------------------------------------------------------------------------------------------
	private static Runnable visitProgressUpdate;
}
