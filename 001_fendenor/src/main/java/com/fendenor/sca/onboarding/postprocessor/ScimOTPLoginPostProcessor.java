/*
 * Post-processes a SCIM OTP login response and sorts it into one of three outcomes: a provider
 * error with no token, a verified ID token, or a token that fails verification. For each outcome
 * it rewrites the result and sends two audit events, an MFA attempt and a login attempt. Failure
 * events carry STATUS_ID, and success events carry a literal success status and run on a thread
 * pool. Verification fetches the public key set through a service call and checks the token
 * against an authn URI built from the SCIM host and tenant settings. Only a verified token returns
 * early; every other path ends by setting the request param userName to a single space.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.kony.utils.TokenUtils;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.dbx.product.utils.ThreadExecutor;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimOTPLoginPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScimOTPLoginPostProcessor.class);
	private static final String  EVENT_TYPE = "LOGIN";
	/**
	 * Status sent with every failure-path event in this file; success-path events pass a literal
	 * success status instead.
	 */
	private static String STATUS_ID = "SID_EVENT_FAILURE";
	private static final String  EVENT_SUB_TYPE = "LOGIN_ATTEMPT";
	private static final String  PRODUCER = "ScimOTPLoginPostProcessor";

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response) throws Exception {

		String error = result.getParamValueByName("error");
		String error_description = result.getParamValueByName("error_description");
		String id_token = result.getParamValueByName("id_token");

		// An error that comes with a token does not take this branch; it falls through to token
		// verification.
		if (StringUtils.isNotEmpty(error) && StringUtils.isEmpty(id_token)) {
				result.addStringParam("errorMessage", error_description);
					result.addIntParam("httpStatusCode", 400);
					// The token param is overwritten with a marker, so callers see a non-empty but
					// unusable id_token on failure.
					result.addStringParam("id_token", "Invalid_Token");

					String EVENT_SUB_TYPE_MFA = "LOGIN_ATTEMPT_MFA";

					 // Each dispatch has its own try, so a failing MFA event does not stop the
					 // login event; exceptions are only logged.
					 try {
						 JsonObject obj = new JsonObject();
						 String finAuditUserId = request.getParameter("userId");
						 String authkey=request.getHeader("X-Kony-Authorization");
						 // Here the session id comes from a claim in the authorization header
						 // token, while the login event below reads it from the identity handler's
						 // security attributes.
						 TokenUtils tokenobj=new TokenUtils(authkey);
						 String sessToken=tokenobj.getValue("_session_id");
						  obj.addProperty("sessionId", sessToken);
						  EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE_MFA, PRODUCER, STATUS_ID, StringUtils.EMPTY, finAuditUserId, obj);
					 } catch(Exception e) {
						 LOG.error("Exception occurred while calling alerts engine" ,e);
					 }

								 try {
								 JsonObject obj = new JsonObject();
								String sessToken=(String) request.getServicesManager().getIdentityHandler().getSecurityAttributes().get("session_token");
								 obj.addProperty("sessionId", sessToken);
								 String finAuditUserId = request.getParameter("userId");
								 EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE, PRODUCER, STATUS_ID, StringUtils.EMPTY, finAuditUserId, obj);
		 } catch(Exception e) {
				LOG.error("Exception occurred while calling alerts engine" ,e);
							}
		} else if(StringUtils.isNotBlank(id_token)){
			result.addStringParam("id_token", id_token);
			// verifyJWTToken catches its own exceptions and returns false, but SignedJWT.parse
			// below is outside any try, so a ParseException there propagates out of execute.
			boolean valid_token = verifyJWTToken(id_token,request);
			JsonObject obj = new JsonObject();
			obj.addProperty("valid_token", valid_token);
			if(valid_token) {
				LOG.info("JWT Verification successful");
				SignedJWT signedJWT = SignedJWT.parse(id_token);
				// The subject claim becomes userName in both the result and the request params, so
				// later steps of the same request can read it.
				String userName = signedJWT.getJWTClaimsSet().getSubject();
				LOG.info("userName set as {}", userName);
				result.addStringParam("userName", userName);
				request.addRequestParam_("userName", userName);

				String EVENT_SUB_TYPE_MFA = "LOGIN_ATTEMPT_MFA";

								 try {
								 JsonObject mfaEventData = new JsonObject();
								// Copied into a local so the lambda captures an effectively final
								// value.
								String finAuditUserId = userName;

								// Runs the dispatch on the shared executor, off the request
								// thread. This try only covers submitting the task; exceptions
								// thrown inside the task are not caught here.
								ThreadExecutor.getExecutor().execute(() -> EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE_MFA, PRODUCER, "SID_EVENT_SUCCESS", StringUtils.EMPTY, finAuditUserId, mfaEventData));
												} catch(Exception e) {
 LOG.error("Exception occurred while calling alerts engine" ,e);
																		}

						 try {
							 								 JsonObject loginEventData = new JsonObject();
 																 String finAuditUserId = userName;
							 // The session id is read on the request thread before the task is
							 // queued.
							 String sessToken=(String) request.getServicesManager().getIdentityHandler().getSecurityAttributes().get("session_token");
 								loginEventData.addProperty("sessionId", sessToken);

 								ThreadExecutor.getExecutor().execute(() -> EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE, PRODUCER, "SID_EVENT_SUCCESS", StringUtils.EMPTY, finAuditUserId, loginEventData));
 								} catch(Exception e) {
  LOG.error("Exception occurred while calling alerts engine" ,e);
 														}
				// The early return skips the userName reset at the end of the method.
				return result;
			} else {
					// On an invalid token the MFA event is dispatched synchronously and the login
					// event is queued; both use the failure status.
					String EVENT_SUB_TYPE_MFA = "LOGIN_ATTEMPT_MFA";

						 try {
							  JsonObject mfaEventData = new JsonObject();
							 String finAuditUserId = request.getParameter("userId");
							 String authkey=request.getHeader("X-Kony-Authorization");
							 TokenUtils tokenobj=new TokenUtils(authkey);
							 mfaEventData.addProperty("sessionId", tokenobj.getValue("_session_id"));
						  	EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE_MFA, PRODUCER, STATUS_ID, StringUtils.EMPTY, finAuditUserId, mfaEventData);
						 } catch(Exception e) {
							  LOG.error("Exception occurred while calling alerts engine" ,e);
						 }


						 try {
						 													JsonObject loginEventData = new JsonObject();
						 										 // Unlike the other paths, this login event carries
						 										 // no sessionId.
						 										 String finAuditUserId = request.getParameter("userId");
						 								 		 ThreadExecutor.getExecutor().execute(() -> EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE, PRODUCER, STATUS_ID, StringUtils.EMPTY, finAuditUserId, loginEventData));
						 										 } catch(Exception e) {
						 										  LOG.error("Exception occurred while calling alerts engine" ,e);
						 									 }

				LOG.error("JWT Verification failed");
				result.addStringParam("errorMessage", ErrorCodeEnum.ID_TOKEN_VALIDATION_FAILED.getMessage());
				result.addIntParam("httpStatusCode", 400);
				result.addStringParam("id_token", "Invalid_Token");
			}

		}
		// Reached from the error, invalid-token and no-token paths; userName is set to a single
		// space rather than removed.
		request.addRequestParam_("userName", " ");
		return result;
	}

	private boolean verifyJWTToken(String id_token, DataControllerRequest request) {

		try{
			// The key set is fetched again on every verification; nothing is cached here.
			Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null, null, request, Boolean.FALSE);
			String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", request);
			String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", request);
			String activIdAuthURI = "https://"+scimHost+"/idp/"+scimTenant+"/authn";
			boolean validToken = JWTValidationUtil.verify(activIdAuthURI, id_token, ResultToJSON.convert(jwksResult));
			return validToken;
		}catch (Exception e) {
			// Any failure (service call, config lookup, JSON conversion or verification) logs only
			// the message and counts as an invalid token.
			LOG.error("Error occurred while extracting claim from JWT, Error: {}", e.getMessage());
			return false;
		}

	}
}
