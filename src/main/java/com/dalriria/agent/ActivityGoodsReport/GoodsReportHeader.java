/*
 * Edits or shows the header of a goods report: client, store, two report types and a note, plus an
 * optional photo grid. onCreate reads starting values from Intent extras, looks up names in the
 * local database, and shows a list dialog for each field that has more than one option. A client
 * change from ClientSelection arrives in onActivityResult, which reloads that client's stores. The
 * autoclose counter tracks how many chained choices are still open and leaves the screen when they
 * are all answered. onBackPressed returns the choices as the result, or just cancels in view-only
 * mode.
 */
package com.dalriria.agent.ActivityGoodsReport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.util.ArrayList;

public final class GoodsReportHeader extends Activity
{
	/**
	 * Request code passed to startActivityForResult, so onActivityResult can tell the
	 * client-selection result apart.
	 */
	private final int CALLED_CLIENT_SELECTION = 701;
	private SQLiteOpenHelper db;//открыть базу данных
	
	/**
	 * For each of the four ids, 0 means not chosen; a missing Intent extra also reads as 0.
	 */
	private int client_extid;
	private int magazin_extid;
	private short dtype_extid;
	private short dtype2_extid;
	
	private boolean open_view_only, use_photo;
	/**
	 * Countdown of selection dialogs still to be answered; -1 turns the countdown off. Example: a
	 * new report with no client starts at 0; picking a client with 3 stores while the type is
	 * unset and 2 types exist raises it to 2, and the second answered dialog brings it to 0 and
	 * closes the screen.
	 */
	private byte autoclose;
	
	/**
	 * Marks a value field as tappable, with a list background and a check icon at the right.
	 */
	private void SetChooseboxStyle(TextView tv)
	{
		tv.setBackgroundResource(R.drawable.listfon);
	    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
	    tv.setTextColor(Common.color_white);
	}
	/**
	 * Undoes SetChooseboxStyle and shows the empty-value text; used when the store must be chosen
	 * again.
	 */
	private void SetNoChooseStyle(TextView tv)
	{
		tv.setBackgroundResource(0);
	    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    tv.setText(R.string.isemty);
	}
	
