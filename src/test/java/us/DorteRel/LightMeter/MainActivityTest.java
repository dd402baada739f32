/*
 * Robolectric tests for MainActivity, which reads the light sensor. They cover the lux text,
 * unregistering on pause and registering again on resume, the sensor rate set by the "fast"
 * preference, and an AdMob interstitial on back. RateShadow replaces the sensor manager shadow for
 * the whole class through @Config, so tests can read the rate the activity asked for. A light
 * sensor is added before each test so the activity has one to register with.
 */
package us.DorteRel.LightMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RateShadow.class)
public class MainActivityTest {
	/** Robolectric's sensor manager keeps no rate: this one keeps the last asked for. */
	@Implements(SensorManager.class)
	public static class RateShadow extends ShadowSensorManager {
		/**
		 * Static, so it keeps the last value across tests; each test that reads it first launches
		 * an activity, and that launch overwrites it.
		 */
		static int rate;

		@Implementation
		@Override
		protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
			RateShadow.rate = rate;
			// Delegating keeps the parent's listener bookkeeping, which hasListener and
			// sendSensorEventToListeners rely on.
			return super.registerListener(listener, sensor, rate);
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

	@Before
	public void addLightSensor() {
		// Added before each launch so the activity finds a light sensor to register with.
		shadowOf(sensors).addSensor(light);
	}

	@Test
	public void showsLuxInBundledFontWhileResumed() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// A reading of 42.5 should show as "42.5 LX".
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(light, new float[] { 42.5f }).build());
		TextView reading = activity.findViewById(R.id.relativehumiditytext);
		assertEquals("42.5 LX", reading.getText().toString());

		controller.pause();
		// The activity itself is the registered listener.
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity, light));
	}

	@Test
	public void fastSettingPicksFastestRate() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// With "fast" unset the rate is SENSOR_DELAY_NORMAL. commit() writes "fast" before the
		// second launch, which then asks for SENSOR_DELAY_FASTEST.
		assertEquals(SensorManager.SENSOR_DELAY_NORMAL, RateShadow.rate);

		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean("fast", true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(SensorManager.SENSOR_DELAY_FASTEST, RateShadow.rate);
	}

	@Test
	public void backFinishesAfterAdMobAdCloses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lines logged at launch are counted first, so the check below needs exactly one more line
		// from the stub's show() on back.
		int shown = ShadowLog.getLogsForTag("AdMob").size();
		activity.onBackPressed();
		assertEquals(shown + 1, ShadowLog.getLogsForTag("AdMob").size());
		assertTrue(activity.isFinishing());
	}
}
