/*
 * Acts as a full-screen launcher that gates storage permission, then shows a splash logo or a
 * promotional screen before starting a fixed game activity in this package. Each resume runs init,
 * which checks the device API level, the app's own targetSdkVersion and the storage grant before
 * calling GoTo. GoTo picks a screen from a first-run flag in private SharedPreferences and from
 * whether another package is installed. The promo screen can copy a bundled APK to external
 * storage and open the system installer, or go on to the splash. The splash waits three seconds
 * and then launches the game once, guarded by isStart.
 */
package com.example.assetexam;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.M)
public class Welcome extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private static String package_name;
	/**
	 * Fully qualified name of the activity that Runstart launches inside this app's own package.
	 */
	private static String class_name;
	/**
	 * Set on the first Runstart, so later delayed splash messages cannot launch the game a second
	 * time.
	 */
	private Boolean isStart = false;
	private Bitmap btn_1, btn_2, bitmap_1, bitmap_2, guanbi, logobitmap;
	private ImageView button;
	/**
	 * Read from this app's own PackageInfo in onCreate; it stays 0 if that lookup throws, which
	 * sends API 23+ devices down the permission-check branch of init.
	 */
	int targetSdkVersion;
	/**
	 * Static and assigned only in onCreate, so getBooleanData and setBooleanData must not run
	 * before the first onCreate.
	 */
	private static SharedPreferences sp;
	private String bname;
	
	static {
		class_name = "net.HypercraftSarl.FCNReborn.RunnerActivity";
		package_name = "com.nhncorp.skundeadck";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("vqs_shared_data",MODE_PRIVATE);
		
		// requestWindowFeature must come before any setContentView; here content is set later, by
		// Ads or mWelcome.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			bname = info.packageName;
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onResume() {
		// Runs on every resume, including the return from the settings screen or the installer, so
		// the screen choice is re-evaluated each time.
		init();
		super.onResume();
	}

	private void GoTo(){
		// The stored flag defaults to false, so the splash always shows on the very first run;
		// later runs show it only when the checked package is present, and otherwise show the
		// promo screen.
		if (!getBooleanData("friststart")) {
			mWelcome();
			setBooleanData("friststart",true);
		} else {
			if (isAppInstall(getPackageManager())) {
				mWelcome();
			} else {
				Ads();
			}
		}
	}

	private void init(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Apps targeting API 23 or higher go straight to GoTo here without any runtime
			// permission request.
			if (targetSdkVersion >= Build.VERSION_CODES.M){
				GoTo();
			} else {
				if (!selfPermissionGranted(permission.WRITE_EXTERNAL_STORAGE)) {
					// The platform returns false both before the first request and after the user
					// chose not to be asked again; in both cases the toast and the settings dialog
					// are shown instead of a request.
					if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
						requestMultiplePermissions();
					} else {
						Toast.makeText(Welcome.this, "没有得到SD卡授权，无法运行该游戏", Toast.LENGTH_SHORT).show();
						showDialog();
					}
				} else {
					GoTo();
				}
			}
		} else {
			GoTo();
		}
	}

	final int REQUEST_PERMISSION_STORAGE_CODE = 1;
	private void requestMultiplePermissions(){
		// READ_PHONE_STATE is requested alongside storage, but onRequestPermissionsResult only
		// inspects the first result, which is storage.
		String[] permissions = {permission.WRITE_EXTERNAL_STORAGE, permission.READ_PHONE_STATE};
		requestPermissions(permissions,REQUEST_PERMISSION_STORAGE_CODE);
	}

	/**
	 * On devices below API 23 this returns true without any check; PermissionChecker is used for
	 * apps targeting below 23 because it also reflects app-op revocations.
	 */
	public boolean selfPermissionGranted(String permission) {
		// For Android < Android M, self permissions are always granted.
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (targetSdkVersion >= Build.VERSION_CODES.M) {
				// targetSdkVersion >= Android M, we can
				// use Context#checkSelfPermission
				result = checkSelfPermission(permission)
						== PackageManager.PERMISSION_GRANTED;
			} else {
				// targetSdkVersion < Android M, we have to use PermissionChecker
				result = PermissionChecker.checkSelfPermission(this, permission)
						== PermissionChecker.PERMISSION_GRANTED;
			}
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull  String[] permissions,@NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_STORAGE_CODE:
				//当请求为1时，即请求上代码中写有1的请求方法
				//如果用户同意权限，继续启动流程
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					GoTo();
				} else {
					//否则给出提示
					Toast.makeText(Welcome.this, "没有得到SD卡授权，无法运行该游戏", Toast.LENGTH_SHORT).show();
					showDialog();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private void requestWriteSettings() {
		// Opens this app's details page in system Settings; its result comes back to
		// onActivityResult with code 1, which reruns init.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + bname));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 here comes only from requestWriteSettings; the permission request reuses the
		// value 1 but reports through onRequestPermissionsResult instead.
		switch (requestCode) {
			case 1:
				init();
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showDialog(){
		new AlertDialog.Builder(Welcome.this)
				.setTitle("权限申请")
				.setMessage("请在应用信息-权限中开启存储权限!")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requestWriteSettings();
					}
				}).setNegativeButton("退出",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}

	/**
	 * The context parameter is not read; assets come from this activity. Any existing file at path
	 * is deleted and recreated, and the copy runs in 1024-byte chunks. The method returns true
	 * when no IOException occurs and false otherwise.
	 */
	public boolean copyApkFromAssets(Context context, String fileName, String path) {
		boolean copyIsFinish = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = getResources().getAssets().open(fileName);
			File file = new File(path);
			if (file.exists()){
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			// read returns -1 at end of stream, so this is true whenever the loop ends normally;
			// the finally block then closes the streams again.
			if (i <= 0){
				is.close();
				fos.close();
				copyIsFinish = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return copyIsFinish;
	}

	private void installApk(){
		// The copy must succeed before the installer is shown; the user still has to confirm the
		// install in the system UI.
		if (copyApkFromAssets(this,"VqsPhone.apk",Environment.getExternalStorageDirectory()+"/VqsPhone.apk")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/VqsPhone.apk")), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	private void Ads(){
    	RelativeLayout layout = new RelativeLayout(this);
		ImageView bgImageView = new ImageView(this);
		ImageView guanbiImageView = new ImageView(this);
		
		bgImageView.setScaleType(ScaleType.FIT_XY);
		guanbiImageView.setScaleType(ScaleType.FIT_XY);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		guanbi = getImageFromAssetsFile("guanbi.png");
		guanbiImageView.setImageBitmap(guanbi);
		guanbiImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWelcome();
			}
		});
		
		// 60 by 60 pixels, not dp, pinned to the top end corner; tapping it skips the promo and
		// goes to the splash.
		RelativeLayout.LayoutParams guanbilayoutParam = new RelativeLayout.LayoutParams(60, 60);
		guanbilayoutParam.addRule(RelativeLayout.ALIGN_PARENT_END);
		guanbilayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		RelativeLayout.LayoutParams params;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Decoded bitmaps are kept in fields, so repeated resumes reuse them instead of
			// decoding the assets again.
			if (bitmap_1 == null) bitmap_1 = getImageFromAssetsFile("vertical_bg.png");
			bgImageView.setImageBitmap(bitmap_1);
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 50, 0, 100);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			if (bitmap_2 == null) bitmap_2 = getImageFromAssetsFile("horizontal_bg.png");
			bgImageView.setImageBitmap(bitmap_2);
			// In landscape the button is half the screen width, for example 960 px on a 1920 px
			// wide display, with 50 px right and 70 px bottom margins.
			params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels / 2, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 50, 70);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		button = new ImageView(this);
		// The background is added first so that it is drawn beneath the close control and the
		// button.
		layout.addView(bgImageView, new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(guanbiImageView, guanbilayoutParam);
		layout.addView(button, params);
		setContentView(layout);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				installApk();
			}
		});

		if (btn_1 == null) {
			btn_1 = getImageFromAssetsFile("crack_d.png");
			btn_2 = getImageFromAssetsFile("crack_p.png");
		}
		button.setImageBitmap(btn_1);
	}
	
	private void mWelcome(){
    	RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		ImageView logoImageView = new ImageView(this);
		logobitmap = getImageFromAssetsFile("vqslogo.png");
		logoImageView.setImageBitmap(logobitmap);
		layout.addView(logoImageView, logoLayout);
		setContentView(layout);
		
		// Posts one message after 3000 ms on the main looper; each resume that reaches this code
		// posts another, and isStart makes sure only the first one starts the game.
		new Handler(){

			@Override
			public void handleMessage(Message msg) {
				Runstart();
			}
			
		}.sendEmptyMessageDelayed(0,3000);
	}
	
	/**
	 * Returns null when the asset cannot be opened; BitmapFactory may also return null for data it
	 * cannot decode.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap bitmap = null;
        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
	
	public boolean isAppInstall(PackageManager pm) {
		try {
			if (queryPackageInfo(pm, "com.sydera.iphoneassess") == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}
	
	/**
	 * Returns null for a null manager, for an empty name, or when the package is not installed;
	 * the name is trimmed before the lookup.
	 */
	public PackageInfo queryPackageInfo(PackageManager pm, String packageName) {
		PackageInfo mPackageInfo = null;

		if (pm == null || isEmpty(packageName))
			return mPackageInfo;
		try {
			mPackageInfo = pm.getPackageInfo(packageName.trim(), 0);
		} catch (NameNotFoundException e) {
		}
		return mPackageInfo;
	}
	
	/**
	 * The text "null" counts as empty, just like an actual null or "", while whitespace such as "
	 * " does not.
	 */
	public boolean isEmpty(Object obj) {
		boolean mBoolean = true;
		if (obj == null) {
			return mBoolean;
		}
		try {
			String str = String.valueOf(obj);
			if (str.equals("null") || str.equals("")) {
				mBoolean = true;
			} else {
				mBoolean = false;
			}
		} catch (Exception e) {
			mBoolean = true;
			
		}
		return mBoolean;
	}
	
	private void Runstart(){
		if (!isStart) {
    		isStart = true;
    		startActivity(class_name);
		}
	}
	
	/**
	 * Builds an explicit MAIN/LAUNCHER intent for the given class in this package, then finishes
	 * this activity so that Back does not return to the splash. If the start throws, the error is
	 * logged and this screen stays open.
	 */
	@SuppressLint("InlinedApi")
	private void startActivity(String className){
	    Intent intent = new Intent();
	    try {
	      intent.setClassName(getPackageName(), className);
	      intent.setAction("android.intent.action.MAIN");
	      intent.addCategory("android.intent.category.LAUNCHER");
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      startActivity(intent);
	      finish();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	  }

	/**
	 * Reads in 4096-byte chunks and decodes them with the platform default charset; it returns
	 * null on any failure and leaves the input stream open.
	 */
	public String inStream2String(InputStream is) throws Exception {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			return new String(baos.toByteArray());
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		return null;
	}
	
	public static boolean getBooleanData(String key) {  
        return sp.getBoolean(key, false);
    }
	 
	public static void setBooleanData(String key, boolean value) {  
        // commit writes to disk synchronously on the calling thread, so the flag is stored before
        // GoTo moves on.
        sp.edit().putBoolean(key, value).commit();
    }
}
