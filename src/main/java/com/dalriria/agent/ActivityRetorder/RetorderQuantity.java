/*
 * Edits the returned quantity, price, unit and return reason for one row of a shared goods cursor,
 * and saves the edit to a temporary returns table. onCreate wires an on-screen keypad to whichever
 * of the quantity or price fields was last touched. A pending arithmetic operation is held in a
 * separate text view until "=" applies it to the quantity. fillForm loads the current row from the
 * database and from Common's per-position arrays, and SaveResult checks the edit and writes it
 * back to both. An optional photo mode swaps the keypad for a pager over every good that has a
 * photo, saving the current row before moving to another. OK and Back both save first and stay on
 * screen when saving is refused.
 */
package com.dalriria.agent.ActivityRetorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalriria.agent.ActivityOrder.GalleryActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class RetorderQuantity extends Activity {

	/**
	 * Every read and write of an edited good goes through this table, keyed by its "good" column,
	 * which holds the good's extid.
	 */
	private final String TEMP_TABLE="temp_retorders_goods";
	private final ContentValues contvalues=new ContentValues();
	private final StringBuilder stringBuilder=new StringBuilder();
	/**
	 * goods_position is the row index into Common.goods_cursor and into Common's per-position
	 * arrays. unit holds the chosen unit's extid, with 0 meaning the base unit, and unit_index is
	 * that unit's slot in the parallel unit arrays.
	 */
	private int goods_position,sales_history,unit,unit_index=0;
	/**
	 * unitid, unitname and unitmultiplier are parallel arrays rebuilt by fillForm, with slot 0
	 * always the base unit.
	 */
	private int[] unitid;
	private CharSequence[] unitname;
	/**
	 * Return reason extid written by SaveResult; it stays 0 while no reason is chosen.
	 */
	private short dtype_extid=0;
	private float[] unitmultiplier;
    private float good_price;
	/**
	 * photo_mode is true while the pager is shown, and the thumbnail click handler uses it to
	 * choose between opening the gallery and entering photo mode.
	 */
	private boolean photo_mode,useunits,prefs_notbaseunit,prefs_total_quantity,prefs_retorders_dtype,prefs_retcontrol;
	/**
	 * decimalFormat shows money with grouping and two decimals, roundFormat rounds stored values
	 * to at most two decimals, and decimalFormatQ formats quantities to toround fraction digits.
	 */
	private DecimalFormat decimalFormat,roundFormat,decimalFormatQ;
	private String orders_history_IN,retorder_date;
	/**
	 * Holds the pending operation as an operator followed by the second operand, e.g. "+5", until
	 * "=" is pressed.
	 */
	private TextView textView_dialogQuantityAction;
	private ViewPager mPager;
	/**
	 * Number of entries in Common.photoList; the pager adapter reports it as its page count.
	 */
	private int COUNT_PHOTOS;
	private final int CALLED_GALLERY_ACTIVITY=102;
	/**
	 * Cursor shared through Common and opened elsewhere; this activity only moves its position, so
	 * each method re-seeks goods_position before reading.
	 */
	private Cursor goods_cursor;
	private SQLiteOpenHelper db;
	private short toround;
    /**
     * editText_InEditMode is the field that receives keypad digits, backspace and the decimal
     * point.
     */
    private EditText editText_dialogQuantity,editText_dialogPrice,editText_InEditMode;
    private CharSequence charSequence;
	private View.OnTouchListener editText_OnTouchListener;

	/**
	 * Builds the screen from the caller's extras. It wires the keypad, reads the options, loads
	 * return reasons, and optionally enters photo mode before filling the form.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_quantity);
		// If the service start is refused with IllegalStateException, the exception is ignored so
		// the screen still opens.
		try{startService(new Intent(this,gpsHandler.class));}catch(IllegalStateException e){}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//Decimal format
		DecimalFormatSymbols dfs=new DecimalFormatSymbols();
		// The same symbols object is passed to every format. roundFormat's pattern has no
		// grouping, so 1234.5 gives "1234.5", while decimalFormat gives "1'234.50".
		dfs.setDecimalSeparator('.');
		roundFormat = new DecimalFormat("#.##",dfs);
		dfs.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00",dfs);

		textView_dialogQuantityAction=((TextView)findViewById(R.id.textView_dialogQuantityAction));
		textView_dialogQuantityAction.setText("");
		
		// Operator buttons act only while the quantity field is the target and is not empty. Each
		// press replaces the pending text with the operator alone, which drops any operand already
		// typed.
		View.OnClickListener onClick_QutityAction = new View.OnClickListener() {
			public final void onClick(View v) {
				if (editText_InEditMode!=editText_dialogQuantity) return;
				if (editText_dialogQuantity.getText().length()>0)
				textView_dialogQuantityAction.setText(((Button)v).getText());
			}	
		};
		
		findViewById(R.id.buttonPlus_dialogQuantity).setOnClickListener(onClick_QutityAction);
		findViewById(R.id.buttonMinus_dialogQuantity).setOnClickListener(onClick_QutityAction);
		findViewById(R.id.buttonMultiply_dialogQuantity).setOnClickListener(onClick_QutityAction);
		findViewById(R.id.buttonDivide_dialogQuantity).setOnClickListener(onClick_QutityAction);
		
		// Once an operation is pending, digits extend its operand instead of the field being
		// edited.
		View.OnClickListener onClickDigit=new View.OnClickListener() {
			public final void onClick(View v) {
				charSequence=((Button)v).getText();
				if (textView_dialogQuantityAction.getText().length()>0) textView_dialogQuantityAction.append(charSequence);
				else editText_InEditMode.getText().append(charSequence);
			}	
		};	
		
		findViewById(R.id.button1_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button2_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button3_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button4_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button5_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button6_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button7_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button8_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button9_dialogQuantity).setOnClickListener(	onClickDigit);
		findViewById(R.id.button0_dialogQuantity).setOnClickListener(	onClickDigit);
		
		// Backspace trims the pending operation first and only touches the edited field when
		// nothing is pending.
		findViewById(R.id.buttonBackspace_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				int len;
				charSequence=textView_dialogQuantityAction.getText();
				len=charSequence.length();
				if (len>0)textView_dialogQuantityAction.setText(charSequence.subSequence(0,len-1));
				else{
					len=editText_InEditMode.getText().length();
					if (len >0) editText_InEditMode.getText().delete(len-1,len);
				}
			}
		});	
		
		// Applies the pending operation to the quantity. With quantity "10" and pending "-12",
		// a=10 and c=12; since a<c the result is clamped to 0. An unparsable or zero operand
		// leaves the quantity unchanged, but the pending text is still cleared.
		findViewById(R.id.buttonEqually_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				char b;
				Float a,c=0F;
				charSequence=textView_dialogQuantityAction.getText();
				// At least an operator and one operand character are needed.
				if (charSequence.length() <2)return;
				b=charSequence.charAt(0);
				a=Common.getQuantity(editText_dialogQuantity.getText().toString(), toround);
				try{c=Float.valueOf(charSequence.subSequence(1, charSequence.length()).toString());}
				catch(Exception e){c=0f;} 
				if (c!=0){
					if (b=='+')	editText_dialogQuantity.setText(decimalFormatQ.format(a+c));
					else if (b=='-') editText_dialogQuantity.setText(decimalFormatQ.format((a<c)?0:a-c));
					else if (b=='*') editText_dialogQuantity.setText(decimalFormatQ.format(a*c));
					else if (b=='/') editText_dialogQuantity.setText(decimalFormatQ.format(a/c));
				}
				textView_dialogQuantityAction.setText("");
			}
		});
		
		// Without extras the screen has nothing to edit, so it closes at once.
		Bundle extras=getIntent().getExtras();
		if (extras==null){
			finish();
			return;
		}

		findViewById(R.id.buttonCancel_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});
		// OK goes through onBackPressed so that saving and leaving share one path.
		findViewById(R.id.buttonOK_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Touching a field makes it the keypad target. Returning true consumes the touch, so the
		// EditText's own touch handling, such as cursor placement, does not run.
		editText_OnTouchListener=new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				editText_InEditMode=((EditText)v);
				editText_InEditMode.requestFocus();
				return true;
			}
		};

		editText_dialogQuantity=(EditText)findViewById(R.id.editText_dialogQuantity);
		editText_dialogQuantity.setOnTouchListener(editText_OnTouchListener);
		editText_InEditMode=editText_dialogQuantity;
		editText_InEditMode.requestFocus();

        findViewById(R.id.textView_dialogPrice).setVisibility(View.GONE);
		editText_dialogPrice=(EditText)findViewById(R.id.editText_dialogPrice);
		editText_dialogPrice.setVisibility(View.VISIBLE);

		// When the price is locked, its touches are consumed without making it the target, so the
		// keypad can never reach it.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_blockretprice), false)) {
			editText_dialogPrice.setOnTouchListener(new View.OnTouchListener(){ public boolean onTouch(View v, MotionEvent event){return true;}});
			editText_dialogPrice.setBackgroundColor(Common.color_black);
			editText_dialogPrice.setGravity(Gravity.LEFT);
		}
		else editText_dialogPrice.setOnTouchListener(editText_OnTouchListener);

		((LinearLayout) findViewById(R.id.linearLayout_Price)).setOrientation(LinearLayout.HORIZONTAL);
		((LinearLayout)findViewById(R.id.linearLayout_Amount)).setOrientation(LinearLayout.HORIZONTAL);
		findViewById(R.id.linearLayout_Discount).setVisibility(View.GONE);

		// With three fraction digits, 1.23456 is shown as "1.235". The minimum of one integer
		// digit makes 0.5 show as "0.5" rather than ".5".
		toround=3;
		decimalFormatQ = new DecimalFormat("",dfs);
		decimalFormatQ.setGroupingUsed(false);
		decimalFormatQ.setMaximumFractionDigits(toround);
		decimalFormatQ.setMinimumIntegerDigits(1);

		// A decimal point is added at most once, either to the pending operand or to the target
		// field, whichever is being typed.
		findViewById(R.id.buttonPoint_dialogQuantity).setOnClickListener(new View.OnClickListener(){
			public final void onClick(View v) {
				charSequence=".";
				if (textView_dialogQuantityAction.getText().length() == 0 ){
					if (!editText_InEditMode.getText().toString().contains(charSequence)) editText_InEditMode.getText().append(".");
					else return;
				}
				else{
					if (!textView_dialogQuantityAction.getText().toString().contains(charSequence)) textView_dialogQuantityAction.append(charSequence);
					else return;
		        }
			}	
		});	
		db=mdbOpenHelper.getInstance(this);
		
		// The goods list comes from Common; if it is missing or closed there is no row to edit.
		goods_cursor=Common.goods_cursor;
		if (goods_cursor ==null || goods_cursor.isClosed()){
			finish();
			return;
		}
		goods_position=extras.getInt("goods_position");
		if (goods_cursor.getPosition()!=goods_position) goods_cursor.moveToPosition(goods_position);
		sales_history=extras.getInt("sales_history");
		orders_history_IN=extras.getString("orders_history_IN");
		retorder_date=extras.getString("retorder_date");
		useunits=extras.getBoolean("useunits");
		prefs_notbaseunit=extras.getBoolean("prefs_notbaseunit");
		prefs_retorders_dtype=extras.getBoolean("prefs_retorders_dtype");
		prefs_total_quantity=extras.getBoolean("prefs_total_quantity");
        prefs_retcontrol=extras.getBoolean("prefs_retcontrol");
        // The stock row is only useful when quantities are checked against stock, so it is hidden
        // otherwise.
        if (!prefs_retcontrol) findViewById(R.id.linearLayout_Amount).setVisibility(View.GONE);

		if (prefs_retorders_dtype){
            // Loads the reasons flagged for returns into two arrays indexed by cursor position, so
            // extids[i] and names[i] describe the same reason.
            Cursor cursor=db.getReadableDatabase().rawQuery("SELECT extid, name FROM dtypes WHERE retorders=1", null);
            short extids[]=new short[cursor.getCount()];
            final String names[]=new String[cursor.getCount()];
            while (cursor.moveToNext()){
                extids[cursor.getPosition()]=cursor.getShort(0);
                names[cursor.getPosition()]=cursor.getString(1);
            }
            cursor.close();
            // the return reason is selectable only when there is a choice
            if (extids.length>1){
                findViewById(R.id.linearLayout_RetorderDtype).setVisibility(View.VISIBLE);
                final TextView tv=(TextView)findViewById(R.id.textView_RQ_dtypeValue);
                tv.setBackgroundResource(R.drawable.listfon);
                tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.listcheck, 0 );
                tv.setTextColor(Common.color_white);
                // A final copy is needed so the dialog's anonymous listener can read the array.
                final short[] dtpesArray=extids;
                findViewById(R.id.linearLayout_RetorderDtype).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        new AlertDialog.Builder(RetorderQuantity.this)
                                .setTitle("Причина возврата:")
                                .setItems(names, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The choice is only kept in dtype_extid; it reaches the
                                        // table on the next SaveResult.
                                        dtype_extid = dtpesArray[which];
                                        tv.setText(names[which]);
                                    }
                                })
                                .show();
                    }
                });
            }
		}
		
		boolean photoexists=false;
		
		String x=goods_cursor.getString(Common.ci_photo);
		// An empty photo name skips the file check, so photoexists stays false.
		if (x.length() > 0) photoexists = new File(BitmapStatic.goodsPhotosFolder, x ).exists();
		if (photoexists){
			ImageView imgView = (ImageView) findViewById(R.id.imageView_QuantityMode);
			// The thumbnail file is the photo name with an "i" suffix, kept under an "i/"
			// subfolder when BitmapStatic.toomanyphotos is set.
			BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder+"/"+(BitmapStatic.toomanyphotos?"i/":"")+x+"i",imgView, 1);
			
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			findViewById(R.id.imageView_QuantityMode).setVisibility(View.VISIBLE);
			// In keypad mode the first click enters photo mode; in photo mode a click saves the
			// row and opens the full gallery.
			findViewById(R.id.imageView_QuantityMode).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {

				if (photo_mode) {
					// A refused save, such as a quantity above stock, keeps the user here with the
					// warning shown.
					if (!SaveResult()) return;
					Intent intent = new Intent(RetorderQuantity.this,GalleryActivity.class);
					intent.putExtra("goods_position", goods_position);
					startActivityForResult(intent, CALLED_GALLERY_ACTIVITY);						
					} 
				else  {
					photo_mode = true;
					
					// collect the photos of all goods in the list
					Common.photoList.clear();
					Common.positionList.clear();
					int position;
					String filename;
					File f;
					
					// Walks the whole cursor, which leaves it off goods_position; later readers
					// re-seek. The current row is known to exist, so the cursor has at least one
					// row.
					goods_cursor.moveToFirst();
					do{
						position=goods_cursor.getPosition();
						filename = goods_cursor.getString(Common.ci_photo);
						if (filename.length() > 0) {
							f = new File(BitmapStatic.goodsPhotosFolder, filename);
							if (f.exists()) {
								Common.photoList.add(f.getAbsolutePath());
								// positionList maps pager pages to cursor rows, so page i shows
								// the photo of row positionList.get(i).
								Common.positionList.add(position);
							}
						}
					} while(goods_cursor.moveToNext());
					COUNT_PHOTOS = Common.photoList.size();

					mPager = (ViewPager) findViewById(R.id.pager);
					mPager.setAdapter(new PagerAdapter() {
						  @Override
						  public int getCount() {
						  return COUNT_PHOTOS;
						  }
						  @Override
						  public boolean isViewFromObject(View arg0, Object arg1) {
						  // Each page's key object is its view, so the match is identity of the
						  // view.
						  return arg0.equals(arg1);
						  }
						  @Override
						  public Object instantiateItem(ViewGroup container, int position) {
						    ImageView view = new ImageView(RetorderQuantity.this);
						    BitmapStatic.loadBitmap(Common.photoList.get(position),view,3);
						    ((ViewPager) container).addView(view, 0);
						    return view;
						  }
						  @Override
						  public void destroyItem(ViewGroup container, int position, Object object) {
						    ((ViewPager) container).removeView((View) object);
						  }
					});
					
					// The current good has a photo, so its row is in positionList and the pager
					// opens on its page.
					mPager.setCurrentItem(Common.positionList.indexOf(goods_position));
					
					mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrollStateChanged(int state) {}
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
						@Override
						public void onPageSelected(int position) {
							// Selecting the page already being edited needs no save or reload.
							if (Common.positionList.get(position)==goods_position) return;
							// If saving fails, the pager snaps back; that selection fires this
							// listener again for the original row and returns at the check above.
							if (!SaveResult()) {
								mPager.setCurrentItem(Common.positionList.indexOf(goods_position));
								return;
							}
							// The pager page is translated to its cursor row before the form is
							// refilled for that good.
							goods_position=Common.positionList.get(position);
							fillForm();
							ShowArrows();
						}
					});

					findViewById(R.id.imageView_left).setOnClickListener(new View.OnClickListener() {
						// The arrows scroll only while a neighbouring page exists.
						public void onClick(View v) { if (mPager.getCurrentItem() > 0) mPager.arrowScroll(View.FOCUS_LEFT);}
					});
					
					findViewById(R.id.imageView_right).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {if (mPager.getCurrentItem() < COUNT_PHOTOS - 1) mPager.arrowScroll(View.FOCUS_RIGHT);}
					});
					
					findViewById(R.id.imageView_plus1).setOnClickListener(new View.OnClickListener() {
						public final void onClick(View v) {
							// Adds one to the parsed quantity, so "2.5" becomes "3.5".
							editText_dialogQuantity.setText( decimalFormatQ.format( 
								Common.getQuantity(editText_dialogQuantity.getText().toString(), toround) + 1f ));
						}
					});

					findViewById(R.id.imageView_minus1).setOnClickListener( new View.OnClickListener() {
						public final void onClick(View v) {
							// Subtracts one with a floor of 0, so "0.5" becomes "0".
							Double b= Common.getQuantity(editText_dialogQuantity.getText().toString(), toround)-1d;
							if (b<0) b=0d;
							editText_dialogQuantity.setText(decimalFormatQ.format(b));
						}
					});
					
					findViewById(R.id.imageView_QuantityBack).setOnClickListener( new View.OnClickListener() {
						public final void onClick(View v) {
							onBackPressed();
						}
					});
					
					// Photo mode hides the keypad and the history strip and shows the pager, the
					// ±1 buttons, Back and the keyboard toggle.
					findViewById(R.id.layout_keyboard).setVisibility(View.GONE);
					findViewById(R.id.linearLayout_historyQuantity).setVisibility(View.GONE);
					findViewById(R.id.layout_pager).setVisibility(View.VISIBLE);
					findViewById(R.id.imageView_plus1).setVisibility(View.VISIBLE);
					findViewById(R.id.imageView_minus1).setVisibility(View.VISIBLE);
					findViewById(R.id.imageView_QuantityBack).setVisibility(View.VISIBLE);
					findViewById(R.id.imageView_keyboard).setVisibility(View.VISIBLE);					

					((ImageView) findViewById(R.id.imageView_QuantityMode)).setImageBitmap(BitmapStatic.galleryIcon);						
					((ImageView) findViewById(R.id.imageView_keyboard)).setImageBitmap(BitmapStatic.keyboardIcon);	
					
					ShowArrows();
					// The shared params object is mutated, giving the quantity panel weight 2 in
					// photo mode and 3 in keypad mode.
					params.weight=2;
					findViewById(R.id.linearLayout_Quantity).setLayoutParams(params);
				}

			}});
			
			// Leaves photo mode by undoing the visibility changes above. This button only becomes
			// visible after photo mode has set mPager.
			findViewById(R.id.imageView_keyboard).setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					photo_mode = false;
					findViewById(R.id.layout_keyboard).setVisibility(View.VISIBLE);
					findViewById(R.id.linearLayout_historyQuantity).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_pager).setVisibility(View.GONE);
					findViewById(R.id.imageView_plus1).setVisibility(View.GONE);
					findViewById(R.id.imageView_minus1).setVisibility(View.GONE);
					findViewById(R.id.imageView_QuantityBack).setVisibility(View.GONE);
					findViewById(R.id.imageView_keyboard).setVisibility(View.GONE);
					// Detaching the adapter drops the pager's page views.
					mPager.setAdapter(null);
					// The photo scan left the cursor elsewhere, so it is moved back before reading
					// the current good's photo name.
					if (goods_cursor.getPosition()!=goods_position) goods_cursor.moveToPosition(goods_position);		
					ImageView v2=(ImageView)findViewById(R.id.imageView_QuantityMode);
					String x1 = goods_cursor.getString(Common.ci_photo);
					// Restores the current good's thumbnail in place of the gallery icon.
					BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder+"/"+(BitmapStatic.toomanyphotos?"i/":"")+x1+"i",v2, 1);
					params.weight=3;
					findViewById(R.id.linearLayout_Quantity).setLayoutParams(params);
				}
				});
		}

		// The mode requested by the caller is forced off when the current good has no photo.
		photo_mode=extras.getBoolean("photo_mode");
		if (!photoexists) photo_mode=false;
		
		// the click handler toggles the mode, so reset the flag before switching to photo mode
		if (photo_mode) {
			photo_mode=!photo_mode;
			// performClick runs the whole photo-mode setup synchronously, so the pager exists
			// before fillForm runs.
			findViewById(R.id.imageView_QuantityMode).performClick();
		}
		fillForm();
	}

    /**
     * Hides the left arrow on the first page and the right arrow on the last. With a single photo
     * both are hidden.
     */
    private final void ShowArrows(){
        final int currentPosition=mPager.getCurrentItem();
        if (currentPosition == 0) findViewById(R.id.imageView_left).setVisibility(View.GONE);
        else findViewById(R.id.imageView_left).setVisibility(View.VISIBLE);
        if (currentPosition == COUNT_PHOTOS - 1) findViewById(R.id.imageView_right).setVisibility(View.GONE);
        else findViewById(R.id.imageView_right).setVisibility(View.VISIBLE);
    }

	/**
	 * The gallery returns the row it ended on, and the pager jumps to that row's page.
	 * onPageSelected then saves the old row and fills the form for the new one.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode==CALLED_GALLERY_ACTIVITY && resultCode==RESULT_OK) mPager.setCurrentItem(Common.positionList.indexOf(data.getIntExtra("goods_position", 0)));
	}
	
	/**
	 * Leaving always saves first; when SaveResult refuses, the screen stays open.
	 */
	@Override
	public final void onBackPressed() {
		if (!SaveResult()) return;
		if (mPager != null){mPager.destroyDrawingCache(); mPager=null;}
		super.onBackPressed();
	}
	
	/**
	 * Fills the form for the row at goods_position. It shows the name, stock and saved reason,
	 * rebuilds the order history strip and the unit choices, and then restores the saved price and
	 * quantity from Common's arrays.
	 */
	private final void fillForm() {
		if (goods_cursor.isClosed()) goods_cursor.requery();
		int goodid=-1;
		Cursor cursor;
		if (goods_cursor.getPosition()!=goods_position) goods_cursor.moveToPosition(goods_position);
		goodid=goods_cursor.getInt(Common.ci_extid);
		((TextView)findViewById(R.id.textView_dialogName)).setText(goods_cursor.getString(Common.ci_name));
		// Stock at or below 0.01 is shown as blank.
		if (goods_cursor.getDouble(Common.ci_amount)>0.01d)	((TextView)findViewById(R.id.textView_dialogAmount)).setText(goods_cursor.getString(Common.ci_amount));
		else ((TextView)findViewById(R.id.textView_dialogAmount)).setText("");

        if (prefs_retorders_dtype) {
            // Reads the saved reason for this good from the temporary table. The LEFT JOIN keeps
            // the row even when its reason code has no name.
            cursor = db.getReadableDatabase().rawQuery("SELECT dtype, dtypes.name FROM " + TEMP_TABLE + " LEFT JOIN (SELECT extid, name FROM dtypes) AS dtypes ON dtypes.extid=" + TEMP_TABLE + ".dtype WHERE good=" + goodid, null);
            // The reason is reset for every good, so a choice made for the previous good is not
            // carried over.
            dtype_extid = 0;
            TextView tv2 = (TextView) findViewById(R.id.textView_RQ_dtypeValue);
            tv2.setText(R.string.isemty);
            if (cursor.moveToFirst()) {
                dtype_extid = cursor.getShort(0);
                tv2.setText(cursor.getString(1));
            }
            cursor.close();
        }
		
		ViewGroup linearLayout_historyQuantity = (ViewGroup) findViewById(R.id.linearLayout_historyQuantity);
		if (linearLayout_historyQuantity.getChildCount()>0) linearLayout_historyQuantity.removeAllViews();
		
		// History is shown only when sales_history is positive and the row has a positive
		// history_id. orders_history_IN is spliced after IN, so it must already be a parenthesised
		// id list. Each listed order yields one row with this good's quantity in base units
		// (quantity*multiplier), or 0 when the good is absent from it. The oldest order id comes
		// first, and at most sales_history rows are returned.
		if ((sales_history>0)&&(goods_cursor.getInt(goods_cursor.getColumnIndex("history_id"))>0)){
			cursor=db.getReadableDatabase().rawQuery("SELECT ddate, COALESCE( orders_goods.quantity, 0) FROM orders LEFT JOIN (SELECT id, SUM( quantity*multiplier) AS quantity FROM orders_goods WHERE id IN "+orders_history_IN+" AND good="+goodid+" GROUP BY id) AS orders_goods ON orders_goods.id = orders.id WHERE orders.id IN "+orders_history_IN+" ORDER BY orders.id ASC LIMIT "+sales_history, null);

			CharSequence[] magazin_title=new CharSequence[cursor.getCount()];
			CharSequence[] magazin_titleText=new CharSequence[cursor.getCount()];
			Time returndate=new Time();
			try {
				// Day counts are measured from the return date, taken from the first ten
				// characters of retorder_date; today's date is used if that fails to parse.
				returndate.parse3339(retorder_date.substring(0, 10));
			} catch (Exception e) {
				returndate.setToNow();
			}
			long rd = returndate.toMillis(true);
			while (cursor.moveToNext()) {
				
				magazin_titleText[cursor.getPosition()]=cursor.getString(1);
				
				stringBuilder.setLength(0);
				stringBuilder.append(cursor.getString(0));
				// Truncating to ten characters leaves the "YYYY-MM-DD" part of ddate in the
				// builder.
				stringBuilder.setLength(10);
				try {
					returndate.parse3339(stringBuilder.toString());
				} catch (Exception e) {
					returndate.setToNow();
				}
				
				// title "dd.MM -days", days counted back from the return date
				stringBuilder.append('.').append(stringBuilder.subSequence(5, 7)).append(" -").append((rd - returndate.toMillis(true))/(1000 * 60 * 60 * 24));
				// The builder now holds "YYYY-MM-DD.MM -N", and substring(8) keeps "DD.MM -N". An
				// order placed ten days before the return date ends with "-10".
				magazin_title[cursor.getPosition()]=stringBuilder.substring(8);
				}
			cursor.close();
			
			LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams params2= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout linearLayout;
			TextView histotyQuantity;
			
			// Each history order becomes a vertical column, with the date title above the
			// quantity.
			for (int i=0;i<magazin_title.length;i++) {
				
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setPadding(2, 0, 2, 0);
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				
				histotyQuantity = new TextView(this);
				histotyQuantity.setGravity(Gravity.CENTER_HORIZONTAL);
				histotyQuantity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.smallTextSize);

				histotyQuantity.setText(magazin_title[i]);
				histotyQuantity.setTextColor(Common.color_white);
				
				linearLayout.addView(histotyQuantity, params2);
				
				histotyQuantity = new TextView(this);
				histotyQuantity.setGravity(Gravity.CENTER_HORIZONTAL);
				histotyQuantity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);

				histotyQuantity.setText(magazin_titleText[i]);
				histotyQuantity.setBackgroundColor(Common.color_blind);
				histotyQuantity.setTextColor(Common.color_white);
						
				linearLayout.addView(histotyQuantity, params2);
				linearLayout_historyQuantity.addView(linearLayout, params);
			}
		}
		
		final String default_name=goods_cursor.getString(Common.ci_unitname);
		// Defaults to the base unit with multiplier 1, which is what SaveResult and the price code
		// use when units are off for this good.
		unit=0;
		unitmultiplier=new float[]{1F};

		// Units are offered only when they are enabled both by the caller and for this good.
		if ( (useunits) && (goods_cursor.getInt(Common.ci_useunits) != 0 )) {
			findViewById(R.id.textViewUnit).setVisibility(TextView.VISIBLE);
			// Units come in ascending multiplier order into slots 1 and up, each labelled with its
			// multiplier, e.g. "box(12)".
			cursor=db.getReadableDatabase().rawQuery("SELECT extid, name, multiplier FROM goods_units WHERE good="+goodid+" ORDER BY multiplier ASC", null);
			// index 0 is reserved for the base unit
			unitid = new int[cursor.getCount()+1];
			unitname= new CharSequence[unitid.length];
			unitmultiplier = new float[unitid.length];
			while (cursor.moveToNext()) {
				unitid[cursor.getPosition()+1] = cursor.getInt(0);
				unitname[cursor.getPosition()+1] = cursor.getString(1)+"("+cursor.getString(2)+")";
				unitmultiplier[cursor.getPosition()+1] = cursor.getFloat(2);
			}
			cursor.close();	
			
			unitname[0] = default_name+"(1)";
			unitid[0]=0;
			unitmultiplier[0] = 1F;
			
			// With prefs_notbaseunit set and no quantity saved yet, the first non-base unit
			// (smallest multiplier) is preselected; otherwise the unit saved for this row is used.
			if ( prefs_notbaseunit &&  Common.textQuantity[goods_position].length() == 0) unit = unitid[1];
			else unit = Common.units[goods_position];
			
			// Finds the slot of the chosen unit. The base unit is shown in red and other units in
			// yellow.
			for (int i = 0; i < unitid.length; i++){if (unitid[i] == unit){
				unit_index = i;
				TextView tv=(TextView) findViewById(R.id.textViewUnit);
				tv.setText(unitname[i]);
				if (i==0) ((TextView)findViewById(R.id.textViewUnit)).setTextColor(Common.color_red);
				else tv.setTextColor(Common.color_yellow);
			}}
			
			// Picking a unit recomputes the shown price as base price times multiplier. A base
			// price of 2.50 with a unit of 12 shows "30.00".
			findViewById(R.id.textViewUnit).setOnClickListener( new View.OnClickListener() {
			public final void onClick(View v) {
				new AlertDialog.Builder(RetorderQuantity.this)
						.setTitle("Единица измерения:")
						.setSingleChoiceItems(unitname, unit_index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int choiceWhich) {
								dialog.dismiss();
								if (choiceWhich==unit_index) return;
								unit_index = choiceWhich;
								unit = unitid[unit_index];
								TextView tv = (TextView)findViewById(R.id.textViewUnit);
								tv.setText(unitname[choiceWhich]);

								if (choiceWhich==0) tv.setTextColor(Common.color_darkred);
								else tv.setTextColor(Common.color_yellow);
                                // The base price comes from the saved text, and from the catalog
                                // price column when that does not parse.
                                try {good_price = Float.parseFloat(Common.textPrice[goods_position]);}
                                catch (Exception e) {
                                    if (goods_cursor.getPosition() != goods_position)
                                        goods_cursor.moveToPosition(goods_position);
                                    good_price = goods_cursor.getFloat(Common.ci_price);}
                                editText_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index]));
                            }
						})
				.show();
			}
			});
		}
		else findViewById(R.id.textViewUnit).setVisibility(View.GONE);
		
		// The field first shows the saved base price and is replaced by the unit price when a
		// non-base unit is chosen.
		editText_dialogPrice.setText(Common.textPrice[goods_position]);
		try{good_price=Float.parseFloat(Common.textPrice[goods_position]);
		}catch(Exception e){
			if (goods_cursor.getPosition()!=goods_position) goods_cursor.moveToPosition(goods_position);
			good_price=goods_cursor.getFloat(Common.ci_price);
		}
		if (unit>0) editText_dialogPrice.setText(decimalFormat.format(good_price*unitmultiplier[unit_index]));
		editText_dialogQuantity.setText(Common.textQuantity[goods_position]);
		return;
	}
	
	/**
	 * Writes the edited row to the temporary table and to Common's per-position arrays. It returns
	 * false only when stock control rejects the quantity. A zero quantity removes the good from
	 * the return instead.
	 */
	private final boolean SaveResult() {
		if (goods_cursor.isClosed()) goods_cursor.requery();
		int goodid=-1;
		
		if (goods_cursor.getPosition()!=goods_position) goods_cursor.moveToPosition(goods_position);
		goodid=goods_cursor.getInt(Common.ci_extid);
		
		// m3 is the good's wt factor. multiplier3 stays 1 for the base unit.
		float m3=0,multiplier3=1,quantity3=Common.getQuantity(editText_dialogQuantity.getText().toString(), toround);

		// A zero quantity deletes the good's row and clears its saved text, sum and unit.
		if (quantity3==0) {
			db.getWritableDatabase().delete(TEMP_TABLE, "good="+goodid, null);
			
			Common.textQuantity[goods_position]="";
			Common.textSum[goods_position]="";
			Common.units[goods_position]=0;
			return true;
		}

		
		contvalues.clear();
		contvalues.put("quantity",quantity3);
		contvalues.put("unit",unit);
		// The quantity is stored in the chosen unit together with its multiplier, so base quantity
		// = quantity*multiplier.
		if (unit>0) multiplier3=unitmultiplier[unit_index];
		contvalues.put("multiplier",multiplier3);

        // Stock is compared in base units. Two boxes of 12 against a stock of 20 give 24-20=4,
        // which exceeds 0.01, so the save is refused.
        if (prefs_retcontrol)
        if ((quantity3*multiplier3 - goods_cursor.getFloat(Common.ci_amount))>0.01d) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.back)
                    .setTitle("Предупреждение")
                    .setMessage("Количество превышает остаток!")
                    .show();
            // Looks up the framework's title icon view by its resource id and makes a tap on it
            // close the warning.
            View btnClose = dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android"));
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            return false;
        }

        // The price field shows the unit price, so dividing by the multiplier gives the base
        // price: "30.00"/12 = 2.5. The fallbacks are the saved price and then the catalog price.
        try {good_price=Float.parseFloat(editText_dialogPrice.getText().toString())/multiplier3;}
        catch(Exception e){
            try {good_price=Float.parseFloat(Common.textPrice[goods_position]);}
            catch(Exception e2){
                good_price=goods_cursor.getFloat(Common.ci_price);}
        }

		// The base price is saved rounded to at most two decimals.
		Common.textPrice[goods_position]=roundFormat.format(good_price);
		contvalues.put("price",good_price);
		
		// The sum is base price × quantity × multiplier, rounded to two decimals: 2.5 × 2 × 12 =
		// 60.0.
		float dsum=good_price*quantity3;
		if (multiplier3!=1) dsum*=multiplier3;
		dsum = Float.valueOf(roundFormat.format(dsum));
		contvalues.put("dsum",dsum);
		
		contvalues.put("dtype",dtype_extid);
		
		// wt is the base quantity times the good's wt, with 1 used when that wt is not positive.
		// When the good is not found in goods, the plain base quantity is kept.
		if (prefs_total_quantity) {
			contvalues.put("wt",quantity3*multiplier3);
			Cursor cursor1=db.getReadableDatabase().rawQuery("SELECT wt FROM goods WHERE extid="+goodid, null);
			if (cursor1.moveToFirst()) {
				if (cursor1.getFloat(0)>0) m3=cursor1.getFloat(0);
				else m3=1;
				contvalues.put("wt", quantity3*multiplier3*m3);}
			cursor1.close();			
		}
		
		// Acts as an upsert: when no row for this good was updated, the good column is added and a
		// new row is inserted. contvalues is a reused field, which is why it is cleared first.
		if (db.getWritableDatabase().update(TEMP_TABLE, contvalues, "good="+goodid, null)==0) {
			contvalues.put("good",goodid);
			db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
		}
		
		// Refreshes the shared arrays so the goods list shows the new quantity, unit and sum.
		Common.textQuantity[goods_position]=decimalFormatQ.format(quantity3);
		Common.units[goods_position]=unit;
		Common.textSum[goods_position]=decimalFormat.format(dsum);
		
		return true;
	}
	
	/**
	 * When tracking is enabled in preferences and "gps" is not among the allowed location
	 * providers, the screen closes on every resume.
	 */
	@Override
	protected void onResume() {
        super.onResume();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false))
            if (!Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps"))finish();
    }

}
