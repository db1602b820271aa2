/*
 * Edits the header of a filled questionnaire form: the client, the questionnaire template, the
 * shop and a free-text comment, all received as intent extras. onCreate loads names and choice
 * lists from the local database and sets up pick dialogs. onActivityResult reloads both lists
 * after a new client comes back from ClientSelection. onBackPressed returns the chosen ids and the
 * comment to the caller. The autoclose counter links these steps: when the form opens with no
 * client, it returns by itself once the last pick dialog needed for the new client is dismissed.
 */
package com.dalriria.agent.ActivityFilledForm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

public final class FilledFormHeader extends Activity
{
	/**
	 * Id 0 means "nothing selected" for the client and template checks in this class.
	 */
	private final int TOP_PARENT_ID = 0;

	private SQLiteOpenHelper db;
	private String newip;
	/**
	 * autoclose is -1 when auto-return is off, and 0 or more when it is on; a positive value
	 * counts pick dialogs still open after a client change.
	 */
	private int autoclose, template_extid, client_extid, magazin_extid;
	/**
	 * The id and name arrays are parallel, so the item index "which" from a dialog indexes both.
	 */
	private int[] templatesArray0;
	private String[] templatesArray1;
	private int[] magazinsArray0;
	private String[] magazinsArray1;
	/**
	 * In view-only mode no handlers are attached and onBackPressed returns RESULT_CANCELED with no
	 * data.
	 */
	private boolean open_view_only;

