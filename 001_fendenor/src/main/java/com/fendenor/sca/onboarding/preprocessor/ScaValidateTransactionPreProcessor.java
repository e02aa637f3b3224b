/*
 * Prepares a transaction-signing request by resolving a bearer token and adding it as an
 * Authorization request parameter. It then fills the input map with a fixed mode and grant type, a
 * configured client id and authenticator code, and a signing context built from the pipe-separated
 * "context" parameter. It returns true only when a non-blank token is found; otherwise it returns
 * false and leaves the map unchanged.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ScaValidateTransactionPreProcessor.
 *
 */
public class ScaValidateTransactionPreProcessor implements DataPreProcessor2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(ScaValidateTransactionPreProcessor.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		// The result's token wins, and the request parameter is read only when the result gives
		// null, so an empty string from the result is kept and then fails the blank check.
		String authToken = result.getParamValueByName("access_token");
		if (authToken == null) {
			authToken = request.getParameter("access_token");
		}

		if (StringUtils.isNotBlank(authToken)) {
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			String authType = EnvironmentConfigurationHandler.getValue("SCA_OTP_AUTHENTICATOR_CODE", request);
			// Defaults to "AT_CUSTOTP" when the configured authenticator code is null or empty.
			if (authType == null || authType.isEmpty())
				authType = "AT_CUSTOTP";
			String client_id = EnvironmentConfigurationHandler.getValue("SCA_CLIENT_ID", request);
			String grant_type = "password";
			String mode = "SIGNING";
			
			hashMap.put("mode", mode);
			hashMap.put("grant_type", grant_type);
			hashMap.put("clientId", client_id);
			hashMap.put("authType", authType);
			
			String txnFieldsStr = request.getParameter("context");
			// The split takes a regex, so the pipe is escaped, and String.split drops trailing
			// empty fields. For example, "100.00|EUR" yields two fields.
			List<String> txnFields = txnFieldsStr == null ? Collections.<String>emptyList() : Arrays.asList(txnFieldsStr.split("\\|"));
			LOG.debug("Txn Fields are: {}", txnFields.toString());
			int index = 1;
			String signContext = "";
			for (String txnField : txnFields) {
				// Numbering starts at 1 and each entry ends with a space. For example,
				// "100.00|EUR" builds "sign1:100.00:true sign2:EUR:true ".
				String fieldContext = "sign" + index + ":" + txnField + ":true ";
				signContext = signContext.concat(fieldContext);
				LOG.debug(signContext);
				index++;
			}
			// Trim strips the trailing space. With no context the string stays empty and no
			// "context" entry is put.
			signContext = signContext.trim();
			LOG.debug("Sign Context is {}", signContext);
			if (StringUtils.isNotEmpty(signContext)) {
				LOG.debug("updating signContext into request input");
				hashMap.put("context", signContext);
			}
			return true;		
		}
		return false;
	}
}
