// Stand-in for the host API: the logged-in user of a request, read from its X-Kony-Authorization token.
package com.konylabs.middleware.api;

import java.util.Collections;
import java.util.Map;

import stubhost.Tokens;

public class IdentityHandler {
	private final Map<String, Object> userAttributes;
	private final Map<String, Object> securityAttributes;

	private IdentityHandler(Map<String, Object> userAttributes, Map<String, Object> securityAttributes) {
		this.userAttributes = userAttributes;
		this.securityAttributes = securityAttributes;
	}

	/** The identity in a token issued by this host; with no logged-in user (the token is missing, forged or
	 * expired), no user attributes and empty security attributes. */
	public static IdentityHandler fromToken(String token) {
		Map<String, Object> claims = Tokens.verify(token);
		if (claims == null) {
			return new IdentityHandler(null, Collections.emptyMap());
		}
		return new IdentityHandler(Tokens.map(claims.get("user_attributes")),
				Tokens.map(claims.get("security_attributes")));
	}

	public Map<String, Object> getUserAttributes() {
		return userAttributes;
	}

	public Map<String, Object> getSecurityAttributes() {
		return securityAttributes;
	}

	public UserProfile getUserProfile() {
		return userAttributes == null ? null : new UserProfile(userAttributes);
	}
}
