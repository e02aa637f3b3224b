/*
 * Updates a user's profile. invoke logs the caller's username when available and reads userId,
 * groupName and five profile fields. It passes all seven to a new SCAEventHandler's
 * updateUserDetails. Only userId is required; without it the empty-object default is returned.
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
 * SCA updates the user details
 *
 */
public class SCAUpdateUserDetails implements JavaService2 {

    private static final Logger LOG = LoggerFactory.getLogger(SCAUpdateUserDetails.class);

    public Object invoke(String methodId, Object[] inputArray, DataControllerRequest dataControllerRequest,
            DataControllerResponse dataControllerResponse) throws Exception {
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
            // This result is replaced by either branch below, so an exception while reading
            // identity attributes does not stop the update.
            result = SCAEventHandler.frameDefaultResultObject();
        }
        String userId = dataControllerRequest.getParameter("userId");
        String groupName = dataControllerRequest.getParameter("groupName");
        String firstName = dataControllerRequest.getParameter("firstName");
        String middleName = dataControllerRequest.getParameter("middleName");
        String lastName = dataControllerRequest.getParameter("lastName");
        String emailId = dataControllerRequest.getParameter("emailId");
        String phone = dataControllerRequest.getParameter("phone");
        // groupName and the five profile fields are not checked, so a request carrying only userId
        // still calls updateUserDetails with those six values absent or blank.
        if (StringUtils.isNotEmpty(userId)) {
            SCAEventHandler scaEventHandler = new SCAEventHandler();
            // The arguments follow the order read above: userId, groupName, then first, middle and
            // last name, email and phone.
            result = scaEventHandler.updateUserDetails(userId, groupName, firstName, middleName, lastName, emailId,
                    phone);
        } else {
            result = SCAEventHandler.frameDefaultResultEmptyObject();
        }
        return result;
    }
}
