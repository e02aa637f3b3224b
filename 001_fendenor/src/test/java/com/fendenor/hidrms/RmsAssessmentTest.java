/*
 * Drives the risk-assessment service over the host's HTTP interface and checks the step-up
 * decision it returns and the copy it leaves in the middleware result cache under a per-user key.
 * Each test posts an assessment through assess and reads the cached decision through cachedStepUp.
 * Settings that the host reads are switched as JVM system properties, and settings clears them
 * after each test so that no switch carries over into the next test.
 */
package com.fendenor.hidrms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.konylabs.middleware.api.ServicesManagerHelper;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubhost.Client;

/** R1: risk assessment with step-up (RMSAction/create over SCARmsApis/assessment). */
class RmsAssessmentTest {

	/**
	 * JUnit runs this after every test, including failed ones, so a property set before a failing
	 * assertion is still removed.
	 */
	@AfterEach
	void settings() {
		System.clearProperty("SCA_MFA");
		System.clearProperty("SCA_RISK_ASSESSMENT");
	}

	static Client.Reply assess(String user, String tag, String... headers) throws Exception {
		return Client.post("/services/RMSAction/create", Map.of("app_user_id", user, "tm_tag", tag, "client_ip", "192.0.2.1",
				"action_type", "LOGIN"), headers);
	}

	/**
	 * The key is "stepUp-" plus the user id, the same id the assessment was made for; a different
	 * prefix would make every read null and fail the equality checks.
	 */
	static Object cachedStepUp(String user) throws Exception {
		return ServicesManagerHelper.getServicesManager().getResultCache().retrieveFromCache("stepUp-" + user);
	}

	@Test
	void r1NewDeviceStepsUpKnownDeviceStepsDown() throws Exception {
		// The random id gives a user the risk service has no history for, so the first assessment
		// meets an unknown device and address.
		String user = "rms-" + UUID.randomUUID();
		Client.Reply reply = assess(user, "tag-1");
		assertEquals(200, reply.status, reply.body);
		assertEquals(user, reply.json.getString("username"));
		assertEquals(550, reply.json.getInt("risk"));
		assertEquals(5, reply.json.getInt("currentThreat"));
		assertEquals("true", reply.json.getString("stepUp"));
		assertEquals("true", cachedStepUp(user));

		// a successful login teaches the risk service the device and address
		Client.post("/services/SCARmsApis/updateSuccessLogin", Map.of("tm_action_id", reply.json.getString("tm_action_id")));
		// After updateSuccessLogin the same tag counts as known, so the expected threat falls from
		// 5 to 1 and the decision flips to step-down, both in the reply and in the cache.
		Client.Reply known = assess(user, "tag-1");
		assertEquals(1, known.json.getInt("currentThreat"));
		assertEquals("false", known.json.getString("stepUp"));
		assertEquals("false", cachedStepUp(user));
		// With SCA_MFA on, the test expects step-up again even though the device is now known.
		System.setProperty("SCA_MFA", "true");
		assertEquals("true", assess(user, "tag-1").json.getString("stepUp"));
	}

	@Test
	void r1WithoutRiskAssessmentTheMfaSettingDecides() throws Exception {
		// Risk assessment is switched off, so the reply carries no risk score and the MFA setting
		// alone gives stepUp "true".
		System.setProperty("SCA_RISK_ASSESSMENT", "false");
		System.setProperty("SCA_MFA", "true");
		Client.Reply reply = assess("rms-" + UUID.randomUUID(), "tag-1");
		assertEquals("true", reply.json.getString("stepUp"));
		assertFalse(reply.json.has("risk"));
	}

	@Test
	void r1TheLoggedInUserWinsAndAMissingUserIsAnRmsError() throws Exception {
		String admin = Client.adminToken();
		// The admin session's user is expected as username in place of the app_user_id sent, so a
		// session overrides the input.
		Client.Reply reply = assess("someone-else", "tag-1", "X-Kony-Authorization", admin);
		assertEquals("local-app-key", reply.json.getString("username"));

		// Neither app_user_id nor a session is given, so there is no user, and the expected answer
		// is HTTP 400 with errorCode 400 and a fixed message.
		Client.Reply missing = Client.post("/services/RMSAction/create", Map.of("tm_tag", "t"));
		assertEquals(400, missing.status);
		assertEquals(400, missing.json.getInt("errorCode"));
		assertEquals("Failed to get tags from RMS", missing.json.getString("errorMessage"));
	}
}
