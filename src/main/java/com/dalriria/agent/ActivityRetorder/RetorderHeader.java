/*
 * Edits the header of a return order: client, trading point, contract, price type, firm, stock,
 * operation type, delivery date and a comment. Starting ids come from the launching intent's
 * extras. A Create…Dialog method per field loads its options from SQLite into parallel id/name
 * arrays. It takes the value itself when there is exactly one option, or builds a list dialog and
 * shows it at once when the current id is zero or not among the options. Choices are written to
 * shared id fields. onBackPressed sends them back as result extras. The autoclose counter lets the
 * screen return by itself once every dialog opened after a fresh client choice has been dismissed.
 */
package com.dalriria.agent.ActivityRetorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Activity.ClientSelection;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

/**
 * The id fields are the only state the pickers share. Each Create…Dialog reads them to mark the
 * current choice and writes them when it picks a value, and onBackPressed reads them all at the
 * end. Several pickers reset or override other fields, so the order of calls in onCreate and
 * onActivityResult matters.
 */
public final class RetorderHeader extends Activity {
		
	/**
	 * Request code used to start ClientSelection; onActivityResult only reacts to results carrying
	 * this code.
	 */
	private final int CALLED_CLIENT_SELECTION = 701;
	
	/**
	 * Passed as the good value 0 in the contracts_goods queries, so only rows stored under good 0
	 * limit a contract's price types.
	 */
	private final int TOP_PARENT_ID = 0;
	
	private SQLiteOpenHelper db;

	private short firm_extid;				//внешний код(фирма)
	private short pricelist_extid;			//внешний код(тип цен)
	private short stock_extid;				//внешний код(склад)
	private short dtype_extid;				//внешний код(тип операции)
	private int client_extid;				//внешний код(клиент)
	private int magazin_extid;				//внешний код(магазин)
	private int contract_extid;				//внешний код(контракт)
	/**
	 * Values are -1, 0 or positive. -1, set in onCreate when a client is already known, turns
	 * auto-return off. 0 with a fresh client choice means no dialog is pending. Each dialog shown
	 * automatically after that choice adds one, and each dismissal goes back through
	 * CheckAutoClose.
	 */
	private int autoclose = 0;
	/**
	 * Compared in onResume with the demo-mode string resource. A match only adds a hint toast.
	 */
	private String newip;                   //сравнивается с демо-режимом
	/**
	 * When true, pickers only display the stored values, flagging missing ones with the notfound
	 * string, and onBackPressed returns RESULT_CANCELED without data.
	 */
	private boolean open_view_only;			//режим просмотра(проведено)
	private boolean prefs_use_contracts_retorder = false;	//ведение взаиморасчетов в возвратах
	private boolean prefs_retorders_dtype = false;			//виды операций в возвратах
	private boolean prefs_askdate = false;					//спрашивать дату отгрузки
	
	/**
	 * Each pair of …Array0/…Array1 fields keeps the id and the display name at the same index. A
	 * dialog's item index is used directly on the id array to get the chosen id.
	 */
	private short[] firmsArray0;
	private String[] firmsArray1;
	private AlertDialog firmDialog = null;
	
	private short[] pricelistsArray0;
	private String[] pricelistsArray1;
	private AlertDialog pricelistsDialog = null;
	
	private short[] stocksArray0;
	private String[] stocksArray1;
	
	private short[] dtypesArray0;
	private String[] dtypesArray1;
	
	private int[] contractsArray0;
	private String[] contractsArray1;
	/**
	 * Per-contract price type and firm, indexed like contractsArray0. A non-zero value here is
	 * taken over when that contract is chosen.
	 */
	private short[] contractsPricelist;
	private float[] contractsDiscount;
	private short[] contractsFirm;
	private AlertDialog contractDialog = null;
	
	private int[] magazinsArray0;
	private String[] magazinsArray1;
	
	private DatePickerDialog datePickerDialog;
	/**
	 * Scratch buffer for slicing date text. It is cleared with setLength(0) before each use
	 * because onCreate, onActivityResult and onBackPressed all reuse it.
	 */
	private final StringBuilder stringBuilder = new StringBuilder();
	
	/**
	 * Holds the delivery date as "dd.MM.yyyy" followed by a weekday name. This text is the only
	 * place the date is kept, and it is parsed back by character position.
	 */
	private TextView deliverydateTextView;
	
	
// =============================================================================================================
// ==================================================  M E T H O D S  ==========================================	
// =============================================================================================================
	
	private final void CheckAutoClose() {	
    	// Only a positive count is decremented, so -1 and 0 are left alone. When the last pending
    	// dialog brings it from 1 to 0, the screen returns its result at once through
    	// onBackPressed.
    	if (autoclose > 0) {
    		--autoclose;
    		if (autoclose == 0) onBackPressed();	
    	}
    	return;
    }
	
