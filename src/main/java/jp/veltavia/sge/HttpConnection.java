/*
 * Sends one HTTP request per call on a background thread and reports the result to a native object
 * through JNI callbacks. performRequest configures the connection, writes any body, copies the
 * response headers into resHeaders, then streams the body in 4096-byte chunks as OnProgress
 * events. It finishes with one OnDone carrying the status code, or one OnError carrying the
 * exception text, and then clears resHeaders.
 */
package jp.veltavia.sge;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP通信クラス
 */
public class HttpConnection
{
	// コールバックID
	private static final int OnError = 0;		// 通信エラー
	private static final int OnDone = 1;		// 通信完了
	private static final int OnProgress = 2;	// 通信中(データ受信中)

	// レスポンスヘッダーの一覧
	private String[] resHeaders;

	/**
	 * Javaオブジェクトが利用しているC++のネイティブオブジェクトのアドレス
	 */
	private int nativeClassL;
	/**
	 * Low and high 32 bits of the 64-bit native address, kept as ints so they fit the int arrays
	 * sent to JNI; for 0x0000000123456789 the constructor stores L=0x23456789 and H=1.
	 */
	private int nativeClassH;

	/**
	 * コンストラクタ
	 */
	public HttpConnection(long nativeClass)
	{
		// ネイティブオブジェクトのアドレス
		nativeClassL = (int)nativeClass;
		nativeClassH = (int)(nativeClass >> 32);
	}

	/**
	 * リクエスト送信
	 * @param url リクエスト送信先のURL
	 * @param method GETまたはPOST
	 * @param header リクエストヘッダー(キーと値を交互に並べた配列)
	 * @param body POSTのデータ
	 * @param redirects 自動でリダイレクトするかどうか
	 * @param timeout タイムアウトの時間(ミリ秒)
	 */
	public void request(
			final String url,
			final String method,
			final String[] header,
			final byte[] body,
			final boolean redirects,
			final int timeout)
	{
		// Returns at once; every callback for this request comes from the new thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				performRequest(url, method, header, body, redirects, timeout);
			}
		}).start();
	}

	/**
	 * リクエスト送信
	 * @param url リクエスト送信先のURL
	 * @param method GETまたはPOST
	 * @param header リクエストヘッダー(キーと値を交互に並べた配列)
	 * @param body POSTのデータ
	 * @param redirects 自動でリダイレクトするかどうか
	 * @param timeout タイムアウトの時間(ミリ秒)
	 */
	private void performRequest(
			String url,
			String method,
			String[] header,
			byte[] body,
			boolean redirects,
			int timeout)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setInstanceFollowRedirects(redirects);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			// 要求ヘッダーを設定する(同じキーのフィールドは上書きされる)
			for(int i=0; i<header.length; i+=2)
			{
				// Keys sit at even indexes with their values at the next odd index, so header's
				// length must be even.
				connection.setRequestProperty(
						header[i],
						header[i+1]);
			}

			// 出力が必要な場合
			if(body != null)
			{
				// 出力モードに設定
				connection.setDoOutput(true);

				OutputStream os = connection.getOutputStream();
				os.write(body);
				os.flush();
				os.close();
			}

			Debug.logI("HttpConnection: " + connection.getRequestMethod() + " " + url);

			// 接続(同期通信するならこのまま待つ)
			connection.connect();

			// レスポンスコードを取得
			final int resCode = connection.getResponseCode();

			Debug.logI("ResponseCode: " + resCode + " - " + connection.getResponseMessage());

			// レスポンスヘッダーの取得
			Map<String, List<String>> headerMap = connection.getHeaderFields();

			// nullのキーがあっても大丈夫
			List<String> contents;
			StringBuilder values;

			// レスポンスヘッダーの一覧を保持する配列を用意
			resHeaders = new String[headerMap.size() * 2];
			int index = 0;

			// レスポンスヘッダーの一覧から各項目を取得
			for(String key : headerMap.keySet())
			{
				// 同じキー名で複数の値がある場合がある
				contents = headerMap.get(key);

				// Several values for one key are joined by newlines, so two values a=1 and b=2
				// become "a=1\nb=2".
				values = new StringBuilder();

				for(String value : contents)
				{
					// 2番目以降の項目なら、間を改行で繋ぐ
					if(values.length() > 0)
					{
						values.append("\n");
					}
					values.append(value);
				}

				// ヘッダー名とヘッダー値を順番に保存
				resHeaders[index++] = key;
				resHeaders[index++] = values.toString();	// 間を改行で繋いだものを保存
			}

			// クライアント・サーバーエラーなら
			int errType = resCode / 100;
			InputStream is;
			// Only 4xx and 5xx codes (e.g. 404/100 = 4) read the error stream; every other code,
			// including a 3xx when redirects are off, reads the normal input stream.
			if(errType == 4 || errType == 5)
			{
				// エラー出力ストリームを取得
				is = connection.getErrorStream();
				// エラー本文がなければnull (no error body): 空として読む
				if(is == null)
				{
					is = new ByteArrayInputStream(new byte[0]);
				}
			}
			else
			{
				// 正常ならレスポンスを取得
				is = connection.getInputStream();
			}

			// バッファ
			final int bufferSize = 4096;
			BufferedInputStream bis = new BufferedInputStream(is, bufferSize);
			byte[] buffer = new byte[bufferSize];
			int size;

			// コンテンツの全体の容量(Content-Length)を取得する
			int contentLength = connection.getContentLength();

			int progress = 0;
			int totalReadSize = 0;

			// getContentLength gives -1 when the length is unknown; progress then stays 0 and the
			// fifth int carries the chunk size instead of the total.
			if(contentLength < 0)
			{
				Debug.logI("\u30b3\u30f3\u30c6\u30f3\u30c4\u306e\u30b5\u30a4\u30ba\u304c\u53d6\u5f97\u51fa\u6765\u306a\u3044\u70ba\u3001\u9032\u884c\u5ea6\u306f 0 \u306b\u306a\u308a\u307e\u3059\u3002");
			}

			// Each read refills buffer, so only its first size bytes are valid for that
			// OnProgress; with Content-Length 10000 and 4096 bytes read so far, progress is
			// (int)40.96 = 40.
			while((size = bis.read(buffer)) != -1)
			{
				// 受信した容量を加算する
				totalReadSize += size;

				// コンテンツ全体の容量から算出した進行度を計算してイベントを発行する
				progress = contentLength < 0 ? 0 : (int)((float)totalReadSize / contentLength * 100f);

				// Ints sent: address low, address high, OnProgress, progress percent, total length
				// or chunk size, chunk size.
				JNI.onListenerResult(
						new int[] { nativeClassL, nativeClassH, OnProgress, progress,
								contentLength < 0 ? size : contentLength,
								size },
						buffer);
			}

			bis.close();
			is.close();

			// HTTP通信終了
			JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnDone, resCode });
		}
		catch(IOException e)
		{
			Debug.printStackTrace(e);
			// HTTP通信エラー
			JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnError }, e.toString());
		}
		finally
		{
			// コネクションを閉じる
			if(connection != null)
			{
				connection.disconnect();
			}
		}

		// resHeaders is non-null only from the header step until here, so getResponseHeaderFields
		// returns the headers during the callbacks above and null afterwards.
		resHeaders = null;
	}

	public String[] getResponseHeaderFields()
	{
		return resHeaders;
	}
}
