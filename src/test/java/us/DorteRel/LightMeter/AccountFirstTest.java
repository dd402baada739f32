/*
 * Robolectric tests for the AccountFirst start screen: its fullscreen window and progress dialog,
 * where its buttons lead, which house apps it offers, which ad SDK stubs log on click and on back,
 * and the fullscreen house ad it fetches. Before each test, AsyncTask work goes to a paused
 * executor, so a background fetch runs only when a test calls background.runAll().
 * launchWithAdServer starts a local ad server, writes the files it serves, launches the activity,
 * runs the fetch, and then idles the main looper so the result reaches the UI. After each test the
 * server is stopped and its proxy settings are cleared. The install and nextMarketId helpers are
 * static so SettingsActivityTest can reuse them.
 */
package us.DorteRel.LightMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import houseads.HouseAdServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountFirstTest {
	/**
	 * Gives each test a fresh empty folder, which launchWithAdServer hands to the local ad server
	 * as the place it serves files from.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	// Holds the house-ad fetch until a test runs it.
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Stays null in tests that never call launchWithAdServer, which is why stopServer checks it.
	 */
	private HttpServer server;

	@Before
	public void holdFetch() {
		// JUnit builds a new instance for each test, so each test gets its own paused executor and
		// sees no leftover work from earlier tests.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
		// HouseAdServer.start sets these properties; clearing them stops a later test's HTTP
		// requests from going to the port of a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Registers each name with the shadow PackageManager so the app sees that package as
	 * installed; installs last for the rest of the test method.
	 */
	static void install(String... packages) {
		for (String name : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.installPackage(info);
		}
	}

	static String nextMarketId(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		String uri = intent.getDataString();
		assertTrue(uri, uri.startsWith("market://details?id="));
		return uri.substring("market://details?id=".length());
	}

	private AccountFirst launch() {
		// setup() takes the activity through create, start and resume, so the progress dialog and
		// click handlers already exist on return.
		return Robolectric.buildActivity(AccountFirst.class).setup().get();
	}

	/** Serves the given page (or nothing when it is null) and runs the fetch to its end. */
	private AccountFirst launchWithAdServer(String page) throws Exception {
		server = HouseAdServer.start(folder.getRoot());
		// With no page, the server is stopped right after start() set the proxy properties, so the
		// fetch tries a closed port and fails.
		if (page == null) {
			server.stop(0);
		} else {
			Files.writeString(new File(folder.getRoot(), "fullscreenad.html").toPath(), page);
			// The 3x2 picture lets onlineAdShowsServedPictureAndOpensItsStorePage tell the served
			// image from a bundled one by its width of 3.
			ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "jpg",
					new File(folder.getRoot(), "fullscreenad.jpg"));
		}
		AccountFirst activity = launch();
		// The order matters: runAll finishes the background fetch, and only then can the looper
		// idle run the result it posted to the main thread.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Checks that the newest dialog is the shown ad and not the progress dialog, and that its
	 * R.id.full view has an image.
	 */
	private static ImageView shownAd() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		ImageView full = dialog.findViewById(R.id.full);
		assertNotNull(full.getDrawable());
		return full;
	}

	@Test
	public void opensFullscreenWithProgressDialog() {
		AccountFirst activity = launch();
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
	}

	@Test
	public void openImageOpensMeterFirstThenAsksForRating() {
		AccountFirst activity = launch();
		View open = activity.findViewById(R.id.r);
		open.performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The second click raises the rating prompt, and its negative button still opens the
		// meter.
		open.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The positive button opens the app's own store page and stores "rate" = true in the app's
		// private preferences.
		open.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("us.DorteRel.LightMeter", nextMarketId(activity));
		assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean("rate", false));

		// With "rate" stored, a click opens the meter straight away, with no prompt.
		open.performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsImageOpensSettings() {
		AccountFirst activity = launch();
		activity.findViewById(R.id.t).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void houseAppListSkipsInstalledApps() {
		// With packages 0 and 2 installed, the four slots take the rest in order (1, 3, 4, 5).
		// This needs housePackages to have at least six entries.
		install(AccountFirst.housePackages[0], AccountFirst.housePackages[2]);
		AccountFirst activity = launch();
		int[] slots = { R.id.myads1, R.id.myads2, R.id.myads3, R.id.myads4 };
		int[] expected = { 1, 3, 4, 5 };
		for (int i = 0; i < 4; i++) {
			activity.findViewById(slots[i]).performClick();
			assertEquals(AccountFirst.housePackages[expected[i]], nextMarketId(activity));
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ads).getVisibility());

		// Once every house app is installed, the ads row is hidden and the first slot has no
		// image.
		install(AccountFirst.housePackages);
		activity = launch();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ads).getVisibility());
		assertNull(((ImageView) activity.findViewById(R.id.myads1)).getDrawable());
	}

	@Test
	public void houseAppWithoutStoreShowsInterstitial() {
		// Makes startActivity fail for intents that no installed activity handles, such as the
		// market link. The test then expects the AdMob stub to have logged.
		shadowOf(app).checkActivities(true);
		AccountFirst activity = launch();
		activity.findViewById(R.id.myads1).performClick();
		assertFalse(ShadowLog.getLogsForTag("AdMob").isEmpty());
	}

	@Test
	public void backFinishesAfterUnityAd() {
		AccountFirst activity = launch();
		// The Unity Ads stub logs and reports the finish at once, so the activity is already
		// finishing when onBackPressed returns.
		activity.onBackPressed();
		assertFalse(ShadowLog.getLogsForTag("UnityAds").isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlineAdShowsServedPictureAndOpensItsStorePage() throws Exception {
		// The page holds "com.example.served?campaign=1". The click opens the store for
		// "com.example.served", so the part after '?' is not part of the package id.
		AccountFirst activity = launchWithAdServer("com.example.served?campaign=1");
		ImageView full = shownAd();
		assertEquals(3, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
		full.performClick();
		assertEquals("com.example.served", nextMarketId(activity));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void bundledAdWhenServerUnreachableOrServedAppInstalled() throws Exception {
		install("com.example.served");
		// First with the server unreachable, then with a page that names an already installed app;
		// in both cases a click on the ad should lead to a house package.
		for (String page : new String[] { null, "com.example.served?campaign=1" }) {
			AccountFirst activity = launchWithAdServer(page);
			shownAd().performClick();
			assertTrue(Arrays.asList(AccountFirst.housePackages).contains(nextMarketId(activity)));
		}
	}

	@Test
	public void timerAsksForInternetWhenOffline() {
		// No active network makes the app count as offline; the 5-second idle then runs the timer
		// set at launch.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Turn on the Internet to enjoy all features of the app",
				ShadowToast.getTextOfLatestToast());
		shownAd();
	}
}
