/*
 * Stops the service with an error when an earlier step left an error code and message on the
 * request, and otherwise gets a client-credentials access token for the call that follows. On
 * error, the message, code and an HTTP status go into the result and false is returned. Otherwise
 * the ClientCredentials service's fetchAccessToken operation is called with the configured client
 * id and secret. Its access_token is copied into the result and sent as a bearer Authorization
 * header.
 */
package com.fendenor.ciba.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.util.FabricConfigParamUtil;
import com.fendenor.ciba.util.FabricServiceExecutor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIBAClientCredentialServicePreProcessor implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(CIBAClientCredentialServicePreProcessor.class);

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		String dbxErrorCode = request.getAttribute("errcode") == null ? "" : (String) request.getAttribute("errcode");
		String dbxErrMessage = request.getAttribute("errmsg") == null ? "" : (String) request.getAttribute("errmsg");
		String mfcode = (String) request.getAttribute("code");
		// Both the code and the message must be non-blank; an error code without a message falls
		// through to fetching a token.
		if (StringUtils.isNotBlank(dbxErrorCode) && StringUtils.isNotBlank(dbxErrMessage)) {
			result.addStringParam("errmsg", dbxErrMessage);
			result.addIntParam("backend_error_code", dbxErrorCode);
			result.addStringParam("backend_error_message", dbxErrMessage);
			// Only a code attribute of exactly -14 or -4 gives 401; a blank, missing or other code
			// gives 500.
			if (StringUtils.isNotBlank(mfcode) && (mfcode.equals("-14") || mfcode.equals("-4"))) {
				result.addIntParam("httpStatusCode", 401);
			} else {
				result.addIntParam("httpStatusCode", 500);
			}
			// Returning false keeps the service from calling its backend, so the client sees only
			// the error params set above.
			return false;
		}
		Map<String, Object> requestMap = new HashMap<>();
		// The client id and secret are read from configuration parameters through
		// FabricConfigParamUtil, not from the incoming request.
		requestMap.put("clientId", FabricConfigParamUtil.getValue("SCA_CLIENT_ID", request));
		requestMap.put("clientSecret", FabricConfigParamUtil.getValue("SCA_CLIENT_SECRET", request));
		Result clientCredResult = FabricServiceExecutor.invokeService("ClientCredentials", "fetchAccessToken",
				requestMap, null, request, Boolean.FALSE);
		LOG.debug("Client Credentials Result :: access token present = {}",
				StringUtils.isNotBlank(clientCredResult.getParamValueByName("access_token")));
		result.addStringParam("access_token", clientCredResult.getParamValueByName("access_token"));
		// The same token value is used here and in the result, so later steps that read
		// access_token from the result see the token sent in the header.
		request.addRequestParam_("Authorization", "Bearer " + clientCredResult.getParamValueByName("access_token"));
		return true;

	}

}
