package com.bravibex.mall;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: an HTTP server on 127.0.0.1 at a free port that answers each path with the status,
 * content type and body set for it (404 for the rest) and keeps what the last request sent.
 */
public class TestServer implements HttpHandler {
	private final HttpServer server;
	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	public volatile String lastMethod;
	public volatile Headers lastHeaders;
	public volatile byte[] lastBody;

	public TestServer() throws IOException {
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
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
