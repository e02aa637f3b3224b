/*
 * Drives the SCA admin API, admin-service and channel operations end to end: each test posts form
 * inputs to /services/{service}/{operation}, or publishes an event through the host client, then
 * checks the effect by reading user, authenticator and device records straight from the identity
 * server's SCIM API. The helpers share one HTTP client and fetch a fresh client-credentials token
 * for every SCIM call. Each test creates its own users, whose ids carry the test's prefix. Tests
 * that change system properties clear them in finally blocks, so later calls see the defaults
 * again.
 */
package com.fendenor.sca.spotlight;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubhost.Client;
import stubhost.Events;
import stubhost.Settings;

/** S1–S10: the 002 services and subscribers as the host serves them, over the HID provider and the identity server stand-in. */
class SCAServicesTest {
	/**
	 * One client shared by every SCIM call; the host's own endpoints go through Client instead.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Name of the activation-code authenticator: it is the suffix of authenticator ids (user id, a
	 * dot, then this name) and the display value the user record lists.
	 */
	static final String ACT = Settings.get("SCA_ACT_CODE_AUTHENTICATOR_CODE");

	/** POST /services/{service}/{operation} with the inputs given as name, value pairs. */
	static JSONObject call(String service, String operation, String... inputs) throws Exception {
		// Insertion order keeps the form fields in the order given; a repeated name keeps its last
		// value.
		Map<String, String> form = new LinkedHashMap<>();
		// Inputs are read two at a time, so an odd trailing name is dropped: with five inputs, i
		// takes 0 and 2 and the fifth is ignored. No inputs gives an empty form, which the
		// empty-input checks use.
		for (int i = 0; i + 1 < inputs.length; i += 2)
			form.put(inputs[i], inputs[i + 1]);
		// Only the parsed JSON body is returned, so failures are read from response_code or
		// httpStatusCode fields, not from the reply status.
		return Client.post("/services/" + service + "/" + operation, form).json;
	}

	/**
	 * Admin API operations; their replies carry response_code, success_message and error_message.
	 */
	static JSONObject admin(String operation, String... inputs) throws Exception {
		return call("SCAAdminApis", operation, inputs);
	}

	/**
	 * Admin-service operations, which take externalId where the admin API takes userId, and report
	 * missing input with errmsg and httpStatusCode rather than response_code.
	 */
	static JSONObject service(String operation, String... inputs) throws Exception {
		return call("SCAAdminServices", operation, inputs);
	}

