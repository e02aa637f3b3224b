// Stand-in for the identity server (OAuth/OIDC tokens, SCIM users/authenticators/devices, device provisioning,
// push approval (CIBA), audit records and risk scoring) that the parts talk to. HTTPS on localhost, state in memory.
package stubidp;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdentityServer {

	static class User {
		String id, externalId, created, modified;
		boolean active = true;
		JSONObject name = new JSONObject();
		JSONArray emails = new JSONArray(), phones = new JSONArray(), groups = new JSONArray();
	}

	static class Auth {
		String id, ownerId, policy, status = "ENABLED", start, expiry, secret, created, modified;
		String lastOk = "", lastKo = "", lastOkChannel = "", lastKoChannel = "";
		int consFail, consOk, totFail, totOk, maxUsages;
	}

	static class Device {
		String id, externalId, type, friendlyName, status = "ACTIVE", ownerId = "", lastOwnerId = "", created, modified, start, expiry;
		String seed, callbackUrl, notifToken;
	}

	static class Ciba {
		String id, userId, clientId, notifToken, message, state = "PENDING", usercode, scope;
		JSONObject hint;
		long expires;
	}

	static final String ERROR_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:Error";
	static final String LIST_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
	static final Pattern FILTER = Pattern.compile("([\\w.]+)\\s+eq\\s+(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S*))\\s*$");

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Auth> auths = new LinkedHashMap<>();
	static final Map<String, Device> devices = new LinkedHashMap<>();
	static final Map<String, Ciba> cibas = new LinkedHashMap<>();
	static final List<JSONObject> audit = new ArrayList<>();
	static final Map<String, Integer> riskFailures = new HashMap<>();
	static final Map<String, List<String>> riskDevices = new HashMap<>();
	static final Map<String, java.util.Set<String>> knownIps = new HashMap<>();
	static final Map<String, RiskAction> riskActions = new HashMap<>();
	static final Properties settings = new Properties();
	static RSAKey signingKey;
	static HttpsServer server;
	static int port;
	static String tenant;
	static long seq;

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			loadSettings();
			port = Integer.parseInt(settings.getProperty("IDP_PORT", "9443"));
			tenant = settings.getProperty("SCIM_TENANT", "fendenor");
			signingKey = new RSAKeyGenerator(2048).keyUse(KeyUse.SIGNATURE).keyID(UUID.randomUUID().toString()).generate();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = keyStore()) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", port), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", IdentityServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-idp");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (Exception e) {
			throw new IllegalStateException("identity server stand-in did not start", e);
		}
	}

	static InputStream keyStore() throws Exception {
		return IdentityServer.class.getResourceAsStream("/localhost.p12");
	}

	static void loadSettings() {
		for (String k : stubhost.Settings.keys())
			settings.setProperty(k, stubhost.Settings.get(k));
	}

	// ---------------------------------------------------------------- dispatch

	static class Reply extends RuntimeException {
		final int status;
		final JSONObject body;

		Reply(int status, JSONObject body) {
			super(null, null, false, false);
			this.status = status;
			this.body = body;
		}
	}

	static void handle(HttpExchange ex) {
		int status = 200;
		Object body;
		try {
			body = route(ex);
			if (body == null)
				status = 204;
			else if (body instanceof Reply) {
				status = ((Reply) body).status;
				body = ((Reply) body).body;
			}
		} catch (Reply r) {
			status = r.status;
			body = r.body;
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = new JSONObject().put("error", "server_error").put("error_description", String.valueOf(e));
		}
		try {
			byte[] out = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.startsWith("/scim/") ? "application/scim+json" : "application/json");
			ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
			if (status != 204)
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static Object route(HttpExchange ex) throws Exception {
		String m = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		String idp = "/idp/" + tenant + "/authn", scim = "/scim/" + tenant + "/v2";
		Matcher decision = Pattern.compile("/phone/([^/]+)/(approve|deny)").matcher(path);
		if (decision.matches() && m.equals("POST"))
			return phoneDecision(decision.group(1), decision.group(2).equals("approve") ? "ACCEPT" : "DENY");
		synchronized (IdentityServer.class) {
			if (path.startsWith(idp)) {
				String p = path.substring(idp.length());
				if (p.equals("/token") && m.equals("POST"))
					return token(ex, form(body));
				if (p.equals("/.well-known/openid-configuration"))
					return discovery();
				if (p.equals("/jwks"))
					return new JSONObject(new JWKSet(signingKey.toPublicJWK()).toJSONObject());
				if (p.equals("/bc-authorize") && m.equals("POST"))
					return backchannel(ex, formOrJson(ex, body));
				if (p.equals("/userinfo"))
					return userinfo(ex);
			} else if (path.startsWith(scim)) {
				String p = path.substring(scim.length());
				JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
				String caller = bearer(ex);
				return scim(m, p, in, caller);
			} else if (path.startsWith("/phone/")) {
				return phone(m, path.substring(7), formOrJson(ex, body));
			} else if (path.startsWith("/rms/")) {
				return rms(path.substring(5), formOrJson(ex, body));
			}
		}
		throw new Reply(404, scimError(404, "No such endpoint: " + m + " " + path));
	}

	static Object scim(String m, String p, JSONObject in, String caller) throws Exception {
		String[] seg = p.substring(1).split("/");
		String kind = seg[0], id = seg.length > 1 ? URLDecoder.decode(seg[1], "UTF-8") : null;
		switch (kind) {
		case "Users":
			if (id == null && m.equals("POST"))
				return createUser(in, caller);
			if (".search".equals(id) && m.equals("POST"))
				return searchUsers(in.optString("filter"));
			// A GET on /Users with a filter in the query, which SCIM also defines for searching,
			// arrives here with a null id and answers 404, because route passes on only the path.
			// Searching works only through POST .search, and a PATCH on an existing user also ends
			// in 404.
			User u = users.get(id);
			if (u == null)
				throw new Reply(404, scimError(404, "User " + id + " not found"));
			if (m.equals("GET"))
				return userJson(u);
			if (m.equals("PUT"))
				return updateUser(u, in, caller);
			if (m.equals("DELETE"))
				return deleteUser(u, caller);
			break;
		case "Authenticator":
			if (id == null && m.equals("POST"))
				return createAuth(in, caller);
			if (".search".equals(id) && m.equals("POST"))
				return searchAuths(in.optString("filter"));
			Auth a = auths.get(id);
			if (a == null)
				throw new Reply(404, scimError(404, "Authenticator " + id + " not found"));
			if (m.equals("GET"))
				return authJson(a);
			if (m.equals("PUT"))
				return updateAuth(a, in, caller);
			if (m.equals("POST"))
				return authAction(a, in, caller);
			if (m.equals("DELETE")) {
				auths.remove(id);
				record("DELETE_AUTHENTICATOR", users.get(a.ownerId), "SUCCESS", a.id, caller, null);
				return null;
			}
			break;
		case "Device":
			if (id == null && m.equals("POST"))
				return createDevice(in, caller);
			if ("Provision".equals(id) && m.equals("POST"))
				return provision(in, caller);
			Device d = devices.get(id);
			if (d == null)
				throw new Reply(404, scimError(404, "Device " + id + " not found"));
			if (m.equals("GET"))
				return deviceJson(d);
			if (m.equals("PUT"))
				return updateDevice(d, in, caller);
			if (m.equals("DELETE")) {
				devices.remove(id);
				record("DELETE_DEVICE", users.get(d.ownerId.isEmpty() ? d.lastOwnerId : d.ownerId), "SUCCESS", d.id, caller, null);
				return null;
			}
			break;
		case "AuditRecords":
			if (".search".equals(id))
				return searchAudit(in);
			break;
		case "PasswordPolicy":
			return passwordPolicy(id);
		}
		throw new Reply(404, scimError(404, "No such endpoint: " + m + " " + p));
	}

	// ---------------------------------------------------------------- SCIM users

	static Object createUser(JSONObject in, String caller) {
		String ext = in.optString("externalId", in.optString("userName"));
		if (ext.isBlank())
			throw new Reply(400, scimError(400, "externalId is required"));
		if (findUser(ext) != null)
			throw new Reply(409, scimError(409, "User " + ext + " already exists"));
		User u = new User();
		u.id = String.valueOf(1000 + (++seq));
		u.externalId = ext;
		u.created = u.modified = now();
		u.active = in.optBoolean("active", true);
		applyUser(u, in);
		users.put(u.id, u);
		record("CREATE_USER", u, "SUCCESS", u.id, caller, null);
		return new Reply(201, userJson(u));
	}

	// Stores the keys sent, as sent.
	static void applyUser(User u, JSONObject in) {
		if (in.has("active"))
			u.active = in.getBoolean("active");
		JSONObject name = in.optJSONObject("name");
		if (name != null)
			for (String k : name.keySet())
				u.name.put(k, name.get(k));
		if (in.has("emails"))
			u.emails = in.getJSONArray("emails");
		if (in.has("phoneNumbers"))
			u.phones = in.getJSONArray("phoneNumbers");
		if (in.has("groups"))
			u.groups = in.getJSONArray("groups");
		u.modified = now();
	}

	static Object updateUser(User u, JSONObject in, String caller) {
		boolean wasActive = u.active;
		applyUser(u, in);
		String action = wasActive != u.active ? (u.active ? "ENABLE_USER" : "DISABLE_USER") : "UPDATE_USER";
		record(action, u, "SUCCESS", u.id, caller, null);
		return userJson(u);
	}

	static Object deleteUser(User u, String caller) {
		users.remove(u.id);
		auths.values().removeIf(a -> a.ownerId.equals(u.id));
		devices.values().forEach(d -> {
			if (d.ownerId.equals(u.id))
				d.ownerId = "";
		});
		record("DELETE_USER", u, "SUCCESS", u.id, caller, null);
		return null;
	}

	static User findUser(String externalId) {
		for (User u : users.values())
			if (u.externalId.equalsIgnoreCase(externalId))
				return u;
		return null;
	}

	static JSONObject searchUsers(String filter) {
		List<JSONObject> found = new ArrayList<>();
		String[] f = parseFilter(filter);
		for (User u : users.values()) {
			// Only the attributes id, userName and externalId can select users; a filter on any
			// other attribute matches none. The startIndex and count paging that SCIM defines for
			// searches is not read here, so every match comes back in one page that starts at 1.
			String v = f == null ? null : f[0].equals("id") ? u.id : f[0].equals("userName") || f[0].equals("externalId") ? u.externalId : null;
			if (f == null || (v != null && v.equalsIgnoreCase(f[1])))
				found.add(userJson(u));
		}
		return list(found, 1, found.size());
	}

	static JSONObject userJson(User u) {
		JSONArray as = new JSONArray(), ds = new JSONArray();
		for (Auth a : auths.values())
			if (a.ownerId.equals(u.id))
				as.put(new JSONObject().put("display", a.policy).put("value", a.id).put("$ref", "/Authenticator/" + a.id).put("@ref", "/Authenticator/" + a.id));
		for (Device d : devices.values())
			if (d.ownerId.equals(u.id))
				ds.put(new JSONObject().put("display", d.externalId).put("value", d.id).put("$ref", "/Device/" + d.id).put("@ref", "/Device/" + d.id));
		return new JSONObject()
				.put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:User").put("urn:hid:scim:api:idp:2.0:UserAttribute")
						.put("urn:hid:scim:api:idp:2.0:UserAuthenticator").put("urn:hid:scim:api:idp:2.0:UserDevice"))
				.put("id", u.id).put("externalId", u.externalId).put("userName", u.externalId).put("userType", "User")
				.put("active", u.active).put("name", u.name).put("emails", u.emails).put("phoneNumbers", u.phones).put("groups", u.groups)
				.put("meta", meta("User", u.id, u.created, u.modified))
				.put("urn:hid:scim:api:idp:2.0:UserAuthenticator", new JSONObject().put("authenticators", as))
				.put("urn:hid:scim:api:idp:2.0:UserDevice", new JSONObject().put("devices", ds));
	}

	// ---------------------------------------------------------------- SCIM authenticators

	static Object createAuth(JSONObject in, String caller) {
		String ownerId = in.optJSONObject("owner") == null ? "" : in.getJSONObject("owner").optString("value");
		User u = users.get(ownerId);
		if (u == null)
			u = findUser(ownerId);
		if (u == null)
			throw new Reply(404, scimError(404, "Owner " + ownerId + " not found"));
		String policy = in.optJSONObject("policy") == null ? "" : in.getJSONObject("policy").optString("value");
		if (policy.isBlank())
			throw new Reply(400, scimError(400, "policy.value is required"));
		String id = u.id + "." + policy;
		if (auths.containsKey(id))
			throw new Reply(409, scimError(409, "Authenticator " + id + " already exists"));
		Auth a = new Auth();
		a.id = id;
		a.ownerId = u.id;
		a.policy = policy;
		a.created = a.modified = now();
		JSONObject st = in.optJSONObject("status");
		a.status = st == null ? "ENABLED" : st.optString("status", "ENABLED");
		a.start = date(st == null ? null : st.optString("startDate", null), ZonedDateTime.now(ZoneOffset.UTC));
		a.expiry = date(st == null ? null : st.optString("expiryDate", null), ZonedDateTime.now(ZoneOffset.UTC).plusYears(1));
		JSONObject pw = in.optJSONObject("urn:hid:scim:api:idp:2.0:Password");
		a.secret = pw == null ? null : pw.optString("password", null);
		String breach = policyBreach(policy, a.secret, u.externalId);
		if (breach != null)
			throw new Reply(400, scimError(400, breach));
		a.maxUsages = isActivationPolicy(policy) ? 1 : 0;
		auths.put(id, a);
		record("CREATE_AUTHENTICATOR", u, "SUCCESS", a.id, caller, null);
		return new Reply(201, authJson(a));
	}

	static Object updateAuth(Auth a, JSONObject in, String caller) {
		JSONObject st = in.optJSONObject("status");
		if (st != null && st.has("status"))
			a.status = st.getString("status").toUpperCase();
		if (st != null && st.has("expiryDate"))
			a.expiry = date(st.getString("expiryDate"), ZonedDateTime.now(ZoneOffset.UTC).plusYears(1));
		JSONObject pw = in.optJSONObject("urn:hid:scim:api:idp:2.0:Password");
		if (pw != null && pw.has("password")) {
			User owner = users.get(a.ownerId);
			String breach = policyBreach(a.policy, pw.getString("password"), owner == null ? null : owner.externalId);
			if (breach != null)
				throw new Reply(400, scimError(400, breach));
			a.secret = pw.getString("password");
			a.consFail = 0;
			a.consOk = 0;
			a.totOk = 0; // a new secret is unused (an activation code allows one use)
		}
		a.modified = now();
		record("UPDATE_AUTHENTICATOR", users.get(a.ownerId), "SUCCESS", a.id + " " + a.status, caller, null);
		return authJson(a);
	}

	static Object authAction(Auth a, JSONObject in, String caller) {
		JSONObject act = in.optJSONObject("urn:hid:scim:api:idp:2.0:Action");
		String action = act == null ? "" : act.optString("action");
		if (!action.equalsIgnoreCase("RESET"))
			throw new Reply(400, scimError(400, "Unknown action " + action));
		a.consFail = 0;
		a.totFail = 0;
		if (a.status.equals("LOCKED"))
			a.status = "ENABLED";
		a.modified = now();
		record("RESET_AUTHENTICATOR", users.get(a.ownerId), "SUCCESS", a.id, caller, null);
		return authJson(a);
	}

	static JSONObject searchAuths(String filter) {
		String[] f = parseFilter(filter);
		List<JSONObject> found = new ArrayList<>();
		for (Auth a : auths.values()) {
			User u = users.get(a.ownerId);
			// The attribute name in the filter is not checked. Any "attr eq value" selects the
			// authenticators whose owner's externalId equals the value. For example, "id eq
			// 1001.AT_CUSTPW" finds nothing unless some user's externalId is that string, whereas
			// SCIM compares the named attribute.
			if (f == null || f[1].equalsIgnoreCase(u == null ? "" : u.externalId))
				found.add(authJson(a));
		}
		return list(found, 1, found.size());
	}

	static boolean authActive(Auth a) {
		Instant now = Instant.now();
		return a.status.equals("ENABLED") && !now.isBefore(ZonedDateTime.parse(a.start).toInstant())
				&& now.isBefore(ZonedDateTime.parse(a.expiry).toInstant()) && (a.maxUsages == 0 || a.totOk < a.maxUsages);
	}

	static boolean isActivationPolicy(String policy) {
		String act = settings.getProperty("SCA_ACT_CODE_AUTHENTICATOR_CODE", "AT_CUSTACT");
		return policy.equalsIgnoreCase(act) || policy.toUpperCase().contains("ACT");
	}

	static JSONObject authJson(Auth a) {
		User u = users.get(a.ownerId);
		String ext = u == null ? "" : u.externalId;
		JSONObject stats = new JSONObject().put("consecutiveFailed", String.valueOf(a.consFail)).put("consecutiveSuccess", String.valueOf(a.consOk))
				.put("totalFailed", String.valueOf(a.totFail)).put("totalSuccess", String.valueOf(a.totOk))
				.put("maximumNumberOfUsages", String.valueOf(a.maxUsages));
		if (!a.lastOk.isEmpty())
			stats.put("lastSuccessfulDate", a.lastOk).put("lastSuccessfulChannel", a.lastOkChannel);
		if (!a.lastKo.isEmpty())
			stats.put("lastUnsuccessfulDate", a.lastKo).put("lastUnsuccessfulChannel", a.lastKoChannel);
		return new JSONObject().put("schemas", new JSONArray().put("urn:hid:scim:api:idp:2.0:Authenticator"))
				.put("id", a.id).put("externalId", ext)
				.put("policy", new JSONObject().put("value", a.policy).put("display", a.policy))
				.put("status", new JSONObject().put("status", a.status).put("active", authActive(a)).put("startDate", a.start).put("expiryDate", a.expiry))
				.put("owner", new JSONObject().put("value", a.ownerId).put("display", ext).put("$ref", "/Users/" + a.ownerId))
				.put("statistics", stats)
				.put("meta", meta("Authenticator", a.id, a.created, a.modified));
	}

	// ---------------------------------------------------------------- SCIM devices

	static Device newDevice(String externalId, String type, String ownerId) {
		Device d = new Device();
		d.id = String.valueOf(100000 + (++seq));
		d.externalId = externalId == null || externalId.isBlank() ? "dev-" + d.id : externalId;
		d.type = type == null || type.isBlank() ? settings.getProperty("SCA_DEVICE_TYPE_CODE", "DT_TDSOOB") : type;
		d.friendlyName = d.externalId;
		d.ownerId = ownerId == null ? "" : ownerId;
		d.created = d.modified = d.start = now();
		d.expiry = ZonedDateTime.now(ZoneOffset.UTC).plusYears(5).truncatedTo(ChronoUnit.SECONDS).format(ISO);
		devices.put(d.id, d);
		return d;
	}

	static Object createDevice(JSONObject in, String caller) {
		String owner = in.optJSONObject("owner") == null ? "" : in.getJSONObject("owner").optString("value");
		if (!owner.isEmpty() && !users.containsKey(owner))
			throw new Reply(404, scimError(404, "Owner " + owner + " not found"));
		for (Device d : devices.values())
			if (d.externalId.equals(in.optString("externalId")) && !in.optString("externalId").isEmpty())
				throw new Reply(409, scimError(409, "Device " + d.externalId + " already exists"));
		Device d = newDevice(in.optString("externalId"), in.optString("type"), owner);
		if (in.has("friendlyName"))
			d.friendlyName = in.getString("friendlyName");
		JSONObject st = in.optJSONObject("status");
		if (st != null && st.has("status"))
			d.status = st.getString("status").toUpperCase();
		if (st != null) {
			d.start = date(st.optString("startDate", null), ZonedDateTime.parse(d.start));
			d.expiry = date(st.optString("expiryDate", null), ZonedDateTime.parse(d.expiry));
		}
		record("CREATE_DEVICE", users.get(d.ownerId), "SUCCESS", d.id, caller, null);
		return new Reply(201, deviceJson(d));
	}

	static Object updateDevice(Device d, JSONObject in, String caller) {
		JSONObject owner = in.optJSONObject("owner");
		String action = "UPDATE_DEVICE";
		if (owner != null && owner.has("value")) {
			String o = owner.getString("value");
			if (!o.isEmpty() && !users.containsKey(o) && findUser(o) != null)
				o = findUser(o).id;
			if (!o.isEmpty() && !users.containsKey(o))
				throw new Reply(404, scimError(404, "Owner " + o + " not found"));
			action = o.isEmpty() ? "UNASSIGN_DEVICE" : o.equals(d.ownerId) ? action : "ASSIGN_DEVICE";
			User before = users.get(d.ownerId);
			if (!d.ownerId.isEmpty())
				d.lastOwnerId = d.ownerId;
			d.ownerId = o;
			if (o.isEmpty() && before != null) {
				record(action, before, "SUCCESS", d.id, caller, null);
				action = null;
			}
		}
		JSONObject st = in.optJSONObject("status");
		if (st != null && st.has("status")) {
			String s = st.getString("status").toUpperCase();
			if (!List.of("ACTIVE", "SUSPENDED", "PENDING", "REVOKED", "LOCKED").contains(s))
				throw new Reply(400, scimError(400, "Unknown device status " + s));
			d.status = s;
			if (action != null)
				action = s.equals("SUSPENDED") ? "SUSPEND_DEVICE" : s.equals("ACTIVE") ? "UNSUSPEND_DEVICE" : action;
		}
		if (in.has("friendlyName"))
			d.friendlyName = in.getString("friendlyName");
		d.modified = now();
		if (action != null)
			record(action, users.get(d.ownerId), "SUCCESS", d.id + " " + d.status, caller, null);
		return deviceJson(d);
	}

	static JSONObject deviceJson(Device d) {
		User u = users.get(d.ownerId);
		return new JSONObject().put("schemas", new JSONArray().put("urn:hid:scim:api:idp:2.0:Device"))
				.put("id", d.id).put("externalId", d.externalId).put("type", d.type).put("friendlyName", d.friendlyName)
				.put("status", new JSONObject().put("status", d.status).put("active", d.status.equals("ACTIVE")).put("startDate", d.start).put("expiryDate", d.expiry))
				.put("owner", new JSONObject().put("type", "User").put("value", d.ownerId).put("display", u == null ? "" : u.externalId)
						.put("$ref", u == null ? "" : "/Users/" + u.id))
				.put("meta", meta("Device", d.id, d.created, d.modified));
	}

	// ---------------------------------------------------------------- audit

	static void record(String action, User target, String result, String response, String caller, String method) {
		JSONObject r = new JSONObject().put("schemas", new JSONArray().put("urn:hid:scim:api:idp:2.0:AuditRecord"))
				.put("id", String.valueOf(++seq)).put("created", now())
				.put("action", new JSONObject().put("actionName", action)
						.put("actionParameters", new JSONObject().put("CHC", caller == null ? "CH_DIRECT" : caller)))
				.put("result", result).put("returnValue", new JSONObject().put("response", response == null ? "" : response))
				.put("targetUserId", new JSONObject().put("id", target == null ? "" : target.externalId)
						.put("session", new JSONObject().put("authenticationMethod", method == null ? "" : method)));
		audit.add(r);
	}

	static JSONObject searchAudit(JSONObject in) {
		String[] f = parseFilter(in.optString("filter"));
		List<JSONObject> found = new ArrayList<>();
		for (int i = audit.size() - 1; i >= 0; i--) {
			JSONObject r = audit.get(i);
			// As in searchAuths, only the filter value is compared, against the target user's
			// externalId, whatever attribute the filter names. The records are read backwards, so
			// the newest comes first.
			if (f == null || r.getJSONObject("targetUserId").optString("id").equalsIgnoreCase(f[1]))
				found.add(r);
		}
		int start = Math.max(1, in.optInt("startIndex", 1));
		int count = in.optInt("count", 0) <= 0 ? found.size() : in.optInt("count");
		List<JSONObject> page = found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + count, found.size()));
		JSONObject l = list(page, start, found.size());
		return l;
	}

	// ---------------------------------------------------------------- helpers

	static JSONObject list(List<JSONObject> items, int start, int total) {
		return new JSONObject().put("schemas", new JSONArray().put(LIST_SCHEMA)).put("totalResults", total)
				.put("itemsPerPage", items.size()).put("startIndex", start).put("resources", new JSONArray(items));
	}

	static String[] parseFilter(String filter) {
		if (filter == null || filter.isBlank())
			return null;
		// Only a single "attribute eq value" comparison is read, with the value quoted or bare.
		// SCIM filters also have other operators and and, or and not, which answer 400 here.
		// Because find() looks for a comparison that runs to the end of the text, a compound
		// filter such as "active eq true and userName eq bob" keeps only its last comparison,
		// userName eq bob.
		Matcher mt = FILTER.matcher(filter.trim());
		if (!mt.find())
			throw new Reply(400, scimError(400, "Unsupported filter " + filter));
		return new String[] { mt.group(1), mt.group(2) != null ? mt.group(2).replaceAll("\\\\(.)", "$1") : mt.group(3) };
	}

	static JSONObject scimError(int status, String detail) {
		return new JSONObject().put("schemas", new JSONArray().put(ERROR_SCHEMA)).put("status", String.valueOf(status))
				.put("errorCode", String.valueOf(status)).put("detail", detail);
	}

	static JSONObject meta(String type, String id, String created, String modified) {
		String loc = "https://localhost:" + port + "/scim/" + tenant + "/v2/" + type + (type.equals("User") ? "s/" : "/") + id;
		return new JSONObject().put("resourceType", type).put("created", created).put("lastModified", modified).put("location", loc).put("version", modified);
	}

	static String now() {
		return ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(ISO);
	}

	static String date(String in, ZonedDateTime dflt) {
		ZonedDateTime z = dflt;
		if (in != null && !in.isBlank())
			try {
				z = ZonedDateTime.parse(in);
			} catch (Exception e) {
				throw new Reply(400, scimError(400, "Bad date " + in));
			}
		return z.withZoneSameInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(ISO);
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toByteArray();
	}

	static Map<String, String> form(String raw) throws Exception {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isBlank())
			return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			m.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static Map<String, String> formOrJson(HttpExchange ex, String body) throws Exception {
		Map<String, String> m = form(ex.getRequestURI().getRawQuery());
		String t = body.trim();
		if (t.startsWith("{")) {
			JSONObject o = new JSONObject(t);
			for (String k : o.keySet())
				m.put(k, o.get(k) instanceof String ? o.getString(k) : o.get(k).toString());
		} else
			m.putAll(form(t));
		return m;
	}

	// Returns the client or user the Bearer token was issued to; answers 401 for a missing, foreign or expired token.
	static String bearer(HttpExchange ex) {
		JWTClaimsSet c = verify(ex.getRequestHeaders().getFirst("Authorization"));
		if (c == null)
			throw new Reply(401, scimError(401, "Missing or invalid Bearer token"));
		return c.getSubject();
	}

	static JWTClaimsSet verify(String header) {
		if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7))
			return null;
		try {
			SignedJWT jwt = SignedJWT.parse(header.substring(7).trim());
			if (!jwt.verify(new RSASSAVerifier(signingKey.toRSAPublicKey())))
				return null;
			JWTClaimsSet c = jwt.getJWTClaimsSet();
			return c.getExpirationTime() != null && c.getExpirationTime().before(new Date()) ? null : c;
		} catch (Exception e) {
			return null;
		}
	}

	static String sign(JWTClaimsSet claims) {
		try {
			SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(), claims);
			jwt.sign(new RSASSASigner(signingKey));
			return jwt.serialize();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String issuer() {
		return "https://" + settings.getProperty("SCIM_HOST", "localhost:" + port) + "/idp/" + tenant + "/authn";
	}

	// ---------------------------------------------------------------- OAuth / OIDC

	// Registered clients: SCA_CLIENT_ID/SCA_CLIENT_SECRET from the settings.
	static Map<String, String> clients() {
		Map<String, String> c = new LinkedHashMap<>();
		if (settings.getProperty("SCA_CLIENT_ID") != null)
			c.put(settings.getProperty("SCA_CLIENT_ID"), settings.getProperty("SCA_CLIENT_SECRET", ""));
		return c;
	}

	static JSONObject oauthError(String error, String description, String code) {
		JSONObject o = new JSONObject().put("error", error).put("error_description", description);
		return code == null ? o : o.put("error_code", code);
	}

	// The client is authenticated by Basic credentials, client_id + client_secret, or a Bearer token issued to a client.
	static String client(HttpExchange ex, Map<String, String> in, boolean secretRequired) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String id = in.get("client_id"), secret = in.get("client_secret");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			id = pair.substring(0, Math.max(0, pair.indexOf(':')));
			secret = pair.substring(pair.indexOf(':') + 1);
		} else if (!secretRequired && auth != null && secret == null) {
			JWTClaimsSet c = verify(auth);
			if (c != null && clients().containsKey(c.getSubject()))
				return c.getSubject();
			throw new Reply(401, oauthError("invalid_client", "Bearer token is not a valid client token", "401"));
		}
		if (id == null || !clients().containsKey(id) || !clients().get(id).equals(secret))
			throw new Reply(401, oauthError("invalid_client", "Client authentication failed", "401"));
		return id;
	}

	static JSONObject tokens(String sub, String clientId, String scope, Map<String, Object> extra) {
		Date now = new Date();
		long life = Long.parseLong(System.getProperty("IDP_TOKEN_LIFETIME_SECONDS", settings.getProperty("IDP_TOKEN_LIFETIME_SECONDS", "3600")));
		Date exp = new Date(now.getTime() + life * 1000L);
		JWTClaimsSet.Builder at = new JWTClaimsSet.Builder().issuer(issuer()).subject(sub).audience(clientId).issueTime(now)
				.expirationTime(exp).jwtID(UUID.randomUUID().toString()).claim("client_id", clientId).claim("scope", scope).claim("token_use", "access");
		JWTClaimsSet.Builder id = new JWTClaimsSet.Builder().issuer(issuer()).subject(sub).audience(clientId).issueTime(now)
				.expirationTime(exp).claim("auth_time", now.getTime() / 1000).claim("preferred_username", sub);
		if (extra != null)
			extra.forEach(id::claim);
		// Every grant gets an id_token, client_credentials included, and there the client id is
		// its subject. No refresh_token is issued for any grant.
		return new JSONObject().put("access_token", sign(at.build())).put("token_type", "Bearer").put("expires_in", life)
				.put("scope", scope).put("id_token", sign(id.build()));
	}

	static Object token(HttpExchange ex, Map<String, String> in) throws Exception {
		String grant = in.getOrDefault("grant_type", "");
		String scope = in.getOrDefault("scope", "openid");
		// Only the client_credentials and password grants are accepted. Any other grant_type,
		// including the CIBA grant that ping-mode clients poll with, answers 400
		// unsupported_grant_type.
		if (grant.equals("client_credentials")) {
			String c = client(ex, in, true);
			return tokens(c, c, scope, null);
		}
		if (grant.equals("password")) {
			String c = client(ex, in, false);
			String username = in.getOrDefault("username", ""), password = in.getOrDefault("password", "");
			if (username.equals(settings.getProperty("SCA_ORG_ADMIN_CLIENT_ID"))) {
				if (!password.equals(settings.getProperty("SCA_ORG_ADMIN_CLIENT_SECRET")))
					throw new Reply(400, oauthError("invalid_grant", "Invalid org admin credentials", "13"));
				return tokens(username, c, scope, null);
			}
			return userLogin(c, username, password, in.get("authType"), in.get("mode"), in.get("context"), in.getOrDefault("channel", c), scope);
		}
		throw new Reply(400, oauthError("unsupported_grant_type", "Unsupported grant_type " + grant, null));
	}

	// Checks a user's secret against one authenticator: authType names its policy (default: password, else activation code).
	static Object userLogin(String client, String username, String secret, String authType, String mode, String context, String channel, String scope) {
		User u = findUser(username);
		if (u == null)
			throw new Reply(400, oauthError("invalid_grant", "Invalid username or credentials", "13"));
		String pw = settings.getProperty("SCA_PASSWORD_AUTHENTICATOR_CODE", "AT_CUSTPW");
		String act = settings.getProperty("SCA_ACT_CODE_AUTHENTICATOR_CODE", "AT_CUSTACT");
		Auth a = auths.get(u.id + "." + (authType == null || authType.isBlank() ? pw : authType));
		if (a == null && (authType == null || authType.isBlank()))
			a = auths.get(u.id + "." + act);
		boolean activation = a != null && isActivationPolicy(a.policy);
		boolean signing = "SIGNING".equalsIgnoreCase(mode);
		String method = a == null ? authType : a.policy;
		String fail = null, code = null;
		if (a == null) {
			fail = "The user has no authenticator " + authType;
			code = "13";
		} else if (!u.active || a.status.equals("DISABLED")) {
			fail = "The user or authenticator is disabled";
			code = "2";
		} else if (a.status.equals("LOCKED")) {
			fail = "Too many failed attempts, the authenticator is locked";
			code = activation ? "19" : "2";
		} else if (Instant.now().isAfter(ZonedDateTime.parse(a.expiry).toInstant())) {
			fail = activation ? "The activation code has expired" : "The password has expired";
			code = activation ? "8" : "6004";
		} else if (a.maxUsages > 0 && a.totOk >= a.maxUsages) {
			fail = "The activation code has already been used";
			code = "8";
		} else if (signing && (context == null || context.isBlank())) {
			fail = "Signing needs a context";
			code = "13";
		}
		if (fail == null) {
			boolean ok = a.secret != null ? a.secret.equals(secret) : checkOtp(a, secret, signing ? context : null);
			if (!ok) {
				a.consFail++;
				a.totFail++;
				a.consOk = 0;
				a.lastKo = now();
				a.lastKoChannel = channel;
				int max = activation ? 3 : 5;
				if (a.consFail >= max)
					a.status = "LOCKED";
				fail = signing ? "Transaction signature is not valid" : "Invalid username or credentials";
				code = a.status.equals("LOCKED") ? (activation ? "19" : "2") : "13";
			}
		}
		if (fail != null) {
			record(signing ? "SIGN_TRANSACTION" : "AUTHENTICATE", u, "FAILURE", fail, channel, method);
			JSONObject e = oauthError("invalid_grant", fail, code);
			if (signing)
				e.put("hid_error", fail);
			throw new Reply(400, e);
		}
		a.consFail = 0;
		a.consOk++;
		a.totOk++;
		a.lastOk = now();
		a.lastOkChannel = channel;
		record(signing ? "SIGN_TRANSACTION" : "AUTHENTICATE", u, "SUCCESS", signing ? normalContext(context) : "OK", channel, method);
		Map<String, Object> extra = new HashMap<>();
		extra.put("acr", a.policy);
		extra.put("usercode", u.externalId);
		if (signing)
			extra.put("tds", normalContext(context));
		return tokens(u.externalId, client, scope, extra);
	}

	static Object discovery() {
		String iss = issuer();
		// Ping delivery is advertised along with push, but phoneDecision always puts the tokens in
		// the notification body, as push mode does, and the token endpoint accepts no CIBA grant
		// that a ping-mode client could poll with.
		return new JSONObject().put("issuer", iss).put("token_endpoint", iss + "/token").put("jwks_uri", iss + "/jwks")
				.put("userinfo_endpoint", iss + "/userinfo").put("backchannel_authentication_endpoint", iss + "/bc-authorize")
				.put("grant_types_supported", new JSONArray().put("client_credentials").put("password"))
				.put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
				.put("backchannel_token_delivery_modes_supported", new JSONArray().put("ping").put("push"))
				.put("subject_types_supported", new JSONArray().put("public"));
	}

	static Object userinfo(HttpExchange ex) {
		JWTClaimsSet c = verify(ex.getRequestHeaders().getFirst("Authorization"));
		if (c == null)
			throw new Reply(401, oauthError("invalid_token", "Missing or invalid Bearer token", "401"));
		return new JSONObject().put("sub", c.getSubject()).put("preferred_username", c.getSubject());
	}

	// ---------------------------------------------------------------- OTP and signatures of the provisioned device

	// Context "sign1:100:true sign2:EUR:true" or "100|EUR" becomes "100|EUR".
	static String normalContext(String context) {
		if (context == null)
			return "";
		if (!context.contains("sign1:"))
			return context.trim();
		List<String> v = new ArrayList<>();
		Matcher mt = Pattern.compile("sign\\d+:(.*?):(true|false)(\\s|$)").matcher(context);
		while (mt.find())
			v.add(mt.group(1));
		return String.join("|", v);
	}

	static String otp(String seed, String context, long step) {
		try {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
			mac.init(new javax.crypto.spec.SecretKeySpec(Base64.getDecoder().decode(seed), "HmacSHA1"));
			if (context != null)
				mac.update((normalContext(context) + "|").getBytes(StandardCharsets.UTF_8));
			byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 0xf;
			int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
			return context == null ? String.format("%06d", bin % 1_000_000) : String.format("%08d", bin % 100_000_000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean checkOtp(Auth a, String value, String context) {
		Device d = null;
		for (Device x : devices.values())
			if (x.ownerId.equals(a.ownerId) && x.seed != null && x.status.equals("ACTIVE"))
				if (d == null || Long.parseLong(x.id) > Long.parseLong(d.id))
					d = x;
		if (d == null || value == null)
			return false;
		long step = System.currentTimeMillis() / 30_000L;
		for (long s = step - 1; s <= step + 1; s++)
			if (otp(d.seed, context, s).equals(value))
				return true;
		return false;
	}

	// ---------------------------------------------------------------- device provisioning

	static Object provision(JSONObject in, String caller) throws Exception {
		String ownerRef = in.optJSONObject("owner") == null ? "" : in.getJSONObject("owner").optString("value");
		User u = users.containsKey(ownerRef) ? users.get(ownerRef) : findUser(ownerRef);
		if (u == null)
			throw new Reply(404, scimError(404, "Owner " + ownerRef + " not found"));
		Map<String, String> desc = new HashMap<>();
		for (String kv : in.optString("description").split(","))
			if (kv.contains("="))
				desc.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
		Device d = devices.get(desc.getOrDefault("did", ""));
		if (d == null)
			d = newDevice(desc.get("did"), in.optString("deviceType"), u.id);
		if (!d.ownerId.isEmpty() && !d.ownerId.equals(u.id))
			throw new Reply(409, scimError(409, "Device " + d.id + " belongs to another user"));
		d.ownerId = u.id;
		if (!in.optString("deviceType").isBlank())
			d.type = in.getString("deviceType");
		byte[] seed = new byte[20];
		new java.security.SecureRandom().nextBytes(seed);
		d.seed = Base64.getEncoder().encodeToString(seed);
		d.status = "ACTIVE";
		d.callbackUrl = desc.get("cb_url");
		d.notifToken = desc.get("cb_notif_token");
		d.modified = now();
		String otpPolicy = settings.getProperty("SCA_OTP_AUTHENTICATOR_CODE", "AT_CUSTOTP");
		Auth a = auths.get(u.id + "." + otpPolicy);
		if (a == null) {
			a = new Auth();
			a.id = u.id + "." + otpPolicy;
			a.ownerId = u.id;
			a.policy = otpPolicy;
			a.created = now();
			a.start = now();
			a.expiry = d.expiry;
			auths.put(a.id, a);
		}
		a.status = "ENABLED";
		a.consFail = 0;
		a.modified = now();
		String pss = UUID.randomUUID().toString().substring(0, 8);
		JSONObject prov = new JSONObject().put("ver", "v1").put("url", desc.getOrDefault("url", "localhost:" + port + "/" + tenant))
				.put("uid", u.externalId).put("did", d.id).put("dty", d.type).put("pss", pss).put("pch", desc.getOrDefault("pch", ""));
		record("PROVISION_DEVICE", u, "SUCCESS", d.id, caller, null);
		String url = d.callbackUrl, token = d.notifToken;
		JSONObject note = new JSONObject().put("usercode", u.externalId).put("deviceid", d.id);
		if (url != null && !url.isBlank())
			new Thread(() -> notify(url, token, note), "stub-idp-callback").start();
		JSONArray attrs = new JSONArray().put(new JSONObject().put("name", "PROV_STRING").put("value", prov.toString()).put("readOnly", true));
		return new Reply(201, deviceJson(d).put("schemas", new JSONArray().put("urn:hid:scim:api:idp:2.0:Provision")).put("attributes", attrs));
	}

	// POSTs a JSON body with a Bearer token to a URL of the host; returns the status or -1.
	static int notify(String url, String bearer, JSONObject body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(5000);
			c.setReadTimeout(30000);
			c.setRequestProperty("Content-Type", "application/json");
			if (bearer != null)
				c.setRequestProperty("Authorization", "Bearer " + bearer);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			c.disconnect();
			return status;
		} catch (Exception e) {
			System.err.println("identity server stand-in: callback to " + url + " failed: " + e);
			return -1;
		}
	}

	// ---------------------------------------------------------------- password policy

	static JSONObject policyOf(String id) {
		String name = id == null || id.isBlank() ? settings.getProperty("SCA_PASSWORD_AUTHENTICATOR_CODE", "AT_CUSTPW") : id;
		return new JSONObject().put("schemas", new JSONArray().put("urn:hid:scim:api:idp:2.0:policy:authenticator:Password"))
				.put("id", name).put("minLength", 8).put("maxLength", 32).put("minDiffChars", 4)
				.put("numOrAlpha", false).put("notUserAttribute", true);
	}

	static Object passwordPolicy(String id) {
		return policyOf(id);
	}

	// Non-null reason when a new password breaks the policy of a password authenticator.
	static String policyBreach(String policyId, String password, String username) {
		if (isActivationPolicy(policyId) || password == null)
			return null;
		JSONObject p = policyOf(policyId);
		if (password.length() < p.getInt("minLength"))
			return "Password must contain at least " + p.getInt("minLength") + " characters";
		if (password.length() > p.getInt("maxLength"))
			return "Password must not exceed " + p.getInt("maxLength") + " characters";
		if (password.chars().distinct().count() < p.getInt("minDiffChars"))
			return "Password must contain " + p.getInt("minDiffChars") + " different characters";
		if (username != null && password.toLowerCase().contains(username.toLowerCase()))
			return "Password must not contain the username";
		return null;
	}

	// ---------------------------------------------------------------- CIBA and the phone

	static Object backchannel(HttpExchange ex, Map<String, String> in) throws Exception {
		String c = client(ex, in, false);
		String hint = in.get("login_hint_token"), notif = in.get("client_notification_token");
		// Of the three hints that CIBA allows, only login_hint_token is read. A request that
		// carries login_hint or id_token_hint instead answers 400.
		if (hint == null || notif == null)
			throw new Reply(400, oauthError("invalid_request", "login_hint_token and client_notification_token are required", "1200"));
		JSONObject claims;
		try {
			claims = new JSONObject(com.nimbusds.jwt.JWTParser.parse(hint).getJWTClaimsSet().toJSONObject());
		} catch (Exception e) {
			throw new Reply(400, oauthError("invalid_request", "login_hint_token is not a JWT", "1200"));
		}
		String usercode = claims.optString("usercode");
		User u = findUser(usercode);
		if (u == null)
			throw new Reply(400, oauthError("unknown_user_id", "Unknown user " + usercode, "1200"));
		if (!u.active)
			throw new Reply(400, oauthError("access_denied", "The user is disabled", "2"));
		Ciba r = new Ciba();
		r.id = UUID.randomUUID().toString();
		r.userId = u.externalId;
		r.clientId = c;
		r.notifToken = notif;
		r.hint = claims;
		r.message = claims.optString("tds");
		r.scope = in.getOrDefault("scope", "openid");
		r.expires = System.currentTimeMillis() + 300_000L;
		r.usercode = usercode;
		cibas.put(r.id, r);
		record("PUSH_REQUEST", u, "SUCCESS", r.message, claims.optString("channel", c), claims.optString("authpol", null));
		return new JSONObject().put("auth_req_id", r.id).put("expires_in", (r.expires - System.currentTimeMillis()) / 1000).put("interval", 2);
	}

	static String notificationEndpoint() {
		return "http://localhost:" + settings.getProperty("HOST_PORT", "8080") + "/services/CIBAStatusCallBackHTTPEndpoint";
	}

	// The phone: pending push requests of a user, approve/deny of one of them, OTP and signatures from the user's device.
	static Object phone(String m, String path, Map<String, String> in) throws Exception {
		String[] seg = path.split("/");
		if (seg[0].equals("pending")) {
			String username = in.getOrDefault("username", "");
			JSONArray out = new JSONArray();
			for (Ciba r : cibas.values())
				if (r.userId.equalsIgnoreCase(username) && r.state.equals("PENDING") && r.expires > System.currentTimeMillis())
					out.put(new JSONObject().put("auth_req_id", r.id).put("message", r.message).put("hint", r.hint));
			return new JSONObject().put("username", username).put("pending", out);
		}
		if (seg[0].equals("otp")) {
			User u = findUser(in.getOrDefault("username", ""));
			Device d = null;
			if (u != null)
				for (Device x : devices.values())
					if (x.ownerId.equals(u.id) && x.seed != null && x.status.equals("ACTIVE"))
						if (d == null || Long.parseLong(x.id) > Long.parseLong(d.id))
							d = x;
			if (d == null)
				throw new Reply(404, new JSONObject().put("error", "no_device").put("error_description", "The user has no active provisioned device"));
			String ctx = in.get("context");
			return new JSONObject().put("username", u.externalId).put("deviceId", d.id)
					.put("otp", otp(d.seed, ctx == null || ctx.isBlank() ? null : ctx, System.currentTimeMillis() / 30_000L));
		}
		throw new Reply(404, new JSONObject().put("error", "not_found"));
	}

	// Runs outside the server lock: the host's callback fetches the JWKS of this server.
	static Object phoneDecision(String id, String decision) {
		Ciba r;
		JSONObject note;
		synchronized (IdentityServer.class) {
			r = cibas.get(id);
			if (r == null)
				throw new Reply(404, new JSONObject().put("error", "unknown_auth_req_id"));
			if (!r.state.equals("PENDING"))
				throw new Reply(409, new JSONObject().put("error", "already_answered").put("state", r.state));
			if (r.expires < System.currentTimeMillis())
				throw new Reply(410, new JSONObject().put("error", "expired_token"));
			r.state = decision;
			// Tokens are issued and sent for a DENY decision too, with clientapprovalstatus DENY
			// among their claims. In CIBA push mode, a denial is instead notified as an error such
			// as access_denied, without tokens.
			JSONObject t = tokens(r.userId, r.clientId, r.scope, Map.of("usercode", r.usercode, "clientapprovalstatus", decision, "auth_req_id", r.id));
			note = new JSONObject().put("auth_req_id", r.id).put("access_token", t.getString("access_token"))
					.put("id_token", t.getString("id_token")).put("expires_in", t.getInt("expires_in"));
			record(decision.equals("ACCEPT") ? "PUSH_APPROVED" : "PUSH_DENIED", findUser(r.userId), "SUCCESS", r.message, "CH_PHONE", r.hint.optString("authpol", null));
		}
		String endpoint = notificationEndpoint();
		int status = notify(endpoint, r.notifToken, note);
		return new JSONObject().put("auth_req_id", r.id).put("clientapprovalstatus", decision).put("notified", endpoint).put("notificationStatus", status);
	}

	// ---------------------------------------------------------------- risk scoring

	static class RiskAction {
		String username, device, ip;
	}


	static Object rms(String path, Map<String, String> in) {
		String op = path.substring(path.lastIndexOf('/') + 1);
		String username = firstOf(in, "username", "app_user_id", "userId");
		if (op.equals("updateSuccessLogin")) {
			RiskAction a = riskActions.get(in.getOrDefault("tm_action_id", ""));
			if (a == null)
				throw new Reply(404, new JSONObject().put("error_code", "404").put("error", "unknown tm_action_id"));
			riskFailures.remove(a.username);
			riskDevices.computeIfAbsent(a.username, k -> new ArrayList<>()).add(a.device);
			knownIps.computeIfAbsent(a.username, k -> new java.util.HashSet<>()).add(a.ip);
			return new JSONObject().put("status", "SUCCESS").put("tm_action_id", in.get("tm_action_id")).put("username", a.username);
		}
		if (!op.equals("getTag") && !op.equals("assessment"))
			throw new Reply(404, new JSONObject().put("error_code", "404").put("error", "unknown risk operation " + op));
		if (username == null)
			throw new Reply(400, new JSONObject().put("error_code", "400").put("error", "username is required"));
		String device = in.getOrDefault("tmDeviceTag", ""), ip = in.getOrDefault("clientIp", "");
		String step = in.getOrDefault("loginStep", "");
		if (step.equals("invalid_credentials") || step.equals("login_denied"))
			riskFailures.merge(username, 1, Integer::sum);
		boolean knownDevice = riskDevices.getOrDefault(username, List.of()).contains(device);
		boolean knownIp = knownIps.getOrDefault(username, java.util.Set.of()).contains(ip);
		int failures = Math.min(4, riskFailures.getOrDefault(username, 0));
		int risk = Math.min(1000, 100 + (knownDevice ? 0 : 300) + (knownIp ? 0 : 150) + failures * 100);
		RiskAction a = new RiskAction();
		a.username = username;
		a.device = device;
		a.ip = ip;
		String actionId = UUID.randomUUID().toString();
		riskActions.put(actionId, a);
		return new JSONObject().put("risk", risk).put("currentThreat", risk / 100).put("tm_action_id", actionId)
				.put("username", username).put("loginStep", step);
	}

	static String firstOf(Map<String, String> in, String... keys) {
		for (String k : keys)
			if (in.get(k) != null && !in.get(k).isBlank())
				return in.get(k);
		return null;
	}
}
