/*
 * Sets a user's active state for a caller who supplies an id token. invoke reads userId, isActive
 * and id_token. Only when all three are non-empty does it pass them to a new SCAEventHandler's
 * three-argument updateUserStatus; otherwise it returns the handler's empty-object default.
 */
package com.fendenor.sca.channels.apis;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCAUpdateUserStatus implements JavaService2 {

    private static final Logger LOG = LoggerFactory.getLogger(com.fendenor.sca.spotlight.apis.SCAUpdateUserStatus.class);

    public Object invoke(String methodName, Object[] inputArray, DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse) throws Exception {
        LOG.debug("API invoked by Admin : ");
        Result result = new Result();

        String userId = dataControllerRequest.getParameter("userId");
        // isActive is forwarded as raw text. Nothing here checks that it reads as a boolean, so
        // any non-empty value, such as "yes", reaches the handler.
        String isActive = dataControllerRequest.getParameter("isActive");
        String token = dataControllerRequest.getParameter("id_token");
        if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(isActive)) {
            SCAEventHandler scaEventHandler = new SCAEventHandler();
            result = scaEventHandler.updateUserStatus(userId, isActive, token);
        } else {
            result = SCAEventHandler.frameDefaultResultEmptyObject();
        }

        return result;
    }
}