	/** A SCIM call to the identity server with a client token. */
	static JSONObject scim(String method, String path, String json) throws Exception {
		// A new client-credentials token is fetched on every call, so each SCIM request costs two
		// round trips but never reuses an old token.
		String token = Client.idpForm("/idp/" + Settings.get("SCIM_TENANT") + "/authn/token", Map.of("grant_type",
				"client_credentials", "client_id", Settings.get("SCA_CLIENT_ID"), "client_secret", Settings.get("SCA_CLIENT_SECRET")))
				.json.getString("access_token");
		// A null json sends no body, as the GET calls below need; otherwise the string goes out as
		// application/scim+json.
		HttpRequest request = HttpRequest.newBuilder(URI.create(Settings.get("SCA_BASE_SCIM_URL") + path))
				.header("Authorization", "Bearer " + token).header("Content-Type", "application/scim+json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.build();
		// Sent synchronously; a non-2xx status does not throw and is recorded below.
		HttpResponse<String> reply = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
		// A blank reply becomes {} so parsing cannot fail on it, and httpStatus is added so
		// callers, such as the revoke check, can see the status.
		return new JSONObject(reply.body().isBlank() ? "{}" : reply.body()).put("httpStatus", reply.statusCode());
	}

	static JSONObject user(String externalId) throws Exception {
		// Searches by externalId and returns the first match, or null when resources is empty,
		// which is how the tests assert that a user was never created.
		return scim("POST", "/Users/.search", "{\"filter\":\"externalId eq " + externalId + "\"}").getJSONArray("resources")
				.optJSONObject(0);
	}

	static JSONObject actCode(String externalId) throws Exception {
		// The authenticator id is the SCIM user id, a dot, and ACT; the user must exist, since a
		// null from user() makes getString throw.
		return scim("GET", "/Authenticator/" + user(externalId).getString("id") + "." + ACT, null);
	}

	static String device(String externalId, String name) throws Exception {
		// Registers a device whose externalId is the given name and whose owner is the user's SCIM
		// id, and returns the new device's id.
		return scim("POST", "/Device", new JSONObject().put("externalId", name)
				.put("owner", new JSONObject().put("value", user(externalId).getString("id"))).toString()).getString("id");
	}

	static String deviceStatus(String id) throws Exception {
		// Reads the nested status.status field, such as ACTIVE or SUSPENDED in the tests below.
		return scim("GET", "/Device/" + id, null).getJSONObject("status").getString("status");
	}

	/** A password grant with the user's secret (here the activation code): the tokens, or the error. */
	static JSONObject login(String user, String secret) throws Exception {
		// Returns the raw token reply: tests check it for access_token and take id_token from it
		// for channel calls. A wrong secret is also used to raise the failure count.
		return Client.idpForm("/idp/" + Settings.get("SCIM_TENANT") + "/authn/token", Map.of("grant_type", "password", "username",
				user, "password", secret, "client_id", Settings.get("SCA_CLIENT_ID"), "client_secret", Settings.get("SCA_CLIENT_SECRET")))
				.json;
	}

	static void created(String userId, String code) throws Exception {
		// A response_code of zero means success in the admin API replies.
		assertEquals(0, admin("createUser", "userId", userId, "activationCode", code).getInt("response_code"));
	}

	static void assertFailure(String message, JSONObject result) {
		// The whole reply is the assertion message, so a failing check shows what the host
		// returned.
		assertEquals(1, result.getInt("response_code"), result.toString());
		assertEquals(message, result.getString("error_message"));
	}

	static String textEvent(String eventCode, String data) {
		// Strings are joined without escaping: eventCode must hold no quotes, and data must
		// already be a JSON value.
		return "{\"events\":{\"eventCode\":\"" + eventCode + "\",\"eventData\":" + data + "}}";
	}

	@Test
	void s1CreatesTheUserWithItsActivationCodeInBothFormsAndByEvent() throws Exception {
		// With only userId and code, the reply reports an activation code update, not user
		// details.
		JSONObject result = admin("createUser", "userId", "s1-a", "activationCode", "Code1234");
		assertEquals("Activation code updated successfully.", result.getString("success_message"));
		// The new code works at once: the authenticator is ENABLED and a password grant with the
		// code succeeds.
		assertEquals("ENABLED", actCode("s1-a").getJSONObject("status").getString("status"));
		assertTrue(login("s1-a", "Code1234").has("access_token"));

		// With personal details the reply switches to the user-details message, and the stored
		// name, phone and authenticator display are checked.
		result = admin("createUser", "userId", "s1-b", "activationCode", "Code1234", "firstName", "Åse", "lastName", "Berg",
				"emailId", "ase@x.org", "phone", "+4799");
		assertEquals("User Details Created Successfully.", result.getString("success_message"));
		JSONObject b = user("s1-b");
		assertEquals("Åse", b.getJSONObject("name").getString("givenName"));
		assertEquals("+4799", b.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));
		assertEquals(ACT, b.getJSONObject("urn:hid:scim:api:idp:2.0:UserAuthenticator").getJSONArray("authenticators")
				.getJSONObject(0).getString("display"));

		// The event form with an empty eventCode also creates the user, shown by a login with its
		// code.
		Events.publish("/events/scaactivationcode", textEvent("", "{\"userId\":\"s1-c\",\"activationCode\":\"Code5678\"}"));
		assertTrue(login("s1-c", "Code5678").has("access_token"));
	}

