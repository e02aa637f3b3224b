/*
 * Adds a bearer Authorization request param before a SCIM user search. When a userId is given, it
 * also adds a filter matching externalId against that value. The token is read from result first
 * and from the request param only as a fallback. With no usable token the method returns false.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ScaSearchUserPreprocessor implements DataPreProcessor2 {
	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		
		String authToken = result.getParamValueByName("access_token");
		// Only a null value falls back to the request. A blank value found in result skips the
		// fallback and then fails the check below.
		if(authToken == null) {
			authToken = request.getParameter("access_token");
		}
		if(StringUtils.isNotBlank(authToken)) {
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			String userId = request.getParameter("userId");
			if(StringUtils.isNotBlank(userId)) {
				String filter = "externalId eq " + toScimStringLiteral(userId);
				request.addRequestParam_("filter", filter);
				inputMap.put("filter", filter);
			}
		}else {
			return false;
		}
		return true;
	}

	/**
	 * Backslashes are escaped before quotes so that the backslashes added for quotes are not
	 * doubled. For example, a"b becomes "a\"b" with the surrounding quotes.
	 */
	private static String toScimStringLiteral(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

}
