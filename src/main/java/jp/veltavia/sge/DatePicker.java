package jp.veltavia.sge;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Inline date picker overlaid on the current view. Month numbers are 1-based on both the way in
 * and the way out.
 */
public class DatePicker {
    private static final int OnDateChanged = 0;

    private SGE sge;
    private int nativeClassL;
    private int nativeClassH;
    private android.widget.DatePicker datePicker;
    private FrameLayout lay;

    public DatePicker(SGE sge, long nativeClass) {
        this.sge = sge;
        nativeClassL = (int)nativeClass;
        nativeClassH = (int)(nativeClass >> 32);
    }

    /**
     * x and y are the top and left margins. y2, m2 and d2 are the initial year, 1-based month and
     * day.
     */
    public void show(int x, int y, int y2, int m2, int d2) {
        sge.runOnUiThreadWait(new Runnable() {
            public void run() {
                show_(x, y, y2, m2, d2);
            }
        });
    }

    private void show_(final int x, final int y, final int y2, final int m2, final int d2) {
        Context context = sge.getContext();
        datePicker = new android.widget.DatePicker(context);
        // The Android widget uses 0-based months, so March (3) is passed as 2.
        datePicker.init(y2, m2 - 1, d2, new android.widget.DatePicker.OnDateChangedListener() {
            // The -1 sentinels make the first change always get reported, and repeated callbacks
            // for the same date are dropped.
            private int _y2 = -1;
            private int _m2 = -1;
            private int _d2 = -1;

            public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (year != _y2 || monthOfYear != _m2 || dayOfMonth != _d2) {
                    _y2 = year;
                    _m2 = monthOfYear;
                    _d2 = dayOfMonth;

                    int[] result = new int[6];
                    result[0] = nativeClassL;
                    result[1] = nativeClassH;
                    result[2] = OnDateChanged;
                    result[3] = year;
                    // Converted back to 1-based so native code sees the same numbering it passed
                    // in.
                    result[4] = monthOfYear + 1;
                    result[5] = dayOfMonth;
                    JNI.onListenerResult(result);
                }
            }
        });
        lay = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(x, y, 0, 0);
        lay.setLayoutParams(params);
        lay.addView(datePicker);
        // Pair each show with one hide, because lay holds only the latest layout and hide removes
        // just that one.
        sge.getCurrentView().addView(lay);
    }

    public void hide() {
        sge.runOnUiThreadWait(new Runnable() {
            public void run() {
                hide_();
            }
        });
    }

    private void hide_() {
        sge.getCurrentView().removeView(lay);
        datePicker = null;
    }
}
