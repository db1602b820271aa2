/*
 * Lets the user browse storage directories as an indented tree and pick a writable folder, whose
 * path is handed back to the caller on leaving. onCreate reads the current folder from
 * preferences, rebuilds a scratch SQLite table and fills it with top-level subdirectories through
 * openFolder. It then binds a SimpleCursorAdapter whose binder draws check marks and indentation.
 * Tapping a row either inserts its child directories one level deeper or deletes its descendant
 * rows, and refillTree re-queries. checkedPath is shared by the row check clicks, the label and
 * onBackPressed.
 */
package com.dalriria.agent.Activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;

public class TreeActivity extends Activity {
	
	private SQLiteOpenHelper db;
	/**
	 * Dropped and recreated in every onCreate, so rows exist only for one visit to this screen.
	 */
	private final String TABLE_NAME = "folders_tree";
	/**
	 * The selected folder: starts from preferences, changes only through check clicks on writable
	 * rows, and is returned by onBackPressed.
	 */
	private String checkedPath = "";
	
	private ListView listView_tree;
	private SimpleCursorAdapter listView_tree_Adapter;
	

	/**
	 * Last tapped row, which refillTree scrolls back to after re-querying.
	 */
	private int cursor_position;
	/**
	 * The row image now showing check_on, so the next selection can switch it back to check_off.
	 */
	private ImageView checkedImage;
	private TextView tree_folderChecked;
	
	/**
	 * The cast applies before the multiplication, so the fraction is dropped first: a mainTextSize
	 * of 4.5 gives 4*4 = 16 pixels per nesting level.
	 */
	private int paddingStep = (int) Common.mainTextSize*4;


	/**
	 * Reports RESULT_OK with checkedPath even if nothing was changed; setResult must run before
	 * super.onBackPressed finishes the activity. The close button also comes here.
	 */
	@Override
	public final void onBackPressed() {
    	Intent intent = new Intent();
    	intent.putExtra("checkedPath", checkedPath);
    	setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// changeCursor(null) makes the adapter close its current cursor.
		listView_tree_Adapter.changeCursor(null);
		super.onDestroy();
	}
	

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// Must precede setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tree);
		

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the public Pictures directory when the preference is unset.
		checkedPath = pref.getString(getString(R.string.prefs_photo_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
		tree_folderChecked = (TextView) findViewById(R.id.tree_folderChecked);
		tree_folderChecked.setText(checkedPath);
		
		findViewById(R.id.tree_imageView_Close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		db = mdbOpenHelper.getInstance(this);
		// Columns: canwrite is 0 or 1, opened is 0 or 1, paddingLeft is the nesting depth.
		db.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TABLE_NAME );
		db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
				  + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				  + "canwrite INTEGER, "
				  + "name TEXT, "
				  + "path TEXT, "
				  + "parentPath TEXT, "
			      + "opened INTEGER, "
				  + "paddingLeft INTEGER)" );

		// try the storage whose path ends in "1" first, fall back to the default external storage
		String _path = Environment.getExternalStorageDirectory().getPath(); 
		// Replaces the last character, e.g. "/storage/sdcard0" becomes "/storage/sdcard1";
		// File.getFreeSpace returns 0 for a path that is not a partition, which selects the
		// fallback.
		_path = _path.substring(0, _path.length()-1)+"1";
		if (new File(_path).getFreeSpace()>0) {
			// Top-level folders get depth 0.
			openFolder(_path, 0);
		} else {
			openFolder(Environment.getExternalStorageDirectory().getPath(), 0);
		}
		
		// Built only after the table is filled; canwrite feeds the check image and name feeds the
		// label.
		listView_tree_Adapter = new SimpleCursorAdapter(this, R.layout.row_folder, getCursor_listViewTree(), new String[] { "canwrite", "name" }, new int[] { R.id.row_folder_checkBox, R.id.row_folder_name });

		listView_tree_Adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@SuppressWarnings("deprecation")
			public boolean setViewValue(final View view, final Cursor cursor, int columnIndex) {

				// columnIndex is the position in the SELECT list (_id 0, canwrite 1, name 2), so
				// reordering that query breaks these cases.
				switch (columnIndex) {

				case 1: // image CHECKBOX
					
					final ImageView img = (ImageView) view;
					int canwrite = cursor.getInt(cursor.getColumnIndex("canwrite"));
					// Folders that can't be written to show an empty box and get no click handler.
					if (canwrite == 0) {
						img.setImageResource(R.drawable.check_empty);
					} else {
						if (checkedPath.equals(cursor.getString(cursor.getColumnIndex("path")))) {
							img.setImageResource(R.drawable.check_on);
							checkedImage = img;
						} else {
							img.setImageResource(R.drawable.check_off);
						}
					}
					
					// Captured now because the shared cursor will have moved by the time the image
					// is clicked.
					final int pos = cursor.getPosition();
					
					if (canwrite != 0) {
						view.setClickable(true);
						img.setOnClickListener(new View.OnClickListener() {

							@SuppressWarnings("deprecation")
							@Override
							public void onClick(View arg0) {

				              	cursor_position = pos;

				              	cursor.moveToPosition(pos);
				              	// The click moves the shared cursor back to this row before
				              	// reading it.
				              	if (cursor.getInt(cursor.getColumnIndex("canwrite")) == 0) return;
				              	
				              	if (checkedImage!=null) checkedImage.setImageResource(R.drawable.check_off);
				              	img.setImageResource(R.drawable.check_on);
				              	checkedImage = img;

				              	checkedPath = cursor.getString(cursor.getColumnIndex("path"));
				              	tree_folderChecked.setText(checkedPath);
							}
						});
					} else {
						// Row views are recycled, so a reused view must lose the listener of the
						// row it showed before.
						img.setOnClickListener(null);
						view.setClickable(false);
					}
					// Returning true stops SimpleCursorAdapter from also binding the raw value.
					return true;
					
				case 2: // NAME
					TextView tv = (TextView) view;
					String s = cursor.getString(columnIndex);
					tv.setText(s);
					int paddingLeft = cursor.getInt(cursor.getColumnIndex("paddingLeft"));
					// Depth 2 with a step of 16 gives 32 pixels of left padding.
					view.setPadding(paddingLeft * paddingStep, 0, 0, 0);

    				if ( cursor.getInt(cursor.getColumnIndex("opened"))>0) {
    					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_open, 0, 0, 0);
    				} else {
    					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_closed, 0, 0, 0);
    				}
					
					return true;
				}

