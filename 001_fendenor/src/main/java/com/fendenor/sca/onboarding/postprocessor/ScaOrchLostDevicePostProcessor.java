/*
 * Turns an invalid-credentials error code from the lost-device flow into a readable error message.
 * It compares the errCode param with the numeric code of INVALID_CREDENTIALS from the shared error
 * enum. Otherwise it returns the result untouched.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.exception.ErrorCodeEnum;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaOrchLostDevicePostProcessor implements DataPostProcessor2 {
    private static final Logger LOG = LoggerFactory.getLogger(ScaOrchLostDevicePostProcessor.class);

    @Override
    public Object execute(Result result, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse) throws Exception {

        LOG.debug("errCode is: {}", result.getParamValueByName("errCode"));
        String errCode = result.getParamValueByName("errCode");

        // The comparison is against the string form of the enum's integer code, so a blank errCode
        // or any other code adds no message.
        if (StringUtils.isNotBlank(errCode) && errCode.equals(ErrorCodeEnum.INVALID_CREDENTIALS.getCode().toString())) {
            result.addErrMsgParam("Please enter valid username and password");
        }
        return result;
    }

}
