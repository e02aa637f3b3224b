/*
 * End-to-end checks of pushes for transactions and device changes. Initiating a transaction sends
 * a phone push, caches the request under its service key and emits a request audit event.
 * Executing the transaction is held while the push is pending or denied, and goes through after
 * approval with a verify event. Audit events reach the tests through the static queue of the Audit
 * subscriber, which the audit helpers drain by polling, so each wait removes the events it skips.
 * Setup creates two SCIM users and logs each in once, and the tokens in alice and bob are shared
 * by every test.
 */
package com.fendenor.ciba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventSubscriber;
import com.konylabs.middleware.api.events.IntegrationEventSubscriber;
import com.konylabs.middleware.dataobject.Result;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubhost.Client;
import stubhost.Identity;
import stubhost.Settings;

/** C5-C8: transaction and device pushes, the verification after approval, the user-search result. */
public class CibaTransactionPushTest {
	/**
	 * The channel header value is URL-encoded JSON; tests build the mobile channel value the same
	 * way.
	 */
	static final String DESKTOP = URLEncoder.encode("{\"chnl\":\"desktop\"}", StandardCharsets.UTF_8);
	/**
	 * A monthly scheduled transfer with notes. c5 expects it to show on the phone with amount,
	 * currency, account and notes, and to be audited as
	 * RECURRING_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA.
	 */
	static final String RECURRING = "{\"toAccountNumber\":\"DE44500105\",\"transactionCurrency\":\"EUR\",\"amount\":\"250.00\","
			+ "\"transactionsNotes\":\"Rent May\",\"isScheduled\":\"1\",\"frequencyType\":\"Monthly\",\"frequencyEndDate\":\"2030-01-01\"}";
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Login tokens set once in setup and sent as X-Kony-Authorization by the tests.
	 */
	static String alice, bob;

	/** Receives the audit events that AuditEventUtil dispatches. */
	@IntegrationEventSubscriber(topics = { "/events/MAKE_TRANSFER", "/events/DEVICE_MANAGEMENT", "/events/PROFILE_UPDATE", "/events/LOGIN" })
	public static class Audit implements EventSubscriber {
		// Static, so the instance that receives events and the test methods share one queue.
		// Nothing clears it between tests, so events one test leaves unread are still there for
		// the next.
		static final BlockingQueue<JSONObject> EVENTS = new LinkedBlockingQueue<>();

		@Override
		public void onEvent(EventData eventData) {
			// The event data is parsed as JSON and only its events object is queued; data without
			// that object throws inside onEvent.
			EVENTS.add(new JSONObject(eventData.getData().toString()).getJSONObject("events"));
		}
	}

