/*
 * Carries out provisioning operations on users, authenticators, devices and audit events against a
 * SCIM service, and maps the replies back onto the provider's User, Authenticator and Event
 * objects. Most operations read the base URL and the client log level from the connection's
 * attributes, build a Feign client through getSCIMClientObject, and send a bearer token taken from
 * the connection or, for channel requests, from the caller's id token. Most lookups first call
 * searchUser with an externalId filter, and the SCIM id of the user found then addresses the later
 * calls. Feign HTTP failures mostly pass through handleException, which turns the status into a
 * ProviderException code. Other outcomes are reported as success or error codes and messages on
 * the object returned.
 */
package com.fendenor.sca.hid.wrapper;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Event;
import com.fendenor.event.provider.Filter;
import com.fendenor.event.provider.Filter.Operation;
import com.fendenor.event.provider.ProviderConnection;
import com.fendenor.event.provider.ProviderException;
import com.fendenor.event.provider.ProviderException.AuthErrorCode;
import com.fendenor.event.provider.ProviderException.ConnectionErrorCode;
import com.fendenor.event.provider.ProviderException.ResourceErrorCode;
import com.fendenor.event.provider.Resource;
import com.fendenor.event.provider.SearchCriteria;
import com.fendenor.event.provider.Status;
import com.fendenor.event.provider.iam.Authenticator;
import com.fendenor.event.provider.iam.Email;
import com.fendenor.event.provider.iam.Phone;
import com.fendenor.event.provider.iam.User;
import com.fendenor.sca.hid.HIDConnection;
import com.fendenor.sca.hid.constants.HIDConstants;
import com.fendenor.sca.hid.pojo.GetAuditLog;
import com.fendenor.sca.hid.pojo.GetAuthenticatorResponse;
import com.fendenor.sca.hid.pojo.GetDeviceResponse;
import com.fendenor.sca.hid.pojo.SCIMCreateActivationCodeResponse;
import com.fendenor.sca.hid.pojo.ScimSearchUserResponse;
import com.fendenor.sca.hid.pojo.ScimUserResponse;

import feign.Feign;
import feign.FeignException;
import feign.Logger.Level;
import feign.gson.GsonDecoder;
import feign.slf4j.Slf4jLogger;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and one logger, so calls share no state apart from that logger.
 */
