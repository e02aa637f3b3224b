/*
 * Turns the HTTP status of a device-revocation call into an errmsg param: a failure status adds
 * the message, and success removes any errmsg already in the result.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimRevokeDevicePostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScimRevokeDevicePostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {

		// Only 200 and 204 count as success, so 201, 404 or 500 all add errmsg.
		if(dataControllerResponse.getStatusCode()!=204 && dataControllerResponse.getStatusCode()!=200) {
			LOG.error("Error occurred while revoking the device.");
			Param errmsg = new Param("errmsg", "Error occurred while revoking the device");
			result.addParam(errmsg);
		} 
		else {
			// Ensures a successful revocation result carries no errmsg.
			result.removeParamByName("errmsg");
		}
		return result;
	}
}
