/*
 * Calls a GLView renderer's callbacks by hand and checks the events they send, led by L and H. One
 * check covers surface creation, size changes with width and height, frames and a display
 * rotation. The other pauses the view on its own thread so that the test thread can draw the frame
 * the pause waits for.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class GLViewTest extends SgeTestBase {
	/**
	 * Every GL10 call returns null, so the renderer runs without a real GL context.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);

	@Test
	public void rendererReportsSurfaceFramesAndRotation() {
		GLView view = sge.getView();
		// An inner class, so each renderer is bound to this view and shares its state.
		GLView.Renderer renderer = view.new Renderer();
		int from = count();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 320, 470);
		renderer.onDrawFrame(gl);
		view.requestRender();
		renderer.onDrawFrame(gl);
		// Surface.ROTATION_90 has the value 1, which appears as the last field of the final event.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		renderer.onSurfaceChanged(gl, 470, 320);
		List<int[]> ev = events(from);
		assertEquals(6, ev.size());
		assertArrayEquals(new int[] {L, H, 6}, ev.get(0));
		assertArrayEquals(new int[] {L, H, 7, 320, 470}, ev.get(1));
		assertArrayEquals(new int[] {L, H, 8}, ev.get(2));
		assertArrayEquals(new int[] {L, H, 10, 2}, ev.get(3));
		assertArrayEquals(new int[] {L, H, 7, 470, 320}, ev.get(4));
		assertArrayEquals(new int[] {L, H, 11, 1}, ev.get(5));
	}

	@Test
	public void pauseDrawsOnePausedFrame() throws Exception {
		GLView view = sge.getView();
		GLView.Renderer renderer = view.new Renderer();
		renderer.onSurfaceChanged(gl, 320, 470);
		int from = count();
		FutureTask<Void> pause = new FutureTask<>(view::onPause, null);
		new Thread(pause).start();
		// Draws only once the pause event has arrived and the reqRender field is set, so the drawn
		// frame is the one the pause asked for.
		await(() -> events(from).size() == 1 && (boolean) ReflectionHelpers.getField(view, "reqRender"));
		renderer.onDrawFrame(gl);
		// Returns once onPause finishes, and fails after five seconds if the frame above did not
		// release it.
		pause.get(5, TimeUnit.SECONDS);
		List<int[]> ev = events(from);
		assertEquals(2, ev.size());
		assertArrayEquals(new int[] {L, H, 14}, ev.get(0));
		assertArrayEquals(new int[] {L, H, 15}, ev.get(1));
	}
}
