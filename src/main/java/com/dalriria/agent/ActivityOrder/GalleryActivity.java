/*
 * Shows a grid of goods photos taken from the shared lists in Common, where each tile overlays a
 * price, ordered quantity, stock amount, an info marker and optional "totals" badges read from
 * Common.goods_cursor at the goods row matching that photo. Tapping a photo returns RESULT_OK with
 * "goods_position" set to that row and closes the screen, while the previous/next branch buttons
 * return CHANGE_PARENT_RESULT with "new_parent". onCreate must load the number format and discount
 * preferences before the adapter binds any tile, since setPhoto reads them on every bind.
 * Get_Discount works on the shared good_price and good_discount fields, which setPhoto sets just
 * before the call and reads right after it. onResume closes the screen when tracking is on and gps
 * is not among the allowed location providers.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public final class GalleryActivity extends Activity {

	/**
	 * Built in onCreate with '.' as decimal separator and an apostrophe (char 39) as grouping
	 * separator, so 1234.5 is shown as 1'234.50.
	 */
	private DecimalFormat decimalFormat;

	/**
	 * Negative code kept apart from RESULT_OK and RESULT_CANCELED so the caller can tell a branch
	 * switch from a photo pick.
	 */
	protected static int CHANGE_PARENT_RESULT = -10001;

	private GridView gridView;
	/**
	 * Scratch values shared by setPhoto and Get_Discount; they hold meaning only during a single
	 * setPhoto call.
	 */
	private float good_discount;
	private float good_price;
	private boolean prefs_adiscount;
	private boolean prefs_disable_discount1;
	private boolean prefs_disable_discount2;
	private boolean prefs_pdiscount; // показывтаь цену со скидками
	private boolean prefs_phototree;

	/**
	 * Each item is a photo path in Common.photoList; the same index is the key into
	 * Common.positionList, which gives the goods cursor row.
	 */
	private final class mAdapter extends BaseAdapter {
		Context mContext;

		public mAdapter(Context context) {
			mContext = context;
		}

		@Override
		public final int getCount() {
			return Common.photoList.size();
		}

		@Override
		public final Object getItem(int position) {
			return Common.photoList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		// create or reuse a PhotoView for each item referenced by the Adapter
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			PhotoView view;
			// A recycled PhotoView keeps its children, listeners and colours, so setPhoto has to
			// reset everything it may have changed for an earlier item.
			if (convertView == null)
				view = new PhotoView(mContext, position);
			else
				view = (PhotoView) convertView;

			view.setPhoto(position);

			return view;
		}

		/**
		 * Overlays on the cropped photo: a centred colour band, the price at top right, a
		 * bottom-right column with quantity, amount and badge row, and the info icon at the
		 * top-left default position.
		 */
		private final class PhotoView extends RelativeLayout {
			Context view_context;
			ImageView photoImage;
			ImageView infoImage;
			TextView priceView;
			TextView quantityView;
			TextView amountView;

			LinearLayout linearLayout_totals;
			LinearLayout linearLayout_total2;
			LinearLayout lineLayout;

			PhotoView(Context context, int position) {
				super(context);
				view_context = context;
				photoImage = new ImageView(context);
				photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				photoImage.setLayoutParams(lp);
				addView(photoImage);

				linearLayout_total2 = new LinearLayout(context);
				// The band is at least as tall as a gallery image is wide.
				linearLayout_total2.setMinimumHeight(BitmapStatic.galleryImageWidth);

				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				lparams.addRule(RelativeLayout.CENTER_IN_PARENT);

				linearLayout_total2.setLayoutParams(lparams);

				addView(linearLayout_total2);

				priceView = new TextView(context);
				priceView.setTextColor(Common.color_red);
				priceView.setTextSize(Common.mainTextSize);
				RelativeLayout.LayoutParams trParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				trParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				priceView.setLayoutParams(trParams);

				addView(priceView);

				quantityView = new TextView(context);
				quantityView.setGravity(Gravity.RIGHT);
				quantityView.setTextColor(Common.color_red);
				quantityView.setTextSize(Common.quantityTextSize);

				// Shared by quantityView, amountView and the badge row so all three sit
				// right-aligned inside the vertical column.
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp2.gravity = Gravity.RIGHT;

				quantityView.setLayoutParams(lp2);

				amountView = new TextView(context);
				amountView.setTextColor(Common.color_green);
				amountView.setTextSize(Common.mainTextSize);
				amountView.setLayoutParams(lp2);

				lineLayout = new LinearLayout(context);
				lineLayout.setOrientation(LinearLayout.VERTICAL);
				RelativeLayout.LayoutParams ldParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ldParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				ldParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				lineLayout.setLayoutParams(ldParams);
				lineLayout.addView(quantityView);
				lineLayout.addView(amountView);

				linearLayout_totals = new LinearLayout(context);
				linearLayout_totals.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout_totals.setLayoutParams(lp2);
				lineLayout.addView(linearLayout_totals);

				addView(lineLayout);

				infoImage = new ImageView(context);
				infoImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				infoImage.setImageResource(R.drawable.info_small);
				addView(infoImage);

			}

			public final void setPhoto(int position) {
				File f = new File( Common.photoList.get(position));
				String fileName = "";
				// Only a thumbnail is loaded: the photo name with an "s" suffix, inside an "s/"
				// subfolder when toomanyphotos is set, e.g. /p/a.jpg becomes /p/a.jpgs or
				// /p/s/a.jpgs.
				if( BitmapStatic.toomanyphotos) fileName ="s/";
				fileName = f.getParent()+"/"+fileName + f.getName()+"s";
				
				if( new File(fileName).exists()) {
					fileName = f.getParent()+
							"/"+
							(BitmapStatic.toomanyphotos ? "s/":"")+
							f.getName()+"s";
					BitmapStatic.loadBitmap(fileName, photoImage, 2);
				} else {
					// Without a thumbnail file the shared default bitmap is shown instead.
					photoImage.setImageBitmap(BitmapStatic.defaultSmall);
				}
				

				// A grid index with no mapped row falls back to cursor row 0.
				Integer pos = Common.positionList.get(position);
				if (pos == null)
					pos = 0;
				// A new Intent and listener are made on every bind so a recycled tile returns the
				// row of its current item.
				final Intent data = new Intent();
				data.putExtra("goods_position", pos);

				photoImage.setClickable(true);
				photoImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						setResult(RESULT_OK, data);
						GalleryActivity.this.finish();
					}
				});

				good_price = 0;
				// The cursor is shared; it is moved here so every later cursor read in this method
				// refers to this goods row.
				Common.goods_cursor.moveToPosition(pos);
				int good_extid = Common.goods_cursor.getInt(Common.ci_extid);
		
				
				try {
					// A price text that does not parse leaves the price at 0.
					good_price = Float.valueOf(Common.textPrice[ pos]);
				} catch( Exception e) {};
				
				// With the discount preference off the stored price text is shown; otherwise the
				// price is recomputed from the cursor "price" column and the discounts.
				if (!prefs_pdiscount) {
					priceView.setText(decimalFormat.format(good_price));
				} else {

					float qnx = 0;
					try {
						// The quantity picks the quantity break in Get_Discount; unparsable text
						// counts as 0.
						qnx = Float.valueOf(Common.textQuantity[pos]);
					} catch (Exception e) {
					}
				
					
					good_price = (float) Common.goods_cursor.getFloat(Common.goods_cursor.getColumnIndex("price"));
					good_discount = Common.discount;

					Get_Discount(Common.goods_cursor.getInt(Common.ci_extid), qnx);

					if (good_discount != 0 || Common.dtype_discount1 != 0 || Common.dtype_discount2 != 0)
					{

						// Each type discount is added unless its disable preference is set, but it
						// is always added when the goods has no own discount.
						float tdsc = good_discount;
						
						{
							if (!prefs_disable_discount1 || (good_discount == 0))
								tdsc += Common.dtype_discount1;
							if (!prefs_disable_discount2 || (good_discount == 0))
								tdsc += Common.dtype_discount2;
						}

						// With price 200 and tdsc 10 the subtractive form gives 200*0.9 = 180,
						// while prefs_adiscount gives 200*100/110 ≈ 181.82.
						good_price = good_price * (prefs_adiscount ? (100 / (100 + tdsc)) : ((float) ((100 - (tdsc))/100)));

						priceView.setText(decimalFormat.format(good_price));
					} else {
						priceView.setText(decimalFormat.format(good_price));
					}
				}

				// The amount stays blank when its column is absent (index -1 or past the column
				// count) or the value is at most 0.009, which hides zeros and rounding leftovers.
				if (Common.ci_amount == -1 || (Common.ci_amount >= Common.goods_cursor.getColumnCount()) || Common.goods_cursor.getFloat(Common.ci_amount) <= 0.009)
					amountView.setText("");
				else
					amountView.setText(Common.goods_cursor.getString(Common.ci_amount));

				quantityView.setText(Common.textQuantity[pos]);

				// Cleared first so a recycled tile does not keep the previous item's info dialog.
				photoImage.setOnLongClickListener(null);

				// The info icon and the long-press dialog, titled with the goods name, appear only
				// when the info column exists and its text is not blank.
				if (Common.ci_good_info == -1)
					infoImage.setVisibility(View.GONE);
				else {
					String info = Common.goods_cursor.getString(Common.ci_good_info);
					if (info == null || info.trim().length() == 0)
						infoImage.setVisibility(View.GONE);
					else {
						infoImage.setVisibility(View.VISIBLE);
						final String name = Common.goods_cursor.getString(Common.ci_name);
						photoImage.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {

								new AlertDialog.Builder(GalleryActivity.this)
										.setTitle(name)
										.setMessage(info)
										.show();

								return true;
							}
						});
					}
				}

				// The totals decoration below is applied only when add_totals is positive.
				if (Common.add_totals <= 0)
					return;

				// Padding, frame colour, badges and band are reset here before this row decides
				// what to show.
				photoImage.setPadding(0, 0, 0, 0);
				((View) photoImage.getParent()).setBackgroundColor(0);
				linearLayout_totals.removeAllViews();

				linearLayout_total2.setVisibility(View.GONE);

				// Rows whose total goods id is zero or negative get no decoration.
				if (Common.goods_cursor.getInt(Common.ci_total_goods_id) <= 0)
					return;

				Integer total_color = Common.total_color1_map.get(good_extid);

				// The 5 px padding lets the parent's background show around the photo as a
				// coloured frame.
				if (total_color != null && total_color != 0) {
					photoImage.setPadding(5, 5, 5, 5);
					((View) photoImage.getParent()).setBackgroundColor(total_color);

				}

				total_color = Common.total_color2_map.get(good_extid);

				if (total_color != null && total_color != 0) {
					Drawable mBackground;
					// mutate() keeps the colour filter from changing other users of the same
					// drawable; a LightingColorFilter with multiply 0 and add total_color paints
					// the pattern in that colour.
					mBackground = getResources().getDrawable(R.drawable.repeatfon).mutate();
					mBackground.setColorFilter(new LightingColorFilter(0, total_color));
					linearLayout_total2.setBackground(mBackground);
					linearLayout_total2.setVisibility(View.VISIBLE);
				}

				String[] total_photos = Common.total_photo_map.get(good_extid);

				if (total_photos == null)
					return;
				// The array is read as triples: [i*3] a file in the photos folder and [i*3+1] the
				// message shown on tap; entries past the last full triple are ignored and missing
				// files are skipped.
				int totals = total_photos.length / 3;
				for (int i = 0; i < totals; i++) {
					if (!(new File(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + total_photos[i * 3])).exists())
						continue;
					
					ImageView bi = new ImageView(GalleryActivity.this);
					BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + total_photos[i * 3], bi, 1);

					final String info = total_photos[i * 3 + 1];
					bi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							new AlertDialog.Builder(GalleryActivity.this).setMessage(info).show();
						}
					});
					linearLayout_totals.addView(bi);

				}

			}
		}
	}

	/**
	 * The do/while(false) serves as a breakable block. The quantity breaks in MapDiscounts1 are
	 * scanned from the last entry back and the first whose threshold [2] is at most the quantity
	 * wins: with thresholds 0, 10, 50 and quantity 12, entry 10 applies. When [0] is positive, [1]
	 * is a fixed price; otherwise [1] is a discount.
	 */
	private final void Get_Discount(int extid, float quantity) {
		ArrayList<Float[]> float_list;
		boolean calculated = false;

		do {
			float_list = Common.MapDiscounts1.get(extid);

			if (float_list != null && float_list.size() > 0) {
				for (int size = float_list.size(); size > 0; size--) {
					Float[] float_array = float_list.get(size - 1);
					if (!(quantity >= float_array[2]))
						continue;

					if (float_array[0] > 0.0000)
						good_price = float_array[1];
					else
						good_discount = float_array[1];
					calculated = true;
					break;
				}
			}

			if (calculated)
				break;

			// Fallback triple: in price mode [1] replaces the price when positive and different,
			// otherwise the price is raised to the minimum [2]; in discount mode [1] replaces the
			// discount when non-zero and different, otherwise the discount is capped at [2].
			Float[] float_discount = Common.MapDiscounts0.get(extid);

			if (float_discount == null)
				break;

			if (float_discount[0] > 0.0000) {

				if (float_discount[1] > 0.0000 && good_price != float_discount[1])
					good_price = float_discount[1];
				else if (good_price < float_discount[2]) // цена не ниже минимальной
					good_price = float_discount[2];
			} else {

				if (float_discount[1] != 0 && good_discount != float_discount[1])
					good_discount = float_discount[1];
				else if (good_discount > float_discount[2]) // скидка не выше максимальной
					good_discount = float_discount[2];
			}
		} while (false);

		return;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator((char) 39);
		decimalFormat = new DecimalFormat("#,##0.00", dfs);
		
	       // The default result, so leaving with Back reports RESULT_CANCELED.
	       setResult(RESULT_CANCELED);

	        if( BitmapStatic.goodsPhotosFolder==null) BitmapStatic.initPhotos();		
		
		// The dialog closes the screen once dismissed, and tapping its icon, found through the
		// framework "icon" id, dismisses it; onCreate itself carries on, and the folder is created
		// below.
		if(!BitmapStatic.goodsPhotosFolder.exists())
	        {
			final AlertDialog adialog =  (new AlertDialog.Builder(this))
					.setCancelable(true)
					.setIcon(R.drawable.back)
					.setTitle("Ошибка:")
					.setMessage("Не найдена папка с фотографиями!")
					.show();
			
			adialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
			
					GalleryActivity.this.finish();
					
				}});

			
            adialog.findViewById(
                    adialog.getContext().getResources().getIdentifier("icon", "id", "android")
            ).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					adialog.dismiss();
					
				}});
	        }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs_pdiscount = prefs.getBoolean(getString(R.string.prefs_pdiscount), false);
		prefs_adiscount = prefs.getBoolean(getString(R.string.prefs_adiscount), false);
		prefs_disable_discount1 = prefs.getBoolean(getString(R.string.prefs_disable_discount1), false);
		prefs_disable_discount2 = prefs.getBoolean(getString(R.string.prefs_disable_discount2), false);
		prefs_phototree= prefs.getBoolean(getString(R.string.prefs_phototree),false);
		
		
		if (!BitmapStatic.goodsPhotosFolder.exists())
			BitmapStatic.goodsPhotosFolder.mkdirs();

		gridView = (GridView) findViewById(R.id.gridView_gallery);

		gridView.setAdapter(new mAdapter(this));

		// Scrolls to the grid index whose mapped row equals the requested goods_position; indexOf
		// gives -1 when no index maps to it.
		gridView.setSelection(Common.positionList.indexOf(getIntent().getIntExtra("goods_position", 0)));
		
        // Branch buttons need the photo-tree preference and an order screen; -1 means no branch on
        // that side, and a button is shown only when a goods row with that extid has a name.
        if( prefs_phototree && Common.orderActivity!=null) {
        	final int prevBranch=Common.orderActivity.prevPhotoBranch();
    		if (prevBranch!=-1) {
    			SQLiteDatabase database = mdbOpenHelper.getInstance(this).getReadableDatabase();	
    			
    			Cursor c=database.rawQuery("SELECT name FROM goods WHERE extid="+prevBranch,null);
    			if(c.moveToFirst())
    			{
    				findViewById(R.id.prevBranchButton).setVisibility(View.VISIBLE);

    				((TextView)findViewById(R.id.prevBranchButton)).setText(c.getString(0));
    			findViewById(R.id.prevBranchButton).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data =new Intent();
						data.putExtra("new_parent", prevBranch);
						// The caller receives the branch extid in "new_parent" together with this
						// result code.
						GalleryActivity.this.setResult( CHANGE_PARENT_RESULT, data);
					GalleryActivity.this.finish();
					}
				});
    			
    			}
    			c.close();
    		}
    		
    		final int nextBranch=Common.orderActivity.nextPhotoBranch();
    		if (nextBranch!=-1) {
    			SQLiteDatabase database = mdbOpenHelper.getInstance(this).getReadableDatabase();	
    			
    			Cursor c=database.rawQuery("SELECT name FROM goods WHERE extid="+nextBranch,null);
    			if(c.moveToFirst())
    			{
    				findViewById(R.id.nextBranchButton).setVisibility(View.VISIBLE);

    				((TextView)findViewById(R.id.nextBranchButton)).setText(c.getString(0));
    			
    			findViewById(R.id.nextBranchButton).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent data =new Intent();
						data.putExtra("new_parent", nextBranch);
						GalleryActivity.this.setResult( CHANGE_PARENT_RESULT, data);
					GalleryActivity.this.finish();
					}
				});
    			
    			
    			}
    			c.close();
    			
    		}
        }

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// With tracking on, the screen closes as soon as gps is missing from the allowed
		// providers, checked on every resume.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false))
		{
			String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!locationProviders.contains("gps"))
				GalleryActivity.this.finish();
		}

	}

	
}
