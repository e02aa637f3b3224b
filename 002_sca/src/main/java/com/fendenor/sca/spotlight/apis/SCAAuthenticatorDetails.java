/*
 * Returns a user's authenticator details. invoke logs the calling admin's username when the
 * identity handler exposes it. It then passes the userId parameter to a new SCAEventHandler's
 * getUserAuthenticators, or returns the handler's empty-object default when that parameter is
 * blank or missing.
 */
package com.fendenor.sca.spotlight.apis;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * SCA Authenticator details API to get the authenticators details
 *
 */
public class SCAAuthenticatorDetails implements JavaService2 {

    private static final Logger LOG = LoggerFactory.getLogger(SCAAuthenticatorDetails.class);

    @Override
    public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
    		DataControllerResponse response) throws Exception { 
    	// The user key arrives as the userId parameter but is passed on as the external id.
    	String externalId = request.getParameter("userId");    	
        Result result = new Result();
        String adminUserId = StringUtils.EMPTY;
        try {
            if (request.getServicesManager().getIdentityHandler() != null
                    && request.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
                // Objects.toString turns a missing username into the text "null", which is what
                // the debug line then shows.
                adminUserId = Objects
                        .toString(request.getServicesManager().getIdentityHandler().getUserAttributes().get("username"));
                LOG.debug("API invoked by Admin : " + adminUserId);
            }
        } catch (Exception ex) {
            // This default is overwritten by whichever branch runs next, so a failed identity
            // lookup never ends the request.
            result = SCAEventHandler.frameDefaultResultObject();
        }
        if (StringUtils.isNotEmpty(externalId)) {
            SCAEventHandler scaEventHandler = new SCAEventHandler();
            result = scaEventHandler.getUserAuthenticators(externalId);
        } else {
            result = SCAEventHandler.frameDefaultResultEmptyObject();
        }
        return result;
    }
    
}
