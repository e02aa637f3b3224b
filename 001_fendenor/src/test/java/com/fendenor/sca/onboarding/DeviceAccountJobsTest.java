/*
 * Exercises device and account services end to end: provisioning and listing devices, suspending
 * or revoking them after a phone push or a mobile OTP signature, profile and password changes,
 * lost-device recovery, code resend, user-status events and the admin guard. Most tests first get
 * a session from session, which starts the host and onboards the user through an activation-code
 * event, then call services through call with that token in X-Kony-Authorization. Results are
 * checked straight in the identity server's SCIM API with a fresh client bearer token. Push flows
 * run in a fixed order: push, then phone to approve or deny at the identity server, then the same
 * operation again with device_auth_req_id. Mobile flows send an OTP fetched by otp for CONTEXT.
 * Users and devices persist across tests, so counts are compared with earlier values and new names
 * are random.
 */
package com.fendenor.sca.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.konylabs.middleware.api.ServicesManagerHelper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubhost.Client;
import stubhost.Customers;
import stubhost.Main;
import stubhost.Settings;

/** O6-O11: devices, transaction approval and signing, lost device, resend code, user status event, admin guard. */
class DeviceAccountJobsTest {
	/**
	 * A single client serves event posts and direct SCIM calls; it is only read, so every test can
	 * share it.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * The OTP is requested for this context and the same string goes with every mobile call, so
	 * that the signature check compares like with like.
	 */
	static final String CONTEXT = "100|EUR";

	@Test
	void o6_createAssignProvisionAndRegistrationCallbackActivatesCustomer() throws Exception {
		String token = session("alice");
		// The customer is reset to the new state first, so seeing it turn active below proves that
		// this provisioning activated it.
		Customers.find("alice").put("Status", "SID_CUS_NEW");
		Client.Reply created = call(null, "SCADeviceOrchService/createDevice", "userId", "alice", "friendlyName", "Alice phone");
		String deviceId = created.json.getString("deviceId");
		JSONObject device = scim("GET", "/Device/" + deviceId, null);
		assertEquals("alice", device.getJSONObject("owner").getString("display"));
		assertTrue(device.getString("externalId").startsWith("alice"));
		assertEquals("PENDING", device.getJSONObject("status").getString("status"));

		// Provisioning also moves the device from PENDING to ACTIVE in SCIM, as the next
		// assertions show.
		Client.Reply provisioned = call(null, "SCADeviceOrchService/provisionDevice", "userId", "alice", "deviceId", deviceId);
		JSONObject prov = new JSONObject(provisioned.json.getString("provisionJSON"));
		assertEquals(deviceId, prov.getString("did"));
		assertEquals("alice", prov.getString("uid"));
		assertEquals("ACTIVE", scim("GET", "/Device/" + deviceId, null).getJSONObject("status").getString("status"));
		// The customer status is polled at most 50 times, 100 ms apart, which is about 5 seconds,
		// because the activation is not in place when provisionDevice returns.
		for (int i = 0; i < 50 && !"SID_CUS_ACTIVE".equals(Customers.find("alice").getString("Status")); i++) {
			Thread.sleep(100);
		}
		assertEquals("SID_CUS_ACTIVE", Customers.find("alice").getString("Status"));
		// The session user's device list is expected to hold just this one device.
		assertEquals(1, devices(token).length());

		// no owner: the identity server refuses and DeviceProvision answers no provisioning string
		assertFalse(call(null, "SCADeviceOrchService/provisionDevice", "userId", "", "deviceId", "x").json.has("provisionJSON"));
	}

