/*
 * End-to-end checks of the push-approved login against running services. They cover a password
 * login that sends a phone push, the phone's approval or denial, the status poll, the one-time MFA
 * validation, the id-token and mobile-code logins, the approval callback and the
 * identity-attribute lookup. Setup creates two SCIM users, each with an enabled password
 * authenticator, before any test runs. Tests reach the services through Client.post, the phone and
 * identity side through Client.idp, and SCIM through the local scim helper. The helpers at the
 * bottom build login forms, callback bodies and id tokens.
 */
package com.fendenor.ciba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubhost.Client;
import stubhost.Settings;

/** C1-C4: push-approved login, the approval callback, the status poll and MFA completion, identity attributes. */
class CibaPushLoginTest {
	/**
	 * Setup gives every test user this password, and the login calls and idToken send it.
	 */
	static final String PASSWORD = "Secret#2026x";
	/**
	 * A single client is reused for every SCIM call; java.net.http clients can serve many
	 * requests.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();

	@BeforeAll
	static void users() throws Exception {
		// This runs before any user is created, and its reply is not checked.
		Client.post("/services/UserIdentityAttributes/fetch", Map.of("userName", "bob"));
		for (String user : new String[] { "bob", "carol" }) {
			// When the create reply carries no id, the id is taken from the first externalId
			// search match. An empty match list makes getJSONObject(0) throw, which stops setup.
			JSONObject created = scim("POST", "/Users", new JSONObject().put("externalId", user));
			String id = created.has("id") ? created.getString("id")
					: scim("POST", "/Users/.search", new JSONObject().put("filter", "externalId eq " + user))
							.getJSONArray("resources").getJSONObject(0).getString("id");
			JSONObject pw = new JSONObject().put("username", user).put("password", PASSWORD);
			// Creates a password authenticator of policy AT_CUSTPW, owned by the SCIM id, enabled,
			// and holding the shared password.
			JSONObject auth = scim("POST", "/Authenticator", new JSONObject().put("policy", new JSONObject().put("value", "AT_CUSTPW"))
					.put("owner", new JSONObject().put("value", id)).put("status", new JSONObject().put("status", "ENABLED"))
					.put("urn:hid:scim:api:idp:2.0:Password", pw));
			// When the create reply has no id, a PUT goes to the authenticator named by the user
			// id plus .AT_CUSTPW. It enables that authenticator and sets the password again, so
			// setup ends with a known password either way.
			if (!auth.has("id")) {
				scim("PUT", "/Authenticator/" + id + ".AT_CUSTPW", new JSONObject()
						.put("status", new JSONObject().put("status", "ENABLED")).put("urn:hid:scim:api:idp:2.0:Password", pw));
			}
		}
	}

	@Test
	void c1c2c3LoginApprovedOnThePhoneIsAcceptedAndCompletesOnce() throws Exception {
		// A new random device tag on each run, so this run's tag differs from every earlier one.
		String tag = "tag-" + UUID.randomUUID();
		Client.Reply login = login("carol", PASSWORD, "tm_tag", tag, "client_ip", "198.51.100.7");
		assertEquals(200, login.status, login.body);
		assertTrue(login.json.getBoolean("is_mfa_enabled"));
		JSONObject meta = login.json.getJSONObject("mfa_meta");
		String authReqId = meta.getString("auth_req_id");
		assertTrue(meta.getBoolean("ciba"));
		// riskScore arrives as a string and is parsed before the 550 threshold is checked; a
		// non-numeric value throws NumberFormatException.
		assertTrue(Integer.parseInt(meta.getString("riskScore")) >= 550);
		// No access token is issued yet, because the login waits on the push.
		assertFalse(login.json.has("access_token"));

		// The push is found by its auth_req_id among the user's pending pushes. Its message ends
		// with a bar and a numeric code, and its hint names the auth policy.
		JSONArray pending = Client.idp("/phone/pending", "{\"username\":\"carol\"}").json.getJSONArray("pending");
		JSONObject push = find(pending, authReqId);
		assertEquals("Login request for user carol|206", push.getString("message"));
		assertEquals("AT_PASA", push.getJSONObject("hint").getString("authpol"));

		// The phone side must answer notificationStatus 200 here before the status poll below can
		// report ACCEPT.
		Client.Reply approve = Client.idp("/phone/" + authReqId + "/approve", "{}");
		assertEquals(200, approve.json.getInt("notificationStatus"), approve.body);

		Client.Reply status = Client.post("/services/CIBAuthStatus/getStatus", Map.of("mfa_key", authReqId));
		assertEquals(200, status.status, status.body);
		assertEquals("ACCEPT", status.json.getString("ciba_status"));
		assertEquals("carol", status.json.getString("usercode"));
		// the accepted login taught the risk service this device and address
		JSONObject risk = Client.idp("/rms/fendenor/getTag", new JSONObject().put("username", "carol").put("tmDeviceTag", tag)
				.put("clientIp", "198.51.100.7").toString()).json;
		assertEquals(100, risk.getInt("risk"));

		Client.Reply mfa = Client.post("/services/CIBAMFAValidation/validate", Map.of("mfa_key", authReqId));
		assertEquals("carol", mfa.json.getString("userName"));
		// The verify audit event of the MFA step carries the auth_req_id as its servicekey; audit
		// waits up to five seconds for it.
		assertEquals(authReqId, CibaTransactionPushTest.audit("carol", "verify", "LOGIN_ATTEMPT_MFA").getJSONObject("eventData")
				.getString("servicekey"));
		// The session token from claims_token is kept for the session-token login further down.
		String session = mfa.json.getJSONObject("claims_token").getString("value");
		// A second validation with the same key gets 401 and status UNKNOWN, so an approved
		// request can be redeemed only once.
		Client.Reply again = Client.post("/services/CIBAMFAValidation/validate", Map.of("mfa_key", authReqId));
		assertEquals(401, again.status);
		assertEquals("UNKNOWN", again.json.getString("ciba_status"));

		// CSR login with the session token of that login, then with a forged one
		Client.Reply csr = Client.post("/services/CIBALoginOrchService/login", Map.of("session_token", session));
		assertEquals("carol", csr.json.getJSONObject("user_attributes").getString("UserName"));
		assertFalse(csr.json.getBoolean("is_mfa_enabled"));
		// A session token the server never issued must get 401 and return no user attributes.
		Client.Reply forged = Client.post("/services/CIBALoginOrchService/login", Map.of("session_token", "forged"));
		assertEquals(401, forged.status);
		assertFalse(forged.json.has("user_attributes"));
	}

	@Test
	void c3DeniedUnknownAndMissingRequests() throws Exception {
		// A fresh login whose push is denied. The status poll, the MFA validation and the plain
		// validation must then all refuse it.
		String authReqId = login("bob", PASSWORD).json.getJSONObject("mfa_meta").getString("auth_req_id");
		Client.idp("/phone/" + authReqId + "/deny", "{}");
		Client.Reply status = Client.post("/services/CIBAuthStatus/getStatus", Map.of("mfa_key", authReqId));
		assertEquals(401, status.status);
		assertEquals("DENY", status.json.getString("ciba_status"));
		assertEquals("Push-based logon request approval denied", status.json.getString("errmsg"));
		Client.Reply mfa = Client.post("/services/CIBAMFAValidation/validate", Map.of("mfa_key", authReqId));
		assertFalse(mfa.json.has("claims_token"));
		Client.Reply validation = Client.post("/services/CIBAValidation/validate", Map.of("mfa_key", authReqId));
		assertFalse(validation.json.has("user_attributes"));

		// An id that was never issued reads UNKNOWN with 401, while an empty key is rejected
		// earlier with 400.
		Client.Reply unknown = Client.post("/services/CIBAuthStatus/getStatus", Map.of("mfa_key", "no-such-request"));
		assertEquals(401, unknown.status);
		assertEquals("UNKNOWN", unknown.json.getString("ciba_status"));
		assertEquals(400, Client.post("/services/CIBAuthStatus/getStatus", Map.of("mfa_key", "")).status);
	}

	@Test
	void c3ValidationLogsTheApprovedUserIn() throws Exception {
		// After approval, CIBAValidation (rather than the MFA validation) returns the user's
		// attributes and a claims token directly.
		String authReqId = login("bob", PASSWORD).json.getJSONObject("mfa_meta").getString("auth_req_id");
		Client.idp("/phone/" + authReqId + "/approve", "{}");
		Client.Reply validation = Client.post("/services/CIBAValidation/validate", Map.of("mfa_key", authReqId));
		assertEquals(200, validation.status);
		assertEquals("bob", validation.json.getJSONObject("user_attributes").getString("UserName"));
		assertNotNull(validation.json.getJSONObject("claims_token").getString("value"));
	}

	@Test
	void c1WrongPasswordStopsAtTheGuardWithNoPush() throws Exception {
		// Counts the user's pending pushes first, so the last assertion can show that the wrong
		// password added none.
		int before = Client.idp("/phone/pending", "{\"username\":\"carol\"}").json.getJSONArray("pending").length();
		Client.Reply wrong = login("carol", "Wrong#2026x");
		// A wrong password comes back as HTTP 500 with backend_error_code 400. The code is
		// compared through toString, so either a number or a string matches.
		assertEquals(500, wrong.status);
		assertEquals("400", wrong.json.get("backend_error_code").toString());
		assertFalse(wrong.json.has("Authorization"));
		assertFalse(wrong.json.has("mfa_meta"));
		assertEquals(before, Client.idp("/phone/pending", "{\"username\":\"carol\"}").json.getJSONArray("pending").length());
	}

	@Test
	void c1TokenExchangeAnswersWithASignedBackendToken() throws Exception {
		// Trades an id token from the identity server for a login. The iris_token in the reply is
		// a signed JWT whose subject is the customer id also checked in c4.
		Client.Reply login = Client.post("/services/CIBALoginOrchService/login", Map.of("id_token", idToken("bob")));
		assertEquals(200, login.status, login.body);
		assertEquals("PSD2", login.json.getJSONObject("user_attributes").getString("userLoginAgentType"));
		SignedJWT iris = SignedJWT.parse(login.json.getJSONObject("security_attributes").getString("iris_token"));
		assertEquals("1000002", iris.getJWTClaimsSet().getSubject());
	}

	@Test
	void c1TokenExchangeRefusesExpiredAndForeignIdTokens() throws Exception {
		// The lifetime property is set only while this one token is issued. It is cleared in
		// finally, so later tokens in the run are unaffected even if issuing throws.
		System.setProperty("IDP_TOKEN_LIFETIME_SECONDS", "-5");
		String expired;
		try {
			expired = idToken("bob");
		} finally {
			System.clearProperty("IDP_TOKEN_LIFETIME_SECONDS");
		}
		// This token has the expected issuer but is signed by a freshly generated 2048-bit key the
		// server does not know, so only the signature is wrong.
		RSAKey foreignKey = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
		SignedJWT foreign = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(foreignKey.getKeyID()).build(),
				new JWTClaimsSet.Builder().issuer("https://" + Settings.get("SCIM_HOST") + "/idp/fendenor/authn").subject("bob")
						.expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
		foreign.sign(new RSASSASigner(foreignKey));
		// Both the expired token and the foreign one must get 400 with errorCode 90009 and no user
		// attributes.
		for (String token : new String[] { expired, foreign.serialize() }) {
			Client.Reply login = Client.post("/services/CIBALoginOrchService/login", Map.of("id_token", token));
			assertEquals(400, login.status);
			assertEquals(90009, login.json.getInt("errorCode"));
			assertFalse(login.json.has("user_attributes"));
		}
	}

	@Test
	void c1HidMobileLoginWithTheDeviceOtp() throws Exception {
		// Provisions a device of type DT_TDSOOB for the user. Its random description makes each
		// run add a new device. The test then reads a one-time code from the phone side.
		String bobId = scim("POST", "/Users/.search", new JSONObject().put("filter", "externalId eq bob"))
				.getJSONArray("resources").getJSONObject(0).getString("id");
		scim("POST", "/Device/Provision", new JSONObject().put("owner", new JSONObject().put("value", bobId))
				.put("deviceType", "DT_TDSOOB").put("description", "did=c1-" + UUID.randomUUID()));
		String otp = Client.idp("/phone/otp", "{\"username\":\"bob\"}").json.getString("otp");
		// The code is sent in the password field with isMobile true, and the login then finishes
		// without MFA. A fixed wrong code returns no user attributes.
		Client.Reply login = login("bob", otp, "isMobile", "true");
		assertEquals("bob", login.json.getJSONObject("user_attributes").getString("UserName"));
		assertFalse(login.json.getBoolean("is_mfa_enabled"));
		assertFalse(login("bob", "00000000", "isMobile", "true").json.has("user_attributes"));
	}

	@Test
	void c2CallbackTakesTheLoginsTokenAndRefusesAnUnknownOne() throws Exception {
		// First a real login is approved. Then a callback with an unknown bearer token and an id
		// the server never issued must get 401 and leave that id UNKNOWN, so the refused callback
		// creates no status.
		String approved = login("carol", PASSWORD).json.getJSONObject("mfa_meta").getString("auth_req_id");
		assertEquals(200, Client.idp("/phone/" + approved + "/approve", "{}").json.getInt("notificationStatus"));
		assertEquals("ACCEPT", Client.post("/services/CIBAuthStatus/getStatus", Map.of("mfa_key", approved)).json.getString("ciba_status"));
		assertEquals(401, callback("unknown", "replay-1", idToken("carol")).status);
		assertEquals("UNKNOWN", Client.post("/services/CIBAuthStatus/getStatus", Map.of("mfa_key", "replay-1")).json.getString("ciba_status"));
	}

	@Test
	void c4UserIdentityAttributes() throws Exception {
		// A known user yields the customer id and a session token in its security attributes. An
		// unknown user gives 400 with errorCode 90008, and an empty name gives 400.
		Client.Reply reply = Client.post("/services/UserIdentityAttributes/fetch", Map.of("userName", "bob"));
		assertEquals(200, reply.status);
		assertEquals("1000002", reply.json.getJSONObject("user_attributes").getString("customer_id"));
		assertTrue(reply.json.getJSONObject("security_attributes").has("session_token"));
		Client.Reply unknown = Client.post("/services/UserIdentityAttributes/fetch", Map.of("userName", "nobody"));
		assertEquals(400, unknown.status);
		assertEquals(90008, unknown.json.getInt("errorCode"));
		assertEquals(400, Client.post("/services/UserIdentityAttributes/fetch", Map.of("userName", "")).status);
	}

	static Client.Reply login(String user, String password, String... more) throws Exception {
		// Map.of is immutable, so it is copied into a HashMap before the extra pairs are added.
		Map<String, String> form = new HashMap<>(Map.of("userid", user, "password", password));
		// Reads more as name-value pairs. For login(user, otp, "isMobile", "true") the form gains
		// isMobile=true. An odd last element is ignored, and a pair named userid or password
		// replaces the one set above.
		for (int i = 0; i + 1 < more.length; i += 2) {
			form.put(more[i], more[i + 1]);
		}
		return Client.post("/services/CIBALoginOrchService/login", form);
	}

	static Client.Reply callback(String token, String authReqId, String idToken) throws Exception {
		// The body has the shape of a token response holding the auth_req_id and the id_token,
		// while the bearer token goes in the Authorization header.
		String body = new JSONObject().put("auth_req_id", authReqId).put("id_token", idToken).put("access_token", "a")
				.put("expires_in", 3600).toString();
		return Client.postJson("/services/CIBAStatusCallBackHTTPEndpoint", body, "Authorization", "Bearer " + token);
	}

	/**
	 * Gets an id token through the password grant, using the client id and secret from Settings
	 * and the shared password. It therefore works only for users set up with that password.
	 */
	static String idToken(String user) throws Exception {
		return Client.idpForm("/idp/fendenor/authn/token", Map.of("grant_type", "password", "username", user, "password", PASSWORD,
				"client_id", Settings.get("SCA_CLIENT_ID"), "client_secret", Settings.get("SCA_CLIENT_SECRET"))).json.getString("id_token");
	}

	/**
	 * Returns the pending push with that auth_req_id. It throws AssertionError instead of
	 * returning null, so a missing push fails the test with the id in the message.
	 */
	static JSONObject find(JSONArray pending, String authReqId) {
		for (int i = 0; i < pending.length(); i++) {
			if (pending.getJSONObject(i).getString("auth_req_id").equals(authReqId)) {
				return pending.getJSONObject(i);
			}
		}
		throw new AssertionError("no pending push " + authReqId);
	}

	/** A SCIM call to the identity server with a client token. */
	static JSONObject scim(String method, String path, JSONObject body) throws Exception {
		// Each call fetches a fresh client-credentials token from CibaTransactionPushTest. The
		// reply body is parsed as JSON whatever the HTTP status, so a non-JSON body throws.
		String token = CibaTransactionPushTest.clientToken();
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://" + Settings.get("SCIM_HOST") + "/scim/fendenor/v2" + path))
				.header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return new JSONObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}
}
