// Stand-in host: an operation that calls a backend over HTTP; URL, headers and body are built from
// the inputs and settings, and the JSON reply becomes the Result (the HTTP status is kept; a failed call
// also gets errmsg and errcode).
package stubhost;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.JSONToResult;
import com.konylabs.middleware.dataobject.Result;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpBackend {
	private static final Logger LOG = LoggerFactory.getLogger(HttpBackend.class);
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(json:)?([^}]+)}");
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public static Result call(JSONObject http, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String method = http.optString("method", "GET").toUpperCase();
		String url = fill(http.getString("url"), request, true);
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));

		String body = null;
		String contentType = http.optString("contentType", null);
		if (http.has("form")) {
			List<String> pairs = new ArrayList<>();
			JSONObject form = http.getJSONObject("form");
			for (String key : form.keySet()) {
				Object value = value(form.get(key), request);
				if (value != null) {
					pairs.add(encode(key) + "=" + encode(value.toString()));
				}
			}
			body = String.join("&", pairs);
			contentType = contentType == null ? "application/x-www-form-urlencoded" : contentType;
		} else if (http.has("json")) {
			body = String.valueOf(value(http.get("json"), request));
			contentType = contentType == null ? "application/json" : contentType;
		}
		if (contentType != null) {
			builder.header("Content-Type", contentType);
		}
		JSONObject headers = http.optJSONObject("headers");
		if (headers != null) {
			for (String name : headers.keySet()) {
				Object value = value(headers.get(name), request);
				if (value != null && !value.toString().isBlank()) {
					builder.header(name, value.toString());
				}
			}
		}
		builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));

		HttpResponse<String> reply = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		LOG.info("{} {} -> {}", method, url, reply.statusCode());
		response.setStatusCode(reply.statusCode());
		Result result = toResult(reply.body(), http);
		if (result.getParamByName("httpStatusCode") == null) {
			result.addHttpStatusCodeParam(reply.statusCode());
		}
		if (result.getParamByName("opstatus") == null) {
			result.addOpstatusParam(reply.statusCode() / 100 == 2 ? 0 : reply.statusCode());
		}
		if (reply.statusCode() / 100 != 2 && result.getParamByName("errmsg") == null) {
			result.addErrMsgParam("Backend request failed with HTTP status " + reply.statusCode());
			result.addParam("errcode", String.valueOf(reply.statusCode()));
		}
		return result;
	}

	/** JSON reply to Result: "outputs" adds fields found by JSON Pointer ("outputsOnly": true keeps just those), "lists" adds datasets of fields picked
	 * from each item of an array, "raw" fields stay JSON params. */
	private static Result toResult(String body, JSONObject http) {
		if (body == null || body.isBlank()) {
			return new Result();
		}
		Object parsed;
		try {
			parsed = new JSONTokener(body).nextValue();
		} catch (RuntimeException e) {
			Result result = new Result();
			result.addParam("response", body);
			return result;
		}
		JSONObject json = parsed instanceof JSONObject ? (JSONObject) parsed
				: new JSONObject().put("items", parsed);
		JSONObject outputs = http.optJSONObject("outputs");
		if (outputs != null) {
			JSONObject picked = new JSONObject();
			for (String name : outputs.keySet()) {
				Object found = json.optQuery(outputs.getString(name));
				if (found != null) {
					json.put(name, found);
					picked.put(name, found);
				}
			}
			if (http.optBoolean("outputsOnly")) {
				json = picked;
			}
		}
		JSONObject lists = http.optJSONObject("lists");
		if (lists != null) {
			for (String name : lists.keySet()) {
				JSONObject list = lists.getJSONObject(name);
				JSONObject fields = list.getJSONObject("fields");
				Object items = json.optQuery(list.getString("from"));
				if (items instanceof JSONArray) {
					JSONArray rows = new JSONArray();
					for (Object item : (JSONArray) items) {
						JSONObject row = new JSONObject();
						for (String field : fields.keySet()) {
							Object found = item instanceof JSONObject ? ((JSONObject) item).optQuery(fields.getString(field)) : null;
							if (found != null) {
								row.put(field, found);
							}
						}
						rows.put(row);
					}
					json.put(name, rows);
				}
			}
		}
		List<String> raw = new ArrayList<>();
		JSONArray rawNames = http.optJSONArray("raw");
		if (rawNames != null) {
			rawNames.forEach(n -> raw.add(n.toString()));
		}
		JSONObject rest = new JSONObject();
		Result result = new Result();
		for (String key : json.keySet()) {
			if (raw.contains(key)) {
				result.addParam(JSONToResult.param(key, json.get(key)));
			} else {
				rest.put(key, json.get(key));
			}
		}
		Result converted = JSONToResult.convert(rest.toString());
		converted.getAllParams().forEach(result::addParam);
		converted.getAllRecords().forEach(result::addRecord);
		converted.getAllDatasets().forEach(result::addDataset);
		return result;
	}

	/** A template value: strings are filled; a string that is only "${x}" gives null when x is unset;
	 * "${json:x}" gives x parsed as JSON; objects and arrays are filled member by member. */
	private static Object value(Object template, DataControllerRequest request) {
		if (template instanceof JSONObject) {
			JSONObject in = (JSONObject) template;
			JSONObject out = new JSONObject();
			for (String key : in.keySet()) {
				Object v = value(in.get(key), request);
				if (v != null) {
					out.put(key, v);
				}
			}
			return out;
		}
		if (template instanceof JSONArray) {
			JSONArray out = new JSONArray();
			for (Object item : (JSONArray) template) {
				Object v = value(item, request);
				if (v != null) {
					out.put(v);
				}
			}
			return out;
		}
		if (!(template instanceof String)) {
			return template;
		}
		String text = (String) template;
		Matcher whole = VARIABLE.matcher(text);
		if (whole.matches()) {
			String v = lookup(whole.group(2), request, null);
			if (v == null) {
				return null;
			}
			return whole.group(1) != null ? new JSONTokener(v).nextValue() : v;
		}
		return fill(text, request, false);
	}

	/** Replaces each ${name} by the input of that name, else the setting; in URLs inputs are URL-encoded. */
	static String fill(String template, DataControllerRequest request, boolean inUrl) {
		Matcher m = VARIABLE.matcher(template);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String v = lookup(m.group(2), request, inUrl ? HttpBackend::encodePart : null);
			m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : v));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String lookup(String name, DataControllerRequest request, UnaryOperator<String> inputEncoder) {
		if (name.startsWith("identity:")) {
			Map<String, Object> attributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
			Object v = attributes == null ? null : attributes.get(name.substring(9));
			return v == null ? null : inputEncoder == null ? v.toString() : inputEncoder.apply(v.toString());
		}
		String v = request.getParameter(name);
		if (v != null) {
			return inputEncoder == null ? v : inputEncoder.apply(v);
		}
		return Settings.get(name);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String encodePart(String s) {
		return encode(s).replace("+", "%20");
	}
}
