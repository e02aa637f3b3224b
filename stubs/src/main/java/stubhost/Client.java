// Stand-in host: a small HTTP client for the host and the identity server stand-ins, for tests and tries;
// it starts both in this JVM on first use.
package stubhost;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class Client {
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/** A reply: its HTTP status and its body, as JSON when it is a JSON object. */
	public static class Reply {
		public final int status;
		public final String body;
		public final JSONObject json;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
			this.json = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}

	/** POSTs form inputs to the host path (e.g. "/services/S/op"); headers as name, value pairs. */
	public static Reply post(String path, Map<String, ?> form, String... headers) throws Exception {
		return send(host() + path, "application/x-www-form-urlencoded", form(form), headers);
	}

	/** POSTs a JSON body to the host path. */
	public static Reply postJson(String path, String json, String... headers) throws Exception {
		return send(host() + path, "application/json", json, headers);
	}

	/** POSTs a JSON body to the identity server path (e.g. "/phone/{id}/approve"). */
	public static Reply idp(String path, String json) throws Exception {
		return send("https://" + Settings.get("SCIM_HOST") + path, "application/json", json);
	}

	/** POSTs form inputs to the identity server path (e.g. its token endpoint). */
	public static Reply idpForm(String path, Map<String, ?> form) throws Exception {
		return send("https://" + Settings.get("SCIM_HOST") + path, "application/x-www-form-urlencoded", form(form));
	}

	/** An admin (API user) token from the login stand-in, for X-Kony-Authorization. */
	public static String adminToken() throws Exception {
		Reply reply = post("/services/DBPAPILogin/APILogin", Map.of(), "X-Kony-App-Key", Settings.get("DBP_CORE_APPKEY"),
				"X-Kony-App-Secret", Settings.get("DBP_CORE_SECRET"), "x-kony-dbp-api-access-token",
				Settings.get("AC_DBP_SHARED_SECRET"));
		return reply.json.getJSONObject("claims_token").getString("value");
	}

	private static Reply send(String url, String type, String body, String... headers) throws Exception {
		Main.start();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i + 1 < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new Reply(response.statusCode(), response.body());
	}

	private static String host() {
		return "http://localhost:" + Settings.get("HOST_PORT", "8080");
	}

	private static String form(Map<String, ?> form) {
		return form.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(String.valueOf(e.getValue())))
				.collect(Collectors.joining("&"));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
