/*
 * Puts strong customer authentication in front of device, password, email, phone and
 * user-suspension operations, and adds request parameters taken from the session identity and the
 * shared result cache. Mobile calls carry an OTP and context, which a validation orchestration
 * service checks before the request is enriched and let through. Other calls take two rounds.
 * Without device_auth_req_id, a step-up check either lets the request through at once or sends a
 * push approval and caches the transaction details under "TXN-" plus the returned id. With that
 * id, the cached details and the approval entry stored under the bare id are read back, applied on
 * ACCEPT and removed on ACCEPT or DENY.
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

public class ScaTransactionManagementOrchPreProcessorRms implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScaTransactionManagementOrchPreProcessor.class);

	/**
	 * Returns true when the request may go on to its service with the parameters added here, and
	 * false when the filled result is to be answered instead. Any path that reaches the end
	 * without returning earlier answers false.
	 */
	@Override
	public boolean execute(HashMap dataMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		ServicesManager serviceManager = request.getServicesManager();
		String txnAuthReqId = request.getParameter("device_auth_req_id");
		boolean isMobile = Boolean.parseBoolean(request.getParameter("isMobile"));
		// The mobile path is chosen only by isMobile parsing as true, so a missing or malformed
		// flag takes the two-round push path.
		if (isMobile) {
			String otp = request.getParameter("otp");
			String context = request.getParameter("context");
			if (otp != null && context != null) {
				String serviceName = request.getParameter("serviceName");
				Map<String, Object> requestParamMap = new HashMap<>();
				requestParamMap.put("ocraOTP", otp);
				requestParamMap.put("context", context);
				requestParamMap.put("serviceName", serviceName);

				Map<String, Object> headerMap = request.getHeaderMap();

				// The OTP is sent under the name ocraOTP together with context and serviceName,
				// and the caller's headers are passed along unchanged.
				Result txnValidationResult = FabricServiceExecutor.invokeService("SCATxnValidationOrchService",
						"validateTransaction", requestParamMap, headerMap, request, false);

				LOG.debug("Result of Transaction validation is: {}", txnValidationResult.toString());

				String isScaMobileFlow = txnValidationResult.getParamValueByName("SCA_MOBILE_TXN_FLOW");
				String isScaTxnError = txnValidationResult.getParamValueByName("SCA_MOBILE_TXN_ERROR");

				LOG.debug("isScaMobileFlow: {}, isScaTxnError: {}", isScaMobileFlow, isScaTxnError);
				// goes on only when the validation ran ("YES" flow flag) and reported no error
				if (!StringUtils.equals(isScaMobileFlow, "YES") || StringUtils.equals(isScaTxnError, "YES")) {
					LOG.error("Transaction validation failed. Exiting from the {} service",
							request.getParameter("serviceID"));
					// The 403 is set both on the HTTP response and as a parameter in the result,
					// so the status is carried either way.
					response.setStatusCode(403);
					result.addHttpStatusCodeParam(403);
					result.addParam("errmsg", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getMessage());
					return false;
				}

				// EnumUtils.getEnum returns null for a null or unknown name, so a bad serviceName
				// gets an error result here instead of an exception.
				TransactionTypeEnum txnType = EnumUtils.getEnum(TransactionTypeEnum.class, serviceName);
				if (txnType == null) {
					result.addErrMsgParam("Invalid serviceName");
					return false;
				}
				switch (txnType) {
				case REGISTER_NEW_DEVICE:

					// The user_id session attribute is forwarded as id. An empty value stops the
					// request with an error.
					String spotLightUserId = Objects
							.toString(serviceManager.getIdentityHandler().getUserAttributes().get("user_id"), "");

					if (StringUtils.isNotEmpty(spotLightUserId)) {
						LOG.debug("Spotlight userId is: {}", spotLightUserId);
						request.addRequestParam_("id", spotLightUserId);

					} else {
						LOG.error("SpotuserId is null");
						result.addErrMsgParam("Unable to send a new activation code. Please try again later");
						return false;
					}
					break;

				case REVOKE_DEVICE:
					break;

				case SUSPEND_DEVICE:
					request.addRequestParam_("isActive", "false");
					break;

				case UNSUSPEND_DEVICE:
					request.addRequestParam_("isActive", "true");
					break;

				// There is no break, so CHANGE_OLB_PASSWORD falls through into CREATE_OLB_PASSWORD
				// and also gets userId, userName and password from the steps below.
				case CHANGE_OLB_PASSWORD:
					String currentPassword = request.getParameter("currentPassword");
					request.addRequestParam_("currentPassword", currentPassword);
					
				case CREATE_OLB_PASSWORD:
					String userId = "";
					String newPassword = request.getParameter("password");
					// userId and userName both take the session UserName. An absent handler,
					// attribute map or attribute leaves the value empty, and the request is
					// refused as unauthorized.
					if (serviceManager.getIdentityHandler() != null
							&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
						userId = Objects.toString(
								serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), "");
					}
					if (StringUtils.isEmpty(userId)) {
						result.addErrMsgParam("UserId is empty. Unauthorized request.");
						return false;
					}
					request.addRequestParam_("userId", userId);
					request.addRequestParam_("userName", userId);
					request.addRequestParam_("password", newPassword);
					break;

				case ADD_NEW_EMAIL:
				case UPDATE_EMAIL_ADDRESS: {
					String userName = "";
					if (serviceManager.getIdentityHandler() != null
							&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
						// Objects.toString is used here without a default, so a missing UserName
						// attribute is forwarded as the text "null" and not as an empty string.
						userName = Objects.toString(
								serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
					}
					request.addRequestParam_("userName", userName);
					break;

				}
				case ADD_NEW_PHONE_NUMBER:
				case UPDATE_PHONE_NUMBER: {
					String userName = "";
					if (serviceManager.getIdentityHandler() != null
							&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
						userName = Objects.toString(
								serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
					}
					request.addRequestParam_("userName", userName);
					
					break;
				}
				case SUSPEND_USER: {
					String userName = "";
					if (serviceManager.getIdentityHandler() != null
							&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
						userName = Objects.toString(
								serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
					}
					// Suspending a user uses the capitalised keys UserName and Status, unlike the
					// lower-case userName set for the email and phone cases.
					request.addRequestParam_("UserName", userName);
					request.addRequestParam_("Status", "SUSPENDED");
					break;
				}
				default:
					result.addErrMsgParam("Invalid serviceName");
					return false;
				}
				return true;
			}else {
				// Either otp or context being null ends up here, and both values are logged to
				// help tell which one was missing.
				LOG.debug("Context or OTP is missing in the request parameters, OTP: {}, context: {}", otp, context);
				result.addParam("errmsg", "Invalid input");
				return false;
			}

		} else {
			// This is the first round: there is no approval id yet, so the request either goes
			// through directly or starts a push approval.
			if (txnAuthReqId == null) {

				String deviceId = request.getParameter("pushDeviceId");
				String serviceName = request.getParameter("serviceName");
				String userId = "";
				
				
				String stepUpval = request.getParameter("stepUp");
				String sessionUserName = null;
				if (serviceManager.getIdentityHandler() != null
						&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
					sessionUserName = Objects.toString(
							serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), null);
				}
				
				// The step-up decision of this user's last risk assessment (RMSAction/create); without
				// one (no user, or not assessed) step-up is required
				String stepUpCache = sessionUserName == null ? "true" : Objects.toString(request.getServicesManager()
						.getResultCache().retrieveFromCache("stepUp-" + sessionUserName), "true");
				
				LOG.debug("fetch stepUpCache in ScaTransactionManagementOrchPreProcessorRms", stepUpCache);
				
				// A missing or empty stepUp parameter means step-up is required
				boolean stepUp = StringUtils.isNotEmpty(stepUpval) ? Boolean.parseBoolean(stepUpval) : true;
				
					// The client's stepUp must match the cached decision, ignoring case. For
					// example, a cached "false" and a sent "FALSE" match and skip the push, while
					// a cached "true" and a sent "true" match and start one. A null stepUp never
					// matches and lands in the error branch below.
					if(stepUpCache.equalsIgnoreCase(stepUpval)) {
					LOG.debug("fetch stepUp in ScaTransactionManagementOrchPreProcessorRms", stepUp);
					// With no step-up needed, the request is enriched from the session and current
					// parameters and returns true, so the service runs without any push round.
					if (!stepUp) {
						
						// valueOf throws for a null or unknown serviceName, and that exception
						// leaves execute. Types without a case here, such as CREATE_OLB_PASSWORD,
						// add nothing and still return true.
						switch (TransactionTypeEnum.valueOf(serviceName)) {
						case REVOKE_DEVICE:
							request.addRequestParam_("pushDeviceId", deviceId);
							break;

						case REGISTER_NEW_DEVICE:

							String spotLightUserId = Objects
									.toString(serviceManager.getIdentityHandler().getUserAttributes().get("user_id"), "");

							if (StringUtils.isNotEmpty(spotLightUserId)) {
								LOG.debug("Spotlight userId is: {}", spotLightUserId);
								request.addRequestParam_("id", spotLightUserId);

							} else {
								LOG.error("Spotlight userId is null");
								result.addErrMsgParam("Unable to send a new activation code. Please try again later");
								return false;
							}
							break;

						case SUSPEND_DEVICE:

							request.addRequestParam_("pushDeviceId", deviceId);
							request.addRequestParam_("isActive", "false");
							break;

						case UNSUSPEND_DEVICE:

							request.addRequestParam_("pushDeviceId", deviceId);
							request.addRequestParam_("isActive", "true");
							break;

						case CHANGE_OLB_PASSWORD:
							if (serviceManager.getIdentityHandler() != null
									&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
								userId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes()
										.get("UserName"), "");
							}
							if (StringUtils.isEmpty(userId)) {
								result.addErrMsgParam("UserId is empty. Unauthorized request.");
								return false;
							}
							request.addRequestParam_("userId", userId);
							request.addRequestParam_("userName", userId);
							request.addRequestParam_("currentPassword", request.getParameter("currentPassword"));
							request.addRequestParam_("password", request.getParameter("password"));
							LOG.debug("request of change password", request);
							break;

						case ADD_NEW_EMAIL:
						case UPDATE_EMAIL_ADDRESS:
							String userName = "";
							if (serviceManager.getIdentityHandler() != null
									&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
								userName = Objects.toString(
										serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
							}
							request.addRequestParam_("EmailIds", request.getParameter("EmailIds"));
							request.addRequestParam_("userName", userName);
							request.addRequestParam_("modifiedByName", request.getParameter("modifiedByName"));
							break;

						case ADD_NEW_PHONE_NUMBER:
						case UPDATE_PHONE_NUMBER:
							String phoneUserName = "";
							if (serviceManager.getIdentityHandler() != null
									&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
								phoneUserName = Objects.toString(
										serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
							}
							request.addRequestParam_("phoneNumbers", request.getParameter("phoneNumbers"));
							request.addRequestParam_("userName", phoneUserName);
							request.addRequestParam_("modifiedByName", request.getParameter("modifiedByName"));

							break;
						case SUSPEND_USER:

							// sessionUserName is null when the identity handler or its UserName
							// attribute is missing, and it is passed on as it is.
							request.addRequestParam_("UserName", sessionUserName);
							request.addRequestParam_("Status", "SUSPENDED");

							break;
						}

						return true;
					}

					// This userId goes into the push request and, for SUSPEND_USER, into the
					// cached details. Without a default, a missing UserName attribute becomes the
					// text "null".
					if (serviceManager.getIdentityHandler() != null
							&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
						userId = Objects.toString(request.getServicesManager().getIdentityHandler().getUserAttributes()
								.get("UserName"));
						LOG.debug("UserId is: {}", userId);
					}

					Map<String, Object> requestParamMap = new HashMap<>();
					switch (TransactionTypeEnum.valueOf(serviceName)) {
					case REVOKE_DEVICE:
					case SUSPEND_DEVICE:
					case UNSUSPEND_DEVICE:
						// Device operations send a JSON payload holding only friendlyName, along
						// with the device id and the user id.
						JSONObject txnPayloadJSONObject = new JSONObject();
						txnPayloadJSONObject.put("friendlyName", request.getParameter("friendlyName"));
						requestParamMap.put("payload", txnPayloadJSONObject.toString());
						requestParamMap.put("deviceId", deviceId);
						requestParamMap.put("userId", userId);
						LOG.debug("Device id: {}, friendlyName: {}, payload: {}", deviceId,
								request.getParameter("friendlyName"),
								requestParamMap.getOrDefault("payload", StringUtils.EMPTY));
						break;
					case ADD_NEW_EMAIL:
					case UPDATE_EMAIL_ADDRESS:
						String emailIds = request.getParameter("EmailIds");
						JSONArray emailIdsArr = null;
						JSONObject emailObj = null;
						// Only the first element of the EmailIds JSON array is used, and its value
						// field becomes emailAddress. An empty or absent EmailIds sends no
						// emailAddress at all.
						if (StringUtils.isNotEmpty(emailIds)) {
							emailIdsArr = new JSONArray(emailIds);
							emailObj = emailIdsArr.getJSONObject(0);
							requestParamMap.put("emailAddress", emailObj.optString("value", StringUtils.EMPTY));
						}
						break;
					case ADD_NEW_PHONE_NUMBER:
					case UPDATE_PHONE_NUMBER:
						String phoneNumbers = request.getParameter("phoneNumbers");
						JSONArray phoneNumbersArr = null;
						JSONObject phoneNumberObj = null;
						// For example, phoneNumbers '[{"phoneNumber":"X","phoneCountryCode":"Y"}]'
						// sends phoneNumber X and phoneCountryCode Y. Later array elements are
						// ignored.
						if (StringUtils.isNotEmpty(phoneNumbers)) {
							phoneNumbersArr = new JSONArray(phoneNumbers);
							phoneNumberObj = phoneNumbersArr.getJSONObject(0);
							LOG.debug("Phone number is: {}", phoneNumberObj.optString("phoneNumber", StringUtils.EMPTY));
							requestParamMap.put("phoneNumber",
									phoneNumberObj.optString("phoneNumber", StringUtils.EMPTY));
							requestParamMap.put("phoneCountryCode",
									phoneNumberObj.optString("phoneCountryCode", StringUtils.EMPTY));

						}
						break;
					case SUSPEND_USER:
						requestParamMap.put("userId", userId);
						break;
					}
					
					requestParamMap.put("serviceName", serviceName);
					// A client bearer token is fetched with no parameters or headers. If it comes
					// back empty, the push call goes out without access_token.
					Result fetchAccessToken = FabricServiceExecutor.invokeService("ClientCredentials",
							"fetchClientBearerToken", null, null, null, false);

					String access_token = fetchAccessToken.getParamValueByName("access_token");
					if (StringUtils.isNotEmpty(access_token)) {
						requestParamMap.put("access_token", access_token);
					}

					Map<String, Object> map = request.getHeaderMap();

					Result getAuthReqId = FabricServiceExecutor.invokeService("CIBAInitiation",
							"sendPushForDeviceTransaction", requestParamMap, map, request, false);
					// The returned id names this approval. A null id means no push was started,
					// which leads to the 400 error below.
					String generateTxnAuthReqId = getAuthReqId.getParamValueByName("device_auth_req_id");
					if (generateTxnAuthReqId != null) {

						// Inserting txn specific details with the authReqId as key in Cache memory.
						String txnAuthKey = "TXN-".concat(generateTxnAuthReqId);
						JSONObject txnJson = new JSONObject();
						txnJson.put("serviceName", serviceName);

						switch (TransactionTypeEnum.valueOf(serviceName)) {
						case REGISTER_NEW_DEVICE:
							break;

						case REVOKE_DEVICE:
						case SUSPEND_DEVICE:
						case UNSUSPEND_DEVICE:
							txnJson.put("deviceId", deviceId);
							break;

						case ADD_NEW_EMAIL:
						case UPDATE_EMAIL_ADDRESS:
							txnJson.put("EmailIds", request.getParameter("EmailIds"));
							txnJson.put("modifiedByName", request.getParameter("modifiedByName"));
							break;

						case ADD_NEW_PHONE_NUMBER:
						case UPDATE_PHONE_NUMBER:
							txnJson.put("phoneNumbers", request.getParameter("phoneNumbers"));
							txnJson.put("modifiedByName", request.getParameter("modifiedByName"));

							break;

						case CHANGE_OLB_PASSWORD:
						case CREATE_OLB_PASSWORD:
							// the passwords are not kept in the shared cache: the completion call sends them again
							break;

						case SUSPEND_USER:
							txnJson.put("userId", userId);
							break;
						// Any transaction type not listed above gets an error, and nothing is
						// cached for it.
						default:
							result.addErrMsgParam("Invalid Service Name");
							return false;

						}

						serviceManager.getResultCache().insertIntoCache(txnAuthKey, txnJson.toString());

						// The client receives the approval id to send back in the second round,
						// together with the stepUp value it sent and the cached value it was
						// checked against.
						result.addParam(getAuthReqId.getParamByName("device_auth_req_id"));
						result.addParam("stepup",stepUpval);
						result.addParam("cacheval",stepUpCache);
					} else {
						result.addParam("errmsg", "Failed to send push notification to the device");
						response.setStatusCode(400);
					}
					// This round always returns false, so the service does not run until the
					// approval is completed with device_auth_req_id.
					return false;
					
				} else {
					
					// This is reached on a stepUp mismatch. No status code is set, and the method
					// then falls through to return false.
					result.addParam("errmsg", "Unable to perform the requested operation. Please try again later.");

				}
			}

			if (txnAuthReqId != null) {

				// Retrieving the Auth request Id from cache to check the response status of the
				// SCA initiated
				String txnAuthKey = "TXN-".concat(txnAuthReqId);
				// nothing cached (expired or already used): the same error answer as a missing approval
				String associatedTxnJSON = Objects.toString(serviceManager.getResultCache().retrieveFromCache(txnAuthKey),
						null);
				JSONObject txnJson = new JSONObject(Objects.toString(associatedTxnJSON, "{}"));
				String serviceName = txnJson.optString("serviceName", "");
				LOG.debug("txnAuthKey = {}, txnJson = {}", txnAuthKey, txnJson.toString());

				// The entry under the bare id holds the approval JSON, with clientapprovalstatus,
				// usercode and sub. Both this entry and the TXN- entry are required below.
				String authJsonString = Objects.toString(request.getServicesManager().getResultCache()
						.retrieveFromCache(txnAuthReqId), null);

				LOG.debug("authJsonString is: {}", authJsonString);

				if (authJsonString != null && associatedTxnJSON != null) {
					JSONObject authJsonObj = new JSONObject(authJsonString);
					String authStatus = authJsonObj.optString("clientapprovalstatus");
					String userId = authJsonObj.optString("usercode");
					request.addRequestParam_("serviceName", serviceName);
					// If usercode is empty, sub is used. ACCEPT is honoured only when one of them
					// is non-blank.
					if (StringUtils.isEmpty(userId)) {
						userId = authJsonObj.optString("sub");
					}
					if ("ACCEPT".equalsIgnoreCase(authStatus)
							&& StringUtils.isNotBlank(userId)) {
						String deviceId;
						// serviceName comes from the cached details and not from the current
						// request, so the operation applied is the one that was approved.
						switch (TransactionTypeEnum.valueOf(serviceName)) {
						case REVOKE_DEVICE:
							deviceId = txnJson.optString("deviceId", "");
							request.addRequestParam_("pushDeviceId", deviceId);
							break;

						case REGISTER_NEW_DEVICE:

							String spotLightUserId = Objects
									.toString(serviceManager.getIdentityHandler().getUserAttributes().get("user_id"), "");

							if (!(StringUtils.isNotEmpty(spotLightUserId))) {
								LOG.error("Spotlight userId is null");
								result.addErrMsgParam("Unable to send a new activation code. Please try again later");
								return false;
							}
							LOG.debug("Spotlight userId is: {}", spotLightUserId);
							request.addRequestParam_("id", spotLightUserId);

							break;

						case SUSPEND_DEVICE:
							deviceId = txnJson.optString("deviceId", "");
							request.addRequestParam_("pushDeviceId", deviceId);
							request.addRequestParam_("isActive", "false");
							break;

						case UNSUSPEND_DEVICE:

							deviceId = txnJson.optString("deviceId", "");
							request.addRequestParam_("pushDeviceId", deviceId);
							request.addRequestParam_("isActive", "true");
							break;

						case CHANGE_OLB_PASSWORD:
						case CREATE_OLB_PASSWORD:
							if (serviceManager.getIdentityHandler() != null
									&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
								// For password changes, the approver's id is replaced by the
								// session UserName whenever the session attributes are available.
								userId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes()
										.get("UserName"), "");
							}

							if (StringUtils.isEmpty(userId)) {
								result.addErrMsgParam("UserId is empty. Unauthorized request.");
								return false;
							}

							request.addRequestParam_("userId", userId);
							request.addRequestParam_("userName", userId);
							request.addRequestParam_("currentPassword", request.getParameter("currentPassword"));
							request.addRequestParam_("password", request.getParameter("password"));
							break;

						case ADD_NEW_EMAIL:
						case UPDATE_EMAIL_ADDRESS:
							String userName = "";
							if (serviceManager.getIdentityHandler() != null
									&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
								userName = Objects.toString(
										serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
							}
							request.addRequestParam_("EmailIds", txnJson.optString("EmailIds", ""));
							request.addRequestParam_("userName", userName);
							request.addRequestParam_("modifiedByName", txnJson.optString("modifiedByName", ""));
							break;

						case ADD_NEW_PHONE_NUMBER:
						case UPDATE_PHONE_NUMBER:
							String phoneUserName = "";
							if (serviceManager.getIdentityHandler() != null
									&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
								phoneUserName = Objects.toString(
										serviceManager.getIdentityHandler().getUserAttributes().get("UserName"));
							}
							request.addRequestParam_("phoneNumbers", txnJson.optString("phoneNumbers", ""));
							request.addRequestParam_("userName", phoneUserName);
							request.addRequestParam_("modifiedByName", txnJson.optString("modifiedByName", ""));
							break;
						case SUSPEND_USER:

							// The user to suspend is the userId cached at initiation, not the
							// current session user.
							request.addRequestParam_("UserName", txnJson.optString("userId", ""));
							request.addRequestParam_("Status", "SUSPENDED");

							break;
						}

						// The approval id is passed on as servicekey to the service that runs
						// next.
						request.addRequestParam_("servicekey", txnAuthReqId);

						AuditEventUtil.auditEventTrigger(request, response, result,
								"SID_EVENT_SUCCESS", "verify");
						// Removing authReq Id and Txn json details from cache
						serviceManager.getResultCache().removeFromCache(txnAuthKey);
						serviceManager.getResultCache().removeFromCache(txnAuthReqId);
						return true;
					} else if ("DENY".equalsIgnoreCase(authStatus)) {
						AuditEventUtil.auditEventTrigger(request, response, result,
								"SID_EVENT_FAILURE", "verify");
						// Removing authReq Id and Txn json details from cache
						serviceManager.getResultCache().removeFromCache(txnAuthKey);
						serviceManager.getResultCache().removeFromCache(txnAuthReqId);
						populateErrorResponse(result, authStatus, ErrorCodeEnum.PUSH_DEVICE_MANAGEMENT_DENIED);
					} else {
						// Any status other than ACCEPT or DENY, including ACCEPT with no user id,
						// answers 400 and keeps both cache entries, so the same id can be sent
						// again.
						result.addIntParam("httpStatusCode", 400);
						result.addIntParam("opstatus", -1);
					}
				} else {
					result.addParam("errmsg", "Unable to perform the requested operataion. Please try again later.");
				}

			}
		}

		return false;
	}

	/**
	 * Marks the call as failed with 401 and opstatus -1, and echoes the approval status as
	 * ciba_status next to the enum's message.
	 */
	private void populateErrorResponse(Result result, String status, ErrorCodeEnum errEnum) {
		result.addHttpStatusCodeParam(401);
		result.addStringParam("errmsg", errEnum.getMessage());
		result.addStringParam("ciba_status", status);
		result.addIntParam("opstatus", -1);
	}

}
