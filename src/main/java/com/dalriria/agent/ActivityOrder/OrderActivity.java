package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public final class OrderActivity extends Activity {

	public static String TEMP_TABLE = "temp_orders_goods";
	private DecimalFormat decimalFormat, roundFormat, decimalFormatP, decimalFormatQ;
	private InputMethodManager imm;
	private TextView button_goods_filter;
	private TextView[] viewQuantity;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private TableLayout table_sales_plans;
	private AlertDialog closeDialog;
	private SimpleCursorAdapter listViewGoods_Adapter;
	private OpenGroupAdapter listView_goodsOpen_Adapter;
	private ListView listView_OrderGoods;
	private SQLiteOpenHelper db;
	private File imageFile;
	private String order_number,
		order_date,
		deliverydate,
		info,
		newip,
		history_condition,
		discount_day,
		query_string,
		search_name,
		all_subgroups,
		dtype_name1,
		dtype_name2;
	private boolean isnew,
		open_view_only,
		top_parent_closed,
		open_galary,
		hide_opened,
		grant_price,
		grant_discount,
		useunits,
		allow_edit_sent_order,
		order_changed,
		search_on,
		changeTextSize;
	private boolean prefs_adiscount,
		prefs_amizian,
		prefs_checkstock,
		prefs_ctype_ontop,
		prefs_ctypecolor,
		prefs_disable_discount1,
		prefs_disable_discount2,
		prefs_discountsum,
		prefs_dnrapc,
		prefs_firmmessage,
		prefs_goodnogroups,
		prefs_goods3,
		prefs_historyprice,
		prefs_local_search_goods,
		prefs_mxnogroup,
		prefs_orderOst,
		prefs_order_pp,
		prefs_orderfacing,
		prefs_orderlist,
		prefs_ordermidq,
		prefs_pdiscount,
		prefs_phototree,
		prefs_profit,
		prefs_search_start,
		prefs_separatestock,
		prefs_show_icons,
		prefs_showprofitsum,
		prefs_showpsum,
		prefs_sortbyprice,
		prefs_sortprice,
		prefs_stockifmx,
		prefs_total_quantity,
		prefs_use_contracts_order,
		prefs_use_discount,
		prefs_use_order_report,
		prefs_widelines;
    protected String ctype_cond = "";
    protected int ctype;
    private int mx,
    	client_extid,
    	magazin_extid,
    	contract_extid,
    	dont_sent,
    	good_extid,
    	ci_profit,
    	ci_discountsum,
    	ci_good_dep,
    	ci_upcount,
    	ci_color,
    	ci_ctype,
    	prefs_correction_factor,
    	prefs_sales_history,
    	first_photo_position,
    	def_textcolor;
    private short base_price,
    	toround,
    	stock_extid,
    	firm_extid,
    	pricelist_extid,
    	dtype_extid,
    	dtype2_extid;
    private final int QUANTITY_DIALOG_ID = 301,
    	CALLED_HEADER_ACTIVITY = 302,
    	CALLED_PHOTO_ACTIVITY = 303,
    	CALLED_UPCOUNTS_ACTIVITY = 304,
    	TOP_PARENT_ID = 0;
    public int goods_parent = 0,
    	goods_filter;
    private long order_id,
    	orders_history[];
    private float dtype_discount1,
    	dtype_discount2,
    	discount,
    	good_discount,
    	good_price;
    private final ContentValues contvalues = new ContentValues();
    private final StringBuilder stringBuilder = new StringBuilder();
    private final HashMap<Integer, String> orderFacing = new HashMap<Integer, String>();
    private ArrayList<Integer> photoTree;
    int dialog_count;

	public OrderActivity() {
		mx = 0;
		stock_extid = 0;
		firm_extid = 0;
		pricelist_extid = 0;
		dtype_extid = 0;
		dtype2_extid = 0;
		dtype_discount1 = 0f;
		dtype_discount2 = 0f;
		dtype_name1 = "";
		dtype_name2 = "";
		client_extid = 0;
		magazin_extid = 0;
		contract_extid = 0;
		dont_sent = 0;
		allow_edit_sent_order = false;
		discount = 0f;
		deliverydate = "";
		info = "";
		isnew = true;
		open_view_only = false;
		order_changed = false;
		goods_filter = 0;
		orders_history = new long[2];
		newip = "";
		search_on = false;
		search_name = "";
		grant_price = false;
		grant_discount = false;
		query_string = "";
		top_parent_closed = false;
		photoTree = new ArrayList<Integer>();
		// -1 means no photo position has been chosen yet.
		first_photo_position = -1;
		open_galary = false;
		all_subgroups = "";
		dialog_count = 0;
	}

    /**
     * Looks up the order note from most to least specific: this client and shop, then the client's
     * shop-independent row, then the global row. The def argument is kept if none of the three
     * queries returns a row.
     */
    private final void setInfoText(String def) {
        Cursor c = db.getReadableDatabase().rawQuery(
            "SELECT info FROM clients_properties WHERE client=" + client_extid +
            " AND magazin=" + magazin_extid + " AND name='#order_info'", null);
        if (c.moveToFirst()) {
            def = c.getString(0);
        } else {
            // Each cursor is closed before the variable is reassigned, so only the last one is
            // left for the close after the if-block.
            c.close();
            c = db.getReadableDatabase().rawQuery(
                "SELECT info FROM clients_properties WHERE client=" + client_extid +
                 " AND magazin=0 AND name='#order_info'", null);
            // When magazin_extid is 0, this query is the same as the first one, which already
            // found nothing, so its result is ignored and the global row is tried next.
            if (magazin_extid != 0 && c.moveToFirst()) {
                def = c.getString(0);
            } else {
                c.close();
                c = db.getReadableDatabase().rawQuery(
                    "SELECT info FROM clients_properties WHERE client=0 AND magazin=0 AND name='#order_info'", null);
                if (c.moveToFirst()) {
                    def = c.getString(0);
                }
            }
        }
        c.close();
        
    	TextView title = (TextView) findViewById(R.id.textView_Order_info);
    	// An empty note hides the view instead of leaving a blank line.
    	if (def.length() == 0) {
    		title.setVisibility(View.GONE);
    	} else {
    		title.setVisibility(View.VISIBLE);
    		title.setText(def);
    	}
    }

    private final void setDiscountText() {
    	
    	TextView t = (TextView) findViewById(R.id.textView_Order_discount);
    	// The view is hidden only when all three discounts are zero and the discount-sum
    	// preference is off.
    	if ((discount == 0f) && (dtype_discount1 == 0f) && (dtype_discount2 == 0f) && !prefs_discountsum) {
    		t.setVisibility(View.GONE);
    	} else {
    		stringBuilder.setLength(0);
    		if (discount != 0f) stringBuilder.append("скидка: ").append(roundFormat.format(discount)).append("%");
    		if (dtype_discount1 != 0f) {
    			if (stringBuilder.length() > 0) {
    				stringBuilder.append(" + ");
    			} else {
    				stringBuilder.append("скидка: ");
    			}
    			stringBuilder.append(dtype_name1).append(" ").append(roundFormat.format(dtype_discount1)).append("%");
    		}
    		if (dtype_discount2 != 0f) {
    			if (stringBuilder.length() > 0) {
    				stringBuilder.append(" + ");
    			} else {
    				stringBuilder.append("скидка: ");
    			}
    			stringBuilder.append(dtype_name2).append(" ").append(roundFormat.format(dtype_discount2)).append("%");
    		}
    		// The total is added only when at least two parts were joined. For example, discount 5
    		// and dtype_discount1 3 give "скидка: 5% + <dtype_name1> 3% = 8%".
    		if (stringBuilder.indexOf(" + ") != -1) {
    			stringBuilder.append(" = ").append(roundFormat.format(discount + dtype_discount1 + dtype_discount2)).append("%");
    		}
            if (prefs_discountsum) {
                // Sums price * quantity * multiplier - dsum over lines whose discount is not zero
                // or NULL. Lines without a discount add 0.
                final Cursor c = db.getReadableDatabase().rawQuery(
                    "SELECT SUM( CASE WHEN COALESCE( temp_orders_goods.discount, 0) = 0 THEN 0 ELSE temp_orders_goods.price * temp_orders_goods.quantity * temp_orders_goods.multiplier - temp_orders_goods.dsum END) FROM temp_orders_goods", null);                
                // The amount is shown only when it is positive.
                if (c.moveToFirst() && c.getFloat(0) > 0f) {
            		if (stringBuilder.length() > 0) {
            			stringBuilder.append(" сумма ");
            		} else {
            			stringBuilder.append("сумма скидки ");
            		}
                	stringBuilder.append(decimalFormat.format(c.getFloat(0)));                	
                }
                c.close();
            }
    		t.setText(stringBuilder.toString());
    		t.setVisibility(View.VISIBLE);
    	}
    }

    private short[] pricelistsArray0 = new short[0];
	private String[] pricelistsArray1 = new String[0];

	private AlertDialog contractDialog = null;
	private AlertDialog pricelistsDialog = null;
	private boolean use_contracts_debts;
	
    private final void CreatePricelistDialog() {
    	
    	// Dismisses any dialog that is still open so two price-list dialogs are never shown at
    	// once.
    	if ((pricelistsDialog != null) && pricelistsDialog.isShowing()) pricelistsDialog.dismiss();
    	
    	// Price lists are offered only once a client is set, and, when contracts are used for
    	// orders, only once a contract is set.
    	if ((client_extid != 0) && (!prefs_use_contracts_order || (contract_extid != 0))) {
    		// stays true while the current price list is missing from the offered ones
    		boolean itemnotexist = true;
    		Cursor c;
    		
    		int count = 0;
    		c = db.getReadableDatabase().rawQuery(
    			"SELECT pricelist FROM contracts_goods WHERE good=0 AND client=" + client_extid +
    				" AND contract=" + contract_extid, null);
    		// If the contract limits no price lists (count 0), every price list is offered.
    		// Otherwise only the ones listed for this client and contract are offered.
    		count = c.getCount();
			c.close();
			
 			c = db.getReadableDatabase().rawQuery(
 				"SELECT extid, name FROM pricelists WHERE extid NOT IN (SELECT base_price*grant_price FROM agents)" +
 				(count == 0 ? "" : (" AND extid IN " +
 							"(SELECT pricelist FROM contracts_goods " +
 							"WHERE good=0 AND client=" + client_extid + " AND contract=" + contract_extid + ")")) + " ORDER BY name", null);
	    	pricelistsArray0 = new short[c.getCount()];
	    	pricelistsArray1 = new String[c.getCount()];
	    	while (c.moveToNext()) {
	    		pricelistsArray0[c.getPosition()] = c.getShort(0);
	    		pricelistsArray1[c.getPosition()] = c.getString(1);
	    		if (pricelist_extid == pricelistsArray0[c.getPosition()]) {
	                itemnotexist = false;
	            }
	    	}
	    	c.close();
	    	
			// A single candidate is selected without asking. The goods list is not refilled while
			// the filter entry is -3.
			if (pricelistsArray0.length == 1) {
		    	pricelist_extid = pricelistsArray0[0];
				if (Common.filterArray[goods_filter] != -3) {
					refillListView();
				}
			} else if (pricelistsArray0.length > 1) {				
                // The current price list is kept if it is among the candidates. A dialog is shown
                // only when it is missing or unset, and the prefs_blockpricelist preference
                // suppresses that dialog.
                if ((pricelist_extid != 0) && !itemnotexist) {
        			if (Common.filterArray[goods_filter] != -3) {
        				refillListView();
        			}
                } else if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_blockpricelist), false)) {
    				pricelistsDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("Тип цен:").setItems(pricelistsArray1, new DialogInterface.OnClickListener() {

    					@Override
    					public final void onClick(DialogInterface dialog, int item) {
    						
    						pricelist_extid = pricelistsArray0[item];
    	        			if (Common.filterArray[goods_filter] != -3) {
    	        				refillListView();
    	        			}
    	        			// dialog_count counts the selection dialogs still open. The goods
    	        			// filter is opened only after the last one is answered.
    	        			dialog_count--;	                	

    	                	if (prefs_goods3 && dialog_count == 0) {
    	            			button_goods_filter.performClick();
    	                	}    			
    					}
    				}).show();
    				// Counted after show() because the click callback runs later on the UI thread,
    				// after this increment.
    				dialog_count++;
    			}
	    	}
		}
    }

    private final void CreateContractDialog() {

    	Cursor c;
    	
    	if ((contractDialog != null) && contractDialog.isShowing()) contractDialog.dismiss();
    	
    	int count = 0;
    	// If any contracts for this client are bound to agents, only those are offered. Otherwise
    	// every contract of the client for firm 0 or the current firm is offered.
    	c = db.getReadableDatabase().rawQuery("SELECT contract FROM contracts_agents WHERE client=" + client_extid, null);
 		count = c.getCount();
		c.close();

 		c = db.getReadableDatabase().rawQuery(
			"SELECT extid, name, pricelist, discount, principal FROM clients_contracts " +
			"WHERE client=" + client_extid + " AND " + "(firm=0 OR firm=" + firm_extid + ")" +
			(count == 0 ? "" : (" AND extid IN " +
						"(SELECT contract FROM contracts_agents " +
						"WHERE client=" + client_extid + ")")), null);

    	final int[] contractsArray0 = new int[c.getCount()];
    	final String[] contractsArray1 = new String[c.getCount()];
    	final short[] contractsArray2 = new short[c.getCount()];
    	final float[] contractsArray3 = new float[c.getCount()];
    	int nContract = -1;
    	
    	if (c.getCount() > 0) {
    		while (c.moveToNext()) {
    			contractsArray0[c.getPosition()] = c.getInt(0);
    			contractsArray1[c.getPosition()] = c.getString(1);
    			contractsArray2[c.getPosition()] = c.getShort(2);
    			contractsArray3[c.getPosition()] = c.getFloat(3);
    			if (contract_extid == contractsArray0[c.getPosition()]) nContract = c.getPosition();
    			// When no contract is chosen yet, a row with principal > 0 becomes the contract.
    			// If several such rows exist, the last one read wins.
    			if ((c.getInt(4) > 0) && (contract_extid == 0)) {
    				contract_extid = c.getInt(0);
    				pricelist_extid = 0;
    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    				// The default price list may be stored as an int or a long. getInt throws when
    				// the stored type differs, so getLong is tried next. Both results are cast to
    				// short.
    				try {
    					pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0);
    				} catch (Exception e) {
    					pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);
    				}
					// A nonzero price list on the contract overrides the default.
					if ((contractsArray2[c.getPosition()] != 0) && (contractsArray2[c.getPosition()] != pricelist_extid)) {
						pricelist_extid = contractsArray2[c.getPosition()];
					}
					nContract = c.getPosition();
    			}
    		}
    	}
    	c.close();

    	if (contractsArray0.length == 1) {
    		// The price list is reset to the default only when the contract actually changes, so a
    		// manually chosen list survives.
    		if (contract_extid != contractsArray0[0]) {
    			pricelist_extid = 0;
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    			try {
    				pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0);
    			} catch (Exception e) {
    				pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);
    			}
    		}
    		contract_extid = contractsArray0[0];
			// pricelist_extid is set before CreatePricelistDialog so that a valid choice is kept
			// there and no dialog is shown. The contract discount is applied afterwards and then
			// displayed.
			if ((contractsArray2[0] != 0) && (contractsArray2[0] != pricelist_extid)) {
				pricelist_extid = contractsArray2[0];
			}
			CreatePricelistDialog();
			discount = contractsArray3[0];
			setDiscountText();    		
    	} else if (contractsArray0.length > 1) {
    		// nContract is the current contract's index among the offered rows, or -1 when it is
    		// not offered. In that case the user must choose.
    		if ((contract_extid != 0) && (nContract != -1)) {
    			if (nContract != -1) {
        			if ((contractsArray2[nContract] != 0) && (contractsArray2[nContract] != pricelist_extid)) {
        				pricelist_extid = contractsArray2[nContract];
        			}
        			CreatePricelistDialog();
        			discount = contractsArray3[nContract];
        			setDiscountText();
                	// No dialog was opened on this path, so the goods filter can be opened now if
                	// no other dialog is pending.
                	if (prefs_goods3 && dialog_count == 0) {
            			button_goods_filter.performClick();
                	}
    			}
    		} else {
    			contractDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("Договор:").setItems(contractsArray1, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int item) {		
    					// Same reset rule as the single-contract case. Switching contracts
    					// restores the default price list before the contract's own list is
    					// applied.
    					if (contract_extid != contractsArray0[item]) {
    						pricelist_extid = 0;
    						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrderActivity.this);
    						try {
    							pricelist_extid = (short) prefs.getInt(getString(R.string.prefs_pricelistDefault), 0);
    						} catch (Exception e) {
    							pricelist_extid = (short) prefs.getLong(getString(R.string.prefs_pricelistDefault), 0);
    						}
    					}
    					contract_extid = contractsArray0[item];
						if ((contractsArray2[item] != 0) && (contractsArray2[item] != pricelist_extid)) {
							pricelist_extid = contractsArray2[item];
						}
    					CreatePricelistDialog();
    					discount = contractsArray3[item];
    					setDiscountText();
    					dialog_count--;     	                
    	                
                    	if (prefs_goods3 && dialog_count == 0) {
                			button_goods_filter.performClick();
                    	}
    				}
    			}).show();
    			dialog_count++;
    		}
    	}

    }

}
