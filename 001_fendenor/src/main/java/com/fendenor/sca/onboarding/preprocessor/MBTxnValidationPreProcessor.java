/*
 * Lets a service run only when two request flags show that a mobile transaction check succeeded.
 * Otherwise it logs the serviceID and answers 403, setting the status on both the response and the
 * result.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBTxnValidationPreProcessor implements DataPreProcessor2 {

    private static final Logger LOG = LoggerFactory.getLogger(MBTxnValidationPreProcessor.class);

    @Override
    public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {
        // The flags are compared exactly and case-sensitively, so yes or Yes does not count as
        // YES.
        String isScaMobileFlow = request.getParameter("SCA_MOBILE_TXN_FLOW");
        String isScaTxnError = request.getParameter("SCA_MOBILE_TXN_ERROR");
        // The service runs only when the validation ran ("YES" flow flag) and reported no error;
        // a missing flow flag means the signature was not checked.
        if (!StringUtils.equals(isScaMobileFlow, "YES") || StringUtils.equals(isScaTxnError, "YES")) {
            LOG.error("Transaction validation failed. Exiting from the {} service", request.getParameter("serviceID"));
            response.setStatusCode(403);
            result.addHttpStatusCodeParam(403);
            return false;
        }
        return true;
    }
}