	@Test
	void o7_getDevicesListsTheCallersDevicesWithTheirDetails() throws Exception {
		String carol = session("carol"), bob = session("bob");
		// Counts are taken first because earlier tests may already have given these users devices;
		// the later checks compare against these numbers.
		int carolBefore = devices(carol).length(), bobBefore = devices(bob).length();
		String c1 = provision("carol"), c2 = provision("carol");
		provision("bob");
		JSONArray list = devices(carol);
		assertEquals(carolBefore + 2, list.length());
		assertEquals(bobBefore + 1, devices(bob).length());
		// New devices are expected at the end of the list in provisioning order, so the last entry
		// is the second device and the one before it is the first.
		JSONObject last = list.getJSONObject(list.length() - 1);
		assertEquals(c2, last.getString("id"));
		assertEquals("ACTIVE", last.getString("status"));
		// registeredOn is expected to carry the SCIM meta.created value unchanged.
		assertEquals(scim("GET", "/Device/" + c2, null).getJSONObject("meta").getString("created"), last.getString("registeredOn"));
		assertEquals(c1, list.getJSONObject(list.length() - 2).getString("id"));
		// without a caller there is no user to list
		assertEquals(0, Client.post("/services/SCAScimApis/getDevices", Map.of()).json.optJSONArray("devices").length());
	}

	@Test
	void o7_browserPushPathApproveSuspendsDenyRefuses() throws Exception {
		String token = session("carol");
		String device = provision("carol");
		String op = "SCADeviceManagementOrchService/updateDeviceStatus";
		// A push is started with no OTP, and the pending request at the identity server shows a
		// message built from the service name and the friendly name.
		String id = push(token, op, "serviceName", "SUSPEND_DEVICE", "pushDeviceId", device, "friendlyName", "Tablet");
		assertTrue(pending("carol", id).getString("message").startsWith("Suspend device Tablet"));
		// not answered yet: no approval in the cache
		assertEquals("Unable to perform the requested operataion. Please try again later.",
				call(token, op, "device_auth_req_id", id).json.optString("errmsg"));
		// Only after the phone approves does a repeat call with the request id apply the
		// suspension, both in the reply and in SCIM.
		phone(id, "approve");
		assertEquals("SUSPENDED", call(token, op, "device_auth_req_id", id).json.getString("deviceStatus"));
		assertEquals("SUSPENDED", deviceStatus(device));

		id = push(token, op, "serviceName", "UNSUSPEND_DEVICE", "pushDeviceId", device, "friendlyName", "Tablet");
		// A denied unsuspend is expected to give 401 with ciba_status DENY, and the device stays
		// suspended.
		phone(id, "deny");
		Client.Reply denied = call(token, op, "device_auth_req_id", id);
		assertEquals(401, denied.status);
		assertEquals("DENY", denied.json.getString("ciba_status"));
		assertEquals("SUSPENDED", deviceStatus(device));
		// the denied request is gone from the cache
		assertEquals("Unable to perform the requested operataion. Please try again later.",
				call(token, op, "device_auth_req_id", id).json.optString("errmsg"));
	}

	@Test
	void o7_mobileOtpPathSignsTheContextAnd403OnABadSignature() throws Exception {
		String token = session("bob");
		String device = provision("bob");
		String op = "SCADeviceManagementOrchService/updateDeviceStatus";
		// The all-zero OTP is not a valid signature, so a 403 is expected and the device stays
		// active; a call with no OTP at all gets "Invalid input" instead.
		Client.Reply bad = call(token, op, "isMobile", "true", "otp", "00000000", "context", CONTEXT, "serviceName",
				"SUSPEND_DEVICE", "pushDeviceId", device);
		assertEquals(403, bad.status);
		assertEquals("Transaction signature verification failed", bad.json.getString("errmsg"));
		assertEquals("ACTIVE", deviceStatus(device));
		assertEquals("Invalid input", call(token, op, "isMobile", "true", "context", CONTEXT, "serviceName",
				"SUSPEND_DEVICE", "pushDeviceId", device).json.getString("errmsg"));

		// A real OTP from the phone for the same context passes, and the suspension is applied at
		// once without a push.
		Client.Reply ok = call(token, op, "isMobile", "true", "otp", otp("bob"), "context", CONTEXT, "serviceName",
				"SUSPEND_DEVICE", "pushDeviceId", device);
		assertEquals(200, ok.status);
		assertEquals("SUSPENDED", deviceStatus(device));
		// the signature is checked as the signing id_token of the identity server
		Client.Reply signed = call(token, "SCATxnValidationOrchService/validateTransaction", "ocraOTP", otp("bob"), "context", CONTEXT);
		assertEquals("YES", signed.json.getString("SCA_MOBILE_TXN_FLOW"));
		assertFalse(signed.json.has("SCA_MOBILE_TXN_ERROR"));
		// MBTxnValidationPreProcessor stops the mobile banking step after a failed signature
		String other = provision("bob");
		assertEquals(403, call(token, "SCAMobileTxnOrchService/updateDeviceStatus", "ocraOTP", "12345678", "context",
				CONTEXT, "pushDeviceId", other, "isActive", "false").status);
		assertEquals("ACTIVE", deviceStatus(other));
		// No status is checked here; the SCIM device status read next is the proof.
		call(token, "SCAMobileTxnOrchService/updateDeviceStatus", "ocraOTP", otp("bob"), "context", CONTEXT,
				"pushDeviceId", other, "isActive", "false");
		assertEquals("SUSPENDED", deviceStatus(other));
	}

