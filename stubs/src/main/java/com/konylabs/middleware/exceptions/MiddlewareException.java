// Stand-in for the host API: a failure of the host.
package com.konylabs.middleware.exceptions;

public class MiddlewareException extends Exception {
	public MiddlewareException(String message) {
		super(message);
	}

	public MiddlewareException(String message, Throwable cause) {
		super(message, cause);
	}
}
