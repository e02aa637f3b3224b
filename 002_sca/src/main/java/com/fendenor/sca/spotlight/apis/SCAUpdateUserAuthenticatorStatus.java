/*
 * Changes the status of one authenticator of a user. invoke logs the caller's username when
 * available and reads four request parameters. When userId, authenticatorid and status are
 * non-empty, it passes them with the optional active value to a new SCAEventHandler's
 * updateAuthenticatorStatus. Missing required parameters return the empty-object default.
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
 * SCA user authenticator update API
 *
 */
public class SCAUpdateUserAuthenticatorStatus implements JavaService2 {

    private static final Logger LOG = LoggerFactory.getLogger(SCAUpdateUserAuthenticatorStatus.class);

    public Object invoke(String methodId, Object[] inputArray, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse) throws Exception {
        String adminUserId = StringUtils.EMPTY;
        Result result = new Result();
        try {
            if(dataControllerRequest.getServicesManager().getIdentityHandler() != null
                        && dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
                    adminUserId = Objects.toString(dataControllerRequest
                                        .getServicesManager().getIdentityHandler().getUserAttributes().get("username"));
                    LOG.debug("API invoked by Admin : " + adminUserId);
            }
        } catch(Exception ex){
            // This result is replaced by either branch below, so the identity lookup serves only
            // the debug line.
            result = SCAEventHandler.frameDefaultResultObject();
        }
        String userId = dataControllerRequest.getParameter("userId");
        String authenticatorId = dataControllerRequest.getParameter("authenticatorid");
        String action = dataControllerRequest.getParameter("status");
        // active is optional and may be empty or absent when passed on, since the guard below
        // checks only the other three.
        String active = dataControllerRequest.getParameter("active");
        if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(authenticatorId)
                && StringUtils.isNotEmpty(action)) {
            SCAEventHandler scaEventHandler = new SCAEventHandler();
            // The argument order differs from the reading order: the authenticator id comes first,
            // then the status as the action, then userId and active.
            result = scaEventHandler.updateAuthenticatorStatus(authenticatorId, action, userId, active);
        } else {
            result = SCAEventHandler.frameDefaultResultEmptyObject();
        }
        return result;
    }
}
