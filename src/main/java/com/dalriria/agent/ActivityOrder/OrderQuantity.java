/*
 * Runs a full-screen editor for one goods line of an order: quantity, and where allowed price,
 * discount, unit, project or price list, note text and order-report data, each saved as one row in
 * temp_orders_goods. The goods list is shared through the static Common.goods_cursor and parallel
 * Common arrays (textQuantity, textPrice, textDiscount, textSum, units, textProfit, textUpcount)
 * indexed by goods_position. fillForm loads the current position from those arrays and the
 * database into the views. The text watchers and fillPriceDiscount recompute the shown price, and
 * SaveResult validates the entries and writes them back to both the arrays and the table. onCreate
 * wires the on-screen keypad and reads every extra and preference before its final fillForm call.
 * Paging to another good in photo mode, or leaving through back or OK, calls SaveResult before
 * goods_position changes.
 */
package com.dalriria.agent.ActivityOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalriria.agent.Common;
import com.dalriria.agent.Photo.BitmapStatic;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Edits one goods position at a time; goods_position selects the row of Common.goods_cursor and
 * the index into every Common cache array, and photo mode can move it to other goods without
 * leaving the screen.
 */
public final class OrderQuantity extends Activity {
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: gallery
	 * returns a goods position or a group change, camera writes to imageFile.
	 */
	private final int CALLED_GALLERY_ACTIVITY = 102;
	private final int CALLED_PHOTO_ACTIVITY = 103;

	/**
	 * Each good has at most one row here, because SaveResult deletes by good before inserting.
	 */
	private final String TEMP_TABLE = "temp_orders_goods";
	/**
	 * Reused for every save; SaveResult clears it first so no column from an earlier good leaks
	 * into the next insert.
	 */
	private final ContentValues contvalues = new ContentValues();
	/**
	 * Scratch buffer for the extra-discount caption built in onCreate; reset with setLength(0)
	 * before use.
	 */
	private final StringBuilder stringBuilder = new StringBuilder();
	
	private EditText editText_dialogQuantity;
	/**
	 * The field the on-screen keypad types into; the touch listener switches it, and it starts as
	 * the quantity field.
	 */
	private EditText editText_InEditMode;

