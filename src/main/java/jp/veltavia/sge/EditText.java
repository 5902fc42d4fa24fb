/*
 * Places a single-line or multi-line text field over the current view at given pixel margins and
 * reports OnEnter through JNI.onListenerResult, tagged with the low and high halves of the
 * constructor's handle. Each public method passes its underscore twin to sge.runOnUiThreadWait.
 * show must come first: the keyboard methods, getText and hide all use the editText and lay it
 * creates, and hide removes lay and clears editText. OnEnter comes from a typed newline, from an
 * editor action or hardware key press, or from a back-key release while a keyboard seems shown.
 */
package jp.veltavia.sge;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditText
{
	private static final int OnEnter		= 0;

	private static final int MULTILINE		= 0x01;	// マルチライン
	private static final int NEWLINE		= 0x02;	// 改行を含む
	private static final int AUTOADJUST		= 0x10;	// サイズ自動調整無効

	/**
	 * This is indexed by the caller's type, 0 to 4. EditTextAlert takes only its plain text entry, INPUTTYPE[0].
	 */
	static final int[] INPUTTYPE	= {	InputType.TYPE_CLASS_TEXT,
										InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
										InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
										InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
										InputType.TYPE_CLASS_NUMBER };
	/**
	 * Indexed by onEnterType 0-5. Entry 0 means no editor action, which makes show_ detect Enter
	 * by watching for typed newlines instead.
	 */
	private static final int[] ENTERTYPE	= {	EditorInfo.IME_ACTION_NONE,
												EditorInfo.IME_ACTION_DONE,
												EditorInfo.IME_ACTION_SEND,
												EditorInfo.IME_ACTION_GO,
												EditorInfo.IME_ACTION_NEXT,
												EditorInfo.IME_ACTION_SEARCH };

	private SGE sge;
	private int nativeClassL, nativeClassH, onEnterType;
	private EditTextEx editText;
	private ViewGroup lay;
	/**
	 * Holds the result of getTextString so getText can return it after the UI-thread run.
	 */
	private String et_;


	public EditText( SGE sge, long nativeClass )
	{
		this.sge			= sge;
		this.nativeClassL	= (int)nativeClass;
		this.nativeClassH	= (int)(nativeClass >> 32);
	}

	public void show( final int left,
					  final int top,
					  final int right,
					  final int bottom,
					  final int type,
					  final int onEnterType,
					  final String placeholder,
					  final String text,
					  final int maxLength,
					  final int flag )	{ sge.runOnUiThreadWait( new Runnable() { public void run() { show_( left, top, right, bottom, type, onEnterType, placeholder, text, maxLength, flag ); } } ); }
	private void show_( int left, int top, int right, int bottom, int type, int onEnterType, String placeholder, String text, int maxLength, int flag )
	{
		Context c = sge.getContext();
		editText = new EditTextEx( c );

		int inputType = INPUTTYPE[type];
		if( (flag & MULTILINE) != 0 )
		{
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		else
		{
			editText.setMaxLines( 1 );
			if( (flag & AUTOADJUST) == 0 )
			{
				Display d = ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				Point sz = new Point();
				d.getSize( sz );
				// The single-line text fills 80% of the display height left after the top and
				// bottom margins and the field's compound padding. For example, a 1000 px display
				// with margins of 400 and 400 and padding of 50 gives (1000 - 800 - 50) * 0.8 =
				// 120 px.
				int height = (int)((sz.y - ( top + bottom ) - ( editText.getCompoundPaddingTop() + editText.getCompoundPaddingBottom() )) * 0.8f);
				editText.setTextSize( TypedValue.COMPLEX_UNIT_PX, height );
			}
		}
		editText.setInputType( inputType );
		// Multi-line fields always use entry 0, so Enter inserts a newline and the TextWatcher
		// path reports it.
		int enterType = ENTERTYPE[ ((flag & MULTILINE) != 0) ? OnEnter : onEnterType ];
		editText.setImeOptions( enterType );

		// A maxLength of 0 or less leaves the length unlimited.
		if( maxLength > 0 )
		{
			InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
			editText.setFilters( filters );
		}

		editText.setHint( placeholder );
		editText.setText( text );

		if( enterType == EditorInfo.IME_ACTION_NONE )
		{	// 改行でイベント発行
			editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count )
				{
					// Only a single inserted character counts, so pasting text that contains a
					// newline reports nothing.
					if( before != 0 || count != 1 ) return;
					if( s.charAt( start ) != '\n' ) return;
					// With MULTILINE set but not NEWLINE, the newline is removed again before
					// reporting. The removal re-enters this method with before = 1 and returns at
					// the first check.
					if( ( flag & ( MULTILINE | NEWLINE ) ) == MULTILINE ) editText.getText().replace( start, start + 1, "" );
					JNI.onListenerResult( new int[]{ nativeClassL, nativeClassH, OnEnter } );
				}
				@Override
				public void afterTextChanged( Editable s ) {}
			});
		}
		else
		{	// 決定ボタンやEnterキーでイベント発行
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
				{
					// Soft-keyboard actions other than enterType, and key events other than
					// key-down, return false and get the default handling.
					if( ( event == null && actionId != enterType ) ||
						( event != null && event.getAction() != KeyEvent.ACTION_DOWN ) )
						return false;
					// eType 1 marks the keyboard's action button and 2 a hardware key-down event.
					int eType = ( event == null && actionId == enterType ) ? 1 : 2;
					// The field onEnterType, not the parameter of the same name, starts at 0 and
					// keeps the first kind seen. Later events of the other kind are consumed by
					// returning true, without a report.
					if( EditText.this.onEnterType == 0 || EditText.this.onEnterType == eType )
					{
						EditText.this.onEnterType = eType;
						JNI.onListenerResult( new int[]{ nativeClassL, nativeClassH, OnEnter } );
					}
					return true;
				}
			});
		}

		// Without AUTOADJUST, a LinearLayout pads all sides but leaves the bottom unpadded for
		// multi-line fields. With it, a ScrollView pads every side but the bottom.
		if( (flag & AUTOADJUST) == 0 )
		{
			LinearLayout ll = new LinearLayout( c );
			ll.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
	        ll.setOrientation( LinearLayout.VERTICAL );
	        ll.setPadding( left, top, right, (flag & MULTILINE) == 0 ? bottom : 0 );
			lay = ll;
		}
		else
		{
			ScrollView sv = new ScrollView( c );
			sv.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
			sv.setPadding( left, top, right, 0 );
			lay = sv;
		}

		lay.addView( editText );
		// hide_ removes lay from getCurrentView, so that must still be the view it was added to.
		sge.getCurrentView().addView( lay );
	}

	public void hide()	{ sge.runOnUiThreadWait( new Runnable() { public void run() { hide_(); } } ); }
	private void hide_()
	{
		// The keyboard is hidden first because hiding it needs editText's window token while the
		// field is still attached.
		hideSoftwareKeyboard_();
		sge.getCurrentView().removeView( lay );
		editText = null;
	}

	public void showSoftwareKeyboard()	{ sge.runOnUiThreadWait( new Runnable() { public void run() { showSoftwareKeyboard_(); } } ); }
	private void showSoftwareKeyboard_()
	{
		editText.requestFocus();
		InputMethodManager manager = (InputMethodManager)sge.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		manager.showSoftInput( editText, InputMethodManager.SHOW_IMPLICIT );
	}

	public void hideSoftwareKeyboard()	{ sge.runOnUiThreadWait( new Runnable() { public void run() { hideSoftwareKeyboard_(); } } ); }
	private void hideSoftwareKeyboard_()
	{
		InputMethodManager manager = (InputMethodManager)sge.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		manager.hideSoftInputFromWindow( editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}

	/**
	 * et_ is cleared first so that a value from an earlier call is not returned.
	 */
	public String getText()	{ et_ = null; sge.runOnUiThreadWait( new Runnable() { public void run() { getTextString(); } } ); return et_; }
	private void getTextString() { et_ = editText.getText().toString(); }


	private class EditTextEx extends android.widget.EditText
	{
		/**
		 * Process names of every installed input method, collected once when the field is built,
		 * for isKeyboardShow to match against running services.
		 */
		private Set<String> keyboards = new HashSet<String>();

		public EditTextEx( Context c )
		{
			super( c );

			List<InputMethodInfo> list = ((InputMethodManager)sge.getContext().getSystemService( Context.INPUT_METHOD_SERVICE )).getInputMethodList();
			for( InputMethodInfo imi : list ) keyboards.add( imi.getServiceInfo().processName );
		}

		@Override
		public boolean onKeyPreIme( int keyCode, KeyEvent event )
		{
			// A back-key release that was not cancelled reports OnEnter while a keyboard seems
			// shown. The event still goes to super, so the default back handling is unchanged.
			if( keyCode == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP &&
				!event.isCanceled() &&
				isKeyboardShow() )
			{
				JNI.onListenerResult( new int[]{ nativeClassL, nativeClassH, OnEnter } );
			}

			return super.onKeyPreIme( keyCode, event );
		}

		private boolean isKeyboardShow()
		{
			ActivityManager am = (ActivityManager)sge.getContext().getSystemService( Context.ACTIVITY_SERVICE );
			// Integer.MAX_VALUE asks for all running services rather than a capped list.
			List<ActivityManager.RunningServiceInfo> procs = am.getRunningServices( Integer.MAX_VALUE );

			if( procs != null )
			{
				for( ActivityManager.RunningServiceInfo proc : procs )
				{
					if( keyboards.contains( proc.process ) && proc.clientCount > 1 && proc.clientLabel != 0 )
					{
						// デバイスがキーボードを表示しているならtrue
						// ここまで来るのは大抵の場合Android標準以外のキーボードをつないでいる場合
						// たとえ使用していなかったとしてもクライアントとして接続されていて表示されているものとして自分は判断している
						return true;
					}
				}
			}

			return false;
		}
	}
}
