package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.OpenGroupAdapter;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.WaitTask;
import com.dalriria.agent.myLog;

import java.io.File;
import java.util.ArrayList;

public final class OrderActivity extends Activity
{
	private int prefs_correction_factor;
	private boolean prefs_ctype_ontop;
	private boolean prefs_amizian;
	private boolean prefs_goods3;
	private boolean prefs_firmmessage;
    private boolean prefs_dnrapc;
    private boolean prefs_stockifmx;
    
	protected String ctype_cond;
	protected int ctype;

	private float discount;
	
	private short dtype_extid;
	private float dtype_discount1;
	private String dtype_name1;
	
	private short dtype2_extid;
	private float dtype_discount2;
	private String dtype_name2;

	private int client_extid;
	private int magazin_extid;
	private int contract_extid;
	private short firm_extid;
	private short stock_extid;
	private String deliverydate;
	private String info;
	public int goods_filter;
	private SQLiteOpenHelper db;
	private SimpleCursorAdapter listViewGoods_Adapter;
	private ListView listView_OrderGoods;
	private OpenGroupAdapter listView_goodsOpen_Adapter;
	private boolean order_changed, isnew, open_view_only;
	private TextView button_goods_filter;
	static public String TEMP_TABLE="temp_orders_goods";
	private boolean top_parent_closed;
	private boolean hide_opened;
	public int goods_parent;
	private int ci_ctype;
	private int good_extid;
	private File imageFile;
	private final ContentValues contvalues;
	private boolean search_on;
	private String query_string;
	private short pricelist_extid;
	private String all_subgroups;
	private ArrayList<Integer> photoTree;//список папок, которые содержат хоть одну фото
	private int first_photo_position; //номер позиции в адаптере
	private boolean open_galary;
    private int dont_sent;
    
