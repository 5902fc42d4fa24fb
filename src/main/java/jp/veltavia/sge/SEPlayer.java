package jp.veltavia.sge;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 効果音クラス
 */
public class SEPlayer
{
	// 名前とサウンドIDのペア
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Integer> ids = new ArrayList<Integer>();

	private SoundPool player;
	private SGE sge;
	private int maxStreams;

	/**
	 * Pending loads. Raised by the batch size before loading, lowered when the pool reports a
	 * load (whatever its status) and for a name whose file cannot be opened.
	 */
	private final AtomicInteger loadCount = new AtomicInteger();

	public SEPlayer(SGE sgeInst, int maxStreams_)
	{
		sge = sgeInst;
		maxStreams = maxStreams_;
	}

	/**
	 * 配列のリソースを全てロードします。
	 * このメソッドの引数にURLを指定しても失敗しますのでご注意下さい。
	 * @param names 読み込むリソース名の配列
	 */
	public void load(final String[] names)
	{
		if(player == null)
		{
			// Pool is created lazily and dropped by unload(null). The next load creates a new one.
			player = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);

			// プールの中でロードが完了した時のイベントを通知するリスナーを設定
			player.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
				{
					loadCount.decrementAndGet();
				}
			});
		}

		// Counted before the thread starts, so isLoaded is false immediately.
		loadCount.addAndGet(names.length);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// 配列のファイルをすべてロードする
				for(int i=0; i<names.length; ++i)
				{
					// Names are given without extension; ".ogg" is always appended.
					load(names[i] + ".ogg");
				}
			}
		}).start();
	}
	private void load(String name)
	{
		try
		{
			int id;

			// SGEのファイルパス配下のファイルの場合
			if(name.startsWith(sge.getFilePath()))
			{
				id = player.load(name, 1);
			}
			else
			{
				// アセット内のパスにする
				name = "sound/" + name;

				AssetFileDescriptor fd = sge.getContext().getAssets().openFd(name);
				try
				{
					id = player.load(
							fd.getFileDescriptor(),
							fd.getStartOffset(),
							fd.getLength(),
							1);
				}
				finally
				{
					fd.close();
				}
			}

			// names and ids are parallel lists that share an index. Asset names are stored with
			// the "sound/" prefix, matching getPlayID. Both are added under one lock, since
			// batches load on their own threads.
			synchronized(this)
			{
				names.add(new String(name));
				ids.add(id);
			}
		}
		// 読み込みに失敗したファイルは無視する (数からは外す)
		catch(Exception e)
		{
			loadCount.decrementAndGet();
		}
	}

	public void waitLoaded()
	{
		// 全てのサウンドのロードが完了するまで待つ
		while(loadCount.get() > 0)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				;
			}
		}
	}
	public boolean isLoaded()
	{
		// 全てのサウンドのロードが完了しているかどうか
		return loadCount.get() == 0;
	}

	/**
	 * 指定したファイル(パス)をアンロードします。
	 * nullを指定した場合は全てアンロードしてプールを解放します。
	 */
	public void unload(String path)
	{
		if(player == null)
		{
			return;
		}

		// 全てのサウンドをアンロードする場合
		if(path == null)
		{
			// Waits for all pending loads, so none is left counted against a released pool.
			waitLoaded();
			synchronized(this)
			{
				for(int i=ids.size(); --i>=0;)
				{
					player.unload(ids.get(i));
				}

				// 全て削除
				player.release();
				player = null;

				ids.clear();
				names.clear();
			}
		}
		else
		{
			int id = getPlayID(path);
			if(id >= 0)
			{
				// Waits for all pending loads, not just this one.
				waitLoaded();
				synchronized(this)
				{
					player.unload(ids.get(id));
					// Slot kept as -1 and "" so other indices stay valid. "" never matches, since
					// labels end in ".ogg".
					ids.set(id, -1);
					names.set(id, new String());
				}
			}
		}
	}


	/**
	 * 指定したテキストを保存しているキーがあれば、対応するインデックス番号を返します。
	 * @param label 検索したいテキスト
	 * @return 該当例があれば0以上の値を、見つからなければ-1を返します。
	 */
	private synchronized int getPlayID(String label)
	{
		label += ".ogg";

		// SGEのファイルパス配下の音声ファイルでない場合
		if(!label.startsWith(sge.getFilePath()))
		{
			label = "sound/" + label;
		}

		// Searches from the end, so the latest load of a duplicate name wins.
		for(int i=names.size(); --i>=0;)
		{
			if(names.get(i).equals(label))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 名称で音を再生します。
	 * @param path パス
	 * @param loop ループ再生するかどうか(trueで有効)
	 * @param priority プライオリティ(高い方が優先される)
	 * @param volume 音量
	 * @return 再生した場合にはストリームID、名称が見つからなかった場合には-1を返す
	 */
	public int play(String path, boolean loop, int priority, float volume)
	{
		int id = getPlayID(path);
		// 見つからなければ-1を返す
		if(id < 0)
		{
			return id;
		}

		return play(id, loop, priority, volume);
	}
	/**
	 * インデックス番号で音を再生します。
	 * @param id インデックス番号
	 * @param loop ループ再生するかどうか(trueで有効)
	 * @param priority プライオリティ(高い方が優先される)
	 * @param volume 音量
	 * @return ストリームID
	 */
	public synchronized int play(int id, boolean loop, int priority, float volume)
	{
		// SoundPool loop count: -1 repeats forever, 0 plays once.
		final int LoopEnabled = -1;
		final int LoopDisabled = 0;
		return player.play(
				// サウンドID
				ids.get(id),
				// 左のチャンネル
				volume,
				// 右のチャンネル
				volume,
				// プライオリティ(大きい方が優先)
				priority,
				// ループ再生するかどうか
				loop ? LoopEnabled : LoopDisabled,
				// 再生速度
				1.0f);
	}

	/**
	 * 指定したストリームを停止する。
	 */
	public void stop(int id)
	{
		player.stop(id);
	}
	/**
	 * 指定したストリームを一時停止する。
	 */
	public void pause(int id)
	{
		player.pause(id);
	}
	/**
	 * 一時停止したストリームを再開する。
	 */
	public void resume(int id)
	{
		player.resume(id);
	}
	/**
	 * 指定したストリームの音量を設定します。
	 */
	public void setVolume(int id, float volume)
	{
		player.setVolume(id, volume, volume);
	}
}
