package com.fendenor.ciba.util;

/**
 * Abstract so it cannot be instantiated; it only holds shared key and header names.
 */
public abstract class FabricConstants {

    /** The Constant OPSTATUS. */
    public static final String OPSTATUS = "opstatus";

    /** The Constant HTTP_STATUS_CODE. */
    public static final String HTTP_STATUS_CODE = "httpStatusCode";

    /** The Constant ERROR_MSG. */
    public static final String ERROR_MSG = "errmsg";

    /** The Constant SECURITY_ATTRIBUTES. */
    public static final String SECURITY_ATTRIBUTES = "security_attributes";

    /** The Constant SESSION_TOKEN. */
    public static final String SESSION_TOKEN = "session_token";

    /** The Constant USER_ATTRIBUTES. */
    public static final String USER_ATTRIBUTES = "user_attributes";

    /** The Constant USER_ID_ATTRIBUTE. */
    public static final String USER_ID_ATTRIBUTE = "user_id";

    /** The Constant BACKEND_ERRCODE. */
    public static final String BACKEND_ERRCODE = "backend_error_code";

    /** The Constant BACKEND_ERRMSG. */
    public static final String BACKEND_ERRMSG = "backend_error_message";

    /** The Constant OBJECT_SERVICES_SERVLET_CONTEXT. */
    public static final String OBJECT_SERVICES_SERVLET_CONTEXT = "AppServices";

    /** The Constant CORE_APP_KEY. */
    public static final String CORE_APP_KEY = "DBP_CORE_APPKEY";

    /** The Constant CORE_APP_SECRET. */
    public static final String CORE_APP_SECRET = "DBP_CORE_SECRET";

    /** Constant X_KONY_AUTHORIZATION_HEADER. */
    public static final String X_KONY_AUTHORIZATION_HEADER = "X-Kony-Authorization";

    /** Constant SCA_CLIENT_ID. */
    public static final String SCA_CLIENT_ID = "SCA_CLIENT_ID";

    /** Constant SCA_CLIENT_SECRET. */
    public static final String SCA_CLIENT_SECRET = "SCA_CLIENT_SECRET";

    /** Constant X_KONY_REPORTINGPARAMS_HEADER. */
    public static final String X_KONY_REPORTINGPARAMS_HEADER = "x-kony-reportingparams";

}
