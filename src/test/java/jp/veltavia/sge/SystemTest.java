/*
 * Robolectric tests of the device services the engine reaches through its Java side: glyph
 * rendering, battery and network broadcasts, paths and device facts, orientation, clipboard,
 * screen sleep, immersive mode, the return from an outside browser, and ABI queries. Each check
 * either reads a value back from the Android shadows or reads the listener results ShadowJNI
 * recorded. Those results begin with the two halves of the handle the object was made with.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Locale;

public class SystemTest extends SgeTestBase {
	/**
	 * Read as the asserts below read it: the low half 0x12 = 18 comes first, then the high half
	 * 0x11 = 17.
	 */
	private static final long BROWSER = 0x0000001100000012L;

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fontSendsOneCellPerCodePoint() throws Exception {
		Font font = sge.createFont(0x0000000f00000010L);
		int from = count();
		game(() -> font.make("aあ😀", 32));
		assertEquals(from + 1, count());
		ShadowJNI.Call call = last();
		int[] ints = call.ints;
		assertEquals(13, ints.length);
		// The header is the handle halves 16 and 15, then 64 and 32, then 3 for three code points.
		// The bitmap has one 64 by 32 cell per code point, 6144 bytes in all. The last three ints,
		// {1, 2, 4}, match the UTF-16 offsets where the code points end: a at 1, あ at 2, and the
		// surrogate pair 😀 at 4.
		assertArrayEquals(new int[] {16, 15, 64, 32, 3}, java.util.Arrays.copyOf(ints, 5));
		for (int i = 7; i < 10; i++) assertTrue(ints[i] > 1 && ints[i] <= 64);
		assertArrayEquals(new int[] {1, 2, 4}, java.util.Arrays.copyOfRange(ints, 10, 13));
		assertEquals(64 * 32 * 3, call.bytes.length);
		int ink = 0;
		// Only the first cell, bytes 0 to 2047, is checked for ink.
		for (int i = 0; i < 64 * 32; i++) ink |= call.bytes[i];
		assertTrue(ink != 0);

		game(() -> font.make("A\uD809\uDC2Bb", 24));
		// The second code point here is a surrogate pair whose entry at ints[8] is 0. The third
		// cell, starting at byte 48*24*2 = 2304, must still hold ink for b, so later cells keep
		// their places.
		assertEquals(0, last().ints[8]);
		ink = 0;
		for (int i = 48 * 24 * 2; i < 48 * 24 * 3; i++) ink |= last().bytes[i];
		assertTrue(ink != 0);
	}

	@Test
	public void batteryAndNetworkBroadcasts() {
		sge.registBatteryChanged();
		int from = count();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle();
		// 12, then status 2 (BATTERY_STATUS_CHARGING), level 45 and scale 100 as sent.
		assertArrayEquals(new int[] {L, H, 12, 2, 45, 100}, last().ints);

		sge.registNetworkStateChanged();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each pair maps a network type to the code expected after 13: Wi-Fi 1, mobile HIPRI 2,
		// WiMAX 3, Ethernet -1. No active network gives 0 below.
		int[][] types = {{ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_MOBILE_HIPRI, 2},
				{ConnectivityManager.TYPE_WIMAX, 3}, {ConnectivityManager.TYPE_ETHERNET, -1}};
		for (int[] type : types) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type[0], 0, true, NetworkInfo.State.CONNECTED));
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			assertArrayEquals(new int[] {L, H, 13, type[1]}, last().ints);
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertArrayEquals(new int[] {L, H, 13, 0}, last().ints);

		sge.unregistBatteryChanged();
		sge.unregistNetworkStateChanged();
		int after = count();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Once both receivers are unregistered, neither broadcast adds a call, though earlier ones
		// did.
		assertEquals(after, count());
		assertTrue(after > from);
	}

	@Test
	public void systemInfoAndSettings() throws Exception {
		assertTrue(new File(sge.getSaveDataPath()).isDirectory());
		assertTrue(new File(sge.getGameDataPath()).isDirectory());
		assertTrue(new File(sge.getAppCachePath()).isDirectory());
		assertTrue(new File(sge.getSysCachePath()).isDirectory());
		assertEquals("1.0.0", sge.getVersion());
		Locale.setDefault(Locale.JAPAN);
		// Locale.JAPAN comes back lowercased and hyphenated as ja-jp.
		assertEquals("ja-jp", sge.getCurrentLanguage());
		assertEquals(Build.MODEL, sge.getModel());
		assertEquals(Build.VERSION.RELEASE, sge.getSystemVersion());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// AudioManager's RINGER_MODE_VIBRATE is 1, yet getRingerMode must give 2 for it.
		assertEquals(2, sge.getRingerMode());
		assertEquals(20, sge.getView().getGLES());

		// Orientation codes: 1 at start. setRotate 0 asks for portrait, 3 for reverse landscape
		// and -1 for unspecified, and display rotation 180 reads back as 2.
		assertEquals(1, sge.getOrientation());
		sge.setRotate(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		sge.setRotate(3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		sge.setRotate(-1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		assertEquals(2, sge.getOrientation());

		game(() -> sge.setClipboard("copied"));
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clip.getPrimaryClip().getItemAt(0).getText().toString());
		game(() -> sge.setAutoSleep(false));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		game(() -> sge.setAutoSleep(true));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(game(() -> sge.WebView_setWebContentsDebuggingEnabled(true)));

		View decor = activity.getWindow().getDecorView();
		int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// The immersive flags are set at launch, and set again on regaining window focus after
		// they were cleared.
		assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
	}

	@Test
	public void browserReturnsThroughNewIntents() {
		sge.openBrowser(BROWSER, "http://page.test/doc", "app://done");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://page.test/doc", view.getDataString());
		assertNull(view.getType());

		int from = count();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://other")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://done?ok=1")));
		java.util.List<ShadowJNI.Call> calls = ShadowJNI.calls().subList(from, count());
		assertEquals(3, calls.size());
		assertArrayEquals(new int[] {18, 17, 1}, calls.get(0).ints);
		assertArrayEquals(new String[] {"app://other"}, calls.get(0).strings);
		assertArrayEquals(new int[] {18, 17, 1}, calls.get(1).ints);
		assertArrayEquals(new int[] {18, 17, 0}, calls.get(2).ints);
		assertArrayEquals(new String[] {"app://done?ok=1"}, calls.get(2).strings);
	}

	@Test
	public void apiLevelAndAbis() {
		assertEquals(Build.VERSION.SDK_INT, activity.getApiLv());
		assertEquals(Build.SUPPORTED_ABIS.length, activity.getSupportABICount());
		assertEquals(Build.SUPPORTED_ABIS[0], activity.getSupportABI(0));
		// An index one past the last ABI gives an empty string rather than an exception.
		assertEquals("", activity.getSupportABI(activity.getSupportABICount()));
	}
}
