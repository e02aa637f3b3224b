/*
 * Decides whether a request may proceed after a CIBA approval. The "serviceKey" parameter looks up
 * a cached JSON holding "auth_req_id" and "serviceName". The auth_req_id then looks up a second
 * cached JSON whose "clientapprovalstatus" must be ACCEPT. In that case the cached serviceName is
 * set on the request, a verify audit event fires and execute returns true. Non-desktop requests
 * with no cached entry return true at once, and any missing, blank or non-accepted step returns
 * false.
 */
package com.fendenor.ciba.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.AuditEventUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBATransactionValidationPreProcessor implements DataPreProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(CIBATransactionValidationPreProcessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
            Result result) throws Exception {
        String serviceKey = request.getParameter("serviceKey");
        // Null when serviceKey is blank or the cache holds nothing for it; the Objects.toString
        // default keeps a missing entry null rather than the text "null".
        String authReqJsonStr = StringUtils.isBlank(serviceKey) ? null
                : Objects.toString(request.getServicesManager().getResultCache().retrieveFromCache(serviceKey), null);
        
        boolean isDesktop = isDesktopChannel(request);
        
        // The channel header comes from the client: it skips only a transaction that no push was sent for
        if (!isDesktop && authReqJsonStr == null) {
            	return true;
             }
        
        // Reached by desktop requests and by any request with a cached entry; a desktop request
        // with nothing cached skips this block and returns false.
        if(StringUtils.isNotBlank(authReqJsonStr)) {
            // Cached text that is not JSON makes the constructor throw out of execute.
            JSONObject authReqJson = new JSONObject(authReqJsonStr);
            String authReqId = authReqJson.optString("auth_req_id", "");
            String serviceName = authReqJson.optString("serviceName", "");
            
            LOG.debug("CIBA Transaction Auth Request ID = {}", String.valueOf(authReqId));
            
            if(StringUtils.isNotBlank(authReqId)) {
                String authJsonString = Objects.toString(request.getServicesManager().getResultCache().retrieveFromCache(authReqId), null);
                LOG.debug("CIBA Transaction Approval JSON = {}", String.valueOf(authJsonString));
                
                if(StringUtils.isNotBlank(authJsonString)) {
                    JSONObject authJsonObj = new JSONObject(authJsonString);
                    String authStatus = authJsonObj.optString("clientapprovalstatus");
                    LOG.debug("CIBA Transaction Auth Status = {}", String.valueOf(authStatus));

                    // Any other status, including the empty one returned when the key is absent,
                    // ends in false.
                    if ("ACCEPT".equalsIgnoreCase(authStatus)) {
                        // The serviceName saved in the cache is added to the request, so later
                        // processing sees the one recorded with this approval.
                        request.addRequestParam_("serviceName", serviceName);
                        
                      //SID_EVENT_SUCCESS | VERIFY
            			AuditEventUtil.auditEventTrigger(request, response, result, "SID_EVENT_SUCCESS", "verify");
                        return true;
                        }
                }          

            }
        }
        return false;

    }
    
	/**
	 * Reads the URL-encoded JSON in the X-Kony-ReportingParams header, and only an exact,
	 * case-sensitive "desktop" value of "chnl" yields true. Example:
	 * %7B%22chnl%22%3A%22desktop%22%7D decodes to {"chnl":"desktop"} and returns true. A missing
	 * header, malformed JSON or a "mobile" value returns false.
	 */
	private boolean isDesktopChannel(DataControllerRequest request) {

		String reportingParams = request.getHeader("X-Kony-ReportingParams");

		if (StringUtils.isNotBlank(reportingParams)) {
			try {
				JSONObject reportingParamsJson = new JSONObject(
						URLDecoder.decode(reportingParams, StandardCharsets.UTF_8.name()));
				LOG.debug("CIBA Transaction Channel={}", reportingParamsJson.optString("chnl"));
				if (!reportingParamsJson.optString("chnl").equals("desktop")) {
					return false;
				} else {
					return true;
					}
			} catch (JSONException | UnsupportedEncodingException e) {
				return false;
			}
		}
		return false;
	}

}
