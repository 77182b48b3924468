/*
 * Checks that App.e and the default uncaught-exception handler post error reports over HTTP. It
 * points the JVM's HTTP proxy at a local HttpServer that records each request's method and body in
 * a queue. setUp starts the server on a free port before every test; tearDown stops it and clears
 * the proxy properties so no test's proxy leaks into the next.
 */
package com.dravalio.flashlight;

import static org.junit.Assert.assertTrue;

import com.dravalio.flashlight.main.App;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Error reports reach a receiver on this machine, to which the JVM's proxy settings point them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * A blocking queue, because the server's handler runs on its own thread and the test waits on
	 * poll for each post.
	 */
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back for the proxy settings.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// Length -1 sends a response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Any http URL the app requests now reaches this server whatever host it names, so the
		// recorded body is the report's form data.
		proxy(server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@Test
	public void reportsCaughtAndUncaughtExceptions() throws Exception {
		App.e(new IllegalStateException("caught one"));
		String post = posts.poll(10, TimeUnit.SECONDS);
		// The form is URL encoded; a caught exception reports type 2 and a trace starting with the
		// exception's toString.
		assertTrue(post, post.startsWith("POST action=exception&app=flashlight&type=2&device=Vendor%3A+"));
		assertTrue(post, post.contains("&trace=java.lang.IllegalStateException%3A+caught+one"));

		Thread thread = new Thread("crashed");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, new RuntimeException("uncaught one"));
		post = posts.poll(10, TimeUnit.SECONDS);
		// Uncaught reports use type 1 and put the thread's toString and a newline before the
		// trace.
		assertTrue(post, post.contains("app=flashlight&type=1&"));
		assertTrue(post, post.contains("&trace=" + URLEncoder.encode(thread + "\njava.lang.RuntimeException: uncaught one", "utf-8")));
	}

	@Test
	public void reportWithServerDownReturns() throws Exception {
		// Binding then closing a socket yields a port where nothing listens, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		proxy(closed.getLocalPort());
		// App.e must return without throwing, and nothing reaches the live server.
		App.e(new IllegalStateException("nobody listens"));
		assertTrue(posts.isEmpty());
	}
}
