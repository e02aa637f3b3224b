/*
 * Declares a Feign client for a SCIM 2.0 identity service. Each method's annotations describe one
 * HTTP call, and Feign fills the {name} placeholders in the request line, headers and body from
 * the matching @Param arguments. Every call sends application/scim+json and copies the caller's
 * string whole into the Authorization header, so the caller must obtain and format the token
 * first. Most bodies spell literal JSON braces as %7B and %7D so Feign does not read them as
 * placeholders, and three nested expanders escape strings or format dates before they are spliced
 * in.
 */
package com.fendenor.sca.hid.wrapper;

import com.fendenor.sca.hid.pojo.GetAuditLog;
import com.fendenor.sca.hid.pojo.GetAuthenticatorResponse;
import com.fendenor.sca.hid.pojo.GetDeviceResponse;
import com.fendenor.sca.hid.pojo.SCIMCreateActivationCodeResponse;
import com.fendenor.sca.hid.pojo.ScimSearchUserResponse;
import com.fendenor.sca.hid.pojo.ScimUserResponse;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.simple.JSONValue;

/**
 * Arguments without an expander, such as ids, statuses, device types and the policy, go into the
 * JSON exactly as given, so they must not contain quotes or backslashes.
 */
public interface ScimAPI {
    /**
     * Creates an Authenticator owned by the user whose SCIM id is userId. Its password extension
     * holds externalId as username and the activation code as password, both escaped by
     * JsonString. Status is fixed to ENABLED, with startDate and endDate rendered by IsoDate and
     * the policy picked by activation_code_policy.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @Body("%7B\n" +
            "    \"schemas\": [\n" +
            "        \"urn:hid:scim:api:idp:2.0:Authenticator\"\n" +
            "    ],\n" +
            "    \"policy\": %7B\n" +
            "        \"value\": \"{activation_code_policy}\"\n" +
            "    %7D,\n" +
            "    \"status\": %7B\n" +
            "        \"status\": \"ENABLED\",\n" +
            "        \"expiryDate\": \"{endDate}\",\n" +
            "        \"startDate\": \"{startDate}\"\n" +
            "    %7D,\n" +
            "    \"owner\": %7B\n" +
            "        \"value\": \"{userId}\"\n" +
            "    %7D,\n" +
            "    \"urn:hid:scim:api:idp:2.0:Password\": %7B\n" +
            "        \"username\": \"{externalId}\",\n" +
            "        \"password\": \"{activationCode}\"\n" +
            "    %7D\n" +
            "%7D")
    @RequestLine("POST /Authenticator")
    SCIMCreateActivationCodeResponse createActivationCode(@Param("bearer_token") String bearerToken, @Param("activation_code_policy") String activationCodePolicy,
                                                          @Param("userId") String userId, @Param(value = "externalId", expander = JsonString.class) String externalId, @Param(value = "startDate", expander = IsoDate.class) ZonedDateTime startDate, @Param(value = "endDate", expander = IsoDate.class) ZonedDateTime endDate,
                                                          @Param(value = "activationCode", expander = JsonString.class) String activationCodePassword);

    /**
     * Deletes one Authenticator by id; with a void return nothing is read back, so a failing
     * status shows up only through Feign's error handling.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("DELETE /Authenticator/{authenticatorId}")
    void resetActivationCodeAuthenticator(@Param("bearer_token") String bearerToken, @Param("authenticatorId") String authenticatorId);

    /**
     * Deletes the SCIM User whose resource id is userId, which goes into the path as given.
     */
    @Headers({
        "Content-Type: application/scim+json",
        "Authorization: {bearer_token}"
    })
    
