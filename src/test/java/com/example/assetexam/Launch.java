/*
 * Launches Welcome in Robolectric the way the home screen would, through the package's launcher
 * intent, after granting storage and phone-state permissions. It prints the size of the splash
 * logo, then advances the paused main looper by 3 s so that the splash's delayed start fires.
 * Finally it builds the activity from the captured intent and prints its text.
 */
package com.example.assetexam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import net.HypercraftSarl.FCNReborn.RunnerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (README): Welcome launched in Robolectric as Android's launcher would, with the permissions granted at install. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Grants are made before setup() because Welcome checks permissions while it is being
		// created; without the storage grant it takes the refusal path.
		shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE, permission.READ_PHONE_STATE);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Welcome welcome = Robolectric.buildActivity(Welcome.class, launcher).setup().get();
		// The cast chain expects the splash root to be a ViewGroup whose first child is an
		// ImageView holding a BitmapDrawable; any other layout throws ClassCastException.
		Bitmap logo = ((BitmapDrawable) ((ImageView) ((ViewGroup) shown(welcome)).getChildAt(0)).getDrawable()).getBitmap();
		System.out.println("Launched " + launcher.getComponent().flattenToShortString() + "; its splash shows the " + logo.getWidth() + "x" + logo.getHeight() + " logo");
		// idleFor runs every task posted up to 3 s ahead, and the game intent is recorded only
		// after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent game = shadowOf(welcome).getNextStartedActivity();
		System.out.println("3 s later it starts " + game + (welcome.isFinishing() ? " and finishes" : ""));
		Activity runner = Robolectric.buildActivity(RunnerActivity.class, game).setup().get();
		System.out.println("The game's stand-in shows: " + ((TextView) shown(runner)).getText());
	}

	/**
	 * Returns Object so each caller casts to the view type it expects.
	 */
	private static Object shown(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
