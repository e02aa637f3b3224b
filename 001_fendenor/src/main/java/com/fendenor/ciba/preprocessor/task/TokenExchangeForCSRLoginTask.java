/*
 * Exchanges a session_token for a login result by calling the DbxCustomerLogin login operation.
 * When the token is present, process takes the request, forwards the token together with the
 * x-kony-reportingparams header, and either copies the user and security records with
 * is_mfa_enabled false or copies the error fields from the reply. Exceptions become a 400 carrying
 * the session-token validation error code and message.
 */
package com.fendenor.ciba.preprocessor.task;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.sca.task.IntegrationSerivceProcessorTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenExchangeForCSRLoginTask implements IntegrationSerivceProcessorTask {

	private static final Logger LOG = LoggerFactory.getLogger(TokenExchangeForCSRLoginTask.class);

	@Override
	public boolean process(DataControllerRequest request, DataControllerResponse response, Result result) throws Exception {
		// Stays true when session_token is blank, so result is left untouched; it becomes false
		// once the token is handled.
		boolean status = true;
		
		String sessionToken = request.getParameter("session_token"); 
		if (StringUtils.isNotBlank(sessionToken)) {
			status = false;
			
			try {	
				Map<String, Object> requestParameters = new HashMap<>();
				requestParameters.put("session_token", sessionToken);
				Map<String, Object> requestHeaders = new HashMap<>();
				// Only this one header is forwarded; the other headers of the incoming request are
				// not sent.
				requestHeaders.put("x-kony-reportingparams", request.getHeader("x-kony-reportingparams"));
				Result loginResult = FabricServiceExecutor.invokeService("DbxCustomerLogin", "login", requestParameters, requestHeaders, null, false);
				
				// A reply without errmsg counts as success; each record is copied only if present,
				// so a reply missing one of them still succeeds.
				if(null != loginResult && null == loginResult.getParamByName("errmsg")) {
					if(null != loginResult.getRecordById("user_attributes"))
						result.addRecord(loginResult.getRecordById("user_attributes"));
					if(null != loginResult.getRecordById("security_attributes"))
						result.addRecord(loginResult.getRecordById("security_attributes"));
		
					result.addParam(new Param("is_mfa_enabled", "false", "boolean"));
				}else {
					// Error fields are copied one by one, and numeric ones are parsed to ints, so
					// an httpStatusCode of "401" becomes 401; a non-numeric value throws into the
					// catch below.
					if(null != loginResult.getParamByName("errmsg")) 
						result.addParam(loginResult.getParamByName("errmsg"));
					if(null != loginResult.getParamByName("backend_error_code")) 
						result.addIntParam("backend_error_code", Integer.parseInt(loginResult.getParamValueByName("backend_error_code")));
					if(null != loginResult.getParamByName("backend_error_message")) 
						result.addParam(loginResult.getParamByName("backend_error_message"));
					if(null != loginResult.getParamByName("httpStatusCode")) 
						result.addIntParam("httpStatusCode", Integer.parseInt(loginResult.getParamValueByName("httpStatusCode")));
					if(null != loginResult.getParamByName("opstatus")) 
						result.addIntParam("opstatus", Integer.parseInt(loginResult.getParamValueByName("opstatus")));
				}
			} catch (Exception exp) {
				// Any exception, including a parse failure above, adds status 400 and puts the
				// session-token error into errmsg, backend_error_message and backend_error_code.
				LOG.debug("Encountered exception while validation session_token for CSR Login in SCA: "+ exp);
				result.addIntParam("httpStatusCode", 400);
				result.addParam("errmsg", ErrorCodeEnum.SESSION_TOKEN_VALIDATION_FAILED.getMessage());
				result.addParam("backend_error_message", ErrorCodeEnum.SESSION_TOKEN_VALIDATION_FAILED.getMessage());
				result.addIntParam("backend_error_code", ErrorCodeEnum.SESSION_TOKEN_VALIDATION_FAILED.getCode().intValue());	
			}
		}
		return status;
	}
}
