package com.hf.appliftsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad backend, an ad service that is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that answers the SDK's calls (settings, promotions, assets, promotions/confirm) from
 * the data files beside it (stubs/backend/data, on the class path as backend/). "{{base}}" in
 * them becomes the server's own address, so their image URLs point back at it.
 */
public class BackendStub {

	private final HttpServer server;
	private final String base;
	private final List<String> confirmedTokens = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String[]> answers = new ConcurrentHashMap<String, String[]>();

	private BackendStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static BackendStub start() throws IOException {
		return new BackendStub();
	}

	/** The server's address, ending in "/". */
	public String url() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Answers a route ("settings", "assets", or "promotions/" and a promotion_format) with this
	 * status and body instead of its data file, until reset().
	 */
	public void answer(String route, int status, String body) {
		answers.put(route, new String[] { String.valueOf(status), body });
	}

	public void reset() {
		answers.clear();
		confirmedTokens.clear();
	}

	/** The confirmation tokens posted to promotions/confirm, oldest first. */
	public List<String> confirmedTokens() {
		return new ArrayList<String>(confirmedTokens);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getRawQuery();
		if (path.equals("promotions/confirm")) {
			String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
			confirmedTokens.add(param(body, "confirmation_token"));
			send(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8), "application/json");
			return;
		}
		String route = path.equals("promotions") ? "promotions/" + param(query, "promotion_format") : path;
		String[] answer = answers.get(route);
		if (answer != null) {
			send(exchange, Integer.parseInt(answer[0]), answer[1].getBytes(StandardCharsets.UTF_8), "application/json");
		} else if (route.equals("assets")) {
			send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
		} else if (route.startsWith("images/")) {
			byte[] image = data(route);
			send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
		} else {
			byte[] json = data(route.replace('/', '_') + ".json");
			if (json == null) {
				send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
			} else {
				String text = new String(json, StandardCharsets.UTF_8).replace("{{base}}", base);
				send(exchange, 200, text.getBytes(StandardCharsets.UTF_8), "application/json");
			}
		}
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static byte[] data(String name) throws IOException {
		InputStream in = BackendStub.class.getClassLoader().getResourceAsStream("backend/" + name);
		if (in == null) {
			return null;
		}
		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
