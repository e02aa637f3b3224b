/*
 * Checks that the approval cached under the "mfa_key" request parameter was accepted, and copies
 * its "usercode" into the request as "userName". It returns true only when the key is non-blank, a
 * cache entry exists, its "clientapprovalstatus" equals ACCEPT ignoring case and the usercode is
 * non-blank. Otherwise it returns false without changing the request.
 */
package com.fendenor.ciba.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBAValidationPreprocessor implements DataPreProcessor2 {
    
    private static final Logger LOG = LoggerFactory.getLogger(CIBAValidationPreprocessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
            throws Exception {
        
        LOG.debug("Input Map - CIBAValidationPreprocessor " +  inputMap);
        
        String authReqId = request.getParameter("mfa_key");
        LOG.debug("CIBA Auth Req Id == " +  authReqId);
        
       if(StringUtils.isNotBlank(authReqId)) {
           // A missing cache entry becomes null through the Objects.toString default, so the parse
           // below is skipped.
           String authJsonString = Objects.toString(request.getServicesManager().getResultCache().retrieveFromCache(authReqId), null);
           LOG.debug("CIBA Status ---> " +  String.valueOf(authJsonString));
           
		if (authJsonString != null) {
			JSONObject authJsonObj = new JSONObject(authJsonString);
			String authStatus = authJsonObj.optString("clientapprovalstatus");
			LOG.debug("CIBA Auth Status == " + authStatus);
			if ("ACCEPT".equalsIgnoreCase(authStatus)) {
				// The user code stored with the approval, not any client parameter, sets userName;
				// a blank one fails the check even after ACCEPT.
				String userId = authJsonObj.optString("usercode");
				if (StringUtils.isNotBlank(userId)) {
					request.addRequestParam_("userName", userId);
					return true;
				}
			}
		}
       }
       
       return false;
        
    }

}
