// Stand-in for the host API: the profile (names) of the logged-in user.
package com.konylabs.middleware.api;

import java.util.Map;
import java.util.Objects;

public class UserProfile {
	private final Map<String, Object> userAttributes;

	UserProfile(Map<String, Object> userAttributes) {
		this.userAttributes = userAttributes;
	}

	public String getFirstName() {
		return Objects.toString(userAttributes.get("FirstName"), null);
	}

	public String getLastName() {
		return Objects.toString(userAttributes.get("LastName"), null);
	}
}
