/*
 * Copies the submitted email or phone list into dataMap as payload, together with the name of the
 * parameter it came from, so later processing can find it.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.TransactionTypeEnum;

import java.util.HashMap;

/**
 * Pre-Processor class to perform manipulation of Profile details updated by user before
 * processing them any further
 */
public class ScaUpdateMyProfileDetailsPreProcessor implements DataPreProcessor2 {

    public boolean execute(HashMap dataMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {

        String serviceName = request.getParameter("serviceName");
        // valueOf throws for a null or unknown serviceName. Known types other than email and phone
        // leave dataMap unchanged, and the method still returns true.
        switch (TransactionTypeEnum.valueOf(serviceName)) {
        case ADD_NEW_EMAIL:
        case UPDATE_EMAIL_ADDRESS:
            String emailIds = request.getParameter("EmailIds");
            dataMap.put("payload", emailIds);
            dataMap.put("paramName", "EmailIds");
            break;
        case ADD_NEW_PHONE_NUMBER:
        case UPDATE_PHONE_NUMBER:
            String phoneNumbers = request.getParameter("phoneNumbers");
            dataMap.put("payload", phoneNumbers);
            dataMap.put("paramName", "phoneNumbers");
        }

        return true;

    }
}
