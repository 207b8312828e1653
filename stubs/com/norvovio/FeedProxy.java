package com.norvovio;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the weather (SMG), traffic (DSAT) and bus-position servers, which can't be reached here.
 * An HTTP proxy on 127.0.0.1 that serves the file {@code <folder>/<host>/<path>}, or 404 where there is none.
 * Point the JVM at it with {@code http.proxyHost} / {@code http.proxyPort}.
 */
public class FeedProxy {

	final HttpServer server;

	public FeedProxy(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			File file = new File(new File(folder, String.valueOf(uri.getHost())), uri.getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

}
