/*
 * Shapes the reply of a CIBA login orchestration. When auth_req_id is present, it flags MFA as
 * pending and caches the notification token, the risk result and the id_token in the shared result
 * cache. It then dispatches a LOGIN event off-thread and returns mfa_meta and user_attributes
 * records with the access credentials removed. Otherwise it only re-adds error fields when errmsg
 * is set. Risk data appears only if an earlier step set the rmsResult request attribute.
 */
package com.fendenor.ciba.postprocessor;

import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.dbx.product.utils.ThreadExecutor;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBACustomOrchestrationLoginServicePostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBACustomOrchestrationLoginServicePostProcessor.class);

	private static final String EVENT_TYPE = "LOGIN";
	private static final String STATUS_ID = "SID_EVENT_SUCCESS";
	private static final String EVENT_SUB_TYPE = "LOGIN_ATTEMPT_MFA";
	private static final String PRODUCER = "CIBACustomOrchestrationLoginServicePostProcessor";

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {

		String auth_req_id = result.getParamValueByName("auth_req_id");
		String rmsResultStr = (String) request.getAttribute("rmsResult");
		result.addStringParam("rmsresultsr in orch", rmsResultStr);
		LOG.debug("orchestration rmsResult "+rmsResultStr);
		if (StringUtils.isNotBlank(auth_req_id)) {
			String client_notification_token = request.getParameter("client_notification_token");
			LOG.debug("CIBA Client Notification Token for Login present == {}", StringUtils.isNotBlank(client_notification_token));

			if (StringUtils.isNotBlank(client_notification_token)) {
				// The cache key is the token itself with a fixed marker value, so a later lookup
				// can only tell that the token was seen.
				request.getServicesManager().getResultCache().insertIntoCache(client_notification_token, "CCNT");
			}
			result.addParam(new Param("is_mfa_enabled", "true", "boolean"));
			Record mfaMeta = new Record();
			mfaMeta.setId("mfa_meta");
			if(rmsResultStr != null) {
				 // Invalid rmsResult JSON throws here and aborts processing; missing keys become
				 // empty strings.
				 JSONObject rmsResult  = new JSONObject(rmsResultStr);
				String riskScore = rmsResult.optString("riskScore","");
			    String currentThreat = rmsResult.optString("currentThreat","");
				mfaMeta.addStringParam("riskScore",riskScore);
				mfaMeta.addStringParam("currentThreat",currentThreat);
				String service = request.getServicesManager().toString();
				result.addStringParam("service manager",service);
				// Stores the raw risk JSON under rms_ plus auth_req_id, so auth_req_id abc gives
				// the key rms_abc.
				request.getServicesManager().getResultCache().insertIntoCache("rms_"+auth_req_id,rmsResultStr);


			}
			mfaMeta.addParam(new Param("ciba", "true", "boolean"));
			mfaMeta.addStringParam("auth_req_id", auth_req_id);
			Record dbxUsrAttr = new Record();
			String id_token = result.getParamValueByName("id_token");
			dbxUsrAttr.setId("user_attributes");
			dbxUsrAttr.addStringParam("user_id", id_token);

			// The token is rebuilt as header.payload. with an empty signature, which lets jjwt
			// parse it as an unsigned JWT. An id_token that contains no dot throws
			// ArrayIndexOutOfBoundsException at the split.
			if (StringUtils.isNotBlank(id_token)) {
				// Parse header and payload only, without the signature part
				Jwt<Header, Claims> claims = Jwts.parser()
						.parseClaimsJwt(id_token.split("\\.")[0] + "." + id_token.split("\\.")[1] + ".");
				// sub is used only when preferred_username is absent or empty; if both are
				// missing, userId stays null.
				String userId = Objects.toString(claims.getBody().get("preferred_username"), null);
				if (StringUtils.isEmpty(userId)) {
                    userId = Objects.toString(claims.getBody().get("sub"), null);
                }
				request.getServicesManager().getResultCache().insertIntoCache(userId, id_token);

				
				try {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("UserName", userId);
                    obj.addProperty("mfastate", "request");
                    obj.addProperty("servicekey", auth_req_id);
                    obj.addProperty("appid", "RETAIL_AND_BUSINESS_BANKING");
                    // Lambdas may only capture effectively final locals, and userId is reassigned
                    // above.
                    final String eventUserId = userId;
                    // The dispatch runs later on the executor, so its failures never reach this
                    // catch. The catch only covers building the payload and submitting the task.
                    ThreadExecutor.getExecutor().execute(()->EventsDispatcher.dispatch(request, response, EVENT_TYPE, EVENT_SUB_TYPE, PRODUCER, STATUS_ID,"", eventUserId, obj));
                } catch(Exception e) {
                    LOG.error("Exception occurred while calling alerts engine", e);
                }
				
			}
			result.removeParamByName("access_token");
			result.removeParamByName("Authorization");
			result.addRecord(mfaMeta);
			result.addRecord(dbxUsrAttr);
		} else {
			// Error fields are read from and written back to the same result; a blank errmsg
			// returns the result untouched.
			if (StringUtils.isNotBlank(result.getParamValueByName("errmsg"))) {
				result.addStringParam("errmsg", result.getParamValueByName("errmsg"));
				result.addStringParam("errcode", result.getParamValueByName("errcode"));
				result.addStringParam("code", result.getParamValueByName("code"));
				result.addStringParam("httpstatus", result.getParamValueByName("httpstatus"));
				return result;
			}
		}
		return result;

	}
}