	@Test
	void s1RulesEmptyInputsExistingUserAndPiExtension() throws Exception {
		// An empty code fails and leaves no user behind.
		assertFailure("Object value is empty.", admin("createUser", "userId", "s1-none", "activationCode", ""));
		assertNull(user("s1-none"));
		created("s1-again", "First123");
		created("s1-again", "Second12"); // the user exists: only the code is replaced
		assertTrue(login("s1-again", "Second12").has("access_token"));

		// Turns off the PI extension for the calls inside the try; the assertions expect the
		// services to see it. The finally block restores the default for the other tests.
		System.setProperty("SCA_PI_EXTENSION", "false");
		try {
			// Personal details are refused through success_message, not as a failure, and the user
			// is not created.
			JSONObject result = admin("createUser", "userId", "s1-pi", "activationCode", "Code1234", "firstName", "Pia");
			assertEquals("PI Extension not enabled.", result.getString("success_message"));
			assertNull(user("s1-pi"));
			// updateUserDetails is refused too, and the earlier user gains no givenName.
			result = admin("updateUserDetails", "userId", "s1-again", "firstName", "Pia");
			assertEquals("PI Extension not enabled.", result.getString("success_message"));
			assertFalse(user("s1-again").getJSONObject("name").has("givenName"));
		} finally {
			System.clearProperty("SCA_PI_EXTENSION");
		}
	}

	@Test
	void s2ResendsTheActivationCodeByServiceAndByEvent() throws Exception {
		created("s2-user", "Old12345");
		// Resending replaces the code: the old one stops working and the new one logs in.
		assertEquals(0, admin("resendActivationCode", "userId", "s2-user", "activationCode", "New12345").getInt("response_code"));
		assertFalse(login("s2-user", "Old12345").has("access_token"));
		assertTrue(login("s2-user", "New12345").has("access_token"));

		// The plain JSON event endpoint does the same, without the eventCode envelope.
		Client.postJson("/events/resendcode", "{\"userId\":\"s2-user\",\"activationCode\":\"Event123\"}");
		assertTrue(login("s2-user", "Event123").has("access_token"));

		// An unknown user and a missing code fail with different messages.
		assertFailure("User not found.", admin("resendActivationCode", "userId", "s2-nobody", "activationCode", "New12345"));
		assertFailure("Object value is empty.", admin("resendActivationCode", "userId", "s2-user"));
	}

	@Test
	void s3ListsTheAuthenticatorsOfAUser() throws Exception {
		created("s3-user", "Code1234");
		// One failed login, so the listing has a failureCount of 1 and a failedLogin entry to
		// check.
		login("s3-user", "wrong");
		JSONObject listed = admin("getAuthenticatorDetails", "userId", "s3-user").getJSONArray("authenticators").getJSONObject(0);
		assertEquals(user("s3-user").getString("id") + "." + ACT, listed.getString("id"));
		assertEquals(ACT, listed.getString("authenticatorname"));
		assertEquals("ENABLED", listed.getJSONObject("status").getString("status"));
		assertEquals("1", listed.getJSONObject("status").getString("failureCount"));
		assertTrue(listed.getJSONObject("status").has("failedLogin"));
		// The admin and service listings must match field for field, compared as serialized JSON.
		assertEquals(listed.toString(),
				service("getUserAuthenticators", "externalId", "s3-user").getJSONArray("authenticators").getJSONObject(0).toString());

		// A user created straight over SCIM has no authenticators, so the service reports a
		// retrieval failure.
		scim("POST", "/Users", "{\"externalId\":\"s3-bare\"}");
		assertFailure("Authenticator details retrival failed.", service("getUserAuthenticators", "externalId", "s3-bare"));
		assertFailure("Object value is empty.", admin("getAuthenticatorDetails", "userId", ""));
		// An empty externalId is rejected before any lookup, with a 400 and errmsg rather than
		// response_code.
		JSONObject empty = service("getUserAuthenticators", "externalId", "");
		assertEquals("externalId is empty", empty.getString("errmsg"));
		assertEquals(400, empty.getInt("httpStatusCode"));
	}