	/**
	 * Display formats: roundFormat ("#.##") has no grouping, so its text parses back with
	 * Float.parseFloat and goes into caches; decimalFormat groups with an apostrophe, e.g. 12345.5
	 * gives "12'345.50", so its text is stripped of apostrophes before parsing.
	 */
	private DecimalFormat roundFormat;
	private DecimalFormat decimalFormat;
	/**
	 * decimalFormatQ prints quantities with at most toround decimals; decimalFormatP prints
	 * percentages and history prices with at most two.
	 */
	private DecimalFormat decimalFormatQ;
	private DecimalFormat decimalFormatP;
	private SQLiteOpenHelper db;
	/**
	 * Id of the selected unit; 0 is the base unit. It is stored in the unit column and in
	 * Common.units.
	 */
	private int unit = 0;
	/**
	 * Parallel unit arrays built by fillForm: index 0 is always the base unit with multiplier 1,
	 * the rest come from goods_units. unitmultiplier is reset to {1} for goods without units so
	 * index 0 stays valid.
	 */
	private int[] unitid;
	private CharSequence[] unitname;
	private float[] unitmultiplier;
	/**
	 * Maximum number of decimals allowed in a quantity; also passed to Common.getQuantity when the
	 * typed text is parsed.
	 */
	private short toround;
	/**
	 * Position of the selected unit in the unit arrays; every price and minimum-quantity check
	 * scales by unitmultiplier[unit_index].
	 */
	private int unit_index = 0;
	private boolean prefs_unitorder;
	private boolean prefs_radiounit;
	private boolean prefs_amizian;
	private boolean prefs_dnrapc;
	private boolean prefs_notbaseunit;
	private boolean prefs_profit;
	private boolean prefs_ignore_minq;
	/**
	 * True while quantityTextWatcher is attached to the quantity field; fillForm uses it to attach
	 * the watcher only once and to detach it for goods without quantity tiers.
	 */
	private boolean addQuantityListener = false;
	private boolean prefs_adiscount;
	private boolean prefs_filldiscount;
	private boolean prefs_discountwithlimit;
	private TextWatcher quantityTextWatcher;
	private boolean prefs_retpercent;
	private short base_price;
	private int client_extid;
	private int contract_extid;
	private int firm_extid;
	private int magazin_extid;
	private long order_id;
	/**
	 * Set by fillForm: price_limit is a minimum price, discount_limit a maximum discount
	 * percentage; a discount_limit of 0 makes the discount read-only.
	 */
	private float price_limit;
	private float discount_limit;
	private boolean grant_price;
	private boolean grant_discount;
	private int goods_parent;
	private int goods_position;
	private float good_price;
	private float good_discount;
	private float good_upcount;
	private double good_profit = 0;
	private boolean prefs_total_quantity;
	private float good_amount;
	/**
	 * Quantity tiers for the current good from Common.MapDiscounts1: [0] > 0 marks a fixed price
	 * tier, [1] is the price or percent, [2] is the threshold in base units.
	 */
	private ArrayList<Float[]> discount_list;
	private View.OnTouchListener editText_OnTouchListener;
	private EditText editText_dialogPrice;
	private TextView textView_dialogPrice;
	private TextView textView_dialogDiscount;
	private TextView textView_dialogPriceDiscountless;
	private TextView textView_dialogDiscountText;
	private EditText editText_dialogDiscount;
	private TextView textView_dialogDiscountLast;
	private TextView textView_dialogQuantityProfit;
	/**
	 * Parallel arrays of project ids and names offered by the project dialog; fillForm replaces
	 * them for each good.
	 */
	private int[] projectsArray0;
	private String[] projectsArray1;
	private TextView textView_projectValue;
	private boolean prefs_use_order_report;
	private EditText editText_dialogReportAmount;
	private EditText editText_dialogReportFacing;
	private EditText editText_dialogReportPrice;
	private int project_extid = 0;
	private boolean prefs_showprofitsum;
	private boolean prefs_order_project;
	/**
	 * Per-unit price derived from the cached sum and quantity when prefs_goods3 is on; SaveResult
	 * then computes the sum from it instead of from good_price.
	 */
	private double start_price;
	/**
	 * File names of report photos for the current good; fillForm reloads it from Common.reportMap,
	 * the camera result appends to it, and SaveResult stores it from index 3 of the report array.
	 */
	private final ArrayList<String> photoList = new ArrayList<>();
	/**
	 * True while the photo pager replaces the keypad.
	 */
	private boolean photo_mode;
	private TextView textView_dialogQuantityAction;
	private boolean prefs_checkstock;
	private float dtype_discount1;
	private float dtype_discount2;
	private boolean prefs_disable_discount1;
	private boolean prefs_disable_discount2;
	private boolean prefs_goods3;
	/**
	 * Number of pager pages, fixed when the pager is built; the adapter and the arrows read it.
	 */
	private int COUNT_PHOTOS;
	private ViewPager mPager;
	private Intent takePictureIntent;
	private File photoDir;
	private File imageFile;
	private boolean prefs_quantity_info;
	private int good_extid;
	/**
	 * Price list chosen for the current good; when positive, SaveResult writes it into the project
	 * column instead of project_extid.
	 */
	private int good_pricelist = 0;
	private int[] pricelistsArray0;
	private String[] pricelistsArray1;
	/**
	 * Minimum quantity and required multiple, both in base units, read from goods_minq; 0 disables
	 * each check.
	 */
	private float minq = 0;
	private float min_box = 0;
	/**
	 * Whether the good shown at start has a photo file; it enables the gallery controls for the
	 * whole screen.
	 */
	private boolean exists_photo = false;
	/**
	 * Set once the gallery has returned to this screen; only after that do Cancel and OK go back
	 * to the gallery instead of closing.
	 */
	private boolean gallery_result = false;
	/**
	 * Scratch value shared by the keypad listeners; it is overwritten on every tap.
	 */
	private CharSequence charSequence;
	private int pricelist_extid;
	/**
	 * Caller's switch for unit support; units are used only if both this and the good's own
	 * useunits column are set.
	 */
	private boolean useunits;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_quantity);
		
		// startService throws IllegalStateException when the platform refuses a start; the screen
		// continues without the GPS service.
		try {
			// пробуем запустить сервис записи GPS
			startService(new Intent(this, gpsHandler.class));
		} catch (IllegalStateException ignored) {}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Both formats share the '.' decimal point so their output parses back with
		// Float.parseFloat. The grouping separator is set only after roundFormat is built, and its
		// pattern has no grouping anyway.
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		roundFormat = new DecimalFormat("#.##", decimalFormatSymbols);
		decimalFormatSymbols.setGroupingSeparator('\'');
		decimalFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);

		// Holds a pending quantity operation as typed, operator first and operand after, e.g.
		// "+12"; empty means digits go straight into the edited field.
		textView_dialogQuantityAction = findViewById(R.id.textView_dialogQuantityAction);
		textView_dialogQuantityAction.setText("");

		// In quantity mode an operator tap only starts a pending operation (replacing any earlier
		// one) when a quantity exists. In discount mode "-" puts a minus in front of the text, so
		// "5" becomes "-5" and a lone "-" is cleared, while "+" removes a leading minus, so "-5"
		// becomes "5". Price and report fields ignore operators.
		class OperatorListener implements View.OnClickListener {
			private String action;

			@Override
			public final void onClick(View view) {
				if (editText_InEditMode == editText_dialogQuantity) {
					if (editText_dialogQuantity.getText().length() > 0)
						textView_dialogQuantityAction.setText(((Button)view).getText());
				} else if (editText_InEditMode == editText_dialogDiscount) {
					action = ((Button) view).getText().toString();
					String in = editText_InEditMode.getText().toString();
					if(action.equals("-")) {
						editText_InEditMode.setText(in.equals("-") ? "" : action + in);
					} else if(action.equals("+") && in.length() > 0 && in.substring(0, 1).equals("-")) {
						editText_InEditMode.setText(in.length() == 1 ? "" : in.substring(1));
					}
				}
			}
		}

		OperatorListener operatorListener = new OperatorListener();
		findViewById(R.id.buttonPlus_dialogQuantity).setOnClickListener(operatorListener);
		findViewById(R.id.buttonMinus_dialogQuantity).setOnClickListener(operatorListener);
		findViewById(R.id.buttonMultiply_dialogQuantity).setOnClickListener(operatorListener);
		findViewById(R.id.buttonDivide_dialogQuantity).setOnClickListener(operatorListener);
		
		// Digits go into the pending operand when an operation is pending, otherwise they are
		// appended to whichever field is in edit mode.
		class NumberListener implements View.OnClickListener {
			@Override
			public final void onClick(View view) {
				charSequence = ((Button) view).getText();
				if (textView_dialogQuantityAction.getText().length() > 0) {
					textView_dialogQuantityAction.append(charSequence);
				} else {
					editText_InEditMode.getText().append(charSequence);
				}
			}
		}

		NumberListener numberListener = new NumberListener(); 
		findViewById(R.id.button1_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button2_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button3_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button4_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button5_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button6_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button7_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button8_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button9_dialogQuantity).setOnClickListener(numberListener);
		findViewById(R.id.button0_dialogQuantity).setOnClickListener(numberListener);
		
		// Backspace trims the pending operation first, the operator included, and only then the
		// edited field.
		findViewById(R.id.buttonBackspace_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				charSequence = textView_dialogQuantityAction.getText();
				if (charSequence.length() > 0) {
					textView_dialogQuantityAction.setText(charSequence.subSequence(0, charSequence.length() - 1));
				} else {
					int calcPoz = editText_InEditMode.getText().length();
					if (calcPoz > 0)
						editText_InEditMode.getText().delete(calcPoz - 1, calcPoz);
				}
			}
		});
		// Applies the pending operation to the quantity field, whatever field is in edit mode. It
		// needs an operator and at least one digit; an unparseable or zero operand just clears the
		// pending text. Subtraction stops at zero: 10 with "-12" gives 0, with "*3" gives 30, and
		// with "/3" and toround 2 gives "3.33".
		findViewById(R.id.buttonEqually_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				charSequence = textView_dialogQuantityAction.getText();
				if (charSequence.length() < 2)
					return;
				char operator = charSequence.charAt(0);
				Float current = Common.getQuantity(editText_dialogQuantity.getText().toString(), toround);
				Float number;
				try {
					number = Float.valueOf(charSequence.subSequence(1, charSequence.length()).toString());
				} catch (Exception e) {
					number = 0f;
				}
				if (number != 0) {
					if ((operator == '+')) {
						editText_dialogQuantity.setText(decimalFormatQ.format(current + number));
					} else if ((operator == '-')) {
						editText_dialogQuantity.setText(decimalFormatQ.format(current < number ? 0 : current - number));
					} else if ((operator == '*')) {
						editText_dialogQuantity.setText(decimalFormatQ.format(current * number));
					} else if ((operator == '/')) {
						editText_dialogQuantity.setText(decimalFormatQ.format(current / number));
					}
				}
				textView_dialogQuantityAction.setText("");			
			}
		});

		// Extras from the caller that fix the order context: client, contract, shop, firm, order
		// id and the good's group. pricelist_extid and firm_extid are read with getShort, so the
		// caller puts them as short values.
		Bundle extras = getIntent().getExtras();
		goods_parent = extras.getInt("goods_parent");
		client_extid = extras.getInt("client_extid");
		contract_extid = extras.getInt("contract_extid");
		magazin_extid = extras.getInt("magazin_extid");
		pricelist_extid = extras.getShort("pricelist_extid");
		firm_extid = extras.getShort("firm_extid");
		order_id = extras.getLong("order_id");
		
		// обработка нажатия кнопки отмены
		findViewById(R.id.buttonCancel_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			// если работаем в старом режиме, по нажатию на отмену закрываем экран, в новом - переходим в галлерею
			@Override
			public final void onClick(View view) {
				// Cancel does not save. When the good has a photo, the gallery has already
				// returned once and the gallery-main preference is on, it rebuilds the photo list
				// of all goods and reopens the gallery on this good; otherwise it closes with no
				// animation.
				if (exists_photo && gallery_result && PreferenceManager.getDefaultSharedPreferences(OrderQuantity.this).getBoolean(getString(R.string.prefs_gallerymain), false)) {
					// заполняем списки фотографий и позиций
					Common.photoList.clear();
					Common.positionList.clear();
					// Walks the whole goods cursor and keeps only rows whose photo file exists;
					// positionList maps each gallery page back to its cursor row. onCreate has
					// already closed the screen when the cursor is empty.
					Common.goods_cursor.moveToFirst();
					do {
						int position = Common.goods_cursor.getPosition();
						String photo = Common.goods_cursor.getString(Common.ci_photo);
						if (photo.length() > 0) {
							File file = new File(BitmapStatic.goodsPhotosFolder, photo);
							if (file.exists()) {
								Common.photoList.add(file.getAbsolutePath());
								Common.positionList.add(position);
							}
						}
					} while (Common.goods_cursor.moveToNext());

					Intent intent = new Intent(OrderQuantity.this, GalleryActivity.class);
					intent.putExtra("goods_position", goods_position);
					startActivityForResult(intent, CALLED_GALLERY_ACTIVITY);
				} else {
					finish();
					overridePendingTransition(0, 0);
				}
			}
		});
		// обработка нажатия кнопки ОК
		findViewById(R.id.buttonOK_dialogQuantity).setOnClickListener(new View.OnClickListener() {
			// если работаем в старом режиме, по нажатию на ОК сохраняем и закрываем экран, в новом - сохраняем и переходим в галлерею
			@Override
			public final void onClick(View view) {
				// OK follows the same rule as Cancel but saves first; if SaveResult refuses the
				// entry, the screen stays open. Otherwise onBackPressed saves and closes.
				if (exists_photo && gallery_result && PreferenceManager.getDefaultSharedPreferences(OrderQuantity.this).getBoolean(getString(R.string.prefs_gallerymain), false)) {
					// сначала пытаемся сохранить данные
					if (SaveResult()) {
						// заполняем списки фотографий и позиций
						Common.photoList.clear();
						Common.positionList.clear();
						Common.goods_cursor.moveToFirst();
						do {
							int position = Common.goods_cursor.getPosition();
							String photo = Common.goods_cursor.getString(Common.ci_photo);
							if (photo.length() > 0) {
								File file = new File(BitmapStatic.goodsPhotosFolder, photo);
								if (file.exists()) {
									Common.photoList.add(file.getAbsolutePath());
									Common.positionList.add(position);
								}
							}
						} while (Common.goods_cursor.moveToNext());

						Intent intent = new Intent(OrderQuantity.this, GalleryActivity.class);
						intent.putExtra("goods_position", goods_position);
						startActivityForResult(intent, CALLED_GALLERY_ACTIVITY);
					}
				} else {
					onBackPressed();
				}
			}
		});

		// обработка касания экрана для ввода цены/скидки
		editText_OnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Touching a field moves the keypad to it: the previous field loses its highlight,
				// and every field except quantity gets a dark blue background. Returning true
				// consumes the touch, so the field's own touch handling does not run and input
				// comes from the on-screen keypad.
				if (editText_InEditMode != null)
					editText_InEditMode.setBackgroundColor(Common.color_blind);
				editText_InEditMode = (EditText) view;
				editText_InEditMode.requestFocus();
				if (editText_InEditMode != editText_dialogQuantity)
					editText_InEditMode.setBackgroundColor(Common.color_darkblue);
				return true;
			}
		};
		
		// обработка ввода количества
		editText_dialogQuantity = findViewById(R.id.editText_dialogQuantity);
		// Quantity is the default target of the keypad and has no highlight.
		editText_dialogQuantity.setOnTouchListener(editText_OnTouchListener);
		editText_InEditMode = editText_dialogQuantity;
		editText_InEditMode.requestFocus();
		// Attached by fillForm only when the good has quantity tiers. On every quantity change it
		// converts the quantity to base units, picks the highest tier whose threshold it reaches,
		// and either applies that tier or restores the manual or cached price and discount.
		quantityTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged ( CharSequence s, int start, int count, int after){

			}

			@Override
			public void onTextChanged ( CharSequence s, int start, int before, int count){

			}

			@Override
			public void afterTextChanged (Editable s)
			{
				float quantity;
				try {
					quantity = Float.parseFloat(s.toString());
				} catch (Exception e) {
					quantity = 0;
				}
				// Tiers are in base units: 2 units with multiplier 12 count as 24. An empty or
				// unparseable field counts as 0 and selects no tier.
				if (unit > 0)
					quantity = quantity * unitmultiplier[unit_index];
				// ищем в списке последний элемент, порог которого не больше введенного количества
				int indexcnt = -1;
				// The loop keeps the last index whose threshold is reached; with thresholds 10 and
				// 50, a quantity of 24 selects index 0 and 60 selects index 1.
				if (quantity > 0 && discount_list != null && discount_list.size() > 0) {
					for (int x = 0; x < discount_list.size(); x++)
						if (quantity >= (discount_list.get(x))[2])
							indexcnt = x;
				}
				// подходящий элемент не найден
				if (indexcnt == -1) {
					// Below every tier, the price and discount come back from the editable fields,
					// then the cached text, then the cursor columns, before fillPriceDiscount
					// redraws them.
					if (grant_price) {
						try {
							good_price = Float.parseFloat(editText_dialogPrice.getText().toString());
							// A price typed for a non-base unit is converted back to base units
							// and rounded to two decimals through roundFormat. If the text does
							// not parse, the cached text is used, then the cursor column.
							if (unit > 0)
								good_price = Float.parseFloat(roundFormat.format(good_price / unitmultiplier[unit_index]));
						} catch (Exception e) {
							try {
								good_price = Float.parseFloat(Common.textPrice[goods_position]);
							} catch (Exception e1) {
								if (Common.goods_cursor.getPosition() != goods_position)
									Common.goods_cursor.moveToPosition(goods_position);
								good_price = Common.goods_cursor.getFloat(Common.ci_price);
							}
						}
					}
					// Same three-step fallback for the discount: field text, then
					// Common.textDiscount, then the cursor column.
					if (grant_discount) {
						try {
							good_discount = Float.parseFloat(editText_dialogDiscount.getText().toString());
						} catch (Exception e) {
							try {
								good_discount = Float.parseFloat(Common.textDiscount[goods_position]);
							} catch (Exception e1) {
								if (Common.goods_cursor.getPosition() != goods_position)
									Common.goods_cursor.moveToPosition(goods_position);
								good_discount = Common.goods_cursor.getFloat(Common.ci_discount);
							}
						}
					}
					
					fillPriceDiscount();				
				} else {
					// при скидке по количеству ручной ввод цены и скидки недоступен
					if (editText_dialogPrice.getVisibility() == View.VISIBLE) {
						// A reached tier fixes price or discount, so the editable fields are
						// swapped for read-only text.
						editText_dialogPrice.setVisibility(View.GONE);
						textView_dialogPrice.setVisibility(View.VISIBLE);
					}
					if (editText_dialogDiscount.getVisibility() == View.VISIBLE) {
						editText_dialogDiscount.setVisibility(View.GONE);
						textView_dialogDiscount.setVisibility(View.VISIBLE);
					}
					Float[] dvalues = discount_list.get(indexcnt);
					// A tier with [0] > 0 sets a fixed base-unit price and drops the discount;
					// otherwise [1] is a percent applied to the cursor price.
					if (dvalues[0] > 0) {
						//новый тип скидки (цена)
						good_price = dvalues[1];
						good_discount = 0;
						textView_dialogDiscountText.setText("");
						textView_dialogDiscount.setText("");
					} else {
						//новый тип скидки (проценты)
						good_discount = dvalues[1];
						if (Common.goods_cursor.getPosition() != goods_position)
							Common.goods_cursor.moveToPosition(goods_position);
						good_price = Common.goods_cursor.getFloat(Common.ci_price);
						textView_dialogDiscountText.setText("% скидки:");
						textView_dialogDiscount.setText(roundFormat.format(good_discount));
					}
					
					//расчет цены
					float distype = good_discount + (prefs_disable_discount1 && good_discount != 0 ? 0 : (dtype_discount1)) + (prefs_disable_discount2 && good_discount != 0 ? 0 : (dtype_discount2));
					// The discounted price adds the good's discount to the two extra discounts,
					// each of which is dropped when its disable flag is set and the good's own
					// discount is nonzero. With 5% plus 3%: price 100 shows 92.00; with
					// prefs_adiscount it shows 100 × 100/108 = 92.59.
					float tmp3 = prefs_adiscount ? (100f)/(100 + distype) : (100 - distype)/100f;
					textView_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index] * tmp3));
				}
				
				// The margin label shows profit minus discount, e.g. 20 and 5 give "15%"; it is
				// not cleared here when good_profit is 0.
				if(good_profit > 0) {
					textView_dialogQuantityProfit.setText(decimalFormatP.format(good_profit - good_discount) + "%");
				}
			}
		};
		
		// обработка ввода цены
		textView_dialogPrice = findViewById(R.id.textView_dialogPrice);
		// The price is shown either in editable form or as text; fillPriceDiscount and the tier
		// watcher swap the two.
		editText_dialogPrice = findViewById(R.id.editText_dialogPrice);
		textView_dialogPriceDiscountless = findViewById(R.id.textView_dialogPriceDiscountless);
		// Price list id used for the minimum price in fillForm and for profit in SaveResult; 0
		// disables both.
		base_price = extras.getShort("base_price");

		// The assignment stores the caller's grant and tests it; only when price editing is
		// granted does the price field get a watcher.
		if (grant_price = extras.getBoolean("grant_price")) {
			editText_dialogPrice.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after){
				}

				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count){
				}

				@Override
				public void afterTextChanged (Editable s) {
					// A typed price is per selected unit and is stored per base unit: 120 for a
					// unit of 12 becomes 10. Unparseable text falls back to the cached price, then
					// the cursor.
					try {
						good_price = Float.parseFloat(s.toString());
						if (unit > 0)
							good_price = Float.parseFloat(roundFormat.format(good_price / unitmultiplier[unit_index]));
					} catch (Exception e) {
						//если не смогли преобразовать.
						try {
							good_price = Float.parseFloat(Common.textPrice[goods_position]);
						} catch (Exception e1) {
							//если и здесь не смогли преобразовать берем из базы
							if (Common.goods_cursor.getPosition() != goods_position)
								Common.goods_cursor.moveToPosition(goods_position);
							good_price = Common.goods_cursor.getFloat(Common.ci_price);
						}
					}
					// The toast is only a warning: it shows when the price is below price_limit or
					// less than 0.01 above it, so 50.00 against a limit of 50 also warns.
					// SaveResult enforces the limit.
					if (good_price - price_limit < 0.01) {
						Toast.makeText(OrderQuantity.this, "Цена ниже минимальной!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
				
		// обработка ввода скидки
		textView_dialogDiscountText = findViewById(R.id.textView_dialogDiscountText);
		// Discount views: the editable field, its read-only twin, the label, and the last discount
		// given to this client.
		textView_dialogDiscount = findViewById(R.id.textView_dialogDiscount);
		editText_dialogDiscount = findViewById(R.id.editText_dialogDiscount);
		textView_dialogDiscountLast = findViewById(R.id.textView_dialogDiscountLast);
		// Only a granted discount gets a watcher; it reparses the discount with the same fallbacks
		// as the price.
		if (grant_discount = extras.getBoolean("grant_discount")) {
			editText_dialogDiscount.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after){
				}

				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count){
				}

				@Override
				public void afterTextChanged (Editable s) {
					try {
						good_discount = Float.parseFloat(s.toString());
					} catch (Exception e) {
						try {
							//если не смогли преобразовать, берем из хеша
							good_discount = Float.parseFloat(Common.textDiscount[goods_position]);
						} catch (Exception e1) {
							//если и здесь не смогли преобразовать берем из базы
							if (Common.goods_cursor.getPosition() != goods_position)
								Common.goods_cursor.moveToPosition(goods_position);
							good_discount = Common.goods_cursor.getFloat(Common.ci_discount);
						}
					}
					// A discount above the limit is cut to the limit and written back; the setText
					// re-enters this watcher with the clamped value, which no longer exceeds the
					// limit, so the recursion stops after one round.
					if (good_discount > discount_limit) {
						good_discount = discount_limit;
						editText_dialogDiscount.setText(roundFormat.format(good_discount));
						Toast.makeText(OrderQuantity.this, "Превышен допустимый предел скидки!", Toast.LENGTH_SHORT).show();
					}
					//цена без скидки
					if (prefs_filldiscount) {
						// With the fill-discount preference the undiscounted price of the selected
						// unit is shown next to the discounted one, and only when a discount
						// exists.
						if(good_discount == 0) {
							textView_dialogPriceDiscountless.setVisibility(View.GONE);
						} else {
							textView_dialogPriceDiscountless.setText(decimalFormat.format(good_price * unitmultiplier[unit_index]));
							textView_dialogPriceDiscountless.setVisibility(View.VISIBLE);
						}
					}

					//цена с учетом скидки
					if(!grant_price) {
						// The discounted price is recomputed here only when the price is not
						// editable, because an editable price field shows the price as typed.
						float distype = good_discount + (prefs_disable_discount1 && good_discount != 0 ? 0 : (dtype_discount1)) + (prefs_disable_discount2 && good_discount != 0 ? 0 : (dtype_discount2));
						float tmp3 = prefs_adiscount ? (100f)/(100 + distype) : (100 - distype)/100f;
						textView_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index] * tmp3));
					}

					// The margin label follows every discount change, e.g. profit 20 with discount
					// 7.5 shows "12.5%".
					if(good_profit > 0) {
						textView_dialogQuantityProfit.setText(decimalFormatP.format(good_profit - good_discount) + "%");
					}
				}
			});
		}
				
		// Extra discounts from the caller apply to every good of this order; the disable flags
		// drop each one when the good has its own discount.
		dtype_discount1 = extras.getFloat("dtype_discount1");
		dtype_discount2 = extras.getFloat("dtype_discount2");
		prefs_disable_discount1 = extras.getBoolean("prefs_disable_discount1");
		prefs_disable_discount2 = extras.getBoolean("prefs_disable_discount2");
		stringBuilder.setLength(0);
		// Builds the caption as "скидка: " followed by each nonzero extra discount as name and
		// percent, joined by " + "; nothing is shown when both are 0.
		if (dtype_discount1 != 0) {                                                                                                           
			if(stringBuilder.length() > 0)
				stringBuilder.append(" + ");
			else stringBuilder.append("скидка: ");
			stringBuilder.append(extras.getString("dtype_name1"));
			stringBuilder.append(" ");
			stringBuilder.append(roundFormat.format(dtype_discount1));
			stringBuilder.append("%");
		}
		if (dtype_discount2 != 0) {
			if(stringBuilder.length() > 0)
				stringBuilder.append(" + ");
			else stringBuilder.append("скидка: ");
			stringBuilder.append(extras.getString("dtype_name2"));
			stringBuilder.append(" ");
			stringBuilder.append(roundFormat.format(dtype_discount2));
			stringBuilder.append("%");
		}
		if(stringBuilder.length() > 0) {
			((TextView)findViewById(R.id.textView_discount12)).setText(stringBuilder.toString());
			((TextView)findViewById(R.id.textView_discount12)).setVisibility(View.VISIBLE);
		}
		
		// Read before the quantity formatter, which uses it for its fraction digits.
		toround = extras.getShort("toround");
		
		// No grouping, so the output parses back as a number; with toround 0 a value of 2.7 prints
		// as "3".
		decimalFormatQ = new DecimalFormat("", decimalFormatSymbols);
		decimalFormatQ.setGroupingUsed(false);
		decimalFormatQ.setMaximumFractionDigits(toround);
		decimalFormatQ.setMinimumIntegerDigits(1);
		
		decimalFormatP = new DecimalFormat("", decimalFormatSymbols);
		decimalFormatP.setGroupingUsed(false);
		decimalFormatP.setMaximumFractionDigits(2);
		decimalFormatP.setMinimumIntegerDigits(1);

		//точка
		if (toround == 0 && !grant_price && !grant_discount)
			findViewById(R.id.buttonPoint_dialogQuantity).setVisibility(View.GONE);
		else
			findViewById(R.id.buttonPoint_dialogQuantity).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					// The point key is hidden only when quantity is whole and neither price nor
					// discount can be edited. It adds at most one '.' to the pending operand, or
					// to the edited field when nothing is pending.
					charSequence = ".";
					if (textView_dialogQuantityAction.getText().length() == 0) {
						if (!editText_InEditMode.getText().toString().contains(charSequence))
							editText_InEditMode.getText().append(".");
					} else {
						if (!textView_dialogQuantityAction.getText().toString().contains(charSequence))
							textView_dialogQuantityAction.append(charSequence);
					}
				}
			});
		
		// Shared database helper used for every query and write on this screen.
		db = mdbOpenHelper.getInstance(this);

		// The screen cannot work without a loaded goods list and a valid position, so it closes
		// before reading any column.
		if (Common.goods_cursor == null || Common.goods_cursor.getCount() == 0) {
			finish();
			return;
		}
		// получаем позицию обрабатываемого товара в списке
		goods_position = extras.getInt("goods_position");
		if (goods_position < 0 || goods_position >= Common.goods_cursor.getCount()) {
			finish();
			return;
		}
		// наводимся на товар, проверяем наличие в базе
		try {
			// Moving the shared cursor is needed before any read; fewer than five columns is
			// treated as an invalid goods cursor.
			if (Common.goods_cursor.getPosition() != goods_position)
				Common.goods_cursor.moveToPosition(goods_position);
			if (Common.goods_cursor.getColumnCount() < 5) {
				finish();
				return;
			}
		} catch (Exception e) {
			finish();
			return;
		}

		// Caller and preference switches; they are read before fillForm, which depends on all of
		// them.
		useunits = extras.getBoolean("useunits");
		prefs_total_quantity = extras.getBoolean("prefs_total_quantity");
		// получаем общие настройки
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrderQuantity.this);
		// Each preference defaults to false when unset.
		prefs_unitorder = prefs.getBoolean(getString(R.string.prefs_unitorder), false);
		prefs_adiscount = prefs.getBoolean(getString(R.string.prefs_adiscount), false);
		prefs_filldiscount = prefs.getBoolean(getString(R.string.prefs_filldiscount), false);
		prefs_retpercent = prefs.getBoolean(getString(R.string.prefs_retpercent), false);
		prefs_profit = prefs.getBoolean(getString(R.string.prefs_profit), false);
		prefs_order_project = prefs.getBoolean(getString(R.string.prefs_order_project), false);
		prefs_ignore_minq = prefs.getBoolean(getString(R.string.prefs_ignore_minq), false);
		prefs_showprofitsum = prefs.getBoolean(getString(R.string.prefs_showprofitsum), false);
		prefs_discountwithlimit = prefs.getBoolean(getString(R.string.prefs_discountwithlimit), false);
		prefs_radiounit = prefs.getBoolean(getString(R.string.prefs_radiounit), false);
		prefs_amizian = prefs.getBoolean(getString(R.string.prefs_amizian), false);
		prefs_notbaseunit = prefs.getBoolean(getString(R.string.prefs_notbaseunit), false);
		prefs_checkstock = prefs.getBoolean(getString(R.string.prefs_checkstock), false);
		prefs_dnrapc = prefs.getBoolean(getString(R.string.prefs_dnrapc), false);

		// если существует фото, включаем режим галлереи
		exists_photo = false;
		// A missing photo column counts as no photo; photo mode is offered only when the file
		// exists in the goods photo folder.
		String photo;
		try {
			photo = Common.goods_cursor.getString(Common.ci_photo);
		} catch (Exception e) {
			photo = "";
		}
		if (photo.length() > 0)
			exists_photo = new File(BitmapStatic.goodsPhotosFolder, photo).exists();
		// Layout parameters shared by both mode handlers: weight 2 for the quantity area in photo
		// mode, 3 in keypad mode.
		if (exists_photo) {
			final LayoutParams param = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

			findViewById(R.id.imageView_QuantityMode).setVisibility(View.VISIBLE);
			findViewById(R.id.imageView_QuantityMode).setOnClickListener(new View.OnClickListener() {
				// если стоим не в режиме галлереи, включаем его. иначе переходим на полноэкранную галлерею
				@Override
				public void onClick(View view) {
					// A second tap in photo mode saves and opens the full-screen gallery; a
					// refused save stays here.
					if (photo_mode) {
						// если стоим в галлерее, на нажатие галлереи открываем галлерею на полном экране
						// сначала пытаемся сохранить данные
						if (!SaveResult())
							return;
						Intent intent = new Intent(OrderQuantity.this, GalleryActivity.class);
						intent.putExtra("goods_position", goods_position);
						startActivityForResult(intent, CALLED_GALLERY_ACTIVITY);
					} else {
						// заполняем списки фотографий и позиций
						photo_mode = true;
						// The first tap builds the photo list of all goods with existing files, in
						// cursor order; positionList maps each pager page to its cursor row.
						Common.photoList.clear();
						Common.positionList.clear();
						Common.goods_cursor.moveToFirst();
						do {
							int position = Common.goods_cursor.getPosition();
							String photo = Common.goods_cursor.getString(Common.ci_photo);
							if (photo.length() > 0) {
								File file = new File(BitmapStatic.goodsPhotosFolder, photo);
								if (file.exists()) {
									Common.photoList.add(file.getAbsolutePath());
									Common.positionList.add(position);
								}
							}
						} while (Common.goods_cursor.moveToNext());

						// The page count is fixed here, so the adapter stays consistent while the
						// pager is shown.
						COUNT_PHOTOS = Common.photoList.size();
						mPager = findViewById(R.id.pager);

						// заполняем адаптер
						mPager.setAdapter(new PagerAdapter() {
							// Each page is a fresh ImageView loaded through BitmapStatic;
							// destroyItem removes it when the pager drops the page.
							@Override
							public Object instantiateItem(ViewGroup container, int position) {
								ImageView imageView = new ImageView(OrderQuantity.this);
								BitmapStatic.loadBitmap(Common.photoList.get(position), imageView, 3);
								((ViewPager) container).addView(imageView, 0);
								return imageView;
							}

							@Override
							public boolean isViewFromObject(View view, Object object) {
								return view.equals(object);
							}

							@Override
							public void destroyItem(ViewGroup container, int position, Object object) {
								((ViewPager) container).removeView((View) object);
							}

							@Override
							public int getCount() {
								return COUNT_PHOTOS;
							}
						});

						// получаем товар в списке для отображения
						mPager.setCurrentItem(Common.positionList.indexOf(goods_position));

						// включаем обработчик
						mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							// Paging saves the current good before switching. A refused save moves
							// the pager back to the current good's page; that selection matches
							// goods_position and returns at once.
							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
							}

							@Override
							public void onPageSelected(int position) {
								// в списке фоток только товары из списка, поэтому сначала пытаемся сохранить то, что находится в полях
								if (Common.positionList.get(position) == goods_position)
									return;
								// Only after a successful save does goods_position change,
								// followed by a full fillForm for the new good.
								if (!SaveResult()) {
									mPager.setCurrentItem(Common.positionList.indexOf(goods_position));
									return;
								}
								// потом получаем, где мы теперь находимcся и заполняем форму
								goods_position = Common.positionList.get(position);
								// fillForm also resets units, limits and tiers for the new good,
								// so the arrows are updated after it.
								fillForm();
								ShowArrows();
							}

							@Override
							public void onPageScrollStateChanged(int state) {
							}
						});
						// включаем обработчик кнопки <=
						findViewById(R.id.imageView_left).setOnClickListener(new View.OnClickListener() {
							// The arrows save first; the scroll then fires onPageSelected, which
							// saves the same entry again before switching.
							@Override
							public void onClick(View v) {
								// сохраняем
								if (!SaveResult())
									return;
								// arrowScroll is skipped on the first page; the right arrow does
								// the same on the last page.
								if (mPager.getCurrentItem() > 0) {
									// клавиша списка влево будет работать только не в первой позиции
									mPager.arrowScroll(View.FOCUS_LEFT);
								}
							}
						});
						// включаем обработчик кнопки =>
						findViewById(R.id.imageView_right).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// сохраняем
								if (!SaveResult())
									return;
								if (mPager.getCurrentItem() < COUNT_PHOTOS - 1) {
									// клавиша списка вправо будет работать только не в последней позиции
									mPager.arrowScroll(View.FOCUS_RIGHT);
								}
							}
						});

						// кнопка +
						findViewById(R.id.imageView_plus1).setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View view) {
								// Plus adds one selected unit. If the result is still below the
								// minimum in base units it jumps to the minimum: minq 10 with
								// multiplier 1 turns 1 into 10, while one unit of 12 already
								// passes. The 0.0009 margin absorbs float error.
								float quantity = Common.getQuantity(editText_dialogQuantity.getText().toString(), toround) + 1;

								if (minq > 0 && minq - unitmultiplier[unit_index] * quantity > 0.0009) {
									AlertDialog.Builder alert = new AlertDialog.Builder(OrderQuantity.this);
									alert.setMessage("Минимальное количество: " + roundFormat.format(minq / (unitmultiplier[unit_index] == 0 ? 1 : unitmultiplier[unit_index]))).show();
									quantity = minq / (unitmultiplier[unit_index] == 0 ? 1 : unitmultiplier[unit_index]);
								}

								editText_dialogQuantity.setText(decimalFormatQ.format(quantity));
							}
						});
						// кнопка -
						findViewById(R.id.imageView_minus1).setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View view) {
								// Minus removes one selected unit and never goes below 0. Dropping
								// under the minimum clears the field: minq 10 turns 10 into 9, so
								// the field empties. An empty quantity removes the good from the
								// order on save.
								double quantity = Common.getQuantity(editText_dialogQuantity.getText().toString(), toround) - 1;
								if (quantity < 0)
									quantity = 0;

								if (minq > 0 && minq - unitmultiplier[unit_index] * quantity > 0.0009)
									quantity = 0;

								if (quantity == 0)
									editText_dialogQuantity.setText("");
								else
									editText_dialogQuantity.setText(decimalFormatQ.format(quantity));
							}
						});
						// Photo mode hides the keypad and history and shows the pager with the
						// +1/-1 buttons and the icons that switch back.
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
						// Weight 2 gives the quantity area less room, leaving space for the pager.
						param.weight = 2;
						findViewById(R.id.linearLayout_Quantity).setLayoutParams(param);
					}
				}
			});
			// обработчик кнопки возврата
			findViewById(R.id.imageView_QuantityBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					onBackPressed();
				}
			});
			// если фотки включены в основной режим, включаем видимость кнопки возврата
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_gallerymain), false))
				findViewById(R.id.imageView_QuantityBack).setVisibility(View.VISIBLE);

			// обработчик кнопки клавиатуры, чтобы вернуться назад
			findViewById(R.id.imageView_keyboard).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Returning to the keypad releases the pager's adapter; the back icon stays
					// only with the gallery-main preference.
					photo_mode = false;

					findViewById(R.id.layout_pager).setVisibility(View.GONE);
					findViewById(R.id.imageView_plus1).setVisibility(View.GONE);
					findViewById(R.id.imageView_minus1).setVisibility(View.GONE);
					findViewById(R.id.imageView_keyboard).setVisibility(View.GONE);
					if (PreferenceManager.getDefaultSharedPreferences(OrderQuantity.this).getBoolean(getString(R.string.prefs_gallerymain), false))
						findViewById(R.id.imageView_QuantityBack).setVisibility(View.VISIBLE);
					else
						findViewById(R.id.imageView_QuantityBack).setVisibility(View.GONE);
					findViewById(R.id.layout_keyboard).setVisibility(View.VISIBLE);
					findViewById(R.id.linearLayout_historyQuantity).setVisibility(View.VISIBLE);

					mPager.setAdapter(null);

					// автоматически подставляем ссылку на фотку выбранного товара
					if (Common.goods_cursor.getPosition() != goods_position)
						Common.goods_cursor.moveToPosition(goods_position);
					ImageView imageView_photo = findViewById(R.id.imageView_QuantityMode);
					// The mode icon gets the current good's thumbnail: the photo name with "i"
					// appended, inside an "i/" subfolder when BitmapStatic.toomanyphotos is set.
					BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + Common.goods_cursor.getString(Common.ci_photo) + "i", imageView_photo, 1);

					param.weight = 3;
					findViewById(R.id.linearLayout_Quantity).setLayoutParams(param);
				}
			});
		}
		
		// The caller can ask for photo mode, but only if this good has a photo. The flag is
		// cleared before performClick because the handler's first-tap branch, the one that builds
		// the pager, runs only when photo_mode is false.
		photo_mode = extras.getBoolean("photo_mode");
		if (!exists_photo)
			photo_mode = false;
		if (photo_mode) {
			photo_mode = !photo_mode;
			findViewById(R.id.imageView_QuantityMode).performClick();
		}

		// Report fields share the keypad through the same touch listener.
		prefs_use_order_report = extras.getBoolean("prefs_use_order_report");
		if (prefs_use_order_report) {
			// здесь свои внесения отчёта
			findViewById(R.id.linearLayout_order_report).setVisibility(View.VISIBLE);
			
			editText_dialogReportAmount = findViewById(R.id.editText_dialogReportAmount);
			editText_dialogReportAmount.setOnTouchListener(editText_OnTouchListener);
			
			editText_dialogReportFacing = findViewById(R.id.editText_dialogReportFacing);
			editText_dialogReportFacing.setOnTouchListener(editText_OnTouchListener);
			
			editText_dialogReportPrice = findViewById(R.id.editText_dialogReportPrice);
			editText_dialogReportPrice.setOnTouchListener(editText_OnTouchListener);

			// для фоток
			takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// проверяем, есть ли приложение камеры
			PackageManager packageManager = getPackageManager();
			// The camera button appears only when some activity handles image capture and the
			// output folder could be created.
			boolean cameraExists = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
			// если есть, то создаем папку для фоток
			if (cameraExists) {
				// Выходной каталог (фотки для отчета)
				photoDir = BitmapStatic.getOutPhotosFolder(this);
				if (photoDir == null) {
					cameraExists = false;
					Toast.makeText(OrderQuantity.this, "Не удалось создать папку для фотографий!", Toast.LENGTH_LONG).show();
				}
			}
			// если удалось создать папку , то вешаем обработчик на кнопку запуска камеры
			if (!cameraExists) {
				findViewById(R.id.imageView_ReportPhoto).setVisibility(View.GONE);
			} else {
				findViewById(R.id.imageView_ReportPhoto).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The file name starts with the current time; createTempFile adds its own
						// characters and the .jpg suffix, so names stay unique.
						Time now = new Time();
						now.setToNow();
						// сначала получить фото
						try {
							imageFile = File.createTempFile(now.format("%Y%m%d%H%M%S"), JPEG_FILE_SUFFIX, photoDir);
						} catch (IOException ex) {
							Toast.makeText(OrderQuantity.this, "Не удалось создать файл!", Toast.LENGTH_LONG).show();
							return;
						}

						if(Build.VERSION.SDK_INT >= 24) {
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(OrderQuantity.this,
									"com.dalriria.agent.provider",
									imageFile));

						} else {
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(imageFile));
						}

						startActivityForResult(takePictureIntent, CALLED_PHOTO_ACTIVITY);
					}
				});
			}			
		}
		// Project choice; these arrays are replaced in fillForm by the projects that have a
		// profits row for the current good, so the dialog shows that shorter list.
		textView_dialogQuantityProfit = findViewById(R.id.textView_dialogQuantityProfit);
		if(prefs_order_project) {
			findViewById(R.id.linearLayout_OrderProject).setVisibility(View.VISIBLE);

			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM projects ORDER BY extid ASC", null);
			projectsArray0 = new int[cursor.getCount()];
			projectsArray1 = new String[cursor.getCount()];
			while(cursor.moveToNext()) {
				int position = cursor.getPosition();
				projectsArray0[position] = cursor.getInt(0);
				projectsArray1[position] = cursor.getString(1);
			}
			cursor.close();

			textView_projectValue = findViewById(R.id.textView_projectValue);
			findViewById(R.id.linearLayout_OrderProject).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					   AlertDialog.Builder alert = new AlertDialog.Builder(OrderQuantity.this);
					   alert.setTitle("Выберите проект:")
							   .setItems(projectsArray1, new DialogInterface.OnClickListener() {
								   @Override
								   public void onClick(DialogInterface dialog, int which) {
									   // Choosing a project reloads the margin for the good and
									   // that project; when several rows match, the last one wins.
									   project_extid = projectsArray0[which];
									   textView_projectValue.setText(projectsArray1[which]);
									   if(prefs_profit) {
										   Cursor cursor = db.getReadableDatabase().rawQuery("SELECT profit FROM profits WHERE good=" + good_extid + " AND client=" + project_extid, null);
										   while(cursor.moveToNext()) {
											   good_profit = cursor.getDouble(0);
										   }
										   cursor.close();
										   
										   if(good_profit == 0) {
												textView_dialogQuantityProfit.setText("");
										   } else {
												textView_dialogQuantityProfit.setText(decimalFormatP.format(good_profit - good_discount) + "%");
										   }
									   }
								   }

							   })
							   .setNegativeButton(R.string.Cancel, null)
							   .show();
				}
			});
		}
		
		// The free-text info field is shown only with its preference and is filled and saved with
		// the line.
		prefs_quantity_info = prefs.getBoolean(getString(R.string.prefs_quantity_info), false);
		if(prefs_quantity_info) {
			findViewById(R.id.editText_dialogQuantityInfo).setVisibility(View.VISIBLE);
		}

		prefs_goods3 = prefs.getBoolean(getString(R.string.prefs_goods3), false);
		// fillForm runs last because it relies on every field, listener and preference set above.
		fillForm();
		// With open_galary in photo mode, a second click goes straight to the full-screen gallery
		// through the save in the click handler.
		if (photo_mode && extras.getBoolean("open_galary"))
			findViewById(R.id.imageView_QuantityMode).performClick();
	}

	// кнопка <= у первой картинки недоступна, кнопка => у последней недоступна
	private void ShowArrows() {
		// Hides the left arrow on page 0 and the right arrow on the last page; with a count of 1
		// both are hidden. Without a pager the screen closes.
		if(mPager == null) {
			finish();
		} else {
			int position = mPager.getCurrentItem();

			if (position == 0)
				findViewById(R.id.imageView_left).setVisibility(View.GONE);
			else
				findViewById(R.id.imageView_left).setVisibility(View.VISIBLE);

			if (position == COUNT_PHOTOS - 1)
				findViewById(R.id.imageView_right).setVisibility(View.GONE);
			else
				findViewById(R.id.imageView_right).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the two child screens. Gallery: jump to the returned good or pass a group change up
	 * to the caller. Camera: check, shrink and keep the new report photo.
	 */
	@Override
	public final void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CALLED_GALLERY_ACTIVITY) {
			// Any return from the gallery, even a cancel, lets Cancel and OK go back to the
			// gallery from then on.
			gallery_result = true;
			// если пришли данные, обрабатываем
			if(resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("goods_position", -1) != -1
					&& Common.positionList != null && Common.positionList.indexOf(data.getIntExtra("goods_position", 0)) != -1) {
				// если мы в режиме галлереи и вернулась позиция в валидном диапазоне, открываем галлерею на позиции этого товара,
				// иначе просто заполняем форму

				// если открыты фото, отображаем эту фото на позиции
				if(photo_mode && mPager != null) {
					// In photo mode only the pager moves; onPageSelected then saves and loads the
					// returned good.
					mPager.setCurrentItem(Common.positionList.indexOf(data.getIntExtra("goods_position", 0)));

					// если режим отображения фото основной, возвращаемся в клавиатуру
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_gallerymain), false))
						findViewById(R.id.imageView_keyboard).performClick();
					return;
				}
				// заполняем форму
				goods_position = data.getIntExtra("goods_position", 0);
				// Outside photo mode the returned good is loaded directly, without saving the one
				// shown before.
				fillForm();
			// обработка смены группы из галлереи
			} else if(resultCode == GalleryActivity.CHANGE_PARENT_RESULT) {
				// A group change from the gallery is passed on unchanged to the caller, and this
				// screen closes.
				Intent newIntent = new Intent();
				newIntent.putExtra("new_parent", data.getIntExtra("new_parent", 0));
				setResult(GalleryActivity.CHANGE_PARENT_RESULT, newIntent);
				finish();
			}
		}

		if(requestCode == CALLED_PHOTO_ACTIVITY) {
			if (imageFile != null && imageFile.exists()) {
				// A zero-length file means the camera wrote nothing, so it is deleted rather than
				// listed.
				if (imageFile.length() == 0) {
					imageFile.delete();
					Toast.makeText(OrderQuantity.this, "Не удалось записать файл! Попробуйте еще раз.", Toast.LENGTH_LONG).show();
				} else {
					if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_noshrink_photo), false)) {
						// Shrinking runs on a worker thread, but the UI thread joins it right
						// away, so the result handler waits until the resize ends; failures are
						// ignored and the original stays.
						Thread photoThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									BitmapStatic.ResizeImageFile(imageFile.getAbsolutePath(), imageFile.getAbsolutePath(), BitmapStatic.fullImageWidth, BitmapStatic.fullImageHeight, false);
								} catch (Exception ignored) {
								}
							}
						});
						photoThread.start();
						try {
							photoThread.join();
						} catch (Exception ignored) {
						}
					}
					// The photo is kept only in memory; it reaches Common.reportMap on the next
					// successful SaveResult.
					photoList.add(imageFile.getName());
				}
			} else {
				Toast.makeText(OrderQuantity.this, "Не удалось записать файл! Попробуйте еще раз.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Back saves first; a refused save keeps the screen open.
	 */
	@Override
	public final void onBackPressed() {
		// The pager is released only after a successful save. When the save is refused, the screen stays open.
		if (!SaveResult())
			return;
		if (mPager != null) {

			mPager.destroyDrawingCache();
			mPager = null;
		}

		// SaveResult may already have finished the activity when the goods cursor was gone.
		if (!this.isFinishing())
			finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Last earlier order's price list, price and date for this client; an empty date means no
	 * history, which turns off the history colours.
	 */
	private int pricelist_previous = 0;
	private float price_previous = 0;
	private String ddate_previous = "";

	/**
	 * Loads everything shown for goods_position: name, photo, stock, history, units, limits,
	 * tiers, quantity, minimum, report data, return rate, project, profit, price list and totals.
	 * It may change goods_position to 0 and may finish the activity when the cursor cannot be
	 * positioned.
	 */
	private void fillForm() {
		

		if (Common.goods_cursor == null) {
			finish();
			return;
		}

		// A closed cursor is reopened with requery before use.
		if (Common.goods_cursor.isClosed())
			Common.goods_cursor.requery();
			
		// An out-of-range position falls back to the first good instead of closing.
		if (goods_position < 0 || goods_position >= Common.goods_cursor.getCount()) {
			goods_position = 0;
		}
		
		if (Common.goods_cursor.getPosition() != goods_position)
			if (!Common.goods_cursor.moveToPosition(goods_position)) {
				finish();
				return;
			}
		
		// получем наименование товара
		try {
			// Without a readable id, nothing can be keyed, so the screen closes.
			good_extid = Common.goods_cursor.getInt(Common.ci_extid);
		} catch (Exception e) {
			finish();
			return;
		}
		TextView textView_dialogName = findViewById(R.id.textView_dialogName);
		textView_dialogName.setText(Common.goods_cursor.getString(Common.ci_name));
		// The name turns red when the ctypecolor preference is on and the ctype column exists and
		// is positive; otherwise it is green.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_ctypecolor), false) && Common.goods_cursor.getColumnIndex("ctype") > 0 && Common.goods_cursor.getInt(Common.goods_cursor.getColumnIndex("ctype")) > 0)
			textView_dialogName.setTextColor(Common.color_red);
		else
			textView_dialogName.setTextColor(Common.color_green);
			
		// подставляем иконку фото текущего товара
		if(exists_photo) {
			String photo = "";
			try {
				photo = Common.goods_cursor.getString(Common.ci_photo);
			} catch (Exception ignored) {

			}

			if (photo.length() > 0 && new File(BitmapStatic.goodsPhotosFolder, photo).exists()) {
				ImageView imageView_photo = findViewById(R.id.imageView_QuantityMode);
				BitmapStatic.loadBitmap(BitmapStatic.goodsPhotosFolder + "/" + (BitmapStatic.toomanyphotos ? "i/" : "") + photo + "i", imageView_photo, 1);
			}
		}

		//получаем остаток
		if((good_amount = Common.goods_cursor.getFloat(Common.ci_amount))> 0.005) {
			((TextView)findViewById(R.id.textView_dialogAmount)).setText(Common.goods_cursor.getString(Common.ci_amount));
		} else {
			((TextView)findViewById(R.id.textView_dialogAmount)).setText("");
		}
		
		//получаем историю
		ViewGroup group = findViewById(R.id.linearLayout_historyQuantity);
		// The history strip is rebuilt for each good.
		if (group.getChildCount() > 0)
			group.removeAllViews();

		// Common.historyArray holds the column headers; the good's array in historyMap holds one
		// value per header.
		String[] historylike = Common.historyMap.get(good_extid);
		if(historylike != null) {
			LayoutParams param0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			for (int i = 0; i < Common.historyArray.length; i++) {
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setPadding(2, 0, 2, 0);
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				TextView textView = new TextView(this);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.smallTextSize);
				textView.setTextColor(Common.color_white);
				// Headers with " -" at chars 5–6 are shown as they are; other 8-character headers
				// show chars 6–7 and 4–5 joined by a dot, so "abcdefgh" gives "gh.ef".
				if (Common.historyArray[i].substring(5, 7).equals(" -")) {
					textView.setText(Common.historyArray[i]);
				} else if (Common.historyArray[i].length() == 8) {
					textView.setText(Common.historyArray[i].substring(6, 8) + "." + Common.historyArray[i].substring(4, 6));
				} else {
					textView.setText(Common.historyArray[i]);
				}
				linearLayout.addView(textView, param);
				TextView textView1 =  new TextView(this);
				TextView textView0 = null;
				textView1.setGravity(Gravity.CENTER_HORIZONTAL);
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
				textView1.setBackgroundColor(Common.color_blind);
				textView1.setTextColor(Common.color_white);
				// A missing value shows "0". A value with "-" is split there: the part before it
				// in white, the part after it in red below.
				if (historylike[i] == null)
					textView1.setText("0");
				else if (historylike[i].indexOf("-") != -1) {
					textView1.setText(historylike[i].substring(0, historylike[i].indexOf("-")));
					textView0 =  new TextView(this);
					textView0.setGravity(Gravity.CENTER_HORIZONTAL);
					textView0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.mainTextSize);
					textView0.setBackgroundColor(Common.color_blind);
					textView0.setTextColor(Common.color_red);
					textView0.setText(historylike[i].substring(historylike[i].indexOf("-") + 1));
				} else
					textView1.setText(historylike[i]);
				linearLayout.addView(textView1, param);
				if (textView0 != null)
					linearLayout.addView(textView0, param);
				group.addView(linearLayout, param0);
			}
		}

		// The base unit name labels index 0 of the unit list and the tier table.
		String good_unitname = Common.goods_cursor.getString(Common.ci_unitname);

		//РАБОТАЕМ С ЕДИНИЦАМИ ИЗМЕРЕНИЯ
		unit = unit_index = 0;
		// Unit state is reset for every good; without units only index 0 with multiplier 1 exists.
		unitmultiplier = new float[]{1f};
		if (useunits && Common.goods_cursor.getInt(Common.ci_useunits) != 0) {
			// Extra units are loaded sorted by name or multiplier depending on prefs_unitorder,
			// and placed from index 1; each label is "name(multiplier)".
			Cursor unitcursor = db.getReadableDatabase().rawQuery("SELECT extid, name, multiplier FROM goods_units WHERE good=" + good_extid + " ORDER BY " + (prefs_unitorder ? "name" : "multiplier") + " ASC", null);
			unitid = new int[unitcursor.getCount()+1];
			unitname = new CharSequence[unitcursor.getCount()+1];
			unitmultiplier  = new float[unitcursor.getCount()+1];
				
			while(unitcursor.moveToNext()) {
				int position = unitcursor.getPosition()+1;
				unitid[position] = unitcursor.getInt(0);
				unitname[position] = unitcursor.getString(1) + "(" + unitcursor.getString(2) + ")";
				unitmultiplier[position] = unitcursor.getFloat(2);
			}
			unitcursor.close();
				
			unitid[0] = 0;
			unitname[0] = good_unitname + "(1)";
			unitmultiplier[0] = 1f;
			
			// With prefs_notbaseunit, a good with no quantity yet starts in the first extra unit;
			// otherwise it keeps the unit saved in Common.units.
			unit = prefs_notbaseunit && Common.textQuantity[goods_position].length() == 0 ? unitid[1] : Common.units[goods_position];
			
			if(!prefs_radiounit) {
				findViewById(R.id.textViewUnit).setVisibility(View.VISIBLE);
				findViewById(R.id.radioGroupUnit).setVisibility(View.GONE);
				// Finds the index of the selected unit id; the base unit's label is red, any other
				// yellow.
				for(int i = 0; i < unitid.length; i++) {
					if(unitid[i] == unit) {
						unit_index = i;
						TextView textViewUnit = findViewById(R.id.textViewUnit);
						textViewUnit.setText(unitname[i]);	
						if(i == 0)
							textViewUnit.setTextColor(Common.color_red);
						else textViewUnit.setTextColor(Common.color_yellow);
					}
				}

				findViewById(R.id.textViewUnit).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						AlertDialog.Builder alert = new AlertDialog.Builder(OrderQuantity.this);
						alert.setTitle("Единица измерения:")
								.setSingleChoiceItems(unitname, unit_index, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										// Picking the same unit does nothing. A new unit redraws
										// the price per that unit, and resetting the quantity text
										// runs the tier watcher again with the new multiplier.
										if (which == unit_index) {
											return;
										}
										unit_index = which;
										unit = unitid[unit_index];

										TextView textViewUnit = findViewById(R.id.textViewUnit);
										textViewUnit.setText(unitname[which]);
										if (which == 0)
											textViewUnit.setTextColor(Common.color_darkred);
										else textViewUnit.setTextColor(Common.color_yellow);

										//расчет цены
										if (!grant_price) {
											float distype = good_discount + (prefs_disable_discount1 && good_discount != 0 ? 0 : (dtype_discount1)) + (prefs_disable_discount2 && good_discount != 0 ? 0 : (dtype_discount2));
											float tmp3 = prefs_adiscount ? (100f) / (100 + distype) : (100 - distype) / 100f;
											textView_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index] * tmp3));
										} else {
											// An editable price shows the per-unit value, e.g.
											// base price 10 with a unit of 12 shows "120.00", and
											// its watcher converts the typed value back to base
											// units.
											editText_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index]));
										}
										editText_dialogQuantity.setText(editText_dialogQuantity.getText().toString());
										// With prefs_amizian the chosen unit also becomes the
										// stored default: any non-base unit sets
										// prefs_notbaseunit.
										if (prefs_amizian) {
											prefs_notbaseunit = unit_index == 0 ? false : true;
											SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OrderQuantity.this).edit();
											editor.putBoolean(getString(R.string.prefs_notbaseunit), prefs_notbaseunit);
											editor.commit();
										}
									}

								}).show();
					}
				});
			} else {
				findViewById(R.id.textViewUnit).setVisibility(View.GONE);
				final RadioGroup radioGroupUnit = findViewById(R.id.radioGroupUnit);
				radioGroupUnit.setVisibility(View.VISIBLE);
				// Radio mode shows one button per unit; the buttons are created again for each
				// good.
				radioGroupUnit.removeAllViews();
				for (int i = 0; i < unitid.length; i++) {
					final RadioButton rb = new RadioButton(this);
					rb.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					rb.setTextColor(Common.color_white);
					rb.setTextSize(Common.mainTextSize);			
					rb.setBackgroundColor(Common.color_black);				
					rb.setText(unitname[i]);
					if (unitid[i] == unit) {
						unit_index = i;
						rb.setChecked(true);			
						rb.setBackgroundColor(Common.color_darkblue);
					}
					// With prefs_amizian the current default unit is shown in red: the base unit,
					// or the first extra unit when prefs_notbaseunit is set.
					if(prefs_amizian) {
						if((i==0 && !prefs_notbaseunit) || (i==1 && prefs_notbaseunit)) {
							rb.setTextColor(Common.color_red);
						}
					}
						
					radioGroupUnit.addView(rb);
					rb.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Tapping the selected unit does nothing. Otherwise the handler
							// unchecks and darkens the other buttons itself, then redraws the
							// price and reruns the tier watcher as the dialog does.
							if (unit_index == radioGroupUnit.indexOfChild(view))
								return;
							for (int k = 0; k < radioGroupUnit.getChildCount(); k++) {
								radioGroupUnit.getChildAt(k).setBackgroundColor(Common.color_black);
								if (radioGroupUnit.getChildAt(k) != view)
									((RadioButton)radioGroupUnit.getChildAt(k)).setChecked(false);
							}
							view.setBackgroundColor(Common.color_darkblue);
							((RadioButton)view).setChecked(true);
							unit_index = radioGroupUnit.indexOfChild(view);
							unit = unitid[unit_index];
							
							//расчет цены
							if (!grant_price) {
								float distype = good_discount + (prefs_disable_discount1 && good_discount != 0 ? 0 : (dtype_discount1)) + (prefs_disable_discount2 && good_discount != 0 ? 0 : (dtype_discount2));
								float tmp3 = prefs_adiscount ? (100f)/(100 + distype) : (100 - distype)/100f;
								textView_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index] * tmp3));
							} else {
								editText_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index]));
							}
							editText_dialogQuantity.setText(editText_dialogQuantity.getText().toString());
						}
					});
					if(prefs_amizian) {
						// A long press asks to toggle the default unit between base and first
						// extra, stores it, and recolours the buttons.
						rb.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								AlertDialog.Builder alert = new AlertDialog.Builder(OrderQuantity.this);
								alert.setMessage("Изменить единицу по умолчанию?")
								 .setNegativeButton(R.string.No, null)
								 .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog, int id) {
										prefs_notbaseunit = !prefs_notbaseunit;
										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(OrderQuantity.this).edit();
										editor.putBoolean(getString(R.string.prefs_notbaseunit), prefs_notbaseunit);
										editor.commit();
										
										//задаем цвета									
										RadioButton radioButton = (RadioButton)radioGroupUnit.getChildAt(prefs_notbaseunit ? 0 : 1);
										if(radioButton != null)
											radioButton.setTextColor(Common.color_white);											
										rb.setTextColor(Common.color_red);
									}}).show();	
								return true;
							}
						});
					}
				}
			}
		} else {
			findViewById(R.id.textViewUnit).setVisibility(View.GONE);
			// Without units the radio mode still shows one checked button for the base unit.
			if(prefs_radiounit) {
				findViewById(R.id.radioGroupUnit).setVisibility(View.VISIBLE);
				RadioGroup radioGroupUnit = findViewById(R.id.radioGroupUnit);
				radioGroupUnit.setVisibility(View.VISIBLE);
				radioGroupUnit.removeAllViews();
				final RadioButton rb = new RadioButton(this);
				rb.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				rb.setTextColor(Common.color_white);
				rb.setTextSize(Common.mainTextSize);			
				rb.setText(good_unitname + "(1)");
				rb.setBackgroundColor(Common.color_darkblue);
				rb.setChecked(true);	
				radioGroupUnit.addView(rb);
			}
		}

		// Defaults: no minimum price and up to 100% discount; prefs_discountwithlimit starts at 0,
		// which keeps the discount read-only unless Common.MapDiscounts0 gives a limit.
		price_limit = 0f;
		discount_limit = 100f;
		if(prefs_discountwithlimit)
			discount_limit = 0f;
			
		// если есть базовый прайс, минимальная цена берется из него
		if (grant_price) {
			// With price editing and a base price list, a positive price in that list becomes the
			// minimum price.
			if (base_price > 0) {
				Cursor cursor = db.getReadableDatabase().rawQuery("SELECT price FROM goods_pricelists WHERE good=" + good_extid + " AND pricelist=" + base_price, null);
				if (cursor.moveToFirst() && cursor.getFloat(0) > 0)
					price_limit = cursor.getFloat(0);
				cursor.close();
			}
		}
		
		// A MapDiscounts0 entry overrides one limit: a price type ([0] > 0) makes [2] the minimum
		// price, otherwise [2] becomes the maximum discount.
		Float[] df = Common.MapDiscounts0.get(good_extid);
		if (df != null)
			if(df[0] > 0)
				price_limit = df[2];
			else discount_limit = df[2];
		
		// заполняем цену и скидку
		if (grant_price) {
			// The editable price starts from the cached text; for a non-base unit it is redrawn
			// per that unit, falling back to the cursor price when the cache does not parse.
			editText_dialogPrice.setText(Common.textPrice[goods_position]);
			
			//теперь проверяем
			if (unit > 0) {
				try {
					good_price = Float.parseFloat(Common.textPrice[goods_position]);
				} catch (Exception e) {
						//если не смогли преобразовать берем из базы
						if (Common.goods_cursor.getPosition() != goods_position)
							Common.goods_cursor.moveToPosition(goods_position);
						good_price = Common.goods_cursor.getFloat(Common.ci_price);
				}
				//назначаем новую цену скорректировав ее
				editText_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index]));	
			}
		}
		// The discount field is filled only when it will be editable.
		if (grant_discount && discount_limit > 0)
			editText_dialogDiscount.setText(Common.textDiscount[goods_position]);

		//заполняем цены по количеству
		TableLayout table_damount = findViewById(R.id.table_damount);
		// The tier table is rebuilt for each good.
		if (table_damount.getChildCount() > 0)
			table_damount.removeAllViews();

		discount_list = Common.MapDiscounts1.get(good_extid);
		if (discount_list == null || discount_list.size() == 0) {
	    	//если списка нет или он пустой
	    	if (addQuantityListener) {
	    		editText_dialogQuantity.removeTextChangedListener(quantityTextWatcher);
	    		addQuantityListener = false;
	    	}
		} else {
			//заполняем таблицу если массив не нулевой
			for (int i = 0; i < discount_list.size(); i++) {
				Float[] dvalues = discount_list.get(i);
				//создаем ячейки и присваиваем им параметры
				TextView value = new TextView(this);
				value.setTextColor(Common.color_lightblue);
				value.setTextSize(Common.mainTextSize);
				value.setPadding(1, 1, 10, 1);
				// Thresholds are shown in the base unit, as they are stored, e.g. " от 10 шт"
				// beside " цена 95" or " скидка 5 %".
				value.setText(" от " + roundFormat.format(dvalues[2]) + " " + good_unitname);	
					
				TextView value0 = new TextView(this);
				value0.setTextColor(Common.color_lightblue);
				value0.setTextSize(Common.mainTextSize);
				value0.setPadding(1, 1, 1, 1);
				if(dvalues[0] > 0)
					value0.setText(" цена " + roundFormat.format(dvalues[1]));
				else value0.setText(" скидка " + roundFormat.format(dvalues[1]) + " %");
				//создаем строку и добавляем в нее созданные ячейки
				TableRow tableRow = new TableRow(this);
				tableRow.addView(value);
				tableRow.addView(value0);
				//добавляем строку в таблицу
				table_damount.addView(tableRow);
			}
			//добавить слушатель
			if (!addQuantityListener)
				editText_dialogQuantity.addTextChangedListener(quantityTextWatcher);
			// The watcher is attached once; the flag stays true while later goods also have tiers.
			addQuantityListener = true;
		}

		//заполняем количество
		editText_dialogQuantity.setText(Common.textQuantity[goods_position]);
		// When the watcher is attached, setting the quantity text has already run it and it has
		// called fillPriceDiscount or applied a tier; otherwise that is done here.
		if(!addQuantityListener)
			fillPriceDiscount();	
		// The hint shows the qctype column when present and positive, else the good's history
		// quantity.
		editText_dialogQuantity.setHint("");
		if(Common.ci_qctype != -1 && Common.goods_cursor.getFloat(Common.ci_qctype) > 0) {
			editText_dialogQuantity.setHint(roundFormat.format(Common.goods_cursor.getFloat(Common.ci_qctype)));
		} else {
			String historyQt = Common.historyQuantity.get(good_extid);
			if(historyQt != null)
				editText_dialogQuantity.setHint(historyQt);
		}
		
		minq = 0;
		min_box = 0;
		// Minimum and multiple are cleared for each good, and skipped entirely with
		// prefs_ignore_minq.
		if (!prefs_ignore_minq) {
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT quantity, box FROM goods_minq WHERE good="+good_extid, null);
			if (cursor.moveToFirst()) {
				minq = cursor.getFloat(0);
				min_box = cursor.getFloat(1);
			}
			cursor.close();
		}
		
		if (prefs_use_order_report) {
			photoList.clear();
			String[] strings = null;
			strings = Common.reportMap.get(good_extid);
			// The report array is amount, facing and price, followed by photo names from index 3.
			if (strings != null) {
				editText_dialogReportAmount.setText(strings[0]);
				editText_dialogReportFacing.setText(strings[1]);
				editText_dialogReportPrice.setText(strings[2]);
				for (int i = 3; i < strings.length; i++) {
					photoList.add(strings[i]);
				}
			}
		}
		
		// Return rate: returned quantity over quantity ordered in earlier orders of this client
		// and shop, both in base units, where a multiplier of 0 counts as 1. Returns 5 against
		// orders 50 show "10%"; a zero on either side shows "0%".
		if(prefs_retpercent) {
			double numerator = 0;
			double denominator = 0;
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, quantity, multiplier FROM retorders_goods WHERE good=" + good_extid + " AND id IN (SELECT id FROM retorders WHERE client=" + client_extid + " AND magazin=" + magazin_extid + ") ORDER BY id ASC", null);
			while(cursor.moveToNext()) {
				numerator += cursor.getDouble(2) == 0 ? cursor.getDouble(1) : (cursor.getDouble(1) * cursor.getDouble(2));
			}
			cursor.close();
			
			cursor = db.getReadableDatabase().rawQuery("SELECT id, quantity, multiplier FROM orders_goods WHERE good=" + good_extid + " AND id<" + order_id + " AND id IN (SELECT id FROM orders WHERE client=" + client_extid + " AND magazin=" + magazin_extid + ") ORDER BY id ASC", null);
			while(cursor.moveToNext()) {
				denominator += cursor.getDouble(2) == 0 ? cursor.getDouble(1) : (cursor.getDouble(1) * cursor.getDouble(2));
			}
			cursor.close();
			
			if(numerator == 0 || denominator == 0) {
				((TextView)findViewById(R.id.textView_dialogQuantityRetpercent)).setText("0%");
			} else {
				((TextView)findViewById(R.id.textView_dialogQuantityRetpercent)).setText(decimalFormatQ.format((numerator / denominator * 100)) + "%");
			}			
		}
				
		// Only projects with a profits row for this good are offered. A project saved in the temp
		// table wins; otherwise the first one in id order is used.
		project_extid = 0;
		if(prefs_order_project) {
			
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM projects WHERE extid IN (SELECT client FROM profits WHERE good=" + good_extid + ") ORDER BY extid ASC", null);
			projectsArray0 = new int[cursor.getCount()];			
			projectsArray1 = new String[cursor.getCount()];
			while(cursor.moveToNext()) {
				int position = cursor.getPosition();
				projectsArray0[position] = cursor.getInt(0);
				projectsArray1[position] = cursor.getString(1);
			}
			cursor.close();
			
			cursor = db.getReadableDatabase().rawQuery("SELECT project FROM " + OrderActivity.TEMP_TABLE + " WHERE good=" + good_extid, null);
			if(cursor.moveToFirst()) {
				project_extid = cursor.getInt(0);
			}
			cursor.close();
			
			if(project_extid == 0 && projectsArray0.length > 0) {
				project_extid = projectsArray0[0];
				textView_projectValue.setText(projectsArray1[0]);
			} else for(int i = 0; i < projectsArray0.length; i++) {
				if(projectsArray0[i] == project_extid) {
					textView_projectValue.setText(projectsArray1[i]);
					break;
				}
			}
		}

		// Margin for the good and the chosen project; the last matching row wins, and 0 clears the
		// label.
		good_profit = 0;
		if(prefs_profit) {
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT profit FROM profits WHERE good=" + good_extid + " AND client=" + project_extid, null);
			while(cursor.moveToNext()) {
				good_profit = cursor.getDouble(0);
			}
			cursor.close();
			if(good_profit == 0) {
				textView_dialogQuantityProfit.setText("");
			} else {
				textView_dialogQuantityProfit.setText(decimalFormatP.format(good_profit - good_discount) + "%");
			}
		}

		// The price-list section is hidden by default and used only with prefs_amizian; it also
		// resets the price history.
		good_pricelist = 0;
		findViewById(R.id.linearLayout_Q_pricelist).setVisibility(View.GONE);
		findViewById(R.id.linearLayout_Discount).setVisibility(View.VISIBLE);
		findViewById(R.id.linearLayout_PriceHistory).setVisibility(View.GONE);
		pricelist_previous = 0;
		price_previous = 0;
		ddate_previous = "";
		if (prefs_amizian) {
			// проверяем, есть ли у этого договора спец типы цен
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT pricelist FROM contracts_goods WHERE contract=" + contract_extid + " LIMIT 1", null);
			// The count is 0 or 1 per query because of LIMIT 1; with neither contract nor firm
			// price types and hidegoodpricelist off, a blocking dialog closes the screen and the
			// rest of fillForm is skipped.
			int exist_pricelist = cursor.getCount();
			cursor.close();
			// проверяем, есть ли спец типы цен к данной фирме
			cursor = db.getReadableDatabase().rawQuery("SELECT pricelist FROM firm_goods WHERE good=" + good_extid + " AND firm=" + firm_extid + " LIMIT 1", null);
			exist_pricelist += cursor.getCount();
			cursor.close();
			if(exist_pricelist == 0 && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hidegoodpricelist", false)) {
				new AlertDialog.Builder(this).setCancelable(false)
						.setMessage("Не достаточно данных ценообразования. Cделайте перезапись базы данных. Если это не помогает обратитесь к операторам (возможно не правильно заведен договор или не присвоены типы цен) !")
						.setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).show();
				return;
			}
			if(exist_pricelist > 0) {
				findViewById(R.id.linearLayout_Q_pricelist).setVisibility(View.VISIBLE);
	
				
				// The good's group is needed for contract price types defined per group.
				int parent_extid = 0;
				cursor = db.getReadableDatabase().rawQuery("SELECT parent FROM goods WHERE extid=" + good_extid, null);
				if(cursor.moveToFirst()) {
					parent_extid = cursor.getInt(0);
				}
				cursor.close();
				
				// Available price lists are searched in three stages, each kept only when the good
				// has a price in that list: contract lists for the good's group, then firm lists
				// for the good, then contract-wide lists (good=0).
				cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid IN (SELECT pricelist FROM contracts_goods WHERE contract=" + contract_extid + " AND good != 0 AND good=" + parent_extid + ") AND extid IN (SELECT pricelist FROM goods_pricelists WHERE good=" + good_extid + ") ORDER BY name", null);
				pricelistsArray0 = new int[cursor.getCount()];
				pricelistsArray1 = new String[cursor.getCount()];
				String pricelist_0 = "";
				while(cursor.moveToNext()) {
					int position = cursor.getPosition();
					pricelistsArray0[position] = cursor.getInt(0);
					pricelistsArray1[position] = cursor.getString(1);
					if(pricelist_0.length() > 0) {
						pricelist_0 = pricelist_0 + ",";
					}
					pricelist_0 = pricelist_0 + pricelistsArray0[position];
				}
				cursor.close();
				
				if(pricelistsArray0.length == 0) {
					cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid IN (SELECT pricelist FROM firm_goods WHERE good=" + good_extid + " AND firm=" + firm_extid + ") AND extid IN (SELECT pricelist FROM goods_pricelists WHERE good=" + good_extid + ") ORDER BY name", null);
					pricelistsArray0 = new int[cursor.getCount()];
					pricelistsArray1 = new String[cursor.getCount()];
					while(cursor.moveToNext()) {
						int position = cursor.getPosition();
						pricelistsArray0[position] = cursor.getInt(0);
						pricelistsArray1[position] = cursor.getString(1);
						if(pricelist_0.length() > 0) {
							pricelist_0 = pricelist_0 + ",";
						}
						pricelist_0 = pricelist_0 + pricelistsArray0[position];
					}
					cursor.close();
					
					if(pricelistsArray0.length == 0) {
						cursor = db.getReadableDatabase().rawQuery("SELECT extid, name FROM pricelists WHERE extid IN (SELECT pricelist FROM contracts_goods WHERE contract=" + contract_extid + " AND good=0) AND extid IN (SELECT pricelist FROM goods_pricelists WHERE good=" + good_extid + ") ORDER BY name", null);
						pricelistsArray0 = new int[cursor.getCount()];
						pricelistsArray1 = new String[cursor.getCount()];
						while(cursor.moveToNext()) {
							int position = cursor.getPosition();
							pricelistsArray0[position] = cursor.getInt(0);
							pricelistsArray1[position] = cursor.getString(1);
							if(pricelist_0.length() > 0) {
								pricelist_0 = pricelist_0 + ",";
							}
							pricelist_0 = pricelist_0 + pricelistsArray0[position];
						}
						cursor.close();
					}
				}
				
				// No usable price list gives the same blocking dialog, unless hidegoodpricelist
				// hides the section.
				if(pricelistsArray0.length == 0) {
					findViewById(R.id.linearLayout_Q_pricelist).setVisibility(View.GONE);
					if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hidegoodpricelist", false)) {
						new AlertDialog.Builder(this).setCancelable(false)
								.setMessage("Не достаточно данных ценообразования. Cделайте перезапись базы данных. Если это не помогает обратитесь к операторам (возможно не правильно заведен договор или не присвоены типы цен) !")
								.setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								}).show();
						return;
					}
				} else {
					// Choosing a list sets good_pricelist, recolours the history label when
					// history exists, and applies that list's price.
					findViewById(R.id.linearLayout_Q_pricelist).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							   AlertDialog.Builder alert = new AlertDialog.Builder(OrderQuantity.this);
							   alert.setCancelable(false)
								.setTitle("Тип цен:")
								.setItems(pricelistsArray1, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										good_pricelist = pricelistsArray0[which];
										((TextView)findViewById(R.id.textView_Q_pricelistValue)).setText(pricelistsArray1[which]);
										if(!ddate_previous.isEmpty())
											((TextView)findViewById(R.id.textView_PricelistHistory)).setTextColor(good_pricelist == pricelist_previous ? Common.color_green : Common.color_red);
										UpdatePrice();
									}
								})
								.show();
						}
					});
					// A previously saved choice comes from the temp table's project column, where
					// SaveResult stores the price list.
					Cursor cursor2 = db.getReadableDatabase().rawQuery("SELECT project FROM " + OrderActivity.TEMP_TABLE + " WHERE good=" + good_extid, null);
					if(cursor2.moveToFirst()) {
						good_pricelist = cursor2.getInt(0);
					}
					cursor2.close();
					
					// Without a saved choice, the list used in this client's latest other order is
					// taken, but only when that list is still offered.
					if(good_pricelist == 0 && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_ignore_history_pricelist), false) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hidegoodpricelist", false)) {
						cursor2 = db.getReadableDatabase().rawQuery("SELECT project, orders.ddate FROM orders_goods INNER JOIN (SELECT id, ddate FROM orders WHERE client=" + client_extid + " AND id != " + order_id + ") AS orders ON orders.id = orders_goods.id WHERE good=" + good_extid + " ORDER BY orders.ddate DESC", null);
						if(cursor2.moveToFirst()) {
							good_pricelist = cursor2.getInt(0);
						}
						cursor2.close();
						
						if(good_pricelist != 0) {
							exist_pricelist = 1;
							for(int i = 0; i < pricelistsArray0.length; i++) {
								if(good_pricelist == pricelistsArray0[i]) {
									exist_pricelist = 0;
									break;
								}
							}
							if(exist_pricelist == 1) {
								good_pricelist = 0;
							}
						}
					}
					// Otherwise the caller's price list is used if offered, and failing that the
					// first list by name.
					if(good_pricelist == 0) {
						for(int i = 0; i < pricelistsArray0.length; i++) {
							if(pricelist_extid == pricelistsArray0[i]) {
								good_pricelist = pricelistsArray0[i];
								((TextView)findViewById(R.id.textView_Q_pricelistValue)).setText(pricelistsArray1[i]);
								break;
							}
						}
						if(good_pricelist == 0) {
							good_pricelist = pricelistsArray0[0];
							((TextView)findViewById(R.id.textView_Q_pricelistValue)).setText(pricelistsArray1[0]);
						}
					} else {
						for(int i = 0; i < pricelistsArray0.length; i++) {
							if(good_pricelist == pricelistsArray0[i]) {
								((TextView)findViewById(R.id.textView_Q_pricelistValue)).setText(pricelistsArray1[i]);
								break;
							}
						}
					}

					// Price history needs the section visible; it replaces the discount row when
					// the client has bought the good before.
					if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hidegoodpricelist", false)) {
						findViewById(R.id.linearLayout_Q_pricelist).setVisibility(View.GONE);
					} else {
								
						cursor2 = db.getReadableDatabase().rawQuery("SELECT project, price, orders.ddate FROM orders_goods INNER JOIN (SELECT id, ddate FROM orders WHERE client=" + client_extid + " AND id != " + order_id + ") AS orders ON orders.id = orders_goods.id WHERE good=" + good_extid + " ORDER BY orders.ddate DESC", null);
						if(cursor2.moveToFirst()) {
							pricelist_previous = cursor2.getInt(0);
							price_previous = cursor2.getFloat(1);
							ddate_previous = cursor2.getString(2);
						}
						cursor2.close();
										
						((TextView)findViewById(R.id.textView_PriceHistory)).setText("");
						((TextView)findViewById(R.id.textView_PricelistHistory)).setText("");												
						// History shows the previous price and the date from chars 8–9, 5–6 and
						// 2–3 of a "YYYY-MM-DD" string as "DD.MM.YY". The list name is green when
						// it matches the current choice, otherwise red; the price is dark blue
						// when equal, red when the current price is higher, green when lower.
						if(!ddate_previous.isEmpty()) {
							findViewById(R.id.linearLayout_PriceHistory).setVisibility(View.VISIBLE);
							findViewById(R.id.linearLayout_Discount).setVisibility(View.GONE);
							
							cursor2 = db.getReadableDatabase().rawQuery("SELECT name FROM pricelists WHERE extid=" + pricelist_previous, null);
							if(cursor2.moveToFirst()) {
								((TextView)findViewById(R.id.textView_PricelistHistory)).setText(cursor2.getString(0));
							}
							cursor2.close();
							
							((TextView)findViewById(R.id.textView_PricelistHistory)).setTextColor(good_pricelist == pricelist_previous ? Common.color_green : Common.color_red);
							((TextView)findViewById(R.id.textView_PriceHistory)).setText(decimalFormatP.format(price_previous) + "\n" + ddate_previous.substring(8, 10) + "." + ddate_previous.substring(5, 7) + "." + ddate_previous.substring(2, 4));
							
							((TextView)findViewById(R.id.textView_PriceHistory)).setTextColor(good_price == price_previous ? Common.color_darkblue : good_price > price_previous ? Common.color_red : Common.color_green);
						}
					}
				}				
				// Runs for every good with price types, so the shown price follows the chosen
				// list.
				UpdatePrice();
			}
		}

		if(prefs_quantity_info) {
			// Restores the note saved with the line; the field keeps its old text when no row
			// exists.
			Cursor cursor2 = db.getReadableDatabase().rawQuery("SELECT info FROM temp_orders_goods WHERE good=" + good_extid, null);
			if(cursor2.moveToFirst()) {
				((TextView)findViewById(R.id.editText_dialogQuantityInfo)).setText(cursor2.getString(0));
			}
			cursor2.close();
		}

		//заполняем информационную кнопку
		findViewById(R.id.imageView_goodInfo).setVisibility(View.GONE);
		// The info button appears only when the column exists and holds non-blank text; the dialog
		// uses the values captured here.
		if (Common.ci_good_info != -1 && Common.ci_good_info < Common.goods_cursor.getColumnCount()) {
			String good_info = Common.goods_cursor.getString(Common.ci_good_info);
			String good_name = Common.goods_cursor.getString(Common.ci_name);
			if (good_info != null && good_info.trim().length() > 0) {
				findViewById(R.id.imageView_goodInfo).setVisibility(View.VISIBLE);
				findViewById(R.id.imageView_goodInfo).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(OrderQuantity.this)
								.setTitle(good_name)
								.setMessage(good_info)
								.show();
					}
				});
			}
		}

		good_upcount = 0;
		try {
			// The cached upcount is written by decimalFormat, so apostrophe separators are
			// stripped before parsing; unreadable text leaves 0.
			good_upcount = Float.valueOf(Common.textUpcount[goods_position].replace(String.valueOf('\''), ""));
		} catch (Exception ignored) {
		}

		// начальная цена из суммы и количества
		if(prefs_goods3) {
			// With prefs_goods3 the start price is the cached sum over the cached quantity,
			// rounded to cents: "1'234.50" over 3 gives 411.5. A zero or missing quantity counts
			// as 1, and a zero result falls back to good_price.
			double theSumd = 0;
			float good_quantity;
			try {
				theSumd = Double.parseDouble(Common.textSum[goods_position].replace(String.valueOf('\''), ""));
				float theQuantity = Float.valueOf(Common.textQuantity[goods_position]);
				good_quantity = theQuantity != 0 ? theQuantity : 1;
			} catch (Exception ignored) {
				good_quantity = 1;
			}
			start_price = Math.round(theSumd / (double) good_quantity * 100) / (double) 100;
			if (start_price == 0)
				start_price = good_price;
			textView_dialogPrice.setText(decimalFormat.format(start_price * unitmultiplier[unit_index]));
		}

		// With totals enabled, goods linked to a total get a coloured frame, background and extra
		// photos; others get the plain layout back.
		if(Common.add_totals > 0) {
			textView_dialogName.setBackgroundColor(0);
			View pager = findViewById(R.id.pager);
			pager.setPadding(2, 2, 2, 2);
			View layout_pager = findViewById(R.id.layout_pager);
			layout_pager.setBackgroundColor(0);
			ViewGroup linearLayout_totals = findViewById(R.id.linearLayout_totals);
			linearLayout_totals.removeAllViews();
			LinearLayout linearLayout_total2 = findViewById(R.id.linearLayout_total2);
			linearLayout_total2.setVisibility(View.GONE);
			if(Common.goods_cursor.getInt(Common.ci_total_goods_id) > 0) {
				pager.setPadding(5, 5, 5, 5);
				Integer color = Common.total_color1_map.get(good_extid);
				if (color != null && color != 0) {
					textView_dialogName.setTextColor(color);
					layout_pager.setBackgroundColor(color);
				}
				color = Common.total_color2_map.get(good_extid);
				if (color != null && color != 0) {
					textView_dialogName.setBackgroundColor(color);
					Drawable dsUserInfo0 = getResources().getDrawable(R.drawable.repeatfon).mutate();
					dsUserInfo0.setColorFilter(new LightingColorFilter(0x00000000, color));
					linearLayout_total2.setBackground(dsUserInfo0);
					linearLayout_total2.setVisibility(View.VISIBLE);
				}
				// Photo data comes in groups of three: the first entry is a file in the goods
				// photo folder, the second the text shown on tap; missing files are skipped.
				String[] photos = Common.total_photo_map.get(good_extid);
				if(photos != null) {
					for(int i = 0; i < photos.length / 3; i++) {
						String photofile = BitmapStatic.goodsPhotosFolder.getAbsolutePath() + "/" + photos[i * 3];
						File file = new File(photofile);
						if(file.exists()) {
							ImageView imageView = new ImageView(this);
							BitmapStatic.loadBitmap(photofile, imageView, 1);
							String photoinfo = photos[i * 3 + 1];
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(OrderQuantity.this)
											.setMessage(photoinfo)
											.show();
								}
							});
							linearLayout_totals.addView(imageView);
						}
					}
				}
			}
		}
	}

	private void UpdatePrice() {
		// Applies the price of the current good in good_pricelist. A missing or zero price changes
		// nothing, and -1 stands for price 0. When the price differs from the current one it
		// replaces good_price and the cached text and is redrawn, scaled for a non-base unit.
		float price = 0;
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT price FROM goods_pricelists WHERE good=" + good_extid + " AND pricelist=" + good_pricelist, null);
		if (cursor.moveToFirst())
			price = cursor.getFloat(0);
		cursor.close();

		if(price == 0)
			return;

		if(price == -1) price = 0;

		// The current price comes from the cache or the cursor, with -1 read as 0; a positive
		// cursor price is also cached.
		try {
			if (Common.textPrice[goods_position].length() > 0)
				good_price = Float.parseFloat(Common.textPrice[goods_position]);
			else {
				if ((good_price = Common.goods_cursor.getFloat(Common.ci_price)) == -1f) {
					good_price = 0;
				}
				if (good_price > 0)
					Common.textPrice[goods_position] = String.valueOf(good_price);
			}
		} catch (Exception e) {
			if (Common.goods_cursor.getPosition() != goods_position)
				Common.goods_cursor.moveToPosition(goods_position);
			if ((good_price = Common.goods_cursor.getFloat(Common.ci_price)) == -1) {
				good_price = 0;
			}
			if (good_price > 0)
				Common.textPrice[goods_position] = String.valueOf(good_price);	
		}
		
		// An unchanged price needs no redraw.
		if(good_price == price)
			return;
		
		good_price = price;
		Common.textPrice[goods_position] = roundFormat.format(good_price);
		if (grant_price)
			editText_dialogPrice.setText(decimalFormat.format(good_price));
		else ((TextView) findViewById(R.id.textView_dialogPrice)).setText(decimalFormat.format(good_price));
	
		// For a non-base unit the display is redrawn per that unit, e.g. 10 × 12 shows "120.00".
		if (unit > 0) {
			if (grant_price)
				editText_dialogPrice.setText(decimalFormat.format(price * unitmultiplier[unit_index]));
			else ((TextView) findViewById(R.id.textView_dialogPrice)).setText(decimalFormat.format(good_price * unitmultiplier[unit_index]));
		}
		
		if(!ddate_previous.isEmpty())	
			((TextView)findViewById(R.id.textView_PriceHistory)).setTextColor(good_price == price_previous ? Common.color_darkblue : good_price > price_previous ? Common.color_red : Common.color_green);
	}
	
	/**
	 * Shows the price and discount for the current good without quantity tiers: it picks editable
	 * or read-only views from the grants and the discount limit, reloads non-editable values from
	 * the cache or cursor, applies MapDiscounts0, and redraws the discounted price, the labels and
	 * the last discount.
	 */
	private void fillPriceDiscount() {
		//назначение обработчика  
		if (grant_price && editText_dialogPrice.getVisibility() == View.GONE) {					
			findViewById(R.id.textView_dialogPrice).setVisibility(View.GONE);
			editText_dialogPrice.setVisibility(View.VISIBLE);
			editText_dialogPrice.setOnTouchListener(editText_OnTouchListener);
		} else if (!grant_price && editText_dialogPrice.getVisibility() == View.VISIBLE) {
		    editText_dialogPrice.setVisibility(View.GONE);
			findViewById(R.id.textView_dialogPrice).setVisibility(View.VISIBLE);
		}
		
		if (grant_discount && discount_limit > 0 && editText_dialogDiscount.getVisibility() == View.GONE) {					
			findViewById(R.id.textView_dialogDiscount).setVisibility(View.GONE);
			editText_dialogDiscount.setVisibility(View.VISIBLE);
			editText_dialogDiscount.setOnTouchListener(editText_OnTouchListener);
		} else if ((!grant_discount || !(discount_limit > 0)) && editText_dialogDiscount.getVisibility() == View.VISIBLE) {
			editText_dialogDiscount.setVisibility(View.GONE);
			findViewById(R.id.textView_dialogDiscount).setVisibility(View.VISIBLE);			    
		}
		
		// The cursor must be on the current good before the price and discount columns are read.
		if (Common.goods_cursor.getPosition() != goods_position)
			Common.goods_cursor.moveToPosition(goods_position);
				
		//цена
		if (!grant_price) {
			// для количества используем начальные цены и скидки
			try {
				// A non-editable price comes from the cache, else from the cursor, with -1 read as
				// 0 and a positive value cached.
				if (Common.textPrice[goods_position].length() > 0)
					good_price = Float.parseFloat(Common.textPrice[goods_position]);
				else {
					if ((good_price = Common.goods_cursor.getFloat(Common.ci_price)) == -1f) {
						good_price = 0;
					}
					if (good_price > 0) {
						Common.textPrice[goods_position] = String.valueOf(good_price);
					}
				}
			} catch (Exception e) {
				if ((good_price = Common.goods_cursor.getFloat(Common.ci_price)) == -1) {
					good_price = 0;
				}
				if (good_price > 0) {
					Common.textPrice[goods_position] = String.valueOf(good_price);
				}
			}
		}
		
		// A discount that cannot be edited always comes from the cursor.
		if (!grant_discount || !(discount_limit > 0)) {
			good_discount = Common.goods_cursor.getFloat(Common.ci_discount);
		}
		
		Float[] dvalues = Common.MapDiscounts0.get(good_extid);
    	// A MapDiscounts0 entry with a nonzero value replaces a non-editable discount (percent
    	// type) or a non-editable price (price type).
    	if (dvalues != null && dvalues[1] != 0) {
     	   if (!grant_discount && dvalues[0] == 0) {
     		   //новый тип скидки (проценты)
	           good_discount = dvalues[1];
     	   } else if (!grant_price && dvalues[0] > 0) {
     		   //новый тип скидки (цена)
     		   good_price = dvalues[1];
     	   }
        }
		
		// The discount label drops needless decimals: 5 shows "5" and 2.5 shows "2.5"; 0 shows
		// nothing.
		String representation = good_discount != 0 ? roundFormat.format(good_discount).replace(".00", "") : "";
		if (representation.length() > 0 && (representation.indexOf(".") > 0) && (representation.charAt(representation.length() - 1) == '0'))
			representation = representation.substring(0, representation.length() - 1);
		
		if(!grant_price) {
			//цена с учетом скидки
			float distype = good_discount + (prefs_disable_discount1 && good_discount != 0 ? 0 : (dtype_discount1)) + (prefs_disable_discount2 && good_discount != 0 ? 0 : (dtype_discount2));
			float tmp3 = prefs_adiscount ? (100f)/(100 + distype) : (100 - distype)/100f;
			textView_dialogPrice.setText(decimalFormat.format(good_price * unitmultiplier[unit_index] * tmp3));
		}
			
		// An editable discount shows its limit in the label, e.g. "скидка%(15)"; otherwise the
		// label shows the discount, or the minimum price when there is no discount and the price
		// is editable.
		if (grant_discount && discount_limit > 0)
			textView_dialogDiscountText.setText("скидка%(" + roundFormat.format(discount_limit) + ")");
		else {
			textView_dialogDiscount.setText(representation);
			if (representation.length() > 0)
				textView_dialogDiscountText.setText("% скидки:");
			else {
				textView_dialogDiscountText.setText("");
				if (grant_price && price_limit > 0) {
					textView_dialogDiscountText.setText("мин.цена:");
					textView_dialogDiscount.setText(decimalFormat.format(price_limit));
				}
			}
		}

		if(prefs_filldiscount) {
			if(good_discount == 0) {
				textView_dialogPriceDiscountless.setVisibility(View.GONE);
			} else {
				textView_dialogPriceDiscountless.setText(decimalFormat.format(good_price * unitmultiplier[unit_index]));
				textView_dialogPriceDiscountless.setVisibility(View.VISIBLE);
			}
			// The last discount comes from this client's and shop's latest earlier order and is
			// hidden when zero or missing.
			Cursor cursor1 = db.getReadableDatabase().rawQuery("SELECT discount FROM orders_goods WHERE good=" + good_extid + " AND id IN (SELECT id FROM orders WHERE client=" + client_extid + " AND magazin=" + magazin_extid + " AND id<" + order_id + " ORDER BY id DESC LIMIT 1)", null);
			if(cursor1.moveToFirst() && cursor1.getFloat(0) != 0) {
				textView_dialogDiscountLast.setText(cursor1.getString(0) + "%");
				textView_dialogDiscountLast.setVisibility(View.VISIBLE);
			} else {
				textView_dialogDiscountLast.setVisibility(View.GONE);
			}
			cursor1.close();
		}
	}

	// просто функция сохранения, используется и при закрытии экрана, и при ОК в галлерее
	private boolean SaveResult() {
		// Validates the form and writes the line for goods_position. It returns false, and the
		// caller stays, when an entry is refused, and it finishes the activity when the goods
		// cursor is unusable. A zero quantity removes the line.
		if (Common.goods_cursor == null) {
			finish();
			return false;
		}
		if (Common.goods_cursor.isClosed()) {
			finish();
			return false;
		}
		if (Common.goods_cursor.getPosition() != goods_position && !Common.goods_cursor.moveToPosition(goods_position)) {
			finish();
			return false;
		}

		final int goodID;
		try {
			goodID = Common.goods_cursor.getInt(Common.ci_extid);
		} catch (Exception e) {
			finish();
			return false;
		}

		// сохраняем данные для отчета
		if (prefs_use_order_report) {
			// The report is kept when any text field is non-empty or a photo exists, since the
			// length of the array alone exceeds 3 only with photos; otherwise the entry is
			// removed.
			String[] strings = new String[3 + photoList.size()];
			strings[0] = editText_dialogReportAmount.getText().toString().trim();
			strings[1] = editText_dialogReportFacing.getText().toString().trim();
			strings[2] = editText_dialogReportPrice.getText().toString().trim();
			for (int i = 0; i < photoList.size(); i++)
				strings[i + 3] = photoList.get(i);
			if (strings[0].length() + strings[1].length() + strings[2].length() + strings.length > 3)
				Common.reportMap.put(goodID, strings);
			else
				Common.reportMap.remove(goodID);
		}

		// The quantity is parsed with toround decimals; an empty field gives 0.
		final float newQuantity = Common.getQuantity(editText_dialogQuantity.getText().toString(), toround);
		//если это количество ноль, то удаляем товар из заказа
		if (newQuantity == 0) {
			// Zero removes the good from the order and clears all its cached texts without further
			// checks, so this always succeeds.
			db.getWritableDatabase().delete(TEMP_TABLE, "good=" + goodID, null);
			Common.textQuantity[goods_position] = "";
			Common.textSum[goods_position] = "";						
			Common.textDiscount[goods_position] = "";
			Common.units[goods_position] = 0;
			Common.textProfit[goods_position] = "";
			Common.textUpcount[goods_position] = "";
			return true;
		}
		
		// With prefs_checkstock, goods with no stock cannot be ordered; tapping the dialog's icon,
		// found by the platform "icon" id, closes it.
		if (prefs_checkstock && good_amount < 0.0005) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("По выбранной позиции отсутствует остаток!")
			.setIcon(R.drawable.back)
			.show();                	
			
			int resID = dialog.getContext().getResources().getIdentifier("icon", "id", "android");
			View img = dialog.findViewById(resID);
			img.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        dialog.cancel();
			    }
			});
			return false;
		}

		// The minimum is checked in base units: minq 10 and 6 units of multiplier 1 leave 4 >
		// 0.0009, so the save is refused and the required amount per selected unit is shown.
		if (minq > 0 && minq - unitmultiplier[unit_index] * newQuantity > 0.0009) {
			editText_dialogQuantity.setText(roundFormat.format(newQuantity));
			AlertDialog.Builder alert = new AlertDialog.Builder(OrderQuantity.this);
			alert.setMessage("Минимальное количество: " + roundFormat.format(minq / (unitmultiplier[unit_index] == 0 ? 1 : unitmultiplier[unit_index]))).show();
			return false;
		}

		// The multiple is checked only with a minimum set: base quantity rounded to three decimals
		// modulo min_box, so 10 against a box of 6 leaves 4 and is refused.
		if(minq > 0 && min_box > 0 && Math.round(unitmultiplier[unit_index] * newQuantity * 1000) / 1000.0 % min_box > 0.0009) {
			AlertDialog.Builder alert = new AlertDialog.Builder(OrderQuantity.this);
			alert.setMessage("Количество должно быть кратно: " + roundFormat.format(min_box / (unitmultiplier[unit_index] == 0 ? 1 : unitmultiplier[unit_index]))).show();
			return false;
		}

		contvalues.clear();
		contvalues.put("quantity", newQuantity);
		// Quantity and unit are cached before the price checks, which cannot refuse the save.
		Common.textQuantity[goods_position] = decimalFormatQ.format(newQuantity);
		Common.units[goods_position] = unit;	
		contvalues.put("unit", unit);
		// The multiplier is stored even for the base unit as 1, so later sums and weights multiply
		// the same way.
		float good_multiplier = unit > 0 ? unitmultiplier[unit_index] : 1;
		contvalues.put("multiplier", good_multiplier);
		
		if(good_price == -1f) {
			good_price = 0;
		}

		// An editable price below the minimum is replaced by the cached or cursor price and a
		// dialog says so; the save continues with that price.
		if (grant_price && editText_dialogPrice.getVisibility() == View.VISIBLE) {
			if (good_price < price_limit) {
				try {
					if (Common.textPrice[goods_position].length() > 0)
						good_price = Float.parseFloat(Common.textPrice[goods_position]);
					else {
						if ((good_price = Common.goods_cursor.getFloat(Common.ci_price)) == -1f) {
							good_price = 0;
						}
						if (good_price > 0)
							Common.textPrice[goods_position] = String.valueOf(good_price);
					}
				} catch (Exception e) {
					if ((good_price = Common.goods_cursor.getFloat(Common.ci_price)) == -1) {
						good_price = 0;
					}
					if (good_price > 0)
						Common.textPrice[goods_position] = String.valueOf(good_price);	
				}
				new AlertDialog.Builder(this).setMessage("Цена ниже минимальной!").show();
			}
			Common.textPrice[goods_position] = roundFormat.format(good_price);
		}

		// Only an editable discount updates the cache; a zero discount caches as empty text.
		if (grant_discount && discount_limit > 0)
			Common.textDiscount[goods_position] = good_discount != 0 ? roundFormat.format(good_discount) : "";

		contvalues.put("price", good_price);
		contvalues.put("discount", good_discount);

		// Sum = base price × quantity × multiplier, then the discount factor: price 10, 2 units of
		// 12 and 5% give 240 × 0.95 = 228. With prefs_goods3 the start price replaces it, and the
		// result is rounded to cents.
		double theSum = good_price * newQuantity;
		if (good_multiplier != 1)
			theSum = theSum * (double)good_multiplier;
		if (good_discount != 0 || dtype_discount1 != 0 || dtype_discount2 != 0) {
			float distype = good_discount + (prefs_disable_discount1 && good_discount != 0 ? 0 : (dtype_discount1)) + (prefs_disable_discount2 && good_discount != 0 ? 0 : (dtype_discount2));
			theSum = prefs_adiscount ? theSum * ((100f)/(100 + distype)) : theSum * ((100 - distype)/100f);
		}

		if (prefs_goods3 && start_price > 0)
			theSum = start_price * newQuantity * good_multiplier;
		theSum = Math.round(theSum * 100) / (double)100;
		Common.textSum[goods_position] = decimalFormat.format(theSum);
		contvalues.put("dsum", theSum);

		//Общий вес
		if(prefs_total_quantity) {
			// Weight is the base quantity times goods.wt, or times 1 when wt is missing or not
			// positive.
			contvalues.put("wt", good_multiplier * newQuantity);
			Cursor cursor = db.getReadableDatabase().rawQuery("SELECT wt FROM goods WHERE extid=" + goodID, null);
			if(cursor.moveToFirst()) {
				contvalues.put("wt", good_multiplier * newQuantity * (cursor.getFloat(0) > 0 ? cursor.getFloat(0) : 1));
			}
			cursor.close();
		}

		// Profit is cleared first, so a line without a base price list stores 0.
		Common.textProfit[goods_position] = "";
		contvalues.put("profit", 0);
		// Profit is the sum minus the base pricelist price times the quantity in base units, and
		// it is stored only when that price is positive.
		if(prefs_showprofitsum && base_price > 0) {
			Cursor c = db.getReadableDatabase().rawQuery("SELECT price FROM goods_pricelists WHERE good=" + goodID + " AND pricelist=" + base_price, null);
			if(c.moveToFirst() && c.getFloat(0) > 0) {
				contvalues.put("profit", theSum - c.getFloat(0) * newQuantity * good_multiplier);
				Common.textProfit[goods_position] = decimalFormat.format(contvalues.getAsDouble("profit"));
			}
			c.close();
		}

		// Delete then insert replaces the good's line.
		db.getWritableDatabase().delete(TEMP_TABLE, "good=" + goodID, null);
		// With prefs_dnrapc and no project chosen, the caller's price list fills the project
		// column.
		if(prefs_dnrapc && project_extid == 0) {
			project_extid = pricelist_extid;
		}
		contvalues.put("project", project_extid);
		contvalues.put("info", ((TextView) findViewById(R.id.editText_dialogQuantityInfo)).getText().toString());
		contvalues.put("good", goodID);
		// A chosen price list takes the project column over any project.
		if(good_pricelist > 0)
			contvalues.put("project", good_pricelist);
		// The upcount read in fillForm is written back unchanged and cached in display format.
		contvalues.put("upcount", good_upcount);
		Common.textUpcount[goods_position] = decimalFormat.format(good_upcount);
		db.getWritableDatabase().insert(TEMP_TABLE, null, contvalues);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With tracking on, the screen closes on resume when the allowed-providers setting does
		// not list GPS.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_tracking), false)) {
			String allowedProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if(!allowedProviders.contains("gps")) {
				finish();
			}
		}
	}
}
