/*
 * Captures a camera photo into a file chosen by the caller. The path comes from the "fileName"
 * extra, and that file must already exist and be empty. The camera app writes to it through
 * EXTRA_OUTPUT, and its result code is passed back through setResult. On cancel the file is
 * deleted. On success the activity waits for the file to be written and rotates it to match the
 * display rotation unless prefs_dnt_rotate_photo is set. is_finishing stops the finish path from
 * running twice.
 */
package com.dalriria.agent.Photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.dalriria.agent.R;
import com.dalriria.agent.WaitTask;

import java.io.File;
import java.util.List;

public final class TakePhotoActivity extends Activity {
	private final int CALLED_PHOTO_ACTIVITY = 1010;
	private String fileName;
	private boolean is_finishing=false;
    
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera's result code goes to the caller unchanged.
		setResult(resultCode);
	    switch (requestCode) {
	    case CALLED_PHOTO_ACTIVITY:
	    	if (is_finishing) return;
	    	File photofile = new File(fileName);
	    	if (resultCode == Activity.RESULT_CANCELED) {
				// съёмка отменена
				try {
					photofile.delete();
				} catch (Exception e) {	}
	    	} else {
				// Read before any waiting, so rotation follows the display orientation at the
				// moment the result arrived.
				final int iOri = getWindowManager().getDefaultDisplay().getRotation();
	    		// The camera can return before the file is written; the wait polls every 100 ms,
	    		// up to 500 times (about 50 s), and stops as soon as the file is non-empty.
	    		if (photofile.length()==0l) { // файл ещё не записан
					new WaitTask(new ProgressDialog(TakePhotoActivity.this)) { // ожидание завершения записи фотограции на диск
						@Override
						public void Run() throws Exception {
							for (int i=0; i<500; i++) {
								try {
									Thread.sleep(100);
								} catch (Exception e) {
								}
								if (photofile.length()>0) break;
							}
						}
						@Override
						public void onFinish(String msg) {
							// Still empty after the wait, so the file is deleted instead of
							// leaving a zero-byte photo.
							if (photofile.length()==0l) {
								photofile.delete();
							} else {
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TakePhotoActivity.this);
								if (!sharedPreferences.getBoolean(TakePhotoActivity.this.getString(R.string.prefs_dnt_rotate_photo), false) ) {
									// Display rotation 0 gives 90, 2 gives 270 and 3 gives 180;
									// rotation 1 leaves the image as is.
									switch (iOri) {
									case 0:
										BitmapStatic.RotateBitmap(photofile.getAbsolutePath(), 90);
										break;
									case 2:
										BitmapStatic.RotateBitmap(photofile.getAbsolutePath(), 270);
										break;
									case 3:
										BitmapStatic.RotateBitmap(photofile.getAbsolutePath(), 180);
										break;
									}
								}
							}
							TakePhotoActivity.this.is_finishing=true;
							TakePhotoActivity.this.finish();
						}
					}.execute("Запись фото...");
					// Returning here leaves finish to onFinish, after the wait and the rotation.
					return;
	    		}
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				if (!sharedPreferences.getBoolean(getString(R.string.prefs_dnt_rotate_photo), false)) {
					switch (iOri) {
					case 0:
						BitmapStatic.RotateBitmap(photofile.getAbsolutePath(), 90);
						break;
					case 2:
						BitmapStatic.RotateBitmap(photofile.getAbsolutePath(), 270);
						break;
					case 3:
						BitmapStatic.RotateBitmap(photofile.getAbsolutePath(), 180);
						break;
					}
				}
	    	}
			is_finishing=true;
			finish();
	    	break;
	    }
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the target path if the activity is recreated while the camera app is in front.
		savedInstanceState.putString("fileName", fileName);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override protected final void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		is_finishing=isFinishing();
		if (is_finishing) return;

		if (savedInstanceState !=null) {
			fileName = savedInstanceState.getString("fileName");
			// A restored instance is already waiting for the camera's result, so the camera is not
			// launched again.
			return;
		} 
		
		fileName = getIntent().getStringExtra("fileName"); 
	    if (fileName==null || fileName.trim().length()==0) {
	    	if (!is_finishing) {
	    		is_finishing = true;
	    		finish();
	    	}
	    	return;
	    }
	    File photofile = new File(fileName);
	    // A missing or non-empty file ends the activity without a capture, so the caller must
	    // create an empty file first.
	    if (!photofile.exists() || photofile.length()>0) {
	    	if (!is_finishing) {
	    		is_finishing = true;
	    		finish();
	    	}
	    	return;
	    }
	    // попытка вызова камеры
	    Intent cameraI = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    if (cameraI.resolveActivity(getPackageManager()) == null) {
	    	if (!is_finishing) {
	    		is_finishing = true;
	    		finish();
	    	}
	    	return;
	    }
	    List<ResolveInfo> targets = getPackageManager().queryIntentActivities(cameraI, PackageManager.MATCH_DEFAULT_ONLY);
	    if (targets.size() <= 0) {
	    	if (!is_finishing) {
	    		is_finishing = true;
	    		finish();
	    	}
	    	return;
	    }
		if (Build.VERSION.SDK_INT>=24) {
			Uri photoURI = FileProvider.getUriForFile(this, "com.dalriria.agent.provider", photofile);
			cameraI.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		} else cameraI.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photofile));

		startActivityForResult(cameraI, CALLED_PHOTO_ACTIVITY);
	}
}
