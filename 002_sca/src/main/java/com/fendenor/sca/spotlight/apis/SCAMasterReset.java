/*
 * Resets a user's credentials. invoke logs the caller's username when the identity handler
 * provides it, then passes the externalId parameter to a new SCAEventHandler's
 * resetUserCredentials. A blank or missing externalId returns the empty-object default instead.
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
 * SCA Master reset API
 *
 */
public class SCAMasterReset implements JavaService2 {

    private static final Logger LOG = LoggerFactory.getLogger(SCAMasterReset.class);

    @Override
    public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request, DataControllerResponse response)
            throws Exception {
        String adminUserId = StringUtils.EMPTY;
        Result result = new Result();
        try {
            // Both the identity handler and its attribute map are null-checked before use. Any
            // exception from the call chain lands in the catch below, whose result the next branch
            // replaces.
            if(request.getServicesManager().getIdentityHandler() != null && request.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
                    adminUserId = Objects.toString(request.getServicesManager().getIdentityHandler().getUserAttributes()
                            .get("username"));
                    LOG.debug("API invoked by Admin : " + adminUserId);
            }
        } catch(Exception ex){
            result = SCAEventHandler.frameDefaultResultObject();
        }
        // Unlike the other user services, this one reads a parameter named externalId rather than
        // userId.
        String externalId = request.getParameter("externalId");
        if (StringUtils.isNotEmpty(externalId)) {
            SCAEventHandler scaEventHandler = new SCAEventHandler();
            result = scaEventHandler.resetUserCredentials(externalId);
        } else {
            result = SCAEventHandler.frameDefaultResultEmptyObject();
        }
        return result;
    }

}
