// Stand-in for the host API: reads the logged-in API (admin) user of a request.
package com.kony.dbputilities.util;

import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.util.HashMap;
import java.util.Map;

public class HelperMethods {

	/** The user attributes of the request's token as text; empty without a valid token. */
	public static Map<String, String> getCustomerFromAPIDBPIdentityService(DataControllerRequest request) {
		Map<String, String> user = new HashMap<>();
		IdentityHandler identity = request.getServicesManager().getIdentityHandler();
		if (identity.getUserAttributes() != null) {
			identity.getUserAttributes().forEach((k, v) -> user.put(k, v == null ? null : v.toString()));
		}
		return user;
	}

	/** True (the caller must be checked, so is refused) unless the user is an API user. */
	public static Boolean isAuthenticationCheckRequiredForService(Map<String, String> user) {
		return !"true".equals(user.get("isAPIUser"));
	}
}
