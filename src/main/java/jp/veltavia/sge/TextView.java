/*
 * Shows one block of scrollable text over the engine's current view and removes it again. show and
 * hide return false when already in the requested state; otherwise they pass the view work to
 * runOnUiThreadWait and return true. The only state is lay: it is non-null while shown and is a
 * FrameLayout whose padding l, t, r, b insets a ScrollView holding an Android TextView.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class TextView {
	private SGE sge;
	private FrameLayout lay;
	
	public TextView(SGE sge) {
		this.sge = sge;
	}
	
	public boolean isShow() {
		return lay != null;
	}
	
	public boolean show(final String text, final int l, final int t, final int r, final int b, final int alignment, final int textColor, final int bgColor)	{
		if (isShow()) {
			return false;
		}
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				show_(text, l, t, r, b, alignment, textColor, bgColor);
			}
		});
		return true;
	}
	
	/**
	 * Indexed by alignment: 0 centre, 1 left, 2 right.
	 */
	private static final int[] GRAVITY = {
		Gravity.CENTER, Gravity.LEFT, Gravity.RIGHT, 
	};
	private void show_(String text, int l, int t, int r, int b, int alignment, int textColor, int bgColor) {
		Context context = sge.getContext();
		android.widget.TextView textView = new android.widget.TextView(context);
		textView.setText(text);
		textView.setGravity(GRAVITY[alignment]);
		textView.setTextColor(textColor);
		textView.setBackgroundColor(bgColor);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(textView);
		lay = new FrameLayout(context);
		lay.setPadding(l, t, r, b);
		lay.addView(scrollView);
		sge.getCurrentView().addView(lay);
	}
	
	public boolean hide() {
		if (!isShow()) {
			return false;
		}
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				hide_();
			}
		});
		return true;
	}
	
	private void hide_() {
		sge.getCurrentView().removeView(lay);
		// Clearing lay lets a later show succeed.
		lay = null;
	}
}