	 /**
	  * Appends ",extid" for every group below parent_extid, depth first, by recursing into each
	  * child group. Callers reset all_subgroups to "" first, so the result always starts with a
	  * comma; for example, group 7 under parent 5 with child group 9 gives ",7,9".
	  */
	 private void fillAllSubGroups(int parent_extid)
	    {
	    	Cursor cursor_goody=db.getReadableDatabase().rawQuery("SELECT extid FROM goods WHERE isgroup = 1 AND parent="+parent_extid, null);
	    		while (cursor_goody.moveToNext()){
	    			all_subgroups+=","+cursor_goody.getInt(0);
	    			fillAllSubGroups(cursor_goody.getInt(0));
	    		}
	    	cursor_goody.close();
	    }
	 @Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data)
		{
	       super.onActivityResult(requestCode, resultCode, data);
	       
			    if(!myLog.inDemoMode(this))
			    	myLog.add(this,"aorder","aresult",R.string.log_test,
			    		requestCode+"",resultCode+"");
		    switch (requestCode) {
            case 303:
            	// The captured photo must exist and be non-empty; an empty file is deleted and
            	// nothing is stored.
            	if(imageFile!= null && imageFile.exists()){
            		if(imageFile.length()==0){
        				imageFile.delete();
        				Toast.makeText(this,"Файл пустой."
    		    				,Toast.LENGTH_LONG).show();
        				return;
        			}
            		// contvalues must already hold "good" before the capture is started; the photo
            		// is stored under that good's extid.
            		good_extid=contvalues.getAsInteger("good");
            		File old=new File(BitmapStatic.goodsPhotosFolder,""+good_extid);
            		if(old.exists())
            			old.delete();
            		// renameTo does not change the path of the File object, so it is rebuilt to
            		// point at the renamed file.
            		imageFile.renameTo(old);
            		imageFile=new File(BitmapStatic.goodsPhotosFolder,""+good_extid);
        	        contvalues.put("name",good_extid);
        	        contvalues.put("size",imageFile.length());
        	        // This is an upsert keyed by good: insert only when no row was updated.
        	        int rows=db.getWritableDatabase().update("goods_photos",contvalues,"good="+good_extid,null);
        	        if(rows==0)
        	        	db.getWritableDatabase().insert("goods_photos",null,contvalues);
            		new WaitTask(new ProgressDialog(this)){
	    				@Override
	    				public void Run() throws Exception
	    				{
	    					try{
	    						// The copy for the server is made before the in-place resize
	    						// below, so it keeps the image as captured.
	    						File imageFile_out=new File(BitmapStatic.getOutPhotosFolder(OrderActivity.this),imageFile.getName()+".jpg");
    								if(imageFile_out.exists())
    			    					imageFile_out.delete();
    								imageFile_out.createNewFile();
    								BitmapStatic.copyFile(imageFile,imageFile_out);
	    					}
	    					catch(Exception e){
	    						Toast.makeText(OrderActivity.this,"Не создан файл для сервера!"
	    				    			,Toast.LENGTH_SHORT).show();
	    					}
	    					String full_path=imageFile.getAbsolutePath();
	    					// The "i" (icon) and "s" (gallery) names and the "i/" and "s/"
	    					// subfolders used when toomanyphotos is set must match the paths read
	    					// in addParentToPhotoTree.
	    					BitmapStatic.ResizeImageFile(full_path,imageFile.getParent()+"/"+
	    							(BitmapStatic.toomanyphotos?"i/":"")+imageFile.getName()+"i",
	    							BitmapStatic.iconWidth,BitmapStatic.iconWidth,true);
	    					BitmapStatic.ResizeImageFile(full_path,imageFile.getParent()+"/"+
	    							(BitmapStatic.toomanyphotos?"s/":"")+imageFile.getName()+"s",
	    							BitmapStatic.galleryImageWidth,BitmapStatic.galleryImageWidth,true);
	    					// The full image is resized in place last, because the icon and
	    					// gallery sizes above are read from the same source file.
	    					BitmapStatic.ResizeImageFile(full_path,full_path,
	    							BitmapStatic.fullImageWidth,BitmapStatic.fullImageHeight,false);
	    				}
	    				@Override
	    				public void onFinish(String success)
	    				{
                            // After the refill, scroll to the photographed good; only the first
                            // matching row is selected.
                            refillListView();
                            Cursor c=listViewGoods_Adapter.getCursor();
                            if(c.moveToFirst())do
                            if(good_extid==c.getInt(Common.ci_extid))
                            {
                            	listView_OrderGoods.setSelection(c.getPosition());
                            	return;
                            }while(c.moveToNext());
	    				}
	    			}.execute("");
            	}
            	else{
            		Toast.makeText(this,"Файл не найден."
    		    				,Toast.LENGTH_LONG).show();
            		return;
            	}
                break;
    		
		    	case 301:
		    		// The gallery moved to another group, so the list follows it. A
		    		// first_photo_position of -1 skips reopening the gallery.
		    		if(resultCode==GalleryActivity.CHANGE_PARENT_RESULT){
		    			goods_parent=data.getIntExtra("new_parent", 0);
		    			listView_goodsOpen_Adapter.setParent(goods_parent);
		    			all_subgroups="";
		    			refillListView();
		    			if(first_photo_position!=-1){
		    				open_galary=true;
		    				showQuantityDialog(first_photo_position,true,false);
		    			}
		    			return;
		    		}else{
		    			order_changed=true;
				    	// The -3 filter needs a fresh query; other filters only redraw the current
				    	// cursor.
				    	if(Common.filterArray[goods_filter]==-3)
		    				refillListView();
		    			else
		    				listViewGoods_Adapter.notifyDataSetInvalidated();
				    	ShowTotalSum();	
		    		}
			    	break;
	
		    	case 302:
	    		// Если заказ открыт только для просмотра, то изменять его реквизиты нельзя.
				    	if(open_view_only)
				    		return;
				    	// With no result data, the order screen is closed.
				    	if(data==null)
				    	{
				    		finish();
				    		return;
				    	}
				    	Bundle datas=data.getExtras();
				    	if(datas==null)
				    	{
				    		finish();
				    		return;
				    	}
				    	dont_sent=datas.getInt("dont_sent");
				    	boolean discount_changed=false;
				    	// An empty discount string keeps the current discount. Any other text must
				    	// parse as a float.
				    	if(datas.getString("discount").length()>0){
				    		float new_discount=Float.parseFloat(datas.getString("discount"));
				    		if(new_discount!=discount){
				    			discount=new_discount;
				    			order_changed=true;
				    			discount_changed=true;
				    		}
				    	}
				    	boolean refill_pricelist=datas.getBoolean("filldiscount");
				    	// Each header field sets order_changed only when it differs. If the new
				    	// dtype is missing from dtypes, the previous discount and name are kept.
				    	if(dtype_extid!=datas.getShort("dtype_extid")){
					    	dtype_extid=datas.getShort("dtype_extid");
					    	order_changed=true;

					    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT discount, name FROM dtypes WHERE extid="+dtype_extid, null);
					    	if (cursor.moveToFirst()) 
					    	{
					    		dtype_discount1=cursor.getFloat(0);
					    		dtype_name1=cursor.getString(1);
					    	}
					    	cursor.close();		
				    	}
				    	if(dtype2_extid!=datas.getShort("dtype2_extid")){
					    	dtype2_extid=datas.getShort("dtype2_extid");
					    	order_changed=true;

					    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT discount, name FROM dtypes WHERE extid="+dtype2_extid, null);
					    	if (cursor.moveToFirst()) 
					    	{
					    		dtype_discount2=cursor.getFloat(0);
					    		dtype_name2=cursor.getString(1);
					    	}
					    	cursor.close();		
				    	}
				    	boolean stock_changed=false;
				    	if(stock_extid!=datas.getShort("stock_extid")){
					    	stock_extid=datas.getShort("stock_extid");
					    	order_changed=true;
					    	stock_changed=true;
				    	}
				    	boolean firm_changed=false;
				    	if(firm_extid!=datas.getShort("firm_extid")){
					    	firm_extid=datas.getShort("firm_extid");
					    	order_changed=true;
					    	firm_changed=true;
				    	}
				    	
				    	// A new price list forces prices to be refilled unless prefs_dnrapc is
				    	// set.
				    	if(pricelist_extid!=datas.getShort("pricelist_extid")){
				    		pricelist_extid=datas.getShort("pricelist_extid");
					    	order_changed=true;
					    	//если не отметка "применять цены для всех", то не перезаполняем
					    	if(!prefs_dnrapc)
				    			refill_pricelist=true;
				    	}
				    	
				    	boolean client_changed=false;
				    	if(client_extid!=datas.getInt("client_extid")){
					    	client_extid=datas.getInt("client_extid");
					    	order_changed=true;
					    	client_changed=true;
				    	}
				    	boolean magazin_changed=false;
				    	if(magazin_extid!=datas.getInt("magazin_extid")){
				    		magazin_extid=datas.getInt("magazin_extid");
				    		order_changed=true;
				    		magazin_changed=true;
				    	}
				    	boolean contract_changed=false;
				    	if(contract_extid!=datas.getInt("contract_extid")){
					    	contract_extid=datas.getInt("contract_extid");
					    	order_changed=true;
					    	contract_changed=true;
				    	}
				    	if(!TextUtils.equals(deliverydate,datas.getString("deliverydate"))){
				    		deliverydate=datas.getString("deliverydate");
				    		order_changed=true;
				    	}
				    	// info must not be null here, because equals is called on it.
				    	if(!info.equals(datas.getString("info"))){
				    		info=datas.getString("info");
				    		order_changed=true;
				    	}

				    	String magazin_name="";
				    	all_subgroups="";
				    	// The shown name is the client name, followed by the shop name when
				    	// magazin_extid > 0.
				    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT name FROM clients" +
						" WHERE extid="+client_extid, null);
				    	if (cursor.moveToFirst()) 
				    		magazin_name=cursor.getString(0);
				    	cursor.close();
				    	if(magazin_extid>0){
				    		cursor=db.getReadableDatabase().rawQuery("SELECT name FROM clients_magazins" +
							" WHERE extid="+magazin_extid, null);
					    	if (cursor.moveToFirst()) 
					    		magazin_name+=" "+cursor.getString(0);
					    	cursor.close();
					    }
				    	((TextView)findViewById(R.id.textView_OrderClient)).setText(magazin_name);

				    	GetContractDebt();
				    	// A client change rebuilds discounts and history; a shop change alone
				    	// rebuilds only history.
				    	if(client_changed){
					    	PrepareDiscounts();
					    	PrepareHistory();
				    	}else if(magazin_changed){
					    	PrepareHistory();
				    	}
				    	
				    	if(client_changed||magazin_changed){
					    	goods_filter=Common.fill_mx_array(db.getReadableDatabase(),client_extid,
					    			magazin_extid,
					    			goods_filter,button_goods_filter,0,1);
	
							// With prefs_stockifmx set, a positive mx filter is replaced by filter
							// 1.
							if(prefs_stockifmx&&Common.filterArray[goods_filter]>0)
								goods_filter=1;
							if(prefs_correction_factor!=0)
								AskRecommended();
				    	}
				    	if(prefs_amizian&&(contract_changed||firm_changed)){
				    		checkGoodsPricelists();
							RecalcIfNewPrice(false,false);
				    	}
				    	// Prices are recalculated when needed; otherwise the list is only refilled
				    	// on prefs_dnrapc or a stock change.
				    	if(refill_pricelist||discount_changed||client_changed){
					    	RecalcIfNewPrice(discount_changed, client_changed);
				    	}
				    	else if(prefs_dnrapc||stock_changed)
				    		refillListView();		    	
				    	
				    	setDiscountText();
				    	
				    	if(prefs_goods3&&isnew)
				    		button_goods_filter.performClick();
				    	if(prefs_firmmessage)
				    		Common.showClientMessage(this, db.getReadableDatabase(), client_extid, firm_extid,"#order_message");
				    	else
				    		Common.showClientMessage(this, db.getReadableDatabase(), client_extid, magazin_extid,"#order_message");
		    	break;
		    	
		    	case 304:
		    		refillListView();
		    		break;
	    	}
	    }
	@Override
	    public final void onBackPressed()
	    {
	    	// Back first turns search off, then closes the innermost open group, and only then
	    	// closes the order.
	    	if(search_on)
	    	{
	    		findViewById(R.id.imageView_goodsSearchOFF).performClick();
	    		return;
	    	}
	    	if(listView_goodsOpen_Adapter.getCount()>0)
	    		CloseParent(listView_goodsOpen_Adapter.getCount()-1);
	    	else
	    		findViewById(R.id.button_order_close).performClick();
	    }

	    private void CloseParent(int parent)
	    {
	    	int old_parent=listView_goodsOpen_Adapter.groupid[parent];
	    	goods_parent=listView_goodsOpen_Adapter.getParent(parent);
	    	// With hide_opened set, the group's parent comes from goods_subgroups and not from the
	    	// open-groups adapter.
	    	if(hide_opened&&parent>0)
	    	{
	    		//родитель закрываемой группы берётся из goods_subgroups с наибольшим islevel
	    		Cursor cursor_goody=db.getReadableDatabase().rawQuery("SELECT parent FROM goods_subgroups" +
							" WHERE extid="+old_parent+" ORDER BY islevel DESC LIMIT 1", null);
	    		if(cursor_goody.moveToFirst())
	    			goods_parent=cursor_goody.getInt(0);
	    		cursor_goody.close();
	    	}
	    	listView_goodsOpen_Adapter.setParent(goods_parent);
	    	// Closing back to parent 0 marks the top level as reached.
	    	top_parent_closed=(goods_parent==0);
	    	all_subgroups="";
	    	refillListView();
	    	
			Cursor cursor=listViewGoods_Adapter.getCursor();
			// Select the row of the group that was just closed.
			if(cursor.moveToFirst())do
	        	if(old_parent==cursor.getInt(Common.ci_extid))
	        	{
	    			listView_OrderGoods.setSelection(cursor.getPosition());
	        		return;
	        	}
	        	while(cursor.moveToNext());		
	    }
	    private void fillPhotoTree(){
	    	new WaitTask(new ProgressDialog(this)){
				@Override
				public void Run() throws Exception
				{
					// prevPhotoBranch and nextPhotoBranch follow this _id order. The -2 filter
					// keeps only groups with amount > 0. This runs in the background and appends
					// to photoTree.
					Cursor cursor_goody=db.getReadableDatabase().rawQuery("SELECT good FROM photo_tree WHERE pricelist="+pricelist_extid+
							(Common.filterArray[goods_filter]==-2?
							" AND amount > 0":"")+
							" ORDER BY _id ASC",null);
					while(cursor_goody.moveToNext()){
						photoTree.add(cursor_goody.getInt(0));
					} 
					cursor_goody.close();
				}
				@Override
				public void onFinish(String success){
				}
			}.execute("Подготовка дерева фото");
	    }
	    /*
	     * добавляет в photoTree все группы, в которых есть товары с фото
	     */
	    private void addParentToPhotoTree(int parent)
	    {
	    	ArrayList<Integer> subgroups=new ArrayList<Integer>();
	    	String query=query_string.replace("parent=0","parent="+parent);
	    	Cursor cursor_goody=db.getReadableDatabase().rawQuery(query,null);
	    	while(cursor_goody.moveToNext()){
	    		if(cursor_goody.getInt(Common.ci_isgroup)>0)
	    			subgroups.add(cursor_goody.getInt(Common.ci_extid));
	    		else{
	    			// With prefs_ctype_ontop set, goods whose ctype column is non-zero are
	    			// skipped. A ci_ctype of -1 means the column is absent.
	    			boolean onlyctype0=prefs_ctype_ontop&&ci_ctype!=-1&&cursor_goody.getInt(ci_ctype)!=0;
	    			if(onlyctype0)
	    				continue;
	    			String s=cursor_goody.getString(Common.ci_photo);
		    		if(s!=null&&s.trim().length()>0){
		    			File file=new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath()+"/"+
		    					(BitmapStatic.toomanyphotos?"i/":"")+s+"i");
		    			if(file.exists())
		    			{
		    					// A group is added at most once, at its first good whose icon file
		    					// exists.
		    					photoTree.add(parent);
		    					break;
		    			}
		    		}
	    		}
	    	}
	    	cursor_goody.close();
	    	for(Integer sub:subgroups)
	    		addParentToPhotoTree(sub);
	    }
	    /**
	     * Returns -1 when the current group is not in photoTree or is the first one.
	     */
	    protected int prevPhotoBranch() {
	    	int i=photoTree.indexOf(goods_parent);
	    	if(i==-1||i==0)
	    		return -1;
	    	return photoTree.get(i-1);
	    }
	    /**
	     * Returns -1 when the current group is not in photoTree or is the last one.
	     */
	    protected int nextPhotoBranch() {
	    	int i=photoTree.indexOf(goods_parent);
	    	if(i==-1||i==photoTree.size()-1)
	    		return -1;
	    	return photoTree.get(i+1);
	    }
	    
	    /**
	     * Also sets ctype and ctype_cond as a side effect. Types for the shop are read first,
	     * falling back to the client's shop-0 rows. Ascending order leaves ctype as the largest
	     * type.
	     */
	    private float TotalPsum()
	    {
	    	float psum=0;
	    	Cursor cursor=db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE " +
				"client="+client_extid+" AND magazin="+magazin_extid+
				" ORDER BY ctype ASC", null);
	        ctype=0;
	        ctype_cond="";
	        while (cursor.moveToNext()) 
	        {
	        	ctype=cursor.getInt(0);
	        	if(ctype_cond.length()>0)
	        		ctype_cond+=",";
	        	ctype_cond+=""+ctype;
	        }
	        cursor.close();
	        if(ctype==0)
	        {
	          	cursor=db.getReadableDatabase().rawQuery("SELECT ctype FROM clients_ctypes WHERE " +
					"client="+client_extid+" AND magazin=0" +
					" ORDER BY ctype ASC", null);
	            while(cursor.moveToNext())
	            {
	            	ctype=cursor.getInt(0);
	            	if(ctype_cond.length()>0)
	            		ctype_cond+=",";
	            	ctype_cond+=""+ctype;
	            }
	            cursor.close();
	        }
	        // A single type gives "=4"; several give " IN (2,5)".
	        if(ctype>0)
	        	if(ctype_cond.indexOf(",")==-1)
	        		ctype_cond="="+ctype;
	        	else
	        		ctype_cond=" IN ("+ctype_cond+")";
	        // With no client type, the sum is 0 and no query is run.
	        if(ctype==0)
	        	return 0;
			// GROUP BY makes each good appear once in the subquery, so goods with several matching
			// types are counted once.
			String query="SELECT SUM(dsum) FROM "+TEMP_TABLE+
				" WHERE good IN (SELECT good FROM goods_ctypes " +
				"WHERE ctype"+ctype_cond+" GROUP BY good)";
			cursor = db.getReadableDatabase().rawQuery(query, null);
			if(cursor.moveToFirst())
				psum=cursor.getFloat(0);
			cursor.close();
			return psum;
	    }
}
