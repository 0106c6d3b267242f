/*
 * Launches whichever activity the manifest marks as launcher, as Android does, and reports what it
 * shows: each text goes to standard output and the screen to a PNG. The launcher class comes from
 * the package manager's launch intent, is built through setup, and AppDriver.settle runs before
 * anything is read. A dialog showing at that point is printed too and drawn centred over the
 * screen picture.
 */
package com.calnorio.cartrette;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does, under Robolectric: the manifest's launcher activity is
 * created and resumed. Prints what the screen shows and writes target/screen.png.
 * Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is loaded by name from the launch intent, so no launcher is named here;
		// asSubclass fails at once if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		AppDriver.settle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getSimpleName() + " shows:");
		AppDriver.texts(screen).forEach(text -> System.out.println("  " + text.replace("\n", " ")));
		// Native graphics mode lets views draw real pixels into this bitmap, and the screen
		// qualifiers fix its size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("== over it, a dialog shows:");
			AppDriver.texts(dialogView).forEach(text -> System.out.println("  " + text.replace("\n", " ")));
			// The dialog has its own window, so the canvas is shifted to centre it before its
			// decor view is drawn.
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Bitmap.compress ignores the quality value for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture of the screen: " + png.getAbsolutePath());
	}
}
