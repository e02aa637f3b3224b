// Stand-in for the host's SCA provider SPI: the failure a provider reports, with an error code or a cause.
package com.fendenor.event.provider;

public class ProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public interface ErrorCode {
	}

	public enum ResourceErrorCode implements ErrorCode {
		RESOURCE_NOT_FOUND, RESOURCE_ALREADY_EXISTS, RESOURCE_ACCESS_FORBIDDEN
	}

	public enum ConnectionErrorCode implements ErrorCode {
		CONNECTION_FAILED
	}

	public enum AuthErrorCode implements ErrorCode {
		UNAUTHORIZED_ACCESS
	}

	private final ErrorCode errorCode;

	public ProviderException(ErrorCode errorCode, boolean retryable) {
		super(String.valueOf(errorCode));
		this.errorCode = errorCode;
	}

	public ProviderException(Throwable cause, boolean retryable) {
		super(cause.getMessage(), cause);
		this.errorCode = null;
	}

	/** The error code given, or null when the exception was built from a cause. */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
