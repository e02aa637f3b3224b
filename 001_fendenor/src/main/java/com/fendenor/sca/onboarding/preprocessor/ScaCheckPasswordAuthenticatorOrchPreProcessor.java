/*
 * Copies the logged-in user's "UserName" attribute from the session identity into the request as
 * the "userId" parameter, so the service that runs next can use it. The request always continues,
 * with an empty userId when there is no identity or no attribute map.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaCheckPasswordAuthenticatorOrchPreProcessor implements DataPreProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(ScaCheckPasswordAuthenticatorOrchPreProcessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request,DataControllerResponse response, Result result) throws Exception {
        String userId = "";
        ServicesManager serviceManager = request.getServicesManager();

        // Checking both the identity handler and its attribute map for null keeps an
        // unauthenticated call from throwing here.
        if ((serviceManager.getIdentityHandler() != null) && (serviceManager.getIdentityHandler().getUserAttributes() != null)) {
            // A missing "UserName" attribute leaves userId empty as well.
            userId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), "");
        }

        request.addRequestParam_("userId", userId);

        return true;
    }

}
