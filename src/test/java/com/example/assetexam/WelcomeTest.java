/*
 * Drives Welcome through each branch of its startup in Robolectric. These cover the permission
 * check and rationale request, and the first-start flag in shared preferences. They also cover the
 * splash followed 3 s later by the game, and the offer screen shown on later starts when OFFERED
 * is not installed. Further tests check the apk copy with its installer intent, and the refusal
 * toast and dialog with their settings and exit buttons. State is arranged before setup() because
 * Welcome decides its path during creation, and assertSplashThenGame is the shared check for the
 * successful path.
 */
package com.example.assetexam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	/**
	 * Installing this package on a later start makes Welcome skip the offer screen.
	 */
	private static final String OFFERED = "com.sydera.iphoneassess";
	private static final String REFUSED = "没有得到SD卡授权，无法运行该游戏";

	/**
	 * Robolectric gives each test a fresh application, so grants, preferences and installed
	 * packages do not carry over between tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private Welcome launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Welcome.class, launcher).setup().get();
	}

	/**
	 * commit() writes synchronously, so the stored flag is already there when Welcome reads it in
	 * setup().
	 */
	private Welcome laterStart() {
		app.getSharedPreferences("vqs_shared_data", 0).edit().putBoolean("friststart", true).commit();
		shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
		return launch();
	}

	private static ViewGroup shown(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Bitmap bitmap(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	/**
	 * The peek runs before idling so that a game start happening immediately, rather than after
	 * the 3 s delay, fails the test.
	 */
	private void assertSplashThenGame(Welcome welcome) {
		ViewGroup splash = shown(welcome);
		assertEquals(Color.WHITE, ((ColorDrawable) splash.getBackground()).getColor());
		assertNotNull(bitmap(splash.getChildAt(0)));
		assertNull(shadowOf(welcome).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent game = shadowOf(welcome).getNextStartedActivity();
		assertEquals(new ComponentName(app, "net.HypercraftSarl.FCNReborn.RunnerActivity"), game.getComponent());
		assertEquals(Intent.ACTION_MAIN, game.getAction());
		assertTrue(game.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertNotEquals(0, game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// resolveActivity returns null when the manifest does not declare the component, which
		// would end this line with a NullPointerException.
		assertEquals(game.getComponent().getClassName(), app.getPackageManager().resolveActivity(game, 0).activityInfo.name);
		assertTrue(welcome.isFinishing());
	}

	/**
	 * Returns the dialog so that tests can click its positive or negative button afterwards.
	 */
	private static AlertDialog assertRefused() {
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限申请", shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void firstStartShowsSplashThenGameAndStoresIt() {
		shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
		Welcome welcome = launch();
		assertTrue(app.getSharedPreferences("vqs_shared_data", 0).getBoolean("friststart", false));
		assertSplashThenGame(welcome);
	}

	@Test
	public void laterStartWithOfferedAppGoesToGame() {
		PackageInfo offered = new PackageInfo();
		offered.packageName = OFFERED;
		shadowOf(app.getPackageManager()).installPackage(offered);
		assertSplashThenGame(laterStart());
	}

	@Test
	public void laterStartWithoutOfferedAppShowsOfferInPortrait() {
		// The offer's children are read by position: 0 is the background, 1 is the close button, 2
		// is the install button.
		ViewGroup offer = shown(laterStart());
		Bitmap background = bitmap(offer.getChildAt(0));
		// The default qualifiers are portrait, so Welcome must pick a background taller than it is
		// wide.
		assertTrue(background.getHeight() > background.getWidth());
		int[] close = ((RelativeLayout.LayoutParams) offer.getChildAt(1).getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, close[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(RelativeLayout.TRUE, close[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertNotNull(bitmap(offer.getChildAt(1)));
		assertNotNull(bitmap(offer.getChildAt(2)));
	}

	@Test
	@Config(qualifiers = "land")
	public void offerInLandscapeShowsHorizontalBackground() {
		ViewGroup offer = shown(laterStart());
		Bitmap background = bitmap(offer.getChildAt(0));
		assertTrue(background.getWidth() > background.getHeight());
		assertNotNull(bitmap(offer.getChildAt(1)));
		assertNotNull(bitmap(offer.getChildAt(2)));
	}

	@Test
	public void offerCloseShowsSplashThenGame() {
		Welcome welcome = laterStart();
		shown(welcome).getChildAt(1).performClick();
		assertSplashThenGame(welcome);
	}

	@Test
	public void offerInstallCopiesApkAndOpensInstaller() throws Exception {
		Welcome welcome = laterStart();
		shown(welcome).getChildAt(2).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "VqsPhone.apk");
		try (InputStream asset = welcome.getAssets().open("VqsPhone.apk")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		Intent installer = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
	}

	@Test
	public void installOpensNothingWhenCopyFails() throws Exception {
		Welcome welcome = laterStart();
		File inTheWay = new File(Environment.getExternalStorageDirectory(), "VqsPhone.apk");
		// A directory named like the apk, holding a child so it is not empty, blocks the file
		// write, so the copy fails and no installer is started.
		assertTrue(new File(inTheWay, "file").mkdirs());
		shown(welcome).getChildAt(2).performClick();
		assertNull(shadowOf(welcome).getNextStartedActivity());
		// A missing asset also yields false rather than an exception.
		assertFalse(welcome.copyApkFromAssets(welcome, "missing.apk", new File(app.getFilesDir(), "x").getPath()));
	}

	@Test
	public void storageRefusedShowsToastAndDialog() {
		launch();
		assertRefused();
	}

	@Test
	public void rationaleRequestsBothPermissionsAndGoesOnOnlyWhenGranted() {
		// With the rationale flag set, Welcome requests permissions instead of showing the refusal
		// toast.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE, true);
		Welcome welcome = launch();
		assertNull(ShadowToast.getTextOfLatestToast());
		PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {permission.WRITE_EXTERNAL_STORAGE, permission.READ_PHONE_STATE}, request.requestedPermissions);
		// Drops starts recorded so far, so that the peek in assertSplashThenGame sees only what
		// happens from here on.
		shadowOf(welcome).clearNextStartedActivities();
		// Only the storage result decides the outcome: denied with phone state granted gives the
		// refusal, and both granted reaches the splash.
		int[] answer = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
		welcome.onRequestPermissionsResult(1, request.requestedPermissions, answer);
		assertRefused();
		answer[0] = PackageManager.PERMISSION_GRANTED;
		welcome.onRequestPermissionsResult(1, request.requestedPermissions, answer);
		assertSplashThenGame(welcome);
	}

	@Test
	public void target23GoesStraightOn() {
		// The storage permission is never granted here, yet launch still reaches the splash.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.targetSdkVersion = 23;
		assertSplashThenGame(launch());
	}

	@Test
	public void dialogSettingsOpensAppPageAndComingBackChecksAgain() {
		Welcome welcome = launch();
		assertRefused().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's click handling is posted to the main looper, so it runs only once the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult settings = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(1, settings.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.example.assetexam"), settings.intent.getData());
		shadowOf(app).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
		// receiveResult calls onActivityResult with request code 1 and RESULT_CANCELED. Welcome
		// checks again, now finds the grant, and goes on.
		shadowOf(welcome).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		shadowOf(welcome).clearNextStartedActivities();
		assertSplashThenGame(welcome);
	}

	@Test
	public void dialogExitClosesApp() {
		Welcome welcome = launch();
		assertRefused().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void callerHelpers() throws Exception {
		// The activity is built but not created, since these helper methods need no lifecycle.
		Welcome welcome = Robolectric.buildActivity(Welcome.class).get();
		assertTrue(welcome.isEmpty(null));
		assertTrue(welcome.isEmpty(""));
		// The literal text "null" counts as empty, just as null and "" do.
		assertTrue(welcome.isEmpty("null"));
		assertFalse(welcome.isEmpty("x"));
		PackageManager pm = app.getPackageManager();
		assertNull(welcome.queryPackageInfo(pm, ""));
		assertNull(welcome.queryPackageInfo(pm, OFFERED));
		// Surrounding spaces are trimmed before the lookup, while an empty or uninstalled name
		// gives null.
		assertEquals("com.example.assetexam", welcome.queryPackageInfo(pm, " com.example.assetexam ").packageName);
		assertEquals("abc", welcome.inStream2String(new ByteArrayInputStream("abc".getBytes())));
	}
}
