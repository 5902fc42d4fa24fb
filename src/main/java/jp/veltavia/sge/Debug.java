/*
 * Gates every Log call behind a static flag set by init, all under one tag; until init(true) runs,
 * nothing is logged, stack traces included.
 */
package jp.veltavia.sge;

import android.util.Log;

/** ログ出力 (init に渡したフラグでオン/オフ) */
class Debug
{
	private static final String TAG = "SGE";
	private static boolean isDebug;

	static void init( boolean debug )	{ isDebug = debug; }

	static void logD( String msg )	{ if( isDebug ) Log.d( TAG, msg ); }
	static void logI( String msg )	{ if( isDebug ) Log.i( TAG, msg ); }
	static void logE( String msg )	{ if( isDebug ) Log.e( TAG, msg ); }

	static void printStackTrace( Throwable e )	{ if( isDebug ) Log.e( TAG, e.toString(), e ); }
}
