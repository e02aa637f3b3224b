/*
 * Resolves the token from the request, or from the result when the request value is blank. When a
 * token is found it builds "Bearer <token>", sets it both as a request parameter and as the
 * "Authorization" input map entry, and returns true. Otherwise it returns false with nothing
 * added.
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

/**
 * The Class ScimCreateAuthorizationHeaderPreProcessor.
 *
 */
public class ScimCreateAuthorizationHeaderPreProcessor implements DataPreProcessor2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(ScimCreateAuthorizationHeaderPreProcessor.class);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		String authToken = request.getParameter("access_token");
		if (StringUtils.isBlank(authToken)) {
			authToken = result.getParamValueByName("access_token");
		}
		if (StringUtils.isNotBlank(authToken)) {
			LOG.debug("Framing authorization header in the preprocessor");
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			// The same header value also goes into the input map, so it travels with the inputs as
			// well as the request parameters.
			inputMap.put("Authorization", "Bearer " + authToken);
			return true;
		}
		return false;
	}

}
