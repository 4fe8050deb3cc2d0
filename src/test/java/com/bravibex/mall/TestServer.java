package com.bravibex.mall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Test helper: an HTTP server on 127.0.0.1 at a free port that answers each path with the status,
 * content type and body set for it (404 for the rest) and keeps what the last request sent. While
 * a gate is set, it sends the first half of a body and waits for the gate before the rest.
 */
public class TestServer implements HttpHandler {
	private final HttpServer server;
	/**
	 * Each answer holds the status, content type and body, in that order.
	 */
	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	public volatile String lastMethod;
	public volatile Headers lastHeaders;
	public volatile byte[] lastBody;
	public volatile CountDownLatch gate;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void answer(String path, int status, String contentType, byte[] body) {
		answers.put(path, new Object[] { status, contentType, body });
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		lastHeaders = exchange.getRequestHeaders();
		lastBody = exchange.getRequestBody().readAllBytes();
		lastMethod = exchange.getRequestMethod();
		Object[] answer = answers.get(exchange.getRequestURI().getPath());
		if (answer == null) {
			answer = new Object[] { 404, "text/plain", new byte[0] };
		}
		byte[] body = (byte[]) answer[2];
		exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
		// Length -1 tells the HttpServer there is no body, so an empty body sends none.
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		// Read once, so a request sees one gate even if the field changes meanwhile.
		CountDownLatch wait = gate;
		int half = 0;
		if (wait != null) {
			// Odd lengths round down: 5 bytes are sent as 2, then 3 after the gate opens.
			half = body.length / 2;
			out.write(body, 0, half);
			out.flush();
			try {
				// Holds this server thread until countDown; stop() opens the gate so it can
				// finish.
				wait.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		out.write(body, half, body.length - half);
		out.close();
	}

	/**
	 * Keeps the paused main looper going, its clock moving with real time, until the condition
	 * holds or the time is up; says whether it held.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		// The deadline is wall-clock and only checked between rounds, so it can overrun by one
		// round.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			// Each round sleeps 20 ms but moves the looper clock 50 ms, so delayed posts come due
			// about 2.5 times sooner than in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return true;
	}

	public void stop() {
		// Opens the gate first so a handler held mid-body is not left waiting.
		if (gate != null) {
			gate.countDown();
		}
		server.stop(0);
	}
}
