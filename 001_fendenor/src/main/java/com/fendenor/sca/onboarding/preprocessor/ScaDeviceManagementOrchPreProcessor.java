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
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to handle the CIBA flow for Suspend device and Unsuspend
 * device. This is a pre-processor for both services.
 * 
 *
 */

public class ScaDeviceManagementOrchPreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScaDeviceManagementOrchPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception {

		ServicesManager serviceManager = request.getServicesManager();
		// Whether this parameter is present decides which browser step runs: null starts the push,
		// non-null completes it.
		String deviceAuthReqId = request.getParameter("device_auth_req_id");
		boolean isMobile = Boolean.parseBoolean(request.getParameter("isMobile"));
		if (isMobile) {
			/*
			 * 
			 * If the flow is mobile initiated extract OTP and context and invoke the
			 * SCATxnValidationOrchService to validate the OTP.
			 */

			String otp = request.getParameter("otp");
			String context = request.getParameter("context");

			// Both OTP and context must be present; either missing ends the request with "Invalid
			// input".
			if (otp != null && context != null) {
				Map<String, Object> requestParamMap = new HashMap<>();
				requestParamMap.put("ocraOTP", otp);
				requestParamMap.put("context", context);

			    //Invoke service to validate the transaction.
				Result txnValidationResult = FabricServiceExecutor.invokeService(
						"SCATxnValidationOrchService",
						"validateTransaction", requestParamMap, null, request, Boolean.FALSE);

				LOG.debug("Result of Transaction validation is: {}", txnValidationResult.toString());

				// Extract the validation status from the response
				String isScaMobileFlow = txnValidationResult
						.getParamValueByName("SCA_MOBILE_TXN_FLOW");
				String isScaTxnError = txnValidationResult.getParamValueByName("SCA_MOBILE_TXN_ERROR");

				LOG.debug("isScaMobileFlow: {}, isScaTxnError: {}", isScaMobileFlow, isScaTxnError);

				// Goes on only when the validation ran (SCA_MOBILE_TXN_FLOW "YES") and reported no
				// error; an error or an empty result ends the request.
				if (!StringUtils.equals(isScaMobileFlow, "YES") || StringUtils.equals(isScaTxnError, "YES")) {

					LOG.error("Transaction validation failed. Exiting from the {} service",
							request.getParameter("serviceID"));
					// The 403 is set both on the HTTP response and as a result parameter so the
					// client sees it either way.
					response.setStatusCode(403);
					// Populate the error message.
					result.addHttpStatusCodeParam(403);
					result.addParam("errmsg", ErrorCodeEnum.INVALID_TXN_SIGNATURE.getMessage());
					return false;
				}

				// Set the service specific request parameters
				String mobileServiceName = request.getParameter("serviceName");
				// A null or unknown serviceName is refused instead of throwing in valueOf.
				TransactionTypeEnum mobileTxnType = EnumUtils.getEnum(TransactionTypeEnum.class, mobileServiceName);
				if (mobileTxnType == null) {
					result.addErrMsgParam("Invalid serviceName");
					return false;
				}
				switch (mobileTxnType) {

				case UNSUSPEND_DEVICE:
					request.addRequestParam_("isActive", "true");
					break;
				case SUSPEND_DEVICE:
					request.addRequestParam_("isActive", "false");
					break;
				case REGISTER_NEW_DEVICE:
					// Unlike the browser path below, this dereferences the identity handler
					// without a null check.
					String mobileSpotLightUserId = Objects.toString(serviceManager.getIdentityHandler()
							.getUserAttributes().get("user_id"), null);
					if (StringUtils.isNotEmpty(mobileSpotLightUserId)) {
						LOG.debug("Spotlight userId is: {}", mobileSpotLightUserId);
						request.addRequestParam_("id", mobileSpotLightUserId);
					} else {
						LOG.error("Spotlight userId is null");
						result.addErrMsgParam("Unable to send a new activation code. Please try again later");
						return false;
					}
					break;
				default:
					break;
				}
				return true;
			} else {
				LOG.debug("Context or OTP is missing in the request parameters, OTP: {}, context: {}", otp, context);
				result.addParam("errmsg", "Invalid input");
				return false;
			}
		/*
		 * 
		 * This is the browser initiated flow. It starts by sending a push
		 * notification to the mobile device through the CIBAInitiation service and
		 * caching the device id and service name against the generated request id.
		 * Once the mobile user finishes the transaction, the associated device id and
		 * operation (suspend/unsuspend/register) are picked up and passed on to the
		 * respective service.
		 * 
		 */
		} else{
			// First browser step: send a push and return the generated id, never running the
			// target service yet.
			if (deviceAuthReqId == null) {

				String deviceId = request.getParameter("pushDeviceId");

				String serviceName = request.getParameter("serviceName");
				String userId = "";

				// userId stays empty when there is no identity handler or attributes; it is still
				// sent to the push service.
				if ((serviceManager.getIdentityHandler() != null
						&& serviceManager.getIdentityHandler().getUserAttributes() != null)) {
					userId = Objects.toString(
							request.getServicesManager().getIdentityHandler().getUserAttributes().get("UserName"));
					LOG.debug("UserId is: {}", userId);
				}

				Map<String, Object> requestParamMap = new HashMap<>();

				// Create a payload for suspend/Unsuspend request
				JSONObject devicePayloadJSONObject = new JSONObject();
				devicePayloadJSONObject.put("friendlyName", request.getParameter("friendlyName"));
				requestParamMap.put("payload", devicePayloadJSONObject.toString());
				requestParamMap.put("serviceName", serviceName);
				requestParamMap.put("deviceId", deviceId);
				requestParamMap.put("userId", userId);

				LOG.debug("Device id: {}, friendlyName: {}, payload: {}", deviceId,
						request.getParameter("friendlyName"), requestParamMap.getOrDefault("payload", ""));

				// Get the client bearer token and pass it to the service params
				Result fetchAccessToken = FabricServiceExecutor.invokeService("ClientCredentials",
						"fetchClientBearerToken", null, null, null, Boolean.FALSE);

				String access_token = fetchAccessToken.getParamValueByName("access_token");

				if (StringUtils.isNotEmpty(access_token)) {
					requestParamMap.put("access_token", access_token);
				}

				Map<String, Object> hdrMap = request.getHeaderMap();
				Result getAuthReqId = FabricServiceExecutor.invokeService("CIBAInitiation",
						"sendPushForDeviceTransaction", requestParamMap, hdrMap, request, Boolean.FALSE);

				String generatedDeviceAuthReqId = getAuthReqId.getParamValueByName("device_auth_req_id");

				if (generatedDeviceAuthReqId != null) {
					// The "DEVICE-" prefix keeps the device details apart from the approval
					// status, which is cached under the bare request id.
					String deviceAuthKey = "DEVICE-" + generatedDeviceAuthReqId;
					JSONObject deviceJson = new JSONObject();
					deviceJson.put("deviceId", deviceId);
					deviceJson.put("serviceName", serviceName);

					serviceManager.getResultCache().insertIntoCache(deviceAuthKey, deviceJson.toString());
					// Returns the generated id to the client, which sends it back as
					// device_auth_req_id in the second step.
					result.addParam(getAuthReqId.getParamByName("device_auth_req_id"));
				} else {
					result.addParam("errmsg", "Failed to send push notification to the device");
					response.setStatusCode(400);
				}

				// Always false here, whether or not the push succeeded, so the target service
				// never runs in this step.
				return false;
			}
			
			if (deviceAuthReqId != null){
				String deviceAuthKey = "DEVICE-" + deviceAuthReqId;
				String associatedDeviceJSON = Objects
						.toString(serviceManager.getResultCache().retrieveFromCache(deviceAuthKey), null);
				String deviceId = null;
				String serviceName = null;

				// On a cache miss deviceId and serviceName stay null and the request ends with the
				// error below, as without an approval.
				if (associatedDeviceJSON != null) {
					JSONObject deviceJSON = new JSONObject(associatedDeviceJSON);
					deviceId = deviceJSON.optString("deviceId", "");
					serviceName = deviceJSON.optString("serviceName", "");
				}

				LOG.debug("deviceAuthKey = {}, deviceId = {}", deviceAuthKey, deviceId);

				String authJsonString = Objects
						.toString(request.getServicesManager().getResultCache().retrieveFromCache(deviceAuthReqId), null);
				LOG.debug("authJsonString is: {}", authJsonString);

				// No approval status (or no device entry) cached for this id; the caller gets an
				// error and may retry later.
				if (authJsonString != null && associatedDeviceJSON != null) {
					JSONObject authJsonObj = new JSONObject(authJsonString);

					String authStatus = authJsonObj.optString("clientapprovalstatus");
					String userId = authJsonObj.optString("usercode");

					// Needs both an ACCEPT status and a non-blank user code; anything else falls
					// to DENY or the pending branch.
					if ("ACCEPT".equalsIgnoreCase(authStatus) && StringUtils.isNotBlank(userId)) {
						request.addRequestParam_("pushDeviceId", deviceId);
						request.addRequestParam_("servicekey", deviceAuthReqId);
						request.addRequestParam_("serviceName", serviceName);
						AuditEventUtil.auditEventTrigger(request, response, result, "SID_EVENT_SUCCESS","verify");

						// Set the service specific request parameters
						switch (TransactionTypeEnum.valueOf(serviceName)) {

						case UNSUSPEND_DEVICE:
							request.addRequestParam_("isActive", "true");
							break;
						case SUSPEND_DEVICE:
							request.addRequestParam_("isActive", "false");
							break;
						case REGISTER_NEW_DEVICE:
							String spotLightUserId = Objects.toString(serviceManager.getIdentityHandler()
									.getUserAttributes().get("user_id"), null);
							if (StringUtils.isNotEmpty(spotLightUserId)) {
								LOG.debug("Spotlight userId is: {}", spotLightUserId);
								request.addRequestParam_("id", spotLightUserId);
							} else {
								LOG.error("SpotuserId is null");
								result.addErrMsgParam("Unable to send a new activation code. Please try again later");
								return false;
							}
							break;
						default:
							break;
						}

						// Both cache entries are removed only on success or DENY, so one approval
						// cannot be replayed.
						serviceManager.getResultCache().removeFromCache(deviceAuthKey);
						serviceManager.getResultCache().removeFromCache(deviceAuthReqId);

						return true;
					} else if ("DENY".equalsIgnoreCase(authStatus)) {
						serviceManager.getResultCache().removeFromCache(deviceAuthKey);
						serviceManager.getResultCache().removeFromCache(deviceAuthReqId);
						populateErrorResponse(result, authStatus, ErrorCodeEnum.PUSH_DEVICE_MANAGEMENT_DENIED);
					} else {
						
						result.addIntParam("httpStatusCode", 400);
						result.addIntParam("opstatus", -1);
					}
				} else {
					result.addParam("errmsg",
							"Unable to perform the requested operataion. Please try again later.");
				}
			}
			
		}
		// Reached by every path that did not hand over to the target service.
		return false;

	}

	/**
	 * Writes a 401 with the given error message, the raw approval status and opstatus -1.
	 */
	private void populateErrorResponse(Result result, String status, ErrorCodeEnum errEnum) {
		result.addHttpStatusCodeParam(401);
		result.addStringParam("errmsg", errEnum.getMessage());
		result.addStringParam("ciba_status", status);
		result.addIntParam("opstatus", -1);
	}

}
