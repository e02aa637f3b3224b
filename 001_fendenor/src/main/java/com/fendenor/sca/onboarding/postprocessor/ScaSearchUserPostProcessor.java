/*
 * Copies a non-blank scaUserId into a userId param, leaving the original in place so both names
 * are present; otherwise the result is returned unchanged.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;

public class ScaSearchUserPostProcessor implements DataPostProcessor2{

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {


		String scaUserId = result.getParamValueByName("scaUserId");
		if(StringUtils.isNotBlank(scaUserId)) {
			result.addStringParam("userId", scaUserId);
		}
		return result;
	}

}
