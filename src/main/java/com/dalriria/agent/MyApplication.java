/*
 * Stores the application context in a static field during onCreate, so code without a Context can
 * reach it through getContext.
 */
package com.dalriria.agent;

import android.app.Application;
import android.content.Context;

public final class MyApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
