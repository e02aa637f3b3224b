/*
 * Maps a SCIM error body into the platform's error fields when both errorCode and status are
 * present. The detail becomes the error message, errorCode is re-added, and status becomes the
 * HTTP status code. Successful responses pass through untouched.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;

public class ScimAssignPasswordPostProcessor implements DataPostProcessor2 {

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {

		String errorCode = result.getParamValueByName("errorCode");
		String status = result.getParamValueByName("status");

		if (StringUtils.isNotEmpty(errorCode) && StringUtils.isNotEmpty(status)) {
			String errMsg = result.getParamValueByName("detail");
			if (StringUtils.isEmpty(errMsg)) {
				// Defaults to empty so the error message param is set even when the backend sends
				// no detail.
				errMsg = "";
			}
			result.addErrMsgParam(errMsg);
			result.addParam("errorCode", errorCode);
			result.addHttpStatusCodeParam(status);
		}

		return result;
	}

}
