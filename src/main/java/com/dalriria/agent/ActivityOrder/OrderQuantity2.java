/*
 * Shows the goods of the shared cursor one at a time, taken from Common.goods_cursor, and lets the
 * user enter a quantity and an upcount for each, saving the results into temp_orders_goods.
 * onCreate reads the intent extras, builds the formatters and listeners, then calls showArrows1,
 * which loads the second-level groups of Common.group1_p. showArrows2 has Common.orderActivity
 * requery the goods for the chosen group, CreatePhotoList builds the photo paths and adapters, and
 * fillForm fills the form for goods_position. Every move to other goods first calls SaveResult,
 * which writes or deletes the current row and can refuse, keeping the user on it. fillForm,
 * fillPriceDiscount and fillVygoda compute start_price, good_price, good_discount, ctype_vygoda
 * and good_upcount, which SaveResult then stores.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Per-goods display state is kept in Common's static arrays (textQuantity, textSum, textUpcount
 * and others), indexed by the cursor position held in goods_position.
 */
public final class OrderQuantity2 extends Activity {
	
	/**
	 * SaveResult keeps one row per good here by deleting the good's row before inserting the new
	 * one.
	 */
	private final String TEMP_TABLE = "temp_orders_goods";
	
	private ViewPager mPager;
	/**
	 * Set by CreatePhotoList to the number of cursor rows; it bounds both the grid adapter and the
	 * pager adapter.
	 */
	private int COUNT_PHOTOS;
	private GridView gridView;
	/**
	 * Check-mark views recorded by the grid's getView at each position. Grid positions equal
	 * cursor positions because positionList holds 0..n-1 in order, so goods_position indexes this
	 * array directly.
	 */
	private View[] arrayCheck;
	
	private int client_extid;
	private int magazin_extid;
	private long order_id;
	private short pricelist;
	private short stock_extid;
	private boolean prefs_orderOst;
	private boolean prefs_separatestock;
	private double good_price;
	private float good_discount;
	private boolean prefs_total_quantity;
	private String discount_day;
	
	/**
	 * Percent and price from the goods_ctypes rows, and whether any read row bans the upcount;
	 * fillVygoda resets and recomputes all three for the current goods.
	 */
	double ctype_vygoda = 0;
	double ctype_price = 0;
	boolean upcount_ban = false;
	
	/**
	 * Percent discounts passed in the intent. They are added to good_discount in every start_price
	 * computation unless the matching prefs_disable flag is set and the goods has its own
	 * discount.
	 */
	private float dtype_discount1;
	private float dtype_discount2;
	
	private final StringBuilder stringBuilder = new StringBuilder();
	
	/**
	 * When tracking is enabled and the allowed-location-providers setting does not contain "gps",
	 * the activity closes whenever it comes to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		final SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean prefs_tracking = localSharedPreferences.getBoolean(getString(R.string.prefs_tracking), false);
		if (prefs_tracking) {
			final String gpsStatus = Settings.Secure.getString(getContentResolver(),
					(Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
			final String strAllowedProviders = "gps";
			if (!gpsStatus.contains(strAllowedProviders)) {
				finish();
			}
		}
	}
	
	/**
	 * Shared helper from mdbOpenHelper.getInstance, used for every query and write in this
	 * activity.
	 */
	private SQLiteOpenHelper db;
	/**
	 * Attached to the quantity editor only while the current goods has quantity tiers.
	 * addQuantityListener records whether it is attached, so it is never added twice or removed
	 * when absent.
	 */
	private TextWatcher quantityTextWatcher;
	private boolean prefs_ignore_minq;
	private EditText editText_dialogQuantity;
	private TextView textView_photoAmount;
	private TextView textView_photoPrice;
	
	/**
	 * Cursor row shown on the form and index into Common's per-goods arrays; the cursor is moved
	 * back to it before each read because it is shared.
	 */
	private int goods_position;
	private Cursor goods_cursor;
	/**
	 * roundFormat ("#.##") shows percents and amounts without trailing zeros; decimalFormat
	 * ("#,##0.00") shows money with ' grouping and a '.' decimal point, e.g. 1234.5 becomes
	 * 1'234.50.
	 */
	private DecimalFormat roundFormat;
	private DecimalFormat decimalFormat;
	
	/**
	 * fillForm resets this to a single 1 with unit_index 0, so every product with
	 * unitmultiplier[unit_index] in this class leaves the value unchanged.
	 */
	private float[] unitmultiplier;
	private int unit_index = 0;
	
