package com.seltelio.playse.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a test's own server for the site's two hosts (127.0.0.1:80 through stubs/hosts).
 * It answers a path with the test's own answer where one is put, else with stubs/site's file.
 */
class Site {
	static final String HOME = "http://www.svtplay.se/";
	private final HttpServer server;
	/**
	 * Maps a request path to {Integer status, String body}; a second put for the same path
	 * replaces the first.
	 */
	private final Map<String, Object[]> answers = new HashMap<String, Object[]>();

	Site() throws IOException {
		// A backlog of 0 leaves the queue length to the system default; binding fails with an
		// IOException if port 80 is taken or not allowed.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// The root context matches every path, so all requests reach answer.
		server.createContext("/", this::answer);
		server.start();
	}

	/**
	 * Answers path with status and body; status 0 drops the connection unanswered, and a negative
	 * status answers with its opposite in chunks, with no length.
	 */
	Site put(String path, int status, String body) {
		answers.put(path, new Object[] {status, body});
		return this;
	}

	void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		Object[] a = answers.get(ex.getRequestURI().getPath());
		int status = 200;
		byte[] body;
		// The path is appended as it comes, relative to the working directory: /a/b reads
		// stubs/site/a/b.
		File f = new File("stubs/site" + ex.getRequestURI().getPath());
		if (f.isDirectory()) f = new File(f, "index.html");
		// Throwing before any header is sent makes the server close the exchange, so the client
		// sees the connection drop with no response.
		if (a != null && (Integer) a[0] == 0) {
			throw new IOException("dropped");
		} else if (a != null) {
			// Example: put("/x", -503, "b") answers status 503 here, and its body is then sent
			// chunked.
			status = Math.abs((Integer) a[0]);
			body = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
		} else if (f.isFile()) {
			body = Files.readAllBytes(f.toPath());
		} else {
			status = 404;
			body = "<html><head><title>404</title></head></html>".getBytes(StandardCharsets.UTF_8);
		}
		// A length of 0 makes HttpExchange send the body chunked, with no Content-Length; any
		// other value is sent as the exact byte count.
		ex.sendResponseHeaders(status, a != null && (Integer) a[0] < 0 ? 0 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Runs the main looper until done holds, as the device would while tasks finish. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the tasks due on the main looper before each check, so results posted there
			// from background threads get delivered.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// Gives up after ten seconds, failing the test.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
