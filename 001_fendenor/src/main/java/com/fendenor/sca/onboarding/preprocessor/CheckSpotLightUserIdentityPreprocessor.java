/*
 * Blocks a service call when the caller's identity, read through HelperMethods, is judged to need
 * an authentication check. In that case it answers 401 with an Unauthorized message and returns
 * false; otherwise the call proceeds.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.kony.dbputilities.util.HelperMethods;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSpotLightUserIdentityPreprocessor implements DataPreProcessor2{

	private static final Logger LOG = LoggerFactory.getLogger(CheckSpotLightUserIdentityPreprocessor.class);
	public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		//retrive user identity from session
		Map<String, String> loggedInUserInfo = HelperMethods.getCustomerFromAPIDBPIdentityService(request);
		LOG.debug("Logged In user info is {}" , loggedInUserInfo.toString());
		
		// A true value means rejection, matching the log message below.
		Boolean doAuthenticationCheck = HelperMethods.isAuthenticationCheckRequiredForService(loggedInUserInfo);
		if(doAuthenticationCheck){
			LOG.error("User is not a spotlight user.. Request is blocked from execution.");
			result.addErrMsgParam("Unauthorized request");
			result.addHttpStatusCodeParam(401);
			return false;
		}		
		return true;
		
	}

}
