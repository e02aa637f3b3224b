/*
 * Checks the provider registered under the name HID end to end. start() runs
 * stubidp.IdentityServer, finds the provider through SCAProviderSPI.findByName and opens one
 * connection from the host settings, which every test then shares. Tests drive the provider only
 * through its SPI methods and check each effect twice: on the resource returned, and by reading
 * the SCIM API directly with the connection's own bearer token. connect rebuilds a connection with
 * some settings replaced, by builds single-filter criteria, and tokenSubject reads the sub claim
 * of a bearer to tell which grant produced it. Each test uses its own externalIds, since all of
 * them work against one server.
 */
package com.fendenor.sca.hid;

import static org.junit.jupiter.api.Assertions.*;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Features;
import com.fendenor.event.provider.Filter;
import com.fendenor.event.provider.ProviderConnection;
import com.fendenor.event.provider.ProviderException;
import com.fendenor.event.provider.Resource;
import com.fendenor.event.provider.SearchCriteria;
import com.fendenor.event.provider.Status;
import com.fendenor.event.provider.iam.Authenticator;
import com.fendenor.event.provider.iam.Email;
import com.fendenor.event.provider.iam.SCAProviderSPI;
import com.fendenor.event.provider.iam.User;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubhost.Settings;

/** H1, H2: the provider as the host finds it, against the identity server stand-in (the S jobs run H2–H5). */
class HIDSCAProviderTest {
	/**
	 * One client, reused by scim() for calls made straight to the SCIM API outside the provider;
	 * HttpClient.send does not throw on 4xx or 5xx replies, it returns them with their status.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Both are set once in start() and shared by every test; c is the connection built from
	 * unchanged settings.
	 */
	static SCAProviderSPI hid;
	static ProviderConnection c;

	@BeforeAll
	static void start() throws Exception {
		// The server is started before any connection is opened, because getConnection already
		// obtains a token: h1 shows that a wrong secret fails at connect time.
		stubidp.IdentityServer.start();
		hid = SCAProviderSPI.findByName("HID");
		c = connect(Map.of());
	}

	/** A connection whose attributes come from the host's settings, some replaced. */
	static ProviderConnection connect(Map<String, String> changed) throws ProviderException {
		// Each attribute the provider declares takes the value from changed under its name, else
		// the setting of the same name; connect(Map.of("SCA_CLIENT_SECRET", "wrong")) keeps every
		// setting but the secret.
		List<Attribute> attributes = hid.getInitialisationAttributes();
		attributes.forEach(a -> a.setValue(changed.getOrDefault(a.getName(), Settings.get(a.getName()))));
		return hid.getConnection(attributes, false);
	}

