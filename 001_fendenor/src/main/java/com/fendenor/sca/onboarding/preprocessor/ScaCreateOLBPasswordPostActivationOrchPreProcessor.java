/*
 * Before a password is created after activation, asks the SCAUserOrchService
 * "checkPasswordAuthenticatorForUser" operation whether the user already has a password
 * authenticator. If one exists, the request stops with an error message; otherwise it goes on
 * unchanged.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricServiceExecutor;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaCreateOLBPasswordPostActivationOrchPreProcessor implements DataPreProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(ScaCreateOLBPasswordPostActivationOrchPreProcessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request,DataControllerResponse response, Result result) throws Exception {

        // Invoke service to check whether the user has a password authenticator
        Result checkPasswordPresentResult = FabricServiceExecutor.invokeService("SCAUserOrchService",
                                                                               "checkPasswordAuthenticatorForUser", null,
                                                                               null, request, Boolean.FALSE);

        //Initialize and identify the password setting flow
        boolean isPasswordPresent = Boolean
                .parseBoolean(checkPasswordPresentResult.getParamValueByName("isPasswordPresent"));

        // parseBoolean gives false for a missing value or anything other than "true" in any case,
        // so an empty or failed lookup lets the request continue as if no password existed.
        if (isPasswordPresent) {
            LOG.error("Password authenticator exists for the user, Current password is missing in the request.");
            result.addErrMsgParam("User already has password authenticator, current password is missing in the request");
            // Returning false stops the request, so the caller receives only the error message
            // placed in the result.
            return false;
        }
        
        return true;

    }
}
