/*
 * Runs HttpConnection requests against a local HttpServer and checks the progress, finish and
 * error events, each led by 16 and 9. One handler sends half its body and waits on a latch, which
 * shows that response headers can be read while the download is still running. Other handlers echo
 * the method, header and body, return error statuses, or return no body; a closed port is used to
 * produce a refused connection.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class HttpTest extends SgeTestBase {
	/**
	 * Low half 0x10 (16) and high half 9 lead each event.
	 */
	private static final long CONN = 0x0000000900000010L;
	private HttpServer server;
	/**
	 * Released once the test has read headers, letting /slow send the rest of its body.
	 */
	private final CountDownLatch headersRead = new CountDownLatch(1);
	private String base;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow", ex -> {
			ex.getResponseHeaders().add("X-Test", "a");
			// Declares 10 bytes but flushes only 5, so the first progress event reads 50 percent,
			// 10 total, 5 received.
			ex.sendResponseHeaders(200, 10);
			OutputStream out = ex.getResponseBody();
			out.write("hello".getBytes());
			out.flush();
			try {
				headersRead.await();
			} catch (InterruptedException e) {
			}
			out.write("world".getBytes());
			out.close();
		});
		server.createContext("/echo", ex -> {
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Key") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
			// Paths ending in "missing" get 404 and all others 201, each with the echoed body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("missing") ? 404 : 201, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/gone", ex -> {
			// Length -1 sends the status with no body at all.
			ex.sendResponseHeaders(410, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Releases the /slow handler even when a test failed before doing so, so stop() doesn't
		// wait on it.
		headersRead.countDown();
		server.stop(0);
	}

	private ShadowJNI.Call done(int from) throws Exception {
		// Progress events carry 2 in slot 2; waits for any other kind and then takes the latest
		// call as the final one.
		await(() -> ShadowJNI.calls().subList(from, count()).stream().anyMatch(c -> c.ints[2] != 2));
		List<ShadowJNI.Call> calls = ShadowJNI.calls();
		return calls.get(calls.size() - 1);
	}

	private static String text(ShadowJNI.Call progress) {
		// Only the first ints[5] bytes of the buffer are body data for that event.
		return new String(progress.bytes, 0, progress.ints[5], StandardCharsets.UTF_8);
	}

	@Test
	public void getSendsProgressWithHeadersReadable() throws Exception {
		HttpConnection conn = sge.createHttpConnection(CONN);
		int from = count();
		conn.request(base + "/slow", "GET", new String[0], null, true, 5000);
		await(() -> count() > from);
		ShadowJNI.Call first = ShadowJNI.calls().get(from);
		assertArrayEquals(new int[] {16, 9, 2, 50, 10, 5}, first.ints);
		assertEquals("hello", text(first));
		List<String> headers = Arrays.asList(conn.getResponseHeaderFields());
		// The array alternates names and values, and HttpServer stores header names with only the
		// first letter capitalized, so "X-Test" arrives as "X-test".
		assertEquals("a", headers.get(headers.indexOf("X-test") + 1));
		headersRead.countDown();
		assertArrayEquals(new int[] {16, 9, 1, 200}, done(from).ints);
		ShadowJNI.Call second = ShadowJNI.calls().get(from + 1);
		// The second chunk completes the 10 bytes, so the progress reads 100.
		assertEquals(100, second.ints[3]);
		assertEquals("world", text(second));
	}

	@Test
	public void postAndErrorBodies() throws Exception {
		HttpConnection conn = sge.createHttpConnection(CONN);
		int from = count();
		conn.request(base + "/echo", "POST", new String[] {"X-Key", "v"}, "data".getBytes(), true, 5000);
		assertArrayEquals(new int[] {16, 9, 1, 201}, done(from).ints);
		assertEquals("POST v data", text(ShadowJNI.calls().get(from)));

		int get = count();
		conn.request(base + "/echo/missing", "GET", new String[0], null, true, 5000);
		assertArrayEquals(new int[] {16, 9, 1, 404}, done(get).ints);
		// No X-Key header was sent and the body was empty, hence "null" and a trailing space.
		assertEquals("GET null ", text(ShadowJNI.calls().get(get)));

		int gone = count();
		conn.request(base + "/gone", "DELETE", new String[0], null, true, 5000);
		assertArrayEquals(new int[] {16, 9, 1, 410}, done(gone).ints);

		int port;
		// Binds a free loopback port and closes it at once, so nothing listens there afterwards.
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		int refused = count();
		conn.request("http://127.0.0.1:" + port + "/", "GET", new String[0], null, true, 5000);
		ShadowJNI.Call error = done(refused);
		// A failed connection reports 0 and carries the exception text in strings[0].
		assertArrayEquals(new int[] {16, 9, 0}, error.ints);
		assertTrue(error.strings[0].contains("Connection refused"));
	}
}