	@Test
	void o8_transactionApprovalRevokeProfileAndNewDevice() throws Exception {
		String token = session("carol");
		String device = provision("carol");
		String id = push(token, "SCATransactionOrchService/revokeDevice", "serviceName", "REVOKE_DEVICE", "pushDeviceId",
				device, "friendlyName", "Old");
		phone(id, "approve");
		// the revoke step needs no session of its own: the approval names the device
		assertEquals(204, call(null, "SCATransactionOrchService/revokeDevice", "device_auth_req_id", id).status);
		// After the revoke, the SCIM lookup is expected to give 404, which means the device record
		// is gone and not just disabled.
		assertEquals(404, sendAs("GET", idp("/scim/fendenor/v2/Device/" + device), clientToken(), null).statusCode());

		// A random part in the address makes each run set a value that differs from the last, so
		// the check below can only pass if this update took effect.
		String email = "carol." + UUID.randomUUID().toString().substring(0, 6) + "@example.com";
		id = push(token, "SCATransactionOrchService/updateProfile", "serviceName", "UPDATE_EMAIL_ADDRESS", "EmailIds",
				new JSONArray().put(new JSONObject().put("value", email)).toString());
		assertTrue(pending("carol", id).getString("message").contains(email));
		phone(id, "approve");
		// The approved request id alone is sent; the new address comes back from the pushed
		// transaction.
		call(token, "SCATransactionOrchService/updateProfile", "device_auth_req_id", id);
		assertEquals(email, user("carol").getJSONArray("emails").getJSONObject(0).getString("value"));

		// A device is provisioned before the OTP-signed steps that follow.
		provision("carol");
		// On the mobile path the phone-number change takes effect at once, with no push, and the
		// first stored number is expected to be the one sent.
		Client.Reply phone = call(token, "SCATransactionOrchService/updateProfile", "isMobile", "true", "otp", otp("carol"),
				"context", CONTEXT, "serviceName", "ADD_NEW_PHONE_NUMBER", "phoneNumbers", "[{\"phoneNumber\":\"5550142\"}]");
		assertEquals(200, phone.status);
		assertEquals("5550142", user("carol").getJSONArray("phoneNumbers").getJSONObject(0).getString("phoneNumber"));

		Client.Reply fresh = call(token, "SCATransactionOrchService/registerNewDevice", "isMobile", "true", "otp",
				otp("carol"), "context", CONTEXT, "serviceName", "REGISTER_NEW_DEVICE");
		assertEquals("Activation code sent", fresh.json.getString("success"));
	}

