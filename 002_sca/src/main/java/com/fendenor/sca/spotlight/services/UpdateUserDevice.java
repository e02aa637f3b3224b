/*
 * Passes the id and status request parameters to SCAEventHandler.updateDeviceStatus and returns
 * whatever Result it produces, with the id taken as the authenticator's identifier.
 */
package com.fendenor.sca.spotlight.services;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUserDevice implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateUserDevice.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		String authenticatorId = dataControllerRequest.getParameter("id");
		String deviceStatus = dataControllerRequest.getParameter("status");
		// Unlike the sibling services, this method checks neither value, so a null or empty id or
		// status is handed to the handler as read.
		SCAEventHandler scaEventHandler = new SCAEventHandler();
		Result result = scaEventHandler.updateDeviceStatus(authenticatorId, deviceStatus);
		return result;
	}


}
