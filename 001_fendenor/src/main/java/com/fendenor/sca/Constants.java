/*
 * Holds only string constants for the SCA code, with no state or methods. They are configuration
 * keys looked up through the environment configuration, default authenticator and OCRA values,
 * device and user status names, JSON field names, HTTP header names, CIBA flow codes, login step
 * results and risk-assessment tags. The device provisioning service reads the proxy keys, and the
 * user-status subscriber compares incoming event codes against the user status values.
 */
package com.fendenor.sca;

public class Constants {
	
	/* Configuration keys */

	public static final String CONFIG_PASSWORD_EXPIRY_DAYS = "SCA_PASSWORD_EXPIRY_DAYS";

	/* These are the AC KPS configuration values */
	public static final String CONFIG_SCA_CLIENT_ID = "SCA_CLIENT_ID";
	/**
	 * These are key names passed to the configuration lookup, not the client id or secret
	 * themselves.
	 */
	public static final String CONFIG_SCA_CLIENT_SECRET = "SCA_CLIENT_SECRET";

	/* These cater to ORG administrator authentication */
	public static final String CONFIG_ORG_ADMIN_SCA_CLIENT_ID = "SCA_ORG_ADMIN_CLIENT_ID";
	public static final String CONFIG_ORG_ADMIN_SCA_CLIENT_SECRET = "SCA_ORG_ADMIN_CLIENT_SECRET";

	/**
	 * Keys naming the authenticator, device type and user group codes; when a code is not
	 * configured, the DEFAULT_ values below supply the authenticator codes.
	 */
	public static final String CONFIG_SCA_OTP_AUTHENTICATOR_CODE = "SCA_OTP_AUTHENTICATOR_CODE";
	public static final String CONFIG_IS_SCA_CLOUD_ORG = "IS_SCA_CLOUD_ORG";
	public static final String CONFIG_AC_DBP_APP_KEY = "DBP_CORE_APPKEY";
	public static final String CONFIG_AC_DBP_APP_SECRET = "DBP_CORE_SECRET";
	public static final String CONFIG_AC_DBP_SHARED_SECRET = "AC_DBP_SHARED_SECRET";
	public static final String CONFIG_SCA_PASSWORD_AUTHENTICATOR_CODE = "SCA_PASSWORD_AUTHENTICATOR_CODE";
	public static final String CONFIG_SCA_ACT_CODE_AUTHENTICATOR_CODE = "SCA_ACT_CODE_AUTHENTICATOR_CODE";
	public static final String CONFIG_SCA_DEVICE_TYPE_CODE = "SCA_DEVICE_TYPE_CODE";
	public static final String CONFIG_SCA_USER_GROUP_CODE = "SCA_USER_GROUP_CODE";

	/* These are Proxy variables */
	public static final String CONFIG_IS_SCA_PROXY_ENABLED = "IS_SCA_PROXY_ENABLED";
	/**
	 * Read only when IS_SCA_PROXY_ENABLED equals "true", ignoring case; the port is parsed with
	 * Integer.parseInt, so it must hold a decimal number or provisioning fails.
	 */
	public static final String CONFIG_SCA_PROXY_HOST = "SCA_PROXY_HOST";
	public static final String CONFIG_SCA_PROXY_PORT = "SCA_PROXY_PORT";

	/* These constants are for use as default values for SCA constants */
	public static final String DEFAULT_PASSWORD_AUTHENTICATOR_CODE = "AT_CUSTPW";
	public static final String DEFAULT_OTP_AUTHENTICATOR_CODE = "AT_CUSTOTP";
	public static final String DEFAULT_OCRA_GRANT_TYPE = "password";
	public static final String DEFAULT_OCRA_TXN_MODE = "SIGNING";
	/**
	 * The Java string is a backslash followed by a pipe, the regex form of a literal '|';
	 * String.split would read a bare | as alternation and split between every character.
	 */
	public static final String DEFAULT_TXN_SIGNING_FIELDS_SEPARATOR = "\\|";