	/**
	 * Handles the return from ClientSelection. It refreshes every field that depends on the
	 * client. It reloads price type, firm, stock and operation type only on the first choice, when
	 * autoclose is not -1. The trading point is always reloaded, and the contract is reloaded when
	 * contracts are enabled.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);		
		switch (requestCode) {
	    case CALLED_CLIENT_SELECTION:
	        if (resultCode == RESULT_OK) {
	        	// Returning the same client and trading point changes nothing, so the current
	        	// picks stay untouched.
	        	if (client_extid==intent.getIntExtra("client_extid", 0) && magazin_extid==intent.getIntExtra("magazin_extid", 0)) return;
	        	client_extid = intent.getIntExtra("client_extid", 0);
				((TextView)findViewById(R.id.textView_OH_clientValue)).setText(intent.getStringExtra("client_name"));
				
				//по умолчанию - прайс-лист из текущего контракта
				Cursor cursor = db.getReadableDatabase().rawQuery("SELECT pricelist FROM clients_contracts WHERE client="+client_extid+" ORDER BY principal DESC LIMIT 1", null);
				// Starting price type: the price type of the client's contract row with the
				// highest principal value, or 0 if the client has none.
				short tmp_pricelist_extid = 0;
				if (cursor.moveToFirst()) tmp_pricelist_extid = cursor.getShort(0);
				cursor.close();
				
				// When the setting asks for it, the date picker opens on the date now shown. The
				// picker's month is zero-based, hence the -1 on characters 3–4.
				if (prefs_askdate) {
					stringBuilder.setLength(0);
					stringBuilder.append(deliverydateTextView.getText());
					datePickerDialog = new DatePickerDialog(this, 
							new DatePickerDialog.OnDateSetListener() {
				        		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				        			Time time = new Time();
									time.set(dayOfMonth, monthOfYear, year);
									time.normalize(false);
				        			deliverydateTextView.setText(String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear+1, year)+" "+getNameWeekDay(time.weekDay));
				        		}
				        	}, 
				        	Integer.valueOf(stringBuilder.substring(6,10)).intValue(),
				        	Integer.valueOf(stringBuilder.substring(3,5)).intValue()-1,
				        	Integer.valueOf(stringBuilder.substring(0,2)).intValue()
				        	);
					// The date picker counts as a pending dialog only while auto-return is active
					// (autoclose not -1).
					if (autoclose >= 0) {
						++autoclose;
						datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
					    	public void onDismiss(DialogInterface dialog) {
					    		CheckAutoClose();		
					    	}
					    });
					}
					datePickerDialog.setTitle("Дата отгрузки:");
				    datePickerDialog.show();
				}
				
				//проверка, имеется ли данный прайс-лист в списке
				cursor = db.getReadableDatabase().rawQuery("SELECT name FROM pricelists WHERE extid="+tmp_pricelist_extid, null);
				// The contract's price type is kept only if it exists in pricelists; otherwise it
				// is cleared to 0 and shown as empty.
				if (cursor.moveToFirst()) {
					pricelist_extid = tmp_pricelist_extid;
					((TextView)findViewById(R.id.textView_OH_pricelistValue)).setText(cursor.getString(0));
				} else {
					pricelist_extid = 0;
					((TextView)findViewById(R.id.textView_OH_pricelistValue)).setText(getString(R.string.isemty));
				}
				cursor.close();				
				// On the first client choice the price type list is rebuilt, which may open its
				// dialog and add to the count.
				if (autoclose >= 0) {
					CreatePricelistDialog();
				}
				
				// The trading point comes from the selection result before CreateMagazinDialog, so
				// a point already chosen there is recognised instead of prompting.
				magazin_extid = intent.getIntExtra("magazin_extid", 0);				
				CreateMagazinDialog();
				
				// Clearing the contract lets CreateContractDialog put in the client's principal
				// contract or ask for one.
				contract_extid = 0;
				if (prefs_use_contracts_retorder) {
					CreateContractDialog();
				}
				
				// Firm, stock and operation type are filled only on the first client choice. When
				// the client is changed later, the earlier picks stay.
				if (autoclose >= 0) {
					CreateFirmDialog();
					CreateStockDialog();
					CreateDtypeDialog();
				}
				Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
				// When none of the pickers above needed a dialog, the counter is still 0 and the
				// result is returned right away.
				if (autoclose == 0) onBackPressed();
			}
	        break;
	    }		
	}
	
	// =============================================================================================================
	
	@Override
	public final void onBackPressed() {
		// View-only mode returns no data, so the caller keeps its header unchanged.
		if (open_view_only) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		Intent intent = new Intent();
		
		intent.putExtra("stock_extid", stock_extid);
		intent.putExtra("firm_extid", firm_extid);
		intent.putExtra("pricelist_extid", pricelist_extid);
		intent.putExtra("dtype_extid", dtype_extid);
		intent.putExtra("client_extid", client_extid);
		intent.putExtra("magazin_extid", magazin_extid);
		intent.putExtra("contract_extid", contract_extid);
		stringBuilder.setLength(0);
		stringBuilder.append(deliverydateTextView.getText());
		// Rebuilds "yyyyMMdd" from the displayed "dd.MM.yyyy…" text: characters 6–9 give the year,
		// 3–4 the month and 0–1 the day. This is the same form onCreate parses from the
		// "deliverydate" extra.
		intent.putExtra("deliverydate", stringBuilder.substring(6,10)+stringBuilder.substring(3,5)+stringBuilder.substring(0,2));
				
		intent.putExtra("info", Common.prepareComment(((EditText)findViewById(R.id.editText_OH_infoValue)).getText().toString()));
		
		setResult(RESULT_OK, intent);
		finish();
	}

	// =============================================================================================================
	
	private final void CreatePricelistDialog(){
		// A still-visible list from an earlier call is dismissed so that only the freshly built
		// one can show.
		if (pricelistsDialog != null && pricelistsDialog.isShowing()) pricelistsDialog.dismiss();
		// Without a client, or with contracts enabled but no contract chosen, there is nothing to
		// pick from, so the price type is cleared.
		if ( (client_extid==0) || (prefs_use_contracts_retorder && contract_extid==0)){
			pricelist_extid = 0;
			SetNoChooseStyle((TextView)findViewById(R.id.textView_OH_pricelistValue));
			return;
		}
		
		//выборка прайс-листов для данного контракта
		Cursor cursor = db.getReadableDatabase().rawQuery(
				"SELECT pricelist FROM contracts_goods WHERE good="+TOP_PARENT_ID+" AND client="+client_extid+" AND contract="+contract_extid, null);
		// Counts the price type rows set for this client and contract. Zero means no restriction
		// applies in the next query.
		int contracts_goods_counter = cursor.getCount();	//если для данного контракта ничего не установлено, то выбираем любые				
		cursor.close();
				
		// Leaves out any price type whose extid equals base_price*grant_price of an agents row.
		// When the contract has rows in contracts_goods, only those price types are kept.
		cursor = db.getReadableDatabase().rawQuery(
				"SELECT extid, name FROM pricelists " +
				"WHERE extid NOT IN (SELECT base_price*grant_price FROM agents)"+
				(contracts_goods_counter==0 ? "" :" AND extid IN (SELECT pricelist FROM contracts_goods WHERE good="+TOP_PARENT_ID+" AND client="+client_extid+" AND contract="+contract_extid+")")+
				" ORDER BY name", null);	
			
		// While filling the arrays, the row matching the current price type is shown by name.
		// pricelist_notfound records whether such a row exists.
		pricelistsArray0 = new short[cursor.getCount()];
		pricelistsArray1 = new String[cursor.getCount()];
		boolean pricelist_notfound = true;
			
		while (cursor.moveToNext()){
			pricelistsArray0[cursor.getPosition()] = cursor.getShort(0);
			pricelistsArray1[cursor.getPosition()] = cursor.getString(1);
			if (pricelist_extid==pricelistsArray0[cursor.getPosition()]){
				((TextView)findViewById(R.id.textView_OH_pricelistValue)).setText(pricelistsArray1[cursor.getPosition()]);
				pricelist_notfound = false;
			}
		}
		cursor.close();
			
		// In view-only mode nothing is chosen. A zero or unlisted price type is only marked as not
		// found.
		if (open_view_only){
			if (pricelist_extid==0 || pricelist_notfound) ((TextView)findViewById(R.id.textView_OH_pricelistValue)).setText(R.string.notfound);
			return;
		}	
		// No options clears the value. A single option is taken without asking.
		if(pricelistsArray0.length==0){
			pricelist_extid = 0;
			SetNoChooseStyle((TextView)findViewById(R.id.textView_OH_pricelistValue));
		} else
		if (pricelistsArray0.length==1){
				pricelist_extid = pricelistsArray0[0];
				((TextView)findViewById(R.id.textView_OH_pricelistValue)).setText(pricelistsArray1[0]);
				return;
		} else
		if (pricelistsArray0.length>1){
			SetChooseboxStyle((TextView)findViewById(R.id.textView_OH_pricelistValue));
			
			pricelistsDialog = new AlertDialog.Builder(this)
		    	.setTitle("Тип цен:")
			    .setItems(pricelistsArray1, new DialogInterface.OnClickListener() {
			    	public final void onClick(DialogInterface dialog, int item) {
			    		pricelist_extid = pricelistsArray0[item];
						((TextView)findViewById(R.id.textView_OH_pricelistValue)).setText(pricelistsArray1[item]);	
			    	}
			    }).create();	
			
			// With the block setting on, the list is built but never attached to the row or shown,
			// so the price type cannot be changed by hand.
			if (	PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					getString(R.string.prefs_blockpricelist),false)) return;
			
			findViewById(R.id.tableRow_OH_pricelist).setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View v) {
						pricelistsDialog.show();
					}
				});
			
			// The list opens by itself only when the current price type is zero or missing from
			// the options.
			if (pricelist_extid==0 || pricelist_notfound) {
				if (autoclose >= 0) {
					++autoclose;
					pricelistsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
				    	public void onDismiss(DialogInterface dialog) {
				    		CheckAutoClose();		
				    	}
				    });
				}
			    pricelistsDialog.show();
			}
		}		
			return;	
	}
	
	/**
	 * Builds the contract picker for the current client and firm. A contract choice can override
	 * the price type and firm, and calls CreatePricelistDialog and CreateFirmDialog to refresh
	 * them. contract_extid is set before CreateFirmDialog runs, so that method does not call back
	 * here.
	 */
	private final void CreateContractDialog(){
		// Dismisses a still-open list from an earlier call before rebuilding it.
		if (contractDialog != null && contractDialog.isShowing()) contractDialog.dismiss();
		if (client_extid==0) return;		
		
		//проверка, имеется ли для данного клиента специальный контракт
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT contract FROM contracts_agents WHERE client="+client_extid, null);
		// Any contracts_agents row for the client limits the list to those contracts; none means
		// every contract of the client qualifies.
		int client_has_contracts_agents = cursor.getCount();				//если для данного клиента ничего не установлено, то выбираем любые				
		cursor.close();
        
		//выборка контрактов для данного клиента
		cursor = db.getReadableDatabase().rawQuery(
				"SELECT extid, name, pricelist, discount, principal, firm FROM clients_contracts WHERE client="+client_extid+
				" AND (firm=0 OR firm="+firm_extid+")"+
				(client_has_contracts_agents==0 ? "":" AND extid IN (SELECT contract FROM contracts_agents WHERE client="+client_extid+")"), null);
				
		// Contracts are taken when they belong to the current firm or have firm 0, so firm 0 works
		// as "any firm".
		contractsArray0 = new int[cursor.getCount()];
		contractsArray1 = new String[cursor.getCount()];
		contractsPricelist = new short[cursor.getCount()];
		contractsDiscount = new float[cursor.getCount()];
		contractsFirm = new short[cursor.getCount()];
		// Index of the current contract in the arrays, or -1. The checks below use it to decide
		// whether to ask.
		int contract_position = -1;			//позиция выбранного контракта в списке, -1 - не найден
			
		while (cursor.moveToNext()){
			contractsArray0[cursor.getPosition()] = cursor.getInt(0);
			contractsArray1[cursor.getPosition()] = cursor.getString(1);
			contractsPricelist[cursor.getPosition()] = cursor.getShort(2);
			contractsDiscount[cursor.getPosition()] = cursor.getFloat(3);
			contractsFirm[cursor.getPosition()]= cursor.getShort(5);
			if (contract_extid==contractsArray0[cursor.getPosition()]){
				((TextView)findViewById(R.id.textView_OH_contractValue)).setText(cursor.getString(1));
				contract_position = cursor.getPosition();
			}
			//если контракт по умочанию, то подставляем его
			if (cursor.getInt(4)>0 && contract_extid==0){
				contract_extid = cursor.getInt(0);
				((TextView)findViewById(R.id.textView_OH_contractValue)).setText(cursor.getString(1));
				//т.к. выбран контракт по умолчанию, прайс-лист не выбирается
				pricelist_extid = 0; 
				SetNoChooseStyle((TextView)findViewById(R.id.textView_OH_pricelistValue));	
				findViewById(R.id.tableRow_OH_pricelist).setOnClickListener(null);
				contract_position = cursor.getPosition();
			}
		}
		cursor.close();
			
		if (open_view_only){
			// The not-found mark appears when exactly one of "id is zero" and "no matching row"
			// holds. An id of 12 with no row 12 gives false versus true and is flagged; a zero id
			// with no row is not flagged.
			if ((contract_extid==0)!=(contract_position==-1)) ((TextView)findViewById(R.id.textView_OH_contractValue)).setText(R.string.notfound);
			return;
		}	
		// With no contract available, both the contract and the price type are cleared and their
		// rows stop reacting to taps.
		if(contractsArray0.length==0){
			contract_extid = 0;
			SetNoChooseStyle((TextView)findViewById(R.id.textView_OH_contractValue));
			findViewById(R.id.tableRow_OH_contract).setOnClickListener(null);
			
			pricelist_extid = 0;
			SetNoChooseStyle((TextView)findViewById(R.id.textView_OH_pricelistValue));
			findViewById(R.id.tableRow_OH_pricelist).setOnClickListener(null);
		} else
		if (contractsArray0.length==1){
			// Switching to a different single contract clears the price type first, so an old
			// price type does not carry over when the contract has none of its own.
			if (contract_extid!=contractsArray0[0]){
				pricelist_extid = 0;												//если контракт меняем, то обнуляем цену
				SetNoChooseStyle((TextView)findViewById(R.id.textView_OH_pricelistValue)); 
			}
			
			contract_extid = contractsArray0[0];
			((TextView)findViewById(R.id.textView_OH_contractValue)).setText(contractsArray1[0]);
			// A non-zero contract price type replaces the current one, and a non-zero contract
			// firm replaces the firm. Each change rebuilds the matching picker.
			if (contractsPricelist[0]!=0 && contractsPricelist[0]!=pricelist_extid) 	pricelist_extid = contractsPricelist[0]; 
			CreatePricelistDialog();
			if (contractsFirm[0]!=0 && contractsFirm[0]!=firm_extid) {
				firm_extid = contractsFirm[0];
				CreateFirmDialog();
			}
		} else
		if (contractsArray0.length>1){
			SetChooseboxStyle((TextView)findViewById(R.id.textView_OH_contractValue));
			
			contractDialog = new AlertDialog.Builder(this)
			.setTitle("Договор:")
			.setItems(contractsArray1, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int item) {
					contract_extid = contractsArray0[item];
					((TextView)findViewById(R.id.textView_OH_contractValue)).setText(contractsArray1[item]);
					if (contractsPricelist[item]!=0 && contractsPricelist[item]!=pricelist_extid) pricelist_extid = contractsPricelist[item];
					CreatePricelistDialog();
					if (contractsFirm[item]!=0 && contractsFirm[item]!=firm_extid) {
						firm_extid = contractsFirm[item];
						CreateFirmDialog();
					}
				}
			}).create();	
			
