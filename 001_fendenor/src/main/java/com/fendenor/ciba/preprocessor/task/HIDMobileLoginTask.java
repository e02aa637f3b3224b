/*
 * Handles mobile logins by sending the user id and one-time password to the CIBAOTPOrchService
 * login operation and copying the user and security records from its reply into result. process
 * acts only when the isMobile parameter parses as true; otherwise it returns true and leaves
 * result unchanged. A null reply, an error reply or a thrown call becomes httpStatusCode 400 with
 * an error code and message.
 */
package com.fendenor.ciba.preprocessor.task;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;
import com.fendenor.sca.task.IntegrationSerivceProcessorTask;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HIDMobileLoginTask implements IntegrationSerivceProcessorTask {

	private static final Logger LOG = LoggerFactory.getLogger(HIDMobileLoginTask.class);
	
	@Override
	public boolean process(DataControllerRequest request, DataControllerResponse response, Result result)
			throws Exception {
		boolean status = true;
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
		// value means the task does not act.
		boolean isMobile = Boolean.parseBoolean(request.getParameter("isMobile"));
		if (isMobile) {
			// From here the task owns the request and returns false, whether or not the login
			// succeeds.
			status = false;
			String userId = request.getParameter("userid");
			String password = request.getParameter("password");
			Map<String, Object> requestParamMap = new HashMap<>();
			requestParamMap.put("userId", userId);
			// The password parameter is passed on under the otp key.
			requestParamMap.put("otp", password);
			// The incoming headers are forwarded unchanged to the orchestration call, together
			// with the request itself.
			Map<String, Object> headerMap = request.getHeaderMap();
			try {
				Result otpServiceResult = FabricServiceExecutor.invokeService("CIBAOTPOrchService", "login", requestParamMap,
						headerMap, request, Boolean.FALSE);
				updateResult(result, otpServiceResult);
			} catch (Exception e) {
				// A thrown call is reported with the id-token validation error code and message,
				// the same values the token-exchange task uses.
				result.addIntParam("httpStatusCode", 400);
				result.addIntParam("errorCode", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getCode().intValue());
				result.addParam("errorMessage", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getMessage());
			}
		}
		return status;
	}

	private String getuserId(String idToken) throws ParseException {
		SignedJWT signedJWT = SignedJWT.parse(idToken);
		return signedJWT.getJWTClaimsSet().getSubject();
	}
	
	private boolean validateIdToken(DataControllerRequest request, String idToken) throws Exception {
		Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null, null, request, Boolean.FALSE);
		if (jwksResult != null) {
			String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST");
			String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT");
			String activIdAuthURI = "https://" + scimHost + "/idp/" + scimTenant + "/authn";
			
			return JWTValidationUtil.verify(activIdAuthURI, idToken,
					ResultToJSON.convert(jwksResult))
					&& JWTValidationUtil.validateExpiration(idToken);
		}
		return false;
	}

	private void updateResult(Result result, Result identityAttributesResult) {

		// A null reply is reported as an identity attribute fetch failure.
		if (identityAttributesResult == null) {
			result.addIntParam("httpStatusCode", 400);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode().intValue());
			result.addParam("errorMessage", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getMessage());

		} else if (identityAttributesResult.getParamByName("errmsg") != null
				|| identityAttributesResult.getParamByName("dbpErrCode") != null) {
			// A reply that carries errmsg or dbpErrCode is treated as an error, and dbpErrMsg
			// takes priority over errmsg as the message.
			result.addIntParam("httpStatusCode", 400);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode().intValue());
			if (identityAttributesResult.getParamByName("dbpErrMsg") != null) {
				result.addParam("errorMessage", identityAttributesResult.getParamByName("dbpErrMsg").getValue());
			} else {
				result.addParam("errorMessage", identityAttributesResult.getParamByName("errmsg").getValue());
			}
		} else {
			// On success the two records are copied as returned, with no extra token added, and
			// is_mfa_enabled is set to the boolean false.
			result.addRecord(identityAttributesResult.getRecordById("user_attributes"));
			result.addRecord(identityAttributesResult.getRecordById("security_attributes"));
			result.addParam(new Param("is_mfa_enabled", "false", "boolean"));
		}
	}

	@SuppressWarnings("unused")
	private Result fetchIdentityAttributes(String customerId) throws Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("userId", customerId);
		return FabricServiceExecutor.invokeService("UserIdentityAttributes", "fetch", requestParameters, null, null,
				false);
	}
}
