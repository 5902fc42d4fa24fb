/*
 * Connects Java to the native library: loads jniproxy when the class initializes, declares the
 * native lifecycle calls, and routes every onListenerResult overload to one of two native entry
 * points, one taking ints with raw bytes and one taking ints with strings.
 */
package jp.veltavia.sge;

/** JNIのインターフェース */
public class JNI
{
	// ライフサイクル
	static final int OnClose = 0;
	static final int OnPause = 1;
	static final int OnResume = 2;
	// タッチ
	static final int OnTouchDown = 3;
	static final int OnTouchUp = 4;
	static final int OnTouchMove = 5;
	// サーフェイス
	static final int OnSurfaceCreated = 6;
	static final int OnSurfaceChanged = 7;
	static final int OnDrawFrame = 8;
	static final int OnSurfaceDestroyed = 9;
	static final int OnRotateBegin = 10;
	static final int OnRotateEnd = 11;
	// システム
	static final int OnBatteryChanged = 12;
	static final int OnNetworkStateChanged = 13;
	// デバイス
	static final int OnDeviceLost = 14;
	// OpenGL
	static final int OnDeviceLostGL = 15;

	// C++側
	static { System.loadLibrary("jniproxy"); }

	static native long onCreate(String filePath);
	static native void onStart(Object sge);
	static native void onDestroy();

	/**
	 * Overloads with a single id wrap it in a one-element int array, those with one string wrap it
	 * in a one-element string array, and those with no payload pass null bytes.
	 */
	public static int onListenerResult(int[] iArray, byte[] bytes)
	{
		return onListenerResultIABA(iArray, bytes);
	}
	public static int onListenerResult(int[] iArray)
	{
		return onListenerResultIABA(iArray, null);
	}
	public static int onListenerResult(final int id)
	{
		return onListenerResultIABA(
				new int[] { id }, null);
	}
	public static int onListenerResult(int[] iArray, String[] strArray)
	{
		return onListenerResultIASA(iArray, strArray);
	}

	public static int onListenerResult(final int[] iArray, final String str)
	{
		return onListenerResultIASA(
				iArray,
				new String[] { str });
	}
	public static int onListenerResult(final int id, final String[] strArray)
	{
		return onListenerResultIASA(
				new int[] { id },
				strArray);
	}
	public static int onListenerResult(final int id, final String str)
	{
		return onListenerResultIASA(
				new int[] { id },
				new String[] { str });
	}

	/**
	 * The int array goes through unchanged; callers choose its layout, such as the two address
	 * halves followed by a callback ID.
	 */
	static native int onListenerResultIABA(int[] iArray, byte[] bytes);
	static native int onListenerResultIASA(int[] iArray, String[] strArray);
}
