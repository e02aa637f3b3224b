/*
 * Interprets a SCIM activation-code lookup. A response that has both errorCode and status is
 * passed on as an error, with its detail message and HTTP status. Otherwise the code is rejected
 * with opstatus -1 when it is inactive, already used at least once, or has three or more
 * consecutive failures. The checks run in that order, and each failing one adds its own message.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;

public class ScimActivationCodePostProcessor implements DataPostProcessor2 {

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {

		String active = result.getParamValueByName("active");
		String consecutiveSuccess = result.getParamValueByName("consecutiveSuccess");
		String consecutiveFailed = result.getParamValueByName("consecutiveFailed");
		String errorCode = result.getParamValueByName("errorCode");
		String status = result.getParamValueByName("status");

		if (StringUtils.isNotEmpty(errorCode) && StringUtils.isNotEmpty(status)) {
			String errMsg = result.getParamValueByName("detail");
			// A missing detail becomes an empty message, so an error message param is still set.
			if (StringUtils.isEmpty(errMsg)) {
				errMsg = "";
			}
			result.addErrMsgParam(errMsg);
			result.addParam("errorCode", errorCode);
			result.addHttpStatusCodeParam(status);
		} else {
			//active code
			if ("false".equalsIgnoreCase(active)) {
				result.addOpstatusParam(-1);
				result.addErrMsgParam("Activation code expired, please contact bank personnel");
			}

			//consecutiveSuccess codes
			if (StringUtils.isNotEmpty(consecutiveSuccess)) {
				// A non-numeric count makes parseInt throw out of execute; any positive count,
				// such as 1, means the code was already consumed.
				int consecutiveSuccessCount = Integer.parseInt(consecutiveSuccess);
				if (consecutiveSuccessCount > 0) {
					result.addOpstatusParam(-1);
					result.addErrMsgParam("Activation code had already been used");
				}
			}

			if (StringUtils.isNotEmpty(consecutiveFailed)) {
				int consecutiveFailedCount = Integer.parseInt(consecutiveFailed);
				// The threshold is three: a count of 2 passes, and 3 blocks the code.
				if (consecutiveFailedCount >= 3) {
					result.addOpstatusParam(-1);
					result.addErrMsgParam("Your activation code is blocked. Please select Can’t Sign In to regenerate a new activation code");
				}
			}
		}
		return result;
	}

}
