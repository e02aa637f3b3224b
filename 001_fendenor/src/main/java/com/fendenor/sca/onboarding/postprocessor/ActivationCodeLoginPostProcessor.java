package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.exception.ErrorCodeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * PostProcessor for Login operation. Maps backend error codes to onboarding error codes and messages
 *
 */
public class ActivationCodeLoginPostProcessor implements DataPostProcessor2 {

	/**
	 * The backend error_code is checked first. error_code_1 is only looked at when error_code is
	 * empty, so if both are set, only the backend mapping applies.
	 */
	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {

		String errorCodeT24 = result.getParamValueByName("error_code");
		String errorCode = result.getParamValueByName("error_code_1");
		// This reads id_token and throws the value away, so it has no effect on the result.
		result.getParamValueByName("id_token");

		if (StringUtils.isNotEmpty(errorCodeT24)) {
			switch (errorCodeT24) { // T24 error codes
			// Code 19 means when you have exceeded the maximum number of attempts to
			// register an activation code
			case "19":
				result.addIntParam("errorCode", ErrorCodeEnum.ACTIVATION_MAXIMUM_EXCEEDED.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.ACTIVATION_MAXIMUM_EXCEEDED.getMessage());
				break;
			// Code 13 means someone tried to login using an invalid username or activation
			// code.
			case "13":
				result.addIntParam("errorCode", ErrorCodeEnum.INVALID_USER_ACTIVATION_CODE.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.INVALID_USER_ACTIVATION_CODE.getMessage());
				break;
			// Code 8 means that activation code has expired.
			case "8":
				result.addIntParam("errorCode", ErrorCodeEnum.ACTIVATION_CODE_EXPIRED.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.ACTIVATION_CODE_EXPIRED.getMessage());
				break;
			// An unknown backend code gets a generic error message but no errorCode param.
			default:
				result.addErrMsgParam("Server Error");
			}

			// The raw backend code is removed so that only the mapped errorCode reaches the
			// client.
			result.removeParamByName("error_code");

		} else if (StringUtils.isNotEmpty(errorCode)) {
			// The codes here are CIBA codes. "8" maps the same way as the backend "8", but "13"
			// and "19" are not recognised in this branch.
			switch (errorCode) { // CIBA error codes
			// 1200 for invalid username or activation code
			case "1200":
				result.addIntParam("errorCode", ErrorCodeEnum.INVALID_USER_ACTIVATION_CODE.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.INVALID_USER_ACTIVATION_CODE.getMessage());
				break;
			// Code 8 means that activation code has expired.
			case "8":
				result.addIntParam("errorCode", ErrorCodeEnum.ACTIVATION_CODE_EXPIRED.getCode());
				result.addStringParam("errorMessage", ErrorCodeEnum.ACTIVATION_CODE_EXPIRED.getMessage());
				break;
			default:
				result.addErrMsgParam("Server Error");
			}

			// The raw CIBA code is dropped so the client sees only the mapped code.
			result.removeParamByName("error_code_1");
		}

		return result;

	}

}
