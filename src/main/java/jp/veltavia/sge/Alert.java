/*
 * Shows a modal two-button dialog and reports what the user did to native code through
 * JNI.onListenerResult. setParam must be called before the fragment is shown, because
 * onCreateDialog, onCancel and onDismiss all read their values back from the arguments Bundle it
 * fills. Keeping them there lets a dialog recreated by the fragment manager still find its texts
 * and native handle. Each report is an int array of the handle's low and high words, then an event
 * code and, for clicks, a value.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class Alert
    extends DialogFragment {
    private static final int OnClick = 0;
    private static final int OnClose = 1;

    /**
     * Serializable so it can travel in the arguments Bundle; the 64-bit handle is stored as two
     * ints.
     */
    private static class Param
        implements Serializable {
        public int nativeClassL;
        public int nativeClassH;
        public String title;
        public String message;
        public String btn0;
        public String btn1;
    }

    void setParam(long nativeClass, String title, String message, String btn0, String btn1) {
        Param p = new Param();
        // Splits the handle into words, e.g. 0x0000000100000002 gives nativeClassL 2 and
        // nativeClassH 1.
        p.nativeClassL = (int)nativeClass;
        p.nativeClassH = (int)(nativeClass >> 32);
        p.title = title;
        p.message = message;
        p.btn0 = btn0;
        p.btn1 = btn1;

        Bundle arg = new Bundle();
        arg.putSerializable("Param", p);

        this.setArguments(arg);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Param p = (Param)this.getArguments().getSerializable("Param");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(p.title)
            .setMessage(p.message)
            .setPositiveButton(p.btn1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int[] result = new int[4];
                        result[0] = p.nativeClassL;
                        result[1] = p.nativeClassH;
                        result[2] = OnClick;
                        result[3] = 1;
                        JNI.onListenerResult(result);
                    } }
            )
            .setNegativeButton(p.btn0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int[] result = new int[4];
                        result[0] = p.nativeClassL;
                        result[1] = p.nativeClassH;
                        result[2] = OnClick;
                        result[3] = 0;
                        JNI.onListenerResult(result);
                    } }
            );
        AlertDialog dlg = builder.create();
        // Only the buttons or a back-press cancel can close it, not a touch outside.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        int[] result = new int[4];
        Param p = (Param)this.getArguments().getSerializable("Param");
        result[0] = p.nativeClassL;
        result[1] = p.nativeClassH;
        result[2] = OnClick;
        // Cancel reports value 2 under the same OnClick code, so native code sees three outcomes:
        // 0, 1 or 2.
        result[3] = 2;
        JNI.onListenerResult(result);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismiss carries no value, so the array has only three elements, with the OnClose code.
        int[] result = new int[3];
        Param p = (Param)this.getArguments().getSerializable("Param");
        result[0] = p.nativeClassL;
        result[1] = p.nativeClassH;
        result[2] = OnClose;
        JNI.onListenerResult(result);
    }
}
