/*
 * Robolectric tests that launch SgeActivity, take it through pause, resume and finish, feed its
 * GLView raw touches, and then read the calls ShadowJNI recorded to see what reached the native
 * engine. Calls made during launch stay in the log, so each later check notes count() before
 * acting and reads only the calls made after that point.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;

import java.util.List;

public class StartTest extends SgeTestBase {
	@Test
	public void launchLifecycleAndFinish() throws Exception {
		List<ShadowJNI.Call> calls = ShadowJNI.calls();
		assertEquals("onCreate", calls.get(0).name);
		assertTrue(calls.get(0).strings[0].endsWith("/libapp.so"));
		assertEquals("onStart", calls.get(1).name);
		assertSame(sge, calls.get(1).sge);
		// The third value follows the lifecycle: 2 after launch, 1 after pause, and on finish 1
		// then 0, just before onDestroy.
		assertArrayEquals(new int[] {L, H, 2}, calls.get(2).ints);
		ViewGroup content = activity.findViewById(android.R.id.content);
		FrameLayout layout = (FrameLayout) content.getChildAt(0);
		assertSame(sge.getView(), layout.getChildAt(0));

		controller.pause();
		assertArrayEquals(new int[] {L, H, 1}, last().ints);
		controller.resume();

		int from = count();
		game(() -> sge.finish());
		// finish is called through game(), so the test polls isFinishing before it reads the calls
		// made in between.
		await(() -> activity.isFinishing());
		List<ShadowJNI.Call> after = ShadowJNI.calls().subList(from, count());
		assertArrayEquals(new int[] {L, H, 1}, after.get(0).ints);
		assertArrayEquals(new int[] {L, H, 0}, after.get(1).ints);
		assertEquals("onDestroy", after.get(2).name);
	}

	@Test
	public void touchesReachTheEngine() {
		GLView view = sge.getView();
		int from = count();
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[0].id = 0;
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 11;
		coords[0].y = 21;
		coords[1].x = 50;
		coords[1].y = 60;
		view.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 11, 21, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 4, MotionEvent.ACTION_CANCEL, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Expected layout is {L, H, kind, pointer id, x, y}, one entry per pointer. DOWN and
		// POINTER_DOWN give kind 3, MOVE gives 5, and UP and CANCEL give 4. POINTER_DOWN sends
		// only the pointer at its action index (id 1 at 50,60), while MOVE and CANCEL send every
		// pointer.
		List<int[]> ev = events(from);
		assertArrayEquals(new int[] {L, H, 3, 0, 10, 20}, ev.get(0));
		assertArrayEquals(new int[] {L, H, 3, 1, 50, 60}, ev.get(1));
		assertArrayEquals(new int[] {L, H, 5, 0, 11, 21}, ev.get(2));
		assertArrayEquals(new int[] {L, H, 5, 1, 50, 60}, ev.get(3));
		assertArrayEquals(new int[] {L, H, 4, 0, 11, 21}, ev.get(4));
		assertArrayEquals(new int[] {L, H, 4, 0, 11, 21}, ev.get(5));
		assertArrayEquals(new int[] {L, H, 4, 1, 50, 60}, ev.get(6));
	}
}
