// Stand-in for other products' services that this code calls by name (customer identity and status,
// customer and API login, activation code enrolment, backend certificates, the payload of a transaction
// waiting for push approval), over customers.jsonl.
package stubhost;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class OtherProducts implements JavaService2 {
	private static final Map<String, KeyPair> BACKEND_KEYS = new ConcurrentHashMap<>();
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Transactions waiting for push approval, by service key: {userId, serviceName, payload}. */
	private static final Map<String, JSONObject> TRANSACTIONS = new ConcurrentHashMap<>();

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		switch (methodId) {
		case "getCustomerIdentityAttributes":
			identityAttributes(request.getParameter("userName"), result);
			break;
		case "UpdateCustomerStatusToActive":
			activate(request.getParameter("userName"), result);
			break;
		case "login":
			customerLogin(request.getParameter("session_token"), result);
			break;
		case "APILogin":
			apiLogin(request, result);
			break;
		case "sendActivationCodeForEnrollment":
			sendActivationCode(Objects.toString(request.getParameter("id"), request.getParameter("userName")), result);
			break;
		case "dbxdb_backendcertificate_get":
			backendCertificates(request.getParameter("$filter"), result);
			break;
		case "initiateTransaction":
			initiateTransaction(request, result);
			break;
		case "getPayload":
			payload(request.getParameter("serviceKey"), request.getParameter("userId"), result);
			break;
		case "executeTransaction":
			executeTransaction(request, result);
			break;
		default:
			throw new IllegalArgumentException("Unknown operation " + methodId);
		}
		if (result.getParamByName("errmsg") == null) {
			result.addOpstatusParam(0);
			result.addHttpStatusCodeParam(200);
		}
		return result;
	}

	private static JSONObject customer(String userName, Result result) {
		JSONObject customer = Customers.find(userName);
		if (customer == null) {
			fail(result, 404, "Customer not found: " + userName);
		}
		return customer;
	}

	private static void fail(Result result, int status, String message) {
		result.addErrMsgParam(message);
		result.addParam("dbpErrCode", String.valueOf(status));
		result.addParam("dbpErrMsg", message);
		result.addOpstatusParam(status);
		result.addHttpStatusCodeParam(status);
	}

	private static void identityAttributes(String userName, Result result) {
		JSONObject customer = customer(userName, result);
		if (customer != null) {
			result.addRecord(Customers.userAttributes(customer));
			result.addRecord(Customers.securityAttributes());
		}
	}

	private static void activate(String userName, Result result) {
		JSONObject customer = customer(userName, result);
		if (customer != null) {
			customer.put("Status", "SID_CUS_ACTIVE");
			result.addParam("Status", "SID_CUS_ACTIVE");
			result.addParam("success", "Customer status updated");
		}
	}

	/** Logs in the customer of a session token issued by this host (e.g. a CSR session). */
	private static void customerLogin(String sessionToken, Result result) {
		Map<String, Object> claims = Tokens.verify(sessionToken);
		String userName = claims == null ? null
				: Objects.toString(Tokens.map(claims.get("user_attributes")).get("UserName"), null);
		if (userName == null) {
			fail(result, 401, "Invalid session token");
			result.addParam("backend_error_message", "Invalid session token");
			return;
		}
		identityAttributes(userName, result);
		if (result.getParamByName("errmsg") == null) {
			Identity.login(result);
		}
	}

	/** Logs in the API (admin) user when the app key, secret and shared secret match the settings. */
	private static void apiLogin(DataControllerRequest request, Result result) {
		if (!Objects.equals(request.getHeader("X-Kony-App-Key"), Settings.get("DBP_CORE_APPKEY"))
				|| !Objects.equals(request.getHeader("X-Kony-App-Secret"), Settings.get("DBP_CORE_SECRET"))
				|| !Objects.equals(request.getHeader("x-kony-dbp-api-access-token"),
						Settings.get("AC_DBP_SHARED_SECRET"))) {
			fail(result, 401, "Invalid API credentials");
			return;
		}
		Record user = new Record("user_attributes");
		user.addParam("UserName", Settings.get("DBP_CORE_APPKEY"));
		user.addParam("isAPIUser", "true");
		result.addRecord(user);
		result.addParam("claimsToken", Identity.login(result));
	}

	/** Makes a new activation code for the customer and publishes it on /events/scaactivationcode. */
	private static void sendActivationCode(String userName, Result result) {
		JSONObject customer = customer(userName, result);
		if (customer == null) {
			return;
		}
		String code = String.format("%08d", RANDOM.nextInt(100_000_000));
		JSONObject eventData = new JSONObject().put("userId", customer.getString("UserName")).put("activationCode", code);
		Events.publish("/events/scaactivationcode",
				new JSONObject().put("events", new JSONObject().put("eventData", eventData)).toString());
		result.addRecord(Customers.userAttributes(customer));
		Identity.login(result);
		result.addParam("success", "Activation code sent");
	}

	/** The certificate of the backend named in "BackendName eq NAME"; its key pair is made on first use. */
	private static void backendCertificates(String filter, Result result) throws Exception {
		String[] parts = Objects.toString(filter, "").trim().split("\\s+");
		if (parts.length != 3 || !"BackendName".equals(parts[0]) || !"eq".equals(parts[1])) {
			fail(result, 400, "Unsupported filter: " + filter);
			return;
		}
		String name = parts[2];
		KeyPair keys = BACKEND_KEYS.computeIfAbsent(name, n -> {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				return generator.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Record record = new Record();
		record.addParam("id", UUID.nameUUIDFromBytes(name.getBytes()).toString());
		record.addParam("BackendName", name);
		record.addParam("CertPrivateKey", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
		record.addParam("CertPublicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		Dataset dataset = new Dataset("backendcertificate");
		dataset.addRecord(record);
		result.addDataset(dataset);
	}

	/**
	 * A transaction that needs push approval: keeps its payload under a new service key for the
	 * logged-in user and asks for the push (CIBAInitiation/sendPushForTransaction).
	 */
	private static void initiateTransaction(DataControllerRequest request, Result result) throws Exception {
		Map<String, Object> attributes = request.getServicesManager().getIdentityHandler().getUserAttributes();
		Object user = attributes == null ? null : attributes.get("UserName");
		if (user == null) {
			fail(result, 401, "Login required");
			return;
		}
		String serviceKey = UUID.randomUUID().toString();
		String payload = Objects.toString(request.getParameter("payload"), "");
		Map<String, Object> inputs = new java.util.HashMap<>();
		inputs.put("serviceKey", serviceKey);
		inputs.put("serviceName", Objects.toString(request.getParameter("serviceName"), ""));
		inputs.put("payload", payload);
		TRANSACTIONS.put(serviceKey, new JSONObject().put("userId", user.toString())
				.put("serviceName", inputs.get("serviceName")).put("payload", payload));
		Dispatcher.Outcome push;
		try {
			push = Dispatcher.call("CIBAInitiation", "sendPushForTransaction", inputs, request.getHeaderMap());
		} catch (MiddlewareException e) {
			TRANSACTIONS.remove(serviceKey);
			fail(result, 400, e.getMessage());
			return;
		}
		push.result.getAllParams().stream().filter(p -> !p.getName().equals("access_token"))
				.forEach(result::addParam);
		result.addParam("serviceKey", serviceKey);
		if (push.result.getParamByName("auth_req_id") == null) {
			fail(result, push.status >= 400 ? push.status : 400, "Push approval could not be requested");
		}
	}

	private static void payload(String serviceKey, String userId, Result result) {
		JSONObject transaction = serviceKey == null ? null : TRANSACTIONS.get(serviceKey);
		if (transaction == null || !transaction.getString("userId").equals(userId)) {
			fail(result, 404, "No transaction " + serviceKey + " for " + userId);
			return;
		}
		result.addParam("payload", transaction.getString("payload"));
	}

	/** Runs the transaction of the service key once (its preprocessor has checked the approval). */
	private static void executeTransaction(DataControllerRequest request, Result result) {
		JSONObject transaction = TRANSACTIONS.get(Objects.toString(request.getParameter("serviceKey"), ""));
		if (transaction == null) {
			fail(result, 404, "No transaction " + request.getParameter("serviceKey"));
			return;
		}
		if (transaction.has("executed")) {
			fail(result, 409, "Transaction already executed");
			return;
		}
		transaction.put("executed", true);
		result.addParam("serviceName", transaction.getString("serviceName"));
		result.addParam("payload", transaction.getString("payload"));
		result.addParam("status", "EXECUTED");
	}
}
