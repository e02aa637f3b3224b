/*
 * Covers service tokens, onboarding and login with activation codes, code checks, password and OTP
 * login with risk scoring, id_token verification, and creating, changing and push-reset passwords.
 * A user is onboarded by posting an activation-code event to the host. Authenticators and devices
 * are set straight in the identity server's SCIM API with a client bearer token from the host.
 * Services are called through call, or through callAs when a session is needed. Random suffixes
 * keep users apart across runs, and tests that switch host settings through system properties
 * clear them in finally.
 */
package com.fendenor.sca.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenor.sca.onboarding.exception.ErrorCodeEnum;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubhost.Client;
import stubhost.Customers;
import stubhost.Main;
import stubhost.Settings;

/** O0-O5: service tokens, activation-code onboarding, activation-code login and check, password (RMS) and OTP
 * login, creating a password after activation, changing it and the push-approved reset. */
class OnboardingLoginJobsTest {
	/**
	 * The one shared HTTP client carries both the event posts and the direct SCIM requests.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void o0ServiceTokensAreClientTokensAndCarryTheScimCalls() throws Exception {
		// Both token services are expected to give a token whose subject is the same client id.
		assertEquals("fendenor-client", subject(call("ClientCredentials/fetchAccessToken").json.getString("access_token")));
		assertEquals("fendenor-client", subject(call("ClientCredentials/fetchClientBearerToken").json.getString("access_token")));
		Client.Reply policy = call("SCIMApis/getPasswordPolicy");
		assertEquals(200, policy.status, policy.body);
		// The policy is fetched with that token and returned as HTML list items.
		assertTrue(policy.json.getString("PasswordPolicy").contains("<li>Password must contain at least 8 characters.</li>"));
	}

	@Test
	void o0CloudOrgGivesTheOrgAdminToken() throws Exception {
		// With the cloud-org switch on, the expected subject changes to the org-admin identity for
		// both token services, and the SCIM policy call still works.
		System.setProperty("IS_SCA_CLOUD_ORG", "Yes");
		try {
			assertEquals("fendenor-org-admin", subject(call("ClientCredentials/fetchAccessToken").json.getString("access_token")));
			assertEquals("fendenor-org-admin", subject(call("ClientCredentials/fetchOrgAdminAccessToken").json.getString("access_token")));
			assertEquals(200, call("SCIMApis/getPasswordPolicy").status);
		} finally {
			System.clearProperty("IS_SCA_CLOUD_ORG");
		}
	}

	@Test
	void o1ActivationCodeEventCreatesTheUserThenResetsTheCode() throws Exception {
		// The random user is onboarded twice: the first time creates the SCIM user in the customer
		// group, and the second resets the activation code.
		String user = "o1-" + UUID.randomUUID().toString().substring(0, 8);
		onboard(user, "CODE-A1");
		JSONObject scimUser = scim("POST", "/Users/.search", new JSONObject().put("filter", "externalId eq " + user))
				.getJSONArray("resources").getJSONObject(0);
		assertEquals("UG_CUSTOMERS", scimUser.getJSONArray("groups").getJSONObject(0).getString("value"));
		assertEquals(200, actLogin(user, "CODE-A1").status);

		onboard(user, "CODE-B2");
		assertTrue(audit(user).contains("UPDATE_AUTHENTICATOR"));
		// After the reset the old code is refused with 400 and the new one gives an id_token whose
		// subject is the user.
		assertEquals(400, actLogin(user, "CODE-A1").status);
		Client.Reply second = actLogin(user, "CODE-B2");
		assertEquals(200, second.status, second.body);
		assertEquals(user, subject(second.json.getString("id_token")));
	}

	@Test
	void o2ActivationCodeLoginAndCheckCountFailuresUntilBlocked() throws Exception {
		String user = onboarded("o2", "CODE-22");
		Client.Reply check = call("SCAUserOrchService/checkActivationCode", "userId", user);
		assertEquals("true", check.json.get("active").toString());
		assertFalse(check.json.has("errmsg"));

		// The first wrong code gives the invalid-code error under errorCode, with no error_code
		// key.
		Client.Reply wrong = actLogin(user, "nope");
		assertEquals(ErrorCodeEnum.INVALID_USER_ACTIVATION_CODE.getCode(), wrong.json.getInt("errorCode"));
		assertFalse(wrong.json.has("error_code"));
		actLogin(user, "nope");
		// The third wrong code gives the maximum-exceeded error, and from then on the right code
		// is refused the same way and the code check reports the code as blocked.
		assertEquals(ErrorCodeEnum.ACTIVATION_MAXIMUM_EXCEEDED.getCode(), actLogin(user, "nope").json.getInt("errorCode"));
		check = call("SCAUserOrchService/checkActivationCode", "userId", user);
		assertEquals(-1, check.json.getInt("opstatus"));
		assertTrue(check.json.getString("errmsg").startsWith("Your activation code is blocked"));
		assertEquals(ErrorCodeEnum.ACTIVATION_MAXIMUM_EXCEEDED.getCode(), actLogin(user, "CODE-22").json.getInt("errorCode"));
	}

	@Test
	void o2UsedAndInactiveCodesAreReported() throws Exception {
		String used = onboarded("o2u", "CODE-33");
		assertEquals(200, actLogin(used, "CODE-33").status);
		// A code that was used once is reported as expired on a second login, and the check says
		// it was already used.
		assertEquals(ErrorCodeEnum.ACTIVATION_CODE_EXPIRED.getCode(), actLogin(used, "CODE-33").json.getInt("errorCode"));
		assertEquals("Activation code had already been used",
				call("SCAUserOrchService/checkActivationCode", "userId", used).json.getString("errmsg"));

		String inactive = onboarded("o2i", "CODE-44");
		// The activation authenticator is disabled directly, by the SCIM id plus ".AT_CUSTACT", to
		// get the inactive-code message.
		scim("PUT", "/Authenticator/" + scimId(inactive) + ".AT_CUSTACT",
				new JSONObject().put("status", new JSONObject().put("status", "DISABLED")));
		Client.Reply check = call("SCAUserOrchService/checkActivationCode", "userId", inactive);
		assertEquals(-1, check.json.getInt("opstatus"));
		assertEquals("Activation code expired, please contact bank personnel", check.json.getString("errmsg"));
	}

	@Test
	void o3PasswordLoginScoresTheRiskAndOtpLoginChecksTheDeviceOtp() throws Exception {
		String user = withPassword("o3", "Pass-o3-1234");
		Client.Reply login = login(user, "Pass-o3-1234");
		assertEquals(200, login.status, login.body);
		assertEquals(user, login.json.getString("userid"));
		// The first password login is expected to report RMS on with rmsResult 550; after a failed
		// attempt the next one is expected to give 650.
		assertEquals("true", login.json.getString("isRMSEnabled"));
		assertEquals("550", login.json.getString("rmsResult"));
		assertEquals(ErrorCodeEnum.INVALID_PASSWORD.getCode(), login(user, "wrong").json.getInt("errorCode"));
		assertEquals("650", login(user, "Pass-o3-1234").json.getString("rmsResult"));

		// A DT_TDSOOB device is provisioned straight in SCIM; a wrong OTP then gives 400 with
		// id_token "Invalid_Token", and an OTP from the phone logs in.
		scim("POST", "/Device/Provision", new JSONObject().put("owner", new JSONObject().put("value", user))
				.put("deviceType", "DT_TDSOOB").put("description", "did=dev-" + user + ",url=x"));
		Client.Reply bad = call("CIBAOTPOrchService/login", "userId", user, "otp", "000000");
		assertEquals(400, bad.status);
		assertEquals("Invalid_Token", bad.json.getString("id_token"));
		String otp = Client.idp("/phone/otp", new JSONObject().put("username", user).toString()).json.getString("otp");
		Client.Reply otpLogin = call("CIBAOTPOrchService/login", "userId", user, "otp", otp);
		assertEquals(user, otpLogin.json.getString("userName"), otpLogin.body);
		assertEquals(user, subject(otpLogin.json.getString("id_token")));
	}

	@Test
	void o3LoginErrorCodesRmsBlockAndRmsOff() throws Exception {
		String user = withPassword("o3e", "Pass-o3e-987");
		// a new device and address: currentThreat 5
		System.setProperty("SCA_RMS_USERBLOCK", "USER-BLOCK");
		try {
			Client.Reply blocked = login(user, "Pass-o3e-987");
			assertEquals(400, blocked.status);
			assertEquals(ErrorCodeEnum.LOGIN_RMS_BLOCK.getCode(), blocked.json.getInt("errorCode"));
			assertFalse(blocked.json.has("id_token") || blocked.json.has("access_token"));
			System.setProperty("SCA_RISKSCORE", "9");
			assertEquals(200, login(user, "Pass-o3e-987").status);
		} finally {
			System.clearProperty("SCA_RMS_USERBLOCK");
			System.clearProperty("SCA_RISKSCORE");
		}
		// RMS is the host's setting, not the client's
		assertTrue(login(user, "Pass-o3e-987", "isRMSEnabled", "false").json.has("rmsResult"));
		System.setProperty("SCA_RISK_ASSESSMENT", "false");
		try {
			assertFalse(login(user, "Pass-o3e-987").json.has("rmsResult"));
		} finally {
			System.clearProperty("SCA_RISK_ASSESSMENT");
		}

		String id = scimId(user);
		// An expiry date already past gives PASSWORD_EXPIRED, and a far-future date then makes the
		// password valid again.
		scim("PUT", "/Authenticator/" + id + ".AT_CUSTPW",
				new JSONObject().put("status", new JSONObject().put("expiryDate", "2020-01-01T00:00:00Z")));
		assertEquals(ErrorCodeEnum.PASSWORD_EXPIRED.getCode(), login(user, "Pass-o3e-987").json.getInt("errorCode"));
		scim("PUT", "/Authenticator/" + id + ".AT_CUSTPW",
				new JSONObject().put("status", new JSONObject().put("expiryDate", "2099-01-01T00:00:00Z")));
		// Five wrong passwords in a row lock the user, so the sixth attempt, even with the right
		// password, gives USER_LOCKED.
		for (int i = 0; i < 5; i++) {
			login(user, "wrong");
		}
		Client.Reply locked = login(user, "Pass-o3e-987");
		assertEquals(400, locked.status);
		assertEquals(ErrorCodeEnum.USER_LOCKED.getCode(), locked.json.getInt("errorCode"));
	}

	@Test
	void idTokenChecksRejectAWrongIssuerOrAnotherClient() throws Exception {
		String user = withPassword("jwt", "Pass-jwt-555");
		String idToken = login(user, "Pass-jwt-555").json.getString("id_token");
		// The discovery document from the JWKS endpoint gives the keys for verify.
		String discovery = call("SCAJwksEndpoint/fetchPublicKeySet").body;
		// The expected issuer is built from SCIM_HOST and SCIM_TENANT, and any other issuer fails
		// verification.
		String issuer = "https://" + Settings.get("SCIM_HOST") + "/idp/" + Settings.get("SCIM_TENANT") + "/authn";
		assertTrue(JWTValidationUtil.verify(issuer, idToken, discovery));
		assertFalse(JWTValidationUtil.verify(issuer + "/other", idToken, discovery));
		// a token of another client
		System.setProperty("SCA_CLIENT_ID", "other-client");
		try {
			assertFalse(JWTValidationUtil.verify(issuer, idToken, discovery));
		} finally {
			System.clearProperty("SCA_CLIENT_ID");
		}
	}

	@Test
	void o4PasswordIsCreatedOnceAfterTheActivationCodeLogin() throws Exception {
		onboard("erin", "CODE-ERIN");
		// The activation-code login gives both the session token and the id_token that
		// createPassword needs.
		Client.Reply act = call("SCALogin/activationCodeLogin", "userid", "erin", "activationCode", "CODE-ERIN");
		assertEquals(200, act.status, act.body);
		String session = act.json.getJSONObject("claims_token").getString("value");
		String idToken = act.json.getString("id_token");
		assertEquals("false", callAs(session, "SCAUserOrchService/checkPasswordAuthenticatorForUser").json
				.get("isPasswordPresent").toString());

		// A short password is refused with 400 and the policy message.
		Client.Reply weak = callAs(session, "SCAUserOrchService/createPassword", "id_token", idToken, "password", "short");
		assertEquals(400, weak.status);
		assertEquals("Password must contain at least 8 characters", weak.json.getString("errmsg"));
		// A good password gives 201, activates the customer and works for login; a second
		// createPassword is refused because the user already has one.
		Client.Reply created = callAs(session, "SCAUserOrchService/createPassword", "id_token", idToken, "password", "Er1n-Secret!");
		assertEquals(201, created.status, created.body);
		assertEquals("SID_CUS_ACTIVE", Customers.find("erin").getString("Status"));
		assertEquals(200, login("erin", "Er1n-Secret!").status);
		assertTrue(callAs(session, "SCAUserOrchService/createPassword", "id_token", idToken, "password", "Other-Pass-9")
				.json.getString("errmsg").startsWith("User already has password authenticator"));
	}

	@Test
	void o5ChangePasswordNeedsTheCurrentOneAndResetNeedsTheApprovedPush() throws Exception {
		String user = withPassword("o5", "First-Pass-1");
		// A wrong current password gives errCode 90002, and a weak new one gives 400.
		Client.Reply wrong = call("SCAUserOrchService/changePassword", "userId", user, "currentPassword", "nope",
				"password", "Second-Pass-2");
		assertEquals("90002", wrong.json.getString("errCode"));
		assertEquals("Please enter valid username and password", wrong.json.getString("errmsg"));
		assertEquals(400, call("SCAUserOrchService/changePassword", "userId", user, "currentPassword", "First-Pass-1",
				"password", "abc").status);
		assertEquals(200, call("SCAUserOrchService/changePassword", "userId", user, "currentPassword", "First-Pass-1",
				"password", "Second-Pass-2").status);
		// After the change the new password logs in and the old one is refused.
		assertEquals(200, login(user, "Second-Pass-2").status);
		assertEquals(400, login(user, "First-Pass-1").status);

		// A denied push makes the reset fail with 401 and ciba_status DENY.
		Client.Reply denied = call("SCAUserOrchService/resetPassword", "authReqId", push(user, "deny"), "password", "Third-Pass-3");
		assertEquals(401, denied.status);
		assertEquals("DENY", denied.json.getString("ciba_status"));
		String approved = push(user, "approve");
		assertEquals(200, call("SCAUserOrchService/resetPassword", "authReqId", approved, "password", "Third-Pass-3").status);
		assertEquals(200, login(user, "Third-Pass-3").status);
		// An approved request id works just once: reusing it and an unknown id both give 401,
		// while leaving out authReqId gives 400.
		assertEquals(401, call("SCAUserOrchService/resetPassword", "authReqId", approved, "password", "Fourth-Pass-4").status);
		assertEquals(401, call("SCAUserOrchService/resetPassword", "authReqId", "unknown", "password", "Fourth-Pass-4").status);
		assertEquals(400, call("SCAUserOrchService/resetPassword", "password", "Fourth-Pass-4").status);
		assertEquals(200, login(user, "Third-Pass-3").status);
	}

	// ---- helpers

	static Client.Reply call(String op, String... kv) throws Exception {
		// No session header is sent, so these calls run as an anonymous client.
		return Client.post("/services/" + op, map(kv));
	}

	static Client.Reply callAs(String session, String op, String... kv) throws Exception {
		return Client.post("/services/" + op, map(kv), "X-Kony-Authorization", session);
	}

	static Client.Reply login(String user, String password, String... more) throws Exception {
		// The four fixed entries come first and any extra pairs follow; for example, one extra
		// pair gives an array of 6.
		String[] kv = new String[more.length + 4];
		System.arraycopy(new String[] { "userid", user, "password", password }, 0, kv, 0, 4);
		System.arraycopy(more, 0, kv, 4, more.length);
		return call("CIBAOAuthLogin/login", kv);
	}

	static Client.Reply actLogin(String user, String code) throws Exception {
		return call("SCAAuthApis/loginWithActivationCode", "userid", user, "activationCode", code);
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		// With an odd count the trailing key has no value and is dropped.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static void onboard(String user, String code) throws Exception {
		// The host is started before the event is posted to its port.
		Main.start();
		String event = new JSONObject().put("events", new JSONObject().put("eventData",
				new JSONObject().put("userId", user).put("activationCode", code))).toString();
		// A null bearer sends no Authorization header, and the reply is ignored.
		send("http://localhost:" + Settings.get("HOST_PORT") + "/events/scaactivationcode", "text/plain", null, event);
	}

	static String onboarded(String prefix, String code) throws Exception {
		String user = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
		onboard(user, code);
		return user;
	}

	static String withPassword(String prefix, String password) throws Exception {
		// The activation code is derived from the prefix, and the password authenticator is owned
		// by the SCIM id of the new user.
		String user = onboarded(prefix, "CODE-" + prefix);
		scim("POST", "/Authenticator", new JSONObject().put("policy", new JSONObject().put("value", "AT_CUSTPW"))
				.put("owner", new JSONObject().put("value", scimId(user)))
				.put("urn:hid:scim:api:idp:2.0:Password", new JSONObject().put("password", password)));
		return user;
	}

	/** Pushes the password reset for the user (C5), answered on the phone. */
	static String push(String user, String answer) throws Exception {
		// The push is answered before the method returns, so the caller gets a request that is
		// already approved or denied.
		String id = call("CIBAInitiation/sendPushForTransaction", "userId", user, "serviceName", "RESET_PASSWORD").json
				.getString("auth_req_id");
		assertEquals(200, Client.idp("/phone/" + id + "/" + answer, "{}").json.getInt("notificationStatus"));
		return id;
	}

