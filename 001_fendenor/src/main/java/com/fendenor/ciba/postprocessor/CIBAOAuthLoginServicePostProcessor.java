/*
 * Passes the outcome of an OAuth login to later steps of the same request. A returned id_token is
 * copied to a request attribute. Otherwise, a non-blank errmsg copies errmsg, errcode, code and
 * httpstatus into request attributes.
 */
package com.fendenor.ciba.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;

public class CIBAOAuthLoginServicePostProcessor implements DataPostProcessor2 {

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String id_token = result.getParamValueByName("id_token");
		String errMsg = result.getParamValueByName("errmsg");

		// id_token wins when both it and errmsg are present; when neither is set, the request gets
		// no attributes.
		if (id_token != null && !id_token.isEmpty()) {
			result.addStringParam("id_token", id_token);
			request.setAttribute("id_token", id_token);
		} else if (StringUtils.isNotBlank(errMsg)) {
			request.setAttribute("errmsg", result.getParamValueByName("errmsg"));
			request.setAttribute("errcode", result.getParamValueByName("errcode"));
			request.setAttribute("code", result.getParamValueByName("code"));
			request.setAttribute("httpstatus", result.getParamValueByName("httpstatus"));

		}

		return result;
	}

}
