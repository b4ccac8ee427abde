/*
 * Each request is read whole, stored in requests and answered with status 200 and the handler's
 * text as UTF-8 plain text. url() gives the address to call, and close() stops the server.
 */
package com.syratec.foundation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A local HTTP endpoint from the JDK's own server on 127.0.0.1; it records each request and
 * answers with what the handler gives for it.
 */
public class LocalHttpEndpoint implements AutoCloseable {

	/**
	 * One request as it arrived.
	 */
	public static final class Request {
		public final String method;
		public final String path;
		public final String authorization;
		public final String header;
		public final String body;

		Request(HttpExchange exchange, String body) {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
			this.header = exchange.getRequestHeaders().getFirst("X-Test");
			this.body = body;
		}
	}

	/**
	 * A copy-on-write list, because the server's thread adds to it while the test thread reads it.
	 */
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public LocalHttpEndpoint(Function<Request, String> handler) throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			requests.add(request);
			byte[] answer = handler.apply(request).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			// The length is the byte count of the UTF-8 answer, not its character count, so
			// non-ASCII answers are sent whole.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		// Stops at once, with no delay for exchanges in progress.
		server.stop(0);
	}
}
