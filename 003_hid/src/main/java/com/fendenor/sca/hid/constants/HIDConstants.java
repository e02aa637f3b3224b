/*
 * Holds the constants the HID provider shares: configuration attribute keys, OAuth form field
 * names, SCIM schema URNs, device status values, status codes and messages, HTTP header names and
 * values, and SCIM request body templates. The templates mark each value to insert as a name in
 * braces, such as {userId}. Every template but SCIM_RESET_FAILURE_COUNT writes JSON braces as %7B
 * and %7D, their percent-encoded forms, so literal braces appear only around placeholder names.
 * Such a template is not valid JSON until its values are filled in and %7B and %7D are turned back
 * into braces.
 */
package com.fendenor.sca.hid.constants;

public class HIDConstants {
	
	/**
	 * Attribute keys read by HIDConnection.getBearer; the org admin pair is read only when
	 * IS_SCA_CLOUD_ORG is "Y" or "Yes" in any letter case.
	 */
	public static final String CONFIG_CLIENT_ID="SCA_CLIENT_ID";
	public static final String CONFIG_CLIENT_SECRET="SCA_CLIENT_SECRET";	
	public static final String CONFIG_ORG_ADMIN_CLIENT_ID="SCA_ORG_ADMIN_CLIENT_ID";
	public static final String CONFIG_ORG_ADMIN_CLIENT_SECRET="SCA_ORG_ADMIN_CLIENT_SECRET";	
	public static final String CONFIG_IS_CLOUD_ORG="IS_SCA_CLOUD_ORG";
	

	/**
	 * getBearer appends "/authn/token" to this URL to reach the token endpoint.
	 */
	public static final String CONFIG_BASE_IDP_ENDPOINT="SCA_BASE_IDP_URL";
	
	public static final String CONFIG_BASE_SCIM_ENDPOINT="SCA_BASE_SCIM_URL";
		
	public static final String CONFIG_CREATE_USER_ENDPOINT="CREATE_USER_ENDPOINT";
	
	
	public static final String CONFIG_ACTIVATION_CODE_POLICY ="SCA_ACT_CODE_AUTHENTICATOR_CODE";
	public static final String CONFIG_SCA_USER_GROUPS ="SCA_USER_GROUP_CODE";
	public static final String CONFIG_SCA_SCIM_CALLS_LOG_LEVEL="SCA_SCIM_CALLS_LOG_LEVEL";
	public static final String CONFIG_SCA_PI_EXTENSION="SCA_PI_EXTENSION";	
	
	public static final String USER_SCHEMA="urn:ietf:params:scim:schemas:core:2.0:User";
	public static final String USER_ATTRIBUTE_SCHEMA="urn:hid:scim:api:idp:2.0:UserAttribute";
	public static final String USER_DEVICE_SCHEMA="urn:hid:scim:api:idp:2.0:UserDevice";
	public static final String USER_SEARCH_SCHEMA="urn:ietf:params:scim:api:messages:2.0:SearchRequest";
	
	
	
	public static final String ATTR_EXTERNAL_ID="externalId";	
	public static final String ATTR_NAME="name";	
	public static final String ATTR_FAMILY_NAME="familyName";
	public static final String ATTR_GIVEN_NAME="givenName";	
	public static final String ATTR_EMAILS="emails";	
	public static final String ATTR_PHONENUMBERS="phoneNumbers";	
	public static final String ATTR_GROUPS="groups";	
	public static final String ATTR_ROLES="roles";	
	
		
	
	/**
	 * Form field names for the token requests: the first request sends client_id, client_secret,
	 * scope and grant_type, and the cloud second step sends grant_type, username and password.
	 */
	public static final String ATTR_CLIENT_ID="client_id";	
	public static final String ATTR_CLIENT_SECRET="client_secret";	
	public static final String ATTR_SCOPE="scope";	
	public static final String ATTR_USERNAME="username";	
	public static final String ATTR_PASSWORD="password";	
	public static final String ATTR_GRANT_TYPE="grant_type";	
	
	
	
	
	/**
	 * Device status words; the active state is written as UNSUSPEND.
	 */
	public static final String SCA_HID_DEVICE_ACTIVE_STATUS="UNSUSPEND";	
	public static final String SCA_HID_DEVICE_SUSPENDED_STATUS="SUSPEND";	
	public static final String SCA_HID_DEVICE_REVOKED_STATUS="REVOKE";
	
