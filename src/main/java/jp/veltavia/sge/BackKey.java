/*
 * Handles the device back key for the whole app through one shared instance. When a WebView is
 * registered, back only steps its history. Otherwise, if a native handle is set, native code is
 * first told the key was pressed, and then, depending on mode, a confirmation dialog is shown.
 * That dialog's yes button finishes the SGE, and its no button or a cancel reports OnResult with
 * value 0 to the native handle.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;

public final class BackKey {
    private static final int OnClick = 0;
    private static final int OnResult = 1;

    /**
     * Single shared instance reached through getInstance; the constructor is private.
     */
    private static final BackKey instance = new BackKey();
    private SGE sge;

    /**
     * Low and high words of the native handle; both zero means no native listener.
     */
    private int nativeClassL;
    private int nativeClassH;

    private static final int POPUP_NONE = 0;
    private static final int POPUP_TERM = 1;
    /**
     * Negative modes make onKeyDown ignore the key; POPUP_NONE only notifies native code;
     * POPUP_TERM shows the fixed exit prompt; any other positive mode shows the user texts.
     */
    private int mode = POPUP_TERM;

    /**
     * When set, back goes through this view's history and nothing else happens.
     */
    private android.webkit.WebView webView;
    /**
     * Default texts for the custom-mode dialog; setters replace them.
     */
    private String userText = "";
    private String userTextYes = "はい";
    private String userTextNo = "いいえ";

    static BackKey getInstance() {
        return instance;
    }

    private BackKey() {
    }

    /**
     * Synchronized with onKeyDown so a key press never sees one word of an old handle and one of a
     * new one.
     */
    synchronized public void setNativeClass(long nativeClass) {
        nativeClassL = (int)nativeClass;
        nativeClassH = (int)(nativeClass >> 32);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setUserText(String text) {
        this.userText = text;
    }

    public void setUserTextYes(String text) {
        this.userTextYes = text;
    }

    public void setUserTextNo(String text) {
        this.userTextNo = text;
    }

    public void setWebView(android.webkit.WebView webView) {
        this.webView = webView;
    }

    public String getUserText() {
        return userText;
    }

    public String getUserTextYes() {
        return userTextYes;
    }

    public String getUserTextNo() {
        return userTextNo;
    }

    synchronized void onKeyDown(final SGE sge) {
        if (mode < 0) {
            return;
        }
        if (webView != null) {
            // With no history left the press is consumed and nothing is reported.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else {
            if (nativeClassL != 0 || nativeClassH != 0) {
                // Three elements: handle words and the OnClick code, with no value.
                int[] result = new int[3];
                result[0] = nativeClassL;
                result[1] = nativeClassH;
                result[2] = OnClick;
                JNI.onListenerResult(result);
            }
            if (mode != POPUP_NONE) {
                // The dialog's positive button finishes through its own activity's SGE rather than
                // this field, so a dialog restored after recreation still works.
                this.sge = sge;
                BackKeyDialog dlg = new BackKeyDialog();
                // The texts and mode are copied now, so later setter calls do not change a dialog
                // already shown.
                dlg.setParam(nativeClassL, nativeClassH, mode, userText, userTextYes, userTextNo);
                dlg.show(sge.getFragmentActivity().getSupportFragmentManager(), "BackKeyDialog");
            }
        }
    }

    /**
     * Public and static so the fragment manager can recreate it with its no-argument constructor.
     */
    public static class BackKeyDialog
        extends DialogFragment {
        private static class Param
            implements Serializable {
            public int nativeClassL;
            public int nativeClassH;
            public int mode;
            public String userText;
            public String userTextYes;
            public String userTextNo;
        }

        void setParam(int nativeClassL, int nativeClassH, int mode,
            String userText, String userTextYes, String userTextNo) {
            Param p = new Param();
            p.nativeClassL = nativeClassL;
            p.nativeClassH = nativeClassH;
            p.mode = mode;
            p.userText = userText;
            p.userTextYes = userTextYes;
            p.userTextNo = userTextNo;

            Bundle arg = new Bundle();
            arg.putSerializable("Param", p);

            this.setArguments(arg);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Param p = (Param)this.getArguments().getSerializable("Param");
            FragmentActivity activity = this.getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // POPUP_TERM ignores the user texts and always uses the fixed message and labels.
            builder.setMessage(p.mode == POPUP_TERM ? "アプリを終了しますか？" : p.userText)
                .setPositiveButton(p.mode == POPUP_TERM ? "はい" : p.userTextYes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((SgeActivity) getActivity()).getSgeApp().getSGE().finish();
                        } }
                )
                .setNegativeButton(p.mode == POPUP_TERM ? "いいえ" : p.userTextNo,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling, rather than dismissing, routes through onCancel so
                            // native code gets the result.
                            dialog.cancel();
                        } }
                );
            AlertDialog dlg = builder.create();
            dlg.setCanceledOnTouchOutside(false);
            return dlg;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Param p = (Param)this.getArguments().getSerializable("Param");
            // Only a set native handle is told; value 0 marks a declined prompt.
            if (p.nativeClassL != 0 || p.nativeClassH != 0) {
                int[] result = new int[4];
                result[0] = p.nativeClassL;
                result[1] = p.nativeClassH;
                result[2] = OnResult;
                result[3] = 0;
                JNI.onListenerResult(result);
            }
        }
    }
}
