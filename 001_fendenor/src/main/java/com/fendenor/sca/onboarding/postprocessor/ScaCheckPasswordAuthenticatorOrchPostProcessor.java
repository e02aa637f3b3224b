/*
 * Replaces an authenticator listing with one boolean telling whether the user has a password
 * authenticator. It reads the authenticators dataset and compares each record's code with a
 * configured authenticator code. It then clears every param and dataset, so the caller sees only
 * isPasswordPresent. When the dataset is absent, the result passes through unchanged.
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaCheckPasswordAuthenticatorOrchPostProcessor implements DataPostProcessor2 {
	private static final Logger LOG = LoggerFactory.getLogger(ScaCheckPasswordAuthenticatorOrchPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		Dataset authenticators = result.getDatasetById("authenticators");
		if (authenticators != null) {
			List<Record> userAuthenticators = authenticators.getAllRecords();
			LOG.debug("User Authenticators are: {}", userAuthenticators.toString());
			boolean isPasswordAuthenticatorPresent = false;
			// The code comes from environment configuration and falls back to the literal default
			// when the key is unset or empty.
			String pwdAuthCode = EnvironmentConfigurationHandler.getValue("SCA_PASSWORD_AUTHENTICATOR_CODE");
			if (StringUtils.isEmpty(pwdAuthCode)) {
				pwdAuthCode = "AT_CUSTPW";
			}
			// The loop does not stop at the first match; any matching record sets the flag.
			for (Record userAuthenticator : userAuthenticators) {
				userAuthenticator.getParamValueByName("code");
				if (userAuthenticator.getParamValueByName("code").equals(pwdAuthCode)) {
					isPasswordAuthenticatorPresent = true; //AT_CUSTPW represents code for password authenticator
				}
			}

			// Clearing happens before the flag is added, so authenticator records never reach the
			// client; an empty dataset yields false.
			result.clearParams();
			result.clearDatasets();
			if (isPasswordAuthenticatorPresent) {
				result.addParam("isPasswordPresent", "true", "boolean");
			} else {
				result.addParam("isPasswordPresent", "false", "boolean");
			}
		}

		return result;
	}
}
