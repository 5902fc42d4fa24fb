/*
 * Exercises the back key in each mode and a simulated gamepad through the activity's key and
 * motion dispatch, checking recorded events and the Gamepad's state. Back-key events are led by 4
 * and 3 and quit events by L and H. The pad is a registered InputDevice with id 7, and every event
 * is tagged with that id so the activity can match events to the device.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class InputTest extends SgeTestBase {
	private static final long BACK = 0x0000000300000004L;
	/**
	 * Device id shared by the registered InputDevice and every key and motion event below.
	 */
	private static final int PAD = 7;

	private BackKey backKey(int mode) {
		BackKey key = sge.getBackKeyInstance(BACK);
		key.setMode(mode);
		// Without a WebView, back never goes to web history.
		key.setWebView(null);
		return key;
	}

	private void pressBack() {
		// The activity must claim the back key in every mode.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
	}

	private AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Returns null both when no dialog was made and when the last one is dismissed.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void backKeyQuitDialog() throws Exception {
		backKey(1);
		int from = count();
		pressBack();
		assertEquals("アプリを終了しますか？", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(dialog());
		List<int[]> ev = events(from);
		assertArrayEquals(new int[] {4, 3, 0}, ev.get(0));
		// The negative button closes the dialog and sends {4, 3, 1, 0} after the press event.
		assertArrayEquals(new int[] {4, 3, 1, 0}, ev.get(1));

		pressBack();
		controller.recreate();
		// The quit dialog must survive recreation, and its positive button then finishes the new
		// activity.
		activity = controller.get();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		int quit = count();
		await(() -> activity.isFinishing());
		ev = events(quit);
		assertArrayEquals(new int[] {L, H, 1}, ev.get(0));
		// Finishing sends {L, H, 1} followed by {L, H, 0}.
		assertArrayEquals(new int[] {L, H, 0}, ev.get(1));
	}

	@Test
	public void backKeyModes() {
		backKey(-1);
		int from = count();
		pressBack();
		// Mode -1 sends nothing.
		assertEquals(from, count());

		backKey(0);
		pressBack();
		// Mode 0 reports the press without any dialog.
		assertArrayEquals(new int[] {4, 3, 0}, last().ints);
		assertNull(dialog());

		BackKey key = backKey(2);
		key.setUserText("セーブしますか？");
		key.setUserTextYes("する");
		key.setUserTextNo("しない");
		pressBack();
		assertEquals("セーブしますか？", shadowOf(dialog()).getMessage().toString());
		assertEquals("する", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("しない", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog().cancel();
		idle();

		android.webkit.WebView web = new android.webkit.WebView(activity);
		shadowOf(web).pushEntryToHistory("http://a.test/");
		shadowOf(web).pushEntryToHistory("http://b.test/");
		key.setWebView(web);
		int before = count();
		pressBack();
		key.setWebView(null);
		// With history to go back through, the WebView goes back once and no event or dialog
		// appears.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(before, count());
		assertNull(dialog());
	}

	private InputDevice pad;

	private void connectPad() {
		// AXIS_X and AXIS_RTRIGGER get a flat of 0.1, which sets the dead zone used in the motion
		// checks below.
		pad = new InputDevice.Builder().setId(PAD).setName("pad").setExternal(true)
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
				.addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0.1f, 0, 0)
				.build();
		shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
	}

	private boolean key(int action, int code) {
		return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD));
	}

	private boolean motion(float hatX, float hatY, float x, float rTrigger) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
		coords[0].setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
		coords[0].setAxisValue(MotionEvent.AXIS_X, x);
		coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, rTrigger);
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords,
				0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
		shadowOf(event).setDevice(pad);
		return activity.dispatchGenericMotionEvent(event);
	}

	@Test
	public void gamepadButtonsAxesAndPause() {
		Gamepad pad = sge.getGamepadInstance();
		// Starts from the default assignment, where A maps to 0x20 and L1 to 0x100.
		pad.setDefaultAssign();
		connectPad();
		assertTrue(pad.isConnected());

		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
		assertEquals(0x20 | 0x100, pad.getButton());
		// getKeyCode holds the last key pressed and drops to 0 once that key is released.
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, pad.getKeyCode());
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(0x100, pad.getButton());
		assertEquals(0, pad.getKeyCode());
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1));

		// Returns the code A had before, after which A sets no bit and B sets 0x20.
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, pad.assignKeyCode(0x20, KeyEvent.KEYCODE_BUTTON_B));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(0, pad.getButton());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(0x20, pad.getButton());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);

		assertTrue(motion(-1, 1, 0.05f, 0.5f));
		// Hat x of -1 sets 0x4 and hat y of 1 sets 0x2; stick x of 0.05 falls inside the 0.1 flat
		// and reads 0.
		assertEquals(0x4 | 0x2, pad.getButton());
		assertEquals(0f, pad.getJoystickL_x(), 0);
		assertEquals(0.5f, pad.getTriggerR(), 0);
		motion(0, 0, -0.6f, 0);
		assertEquals(0, pad.getButton());
		// A value of -0.6 lies outside the flat and is passed on unchanged.
		assertEquals(-0.6f, pad.getJoystickL_x(), 0);

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1);
		controller.pause();
		// Pausing clears held buttons and axes, and afterwards the pad's keys are no longer
		// claimed.
		assertEquals(0, pad.getButton());
		assertEquals(0f, pad.getJoystickL_x(), 0);
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
		// Undoes the A-to-B remap made above.
		pad.setDefaultAssign();
	}
}
