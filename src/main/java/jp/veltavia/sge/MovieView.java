/*
 * Plays a video through a MediaPlayer drawing into a SurfaceView laid over the app's current view,
 * and reports errors and completion to a native object. show creates the view on the UI thread,
 * blocks the caller until its surface exists, then starts playback from the beginning; hide
 * releases the player and removes the view. The inner view records the surface size once and
 * scales the video to it keeping the aspect ratio. If the surface is destroyed mid-playback, it
 * saves the position and restarts from there when the surface returns.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.FileInputStream;

/**
 * 動画再生View
 */
class MovieView
{
	// コールバックID
	private static final int OnError = 0;
	private static final int OnComplete = 1;

	// SGEへの参照
	private SGE sge;
	// サーフェイスビュー
	private volatile MovieSurfaceView movieSurfaceView;

	/**
	 * Javaオブジェクトが利用しているC++のネイティブオブジェクトのアドレス
	 */
	private int nativeClassL;
	private int nativeClassH;

	public MovieView(SGE sge_, long nativeClass)
	{
		sge = sge_;
		nativeClassL = (int)nativeClass;
		nativeClassH = (int)(nativeClass >> 32);
	}

	public void show(final String path, final boolean fill, final float volume)
	{
		// The UI-thread post is made from a spare thread while the calling thread polls every 100
		// ms; view creation and the surface callbacks run on the UI thread, so show must be called
		// from another thread or the wait never ends.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				sge.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// ビューを作成
						movieSurfaceView = new MovieSurfaceView(sge, fill, volume);
					}
				});
			}
		}).start();

		try
		{
			// ビューが作成され、サーフェイスが有効になるまで待つ
			while(movieSurfaceView == null || !movieSurfaceView.isActive())
			{
				Thread.sleep(100);
			}
		}
		catch(InterruptedException e)
		{
			Debug.printStackTrace(e);
		}

		// Playback is posted only once isActive is true, so surfaceWidth and surfaceHeight are
		// already set when onVideoSizeChanged scales the video.
		sge.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				movieSurfaceView.play(path);
			}
		});
	}

	public void hide()
	{
		sge.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				movieSurfaceView.dispose(sge);
				movieSurfaceView = null;
			}
		});
	}

	public void setVolume(float volume)
	{
		// Runs on the caller's thread, unlike show and hide, and needs a view created by show.
		movieSurfaceView.setVolume(volume);
	}

	class MovieSurfaceView extends SurfaceView
			implements SurfaceHolder.Callback
	{
		// 動画の再生位置
		private int position;

		// 画面との親子関係(0:未生成 1:生成済み -1:破棄された)
		private volatile int isCreated;

		// 端末上の表示幅・高さ
		int surfaceWidth;
		int surfaceHeight;

		// MediaPlayer
		private MediaPlayer player;
		// SGE
		private SGE sge;
		// アプリケーションコンテキスト
		private Context context;
		// ビデオ再生ビューの外枠
		LinearLayout layout;
		// プレイヤーの音量
		private float volume;

		/**
		 * サーフェイス破棄時に再生中だったかどうかを保持します。
		 */
		private boolean isPlaying;
		// 再生している動画のパス
		private String path;

		/**
		 * 動画再生ビューを作成し、画面に追加する。<br>
		 * 動画の縦横比は維持したまま表示する。<br>
		 * @param sgeInst SGE
		 * @param fill true:画面全体を覆うように拡大する(画面からはみだすこともありえる) false:動画全体が画面に収まるようにする
		 * @param volume_ 音量
		 */
		public MovieSurfaceView(SGE sgeInst, final boolean fill, final float volume_)
		{
			super(sgeInst.getContext());
			context = sgeInst.getContext();
			sge = sgeInst;
			volume = volume_;

			setZOrderMediaOverlay(true);

			// サーフェイスを監視
			getHolder().addCallback(this);

			// 外枠のレイアウト(SurfaceViewの親に設定され、ビューの中央に表示させる)
			layout = new LinearLayout(context);
			// 中央を基準
			layout.setGravity(Gravity.CENTER);
			// 外枠レイアウトにビデオ再生ビューを追加
			layout.addView(this);
			// ウィンドウに外枠レイアウトを追加
			sgeInst.getCurrentView().addView(layout);

			// プレイヤーを作成
			player = new MediaPlayer();

			// ビデオのサイズを取得した時
			player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
			{
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
				{
					Debug.logI("MovieSurfaceView#onVideoSizeChanged width:" + width + " / height:" + height);

					// 画面との割合率を算出
					float widthRate = surfaceWidth / (float)width;
					// Worked case: surface 1080x1920 and video 1920x1080 give widthRate 0.5625 and
					// heightRate about 1.78; fill picks 1.78 for 3413x1920, spilling past the
					// sides, while fit picks 0.5625 for 1080x607.
					float heightRate = surfaceHeight / (float)height;

					// fillなら大きい方、そうでなければ小さい方の割合を使う
					float rate = widthRate;
					if(fill ? widthRate < heightRate : !(widthRate < heightRate))
					{
						rate = heightRate;
					}

					// 中央揃えのレイアウトパラメータを作成
					MovieSurfaceView.this.setLayoutParams(new LinearLayout.LayoutParams(
							(int)(width * rate),
							(int)(height * rate)));
				}
			});

			// 再生エラー時に呼ばれるリスナー
			player.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					Debug.logI("MovieSurfaceView#onError what:" + what + " / extra:" + extra);
					JNI.onListenerResult(
							new int[] { nativeClassL, nativeClassH, OnError });
					// Returning false makes MediaPlayer also call the completion listener, so the
					// native side gets OnComplete after OnError.
					return false;
				}
			});

			// 再生準備完了時に呼ばれるリスナー (prepareAsync の後、position から再生を始める)
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// 頭出し
					mp.seekTo(position);
					// 音量を設定
					mp.setVolume(volume, volume);
					// 再生開始
					mp.start();
				}
			});

			// 再生完了時に呼ばれるリスナー
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer arg0)
				{
					Debug.logI("MovieSurfaceView#onCompletion");
					JNI.onListenerResult(
							new int[] { nativeClassL, nativeClassH, OnComplete });
				}
			});
		}

		public void dispose(SGE sge)
		{
			Debug.logI("MovieSurfaceView#dispose");

			if(player != null)
			{
				player.stop();
				player.release();
				// With player null, the surfaceDestroyed that follows removal resets isCreated to
				// 0 instead of saving a position.
				player = null;
			}

			sge.getCurrentView().removeView(layout);
		}

		/**
		 * タッチイベントをSGEのタッチ処理に渡す。
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			return Touch.onTouchEvent(event, sge);
		}

		@Override  
	    public void surfaceCreated(SurfaceHolder holder)
		{
			Debug.logI("MovieSurfaceView#surfaceCreated");
			// The holder is attached on every creation, so the player is reconnected after a
			// destroy; the resume goes through play(path, position), which resets the player and
			// seeks to the saved position once it is prepared.
			player.setDisplay(holder);
			// 動画再生途中にサーフェイスが破棄されていたら
			if(isCreated == -1
					&& isPlaying)
			{
				// 再生途中と同じ位置から再開
				play(path, position);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// 未生成の状態で呼ばれた場合のみ、画面サイズを保存する。
			if(isCreated == 0)
			{
				Debug.logI("MovieSurfaceView#surfaceChanged: width=" + width + " / height=" + height);
				surfaceWidth = width;
				surfaceHeight = height;
			}

			// Because 1 is set after the check, only the first surfaceChanged, or the first after
			// a reset to 0, stores the size; later size changes do not alter the scaling.
			isCreated = 1;
		}

		@Override
        public void surfaceDestroyed(SurfaceHolder holder)
		{
			Debug.logI("MovieSurfaceView#surfaceDestroyed");

			// isPlaying is assigned in the if condition, so it is false when the video was already
			// paused or finished, and surfaceCreated then does not resume.
			if(player != null)
			{
				// 現在の再生位置を保存
				position = player.getCurrentPosition();

				// 再生中の場合は一時停止
				if(isPlaying = player.isPlaying())
				{
					player.pause();
				}

				// 親子関係が切れている
				isCreated = -1;
			}
			// プレイヤーが破棄されている場合は0に戻す
			else
			{
				isCreated = 0;
			}
		}

		public boolean isActive()
		{
			// True from the first surfaceChanged on, and still true after a destroy with a live
			// player (-1); only state 0 counts as inactive.
			return isCreated != 0;
		}

		/**
		 * 動画を再生します。
		 * @param path アセット内の動画ファイル名(abc.mp4) or URL(http://media.example/abc.mp4)
		 */
		public void play(String path)
		{
			// path is kept so surfaceCreated can resume the same source; the private overload
			// leaves it unchanged.
			this.path = path;
			// 頭出し 
			play(path, 0);
		}
		private void play(String dataSource, int seekTo)
		{
			try
			{
				// プレイヤーを初期状態に戻す
				player.reset();

				// ローカルファイルの場合
				if(dataSource.indexOf("://") < 0)
				{
					// A source without "://" is local: a path starting with sge.getFilePath() is
					// opened as a file, and anything else is opened as an asset name.
					Debug.logI("MovieSurfaceView#play \u30ed\u30fc\u30ab\u30eb: " + dataSource);

					FileInputStream fis = null;
					// SGEのファイルパス配下のファイルの場合
					if(dataSource.startsWith(sge.getFilePath()))
					{
						fis = new FileInputStream(dataSource);
						try
						{
							player.setDataSource(fis.getFD());
						}
						finally
						{
							fis.close();
						}
					}
					// アセット内のファイルの場合
					else
					{
						AssetFileDescriptor fd = context.getAssets().openFd(dataSource);
						try
						{
							player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						}
						finally
						{
							fd.close();
						}
					}
				}
				// ネットワーク上のファイルの場合
				else
				{
					Debug.logI("MovieSurfaceView#play \u30cd\u30c3\u30c8: " + dataSource);
					player.setDataSource(dataSource);
				}

				// 再生準備 (UIスレッドを止めないよう非同期。開始は onPrepared で行う)
				position = seekTo;
				// position is set before prepareAsync so onPrepared seeks to it: 0 for a fresh
				// play, the saved position on a resume.
				player.prepareAsync();
			}
			// プレイヤー関連の例外処理
			catch(Exception e)
			{
				// Any failure in setup is reported as OnError. A failed preparation goes to the
				// error listener instead.
				Debug.printStackTrace(e);
				JNI.onListenerResult(
						new int[] { nativeClassL, nativeClassH, OnError });
			}
		}

		public void stop()
		{
			Debug.logI("MovieSurfaceView#stop");
			player.stop();
		}

		public void setVolume(float volume_)
		{
			Debug.logI("MovieSurfaceView#setVolume: " + volume_);
			volume = volume_;
			player.setVolume(volume_, volume_);
		}
	}
}