	@Test
	void o8_passwordChangeSignedOnTheMobile() throws Exception {
		String token = session("frank");
		// The password authenticator is owned by the SCIM id from scimId, and the later login
		// proves the mobile-signed change replaced it.
		scim("POST", "/Authenticator", new JSONObject().put("policy", new JSONObject().put("value", "AT_CUSTPW"))
				.put("owner", new JSONObject().put("value", OnboardingLoginJobsTest.scimId("frank")))
				.put("urn:hid:scim:api:idp:2.0:Password", new JSONObject().put("password", "First-Pass-1")));
		provision("frank");
		assertEquals(200, call(token, "SCATransactionOrchService/changePassword", "isMobile", "true", "otp", otp("frank"),
				"context", CONTEXT, "serviceName", "CHANGE_OLB_PASSWORD", "currentPassword", "First-Pass-1", "password",
				"Second-Pass-2").status);
		assertEquals(200, OnboardingLoginJobsTest.login("frank", "Second-Pass-2").status);
	}

	@Test
	void o8_pushMessagesCarryEachTransactionTypesParameters() throws Exception {
		String token = session("bob");
		String op = "SCATransactionOrchService/updateProfile";
		// Each push message is expected to name the parameter the transaction changes: the phone
		// number, the user as usercode hint, or the device's friendly name.
		String id = push(token, op, "serviceName", "UPDATE_PHONE_NUMBER", "phoneNumbers",
				"[{\"phoneNumber\":\"5550111\",\"phoneCountryCode\":\"+44\"}]");
		assertTrue(pending("bob", id).getString("message").contains("5550111"));
		id = push(token, "SCATransactionOrchService/registerNewDevice", "serviceName", "REGISTER_NEW_DEVICE");
		assertEquals("bob", pending("bob", id).getJSONObject("hint").getString("usercode"));
		id = push(token, "SCATransactionOrchService/revokeDevice", "serviceName", "REVOKE_DEVICE", "pushDeviceId", "1",
				"friendlyName", "Watch");
		assertTrue(pending("bob", id).getString("message").contains("Watch"));
		// a transaction type with no case here
		assertEquals("Invalid serviceName", call(token, op, "isMobile", "true", "otp", otp("bob"), "context", CONTEXT,
				"serviceName", "INTRA_BANK_FUND_TRANSFER_CREATE").json.getString("errmsg"));
	}

	@Test
	void o8_rmsStepUpPushesStepDownRunsDirectly() throws Exception {
		String token = session("bob");
		String device = provision("bob");
		String op = "SCATransactionOrchServiceRms/updateDeviceStatus";
		// a new device and address: step-up
		String action = assess(token).getString("tm_action_id");
		// With stepUp "true" the RMS service takes the push path, the same as the plain service.
		String id = push(token, op, "serviceName", "SUSPEND_DEVICE", "pushDeviceId", device, "stepUp", "true");
		phone(id, "approve");
		call(token, op, "device_auth_req_id", id);
		assertEquals("SUSPENDED", deviceStatus(device));
		// asking for step-down while the assessment said step-up
		assertEquals("Unable to perform the requested operation. Please try again later.", call(token, op,
				"serviceName", "UNSUSPEND_DEVICE", "pushDeviceId", device, "stepUp", "false").json.getString("errmsg"));
		// The refused step-down left the device as it was.
		assertEquals("SUSPENDED", deviceStatus(device));

		// a successful login teaches the risk service the device and address: step-down
		call(null, "SCARmsApis/updateSuccessLogin", "tm_action_id", action);
		// A fresh assessment after the learned login lets step-down run directly, without a push,
		// and reactivate the device.
		assess(token);
		call(token, op, "serviceName", "UNSUSPEND_DEVICE", "pushDeviceId", device, "stepUp", "false");
		assertEquals("ACTIVE", deviceStatus(device));
	}

