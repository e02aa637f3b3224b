/*
 * Holds the request parameter names and the error-response keys for CIBA authentication, shared as
 * compile-time string constants.
 */
package com.fendenor.ciba.util;

/**
 * Declared abstract so it cannot be instantiated directly; its members are read statically.
 */
public abstract class CIBAConstants {
	public static final String AUTH_REQUEST_PARAM_NAME = "mfa_key";
	public static final String AUTH_REQUEST_ID_PARAM_NAME = "auth_req_id"; 
	public static final String CIBA_STATUS_PARAM_NAME = "ciba_status";
	public static final String USER_CODE_PARAM_NAME = "usercode";
	public static final String DBP_ERROR_CODE_KEY = "dbpErrCode";
	public static final String DBP_ERROR_MESSAGE_KEY = "dbpErrMsg";
	public static final String FABRIC_ERROR_CODE_KEY = "errmsg";
	public static final String USER_IDENTITY_REQUEST_PARAM_NAME = "userName";
}
