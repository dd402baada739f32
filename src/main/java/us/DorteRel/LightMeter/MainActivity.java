/*
 * Light-meter screen that reads the device's ambient light sensor and shows each reading in lux,
 * with the same ad and analytics setup as AccountFirst, reusing its IDs. The sensor listener is
 * registered in onResume, at a rate chosen by the stored "fast" preference, and unregistered in
 * onPause, so readings arrive only while the screen is in the foreground. Back press tries to show
 * an interstitial first and finishes the activity once it closes.
 */
package us.DorteRel.LightMeter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClosed;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAds.FinishState;
import com.unity3d.ads.UnityAds.UnityAdsError;

public class MainActivity extends Activity implements SensorEventListener {
	private InterstitialAd mInterstitialAd;
	private Interstitial interstitial_Ad;

	/**
	 * Latest reading in lux, taken from the sensor event.
	 */
	private float mLightQuantity;
	/**
	 * Null on devices without a light sensor; onResume then skips registration and the text keeps
	 * its layout value.
	 */
	private Sensor mLightSensor;
	private SensorManager mSensorManager;
	private TextView lightInfo;

	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() > 1548777600000L) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						finish();
					}
				});
				mInterstitialAd.show();
			} else if (UnityAds.isReady()) {
				UnityAds.setListener(new IUnityAdsListener() {

					@Override
					public void onUnityAdsFinish(String placementId, FinishState state) {
						finish();
					}

					@Override
					public void onUnityAdsError(UnityAdsError error, String message) {
					}

					@Override
					public void onUnityAdsReady(String placementId) {
					}

					@Override
					public void onUnityAdsStart(String placementId) {
					}
				});
				UnityAds.show(this);
			} else
				super.onBackPressed();
		}
	}

	/**
	 * Same order as AccountFirst.ads(): AdMob, then Unity, then Appnext, at most one shown.
	 */
	private void ads() {
		if (System.currentTimeMillis() > 1548777600000L) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else if (UnityAds.isReady()) {
				UnityAds.show(this);
			} else if (interstitial_Ad.isAdLoaded()) {
				interstitial_Ad.showAd();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display on while the meter is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MobileAds.initialize(this, AccountFirst.admob);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(AccountFirst.admobAds);
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});

		UnityAds.initialize(this, AccountFirst.unity, null);

		Appnext.init(this);
		interstitial_Ad = new Interstitial(this, AccountFirst.appnext);
		interstitial_Ad.loadAd();
		interstitial_Ad.setOnAdClosedCallback(new OnAdClosed() {
			@Override
			public void onAdClosed() {
				interstitial_Ad.loadAd();
			}
		});

		new FlurryAgent.Builder().withLogEnabled(true)
				.withCaptureUncaughtExceptions(true)
				.build(this, AccountFirst.flurry);
		setContentView(R.layout.humidity_layout);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		lightInfo = findViewById(R.id.relativehumiditytext);
		Typeface t = Typeface.createFromAsset(getAssets(), "BRITANIC.TTF");
		lightInfo.setTypeface(t);
		// Shows an ad at once only if one of the networks already has one ready.
		ads();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLightSensor != null) {
			try {
				// Reads "fast" from the same preferences file AccountFirst uses; when true, the
				// sensor reports at the fastest rate, otherwise at the normal rate.
				mSensorManager.registerListener(this, mLightSensor,
						getSharedPreferences(getPackageName(), MODE_PRIVATE)
								.getBoolean("fast", false) ? SensorManager.SENSOR_DELAY_FASTEST
								: SensorManager.SENSOR_DELAY_NORMAL);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// For a light sensor, values[0] is the ambient level in lux; e.g. 120.0 is shown as "120.0
		// LX".
		mLightQuantity = event.values[0];

		lightInfo.setText(mLightQuantity + " LX");

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Stops updates while paused; onResume registers again.
			mSensorManager.unregisterListener(this);
		} catch (Exception e) {
		}
	}

}