    @RequestLine("DELETE /Users/{userId}")
	void deleteUser(@Param("bearer_token") String bearerToken, @Param("userId") String userId);

    
    /**
     * Smallest of three PUT overloads on the same User path: the body lists the core, Attribute
     * and UserDevice schemas and only the active flag, which expands to a bare true or false
     * without quotes.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @Body("%7B\r\n" +
            "  \"schemas\": [\r\n" +
            "    \"urn:ietf:params:scim:schemas:core:2.0:User\",\r\n" +
            "    \"urn:hid:scim:api:idp:2.0:Attribute\",\r\n" +
            "    \"urn:hid:scim:api:idp:2.0:UserDevice\"\r\n" +
            "  ],\r\n" +
            "   \"active\" : {active_flag}\r\n" +
            "  \r\n%7D")
    @RequestLine("PUT /Users/{userId}")
    ScimUserResponse updateUserStatus(@Param("bearer_token") String bearerToken, @Param("userId") String userId, @Param("active_flag") boolean activeFlag);

    /**
     * Widest overload. Besides active it sends family and given name, one work email and one work
     * phone number, each escaped by JsonString; Java tells the overloads apart by argument count,
     * seven here against five and three.
     */
    @Headers({
        "Content-Type: application/scim+json",
        "Authorization: {bearer_token}"
})
@Body("%7B\r\n" +
        "  \"schemas\": [\r\n" +
        "    \"urn:ietf:params:scim:schemas:core:2.0:User\",\r\n" +
        "    \"urn:hid:scim:api:idp:2.0:Attribute\",\r\n" +
        "    \"urn:hid:scim:api:idp:2.0:UserDevice\"\r\n" +
        "  ],\r\n" +
        "   \"active\" : {active_flag},\r\n" +
        "    \"name\": %7B\n" +
        "        \"familyName\": \"{lastName}\",\n" +
        "        \"givenName\": \"{firstName}\"\n" +
        "    %7D,\n" +
        "  \"emails\": [\r\n" +
        " %7B\n" +
        "        \"value\": \"{emailId}\",\n" +
        "        \"type\": \"work\"\n" +
        "    %7D\n" +
        "  ],\r\n" +
        "  \"phoneNumbers\": [\r\n" +
        " %7B\n" +
        "        \"value\": \"{phoneNumber}\",\n" +
        "        \"type\": \"work\"\n" +
        "    %7D\n" +
        "  ]\r\n" +
        "  \r\n%7D")
@RequestLine("PUT /Users/{userId}")
ScimUserResponse updateUserStatus(@Param("bearer_token") String bearerToken, @Param("userId") String userId, @Param("active_flag") boolean activeFlag,
		@Param(value = "lastName", expander = JsonString.class) String lastName,
		@Param(value = "firstName", expander = JsonString.class) String firstName,
		@Param(value = "emailId", expander = JsonString.class) String emailId,
		@Param(value = "phoneNumber", expander = JsonString.class) String phoneNumber);

