/*
 * Shows the SGE's EditText and TextView overlays from a game thread, edits the real widgets and
 * checks the returned text, keyboard state and events led by 8 and 7. Every show, hide and read
 * goes through game so that view work posted to the main looper runs while the call waits.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;

public class OverlayTest extends SgeTestBase {
	private static final long FIELD = 0x0000000700000008L;

	private android.widget.EditText field() {
		return find(sge.getCurrentView(), android.widget.EditText.class);
	}

	@Test
	public void editTextShowsReportsEnterAndHides() throws Exception {
		EditText edit = sge.createEditText(FIELD);
		// With these arguments the field takes numbers and keeps at most 5 characters.
		game(() -> edit.show(0, 0, 0, 0, 4, 1, "hint", "42", 5, 0));
		android.widget.EditText field = field();
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		assertEquals("hint", field.getHint().toString());
		field.setText("1234567");
		// Seven digits are cut to "12345".
		assertEquals("12345", game(edit::getText));
		game(edit::showSoftwareKeyboard);
		game(edit::showSoftwareKeyboard);
		// Asking twice still leaves the keyboard shown.
		assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		int from = count();
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertArrayEquals(new int[] {8, 7, 0}, last().ints);
		// The done action sends exactly one event.
		assertEquals(from + 1, count());
		game(edit::hide);
		assertNull(field());
	}

	@Test
	public void multiLineEnterIsATypedNewline() throws Exception {
		EditText edit = sge.createEditText(FIELD);
		game(() -> edit.show(0, 0, 0, 0, 0, 1, "", "ab", 0, 0x01));
		field().getText().append("\n");
		// With flag 0x01 alone, a typed newline reports {8, 7, 0} and is left out of the text.
		assertArrayEquals(new int[] {8, 7, 0}, last().ints);
		assertEquals("ab", game(edit::getText));
		game(edit::hide);

		game(() -> edit.show(0, 0, 0, 0, 0, 1, "", "ab", 0, 0x01 | 0x02));
		int from = count();
		field().getText().append("\n");
		field().getText().append("c");
		// Adding 0x02 keeps the newline as text, and typing records one call in all.
		assertEquals("ab\nc", game(edit::getText));
		assertEquals(from + 1, count());
	}

	@Test
	public void textViewShowsOnceAndHides() throws Exception {
		TextView text = sge.createTextView();
		assertTrue(game(() -> text.show("notice", 1, 2, 3, 4, 1, Color.BLACK, Color.WHITE)));
		android.widget.TextView view = find(sge.getCurrentView(), android.widget.TextView.class);
		assertNotNull(view);
		assertEquals("notice", view.getText().toString());
		// A second show while one is visible returns false, and hide returns false once nothing is
		// shown.
		assertFalse(game(() -> text.show("again", 0, 0, 0, 0, 0, Color.BLACK, Color.WHITE)));
		assertTrue(game(text::hide));
		assertNull(find(sge.getCurrentView(), android.widget.TextView.class));
		assertFalse(game(text::hide));
	}
}
