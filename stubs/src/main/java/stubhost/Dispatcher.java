// Stand-in host: runs a service operation as the host does (preprocessors, the operation, postprocessors),
// for POST /services/{service}/{operation} and for in-process calls alike.
package stubhost;

import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.processor.PayloadHandler;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.common.objectservice.ObjectServicePostProcessor;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dispatcher {
	private static final Logger LOG = LoggerFactory.getLogger(Dispatcher.class);
	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

	public static class Outcome {
		public final Result result;
		public final int status;

		Outcome(Result result, int status) {
			this.result = result;
			this.status = status;
		}
	}

	/** One run: the request and response shared by all steps, the result so far, and whether a preprocessor stopped it. */
	private static class Run {
		final DataControllerRequest request;
		final DataControllerResponse response = new DataControllerResponse();
		Result result = new Result();
		boolean stopped;

		Run(DataControllerRequest request) {
			this.request = request;
		}
	}

	public static Outcome call(String serviceId, String operationId, Map<String, ?> inputs, Map<String, ?> headers)
			throws MiddlewareException {
		Map<String, Object> headerMap = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (headers != null) {
			headerMap.putAll(headers);
		}
		String token = Objects.toString(headerMap.get("X-Kony-Authorization"), null);
		Run run = new Run(new DataControllerRequest(inputs, headerMap, session(token),
				new ServicesManager(IdentityHandler.fromToken(token))));
		run(serviceId, operationId, run);
		return new Outcome(run.result, status(run.result, run.response));
	}

	private static Session session(String token) {
		Map<String, Object> claims = Tokens.verify(token);
		Object id = claims == null ? null : claims.get("_session_id");
		return id == null ? new Session() : SESSIONS.computeIfAbsent(id.toString(), k -> new Session());
	}

	/** An error status (param first) wins; else the httpStatusCode param; else the response status. */
	private static int status(Result result, DataControllerResponse response) {
		int param = -1;
		try {
			param = Integer.parseInt(Objects.toString(result.getParamValueByName("httpStatusCode"), "").trim());
		} catch (NumberFormatException e) {
			// no usable param
		}
		if (param >= 400) {
			return param;
		}
		if (response.getStatusCode() >= 400) {
			return response.getStatusCode();
		}
		return param > 0 ? param : response.getStatusCode();
	}

	private static void run(String serviceId, String operationId, Run run) throws MiddlewareException {
		JSONObject op = Services.get(serviceId, operationId);
		if (op == null) {
			throw new MiddlewareException("No such operation: " + serviceId + "/" + operationId);
		}
		LOG.info("Running {}/{}", serviceId, operationId);
		DataControllerRequest request = run.request;
		try {
			Map<String, String> before = new HashMap<>(request.getParameters());
			HashMap<String, Object> inputMap = new HashMap<>(before);
			for (String name : names(op.opt("pre"))) {
				if (!((DataPreProcessor2) instance(name)).execute(inputMap, request, run.response, run.result)) {
					run.stopped = true;
					return;
				}
			}
			inputMap.forEach((k, v) -> {
				String value = v == null ? null : v.toString();
				if (!Objects.equals(value, before.get(k))) {
					request.addRequestParam_(k, value);
				}
			});

			if (op.has("java")) {
				Object out = ((JavaService2) instance(op.getString("java"))).invoke(operationId,
						new Object[] { null, new HashMap<String, Object>(request.getParameters()) }, request,
						run.response);
				merge(out instanceof Result ? (Result) out : new Result(), run.result);
			} else if (op.has("http")) {
				merge(HttpBackend.call(op.getJSONObject("http"), request, run.response), run.result);
			} else if (op.has("steps")) {
				for (Object step : op.getJSONArray("steps")) {
					String[] names = step.toString().split("/", 2);
					run(names[0], names[1], run);
					if (run.stopped) {
						// the steps after a stopped one are skipped; this orchestration's postprocessors still run
						break;
					}
					for (Param p : run.result.getAllParams()) {
						request.addRequestParam_(p.getName(), p.getValue());
					}
				}
			} else {
				throw new MiddlewareException(serviceId + "/" + operationId + " has no java, http or steps");
			}

			if (op.optBoolean("identity") && !run.stopped) {
				Identity.login(run.result);
			}
			for (String name : names(op.opt("post"))) {
				Object out = ((DataPostProcessor2) instance(name)).execute(run.result, request, run.response);
				if (out instanceof Result) {
					run.result = (Result) out;
				} else {
					LOG.warn("{} returned {} instead of a result; the result is kept", name, out);
				}
			}
			String payload = ResultToJSON.convert(run.result);
			if (op.has("object")) {
				payload = new JSONObject().put(op.getString("object"), new JSONArray().put(new JSONObject(payload))).toString();
			}
			for (String name : names(op.opt("objectPost"))) {
				((ObjectServicePostProcessor) instance(name)).execute(
						new FabricRequestManager(request.getServicesManager()),
						new FabricResponseManager(new PayloadHandler(payload)));
			}
		} catch (MiddlewareException e) {
			throw e;
		} catch (Exception e) {
			throw new MiddlewareException(serviceId + "/" + operationId + " failed: " + e, e);
		}
	}

	/** Adds what an operation answered to the result so far (same names are replaced). */
	private static void merge(Result from, Result into) {
		if (from == into) {
			return;
		}
		from.getAllParams().forEach(into::addParam);
		for (Dataset d : from.getAllDatasets()) {
			into.addDataset(d);
		}
		for (Record r : from.getAllRecords()) {
			into.addRecord(r);
		}
	}

	private static List<String> names(Object value) {
		List<String> names = new ArrayList<>();
		if (value instanceof JSONArray) {
			((JSONArray) value).forEach(v -> names.add(v.toString()));
		} else if (value instanceof String) {
			names.add((String) value);
		}
		return names;
	}

	private static Object instance(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
