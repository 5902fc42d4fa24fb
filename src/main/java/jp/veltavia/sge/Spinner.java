/*
 * Shows and dismisses a non-cancelable spinning progress dialog with a message, hosted as a
 * DialogFragment in the engine's FragmentActivity. show creates a new SpinnerDialog each time and
 * adds it under the tag "SpinnerDialog"; hide dismisses the latest one.
 */
package jp.veltavia.sge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class Spinner {
    private SGE sge;
    private SpinnerDialog dialog;
    
    public Spinner(SGE sge) {
        this.sge = sge;
    }
    
    public void show(String message) {
    	// Replaces the reference, so a hide after two shows dismisses only the second dialog.
    	dialog = new SpinnerDialog();
    	dialog.setParam(message);
    	dialog.show(sge.getFragmentActivity().getSupportFragmentManager(), "SpinnerDialog");
    }
    
    public void hide() {
    	// Also works before the dialog is built and off the UI thread.
    	dialog.dismissAllowingStateLoss();
    }

    public static class SpinnerDialog extends DialogFragment{
        private static class Param implements Serializable {
        	String message;
        }

		void setParam(String message) {
			Param param = new Param();
			param.message = message;
			Bundle args = new Bundle();
			// Kept in the arguments bundle, which the framework restores when it re-creates the
			// fragment, rather than in a field that would be lost.
			args.putSerializable("Param", param);
			setArguments(args);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    Param param = (Param)this.getArguments().getSerializable("Param");
		    ProgressDialog dialog = new ProgressDialog(getActivity());
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(param.message);
            setCancelable(false);
		    return dialog;
		}
    }
}
