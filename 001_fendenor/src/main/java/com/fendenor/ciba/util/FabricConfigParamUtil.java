package com.fendenor.ciba.util;

import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;
import com.konylabs.middleware.controller.DataControllerRequest;

/**
 * Reads a server property through the request's services manager, or through the global one when
 * no request is given.
 */
public class FabricConfigParamUtil {

	/**
	 * Static helpers only, so the class is never instantiated.
	 */
	private FabricConfigParamUtil() {
		super();
	}

	public static String getValue(String key, DataControllerRequest request) {
		// A null request reads the global value; any request, even one without the key, reads
		// through that request.
		return request == null ? EnvironmentConfigurationHandler.getValue(key)
				: EnvironmentConfigurationHandler.getValue(key, request);
	}
}
