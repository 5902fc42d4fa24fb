/*
 * Embeds an Android WebView in the engine's current view and reports page events to native code.
 * Each public method that touches the view runs its work through runOnUiThreadWait; show builds
 * the view, its client and settings, then loadSel starts a load from a URL, an HTML string or a
 * POST body. The int state keeps caller flags in the low 16 bits and load-tracking flags in the
 * high 16 bits, which load_ preserves. The client reports through JNI.onListenerResult with the
 * native pointer split into two ints plus an event code, and a cancel_ that runs during the
 * OnShouldStartLoad call vetoes that navigation.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

public class WebView {
	private SGE sge;
	private FrameLayout lay;
	private boolean _canGoForward = false;
	private boolean _canGoBack = false;
	private android.webkit.WebView webView;
	private String username;
	private String password;
	private String host;
	private String realm;
	private String htmlCode;
	private byte[] postdata;
	private int nativeClassL, nativeClassH;
	private int state;
	/**
	 * Bits kept by load_; everything below them is caller-set and replaced on each load given a
	 * non-negative state.
	 */
	private static final int STT_SYS_MASK = 0xffff0000;
	private static final int STT_SHOULDSTARTLOAD = 0x10000000;
	private static final int STT_CANCELED = 0x00040000;
	private static final int STT_CANCEL = 0x00020000;
	private static final int STT_LOAD = 0x00010000;
	private static final int STT_BUGWORKAROUND = 0x1000;
	private static final int STT_FIT_WIDTH = 0x800;
	private static final int STT_DISABLE_LONGPRESS = 8;
	private static final int STT_CLEAR_CACHE = 4;
	private static final int STT_HTML_CODE = 2;
	private static final int STT_OPEN_BROWSER = 1;
	
	/**
	 * Event codes sent as the third int to JNI.onListenerResult.
	 */
	private static final int OnError = 0;
	private static final int OnCancel = 1;
	private static final int OnShouldStartLoad = 2;
	private static final int OnPageStart = 3;
	private static final int OnPageFinish = 4;
	
	public WebView(SGE sge, long nativeClass) {
		this.sge = sge;
		// Splits the 64-bit native pointer; e.g. 0x0000000112345678 gives L 0x12345678 and H 1.
		nativeClassL = (int)nativeClass;
		nativeClassH = (int)(nativeClass >> 32);
	}
	
	public void show(final String content, final int l, final int t, final int r, final int b, final int state, final int bgColor)	{
		// Stored before the UI-thread work so show_ and loadSel read the caller's flags.
		this.state = state;
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				show_(content, l, t, r, b, bgColor);
			}
		});
	}
	
	private void show_(final String content, int l, int t, int r, int b, int bgColor) {
		Context context = sge.getContext();
		webView = new android.webkit.WebView(context);
		// Credentials from setAuthUsernamePassword take effect only if set before show; the saved
		// HTTP auth database is cleared first, then these are stored for host and realm.
		if (username != null) {
			WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
			webView.setHttpAuthUsernamePassword(host, realm, username, password);
		}
		webView.setBackgroundColor(bgColor);
		webView.setWebViewClient(new WebViewClient() {
			private String loginCookie;
			public boolean shouldOverrideUrlLoading (android.webkit.WebView view, String url) {
				Debug.logI("shouldOverrideUrlLoading: " + url);
				// Each navigation clears a stale cancel mark and marks a tracked load, so page
				// start and finish get reported.
				state &= ~STT_CANCELED;
				state |= STT_LOAD;
				// A mailto link opens a send activity instead; STT_LOAD is cleared so the reload
				// that follows is not reported, HTML content is loaded again from htmlCode, and
				// returning true stops the WebView from navigating.
				if (url.startsWith("mailto:")) {
					Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					state &= ~STT_LOAD;
					context.startActivity(it);
					view.reload();
					if (htmlCode != null) {
						webView.loadDataWithBaseURL("about:blank", htmlCode, "text/html", "utf-8", null);
					}
					return true;
				}
				// Set only for the native call, letting cancel_ tell a veto during this call apart
				// from a cancel of a running load.
				state |= STT_SHOULDSTARTLOAD;
				JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, OnShouldStartLoad}, url);
				state &= ~STT_SHOULDSTARTLOAD;
				// Vetoed: all load flags are cleared, OnCancel is reported and the URL is not
				// loaded.
				if ((state & STT_CANCEL) != 0) {
					state &= ~(STT_LOAD|STT_CANCEL|STT_CANCELED);
					JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, OnCancel}, url);
					return true;
				}
				// With STT_OPEN_BROWSER every link that reaches this point goes to an external
				// ACTION_VIEW activity and the page stays as it is.
				if ((state & STT_OPEN_BROWSER) != 0) {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					state &= ~STT_LOAD;
					context.startActivity(it);
					return true;
				}
				return false;
			}

			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
				Debug.logI("onPageStarted: " + url);
				super.onPageStarted(view, url, favicon);
				if ((state & STT_LOAD) != 0) {
					JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, OnPageStart}, url);
				}
			}
			
			public void onPageFinished(android.webkit.WebView view, String url) {
				Debug.logI("onPageFinished: " + url);
				super.onPageFinished(view, url);
				// loginCookie holds the cookie last read in onLoadResource and is written back for
				// the finished URL.
				if (loginCookie != null) {
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setCookie(url, loginCookie);
				}
				if ((state & STT_LOAD) != 0) {
					// A load marked by cancel_ ends as OnCancel instead of OnPageFinish.
					int done = (state & STT_CANCELED) != 0 ? OnCancel : OnPageFinish;
					JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, done}, url);
				}
				// Cleared even for untracked loads, so the next navigation starts clean.
				state &= ~(STT_LOAD|STT_CANCELED);
				webViewLoadComplete(view);
				System.gc();
			}
			
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				Debug.logI("onReceivedError: " + description + " URL:" + failingUrl);
				// Errors end tracking and are reported as OnError whether or not the load was
				// tracked.
				state &= ~(STT_LOAD|STT_CANCELED);
				JNI.onListenerResult(new int[] {nativeClassL, nativeClassH, OnError}, failingUrl);
			}
			public void onLoadResource(android.webkit.WebView view, String url) {
				Debug.logI("onLoadResource: " + url);
				CookieManager cookieManager = CookieManager.getInstance();
				// Overwritten on each resource, so only the last resource's cookie is kept.
				loginCookie = cookieManager.getCookie(url);
			}
			
			public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
				Debug.logI("onReceivedHttpAuthRequest: host=" + host + " / realm=" + realm);
				if (handler.useHttpAuthUsernamePassword() && view != null) {

					// Strips a port after the last colon, e.g. "example.com:8080" becomes
					// "example.com", before looking up saved credentials.
					int i = host.lastIndexOf(":");
					String domainWithoutPort;
					if (i < 0) {
						domainWithoutPort = host;
					} else {
						domainWithoutPort = host.substring(0, i);
					}
										
					String[] usernamePassword = view.getHttpAuthUsernamePassword(domainWithoutPort, realm);

					// Needs exactly a username and a password; otherwise it falls through to the
					// default handling, which cancels the request.
					if (usernamePassword != null && usernamePassword.length == 2) {
						handler.proceed(usernamePassword[0], usernamePassword[1]);
						return;
					}
					
					Debug.logD("Could not find username/password for domain: " + host + " with realm = " + realm);

				}
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}			
		});
        // Consuming the long click stops the WebView's default long-press handling.
        if ((state & STT_DISABLE_LONGPRESS) != 0) {
        	webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
        	});
        }
    	webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// The DOM storage database goes in the app-private "localstorage" directory.
		String databasePath = context.getDir("localstorage", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);
		webView.requestFocus(android.view.View.FOCUS_DOWN);
		loadSel(content);
		lay = new FrameLayout(context);
		// Under STT_BUGWORKAROUND the layout gets an almost fully transparent background.
		if ((state & STT_BUGWORKAROUND) != 0) {
			lay.setBackgroundColor(0x01000000);
		}
		// Padding l, t, r, b insets the page within the current view; move changes only this
		// padding.
		lay.setPadding(l, t, r, b);
		lay.addView(webView);
		sge.getCurrentView().addView(lay);
	}
	
	public void setAuthUsernamePassword(String username, String password, String host, String realm) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.realm = realm;
	}
	
	private void webViewLoadComplete(final android.webkit.WebView view) {
	        	// Frees drawing resources after every finished page.
	        	view.clearAnimation();
	        	view.clearDisappearingChildren();
	        	view.destroyDrawingCache();
	        	view.freeMemory();
	}

	private void loadSel(String content) {
		// Marks a tracked load before starting it so its callbacks report to native code.
		state |= STT_LOAD;
		if ((state & STT_CLEAR_CACHE) != 0) {
	        webView.clearCache(true);
		}
        if ((state & STT_FIT_WIDTH) != 0) {
        	webView.getSettings().setLoadWithOverviewMode(true);
        	webView.getSettings().setUseWideViewPort(true);
        }
	    htmlCode = null;
	    // HTML mode loads content with an about:blank base and keeps it in htmlCode for the mailto
	    // case; otherwise content is a URL, posted to if post data was set, else fetched with GET.
	    if ((state & STT_HTML_CODE) != 0) {
	    	htmlCode = content;
	    	webView.loadDataWithBaseURL("about:blank", content, "text/html", "utf-8", null);
	    } else if (postdata != null) {
	        //** ポストで開く **//
	        webView.postUrl(content, postdata);
	    } else {
	        //** URLを表示 **//
	        webView.loadUrl(content);
	    }
	    // Post data applies to one load only.
	    postdata = null;
	}
	
	public void hide() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				hide_();
			}
		});
	}
	
	private void hide_() {
		// Detaches first, stops a tracked load, then removes the client so no further events reach
		// native code before the view is destroyed.
		sge.getCurrentView().removeView(lay);
		lay.removeView(webView);
		lay = null;
		if ((state & STT_LOAD) != 0) {
        	webView.stopLoading();
		}
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
	}
	
	public void cancel() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				cancel_();
			}
		});
	}
	
	private void cancel_() {
		// Acts only on a tracked load; STT_CANCELED makes onPageFinished report OnCancel.
		if ((state & STT_LOAD) != 0) {
			if ((state & STT_SHOULDSTARTLOAD) != 0) {
				state |= STT_CANCEL;
			}
			state |= STT_CANCELED;
        	webView.stopLoading();
		}
	}
	
	public void load(final String content, final int state) {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				load_(content, state);
			}
		});
	}

	private void load_(String content, int state) {
		// A negative state keeps all current flags; e.g. current 0x00010802 with state 1 becomes
		// 0x00010001.
		if (state >= 0) {
			// システム用の上位ビットは保持する
			this.state = (this.state & STT_SYS_MASK) | state;
		}
		// Any running load is cancelled before the new one starts.
		cancel_();
        loadSel(content);
	}
	
	public void reload() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				reload_();
			}
		});
	}
	
	private void reload_() {
		webView.reload();
	}
	
	public void move(final int l, final int t, final int r, final int b) {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				move_(l, t, r, b);
			}
		});
	}
	
	private void move_(int l, int t, int r, int b) {
		lay.setPadding(l, t, r, b);
	}
	
	/**
	 * Used by the next loadSel only, which then clears it.
	 */
	public void setPostData(byte[] postdata) {
	    this.postdata = postdata;
	}
	
	public void clearPostData() {
		postdata = null;
	}
	
	public boolean canGoForward() {
		// The answer is read from the field after runOnUiThreadWait returns.
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				_canGoForward = webView.canGoForward();
			}
		});
		return _canGoForward;
	}
	
	public boolean canGoBack() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				_canGoBack = webView.canGoBack();
			}
		});
		return _canGoBack;
	}
	
	public void goForward() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				webView.goForward();
			}
		});
	}
	
	public void goBack() {
		sge.runOnUiThreadWait(new Runnable() {
			@Override
			public void run() {
				webView.goBack();
			}
		});
	}
}
