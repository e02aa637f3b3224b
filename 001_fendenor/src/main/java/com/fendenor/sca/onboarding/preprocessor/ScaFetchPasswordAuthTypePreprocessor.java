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
 * This preprocessor class is use to extract the authentication code of Password authentication
 * and setting this value in the request payload for the service execution.
 * 
 *
 */

public class ScaFetchPasswordAuthTypePreprocessor implements DataPreProcessor2 {
    
    /**
     * Puts the configured password authenticator type into the input map as "authType".
     */
    private static final Logger LOG = LoggerFactory.getLogger(ScaFetchPasswordAuthTypePreprocessor.class);


    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request,DataControllerResponse response, Result result) throws Exception {
        
        // Retrieve the Password Authenticate Type
        String passwdAuthCode = EnvironmentConfigurationHandler.getValue("SCA_PASSWORD_AUTHENTICATOR_CODE", request);
        
        // Add the Password Authenticted Type to the request parameter
        inputMap.put("authType",passwdAuthCode);
        
        // Always continues, even when the configuration value is missing.
        return true;
    }
}
