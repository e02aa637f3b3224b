// Stand-in host: the identity service; turns a login result into the X-Kony-Authorization token
// (record claims_token, param value) that the identity handler and TokenUtils read.
package stubhost;

import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Identity {

	/**
	 * Issues the token for the result's user_attributes and security_attributes records; without
	 * user_attributes, the customer named by the param userid, userName or UserName is used.
	 * Returns the token, or null when no user is known.
	 */
	public static String login(Result result) {
		Record user = result.getRecordById("user_attributes");
		if (user == null) {
			String name = result.getParamValueByName("userid");
			name = name != null ? name : result.getParamValueByName("userName");
			name = name != null ? name : result.getParamValueByName("UserName");
			JSONObject customer = Customers.find(name);
			if (customer == null) {
				return null;
			}
			user = Customers.userAttributes(customer);
			result.addRecord(user);
		}
		Record security = result.getRecordById("security_attributes");
		if (security == null) {
			security = Customers.securityAttributes();
			result.addRecord(security);
		}
		Map<String, Object> claims = new HashMap<>();
		claims.put("user_attributes", map(user));
		claims.put("security_attributes", map(security));
		claims.put("_session_id", security.getParamValueByName("session_token"));
		claims.put("_prov_userid", user.getParamValueByName("UserName"));
		String token = Tokens.issue(claims);
		Record claimsToken = new Record("claims_token");
		claimsToken.addParam("value", token);
		result.addRecord(claimsToken);
		return token;
	}

	private static Map<String, Object> map(Record record) {
		Map<String, Object> map = new HashMap<>();
		for (Param p : record.getAllParams()) {
			map.put(p.getName(), p.getValue());
		}
		return map;
	}
}