	/**
	 * Reloads every field for goods_position. It first draws the quantity tiers and attaches the
	 * watcher, then restores the saved quantity text, so the watcher (if attached) sets the tier
	 * price before the final start_price and fillVygoda run.
	 */
	private void fillForm() {
		if (goods_cursor == null) {
			finish();
			return;
		}
		// A closed cursor is requeried before any read.
		if (goods_cursor.isClosed()) {
			goods_cursor.requery();
		}
		if (goods_cursor.getCount() == 0) {
			finish();
			return;
		}
		if (goods_cursor.getPosition()!=goods_position) {
			goods_cursor.moveToPosition(goods_position);
		}

		final int goodsextid = goods_cursor.getInt(Common.ci_extid);

		((TextView)findViewById(R.id.textView_dialogName)).
			setText(goods_cursor.getString(Common.ci_name));
		
		// The amount column is written here as raw text and written again further down in rounded
		// form.
		if (goods_cursor.getFloat(Common.ci_amount) > 0.01) {
			textView_photoAmount.setText(goods_cursor.getString(Common.ci_amount));
		}
		else {
			textView_photoAmount.setText("");
		}
		final String unitname = goods_cursor.getString(Common.ci_unitname);
		// Unit state is per goods, so it is reset before anything reads unitmultiplier.
		unit = 0;
		unit_index = 0;
		unitmultiplier = new float[] {1};
		findViewById(R.id.textViewUnit).setVisibility(View.GONE);

		final Float[] values = Common.MapDiscounts0.get(goodsextid);

		TableLayout tl = (TableLayout) findViewById(R.id.table_damount);
		// Drops the tier rows of the previously shown goods.
		if (tl.getChildCount() > 0) {
			tl.removeAllViews();
		}
		// Each tier is {type, value, from-amount}. A type above 0 means the value is a price;
		// otherwise it is a percent discount. For example, {0, 5, 10} is drawn as "from 10 <unit>"
		// with a 5 % discount.
		discount_list = Common.MapDiscounts1.get(goodsextid);
		if ((discount_list != null) && (discount_list.size() != 0)) {
			for (int i=0; i<discount_list.size(); i++) {
				final Float[] dvalues = discount_list.get(i);

				TextView damount = new TextView(this);
				damount.setTextColor(Common.color_lightblue);
				damount.setTextSize(Common.mainTextSize);
				damount.setPadding(1, 1, 10, 1);
				damount.setText(" от "+roundFormat.format(dvalues[2])+" "+unitname);

				TextView dprice = new TextView(this);
				dprice.setTextColor(Common.color_lightblue);
				dprice.setTextSize(Common.mainTextSize);
				dprice.setPadding(1, 1, 1, 1);
				if (dvalues[0] > 0) {
					dprice.setText(" цена "+roundFormat.format(dvalues[1]));
				}
				else {
					dprice.setText(" скидка "+roundFormat.format(dvalues[1])+" %");
				}

				TableRow rowd =  new TableRow(this);
				rowd.addView(damount);
				rowd.addView(dprice);

				tl.addView(rowd);
			}
			// Attaching before the setText below makes the restored quantity pick its tier
			// immediately.
			if (!this.addQuantityListener) {
				editText_dialogQuantity.addTextChangedListener(quantityTextWatcher);
			}
			this.addQuantityListener = true;
		}
		else {
			// Goods without tiers must not keep the watcher, because the watcher reads
			// discount_list, which would be null or empty here.
			if (this.addQuantityListener) {
				editText_dialogQuantity.removeTextChangedListener(quantityTextWatcher);
				this.addQuantityListener = false;
			}
		}

		// With the watcher attached, this setText runs afterTextChanged, which sets good_price and
		// good_discount for the restored quantity.
		editText_dialogQuantity.setText(Common.textQuantity[goods_position]);
		// Without tiers, the base price and discount come straight from fillPriceDiscount.
		if (!this.addQuantityListener) {
			fillPriceDiscount(goodsextid);
		}
		// Overwrites the amount above in rounded form; values from 0.005 up to 0.01 also show
		// here.
		if (goods_cursor.getFloat(Common.ci_amount) > 0.005) {
			textView_photoAmount.setText(roundFormat.format(goods_cursor.getFloat(Common.ci_amount)));
		}
		else {
			textView_photoAmount.setText("");
		}
		// Unit price after all percent discounts, rounded to hundredths. Example: price 200,
		// good_discount 5, dtype_discount1 3, dtype_discount2 0 gives 200*(1-8/100)=184.00. With
		// prefs_disable_discount1 set, dtype_discount1 is dropped because good_discount is
		// nonzero, giving 190.00.
		start_price = Math.round(( 
				(double)good_price
				*
				(double)unitmultiplier[unit_index] 
						*
						(1 - (
								good_discount 
								+ ((prefs_disable_discount1 && good_discount != 0) ? 0 : dtype_discount1)
								+ ((prefs_disable_discount2 && good_discount != 0) ? 0 : dtype_discount2)
								)
								/100)
								*
								(100)))/(double)100;
		textView_photoPrice.setText(decimalFormat.format(start_price));
		// The saved upcount text was written by decimalFormat, so its ' grouping marks are
		// stripped before parsing, e.g. "1'234.50" becomes 1234.5. Empty or unparsable text leaves
		// 0.
		good_upcount = 0;
		try {
			good_upcount = Float.valueOf(Common.textUpcount[goods_position].replace(String.valueOf('\''), ""));
		} catch (Exception e) {}
		// Runs after good_upcount is restored because fillVygoda draws the upcount labels from it.
		fillVygoda();
	}

	/**
	 * Percent markup applied on top of the ctype-adjusted price; chosen from the upcounts list,
	 * derived from a typed price, or restored from Common.textUpcount.
	 */
	double good_upcount = 0;
	private TextView textView_Q2_upcountName;
	private TextView textView_Q2_upcountValue;
	private TextView textView_Q2_upcountPrice;
	private TextView textView_upcountPrice;
	private View tableLayout_upcount;
	private TextView textView_Q2_histPrice;
	private TextView textView_vygoda;
	private TextView textView_vygodaPrice;

	/**
	 * Reused by SaveResult and cleared at the start of each save.
	 */
	private final ContentValues contvalues = new ContentValues();

