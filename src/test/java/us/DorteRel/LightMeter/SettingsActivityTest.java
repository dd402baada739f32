/*
 * Robolectric tests for SettingsActivity: the "fast" checkbox shows and stores the preference, the
 * settings image closes the screen, the house-app slots skip installed packages, and back shows an
 * AdMob interstitial and then finishes. The package install and market-intent helpers come from
 * AccountFirstTest.
 */
package us.DorteRel.LightMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SettingsActivity launch() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void checkBoxShowsAndStoresFast() {
		SettingsActivity activity = launch();
		CheckBox fast = activity.findViewById(R.id.checkBox1);
		assertFalse(fast.isChecked());
		fast.performClick();
		assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean("fast", false));
		// A fresh launch reads the stored preference, so its checkbox starts checked.
		assertTrue(((CheckBox) launch().findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void settingsImageClosesScreen() {
		SettingsActivity activity = launch();
		activity.findViewById(R.id.settings).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void houseAppListSkipsInstalledApps() {
		// With package 1 installed, app1 offers package 0 and app2 skips to package 2.
		AccountFirstTest.install(AccountFirst.housePackages[1]);
		SettingsActivity activity = launch();
		activity.findViewById(R.id.app1).performClick();
		assertEquals(AccountFirst.housePackages[0], AccountFirstTest.nextMarketId(activity));
		activity.findViewById(R.id.app2).performClick();
		assertEquals(AccountFirst.housePackages[2], AccountFirstTest.nextMarketId(activity));

		AccountFirstTest.install(AccountFirst.housePackages);
		// With every house package installed, the R.id.aaa container is hidden.
		assertEquals(View.INVISIBLE, launch().findViewById(R.id.aaa).getVisibility());
	}

	@Test
	public void backFinishesAfterAdMobAdCloses() {
		SettingsActivity activity = launch();
		// Counted before back so launch-time AdMob lines don't affect the check of exactly one new
		// line.
		int shown = ShadowLog.getLogsForTag("AdMob").size();
		activity.onBackPressed();
		assertEquals(shown + 1, ShadowLog.getLogsForTag("AdMob").size());
		assertTrue(activity.isFinishing());
	}
}
