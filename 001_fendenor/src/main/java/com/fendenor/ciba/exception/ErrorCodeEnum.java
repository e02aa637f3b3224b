/*
 * Fixed catalogue of numeric error codes and default messages for the push and token flows. The
 * codes run from 90002 to 90012, each one unique, with 90003 unused.
 */
package com.fendenor.ciba.exception;

public enum ErrorCodeEnum {

	INVALID_CREDENTIALS(90002, "Invalid credentials"), PUSH_LOGON_DENIED(90004, "Push-based logon request approval denied"),
	PUSH_LOGON_UNKNOWN(90005, "Push-based logon request approval is not known"), INVALID_USER(90006, "User does not exist"),
	PUSH_RESET_PASSWORD_DENIED(90007, "Push-based reset password request approval denied"),
	IDENTITY_ATTRIBUTE_FETCH_FAILED(90008, "failed to fetch identity attributes from infinity."),
	ID_TOKEN_VALIDATION_FAILED(90009, "Id token validation failed."),
	SESSION_TOKEN_VALIDATION_FAILED(90010, "Session token validation failed."),
	INVALID_TXN_SIGNATURE(90011, "Transaction signature verification failed"),
	PUSH_DEVICE_MANAGEMENT_DENIED(90012, "Push-based device update request denied");

	/**
	 * Codes are stored as Integer, but every constant passes a literal, so getCode never returns
	 * null for these values.
	 */
	ErrorCodeEnum(Integer code, String message) {
		this.code = code;
		this.message = message;
	}

	private Integer code;
	private String message;

	public Integer getCode() {
		return this.code;

	}

	public String getMessage() {
		return this.message;

	}

}