	@Test
	void s4ListsTheDevicesOfAUser() throws Exception {
		created("s4-user", "Code1234");
		// Two devices, which the listing is expected to return in creation order.
		String phone = device("s4-user", "s4-phone"), tablet = device("s4-user", "s4-tab");
		JSONArray devices = admin("getUserDeviceDetails", "userId", "s4-user").getJSONArray("devices");
		assertEquals(phone, devices.getJSONObject(0).getString("id"));
		assertEquals(tablet, devices.getJSONObject(1).getString("id"));
		assertEquals("s4-tab", devices.getJSONObject(1).getString("devicefriendlyname"));
		assertEquals("ACTIVE", devices.getJSONObject(0).getJSONObject("status").getString("status"));
		assertEquals(devices.toString(), service("getUserDevices", "externalId", "s4-user").getJSONArray("devices").toString());

		// A user with no devices gets a failure, not an empty list.
		created("s4-none", "Code1234");
		assertFailure("Device details retrival failed.", service("getUserDevices", "externalId", "s4-none"));
		// With no inputs at all, the admin API reports empty input and the service answers 400.
		assertFailure("Object value is empty.", admin("getUserDeviceDetails"));
		assertEquals(400, service("getUserDevices").getInt("httpStatusCode"));
	}

	@Test
	void s5ChangesDeviceStatusFromAdminChannelServiceAndEvent() throws Exception {
		created("s5-user", "Code1234");
		// The id_token from the user's own login authorizes the channel call below.
		String idToken = login("s5-user", "Code1234").getString("id_token");
		String phone = device("s5-user", "s5-phone"), tablet = device("s5-user", "s5-tab");

		// Commands and stored states differ: SUSPEND gives SUSPENDED and UNSUSPEND gives ACTIVE.
		JSONObject result = admin("updateDeviceStatus", "id", phone, "status", "SUSPEND");
		assertEquals("Device details updated successfully.", result.getString("success_message"));
		assertEquals("SUSPENDED", deviceStatus(phone));
		service("updateUserDevice", "id", phone, "status", "UNSUSPEND");
		assertEquals("ACTIVE", deviceStatus(phone));
		Client.postJson("/events/device", "{\"id\":\"" + phone + "\",\"status\":\"SUSPEND\"}");
		assertEquals("SUSPENDED", deviceStatus(phone));
		// The channel API accepts the lowercase command when a valid id_token is given.
		result = call("SCAChannelApis", "updateDeviceStatus", "id", phone, "status", "unsuspend", "id_token", idToken);
		assertEquals(0, result.getInt("response_code"));
		assertEquals("ACTIVE", deviceStatus(phone));

		// REVOKE removes the device, so SCIM answers 404 for it.
		assertEquals(0, admin("updateDeviceStatus", "id", tablet, "status", "REVOKE").getInt("response_code"));
		assertEquals(404, scim("GET", "/Device/" + tablet, null).getInt("httpStatus"));

		// A revoked device can no longer change state; a bad token and a missing token fail with
		// different messages.
		assertFailure("Something Went Wrong", admin("updateDeviceStatus", "id", tablet, "status", "SUSPEND"));
		assertFailure("Something Went Wrong",
				call("SCAChannelApis", "updateDeviceStatus", "id", phone, "status", "SUSPEND", "id_token", "bad"));
		assertFailure("Object value is empty.", call("SCAChannelApis", "updateDeviceStatus", "id", phone, "status", "SUSPEND"));
		// None of the failing calls changed the phone.
		assertEquals("ACTIVE", deviceStatus(phone));
	}

