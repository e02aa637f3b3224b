/*
 * Fetches a user's identity attributes by user name through the getCustomerIdentityAttributes
 * operation of dbpProductServices and reshapes the reply. A blank userName input gets a bare 400.
 * An exception from the call, a null reply, or a reply carrying errmsg or dbpErrCode gets a 400
 * with the IDENTITY_ATTRIBUTE_FETCH_FAILED code and a message. Otherwise the user_attributes and
 * security_attributes records are copied into a 200 result.
 */
package com.fendenor.ciba.services;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.FabricServiceExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIdentityAttributesJavaService implements JavaService2 {

	private static final Logger LOG = LoggerFactory.getLogger(UserIdentityAttributesJavaService.class);

	@SuppressWarnings("unchecked")
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest dataControllerRequest,
			DataControllerResponse dataControllerResponse) throws Exception {
		Result result = new Result();

		// inputArray[1] is read as the request parameter map; a missing userName becomes null and
		// gets the bare 400.
		String username = Objects.toString(((Map<String, Object>) inputArray[1]).get("userName"), null);

		LOG.debug("Username = {}", String.valueOf(username));

		if (StringUtils.isNotBlank(username)) {
			Map<String, Object> requestParamMap = new HashMap<String, Object>();
			requestParamMap.put("userName", username);

			// Any exception from the invocation becomes a 400 with the fetch-failed code and
			// message instead of propagating.
			try {
				Result userIdentityAttributesResult = FabricServiceExecutor.invokeService("dbpProductServices",
						"getCustomerIdentityAttributes", requestParamMap, null, dataControllerRequest, false);
				updateResult(result, userIdentityAttributesResult);
			} catch (Exception e) {
				result.addIntParam("httpStatusCode", HttpServletResponse.SC_BAD_REQUEST);
				result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode());
				result.addParam("errorMessage", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getMessage());
				LOG.error("Error occured in get customer identity attributes", e);
			}
		} else {
			result.addHttpStatusCodeParam(HttpServletResponse.SC_BAD_REQUEST);
		}
		LOG.info("Result of Fabric Invoke service of dbp : " + result);
		LOG.debug("Result of Fabric Invoke service of dbp : " + result);
		return result;
	}

	/**
	 * Classifies the reply in order: a null reply, then an error reply, then success, with each
	 * branch writing its own status code.
	 */
	private void updateResult(Result result, Result identityAttributesResult) {
		// Fabric error exception
		if (identityAttributesResult == null) {
			result.addIntParam("httpStatusCode", HttpServletResponse.SC_BAD_REQUEST);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode());
			result.addParam("errorMessage", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getMessage());
		}
		// errmsg and dbperrCode in response
		else if (!(identityAttributesResult.getParamByName("errmsg") == null
				&& identityAttributesResult.getParamByName("dbpErrCode") == null)) {
			// Reached when errmsg or dbpErrCode is present, so a reply with only dbpErrCode still
			// counts as a failure.
			result.addIntParam("httpStatusCode", HttpServletResponse.SC_BAD_REQUEST);
			result.addIntParam("errorCode", ErrorCodeEnum.IDENTITY_ATTRIBUTE_FETCH_FAILED.getCode());
			// dbpErrMsg takes precedence over errmsg as the error text.
			if (identityAttributesResult.getParamByName("dbpErrMsg") != null)
				result.addParam("errorMessage",
						identityAttributesResult.getParamByName("dbpErrMsg").getValue());
			else
				result.addParam("errorMessage",
						identityAttributesResult.getParamByName("errmsg").getValue());
		}
		else {
			result.addIntParam("httpStatusCode", HttpServletResponse.SC_OK);
			// Both records are looked up by id and added as returned, so the result holds only
			// these two records plus the status code.
			result.addRecord(identityAttributesResult.getRecordById("user_attributes"));
			result.addRecord(identityAttributesResult.getRecordById("security_attributes"));

		}
	}
}
