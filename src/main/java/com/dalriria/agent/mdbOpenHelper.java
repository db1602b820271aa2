/*
 * Provides one shared SQLite helper for the app's database file, which is opened at schema version
 * 43. Each time the database opens, every statement from mdbSet.getdbCREATE_STRING() is executed,
 * so a new database gets its tables there and onCreate does nothing. onUpgrade is a chain of
 * independent steps, each guarded by oldVersion<N, so a stored database at version k runs every
 * step above k in ascending order. Most steps add columns and set existing rows to a default; a
 * few copy lowercase names or other values from existing rows in batched transactions. The
 * framework calls onUpgrade before onOpen, so the upgrade steps alter tables that earlier opens
 * already created.
 */
package com.dalriria.agent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class mdbOpenHelper extends SQLiteOpenHelper {
	/**
	 * Lazily created single instance shared by every caller, so all code works on the same helper
	 * and its connection.
	 */
	private static mdbOpenHelper sInstance=null;

	/**
	 * Synchronized so that two threads making the first call at once cannot build two helpers; the
	 * context given on the first call is the one used, and later contexts are ignored.
	 */
	public static synchronized mdbOpenHelper getInstance(final Context context) {
		if (sInstance==null) sInstance=new mdbOpenHelper(context);
		return sInstance;
	}

	private mdbOpenHelper(final Context context) {
		// A stored database below version 43 triggers onUpgrade with its own version as
		// oldVersion; the last step in onUpgrade is guarded by oldVersion<43, matching this
		// number.
		super(context,"akitorgagent1.db",null,43);
	}

	// Tables are created on every open, not in onCreate
	@Override
	public final void onOpen(final SQLiteDatabase db) {
		String[] aCREATE_STRING=mdbSet.getdbCREATE_STRING();
		// Statements run in array order; if one throws, the rest are skipped and the exception
		// leaves onOpen, so opening the database fails.
		for (int i=0; i<aCREATE_STRING.length; i++) db.execSQL(aCREATE_STRING[i]);
	}

	/**
	 * Left empty because a brand-new database gets its tables in onOpen, which the framework calls
	 * right after onCreate.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
	}

	// Data-filling steps commit their transaction every 100 rows
	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Row counter reused by each backfill loop to decide when to commit a batch; every loop
		// resets it to 0.
		int n;
		// The guards are separate ifs, not else-ifs, so a database at version 40 runs the <41, <42
		// and <43 steps in that order.
		if (oldVersion<2) {
			db.execSQL("ALTER TABLE pkos ADD asum NUMERIC");
			db.execSQL("ALTER TABLE pkos ADD dtype INTEGER");
			db.execSQL("ALTER TABLE orders ADD dtype INTEGER");
		}
		if (oldVersion<3) {
			db.execSQL("ALTER TABLE goods_pricelists ADD info TEXT");
		}
		if (oldVersion<4) {
			db.execSQL("ALTER TABLE unpaid_sales ADD contract INTEGER");
			// ALTER TABLE ADD leaves existing rows NULL, so each new column is set to 0 straight
			// after it is added.
			db.execSQL("UPDATE unpaid_sales SET contract=0");
			db.execSQL("ALTER TABLE sales_return ADD contract INTEGER");
			db.execSQL("UPDATE sales_return SET contract=0");
			db.execSQL("ALTER TABLE orders ADD contract INTEGER");
			db.execSQL("UPDATE orders SET contract=0");
			db.execSQL("ALTER TABLE pkos ADD contract INTEGER");
			db.execSQL("UPDATE pkos SET contract=0");
			db.execSQL("ALTER TABLE pkos ADD magazin INTEGER");
			db.execSQL("UPDATE pkos SET magazin=0");
			db.execSQL("ALTER TABLE orders ADD discount NUMERIC");
			db.execSQL("UPDATE orders SET discount=0");
		}
		if (oldVersion<5) {
			db.execSQL("ALTER TABLE clients ADD namelow TEXT");
			// Batching example: with 250 clients the loop commits after rows 100 and 200, and the
			// final commit after the loop covers the last 50.
			db.beginTransaction();
			Cursor cursor=db.rawQuery("SELECT extid, name FROM clients",null);
			n=0;
			while (cursor.moveToNext()) { 
				// namelow holds a lowercase copy of name, matched to the client row by extid.
				db.execSQL("UPDATE clients SET namelow=? WHERE extid=?",new Object[] {cursor.getString(1).toLowerCase(),cursor.getInt(0)});
				n++;
				// After each commit a new transaction is opened at once, so the next batch, and
				// the final commit below, always have an open transaction; batches already
				// committed stay even if a later row throws.
				if (n%100==0) { try { db.setTransactionSuccessful(); } finally { db.endTransaction(); } db.beginTransaction(); }
			}
			cursor.close();
			try { db.setTransactionSuccessful(); } finally { db.endTransaction(); }
			db.execSQL("ALTER TABLE goods ADD namelow TEXT");
			db.execSQL("ALTER TABLE goods_pricelists ADD namelow TEXT");
			db.beginTransaction();
			cursor=db.rawQuery("SELECT extid, name FROM goods",null);
			n=0;
			while (cursor.moveToNext()) {
				db.execSQL("UPDATE goods SET namelow=? WHERE extid=?",new Object[] {cursor.getString(1).toLowerCase(),cursor.getInt(0)});
				// Price-list rows are keyed by good rather than extid, so every price-list row for
				// that good gets the same lowercase name.
				db.execSQL("UPDATE goods_pricelists SET namelow=? WHERE good=?",new Object[] {cursor.getString(1).toLowerCase(),cursor.getInt(0)});
				n++;
				if (n%100==0) { try { db.setTransactionSuccessful(); } finally { db.endTransaction(); } db.beginTransaction(); }
			}
			cursor.close();
			try { db.setTransactionSuccessful(); } finally { db.endTransaction(); }
		}
		if (oldVersion<6) {
			// Inside one try, a failure of the first ALTER skips the second, and the exception is
			// swallowed so the upgrade goes on.
			try { 
				db.execSQL("ALTER TABLE dtypes ADD goods_reports INTEGER");
				db.execSQL("ALTER TABLE dtypes ADD visits INTEGER");
			} catch (Exception ex) {
			}
			// Not wrapped in a try, so a failure here leaves onUpgrade and stops every later step.
			db.execSQL("ALTER TABLE visits ADD dtype NUMERIC");
			try { db.execSQL("ALTER TABLE goods_reports ADD dtype NUMERIC"); } catch(Exception ex) { }
		}
		if (oldVersion<7) {
			db.execSQL("ALTER TABLE routes ADD dayofweek INTEGER");
			db.execSQL("ALTER TABLE orders_goods ADD discount INTEGER");
			db.execSQL("ALTER TABLE agents ADD grant_price INTEGER");
			db.execSQL("ALTER TABLE agents ADD grant_discount INTEGER");
			db.execSQL("ALTER TABLE agents ADD base_price INTEGER");
		}
		if (oldVersion<8) {
			try {
				db.execSQL("ALTER TABLE goods_reports_photos ADD sent INTEGER");
				db.execSQL("ALTER TABLE goods_reports_photos ADD size INTEGER");
			} catch (Exception ex) {
			}
		}
		if (oldVersion<9) {
			db.execSQL("ALTER TABLE orders ADD dtype2 INTEGER");
			try {
				db.execSQL("ALTER TABLE dtypes ADD orders2 INTEGER");
			} catch (Exception ex) {
			}
		}
		if (oldVersion<10) {
			db.execSQL("ALTER TABLE orders ADD discount1 NUMERIC");
			db.execSQL("ALTER TABLE orders ADD discount2 NUMERIC");
			try { db.execSQL("ALTER TABLE dtypes ADD discount NUMERIC"); } catch (Exception ex) { }
			try { db.execSQL("ALTER TABLE discounts ADD damount INTEGER"); } catch (Exception ex) { }
		}
		if (oldVersion<11) try { db.execSQL("ALTER TABLE dtypes ADD retorders INTEGER"); } catch (Exception ex) { }
		if (oldVersion<12) {
			db.execSQL("ALTER TABLE orders ADD id1 TEXT");
			// The new TEXT column id1 is filled with 0 for all existing orders.
			db.execSQL("UPDATE orders SET id1=0");
			db.execSQL("ALTER TABLE orders ADD ddate2 TEXT");
			try { db.execSQL("ALTER TABLE goods_reports ADD ddate2 TEXT"); } catch (Exception ex) { }
			// The column add and the whole backfill share one try, so if adding islevel fails,
			// nothing is copied and the step is skipped.
			try {
				db.execSQL("ALTER TABLE discounts ADD islevel INTEGER");
				db.beginTransaction();
				Cursor cursor=db.rawQuery("SELECT extid, islevel FROM goods",null);
				n=0;
				while (cursor.moveToNext()) {
					// Copies each good's islevel onto every discount row for that good; both
					// values come from getShort and getInt, so the SQL text holds only numbers.
					db.execSQL("UPDATE discounts SET islevel="+cursor.getShort(1)+" WHERE good="+cursor.getInt(0));
					n++;
					if (n%100==0) { try { db.setTransactionSuccessful(); } finally { db.endTransaction(); } db.beginTransaction(); }
				}
				cursor.close(); cursor=null;
				try { db.setTransactionSuccessful(); } finally { db.endTransaction(); }
			} catch (Exception ex) {
			}
		}
		if (oldVersion<13) {
			db.execSQL("ALTER TABLE goods ADD wt NUMERIC");
			try { db.execSQL("ALTER TABLE retorders_goods ADD dtype INTEGER"); } catch (Exception ex) { }
		}
		if (oldVersion<14) {
			try { db.execSQL("ALTER TABLE goods_reports_items ADD info TEXT"); } catch (Exception ex) { }
		}
		if (oldVersion<15) db.execSQL("ALTER TABLE pkos ADD info TEXT");
		if (oldVersion<16) try { db.execSQL("ALTER TABLE goods_ctypes ADD quantity NUMERIC"); } catch (Exception ex) { }
		if (oldVersion<17) try { db.execSQL("ALTER TABLE retorders ADD deliverydate TEXT"); } catch (Exception ex) { }
		
		if (oldVersion<18) {
			try { db.execSQL("ALTER TABLE templates ADD good INTEGER"); } catch (Exception ex) { }
			try { db.execSQL("ALTER TABLE orders ADD mx INTEGER"); } catch (Exception ex) { }
			try { db.execSQL("ALTER TABLE goods_reports ADD mx INTEGER"); } catch (Exception ex) { }
			try { db.execSQL("ALTER TABLE goods_reports_items ADD dtype INTEGER"); } catch (Exception ex) { }
		}
		
		if (oldVersion<19) {
			try {
				db.execSQL("ALTER TABLE mxs ADD qname TEXT");
				db.execSQL("ALTER TABLE mxs ADD tname TEXT");
				db.execSQL("ALTER TABLE mxs ADD rrc INTEGER");
			} catch (Exception ex) {
			}
		}
		
		if (oldVersion<20) {
			// Same lowercase-name backfill as the version 5 step, here for shop rows keyed by
			// extid.
			db.execSQL("ALTER TABLE clients_magazins ADD namelow TEXT");
			db.beginTransaction();
			Cursor cursor=db.rawQuery("SELECT extid, name FROM clients_magazins",null);
			n=0;
			while (cursor.moveToNext()) { 
				db.execSQL("UPDATE clients_magazins SET namelow=? WHERE extid=?",new Object[] {cursor.getString(1).toLowerCase(),cursor.getInt(0)});
				n++;
				if (n%100==0) { try { db.setTransactionSuccessful(); } finally { db.endTransaction(); } db.beginTransaction(); }
			}
			cursor.close();
			try { db.setTransactionSuccessful(); } finally { db.endTransaction(); }
		}
		
		if (oldVersion<21) {
			db.execSQL("ALTER TABLE clients_magazins ADD ptype TEXT");
			// Existing shops get an empty string rather than NULL in ptype.
			db.execSQL("UPDATE clients_magazins SET ptype=''");
		}
		
		if (oldVersion<22) {
			try {
				// Each ALTER is followed by an UPDATE to its default; they share one try, so the
				// first failure skips every remaining pair in this step.
				db.execSQL("ALTER TABLE goods_reports ADD dtype2 INTEGER"); db.execSQL("UPDATE goods_reports SET dtype2 = 0");
				db.execSQL("ALTER TABLE goods_reports_items ADD dtype2 INTEGER"); db.execSQL("UPDATE goods_reports_items SET dtype2 = 0");
				db.execSQL("ALTER TABLE goods_reports_items ADD price2 NUMERIC"); db.execSQL("UPDATE goods_reports_items SET price2 = 0");
				db.execSQL("ALTER TABLE goods_reports_items ADD price3 NUMERIC"); db.execSQL("UPDATE goods_reports_items SET price3 = 0");
				db.execSQL("ALTER TABLE goods_reports_items ADD info2 TEXT"); db.execSQL("UPDATE goods_reports_items SET info2 = ''");
				db.execSQL("ALTER TABLE dtypes ADD goods_reports2 INTEGER"); db.execSQL("UPDATE dtypes SET goods_reports2 = 0");
				db.execSQL("ALTER TABLE dtypes ADD gri INTEGER"); db.execSQL("UPDATE dtypes SET gri = 0");
			} catch (Exception ex) {
			}
		}
		
		if (oldVersion<23) {
			db.execSQL("ALTER TABLE orders ADD psum NUMERIC"); db.execSQL("UPDATE orders SET psum=0");
		}
		
		if (oldVersion<24) {
			try { 
				db.execSQL("ALTER TABLE goods_ctypes ADD vygoda INTEGER"); db.execSQL("UPDATE goods_ctypes SET vygoda = 0");
				db.execSQL("ALTER TABLE goods_ctypes ADD info TEXT"); db.execSQL("UPDATE goods_ctypes SET info = ''");
			} catch (Exception ex) { }
		}
		
		if (oldVersion<25) {
			db.execSQL("ALTER TABLE clients ADD salesban INTEGER");
			db.execSQL("UPDATE clients SET salesban=0");
		}
		
		if (oldVersion<26) {
			// Data-only step: no column is added; NULL stock values become 0.
			db.execSQL("UPDATE goods_stocks SET stock=0 WHERE stock IS NULL");
		}
	
		if (oldVersion<27) {
			try { 
				db.execSQL("ALTER TABLE sales ADD emailphone TEXT");
				db.execSQL("ALTER TABLE sales ADD client INTEGER");
				db.execSQL("ALTER TABLE sales ADD magazin INTEGER");
			} catch (Exception ex) { }
			try { db.execSQL("ALTER TABLE sale_goods ADD good INTEGER"); } catch (Exception ex) { }
			try { 
				db.execSQL("ALTER TABLE checks ADD emailphone TEXT");
				db.execSQL("ALTER TABLE checks ADD uuid INTEGER");
			} catch (Exception ex) { }
			try { 
				db.execSQL("ALTER TABLE check_goods ADD good INTEGER");
				db.execSQL("ALTER TABLE check_goods ADD uuid TEXT");
			} catch (Exception ex) { }
			try { db.execSQL("ALTER TABLE kkm_log ADD uuid TEXT"); } catch (Exception ex) { }
		}
	
		if (oldVersion<28) {
			db.execSQL("ALTER TABLE orders_goods ADD project INTEGER");
			db.execSQL("UPDATE orders_goods SET project=0");
		}
	
		if (oldVersion<29) {
			db.execSQL("ALTER TABLE clients_contracts ADD firm INTEGER");
			db.execSQL("UPDATE clients_contracts SET firm=0");
		}
	
		if (oldVersion<30) {
			db.execSQL("ALTER TABLE firms ADD onlypko INTEGER");
			db.execSQL("UPDATE firms SET onlypko=0");
		}
	
		if (oldVersion<31) {
			db.execSQL("ALTER TABLE orders ADD doc_status INTEGER");
			db.execSQL("UPDATE orders SET doc_status=0");
		}
		
		if (oldVersion<32) {
			db.execSQL("ALTER TABLE orders_goods ADD info TEXT");
			db.execSQL("UPDATE orders_goods SET info=''");
			// temp_orders_goods is dropped here and again at steps 33 and 41, each time
			// orders_goods gains a column.
			db.execSQL("DROP TABLE IF EXISTS temp_orders_goods");
		}
		
		if (oldVersion<33) {
			db.execSQL("ALTER TABLE orders_goods ADD profit NUMERIC");
			db.execSQL("UPDATE orders_goods SET profit=0");
			db.execSQL("DROP TABLE IF EXISTS temp_orders_goods");
			
			db.execSQL("ALTER TABLE orders ADD profit NUMERIC");
			db.execSQL("UPDATE orders SET profit=0");
		}
		
		if (oldVersion<34) {
			db.execSQL("ALTER TABLE clients ADD inn TEXT");
			db.execSQL("UPDATE clients SET inn=''");
			
			db.execSQL("ALTER TABLE sale_goods ADD country TEXT");
			db.execSQL("ALTER TABLE sale_goods ADD gtd TEXT");
			db.execSQL("UPDATE sale_goods SET country='', gtd=''");			
			
			db.execSQL("ALTER TABLE check_goods ADD country TEXT");
			db.execSQL("ALTER TABLE check_goods ADD gtd TEXT");
			db.execSQL("UPDATE check_goods SET country='', gtd=''");			
		}
		
		if (oldVersion<35) {
			db.execSQL("ALTER TABLE goods_minq ADD box NUMERIC");
			db.execSQL("UPDATE goods_minq SET box=0");
		}
		
		if (oldVersion<36) {
			db.execSQL("ALTER TABLE orders ADD dont_sent INTEGER");
			db.execSQL("UPDATE orders SET dont_sent=0");
		}
		
		// No step is guarded by oldVersion<38 alone before this, and none by <37, so a database at
		// 36 goes from the <36 step straight to this one.
		if (oldVersion<38) {
			try {
				db.execSQL("ALTER TABLE firms ADD torg12name TEXT");
				db.execSQL("UPDATE firms SET torg12name=''");
			} catch (Exception ex) { }
		}
		
		if (oldVersion<39) {
			db.execSQL("ALTER TABLE firms ADD uuid TEXT");
			db.execSQL("UPDATE firms SET uuid=''");
			
			db.execSQL("ALTER TABLE clients ADD uuid TEXT");
			db.execSQL("UPDATE clients SET uuid=''");
			
			db.execSQL("ALTER TABLE clients_contracts ADD uuid TEXT");
			db.execSQL("UPDATE clients_contracts SET uuid=''");
		}
		
		if (oldVersion<40) {
			db.execSQL("ALTER TABLE goods_ctypes ADD price NUMERIC");
			db.execSQL("ALTER TABLE goods_ctypes ADD pt INTEGER");
			db.execSQL("ALTER TABLE goods_ctypes ADD ban INTEGER");
			// One UPDATE sets all three new columns to 0 for existing rows.
			db.execSQL("UPDATE goods_ctypes SET price=0, pt=0, ban=0");
		}
		
		if (oldVersion<41) {
			db.execSQL("ALTER TABLE orders_goods ADD upcount NUMERIC");
			db.execSQL("UPDATE orders_goods SET upcount=0");

			db.execSQL("DROP TABLE IF EXISTS temp_orders_goods");
		}
		
		if (oldVersion<42) {
			try { 
				db.execSQL("ALTER TABLE totals ADD photo_size INTEGER");
				db.execSQL("UPDATE totals SET photo_size=0");
			} catch (Exception ex) { }
		}
		
		// Final step, matching the version 43 passed to the constructor.
		if (oldVersion<43) {
			try { 
				db.execSQL("ALTER TABLE pkos ADD csum NUMERIC");
				db.execSQL("UPDATE pkos SET csum=0");
			} catch (Exception ex) { }
		}
	}
}