	/**
	 * Reads the goods_ctypes rows for this good that match Common.orderActivity.ctype_cond, sorted
	 * by pt and then ctype. Each row whose pt is not 2 overwrites ctype_vygoda and ctype_price, so
	 * the last one wins. The first row with pt 2 adjusts the result and ends the loop. It then
	 * refreshes the ctype info, the vygoda labels, the upcount labels and the history price.
	 */
	private void fillVygoda() {

		ctype_vygoda = 0;
		ctype_price = 0;
		this.upcount_ban = false;
		
		Cursor c_ctype = db.getReadableDatabase().
				rawQuery("SELECT ctype, quantity, vygoda, info, price, pt, ban FROM goods_ctypes "+
						"WHERE good="+goods_cursor.getInt(Common.ci_extid) + " " +
						"AND ctype"+Common.orderActivity.ctype_cond + " " + 
						"ORDER BY pt ASC, ctype ASC", null);
		String ctype_info = "";
		while (c_ctype.moveToNext()) {
			// The ban is OR-ed over every row read before the loop stops, and it blocks all three
			// upcount click handlers.
			this.upcount_ban = this.upcount_ban || c_ctype.getInt(c_ctype.getColumnIndex("ban")) == 1;

			if (!c_ctype.getString(c_ctype.getColumnIndex("info")).isEmpty()) {
				ctype_info = c_ctype.getString(c_ctype.getColumnIndex("info"));
			}
			if (c_ctype.getInt(c_ctype.getColumnIndex("pt")) != 2) {
				ctype_vygoda = c_ctype.getDouble(c_ctype.getColumnIndex("vygoda"));
				ctype_price = c_ctype.getDouble(c_ctype.getColumnIndex("price"));
				// A zero price is derived from start_price. Example: start_price 184 and vygoda 10
				// give round(184*0.9*100)/100 = 165.60.
				if (ctype_price == 0) {
					ctype_price = Math.round(
							start_price
							*
							(1-(ctype_vygoda/100))
							*
							(100));
					ctype_price = ctype_price/100;
				}
			}
			else {
				// A pt 2 row either sets its own price or applies its vygoda on top of the price
				// reached so far, falling back to start_price when that price is 0. Example:
				// 165.60 with vygoda 5 gives 157.32.
				if (c_ctype.getDouble(c_ctype.getColumnIndex("price")) > 0) {
					ctype_price = c_ctype.getDouble(c_ctype.getColumnIndex("price"));
				}
				else {
					if (ctype_price == 0)
						ctype_price = start_price;
					ctype_price = Math.round(
							ctype_price
							*
							(1-(
									c_ctype.getDouble(c_ctype.getColumnIndex("vygoda"))
									/100))
									*
									(100));
					ctype_price = ctype_price/100;
				}
				// With a zero start_price, no ratio can be formed, so the row's own vygoda is
				// used.
				if (start_price == 0) {
					ctype_vygoda = c_ctype.getDouble(c_ctype.getColumnIndex("vygoda"));
				}
				else {
					// Re-expresses the total reduction as a percent of start_price. Example:
					// 100-157.32/184*100 = 14.5.
					ctype_vygoda = Math.round((
							100
							-(
									ctype_price/start_price*100))
									*
									(100));
					ctype_vygoda = ctype_vygoda/100;
				}
				break;
			}
		}
		c_ctype.close();

		// Only the last non-empty info text read is shown.
		if (!ctype_info.isEmpty()) {
			findViewById(R.id.textView_ctypeinfo).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textView_ctypeinfo)).setText(ctype_info);
		}
		else {
			findViewById(R.id.textView_ctypeinfo).setVisibility(View.GONE);			
		}

		// The vygoda labels appear only for a positive percent.
		if (ctype_vygoda > 0) {
			textView_vygoda.setVisibility(View.VISIBLE);
			textView_vygodaPrice.setVisibility(View.VISIBLE);

			textView_vygoda.setText("выгода "+roundFormat.format(ctype_vygoda)+"%");
			textView_vygodaPrice.setText("по акции"+ "\n" + decimalFormat.format(ctype_price));
		}
		else {
			textView_vygoda.setVisibility(View.GONE);
			textView_vygodaPrice.setVisibility(View.GONE);
		}

		// The upcount table starts hidden for each goods; a click on the goods name toggles it.
		tableLayout_upcount.setVisibility(View.GONE);
		if (good_upcount > 0) {
			textView_Q2_upcountValue.setText(roundFormat.format(good_upcount));
		}
		else {
			textView_Q2_upcountValue.setText("");
		}
		// Order price = start_price*(1-vygoda/100)*(1+upcount/100), rounded to hundredths.
		// Example: 184, 10 and 15 give 190.44. SaveResult and both upcount dialogs use the same
		// formula.
		String upcountPrice = decimalFormat.format(Math.round(
				(double)start_price
				*
				(1-(ctype_vygoda/(double)100))
				*
				(1+(good_upcount/(double)100))
				*
				(100)
				)/(double)100);
		// The hint always carries the computed price; the text is filled only while an upcount is
		// set.
		textView_Q2_upcountPrice.setHint(upcountPrice);
		if (good_upcount > 0) {
			textView_Q2_upcountPrice.setText(upcountPrice);
		}
		else {
			textView_Q2_upcountPrice.setText("");
		}
		textView_upcountPrice.setText(upcountPrice);

		textView_upcountPrice.setVisibility(good_upcount > 0 ? View.VISIBLE : View.GONE);
		// The cast applies before the division, so this is integer division: 15 shows "5%" and
		// 16.5 shows "5%".
		textView_Q2_upcountName.setText((int)good_upcount/3 + "%");

		textView_Q2_histPrice.setText("");

		// Last price of this good in any other order for the same client and magazin, newest ddate
		// first.
		Cursor cursor2 = db.getReadableDatabase().rawQuery(
				"SELECT price, orders.ddate FROM orders_goods INNER JOIN "
						+ "(SELECT id, ddate FROM orders WHERE client="+client_extid+" AND magazin= "+magazin_extid+" AND id != "+order_id+") AS orders "
						+ "ON orders.id = orders_goods.id "
						+ "WHERE good="+goods_cursor.getInt(Common.ci_extid)+" "
						+ "ORDER BY orders.ddate DESC LIMIT 1", null);
		// Shown with its percent against start_price. Example: history 200 and start_price 184
		// give (200/184-1)*100 = 8.7.
		if ((start_price > 0) && cursor2.moveToFirst()) {
			float histprice = cursor2.getFloat(0);
			textView_Q2_histPrice.setText(decimalFormat.format(histprice) + " (" + roundFormat.format(((double)histprice / start_price - 1) * 100) + "% от тек.цены в ЦМ)");
		}
		cursor2.close();
	}

	/**
	 * Thumbnail grid with one cell per cursor row; tapping a cell saves and switches the form to
	 * that goods.
	 */
	private final class mAdapter extends BaseAdapter {

		Context mContext;

		public mAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return COUNT_PHOTOS;
		}

		public Object getItem(int position) {
			return Common.photoList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Convert views are reused as PhotoView, and the cell's check image is recorded at this
		 * position for the click handler to toggle.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			PhotoView photoView;
			if (convertView == null) {
				photoView = new PhotoView(mContext, position);
			}
			else {
				photoView = (PhotoView) convertView;
			}
			arrayCheck[position] = photoView.checkImage;
			photoView.setPhoto(position);
			return photoView;
		}

		private final class PhotoView extends RelativeLayout {
			ImageView photoImage;
			ImageView checkImage;
			PhotoView(Context mContext, int position) {
				super(mContext);

				photoImage = new ImageView(mContext);
				photoImage.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				addView(photoImage);

				checkImage = new ImageView(mContext);
				checkImage.setBackgroundResource(R.drawable.check_on);
				checkImage.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, // width
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				checkImage.setLayoutParams(params);
				addView(checkImage);
			}
			/**
			 * Marks the cell holding the current goods and loads the small image, whose file name
			 * is the photo's name plus "s". When BitmapStatic.toomanyphotos is set, it sits in an
			 * "s/" subfolder: /p/a.jpg maps to /p/a.jpgs or /p/s/a.jpgs. If that file is absent,
			 * the default small bitmap is used.
			 */
			public void setPhoto(int position) {
				final int fposition = Common.positionList.get(position);
				if (fposition == goods_position) {
					checkImage.setVisibility(View.VISIBLE);
				}
				else {
					checkImage.setVisibility(View.GONE);
				}
				final File file = new File (Common.photoList.get(position));
				final File smallfile = new File(file.getParent()+"/"
						+(BitmapStatic.toomanyphotos ? "s/" : "")
						+file.getName()+"s");
				if (smallfile.exists()) {
					BitmapStatic.loadBitmap(
							file.getParent()+"/"
									+(BitmapStatic.toomanyphotos? "s/" : "")
									+file.getName()
									+"s",
									photoImage,
									2);
				}
				else {
					photoImage.setImageBitmap(BitmapStatic.defaultSmall);
				}
				photoImage.setClickable(true);
				photoImage.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Tapping the current goods does nothing, and a refused save keeps the
						// selection where it is.
						if (fposition == goods_position)
							return;
						if (!SaveResult())
							return;
						arrayCheck[goods_position].setVisibility(View.GONE);
						arrayCheck[fposition].setVisibility(View.VISIBLE);
						// The product is zero when the old or the new position is 0; in that case
						// the whole grid is invalidated instead of only toggling the two marks.
						if ((goods_position*fposition) == 0) {
							mAdapter.this.notifyDataSetInvalidated();
						}
						goods_position = fposition;
						fillForm();
					}
				});
			}
		}
	}

	/**
	 * Hides the left arrow on the first page and the right arrow on the last; with one page, both
	 * are hidden.
	 */
	private void ShowArrows() {
		if (mPager == null) {
			finish();
			return;
		}
		if (goods_cursor.getCount() == 0) {
			finish();
			return;
		}
		final int i = mPager.getCurrentItem();
		if (i==0) {
			findViewById(R.id.imageView_left).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.imageView_left).setVisibility(View.VISIBLE);
		}
		if (i == COUNT_PHOTOS-1) {
			findViewById(R.id.imageView_right).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.imageView_right).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds Common.photoList and Common.positionList in step, one entry per cursor row. Goods
	 * with no photo name, or whose file is missing, get "", so the list indices keep matching
	 * cursor positions.
	 */
	private void CreatePhotoList() {
		Common.photoList.clear();
		Common.positionList.clear();

		goods_cursor.getCount();

		if (goods_cursor.moveToFirst()) {
			do {
				int p = goods_cursor.getPosition();
				Common.positionList.add(p);
				String name = goods_cursor.getString(Common.ci_photo);
				if (name.length()==0){
					Common.photoList.add("");
				}
				else {
					File f = new File(BitmapStatic.goodsPhotosFolder, name);
					if (f.exists()) {
						Common.photoList.add(f.getAbsolutePath());
					}
					else {
						Common.photoList.add("");
					}
				}
			}
			while (goods_cursor.moveToNext());
		}

		COUNT_PHOTOS = Common.photoList.size();
		// Sized before the grid adapter is set, because getView writes into it.
		arrayCheck = new View[COUNT_PHOTOS];

		gridView.setAdapter(new mAdapter(this));

		// Each pager page is a new ImageView loaded from the full photo path. The view itself is
		// returned as the page key, which is why isViewFromObject compares by equals.
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return COUNT_PHOTOS;
			}
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0.equals(arg1);
			}
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((ViewPager) container).removeView((View) object);
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(OrderQuantity2.this);
				BitmapStatic.loadBitmap(Common.photoList.get(position), image, 3);
				container.addView(image, 0);
				return image;
			}
		});
	}

	private boolean photo_mode;
	/**
	 * Switches between the pager and the grid and positions either one on goods_position. onCreate
	 * sets photo_mode to false and then calls this, so the activity opens in pager mode.
	 */
	private void ChangeMode() {
		photo_mode = !photo_mode;
		if (photo_mode) {
			gridView.setVisibility(View.GONE);
			findViewById(R.id.layout_pager).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.imageView_QuantityMode)).
			setImageBitmap(BitmapStatic.galleryIcon);
			mPager.setCurrentItem(Common.positionList.indexOf(goods_position));
			ShowArrows();
		}
		else {
			findViewById(R.id.layout_pager).setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridView.setSelection(Common.positionList.indexOf(goods_position));
			((ImageView)findViewById(R.id.imageView_QuantityMode)).
			setImageBitmap(BitmapStatic.galleryIcon);

			findViewById(R.id.textView_ctypeinfo).setVisibility(View.GONE);
		}
	}

	/**
	 * Saved to Common.units and to the table's unit column; fillForm resets it to 0.
	 */
	private int unit;

	private boolean addQuantityListener = false;

	/**
	 * Both stay false here, so fillPriceDiscount lets a group discount record replace the cursor's
	 * price or discount.
	 */
	private boolean grant_price = false;
	private boolean grant_discount = false;

	/**
	 * Tiers of the current goods. The watcher picks the last tier whose from-amount is at most the
	 * typed quantity.
	 */
	private ArrayList<Float[]> discount_list;

	/**
	 * Second-level groups under the current group1, in step with group2_id. Index 0 may hold a
	 * pseudo entry whose id is the negated group1 id. group2_p is -1 until showArrows1 fills them.
	 */
	private String[] group2_name;
	private int group2_p = -1;
	private int[] group2_id = new int[] {};

	private boolean prefs_disable_discount1;
	private boolean prefs_disable_discount2;

	/**
	 * requestWindowFeature must come before setContentView. A recreated activity (non-null saved
	 * state) finishes at once instead of rebuilding the form.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_quantity2);
		db = mdbOpenHelper.getInstance(this);
		if (savedInstanceState != null) {
			finish();
			return;
		}
		try {
			// An IllegalStateException from starting the gpsHandler service is ignored, and the
			// form still opens.
			startService(new Intent(this, gpsHandler.class));
		} catch (IllegalStateException e) {
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// roundFormat is built before the grouping separator is set on the shared symbols;
		// decimalFormat is built after.
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		roundFormat = new DecimalFormat("#.##", symbols);
		symbols.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00", symbols);

		final Bundle bundle = this.getIntent().getExtras();
		discount_day = bundle.getString("discount_day");
		client_extid = bundle.getInt("client_extid");
		magazin_extid = bundle.getInt("magazin_extid");
		order_id = bundle.getLong("order_id");

		final SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		prefs_ignore_minq = localSharedPreferences.getBoolean(getString(R.string.prefs_ignore_minq), false);

		editText_dialogQuantity = (EditText)findViewById(R.id.editText_dialogQuantity);

		// Parses the quantity, with unparsable text counting as 0, and picks the tier with the
		// highest index reached. Example: with from-amounts 10 and 50, a quantity of 30 selects
		// tier 0, 60 selects tier 1, and 5 selects no tier, which restores the base price through
		// fillPriceDiscount. A price tier zeroes good_discount; a percent tier keeps the cursor
		// price.
		quantityTextWatcher =
				new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				float qt = 0;
				try {
					qt = Float.parseFloat(arg0.toString());
				} catch(Exception e) {}
				if (unit > 0) {
					qt = qt * unitmultiplier[unit_index];
				}
				int dnum = -1;
				if (qt > 0){
					for (int i=0; i<discount_list.size(); i++) {
						if (qt >= discount_list.get(i)[2]) {
							dnum = i;
						}
					}
				}
				if (goods_cursor.getPosition()!=goods_position) {
					goods_cursor.moveToPosition(goods_position);
				}
				if (dnum == -1) {
					fillPriceDiscount(goods_cursor.getInt(Common.ci_extid));
				}
				else {
					Float[] dvalues = discount_list.get(dnum);
					if (dvalues[0] > 0) {
						good_price = dvalues[1];
						good_discount = 0;
					}
					else {
						good_discount = dvalues[1];
						good_price = goods_cursor.getFloat(Common.ci_price);
					}
					// Same start_price formula as fillForm, recomputed here for the chosen tier
					// before fillVygoda uses it.
					start_price = Math.round((
							good_price
							*
							unitmultiplier[unit_index]
									*
									(1 - (
											good_discount
											+ ((prefs_disable_discount1 && good_discount != 0) ? 0 : dtype_discount1)
											+ ((prefs_disable_discount2 && good_discount != 0) ? 0 : dtype_discount2)
											)
											/100)
											*
											(100)))/(double)100;
					textView_photoPrice.setText(decimalFormat.format(start_price));
				}

				fillVygoda();
			}
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		};

		// markup percents and names, in the order of their ids
		Cursor c_upcounts = db.getReadableDatabase().rawQuery("SELECT id, pcent, name FROM upcounts ORDER BY id ASC", null);
		// Both arrays are filled by cursor position, so a dialog item index maps directly to its
		// percent.
		final int upcountsAmount = c_upcounts.getCount();
		final double[] upcount_pcent = new double[upcountsAmount];
		final String[] upcount_name = new String[upcountsAmount];
		while (c_upcounts.moveToNext()) {
			upcount_pcent[c_upcounts.getPosition()] = c_upcounts.getDouble(1);
			upcount_name[c_upcounts.getPosition()] = c_upcounts.getString(2);
		}
		c_upcounts.close();

		textView_Q2_upcountValue = (TextView) findViewById(R.id.textView_Q2_upcountValue);
		textView_Q2_upcountValue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same three guards appear in every upcount handler: no price, a ban from
				// goods_ctypes, or an empty upcounts list.
				if (good_price==0)
					return;

				if (upcount_ban)
					return;

				if (upcount_name.length == 0)
					return;

				new AlertDialog.Builder(OrderQuantity2.this).setCancelable(false)
				.setTitle("Выберите наценку").setItems(upcount_name, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// A picked upcount refreshes the same labels that fillVygoda draws.
						good_upcount = upcount_pcent[arg1];
						if (good_upcount > 0) {
							textView_Q2_upcountValue.setText(roundFormat.format(good_upcount));
						}
						else {
							textView_Q2_upcountValue.setText("");
						}
						String upcountPrice = decimalFormat.format(Math.round(
								(double)start_price
								*
								(1-(ctype_vygoda/(double)100))
								*
								(1+(good_upcount/(double)100))
								*
								(100)
								)/(double)100);
						textView_Q2_upcountPrice.setHint(upcountPrice);
						if (good_upcount > 0) {
							textView_Q2_upcountPrice.setText(upcountPrice);
						}
						else {
							textView_Q2_upcountPrice.setText("");
						}
						textView_upcountPrice.setText(upcountPrice);

						textView_upcountPrice.setVisibility(good_upcount > 0 ? View.VISIBLE : View.GONE);
						textView_Q2_upcountName.setText((int)good_upcount/3 + "%");
					}
				}).show();
			}
		});

		textView_Q2_upcountPrice = (TextView) findViewById(R.id.textView_Q2_upcountPrice);
		// Lets the user type a target order price and turns it back into an upcount percent.
		// Example: typed 200, start_price 184 and vygoda 10 give (200/165.6-1)*100 = 20.77. That
		// percent rounds back to a price of 200.00.
		textView_Q2_upcountPrice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (good_price==0)
					return;

				if (upcount_ban)
					return;

				if (upcount_name.length == 0)
					return;

				AlertDialog.Builder adb = new AlertDialog.Builder(OrderQuantity2.this);
				View view = getLayoutInflater().inflate(R.layout.dialog_sum,
						(ViewGroup) findViewById(R.id.dialog_summ_main));
				adb.setView(view);
				((TextView) view.findViewById(R.id.textView_sum)).setText("Цена на заказ:");
				final EditText editText_sum = ((EditText) view.findViewById(R.id.editText_sum));
				editText_sum.setHint(decimalFormat.format(Math.round(
						(double)start_price
						*
						(1-(ctype_vygoda/(double)100))
						*
						(1+(good_upcount/(double)100))
						*
						(100)
						)/(double)100));

				adb.setNegativeButton(R.string.Cancel, null);
				adb.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						double sum = 0;
						try {
							sum = Double.parseDouble(editText_sum.getText().toString());
						}
						catch (Exception e) {}
						if (sum > 0) {
							good_upcount = Math.round(((sum/(start_price*(1-(ctype_vygoda/(double)100)))-1)*100)*(100)) /(double)(100);
							// A typed price below the ctype-adjusted price would give a negative
							// upcount, so it is clamped to 0.
							if (good_upcount < 0) {
								good_upcount = 0;
							}
							// This label shows the raw double followed by "%", e.g. "20.77%", not
							// the roundFormat used elsewhere.
							textView_Q2_upcountValue.setText(good_upcount + "%");
							String upcountPrice = decimalFormat.format(Math.round(
									(double)start_price
									*
									(1-(ctype_vygoda/(double)100))
									*
									(1+(good_upcount/(double)100))
									*
									(100)
									)/(double)100);
							textView_Q2_upcountPrice.setHint(upcountPrice);
							if (good_upcount > 0) {
								textView_Q2_upcountPrice.setText(upcountPrice);
							}
							else {
								textView_Q2_upcountPrice.setText("");
							}
							textView_upcountPrice.setText(upcountPrice);

							textView_upcountPrice.setVisibility(good_upcount > 0 ? View.VISIBLE : View.GONE);
							textView_Q2_upcountName.setText((int)good_upcount/3 + "%");
						}
					}
				});
				adb.show();
			}
		});

		// A click on the goods name shows or hides the upcount table, under the same guards as the
		// upcount dialogs.
		findViewById(R.id.textView_dialogName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (good_price==0)
					return;

				if (upcount_ban)
					return;

				if (upcount_name.length == 0)
					return;

				tableLayout_upcount.setVisibility(
						tableLayout_upcount.getVisibility() == View.GONE ? View.VISIBLE : View.GONE
						);
			}
		});
		tableLayout_upcount = findViewById(R.id.tableLayout_upcount);
		textView_Q2_histPrice = (TextView) findViewById(R.id.textView_Q2_histPrice);
		textView_vygoda = (TextView) findViewById(R.id.textView_vygoda);
		textView_vygodaPrice = (TextView) findViewById(R.id.textView_vygodaPrice);
		textView_Q2_upcountName = (TextView) findViewById(R.id.textView_Q2_upcountName);

		textView_upcountPrice = (TextView) findViewById(R.id.textView_upcountPrice);

		textView_photoAmount = (TextView) findViewById(R.id.textView_photoAmount);
		textView_photoPrice = (TextView) findViewById(R.id.textView_photoPrice);

		// Builds one label that joins each nonzero discount's name and percent with " + ", with a
		// prefix before the first one; the label stays hidden when both discounts are 0.
		dtype_discount1 = bundle.getFloat("dtype_discount1");
		dtype_discount2 = bundle.getFloat("dtype_discount2");
		prefs_disable_discount1 = bundle.getBoolean("prefs_disable_discount1");
		prefs_disable_discount2 = bundle.getBoolean("prefs_disable_discount2");
		stringBuilder.setLength(0);
		if (dtype_discount1 != 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(" + ");
			}
			else {
				stringBuilder.append("скидка: ");
			}
			stringBuilder.append(bundle.getString("dtype_name1"));
			stringBuilder.append(" ");
			stringBuilder.append(roundFormat.format(dtype_discount1));
			stringBuilder.append("%");
		}
		if (dtype_discount2 != 0) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(" + ");
			}
			else {
				stringBuilder.append("скидка: ");
			}
			stringBuilder.append(bundle.getString("dtype_name2"));
			stringBuilder.append(" ");
			stringBuilder.append(roundFormat.format(dtype_discount2));
			stringBuilder.append("%");
		}

		if (stringBuilder.length() > 0) {
			((TextView)findViewById(R.id.textView_discount12)).setText(stringBuilder.toString());
			((TextView)findViewById(R.id.textView_discount12)).setVisibility(View.VISIBLE);
		}

		// Passed to Common.getQuantity and used as the quantity formatter's maximum number of
		// fraction digits.
		toround = bundle.getShort("toround");

		// Quantity text has no grouping, at most toround decimals and at least one integer digit.
		// Example: with toround 2, 0.5 becomes "0.5" rather than ".5".
		decimalFormatQ = new DecimalFormat("", symbols);
		decimalFormatQ.setGroupingUsed(false);
		decimalFormatQ.setMaximumFractionDigits(toround);
		decimalFormatQ.setMinimumIntegerDigits(1);

		goods_cursor = Common.goods_cursor;
		if (goods_cursor == null) {
			finish();
		}
		goods_position = bundle.getInt("goods_position");
		try {
			if (goods_cursor.getPosition()!=goods_position) {
				goods_cursor.moveToPosition(goods_position);
			}
			// A cursor with fewer than 5 columns closes the activity.
			if (goods_cursor.getColumnCount()<5) {
				finish();
			}
		}
		catch (Exception e) {
			finish();
		}

		prefs_total_quantity = bundle.getBoolean("prefs_total_quantity");
		pricelist = bundle.getShort("pricelist_extid");
		prefs_orderOst = bundle.getBoolean("prefs_orderOst");
		prefs_separatestock = bundle.getBoolean("prefs_separatestock");
		stock_extid = bundle.getShort("stock_extid");

		// Set to true so that the first fill from showArrows1 also updates the pager arrows.
		photo_mode = true;
		findViewById(R.id.imageView_QuantityMode).setVisibility(View.VISIBLE);
		findViewById(R.id.imageView_QuantityMode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChangeMode();
			}
		});
		// The group1 state in Common must be usable before any group navigation is wired.
		if (Common.group1_p == -1 ||
				Common.group1_id == null || Common.group1_name == null ||
				Common.group1_id.length == 0 || Common.group1_name.length == 0) {
			finish();
			return;
		}

		findViewById(R.id.imageView_group1prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SaveResult()) {
					return;
				}
				// Bounds check: prev needs an index of at least 1, and next needs an index no
				// higher than length-2. Every arrow saves first, so a refused save blocks the
				// move.
				if (Common.group1_p < 1) {
					return;
				}
				Common.group1_p--;
				// Reloads the second-level groups, which requeries the goods and resets the form.
				showArrows1();
			}
		});
		findViewById(R.id.imageView_group1next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SaveResult()) {
					return;
				}
				if (Common.group1_p > Common.group1_id.length-2) {
					return;
				}
				Common.group1_p++;
				showArrows1();
			}
		});
		findViewById(R.id.imageView_group2prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SaveResult()) {
					return;
				}
				if (group2_p < 1) {
					return;
				}
				group2_p--;
				showArrows2();
			}
		});
		findViewById(R.id.imageView_group2next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SaveResult()) {
					return;
				}
				if (group2_p > group2_id.length-2) {
					return;
				}
				group2_p++;
				showArrows2();
			}
		});

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {}
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			public void onPageSelected(int position) {
				// A refused save turns the pager back to the goods on the form.
				if (Common.positionList.get(position) == goods_position)
					return;
				if (!SaveResult()) {
					mPager.setCurrentItem(Common.positionList.indexOf(goods_position));
					return;
				}
				// Pager positions map to cursor rows through positionList.
				goods_position = Common.positionList.get(position);
				fillForm();
				ShowArrows();
			}
		});

		// The page change that arrowScroll causes runs onPageSelected, which saves again before
		// switching goods.
		findViewById(R.id.imageView_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SaveResult()) {
					return;
				}
				if (mPager.getCurrentItem() > 0)
					mPager.arrowScroll(View.FOCUS_LEFT);
			}
		});
		findViewById(R.id.imageView_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SaveResult()) {
					return;
				}
				if (mPager.getCurrentItem() < COUNT_PHOTOS-1)
					mPager.arrowScroll(View.FOCUS_RIGHT);
			}
		});
		// The new text fires the quantity watcher when it is attached, so tier prices follow the
		// plus and minus buttons.
		findViewById(R.id.imageView_plus1).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				editText_dialogQuantity.setText(decimalFormatQ.format(Common.getQuantity(
						editText_dialogQuantity.getText().toString(),
						toround) + (float)1));
			}
		});

		findViewById(R.id.imageView_minus1).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				double d;
				d = Common.getQuantity(editText_dialogQuantity.getText().toString(), toround) - (double)1;
				// The quantity never drops below 0; a 0 quantity makes SaveResult delete the row.
				if (d < 0) {
					d = 0;
				}
				editText_dialogQuantity.setText(decimalFormatQ.format(d));
			}
		});

		findViewById(R.id.imageView_QuantityBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				onBackPressed();
			}
		});
		gridView = (GridView)findViewById(R.id.gridView_gallery2);

		// Loads the groups and fills the form; ChangeMode then opens the pager on the current
		// goods.
		showArrows1();

		photo_mode = false;
		ChangeMode();
	}

	/**
	 * Shows the current group1 name and arrows, then lists its subgroups. When
	 * Common.orderActivity.ctype is above 0 and some goods in those subgroups have a matching
	 * goods_ctypes row, a pseudo entry is put first. Without prefs_orderOst, no stock filter
	 * applies; with it, the filter uses goods_stocks for stock_extid when prefs_separatestock is
	 * set, and the amount column otherwise.
	 */
	private void showArrows1() {
		((TextView) findViewById(R.id.textView_group1name)).setText(Common.group1_name[Common.group1_p]); 
		if (Common.group1_p > 0) {
			findViewById(R.id.imageView_group1prev).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.imageView_group1prev).setVisibility(View.GONE);
		}
		if (Common.group1_p < (Common.group1_id.length-1)) {
			findViewById(R.id.imageView_group1next).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.imageView_group1next).setVisibility(View.GONE);
		}

		int offset = 0;
		if (Common.orderActivity.ctype > 0) {
			Cursor c = db.getReadableDatabase().rawQuery(
					"SELECT good FROM goods_pricelists" + 
							" " + "WHERE pricelist=" + pricelist +" "+ "AND isgroup=0" + " " +
							"AND parent IN (SELECT good FROM goods_pricelists" +" "+ "WHERE pricelist=" + pricelist +" "+ "AND isgroup=1" + " " +
							"AND parent=" + Common.group1_id[Common.group1_p] + ")" + " " +
							"AND good IN (SELECT good FROM goods_ctypes WHERE ctype"+Common.orderActivity.ctype_cond+")" +
							(!prefs_orderOst ? "" : (prefs_separatestock ? " AND good IN "+" ("+
									"SELECT good FROM goods_stocks WHERE amount > 0 AND stock="+stock_extid+")" : " AND amount > 0")),
									null);
			int i = c.getCount();
			c.close();
			if (i > 0) {
				offset = 1;
			}
		}
		Cursor groups2back;
		// Subgroups of the current group1 that contain at least one item passing the same stock
		// filter, sorted by name.
		groups2back = db.getReadableDatabase().rawQuery(
				"SELECT good, name FROM goods_pricelists" + 
						" " + "WHERE pricelist=" + pricelist +" "+ "AND isgroup=1" + " " +
						"AND parent=" + Common.group1_id[Common.group1_p] + " " +
						"AND good IN (SELECT parent FROM goods_pricelists" +
						" "+ "WHERE pricelist=" + pricelist +" "+ 
						"AND parent!=0"+
						" "+ "AND isgroup=0"+ (!prefs_orderOst ? "" : (prefs_separatestock ? " AND good IN "+" ("+
								"SELECT good FROM goods_stocks WHERE amount > 0 AND stock="+stock_extid+")" : " AND amount > 0"))+
								")" + " " +
								"ORDER BY name",
								null);
		final int amount2back = groups2back.getCount();
		group2_p = -1;
		group2_id = new int[offset + amount2back];
		group2_name = new String[offset + amount2back];
		if (offset > 0) {
			// The pseudo entry uses the negated group1 id as its parent.
			group2_id[0] = -Common.group1_id[Common.group1_p];
			group2_name[0] = "АКЦИИ";
		}
		while (groups2back.moveToNext()) {
			group2_id[offset + groups2back.getPosition()] = groups2back.getInt(0);
			group2_name[offset + groups2back.getPosition()] = groups2back.getString(1);
		}
		groups2back.close();

		// The first subgroup is always selected after a group1 change.
		group2_p = 0;
		showArrows2();
	}

	/**
	 * Shows the group2 arrows, sets goods_parent and goods_filter on Common.orderActivity and
	 * requeries its goods. goods_filter is set to 2 after the call. The cursor is then re-read
	 * from Common, goods_position is reset to 0, and the photo list and form are rebuilt.
	 */
	private void showArrows2() {
		((TextView) findViewById(R.id.textView_group2name)).setText(group2_name[group2_p]); 
		if (group2_p > 0) {
			findViewById(R.id.imageView_group2prev).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.imageView_group2prev).setVisibility(View.GONE);
		}
		if (group2_p < (group2_id.length-1)) {
			findViewById(R.id.imageView_group2next).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.imageView_group2next).setVisibility(View.GONE);
		}

		Common.orderActivity.goods_parent = group2_id[group2_p];
		if (prefs_orderOst) {
			Common.orderActivity.goods_filter = 1;
		}
		else {
			Common.orderActivity.goods_filter = 0;
		}
		Common.orderActivity.getCursor_listViewGoods();
		Common.orderActivity.goods_filter = 2;

		goods_cursor = Common.goods_cursor;
		goods_position = 0;
		CreatePhotoList();
		fillForm();
		if (photo_mode) {
			ShowArrows();
		}
	}

	@Override
	public final void onBackPressed() {
		// Views are released after a successful save. overridePendingTransition(0, 0) closes
		// without animation.
		if(!SaveResult())
			return;
		if (mPager != null) {
			mPager.destroyDrawingCache();
			mPager = null;
		}
		if (gridView != null) {
			gridView.destroyDrawingCache();
			gridView = null;
		}
		if (!isFinishing())
			finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Returns false to block navigation. It closes the activity when the cursor is null, closed,
	 * cannot reach goods_position or cannot give the goods id. A 0 quantity deletes the row,
	 * clears this goods' Common entries and succeeds.
	 */
	private boolean SaveResult() {
		float quantity;
		int goodsextid;

		if (goods_cursor == null) {
			finish();
			return false;
		}

		if (goods_cursor.isClosed()) {
			finish();
			return false;			
		}

		if (goods_cursor.getPosition() != goods_position) {
			if (goods_cursor.moveToPosition(goods_position) == false) {
				finish();
				return false;				
			}
		}
		try {
			goodsextid = goods_cursor.getInt(Common.ci_extid);
		}
		catch(Exception e) {
			finish();
			return false;
		}

		quantity = Common.getQuantity(editText_dialogQuantity.getText().toString(), toround);
		if (quantity == 0) {
			db.getWritableDatabase().delete(TEMP_TABLE, "good="+goodsextid, null);
			Common.textQuantity[goods_position] = "";
			Common.textSum[goods_position] = "";
			Common.textDiscount[goods_position] = "";

			Common.units[goods_position] = 0;
			Common.textProfit[goods_position] = "";
			Common.textUpcount[goods_position] = "";
			return true;
		}

		float mindsum = 0;
		if (!prefs_ignore_minq) {
			Cursor c = db.getReadableDatabase().rawQuery("SELECT quantity FROM goods_minq WHERE good="+goodsextid, null);
			if (c.moveToFirst()) {
				mindsum = c.getFloat(0);				
			}
			c.close();
		}

		// Refuses quantities under the goods_minq minimum by more than 0.0009. Example: minimum 12
		// and quantity 10 leave a gap of 2, so the save is refused and a dialog shows the minimum
		// of 12.
		if (mindsum > 0 && mindsum - unitmultiplier[unit_index] * quantity > 0.0009) {
			editText_dialogQuantity.setText(roundFormat.format(quantity));
			new AlertDialog.Builder(this).
			setMessage("Минимальное количество: " + roundFormat.format(mindsum / (unitmultiplier[unit_index] == 0 ? 1 : unitmultiplier[unit_index]))).show();
			return false;
		}

		contvalues.clear();
		contvalues.put("quantity", quantity);
		Common.textQuantity[goods_position] = decimalFormatQ.format((double)quantity);

		Common.units[goods_position] = unit;
		contvalues.put("unit", unit);

		float multiplier = 1;
		if (unit > 0) {
			multiplier = unitmultiplier[unit_index];
		}
		contvalues.put("multiplier", multiplier);

		contvalues.put("price", good_price);

		contvalues.put("discount", good_discount);

		// price in hundredths
		final double price = Math.round(
				(double)start_price
				*
				(1-(ctype_vygoda/(double)100))
				*
				(1+(good_upcount/(double)100))
				*
				(100)
				);
		double sum = (double)quantity*(double)price/(double)100; 
		if (multiplier != 1) {
			sum = sum * (double)multiplier;
		}
		sum = (double)(Math.round(sum * (double)(100))) / (double)(100);

		Common.textSum[goods_position] = decimalFormat.format(sum);
		contvalues.put("dsum", sum);
		// The wt column stores quantity*multiplier times the goods weight, with a missing or
		// non-positive weight counting as 1. Example: quantity 3 with weight 0.5 stores 1.5.
		if (prefs_total_quantity) {
			final String currentwt = "wt";
			contvalues.put(currentwt, (float)(quantity*multiplier));
			Cursor cc = db.getReadableDatabase().rawQuery("SELECT "+currentwt+
					" FROM goods WHERE extid="+goodsextid, null);
			if (cc.moveToFirst()) {
				contvalues.put(currentwt, (float)(quantity*multiplier*(float)(cc.getFloat(0)> 0 ? cc.getFloat(0):1)));
			}
			cc.close();
		}

		// Delete then insert keeps a single row for this good.
		db.getWritableDatabase().delete(TEMP_TABLE, "good="+goodsextid, null);
		contvalues.put("good", goodsextid);
		contvalues.put("project", 0);
		contvalues.put("info", "");
		contvalues.put("upcount", good_upcount);
		// Formatted with grouping and two decimals; fillForm strips the ' marks when it reads the
		// value back.
		Common.textUpcount[goods_position] = decimalFormat.format(good_upcount);
		db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
		return true;
	}

	/**
	 * Unit price after all percent discounts, rounded to hundredths; the base for the ctype and
	 * upcount prices.
	 */
	private double start_price;
	/**
	 * Starts from the cursor's price and discount, then looks for a group rule. It tries
	 * Common.MapDiscounts0 for the goods id first, then the discounts table for the current group2
	 * id, then the group1 id. Table rows must be for this client or client 0, have damount 0 and
	 * be active on discount_day (start and finish compared as text), newest start first.
	 */
	private void fillPriceDiscount(int extid) {
		if (goods_cursor.getPosition()!=goods_position) {
			goods_cursor.moveToPosition(goods_position);
		}
		good_price = goods_cursor.getFloat(Common.ci_price);
		good_discount = goods_cursor.getFloat(Common.ci_discount);

		Float[] values = Common.MapDiscounts0.get(extid);
		if ((values == null) && (group2_p > -1) && (group2_p < group2_id.length)) {
			Cursor cursor = null;
			cursor =
					db.getReadableDatabase().rawQuery("SELECT good, dtype, dvalue, dlimit FROM discounts "
							+"WHERE good="+group2_id[group2_p] +" "	+ 
							"AND (client="+client_extid+" "+"OR client=0) "						+ "AND damount=0"+" "
							+ "AND start <=?"+" "+ "AND (finish='' OR finish >=?)" +
							" ORDER BY start DESC",
							new String[] {String.valueOf(discount_day), String.valueOf(discount_day)});

			if (cursor.moveToFirst()) {
				values = new Float[] {cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3)};
			}
			cursor.close();
		}
		if ((values == null) && (Common.group1_p > -1) && (Common.group1_p < Common.group1_id.length)) {
			Cursor cursor = null;
			cursor =
					db.getReadableDatabase().rawQuery("SELECT good, dtype, dvalue, dlimit FROM discounts "
							+"WHERE good="+Common.group1_id[Common.group1_p] +" "	+ 
							"AND (client="+client_extid+" "+"OR client=0) "						+ "AND damount=0"+" "
							+ "AND start <=?"+" "+ "AND (finish='' OR finish >=?)" +
							" ORDER BY start DESC",
							new String[] {String.valueOf(discount_day), String.valueOf(discount_day)});

			if (cursor.moveToFirst()) {
				values = new Float[] {cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3)};
			}
			cursor.close();
		}
		// A rule whose value is 0 is ignored. Type 0 replaces the percent discount; a type above 0
		// replaces the price.
		if ((values != null) && (values[1] != 0)) {
			if (!grant_discount && (values[0] == 0))
				good_discount = values[1];
			else
				if (!grant_price && (values[0] > 0))
					good_price = values[1];
		}

		start_price = Math.round((
				(double)good_price
				*
				(double)unitmultiplier[unit_index] 
						*
						(1 - (
								good_discount 
								+ ((prefs_disable_discount1 && good_discount != 0) ? 0 : dtype_discount1)
								+ ((prefs_disable_discount2 && good_discount != 0) ? 0 : dtype_discount2)
								)
								/100)
								*
								(100)))/(double)100;
		textView_photoPrice.setText(decimalFormat.format(start_price));
	}

	/**
	 * Decimal places for quantities, read from the intent in onCreate.
	 */
	private short toround;
	private DecimalFormat decimalFormatQ;
}
