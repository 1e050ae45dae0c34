// Stand-in for the engagement server that DeviceRequest talks to: a small HTTP server on the
// loopback address that records the push ids of registered devices. The start and the tests start
// it and point the app at url() through PrefsHelper's "engage_server_url" preference.
package app.engage.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EngageServer {
	private final HttpServer server;
	private final Set<String> devices = ConcurrentHashMap.newKeySet();

	private EngageServer(HttpServer server) {
		this.server = server;
	}

	/** Starts a server on the loopback address and a free port. */
	public static EngageServer start() throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		EngageServer engageServer = new EngageServer(httpServer);
		httpServer.createContext("/", engageServer::handle);
		httpServer.start();
		return engageServer;
	}

	/** The base URL, e.g. http://127.0.0.1:port. */
	public String url() {
		InetSocketAddress address = server.getAddress();
		InetAddress host = address.getAddress();
		String hostText = host instanceof Inet6Address ? "[" + host.getHostAddress() + "]" : host.getHostAddress();
		return "http://" + hostText + ":" + address.getPort();
	}

	/** The push ids of the devices now registered. */
	public Set<String> devices() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(devices));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean register = "/v1/device/register".equals(path);
			boolean unregister = "/v1/device/unregister".equals(path);
			if (!register && !unregister) {
				respond(exchange, 404, "unknown path");
				return;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				respond(exchange, 405, "POST only");
				return;
			}
			String pushId;
			try {
				pushId = new JSONObject(readBody(exchange.getRequestBody())).optString("push_id", "").trim();
			} catch (JSONException e) {
				respond(exchange, 400, "bad JSON");
				return;
			}
			if (pushId.isEmpty()) {
				respond(exchange, 400, "push_id missing");
				return;
			}
			if (register) {
				devices.add(pushId);
				respond(exchange, 200, "registered");
			} else if (devices.remove(pushId)) {
				respond(exchange, 200, "unregistered");
			} else {
				respond(exchange, 404, "unknown device");
			}
		} finally {
			exchange.close();
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void respond(HttpExchange exchange, int status, String message) throws IOException {
		byte[] body = ("{\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
