/*
 * Adds a bearer Authorization parameter and sets the "clientId" input from the SCA_CLIENT_ID
 * configuration. The token is read only from the request's access_token, with no fallback to the
 * result. It returns false and adds nothing when that value is blank.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ScimOTPLoginPreProcessor.
 *
 */
public class ScimOTPLoginPreProcessor implements DataPreProcessor2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(ScimOTPLoginPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		String authToken = request.getParameter("access_token");
		// Logs only whether a token is present, never its value.
		LOG.debug("CIBA Initiation Preprocessor :: Access Token present = {}", StringUtils.isNotBlank(authToken));
		
		if (StringUtils.isNotBlank(authToken)) {
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			String clientId = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID", request);
			// The configured value is put as returned, with no default.
			inputMap.put("clientId", clientId);
			return true;
		}
		return false;
	}

}
