// Stand-in for the fiscal register's driver (ATOL), written for this project so its code can run
// without the device. The settings screen has nothing to set here.
package ru.atol.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.atol.drivers10.fptr.Fptr;

/**
 * Returns at once with RESULT_OK and the settings it was started with in DEVICE_SETTINGS, or the
 * driver's current settings if it got none. It shows no view.
 */
public class SettingsActivity extends Activity {
	private static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String settings = getIntent().getStringExtra(DEVICE_SETTINGS);
		if (settings == null) settings = new Fptr(this).getSettings();
		setResult(RESULT_OK, new Intent().putExtra(DEVICE_SETTINGS, settings));
		finish();
	}
}
