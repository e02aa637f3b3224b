/*
 * Supplies client credentials to the token service. SCA_CLIENT_ID and SCA_CLIENT_SECRET are read
 * from configuration and put into the input map as clientId and clientSecret, and the service runs
 * only when both are non-empty.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class FetchClientBearerTokenPreProcessor implements DataPreProcessor2 {

    @Override
    public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {
        String client_id = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID", request);
        String client_secret = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_SECRET", request);
        // isNotEmpty accepts whitespace-only values. If either value is null or empty, the method
        // returns false without touching the map.
        if (StringUtils.isNotEmpty(client_id) && StringUtils.isNotEmpty(client_secret)) {
            hashMap.put("clientId",client_id);
            hashMap.put("clientSecret",client_secret);
            return true;
        }
        return false;
    }
}
