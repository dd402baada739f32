/*
 * Launches whatever activity the manifest names as launcher, with a paused AsyncTask executor and
 * a local house-ad server in place. It then runs the background fetch, advances the main looper
 * past the timer, and prints the content view tree. When a dialog is still showing, it prints the
 * dialog's layout too. print walks the views depth first and indents each level by two more
 * spaces.
 */
package us.DorteRel.LightMeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import houseads.HouseAdServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android would, under Robolectric, and prints what the screen shows. The house
 * ads come from stubs/houseads/sample, or from nowhere with -Dhouseads.off=true. Not part of the
 * plain test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Started before launch so the proxy properties are set when the fetch runs; with
		// houseads.off it is stopped at once, so the fetch finds a closed port.
		HttpServer server = HouseAdServer.start(new File("stubs/houseads/sample"));
		if (Boolean.getBoolean("houseads.off"))
			server.stop(0);

		PausedExecutorService background = new PausedExecutorService();
		// Installed before the activity is built, so the fetch it starts waits for runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Application app = RuntimeEnvironment.getApplication();
		// The class is read from the manifest's launch intent and loaded by name, so the printout
		// follows whichever activity is declared as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Lets the house-ad fetch finish, then runs the main looper past the 5-second timer.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		server.stop(0);

		System.out.println("Activity in front: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is null if none was ever created.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog showing:");
			// Printing from the parent of R.id.full also shows the views next to the ad image in
			// the dialog layout.
			print((View) dialog.findViewById(R.id.full).getParent(), "  ");
		}
	}

	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		// getId() > 0 leaves out views with no id. App resource ids have 0x7f as their top byte
		// (0x7f0a0012 >>> 24 is 0x7f), so framework ids get no name.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
			line += " " + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable();
			// The intrinsic size is what the drawable reports, so the printout shows the loaded
			// image's own size, not the view's size.
			line += image == null ? " [no image]"
					: " [image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + "]";
		}
		// Marks both INVISIBLE and GONE views.
		if (view.getVisibility() != View.VISIBLE)
			line += " (hidden)";
		System.out.println(line);
		// Recurses into every child with two more spaces of indent, so nesting shows as
		// indentation.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
