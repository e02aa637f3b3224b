package com.fendenor.sca.spotlight.services;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to getAuditLogs based on externalId
 */
public class GetAuditLogs implements JavaService2 {

	/**
	 * The logger is named after GetUserAuthenticators, so entries from this service appear under
	 * that class name.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(GetUserAuthenticators.class);

	/*
	 *  Read inputs from request and pass this to eventHandler's getAuditLogs method ,
	 *  eventHandler gets audit logs for given data and user
	 */
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request, DataControllerResponse response) throws Exception {
		// None of the three parameters is checked here; null or non-numeric paging values go to
		// the handler unchanged.
		String externalId = request.getParameter("externalId");
		String noOfRecords = request.getParameter("noOfRecords");
		String startIndex = request.getParameter("startIndex");
		SCAEventHandler scaEventHandler = new SCAEventHandler();
		// noOfRecords and startIndex stay strings; any parsing or defaulting is left to
		// getAuditLogs.
		Result result = scaEventHandler.getAuditLogs(externalId, noOfRecords, startIndex);
		return result;
	}

}
