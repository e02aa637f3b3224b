/*
 * Extends the CIBA status poll: after the parent service reads the cached push outcome, an
 * accepted outcome with a user code triggers two asynchronous login events and gets userName and
 * authReqId copied onto the result. Both events carry the auth_req_id as servicekey, a SHA-256
 * digest of the session token in place of the token, and the app session id read from the
 * X-Kony-Authorization token. The first event also names the user and an MFA verify state. Once
 * the outcome is accepted, the cache entry keyed by auth_req_id is removed, so a second poll with
 * the same key finds nothing and the parent reports UNKNOWN.
 */
package com.fendenor.ciba.services;

import com.google.gson.JsonObject;
import com.kony.objectserviceutils.EventsDispatcher;
import com.kony.utils.TokenUtils;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.dbx.product.utils.ThreadExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBAMFAValidationService extends CIBAuthStatusJavaService implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBAMFAValidationService.class);

	/**
	 * Event type, status and producer are shared by both dispatched events; only the sub-type
	 * differs, LOGIN_ATTEMPT_MFA for the first and LOGIN_ATTEMPT for the second.
	 */
	private static final String EVENT_TYPE = "LOGIN";

	private static final String STATUS_ID = "SID_EVENT_SUCCESS";

	private static final String EVENT_SUB_TYPE = "LOGIN_ATTEMPT_MFA";

	private static final String PRODUCER = "CIBAMFAValidationService";

	@Override
	public Object invoke(final String methodID, final Object[] inputArray, final DataControllerRequest request,
			final DataControllerResponse response) throws Exception {

		// The parent reads mfa_key, looks it up in the result cache and sets ciba_status, usercode
		// and auth_req_id, and it returns a Result on every path, so the cast holds.
		Result result = (Result) super.invoke(methodID, inputArray, request, response);

		// Only ACCEPT goes on; DENY, UNKNOWN and a missing mfa_key return the parent's result
		// unchanged, and in those cases the cache entry is not removed here.
		if ("ACCEPT".equalsIgnoreCase(result.getParamValueByName("ciba_status"))) {
			String userId = result.getParamValueByName("usercode");
			final String authReqId = result.getParamValueByName("auth_req_id");

			// A blank usercode skips both events and the userName and authReqId params, but the
			// cache entry is still removed further down.
			if (StringUtils.isNotBlank(userId)) {
				String auth_req_id = result.getParamValueByName("auth_req_id");
				try {
					JsonObject obj = new JsonObject();
					obj.addProperty("UserName", userId);
					obj.addProperty("mfastate","verify");
					obj.addProperty("servicekey",auth_req_id);
					obj.addProperty("appId", "RETAIL_AND_BUSINESS_BANKING");
					
					
					// The session token itself stays out of the event: only its digest goes in
					Map<String, Object> secAttr=new HashMap<>(request.getServicesManager().getIdentityHandler()
							.getSecurityAttributes());
					// Removing session_token from the copy keeps it out of the secAttr string
					// added below, while the identity handler's own map keeps its entry.
					String sessToken=(String)secAttr.remove("session_token");
					obj.addProperty("sessionId",sessToken == null ? null : DigestUtils.sha256Hex(sessToken));
					obj.addProperty("secAttr",secAttr.toString());
					// The app session id is the _session_id value of the token in the
					// X-Kony-Authorization header.
					String authkey = request.getHeader("X-Kony-Authorization");
			        TokenUtils tokenobj = new TokenUtils(authkey);
			        String appSessionId = tokenobj.getValue("_session_id");
			        obj.addProperty("appSessionId",appSessionId);
			  
					// Dispatch runs on the shared executor so the response is not held up; an
					// exception inside the task does not reach this catch, which only covers
					// building the event.
					ThreadExecutor.getExecutor().execute(() -> EventsDispatcher.dispatch(request, response, EVENT_TYPE,
							EVENT_SUB_TYPE, PRODUCER, STATUS_ID, "", userId, obj));
				} catch (Exception e) {
					LOG.error("Exception occurred while calling alerts engine", e);

				}
				String EVENT_SUB_TYPE_LA="LOGIN_ATTEMPT";
				try {
					{
						// The second event has no user name or secAttr; the session token is read
						// straight from the attributes map and only its digest is added.
						JsonObject obj = new JsonObject();
						obj.addProperty("appId", "RETAIL_AND_BUSINESS_BANKING");
						obj.addProperty("servicekey",auth_req_id);
						
						String sessToken=(String)request.getServicesManager().getIdentityHandler().getSecurityAttributes().get("session_token");
						obj.addProperty("sessionId",sessToken == null ? null : DigestUtils.sha256Hex(sessToken));
						String authkey = request.getHeader("X-Kony-Authorization");
				        TokenUtils tokenobj = new TokenUtils(authkey);
				        String appSessionId = tokenobj.getValue("_session_id");
				        obj.addProperty("appSessionId",appSessionId);
				        String finAuditUserId=userId;
				        
						ThreadExecutor.getExecutor().execute(() -> EventsDispatcher.dispatch(request, response, EVENT_TYPE,
								EVENT_SUB_TYPE_LA, PRODUCER, STATUS_ID, "", finAuditUserId, obj));
					}
				} catch (Exception e) {
					LOG.error("Exception occurred while calling alerts engine", e);
				}
			
				
				
				
				// Copied under the names the caller reads; authReqId is added only when it is
				// non-blank.
				result.addStringParam("userName", userId);
				if (StringUtils.isNotBlank(authReqId)) {
					result.addStringParam("authReqId", authReqId);
				}

			}

			if (StringUtils.isNotBlank(authReqId)) {
				// Remove ciba authentication response from result cache
				request.getServicesManager().getResultCache().removeFromCache(authReqId);
			}

		}

		return result;
	}
}