	@Test
	void s6ChangesUserStatusFromAdminChannelAndEvent() throws Exception {
		created("s6-user", "Code1234");
		String idToken = login("s6-user", "Code1234").getString("id_token");
		// isActive maps onto the SCIM active flag: SUSPEND clears it and UNSUSPEND sets it.
		JSONObject result = admin("updateUserStatus", "userId", "s6-user", "isActive", "SUSPEND");
		assertEquals("User Details Updated Successfully.", result.getString("success_message"));
		assertFalse(user("s6-user").getBoolean("active"));
		call("SCAChannelApis", "updateUserStatus", "userId", "s6-user", "isActive", "UNSUSPEND", "id_token", idToken);
		assertTrue(user("s6-user").getBoolean("active"));

		// Events choose the new state by eventCode, with only userId in the data.
		Events.publish("/events/user", textEvent("SCA_USERSTATUS_SUSPENDED", "{\"userId\":\"s6-user\"}"));
		assertFalse(user("s6-user").getBoolean("active"));
		Events.publish("/events/user", textEvent("SCA_USERSTATUS_ACTIVE", "{\"userId\":\"s6-user\"}"));
		assertTrue(user("s6-user").getBoolean("active"));

		// The admin API rejects the lowercase command, and an unknown user fails with a message
		// that ends in a period; the last check shows that none of these failures changed the
		// user.
		assertFailure("Something Went Wrong", admin("updateUserStatus", "userId", "s6-user", "isActive", "suspend"));
		assertFailure("Something Went Wrong.", admin("updateUserStatus", "userId", "s6-nobody", "isActive", "SUSPEND"));
		assertFailure("Object value is empty.", admin("updateUserStatus", "userId", "s6-user"));
		assertFailure("Object value is empty.", call("SCAChannelApis", "updateUserStatus", "userId", "s6-user", "isActive", "SUSPEND"));
		assertFailure("Something Went Wrong",
				call("SCAChannelApis", "updateUserStatus", "userId", "s6-user", "isActive", "SUSPEND", "id_token", "bad"));
		assertTrue(user("s6-user").getBoolean("active"));
	}

	@Test
	void s7ChangesAuthenticatorStatusAndResetsItsFailureCounter() throws Exception {
		created("s7-user", "Code1234");
		// The authenticator id is built the same way as in actCode.
		String id = user("s7-user").getString("id") + "." + ACT;
		// SUSPEND_AUTHENTICATOR disables and ACTIVATE_AUTHENTICATOR re-enables; the admin API
		// names the fields authenticatorid and status, the service names them id and action.
		JSONObject result = admin("updateUserAuthenticatorStatus", "userId", "s7-user", "authenticatorid", id, "status",
				"SUSPEND_AUTHENTICATOR");
		assertEquals(0, result.getInt("response_code"));
		assertEquals("DISABLED", actCode("s7-user").getJSONObject("status").getString("status"));
		service("updateUserAuthenticator", "userId", "s7-user", "id", id, "action", "ACTIVATE_AUTHENTICATOR");
		assertEquals("ENABLED", actCode("s7-user").getJSONObject("status").getString("status"));
		// The event path is spelled as the host serves it.
		Client.postJson("/events/autheticator", "{\"id\":\"" + id + "\",\"action\":\"SUSPEND_AUTHENTICATOR\"}");
		assertEquals("DISABLED", actCode("s7-user").getJSONObject("status").getString("status"));

		// A wrong password adds a failure for the reset to clear, checked as totalFailed back at
		// 0.
		login("s7-user", "wrong");
		service("updateUserAuthenticator", "userId", "s7-user", "id", id, "action", "RESET_FAILURE_COUNTER");
		assertEquals("0", actCode("s7-user").getJSONObject("statistics").getString("totalFailed"));

		// An unknown id fails; a missing id is a 400 from the service and empty input for the
		// admin API.
		assertFailure("Something Went Wrong", service("updateUserAuthenticator", "userId", "s7-user", "id", "nope", "action", "X"));
		assertEquals(400, service("updateUserAuthenticator", "userId", "s7-user", "action", "X").getInt("httpStatusCode"));
		assertFailure("Object value is empty.", admin("updateUserAuthenticatorStatus", "userId", "s7-user", "authenticatorid", id));
	}

