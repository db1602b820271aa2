/*
 * Robolectric test of app start-up. The launcher intent must resolve to splashActivity, which
 * after one second of main-looper time starts mainActivity and finishes. A second splash that gets
 * Back first starts nothing. mainActivity built from the recorded intent must show eleven menu
 * rows and leave Common's statics set, and the screen text is printed for reading.
 */
package com.dalriria.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.Activity.splashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

// Запуск: splashActivity из лаунчера, через секунду mainActivity со списком разделов
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensMainScreenWithEntries() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Checks the manifest's launcher entry.
		assertEquals(splashActivity.class.getName(), launch.getComponent().getClassName());

		Activity splash = Robolectric.buildActivity(splashActivity.class, launch).setup().get();
		assertTrue(splash.findViewById(android.R.id.content) != null);
		// Advances the main looper clock by 1000 ms; a longer splash delay would leave no started
		// activity here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(mainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// «Назад» во время заставки: главный экран не открывается
		Activity left = Robolectric.buildActivity(splashActivity.class, launch).setup().get();
		// Back is pressed before the delay runs out.
		left.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(shadowOf(left).getNextStartedActivity());

		mainActivity main = Robolectric.buildActivity(mainActivity.class, next).setup().get();
		ListView list = (ListView) main.findViewById(R.id.listView_main);
		// The agent header text is printed together with the menu rows.
		StringBuilder shown = new StringBuilder(((TextView) main.findViewById(R.id.textView_mainAgent)).getText());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.append("\n  ").append(list.getAdapter().getItem(i));
		}
		System.out.println("Главный экран:\n" + shown);
		// Eleven is the length of mainActivity's entries array.
		assertEquals(11, list.getAdapter().getCount());
		// Set by Common.initTextSize and initColors from mainActivity.onCreate.
		assertTrue(Common.mainTextSize > 0);
		assertTrue(Common.color_red != 0);
	}
}
