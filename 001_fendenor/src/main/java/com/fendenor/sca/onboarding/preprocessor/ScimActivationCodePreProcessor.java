/*
 * Adds a "Bearer <token>" Authorization request parameter. The token comes from the request's
 * access_token, or from the result when the request value is blank. It returns false and adds
 * nothing when neither is non-blank.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ScimActivationCodePreProcessor.
 *
 */
public class ScimActivationCodePreProcessor implements DataPreProcessor2 {

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		String authToken = request.getParameter("access_token");
		// A blank value, not only null, triggers the fallback to the result.
		if (StringUtils.isBlank(authToken)) {
			authToken = result.getParamValueByName("access_token");
		}
		if (StringUtils.isNotBlank(authToken)) {
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			return true;		
		}
		return false;
	}

}