	@Test
	void s8MasterResetDropsAuthenticatorsAndDevices() throws Exception {
		// Each user gets the activation-code authenticator and one device, then is reset through a
		// different channel.
		for (String u : new String[] { "s8-a", "s8-b", "s8-c" }) {
			created(u, "Code1234");
			device(u, u + "-phone");
		}
		assertEquals("Master Reset Successful.", admin("masterReset", "externalId", "s8-a").getString("success_message"));
		assertEquals("Master Reset Successful.", service("deleteUserAuthenticators", "externalId", "s8-b").getString("success_message"));
		Client.postJson("/events/masterreset", "{\"externalId\":\"s8-c\"}");
		// All three resets must leave both the authenticator and device lists empty.
		for (String u : new String[] { "s8-a", "s8-b", "s8-c" }) {
			JSONObject left = user(u);
			assertEquals(0, left.getJSONObject("urn:hid:scim:api:idp:2.0:UserAuthenticator").getJSONArray("authenticators").length());
			assertEquals(0, left.getJSONObject("urn:hid:scim:api:idp:2.0:UserDevice").getJSONArray("devices").length());
		}
		assertFailure("Object value is empty.", admin("masterReset"));
		assertEquals("externalId is empty", service("deleteUserAuthenticators").getString("errmsg"));

		created("s8-d", "Code1234");
		System.setProperty("SCA_IDP_NAME", "NONE"); // no provider by that name: nothing can be searched or deleted
		try {
			// Both channels fail, and afterwards the user still has its one authenticator.
			assertFailure("Master Reset failed.", admin("masterReset", "externalId", "s8-d"));
			assertFailure("Master Reset failed.", service("deleteUserAuthenticators", "externalId", "s8-d"));
		} finally {
			System.clearProperty("SCA_IDP_NAME");
		}
		assertEquals(1, user("s8-d").getJSONObject("urn:hid:scim:api:idp:2.0:UserAuthenticator").getJSONArray("authenticators").length());
	}

	@Test
	void s9UpdatesUserDetails() throws Exception {
		// Created with every detail, so the update changes each field.
		admin("createUser", "userId", "s9-user", "activationCode", "Code1234", "firstName", "Ola", "lastName", "Nord",
				"emailId", "ola@x.org", "phone", "+4711");
		assertEquals("User Details Updated Successfully.", admin("updateUserDetails", "userId", "s9-user", "firstName", "Ole",
				"lastName", "Sør", "emailId", "ola@y.org", "phone", "+4722").getString("success_message"));
		JSONObject u = user("s9-user");
		assertEquals("Ole", u.getJSONObject("name").getString("givenName"));
		assertEquals("Sør", u.getJSONObject("name").getString("familyName"));
		assertEquals("ola@y.org", u.getJSONArray("emails").getJSONObject(0).getString("value"));
		assertEquals("+4722", u.getJSONArray("phoneNumbers").getJSONObject(0).getString("value"));

		// An unknown user and a missing userId fail with different messages.
		assertFailure("Something Went Wrong.", admin("updateUserDetails", "userId", "s9-nobody", "firstName", "X"));
		assertFailure("Object value is empty.", admin("updateUserDetails", "firstName", "X"));
	}

	@Test
	void s10ListsAuditLogsNewestFirstInPages() throws Exception {
		created("s10-user", "Code1234");
		// Creating the user logs two events and the suspend logs a third.
		admin("updateUserStatus", "userId", "s10-user", "isActive", "SUSPEND");
		JSONArray events = service("getAuditLogs", "externalId", "s10-user").getJSONArray("auditEvents");
		// Events come newest first: the suspend, then the authenticator, then the user creation.
		assertEquals(3, events.length());
		assertEquals("DISABLE_USER", events.getJSONObject(0).getString("eventAction"));
		assertEquals("CREATE_AUTHENTICATOR", events.getJSONObject(1).getString("eventAction"));
		assertEquals("CREATE_USER", events.getJSONObject(2).getString("eventAction"));
		assertEquals("SUCCESS", events.getJSONObject(2).getString("eventStatus"));
		// startIndex counts from 1: one record starting at 2 is the second event of the full list,
		// CREATE_AUTHENTICATOR.
		JSONArray page = service("getAuditLogs", "externalId", "s10-user", "noOfRecords", "1", "startIndex", "2")
				.getJSONArray("auditEvents");
		assertEquals(events.getJSONObject(1).toString(), page.getJSONObject(0).toString());
		// An unknown externalId gives an empty list, not a failure.
		assertEquals(0, service("getAuditLogs", "externalId", "s10-nobody").getJSONArray("auditEvents").length());

		// With no provider of that name the log lookup fails; finally restores the default.
		System.setProperty("SCA_IDP_NAME", "NONE");
		try {
			assertFailure("Something Went Wrong", service("getAuditLogs", "externalId", "s10-user"));
		} finally {
			System.clearProperty("SCA_IDP_NAME");
		}
	}
}
