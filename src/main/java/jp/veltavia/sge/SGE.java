/*
 * Bridges an Android activity to a native engine loaded over JNI and to the script layer (methods
 * marked JS用), while also serving helper classes in the package. The constructor derives storage
 * paths and creates the save and game directories. onCreate then loads the native library, keeps
 * its 64-bit handle as two ints, builds the GL view inside a FrameLayout, applies system UI flags
 * and starts the native side. Lifecycle callbacks, battery and network receivers, and browser
 * returns all report to native through JNI.onListenerResult, with the two handle halves first.
 * onCreate must run before onResume, onPause or finish, because they use the view, layout and
 * handle it sets.
 */
package jp.veltavia.sge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class SGE {
	private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Must be an Activity, and a FragmentActivity for the dialog methods, because several methods
	 * cast it.
	 */
	private Context context;
	/**
	 * Null until onCreate creates it.
	 */
	private GLView view;
	private String filePath;
	private String saveDataPath;
	private String gameDataPath;
	private String appCachePath;
	private String sysCachePath;
	private String apkPath;
	/**
	 * Set by onResume and cleared by the first onPause after it, so the OnPause event and WebView
	 * timer pause happen once per resume.
	 */
	private boolean isactive;
	/**
	 * Set by finish(); from then on onPause skips the OnPause event and view pause, because
	 * finish's worker thread sends them itself.
	 */
	private boolean isfinish;
	/**
	 * Non-null only while registered, which lets the register and unregister calls be repeated
	 * harmlessly.
	 */
	private BatteryReceiver batteryReceiver;
	private NetworkStateReceiver networkStateReceiver;
	/**
	 * Read only in onCreate, so it must be set before onCreate to have any effect; the same holds
	 * for isShowStatusBar.
	 */
	private boolean immersiveMode;
	private boolean isShowStatusBar;
	/**
	 * Computed once in onCreate and reapplied whenever focus returns or the system bars reappear.
	 */
	private int sysUiFlag;
	private ViewGroup layout;
	/**
	 * Equals layout when no extra view is attached; otherwise it is the single child added by
	 * setCurrentView.
	 */
	private ViewGroup currentView;
	/**
	 * Low 32 bits of the native handle from JNI.onCreate; nativeClassH holds the high 32 bits. For
	 * example, handle 0x0000000500000007 gives L=7 and H=5.
	 */
	private int nativeClassL;
	private int nativeClassH;
	/**
	 * Handle halves of the pending browser session; both zero means no session, and onNewIntent
	 * then ignores incoming URIs.
	 */
	private int openBrowser_nativeClassL;
	private int openBrowser_nativeClassH;
	private String openBrowser_callbackURL;

	/**
	 * Calls getActivity, so context must already be an Activity here. The locale and requested
	 * orientation are only logged; nowOrientation gets the 0..4 code from getOrientation.
	 */
	public SGE(Context context, boolean isDebug) {
		this.context = context;
		Debug.init(isDebug);
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry();

		Debug.logI("Locale.getDefault(): " + l);
		Debug.logI("Locale.getDefault().getLanguage(): " + language);
		Debug.logI("Locale.getDefault().getCountry(): " + country);

		// Save and game data live under the internal files directory and are created now; the two
		// cache directories are created lazily by their getters.
		filePath = context.getFilesDir().getAbsolutePath();
		saveDataPath = filePath + "/savedata";
		gameDataPath = filePath + "/gamedata";
		String cachePath = context.getCacheDir().getAbsolutePath();
		appCachePath = cachePath + "/app";
		sysCachePath = cachePath + "/sys";
		apkPath = context.getPackageResourcePath();

		Debug.logI("saveDataPath: " + saveDataPath);
		Debug.logI("gameDataPath: " + gameDataPath);
		Debug.logI("appCachePath: " + appCachePath);
		Debug.logI("sysCachePath: " + sysCachePath);
		Debug.logI("apkPath: " + apkPath);

		mkDir(saveDataPath);
		mkDir(gameDataPath);

		int requestedOrientation = getActivity().getRequestedOrientation();
		String mode;
		if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			mode = "LANDSCAPE";
		} else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			mode = "PORTRAIT";
		} else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			mode = "UNSPECIFIED";
		} else {
			// Every requested orientation other than the three listed is logged as "???".
			mode = "???";
		}
		Debug.logI("requestedOrientation: " + mode);
		nowOrientation = getOrientation();
	}

	/**
	 * Does nothing if the path already exists, even as a plain file; a failed mkdirs is only
	 * logged, so callers may still receive a path that is missing.
	 */
	private void mkDir(String path) {
		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Debug.logE(path + " の生成に失敗しました。");
			}
		}
	}

	// 他クラス用
	final void runOnUiThread(Runnable action) {
		((Activity) context).runOnUiThread(action);
	}
	/**
	 * Blocks the calling thread until action has run on the UI thread. Called on the UI thread,
	 * Activity.runOnUiThread runs the action at once, so the latch is already released and the
	 * call does not deadlock.
	 */
	final void runOnUiThreadWait(final Runnable action) {
		final CountDownLatch signal = new CountDownLatch(1);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				action.run();
				// Counted down only after action returns, so the waiter sees its effects.
				signal.countDown();
			}
		});
		try {
			// An interrupt ends the wait early; the action may then still run afterwards.
			signal.await();
		} catch (InterruptedException e) {
		}
	}

	// 他クラス用
	final Context getContext() {
		return context;
	}

	public final Activity getActivity() {
		return (Activity) context;
	}

	public final FragmentActivity getFragmentActivity() {
		return (FragmentActivity) context;
	}

	// 他クラス用
	final String getFilePath() {
		return filePath;
	}

	// JS用
	public final String getSaveDataPath() {
		return saveDataPath;
	}

	// JS用
	public final String getGameDataPath() {
		return gameDataPath;
	}

	// JS用
	public final String getAppCachePath() {
		// The directory is recreated on each call, so the returned path exists even if it was
		// removed since the previous call.
		mkDir(appCachePath);
		return appCachePath;
	}

	// JS用
	public final String getSysCachePath() {
		mkDir(sysCachePath);
		return sysCachePath;
	}

	// 他クラス用
	public final String getApkPath() {
		return apkPath;
	}

	// 他クラス用
	public final GLView getView() {
		return view;
	}

	// JS用
	public final void setCurrentView(ViewGroup view) {
		// At most one extra view sits beside the GL view. Any previous one is removed first; then
		// a non-null view other than layout is added. Passing null or layout therefore just
		// removes the current extra view.
		if (currentView != layout) {
			layout.removeView(currentView);
			currentView = layout;
		}
		if (view != null && view != layout) {
			currentView = view;
			layout.addView(view);
		}
	}

	// 他クラス用
	public final ViewGroup getCurrentView() {
		return currentView;
	}

	int getSysEventNativeClassL() {
		return nativeClassL;
	}

	int getSysEventNativeClassH() {
		return nativeClassH;
	}

	/**
	 * Packs the native handle halves and an event type such as JNI.OnResume into the three ints
	 * the native listener reads.
	 */
	void onListenerResult(int type) {
		int iparam[] = new int[3];
		iparam[0] = nativeClassL;
		iparam[1] = nativeClassH;
		iparam[2] = type;
		JNI.onListenerResult(iparam);
	}

	// JS用
	public boolean setImmersiveMode(boolean isImmersive) {
		immersiveMode = isImmersive;
		return true;
	}

	// JS用
	public void showStatusBar() {
		isShowStatusBar = true;
	}

	/**
	 * Order matters: the native side is created first so its handle exists, then the view and
	 * layout are built and UI flags applied, and JNI.onStart runs last with everything in place.
	 */
	public ViewGroup onCreate() {
    	Debug.logI("onCreate()");

		String libPath = context.getApplicationInfo().nativeLibraryDir + "/libapp.so";
		Debug.logI("libPath: " + libPath);
		long nat = JNI.onCreate(libPath);
		nativeClassL = (int)nat;
		nativeClassH = (int)(nat >> 32);
		// GLViewの生成に先だってのESバージョン取得
		int mode = getGlEsVersion();
		view = new GLView(context, this, mode >> 16);
		// レイアウトの生成 (layoutの下にviewを配置。currentViewは指定しなければlayoutと同じ)
		layout = new FrameLayout(context);
		currentView = layout;
		layout.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// SystemUiVisibility設定
		if (immersiveMode) {
			sysUiFlag =
					// ナビを隠す
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					// UIサイズ一定化
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			if (isShowStatusBar) {
				sysUiFlag = View.SYSTEM_UI_FLAG_VISIBLE;
			} else {
				sysUiFlag =
						// ステータスバーを隠す
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						// UIサイズ一定化
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				sysUiFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		}
		View decorView = getActivity().getWindow().getDecorView();
		decorView.setSystemUiVisibility(sysUiFlag);
		// OnSystemUiVisibilityChangeListener設定
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// ステータスバーが表示されたら設定し直す
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					getActivity().getWindow().getDecorView().setSystemUiVisibility(sysUiFlag);
				}
			}
		});
		JNI.onStart(this);
		return layout;
	}
	public void onStart() {
		Debug.logI("onStart()");
	}
	public void onResume() {
		Debug.logI("onResume()");
		view.onResume();
		// WebView timers are process-wide, so a throwaway instance is enough to resume them for
		// all WebViews.
		new android.webkit.WebView(context).resumeTimers();
		// OnResume is sent on every resume, including the first after onCreate.
		onListenerResult(JNI.OnResume);
		isactive = true;
	}
	/**
	 * During finish(), only the WebView timers are paused here; otherwise OnPause is sent once per
	 * active period and the GL view is always paused. The gamepad is paused in both cases.
	 */
	public void onPause() {
		Debug.logI("onPause()");
		if (isfinish) {
			if (isactive) {
				isactive = false;
				new android.webkit.WebView(context).pauseTimers();
			}
		} else {
			if (isactive) {
				isactive = false;
				new android.webkit.WebView(context).pauseTimers();
				onListenerResult(JNI.OnPause);
			}
			view.onPause();
		}
		Gamepad.getInstance().onPause();
	}
	public void onStop() {
		Debug.logI("onStop()");
	}
	public void onRestart() {
		Debug.logI("onRestart()");
	}
	public void onDestroy() {
		Debug.logI("onDestroy()");
	}
	boolean isFinish() {
		return isfinish;
	}
	/**
	 * Hides the layout synchronously on the UI thread, then shuts down on a worker thread so the
	 * UI thread stays free. That thread sends OnPause, pauses the view, sends OnClose and destroys
	 * the native side, and only then finishes the activity on the UI thread.
	 */
	public void finish() {
		isfinish = true;

		runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				layout.setVisibility(View.INVISIBLE);
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				SGE.this.onListenerResult(JNI.OnPause);
				view.onPause();
				SGE.this.onListenerResult(JNI.OnClose);
				JNI.onDestroy();
				SGE.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getActivity().finish();
					}
				});
			}
		}).start();
	}
	/**
	 * Only the back key is consumed and handed to the BackKey singleton; other keys return false,
	 * leaving them to the activity's default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 「戻る」キー
		case KeyEvent.KEYCODE_BACK:
			BackKey.getInstance().onKeyDown(this);
			return true;
		}
		return false;
	}

	/**
	 * Only logs and always returns false, so the caller treats the result as unhandled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.logI("onActivityResult: " + requestCode + ", " + resultCode);
		return false;
	}
	public void onNewIntent(Intent intent) {
		Debug.logI("onNewIntent");
		if ((openBrowser_nativeClassL | openBrowser_nativeClassH) != 0) {
			Uri uri = intent.getData();
			if (uri != null) {
				String url = uri.toString();
				Debug.logI("onNewIntent url: " + url);
				int iparam[] = new int[3];
				iparam[0] = openBrowser_nativeClassL;
				iparam[1] = openBrowser_nativeClassH;
				iparam[2] = 1; //[1]復帰, [0]終了(callbackURLが該当する場合)
				JNI.onListenerResult(iparam, url);

				if (openBrowser_callbackURL != null && url.startsWith(openBrowser_callbackURL)) {
					iparam[2] = 0; //[1]復帰, [0]終了(callbackURLが該当する場合)
					JNI.onListenerResult(iparam, url);
				}
			}
		}
	}
	/**
	 * Regaining focus can restore the system bars, so the flags are reapplied.
	 */
	void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(sysUiFlag);
		}
	}
	public boolean dispatchKeyEvent(KeyEvent event) {
		return Gamepad.getInstance().dispatchKeyEvent(event);
	}
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return Gamepad.getInstance().dispatchGenericMotionEvent(event);
	}

	/**
	 * Orientation code 0..4 as returned by getOrientation, taken when the object is built.
	 */
	int nowOrientation;

	/**
	 * マニフェストで要求されているGLESバージョンを返す
	 */
	private int getGlEsVersion() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// 指定がなければ 1.0
		int version = 0x10000;
		if (packageInfo != null && packageInfo.reqFeatures != null) {
			for (FeatureInfo feature : packageInfo.reqFeatures) {
				if (feature.name == null) {
					version = feature.reqGlEsVersion;
					break;
				}
			}
		}
		Debug.logI("OpenGL ES Version: " + String.format("0x%08x", version));
		return version;
	}

	// JS用
	public String getSystemVersion() {
		// An empty release string is reported as "1.0".
		String release = Build.VERSION.RELEASE;
		if (release.length() > 0) {
			return release;
		}
		return "1.0";
	}

	// JS用
	public String getCurrentLanguage() {
		// Builds lowercase language-country, e.g. "ja" and "JP" give "ja-jp". Only a null country
		// skips the hyphen, so an empty country gives "ja-".
		String l = Locale.getDefault().getLanguage();
		if (l != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(l.toLowerCase());

			String c = Locale.getDefault().getCountry();
			if (c != null) {
				sb.append("-");
				sb.append(c.toLowerCase());
			}
			return sb.toString();
		}
		return "en";
	}

	// JS用
	public String getModel() {
		// The model is reported only on release builds (codename "REL"); preview builds and an
		// empty model both give "".
		if ("REL".equals(Build.VERSION.CODENAME)) {
			// リリースバージョン
			String model = Build.MODEL;
			if (model.length() > 0) {
				return model;
			}
		}
		return "";
	}

	// JS用
	public String getVersion() {
		try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi =  pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
	        // Returns the manifest versionName, or "" if the package cannot be looked up.
	        return pi.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return "";
	}

	// JS用
	public int getRingerMode() {
	    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    // Maps ringer modes to 0 normal, 1 silent and 2 vibrate; unrecognised modes also give 0.
	    switch (am.getRingerMode()) {
	    case AudioManager.RINGER_MODE_SILENT:
	        return 1; // サイレントモード
	    case AudioManager.RINGER_MODE_VIBRATE:
	        return 2; // マナーモード
	    case AudioManager.RINGER_MODE_NORMAL:
	    default:
	    	return 0; // 通常
	    }
	}

	// JS用
	public BackKey getBackKeyInstance(long nativeClassNum) {
		// The singleton is rebound to the given native handle on every call, so the last caller
		// receives back-key events.
		BackKey instance = BackKey.getInstance();
		instance.setNativeClass(nativeClassNum);
		return instance;
	}

	// JS用
	public void setClipboard(final String text) {
		// Waits until the clipboard is set on the UI thread before returning.
		runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData data = ClipData.newPlainText("label", text);
				cm.setPrimaryClip(data);
			}
		});
	}

	// JS用
	public void setAutoSleep(final boolean enabled) {
		runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				Window window = getActivity().getWindow();
				// enabled=true clears FLAG_KEEP_SCREEN_ON so the screen may sleep; false keeps it
				// on.
				if (enabled) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	// JS用
	public void setRotate(int orientation) {
		// Codes follow getOrientation: 1 portrait, 2 reverse portrait, 3 reverse landscape, 4
		// landscape. Entry 0 is never reached because 0 is handled first; values outside -1..4
		// throw ArrayIndexOutOfBoundsException.
		int map[] = { 	ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
		};
		// 0 locks whatever orientation is current; -1 releases the lock.
		if (orientation == 0) {
			orientation = getScreenOrientation();
		} else if (orientation == -1) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		} else {
			orientation = map[orientation];
		}
		getActivity().setRequestedOrientation(orientation);
	}

	// JS用
	public int getOrientation() {
		int num = 0;
		// Unspecified or unknown orientations give 0.
		switch (getScreenOrientation()) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:				num = 1; break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:		num = 2; break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:		num = 3; break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:				num = 4; break;
		}
		return num;
	}
	/**
	 * Combines rotation with the current width and height, because a device's natural orientation
	 * can be portrait or landscape. For example, at ROTATION_90 a 1920x1080 display is landscape,
	 * while 1080x1920 at the same rotation is reverse portrait.
	 */
	private int getScreenOrientation() {
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    Point point = new Point();
   		display.getSize(point);
	    int width = point.x;
	    int height = point.y;
	    int rotation = display.getRotation();
	    int orientation;
		switch (rotation) {
		case Surface.ROTATION_0:
			if (width < height) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			break;
		case Surface.ROTATION_90:
			if (width > height) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			break;
		case Surface.ROTATION_180:
			if (width < height) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		case Surface.ROTATION_270:
			if (width > height) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			break;
		default:
			// 不明な回転
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			break;
		}
		return orientation;
	}

	/**
	 * Splits the 64-bit handle the same way onCreate does, into low and high 32 bits.
	 */
	private void openBrowserInit(long nativeClassNum, String callbackURL) {
		openBrowser_nativeClassL = (int)nativeClassNum;
		openBrowser_nativeClassH = (int)(nativeClassNum >> 32);
		openBrowser_callbackURL = callbackURL;
	}

	// JS用
	public void openBrowser(long nativeClassNum, String url, String callbackURL) {
		// The session is recorded before the browser starts, so onNewIntent can report the URI the
		// app is reopened with.
		openBrowserInit(nativeClassNum, callbackURL);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	//////////////////////////////////////////////////////////
	// Alert
	//////////////////////////////////////////////////////////
	// JS用
	public void showAlert(long nativeClassNum, String title, String message,
			String button1Text, String button2Text) {
		Alert alert = new Alert();
		alert.setParam(nativeClassNum, title, message, button1Text, button2Text);
		// Shown through the support fragment manager, so context must be a FragmentActivity.
		alert.show(getFragmentActivity().getSupportFragmentManager(), "Alert");
	}

	// JS用
	public void showEditTextAlert(long nativeClassNum,
			String title, String message, String hint,
			String positiveBtnText, String negativeBtnText,
			int maxLength, String defaultEditText) {
		EditTextAlert editTextAlert = new EditTextAlert();
		editTextAlert.setParam(nativeClassNum,
				title, message, hint,
				negativeBtnText, positiveBtnText,
				maxLength, defaultEditText);
		editTextAlert.show(getFragmentActivity().getSupportFragmentManager(), "EditTextAlert");
	}

	//////////////////////////////////////////////////////////
	// EditText
	//////////////////////////////////////////////////////////
	// JS用
	public EditText createEditText(long nativeClassNum) {
		return new EditText(this, nativeClassNum);
	}

	//////////////////////////////////////////////////////////
	// Spinner
	//////////////////////////////////////////////////////////
	// JS用
	public Spinner createSpinner() {
		return new Spinner(this);
	}

	//////////////////////////////////////////////////////////
	// HttpConnection
	//////////////////////////////////////////////////////////
	// JS用
	public HttpConnection createHttpConnection(long nativeClassNum) {
		return new HttpConnection(nativeClassNum);
	}

	//////////////////////////////////////////////////////////
	// WebView
	//////////////////////////////////////////////////////////
	// JS用
	public WebView createWebView(long nativeClassNum) {
		return new WebView(this, nativeClassNum);
	}

	// JS用
	public boolean WebView_setWebContentsDebuggingEnabled(final boolean enabled) {
		// Waits for the static WebView setting to be applied on the UI thread and always returns
		// true.
		runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
			}
		});
		return true;
	}

	//////////////////////////////////////////////////////////
	// MovieView
	//////////////////////////////////////////////////////////
	// JS用
	public MovieView createMovieView(long nativeClassNum) {
		return new MovieView(this, nativeClassNum);
	}

	//////////////////////////////////////////////////////////
	// BGMPlayer
	//////////////////////////////////////////////////////////
	// JS用
	public BGMPlayer createBGMPlayer() {
		return new BGMPlayer(this);
	}

	//////////////////////////////////////////////////////////
	// SEPlayer
	//////////////////////////////////////////////////////////
	// JS用
	public SEPlayer createSEPlayer(int maxStream) {
		// maxStream is passed straight to SEPlayer.
		return new SEPlayer(this, maxStream);
	}

	//////////////////////////////////////////////////////////
	// Font
	//////////////////////////////////////////////////////////
	// JS用
	public Font createFont(long nativeClassNum) {
		return new Font(this, nativeClassNum);
	}

	//////////////////////////////////////////////////////////
	// registBatteryChanged
	//////////////////////////////////////////////////////////
	// JS用
	public void registBatteryChanged() {
		// Registering again while already registered is ignored. Battery-changed broadcasts are
		// sticky, so the current state arrives right after registration.
		if (batteryReceiver == null) {
			batteryReceiver = new BatteryReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			context.registerReceiver(batteryReceiver, filter);
		}
	}

	// JS用
	public void unregistBatteryChanged() {
		if (batteryReceiver != null) {
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}

	/**
	 * Sends six ints: the handle halves, OnBatteryChanged, the status code, and the raw level and
	 * scale. Native can derive a percentage as level*100/scale, e.g. 45*100/100 = 45. An
	 * unrecognised status stays -1, and a missing level or scale arrives as -1.
	 */
	class BatteryReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Debug.logD("Receiver received: " + action);
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// 0:不明、1:フル充電、2:充電中、3:放電中/非充電
				int status = -1;
				switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					status = 0;
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
					status = 2;
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					status = 3;
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					status = 1;
					break;
				}
				int level   = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale   = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int param[] = {
					nativeClassL, nativeClassH, JNI.OnBatteryChanged, status, level, scale };
				JNI.onListenerResult(param);
			}
		}
	}

	//////////////////////////////////////////////////////////
	// registNetworkStateChanged
	//////////////////////////////////////////////////////////
	// JS用
	public void registNetworkStateChanged() {
		// As with the battery receiver, a second registration is ignored until unregistered.
		if (networkStateReceiver == null) {
			networkStateReceiver = new NetworkStateReceiver();
			IntentFilter filter = new IntentFilter(ACTION_CONNECTIVITY_CHANGE);
			context.registerReceiver(networkStateReceiver, filter);
		}
	}

	// JS用
	public void unregistNetworkStateChanged() {
		if (networkStateReceiver != null) {
			context.unregisterReceiver(networkStateReceiver);
			networkStateReceiver = null;
		}
	}

	class NetworkStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Debug.logD("Receiver received: " + action);
			if (action.equals(ACTION_CONNECTIVITY_CHANGE)) {
				int status;
				// 0:なし, 1:WIFI, 2:モバイル, 3:WiMAX
				ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				// Disconnected or no active network gives 0; connected types map to 1 Wi-Fi, 2 any
				// mobile variant, 3 WiMAX, and -1 for other types.
				if (info != null && info.isConnected()) {
					switch (info.getType()) {
						case ConnectivityManager.TYPE_MOBILE:
						case ConnectivityManager.TYPE_MOBILE_DUN:
						case ConnectivityManager.TYPE_MOBILE_HIPRI:
						case ConnectivityManager.TYPE_MOBILE_MMS:
						case ConnectivityManager.TYPE_MOBILE_SUPL:
							status = 2;
							break;
						case ConnectivityManager.TYPE_WIFI:
							status = 1;
							break;
						case ConnectivityManager.TYPE_WIMAX:
							status = 3;
							break;
						default:
							status = -1;
							break;
					}
				} else {
					status = 0;
				}

				// Native receives four ints: the handle halves, OnNetworkStateChanged and the
				// status code.
				int param[] = {
					nativeClassL, nativeClassH, JNI.OnNetworkStateChanged, status };
				JNI.onListenerResult(param);
			}
		}
	}

	//////////////////////////////////////////////////////////
	// TextView
	//////////////////////////////////////////////////////////
	// JS用
	public TextView createTextView() {
		return new TextView(this);
	}

	//////////////////////////////////////////////////////////
	// DatePicker
	//////////////////////////////////////////////////////////
	// JS用
	public DatePicker createDatePicker(long nativeClassNum) {
		return new DatePicker(this, nativeClassNum);
	}

	// JS用
	public void showDatePickerDialog(long nativeClassNum, String title, int year, int month, int day) {
		DatePickerDialog datePickerDialog = new DatePickerDialog();
		datePickerDialog.setParam(nativeClassNum, title, year, month, day);
		datePickerDialog.show(getFragmentActivity().getSupportFragmentManager(), "DatePickerDialog");
	}

	//////////////////////////////////////////////////////////
	// Gamepad
	//////////////////////////////////////////////////////////
	// JS用
	public Gamepad getGamepadInstance() {
		// Returns the same singleton that onPause and the key and motion dispatch methods use.
		return Gamepad.getInstance();
	}
}
