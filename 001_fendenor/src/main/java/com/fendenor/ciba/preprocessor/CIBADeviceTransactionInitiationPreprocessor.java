/*
 * Builds the backchannel authentication request that asks a user to confirm a device or profile
 * change. It picks an access token and a user id, then reads the JSON payload and adds the user's
 * first and last name to it. The serviceName parameter selects which CIBAMessageUtil builder turns
 * that JSON into a confirmation message. The message goes into a JWT, which is put in the input
 * map as login_hint_token along with a random client_notification_token. Without an access token
 * nothing is added and false is returned.
 */
package com.fendenor.ciba.preprocessor;

import com.kony.utils.TokenUtils;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.CIBAMessageUtil;
import com.fendenor.ciba.util.TransactionTypeEnum;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBADeviceTransactionInitiationPreprocessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBADeviceTransactionInitiationPreprocessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		String cibaValidationMessage = "Please validate the operation";
		// An access_token already in the result, such as the one
		// CIBAClientCredentialServicePreProcessor writes, is preferred over the request parameter
		// of the same name.
		String authToken = result.getParamValueByName("access_token");
		LOG.debug("===In CIBADeviceTransactionInitiationPreprocessor====");
		if (authToken == null) {
			authToken = request.getParameter("access_token");
		}
		String userId = "";
		ServicesManager serviceManager = request.getServicesManager();
		// When the identity handler has a user attributes map, Objects.toString turns a missing
		// UserName into the string "null" rather than falling back to the userId parameter.
		if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
			userId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
		} else {
			userId = request.getParameter("userId");
		}
		String serviceName = request.getParameter("serviceName");
		String transactionPayload = request.getParameter("payload");
		LOG.debug("CIBA Transaction Service Name is == {}", serviceName);
		LOG.debug("CIBA Transaction Payload == {}", transactionPayload);
		// A null or empty payload becomes "{}" so the JSONObject parse succeeds; a non-empty
		// payload that is not valid JSON still throws.
		if (StringUtils.isEmpty(transactionPayload)) {
			transactionPayload = "{}";
		}
		JSONObject cibaTxnObject = new JSONObject(transactionPayload);
		String firstName = "";
		String lastName = "";
		// The first name comes from the user profile and the last name from the userLastName
		// attribute; if either source is missing, that field stays an empty string.
		if (serviceManager != null && serviceManager.getIdentityHandler() != null &&
				serviceManager.getIdentityHandler().getUserProfile() != null) {
			firstName = request.getServicesManager().getIdentityHandler().getUserProfile().getFirstName();
			Object lastNameObj = request.getServicesManager().getIdentityHandler().getUserAttributes().get("userLastName");
			if (lastNameObj != null) {
				lastName = lastNameObj.toString();
			}
		}
		cibaTxnObject.put("firstName", firstName);
		cibaTxnObject.put("lastName", lastName);
		// valueOf needs serviceName to match an enum constant exactly; an unknown name throws
		// IllegalArgumentException and a null name throws NullPointerException, so the request
		// fails before any token is made.
		TransactionTypeEnum tranType = TransactionTypeEnum.valueOf(serviceName);
		switch (tranType) {
		case REVOKE_DEVICE:
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForRevokeDevice(cibaTxnObject);
			break;
		case UNSUSPEND_DEVICE:
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForUnSuspendDeviceStatus(cibaTxnObject);
			break;
		case SUSPEND_DEVICE:
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForSuspendDeviceStatus(cibaTxnObject);
			break;
		case REGISTER_NEW_DEVICE:
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForRegisterNewDevice(cibaTxnObject);
			break;
		case ADD_NEW_EMAIL:
		case UPDATE_EMAIL_ADDRESS:
			// Email and phone changes take the new value from separate request parameters, not
			// from the payload, and add it to the JSON before the message is built.
			String newEmail = request.getParameter("emailAddress");
			cibaTxnObject.put("email", newEmail);
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForUpdateEmailAddress(cibaTxnObject);
			break;
		case ADD_NEW_PHONE_NUMBER:
		case UPDATE_PHONE_NUMBER :
			String newPhoneNumber = request.getParameter("phoneNumber");
			LOG.debug("Phone number is: {}",newPhoneNumber);
			String phoneCountryCode = request.getParameter("phoneCountryCode");
			cibaTxnObject.put("phoneNumber", newPhoneNumber);
			cibaTxnObject.put("phoneCountryCode", phoneCountryCode);
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForUpdatePhoneNumber(cibaTxnObject);
			break;
		case SUSPEND_USER :
			// Only the suspend-user message gets the resolved userId in its JSON.
			cibaTxnObject.put("userId", userId);
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForSuspendUser(cibaTxnObject);
			break;
		case CHANGE_OLB_PASSWORD:
			cibaValidationMessage = CIBAMessageUtil.constructCIBAMessageForChangePassword(cibaTxnObject);
			break;
		// Any other transaction type keeps the generic "Please validate the operation" message.
		default:
			break;
		}
		LOG.debug("authToken present: {}, userId: {}", StringUtils.isNotBlank(authToken), userId);
		// Without a token the method returns false and writes nothing to the result, so the
		// service is stopped with no error params.
		if (StringUtils.isNotBlank(authToken)) {
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			String jwt = "";
			// The confirmation message travels in the tds claim and the user id in usercode; the
			// JWT is built from these claims alone, with no signing key set.
			Claims claims = Jwts.claims();
			claims.put("authpol", "AT_TDS");
			claims.put("tds", cibaValidationMessage);
			claims.put("channel", "CH_DIRECT");
			claims.put("usercode", userId);
			claims.put("createsession", "0");
			jwt = Jwts.builder().setClaims(claims).compact();
			inputMap.put("login_hint_token", jwt);
			// The same UUID goes into both the input map and the request params, so both hold one
			// notification token.
			String uuid = UUID.randomUUID().toString();
			inputMap.put("client_notification_token", uuid);
			request.addRequestParam_("client_notification_token", uuid);
			return true;
		}
		return false;
	}

	/**
	 * Reads the value named tokenName from authkey through TokenUtils.
	 */
	private static String getParamFromIToken(String authkey, String tokenName) {
		TokenUtils tokenobj = new TokenUtils(authkey);
		return tokenobj.getValue(tokenName);
	}

}
