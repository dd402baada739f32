/*
 * Settings screen that keeps one boolean "fast" option in the app's private preferences and shows
 * interstitial ads from three SDKs in priority order. onCreate sets up and preloads the AdMob,
 * Unity and Appnext interstitials, then wires the checkbox, back button and up to four promotion
 * icons. ads() and onBackPressed later read that shared ad state. The icons come from
 * AccountFirst's parallel housePackages and houseIcons arrays, limited to packages not installed
 * on the device.
 */
package us.DorteRel.LightMeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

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

public class SettingsActivity extends Activity {
	private CheckBox fastCheckBox;
	private ImageView back;
	private Context context = this;
	private InterstitialAd mInterstitialAd;
	private Interstitial interstitial_Ad;
	private SharedPreferences prefs;
	/**
	 * Shows at most one interstitial, trying AdMob, then Unity, then Appnext, and only once the
	 * clock passes a fixed epoch-millisecond cutoff.
	 */
	private void ads(){
	    if (System.currentTimeMillis() > 1_548_777_600_000l) if (mInterstitialAd.isLoaded()) mInterstitialAd.show(); else if (UnityAds.isReady()) UnityAds.show(this); else if (interstitial_Ad.isAdLoaded()) interstitial_Ad.showAd();
    }
	@Override
	public void onBackPressed(){
	    // After the cutoff, a shown ad delays finish() until its close or finish callback fires.
	    // If neither AdMob nor Unity is ready, normal back handling runs. Unlike ads(), Appnext is
	    // not tried here.
	    if (System.currentTimeMillis() > 1_548_777_600_000l) if (mInterstitialAd.isLoaded()){
	        // This listener replaces the one set in onCreate, so closing this ad finishes the
	        // activity instead of loading another.
	        mInterstitialAd.setAdListener(new AdListener(){
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });
            mInterstitialAd.show();
        } else if (UnityAds.isReady()){
            UnityAds.setListener(new IUnityAdsListener() {
                public void onUnityAdsReady(String placementId) {
                }
                public void onUnityAdsStart(String placementId) {
                }
                public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                }
                // Finishes on every finish state, including skipped or errored plays.
                public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                    finish();
                }
            });
            UnityAds.show(this);
        } else
            super.onBackPressed();

    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences file is named after the package, so the "fast" flag persists across
		// launches.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		// Reloads after each close so a later ads() call can find a loaded AdMob ad.
		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdClosed() {
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});

		UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null);

        Appnext.init(this);
        interstitial_Ad = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
        interstitial_Ad.loadAd();
        // The same reload-on-close keeps an Appnext ad ready for the fallback in ads().
        interstitial_Ad.setOnAdClosedCallback(new OnAdClosed() {
            @Override
            public void onAdClosed() {
                interstitial_Ad.loadAd();
            }
        });

		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withCaptureUncaughtExceptions(true)
				.build(this, "YOUR_FLURRY_API_KEY");

		setContentView(R.layout.options);
		fastCheckBox = findViewById(R.id.checkBox1);
		// With no stored value, the box starts unchecked.
		fastCheckBox.setChecked(prefs.getBoolean("fast", false));
		fastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
			                             boolean isChecked) {
			    // Each toggle first attempts an ad, then saves synchronously with commit().
			    ads();
				prefs.edit().putBoolean("fast", isChecked).commit();
			}
		});

		back = findViewById(R.id.settings);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// These hold the indices of the first four uninstalled house packages, with -1 meaning an
		// empty slot. Example: with five packages where 0 and 2 are installed, i1=1, i2=3, i3=4
		// and i4=-1, so app4 gets no icon or click handler.
		int i1 = -1, i2 = -1, i3 = -1, i4 = -1;
		for (int i = 0; i < AccountFirst.housePackages.length; i++)
			if (!isPackageInstalled(AccountFirst.housePackages[i]))
				if (i1 == -1)
					i1 = i;
				else if (i2 == -1)
					i2 = i;
				else if (i3 == -1)
					i3 = i;
				else if (i4 == -1)
					i4 = i;
		// When every house package is installed, the aaa view is hidden.
		if(i1 == -1)
			findViewById(R.id.aaa).setVisibility(View.INVISIBLE);
		if (i1 != -1) {
			((ImageView) findViewById(R.id.app1))
					.setImageResource(AccountFirst.houseIcons[i1]);
			findViewById(R.id.app1)
					.setOnClickListener(new AppIcon(i1));
		}
		if (i2 != -1) {
			((ImageView) findViewById(R.id.app2))
					.setImageResource(AccountFirst.houseIcons[i2]);
			findViewById(R.id.app2)
					.setOnClickListener(new AppIcon(i2));
		}
		if (i3 != -1) {
			((ImageView) findViewById(R.id.app3))
					.setImageResource(AccountFirst.houseIcons[i3]);
			findViewById(R.id.app3)
					.setOnClickListener(new AppIcon(i3));
		}
		if (i4 != -1) {
			((ImageView) findViewById(R.id.app4))
					.setImageResource(AccountFirst.houseIcons[i4]);
			findViewById(R.id.app4)
					.setOnClickListener(new AppIcon(i4));
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
	 */
	private boolean isPackageInstalled(String packagename) {
		try {
			getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the store page of the house package at index num.
	 */
	class AppIcon implements View.OnClickListener {
		private int num;

		public AppIcon(int i) {
			num = i;
		}

		@Override
		public void onClick(View v) {
			// If nothing handles the market: URI, startActivity throws, and the catch shows an ad
			// instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="
						+ AccountFirst.housePackages[num]));
				startActivity(intent);
			} catch (Exception e) {
			    ads();
            }
		}
	}
}
