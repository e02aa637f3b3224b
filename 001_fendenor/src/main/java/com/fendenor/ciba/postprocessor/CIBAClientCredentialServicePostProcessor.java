/*
 * After a client-credential call, turns a non-empty access_token into a Bearer value. It stores
 * that value both as a request attribute for later steps and as an Authorization result param.
 */
package com.fendenor.ciba.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public class CIBAClientCredentialServicePostProcessor implements DataPostProcessor2  {

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String access_token = result.getParamValueByName("access_token");
		
		// A null or empty token leaves the result unchanged, so no Authorization param is added.
		if(access_token != null && !access_token.isEmpty()) {
			
			request.setAttribute("access_token", "Bearer "+access_token);
			result.addStringParam("Authorization", "Bearer "+access_token);

		}
		return result;

	}
}
