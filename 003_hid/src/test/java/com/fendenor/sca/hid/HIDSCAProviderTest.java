package com.fendenor.sca.hid;

import static org.junit.jupiter.api.Assertions.*;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Event;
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
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubhost.Settings;

/** H1–H5: the provider as the host finds it, against the identity server stand-in. */
class HIDSCAProviderTest {
	static final HttpClient HTTP = HttpClient.newHttpClient();
	static SCAProviderSPI hid;
	static ProviderConnection c;

	@BeforeAll
	static void start() throws Exception {
		stubidp.IdentityServer.start();
		hid = SCAProviderSPI.findByName("HID");
		c = connect(Map.of());
	}

	/** A connection whose attributes come from the host's settings, some replaced. */
	static ProviderConnection connect(Map<String, String> changed) throws ProviderException {
		List<Attribute> attributes = hid.getInitialisationAttributes();
		attributes.forEach(a -> a.setValue(changed.getOrDefault(a.getName(), Settings.get(a.getName()))));
		return hid.getConnection(attributes, false);
	}

	static SearchCriteria by(String type, String attribute, String value) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.setResourceType(type);
		criteria.setFilters(List.of(new Filter(attribute, Filter.Operation.Equals, value)));
		return criteria;
	}

	static JSONObject scim(String method, String path, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(Settings.get("SCA_BASE_SCIM_URL") + path))
				.header("Authorization", "Bearer " + ((HIDConnection) c).getBearer(false))
				.header("Content-Type", "application/scim+json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		HttpResponse<String> reply = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new JSONObject(reply.body().isBlank() ? "{}" : reply.body()).put("httpStatus", reply.statusCode());
	}

	static JSONObject scimUser(String externalId) throws Exception {
		return scim("POST", "/Users/.search", "{\"filter\":\"externalId eq " + externalId + "\"}").getJSONArray("resources")
				.optJSONObject(0);
	}

	/** A password grant of the user with the secret: the tokens, or the error. */
	static JSONObject login(String user, String secret) throws Exception {
		Map<String, String> form = Map.of("grant_type", "password", "username", user, "password", secret, "client_id",
				Settings.get("SCA_CLIENT_ID"), "client_secret", Settings.get("SCA_CLIENT_SECRET"));
		String body = form.entrySet().stream()
				.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(Settings.get("SCA_BASE_IDP_URL") + "/authn/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body))
				.build();
		return new JSONObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	static User createUser(String externalId) throws ProviderException {
		return (User) hid.create(c, new User(null, "Ann", null, "Lee", externalId, new Status("Initiated", true, null, null), null));
	}

	static Authenticator createCode(String externalId, String code) throws ProviderException {
		Date now = new Date();
		return (Authenticator) hid.create(c,
				Authenticator.createActivationCodeType(externalId, code, now, new Date(now.getTime() + 86400000L)));
	}

	static ProviderException.ErrorCode failure(org.junit.jupiter.api.function.Executable call) {
		return assertThrows(ProviderException.class, call).getErrorCode();
	}

	static String tokenSubject(ProviderConnection connection) throws ProviderException {
		String payload = ((HIDConnection) connection).getBearer(false).split("\\.")[1];
		return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getString("sub");
	}

	@Test
	void h1ConnectsWithClientCredentialsOrCloudOrgTokenAndNamesItsCapabilities() throws Exception {
		assertInstanceOf(HIDSCAProvider.class, hid);
		assertEquals(11, hid.getInitialisationAttributes().size());
		assertEquals(Settings.get("SCA_CLIENT_ID"), tokenSubject(c));
		assertEquals(8, hid.getCapabilities().size());
		assertTrue(hid.getCapabilities().contains(Features.UserCapability.CREATE));

		// Y or Yes, any case: the org admin's password grant on top of the client token
		assertEquals(Settings.get("SCA_ORG_ADMIN_CLIENT_ID"), tokenSubject(connect(Map.of("IS_SCA_CLOUD_ORG", "yes"))));
		assertEquals(Settings.get("SCA_CLIENT_ID"), tokenSubject(connect(Map.of("IS_SCA_CLOUD_ORG", "true"))));
		assertEquals(ProviderException.ConnectionErrorCode.CONNECTION_FAILED,
				failure(() -> connect(Map.of("IS_SCA_CLOUD_ORG", "Y", "SCA_ORG_ADMIN_CLIENT_SECRET", "wrong"))));
		assertEquals(ProviderException.ConnectionErrorCode.CONNECTION_FAILED,
				failure(() -> connect(Map.of("SCA_CLIENT_SECRET", "wrong"))));
	}

	@Test
	void h2CreatesSearchesAndDeletesUsersByExternalId() throws Exception {
		User created = createUser("h2-åse");
		assertEquals("User Details Created Successfully.", created.getSuccessMessage());
		JSONObject stored = scimUser("h2-åse");
		assertEquals(created.getId(), stored.getString("id"));
		assertEquals("Ann", stored.getJSONObject("name").getString("givenName"));
		assertEquals(Settings.get("SCA_USER_GROUP_CODE"), stored.getJSONArray("groups").getJSONObject(0).getString("value"));

		assertEquals("User Already Exist.", createUser("h2-åse").getSuccessMessage());
		List<Resource> found = hid.search(c, by("urn:fendenor:iam:User", "externalId", "h2-åse"));
		assertEquals(List.of(created.getId()), found.stream().map(Resource::getId).collect(Collectors.toList()));

		hid.delete(c, by("urn:fendenor:iam:User", "externalId", "h2-åse"));
		assertNull(scimUser("h2-åse"));
		assertTrue(hid.search(c, by("urn:fendenor:iam:User", "externalId", "h2-åse")).isEmpty());
		assertEquals(ProviderException.ResourceErrorCode.RESOURCE_NOT_FOUND,
				failure(() -> hid.delete(c, by("urn:fendenor:iam:User", "externalId", "h2-åse"))));
	}

	@Test
	void h2UpdatesStatusAndDetailsWithTheConnectionOrTheCallersIdToken() throws Exception {
		createUser("h2-upd");
		SearchCriteria user = by("urn:fendenor:iam:User", "externalId", "h2-upd");
		User suspend = new User(null, null, null, null, "h2-upd", new Status(null, false, null, null), null, "SUSPEND");
		assertEquals(200, hid.update(c, suspend, user).getSuccessCode());
		assertFalse(scimUser("h2-upd").getBoolean("active"));

		// an email without a phone updates the email and keeps the names
		User details = new User(null, null, null, null, List.of(new Email("new@x.org", "work", true)), null, null, null,
				null, "h2-upd", new Status(null, true, null, null), null);
		assertEquals("User Details Updated Successfully.", hid.update(c, details, user).getSuccessMessage());
		JSONObject stored = scimUser("h2-upd");
		assertTrue(stored.getBoolean("active"));
		assertEquals("new@x.org", stored.getJSONArray("emails").getJSONObject(0).getString("value"));
		assertEquals("Lee", stored.getJSONObject("name").getString("familyName"));

		createCode("h2-upd", "Code1234");
		String idToken = login("h2-upd", "Code1234").getString("id_token");
		User channel = new User(null, null, null, null, "h2-upd", new Status(null, false, null, null), null, "SUSPEND",
				true, idToken);
		assertEquals(200, hid.update(c, channel, user).getSuccessCode());
		assertFalse(scimUser("h2-upd").getBoolean("active"));
		User badToken = new User(null, null, null, null, "h2-upd", new Status(null, true, null, null), null, "UNSUSPEND",
				true, "not-a-token");
		assertEquals(ProviderException.ResourceErrorCode.RESOURCE_ACCESS_FORBIDDEN,
				failure(() -> hid.update(c, badToken, user)));

		User missing = (User) hid.update(c, suspend, by("urn:fendenor:iam:User", "externalId", "h2-nobody"));
		assertEquals(404, missing.getErrorCode());
		assertEquals("Something Went Wrong.", missing.getErrorMessage());
	}

	@Test
	void h3CreatesReplacesUpdatesSearchesAndDeletesTheActivationCodeAuthenticator() throws Exception {
		String userId = createUser("h3-user").getId();
		Authenticator first = createCode("h3-user", "First123");
		assertEquals(userId + "." + Settings.get("SCA_ACT_CODE_AUTHENTICATOR_CODE"), first.getId());
		assertEquals(200, first.getSuccessCode());
		assertEquals(0, first.getErrorCode());
		assertEquals(0, createCode("h3-user", "Second12").getErrorCode());
		assertFalse(login("h3-user", "First123").has("access_token"));
		assertTrue(login("h3-user", "Second12").has("access_token"));
		assertEquals(ProviderException.ResourceErrorCode.RESOURCE_NOT_FOUND, failure(() -> createCode("h3-nobody", "Code1234")));

		List<Resource> found = hid.search(c, by("urn:fendenor:iam:Authenticator", "externalId", "h3-user"));
		Authenticator listed = (Authenticator) found.get(0);
		assertEquals(1, found.size());
		assertEquals(Settings.get("SCA_ACT_CODE_AUTHENTICATOR_CODE"), listed.getAuthenticatorName());
		assertEquals("h3-user", listed.getOwner());
		assertEquals("1", listed.getTotalFailureCount());
		assertEquals("1", listed.getTotalSuccessCount());
		assertEquals("ENABLED", listed.getStatus().getStatus());

		SearchCriteria byId = by("urn:fendenor:iam:Authenticator", "authenticatorId", first.getId());
		Authenticator disable = new Authenticator();
		disable.setId(first.getId());
		disable.setStatus(new Status("DISABLED", false, null));
		disable.setAttributes(List.of(new Attribute("AUTHENTICATOR_ACTION", "SUSPEND_AUTHENTICATOR")));
		Authenticator disabled = (Authenticator) hid.update(c, disable, byId);
		assertEquals("DISABLED", disabled.getStatus().getStatus());
		assertEquals("DISABLED", scim("GET", "/Authenticator/" + first.getId(), null).getJSONObject("status").getString("status"));

		disable.setAttributes(List.of(new Attribute("AUTHENTICATOR_ACTION", "reset_failure_counter")));
		assertEquals("Authenticator Reset Successful.", hid.update(c, disable, byId).getSuccessMessage());
		assertEquals("0", scim("GET", "/Authenticator/" + first.getId(), null).getJSONObject("statistics").get("totalFailed").toString());

		hid.delete(c, byId);
		assertEquals(404, scim("GET", "/Authenticator/" + first.getId(), null).getInt("httpStatus"));
		assertTrue(hid.search(c, by("urn:fendenor:iam:Authenticator", "externalId", "h3-user")).isEmpty());
		assertEquals(ProviderException.ResourceErrorCode.RESOURCE_NOT_FOUND, failure(() -> hid.delete(c, byId)));
	}

	static Authenticator deviceUpdate(String deviceId, String status) throws ProviderException {
		Authenticator device = new Authenticator();
		device.setId(deviceId);
		device.setStatus(new Status(status, false, null));
		return (Authenticator) hid.update(c, device, by("urn:fendenor:iam:Device", "authenticatorId", deviceId));
	}

	@Test
	void h4SearchesSuspendsUnsuspendsAndRevokesDevices() throws Exception {
		String userId = createUser("h4-user").getId();
		String phone = scim("POST", "/Device", "{\"externalId\":\"h4-phone\",\"owner\":{\"value\":\"" + userId + "\"}}").getString("id");
		String tablet = scim("POST", "/Device", "{\"externalId\":\"h4-tab\",\"owner\":{\"value\":\"" + userId + "\"}}").getString("id");

		List<Resource> devices = hid.search(c, by("urn:fendenor:iam:Device", "externalId", "h4-user"));
		assertEquals(List.of(phone, tablet), devices.stream().map(Resource::getId).collect(Collectors.toList()));
		assertEquals("h4-phone", ((Authenticator) devices.get(0)).getFriendlyName());
		assertEquals("ACTIVE", ((Authenticator) devices.get(0)).getStatus().getStatus());

		assertEquals("SUSPENDED", deviceUpdate(phone, "SUSPEND").getStatus().getStatus());
		assertEquals("SUSPENDED", scim("GET", "/Device/" + phone, null).getJSONObject("status").getString("status"));
		Authenticator active = deviceUpdate(phone, "unsuspend");
		assertTrue(active.getStatus().isActive());
		assertEquals("h4-user", active.getOwner());
		assertEquals("ACTIVE", scim("GET", "/Device/" + phone, null).getJSONObject("status").getString("status"));

		assertEquals("REVOKED", deviceUpdate(tablet, "REVOKE").getStatus().getStatus());
		assertEquals(404, scim("GET", "/Device/" + tablet, null).getInt("httpStatus"));
		assertEquals(1, hid.search(c, by("urn:fendenor:iam:Device", "externalId", "h4-user")).size());
		assertEquals(ProviderException.ResourceErrorCode.RESOURCE_NOT_FOUND, failure(() -> deviceUpdate("nope", "SUSPEND")));
	}

	@Test
	void h5SearchesAuditEventsOfAUserNewestFirst() throws Exception {
		createUser("h5-user");
		createCode("h5-user", "Code1234");
		SearchCriteria criteria = by("urn:fendenor:iam:Event", "externalId", "h5-user");
		criteria.setCount(20);
		List<Resource> events = hid.search(c, criteria);
		assertEquals(2, events.size());
		List<Attribute> newest = ((Event) events.get(0)).getAttributes();
		assertEquals("CREATE_AUTHENTICATOR", Attribute.getAttribute(newest, "eventAction").getValue());
		assertEquals("SUCCESS", Attribute.getAttribute(newest, "eventStatus").getValue());
		assertEquals("CREATE_USER", Attribute.getAttribute(((Event) events.get(1)).getAttributes(), "eventAction").getValue());

		criteria.setCount(1);
		criteria.setStartIndex(2);
		assertEquals(events.get(1).getId(), hid.search(c, criteria).get(0).getId());
	}
}
