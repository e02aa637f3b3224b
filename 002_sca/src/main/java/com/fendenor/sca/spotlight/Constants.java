/*
 * Shared string and number constants for the SCA services: flow and error labels, device and user
 * status words, request header names, default response codes and user-facing messages.
 */
package com.fendenor.sca.spotlight;

public class Constants {

    public static final String SCA_MOBILE_TXN_FLOW = "SCA_MOBILE_TXN_FLOW";

    public static final String SCA_MOBILE_TXN_ERROR = "SCA_MOBILE_TXN_ERROR";

    /**
     * ACTIVE and SUSPENDED are kept apart from the action words UNSUSPEND, SUSPEND and REVOKE
     * below, and the two sets are not interchangeable strings.
     */
    public static final String ACTIVE_DEVICE_STATUS = "ACTIVE";

    public static final String SUSPENDED_DEVICE_STATUS = "SUSPENDED";
    
    /**
     * EnumConstants uses this field as the status of UNSUSPEND_USER and
     * SCA_DEVICE_SUSPENDED_STATUS as the status of SUSPEND_USER, so changing either text changes
     * what those enum values report.
     */
    public static final String SCA_DEVICE_ACTIVE_STATUS = "UNSUSPEND";
    
    public static final String SCA_DEVICE_SUSPENDED_STATUS = "SUSPEND";
    
    public static final String SCA_DEVICE_REVOKED_STATUS = "REVOKE";

    public static final String SCA_USER_DEVICES = "devices";
    
    public static final String SCA_USER_UPDATE_EVENT_CODE = "eventCode";
    
    /**
     * User status values carry an SCA_USERSTATUS_ prefix, unlike the bare device words above.
     */
    public static final String SCA_USER_ACTIVE_STATUS = "SCA_USERSTATUS_ACTIVE";
    
    public static final String SCA_USER_SUSPENDED_STATUS = "SCA_USERSTATUS_SUSPENDED";

    /**
     * These hold HTTP header names only, never the key, secret or token values.
     */
    public static final String APP_KEY_HEADER_NAME = "X-Kony-App-Key";

    public static final String APP_SECRET_HEADER_NAME = "X-Kony-App-Secret";

    public static final String DBP_API_ACCESS_TOKEN_HEADER = "x-kony-dbp-api-access-token";

    public static final String FABRIC_AUTHZ_HEADER_NAME = "X-Kony-Authorization";

    public static final String SCA_PI_EXTENSION = "SCA_PI_EXTENSION";
    
    /**
     * The default codes follow HTTP numbering: 200 for success and 404 for the default error.
     */
    public static final int SCA_API_SUCCESS_DEFAULT_CODE = 200;
    
    public static final int SCA_API_ERROR_DEFAULT_CODE = 404;
    
    public static final String SCA_API_ERROR_DEFAULT_MESSAGE = "Something Went Wrong";
    
    public static final String SCA_API_MASTER_RESET_SUCCESS_MESSAGE = "Master Reset Successful.";
    
    public static final String SCA_API_MASTER_RESET_ERROR_MESSAGE = "Master Reset failed.";
    
    public static final String SCA_API_PI_EXTENSION_MESSAGE = "PI Extension not enabled.";
    
    public static final String SCA_API_EXTERNAL_ID_EMPTY_MESSAGE = "ExternalId is empty.";
    
    public static final String SCA_API_EMPTY_OBJECT_MESSAGE = "Object value is empty.";
    
    public static final String SCA_API_AUTHENTICATION_RETRIVAL_FAIL = "Authenticator details retrival failed.";
    
    public static final String SCA_API_DEVICE_RETRIVAL_FAIL = "Device details retrival failed.";
    
    public static final String SCA_RESENDACT_SUCCESS_MESSAGE = "Activation code updated successfully.";
    
    public static final String SCA_CREATE_USER_SUCCESS_MESSAGE = "User Details Created Successfully.";
    
}
