package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This preprocessor class is use to extract the authentication code of Activation Code authentication
 * and setting this value in the request payload for the service execution.
 * 
 *
 */
public class ScaFetchActCodeAuthTypePreprocessor implements DataPreProcessor2 {
    
    /**
     * Puts the configured activation-code authenticator type into the input map as "authType".
     */
    private static final Logger LOG = LoggerFactory.getLogger(ScaFetchActCodeAuthTypePreprocessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request,DataControllerResponse response, Result result) throws Exception {
        
        // Retrieve the Activation Code Authenticate Type
        String actCodeAuthCode = EnvironmentConfigurationHandler.getValue("SCA_ACT_CODE_AUTHENTICATOR_CODE", request);
        
        // Add the Activation Code Authenticate Type to the request parameter
        inputMap.put("authType", actCodeAuthCode);
        
        // Always continues, even when the configuration value is missing.
        return true;
    }
}