    /**
     * Middle overload with five arguments: active plus family and given name, with no email or
     * phone in the body.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @Body("%7B\r\n" +
            "  \"schemas\": [\r\n" +
            "    \"urn:ietf:params:scim:schemas:core:2.0:User\",\r\n" +
            "    \"urn:hid:scim:api:idp:2.0:Attribute\",\r\n" +
            "    \"urn:hid:scim:api:idp:2.0:UserDevice\"\r\n" +
            "  ],\r\n" +
            "   \"active\" : {active_flag},\r\n" +
            "    \"name\": %7B\n" +
            "        \"familyName\": \"{lastName}\",\n" +
            "        \"givenName\": \"{firstName}\"\n" +
            "    %7D\n" +
            "  \r\n%7D")
    @RequestLine("PUT /Users/{userId}")
    ScimUserResponse updateUserStatus(@Param("bearer_token") String bearerToken, @Param("userId") String userId, @Param("active_flag") boolean activeFlag,
                                      @Param(value = "lastName", expander = JsonString.class) String lastName,
                                      @Param(value = "firstName", expander = JsonString.class) String  firstName
                                      );
    
    /**
     * Finds users by externalId through a SCIM search; the placeholder is named userId but takes
     * the externalId argument. FilterString escapes it twice because it sits in a quoted filter
     * value inside a JSON string.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @Body("%7B\r\n" +
            "  \"schemas\": [\r\n" +
            "    \"urn:ietf:params:scim:api:messages:2.0:SearchRequest\"\r\n" +
            "  ],\r\n" +
            "  \"filter\": \"externalId eq \\\"{userId}\\\"\" \r\n" +
            "%7D")
    @RequestLine("POST /Users/.search")
    ScimSearchUserResponse searchUser(@Param("bearer_token") String bearerToken, @Param(value = "userId", expander = FilterString.class) String externalId);

    /**
     * Reads one Authenticator by id; GET sends no body, so the Content-Type header describes no
     * payload here.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("GET /Authenticator/{authId}")
    GetAuthenticatorResponse getAuthenticator(@Param("bearer_token") String bearerToken, @Param("authId") String authId);

    /**
     * Sets an Authenticator's status; authId fills both the path and the id field in the body, and
     * status goes in unescaped.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("PUT /Authenticator/{authId}")
    @Body("%7B\n" +
            "    \"schemas\": [\n" +
            "        \"urn:hid:scim:api:idp:2.0:Authenticator\"\n" +
            "    ],\n" +
            "    \"id\": \"{authId}\",\n" +
            "    \"status\": %7B\n" +
            "        \"status\": \"{status}\"\n" +
            "    %7D\n" +
            "%7D")
    GetAuthenticatorResponse updateAuthenticatorStatus(@Param("bearer_token") String bearerToken, @Param("authId") String authId, @Param("status") String status);

    /**
     * Posts a RESET action to one Authenticator; the body has no placeholders, only the fixed
     * Action schema and action name.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("POST /Authenticator/{authId}")
    @Body("{\n" + 
    		"  \"schemas\": [\n" + 
    		"    \"urn:hid:scim:api:idp:2.0:Action\"\n" + 
    		"  ],\n" + 
    		"  \"urn:hid:scim:api:idp:2.0:Action\": {\n" + 
    		"    \"action\": \"RESET\"\n" + 
    		"  }\n" + 
    		"}")
    GetAuthenticatorResponse resetFailureCount(@Param("bearer_token") String bearerToken, @Param("authId") String authId);

    /**
     * Updates a Device's status while restating its id, type and owning User; all four strings are
     * spliced in without escaping.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("PUT /Device/{deviceId}")
    @Body("%7B\n" +
            "    \"schemas\": [\n" +
            "        \"urn:ietf:params:scim:schemas:core:2.0:User\",\n" +
            "        \"urn:hid:scim:api:idp:2.0:Device\",\n" +
            "        \"urn:hid:scim:api:idp:2.0:UserAttribute\",\n" +
            "        \"urn:hid:scim:api:idp:2.0:UserAuthenticator\"\n" +
            "    ],\n" +
            "    \"id\": \"{deviceId}\",\n" +
            "    \"type\": \"{deviceType}\",\n" +
            "    \"status\": %7B\n" +
            "        \"status\": \"{deviceStatus}\"\n" +
            "    %7D,\n" +
            "    \"owner\": %7B\n" +
            "        \"type\": \"User\",\n" +
            "        \"value\": \"{userId}\"\n" +
            "    %7D\n" +
            "%7D")
    GetDeviceResponse updateDeviceStatus(@Param("bearer_token") String bearerToken, @Param("deviceId") String deviceId, @Param("deviceStatus") String deviceStatus, @Param("deviceType") String deviceType, @Param("userId") String userId);

    /**
     * Sends the Device back with an owner whose display is the escaped externalId and whose value
     * and $ref are empty strings; no status is included in this body.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("PUT /Device/{deviceId}")
    @Body("%7B\n" +
            "    \"schemas\": [\n" +
            "        \"urn:hid:scim:api:idp:2.0:Device\"\n" +
            "    ],\n" +
            "    \"id\": \"{deviceId}\",\n" +
            "    \"type\": \"{deviceType}\",\n" +
            "    \"owner\": %7B\n" +
            "        \"type\": \"User\",\n" +
            "        \"display\": \"{externalId}\",\n" +
            "        \"value\": \"\",\n" +
            "        \"$ref\": \"\"\n" +
            "    %7D\n" +
            "%7D")
    GetDeviceResponse unassignUserDevice(@Param("bearer_token") String bearerToken, @Param("deviceId") String deviceId, @Param("deviceType") String deviceType, @Param(value = "externalId", expander = JsonString.class) String externalId);

    /**
     * Deletes the Device by id; no body is sent and nothing is returned.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("DELETE /Device/{deviceId}")
    void deleteUserDevice(@Param("bearer_token") String bearerToken, @Param("deviceId") String deviceId);

    /**
     * Reads one Device by id and maps the reply into GetDeviceResponse.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("GET /Device/{deviceId}")
    GetDeviceResponse getDevice(@Param("bearer_token") String bearerToken, @Param("deviceId") String deviceId);

    /**
     * Pages audit records about one user, newest first by created. Count is the page size and
     * startIndex counts from 1 as in SCIM, so count 20 with startIndex 21 asks for records 21 to
     * 40. Both ints go in unquoted.
     */
    @Headers({
            "Content-Type: application/scim+json",
            "Authorization: {bearer_token}"
    })
    @RequestLine("POST /AuditRecords/.search")
    @Body("%7B\n" +
            "       \"schemas\": [\n" +
            "              \"urn:ietf:params:scim:api:messages:2.0:SearchRequest\"\n" +
            "       ],\n" +
            "       \"filter\": \"targetUserId.id eq \\\"{externalId}\\\"\",\n" +
            "       \"sortBy\": \"created\",\n" +
            "       \"sortOrder\": \"descending\",\n" +
            "       \"count\": {count},\n" +
            "       \"startIndex\": {startIndex}\n" +
            "%7D")
    GetAuditLog getAuditLogs(@Param("bearer_token") String bearerToken, @Param(value = "externalId", expander = FilterString.class) String externalId, @Param("count") int count, @Param("startIndex") int startIndex);

    /** A value placed inside a JSON string of a body, escaped as JSON. */
    class JsonString implements Param.Expander {
        @Override
        public String expand(Object value) {
            // JSONValue.escape turns quotes, backslashes and control characters into JSON escapes,
            // so a"b is written as a\"b, which a JSON parser reads back as a"b.
            return JSONValue.escape(value.toString());
        }
    }

    /** A value placed as a quoted string inside a SCIM filter, itself a JSON string of a body: escaped for both. */
    class FilterString implements Param.Expander {
        @Override
        public String expand(Object value) {
            // The inner escape makes the SCIM filter form and the outer one makes it fit the JSON
            // string. For example a"b becomes a\"b and then a\\\"b, which JSON parsing turns back
            // into a\"b, so the filter sees a quoted value containing a"b.
            return JSONValue.escape(JSONValue.escape(value.toString()));
        }
    }

    /** A date sent as ISO-8601 with its offset, without a bracketed zone name. */
    class IsoDate implements Param.Expander {
        @Override
        public String expand(Object value) {
            // The cast means any argument other than a ZonedDateTime fails with
            // ClassCastException. The output is date, time and numeric offset such as +02:00, or Z
            // for a zero offset.
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((ZonedDateTime) value);
        }
    }
}
