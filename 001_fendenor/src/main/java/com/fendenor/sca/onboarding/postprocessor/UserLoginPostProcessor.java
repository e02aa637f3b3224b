/*
 * Post-processes a username/password login result. Codes in error_code or error_code_1 are mapped
 * to errorCode and errorMessage; otherwise an id_token is verified against a fetched key set and
 * the SCIM authn URI. When risk assessment is enabled, LoginRMSApi is tagged "invalid_credentials"
 * on error_code failures and token failures and "step_accepted" on a verified token. After a
 * verified token, a USER-BLOCK setting plus a current threat above SCA_RISKSCORE strips the tokens
 * and rejects the login. Any other non-null block setting stores the risk details as a request
 * attribute instead. The error_code_1 path never calls the risk service.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.hidrms.dataclasses.HIDRMSDataclass;
import com.fendenor.hidrms.rmsservices.LoginRMSApi;
import com.fendenor.sca.onboarding.exception.ErrorCodeEnum;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.fendenor.sca.onboarding.util.JWTValidationUtil;

import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLoginPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(UserLoginPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response) throws Exception {

		String errorCode = result.getParamValueByName("error_code");
		String errorCode_1 = result.getParamValueByName("error_code_1");
		String id_token = result.getParamValueByName("id_token");
		String deviceId = request.getParameter("deviceId");
		Boolean isRMSEnabled = false;
		// An unset SCA_RISK_ASSESSMENT means enabled; otherwise only "true" in any case enables
		// it, so "TRUE" enables and "yes" disables.
		String isRMSEnabledStr = EnvironmentConfigurationHandler.getValue("SCA_RISK_ASSESSMENT") == null ? "true" : EnvironmentConfigurationHandler.getValue("SCA_RISK_ASSESSMENT");
		isRMSEnabled = isRMSEnabledStr.equalsIgnoreCase("true") ? true : false;
		LOG.debug("isRMSEnabled "+isRMSEnabled);
		String username = request.getParameter("userid");
	    // Each tracking input falls back to a fixed default string when the request lacks it; the
	    // values go to the risk service and into the rmsResult attribute.
	    String tmDeviceTag = request.getParameter("tm_tag") == null ? "0jWqURexuPtBoGTSlLAXQmS4sgwxAbaM" : request.getParameter("tm_tag");
        String tmSessionId = request.getParameter("tm_sid") == null ? "pYeLeuiWIrBGUoWZw3S959wrhGMiBFVp" : request.getParameter("tm_sid");
        String clientIp = request.getParameter("client_ip") == null ? "203.0.113.10" : request.getParameter("client_ip");
        String appSessionId = request.getParameter("app_session_id") == null ? "4405467" : request.getParameter("app_session_id");
		
        LOG.debug("rms load "+username+","+tmDeviceTag+","+tmSessionId+","+clientIp+","+appSessionId);
	    // These risk settings are read without the request, unlike the SCIM host and tenant
	    // lookups below.
	    String applicationId = EnvironmentConfigurationHandler.getValue("SCA_RMS_APPLICATION_ID");
        String channelId = EnvironmentConfigurationHandler.getValue("SCA_RMS_CHANNEL_ID");
        String environmentID = EnvironmentConfigurationHandler.getValue("SCA_RMS_ENVIRONMENT_ID");
        HIDRMSDataclass hidrms = null;

		// error_code takes precedence over error_code_1, and both take precedence over id_token;
		// only one branch runs.
		if (StringUtils.isNotEmpty(errorCode)) {
			switch (errorCode) {
			case "2":
				// Only the locked case sets HTTP 400 in this switch; codes 13 and 6004 add
				// errorCode and errorMessage but leave the status unchanged.
				result.addHttpStatusCodeParam(400);
				result.addIntParam("errorCode", ErrorCodeEnum.USER_LOCKED.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.USER_LOCKED.getMessage());
				LOG.debug("result testing after adding userlocked in integration service "+ResultToJSON.convert(result));
				break;
			case "13":
				result.addIntParam("errorCode", ErrorCodeEnum.INVALID_PASSWORD.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.INVALID_PASSWORD.getMessage());
				LOG.debug("result testing after adding invalid user/password in integration service "+ResultToJSON.convert(result));
				break;
			// Password Expired
			case "6004":
				result.addIntParam("errorCode", ErrorCodeEnum.PASSWORD_EXPIRED.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.PASSWORD_EXPIRED.getMessage());
				LOG.debug("result testing after adding PASSWORD_EXPIRED in integration service "+ResultToJSON.convert(result));
				break;

			default:
				// An unknown code gets only a generic error message, with no errorCode param.
				result.addErrMsgParam("Server Error");
			}
			// The raw code is removed after mapping, so the client sees only the mapped errorCode.
			result.removeParamByName("error_code");
			if(isRMSEnabled){
				hidrms = new HIDRMSDataclass(applicationId, channelId, environmentID, tmDeviceTag, tmSessionId, appSessionId, clientIp, "password","AT_EBSTPWD");
				LoginRMSApi rmsApi = new LoginRMSApi();

                // Every error_code outcome, including a locked account or an expired password, is
                // reported to the risk service as invalid credentials.
                Result rmsResult = rmsApi.getTag(hidrms, username, request,"invalid_credentials",1);
                LOG.debug("hidrms Step_invalid "+rmsResult.getParamValueByName("risk"));
			}
		} else if (StringUtils.isNotEmpty(errorCode_1)) {
			// This branch maps only 2 and 1200, sets no HTTP status and never calls the risk
			// service.
			switch (errorCode_1) {

			case "2":
				result.addIntParam("errorCode", ErrorCodeEnum.USER_LOCKED.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.USER_LOCKED.getMessage());
				LOG.debug("result testing after adding userlocked in integration service "+ResultToJSON.convert(result));

				break;
			case "1200":
				result.addIntParam("errorCode", ErrorCodeEnum.INVALID_PASSWORD.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.INVALID_PASSWORD.getMessage());

				break;
			default:
				result.addErrMsgParam("Server Error");
			}
			result.removeParamByName("error_code_1");
		} else if (StringUtils.isNotBlank(id_token)) {
		  
			result.addStringParam("id_token", id_token);
			Result jwksResult = FabricServiceExecutor.invokeService("SCAJwksEndpoint", "fetchPublicKeySet", null, null, request, Boolean.FALSE);
            
			// A null key set leads to the 400 at the end of this branch.
			if (jwksResult != null) {

				String scimHost = EnvironmentConfigurationHandler.getValue("SCIM_HOST", request);
				String scimTenant = EnvironmentConfigurationHandler.getValue("SCIM_TENANT", request);
				String activIdAuthURI = "https://" + scimHost + "/idp/" + scimTenant + "/authn";
				// The built URI is also returned to the caller as activIdAuthURI.
				result.addStringParam("activIdAuthURI",activIdAuthURI);

				if (JWTValidationUtil.verify(activIdAuthURI, id_token, ResultToJSON.convert(jwksResult))) {
					try {

						SignedJWT signedJWT = SignedJWT.parse(id_token);
						String userId = signedJWT.getJWTClaimsSet().getSubject();
						// userid and id_token are added only when the subject claim exists;
						// id_token is also saved as a request attribute for later steps.
						if (userId != null) {
							result.addStringParam("userid", userId);
							result.addStringParam("id_token", id_token);
							request.setAttribute("id_token", id_token);
						}
						if (StringUtils.isNotBlank(deviceId)) {
							result.addStringParam("deviceId", deviceId);
						}
						
						if (isRMSEnabled) {
							result.addStringParam("isRMSEnabled", Boolean.toString(isRMSEnabled));

                            hidrms= new HIDRMSDataclass(applicationId, channelId, environmentID,tmDeviceTag, tmSessionId, appSessionId, clientIp, "password","AT_EBSTPWD");
                            LOG.debug("hidrms"+hidrms);
							LoginRMSApi rmsApi = new LoginRMSApi();

                            // username here is the request's userid param, not the token subject.
                            Result rmsResult = rmsApi.getTag(hidrms, username, request,"step_accepted",1);
                            result.addStringParam("rmsResult", rmsResult.getParamValueByName("risk"));  
                            LOG.debug(" rmsResult "+rmsResult);
                            if (rmsResult != null)
							{
								// A null block setting takes neither branch below, so the risk
								// data is neither enforced nor recorded.
								String stepTag = EnvironmentConfigurationHandler.getValue("SCA_RMS_USERBLOCK");
								  String riskScore = rmsResult.getParamValueByName("risk");
                                    String currentThreat = rmsResult.getParamValueByName("currentThreat");
                                    String tmActionIdResp = rmsResult.getParamValueByName("tm_action_id");
								// USER-BLOCK blocks a login whose threat is above SCA_RISKSCORE, where it would step up otherwise
								if (stepTag != null && stepTag.equalsIgnoreCase("USER-BLOCK") && NumberUtils.toInt(currentThreat)
										> NumberUtils.toInt(EnvironmentConfigurationHandler.getValue("SCA_RISKSCORE")))
								{
									// Reached when the setting is USER-BLOCK in any case and the
									// threat is strictly above the threshold. NumberUtils.toInt
									// gives 0 for null or non-numeric text, so threat "7" against
									// "5" blocks, and "5" against "5" does not. Both tokens are
									// removed from the result, and rmsUserBlock flags the block
									// for later steps.
									result.addHttpStatusCodeParam(400);
									result.removeParamByName("access_token");
									result.removeParamByName("id_token");
									result.addIntParam("errorCode", ErrorCodeEnum.LOGIN_RMS_BLOCK.getCode());
									result.addStringParam("errorMessage", ErrorCodeEnum.LOGIN_RMS_BLOCK.getMessage());
									request.addRequestParam_("rmsUserBlock", "true");
									 LOG.debug("RmsUserBlock "+stepTag); 
								}
								else if(stepTag != null) {
                                    // Reached for any other non-null setting, or when the threat
                                    // is not above the threshold; the risk details are stored as
                                    // JSON in the request attribute rmsResult.
                                    JSONObject rmsResultObject = new JSONObject();
                                    rmsResultObject.put("riskScore",riskScore);
                                    rmsResultObject.put("currentThreat",currentThreat);
                                    rmsResultObject.put("tmActionID",tmActionIdResp);
                                    rmsResultObject.put("clientIp", clientIp);
									rmsResultObject.put("tmSessionId", tmSessionId);
									rmsResultObject.put("tmDeviceTag", tmDeviceTag);
									rmsResultObject.put("appSessionId", appSessionId);
									rmsResultObject.put("username", username);
									request.setAttribute("rmsResult",rmsResultObject.toString());
									 // The param name contains spaces as it stands.
									 result.addStringParam("rmsResultObject current threat", currentThreat); 
									 LOG.debug("rmsobject "+rmsResultObject.toString());
								}
							}
						}

						LOG.debug("User Login Post Processor :: User Id = {}, Device Id = {}", userId, deviceId);
					} catch (ParseException e) {
						// Token-branch failures set httpStatusCode as a plain int param, while the
						// lock and risk-block cases use addHttpStatusCodeParam.
						result.addIntParam("httpStatusCode", 400);
						if(isRMSEnabled){
							hidrms =new HIDRMSDataclass(applicationId, channelId, environmentID, tmDeviceTag, tmSessionId, appSessionId, clientIp, "password","AT_EBSTPWD");
                            LoginRMSApi rmsApi = new LoginRMSApi();

                            Result rmsResult = rmsApi.getTag(hidrms, username, request,"invalid_credentials",1);
                            LOG.debug("hidrms Step_invalid "+rmsResult.getParamValueByName("risk"));
                        }
					}
				} else {
					// Verification failed: answers 400 and, when risk assessment is enabled,
					// reports invalid credentials.
					result.addIntParam("httpStatusCode", 400);
					if(isRMSEnabled){
						hidrms = new HIDRMSDataclass(applicationId, channelId, environmentID, tmDeviceTag, tmSessionId, appSessionId, clientIp, "password","AT_EBSTPWD");
                        LoginRMSApi rmsApi = new LoginRMSApi();

                        Result rmsResult = rmsApi.getTag(hidrms, username, request,"invalid_credentials",1);
                        LOG.debug("hidrms Step_invalid "+rmsResult.getParamValueByName("risk"));
                    }
				}
			} else {
				// No key set was returned, so the token cannot be checked and is handled like a
				// failed verification.
				result.addIntParam("httpStatusCode", 400);
				if(isRMSEnabled){
					hidrms = new HIDRMSDataclass(applicationId, channelId, environmentID, tmDeviceTag, tmSessionId, appSessionId, clientIp, "password","AT_EBSTPWD");
                    LoginRMSApi rmsApi = new LoginRMSApi();
					Result rmsResult = rmsApi.getTag(hidrms, username, request,"invalid_credentials",1);
                    LOG.debug("hidrms Step_invalid "+rmsResult.getParamValueByName("risk"));
                }
			}
		}
		// Every path returns the same mutated result; there is no early return.
		return result;
	}

}
