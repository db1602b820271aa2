/*
 * Edits one goods line of a report and hands the values back to the calling activity through the
 * result intent; nothing is saved here except photo rows. Values come from the launch extras, or
 * from the saved-instance bundle after recreation. Five numeric fields are typed on an in-screen
 * keypad that writes into whichever field was touched last. When a camera app exists, photos are
 * taken through TakePhotoActivity and optionally resized and text-stamped. Each photo is recorded
 * in a temporary table keyed by good, so thumbnails reappear when the same good is opened again.
 * Settings labels decide which rows, keypad and pickers are shown.
 */
package com.dalriria.agent.ActivityGoodsReport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.Photo.TakePhotoActivity;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class GoodsReportQuantity extends Activity{
    /**
     * Request codes that let onActivityResult tell the photo, places and scan results apart.
     */
    private final int CALLED_PHOTO_ACTIVITY = 1011;
    private final int CALLED_PLACES_ACTIVITY = 1012;
    private final int CALLED_SCAN_ACTIVITY = 1013;
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    /**
     * Photo rows live in this table with the good id, the file name, the folder name (info) and
     * the byte size; onCreate creates it only when photos are enabled.
     */
    private final String TEMP_TABLE_PHOTO="temp_report_photo";
    private EditText editText_dialogReportItemQ;
    private EditText editText_dialogReportItemF;
    private EditText editText_dialogReportItemP;
    private EditText editText_dialogReportItemP2;
    private EditText editText_dialogReportItemP3;
    private EditText editText_GRQ_infoValue;
    private EditText editText_GRQ_info2Value;
    /**
     * Target of every keypad button; the touch listener in onCreate changes it, and it starts on
     * the quantity field.
     */
    private EditText editText_InEditMode;
    private SQLiteOpenHelper db;
    /**
     * Reused for each photo insert and cleared first, so no column from an earlier insert is
     * carried over.
     */
    private ContentValues contvalues = new ContentValues();
    /**
     * dtype and dtype2 hold the chosen type ids and are returned on OK; dtype is set to 0 when the
     * picker's empty button is pressed.
     */
    private int good,client,magazin,mx,dtype,dtype2;
    private InputMethodManager imm;
    private boolean use_photo;
    /**
     * imageFile is shared by the camera click, the photo result and the restore loop in onCreate;
     * each one overwrites it.
     */
    private File photoDir,imageFile;
    /**
     * Absolute path of the photo being taken; it is kept across recreation so a result that
     * arrives after the activity is rebuilt can still find the file.
     */
    private String imageFileName;
    private ViewGroup linearLayout_photoReport;
    /**
     * Held in a field so the item click listeners created before the dialog exists can dismiss it.
     */
    private AlertDialog colorDialog;
    /**
     * Uses the same keys as the launch extras, so onCreate reads either bundle with one code path
     * and the user's edits and type choices survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	outState.putInt("good", good);
        outState.putString("name", ((TextView)findViewById(R.id.textView_ReportItemName)).getText().toString());
        outState.putInt("client", client);
        outState.putInt("magazin", magazin);
        outState.putString("quantity", editText_dialogReportItemQ.getText().toString());
        outState.putString("facing", editText_dialogReportItemF.getText().toString());
        outState.putString("price", editText_dialogReportItemP.getText().toString());
        outState.putString("price2", editText_dialogReportItemP2.getText().toString());
        outState.putString("price3", editText_dialogReportItemP3.getText().toString());
        outState.putString("info", editText_GRQ_infoValue.getText().toString());
        outState.putString("info2", editText_GRQ_info2Value.getText().toString());
        outState.putInt("mx", mx);
        outState.putInt("dtype", dtype);
        outState.putInt("dtype2", dtype2);
        outState.putString("imageFileName", imageFileName);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data){
    	// The request code picks the branch; results with other codes are ignored.
    	super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case CALLED_PHOTO_ACTIVITY:
                // With no pending path there is no file to process; this happens when the path was
                // never set or was already consumed.
                if ((imageFileName==null) || (imageFileName.length()==0)){
                   Toast.makeText(this, "1.Не удалось записать файл! Попробуйте еще раз.",Toast.LENGTH_LONG).show();
                   return;
                }
                imageFile = new File(imageFileName);
                // Clears the pending path right away, so a repeated result for the same request
                // stops at the check above.
                imageFileName ="";
                // A zero-length file is deleted so the exists test below fails and the user is
                // told to try again.
                if(imageFile.length()==0){
                	try{imageFile.delete();}catch(Exception e){};
                }
                if (!imageFile.exists()){
                	Toast.makeText(this, "Не удалось записать файл! Возможно файл был удален.",Toast.LENGTH_LONG).show();
                    return;
                }
                // Unless the no-shrink setting is on, the file is resized in place to
                // BitmapStatic's full image size; any failure is swallowed and the original file
                // is kept.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_noshrink_photo), false)){
	                // The worker is joined at once, so the UI thread waits for the resize before
	                // the stamping and insert steps read the file.
	                Thread t=new Thread(new Runnable() {
	    			@Override
	    			public void run() {
	    				try {
	    					BitmapStatic.ResizeImageFile(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), BitmapStatic.fullImageWidth, BitmapStatic.fullImageHeight, false);
						} catch (Exception e) {};
	    			}});
	                t.start();
	                try{t.join();}catch(Exception e){};
                }
                // Unless turned off in settings, text is written onto the image: client name, then
                // shop name, then, unless another setting hides it, the item name, separated by
                // spaces. For example, client "A", shop "B" and item "C" give "A B C"; with no
                // client row the text starts with a space.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_dnt_date_photo), false)){
	                Thread t1=new Thread(new Runnable() {
	    			@Override
	    			public void run() {
	                    Cursor c=db.getReadableDatabase().rawQuery("SELECT name FROM clients WHERE extid="+client, null);
	                    String Info ="";
	                    if (c.moveToFirst())
	    					Info =Info +c.getString(0);
	                    c.close();
	                    c=db.getReadableDatabase().rawQuery("SELECT name FROM clients_magazins WHERE extid="+magazin, null);
	                    if (c.moveToFirst())
	    					Info =Info +" "+c.getString(0);
	                    c.close();
	                    if (!PreferenceManager.getDefaultSharedPreferences(GoodsReportQuantity.this).getBoolean(getString(R.string.prefs_dnt_good_photo), false))
	                    	Info =Info +" "+((TextView)findViewById(R.id.textView_ReportItemName)).getText().toString();
	                    try {
	        	           	BitmapStatic.WriteDate(imageFile.getAbsolutePath(), Info);
	                   	}catch (Exception e){};
	    			}});
	                t1.start();
	                // Joined immediately like the resize, so the stamped file is complete before
	                // its size is recorded.
	                try{t1.join();}catch(Exception e){};
                }
                String fileName = imageFile.getName();
                // The row stores only the file name and folder name, and both are needed later to
                // rebuild the path, so the file is dropped when either is empty.
                if ((fileName==null) || (fileName.length()==0) || (photoDir==null) || (photoDir.getName().length()==0)){
                	imageFile.delete();
                	Toast.makeText(this, "Не удалось записать файл! Попробуйте еще раз.",Toast.LENGTH_LONG).show();
                    return;
                }

                contvalues.clear();
                contvalues.put("good", good);
                contvalues.put("name", imageFile.getName());
                contvalues.put("info", photoDir.getName());
                // The size is read after resizing and stamping, so it reflects the final file.
                contvalues.put("size", imageFile.length());
                db.getWritableDatabase().insert(TEMP_TABLE_PHOTO, null, contvalues);

                // Records the newest photo name under lastPhoto; commit writes the preference
                // synchronously.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString("lastPhoto", imageFile.getName());
				editor.commit();

                // Builds a thumbnail with a delete icon next to it, the same layout the restore
                // loop in onCreate uses.
                final LinearLayout photoView=new LinearLayout(this);
                photoView.setPadding(2, 2, 0, 0);
                ImageView imageView=new ImageView(this);
                photoView.addView(imageView);
                BitmapStatic.loadBitmap(imageFile.getAbsolutePath(),imageView,2);

                ImageView imageView1=new ImageView(this);
                imageView1.setImageResource(R.drawable.delete);
                photoView.addView(imageView1);
                imageView1.setClickable(true);
                imageView1.setOnClickListener(new View.OnClickListener() {
	            	@Override
	    			public void onClick(View v) {
	            		new AlertDialog.Builder(GoodsReportQuantity.this).setMessage("Удалить фото?").setIcon(R.drawable.delete).setNegativeButton(R.string.No, null).
	            		setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	   	    					@Override
	   	    					public void onClick(DialogInterface dialog, int which) {
	   	    						// For a freshly taken photo, the file is deleted without the
	   	    						// goods_reports_photos check used for restored photos. The
	   	    						// temp row is matched by file name and the thumbnail is
	   	    						// removed.
	   	    						File file=new File(photoDir,fileName);
	   	    						if (file.exists())
	   	    							file.delete();
	   	                            db.getWritableDatabase().execSQL("DELETE FROM "+TEMP_TABLE_PHOTO+" WHERE name='"+fileName+"'");
	   	    						linearLayout_photoReport.removeView(photoView);

	   	    					}}).show();
	    			}});
                ((ViewGroup)linearLayout_photoReport).addView(photoView);
                break;
            case CALLED_SCAN_ACTIVITY:
            	// Anything but RESULT_OK, including a cancelled scan, ends the scan loop.
            	if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT").trim();
    				String str=((TextView)findViewById(R.id.editText_RI_info2Value)).getText().toString().trim();
                	// The code is appended only if the field does not already contain it, compared
                	// case-insensitively as a substring. For example, "111,222" plus scan "333"
                	// gives "111,222,333", while a scan of "222" leaves the field unchanged.
                	if (!str.toLowerCase().contains(contents.toLowerCase())){
                		if (str.length()>0)
                			str=str+",";
                		((EditText)findViewById(R.id.editText_RI_info2Value)).setText(str+contents);
                	}
					// Starts the scanner again, so scanning repeats until the scanner returns a
					// result other than OK.
					CallScan();
                }
                break;
            case CALLED_PLACES_ACTIVITY:
            	// An empty facing from the places screen leaves the current value untouched.
            	if ((resultCode == RESULT_OK) && (data.getStringExtra("facing").trim().length()>0)) {
                	editText_dialogReportItemF.setText(data.getStringExtra("facing"));
                }
                break;

        }
    }
    /**
     * Opens the scanner by intent action, limited to the listed barcode formats; its result comes
     * back as CALLED_SCAN_ACTIVITY.
     */
    private final void CallScan(){
    	Intent intent = new Intent("com.dalriria.zxing.client.android.SCAN");
    	intent.putExtra("SCAN_FORMATS", "QR_CODE,EAN_13,EAN_8,RSS_14,UPC_A,UPC_E,CODE_39,CODE_93,CODE_128,ITF,CODABAR,DATA_MATRIX");
    	startActivityForResult(intent, CALLED_SCAN_ACTIVITY);
    }
    @Override
    protected final void onCreate(Bundle savedInstanceState){
        // The window feature must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_report_quantity);
        db = mdbOpenHelper.getInstance(GoodsReportQuantity.this);
    	// startService can throw IllegalStateException; it is ignored so the screen still opens.
    	try{startService(new Intent(this, gpsHandler.class));}catch (IllegalStateException se){};
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	findViewById(R.id.buttonCancel_dialogReportItem).setOnClickListener(new View.OnClickListener(){
            @Override
            public final void onClick(View v){
            	setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Plan and price figures are printed with a dot separator and at most two decimals. For
        // example, 10.0 shows as "10" and 3.456 shows as "3.46".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        final DecimalFormat format = new DecimalFormat("#.##",dfs);
        final Bundle extras = this.getIntent().getExtras();
        // Without launch extras there is nothing to edit; return stops the setup below from
        // running.
        if (extras==null){
        	finish();
        	return;
        }
        Bundle b=extras;
        // A saved-instance bundle takes the place of the extras because it holds the user's edits;
        // the pending photo path exists only there.
        if (savedInstanceState!=null){
        	b=savedInstanceState;
        	imageFileName=savedInstanceState.getString("imageFileName");
        }
		((TextView)findViewById(R.id.textView_ReportItemName)).setText(b.getString("name"));
		good=b.getInt("good");
		client=b.getInt("client");
		magazin=b.getInt("magazin");

	    // Photos are enabled only if some app handles the standard image-capture intent and the
	    // output folder can be obtained; otherwise the camera icon is hidden.
	    android.content.Intent askCameraIntent=new android.content.Intent("android.media.action.IMAGE_CAPTURE");
	    use_photo=false;
	    if (this.getPackageManager().queryIntentActivities(askCameraIntent,PackageManager.MATCH_DEFAULT_ONLY).size()>0){
	    	use_photo=true;
	      	photoDir = BitmapStatic.getOutPhotosFolder(this);
	        if (photoDir==null){
				Toast.makeText(GoodsReportQuantity.this, "Не удалось создать папку для фотографий!", Toast.LENGTH_LONG).show();
				use_photo=false;
	        }
	    }
	    if (!use_photo){
	    	findViewById(R.id.imageView_reportitem_photo).setVisibility(View.GONE);
	    }else{
			findViewById(R.id.imageView_reportitem_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v){
            	try {
                	SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // createTempFile adds a unique part between the timestamp prefix and the .jpg
                    // suffix, so two shots in the same second still get distinct names.
                    imageFile = File.createTempFile(timeStampFormat.format(new Date()).toString(),JPEG_FILE_SUFFIX,photoDir);
				} catch (IOException e) {
					Toast.makeText(GoodsReportQuantity.this, "Не удалось создать файл!", Toast.LENGTH_LONG).show();
                    return;
				}

            // Stored before launching, so onActivityResult and onSaveInstanceState know which file
            // the photo goes into.
            imageFileName = imageFile.getAbsolutePath();

            Intent intent=new Intent(GoodsReportQuantity.this,TakePhotoActivity.class);
            intent.putExtra("fileName",imageFileName);
            startActivityForResult(intent,CALLED_PHOTO_ACTIVITY);
            return;

	        }});
	        linearLayout_photoReport = (ViewGroup)findViewById(R.id.linearLayout_photoReportQ);
	        // The table is created on demand. Its rows outlive this screen, so reopening the same
	        // good lists its earlier photos again.
	        db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS "+TEMP_TABLE_PHOTO+" ( "+BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, good INTEGER, name TEXT, info TEXT, size INTEGER)");
	        Cursor cur=db.getReadableDatabase().rawQuery("SELECT name FROM "+TEMP_TABLE_PHOTO+" WHERE good="+good, null);
	    	while(cur.moveToNext()){
	    		String fileName=cur.getString(0);

	    		imageFile = new File(photoDir,fileName);
	            // Rows whose files no longer exist are skipped but stay in the table.
	            if (!imageFile.exists()) continue;

	    		final LinearLayout photoView=new LinearLayout(this);
	            photoView.setPadding(2, 2, 0, 0);
	            ImageView imageView=new ImageView(this);
	            photoView.addView(imageView);
	            BitmapStatic.loadBitmap(imageFile.getAbsolutePath(),imageView,2);

	    		ImageView imageView1=new ImageView(this);
	            imageView1.setImageResource(R.drawable.delete);
	            photoView.addView(imageView1);
	            imageView1.setClickable(true);
	            imageView1.setOnClickListener(new View.OnClickListener() {
	            	@Override
	    			public void onClick(View v) {
	            		new AlertDialog.Builder(GoodsReportQuantity.this).setMessage("Удалить фото?").setIcon(R.drawable.delete).setNegativeButton(R.string.No, null).
	            		setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	   	    					@Override
	   	    					public void onClick(DialogInterface dialog, int which) {
	   	    						File file=new File(photoDir,fileName);
	   	    						// A file that a saved report still names stays, so a discarded edit loses no photo.
	   	    						if (file.exists() && android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "goods_reports_photos", "name=?", new String[] {fileName}) == 0)
	   	    							file.delete();
	   	                            // The temp row goes even when the file is kept, so the photo
	   	                            // no longer counts toward this edit.
	   	                            db.getWritableDatabase().execSQL("DELETE FROM "+TEMP_TABLE_PHOTO+" WHERE name='"+fileName+"'");
	   	    						linearLayout_photoReport.removeView(photoView);
	   	    					}}).show();
	    			}});
	            ((ViewGroup)linearLayout_photoReport).addView(photoView);
	    	}
    		cur.close();
	    }

	    // The five keypad fields, used so a touch can reset all their backgrounds before marking
	    // the touched one.
	    EditText[] eds=new EditText[5];
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard and consumes the touch, so these fields are filled only from the
        // in-screen keypad. The touched field becomes the keypad target and is highlighted. The
        // array is filled below, before any touch can arrive.
        View.OnTouchListener o=new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);       			
        		editText_InEditMode=(EditText)v;
        		editText_InEditMode.requestFocus();
        		for (EditText c:eds){
        			c.setBackgroundColor(Common.color_darkblue);
        		}
        		editText_InEditMode.setBackgroundColor(Common.color_lightblue);
        		return true;
            }
		};	    
        editText_dialogReportItemQ=(EditText) findViewById(R.id.editText_dialogReportItemQ);
        editText_dialogReportItemQ.setText(b.getString("quantity"));
        editText_dialogReportItemQ.setOnTouchListener(o);
        eds[0]=editText_dialogReportItemQ;

        editText_dialogReportItemF=(EditText) findViewById(R.id.editText_dialogReportItemF);
        editText_dialogReportItemF.setText(b.getString("facing"));
        editText_dialogReportItemF.setOnTouchListener(o);
        eds[1]=editText_dialogReportItemF;

        editText_dialogReportItemP=(EditText) findViewById(R.id.editText_dialogReportItemP);
        editText_dialogReportItemP.setText(b.getString("price"));
        editText_dialogReportItemP.setOnTouchListener(o);
        eds[2]=editText_dialogReportItemP;
        
        editText_dialogReportItemP2=(EditText) findViewById(R.id.editText_dialogReportItemP2);
        editText_dialogReportItemP2.setText(b.getString("price2"));
        editText_dialogReportItemP2.setOnTouchListener(o);
        eds[3]=editText_dialogReportItemP2;

        editText_dialogReportItemP3=(EditText) findViewById(R.id.editText_dialogReportItemP3);
        editText_dialogReportItemP3.setText(b.getString("price3"));
        editText_dialogReportItemP3.setOnTouchListener(o);
        eds[4]=editText_dialogReportItemP3;

        // Starts with quantity as the keypad target and highlighted.
        editText_InEditMode=editText_dialogReportItemQ;
        editText_InEditMode.requestFocus();

		for (int i=0;i<eds.length;i++)
			eds[i].setBackgroundColor(Common.color_darkblue);
		editText_InEditMode.setBackgroundColor(Common.color_lightblue);

        // The two info fields get no touch listener, so they use the normal keyboard.
        editText_GRQ_infoValue=((EditText)findViewById(R.id.editText_GRQ_infoValue));
        editText_GRQ_infoValue.setText(b.getString("info"));
        editText_GRQ_info2Value=((EditText)findViewById(R.id.editText_RI_info2Value));
        editText_GRQ_info2Value.setText(b.getString("info2"));

        findViewById(R.id.buttonOK_dialogReportItem).setOnClickListener(new View.OnClickListener(){
	            @Override
	            public final void onClick(View v) {
	            	Intent returnIntent = new Intent();
	                returnIntent.putExtra("quantity", editText_dialogReportItemQ.getText().toString());
	                returnIntent.putExtra("facing", editText_dialogReportItemF.getText().toString());
	                returnIntent.putExtra("price", editText_dialogReportItemP.getText().toString());
	                returnIntent.putExtra("price2", editText_dialogReportItemP2.getText().toString());
	                returnIntent.putExtra("price3", editText_dialogReportItemP3.getText().toString());
	                returnIntent.putExtra("info", editText_GRQ_infoValue.getText().toString());
	                returnIntent.putExtra("info2", editText_GRQ_info2Value.getText().toString());
	                returnIntent.putExtra("dtype", dtype);
	                returnIntent.putExtra("dtype2", dtype2);
	                // The photo extra is an empty string when this good has no rows, otherwise the
	                // row count as text; two photos give "2".
	                Cursor cur=db.getReadableDatabase().rawQuery("SELECT name FROM "+TEMP_TABLE_PHOTO+" WHERE good="+good, null);
	                if (cur.getCount()==0)
	                	returnIntent.putExtra("photo", "");
	                else
	                	returnIntent.putExtra("photo", ""+cur.getCount());
	                cur.close();
	                setResult(RESULT_OK,returnIntent);
	                finish();	                
	            }
            });
            
        // Each digit button appends its own label text to the target field, so the button labels
        // are the values entered.
        View.OnClickListener k=new View.OnClickListener(){
			@Override
			public final void onClick(View v){
    			editText_InEditMode.getText().append(((TextView)v).getText());
			}};    
		findViewById(R.id.button1_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button2_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button3_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button4_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button5_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button6_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button7_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button8_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button9_dialogReportItem).setOnClickListener(k);
		findViewById(R.id.button0_dialogReportItem).setOnClickListener(k);

    	findViewById(R.id.buttonPoint_dialogReportItem).setOnClickListener(new View.OnClickListener(){
		@Override
		public final void onClick(View v){
			// Allows one dot per field: "12" becomes "12." and "12.5" stays the same.
			if (!(editText_InEditMode.getText().toString().contains(".")))
				editText_InEditMode.getText().append(".");
			}
		});

    	findViewById(R.id.buttonBackspace_dialogReportItem).setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v){
	    		// Removes the last character; an empty field is left unchanged.
	    		int l=editText_InEditMode.getText().length();
	    		if (l>0){
	    			editText_InEditMode.getText().delete(l-1,l);
	    		}
			}
		});
        mx=b.getInt("mx");
        dtype=b.getInt("dtype");
        // When mx is positive, its mxs row supplies the quantity label (qname), the type-row label
        // (tname) and the rrc flag.
        if (mx>0){
            Cursor cur=db.getReadableDatabase().rawQuery("SELECT qname, tname, rrc FROM mxs WHERE id="+mx, null);
            cur.moveToFirst();
            String qName=cur.getString(0).trim();
            if (qName.length()>0)
            	((TextView)findViewById(R.id.textView_RIQ_name)).setText(qName);
        	String tName=cur.getString(1).trim();
        	// An empty tname falls back to the built-in label.
        	if (tName.length()==0)
        		tName="Тип операции:";
        	final String fTName=tName;
        	((TextView)findViewById(R.id.textView_itemColorName)).setText(tName);
        	int rrc=cur.getInt(2);
             cur.close();
        	// A positive rrc shows the price of this good in the agent's base price list; the row
        	// stays empty if no such price exists.
        	if (rrc>0){
        		findViewById(R.id.tableRow_rrc).setVisibility(View.VISIBLE);
        		cur=db.getReadableDatabase().rawQuery("SELECT base_price FROM agents", null);
                cur.moveToFirst();
                int basePricelistID=cur.getInt(0);
        		cur.close();
        		cur=db.getReadableDatabase().rawQuery("SELECT price FROM goods_pricelists WHERE good="+good+" AND pricelist="+basePricelistID, null);
                if (cur.moveToFirst())
                	((TextView)findViewById(R.id.textView_rrc)).setText(format.format(cur.getFloat(0)));
        		cur.close();
        	}
        	
            // Type options for mx in npp order, each with its dtypes name and a colour code. The
            // three arrays are indexed by cursor position, so index i always describes the same
            // option.
            cur=db.getReadableDatabase().rawQuery("SELECT npp, dtype, color, dtypes.name FROM mx_colors LEFT JOIN (SELECT extid, name FROM dtypes) "+
            		"AS dtypes ON dtypes.extid = mx_colors.dtype WHERE id="+mx+" ORDER BY npp", null);
            final int c_size=cur.getCount();
            final int[] colors_dtype=new int[c_size];
            final String[] colors_name=new String[c_size];
            final int[] colors_int=new int[c_size];
            while(cur.moveToNext()){
            	int ipos=cur.getPosition();
            	colors_dtype[ipos]=cur.getInt(1);
            	colors_int[ipos]=cur.getInt(2);
            	colors_name[ipos]=cur.getString(3);
            }
            cur.close();
            if (c_size>0){
        		findViewById(R.id.tableRow_colors).setVisibility(View.VISIBLE);
        		final TextView colorValue=(TextView)findViewById(R.id.textView_itemColorValue);
        		// A preset dtype shows its name, and the first option with that dtype supplies the
        		// icon. Colour codes 1 to 3 select drawables c1 to c3, and any other value shows
        		// no colour icon.
        		if (dtype>0){
            		cur=db.getReadableDatabase().rawQuery("SELECT name FROM dtypes WHERE extid="+dtype, null);
                    if (cur.moveToFirst()){
                    	colorValue.setText(cur.getString(0));
                    }
                    cur.close();
					for (int i=0;i<c_size;i++)
						if (colors_dtype[i]==dtype){
							switch(colors_int[i]){
			    				case 1:
			    					colorValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c1, 0, R.drawable.listcheck, 0);
									break;
			    				case 2:
			    					colorValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c2, 0, R.drawable.listcheck, 0);
									break;
			    				case 3:
			    					colorValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c3, 0, R.drawable.listcheck, 0);
									break;
			    				default:
			    					colorValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
							}
							break;
						}
        		}
        		// Opens a list of the options; tapping one sets dtype, its name and its icon, and
        		// closes the dialog.
        		colorValue.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						LinearLayout layout=new LinearLayout(GoodsReportQuantity.this);
						layout.setOrientation(LinearLayout.VERTICAL);
						for (int i=0;i<c_size;i++){
							TextView tv=new TextView(GoodsReportQuantity.this);
							tv.setTextColor(Common.color_white);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
							tv.setText(colors_name[i]);
							tv.setPadding(40, 20, 20, 20);

				    		switch(colors_int[i]){
				    			case 1:
				    				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c1, 0, 0, 0);
									break;
				    			case 2:
				    				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c2, 0, 0, 0);
									break;
				    			case 3:
				    				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c3, 0, 0, 0);
									break;
				    			default:
				    				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				    		}
				    		final int fi=i;
				    		tv.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									colorDialog.dismiss();
					        		dtype=colors_dtype[fi];
									colorValue.setText(colors_name[fi]);
						    		switch(colors_int[fi]){
						    			case 1:
						    				colorValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c1, 0, R.drawable.listcheck, 0);
											break;
						    			case 2:
						    				colorValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c2, 0, R.drawable.listcheck, 0);
											break;
						    			case 3:
						    				colorValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.c3, 0, R.drawable.listcheck, 0);
											break;
						    			default:
						    				colorValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
						    		}
								}});
				    		layout.addView(tv);
						}
						
						
						// The dialog cannot be cancelled, so the user either picks an option or
						// presses the empty button, which sets dtype to 0.
						colorDialog=new AlertDialog.Builder(GoodsReportQuantity.this).setCancelable(false).setTitle(fTName)
			                             .setView(layout)
			                             .setNegativeButton(R.string.isemty, new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int id){
			                            	 dtype=0;
			                            	 colorValue.setText(R.string.isemty);
			                            	 colorValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.listcheck, 0);
			                             }}).show();
					}});
            }
        }
        
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(GoodsReportQuantity.this);
        // Runs after the mx block, so a non-empty label here replaces the qname label set there.
        // Each label setting hides its row when empty and otherwise is shown with a colon added.
        String fld_name=sharedPref.getString(getString(R.string.prefs_report_qname), "Остаток");
        if (fld_name.length()==0)
    		findViewById(R.id.tableRow_RI_q).setVisibility(View.GONE);
    	else
    		((TextView)findViewById(R.id.textView_RIQ_name)).setText(fld_name+":");
        fld_name=sharedPref.getString(getString(R.string.prefs_report_fname), "Фейсинг");
        if (fld_name.length()==0)
        	findViewById(R.id.tableRow_RI_f).setVisibility(View.GONE);
        else
        	((TextView)findViewById(R.id.textView_RI_fname)).setText(fld_name+":");
    	fld_name=sharedPref.getString(getString(R.string.prefs_report_pname), "Цена");
    	if (fld_name.length()==0)
    		findViewById(R.id.tableRow_RI_p).setVisibility(View.GONE);
    	else{
    		((TextView)findViewById(R.id.textView_RI_pname)).setText(fld_name+":");
    	}
    	// The second price, third price, info2 and dtype2 rows have empty defaults and are made
    	// visible only when their label setting is set. Any one of them switches to the other
    	// keypad.
    	String gri_name=sharedPref.getString(getString(R.string.prefs_report_p2name), "");
    	boolean useGRI=false;//если есть хоть одно GRI-поле - показываем 10 кнопок снизу
        if (gri_name.length()>0){
        	findViewById(R.id.tableRow_RI_p2).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.textView_RI_p2name)).setText(gri_name+":");
        	useGRI=true;
        }
        gri_name=sharedPref.getString(getString(R.string.prefs_report_p3name), "");
        if (gri_name.length()>0){
        	findViewById(R.id.tableRow_RI_p3).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.textView_RI_p3name)).setText(gri_name+":");
        	useGRI=true;
        }
        fld_name=sharedPref.getString(getString(R.string.prefs_report_iname), "Комментарий");
    	if (fld_name.length()==0)
    		findViewById(R.id.layout_RI_info).setVisibility(View.GONE);
    	else{
    		((TextView)findViewById(R.id.textView_RI_infoName)).setText(fld_name+":");
    	}
        fld_name=sharedPref.getString(getString(R.string.prefs_report_i2name), "");
        if (fld_name.length()>0){
        	findViewById(R.id.layout_RI_info2).setVisibility(View.VISIBLE);        	
        	((TextView)findViewById(R.id.textView_RI_info2Name)).setText(fld_name+":");
        	findViewById(R.id.imageView_reportitem_scan).setOnClickListener(new View.OnClickListener(){
                @Override
                public final void onClick(View v){
        			CallScan();
                }});
        	// The scan icon is hidden below API level 9.
        	if (Build.VERSION.SDK_INT<9) findViewById(R.id.imageView_reportitem_scan).setVisibility(View.GONE);
        	useGRI=true;
        }
        
        dtype2=b.getInt("dtype2");
        // dtype2 choices are the dtypes rows with gri=1, ordered by name. Despite its name,
        // dtype2_find is true when the current dtype2 is not among them.
        String t2name=sharedPref.getString(getString(R.string.prefs_report_tiname), "");
        if (t2name.length()>0){
        	findViewById(R.id.tableRow_RI_dtype2).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.textView_itemNamet2)).setText(t2name+":");
        	Cursor cur=db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE gri=1 ORDER BY name", null);
        	int c_size=cur.getCount();
        	final short[] id=new short[c_size];
        	String[] names=new String[cur.getCount()];
        	boolean dtype2_find=true;
            while(cur.moveToNext()){
            	int ipos=cur.getPosition();
            	id[ipos]=cur.getShort(0);
            	names[ipos]=cur.getString(1);
            	if (dtype2==id[ipos]) dtype2_find=false;
            }
            cur.close();
            // A single choice is taken without asking. With several, an uncancellable list is
            // shown when dtype2 is 0 or not in the list. For example, choices 5 and 7 with dtype2
            // 9 open the list, and picking the second sets 7. With no choices, dtype2 is kept.
            if (c_size==1)
            	dtype2=id[0];
        	else
        	if (c_size>1){
            	if ((dtype2==0) || (dtype2_find))
    				new AlertDialog.Builder(GoodsReportQuantity.this)
    				.setCancelable(false).setTitle(t2name+":")
    		        	.setItems(names, new DialogInterface.OnClickListener() {
    		    		public void onClick(DialogInterface d, int n) {
    		    			dtype2=id[n];
    		    		}
    				}).show();
            }
            useGRI=true;
        }

        // The alternative keypad wires the same digit listener and its own backspace.
        if (useGRI){
        	findViewById(R.id.layout_RI_bigbuttons).setVisibility(View.GONE);
        	findViewById(R.id.layout_gri_buttons).setVisibility(View.VISIBLE);

        	findViewById(R.id.button_gri1).setOnClickListener(k);
    		findViewById(R.id.button_gri2).setOnClickListener(k);
    		findViewById(R.id.button_gri3).setOnClickListener(k);
    		findViewById(R.id.button_gri4).setOnClickListener(k);
    		findViewById(R.id.button_gri5).setOnClickListener(k);
    		findViewById(R.id.button_gri6).setOnClickListener(k);
    		findViewById(R.id.button_gri7).setOnClickListener(k);
    		findViewById(R.id.button_gri8).setOnClickListener(k);
    		findViewById(R.id.button_gri9).setOnClickListener(k);
    		findViewById(R.id.button_gri0).setOnClickListener(k);

        	findViewById(R.id.button_grie).setOnClickListener(new View.OnClickListener(){
        		@Override
        		public final void onClick(View v){
        			int l=editText_InEditMode.getText().length();
    	    		if (l>0){
    	    			editText_InEditMode.getText().delete(l-1,l);
    	    		}
        		}});
        }
        
    	// Planned quantity and facing for this client, shop and good are shown in brackets only
    	// when above zero; for example, 10 shows "(10)".
    	Cursor cur=db.getReadableDatabase().rawQuery("SELECT quantity, facing FROM report_plan WHERE client="+client+" AND magazin="+magazin+ " AND good="+good, null);
    	if (cur.moveToFirst()){
    		float pquantity=cur.getFloat(0);
    		if (pquantity>0)
    			((TextView)findViewById(R.id.textView_RI_qplan)).setText("("+format.format(pquantity)+")");
    		float pfacing=cur.getFloat(1);
    		if (pfacing>0)
    			((TextView)findViewById(R.id.textView_RI_fplan)).setText("("+format.format(pfacing)+")");
    	}
    	cur.close();
   	
    	cur=db.getReadableDatabase().rawQuery("SELECT * FROM report_places_plan WHERE client="+client+" AND magazin="+magazin+ " AND good="+good, null);
    	int pl=cur.getCount();
    	cur.close();
    	cur=db.getReadableDatabase().rawQuery("SELECT * FROM places", null);
    	int pg=cur.getCount();
    	cur.close();
    	// The places button appears only when this good has place-plan rows for the client and
    	// shop and the places table is not empty. Its result fills the facing field.
    	if ((pl>0) && (pg>0)){
    		findViewById(R.id.button_places).setVisibility(View.VISIBLE);
    		findViewById(R.id.button_places).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v){
                	Intent i=new Intent(GoodsReportQuantity.this, GoodsReportPlaces.class);
                	i.putExtra("name", ((TextView)findViewById(R.id.textView_ReportItemName)).getText().toString());
                	i.putExtra("good", good);
                	i.putExtra("client", client);
                	i.putExtra("magazin", magazin);
                	startActivityForResult(i, CALLED_PLACES_ACTIVITY);
            }});
    	}
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	// When tracking is on, this check runs on each resume, and the screen closes if the
    	// allowed location providers do not include gps.
    	if (sharedPref.getBoolean(getString(R.string.prefs_tracking), false)){
    		String lp = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
   			if (!lp.contains("gps"))
   				finish();
    	}
    }
}