	static String scimId(String user) throws Exception {
		// The first search result's id is taken, which throws if the user is unknown.
		return scim("POST", "/Users/.search", new JSONObject().put("filter", "externalId eq " + user))
				.getJSONArray("resources").getJSONObject(0).getString("id");
	}

	static List<String> audit(String user) throws Exception {
		// No count is given, so the result is whatever page size SCIM returns by default.
		JSONObject list = scim("POST", "/AuditRecords/.search", new JSONObject().put("filter", "targetUserId.id eq \"" + user + "\""));
		return StreamSupport.stream(list.getJSONArray("resources").spliterator(), false)
				.map(r -> ((JSONObject) r).getJSONObject("action").getString("actionName")).collect(Collectors.toList());
	}

	static JSONObject scim(String method, String path, JSONObject body) throws Exception {
		// body.toString() is called directly, so every caller passes a body; a blank reply becomes
		// an empty object.
		String reply = sendAs(method, idp("/scim/fendenor/v2" + path), "application/json", token(), body.toString());
		return reply.isBlank() ? new JSONObject() : new JSONObject(reply);
	}

	static String token() throws Exception {
		// A new client token is fetched for each SCIM call.
		return call("ClientCredentials/fetchClientBearerToken").json.getString("access_token");
	}

	static String idp(String path) {
		return "https://" + Settings.get("SCIM_HOST") + path;
	}

