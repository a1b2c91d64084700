/*
 * STAND-IN, not a real service. One small HTTP server on this machine that plays two servers the
 * loader talks to and that can't be had here:
 *  - the licence server (GET /api.php?license=...&licenseoption=activate_query). It always refuses:
 *    every key comes back expired and not activated. The loader's host name stays as written; a
 *    JVM setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, which OkHttp follows) sends
 *    the request here.
 *  - the REST endpoint of the HTTP target. It answers from what it got: a POST with the body it
 *    received, in the content type it came in; a GET with a JSON object of the path and query.
 * Start: java stubs/HttpStandIn.java [port]   (port 8089 when none is given)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class HttpStandIn {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", HttpStandIn::answer);
		server.start();
		System.out.println("HttpStandIn listening on 127.0.0.1:" + port);
	}

	static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		byte[] body;
		String contentType;
		if (uri.getPath().endsWith("/api.php")) {
			body = "{\"data\":{\"licenseKeyExpired\":true,\"licenseActivated\":false}}".getBytes(StandardCharsets.UTF_8);
			contentType = "application/json";
		} else if ("POST".equals(exchange.getRequestMethod())) {
			body = exchange.getRequestBody().readAllBytes();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		} else {
			body = ("{\"path\":\"" + escape(uri.getPath()) + "\",\"query\":\"" + escape(uri.getRawQuery() == null ? "" : uri.getRawQuery()) + "\"}")
					.getBytes(StandardCharsets.UTF_8);
			contentType = "application/json";
		}
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
