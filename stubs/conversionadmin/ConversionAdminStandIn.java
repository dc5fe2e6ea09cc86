// Stand-in of the Conversion Administration web service, for the example and the tests (see README).
package conversionadmin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the Conversion Administration web service (a server that dispatches conversions to
 * other machines; not rebuilt here), on the loopback address and a port chosen at start:
 * <ul>
 * <li>{@code GET /conversionadministration}: 200 when up; hands a session cookie SID to a caller
 * that has none;</li>
 * <li>{@code POST /conversionadministration/doJob}: takes a job of a caller with a session, when it
 * carries the doJob, sourceObject id, sourceFormat and targetFormat the service needs, answering
 * {"status":"success"}; refuses it otherwise with {"status":"error"}.</li>
 * </ul>
 * It dispatches nothing: the accepted jobs are only kept.
 */
public class ConversionAdminStandIn {

	private final HttpServer server;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final List<JsonObject> acceptedJobs = new CopyOnWriteArrayList<>();

	private ConversionAdminStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/conversionadministration", this::handle);
		server.start();
	}

	public static ConversionAdminStandIn start() throws IOException {
		return new ConversionAdminStandIn();
	}

	/** @return the base address, the value of the conversionadministration.url setting */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** @return the jobs accepted so far */
	public List<JsonObject> acceptedJobs() {
		return acceptedJobs;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		boolean inSession = sessions.stream().anyMatch(sid -> cookies.contains("SID=" + sid));
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/conversionadministration") && method.equals("GET")) {
			if (!inSession) {
				String sid = UUID.randomUUID().toString();
				sessions.add(sid);
				exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
			}
			answer(exchange, 200, "available", "");
		} else if (path.equals("/conversionadministration/doJob") && method.equals("POST")) {
			if (!inSession) {
				answer(exchange, 401, "error", "no session");
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				JsonObject job = Json.createReader(new StringReader(body)).readObject();
				String missing = missingField(job);
				if (missing != null) {
					answer(exchange, 400, "error", "missing " + missing);
				} else {
					acceptedJobs.add(job);
					answer(exchange, 200, "success", job.getString("doJob"));
				}
			} catch (JsonException | IllegalStateException e) {
				answer(exchange, 400, "error", "not a JSON object");
			}
		} else {
			answer(exchange, 404, "error", "no such call: " + method + " " + path);
		}
	}

	private static String missingField(JsonObject job) {
		if (job.getString("doJob", "").isEmpty()) {
			return "doJob";
		}
		JsonObject source = job.containsKey("sourceObject") ? job.getJsonObject("sourceObject") : JsonObject.EMPTY_JSON_OBJECT;
		if (source.getString("id", "").isEmpty()) {
			return "sourceObject id";
		}
		for (String field : List.of("sourceFormat", "targetFormat")) {
			if (job.getString(field, "").isEmpty()) {
				return field;
			}
		}
		return null;
	}

	private static void answer(HttpExchange exchange, int code, String status, String message) throws IOException {
		byte[] body = Json.createObjectBuilder().add("status", status).add("message", message).build().toString()
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
