/*
 * Logs the MFA validation result as JSON at debug level and sets httpStatusCode to 200 on it
 * whatever its content.
 */
package com.fendenor.ciba.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.dataobject.ResultToJSON;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBAValidationPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBAValidationPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {

		// The JSON conversion runs even when debug logging is off, because the string is built
		// before LOG.debug is called.
		LOG.debug("CIBA MFA Result ---> " + ResultToJSON.convert(result));
		result.addIntParam("httpStatusCode", 200);
		return result;
	}

}
