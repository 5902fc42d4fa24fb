/*
 * Places an Android date picker over the current SGE view at a given offset and reports each
 * distinct date change to native code as an int array of handle words, event code, year, 1-based
 * month and day. show and hide hand their work to sge.runOnUiThreadWait, because Android views
 * must be built and changed on the UI thread. show builds a new picker and container each time,
 * and hide removes the last container that show added.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DatePicker {
    private static final int OnDateChanged = 0;

    private SGE sge;
    private int nativeClassL;
    private int nativeClassH;
    private android.widget.DatePicker datePicker;
    private FrameLayout lay;

    public DatePicker(SGE sge, long nativeClass) {
        this.sge = sge;
        // Splits the 64-bit native handle into low and high ints for the result arrays.
        nativeClassL = (int)nativeClass;
        nativeClassH = (int)(nativeClass >> 32);
    }

    /**
     * x and y are the top and left margins. year, month and day are the initial date, with a
     * 1-based month.
     */
    public void show(int x, int y, int year, int month, int day) {
        sge.runOnUiThreadWait(new Runnable() {
            public void run() {
                show_(x, y, year, month, day);
            }
        });
    }

    private void show_(final int x, final int y, final int year, final int month, final int day) {
        Context context = sge.getContext();
        datePicker = new android.widget.DatePicker(context);
        // Android months are 0-based, so a March value of 3 becomes 2 here.
        datePicker.init(year, month - 1, day, new android.widget.DatePicker.OnDateChangedListener() {
            // Starting at -1 guarantees the first callback always differs and is reported.
            private int lastYear = -1;
            private int lastMonth = -1;
            private int lastDay = -1;

            public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Skips callbacks that repeat the last reported date.
                if (year != lastYear || monthOfYear != lastMonth || dayOfMonth != lastDay) {
                    lastYear = year;
                    lastMonth = monthOfYear;
                    lastDay = dayOfMonth;

                    int[] result = new int[6];
                    result[0] = nativeClassL;
                    result[1] = nativeClassH;
                    result[2] = OnDateChanged;
                    result[3] = year;
                    // Converted back to 1-based, so 2 is reported as 3.
                    result[4] = monthOfYear + 1;
                    result[5] = dayOfMonth;
                    JNI.onListenerResult(result);
                }
            }
        });
        lay = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // x and y become the left and top margins within the current view.
        params.setMargins(x, y, 0, 0);
        lay.setLayoutParams(params);
        lay.addView(datePicker);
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
        // Removes the container that the last show call added.
        sge.getCurrentView().removeView(lay);
        datePicker = null;
    }
}