	static String send(String url, String type, String bearer, String body) throws Exception {
		return sendAs("POST", url, type, bearer, body);
	}

	static String sendAs(String method, String url, String type, String bearer, String body) throws Exception {
		// The body is always sent, even for a PUT with only a status change, and the bearer header
		// is added only when a token is given.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type)
				.method(method, HttpRequest.BodyPublishers.ofString(body));
		if (bearer != null) {
			request.header("Authorization", "Bearer " + bearer);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static String subject(String jwt) throws Exception {
		// The sub claim is read with no signature check; the tests use it only to see whose token
		// it is.
		return SignedJWT.parse(jwt).getJWTClaimsSet().getSubject();
	}

	@Test
	void o3OtpLoginWithAnIdTokenOfAnotherIssuerAnswersInvalidToken() throws Exception {
		String user = withPassword("o3v", "Pass-o3v-321");
		// The device is provisioned straight in SCIM so the phone can produce an OTP for this
		// user.
		scim("POST", "/Device/Provision", new JSONObject().put("owner", new JSONObject().put("value", user))
				.put("deviceType", "DT_TDSOOB").put("description", "did=dev-" + user + ",url=x"));
		String otp = Client.idp("/phone/otp", new JSONObject().put("username", user).toString()).json.getString("otp");
		// the host knows the identity server by its address, its tokens name it by host name
		System.setProperty("SCIM_HOST", "127.0.0.1:" + Settings.get("IDP_PORT"));
		try {
			Client.Reply reply = call("CIBAOTPOrchService/login", "userId", user, "otp", otp);
			assertEquals(400, reply.status, reply.body);
			assertEquals("Invalid_Token", reply.json.getString("id_token"));
		} finally {
			// SCIM_HOST is cleared in finally, because while it is set every later SCIM call would
			// go to the changed host.
			System.clearProperty("SCIM_HOST");
		}
	}
}
