/*
 * Updates one device's status for a caller who supplies an id token. invoke reads the id, status
 * and id_token parameters. Only when all three are non-empty does it pass them to a new
 * SCAEventHandler's updateDeviceStatus; otherwise it returns the handler's empty-object default.
 * No identity attributes are read, so the debug line names no admin.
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

public class SCADeviceStatusUpdate implements JavaService2 {

    private static final Logger LOG = LoggerFactory.getLogger(com.fendenor.sca.spotlight.apis.SCADeviceStatusUpdate.class);

    public Object invoke(String methodId, Object[] inputArray, DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse) throws Exception {
        LOG.debug("API invoked by Admin : ");
        // This empty Result is always replaced, since both branches below assign one.
        Result result = new Result();
        String deviceId = dataControllerRequest.getParameter("id");
        String deviceStatus = dataControllerRequest.getParameter("status");
        String token = dataControllerRequest.getParameter("id_token");
        // isNotEmpty treats null and "" alike, so a request that omits id_token gets the same
        // answer as one that sends it blank.
        if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(deviceId) && StringUtils.isNotEmpty(deviceStatus)) {
            SCAEventHandler scaEventHandler = new SCAEventHandler();
            result = scaEventHandler.updateDeviceStatus(deviceId, deviceStatus, token);
        } else {
            result = SCAEventHandler.frameDefaultResultEmptyObject();
        }
        return result;
    }
}
