/*
 * Puts an approval step in front of device, password, email, phone and user-suspension
 * transactions, chosen by serviceName. With isMobile=true, an OTP and context are checked by a
 * validation orchestration service, then per-type request params are set and the call goes on.
 * Without device_auth_req_id, the first leg builds a payload, gets a client bearer token, asks the
 * CIBA initiation service to push to the device, caches the transaction under "TXN-" plus the
 * returned id, and returns the id without running the service. With device_auth_req_id, the second
 * leg reads that cached transaction and an approval record cached under the bare id. On ACCEPT it
 * restores the params and lets the service run. The second leg needs an id that the first leg
 * returned.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.AuditEventUtil;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.ciba.util.TransactionTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaTransactionManagementOrchPreProcessor implements DataPreProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(ScaTransactionManagementOrchPreProcessor.class);

	/**
	 * Returns true only after a successful mobile validation or an accepted second leg. Every
	 * other path, including a successful first leg, returns false.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		ServicesManager serviceManager = request.getServicesManager();
		String txnAuthReqId = request.getParameter("device_auth_req_id");

		// parseBoolean gives false for an absent value or any text other than "true" (any case),
		// so such requests take the push paths.
		boolean isMobile = Boolean.parseBoolean(request.getParameter("isMobile"));

		if (isMobile) {
			// Do transaction definition level preprocessing and return true from here
			String otp = request.getParameter("otp");
			String context = request.getParameter("context");

			// Only null is rejected here; empty OTP or context strings pass this check.
			if (otp != null && context != null) {
				String serviceName = request.getParameter("serviceName");

				// Call Orchestration service to validate the transaction details, if it succeeds, proceed further, otherwise exit
				Map<String, Object> requestParamMap = new HashMap<>();
				requestParamMap.put("ocraOTP", otp);
				requestParamMap.put("context", context);
				requestParamMap.put("serviceName", serviceName);

				// The incoming request headers are passed unchanged to the validation call.
				Map<String, Object> headerMap = request.getHeaderMap();

				Result txnValidationResult = FabricServiceExecutor.invokeService("SCATxnValidationOrchService", "validateTransaction", requestParamMap, headerMap, request, Boolean.FALSE);
				LOG.debug("Result of Transaction validation is: {}", txnValidationResult.toString());

				String isScaMobileFlow = txnValidationResult.getParamValueByName("SCA_MOBILE_TXN_FLOW");

				String isScaTxnError = txnValidationResult.getParamValueByName("SCA_MOBILE_TXN_ERROR");

				LOG.debug("isScaMobileFlow: {}, isScaTxnError: {}", isScaMobileFlow, isScaTxnError);

				// The call goes on only when the validation ran ("YES" flow flag) and reported no
				// error; a missing flow flag means the signature was not checked.
				if (!StringUtils.equals(isScaMobileFlow, "YES") || StringUtils.equals(isScaTxnError, "YES")) {
					LOG.error("Transaction validation failed. Exiting from the {} service", request.getParameter("serviceID"));
					// Both the HTTP response status and the result's status param are set to 403.
					response.setStatusCode(403);
					result.addHttpStatusCodeParam(403);
					result.addParam("errmsg", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getMessage());
					return false;
				}

				// A null or unknown serviceName gets the same answer as an enum constant that has
				// no case here.
				TransactionTypeEnum txnType = EnumUtils.getEnum(TransactionTypeEnum.class, serviceName);
				if (txnType == null) {
					result.addErrMsgParam("Invalid serviceName");
					return false;
				}
				switch (txnType) {
					case UNSUSPEND_DEVICE:
						request.addRequestParam_("isActive", "true");
						break;

					case SUSPEND_DEVICE:
						request.addRequestParam_("isActive", "false");
						break;

					case REVOKE_DEVICE:
						// pushDeviceId is already available in the request param, so not required to do anything here
						break;

					case REGISTER_NEW_DEVICE:
						// The logged-in identity's user_id attribute becomes the "id" param. An
						// absent or empty value stops the call with the activation-code message.
						String spotLightUserId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("user_id"), "");
						if (StringUtils.isNotEmpty(spotLightUserId)) {
							LOG.debug("Spotlight userId is: {}", spotLightUserId);
							request.addRequestParam_("id", spotLightUserId);
						} else {
							LOG.error("SpotuserId is null");
							result.addErrMsgParam("Unable to send a new activation code. Please try again later");
							return false;
						}
						break;
					// There is no break here, so after copying currentPassword the code goes on
					// into CREATE_OLB_PASSWORD and gets the same userId, userName and password
					// params.
					case CHANGE_OLB_PASSWORD :
						String currentPassword = request.getParameter("currentPassword");
						request.addRequestParam_("currentPassword", currentPassword);
						
					case CREATE_OLB_PASSWORD :
						String userId = "";
						String newPassword = request.getParameter("password");
						if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
							// The session's UserName attribute, "" if absent, is used as both
							// userId and userName. An empty result rejects the request.
							userId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), "");
						}

						if (StringUtils.isEmpty(userId)) {
							result.addErrMsgParam("UserId is empty. Unauthorized request.");
							return false;
						}

						request.addRequestParam_("userId", userId);
						request.addRequestParam_("userName", userId);
						request.addRequestParam_("password", newPassword);
						
						
						break;
					case ADD_NEW_EMAIL : 
					case UPDATE_EMAIL_ADDRESS:
					case ADD_NEW_PHONE_NUMBER:
					case UPDATE_PHONE_NUMBER:
						String userName="";
						if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
							// Objects.toString without a default turns an absent attribute into
							// the text "null", which is passed on as userName without any
							// emptiness check.
							userName = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
						}
						request.addRequestParam_("userName", userName);
					break;
					case SUSPEND_USER:
						String username = "";
						if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
							username = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
						}

						// This case uses capitalised param names (UserName, Status), unlike the
						// other cases.
						request.addRequestParam_("UserName", username);
						request.addRequestParam_("Status", "SUSPENDED");
						break;

					default: 
						result.addErrMsgParam("Invalid serviceName");
						return false;
				}
				return true;
			} else {
				LOG.debug("Context or OTP is missing in the request parameters, OTP: {}, context: {}", otp, context);
				result.addParam("errmsg", "Invalid input");
				return false;
			}
		}

		// First leg: no approval id yet, so a push is sent and the transaction details are cached.
		if (txnAuthReqId == null) {
			String deviceId = request.getParameter("pushDeviceId");

			String serviceName = request.getParameter("serviceName");

			String userId = "";
			if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
				// Empty if there is no identity handler or attribute map. It is the text "null" if
				// the map has no UserName.
				userId = Objects.toString(request.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"));
				LOG.debug("UserId is: {}", userId);
			}
			Map<String, Object> requestParamMap = new HashMap<>();

			// valueOf throws for a null or unknown serviceName, and nothing here catches it.
			// REGISTER_NEW_DEVICE and the password types add nothing here, so their request
			// carries only serviceName and possibly the access token.
			switch (TransactionTypeEnum.valueOf(serviceName)) {
				case UNSUSPEND_DEVICE:
				case SUSPEND_DEVICE:
				case REVOKE_DEVICE:
					// put data into a json object and pass it to the payload
					JSONObject txnPayloadJSONObject = new JSONObject();
					// For example, friendlyName "Phone" gives the payload
					// {"friendlyName":"Phone"}.
					txnPayloadJSONObject.put("friendlyName", request.getParameter("friendlyName"));

					requestParamMap.put("payload", txnPayloadJSONObject.toString());
					requestParamMap.put("deviceId", deviceId);
					requestParamMap.put("userId", userId);
					LOG.debug("Device id: {}, friendlyName: {}, payload: {}", deviceId, request.getParameter("friendlyName"), requestParamMap.getOrDefault("payload", ""));
					break;
				case ADD_NEW_EMAIL : 
				case UPDATE_EMAIL_ADDRESS:
					String emailIds = request.getParameter("EmailIds");
					if(StringUtils.isNotEmpty(emailIds)) {
						// EmailIds must be JSON array text, and only its first element is read.
						// For example, [{"value":"a@b"}] gives emailAddress a@b. Text that is not
						// a JSON array throws.
						JSONArray emailIdsArr = new JSONArray(emailIds);	
						JSONObject emailObj = emailIdsArr.getJSONObject(0);
						requestParamMap.put("emailAddress", emailObj.optString("value", ""));
						
					}
					break;
				case ADD_NEW_PHONE_NUMBER:
				case UPDATE_PHONE_NUMBER:
					String phoneNumbers = request.getParameter("phoneNumbers");
					if(StringUtils.isNotEmpty(phoneNumbers)) {
						JSONArray phoneNumbersArr = new JSONArray(phoneNumbers);	
						JSONObject phoneNumberObj = phoneNumbersArr.getJSONObject(0);
						LOG.debug("Phone number is: {}", phoneNumberObj.optString("phoneNumber", ""));
						// Only the first element of the phoneNumbers array is used. Missing fields
						// become "".
						requestParamMap.put("phoneNumber", phoneNumberObj.optString("phoneNumber", ""));
						requestParamMap.put("phoneCountryCode", phoneNumberObj.optString("phoneCountryCode", ""));
					}
					break;
				
				case SUSPEND_USER : 
					requestParamMap.put("userId", userId);
					break;
			}
			requestParamMap.put("serviceName", serviceName);

			// Access token retrieval from the client-credentials service
			Result fetchAccessToken = FabricServiceExecutor.invokeService("ClientCredentials", "fetchClientBearerToken", null, null, null, Boolean.FALSE);

			String access_token = fetchAccessToken.getParamValueByName("access_token");
			if (StringUtils.isNotEmpty(access_token)) {
				requestParamMap.put("access_token", access_token);
			}

			Map<String, Object> map = request.getHeaderMap();

			Result getAuthReqId = FabricServiceExecutor.invokeService("CIBAInitiation", "sendPushForDeviceTransaction", requestParamMap, map, request, Boolean.FALSE);

			String generateTxnAuthReqId = getAuthReqId.getParamValueByName("device_auth_req_id");

			if (generateTxnAuthReqId != null) {
				// store transaction payload — these values will be used if the
				// transaction is approved
				String txnAuthKey = "TXN-".concat(generateTxnAuthReqId);

				JSONObject txnJson = new JSONObject();

				txnJson.put("serviceName", serviceName);

				// Decides which fields survive to the second leg. Types with no case here reach
				// default, which returns false without caching anything, after the push has
				// already been sent.
				switch (TransactionTypeEnum.valueOf(serviceName)) {
					case UNSUSPEND_DEVICE:
					case SUSPEND_DEVICE:
					case REVOKE_DEVICE:
						txnJson.put("deviceId", deviceId);
						break;
					case REGISTER_NEW_DEVICE:
						break;
					case CHANGE_OLB_PASSWORD :
					case CREATE_OLB_PASSWORD :
						// the passwords are not kept in the shared cache: the completion call sends them again
						break;
					case ADD_NEW_EMAIL : 
					case UPDATE_EMAIL_ADDRESS:
						txnJson.put("EmailIds", request.getParameter("EmailIds"));
						txnJson.put("modifiedByName", request.getParameter("modifiedByName"));
						break;
					
					case ADD_NEW_PHONE_NUMBER:
					case UPDATE_PHONE_NUMBER:
						txnJson.put("phoneNumbers", request.getParameter("phoneNumbers"));
						txnJson.put("modifiedByName", request.getParameter("modifiedByName"));
						break;
					case SUSPEND_USER : 
						txnJson.put("userId", userId);
						break;
					default: 
						result.addErrMsgParam("Invalid Service Name");
						return false;							
				}
				// The cached value is JSON text, e.g.
				// {"serviceName":"SUSPEND_DEVICE","deviceId":"d1"}.
				serviceManager.getResultCache().insertIntoCache(txnAuthKey, txnJson.toString());
				// Copies the device_auth_req_id param from the initiation result, so the client
				// can send it back on the second leg.
				result.addParam(getAuthReqId.getParamByName("device_auth_req_id"));
			} else {
				result.addParam("errmsg", "Failed to send push notification to the device");
				response.setStatusCode(400);
			}
			// Returns false even after a successful push, so the target service does not run until
			// the approved second leg.
			return false;
		} else if (txnAuthReqId != null) {
			String txnAuthKey = "TXN-".concat(txnAuthReqId);
			// If nothing is cached (expired or already used) this is null, and the request gets the
			// same error answer as a missing approval.
			String associatedTxnJSON = Objects.toString(serviceManager.getResultCache().retrieveFromCache(txnAuthKey), null);

			// The "{}" fallback keeps the JSON constructor from failing when nothing is cached.
			// serviceName then becomes "".
			JSONObject txnJson = new JSONObject(Objects.toString(associatedTxnJSON, "{}"));
			String serviceName = txnJson.optString("serviceName", "");

			LOG.debug("txnAuthKey = {}, serviceName = {}", txnAuthKey, serviceName);

			// check cache for the txn
			String authJsonString = Objects.toString(request.getServicesManager().getResultCache().retrieveFromCache(txnAuthReqId), null);
			LOG.debug("authJsonString is: {}", authJsonString);

			// Both entries must be present. If either one is missing, the request gets the generic
			// error and neither is removed.
			if (authJsonString != null && associatedTxnJSON != null) {
				JSONObject authJsonObj = new JSONObject(authJsonString);
				String authStatus = authJsonObj.optString("clientapprovalstatus");

				// usercode is preferred, and sub is the fallback. If both are blank, even an
				// ACCEPT status falls through to the 400 branch below.
				String userId = authJsonObj.optString("usercode");

				request.addRequestParam_("serviceName", serviceName);
				if (StringUtils.isEmpty(userId)) {
					userId = authJsonObj.optString("sub");
				}

				if ("ACCEPT".equalsIgnoreCase(authStatus) && StringUtils.isNotBlank(userId)) {
					// The cached serviceName was accepted by valueOf in the first leg, so it
					// parses here.
					switch (TransactionTypeEnum.valueOf(serviceName)) {
						case UNSUSPEND_DEVICE: {
							String deviceId = txnJson.optString("deviceId", "");

							request.addRequestParam_("pushDeviceId", deviceId);
							request.addRequestParam_("isActive", "true");
							break;
						}
						case SUSPEND_DEVICE: {
							String deviceId = txnJson.optString("deviceId", "");

							request.addRequestParam_("pushDeviceId", deviceId);
							request.addRequestParam_("isActive", "false");
							break;
						}
						case REVOKE_DEVICE: {
							String deviceId = txnJson.optString("deviceId", "");
							request.addRequestParam_("pushDeviceId", deviceId);
							break;
						}
						case REGISTER_NEW_DEVICE: {
							String spotLightUserId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("user_id"), "");
							if (StringUtils.isNotEmpty(spotLightUserId)) {
								LOG.debug("Spotlight userId is: {}", spotLightUserId);
								request.addRequestParam_("id", spotLightUserId);
							} else {
								LOG.error("Spotlight userId is null");
								result.addErrMsgParam("Unable to send a new activation code. Please try again later");
								return false;
							}
							break;
						}
						case CHANGE_OLB_PASSWORD :
						case CREATE_OLB_PASSWORD :
							if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
								// When identity attributes exist, the session's UserName replaces
								// the user id from the approval record. Without an identity
								// handler, the approval record's value is kept.
								userId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), "");
							}

							if (StringUtils.isEmpty(userId)) {
								result.addErrMsgParam("UserId is empty. Unauthorized request.");
								return false;
							}
						
							request.addRequestParam_("userId", userId);
							request.addRequestParam_("userName", userId);
							// The passwords come from this completion request, because the first
							// leg did not cache them.
							request.addRequestParam_("currentPassword", request.getParameter("currentPassword"));
							request.addRequestParam_("password", request.getParameter("password"));
							
							break;
						case ADD_NEW_EMAIL : 
						case UPDATE_EMAIL_ADDRESS:
							String userName ="";
							if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
								userName = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
							}
							request.addRequestParam_("EmailIds", txnJson.optString("EmailIds", ""));
							request.addRequestParam_("userName", userName);
							request.addRequestParam_("modifiedByName", txnJson.optString("modifiedByName", ""));
						
						break;
						case ADD_NEW_PHONE_NUMBER:
						case UPDATE_PHONE_NUMBER:
							String phoneUserName ="";
							if (serviceManager.getIdentityHandler() != null && serviceManager.getIdentityHandler().getUserAttributes() != null) {
								phoneUserName = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
							}
							request.addRequestParam_("phoneNumbers", txnJson.optString("phoneNumbers", ""));
							request.addRequestParam_("userName", phoneUserName);
							request.addRequestParam_("modifiedByName", txnJson.optString("modifiedByName", ""));
							break;
						// Label order does not matter in a switch. Types not listed here just
						// break and still go on to run the service.
						default:
							break;
						case SUSPEND_USER : 
							request.addRequestParam_("UserName", txnJson.optString("userId", ""));
							request.addRequestParam_("Status", "SUSPENDED");
							break;
					}

					request.addRequestParam_("servicekey", txnAuthReqId);
					// clear the cache before returning
					AuditEventUtil.auditEventTrigger(request, response, result, "SID_EVENT_SUCCESS", "verify");
					serviceManager.getResultCache().removeFromCache(txnAuthKey);
					serviceManager.getResultCache().removeFromCache(txnAuthReqId);
					return true;
				} else if ("DENY".equalsIgnoreCase(authStatus)) {
					// A denial also clears both entries, so the id cannot be retried. The method
					// then falls through to return false.
					AuditEventUtil.auditEventTrigger(request, response, result, "SID_EVENT_FAILURE", "verify");
					serviceManager.getResultCache().removeFromCache(txnAuthKey);
					serviceManager.getResultCache().removeFromCache(txnAuthReqId);
					populateErrorResponse(result, authStatus, ErrorCodeEnum.PUSH_DEVICE_MANAGEMENT_DENIED);
				} else {
					// Any other status, such as one not yet decided, leaves both cache entries in
					// place so the same id can be sent again later.
					result.addIntParam("httpStatusCode", 400);
					result.addIntParam("opstatus", -1);
				}
			} else {
				result.addParam("errmsg", "Unable to perform the requested operataion. Please try again later.");
			}
		}
		return false;
	}

	/**
	 * Sets status 401, the enum's message, the raw approval status as ciba_status, and opstatus
	 * -1.
	 */
	private void populateErrorResponse(Result result, String status, ErrorCodeEnum errEnum) {
		result.addHttpStatusCodeParam(401);
		result.addStringParam("errmsg", errEnum.getMessage());
		result.addStringParam("ciba_status", status);
		result.addIntParam("opstatus", -1);
	}
}