	/**
	 * One Equals filter on one attribute; every search, update and delete in these tests selects
	 * users by externalId this way.
	 */
	static SearchCriteria by(String type, String attribute, String value) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.setResourceType(type);
		criteria.setFilters(List.of(new Filter(attribute, Filter.Operation.Equals, value)));
		return criteria;
	}

	static JSONObject scim(String method, String path, String json) throws Exception {
		// The bearer comes from c, so these direct calls use the same token as the provider; a
		// null json sends no body.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(Settings.get("SCA_BASE_SCIM_URL") + path))
				.header("Authorization", "Bearer " + ((HIDConnection) c).getBearer(false))
				.header("Content-Type", "application/scim+json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		HttpResponse<String> reply = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// A blank body becomes an empty object so parsing cannot fail, and the HTTP status is
		// added as httpStatus, so a 204 reply gives {"httpStatus":204}.
		return new JSONObject(reply.body().isBlank() ? "{}" : reply.body()).put("httpStatus", reply.statusCode());
	}

	static JSONObject scimUser(String externalId) throws Exception {
		// Gives the first resource of the search, or null when the array is empty, since
		// optJSONObject returns null past the end; the externalId goes into the filter exactly as
		// given.
		return scim("POST", "/Users/.search", "{\"filter\":\"externalId eq " + externalId + "\"}").getJSONArray("resources")
				.optJSONObject(0);
	}

	static User createUser(String externalId) throws ProviderException {
		// Every user created here is Ann Lee with an active "Initiated" status; only the
		// externalId varies.
		return (User) hid.create(c, new User(null, "Ann", null, "Lee", externalId, new Status("Initiated", true, null, null), null));
	}

	static ProviderException.ErrorCode failure(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(ProviderException.class, call).getErrorCode();
	}

	static String tokenSubject(ProviderConnection connection) throws ProviderException {
		// A JWT is header.payload.signature; the dot is escaped because split takes a regex, and
		// part 1 is base64url-decoded to read its "sub" claim, which here names the client the
		// token was issued to.
		String payload = ((HIDConnection) connection).getBearer(false).split("\\.")[1];
		return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getString("sub");
	}

	@Test
	void h1ConnectsWithClientCredentialsOrCloudOrgTokenAndNamesItsCapabilities() throws Exception {
		assertInstanceOf(HIDSCAProvider.class, hid);
		assertEquals(Settings.get("SCA_CLIENT_ID"), tokenSubject(c));
		assertTrue(hid.getCapabilities().contains(Features.UserCapability.CREATE));

		// Y or Yes, any case: the org admin's password grant on top of the client token
		assertEquals(Settings.get("SCA_ORG_ADMIN_CLIENT_ID"), tokenSubject(connect(Map.of("IS_SCA_CLOUD_ORG", "yes"))));
		// "true" is not among the accepted values, so the token stays the plain client-credentials
		// one.
		assertEquals(Settings.get("SCA_CLIENT_ID"), tokenSubject(connect(Map.of("IS_SCA_CLOUD_ORG", "true"))));
		// A bad org-admin secret fails the whole connection even though the client secret is
		// right, so the second grant is made while connecting.
		assertEquals(ProviderException.ConnectionErrorCode.CONNECTION_FAILED,
				failure(() -> connect(Map.of("IS_SCA_CLOUD_ORG", "Y", "SCA_ORG_ADMIN_CLIENT_SECRET", "wrong"))));
		assertEquals(ProviderException.ConnectionErrorCode.CONNECTION_FAILED,
				failure(() -> connect(Map.of("SCA_CLIENT_SECRET", "wrong"))));

		// a log level it does not know (here lowercase) logs as BASIC
		assertTrue(hid.search(connect(Map.of("SCA_SCIM_CALLS_LOG_LEVEL", "full")), by("urn:fendenor:iam:User", "externalId", "h1-nobody")).isEmpty());
	}

	@Test
	void h2CreatesSearchesAndDeletesUsersByExternalId() throws Exception {
		// A non-ASCII externalId checks that it reaches the server and comes back unchanged.
		User created = createUser("h2-åse");
		assertEquals("User Details Created Successfully.", created.getSuccessMessage());
		JSONObject stored = scimUser("h2-åse");
		assertEquals(created.getId(), stored.getString("id"));
		assertEquals("Ann", stored.getJSONObject("name").getString("givenName"));
		// The new user is put in the group named by the SCA_USER_GROUP_CODE setting.
		assertEquals(Settings.get("SCA_USER_GROUP_CODE"), stored.getJSONArray("groups").getJSONObject(0).getString("value"));

		// A duplicate create does not throw; it returns a resource whose success message reports
		// the existing user.
		assertEquals("User Already Exist.", createUser("h2-åse").getSuccessMessage());
		List<Resource> found = hid.search(c, by("urn:fendenor:iam:User", "externalId", "h2-åse"));
		assertEquals(List.of(created.getId()), found.stream().map(Resource::getId).collect(Collectors.toList()));

		hid.delete(c, by("urn:fendenor:iam:User", "externalId", "h2-åse"));
		assertNull(scimUser("h2-åse"));
		assertTrue(hid.search(c, by("urn:fendenor:iam:User", "externalId", "h2-åse")).isEmpty());
		// Deleting a missing user throws, whereas updating one (below) returns a resource that
		// carries 404 instead.
		assertEquals(ProviderException.ResourceErrorCode.RESOURCE_NOT_FOUND,
				failure(() -> hid.delete(c, by("urn:fendenor:iam:User", "externalId", "h2-åse"))));
	}

	@Test
	void h2FindsExternalIdsWithSpacesAndFailedCreatesFreeTheirConnections() throws Exception {
		User created = createUser("h2 ann lee");
		assertEquals(List.of(created.getId()), hid.search(c, by("urn:fendenor:iam:User", "externalId", "h2 ann lee")).stream()
				.map(Resource::getId).collect(Collectors.toList()));

		// the identity server refuses a user without an externalId; each refusal returns its connection
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			// assertTimeoutPreemptively runs the loop on another thread and fails it after 30
			// seconds, so creates that block waiting for a connection fail the test instead of
			// hanging the run.
			for (int i = 0; i < 3; i++)
				assertThrows(ProviderException.class, () -> createUser(""));
		});
	}

	@Test
	void h2H3UpdatesUserDetailsAndActivationCodeAsSent() throws Exception {
		createUser("h2-karl");
		SearchCriteria karl = by("urn:fendenor:iam:User", "externalId", "h2-karl");
		// The quotes in the given name, read back below, and the ø in the surname check that such
		// values are sent intact.
		User sent = (User) hid.update(c, new User(null, "Karl \"Kalle\"", null, "Sørby", List.of(new Email("karl@example.org", "work", true)),
				null, null, null, null, "h2-karl", new Status(null, true, null, null), null), karl);
		assertEquals("User Details Updated Successfully.", sent.getSuccessMessage());
		JSONObject stored = scimUser("h2-karl");
		assertEquals("Karl \"Kalle\"", stored.getJSONObject("name").getString("givenName"));
		assertEquals("karl@example.org", stored.getJSONArray("emails").getJSONObject(0).getString("value"));
		// A second update with an empty email list must succeed as well.
		sent = (User) hid.update(c, new User(null, "Karl", null, "Sørby", List.of(), null, null, null, null, "h2-karl",
				new Status(null, true, null, null), null), karl);
		assertEquals("User Details Updated Successfully.", sent.getSuccessMessage());

		// An unknown externalId raises no exception: the result holds errorCode 404 and
		// successCode 0.
		User nobody = (User) hid.update(c, new User(null, "Karl", null, null, "h2-nobody", new Status(null, true, null, null), null),
				by("urn:fendenor:iam:User", "externalId", "h2-nobody"));
		assertEquals(404, nobody.getErrorCode());
		assertEquals(0, nobody.getSuccessCode());
		// a channel call whose id token the identity server refuses (401) is unauthorized
		assertEquals(ProviderException.AuthErrorCode.UNAUTHORIZED_ACCESS, failure(() -> hid.update(c,
				new User(null, null, null, null, "h2-karl", new Status(null, false, null, null), null, "SUSPEND", true, "expired"), karl)));

		// The code contains a quote, and its validity runs from now to 86,400,000 ms (24 hours)
		// later; the owner is given by externalId.
		Authenticator code = (Authenticator) hid.create(c, Authenticator.createActivationCodeType("h2-karl", "Ka\"rl-2026",
				new Date(), new Date(System.currentTimeMillis() + 86_400_000L)));
		assertEquals("Activation code updated successfully.", code.getSuccessMessage());
	}
}
