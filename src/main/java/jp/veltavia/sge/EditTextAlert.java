/*
 * Shows a dialog with a one-line text field and two buttons, built from the Param that setParam
 * stores in the fragment arguments; setParam must run before the dialog is shown. Every report
 * goes through JNI.onListenerResult, headed by the handle's low and high halves. The btn1 button
 * sends OnClick 1 with the entered text, btn0 sends OnClick 0 and a cancel sends OnClick 2. Each
 * dismissal, whatever caused it, then sends OnClose.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class EditTextAlert extends DialogFragment
{
	private static final int OnClick		= 0;
	private static final int OnClose		= 1;

	private static class Param implements Serializable
	{
		public int nativeClassL, nativeClassH;
		public String title, message, placeholder;
		public String btn0, btn1;
		public int maxLength;
		public String text;
	}


	void setParam( long nativeClass, String title, String message, String placeholder, String btn0, String btn1, int maxLength, String text )
	{
		Param param = new Param();
		// Splits the handle into halves, so 0x100000002 gives L = 2 and H = 1.
		param.nativeClassL	= (int)nativeClass;
		param.nativeClassH	= (int)(nativeClass >> 32);
		param.title			= title;
		param.message		= message;
		param.placeholder	= placeholder;
		param.btn0			= btn0;
		param.btn1			= btn1;
		param.maxLength		= maxLength;
		param.text			= text;

		Bundle bundle = new Bundle();
		bundle.putSerializable("Param", param);
		setArguments( bundle );
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		final Param p = (Param)getArguments().getSerializable("Param");

		final android.widget.EditText editText = new android.widget.EditText( getActivity() );
		editText.setMaxLines( 1 );
		editText.setHint( p.placeholder );
		editText.setText( p.text );
		// Plain text entry (INPUTTYPE[0]), limited to p.maxLength when it is above 0, as in EditText.
		editText.setInputType( EditText.INPUTTYPE[0] );
		if( p.maxLength > 0 )
		{
			editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( p.maxLength ) } );
		}

		AlertDialog.Builder b = new AlertDialog.Builder( getActivity() );
		// The positive button shows btn1 and the negative button shows btn0, so the click codes
		// follow the btn index rather than the button's side.
		b.setTitle( p.title )
		 .setMessage( p.message )
		 .setView( editText )
		 .setPositiveButton( p.btn1, new DialogInterface.OnClickListener()
		 {
			@Override
			public void onClick( DialogInterface dlg, int which )
			{	JNI.onListenerResult( new int[]{ p.nativeClassL, p.nativeClassH, OnClick, 1 }, editText.getText().toString() ); }
		 })
		 .setNegativeButton( p.btn0, new DialogInterface.OnClickListener()
		 {
			@Override
			public void onClick( DialogInterface dlg, int which )
			{	JNI.onListenerResult( new int[]{ p.nativeClassL, p.nativeClassH, OnClick, 0 } ); }
		 });
		AlertDialog a = b.create();
		// Touches outside the dialog no longer cancel it, so a cancel comes from the back key or
		// an explicit cancel call.
		a.setCanceledOnTouchOutside( false );
		return a;
	}

	@Override
	public void onCancel( DialogInterface dialog )
	{
		// A cancel is followed by onDismiss, so the caller receives OnClick 2 and then OnClose.
		super.onCancel( dialog );
		Param p = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult( new int[]{ p.nativeClassL, p.nativeClassH, OnClick, 2 } );
	}

	@Override
	public void onDismiss( DialogInterface dialog )
	{
		super.onDismiss( dialog );
		Param p = (Param)getArguments().getSerializable("Param");
		JNI.onListenerResult( new int[]{ p.nativeClassL, p.nativeClassH, OnClose } );
	}
}
