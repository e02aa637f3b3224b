/*
 * Sets up an activation-code authenticator for a user. invoke logs the caller's username when
 * available. If both userId and activationCode are non-empty, it passes them to a new
 * SCAEventHandler's createActivationCodeAuthenticator; otherwise it returns the empty-object
 * default.
 */
package com.fendenor.sca.spotlight.apis;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.spotlight.SCAEventHandler;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * SCA Resend Activation Code API
 *
 */
public class SCAResendActivationCode implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(SCAResendActivationCode.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		String adminUserId = StringUtils.EMPTY;
		Result result = new Result();
		try {
			if (dataControllerRequest.getServicesManager().getIdentityHandler() != null
					&& dataControllerRequest.getServicesManager().getIdentityHandler().getUserAttributes() != null) {
				adminUserId = Objects.toString(dataControllerRequest.getServicesManager().getIdentityHandler()
						.getUserAttributes().get("username"));
				LOG.debug("API invoked by Admin : " + adminUserId);
			}
		} catch (Exception ex) {
			// This result is overwritten below in every case, so a failed identity lookup costs
			// only the debug line.
			result = SCAEventHandler.frameDefaultResultObject();
		}
		String userId = dataControllerRequest.getParameter("userId");
		String activationCode = dataControllerRequest.getParameter("activationCode");
		// The code itself comes from the request, and nothing here generates it or checks its
		// format; for example, "0" passes as non-empty.
		if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(activationCode)) {
			SCAEventHandler scaEventHandler = new SCAEventHandler();
			result = scaEventHandler.createActivationCodeAuthenticator(userId, activationCode);
		} else {
			result = SCAEventHandler.frameDefaultResultEmptyObject();
		}
		return result;
	}
}