	public static final int SCA_API_SUCCESS_DEFAULT_CODE=200;
	public static final int SCA_API_ERROR_DEFAULT_CODE_HID=404;	
	public static final String SCA_API_ERROR_DEFAULT_MESSAGE_HID="Something Went Wrong.";	
	public static final String SCA_API_USER_NOT_FOUND="User Not Found.";	
	
	public static final String SCA_API_RESENDACT_SUCCESS_MESSAGE="Activation code updated successfully.";
	public static final String SCA_API_RESENDACT_ERROR_MESSAGE="Activation code update failed.";
	
	public static final String SCA_API_DEVICE_STATUS_UPDATE_SUCCESS_MESSAGE="Device details updated successfully.";
	public static final String SCA_API_DEVICE_STATUS_UPDATE_ERROR_MESSAGE="Device status update failed.";
	
	public static final String SCA_API_AUTHENTICATOR_STATUS_UPDATE_SUCCESS_MESSAGE="Authenticator Reset Successful.";
	public static final String SCA_API_AUTHENTICATOR_STATUS_UPDATE_ERROR_MESSAGE="Authenticator details reset failed.";
	
	public static final String SCA_API_USER_STATUS_UPDATE_SUCCESS_MESSAGE="User Details Updated Successfully.";
	public static final String SCA_API_USER_STATUS_UPDATE_ERROR_MESSAGE="User DetailS Update failed.";
	
	public static final String SCA_API_CREATE_USER_SUCCESS_MESSAGE= "User Details Created Successfully.";
	public static final String SCA_API_CREATE_USER_ERROR_MESSAGE= "User not found.";
	public static final String SCA_API_CREATE_USER_ALREADY_EXIST_MESSAGE= "User Already Exist.";
	public static final String ENDPOINT_CREATE_USER="/Users";
	
	
	
	/**
	 * getBearer sends the form-encoded content type with both token requests, and in the cloud
	 * step it sets Authorization to "Bearer " plus the first token.
	 */
	public static final String HEADER_CONTENT_TYPE="Content-Type";
	public static final String HEADER_FORM_URL_ENCODED_VALUE="application/x-www-form-urlencoded";
	public static final String HEADER_SCIM_JSON_CONTENT_TYPE_VALUE="application/scim+json";
	public static final String HEADER_AUTHORIZATION="Authorization";
	public static final String HEADER_ACCEPT="Accept";	

	// Request body
	public static final String SCIM_USER_STATUS_UPDATE_REQUEST_BODY = "%7B\r\n"
			+ "  \"schemas\": [\r\n"
			+ "    \"urn:ietf:params:scim:schemas:core:2.0:User\",\r\n"
			+ "    \"urn:hid:scim:api:idp:2.0:Attribute\",\r\n"
			+ "    \"urn:hid:scim:api:idp:2.0:UserDevice\"\r\n"
			+ "  ],\r\n"
			+ "   \"active\" : {active_flag}\r\n"
			+ "  \r\n"
			+ "%7D";

