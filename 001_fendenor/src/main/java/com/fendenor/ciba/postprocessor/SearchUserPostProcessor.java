/*
 * Classifies a user lookup. A present userId selects logon push authentication; otherwise the
 * result gets the INVALID_USER code 90006 and its message.
 */
package com.fendenor.ciba.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.ciba.exception.ErrorCodeEnum;
import com.fendenor.ciba.util.AuthType;

public class SearchUserPostProcessor implements DataPostProcessor2 {

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String userId = result.getParamValueByName("userId");

		// Only null counts as missing, so an empty userId string still gets the push
		// authentication method.
		if (userId != null) {
			result.addStringParam("authenticationMethod", AuthType.LOGON_PUSH_AUTHENTICATION.getName());
		} else {
			result.addIntParam("errorCode", ErrorCodeEnum.INVALID_USER.getCode());
			result.addStringParam("errorMessage", ErrorCodeEnum.INVALID_USER.getMessage());
		}

		return result;

	}

}
