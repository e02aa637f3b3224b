/*
 * Fetches the devices of the user named by the externalId request parameter through
 * SCAEventHandler and returns its Result; when externalId is null or empty, a Result carrying an
 * error message and HTTP status 400 is returned instead.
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

public class GetUserDevices implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(GetUserDevices.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
		String externalId = request.getParameter("externalId");
		Result result = new Result();
		// The handler is created only on this branch, so an invalid request never reaches it.
		if (StringUtils.isNotEmpty(externalId)) {
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			result = scaEventHandler.getUserDevices(externalId);
		} else {
			result.addErrMsgParam("externalId is empty");
			result.addHttpStatusCodeParam(400);
		}
		return result;
	}
}