	public static final String SCA_MOBILE_TXN_FLOW = "SCA_MOBILE_TXN_FLOW";
	public static final String SCA_MOBILE_TXN_ERROR = "SCA_MOBILE_TXN_ERROR";
	public static final String ACTIVE_DEVICE_STATUS = "ACTIVE";
	public static final String SUSPENDED_DEVICE_STATUS = "SUSPENDED";
	/**
	 * JSON field names, unlike the configuration keys above.
	 */
	public static final String SCA_USER_DEVICES = "devices";
	public static final String SCA_USER_UPDATE_EVENT_CODE = "eventCode";
	/**
	 * Matched exactly against the eventCode of a user event: the active value maps to active=true
	 * and the suspended value to active=false.
	 */
	public static final String SCA_USER_ACTIVE_STATUS = "SCA_USERSTATUS_ACTIVE";
	public static final String SCA_USER_SUSPENDED_STATUS = "SCA_USERSTATUS_SUSPENDED";

	/**
	 * HTTP header names, sent as request headers rather than looked up as configuration.
	 */
	public static final String APP_KEY_HEADER_NAME = "X-Kony-App-Key";
	public static final String APP_SECRET_HEADER_NAME = "X-Kony-App-Secret";
	public static final String DBP_API_ACCESS_TOKEN_HEADER = "x-kony-dbp-api-access-token";
	public static final String FABRIC_AUTHZ_HEADER_NAME = "X-Kony-Authorization";
	
	/**
	 * Three-digit flow codes kept as strings, so compare them with equals, not as numbers.
	 */
	public static final String CARDS_CIBA_CODE = "201";
	public static final String PAYMENTS_CIBA_CODE = "202";
	public static final String DEVICE_MGMT_CIBA_CODE = "203";
	public static final String USER_MGMT_CIBA_CODE = "204";
	public static final String CHEQUE_BOOK_MGMT_CIBA_CODE = "205";
	public static final String LOGIN_CIBA_CODE = "206";
	public static final String RESET_PASSWORD_CIBA_CODE = "207";
	public static final String CANCEL_FLOWS_CIBA_CODE = "208";
	public static final String CHANGE_PASSWORD_CODE = "210";

	public static final String CONFIG_SCA_RMS_ENVIRONMENT_ID = "SCA_RMS_ENVIRONMENT_ID";
	public static final String CONFIG_SCA_RMS_CHANNEL_ID = "SCA_RMS_CHANNEL_ID";
	public static final String CONFIG_SCA_RMS_APPLICATION_ID = "SCA_RMS_APPLICATION_ID";
	
	/**
	 * Outcome values of a login step.
	 */
	public static final String LOGIN_STEP_SUCCESS = "step_accepted";
	public static final String LOGIN_STEP_INVALID = "invalid_credentials";
	public static final String LOGIN_STEP_DENIED = "login_denied";
	
	/**
	 * Message text rather than a configuration key.
	 */
	public static final String EMPTY_APP_CHANNEL_ID = "Application ID/Channel ID is not configured";

	/**
	 * Tags in a risk assessment result that call for step-up, step-down or blocking the user.
	 */
	public static final String RMS_STEP_UP_TAG = "STEP-UP";
	public static final String RMS_STEP_DOWN_TAG = "STEP-DOWN";
	public static final String RMS_BLOCK_TAG = "USER-BLOCK";
	public static final String RMS_APPROVE_SECURITY_ITEM_TYPE = "pki";
	
	/**
	 * Configuration keys that switch risk assessment, MFA, risk scoring and RMS user blocking.
	 */
	public static final String CONFIG_RISK_ASSESSMENT = "SCA_RISK_ASSESSMENT";
	public static final String CONFIG_SCA_MFA = "SCA_MFA";
	public static final String CONFIG_SCA_RISKSCORE = "SCA_RISKSCORE";
	public static final String CONFIG_RISK_USER_BLOCK = "SCA_RMS_USERBLOCK";
	

}
