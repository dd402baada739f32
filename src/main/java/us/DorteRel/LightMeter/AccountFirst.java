/*
 * Launch screen that sets up three interstitial ad libraries and Flurry analytics, then leads to
 * the light-meter screen, a settings screen, or store pages for a fixed list of promoted apps. On
 * start it shows a progress dialog and runs ShowFullscreenHouseAds in the background, which reads
 * a remote page naming a package and, if that package is not installed, downloads an image to show
 * full-screen. A 5-second timer falls back to a randomly chosen bundled image when no online ad
 * was handled by then. The flags showedFromInternet, dontShowInternet and paused are shared by the
 * task result, the timer and the two dialog methods, and keep to at most one house full-screen
 * dialog per launch.
 */
package us.DorteRel.LightMeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class AccountFirst extends Activity {
	/**
	 * AdMob app ID and interstitial ad unit ID, also read by MainActivity so both screens use the
	 * same ad setup.
	 */
	public static final String admob = "ca-app-pub-0000000000000000~0000000000";
	public static final String admobAds = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Passed to UnityAds.initialize here and in MainActivity.
	 */
	public static final String unity = "YOUR_UNITY_GAME_ID";

	public static final String appnext = "YOUR_APPNEXT_PLACEMENT_ID";

	public static final String flurry = "YOUR_FLURRY_API_KEY";

	public static final String privacyPolicy = "https://policy.example/view/privacy";

	/**
	 * Index h in this array pairs with houseIcons[h], so both arrays must keep the same length and
	 * order.
	 */
	public static final String[] housePackages = { "us.PawGames.Thermometer",
			"com.PrimeGames.GhostDetector", "com.PrimeGames.ClapPhoneFinder",
			"com.PrimeGames.StunGun", "com.PrimeGames.CatLaser",
			"com.PrimeGames.ChocolateCigarette" };
	public static final int[] houseIcons = { R.drawable.add, R.drawable.ad3,
			R.drawable.ad6, R.drawable.ad5, R.drawable.ad1, R.drawable.ad4 };

	/**
	 * The activity itself, kept so anonymous listeners and the inner AsyncTask can reach it where
	 * `this` would mean the inner object.
	 */
	private Context activityContext = this;

	private InterstitialAd mInterstitialAd;
	private Interstitial interstitial_Ad;

	private ImageView open;
	private ImageView settings;

	private SharedPreferences prefs;

	boolean askRating = true;

	/**
	 * Set by showFullscreen even when its dialog is suppressed, which stops the 5-second timer
	 * from also showing a bundled ad.
	 */
	private boolean showedFromInternet = false;
	/**
	 * Dismissed by whichever of the timer, showFullscreen or showBundledFullscreen runs first;
	 * each dismiss is wrapped in try because the dialog may already be gone.
	 */
	ProgressDialog progress;

	/**
	 * Set by the 5-second timer after its fallback, and by showBundledFullscreen once it shows a
	 * bundled ad. Once it is true, no further full-screen house ad is shown.
	 */
	private boolean dontShowInternet = false;

	/**
	 * Written only in onPause; while true, showOfflineAds and showFullscreen show nothing.
	 */
	private boolean paused = false;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences file named after the package; MainActivity reads its "fast" key from the
		// same file.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		MobileAds.initialize(this, admob);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(admobAds);
		// The listener reloads after every close, so ads() can find a ready interstitial again on
		// the next call.
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});

		// No listener here; onBackPressed sets one just before showing a Unity ad.
		UnityAds.initialize(this, unity, null);

		Appnext.init(this);
		interstitial_Ad = new Interstitial(this, appnext);
		interstitial_Ad.loadAd();
		interstitial_Ad.setOnAdClosedCallback(new OnAdClosed() {
			@Override
			public void onAdClosed() {
				interstitial_Ad.loadAd();
			}
		});

		new FlurryAgent.Builder().withLogEnabled(true)
				.withCaptureUncaughtExceptions(true).build(this, flurry);

		setContentView(R.layout.account_first);
		// Indeterminate dialog covering the wait for the online house ad, up to the 5-second
		// timer.
		progress = ProgressDialog.show(this, "Please wait", "", true);
		// The string argument is ignored by doInBackground.
		new ShowFullscreenHouseAds().execute("");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isNetworkAvailable())
					Toast.makeText(
							activityContext,
							"Turn on the Internet to enjoy all features of the app",
							Toast.LENGTH_LONG).show();
				try {
					progress.dismiss();
				} catch (Exception e) {
				}
				// No online ad was shown in time: fall back to a bundled one
				if (showedFromInternet == false) {
					showOfflineAds();
					// Must come after showOfflineAds, because showBundledFullscreen returns early
					// once this flag is true; it then also blocks a late online ad from showing.
					dontShowInternet = true;
				}
			}
		}, 5000);
		open = findViewById(R.id.r);
		settings = findViewById(R.id.t);
		open.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap always opens the meter; later taps open it directly only once
				// "rate" is stored, otherwise the rating dialog appears first.
				if (prefs.getBoolean("firstOpen", true)) {
					clickedRunApp();
				} else {
					if (prefs.getBoolean("rate", false)) {
						clickedRunApp();
					} else {
						new AlertDialog.Builder(activityContext)
								.setTitle("Rating request")
								.setMessage(
										"Can you help us by giving us a good rating on Google Play?")
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// If no app handles the market URI, startActivity
												// throws and an interstitial is shown instead.
												try {
													Intent intent = new Intent(
															Intent.ACTION_VIEW);
													intent.setData(Uri
															.parse("market://details?id="
																	+ activityContext
																			.getPackageName()));
													startActivity(intent);
												} catch (Exception e) {
													ads();
												}
												// "rate" is stored even when the store page failed
												// to open, so the request is not repeated.
												prefs.edit()
														.putBoolean("rate",
																true).commit();
											}
										})
								.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												clickedRunApp();
											}
										}).show();

					}
				}
				// Written after every tap, so only the very first tap skips the rating check.
				prefs.edit().putBoolean("firstOpen", false).commit();
			}
		});
		settings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						SettingsActivity.class);
				startActivity(intent);
			}
		});
		// Fills up to four slots with indexes of promoted apps not installed, in array order; e.g.
		// with indexes 0 and 2 installed the slots become 1, 3, 4, 5, and any extra uninstalled
		// entries are dropped.
		int firstAd = -1;
		int secondAd = -1;
		int thirdAd = -1;
		int fourthAd = -1;
		for (int h = 0; h < housePackages.length; h++) {
			if (!isPackageInstalled(housePackages[h])) {
				if (firstAd == -1) {
					firstAd = h;
				} else if (secondAd == -1) {
					secondAd = h;
				} else if (thirdAd == -1) {
					thirdAd = h;
				} else if (fourthAd == -1) {
					fourthAd = h;
				}
			}
		}
		// With no uninstalled promoted app, the heading above the icons is hidden.
		if (firstAd == -1) {
			TextView adstext = findViewById(R.id.ads);
			adstext.setVisibility(View.INVISIBLE);
		}
		if (firstAd != -1) {
			ImageView first = findViewById(R.id.myads1);
			first.setImageResource(houseIcons[firstAd]);
			// Copied into a final local so the click listener can capture the index.
			final int h = firstAd;
			first.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + housePackages[h]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (secondAd != -1) {
			ImageView second = findViewById(R.id.myads2);
			second.setImageResource(houseIcons[secondAd]);
			final int h = secondAd;
			second.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + housePackages[h]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (thirdAd != -1) {
			ImageView third = findViewById(R.id.myads3);
			third.setImageResource(houseIcons[thirdAd]);
			final int h = thirdAd;
			third.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + housePackages[h]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
		if (fourthAd != -1) {
			ImageView fourth = findViewById(R.id.myads4);
			fourth.setImageResource(houseIcons[fourthAd]);
			final int h = fourthAd;
			fourth.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + housePackages[h]));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
				}
			});
		}
	}

	/**
	 * Background fetch of the online house ad; doInBackground fills housePackage and
	 * fullscreenBitmap off the main thread and onPostExecute reads them on it.
	 */
	public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {
		String housePackage;
		Bitmap fullscreenBitmap;

		/**
		 * Same check as the outer isPackageInstalled, but goes through activityContext.
		 */
		private boolean isPackageInstalled(String packagename) {
			PackageManager pm = activityContext.getPackageManager();
			try {
				pm.getPackageInfo(packagename, 0);
				return true;
			} catch (NameNotFoundException e) {
				return false;
			}
		}

		// Returns true when no online ad should be shown
		@Override
		protected Boolean doInBackground(String... params) {
			// Starts true; it becomes false only when the page was read, its package is not
			// installed and the activity is not finishing.
			boolean error = true;
			boolean downloadFailed = true;
			String url;
			try {
				url = downloadUrl(new URL("http://ads.example/fullscreenad.html"));
				downloadFailed = false;
			} catch (Exception f) {
				url = null;
			}
			try {
				// The text before the first "?" is the package; e.g. "pkg?x" gives "pkg", and a
				// page without "?" gives the whole text. A failed download leaves url null, so
				// split throws and the catch below returns true.
				String[] pageParts = url.split("\\?");
				housePackage = pageParts[0];
				// An already installed package leaves error true, so onPostExecute falls back to a
				// bundled ad.
				if (!isPackageInstalled(housePackage)) {
					if (!((Activity) activityContext).isFinishing()) {
						if (url != null && !((Activity) activityContext).isFinishing()) {
							// A failed image download yields null while error still turns false.
							fullscreenBitmap = getBitmapFromURL("http://ads.example/fullscreenad.jpg");
						}
						error = false;
					} else {
						error = downloadFailed;
					}
				}
			} catch (Exception e) {
				error = true;
			} catch (Error w) {
				error = true;
			}

			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			super.onPostExecute(error);
			// Both branches are skipped when the activity is finishing, so no dialog is attached
			// to a closing window.
			if (!error) {
				if (!((Activity) activityContext).isFinishing())
					showFullscreen(fullscreenBitmap, housePackage);
			} else {
				if (!((Activity) activityContext).isFinishing())
					showOfflineAds();
			}
		}

		/**
		 * Returns null on any IOException; decodeStream also yields null for data it cannot
		 * decode. The stream and connection are closed in finally even when decoding fails.
		 */
		public Bitmap getBitmapFromURL(String src) {
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					input.close();
					connection.disconnect();
				}
			} catch (IOException e) {
				return null;
			}
		}

		/**
		 * Joins lines without separators, so a multi-line page becomes one string; IOException
		 * propagates to doInBackground.
		 */
		private String downloadUrl(URL url) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String data = "";
			String oneLine;
			try {
				while ((oneLine = reader.readLine()) != null) {
					data += oneLine;
				}
			} finally {
				reader.close();
			}
			return data;
		}
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	private void ads() {
		// Does nothing before a fixed epoch-millisecond cutoff; after it, shows at most one ad,
		// trying AdMob, then Unity, then Appnext, and nothing if none is ready.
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
	public void onBackPressed() {
		// Uses the same time cutoff as ads(); with a Unity ad ready, back shows it and the
		// listener finishes the activity when it ends.
		if (System.currentTimeMillis() > 1548777600000L) {
			if (UnityAds.isReady()) {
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
	 * Starts the meter without finishing this screen, so back returns here.
	 */
	private void clickedRunApp() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
	}

	private void showOfflineAds() {
		// nextInt(6) picks an index 0 to 5; if that app is already installed, a network
		// interstitial is tried instead of picking another.
		Random random = new Random();
		final int housead = random.nextInt(houseIcons.length);
		if (!paused) {
			if (!isPackageInstalled(housePackages[housead])) {
				showBundledFullscreen(houseIcons[housead], housePackages[housead]);
			} else {
				ads();
			}
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which is mapped to
	 * false.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packagename, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	private void showFullscreen(Bitmap bitmap, final String housePackageName) {
		try {
			progress.dismiss();
		} catch (Exception e) {
		}
		// Set before the paused and dontShowInternet check, so the timer skips its fallback even
		// when no dialog is shown here.
		showedFromInternet = true;
		if (!paused && !dontShowInternet) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setView(getLayoutInflater().inflate(R.layout.full_ad, null));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Not cancelable, so only a tap on the image or on the close icon dismisses it.
			dialog.setCancelable(false);
			dialog.show();
			// Looked up after show(), once the dialog's content view exists.
			ImageView adImage = dialog.findViewById(R.id.full);
			adImage.setImageBitmap(bitmap);
			adImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + housePackageName));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
					dialog.dismiss();
				}
			});
			ImageView exit = dialog.findViewById(R.id.clos);
			exit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	private void showBundledFullscreen(final int res, final String housePackageName) {
		// Once dontShowInternet is set, the bundled ad is skipped.
		if (!dontShowInternet) {
			// Set first, so a later call here or a later showFullscreen shows nothing.
			dontShowInternet = true;
			try {
				progress.dismiss();
			} catch (Exception e) {
			}
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setView(getLayoutInflater().inflate(R.layout.full_ad, null));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(false);
			dialog.show();
			ImageView adImage = dialog.findViewById(R.id.full);
			adImage.setImageResource(res);
			adImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=" + housePackageName));
						startActivity(intent);
					} catch (Exception e) {
						ads();
					}
					dialog.dismiss();
				}
			});
			ImageView exit = dialog.findViewById(R.id.clos);
			exit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

}
