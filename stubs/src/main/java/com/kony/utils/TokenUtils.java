// Stand-in for the host API: reads the claims of an X-Kony-Authorization token.
package com.kony.utils;

import java.util.Map;
import java.util.Objects;

import stubhost.Tokens;

public class TokenUtils {
	private final Map<String, Object> claims;

	public TokenUtils(String token) {
		this.claims = Tokens.verify(token);
	}

	/** The claim as text, or null when the claim or a valid token is missing. */
	public String getValue(String claim) {
		return claims == null ? null : Objects.toString(claims.get(claim), null);
	}
}
