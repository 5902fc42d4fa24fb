/*
 * Sits between SgeActivity and the SGE engine: the constructor creates an SGE for the given
 * context with its second argument false. Every callback except the empty onCreate forwards to the
 * SGE method of the same name and passes back its boolean, which the activity uses to choose
 * default handling. isRotate always returns false.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SgeApp {
	private SGE sge;

	public static final int ss = 0;
	
	SgeApp(Context context)	{
		sge = new SGE(context, false);
	}
	
	final SGE getSGE() {
		return sge;
	}

	public boolean isRotate() {
		return false;
	}
	
	void onCreate() {
	}
	
	void onStart() {
		sge.onStart();
	}
	
	void onResume()	{
		sge.onResume();
	}
	
	void onPause() {
		sge.onPause();
	}
	
	void onStop() {
		sge.onStop();
	}
	
	void onRestart() {
		sge.onRestart();
	}
	
	void onDestroy() {
		sge.onDestroy();
	}
	
	boolean onKeyDown(int keyCode, KeyEvent event) {
		return sge.onKeyDown(keyCode, event);
	}
	
	boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return sge.onActivityResult(requestCode, resultCode, data);
	}
	
	void onNewIntent(Intent intent) {
		sge.onNewIntent(intent);
	}
	
	void onWindowFocusChanged(boolean hasFocus) {
		sge.onWindowFocusChanged(hasFocus);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		return sge.dispatchKeyEvent(event);
	}
	
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return sge.dispatchGenericMotionEvent(event);
	}
}
