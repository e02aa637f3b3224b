/*
 * Pairs each onboarding error with a numeric code and a user-facing message, which the login
 * post-processor writes into responses as errorCode and errorMessage. Codes run from 90007 to
 * 90015, with 90013 absent.
 */
package com.fendenor.sca.onboarding.exception;

public enum ErrorCodeEnum {
	ACTIVATION_MAXIMUM_EXCEEDED(90007, "Activation code had already been used"),
	INVALID_USER_ACTIVATION_CODE(90008, "Invalid username or activation code"),
	INVALID_PASSWORD(90009, "Invalid password"),
	USER_LOCKED(90010, "Login failed: Your account has been locked"),
	ACTIVATION_CODE_EXPIRED(90011, "Login failed: Your Activation Code has expired"),
	PASSWORD_EXPIRED(90012, "Login failed: Your Password has expired"),
	LOGIN_RMS_BLOCK(90014, "User blocked by Rms"),
	RMS_ERROR(90015, "Failed to get tags from RMS");

	private Integer code;
	private String message;

	ErrorCodeEnum(Integer code, String message) {
		this.code = code;
		this.message = message;
	}

	public Integer getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

}
