/*
 * Maps the "isActive" request parameter to a device status of ACTIVE or SUSPENDED. It writes that
 * status both as a request parameter and as an input map entry, and it always returns true.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ScimUpdateDeviceStatusPreProcessor.
 *
 */
public class ScimUpdateDeviceStatusPreProcessor implements DataPreProcessor2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(ScimUpdateDeviceStatusPreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		// parseBoolean is true only for "true" in any case. A missing value or any other text
		// gives false and so SUSPENDED; for example, "TRUE" gives ACTIVE and "yes" gives
		// SUSPENDED.
		boolean isActive = Boolean.parseBoolean(request.getParameter("isActive"));
		
		LOG.debug("isActive received as: {}",isActive);
		String deviceStatus = "";
		if(isActive) {
			deviceStatus = "ACTIVE";
		} else {
			deviceStatus = "SUSPENDED";
		}
		
		LOG.info("Device status set as: {}",deviceStatus);
		
		request.addRequestParam_("deviceStatus", deviceStatus);
		inputMap.put("deviceStatus", deviceStatus);
		
		return true;
	}

}