	/**
	 * Same as the status update body above, plus a name object. {active_flag} sits outside quotes,
	 * here and above, so it must become a JSON literal such as true or false, while {lastName} and
	 * {firstName} sit inside quotes and must hold no unescaped double quote.
	 */
	public static final String SCIM_USER_DETAILS_UPDATE_REQUEST_BODY = "%7B\r\n"
			+ "  \"schemas\": [\r\n"
			+ "    \"urn:ietf:params:scim:schemas:core:2.0:User\",\r\n"
			+ "    \"urn:hid:scim:api:idp:2.0:Attribute\",\r\n"
			+ "    \"urn:hid:scim:api:idp:2.0:UserDevice\"\r\n"
			+ "  ],\r\n"
			+ "   \"active\" : {active_flag},\r\n"
			+ "    \"name\": %7B\n        \"familyName\": \"{lastName}\",\n        \"givenName\": \"{firstName}\"\n    %7D\n  \r\n"
			+ "%7D";
	/**
	 * Named REQUESTS, one letter apart from the template above; it adds one work-typed email and
	 * one work-typed phone number, with {emailId} and {phoneNumber} placed between quotes.
	 */
	public static final String SCIM_USER_DETAILS_UPDATE_REQUESTS_BODY = "%7B\r\n"
			+ "  \"schemas\": [\r\n"
			+ "    \"urn:ietf:params:scim:schemas:core:2.0:User\",\r\n"
			+ "    \"urn:hid:scim:api:idp:2.0:Attribute\",\r\n"
			+ "    \"urn:hid:scim:api:idp:2.0:UserDevice\"\r\n"
			+ "  ],\r\n"
			+ "   \"active\" : {active_flag},\r\n"
			+ "    \"name\": %7B\n        \"familyName\": \"{lastName}\",\n        \"givenName\": \"{firstName}\"\n    %7D,\n"
			+ "  \"emails\": [\r\n" //work
			+ " %7B\n        \"value\": \"{emailId}\",\n        \"type\": \"work\"\n    %7D\n  ],\r\n"
			+ "  \"phoneNumbers\": [\r\n" //work
			+ " %7B\n        \"value\": \"{phoneNumber}\",\n        \"type\": \"work\"\n    %7D\n  ]\r\n"
			+ "  \r\n"
			+ "%7D";

	/**
	 * {userId} is inserted bare after eq, unlike AUDIT_LOG_SEARCH, which wraps its id in escaped
	 * quotes itself.
	 */
	public static final String SCIM_USER_SEARCH_REQUEST_BODY = "%7B\r\n"
			+ "  \"schemas\": [\r\n"
			+ "    \"urn:ietf:params:scim:api:messages:2.0:SearchRequest\"\r\n"
			+ "  ],\r\n"
			+ "  \"filter\": \"externalId eq {userId}\" \r\n"
			+ "%7D";

	/**
	 * Creates an enabled authenticator under the {activation_code_policy} policy, valid from
	 * {startDate} to {endDate}. Two different ids are needed: the owner is {userId}, while the
	 * password extension carries {externalId} as username and {activationCode} as password.
	 */
	public static final String SCIM_CREATE_ACTIVATION_CODE_REQUEST_BODY = "%7B\n"
			+ "    \"schemas\": [\n"
			+ "        \"urn:hid:scim:api:idp:2.0:Authenticator\"\n"
			+ "    ],\n"
			+ "    \"policy\": %7B\n"
			+ "        \"value\": \"{activation_code_policy}\"\n"
			+ "    %7D,\n"
			+ "    \"status\": %7B\n"
			+ "        \"status\": \"ENABLED\",\n"
			+ "        \"expiryDate\": \"{endDate}\",\n"
			+ "        \"startDate\": \"{startDate}\"\n"
			+ "    %7D,\n"
			+ "    \"owner\": %7B\n"
			+ "        \"value\": \"{userId}\"\n"
			+ "    %7D,\n"
			+ "    \"urn:hid:scim:api:idp:2.0:Password\": %7B\n"
			+ "        \"username\": \"{externalId}\",\n"
			+ "        \"password\": \"{activationCode}\"\n"
			+ "    %7D\n"
			+ "%7D";
	
	public static final String SCIM_CREATE_ACTIVATION_CODE_REQUEST_BODY_H = "%7B\r\n"
			+ "  \"schemas\": [\r\n"
			+ "    \"urn:hid:scim:api:idp:2.0:Authenticator\"\r\n"
			+ "  ],\r\n"
			+ "  \"policy\": \r\n"			
			+ "   %7B\r\n"
			+ "       \"filter\": \"externalId eq {userId}\" \r\n"
			+ "%7D,\r\n"
			+ "   \"policy\": \"test eq {userId}\",\r\n"
			+ "  \"filter\": \"externalId eq {userId}\" \r\n"
			+ "%7D";
	
