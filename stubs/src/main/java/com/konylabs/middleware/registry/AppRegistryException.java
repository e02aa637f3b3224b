// Stand-in for the host API: a failure reading a server property.
package com.konylabs.middleware.registry;

public class AppRegistryException extends Exception {
	public AppRegistryException(String message) {
		super(message);
	}
}