			findViewById(R.id.tableRow_OH_contract).setOnClickListener(
					new View.OnClickListener() {
						public final void onClick(View v) {
							contractDialog.show();
						}
					});
			
			// The list opens by itself when no contract is chosen or the chosen one is not
			// offered. Otherwise the found contract's price type is applied without asking.
			if (contract_extid==0 || contract_position==-1) {
				if (autoclose >= 0) {
					++autoclose;
					contractDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
				    	public void onDismiss(DialogInterface dialog) {
				    		CheckAutoClose();		
				    	}
				    });
				}
			    contractDialog.show();
			} else {
				//для найденного контракта используем также прайс, соответствующий контракту
				if (contractsPricelist[contract_position]!=0 && 
					contractsPricelist[contract_position]!=pricelist_extid) 
					pricelist_extid = contractsPricelist[contract_position];
				CreatePricelistDialog();
			}
		}
		return;
	}	
	
	// =============================================================================================================
	
	private final void CreateMagazinDialog(){
		// Without a client there are no trading points to load, and the row keeps whatever it
		// showed before.
		if (client_extid==0) return;
		
		// The row is reset first, so it becomes tappable again only if more than one point exists.
		findViewById(R.id.tableRow_OH_magazin).setOnClickListener(null);
		SetNoChooseStyle((TextView)findViewById(R.id.textView_OH_magazinValue));
		
		//выборка торговых точек для данного клиента
		Cursor cursor = db.getReadableDatabase().rawQuery(
				"SELECT extid, name FROM clients_magazins WHERE client="+client_extid+" ORDER BY name", null);
		// The point matching magazin_extid is shown while loading, and magazin_notfound records
		// whether it was found. With no points the row stays empty.
		magazinsArray0 = new int[cursor.getCount()];
		magazinsArray1 = new String[cursor.getCount()];
		boolean magazin_notfound = true;
			
		while (cursor.moveToNext()){
			magazinsArray0[cursor.getPosition()] = cursor.getInt(0);
			magazinsArray1[cursor.getPosition()] = cursor.getString(1);
			if (magazin_extid==magazinsArray0[cursor.getPosition()]){
				((TextView)findViewById(R.id.textView_OH_magazinValue)).setText(magazinsArray1[cursor.getPosition()]);
				magazin_notfound = false;
			}
		}
		cursor.close();
		
		// A single point is taken without asking.
		if (	magazinsArray0.length==1){
				magazin_extid = magazinsArray0[0];
				((TextView)findViewById(R.id.textView_OH_magazinValue)).setText(magazinsArray1[0]);
		} else
		if (	magazinsArray0.length>1){
			SetChooseboxStyle((TextView)findViewById(R.id.textView_OH_magazinValue));
			
			// Distinct point types, sorted. When there is only one type, a flat list of points is
			// enough.
			cursor = db.getReadableDatabase().rawQuery(
					"SELECT ptype FROM clients_magazins WHERE client="+client_extid+" GROUP BY ptype ORDER BY ptype", null);
			String[] magazin_ptypes = new String[cursor.getCount()];
			while (cursor.moveToNext()) {
				magazin_ptypes[cursor.getPosition()] = cursor.getString(0);
			}
			cursor.close();
			
			// Simple case: one list of all points. Each pick also calls Common.showClientMessage
			// with the client and the chosen point.
			if (magazin_ptypes.length==1){			
				final AlertDialog magazinDialog = new AlertDialog.Builder(this)
	                .setTitle("Торг.точка:")
	                .setItems(magazinsArray1, new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog, int item) {
	                		magazin_extid = magazinsArray0[item];
	                		Common.showClientMessage(RetorderHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
	                		((TextView)findViewById(R.id.textView_OH_magazinValue)).setText(magazinsArray1[item]);
	                	}
	                }).create();		
				
				findViewById(R.id.tableRow_OH_magazin).setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						magazinDialog.show();
					}
				});
				
				if (magazin_notfound){
					if (autoclose >= 0) {
						++autoclose;
						magazinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
					    	public void onDismiss(DialogInterface dialog) {
					    		CheckAutoClose();		
					    	}
					    });
					}
					magazinDialog.show();
				}
			} else {
				// Several types: a dialog that cannot be cancelled asks for a type first. Its
				// "ВСЕ" button lists every point, and an item lists only the points of that type.
				final AlertDialog ptypeDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("Тип точки:")
				.setNeutralButton("ВСЕ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new AlertDialog.Builder(RetorderHeader.this).setCancelable(false)
							.setTitle("Торг.точка:")
							.setItems(magazinsArray1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									magazin_extid = magazinsArray0[which];
									Common.showClientMessage(RetorderHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
									((TextView)findViewById(R.id.textView_OH_magazinValue)).setText(magazinsArray1[which]);
									// The nested dialogs cannot be cancelled and have no dismiss
									// listener, so a choice in them is what releases the count
									// taken when the type dialog was shown.
									if (autoclose > 0) CheckAutoClose();
								}
							}).show();
					}
				})
				.setItems(magazin_ptypes, new DialogInterface.OnClickListener() {
					// Local arrays shadow the fields here, so the fields still hold the full list
					// used by the "ВСЕ" path.
					public void onClick(DialogInterface dialog, int item_type) {
						//выборка торговых точек для выбранного типа
						Cursor cursor = db.getReadableDatabase().rawQuery(
								"SELECT extid, name FROM clients_magazins WHERE client="+client_extid+" AND ptype=? ORDER BY name", 
								new String[]{magazin_ptypes[item_type]});
						final int[] magazinsArray0 = new int[cursor.getCount()];
						final String[] magazinsArray1 = new String[cursor.getCount()];
						while (cursor.moveToNext()){
							magazinsArray0[cursor.getPosition()] = cursor.getInt(0);
							magazinsArray1[cursor.getPosition()] = cursor.getString(1);
						}
						cursor.close();
						new AlertDialog.Builder(RetorderHeader.this)
							.setCancelable(false)
			                .setTitle("Торг.точка:")
			                .setItems(magazinsArray1, new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int item) {
			                		magazin_extid = magazinsArray0[item];
			                		Common.showClientMessage(RetorderHeader.this, db.getReadableDatabase(), client_extid, magazin_extid, "#retorder_message");
			                		((TextView)findViewById(R.id.textView_OH_magazinValue)).setText(magazinsArray1[item]);
			                		// Same release of the pending count as in the "ВСЕ" path,
			                		// because this nested list cannot be cancelled either.
			                		if (autoclose > 0) CheckAutoClose();
			                	}
			                }).show();
					}
				})
				.create();
				
				// The type dialog is counted but gets no dismiss listener. Its count is released
				// only when a point is picked in one of the nested lists.
				if (magazin_notfound){
					if (autoclose >= 0) {
						++autoclose;
					}
					ptypeDialog.show();
				}
				
				findViewById(R.id.tableRow_OH_magazin).setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						ptypeDialog.show();
					}
				});
				
			}
		}
		
	}
	
	// =============================================================================================================
	
	private final void CreateFirmDialog(){
		// Without a client the firm is left as it is.
		if (client_extid==0) return;
		if (firmDialog != null && firmDialog.isShowing()) firmDialog.dismiss();
		
		// All firms are offered. The current one is shown by name while loading, and firm_notfound
		// records a miss.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM firms", null);	
		firmsArray0 = new short[cursor.getCount()];
		firmsArray1 = new String[cursor.getCount()];
		boolean firm_notfound = true;
			
		while (cursor.moveToNext()){
			firmsArray0[cursor.getPosition()] = cursor.getShort(0);
			firmsArray1[cursor.getPosition()] = cursor.getString(1);
			if (firm_extid==firmsArray0[cursor.getPosition()]){
				((TextView)findViewById(R.id.textView_OH_firmValue)).setText(firmsArray1[cursor.getPosition()]);
				firm_notfound = false;
			}
		}
		cursor.close();
			
		if (open_view_only){
			if (firm_extid==0 || firm_notfound) ((TextView)findViewById(R.id.textView_OH_firmValue)).setText(R.string.notfound);
			return;
		}	
		// A single firm is taken, and with contracts enabled but no contract chosen, the contract
		// list is rebuilt for that firm.
		if(firmsArray0.length==1){
			firm_extid = firmsArray0[0];
			((TextView)findViewById(R.id.textView_OH_firmValue)).setText(firmsArray1[0]);
			// CreateContractDialog filters by firm_extid, so it must run after the firm is set.
			if (prefs_use_contracts_retorder && contract_extid==0) CreateContractDialog(); 
		} else
		if (firmsArray0.length>1){
			SetChooseboxStyle((TextView)findViewById(R.id.textView_OH_firmValue));
			
			firmDialog = new AlertDialog.Builder(this)
		    	.setTitle("Фирма:")
			    .setItems(firmsArray1, new DialogInterface.OnClickListener() {
			    	public final void onClick(DialogInterface dialog, int item) {
			    		firm_extid = firmsArray0[item];
						((TextView)findViewById(R.id.textView_OH_firmValue)).setText(firmsArray1[item]);	
					if (prefs_use_contracts_retorder && contract_extid==0) CreateContractDialog();
			    	}
			    }).create();	
			
			findViewById(R.id.tableRow_OH_firm).setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View v) {
						firmDialog.show();
					}
				});
			
			// The list opens by itself when the firm is zero or not among the options.
			if (firm_extid==0 || firm_notfound) {
				if (autoclose >= 0) {
					++autoclose;
					firmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
				    	public void onDismiss(DialogInterface dialog) {
				    		CheckAutoClose();		
				    	}
				    });
				}
			    firmDialog.show();
			}
		}		
			return;	
	}
	
	/**
	 * Stocks go into arrays one longer than the query. Slot 0 is kept for the stock from the
	 * agents table, and the other stocks (those not used by any agent) start at index 1.
	 */
	private final void CreateStockDialog(){
		if (client_extid==0) return;
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM stocks WHERE extid NOT IN (SELECT stock FROM agents)", null);

		stocksArray0 = new short[cursor.getCount()+1];
		stocksArray1 = new String[cursor.getCount()+1];					
		boolean stock_notfound = true;
			
		while (cursor.moveToNext()){
			stocksArray0[cursor.getPosition()+1] = cursor.getShort(0);
			stocksArray1[cursor.getPosition()+1] = cursor.getString(1);
			if (stock_extid==stocksArray0[cursor.getPosition()+1]){
				((TextView)findViewById(R.id.textView_OH_stockValue)).setText(stocksArray1[cursor.getPosition()+1]);
				stock_notfound = false;
			}
		}
		cursor.close();
			
		// Only the first agents row fills slot 0. A zero stock id defaults to it, and it is shown
		// when it is the current stock.
		cursor = db.getReadableDatabase().rawQuery("SELECT stock, stockname FROM agents", null);
		if (cursor.moveToFirst()){
			stocksArray0[0] = cursor.getShort(0);
			stocksArray1[0] = cursor.getString(1);
			// This default is applied before the view-only check, so even a viewed order shows the
			// agent's stock in place of an empty one.
			if (stock_extid==0) stock_extid = stocksArray0[0];
			if (stock_extid==stocksArray0[0]){
				stock_extid = cursor.getShort(0);
				((TextView)findViewById(R.id.textView_OH_stockValue)).setText(stocksArray1[0]);
				stock_notfound = false;
			}
		}		
		cursor.close();		
			
		if (open_view_only){
			if (stock_extid==0 || stock_notfound) ((TextView)findViewById(R.id.textView_OH_stockValue)).setText(R.string.notfound);
			return;
		}	
		
		// The arrays always have at least one slot. A length of 1 means only the agent's stock
		// exists, and it is taken without asking.
		if(stocksArray0.length==1){
			stock_extid = stocksArray0[0];
			((TextView)findViewById(R.id.textView_OH_stockValue)).setText(stocksArray1[0]);
		} else
		if (stocksArray0.length>1){
			SetChooseboxStyle((TextView)findViewById(R.id.textView_OH_stockValue));
			
			final AlertDialog stockDialog = new AlertDialog.Builder(this)
		    	.setTitle("Склад:")
			    .setItems(stocksArray1, new DialogInterface.OnClickListener() {
			    	public final void onClick(DialogInterface dialog, int item) {
			    		stock_extid = stocksArray0[item];
						((TextView)findViewById(R.id.textView_OH_stockValue)).setText(stocksArray1[item]);	
			    	}
			    }).create();	
			
			findViewById(R.id.tableRow_OH_stock).setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View v) {
						stockDialog.show();
					}
				});
			
			if (stock_extid==0 || stock_notfound) {
				if (autoclose >= 0) {
					++autoclose;
					stockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
				    	public void onDismiss(DialogInterface dialog) {
				    		CheckAutoClose();		
				    	}
				    });
				}
			    stockDialog.show();
			}
		}		
			return;
	}
	
	/**
	 * Offers operation types flagged for returns (retorders=1), sorted by name. The current one is
	 * shown while loading.
	 */
	private final void CreateDtypeDialog(){
		if (client_extid==0) return;
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE retorders=1 ORDER BY name", null);	
		dtypesArray0 = new short[cursor.getCount()];
		dtypesArray1 = new String[cursor.getCount()];
		boolean dtype_notfound = true;
			
		while (cursor.moveToNext()){
			dtypesArray0[cursor.getPosition()] = cursor.getShort(0);
			dtypesArray1[cursor.getPosition()] = cursor.getString(1);
			if (dtype_extid==dtypesArray0[cursor.getPosition()]){
				((TextView)findViewById(R.id.textView_OH_dtypeValue)).setText(dtypesArray1[cursor.getPosition()]);
				dtype_notfound = false;
			}
		}
		cursor.close();
		// With no such type the whole row is hidden, and dtype_extid keeps the value it came in
		// with.
		if (dtypesArray0.length==0){
			findViewById(R.id.tableRow_OH_dtype).setVisibility(View.GONE); 
			return;	
		}
		// Checked after the hide step, so in view-only mode a hidden row is never flagged as not
		// found.
		if (open_view_only){
			if (dtype_extid==0 || dtype_notfound) ((TextView)findViewById(R.id.textView_OH_dtypeValue)).setText(R.string.notfound);
			return;
		}	
		if (dtypesArray0.length==1){
			dtype_extid = dtypesArray0[0];
			((TextView)findViewById(R.id.textView_OH_dtypeValue)).setText(dtypesArray1[0]);
		} else
		if (dtypesArray0.length>1){
			SetChooseboxStyle((TextView)findViewById(R.id.textView_OH_dtypeValue));
			
			final AlertDialog dtypeDialog = new AlertDialog.Builder(this)
		    	.setTitle("Тип операции:")
			    .setItems(dtypesArray1, new DialogInterface.OnClickListener() {
			    	public final void onClick(DialogInterface dialog, int item) {
			    		dtype_extid = dtypesArray0[item];
						((TextView)findViewById(R.id.textView_OH_dtypeValue)).setText(dtypesArray1[item]);	
			    	}
			    }).create();	
			
			findViewById(R.id.tableRow_OH_dtype).setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View v) {
						dtypeDialog.show();
					}
				});
			
			if (dtype_extid==0 || dtype_notfound) {
				if (autoclose >= 0) {
					++autoclose;
					dtypeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
				    	public void onDismiss(DialogInterface dialog) {
				    		CheckAutoClose();		
				    	}
				    });
				}
			    dtypeDialog.show();
			}
		}
		return;			
	}
	
	// =============================================================================================================
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_header);
		
		// The layout's discount row and second operation-type row are hidden on this screen.
		findViewById(R.id.tableRow_OH_discount).setVisibility(View.GONE); 
		findViewById(R.id.tableRow_OH_dtype2).setVisibility(View.GONE); 
		
		((TextView)findViewById(R.id.textView_OH_name)).setText("Возврат-шапка:");
		
		db = mdbOpenHelper.getInstance(this);
        // A refused start of the location service is ignored, so the screen opens anyway.
        try{startService(new Intent(this, gpsHandler.class));} catch (IllegalStateException e) {}
		
		Bundle bundle = getIntent().getExtras();
	
		// Every starting value comes from the launching intent's extras. A missing id reads as 0,
		// which the pickers treat as "not chosen".
		newip = bundle.getString("newip");
		
		open_view_only = bundle.getBoolean("open_view_only");
		
		firm_extid = bundle.getShort("firm_extid");
		
		pricelist_extid = bundle.getShort("pricelist_extid");
		
		stock_extid = bundle.getShort("stock_extid");
		
		dtype_extid = bundle.getShort("dtype_extid");
		
		client_extid = bundle.getInt("client_extid");
		
		magazin_extid = bundle.getInt("magazin_extid");
		
		contract_extid = bundle.getInt("contract_extid");
		
		prefs_use_contracts_retorder = bundle.getBoolean("prefs_use_contracts_retorder");
		// The contract row is shown only when contracts are used for returns.
		if (!prefs_use_contracts_retorder) findViewById(R.id.tableRow_OH_contract).setVisibility(View.GONE);
		
		prefs_retorders_dtype = bundle.getBoolean("prefs_retorders_dtype");
		
		// The client's name is shown, or the notfound string when the id has no row.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid="+client_extid, null);
		if (cursor.moveToFirst()) {
			((TextView)findViewById(R.id.textView_OH_clientValue)).setText(cursor.getString(0));
		} else {
			((TextView)findViewById(R.id.textView_OH_clientValue)).setText(R.string.notfound);
		}
		cursor.close();
		
		Time time = new Time();
		time.setToNow();
		
		((TextView)findViewById(R.id.textView_OH_deliverydateName)).setText("Дата отгрузки:");
		((TextView)findViewById(R.id.textView_OH_todayValue)).setText(
				String.format("%02d.%02d.%04d", time.monthDay, time.month+1, time.year) + " " + getNameWeekDay(time.weekDay));
		
		prefs_askdate = bundle.getBoolean("prefs_askdate");
		// "deliverydate" is read as "yyyyMMdd". The arguments are parsed before time.set runs, so
		// if the extra is missing or malformed, time keeps the current moment and the date
		// defaults to today.
		try {
			stringBuilder.setLength(0);
			stringBuilder.append(bundle.getString("deliverydate"));
			time.set(Integer.valueOf(stringBuilder.substring(6,8)).intValue(),
					Integer.valueOf(stringBuilder.substring(4,6)).intValue()-1,
					Integer.valueOf(stringBuilder.substring(0,4)).intValue());
			time.normalize(false);
		} catch (Exception e) {}
		// The delivery date is shown in the same "dd.MM.yyyy weekday" form that onBackPressed and
		// the date pickers parse by position.
		deliverydateTextView = (TextView)findViewById(R.id.textView_OH_deliverydateValue);
		deliverydateTextView.setText(String.format("%02d.%02d.%04d", time.monthDay, time.month+1, time.year) + " " + getNameWeekDay(time.weekDay));	
		
		// Outside view-only mode, tapping the date opens a picker that starts on the date now
		// shown.
		if (!open_view_only){
			SetChooseboxStyle(deliverydateTextView);
			deliverydateTextView.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					stringBuilder.setLength(0);
					stringBuilder.append(deliverydateTextView.getText());
					datePickerDialog = new DatePickerDialog(RetorderHeader.this, 
					new DatePickerDialog.OnDateSetListener() {
		        			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		        				Time time = new Time();
		        				time.set(dayOfMonth, monthOfYear, year);
		        				time.normalize(false);
		        				deliverydateTextView.setText(String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear+1, year)+" "+getNameWeekDay(time.weekDay));
		        		}
		        	}, 
		        	Integer.valueOf(stringBuilder.substring(6,10)).intValue(),
		        	Integer.valueOf(stringBuilder.substring(3,5)).intValue()-1,
		        	Integer.valueOf(stringBuilder.substring(0,2)).intValue()
		        	);
					datePickerDialog.setTitle("Дата отгрузки:");
		    datePickerDialog.show();	
				}
			});	
		}
		
		((EditText)findViewById(R.id.editText_OH_infoValue)).setText(bundle.getString("info"));
		if (open_view_only) {
			findViewById(R.id.editText_OH_infoValue).setFocusable(false);
		}
		
		findViewById(R.id.ImageView_OH_Close).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();									
					}
				});
		
		// Tapping the client row opens ClientSelection with the current client; the result is
		// handled in onActivityResult.
		if (!open_view_only) {
			SetChooseboxStyle((TextView)findViewById(R.id.textView_OH_clientValue));
			findViewById(R.id.tableRow_OH_client).setOnClickListener(
					new View.OnClickListener() {
						public final void onClick(View v) {
							Intent intent = new Intent(RetorderHeader.this, ClientSelection.class); 
							intent.putExtra("client_extid", client_extid);
							startActivityForResult(intent, CALLED_CLIENT_SELECTION);
						}
					});
			// With no client yet, selection opens at once and onCreate stops here. autoclose stays
			// 0, so after the choice the dialogs it triggers can close the screen by themselves.
			if (client_extid==0){
				findViewById(R.id.tableRow_OH_client).performClick();
				return;
			}
		}
		// A client is already known, so auto-return is turned off before every picker is filled.
		// The order matters: contract after trading point, and firm after contract, so each one
		// sees the values the earlier ones set.
		autoclose = -1;
		CreatePricelistDialog();
		CreateMagazinDialog();
		if (prefs_use_contracts_retorder) CreateContractDialog();
		CreateFirmDialog();
		CreateStockDialog();
		CreateDtypeDialog();
	}
	
	// =============================================================================================================
		
	@Override
	protected final void onResume() {
		super.onResume();
		// When tracking is on and the secure setting does not list "gps" among allowed providers,
		// the screen closes at once.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking),false)){
			if (!Settings.Secure.getString(getContentResolver(), "location_providers_allowed").contains("gps")){
				finish();
				return;
			}
		}
		// In demo mode a toast says that only the return's details and comment can be changed.
		if (newip.equals(getString(R.string.demomode))){
			Toast.makeText(this, "Вы можете изменить реквизиты возврата, или добавить комментарий", Toast.LENGTH_LONG).show();		
		}
	}
  
    // =============================================================================================================

    private final void SetChooseboxStyle(TextView textView){
		// Gives a field the background, check icon and white text that mark it as selectable.
		textView.setBackgroundResource(R.drawable.listfon);
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);	
		textView.setTextColor(Common.color_white);
	}
	
	private final void SetNoChooseStyle(TextView textView){
		// Removes the selectable look and shows the empty-value string, overwriting any name that
		// was there.
		textView.setBackgroundResource(0);
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);	
		textView.setText(R.string.isemty);	
	}
	
	/**
	 * Time.weekDay runs from 0 for Sunday to 6 for Saturday. Zero is mapped to 7 so the list can
	 * start with Monday at 1; any other input falls to the empty string.
	 */
	private final String getNameWeekDay(int weekDay){
		switch (weekDay==0 ? 7:weekDay) {
			case 1: return "понедельник";
			case 2: return "вторник";
			case 3: return "среда";
			case 4: return "четверг";
			case 5: return "пятница";
			case 6: return "суббота";
			case 7: return "воскресенье";	
			default: return "";
		}
	}
}