	@BeforeAll
	static void users() throws Exception {
		// One client token serves both user creations. The replies are ignored, so a user that
		// already exists does not stop setup.
		String clientToken = clientToken();
		for (String user : new String[] { "alice", "bob" }) {
			HTTP.send(HttpRequest.newBuilder(URI.create("https://" + Settings.get("SCIM_HOST") + "/scim/" + Settings.get("SCIM_TENANT") + "/v2/Users"))
					.header("Authorization", "Bearer " + clientToken).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("externalId", user).toString())).build(),
					HttpResponse.BodyHandlers.ofString());
		}
		// Each user is logged in after the create calls, and the tokens are kept for the whole
		// class.
		alice = token("alice");
		bob = token("bob");
	}

	@Test
	void c5TransferPushShowsThePaymentAndAuditsTheRequest() throws Exception {
		// The reply carries an auth_req_id for the phone push and a serviceKey under which the
		// request is cached.
		Client.Reply push = initiate(alice, "INTRA_BANK_FUND_TRANSFER_CREATE", RECURRING);
		assertEquals(200, push.status, push.body);
		JSONObject onPhone = pending("alice", push.json.getString("auth_req_id"));
		assertEquals("Payment of 250.00 EUR to DE44500105 by Alice Martin, reference Rent May|202", onPhone.getString("message"));
		assertEquals("AT_TDS", onPhone.getJSONObject("hint").getString("authpol"));
		// Reads the result cache under the serviceKey; the cached JSON must name the same
		// auth_req_id as the reply.
		JSONObject cached = new JSONObject(cache(push.json.getString("serviceKey")));
		assertEquals(push.json.getString("auth_req_id"), cached.getString("auth_req_id"));
		assertEquals("MAKE_TRANSFER", audit("alice", "request", "RECURRING_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA").getString("eventType"));
	}

	@Test
	void c7ApprovedTransferIsLetThroughAndAuditedFromItsStoredPayload() throws Exception {
		// A transfer scheduled once with an empty end date, audited as
		// SCHEDULED_OWN_ACCOUNT_TRANSFER_MFA both on request and on verify.
		Client.Reply push = initiate(bob, "TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE",
				"{\"toAccountNumber\":\"200\",\"amount\":\"10\",\"isScheduled\":\"1\",\"frequencyType\":\"Once\",\"frequencyEndDate\":\"\"}");
		// The request event is taken from the queue here, before the push is approved.
		audit("bob", "request", "SCHEDULED_OWN_ACCOUNT_TRANSFER_MFA");
		Client.Reply approve = Client.idp("/phone/" + push.json.getString("auth_req_id") + "/approve", "{}");
		assertEquals(200, approve.json.getInt("notificationStatus"), approve.body);
		// After approval, executing from the desktop channel reports EXECUTED together with the
		// original serviceName.
		Client.Reply done = execute(bob, push.json.getString("serviceKey"), DESKTOP);
		assertEquals("EXECUTED", done.json.optString("status"), done.body);
		assertEquals("TRANSFER_BETWEEN_OWN_ACCOUNT_CREATE", done.json.getString("serviceName"));
		// the verify event reads the payload back through SCAIntegrationService/getPayload
		audit("bob", "verify", "SCHEDULED_OWN_ACCOUNT_TRANSFER_MFA");
	}

	@Test
	void eachTransactionTypeHasItsMessageAndCode() throws Exception {
		// Each row holds a service name, a payload and the exact phone message, and the number
		// after the bar is the code expected for that request kind. For example, APPROVAL with
		// featureActionId CHEQUE_BOOK_REQUEST_CREATE gives the cheque message ending 205 instead
		// of the approval message ending 202. INTERNATIONAL_ACCOUNT_FUND_TRANSFER_CREATE with an
		// empty object falls back to the generic prompt.
		String[][] cases = {
				{ "RESET_PASSWORD", "", "Reset password for user alice|207" },
				{ "LOCK_CARD", "{\"cardId\":\"4111\"}", "Card Lock Card requested by Alice Martin for Card Request, reference 4111|201" },
				{ "CHANGE_PIN_CREDIT", "{\"CardAccountNumber\":\"5500\"}", "Card Pin Change requested by Alice Martin for Card Request, reference 5500|201" },
				{ "CANCEL_CARD", "{\"Action\":\"Cancel\",\"accountId\":\"A1\",\"Reason\":\"Lost\"}", "Card Cancel requested by Alice Martin for Lost, reference A1|201" },
				{ "CREATE_CHEQUE_BOOK_REQUEST", "{\"chequeIssueId\":\"CH1\"}", "Cheque New Request requested by Alice Martin, reference CH1|205" },
				{ "APPROVAL", "{\"requestId\":\"R1\"}", "Approval Approve Request by Alice Martin, reference R1|202" },
				{ "APPROVAL", "{\"requestId\":\"R2\",\"featureActionId\":\"CHEQUE_BOOK_REQUEST_CREATE\"}", "Cheque Approve Request requested by Alice Martin, reference R2|205" },
				{ "BULK_PAYMENT_REQUEST_REJECT", "{\"requestId\":\"R3\"}", "Approval Cancel Request by Alice Martin, reference R3|202" },
				{ "DIRECT_DEBIT_DELETE", "{\"directDebitId\":\"DD5\"}", "Cancel transaction requested by Alice Martin, reference DD5|208" },
				{ "BULK_PAYMENT_REQUEST_CANCEL", "{\"recordId\":\"B6\"}", "Cancel transaction requested by Alice Martin, reference B6|208" },
				{ "BULK_PAYMENT_REQUEST_SUBMIT", "{\"recordId\":\"B7\"}", "Bulk payment submitted by Alice Martin, reference B7|202" },
				{ "INTERNATIONAL_ACCOUNT_FUND_TRANSFER_UPDATE", "{\"toAccountNumber\":\"GB1\",\"transactionCurrency\":\"GBP\",\"amount\":\"5\"}",
						"Payment of 5 GBP to GB1 by Alice Martin, reference |202" },
				{ "INTERNATIONAL_ACCOUNT_FUND_TRANSFER_CREATE", "{}", "Please validate the operation" } };
		for (String[] c : cases) {
			// These pushes go straight to CIBAInitiation rather than through initiateTransaction,
			// using a serviceKey built from the service name.
			Client.Reply push = Client.post("/services/CIBAInitiation/sendPushForTransaction",
					Map.of("serviceName", c[0], "serviceKey", "key-" + c[0], "payload", c[1]), "X-Kony-Authorization", alice);
			assertEquals(200, push.status, c[0] + " " + push.body);
			assertEquals(c[2], pending("alice", push.json.getString("auth_req_id")).getString("message"), c[0]);
		}
	}

	@Test
	void aPendingPushHoldsTheTransactionOnEveryChannel() throws Exception {
		// While the push is still pending, execution answers 200 with an empty body on both the
		// desktop and the mobile channel.
		Client.Reply push = initiate(alice, "INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE", "{\"toAccountNumber\":\"9\",\"amount\":\"1\"}");
		String serviceKey = push.json.getString("serviceKey");
		Client.Reply held = execute(alice, serviceKey, DESKTOP);
		assertEquals(200, held.status, held.body);
		assertTrue(held.json.isEmpty(), "pending push must stop the desktop: " + held.body);
		String mobile = URLEncoder.encode("{\"chnl\":\"mobile\"}", StandardCharsets.UTF_8);
		assertTrue(execute(alice, serviceKey, mobile).json.isEmpty(), "a pending push also stops another channel");
	}

	@Test
	void deniedTransactionIsNotLetThrough() throws Exception {
		// After the phone-side denial, the reply must report clientapprovalstatus DENY.
		Client.Reply push = initiate(bob, "INTRA_BANK_FUND_TRANSFER_UPDATE", "{\"toAccountNumber\":\"7\",\"amount\":\"3\"}");
		audit("bob", "request", "UPDATE_ONETIME_SAMEBANK_OTHER_ACCOUNT_TRANSFER_MFA");
		Client.Reply deny = Client.idp("/phone/" + push.json.getString("auth_req_id") + "/deny", "{}");
		assertEquals("DENY", deny.json.getString("clientapprovalstatus"));
		Client.Reply done = execute(bob, push.json.getString("serviceKey"), DESKTOP);
		assertEquals(200, done.status, done.body);
		assertTrue(done.json.isEmpty(), done.body);
		// A null subtype matches any verify event of the user. If none arrives within 700 ms, the
		// denial is taken to emit no verify event.
		assertNull(audit("bob", "verify", null, 700), "no verify event for a denied push");
	}

	@Test
	void c6DevicePushShowsTheDeviceAndAuditsIt() throws Exception {
		String clientToken = clientToken();
		// Device pushes take a client-credentials access_token and a deviceId, and return
		// device_auth_req_id rather than auth_req_id.
		Client.Reply push = Client.post("/services/CIBAInitiation/sendPushForDeviceTransaction", Map.of("serviceName", "SUSPEND_DEVICE",
				"payload", "{\"friendlyName\":\"Pixel 8\"}", "deviceId", "100001", "access_token", clientToken), "X-Kony-Authorization", alice);
		String id = push.json.getString("device_auth_req_id");
		assertEquals("Suspend device Pixel 8 of Alice Martin|203", pending("alice", id).getString("message"));
		assertEquals("DEVICE_MANAGEMENT", audit("alice", "request", "SUSPEND_DEVICE_MFA").getString("eventType"));
		assertEquals(200, Client.idp("/phone/" + id + "/approve", "{}").json.getInt("notificationStatus"));
		// After approval, the cache entry under the device request id holds clientapprovalstatus
		// ACCEPT.
		assertEquals("ACCEPT", new JSONObject(cache(id)).getString("clientapprovalstatus"));

		// A phone number change sends the number and country code instead of a device, and is
		// audited as PROFILE_UPDATE.
		push = Client.post("/services/CIBAInitiation/sendPushForDeviceTransaction", Map.of("serviceName", "UPDATE_PHONE_NUMBER",
				"phoneNumber", "5550101", "phoneCountryCode", "+1", "access_token", clientToken), "X-Kony-Authorization", bob);
		assertEquals("Update phone number of Bob Keller to +1 5550101|204",
				pending("bob", push.json.getString("device_auth_req_id")).getString("message"));
		assertEquals("PROFILE_UPDATE", audit("bob", "request", "PHONE_CHANGE_MFA").getString("eventType"));
	}

	@Test
	void c8UserSearchNamesPushLoginOrUnknownUser() throws Exception {
		// A known user reports LOGON_CIBA as its authentication method. An unknown one gets
		// errorCode 90006, the message User does not exist, and no method.
		Client.Reply found = Client.post("/services/CIBASearchUser/searchUser", Map.of("userId", "alice"));
		assertEquals("LOGON_CIBA", found.json.getString("authenticationMethod"), found.body);
		assertFalse(found.json.has("errorCode"));
		Client.Reply unknown = Client.post("/services/CIBASearchUser/searchUser", Map.of("userId", "nobody"));
		assertEquals(90006, unknown.json.getInt("errorCode"), unknown.body);
		assertEquals("User does not exist", unknown.json.getString("errorMessage"));
		assertFalse(unknown.json.has("authenticationMethod"));
	}

	static String clientToken() throws Exception {
		// Client-credentials bearer token used for SCIM calls and device pushes.
		return Client.post("/services/ClientCredentials/fetchClientBearerToken", Map.of()).json.getString("access_token");
	}

	/**
	 * Builds a Result holding only userid and passes it to Identity.login; the returned string is
	 * sent as X-Kony-Authorization.
	 */
	static String token(String user) {
		Result login = new Result();
		login.addParam("userid", user);
		return Identity.login(login);
	}

	static Client.Reply initiate(String token, String serviceName, String payload) throws Exception {
		return Client.post("/services/SCAIntegrationService/initiateTransaction",
				Map.of("serviceName", serviceName, "payload", payload), "X-Kony-Authorization", token);
	}

	/**
	 * reportingParams is sent as X-Kony-ReportingParams, which names the channel the execution
	 * comes from.
	 */
	static Client.Reply execute(String token, String serviceKey, String reportingParams) throws Exception {
		return Client.post("/services/SCAIntegrationService/executeTransaction", Map.of("serviceKey", serviceKey),
				"X-Kony-Authorization", token, "X-Kony-ReportingParams", reportingParams);
	}

	/**
	 * Returns the user's pending push with that id, or throws AssertionError naming both the id
	 * and the user.
	 */
	static JSONObject pending(String user, String authReqId) throws Exception {
		JSONArray pending = Client.idp("/phone/pending", new JSONObject().put("username", user).toString()).json.getJSONArray("pending");
		for (int i = 0; i < pending.length(); i++) {
			if (pending.getJSONObject(i).getString("auth_req_id").equals(authReqId)) {
				return pending.getJSONObject(i);
			}
		}
		throw new AssertionError(authReqId + " not pending for " + user);
	}

	static String cache(String key) throws Exception {
		// Reads the platform result cache in this process; a missing key returns null rather than
		// the text null.
		Object value = ServicesManagerHelper.getServicesManager().getResultCache().retrieveFromCache(key);
		return value == null ? null : value.toString();
	}

	/** The audit event of the user in that MFA state with that subtype, arriving within the time, else null. */
	static JSONObject audit(String user, String mfaState, String eventSubType, long millis) throws Exception {
		// The deadline is taken once, so the whole search, not each poll, is limited to millis.
		long end = System.currentTimeMillis() + millis;
		// Each poll waits only for the time left. Once that is zero or negative, poll returns at
		// once, so the loop ends as soon as the queue is empty after the deadline. Any polled
		// event that does not match is removed for good: with millis 700 and an unrelated event at
		// 100 ms, that event is dropped and the wait goes on for about 600 ms more.
		for (JSONObject e; (e = Audit.EVENTS.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			// Matches on customerId and eventData.mfastate, and a null eventSubType accepts any
			// subtype. An event of that user lacking eventData makes getJSONObject throw instead
			// of being skipped.
			if (user.equals(e.optString("customerId")) && mfaState.equals(e.getJSONObject("eventData").optString("mfastate"))
					&& (eventSubType == null || eventSubType.equals(e.getString("eventSubType")))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The asserting form waits five seconds, fails when no event arrives, and also requires
	 * statusId SID_EVENT_SUCCESS.
	 */
	static JSONObject audit(String user, String mfaState, String eventSubType) throws Exception {
		JSONObject event = audit(user, mfaState, eventSubType, 5000);
		assertNotNull(event, "no " + mfaState + " " + eventSubType + " audit event for " + user);
		assertEquals("SID_EVENT_SUCCESS", event.getString("statusId"));
		return event;
	}

	@Test
	void c7PendingPushHoldsTheTransactionWithoutAChannelHeaderAndNoPushIsLeftToItsChannel() throws Exception {
		Client.Reply push = initiate(alice, "INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE", "{\"toAccountNumber\":\"8\",\"amount\":\"2\"}");
		String serviceKey = push.json.getString("serviceKey");
		// With no X-Kony-ReportingParams header at all, the pending push still holds the
		// transaction.
		Client.Reply noHeader = Client.post("/services/SCAIntegrationService/executeTransaction", Map.of("serviceKey", serviceKey),
				"X-Kony-Authorization", alice);
		assertTrue(noHeader.json.isEmpty(), noHeader.body);
		assertEquals(200, Client.idp("/phone/" + push.json.getString("auth_req_id") + "/approve", "{}").json.getInt("notificationStatus"));
		// Once the push is approved, the same serviceKey executes from the desktop channel.
		assertEquals("EXECUTED", execute(alice, serviceKey, DESKTOP).json.optString("status"));
		// a transaction that no push was sent for reaches the banking product from another channel
		String mobile = URLEncoder.encode("{\"chnl\":\"mobile\"}", StandardCharsets.UTF_8);
		assertEquals("No transaction no-push", execute(alice, "no-push", mobile).json.optString("errmsg"));
	}

	@Test
	void c5AuditEventCarriesNoSessionToken() throws Exception {
		// The request event's sessionId must be the SHA-256 hex of the session token held in the
		// token's identity, so the event never carries the raw token.
		initiate(alice, "INTER_BANK_ACCOUNT_FUND_TRANSFER_CREATE", "{\"toAccountNumber\":\"7\",\"amount\":\"3\"}");
		String sessionId = audit("alice", "request", "ONETIME_OTHER_BANK_TRANSFER_MFA").getJSONObject("eventData").getString("sessionId");
		String session = IdentityHandler.fromToken(alice).getSecurityAttributes().get("session_token").toString();
		assertEquals(DigestUtils.sha256Hex(session), sessionId);
	}
}
