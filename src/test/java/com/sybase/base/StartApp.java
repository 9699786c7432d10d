/*
 * Launches the app the way Android does, under Robolectric, with the bank server running, then
 * prints and saves the first screen. The test reads the launcher activity from the manifest's
 * launch intent, builds it through its full lifecycle and lets the main looper run. It lays out
 * the window at 480 by 800, prints every visible non-empty text and draws the view tree into
 * target/start.png.
 */
package com.sybase.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import bankserver.BankServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the bank server stand-in, then the app as Android launches it (Application, then the
 * manifest's launcher activity) under Robolectric; prints the texts of the first screen and writes target/start.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Always passes unless something throws; its output is the console text and the image file.
	 */
	@Test
	public void start() throws Exception {
		BankServer server = BankServer.start(BankServer.PORT);
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The launch intent comes from the package manager, so the activity started is
			// whichever one the manifest marks as launcher.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Runs the work the activity posted while starting, so the screen shows its settled
			// state before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			// Measures and lays out at exactly 480 by 800, the same size as the bitmap below, so
			// the drawing fills the image.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("== " + activity.getClass().getSimpleName() + " ==");
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			// Stopped in finally so the port is released even when launching or writing the image
			// fails.
			server.stop();
		}
	}

	/**
	 * Walks the tree depth first; an invisible view ends the walk for its whole subtree, and any
	 * TextView, buttons included, prints its text when not empty.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