				// Any other column falls back to the adapter's default binding.
				return false;
			}
		});
		

		listView_tree = (ListView) findViewById(R.id.listView_tree);
		listView_tree.setFastScrollEnabled(true);
		listView_tree.setAdapter(listView_tree_Adapter);
		
		listView_tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
				
              	cursor_position = pos;
    			
    			Cursor cursor = listView_tree_Adapter.getCursor();
	            cursor.moveToPosition(pos);
	            
	            String _path = cursor.getString(cursor.getColumnIndex("path"));
	            int opened = cursor.getInt(cursor.getColumnIndex("opened"));
	            
	            
				// Closing clears the flag and removes every row below this folder.
				if (opened > 0) {
	            	
					// CLOSE
					
					ContentValues values = new ContentValues();
					values.put("opened", 0);
					db.getWritableDatabase().update(TABLE_NAME, values, "path=?", new String[] {_path});
					
					// The range matches every descendant, since '0' is the character just after
					// '/': for "/a/b" it removes "/a/b/c" and "/a/b/c/d" but keeps "/a/bc", which
					// sorts above "/a/b0".
					db.getWritableDatabase().delete(TABLE_NAME, "path>? AND path<?", new String[] {_path + "/", _path + "0"});
					
				} else {
					
					// OPEN
					
					ContentValues values = new ContentValues();
					values.put("opened", 1);
					// Marks the row open, then adds its subdirectories one level deeper.
					db.getWritableDatabase().update(TABLE_NAME, values, "path=?", new String[] {_path});

		            int paddingLeft = cursor.getInt(cursor.getColumnIndex("paddingLeft"))+1;
					openFolder(_path, 	paddingLeft);
				} 
				// Re-queries so inserted or deleted rows appear in place.
				refillTree();
			}
		});
	}
	

	private Cursor getCursor_listViewTree() {
		// Replacing '/' with character 0x01 makes the separator sort below every name character,
		// so children follow their parent: "/a/b/c" then comes before "/a/b-x", whereas with '/'
		// (above '-') it would not.
		return db.getWritableDatabase().rawQuery(
				  "SELECT "
				+ "_id, "
				+ "canwrite, "
				+ "name, "
				+ "path, "
				+ "parentPath, "
			    + "opened, "
				+ "paddingLeft "
				+ "FROM " + TABLE_NAME + " ORDER BY replace(path, '/', CAST(x'01' AS TEXT))", null);
	}

	private void refillTree() {

		// The adapter is detached while the cursor is swapped; changeCursor closes the old cursor,
		// and setSelection brings the tapped row back into view.
		listView_tree.setAdapter(null);
		listView_tree_Adapter.changeCursor(getCursor_listViewTree());
		listView_tree.setAdapter(listView_tree_Adapter);
		listView_tree.setSelection(cursor_position);
	}

	/**
	 * Inserts one closed row per direct subdirectory at the given depth; plain files are skipped.
	 * A missing path, a non-directory, a listing that returns null, or an empty listing inserts
	 * nothing. The parent's opened flag is left to the caller.
	 */
	private void openFolder(String _path, int paddingLeft) {
		
		File file = new File(_path);
		if (!file.exists()) return;
		if (!file.isDirectory()) return;

		File[] files = file.listFiles();
		if ((files == null) || (files.length == 0)) return;

   		ContentValues values = new ContentValues();
   		
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) continue;
			    
			// One ContentValues is reused, so it is cleared before each insert.
			values.clear();

			values.put("name", files[i].getName());
			values.put("path", files[i].getPath());
			values.put("parentPath", _path);
			values.put("opened", 0);
			values.put("paddingLeft", paddingLeft);
			// Only writable folders can be picked later.
			if (files[i].canWrite()) {
				values.put("canwrite", 1);
			} else {
				values.put("canwrite", 0);
			}
			db.getWritableDatabase().insert(TABLE_NAME, null, values);
		}
	}

}
