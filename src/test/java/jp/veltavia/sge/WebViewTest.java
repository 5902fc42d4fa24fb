/*
 * Robolectric tests of the engine's in-game WebView. shown() makes it display content through
 * game() and finds the android.webkit.WebView placed under the current view, whose WebViewClient
 * the tests then drive by hand. Every page event reaches the engine as a listener result {12, 11,
 * type} plus the URL. The 12 and 11 are the low and high halves of PAGE, and assertEvent checks
 * that form.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.util.List;

public class WebViewTest extends SgeTestBase {
	private static final long PAGE = 0x0000000b0000000cL;

	private android.webkit.WebView shown(WebView web, String content, int state) throws Exception {
		game(() -> web.show(content, 1, 2, 3, 4, state, 0));
		return find(sge.getCurrentView(), android.webkit.WebView.class);
	}

	private static void assertEvent(int type, String url, ShadowJNI.Call call) {
		assertArrayEquals(new int[] {12, 11, type}, call.ints);
		assertArrayEquals(new String[] {url}, call.strings);
	}

	@Test
	public void pageEventsAndCancel() throws Exception {
		WebView web = sge.createWebView(PAGE);
		android.webkit.WebView view = shown(web, "http://a.test/", 0);
		assertEquals("http://a.test/", shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		int from = count();
		client.onPageStarted(view, "http://a.test/", null);
		client.onPageFinished(view, "http://a.test/");
		assertFalse(client.shouldOverrideUrlLoading(view, "http://b.test/"));
		client.onReceivedError(view, -2, "failed", "http://b.test/");
		List<ShadowJNI.Call> calls = ShadowJNI.calls().subList(from, count());
		// Event types: 3 for page started, 4 for finished, 2 before a link is followed (and the
		// WebView loads it, hence false above), 0 for an error.
		assertEvent(3, "http://a.test/", calls.get(0));
		assertEvent(4, "http://a.test/", calls.get(1));
		assertEvent(2, "http://b.test/", calls.get(2));
		assertEvent(0, "http://b.test/", calls.get(3));

		// The callback cancels during the type-2 event, so shouldOverrideUrlLoading returns true
		// and a type-1 event follows: two calls in all.
		ShadowJNI.onCall = c -> {
			if (c.ints[2] == 2) web.cancel();
		};
		int cancel = count();
		assertTrue(client.shouldOverrideUrlLoading(view, "http://c.test/"));
		calls = ShadowJNI.calls().subList(cancel, count());
		assertEquals(2, calls.size());
		assertEvent(1, "http://c.test/", calls.get(1));
		ShadowJNI.onCall = null;

		game(() -> web.load("<p>x</p>", 2));
		assertEquals("<p>x</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		int finish = count();
		client.onPageFinished(view, "about:blank");
		assertEvent(4, "about:blank", last());
		assertEquals(finish + 1, count());
		web.setPostData("k=v".getBytes());
		game(() -> web.load("http://post.test/", 0));
		assertEquals("http://a.test/", shadowOf(view).getLastLoadedUrl());
		game(() -> web.load("http://get.test/", -1));
		assertEquals("http://get.test/", shadowOf(view).getLastLoadedUrl());
		game(web::hide);
		assertNull(find(sge.getCurrentView(), android.webkit.WebView.class));
	}

	@Test
	public void navigationAndIntents() throws Exception {
		WebView web = sge.createWebView(PAGE);
		android.webkit.WebView view = shown(web, "<b>hi</b>", 2 | 1);
		assertEquals("<b>hi</b>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		ViewGroup lay = (ViewGroup) view.getParent();
		game(() -> web.move(5, 6, 7, 8));
		// move puts its second argument, 6, into the parent layout's top padding.
		assertEquals(6, lay.getPaddingTop());
		game(web::reload);
		assertEquals(1, shadowOf(view).getReloadInvocations());
		shadowOf(view).pushEntryToHistory("http://a.test/");
		shadowOf(view).pushEntryToHistory("http://b.test/");
		assertTrue(game(web::canGoBack));
		game(web::goBack);
		game(web::goForward);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(1, shadowOf(view).getGoForwardInvocations());

		WebViewClient client = shadowOf(view).getWebViewClient();
		int from = count();
		// A mailto link becomes an ACTION_SENDTO intent and is not reported to the engine. An http
		// link is also taken over and opened outside with ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.test"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(from, count());
		assertTrue(client.shouldOverrideUrlLoading(view, "http://out.test/"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://out.test/", browser.getDataString());
	}
}
