/*
 * Handles a service request by reading the externalId parameter and, when it is present, asking
 * SCAEventHandler to reset that user's credentials, returning the handler's Result as is; without
 * it, the service answers with an error message and HTTP status 400.
 */
package com.fendenor.sca.spotlight.services;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteUserAuthenticators implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(DeleteUserAuthenticators.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		String externalId = request.getParameter("externalId");
		Result result = new Result();
		
		// StringUtils.isNotEmpty treats both null and "" as missing, so either one falls to the
		// 400 branch.
		if (StringUtils.isNotEmpty(externalId)) {
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			result = scaEventHandler.resetUserCredentials(externalId);
		} else {
			result.addErrMsgParam("externalId is empty");
			result.addHttpStatusCodeParam(400);
		}
		return result;
	}	

}
