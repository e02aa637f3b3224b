/*
 * Reads the configured "SCA_DEVICE_TYPE_CODE" value and puts it into the service input map as
 * "deviceType", then always lets the request continue.
 */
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
 * This preprocessor setting the configured device type code to the request payload.
 * 
 *
 */

public class ScaFetchDeviceTypePreprocessor implements DataPreProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(ScaFetchDeviceTypePreprocessor.class);

    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result)
            throws Exception {

        String deviceType = EnvironmentConfigurationHandler.getValue("SCA_DEVICE_TYPE_CODE", request);
        // The value goes into inputMap rather than the request parameters. A missing setting is
        // not checked here, so whatever getValue returns is passed on unchanged.
        inputMap.put("deviceType", deviceType);

        return true;
    }

}
