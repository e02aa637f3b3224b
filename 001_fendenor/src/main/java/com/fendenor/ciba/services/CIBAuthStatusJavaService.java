/*
 * Answers a client poll for the outcome of a CIBA push login. The mfa_key input is the auth_req_id
 * under which the callback servlet cached the approval JSON. The service reads that entry, plus an
 * optional rms_ entry holding risk-session details, and maps clientapprovalstatus to the result:
 * ACCEPT gives status 200 with usercode, and DENY or any other value gives 401 with an error
 * message. When the risk entry exists, each outcome also reports a step_accepted or login_denied
 * tag to the risk service, and an accepted login with an action id is marked successful. This
 * class only reads the cache; removal is done by callers such as CIBAMFAValidationService.
 */
package com.fendenor.ciba.services;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.hidrms.dataclasses.HIDRMSDataclass;
import com.fendenor.hidrms.rmsservices.LoginRMSApi;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBAuthStatusJavaService implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBAuthStatusJavaService.class);

	@SuppressWarnings("unchecked")
	@Override
	public Object invoke(final String methodID, final Object[] inputArray, final DataControllerRequest request,
			final DataControllerResponse response) throws Exception {

		final Result result = new Result();

		boolean isRMSEnabled=false;

		// Read auth request id key from request
		String authReqId = Objects.toString(((Map<String, Object>) inputArray[1]).get("mfa_key"), null);

		if (StringUtils.isNotBlank(authReqId)) {

			final String authJsonString = Objects.toString(
					request.getServicesManager().getResultCache().retrieveFromCache(authReqId), null);
			
			result.addStringParam("authJsonString", authJsonString);
			
			LOG.debug("Auth JSON String present = " + (authJsonString != null));

			// Add the auth request id to the result
			result.addStringParam("auth_req_id", authReqId);
			
			// The risk entry uses the same key with an rms_ prefix, so key abc is looked up as
			// rms_abc; the entry's presence alone switches the risk calls on.
			final String rmsInfo = Objects.toString(
					request.getServicesManager().getResultCache().retrieveFromCache("rms_"+authReqId), null);
			
			if(rmsInfo != null) {
				isRMSEnabled=true;
			}
			
			String username="";
			String appSessionId="";
			String tmDeviceTag="";
			String tmSessionId="";
			String clientIp="";
			String tmActionID="";
			// These are read on every poll, even when there is no risk entry to use them.
			final String applicationId = EnvironmentConfigurationHandler.getValue("SCA_RMS_APPLICATION_ID");
			final String channelId = EnvironmentConfigurationHandler.getValue("SCA_RMS_CHANNEL_ID");
			final String environmentID = EnvironmentConfigurationHandler.getValue("SCA_RMS_ENVIRONMENT_ID");
			
			if (isRMSEnabled) {
				// The risk entry is parsed as a JSON object, and each field it lacks stays an
				// empty string.
				JSONObject rmsResult = new JSONObject(rmsInfo);
				LOG.debug("rmsResult in CIBAuthStatusJavaService" + rmsResult);
				username = rmsResult.optString("username", "");
				appSessionId = rmsResult.optString("appSessionId", "");
				tmDeviceTag = rmsResult.optString("tmDeviceTag", "");
				tmSessionId = rmsResult.optString("tmSessionId", "");
				clientIp = rmsResult.optString("clientIp", "");
				tmActionID= rmsResult.optString("tmActionID", "");
			}

			if (null != authJsonString) {

				JSONObject authJsonObj = new JSONObject(authJsonString);

				// optString gives an empty string for a missing status, which falls into the final
				// UNKNOWN branch.
				final String authStatus = authJsonObj.optString("clientapprovalstatus");
				LOG.debug("CIBA Auth Status = {}", String.valueOf(authStatus));

				// The comparison ignores case, so "accept" also counts.
				if ("ACCEPT".equalsIgnoreCase(authStatus)) {
					result.addIntParam("httpStatusCode", HttpServletResponse.SC_OK);
					result.addStringParam("ciba_status", authStatus);

					String userId = authJsonObj.optString("usercode");
					result.addStringParam("usercode", userId);
					if(isRMSEnabled) {
					// Current Device Information for Approving Login
					final HIDRMSDataclass hidrmsApprove = new HIDRMSDataclass(applicationId,
							channelId, environmentID, tmDeviceTag, tmSessionId, clientIp,2,"pki",appSessionId,"Approve");
					// The step_accepted tag is reported with the app, channel, environment, device
					// tag, session and IP gathered above.
					LoginRMSApi loginRMSApi = new LoginRMSApi();
					loginRMSApi.getTag(hidrmsApprove,username, request,"step_accepted",2);
					// Success is recorded only when the risk entry carried a tmActionID.
					if (!StringUtils.isEmpty(tmActionID)) {
						loginRMSApi.updateSuccessLogin(hidrmsApprove, appSessionId, username, tmActionID,request);
					}
					}


				} else if ("DENY".equalsIgnoreCase(authStatus)) {
					// Sets 401 with ciba_status DENY and the push-denied message.
					populateErrorResponse(result, authStatus, ErrorCodeEnum.PUSH_LOGON_DENIED);
					if(isRMSEnabled) {
					// Current Device Information for Blocking Login
					final HIDRMSDataclass hidrmsApprove = new HIDRMSDataclass(applicationId,
							channelId, environmentID, tmDeviceTag, tmSessionId, clientIp,2,"pki",appSessionId,"Approve");
					LoginRMSApi loginRMSApi = new LoginRMSApi();
					loginRMSApi.getTag(hidrmsApprove,username, request,"login_denied",2);
					}
				} else {
					// We check for the auth status only as either Accept or
					// Deny actions are allowed by the user
					populateErrorResponse(result, "UNKNOWN", ErrorCodeEnum.PUSH_LOGON_UNKNOWN);
					if(isRMSEnabled) {
					// Current Device Information for Blocking Login
					final HIDRMSDataclass hidrmsApprove = new HIDRMSDataclass(applicationId,
							channelId, environmentID, tmDeviceTag, tmSessionId, clientIp,2,"pki",appSessionId,"Approve");
					LoginRMSApi loginRMSApi = new LoginRMSApi();
				    loginRMSApi.getTag(hidrmsApprove,username, request,"login_denied",2);
					}
				}
			} else {
				// No cached callback for the key, whether not yet arrived, unknown or already
				// removed, is reported the same way as an unrecognised status.
				populateErrorResponse(result, "UNKNOWN", ErrorCodeEnum.PUSH_LOGON_UNKNOWN);
			}
		} else {
			// A blank mfa_key sets only a 400 status, with no ciba_status.
			result.addHttpStatusCodeParam(HttpServletResponse.SC_BAD_REQUEST);
		}
		return result;
	}

	/**
	 * Gives every non-accepted outcome the same 401 shape: the status code, errmsg from the enum,
	 * and the given ciba_status value.
	 */
	private void populateErrorResponse(Result result, String status, ErrorCodeEnum errEnum) {
		result.addHttpStatusCodeParam(HttpServletResponse.SC_UNAUTHORIZED);
		result.addStringParam("errmsg", errEnum.getMessage());
		result.addStringParam("ciba_status", status);

	}

}
