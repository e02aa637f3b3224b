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
 * Service that returns the devices registered for the user named by the "userId" request
 * parameter.
 */
public class SCAUserDeviceDetails implements JavaService2 {

    private static final Logger LOG = LoggerFactory.getLogger(SCAUserDeviceDetails.class);

    /**
     * The invoke method. This method will be called first when a
     * service gets invoked
     *
     * @param methodID                        - string containing the Method ID.
     * @param methodArguments                 - object containing the array of arguments
     *                                        passed to the service.
     * @param dataControllerRequest           the data controller request
     * @param dataControllerResponse          the data controller response
     * @return the object
     * @throws Exception the exception
     */
    @Override
    public Object invoke(String methodID, Object[] methodArguments, DataControllerRequest dataControllerRequest,
                         DataControllerResponse dataControllerResponse)
            throws Exception {
        //variable declaration section
        String adminUserId = StringUtils.EMPTY;

        //default result variable to hold result.
        Result result = new Result();

        //Get admin user details - optional
        try {
            // The identity handler and its user attributes are both checked before the username is
            // read, since either may be absent on the request.
            if (dataControllerRequest.getServicesManager().getIdentityHandler() != null &&
                    dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
                adminUserId = Objects.toString(dataControllerRequest.getServicesManager()
                        .getIdentityHandler().getUserAttributes().get("username"));
                LOG.debug("API invoked by Admin : " + adminUserId);
            }
        } catch (Exception ex){
            // Any failure while reading the admin identity is absorbed here. Whatever is set here
            // is replaced by both branches below.
            result = SCAEventHandler.frameDefaultResultObject();
        }
        //get query parameters
        String externalId = dataControllerRequest.getParameter("userId");

        // A missing or empty "userId" skips the handler, and the caller gets the default empty
        // result.
        if (StringUtils.isNotEmpty(externalId)) {
            SCAEventHandler scaEventHandler = new SCAEventHandler();
            result = scaEventHandler.getUserDevices(externalId);

        } else {
            result = SCAEventHandler.frameDefaultResultEmptyObject();
        }

        return result;
    }
}
