/*
 * Builds a Bearer Authorization request parameter from an access token and lets the service run
 * only when a non-blank token is found.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Pre-processor to fetch authentication token and add it to auth header 
 */
public class ScaGetDevicesPreProcessor implements DataPreProcessor2 {
    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request,DataControllerResponse response, Result result) throws Exception {
        // A token already in the result takes priority, and the request's "access_token" parameter
        // is used only when the result's value is null. An empty string in the result blocks the
        // fallback and leads to returning false.
        String authToken = result.getParamValueByName("access_token");
        if(authToken == null){
            authToken = request.getParameter("access_token");
        }
        if(StringUtils.isNotBlank(authToken)){
            request.addRequestParam_("Authorization", "Bearer " + authToken);
            return true;
        }
        return false;
    }
}
