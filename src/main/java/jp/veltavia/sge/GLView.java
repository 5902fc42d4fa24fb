/*
 * Hosts a translucent GL surface whose renderer, running on the GL thread, turns surface and frame
 * callbacks into events for JNI.onListenerResult or sge.onListenerResult. Frames are drawn only on
 * request: requestRender arms a fresh latch and sets the reqRender flag. onDrawFrame clears the
 * flag, draws either a normal frame or, once isPause is set, a black one, and counts the latch
 * down, which lets waitDraw wait up to a second for that frame. The constructor may first open a
 * throwaway EGL context to read the GL version and fall back from 3 to 2.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class GLView extends GLSurfaceView
{
	private SGE sge;
	private boolean isPause;
	private boolean reqRender;
	/**
	 * The latch starts at count 0, so waitDraw before any request returns at once.
	 */
	private CountDownLatch signal_draw = new CountDownLatch( 0 );
	private int glW, glH;

	private int glesNum = 0;

	public GLView( Context context, SGE sge, int gles )
	{
		super( context );
		this.sge = sge;

		if( gles < 3 )
		{
			// Below 3 no probe is made and getGLES reports 20.
			glesNum = 20;
		}
		else
		{
			// getGLES keeps the probed number even after the fallback, for example 20 while the
			// context version becomes 2.
			glesNum = testGLES();
			if( glesNum < 30 )
			{   // 3.0 に対応していない
				Debug.logI( "OpenGL ES 3.0 に対応していないので 2.0 にします。" );
				gles = 2;
			}
		}

		getHolder().setFormat( PixelFormat.TRANSLUCENT ); // 透過化
		setEGLContextClientVersion( gles );
		setEGLConfigChooser( 8, 8, 8, 8, 0, 0 ); // RGBAそれぞれ8bit、depthは0bit、stencilは0bit
		setRenderer( new Renderer() );
		setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
	}

	@Override
	public boolean onTouchEvent( MotionEvent e )
	{
	    // Once finishing, touches are consumed without being passed on.
	    if( sge.isFinish() ) return true;
		return Touch.onTouchEvent( e, sge );
	}

	@Override
	public void onResume()
	{
		Debug.logI( "GLView#onResume()" );
		// Cleared before super.onResume so that frames after resuming take the normal branch.
		isPause = false;
		super.onResume();
	}

	@Override
	public void onPause()
	{
		Debug.logI( "GLView#onPause()" );
		// This runs only once the surface size is known. It finishes any pending frame, reports
		// OnDeviceLost, draws one paused frame that clears to black and reports OnDeviceLostGL, and
		// waits for that frame before the GL thread stops. Each wait gives up after one second.
		if( glW > 0 && glH > 0 )
		{
			waitDraw();
			sge.onListenerResult( JNI.OnDeviceLost );
			isPause = true;
			requestRender();
			waitDraw();
		}
		super.onPause();
	}

	@Override
	public void requestRender()	{ Debug.logI( "GLView#requestRender" ); signal_draw = new CountDownLatch( 1 ); reqRender = true; super.requestRender(); }
	public void requestRenderEx() { if( !sge.isFinish() ) requestRender(); }
	private void waitDraw()
	{
		Debug.logI( "GLView#waitDraw" );
		try { signal_draw.await( 1, TimeUnit.SECONDS ); }
		catch( InterruptedException e ) {}
	}

	protected class Renderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onSurfaceCreated( GL10 gl, EGLConfig config )
		{
			Debug.logI( "GLView#Renderer#onSurfaceCreated" );
			JNI.onListenerResult( new int[]{ sge.getSysEventNativeClassL(), sge.getSysEventNativeClassH(), JNI.OnSurfaceCreated } );
		}

		@Override
		public void onSurfaceChanged( GL10 gl, int w, int h )
		{
			Debug.logI( "GLView#Renderer#onSurfaceChanged: w = " + w + " / h = " + h );
			int nativeClassL = sge.getSysEventNativeClassL(),
				nativeClassH = sge.getSysEventNativeClassH();
			int ori = sge.getOrientation();
			// On an orientation change, OnRotateBegin with the new orientation comes before
			// OnSurfaceChanged, and OnRotateEnd with the previous orientation comes after it.
			// nowOrientation is updated last.
			if( sge.nowOrientation != ori )
				JNI.onListenerResult( new int[]{ nativeClassL, nativeClassH, JNI.OnRotateBegin, ori } );
			JNI.onListenerResult( new int[]{ nativeClassL, nativeClassH, JNI.OnSurfaceChanged, w, h } );
			if( sge.nowOrientation != ori )
			{
				JNI.onListenerResult( new int[]{ nativeClassL, nativeClassH, JNI.OnRotateEnd, sge.nowOrientation } );
				sge.nowOrientation = ori;
			}

			// onPause waits on frames only once a first surface change has set these.
			glW = w;
			glH = h;
		}

		@Override
		public void onDrawFrame( GL10 gl )
		{
			// Frames that arrive without a pending request do nothing and leave the latch alone.
			if( reqRender )
			{
				reqRender = false;
				if( isPause )
				{
					// The paused frame reports OnDeviceLostGL first, then clears the whole surface
					// to opaque black.
					sge.onListenerResult( JNI.OnDeviceLostGL );
					gl.glViewport( 0, 0, glW, glH );
					gl.glClearColor( 0f, 0f, 0f, 1f );
					gl.glClear( GLES20.GL_COLOR_BUFFER_BIT );
				}
				else
				{
					sge.onListenerResult( JNI.OnDrawFrame );
				}

				Debug.logI( "GLView#onDrawFrame#signal_draw.countDown" );
				signal_draw.countDown();
			}
		}
	}

	public int getGLES() { return glesNum; }

	// GLES数番号を返します
	private int testGLES()
	{
		Debug.logI( "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT );

		// A throwaway EGL context on a dummy SurfaceTexture lets the version be read before this
		// view's own context exists. Everything made here is released before returning.
		EGL10 egl = (EGL10)EGLContext.getEGL();

		//============== ディスプレイ 初期化 ==============
		//ディスプレイを取得
		EGLDisplay disp = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );

		//ディスプレイを初期化
		egl.eglInitialize( disp, new int[2] );

		//============== コンフィグ 初期化 ==============
		//コンフィグの設定
		int[] cfattr = new int[]{
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, // OpenGL ES 2.0 を使う
			EGL10.EGL_NONE,
		};

		//コンフィグ取得 1個
		EGLConfig[] eglcfgs = new EGLConfig[1];
		egl.eglChooseConfig( disp, cfattr, eglcfgs, 1, new int[1] );
		EGLConfig egl2cfg = eglcfgs[0];

		//============== サーフェース 初期化 ==============
		//ダミーのサーフェイステクスチャーを作成
		SurfaceTexture st = new SurfaceTexture( 0 );

		//サーフェスを生成
		EGLSurface sf = egl.eglCreateWindowSurface( disp, egl2cfg, st, null );

		//============== コンテキスト 初期化 ==============
		//コンテキスト設定
		int[] ctattr = new int[]{
			EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL10.EGL_NONE,
		};

		//コンテキスト生成
		EGLContext ctx = egl.eglCreateContext( disp, egl2cfg, EGL10.EGL_NO_CONTEXT, ctattr );

		//コンテキストを関連づけ
		egl.eglMakeCurrent( disp, sf, sf, ctx );

		//============== テスト OpenGLES ==============
		String version = GLES20.glGetString( GLES20.GL_VERSION );
		String renderer = GLES20.glGetString( GLES20.GL_RENDERER );
		Debug.logI( "GL_VERSION: " + version );
		Debug.logI( "GL_RENDERER: " + renderer );

		// getNum reads the first run of digits and skips dots, so "OpenGL ES 3.2 build" gives 32
		// and "OpenGL ES 2.0" gives 20.
		int ver = getNum( version );
		getAdrenoID( renderer );

		//============== 終了処理 ==============
		//コンテキストの関連を解除
		egl.eglMakeCurrent( disp, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );

		//コンテキストを破棄
		egl.eglDestroyContext( disp, ctx );

		//サーフェイスを破棄
		egl.eglDestroySurface( disp, sf );
		st.release();

		return ver;
	}

	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static int EGL_OPENGL_ES2_BIT = 4;

	private int getNum( String s )
	{
		int len = s.length();
		int num = 0;

		// k shows whether a digit has been read. Before the first digit every non-digit is
		// skipped; after it only dots are skipped, and any other character ends the number.
		for( int i = 0, k = 1; i < len; i++ )
		{
			int n = s.charAt( i );
			if( n < 0x30 || n > 0x39 )
			{ // 0～9 の範囲じゃない
				if( k <= 1 || n == '.' ) continue;
				return num;
			}
			n -= 0x30;
			num = n + num * 10;
			k *= 10;
		}

		return num;
	}

	/**
	 * Returns 200 when the string equals the first fixed name or contains the second. Returns the
	 * getNum value when it only contains the first name, and 0 otherwise.
	 */
	private int getAdrenoID( String s )
	{
		int ret = 0;

		if( s.equals( "Adreno" ) || s.indexOf( "AMD Z430" ) >= 0 )
		{
			ret = 200;
		}
		else
		{
			if( s.indexOf( "Adreno" ) >= 0 ) ret = getNum( s );
		}

		return ret;
	}
}
