/*
 * Drives the SGE's alert, text-entry alert, spinner and date-picker calls against real dialogs,
 * presses their buttons and checks the int arrays recorded afterwards. Each check first takes
 * count() as a mark, acts, idles the main looper so posted dialog work runs, and then reads the
 * events recorded since the mark.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class DialogTest extends SgeTestBase {
	/**
	 * Low half 6 and high half 5 lead every event these dialogs send, as in {6, 5, 0, 1}.
	 */
	private static final long ALERT = 0x0000000500000006L;

	private <T extends Dialog> T latest(Class<T> cls) {
		// Idles first so a dialog posted to the main looper has been shown before it is fetched.
		idle();
		return cls.cast(ShadowDialog.getLatestDialog());
	}

	/**
	 * Button 0 means cancel instead of a click; the result holds only the events sent after the
	 * show.
	 */
	private List<int[]> alert(int button) {
		int from = count();
		sge.showAlert(ALERT, "title", "message", "no", "yes");
		AlertDialog dialog = latest(AlertDialog.class);
		if (button == 0) dialog.cancel();
		else dialog.getButton(button).performClick();
		idle();
		return events(from);
	}

	@Test
	public void alertReportsEachButtonAndCancel() {
		List<int[]> ev = alert(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new int[] {6, 5, 0, 1}, ev.get(0));
		// A click gives a result event with the button (1 positive, 0 negative) and then a closing
		// event {6, 5, 1}.
		assertArrayEquals(new int[] {6, 5, 1}, ev.get(1));
		assertArrayEquals(new int[] {6, 5, 0, 0}, alert(DialogInterface.BUTTON_NEGATIVE).get(0));
		ev = alert(0);
		// Cancelling reports 2 in place of a button, still followed by the closing event.
		assertArrayEquals(new int[] {6, 5, 0, 2}, ev.get(0));
		assertArrayEquals(new int[] {6, 5, 1}, ev.get(1));
		assertEquals(2, ev.size());
	}

	@Test
	public void editTextAlertSendsTheTypedText() {
		sge.showEditTextAlert(ALERT, "title", "message", "hint", "ok", "cancel", 8, "abc");
		AlertDialog dialog = latest(AlertDialog.class);
		assertEquals("ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		android.widget.EditText edit = find(dialog.getWindow().getDecorView(), android.widget.EditText.class);
		assertEquals("abc", edit.getText().toString());
		// Thirteen characters against the limit of 8 passed to the show call, so only the first 8
		// are sent.
		edit.setText("typed and cut");
		int from = count();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowJNI.Call call = ShadowJNI.calls().get(from);
		assertArrayEquals(new int[] {6, 5, 0, 1}, call.ints);
		// "typed and cut" cut to 8 characters is "typed an".
		assertArrayEquals(new String[] {"typed an"}, call.strings);
		assertArrayEquals(new int[] {6, 5, 1}, last().ints);
	}

	@Test
	public void spinnerShowsAndHides() throws Exception {
		Spinner spinner = sge.createSpinner();
		spinner.show("loading");
		ProgressDialog dialog = latest(ProgressDialog.class);
		assertTrue(dialog.isShowing());
		spinner.hide();
		idle();
		assertFalse(dialog.isShowing());

		// The same show and hide issued from a non-main thread must also leave the latest spinner
		// hidden.
		game(() -> { spinner.show("again"); spinner.hide(); });
		assertFalse(latest(ProgressDialog.class).isShowing());
	}

	@Test
	public void datePickersReportOneBasedMonths() throws Exception {
		DatePicker picker = sge.createDatePicker(ALERT);
		game(() -> picker.show(10, 20, 2024, 3, 15));
		android.widget.DatePicker widget = find(sge.getCurrentView(), android.widget.DatePicker.class);
		int from = count();
		// Month index 4 from the widget is reported as 5, so months reach the game one-based.
		widget.updateDate(2024, 4, 1);
		assertArrayEquals(new int[] {6, 5, 0, 2024, 5, 1}, last().ints);
		game(picker::hide);
		assertEquals(null, find(sge.getCurrentView(), android.widget.DatePicker.class));

		sge.showDatePickerDialog(ALERT, "date", 2024, 3, 15);
		latest(android.app.DatePickerDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Skips the change event sent by the inline picker above, so only the dialog's result is
		// counted.
		List<int[]> ev = events(from + 1);
		assertEquals(1, ev.size());
		assertArrayEquals(new int[] {6, 5, 1, 2024, 3, 15}, ev.get(0));

		sge.showDatePickerDialog(ALERT, null, 2024, 3, 15);
		latest(android.app.DatePickerDialog.class).cancel();
		idle();
		// A cancelled dialog sends just {6, 5, 0}, with no date.
		assertArrayEquals(new int[] {6, 5, 0}, last().ints);
	}
}