public class SCAUtil {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SCAUtil.class.getName());
	
	//To print the connection attributes
	public static void logAttributes(List<Attribute> attributes)
	{
		// Logs each attribute name and value at debug level. The callers shown here check
		// isDebugEnabled first, so the string concatenation is skipped when debug is off. A null
		// list throws NullPointerException.
		for(Attribute attribute: attributes)
			LOGGER.debug(attribute.getName() + ": " + attribute.getValue());
	}

	//Prepare the JSON Object for the Create user call to the SCA System
	@SuppressWarnings("unchecked")
	public static JSONObject prepareUserJSONRequestBody(List<Attribute> connectionAttributes, User user)
	{
		LOGGER.debug("Preparing the Request body for create user");
		// json-simple's JSONObject is a raw Map, so its put calls cause the unchecked warnings
		// suppressed above. The request body is assembled key by key in this object.
		JSONObject userJson = new JSONObject();
		List<Map<String, String>> userEmails = null;
		List<Map<String, String>> userphones = null;
		List<String> schemas = new ArrayList<>();
		// The schemas list is fixed. It does not change with which fields the user actually has.
		schemas.add("urn:ietf:params:scim:schemas:core:2.0:User");
		schemas.add("urn:hid:scim:api:idp:2.0:UserAttribute");
		schemas.add("urn:hid:scim:api:idp:2.0:UserDevice");
		userJson.put("schemas", schemas );
		// A null externalId is still written, and it serializes as a JSON null.
		userJson.put("externalId", user.getExternalId());
		// Names go into a nested object. A part that is null or empty is left out, so a user with
		// neither name part sends an empty name object.
		Map<String, String> nameMaps = new HashMap<>();

		if (StringUtils.isNotEmpty(user.getLastName()))
			nameMaps.put("familyName", user.getLastName());
		if (StringUtils.isNotEmpty(user.getFirstName()))
			nameMaps.put("givenName",user.getFirstName());
		userJson.put("name", nameMaps);

		//Handle Name Attribute Object
		List<Attribute> userAttributes = user.getAttributes();
		// When the user carries any extra attributes, the name object built above is replaced by
		// one read from the FAMILYNAME and GIVENNAME attributes. These take priority over
		// getLastName and getFirstName. A missing attribute puts a null into the map: a last name
		// set on the user plus an attribute list without FAMILYNAME sends familyName as null.
		if(userAttributes != null && userAttributes.size()>0)
		{
			String familyName = (String) SCAUtil.getAttributeValueByName(userAttributes, "FAMILYNAME");
			String givenName = (String) SCAUtil.getAttributeValueByName(userAttributes, "GIVENNAME");
			Map<String, String> nameMap = new HashMap<>();
			nameMap.put("familyName",familyName);
			nameMap.put("givenName",givenName);
			userJson.put("name", nameMap);
		}

		//Handle Emails object
		Map<String, String> emailMap = null;
		// emails is only added when at least one email exists. Each email becomes a value and type
		// map, kept in list order.
		userEmails = new ArrayList<>();
		List<Email> emailObjects = user.getEmails();
		if(emailObjects != null && emailObjects.size() > 0)
		{
			for(Email email: emailObjects)
			{
				emailMap = new HashMap<>();
				emailMap.put("value", email.getValue());
				emailMap.put("type", email.getType());
				userEmails.add(emailMap);
			}
			userJson.put("emails", userEmails );
		}

		//Handle Phone Object
		Map<String, String> phoneMap = null;
		// Phones follow the same rule as emails: phoneNumbers appears only for a non-empty list,
		// one value and type map per phone.
		userphones = new ArrayList<Map<String, String>>();
		List<Phone> phoneObjects = user.getPhones();
		if(phoneObjects != null && phoneObjects.size()>0)
		{
			for(Phone phone: phoneObjects)
			{
				phoneMap = new HashMap<>();
				phoneMap.put("value", phone.getValue());
				phoneMap.put("type", phone.getType());
				userphones.add(phoneMap);
			}
			userJson.put("phoneNumbers", userphones );
		}
		//Handle User Groups Object

		String userGroupsStr = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_USER_GROUP_CODE");
		// The regex also removes the spaces around each comma, so " a , b " becomes [a, b]. An
		// empty setting splits into one empty string, which is then sent as a group with an empty
		// value.
		List<String> defaultUserGroups = Arrays.asList(userGroupsStr.trim().split("\\s*,\\s*"));
		List<String> groups = new ArrayList<>();
		if(defaultUserGroups != null)
			groups.addAll(defaultUserGroups);
		// Default groups come first and the user's own groups follow. Duplicates are not removed,
		// so a group named in both places is sent twice.
		if(user.getGroups() != null)
			groups.addAll(user.getGroups());
		Map<String, String> groupMap = null;
		List<Map<String, String>> userGroups = new ArrayList<Map<String, String>>();
		if(groups != null && !groups.isEmpty())
		{
			for(String group: groups)
			{
				groupMap = new HashMap<>();
				groupMap.put("value", group);
				userGroups.add(groupMap);
			}
		}
		// groups is always written, even as an empty array, unlike emails and phoneNumbers.
		userJson.put("groups", userGroups );
		return userJson;
	}

	//To get the value of the attribute with the given name
	public static Object getAttributeValueByName(List<Attribute> attributes, String attrName)
	{
		// Scans the list in order and returns the first value whose name matches exactly, with
		// case counted. Later attributes with the same name are ignored, and no match returns
		// null. A null list, or an attribute with a null name, throws NullPointerException.
		for(Attribute attribute: attributes)
			if(attribute.getName().equals(attrName)) 
				return attribute.getValue();
		return null;
	}

	//To create user in the SCA System
	public static User createUser(ProviderConnection connection, User user) throws ProviderException 
	{
		HIDConnection hidConnection = null;
		JSONObject jsonResponse = null;
		
		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}
		
		List<Attribute> connectionAttributes = connection.getAttributes();
		// With no connection attributes the method makes no calls and returns the user unchanged,
		// with no code set.
		if(connectionAttributes != null && !connectionAttributes.isEmpty())
		{
			if(LOGGER.isDebugEnabled()) //Print only when the debug mode is on
				logAttributes(connectionAttributes);

			// The existence check comes first: a search on the user's externalId. A repeated
			// create for the same externalId then reports success instead of posting a second
			// user.
			SearchCriteria sc = new SearchCriteria();
			String externalId = user.getExternalId();
			Filter filter = new Filter("externalId",Operation.Equals, externalId);
			sc.setFilters(Arrays.asList(filter));
			List<Resource> users = searchUser(connection, sc);
			// Any match counts as existing. The user gets the success code, but no id is copied
			// onto it from the match.
			if(users.size()>0) {
				user.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
				user.setSuccessMessage("User Already Exist.");
			    LOGGER.warn("User {} already exists in the SCA System {}",externalId, users.get(0).toString());
				return user;
			}
			else {
				LOGGER.info("User not found and proceeding to create the user in the SCA System");
				// The create goes to the base URL plus "/Users"; a base of "/scim" gives
				// "/scim/Users".
				String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
				String createUserEndpoint = "/Users";
				String endPoint = baseSCIMEndpoint + createUserEndpoint;
				JSONObject userJson = SCAUtil.prepareUserJSONRequestBody(connectionAttributes, user);
				List<Header> headerList = new ArrayList<Header>();
				String bearerToken = "Bearer " + hidConnection.getBearer(false);
				headerList.add(new BasicHeader("Authorization",bearerToken));
				// The Accept and Content-Type headers both use the SCIM JSON media type for the
				// POST below.
				headerList.add(new BasicHeader("Accept","application/scim+json"));
				headerList.add(new BasicHeader("Content-Type","application/scim+json"));
				// This POST goes through SCIMWrapper with the prepared body and the three headers,
				// unlike the Feign client the other operations use.
				jsonResponse = SCIMWrapper.makePostCall(endPoint, userJson, headerList);
				LOGGER.debug("The success create response : " + jsonResponse);
				// A null reply skips all status setting, so the caller gets the user back with
				// neither a success code nor an error code.
				if(jsonResponse != null) {
					// An error reply may carry no "id"; the id then stays null and the error code
					// below is read.
					user.setId(Objects.toString(jsonResponse.get("id"), null));
					try	{
						// An errorCode key with non-empty text marks a failure, and the text must
						// parse as an int. "409" is stored as 409, while "E1" falls to the default
						// error code.
						if(jsonResponse.containsKey("errorCode") && StringUtils.isNotEmpty(jsonResponse.get("errorCode").toString())) {
							try {
								user.setErrorCode(Integer.parseInt(jsonResponse.get("errorCode").toString()));
								user.setErrorMessage("User not found.");
							}catch(NumberFormatException e) {
								user.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
								user.setErrorMessage("Something Went Wrong.");
								LOGGER.info("NumberFormatException: "+e.getMessage());
							}
						}
						else
						{
							// No errorCode key, or an empty one, counts as success.
							user.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
							user.setSuccessMessage("User Details Created Successfully.");
						}
					}
					catch (NullPointerException e)
					{
						user.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
						user.setErrorMessage("Something Went Wrong.");
						LOGGER.info("NullPointerException: "+e.getMessage());
					}
				}
			}
		}
		return user;
	}

	private static List<Resource> prepareUserResources(JSONObject jsonResponse) {
		return null;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject prepareUserSearchJSONRequestBody(SearchCriteria criteria) {
		// Turns the filters into a single SCIM filter string placed under "filter", beside the
		// search-request schema.
		List<Filter> filters = criteria.getFilters();
		JSONObject searchJsonObject = new JSONObject();
		List<String> schemas = new ArrayList<String>();
		String filterString = "";
		schemas.add("urn:ietf:params:scim:api:messages:2.0:SearchRequest");
		searchJsonObject.put("schemas", schemas);
		
		for(Filter filter: filters)
		{
			String attribute = filter.getAttribute();
			
			String operator = null;
			
			if(filter.getOperation().toString().equals("Equals"))
				operator="eq";
			
			String value = filter.getValue();
			
			// For one filter, externalId Equals u1 yields externalId eq "u1". JSONValue.escape
			// backslash-escapes any quote inside the value, so the value cannot close the quoted
			// string early.
			filterString = filterString.concat(attribute + " " + operator + " \"" + JSONValue.escape(value) + "\"");
		}
		
		searchJsonObject.put("filter", filterString);
		LOGGER.debug("Search JSON Object is: {}",searchJsonObject.toJSONString());
		return searchJsonObject;
	}

	public static Authenticator assignAuthenticator(ProviderConnection connection, Authenticator authenticator) throws ProviderException 
	{
		HIDConnection hidConnection = null;
		String bearerToken = null;
		
		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}
		
		// The token comes from getBearer(true). A ProviderException here is only logged and
		// bearerToken stays null; the isNotBlank check further down then skips the create.
		try {
			bearerToken = "Bearer " + hidConnection.getBearer(true);
		} catch (ProviderException e) {
			LOGGER.error("Error while getting the bearer token {}",e.getMessage());
		}
		List<Attribute> connectionAttributes = connection.getAttributes();
		// The activation-code policy is used twice: as a parameter of the create call, and as the
		// suffix of the authenticator id that is reset first.
		String activationCodePolicy = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_ACT_CODE_AUTHENTICATOR_CODE");		
		
		Status authenticatorStatus = authenticator.getStatus();
		boolean is_authenticator_active = authenticatorStatus.isActive();
		String activation_code_status = "ENABLED"; //Status of the activation code
		if(!is_authenticator_active)
			activation_code_status = "DISABLED";
		
		Date startDate = authenticatorStatus.getStartDate();
		Date endDate = authenticatorStatus.getEndDate();

		
		// The status start and end dates are converted to UTC ZonedDateTimes for the create call.
		// Both must be non-null, since toInstant is called on each.
		ZoneId zoneId = ZoneId.of("UTC");
		
		ZonedDateTime zonedStartDateTime = ZonedDateTime.ofInstant(startDate.toInstant(), zoneId); //Converting date from Provider to ZonedDateTime
		ZonedDateTime zonedEndDateTime = ZonedDateTime.ofInstant(endDate.toInstant(), zoneId);
		LOGGER.debug("Authenticator status --> {}",authenticatorStatus.toString());
		
		// The authenticator's owner holds the user's externalId, and the SCIM user id is looked up
		// from it.
		String externalId = authenticator.getOwner();
		Filter filter = new Filter("externalId",Operation.Equals, externalId);
		SearchCriteria searchCriteria = new SearchCriteria();
		searchCriteria.setFilters(Arrays.asList(filter));
		LOGGER.info("Search criteria is {}",filter.toString());
		List<Resource> users = searchUser(connection, searchCriteria);
		String userId = null;
		if(users.size()>0)
		{
			// When several users share the externalId, only the first match is used.
			userId = users.get(0).getId();
			LOGGER.info("User found with externalId --> {} and the userId is {}", externalId, userId);
			List<Attribute> authenticatorAttributes = authenticator.getAttributes();
			// The new activation code comes from the authenticator's Password attribute.
			// Objects.toString keeps a missing attribute as null, which later skips the create.
			String activationCode = Objects.toString(SCAUtil.getAttributeValueByName(authenticatorAttributes, "Password"), null);
			String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
			ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);
			// Any existing code authenticator is addressed as userId.policy; user 42 with policy P
			// gives "42.P". It is reset before the new one is created.
			String authenticatorIdToDelete = userId + "." + activationCodePolicy;
			try
			{
				LOGGER.info("Trying to delete existing activation code authenticators if any {}",authenticatorIdToDelete);
				scimClient.resetActivationCodeAuthenticator(bearerToken,authenticatorIdToDelete);
			}catch(FeignException e)
			{
				// A 404 means nothing existed to remove, and creation goes on. Any other status
				// goes to handleException, which throws, so the method ends there.
				switch(e.status())
				{
				case 404:
					LOGGER.error("Authenticator {} not found.. Proceeding to create the new Activation code Authenticator",authenticatorIdToDelete);
					break;
				default:
					handleException(e);
				}
			}
			
			// Creation needs a non-blank externalId, bearer token and activation code. If any is
			// missing, the authenticator is returned without any code set.
			if(StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(bearerToken) && StringUtils.isNotBlank(activationCode))
			{
			    try
			    {
				    SCIMCreateActivationCodeResponse scimCreateActivationCodeResponse = scimClient.createActivationCode(bearerToken, activationCodePolicy,userId, externalId, zonedStartDateTime, zonedEndDateTime, activationCode);
				    String authenticatorId = scimCreateActivationCodeResponse.getId();
				    // An id in the reply means success, and that id replaces the authenticator's
				    // own id.
				    if(authenticatorId != null) {
					    LOGGER.info("HID: Authenticator creation successful, Authenticator id is: {}", authenticatorId);
					    authenticator.setId(authenticatorId);
					    authenticator.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
						authenticator.setSuccessMessage("Activation code updated successfully.");
				    }
				    else {
						try {
							// With no id in the reply, the reply's error code is parsed. A null or
							// non-numeric code makes parseInt throw NumberFormatException and
							// gives the default error code.
							authenticator.setErrorCode(Integer.parseInt(scimCreateActivationCodeResponse.getErrorCode()));
							authenticator.setErrorMessage("Activation code update failed.");
						}catch(NumberFormatException e) {
							authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
				    		authenticator.setErrorMessage("Something Went Wrong.");
							LOGGER.info("NumberFormatException: "+e.getMessage());
						}
					}
			    }catch(FeignException e)
			    {
			    	// The failure codes are set before the status switch. A 404 returns the
			    	// authenticator carrying the default error; any other status throws from
			    	// handleException after the codes are set.
			    	authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
			    	authenticator.setErrorMessage("Something Went Wrong.");
			    	switch(e.status())
					{
					case 404:
						LOGGER.error("Authenticator {} not found.. Proceeding to create the new Activation code Authenticator",authenticatorIdToDelete);
						break;
					default:
						handleException(e);
					}
			    }
			}
		}
		else
		{
			// An unknown owner both marks the authenticator and throws RESOURCE_NOT_FOUND, so the
			// caller sees the exception and never receives the marked object.
			authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
	    	authenticator.setErrorMessage("User not found.");
			LOGGER.error("User not found in the SCA with the external Id {}",externalId);
			throw new ProviderException(ResourceErrorCode.RESOURCE_NOT_FOUND, false);
		}
		return authenticator;
	}
	
	public static User updateUser(ProviderConnection connection, User user, SearchCriteria searchCriteria) throws ProviderException 
	{
		HIDConnection hidConnection = null;
		String bearerToken = null;
		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}
		// Channel requests use the user's own id token as the bearer; other requests use
		// getBearer(true). A failure to get the connection token is only logged, leaving
		// bearerToken null.
		try {
			if (user.getIsChannel())
				bearerToken = "Bearer " + user.getIdtoken();
			else bearerToken = "Bearer " + hidConnection.getBearer(true);
		} catch (ProviderException e) {
			LOGGER.error("Error while getting the bearer token {}",e.getMessage());
		}
		
		// The user's status must be non-null, and activeUser simply mirrors its isActive flag.
		Status status = user.getStatus();
		boolean activeUser = false;
		if(status.isActive())
			activeUser = true; 
		
		List<Attribute> connectionAttributes = connection.getAttributes();
		String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
		String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
		ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);
		String userId = null;
		List<Resource> resources = null;
		// The lookup uses the same token source as the update, so a channel request also searches
		// with the id token.
		if (user.getIsChannel() )
			resources = searchUser(user.getIdtoken(), connection, searchCriteria);
		else resources = searchUser(connection,searchCriteria);
		if (resources.size() > 0 )
		{
			// Both searchUser overloads return User objects, so this cast holds. The first match's
			// SCIM id addresses the update.
			User foundUser = (User)resources.get(0);		
			userId = foundUser.getId();
			try
			{
				// A full update is sent when any name part, the emails or the phones are given;
				// otherwise only the active flag is sent. The email-bearing call uses the first
				// email and the first phone, if any; an empty email list sends the names only.
				if((StringUtils.isNotEmpty(user.getFirstName())|| StringUtils.isNotEmpty(user.getMiddleName())|| StringUtils.isNotEmpty(user.getLastName())||(user.getEmails()!=null)||(user.getPhones()!=null))) {
					// With one email and an empty phone list, the call sends that email and a null
					// phone. With no emails, the shorter overload sends only the names and the
					// active flag.
					ScimUserResponse scimUserResponse = user.getEmails() != null && !user.getEmails().isEmpty() ? scimClient.updateUserStatus(bearerToken,userId,activeUser,user.getLastName(),user.getFirstName(),user.getEmails().get(0).getValue(),user.getPhones() != null && !user.getPhones().isEmpty() ? user.getPhones().get(0).getValue() : null) : scimClient.updateUserStatus(bearerToken,userId,activeUser,user.getLastName(),user.getFirstName());
					if ( scimUserResponse != null) {
						LOGGER.debug("SCIMUser response is: {}",scimUserResponse.toString());
						// A non-zero error code in the reply marks failure and returns at once;
						// zero means success and also returns at once.
						if(scimUserResponse.getErrorCode()!=0) {
				    		user.setErrorCode(scimUserResponse.getErrorCode());
				    		user.setErrorMessage("User DetailS Update failed.");
							return user;
				    	}
				    	else {
				    		user.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
							user.setSuccessMessage("User Details Updated Successfully.");
							return user;
				    	}
					}
					else {
						user.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
						user.setErrorMessage("Something Went Wrong.");
					}
				}
				else {
					// Only the active flag goes out here. Names and contacts on the remote user
					// stay as they are.
					ScimUserResponse scimUserResponse = scimClient.updateUserStatus(bearerToken,userId,activeUser);
					if ( scimUserResponse != null) {
						LOGGER.debug("SCIMUser response is: {}",scimUserResponse.toString());
						if(scimUserResponse.getErrorCode()!=0) {
				    		user.setErrorCode(scimUserResponse.getErrorCode());
				    		user.setErrorMessage("User DetailS Update failed.");
				    	}
				    	else {
				    		user.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
							user.setSuccessMessage("User Details Updated Successfully.");
						}
						return user;
					}
					else {
						user.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
						user.setErrorMessage("Something Went Wrong.");
					}
				}
			} 
			catch (FeignException | NullPointerException e) {
				user.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
				user.setErrorMessage("Something Went Wrong.");
				LOGGER.error("Exception {}",e.getMessage());
			}
		}
		else {
			user.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
			user.setErrorMessage("User Not Found.");
		}
		// Reached when the user was not found, when the response was null, or after a caught
		// exception; each ends with this 404 and message. Successful paths return earlier.
		user.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
		user.setErrorMessage("Something Went Wrong.");
		return user;
	}

	@SuppressWarnings("unused")
	public static Authenticator updateAuthenticator(ProviderConnection connection, Authenticator authenticator) throws ProviderException {
		

		// The cast has no type check, so the connection must be of that connection class, or
		// ClassCastException is thrown.
		HIDConnection hidConnection = (HIDConnection)connection;
		List<Attribute> connectionAttributes = hidConnection.getAttributes();
    	try {
    		String bearerToken = "Bearer " + hidConnection.getBearer(false);
    		String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
    		ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);
    		GetAuthenticatorResponse authenticatorResponse = null;
    		// An AUTHENTICATOR_ACTION attribute equal to RESET_FAILURE_COUNTER, in any letter
    		// case, only resets the failure count and returns success. The status is left
    		// unchanged. The attribute's value must be non-null, since toString is called on it.
    		Attribute attribute = Attribute.getAttribute(authenticator.getAttributes(),"AUTHENTICATOR_ACTION");
    		if(attribute != null && (StringUtils.equalsIgnoreCase(attribute.getValue().toString(),"RESET_FAILURE_COUNTER"))) {
    			scimClient.resetFailureCount(bearerToken,authenticator.getId());
    			authenticator.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
				authenticator.setSuccessMessage("Authenticator Reset Successful.");
				return authenticator;
    		}
    		else {
    			// Any other request sends the status string from the authenticator's Status. The
    			// reply is then used to build the authenticator that is returned.
    			authenticatorResponse = scimClient.updateAuthenticatorStatus(bearerToken,authenticator.getId(),authenticator.getStatus().getStatus());
    			
    			authenticator = null;
    			// A new Authenticator replaces the caller's object, so attributes and fields not
    			// copied below are dropped from the result. From here on, the catch blocks mark
    			// this new object.
    			authenticator = new Authenticator();
    			authenticator.setId(authenticatorResponse.getId());
    			authenticator.setOwner(authenticatorResponse.getExternalId());
    			// The reply must carry a statistics object; its total failed count becomes the
    			// failure count.
    			authenticator.setTotalFailureCount(authenticatorResponse.getStatistics().getTotalFailed());
    			
    			// Both dates must be ISO-8601 text with a zone. ZonedDateTime.parse throws
    			// DateTimeParseException on other text and NullPointerException on null, and
    			// neither is caught here.
    			ZonedDateTime startZonedDateTime =  ZonedDateTime.parse(authenticatorResponse.getStatus().getStartDate());
    			ZonedDateTime expiryZonedDateTime =  ZonedDateTime.parse(authenticatorResponse.getStatus().getExpiryDate());
    			
    			Date startDate = null;
        		if(startZonedDateTime != null)
        		{
        			startDate = Date.from(startZonedDateTime.toInstant());
        		}
        		Date expiryDate = null;
        		if(startZonedDateTime != null)
        		{
        			expiryDate = Date.from(expiryZonedDateTime.toInstant());
        		}
            	Status authenticatorStatus = new Status(authenticatorResponse.getStatus().getStatus(),authenticatorResponse.getStatus().isActive(),startDate,expiryDate);
    			authenticator.setStatus(authenticatorStatus);
    			// A non-empty errorCode in the reply marks failure. A numeric code is copied as
    			// is; a non-numeric one becomes the default error code.
    			if(authenticatorResponse.getErrorCode() != null && StringUtils.isNotEmpty(authenticatorResponse.getErrorCode())) {
    				try {
    					authenticator.setErrorCode(Integer.parseInt(authenticatorResponse.getErrorCode()));
    					authenticator.setErrorMessage("Authenticator details reset failed.");
    				}catch(NumberFormatException e) {
    					authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
    					authenticator.setErrorMessage("Something Went Wrong.");
    					LOGGER.error("NumberFormatException: "+e.getMessage());
    				}
    			}
    			else {
    				authenticator.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
    				authenticator.setSuccessMessage("Authenticator Reset Successful.");
    			}
    		}
    	}catch(FeignException e) {
    		authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
			authenticator.setErrorMessage("Something Went Wrong.");
			LOGGER.error("Exception {}",e.getMessage());
			handleException(e);
    	}catch(ProviderException e) {
    		authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
			authenticator.setErrorMessage("Something Went Wrong.");
			LOGGER.error("Exception {}",e.getMessage());
    	}
		return authenticator;
	}
	
	@SuppressWarnings("null")
	public static Authenticator updateDevice(ProviderConnection connection, Authenticator authenticator) throws ProviderException
	{
		HIDConnection hidConnection = (HIDConnection)connection;
		List<Attribute> connectionAttributes = hidConnection.getAttributes();
		String authenticatorStatusHID =  "";
		String bearerToken = null;
		boolean isActiveauth = false;
		// Maps the requested action to a device state, ignoring letter case. REVOKE becomes
		// REVOKED, UNSUSPEND becomes ACTIVE (the only active result), and any other text becomes
		// SUSPENDED. For example, "revoke" gives REVOKED with active false.
		if(StringUtils.equalsIgnoreCase(authenticator.getStatus().getStatus(),"REVOKE")) {
			authenticatorStatusHID =  "REVOKED";
		}
		else if(StringUtils.equalsIgnoreCase(authenticator.getStatus().getStatus(),"UNSUSPEND")) {
			authenticatorStatusHID =  "ACTIVE";
			isActiveauth = true;
		}
		else{
			authenticatorStatusHID =  "SUSPENDED";
		}
		// The mapped status replaces the caller's status before any call is made, so the branch
		// below tests the mapped value, not the requested action.
		authenticator.setStatus(new Status(authenticatorStatusHID,isActiveauth,null));
		try {
			if (authenticator.isChannel())
				bearerToken = "Bearer " + authenticator.getIdtoken();
			else bearerToken = "Bearer " + hidConnection.getBearer(false);
			String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
			ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);
			// The device is fetched first. Its owner's value serves as the owner user id for the
			// status update, and its owner's display serves as the externalId for the unassign
			// call.
			GetDeviceResponse deviceResponse = scimClient.getDevice(bearerToken,authenticator.getId());
			String deviceOwnerUserId =  deviceResponse.getOwner().getValue();
			String deviceType = deviceResponse.getType();
			String externalId = deviceResponse.getOwner().getDisplay();
			GetDeviceResponse authenticatorResponse = new GetDeviceResponse();
			// Only REVOKED reaches this branch, because the mapping yields just ACTIVE, SUSPENDED
			// or REVOKED. The device is unassigned from its owner first and then deleted. The
			// result is a new Authenticator with status REVOKED and no id.
			if(!StringUtils.equalsIgnoreCase(authenticator.getStatus().getStatus(),"ACTIVE") && !StringUtils.equalsIgnoreCase(authenticator.getStatus().getStatus(),"SUSPENDED")) {
				scimClient.unassignUserDevice(bearerToken, authenticator.getId(), deviceType, externalId);
				scimClient.deleteUserDevice(bearerToken, authenticator.getId());
				authenticator = null;
				authenticator = new Authenticator();
				Status authenticatorStatus = new Status("REVOKED",false,null,null);
    			authenticator.setStatus(authenticatorStatus);
    			authenticator.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
				authenticator.setSuccessMessage("Device details updated successfully.");
			}
			else {
				// ACTIVE and SUSPENDED update the device in place, sending the device type and the
				// owner user id from the earlier fetch. The reply then rebuilds the authenticator
				// that is returned.
				authenticatorResponse = scimClient.updateDeviceStatus(bearerToken,authenticator.getId(),authenticator.getStatus().getStatus(), deviceType, deviceOwnerUserId);
				authenticator = null;
				authenticator = new Authenticator();
				authenticator.setId(authenticatorResponse.getId());
				authenticator.setOwner(authenticatorResponse.getOwner().getDisplay());
				
				// These dates follow the same parse rules as in updateAuthenticator: zoned
				// ISO-8601 text, with null or malformed text throwing an uncaught exception.
				ZonedDateTime startZonedDateTime =  ZonedDateTime.parse(authenticatorResponse.getStatus().getStartDate());
				ZonedDateTime expiryZonedDateTime =  ZonedDateTime.parse(authenticatorResponse.getStatus().getExpiryDate());
				
				Date startDate = null;
				if(startZonedDateTime != null)
				{
					startDate = Date.from(startZonedDateTime.toInstant());
				}
				Date expiryDate = null;
				if(startZonedDateTime != null)
				{
					expiryDate = Date.from(expiryZonedDateTime.toInstant());
				}
		    	Status authenticatorStatus = new Status(authenticatorResponse.getStatus().getStatus(),authenticatorResponse.getStatus().isActive(),startDate,expiryDate);
				authenticator.setStatus(authenticatorStatus);
				
				if(authenticatorResponse.getErrorCode() != null && StringUtils.isNotEmpty(authenticatorResponse.getErrorCode())) {
					try {
						authenticator.setErrorCode(Integer.parseInt(authenticatorResponse.getErrorCode()));
						authenticator.setErrorMessage("Device status update failed.");
					}catch(NumberFormatException e) {
						// A non-numeric error code falls back to 404, as in the other methods.
						authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
						authenticator.setErrorMessage("Something Went Wrong.");
						LOGGER.error("NumberFormatException: "+e.getMessage());
					}
				}
				else {
					authenticator.setSuccessCode(HIDConstants.SCA_API_SUCCESS_DEFAULT_CODE);
					authenticator.setSuccessMessage("Device details updated successfully.");
				}
			}
		}catch(FeignException e) {
			authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
			authenticator.setErrorMessage("Something Went Wrong.");
			LOGGER.error("Exception {}",e.getMessage());
			handleException(e);
    	}catch(ProviderException e) {
    		authenticator.setErrorCode(HIDConstants.SCA_API_ERROR_DEFAULT_CODE_HID);
			authenticator.setErrorMessage("Something Went Wrong.");
			LOGGER.error("Exception {}",e.getMessage());
    	}
		return authenticator;
	}

	@SuppressWarnings("resource")
	public static List<Resource> searchUser(ProviderConnection connection, SearchCriteria criteria) throws ProviderException 
	{
		HIDConnection hidConnection = null;
		JSONObject jsonResponse = null;

		// Matches collect into a fresh list, so a search with no matches returns an empty list
		// rather than null.
		List<Resource> resources = new ArrayList<>();


		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}

		List<Attribute> connectionAttributes = connection.getAttributes();

		if(connectionAttributes != null && !connectionAttributes.isEmpty())
		{
			if(LOGGER.isDebugEnabled()) //Print only when the debug mode is on
				logAttributes(connectionAttributes);
		}

		try {

			String bearerToken = "Bearer " + hidConnection.getBearer(false);
			String externalUserId = null;
			// Only the first filter is read, and it must exist. Its operation is not used. Only an
			// externalId filter sets the search value; for any other attribute name, null is
			// passed as the externalId.
			Filter externalUserSearchFilter = criteria.getFilters().get(0);
			String attributeName = externalUserSearchFilter.getAttribute();
			externalUserSearchFilter.getOperation().toString();
			String attributeValue = externalUserSearchFilter.getValue();

			if(attributeName.equals("externalId"))
				externalUserId = attributeValue;

			String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
			ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);

			ScimSearchUserResponse scimSearchUserResponse = scimClient.searchUser(bearerToken, externalUserId);
			// totalResults bounds the loop, so getResources() must hold at least that many
			// entries.
			int totalResults = scimSearchUserResponse.getTotalResults();

			//Loop over all the user responses and build the User Object
			for(int counter = 0; counter < totalResults ; counter++)
			{					
				ScimUserResponse scimUserResponse = scimSearchUserResponse.getResources().get(counter);
				LOGGER.debug(scimUserResponse.toString());
				// Each match becomes a minimal User with only its SCIM id, externalId and active
				// flag filled. Names, emails and groups are not copied.
				User user = new User(null, null, null, null);
				user.setId(scimUserResponse.getId());
				user.setExternalId(scimUserResponse.getExternalId());
				Status status = new Status();
				status.setActive(scimUserResponse.isActive());
				user.setStatus(status);
				resources.add(user);
			}

		}catch(FeignException e) {
			LOGGER.error("Feign Exception Occurred, {}",e.getMessage());
			handleException(e);
		}

		return resources;
	}
	
	/**
	 * Same lookup as the overload above, except the bearer is built from the idtoken argument
	 * rather than from the connection. The connection supplies only the base URL and the log
	 * level.
	 */
	public static List<Resource> searchUser(String idtoken, ProviderConnection connection, SearchCriteria criteria) throws ProviderException 
	{
		HIDConnection hidConnection = null;
		JSONObject jsonResponse = null;

		List<Resource> resources = new ArrayList<>();


		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}

		List<Attribute> connectionAttributes = connection.getAttributes();

		if(connectionAttributes != null && !connectionAttributes.isEmpty())
		{
			if(LOGGER.isDebugEnabled()) //Print only when the debug mode is on
				logAttributes(connectionAttributes);
		}

		try {

			// The id token is used as given. No check is made here that it is non-blank.
			String bearerToken = "Bearer "+idtoken;
			String externalUserId = null;
			Filter externalUserSearchFilter = criteria.getFilters().get(0);
			String attributeName = externalUserSearchFilter.getAttribute();
			externalUserSearchFilter.getOperation().toString();
			String attributeValue = externalUserSearchFilter.getValue();

			if(attributeName.equals("externalId"))
				externalUserId = attributeValue;

			String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
			ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);

			ScimSearchUserResponse scimSearchUserResponse = scimClient.searchUser(bearerToken, externalUserId);
			int totalResults = scimSearchUserResponse.getTotalResults();

			//Loop over all the user responses and build the User Object
			for(int counter = 0; counter < totalResults ; counter++)
			{					
				ScimUserResponse scimUserResponse = scimSearchUserResponse.getResources().get(counter);
				LOGGER.debug(scimUserResponse.toString());
				User user = new User(null, null, null, null);
				user.setId(scimUserResponse.getId());
				user.setExternalId(scimUserResponse.getExternalId());
				Status status = new Status();
				status.setActive(scimUserResponse.isActive());
				user.setStatus(status);
				resources.add(user);
			}

		}catch(FeignException e) {
			LOGGER.error("Feign Exception Occurred, {}",e.getMessage());
			handleException(e);
		}

		return resources;
	}
	
	public static List<Resource> getAuthenticators(ProviderConnection connection, SearchCriteria criteria) throws ProviderException
	{
		List<Resource> userAuthenticators = new ArrayList<>();
		HIDConnection hidConnection = null;
		
		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}
		
		List<Attribute> connectionAttributes = connection.getAttributes();
		
		if(connectionAttributes != null && !connectionAttributes.isEmpty())
		{
			if(LOGGER.isDebugEnabled()) //Print only when the debug mode is on
				logAttributes(connectionAttributes);
		}
			
		try {

			String bearerToken = "Bearer " + hidConnection.getBearer(false);
			String externalUserId = null;
			Filter externalUserSearchFilter = criteria.getFilters().get(0);
			String attributeName = externalUserSearchFilter.getAttribute();
			externalUserSearchFilter.getOperation().toString();
			String attributeValue = externalUserSearchFilter.getValue();

			if(attributeName.equals("externalId"))
				externalUserId = attributeValue;

			String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
			ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);

			ScimSearchUserResponse searchUserResponse = scimClient.searchUser(bearerToken, externalUserId);
			// Only the first user found is used. With no user, the method returns an empty list.
			if(searchUserResponse.getResources().size() > 0)
			{
				ScimUserResponse userResponse = searchUserResponse.getResources().get(0);

				LOGGER.debug("authenticators found are: {}",userResponse.getUserAuthenticator().getAuthenticators().toString());
				// The user record holds only references, so each authenticator is fetched
				// separately; a user with three authenticators costs one search plus three more
				// calls.
				List<ScimUserResponse.Authenticator> authenticators = userResponse.getUserAuthenticator().getAuthenticators();
				for(ScimUserResponse.Authenticator authenticator: authenticators)
				{
					LOGGER.debug("-----Retrieving data of authenticator: {}",authenticator.getValue());
					LOGGER.debug("Display: {}, Value: {}, Reference: {}",authenticator.getDisplay(),authenticator.getValue(),authenticator.getReference());
					GetAuthenticatorResponse authenticatorResponse = scimClient.getAuthenticator(bearerToken, authenticator.getValue());
					LOGGER.debug("External Id: {}, \n Last Successful date: {}\n Last FailedFailed Date: {},\n Total Failure Count: {}",
							authenticatorResponse.getExternalId(),authenticatorResponse.getStatistics().getLastSuccessfulDate(),
							authenticatorResponse.getStatistics().getLastUnsuccessfulDate(),authenticatorResponse.getStatistics().getTotalFailed());
					
					Authenticator userAuthenticator = new Authenticator();
					userAuthenticator.setId(authenticatorResponse.getId());
					if(StringUtils.isNotEmpty(authenticatorResponse.getId())) {
						try {
							String authenticatorSplitString = authenticatorResponse.getId();
							// The authenticator name is the part after the first dot of the id, so
							// "u1.POLICY" gives POLICY. An id with no dot splits into one element,
							// index 1 then throws, the exception is caught, and the name stays
							// unset.
							String[] authenticatorIdArraySplit = authenticatorSplitString.split("\\.");
							if(authenticatorIdArraySplit.length > 0)
								userAuthenticator.setAuthenticatorName(authenticatorIdArraySplit[1]);
						}catch(ArrayIndexOutOfBoundsException | NullPointerException e)
						{
							LOGGER.debug("Exception : " + e.getMessage());
						}
					}
					userAuthenticator.setOwner(authenticatorResponse.getExternalId());
					
					// The start and expiry dates must both be present as zoned ISO-8601 text. A
					// parse failure is not caught and ends the whole listing.
					ZonedDateTime startZonedDateTime =  ZonedDateTime.parse(authenticatorResponse.getStatus().getStartDate());
					ZonedDateTime expiryZonedDateTime =  ZonedDateTime.parse(authenticatorResponse.getStatus().getExpiryDate());
					
					Date startDate = null;
	        		if(startZonedDateTime != null)
	        		{
	        			startDate = Date.from(startZonedDateTime.toInstant());
	        		}
	        		Date expiryDate = null;
	        		if(startZonedDateTime != null)
	        		{
	        			expiryDate = Date.from(expiryZonedDateTime.toInstant());
	        		}
	            	Status authenticatorStatus = new Status(authenticatorResponse.getStatus().getStatus(),authenticatorResponse.getStatus().isActive(),startDate,expiryDate);	
					userAuthenticator.setStatus(authenticatorStatus);
					
					// Last failed and last successful dates, failure and success counts, and the
					// usage limit are copied from the statistics object, which the reply must
					// carry.
					userAuthenticator.setLastFailedDate(authenticatorResponse.getStatistics().getLastUnsuccessfulDate());
					userAuthenticator.setLastSuccessfulDate(authenticatorResponse.getStatistics().getLastSuccessfulDate());
					userAuthenticator.setTotalFailureCount(authenticatorResponse.getStatistics().getTotalFailed());
					userAuthenticator.setMaximumNumberOfUsages(authenticatorResponse.getStatistics().getMaximumNumberOfUsages());
					userAuthenticator.setTotalSuccessCount(authenticatorResponse.getStatistics().getTotalSuccess());
					
					userAuthenticators.add(userAuthenticator);
					
				}		
			}	
		}catch(FeignException e) {
			LOGGER.error("Feign Exception Occurred, {}",e.getMessage());
			handleException(e);
		}			
		return userAuthenticators;
	}
	
	public static List<Resource> getDevices(ProviderConnection connection, SearchCriteria criteria) throws ProviderException
	{
		// Devices are returned as Authenticator objects, one per device reference on the first
		// user found.
		List<Resource> userAuthenticators = new ArrayList<>();
		HIDConnection hidConnection = null;
		
		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}
		
		List<Attribute> connectionAttributes = connection.getAttributes();
		
		if(connectionAttributes != null && !connectionAttributes.isEmpty())
		{
			if(LOGGER.isDebugEnabled()) //Print only when the debug mode is on
				logAttributes(connectionAttributes);
		}
			
		try {

			String bearerToken = "Bearer " + hidConnection.getBearer(false);
			String externalUserId = null;
			Filter externalUserSearchFilter = criteria.getFilters().get(0);
			String attributeName = externalUserSearchFilter.getAttribute();
			externalUserSearchFilter.getOperation().toString();
			String attributeValue = externalUserSearchFilter.getValue();

			if(attributeName.equals("externalId"))
				externalUserId = attributeValue;

			String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
			ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);

			ScimSearchUserResponse searchUserResponse = scimClient.searchUser(bearerToken, externalUserId);
			if(searchUserResponse.getResources().size() > 0)
			{
				ScimUserResponse userResponse = searchUserResponse.getResources().get(0);

				LOGGER.debug("Devices found are: {}",userResponse.getUserDevice().getDevices().toString());
				// Like authenticators, each device reference is fetched with its own getDevice
				// call.
				List<ScimUserResponse.Device> devices = userResponse.getUserDevice().getDevices();
				for(ScimUserResponse.Device device: devices)
				{
					LOGGER.debug("-----Retrieving data of Device: {}",device.getValue());
					LOGGER.debug("Display: {}, Value: {}, Reference: {}",device.getDisplay(),device.getValue(),device.getReference());
					GetDeviceResponse deviceResponse = scimClient.getDevice(bearerToken, device.getValue());
					LOGGER.debug("Device Id: {}, \n Device Registered On: {}\n Device Friendly Name: {},\n Device Status: {}",
							deviceResponse.getId(),deviceResponse.getMeta().getCreated(),
							deviceResponse.getFriendlyName(),deviceResponse.getStatus().getStatus());
					
					Authenticator userAuthenticator = new Authenticator();
					userAuthenticator.setId(deviceResponse.getId());
					
					
					Date startDate = null;
	        		Date expiryDate = null;
	        		ZonedDateTime startZonedDateTime = null;
	        		ZonedDateTime expiryZonedDateTime = null;
	        		// Dates are parsed only when the start date is non-blank, and then the expiry
	        		// must also parse. A blank start date leaves both dates null.
	        		if(StringUtils.isNotBlank(deviceResponse.getStatus().getStartDate())) {
	        			startZonedDateTime =  ZonedDateTime.parse(deviceResponse.getStatus().getStartDate());
	            		expiryZonedDateTime =  ZonedDateTime.parse(deviceResponse.getStatus().getExpiryDate());
	        		}
	        		else {
	        			startDate = null;
	        		}
	        		if(startZonedDateTime != null)
	        		{
	        			startDate = Date.from(startZonedDateTime.toInstant());
	        		}
	        		if(startZonedDateTime != null)
	        		{
	        			expiryDate = Date.from(expiryZonedDateTime.toInstant());
	        		}
	            	Status deviceStatus = new Status(deviceResponse.getStatus().getStatus(),deviceResponse.getStatus().isActive(),startDate,expiryDate);	
					userAuthenticator.setStatus(deviceStatus);
					// Device type, creation time from the meta block and friendly name are copied
					// from the fetched device, so the reply must carry meta.
					userAuthenticator.setDeviceType(deviceResponse.getType());
					userAuthenticator.setRegisteredOn(deviceResponse.getMeta().getCreated());
					
					userAuthenticator.setFriendlyName(deviceResponse.getFriendlyName());
					
					userAuthenticators.add(userAuthenticator);
					
				}		
			}	
		}catch(FeignException e) {
			LOGGER.error("Feign Exception Occurred while getting the user devices, {}",e.getMessage());
			handleException(e);
		}			
		return userAuthenticators;
	}
	
	public static void resetAuthenticator(ProviderConnection connection, SearchCriteria criteria) throws ProviderException 
	{
		HIDConnection hidConnection = null;

		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}

		List<Attribute> connectionAttributes = connection.getAttributes();
		// The first filter must name authenticatorId, and its value is the id that is reset. Any
		// other attribute name logs an error and returns with no call and no exception.
		Filter authenticatorFilter = criteria.getFilters().get(0);
		String filterAttributeName = authenticatorFilter.getAttribute();
		String filterAttributeValue = authenticatorFilter.getValue();
		String authenticatorId = null;
		if(filterAttributeName.equals("authenticatorId"))
		{
			authenticatorId = filterAttributeValue;
			try 
			{
				String bearerToken = "Bearer " + hidConnection.getBearer(false);
				String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
				String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
				ScimAPI scimClient = SCAUtil.getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);	
				// Calls the same reset that assignAuthenticator uses before creating a code. Here
				// even a 404 is rethrown through handleException.
				scimClient.resetActivationCodeAuthenticator(bearerToken, authenticatorId);

			}catch(FeignException e) {
				LOGGER.error("Error while deleting the authenticator in resetAuthenticator");
				SCAUtil.handleException(e);
			}
		}
		else
		{
			LOGGER.error("authenticatorId not found in the filter attributes.");
		}
	}

	public static void deleteUser(ProviderConnection connection, SearchCriteria criteria) throws ProviderException
	{		
		List<Resource> userResources = searchUser(connection, criteria);
		User userToBeDeleted = null;
		String userId=null;
		// Exactly one match is required. Zero or several matches both throw RESOURCE_NOT_FOUND, so
		// an externalId shared by several users deletes nothing.
		if(userResources.size() == 1)
		{		
			userToBeDeleted = (User)userResources.get(0);		
			LOGGER.debug("User to be deleted is {}",userToBeDeleted.toString());
			userId = userToBeDeleted.getId();
			HIDConnection hidConnection = null;
			if (connection instanceof HIDConnection)
			{
				hidConnection = (HIDConnection) connection;
			}
			List<Attribute> connectionAttributes = connection.getAttributes();
			try 
			{
				String bearerToken = "Bearer " + hidConnection.getBearer(false);
				String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
				String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
				ScimAPI scimClient = SCAUtil.getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);	
				// The delete uses the SCIM id from the search, not the externalId.
				scimClient.deleteUser(bearerToken, userId);

			}catch(FeignException e) {
				LOGGER.error("Exception {}",e.getMessage());
				SCAUtil.handleException(e);
			}
		} 
		else 
		{
			throw new ProviderException(ResourceErrorCode.RESOURCE_NOT_FOUND, false);
		}	
	}
	
	/**
	 * Declares no ProviderException: a token failure is only logged and returns an empty list.
	 * FeignException is unchecked and not caught here, so HTTP failures reach the caller as Feign
	 * exceptions.
	 */
	public static List<Resource> searchEvents(ProviderConnection connection, SearchCriteria criteria){
		HIDConnection hidConnection = null;
		if (connection instanceof HIDConnection)
		{
			hidConnection = (HIDConnection) connection;
		}
		List<Attribute> connectionAttributes = connection.getAttributes();
		if(connectionAttributes != null && !connectionAttributes.isEmpty())
		{
			if(LOGGER.isDebugEnabled())
				logAttributes(connectionAttributes);
		}

		List<Resource> events = new ArrayList<>();
		try {
			String bearerToken = "Bearer " + hidConnection.getBearer(false);
			String externalUserId = null;
			Filter searchFilter = criteria.getFilters().get(0);
			String attributeName = searchFilter.getAttribute();
			searchFilter.getOperation().toString();
			String attributeValue = searchFilter.getValue();
			// The count and start index from the criteria go to the audit-log call as given, for
			// paging.
			int count = criteria.getCount();
			int startIndex = criteria.getStartIndex();
			if(attributeName.equals("externalId"))
				externalUserId = attributeValue;

			String baseSCIMEndpoint = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_BASE_SCIM_URL");
			String scimLogLevel = (String) SCAUtil.getAttributeValueByName(connectionAttributes, "SCA_SCIM_CALLS_LOG_LEVEL");
			ScimAPI scimClient = getSCIMClientObject(baseSCIMEndpoint, scimLogLevel);
			GetAuditLog auditLogsResponse = scimClient.getAuditLogs(bearerToken,externalUserId, count,startIndex);
			// Each audit entry becomes an Event carrying the entry id and six named attributes.
			// The entry's action and its parameters must be present. A missing return value or
			// session gives an empty string instead.
			if(auditLogsResponse.getResources().size() > 0) {
				for(GetAuditLog.Resource resource: auditLogsResponse.getResources()) {
					List<Attribute> attributes = new ArrayList<>();
					attributes.add(new Attribute("eventTimeStamp", resource.getCreated()));
					attributes.add(new Attribute("eventAction", resource.getAction().getActionName()));
					String returnValue = "";
					if(resource.getReturnValue() != null)
						returnValue = resource.getReturnValue().getResponse();
					attributes.add(new Attribute("eventResponse", returnValue));
					attributes.add(new Attribute("eventStatus", resource.getResult()));
					String authenticationMethod = "";
					if(resource.getTargetUserId() != null && resource.getTargetUserId().getSession() != null)
						authenticationMethod = resource.getTargetUserId().getSession().getAuthenticationMethod();
					attributes.add(new Attribute("eventAuthenticationMethod", authenticationMethod));
					attributes.add(new Attribute("eventChannel", resource.getAction().getActionParameters().getCHC()));
					// Only the id and the attribute list are supplied to Event; the three middle
					// arguments are null.
					events.add(new Event(resource.getId(), null, null, null, attributes));
				}
			}
		}catch(ProviderException e) {
			LOGGER.error("Provider exception");
		}
		return events;
	}

	/**
	 * Builds a new Feign proxy on every call, with Gson decoding and SLF4J logging under ScimAPI's
	 * name. Nothing is cached, so each operation constructs its own client.
	 */
	private static ScimAPI getSCIMClientObject(String baseSCIMEndpoint, String logLevel) {
		Level scimLogLevel = null;
		// A blank or unrecognized level defaults to BASIC.
		if (StringUtils.isBlank(logLevel))
			logLevel = "BASIC";
		// The match is case-sensitive, so "full" in lower case is not recognized and falls to
		// BASIC.
		switch(logLevel)
		{
		case "FULL":
			scimLogLevel = Level.FULL;
			break;
		case "HEADERS":
			scimLogLevel = Level.HEADERS;
			break;
		case "BASIC":
			scimLogLevel = Level.BASIC;
			break;
		case "NONE":
			scimLogLevel = Level.NONE;
			break;
		default:
			scimLogLevel = Level.BASIC;
			break;
		}
		// target binds ScimAPI's methods to paths under the given base URL, and the chosen level
		// controls how much of each request and response Feign logs.
		ScimAPI scimClient = Feign.builder()
				.decoder(new GsonDecoder())
				.logger(new Slf4jLogger(ScimAPI.class))
				.logLevel(scimLogLevel)
				.target(ScimAPI.class, baseSCIMEndpoint);

		return scimClient;
	}

	/**
	 * Never returns normally: every branch throws, so the declared return type only lets callers
	 * write it as a statement. Mapping: 401 gives UNAUTHORIZED_ACCESS, 403 gives
	 * RESOURCE_ACCESS_FORBIDDEN, 404 gives RESOURCE_NOT_FOUND, 500 gives CONNECTION_FAILED (the only one
	 * flagged true), and any other status wraps the response body in a Throwable.
	 */
	private static ProviderException handleException(FeignException e) throws ProviderException
	{
		switch(e.status())
		{
		case 401: //Unauthorized Exception
			throw new ProviderException(AuthErrorCode.UNAUTHORIZED_ACCESS, false);
		case 403:
			throw new ProviderException(ResourceErrorCode.RESOURCE_ACCESS_FORBIDDEN, false);
		case 404:
			throw new ProviderException(ResourceErrorCode.RESOURCE_NOT_FOUND, false);
		case 500:
			throw new ProviderException(ConnectionErrorCode.CONNECTION_FAILED, true);
		default:
			// The response body is appended right after the text, with no separator, and becomes
			// the cause message of the ProviderException.
			Throwable throwable = new Throwable("Error in the HTTP Request" + e.responseBody());
			throw new ProviderException(throwable, false);
		}
	}
}
