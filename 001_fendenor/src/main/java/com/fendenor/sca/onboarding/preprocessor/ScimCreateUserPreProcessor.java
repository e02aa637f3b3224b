/*
 * Adds a bearer Authorization parameter from the request token, or from the result's token when
 * the request value is blank. It also sets the "userGroup" input from the SCA_USER_GROUP_CODE
 * configuration. It returns false and adds nothing when no non-blank token is found.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ScimCreateUserPreProcessor.
 *
 */
public class ScimCreateUserPreProcessor implements DataPreProcessor2 {

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		String authToken = request.getParameter("access_token");
		if (StringUtils.isBlank(authToken)) {
			authToken = result.getParamValueByName("access_token");
		}
		if (StringUtils.isNotBlank(authToken)) {
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			String userGroupCode = EnvironmentConfigurationHandler.getValue("SCA_USER_GROUP_CODE", request);
			// The looked-up value is put with no default; HashMap accepts a null value here.
			inputMap.put("userGroup", userGroupCode);
			return true;
		}
		return false;
	}

}