	/**
	 * Runs after onCreate and on every return to the screen: if GPS tracking is enabled in
	 * preferences and the GPS provider is off, the screen closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//Проверка на включенность GPS
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false))
    	{
    		String str = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    		if (!str.contains("gps")) finish();//включи GPS
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//без заголовка
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.goods_report_header);

		// The one shared helper serves every query below and the ones in onActivityResult.
		db = mdbOpenHelper.getInstance(this);//открыть базу данных
		
		//запустить сервис GPS
		try{ startService(new Intent(this, gpsHandler.class)); } catch(IllegalStateException ex) {}
		
		TextView tv;
		AlertDialog.Builder adb;
		Cursor c;
		// The launching Intent must carry extras; every field below is read from this bundle.
		Bundle extras = getIntent().getExtras();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Если зашли по открытию отчёта по id
		if( open_view_only = extras.getBoolean("open_view_only") )
		{
			((TextView)findViewById(R.id.textView_GRH_id)).setText("id: "+extras.getLong("goods_report_id"));
		}
		
		//данные переданные из предыдущей формы
		client_extid  = extras.getInt("client_extid");
		magazin_extid = extras.getInt("magazin_extid");
		dtype_extid   = extras.getShort("dtype_extid");
		dtype2_extid  = extras.getShort("dtype2_extid");
		
		// A client that is already known disables auto-closing. Starting without a client leaves
		// the counter at 0, ready to be raised in onActivityResult.
		autoclose = (byte)(client_extid!=0 ? -1 : 0);//-1 автозакрытие отключено, 0 автозакрытие после выбора клиента

		//КЛИЕНТ
		c = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid="+client_extid,null);//данные клиента
		if (c.moveToFirst()) ((TextView)findViewById(R.id.textView_GRH_clientValue)).setText(c.getString(0));
		else ((TextView)findViewById(R.id.textView_GRH_clientValue)).setText(R.string.notfound);
		c.close();
		
		//МАГАЗИН
		//Получить список магазинов данного клиента
		c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client="+client_extid+" ORDER BY name",null);
		// Parallel arrays indexed by cursor row: extids in the int array, display names in the
		// String array; the dialogs map a clicked index back through them.
		magazinsArray0 = new int[c.getCount()];
		magazinsArray1 = new String[c.getCount()];
		boolean magazin_not_found = true;
		while (c.moveToNext())
		{
			magazinsArray0[c.getPosition()] = c.getInt(0);
			magazinsArray1[c.getPosition()] = c.getString(1);
			// While the store list is filled, a passed-in store that belongs to this client has
			// its name shown and is marked found.
			if(magazin_extid==magazinsArray0[c.getPosition()])
			{
				((TextView)findViewById(R.id.textView_GRH_magazinValue)).setText(magazinsArray1[c.getPosition()]);
				magazin_not_found = false;
			}
		}
		c.close();
		if(open_view_only)
		{
			// Shows "not found" when exactly one of these is true: the id is zero, or no row
			// matched. Example: store 15 missing from the list gives (false != true), so the
			// message is shown. An id of 0 with no match gives (true != true), which is false, so
			// the field keeps its layout text.
			if((magazin_extid==0) != magazin_not_found)
			{
				((TextView)findViewById(R.id.textView_GRH_magazinValue)).setText(R.string.notfound);
			}
		}
		else //НОВЫЙ ОТЧЁТ
		{
			//Выпадалка с магазинами
			if(magazinsArray0.length==1)//у клиента 1 магазин
			{
				// A single store is chosen automatically, and no dialog or click handler is set
				// up.
				magazin_extid = magazinsArray0[0];
				((TextView)findViewById(R.id.textView_GRH_magazinValue)).setText(magazinsArray1[0]);
			}
			else if(magazinsArray0.length>1)//у клиента несколько магазинов
			{
				//можно выбрать магазин
				SetChooseboxStyle(((TextView)findViewById(R.id.textView_GRH_magazinValue)));
				
				// Picking an item and cancelling both count as an answered dialog for the
				// auto-close countdown.
				adb = new AlertDialog.Builder(this)//окно
					.setTitle("Торг.точка:")//заголовок окна
					.setItems(magazinsArray1, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int index)
						{
							magazin_extid = magazinsArray0[index];
							((TextView)findViewById(R.id.textView_GRH_magazinValue)).setText(magazinsArray1[index]);
							//чё дальше делать
							CheckAutoClose();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface di)
						{
							CheckAutoClose();
						}
					})
					;
				// The dialog is built once and shown both from the row tap and from the automatic
				// show below.
				final AlertDialog magazinDialog = adb.create();

				findViewById(R.id.tableRow_GRH_magazin).setOnClickListener(new View.OnClickListener()//Тыкнуть на **ВЫБОР ТОРГОВОЙ ТОЧКИ**
				{
					public final void onClick(View v){ magazinDialog.show(); }
				});

				//Магазин у клиента определён
				//Если магазина в списке магазинов клиента нет, то надо показать окно выбора
				if(magazin_extid==0||magazin_not_found==true)
					if(autoclose!=0) magazinDialog.show();//Показать список
			}
		}
		
		//ТИП ОТЧЁТА 1
		tv = (TextView)findViewById(R.id.textView_GRH_dtypeName);
		// A blank preference falls back to the default label, so the row never has an empty
		// caption.
		String dtypename = prefs.getString(getString(R.string.prefs_report_tname), "Тип операции");
			if(dtypename.trim().length()==0) dtypename = "Тип операции";
		tv.setText(dtypename+":");
		//Выпадалка с типом документа. Документ только 1го типа
		c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE goods_reports=1 ORDER BY name",null);
		// Only types flagged for goods reports are offered; the arrays follow the same index
		// pairing as the store arrays.
		dtypesArray0 = new short[c.getCount()];
		dtypesArray1 = new String[c.getCount()];
		boolean dtype_not_found = true;
		while (c.moveToNext())
		{
			dtypesArray0[c.getPosition()] = c.getShort(0);
			dtypesArray1[c.getPosition()] = c.getString(1);
			if(dtype_extid==dtypesArray0[c.getPosition()])
			{
				((TextView)findViewById(R.id.textView_GRH_dtypeValue)).setText(dtypesArray1[c.getPosition()]);
				dtype_not_found = false;
			}
		}
		c.close();
		// With no allowed types, the row is hidden and dtype_extid keeps whatever value was passed
		// in.
		if(dtypesArray0.length==0)
		{
			findViewById(R.id.tableRow_GRH_dtype).setVisibility(View.GONE);
		}
		else if(open_view_only)
		{
			// Unlike the store check, view-only mode also shows "not found" when the id is simply
			// 0.
			if(dtype_extid==0||dtype_not_found==true)
			{
				((TextView)findViewById(R.id.textView_GRH_dtypeValue)).setText(R.string.notfound);
			}
		}
		else //НОВЫЙ ОТЧЁТ
		{
			// A single allowed type is chosen automatically, replacing any other passed id.
			if(dtypesArray0.length==1)//у доступен только 1 тип
			{
				dtype_extid = dtypesArray0[0];
				((TextView)findViewById(R.id.textView_GRH_dtypeValue)).setText(dtypesArray1[0]);
			}
			else if(dtypesArray0.length>1)//у доступно несколько типов
			{
				SetChooseboxStyle(((TextView)findViewById(R.id.textView_GRH_dtypeValue)));
				
				adb = new AlertDialog.Builder(this)//окно
					.setTitle(dtypename+":")//заголовок окна
					.setItems(dtypesArray1, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int index)
						{
							dtype_extid = dtypesArray0[index];
							((TextView)findViewById(R.id.textView_GRH_dtypeValue)).setText(dtypesArray1[index]);
							//чё дальше делать
							CheckAutoClose();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface di)
						{
							CheckAutoClose();
						}
					})
					;
				// Stays reachable from onActivityResult through performClick on the row, which is
				// how a client change re-asks for the type.
				final AlertDialog dtypeDialog = adb.create();
					
				findViewById(R.id.tableRow_GRH_dtype).setOnClickListener(new View.OnClickListener()//Тыкнуть на **ВЫБОР ТИПА ОТЧЁТА**
				{
					public final void onClick(View v){ dtypeDialog.show(); }
				});

				//Тип документа не определён
				//или переданного типа документа нет в разрешённых
				//тогда покажем окно выбора
				if(dtype_extid==0||dtype_not_found==true)
					if(autoclose!=0) dtypeDialog.show();//Показать список
			}
		}
		
		//ТИП ОТЧЁТА 2
		tv = (TextView)findViewById(R.id.textView_GRH_dtype2Name);
		String dtype2name = prefs.getString(getString(R.string.prefs_report_t2name), "Тип операции2");
			if(dtype2name.trim().length()==0) dtype2name = "Тип операции2";
		tv.setText(dtype2name+":");
		//Выпадалка с типом документа. Документ только 2го типа
		c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE goods_reports2=1 ORDER BY name",null);
		// Second type list, filled from the goods_reports2 flag; it follows the same rules as the
		// first type.
		dtypes2Array0 = new short[c.getCount()];
		dtypes2Array1 = new String[c.getCount()];
		boolean dtype2_not_found = true;
		while (c.moveToNext())
		{
			dtypes2Array0[c.getPosition()] = c.getShort(0);
			dtypes2Array1[c.getPosition()] = c.getString(1);
			if(dtype2_extid==dtypes2Array0[c.getPosition()])
			{
				((TextView)findViewById(R.id.textView_GRH_dtype2Value)).setText(dtypes2Array1[c.getPosition()]);
				dtype2_not_found = false;
			}
		}
		c.close();
		if(dtypes2Array0.length==0)
		{
			findViewById(R.id.tableRow_GRH_dtype2).setVisibility(View.GONE);
		}
		else if(open_view_only)
		{
			if(dtype2_extid==0||dtype2_not_found==true)
			{
				((TextView)findViewById(R.id.textView_GRH_dtype2Value)).setText(R.string.notfound);
			}
		}
		else //НОВЫЙ ОТЧЁТ
		{
			if(dtypes2Array0.length==1)//у доступен только 1 тип
			{
				dtype2_extid = dtypes2Array0[0];
				((TextView)findViewById(R.id.textView_GRH_dtype2Value)).setText(dtypes2Array1[0]);
			}
			else if(dtypes2Array0.length>1)//у доступно несколько типов
			{
				SetChooseboxStyle(((TextView)findViewById(R.id.textView_GRH_dtype2Value)));

				adb = new AlertDialog.Builder(this)//окно
					.setTitle("Тип операции 2:")//заголовок окна
					.setItems(dtypes2Array1, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int index)
						{
							dtype2_extid = dtypes2Array0[index];
							((TextView)findViewById(R.id.textView_GRH_dtype2Value)).setText(dtypes2Array1[index]);
						}
					});
				final AlertDialog dtypeDialog2 = adb.create();
				// A dismiss listener runs both after an item is picked and after a cancel, so one
				// hook covers both cases here.
				dtypeDialog2.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public final void onDismiss(DialogInterface dialog)
					{
						CheckAutoClose();
					}
				});//подключить Проверку Автозакрытия на выборе

				findViewById(R.id.tableRow_GRH_dtype2).setOnClickListener(new View.OnClickListener()//Тыкнуть на **ВЫБОР ТИПА ОТЧЁТА**
				{
					public final void onClick(View v){ dtypeDialog2.show(); }
				});

				//Тип документа не определён
				//или переданного типа документа нет в разрешённых
				//тогда покажем окно выбора
				if(dtype2_extid==0||dtype2_not_found==true)
					if(autoclose!=0) dtypeDialog2.show();//Показать список
			}
		}
			
		// Choosing a client is possible only for a new report; in view-only mode the client row
		// has no click handler.
		if(open_view_only==false)
		{
			//Выбрать клиента
			SetChooseboxStyle(((TextView)findViewById(R.id.textView_GRH_clientValue)));
			
			//Тыкнуть на **Нет клиента**
			findViewById(R.id.tableRow_GRH_client).setOnClickListener(new View.OnClickListener()//Выбор клиента
			{
				public final void onClick(View v){
					startActivityForResult(new Intent(GoodsReportHeader.this, ClientSelection.class)
						.putExtra("client_extid", client_extid)
					, CALLED_CLIENT_SELECTION);//На выходе проверка на автозакрытие
				}
			});
			
			// The listener must be attached first: with no client, ClientSelection opens at once
			// and its result drives the auto-close chain.
			if(client_extid==0) findViewById(R.id.tableRow_GRH_client).performClick();
		}
		
		//заметка
		((EditText)findViewById(R.id.editText_GRH_infoValue)).setText(extras.getString("info"));
		// In view-only mode the note is shown but cannot be focused for editing.
		if(open_view_only) findViewById(R.id.editText_GRH_infoValue).setFocusable(false);
		
		//Кнопка закрыть
		View iV = findViewById(R.id.ImageView_GRH_Close);
		// Closing through the button takes the same path as the back key, so the result is built
		// in one place.
		iV.setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View v){
				onBackPressed();
			}
		});
		
		//Блок показа фото
		if(use_photo = extras.getBoolean("use_photo"))
		{
			((GridView)findViewById(R.id.gridView_GHR)).setAdapter(new PhotoAdapter(this, extras.getStringArray("photoArray")));
		}
	}// онкриэйт
	
	private final int TOP_PARENT_ID = 0;

	//Проверка автозакрытия
	private final void CheckAutoClose()
	{
		// Only a positive count is decremented; -1 and 0 leave it unchanged, so extra dialog
		// events after closing or with auto-close off do nothing.
		if(autoclose>0)
		{
			autoclose--;
			if(autoclose==0)
			{
				onBackPressed();//закрыть себя
			}
		}
	}
	
	/**
	 * Handles only the client-selection request; a cancelled selection or the same client again
	 * leaves everything as it was.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==CALLED_CLIENT_SELECTION) //был выбор клиента
		{
			if (resultCode == RESULT_OK)
			{
				// On RESULT_OK the data Intent is expected to be present.
				if(client_extid==data.getIntExtra("client_extid", 0)) return;//не изменился клиент
				
				//изменился клиент
				client_extid = data.getIntExtra("client_extid", 0);
				((TextView)findViewById(R.id.textView_GRH_clientValue)).setText(data.getStringExtra("client_name"));
				
				//сброс магазина
				magazin_extid = 0;
				// The old client's store dialog is detached first; if the new client has no
				// stores, the row stays untappable and shows the empty text.
				findViewById(R.id.tableRow_GRH_magazin).setOnClickListener(null);
				SetNoChooseStyle(((TextView)findViewById(R.id.textView_GRH_magazinValue)));
				
				//загрузить магазины нового клиента
				Cursor c = db.getReadableDatabase().rawQuery("SELECT extid, name FROM clients_magazins WHERE client="+client_extid+" ORDER BY name",null);
				// The store arrays are rebuilt for the new client. magazin_extid was just set to
				// 0, so the in-loop match can only name a store whose extid is 0.
				magazinsArray0 = new int[c.getCount()];
				magazinsArray1 = new String[c.getCount()];
				while (c.moveToNext())
				{
					magazinsArray0[c.getPosition()] = c.getInt(0);
					magazinsArray1[c.getPosition()] = c.getString(1);
					if(magazin_extid==magazinsArray0[c.getPosition()])
					{
						((TextView)findViewById(R.id.textView_GRH_magazinValue)).setText(magazinsArray1[c.getPosition()]);
					}
				}
				c.close();

				//выпадалка с выбором магазина клиента
				if(magazinsArray0.length==1)//у клиента 1 магазин
				{
					magazin_extid = magazinsArray0[0];
					((TextView)findViewById(R.id.textView_GRH_magazinValue)).setText(magazinsArray1[0]);
				}
				else if(magazinsArray0.length>1)//у клиента несколько магазинов
				{
					//можно выбрать магазин
					SetChooseboxStyle(((TextView)findViewById(R.id.textView_GRH_magazinValue)));
					
					AlertDialog.Builder adb = new AlertDialog.Builder(this)//окно
						.setTitle("Торг.точка:")//заголовок окна
						.setItems(magazinsArray1, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface di, int index)
							{
								magazin_extid = magazinsArray0[index];
								// Only a store picked in this rebuilt dialog triggers the client
								// message with the chosen store.
								Common.showClientMessage(GoodsReportHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#goods_report_message");
								((TextView)findViewById(R.id.textView_GRH_magazinValue)).setText(magazinsArray1[index]);
								//чё дальше делать
								CheckAutoClose();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface di)
							{
								CheckAutoClose();
							}
						})
					;
					final AlertDialog magazinDialog = adb.create();

					// Just before this check the counter is raised by one for the store dialog,
					// unless auto-close is off (-1). The dialog then shows, because the counter is
					// now nonzero.
					findViewById(R.id.tableRow_GRH_magazin).setOnClickListener(new View.OnClickListener()//Тыкнуть на **ВЫБОР ТОРГОВОЙ ТОЧКИ**
					{
						public final void onClick(View v){ magazinDialog.show(); }
					});

					//Магазин у клиента определён
					//Если магазина в списке магазинов клиента нет, то надо показать окно выбора
					if( autoclose>=0 ) autoclose++;
					if(magazin_extid==0)
						if(autoclose!=0) magazinDialog.show();//Показать список
				}
				// With auto-close active, each unset type that has several options adds one
				// pending answer and opens its dialog through the row's click handler from
				// onCreate.
				if(autoclose>=0)
				{
					if(dtype_extid==0)
					{
						if(dtypesArray0.length>1)
						{
							autoclose++;
							findViewById(R.id.tableRow_GRH_dtype).performClick();
						}
					}
					if(dtype2_extid==0)
					{
						if(dtypes2Array0.length>1)
						{
							autoclose++;
							findViewById(R.id.tableRow_GRH_dtype2).performClick();
						}
					}
				}
				// Shows the message for the new client, with the store id set only when the client
				// has a single store. If no dialog is pending (counter 0), the screen closes right
				// away with the result.
				Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#goods_report_message");
				//Проверка вывода сообщения при закрытии
				if(autoclose==0) onBackPressed();//закрыть себя
			}
		}
	}
	/**
	 * Builds the result for the caller. View-only mode returns RESULT_CANCELED with no data;
	 * otherwise all four ids go back, with the note passed through Common.prepareComment.
	 */
	@Override
	public final void onBackPressed()
	{
		if(open_view_only){ //я только просматривал
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		Intent intentData = new Intent();
		intentData
			.putExtra("client_extid", client_extid)
			.putExtra("magazin_extid", magazin_extid)
			.putExtra("dtype_extid", dtype_extid)
			.putExtra("dtype2_extid", dtype2_extid)
			.putExtra("info", Common.prepareComment( ((EditText)findViewById(R.id.editText_GRH_infoValue)).getText().toString() ))
			;
		setResult(Activity.RESULT_OK, intentData);
		finish();
	}//onBackPressed

	/**
	 * Filled in onCreate and refilled in onActivityResult; the dialog click handlers read them by
	 * index.
	 */
	private String[] magazinsArray1;
	private int[] magazinsArray0;
	private short[] dtypesArray0;
	private String[] dtypesArray1;
	private short[] dtypes2Array0;
	private String[] dtypes2Array1;
	
	/**
	 * Grid adapter over photo file paths. When use_photo is set, the photoArray extra must be
	 * present, because the constructor reads its length.
	 */
	private final class PhotoAdapter extends BaseAdapter
	{
		private Context mContext;
		private final ArrayList<String> photoList = new ArrayList<String>();

		PhotoAdapter(Context c, String[] photo)
		{
			mContext = c;
			// Null, blank and nonexistent paths are dropped, so grid positions count only files
			// present on disk.
			for(int i=0;i<photo.length;i++) if(photo[i]!=null && photo[i].trim().length()!=0)
			 if(new File(photo[i]).exists()) // только если файл существует
				photoList.add(photo[i]);
		}

		public final int getCount(){ return photoList.size(); }
		public final Object getItem(int position){ return photoList.get(position); }
		/**
		 * The position serves as the id, so ids shift after a photo is deleted.
		 */
		public final long getItemId(int position){ return position; }

		public final View getView(int position, View convertView, ViewGroup parent)
		{
			PhotoView photoView;
			// Recycled cells are reused as PhotoView and refilled for the new position.
			if (convertView == null)
				photoView = new PhotoView(mContext, position);
			else photoView = (PhotoView) convertView;
			
			photoView.setPhoto(position);
			return photoView;
		}
		
		final class PhotoView extends RelativeLayout
		{
			ImageView photoImage;
			ImageView deleteImage;
			
			public PhotoView(Context context,int position)
			{
				super(context);
				photoImage = new ImageView(context);
				addView(photoImage);
				
				deleteImage = new ImageView(context);
				deleteImage.setImageResource(R.drawable.delete);
				addView(deleteImage);
			}
			
			public void setPhoto(int position)
			{
				// A file that vanished after the adapter was built shows the default small bitmap
				// instead.
				File img = photoList.get(position)!=null && photoList.get(position).trim().length()>0 ? new File(photoList.get(position)) : null;
				if ( img!=null && img.exists() )
					BitmapStatic.loadBitmap(photoList.get(position), photoImage, 2);
				else photoImage.setImageBitmap(BitmapStatic.defaultSmall);
				
				deleteImage.setClickable(true);
				// The listener is replaced on every setPhoto, so a recycled cell deletes the photo
				// at its current position.
				deleteImage.setOnClickListener(new ImageView.OnClickListener()
				{
					public void onClick(View v)
					{
						new AlertDialog.Builder(mContext)
							.setMessage("Удалить фото?")
							.setIcon(R.drawable.delete)
							.setNegativeButton(R.string.No, null)
							.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// After a Yes, the file is deleted from disk if it still
									// exists, and its path is dropped from the list.
									File img = photoList.get(position)!=null && photoList.get(position).trim().length()>0 ? new File(photoList.get(position)) : null;
									if ( img!=null && img.exists() )
										img.delete();
									
									photoList.remove(position);
									// Redraws the grid so later photos move up one position.
									PhotoAdapter.this.notifyDataSetChanged();
								}
							}) // positive button
							.show();
					}
				});
			}// функция заполнения изображением
		}// класс
	}// адаптер
}// клас отчёты по товарам