	@Override
	protected final void onCreate( Bundle savedInstanceState )
	{
		// A window feature must be requested before setContentView is called.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate( savedInstanceState );

		setContentView( R.layout.filledform_header );

		db = mdbOpenHelper.getInstance( this );

		// стартуем GPS сервис, если он еще не запущен
		try
		{
			// The service is started on every open; an IllegalStateException from startService is
			// swallowed, so the form still opens.
			startService( new Intent( FilledFormHeader.this, gpsHandler.class ) );
		}
		catch ( IllegalStateException e )
		{
		} // ошибку запуска сервиса игнорируем
		// Не прокатило - выходим
		Bundle dataLine = getIntent().getExtras();
		// Without extras there are no ids to show, so the activity closes at once.
		if ( dataLine == null )
		{
			finish();
			return;
		}

		// получаем переменные
		newip = dataLine.getString( "newip" );
		open_view_only = dataLine.getBoolean( "open_view_only" );

		template_extid = dataLine.getInt( "template_extid" );
		client_extid = dataLine.getInt( "client_extid" );
		magazin_extid = dataLine.getInt( "magazin_extid" );
				
		// если клиент не выбран - автоматически откроем выбор клиента
		autoclose = (byte)(client_extid==TOP_PARENT_ID?0:-1);
		
		// наименование клиента
		Cursor cursor = db.getReadableDatabase().rawQuery( "SELECT name FROM clients WHERE extid=" + client_extid, null );
		// An unknown client id shows the "not found" text instead of a name.
		if ( cursor.moveToFirst() )
			( (TextView)findViewById( R.id.textView_AH_clientValue ) ).setText( cursor.getString( 0 ) );
		else
			( (TextView)findViewById( R.id.textView_AH_clientValue ) ).setText( R.string.notfound );
		cursor.close();

		// Комментарий
		( (EditText)findViewById( R.id.editText_AH_infoValue ) ).setText( dataLine.getString( "info" ) );

		// если просмотр - полe комментария только для чтения
		if ( open_view_only )
			findViewById( R.id.editText_AH_infoValue ).setFocusable( false );

		// кнопка Close
		findViewById( R.id.ImageView_AH_Close ).setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				onBackPressed();
			}
		} );

		// Загружаем шаблоны опроса
				
		Cursor cursor1 = db.getReadableDatabase().rawQuery( "SELECT client FROM respondents", null );
		// If the respondents table has any rows, only templates assigned to client 0 or to this
		// client are offered; if it is empty, every template is offered.
		if (cursor1.getCount()>0)
		{
			cursor1.close();
			cursor = db.getReadableDatabase().rawQuery( "SELECT id, name FROM templates WHERE id IN (SELECT template FROM respondents WHERE client=0 OR client="+client_extid+")", null );			
		}
		else
		{
			cursor1.close();
			cursor = db.getReadableDatabase().rawQuery( "SELECT id, name FROM templates", null );			
		}
		// The arrays are sized by the row count and filled by cursor position, which is 0 on the
		// first moveToNext.
		templatesArray0 = new int[cursor.getCount()];
		templatesArray1 = new String[templatesArray0.length];
		// FirstSet stays true while the passed template id has not matched a loaded row; a match
		// also writes that template's name into the label.
		boolean FirstSet = true;
		while ( cursor.moveToNext() )
		{
			templatesArray0[cursor.getPosition()] = cursor.getInt( 0 );
			templatesArray1[cursor.getPosition()] = cursor.getString( 1 );
			if ( template_extid == templatesArray0[cursor.getPosition()] )
			{
				( (TextView)findViewById( R.id.textView_AH_templateValue ) ).setText( templatesArray1[cursor.getPosition()] );
				FirstSet = false;
			}
		}
		cursor.close();
		if ( open_view_only )
		{
			// This reads as (template_extid == 0) != FirstSet. Id 7 that is not found gives false
			// != true, so "not found" is shown. Id 0 that matches nothing gives true != true, so
			// the layout's own text stays.
			if ( template_extid == 0 != FirstSet )
				( (TextView)findViewById( R.id.textView_AH_templateValue ) ).setText( R.string.notfound );
		}
		else
		{
			// если шаблон 1 любой старт, если окно с фильтрами
			if ( templatesArray0.length == 1 )
			{
				template_extid = templatesArray0[0];
				( (TextView)findViewById( R.id.textView_AH_templateValue ) ).setText( templatesArray1[0] );
			}
			else
			// Если несколько - назначаем обработчики
			if ( templatesArray0.length > 1 )
			{
				SetChooseboxStyle( ( (TextView)findViewById( R.id.textView_AH_templateValue ) ) );

				// The dialog is built once and reused by the row click handler below.
				final AlertDialog dialog = new AlertDialog.Builder( FilledFormHeader.this ).setTitle( "Шаблон анкеты:" ).setItems( templatesArray1, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						template_extid = templatesArray0[which];
						( (TextView)findViewById( R.id.textView_AH_templateValue ) ).setText( templatesArray1[which] );
					}
				} ).create();
				// While autoclose is -1, CheckAutoClose does nothing, so this listener only counts
				// when auto-return is active.
				dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						CheckAutoClose();
					}
				});
				
				// если попадаем по ид0-надо выбирать
				// если первый шаблон не найден в списке - надо выбирать
				// (только если клиент уже выбран)
				if ( ( template_extid==TOP_PARENT_ID || FirstSet ) && autoclose != 0 )
				{
					// The condition shows the dialog only when the template is unset or not in the
					// list and a client was passed in; with no client, the client picker opens
					// first.
					dialog.show();
				}

				// разрешаем смену шаблона
				findViewById( R.id.tableRow_AH_template ).setOnClickListener( new View.OnClickListener()
				{
					public final void onClick( View v )
					{
						dialog.show();
					}
				} );
			}
		}


		// Загружаем список магазинов текущего клиента
		cursor = db.getReadableDatabase().rawQuery( "SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " ORDER BY name", null );
		// Shops are limited to the current client and sorted by name, so dialog order is
		// alphabetical.
		magazinsArray0 = new int[cursor.getCount()];
		magazinsArray1 = new String[magazinsArray0.length];
		FirstSet = true;
		while ( cursor.moveToNext() )
		{
			magazinsArray0[cursor.getPosition()] = cursor.getInt( 0 );
			magazinsArray1[cursor.getPosition()] = cursor.getString( 1 );
			if ( magazin_extid == magazinsArray0[cursor.getPosition()] )
			{
				( (TextView)findViewById( R.id.textView_AH_magazinValue ) ).setText( magazinsArray1[cursor.getPosition()] );
				FirstSet = false;
			}
		}
		cursor.close();
		if ( open_view_only )
		{
			// Same rule as for templates: a nonzero id not in the list, or id 0 that matched a
			// row, shows "not found".
			if ( magazin_extid == 0 != FirstSet )
				( (TextView)findViewById( R.id.textView_AH_magazinValue ) ).setText( R.string.notfound );
		}
		else
		{
			// если магазин 1 заполняем сразу, если окно с фильтрами
			if ( magazinsArray0.length == 1 )
			{
				// A single shop is taken without asking.
				magazin_extid = magazinsArray0[0];
				( (TextView)findViewById( R.id.textView_AH_magazinValue ) ).setText( magazinsArray1[0] );
			}
			else
			// Если несколько - назначаем обработчики
			if ( magazinsArray0.length > 1 )
			{
				SetChooseboxStyle( ( (TextView)findViewById( R.id.textView_AH_magazinValue ) ) );

				final AlertDialog dialog = new AlertDialog.Builder( FilledFormHeader.this ).setTitle( "Торг.точка:" ).setItems( magazinsArray1, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						magazin_extid = magazinsArray0[which];
						( (TextView)findViewById( R.id.textView_AH_magazinValue ) ).setText( magazinsArray1[which] );
					}
				} ).create();
				dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						CheckAutoClose();
					}
				});
				// если попадаем по ид0-надо выбирать
				// если первый магазин не найден в списке - надо выбирать
				// (только если клиент уже выбран)
				if ( ( magazin_extid == TOP_PARENT_ID || FirstSet ) && autoclose != 0 )
				{
					dialog.show();					
				}

				// разрешаем смену магазина
				findViewById( R.id.tableRow_AH_magazin ).setOnClickListener( new View.OnClickListener()
				{
					public final void onClick( View v )
					{
						dialog.show();
					}
				} );
			}
		}

		// только если не вид - вешаем обработчики
		if ( !open_view_only )
		{
			// первичный выбор
			SetChooseboxStyle( ( (TextView)findViewById( R.id.textView_AH_clientValue ) ) );

			// разрешаем смену клиента
			findViewById( R.id.tableRow_AH_client ).setOnClickListener( new View.OnClickListener()
			{
				public final void onClick( View v )
				{
					Intent intent = new Intent( FilledFormHeader.this, ClientSelection.class );
					// передаем текущего клиента
					intent.putExtra( "client_extid", client_extid );
					// The result comes back in onActivityResult under this request code. When no
					// client was passed, onCreate fires this click itself right after attaching
					// it.
					startActivityForResult( intent, CALLED_CLIENT_SELECTION );
				}
			} );

			// клиент не был выбран - старт с выбора клиента
			if ( client_extid == TOP_PARENT_ID )
				findViewById( R.id.tableRow_AH_client ).performClick();
		}

	}

		
	
	/**
	 * Counts down the dialogs still open after a client change. When the last one is dismissed,
	 * the form returns its result through onBackPressed. With autoclose at 0 or -1 it does
	 * nothing.
	 */
	private final void CheckAutoClose()
	{
		if (autoclose>0) 
		{
			autoclose--;
			if (autoclose==0) onBackPressed();
		}
	}
	
	/**
	 * Also runs each time the form comes back from ClientSelection, so the tracking check is
	 * repeated then.
	 */
	protected final void onResume()
	{
		super.onResume();

		// проверяем режим трекинга и отсутствие GPS
		if ( PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( getString( R.string.prefs_tracking ), false ) && ! android.provider.Settings.Secure.getString( getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED ).contains( "gps" ) )
		{
			finish();
			return;
		}

		// newip holds the demo-mode resource text when the app runs in demo mode; a hint is shown
		// then.
		if ( newip.equals( getString( R.string.demomode ) ) )
			Toast.makeText( this, "Вы можете изменить реквизиты анкеты, или добавить комментарий", Toast.LENGTH_LONG ).show();
	}

	/**
	 * Marks a label as tappable: list background, check icon on the right and white text.
	 */
	private final void SetChooseboxStyle( TextView widget )
	{
		widget.setBackgroundResource( R.drawable.listfon );
		widget.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.listcheck, 0 );
		widget.setTextColor( Common.color_white );
	}

	/**
	 * Removes the tappable look and sets the "empty" text, used when a list is reloaded for a new
	 * client.
	 */
	private final void SetNoChooseStyle( TextView widget )
	{
		widget.setBackgroundResource( 0 );
		widget.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		widget.setText( R.string.isemty );
	}

	/**
	 * Used by the back key, the Close image and auto-return alike, so every path out of edit mode
	 * returns the same extras.
	 */
	@Override
	public final void onBackPressed()
	{
		// заглушка на режим просмотра
		if ( open_view_only )
		{
			setResult( RESULT_CANCELED );
			finish();
			return;
		}

		// All three ids are returned even if still 0, so the caller must handle an unset template
		// or shop.
		Intent dataline = new Intent();
		dataline.putExtra( "template_extid", template_extid );
		dataline.putExtra( "client_extid", client_extid );
		dataline.putExtra( "magazin_extid", magazin_extid );
		// The comment is passed through Common.prepareComment before it is returned.
		dataline.putExtra( "info", Common.prepareComment( ( (EditText)findViewById( R.id.editText_AH_infoValue ) ).getText().toString() ) );
		setResult( RESULT_OK, dataline );
		finish();
	}

	/**
	 * Handles only a successful client selection; a cancelled one leaves the form as it was, even
	 * with no client chosen.
	 */
	@Override
	public final void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// параметр получен - значения изменены - перечитываем
		if ( requestCode == CALLED_CLIENT_SELECTION && resultCode == RESULT_OK )
		{
			// A missing extra reads as 0. The lists are reloaded only if the client or shop
			// actually changed.
			if ( client_extid != data.getIntExtra( "client_extid", 0 ) || magazin_extid != data.getIntExtra( "magazin_extid", 0 ) )
			{
				client_extid = data.getIntExtra( "client_extid", 0 );
				( (TextView)findViewById( R.id.textView_AH_clientValue ) ).setText( data.getStringExtra( "client_name" ) );

				// The old template may not belong to the new client, so it is cleared and its old
				// handler removed before the reload.
				template_extid = 0;
				findViewById( R.id.tableRow_AH_template ).setOnClickListener( null );
				SetNoChooseStyle( ( (TextView)findViewById( R.id.textView_AH_templateValue ) ) );

				// Загружаем шаблоны данного клиента
				final AlertDialog dialog0;
				// Uses the same respondents rule as onCreate, now with the new client id.
				Cursor cursor1 = db.getReadableDatabase().rawQuery( "SELECT client FROM respondents", null );
				Cursor cursor;
				int selected=1;
				if (cursor1.getCount()>0)
				{
					cursor1.close();
					cursor = db.getReadableDatabase().rawQuery( "SELECT id, name FROM templates WHERE id IN (SELECT template FROM respondents WHERE client=0 OR client="+client_extid+")", null );			
				}
				else
				{
					cursor1.close();
					cursor = db.getReadableDatabase().rawQuery( "SELECT id, name FROM templates", null );			
				}
				templatesArray0 = new int[cursor.getCount()];
				templatesArray1 = new String[templatesArray0.length];
				// With no templates, only a warning is shown; tapping its icon closes it, and the
				// empty loop below assigns nothing.
				if (templatesArray0.length==0)
				{
					final AlertDialog dialog = new AlertDialog.Builder( this ).setIcon( R.drawable.back ).setTitle( "Внимание!" ).setMessage( "Не найден шаблон анкеты!" ).show();
					// по нажатию на иконку закрываем сообщение
					dialog.findViewById( dialog.getContext().getResources().getIdentifier( "icon", "id", "android" ) ).setOnClickListener( new View.OnClickListener()
					{
						public void onClick( View v )
						{
							dialog.cancel();
						}
					} );
				}
				// template_extid is 0 here, so selected becomes 0 only if a template with id 0
				// exists.
				while ( cursor.moveToNext() )
				{
					templatesArray0[cursor.getPosition()] = cursor.getInt( 0 );
					templatesArray1[cursor.getPosition()] = cursor.getString( 1 );
					if ( template_extid == templatesArray0[cursor.getPosition()] )
					{
						( (TextView)findViewById( R.id.textView_AH_templateValue ) ).setText( templatesArray1[cursor.getPosition()] );
						selected=0;
					}
				}
				cursor.close();
				
				// если шаблон 1 любой клон будет сразу, иначе надо выбирать
				if ( templatesArray0.length == 1 )
				{
					// A single template is taken at once, which adds no pending dialog to the
					// autoclose count.
					template_extid = templatesArray0[0];
					( (TextView)findViewById( R.id.textView_AH_templateValue ) ).setText( templatesArray1[0] );
				}
				else	
				if ( templatesArray0.length > 1 )
				{
					SetChooseboxStyle( ( (TextView)findViewById( R.id.textView_AH_templateValue ) ) );

					dialog0 = new AlertDialog.Builder( this ).setTitle( "Шаблон анкеты:" ).setItems( templatesArray1, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							template_extid = templatesArray0[which];
							( (TextView)findViewById( R.id.textView_AH_templateValue ) ).setText( templatesArray1[which] );
						}
					} ).create();

					// если шаблон не найден в списке - надо выбирать
					if ( selected!=0 )						// шаблон с таким номером не найден
					{
						// The counter is raised only when auto-return is active. Example: no
						// client was passed, so autoclose is 0, and the new client has three
						// templates and two shops. Both dialogs open and autoclose becomes 2; the
						// second dismissal brings it to 0 and the form returns.
						if ( autoclose>=0 )
						{
							dialog0.setOnDismissListener( new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									CheckAutoClose();
								}
							});
							// Raised before show so the dismissal's decrement is matched.
							autoclose++;
						}
					dialog0.show();					
					}

					// разрешаем смену шаблона
					findViewById( R.id.tableRow_AH_template ).setOnClickListener( new View.OnClickListener()
					{
						public final void onClick( View v )
						{
							dialog0.show();
						}
					} );
				}


				// ClientSelection may return a shop as well; it is used as the preselected value
				// if it belongs to the new client.
				magazin_extid = data.getIntExtra( "magazin_extid", 0 );
				findViewById( R.id.tableRow_AH_magazin ).setOnClickListener( null );
				SetNoChooseStyle( ( (TextView)findViewById( R.id.textView_AH_magazinValue ) ) );

				// Загружаем список магазинов нового клиента
				cursor = db.getReadableDatabase().rawQuery( "SELECT extid, name FROM clients_magazins WHERE client=" + client_extid + " ORDER BY name", null );
				magazinsArray0 = new int[cursor.getCount()];
				magazinsArray1 = new String[magazinsArray0.length];
				selected=1;
				while ( cursor.moveToNext() )
				{
					magazinsArray0[cursor.getPosition()] = cursor.getInt( 0 );
					magazinsArray1[cursor.getPosition()] = cursor.getString( 1 );
					if ( magazin_extid==magazinsArray0[cursor.getPosition()] )
					{
						( (TextView)findViewById( R.id.textView_AH_magazinValue ) ).setText( magazinsArray1[cursor.getPosition()] );
						// A match keeps the returned shop and its name, so no dialog is forced.
						selected = 0;
					}
				}
				cursor.close();
				
				// если магазин 1 любой старт сразу - иначе надо выбирать
				if ( magazinsArray0.length == 1 )
				{
					magazin_extid = magazinsArray0[0];
					( (TextView)findViewById( R.id.textView_AH_magazinValue ) ).setText( magazinsArray1[0] );
				}
				else
				// Если несколько - назначаем обработчики
				if ( magazinsArray0.length > 1 )
				{
					SetChooseboxStyle( ( (TextView)findViewById( R.id.textView_AH_magazinValue ) ) );

					final AlertDialog dialog = new AlertDialog.Builder( this ).setTitle( "Торг.точка:" ).setItems( magazinsArray1, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							magazin_extid = magazinsArray0[which];
							// Picking a shop also runs the client message check for the new pair.
							Common.showClientMessage( FilledFormHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#filledform_message" );
							( (TextView)findViewById( R.id.textView_AH_magazinValue ) ).setText( magazinsArray1[which] );
						}
					} ).create();

					// если магазин не найден в списке - надо выбирать
					if ( selected!=0 )						// магазин с таким номером не найден
					{
						// Counts the shop dialog the same way as the template dialog above.
						if ( autoclose>=0 )
						{
							dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									CheckAutoClose();
								}
							});
							autoclose++;
						}
						dialog.show();
					}
					
					// разрешаем смену магазина
					findViewById( R.id.tableRow_AH_magazin ).setOnClickListener( new View.OnClickListener()
					{
						public final void onClick( View v )
						{
							dialog.show();
						}
					} );
				}

				// Runs once for the new client and shop, even when the shop is still 0. If
				// auto-return is active and no dialog was needed (autoclose still 0), the form
				// returns its result right away.
				Common.showClientMessage( this, db.getReadableDatabase(), client_extid, magazin_extid, "#filledform_message" );
				
				// если выбирали-выбрали до конца (иначе цикл через автоклос)
				if (autoclose==0) onBackPressed();
			}
		}

	}

	/**
	 * Request code that pairs startActivityForResult with the check in onActivityResult.
	 */
	private final int CALLED_CLIENT_SELECTION = 701;
}
