// Stand-in host: the service operations, read from every services/*.jsonl on the class path.
//
// Format: one operation per line, a JSON object; blank lines and lines starting with # are skipped.
//   "service", "operation"  its name, called as POST /services/{service}/{operation} or in process;
//   "pre"   (optional)  DataPreProcessor2 class name, or a list run in order; false = answer the result so far
//           (in "steps", the later steps are skipped, the postprocessors of the operations around it still run);
//   "post"  (optional)  DataPostProcessor2 class name(s); the Result each returns is the answer;
//   "objectPost" (optional) ObjectServicePostProcessor class name(s), given the answer as payload;
//   "object" (optional) an object service: its payload is {"<object>": [answer]}, as object services answer;
//   "identity": true (optional) the answer logs a user in: it gets the X-Kony-Authorization token
//           (record claims_token, param value) for its user_attributes record, or for the customer
//           named by its param userid/userName; this runs before "post";
//   and exactly one of:
//   "java":  a JavaService2 class, invoked with methodId = operation and {null, inputs};
//   "http":  a backend call {"method", "url", "headers": {..}, one of "form": {..} | "json": any,
//            "contentType", "outputs": {"name": "/json/pointer"}, "outputsOnly": true (the reply is just the outputs),
//            "lists": {"name": {"from": "/pointer/to/array", "fields": {"field": "/pointer/in/item"}}} (a dataset),
//            "raw": ["field"]};
//            ${name} is the input of that name, else the setting (host.properties); a value that is only
//            "${name}" is left out when unset; "${json:name}" inserts the input parsed as JSON; "${identity:name}" the caller's user attribute; inputs in
//            the URL are URL-encoded. The JSON reply becomes the Result (objects = records, arrays of
//            objects = datasets, "raw" fields = JSON params), with httpStatusCode and opstatus added
//            and the HTTP status set on the response;
//   "steps": ["service/operation", ...] run in order on the same request; each step gets the result so
//            far, and its params become inputs of the next steps.
// Example lines:
//   {"service": "UserIdentityAttributes", "operation": "fetch", "java": "com.fendenor.ciba.services.UserIdentityAttributesJavaService"}
//   {"service": "SCAAuthApis", "operation": "token", "pre": "a.Pre", "http": {"method": "POST", "url": "${SCA_BASE_IDP_URL}/authn/token",
//     "form": {"grant_type": "password", "username": "${userid}", "password": "${password}", "client_id": "${SCA_CLIENT_ID}"}}}
//   {"service": "SCAUserOrchService", "operation": "createUser", "steps": ["ClientCredentials/fetchAccessToken", "SCAScimApis/createUser"]}
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Services {
	private static final Logger LOG = LoggerFactory.getLogger(Services.class);
	private static Map<String, JSONObject> operations;

	/** The operation "service/operation", or null. */
	public static synchronized JSONObject get(String serviceId, String operationId) {
		if (operations == null) {
			operations = load();
		}
		return operations.get(serviceId + "/" + operationId);
	}

	private static Map<String, JSONObject> load() {
		Map<String, JSONObject> all = new TreeMap<>();
		try {
			for (String file : ClassPath.list("services", ".jsonl")) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(
						Services.class.getClassLoader().getResourceAsStream(file), StandardCharsets.UTF_8))) {
					int n = 0;
					for (String line; (line = in.readLine()) != null;) {
						n++;
						line = line.trim();
						if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
							continue;
						}
						try {
							JSONObject op = new JSONObject(line);
							String key = op.getString("service") + "/" + op.getString("operation");
							if (all.put(key, op) != null) {
								LOG.warn("{}:{} defines {} again; the later line wins", file, n, key);
							}
						} catch (RuntimeException e) {
							throw new IllegalStateException(file + ":" + n + ": " + e.getMessage(), e);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		LOG.info("{} service operations loaded", all.size());
		return all;
	}
}
