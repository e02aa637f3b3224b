// Stand-in for other products' customer data: the customers of customers.jsonl, held in memory.
package stubhost;

import com.konylabs.middleware.dataobject.Record;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Customers {
	private static final Map<String, JSONObject> BY_USER_NAME = load();

	private static Map<String, JSONObject> load() {
		Map<String, JSONObject> customers = new ConcurrentHashMap<>();
		try (InputStream in = Customers.class.getClassLoader().getResourceAsStream("customers.jsonl")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (!line.isBlank() && !line.trim().startsWith("#")) {
					JSONObject customer = new JSONObject(line);
					customers.put(customer.getString("UserName"), customer);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return customers;
	}

	/** The customer of that user name, else of that id. */
	public static JSONObject find(String userName) {
		if (userName == null) {
			return null;
		}
		JSONObject customer = BY_USER_NAME.get(userName);
		if (customer == null) {
			customer = BY_USER_NAME.values().stream().filter(c -> userName.equals(c.optString("id"))).findFirst()
					.orElse(null);
		}
		return customer;
	}

	/** The user_attributes record: the customer's fields, with the id also as customer_id and user_id. */
	public static Record userAttributes(JSONObject customer) {
		Record record = new Record("user_attributes");
		for (String key : customer.keySet()) {
			record.addParam(key, customer.get(key).toString());
		}
		record.addParam("customer_id", customer.getString("id"));
		record.addParam("user_id", customer.getString("id"));
		record.addParam("username", customer.getString("UserName"));
		record.addParam("userLastName", customer.optString("LastName"));
		return record;
	}

	/** A security_attributes record for a new session. */
	public static Record securityAttributes() {
		Record record = new Record("security_attributes");
		record.addParam("session_token", UUID.randomUUID().toString());
		record.addParam("session_ttl", Settings.get("TOKEN_LIFETIME_SECONDS", "3600"));
		return record;
	}
}