	/**
	 * Sets one authenticator's status: {authId} names it and {status} holds the new value.
	 */
	public static final String SCIM_UPDATE_AUTHENTICATOR_STATUS ="%7B\n"
			+ "    \"schemas\": [\n"
			+ "        \"urn:hid:scim:api:idp:2.0:Authenticator\"\n"
			+ "    ],\n"
			+ "    \"id\": \"{authId}\",\n"
			+ "    \"status\": %7B\n"
			+ "        \"status\": \"{status}\"\n"
			+ "    %7D\n"
			+ "%7D";
	
	/**
	 * Changes a device's status and names its owning user; {deviceId}, {deviceType},
	 * {deviceStatus} and {userId} all go between quotes.
	 */
	public static final String SCIM_UPDATE_DEVICE_STATUS="%7B\n"
			+ "    \"schemas\": [\n"
			+ "        \"urn:ietf:params:scim:schemas:core:2.0:User\",\n"
			+ "        \"urn:hid:scim:api:idp:2.0:Device\",\n"
			+ "        \"urn:hid:scim:api:idp:2.0:UserAttribute\",\n"
			+ "        \"urn:hid:scim:api:idp:2.0:UserAuthenticator\"\n"
			+ "    ],\n"
			+ "    \"id\": \"{deviceId}\",\n"
			+ "    \"type\": \"{deviceType}\",\n"
			+ "    \"status\": %7B\n"
			+ "        \"status\": \"{deviceStatus}\"\n"
			+ "    %7D,\n"
			+ "    \"owner\": %7B\n"
			+ "        \"type\": \"User\",\n"
			+ "        \"value\": \"{userId}\"\n"
			+ "    %7D\n"
			+ "%7D"  ;
	
	/**
	 * The owner keeps {externalId} only as display, with value and $ref sent as empty strings.
	 */
	public static final String UNASSIGN_USER_DEVICE="%7B\n"
			+ "    \"schemas\": [\n"
			+ "        \"urn:hid:scim:api:idp:2.0:Device\"\n"
			+ "    ],\n"
			+ "    \"id\": \"{deviceId}\",\n"
			+ "    \"type\": \"{deviceType}\",\n"
			+ "    \"owner\": %7B\n"
			+ "        \"type\": \"User\",\n"
			+ "        \"display\": \"{externalId}\",\n"
			+ "        \"value\": \"\",\n"
			+ "        \"$ref\": \"\"\n"
			+ "    %7D\n"
			+ "%7D";
	
	/**
	 * Written with real braces and no placeholders, so it is valid JSON as it stands and asks for
	 * the RESET action.
	 */
	public static final String SCIM_RESET_FAILURE_COUNT="{\n"
			+ "  \"schemas\": [\n"
			+ "    \"urn:hid:scim:api:idp:2.0:Action\"\n"
			+ "  ],\n"
			+ "  \"urn:hid:scim:api:idp:2.0:Action\": {\n"
			+ "    \"action\": \"RESET\"\n"
			+ "  }\n"
			+ "}";
	
	/**
	 * Lists one user's audit events, newest created first. The escaped quotes make the filter text
	 * targetUserId.id eq "abc" for an externalId of abc. {count} and {startIndex} go in unquoted,
	 * so they must be numbers, for example 10 and 1.
	 */
	public static final String AUDIT_LOG_SEARCH="%7B\n"
			+ "       \"schemas\": [\n"
			+ "              \"urn:ietf:params:scim:api:messages:2.0:SearchRequest\"\n"
			+ "       ],\n"
			+ "       \"filter\": \"targetUserId.id eq \\\"{externalId}\\\"\",\n"
			+ "       \"sortBy\": \"created\",\n"
			+ "       \"sortOrder\": \"descending\",\n"
			+ "       \"count\": {count},\n"
			+ "       \"startIndex\": {startIndex}\n"
			+ "%7D";	
}
