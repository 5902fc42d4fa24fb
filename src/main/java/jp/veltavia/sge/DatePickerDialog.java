/*
 * Shows the platform date picker as a restorable dialog fragment and reports the outcome through
 * JNI.onListenerResult. It sends OnDateSet with the year, a 1-based month and the day when a date
 * is chosen, or OnCancel when the dialog goes away without one. setParam must run before the
 * fragment is shown, because onCreateDialog and onDismiss both read the Param it stores in the
 * arguments.
 */
package jp.veltavia.sge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class DatePickerDialog extends DialogFragment
{
	private static final int OnCancel	= 0;
	private static final int OnDateSet	= 1;

	private boolean isOK;


	void setParam( long nativeClass, String title, int year, int month, int day )
	{
		Param param = new Param();
		// The 64-bit handle is split into its low and high 32-bit halves, so 0x100000002 gives L =
		// 2 and H = 1; every report sends both halves first.
		param.nativeClassL	= (int)nativeClass;
		param.nativeClassH	= (int)(nativeClass >> 32);
		param.title			= title;
		param.year			= year;
		param.month			= month;
		param.day			= day;

		Bundle bundle = new Bundle();
		bundle.putSerializable("Param", param);
		setArguments( bundle );
	}

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
		final Param p = (Param)getArguments().getSerializable("Param");
		// Param holds a 1-based month while the picker counts months 0-11, so the month is lowered
		// by one here and raised by one in the result.
		android.app.DatePickerDialog d = new android.app.DatePickerDialog( getActivity(),
				new android.app.DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet( DatePicker v, int year, int month, int day )
					{
						JNI.onListenerResult( new int[]{ p.nativeClassL, p.nativeClassH, OnDateSet, year, month+1, day } );
						// isOK is set once a date has been reported, so the later onDismiss does
						// not also send OnCancel.
						isOK = true;
					}
				},
				p.year,
				p.month - 1,
				p.day );
		if( p.title != null ) d.setTitle( p.title );
		d.setCanceledOnTouchOutside( false );
		return d;
    }

	@Override
	public void onDismiss( DialogInterface dialog )
	{
		super.onDismiss(dialog);
		if( isOK ) return;

		Param p = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult( new int[]{ p.nativeClassL, p.nativeClassH, OnCancel } );
	}


	private static class Param implements Serializable
	{
		public int nativeClassL, nativeClassH;
		public String title;
		public int year, month, day;
	}
}