	@Test
	void o9_lostDeviceAndResendActivationCode() throws Exception {
		String user = "dave";
		session(user);
		// Here the owner is the external user id, not the SCIM id, and the test expects the
		// password to work for lostDevice.
		scim("POST", "/Authenticator", new JSONObject().put("policy", new JSONObject().put("value", "AT_CUSTPW"))
				.put("owner", new JSONObject().put("value", user))
				.put("urn:hid:scim:api:idp:2.0:Password", new JSONObject().put("password", "Lost#Dev1ce")));
		// The number of UPDATE_AUTHENTICATOR audits is counted before and after, so growth shows
		// that lostDevice set a new activation code.
		int codes = audits(user, "UPDATE_AUTHENTICATOR");
		Client.Reply lost = call(null, "SCAOrchService/lostDevice", "userid", user, "password", "Lost#Dev1ce");
		assertEquals(200, lost.status);
		assertEquals(user, lost.json.getJSONObject("user_attributes").getString("UserName"));
		assertTrue(audits(user, "UPDATE_AUTHENTICATOR") > codes, "a new activation code was set");
		// A wrong password is refused with 401 and a fixed message.
		Client.Reply wrong = call(null, "SCAOrchService/lostDevice", "userid", user, "password", "nope");
		assertEquals(401, wrong.status);
		assertEquals("Invalid username or password", wrong.json.getString("errmsg"));

		String idToken = call(null, "SCAAuthApis/login", "userid", user, "password", "Lost#Dev1ce").json.getString("id_token");
		assertEquals("Activation code sent", call(null, "SCAOrchService/resendActivationCode", "id_token", idToken).json.getString("success"));
		// A malformed id_token and a missing one both give errCode 90002.
		Client.Reply bad = call(null, "SCAOrchService/resendActivationCode", "id_token", "a.b.c");
		assertEquals("90002", bad.json.getString("errCode"));
		assertEquals("Please enter valid username and password", bad.json.getString("errmsg"));
		assertEquals("90002", call(null, "SCAOrchService/resendActivationCode").json.getString("errCode"));

		Client.Reply attrs = call(null, "SCAOrchService/getUserIdentityAttributes", "id_token", idToken);
		assertEquals("1000004", attrs.json.getJSONObject("user_attributes").getString("user_id"));
		// A malformed token gives a reply without user_attributes.
		assertFalse(call(null, "SCAOrchService/getUserIdentityAttributes", "id_token", "a.b.c").json.has("user_attributes"));
	}

	@Test
	void o10_o11_userStatusEventAndAdminGuard() throws Exception {
		// A random user keeps the status toggles of this test apart from any other run.
		String user = "status-" + UUID.randomUUID().toString().substring(0, 8);
		scim("POST", "/Users", new JSONObject().put("externalId", user));
		// Each event code sets SCIM active: SUSPENDED sets it to false and ACTIVE sets it back to
		// true.
		event("SCA_USERSTATUS_SUSPENDED", user);
		assertFalse(user(user).getBoolean("active"));
		event("SCA_USERSTATUS_ACTIVE", user);
		assertTrue(user(user).getBoolean("active"));

		String op = "SCAAdminOrchService/updateUserStatus";
		// An ordinary session and no session are both refused with 401, and the user stays active;
		// only the admin token's call changes the flag.
		assertEquals(401, call(session("bob"), op, "userId", user, "active", "false").status);
		assertEquals(401, call(null, op, "userId", user, "active", "false").status);
		assertTrue(user(user).getBoolean("active"));
		assertEquals(200, call(Client.adminToken(), op, "userId", user, "active", "false").status);
		assertFalse(user(user).getBoolean("active"));
	}

	// ---------------------------------------------------------------- helpers

