package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Preprocessor for /assign_device orchestration
 *
 */
public class AssignDevicePreprocessor implements DataPreProcessor2 {

    /**
     * Assign device payload. Get access_token from create device service and add it
     * to request header for execute assign device service.
     * 
     */
    @Override
    public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
            Result result) throws Exception {

        // A token already on the result takes precedence; the request parameter is only consulted
        // when the result holds none at all, so an empty-string result value is not replaced and
        // then fails the blank check.
        String authToken = result.getParamValueByName("access_token");
        if (authToken == null) {
            authToken = request.getParameter("access_token");
        }

        if (StringUtils.isNotBlank(authToken)) {

            //Setting Bearer authorization
            request.addRequestParam_("Authorization", "Bearer " + authToken);
            // Returning true lets the assign device service run; a missing or blank token returns
            // false and skips it.
            return true;
        }

        return false;
    }
}
