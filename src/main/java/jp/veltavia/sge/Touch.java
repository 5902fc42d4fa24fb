/*
 * Turns a MotionEvent into int arrays for JNI.onListenerResult, each led by the SGE's two handle
 * halves and followed by a type, pointer id, x and y. Down and up report only the acting pointer,
 * while move and cancel report every pointer, with cancel sent as up.
 */
package jp.veltavia.sge;

import android.view.MotionEvent;

/** タッチイベントをネイティブへ渡す: {L, H, 種別, ポインタID, x, y} */
class Touch
{
	static boolean onTouchEvent( MotionEvent e, SGE sge )
	{
		switch( e.getActionMasked() )
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			send( e, e.getActionIndex(), JNI.OnTouchDown, sge );
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			send( e, e.getActionIndex(), JNI.OnTouchUp, sge );
			break;
		case MotionEvent.ACTION_CANCEL:
			// キャンセルは全ポインタを離す
			for( int i = 0; i < e.getPointerCount(); i++ ) send( e, i, JNI.OnTouchUp, sge );
			break;
		case MotionEvent.ACTION_MOVE:
			// 移動は全ポインタ分
			for( int i = 0; i < e.getPointerCount(); i++ ) send( e, i, JNI.OnTouchMove, sge );
			break;
		}
		// True for every action, including ones not handled above, so the view keeps receiving the
		// rest of the gesture.
		return true;
	}

	private static void send( MotionEvent e, int index, int type, SGE sge )
	{
		// The casts truncate toward zero, so an x of 12.9 arrives as 12.
		JNI.onListenerResult( new int[]{ sge.getSysEventNativeClassL(), sge.getSysEventNativeClassH(), type,
				e.getPointerId( index ), (int)e.getX( index ), (int)e.getY( index ) } );
	}
}