	static Client.Reply call(String session, String op, String... kv) throws Exception {
		// Arguments are paired into an ordered map; with an odd count the last key has no value
		// and is dropped, for example five items give the pairs at 0 and 2 only.
		Map<String, String> inputs = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			inputs.put(kv[i], kv[i + 1]);
		}
		// With no session no authorization header is sent, which is how tests call services that
		// need no login or check that a caller is required.
		return session == null ? Client.post("/services/" + op, inputs)
				: Client.post("/services/" + op, inputs, "X-Kony-Authorization", session);
	}

	/** Onboards the customer with a fresh activation code and logs in with it; the host session token. */
	static String session(String user) throws Exception {
		Main.start();
		// An 8-character random code gives each call its own activation code, so calling session
		// again for the same user re-onboards them and the new code replaces the old one.
		String code = UUID.randomUUID().toString().substring(0, 8);
		String event = new JSONObject().put("events", new JSONObject().put("eventData",
				new JSONObject().put("userId", user).put("activationCode", code))).toString();
		// The event is sent synchronously and the response is ignored; a failed onboarding shows
		// up as the activation-code login below failing to parse.
		HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + Settings.get("HOST_PORT") + "/events/scaactivationcode"))
				.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(event)).build(),
				HttpResponse.BodyHandlers.ofString());
		// The host session token is the claims_token value of the activation-code login reply.
		return call(null, "SCALogin/activationCodeLogin", "userid", user, "activationCode", code).json
				.getJSONObject("claims_token").getString("value");
	}

	static void event(String code, String user) throws Exception {
		// Unlike the activation event, this one carries an eventCode next to eventData and goes to
		// the user endpoint.
		String event = new JSONObject().put("events", new JSONObject().put("eventCode", code).put("eventData",
				new JSONObject().put("userId", user))).toString();
		HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + Settings.get("HOST_PORT") + "/events/user"))
				.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(event)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static String provision(String user) throws Exception {
		// The device id is random so that provisioning never collides with an earlier device; the
		// id is read back from provisionJSON.
		String did = "dev-" + UUID.randomUUID().toString().substring(0, 8);
		Client.Reply reply = call(null, "SCADeviceOrchService/provisionDevice", "userId", user, "deviceId", did);
		return new JSONObject(reply.json.getString("provisionJSON")).getString("did");
	}

	static JSONArray devices(String session) throws Exception {
		return call(session, "SCAScimApis/getDevices").json.getJSONArray("devices");
	}

	static String push(String session, String op, String... kv) throws Exception {
		// getString throws if the reply has no request id, so a push that was not started fails
		// the test at this point.
		return call(session, op, kv).json.getString("device_auth_req_id");
	}

	static JSONObject pending(String user, String id) throws Exception {
		// The simulated phone's pending list for the user is searched by auth_req_id; if no
		// request has that id, the test fails with an AssertionError.
		JSONArray all = Client.idp("/phone/pending", new JSONObject().put("username", user).toString()).json.getJSONArray("pending");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("auth_req_id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no pending request " + id);
	}

	static void phone(String id, String answer) throws Exception {
		// The answer is the last path segment, approve or deny, and the phone must report
		// notificationStatus 200.
		assertEquals(200, Client.idp("/phone/" + id + "/" + answer, "{}").json.getInt("notificationStatus"));
	}

	static String otp(String user) throws Exception {
		// The OTP is always requested for CONTEXT, the same context the mobile calls send.
		return Client.idp("/phone/otp", new JSONObject().put("username", user).put("context", CONTEXT).toString()).json.getString("otp");
	}

	static JSONObject assess(String session) throws Exception {
		// The fixed tag and client address make repeated assessments for one user look like the
		// same device, which is what lets updateSuccessLogin turn a later one into step-down.
		return call(session, "RMSAction/create", "tm_tag", "tag-1", "client_ip", "10.0.0.1", "action_type", "SUSPEND_DEVICE").json;
	}

	static String deviceStatus(String id) throws Exception {
		return scim("GET", "/Device/" + id, null).getJSONObject("status").getString("status");
	}

	static JSONObject user(String externalId) throws Exception {
		// The first SCIM search result is taken; if there is none, getJSONObject(0) throws.
		return scim("POST", "/Users/.search", new JSONObject().put("filter", "externalId eq " + externalId))
				.getJSONArray("resources").getJSONObject(0);
	}

	static int audits(String user, String action) throws Exception {
		// count 1000 asks SCIM for up to 1000 records in one page, so the tally is made over that
		// one page.
		JSONArray records = scim("POST", "/AuditRecords/.search", new JSONObject().put("filter", "targetUserId.id eq \"" + user + "\"")
				.put("count", 1000)).getJSONArray("resources");
		int n = 0;
		for (int i = 0; i < records.length(); i++) {
			// A record adds 1 when its actionName equals the action asked for and 0 otherwise.
			n += action.equals(records.getJSONObject(i).getJSONObject("action").getString("actionName")) ? 1 : 0;
		}
		return n;
	}

	static JSONObject scim(String method, String path, JSONObject body) throws Exception {
		// A fresh client token is fetched for each SCIM call.
		String reply = sendAs(method, idp("/scim/fendenor/v2" + path), clientToken(), body).body();
		// A blank body, as after a DELETE or a 204, becomes an empty object, so has() checks work
		// without a parse error.
		return reply.isBlank() ? new JSONObject() : new JSONObject(reply);
	}

	static String clientToken() throws Exception {
		return call(null, "ClientCredentials/fetchClientBearerToken").json.getString("access_token");
	}

	static String idp(String path) {
		// SCIM_HOST is read on each call, so a system property set in a test takes effect at once.
		return "https://" + Settings.get("SCIM_HOST") + path;
	}

	static HttpResponse<String> sendAs(String method, String url, String bearer, JSONObject body) throws Exception {
		// A null body is sent as no body, so the one builder serves GET, DELETE, PUT and POST.
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.header("Authorization", "Bearer " + bearer)
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body.toString()))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void o8_mobileSignatureThatCannotBeCheckedStopsTheTransaction() throws Exception {
		String token = session("erin");
		// the identity server refuses the client, so the validation answers without its flags
		System.setProperty("SCA_CLIENT_SECRET", "not-the-client-secret");
		// The secret is cleared in finally, because while it is set every client token request
		// would fail and later tests would fail with it.
		try {
			// Both the plain and the RMS transaction services are expected to refuse with 403 when
			// the signature cannot be checked.
			for (String op : new String[] { "SCATransactionOrchService/registerNewDevice", "SCATransactionOrchServiceRms/revokeDevice" }) {
				Client.Reply reply = call(token, op, "isMobile", "true", "otp", "00000000", "context", CONTEXT,
						"serviceName", "REGISTER_NEW_DEVICE");
				assertEquals(403, reply.status, reply.body);
				assertEquals("Transaction signature verification failed", reply.json.getString("errmsg"));
			}
		} finally {
			System.clearProperty("SCA_CLIENT_SECRET");
		}
	}

	@Test
	void o8_anUnknownOrUsedRequestIdAnswersAnError() throws Exception {
		String token = session("carol");
		// A random request id that was never pushed gets the same generic message from both
		// services.
		for (String op : new String[] { "SCATransactionOrchService/updateProfile", "SCATransactionOrchServiceRms/updateDeviceStatus" }) {
			assertEquals("Unable to perform the requested operataion. Please try again later.",
					call(token, op, "device_auth_req_id", UUID.randomUUID().toString()).json.getString("errmsg"));
		}
	}

	@Test
	void o8_passwordChangeApprovedOnThePhoneKeepsNoPasswordInTheCache() throws Exception {
		String token = session("carol");
		String id = OnboardingLoginJobsTest.scimId("carol");
		JSONObject pw = new JSONObject().put("password", "Push-Pass-1");
		// A POST that returns no id means the password authenticator already exists, so a PUT sets
		// the password; either way the current password ends up as Push-Pass-1.
		if (!scim("POST", "/Authenticator", new JSONObject().put("policy", new JSONObject().put("value", "AT_CUSTPW"))
				.put("owner", new JSONObject().put("value", id)).put("urn:hid:scim:api:idp:2.0:Password", pw)).has("id")) {
			scim("PUT", "/Authenticator/" + id + ".AT_CUSTPW", new JSONObject().put("urn:hid:scim:api:idp:2.0:Password", pw));
		}
		String op = "SCATransactionOrchService/changePassword";
		String push = push(token, op, "serviceName", "CHANGE_OLB_PASSWORD", "currentPassword", "Push-Pass-1", "password", "Push-Pass-2");
		// The pushed transaction is cached under "TXN-" plus its request id; the cached text must
		// contain neither password.
		Object cached = ServicesManagerHelper.getServicesManager().getResultCache().retrieveFromCache("TXN-" + push);
		assertFalse(cached.toString().contains("Push-Pass"), cached.toString());
		phone(push, "approve");
		// Both passwords are sent again with the approved call, and the login that follows proves
		// the change used them.
		assertEquals(200, call(token, op, "device_auth_req_id", push, "currentPassword", "Push-Pass-1", "password", "Push-Pass-2").status);
		assertEquals(200, OnboardingLoginJobsTest.login("carol", "Push-Pass-2").status);
	}

	@Test
	void o8_rmsStepUpDecisionIsEachUsersOwn() throws Exception {
		String carol = session("carol"), bob = session("bob");
		String device = provision("carol");
		String op = "SCATransactionOrchServiceRms/updateDeviceStatus";
		// A random tag gives a device that no earlier login taught the risk service.
		String tag = "tag-" + UUID.randomUUID();
		// carol from a new device steps up; then bob, from a device he logged in from, steps down
		assertEquals("true", assess(carol, tag).getString("stepUp"));
		// An assessment is made for the second user and reported as a successful login, so that
		// user's next assessment with the same tag steps down.
		call(null, "SCARmsApis/updateSuccessLogin", "tm_action_id", assess(bob, tag).getString("tm_action_id"));
		assertEquals("false", assess(bob, tag).getString("stepUp"));
		// The first user still has a step-up decision, so a step-down request from them is refused
		// even though the second user stepped down.
		assertEquals("Unable to perform the requested operation. Please try again later.", call(carol, op,
				"serviceName", "SUSPEND_DEVICE", "pushDeviceId", device, "stepUp", "false").json.getString("errmsg"));
		assertEquals("ACTIVE", deviceStatus(device));
		// a user with no assessment yet steps up
		assertTrue(call(session("erin"), op, "serviceName", "SUSPEND_DEVICE", "pushDeviceId", "1", "stepUp", "true").json
				.has("device_auth_req_id"));
	}

	static JSONObject assess(String session, String tag) throws Exception {
		// The caller picks the tag; the client address differs from the other assess helper.
		return call(session, "RMSAction/create", "tm_tag", tag, "client_ip", "10.0.0.3", "action_type", "SUSPEND_DEVICE").json;
	}

	@Test
	void o6_provisionFailureIsReportedAndOnlyTheIdentityServerActivatesTheCustomer() throws Exception {
		// An empty userId makes provisioning fail, and the reply carries HTTP 500 with opstatus
		// -1.
		Client.Reply failed = call(null, "SCADeviceOrchService/provisionDevice", "userId", "", "deviceId", "x");
		assertEquals(500, failed.status);
		assertEquals(-1, failed.json.getInt("opstatus"));

		// The customer's status is saved and restored in finally, so that other tests see it
		// unchanged.
		String before = Customers.find("alice").getString("Status");
		Customers.find("alice").put("Status", "SID_CUS_NEW");
		try {
			String body = new JSONObject().put("usercode", "alice").put("deviceid", "1").toString();
			// The registration callback is refused with 401 both without a bearer token and with a
			// random one, and the customer status stays new.
			assertEquals(401, Client.postJson("/services/DeviceRegistrationCallBackHTTPEndpoint", body).status);
			assertEquals(401, Client.postJson("/services/DeviceRegistrationCallBackHTTPEndpoint", body,
					"Authorization", "Bearer " + UUID.randomUUID()).status);
			assertEquals("SID_CUS_NEW", Customers.find("alice").getString("Status"));
		} finally {
			Customers.find("alice").put("Status", before);
		}
	}

	@Test
	void o8_signatureCheckWithoutContextIsRefusedByTheIdentityServer() throws Exception {
		String token = session("bob");
		provision("bob");
		// An OTP check with no context is expected to give 403 with the SCA_MOBILE_TXN_ERROR flag
		// set to YES.
		Client.Reply reply = call(token, "SCATxnValidationOrchService/validateTransaction", "ocraOTP", otp("bob"));
		assertEquals(403, reply.status, reply.body);
		assertEquals("YES", reply.json.getString("SCA_MOBILE_TXN_ERROR"));
	}
}
