/*
 * Post-processes a risk assessment result only when the SCA_RISK_ASSESSMENT setting is "true". An
 * error_code in the result is passed back with a fixed message and nothing else happens. Otherwise
 * the result's currentThreat is compared with the riskScore and mfa request parameters, which are
 * the names ScaRmsCloud adds, to decide "stepUp". The decision is cached under "stepUp-" plus
 * app_user_id and copied into the result with the inputs used.
 */
package com.fendenor.hidrms.postprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.exception.ErrorCodeEnum;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaGenericAssessmentPostProcessor implements DataPostProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScaGenericAssessmentPostProcessor.class);

	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		String riskAssessment = EnvironmentConfigurationHandler.getValue("SCA_RISK_ASSESSMENT");

		ServicesManager serviceManager = request.getServicesManager();
		// The setting must equal "true" ignoring case; null, empty or any other value returns the
		// result untouched.
		if (StringUtils.isNotEmpty(riskAssessment) && riskAssessment.equalsIgnoreCase("true")) {
			String errorCode = result.getParamValueByName("error_code");
			// Any non-empty error_code ends here, so no step-up is computed or cached.
			if (StringUtils.isNotEmpty(errorCode)) {
				result.addIntParam("errorCode", errorCode);
				result.addParam("errorMessage", ErrorCodeEnum.RMS_ERROR.getMessage());
				return result;
			}
			String currentThreat = result.getParamValueByName("currentThreat");
			String stepUpValue = "";
			String riskScore = request.getParameter("riskScore");
			String mfa = request.getParameter("mfa");
			boolean ismfaEnabled = Boolean.parseBoolean(mfa);
			// A missing or non-numeric currentThreat or riskScore makes parseInt throw
			// NumberFormatException out of execute.
			int curThreat = Integer.parseInt(currentThreat);
			// Equal values do not step up: threat 500 against score 500 falls to the mfa branch,
			// while threat 501 gives "true".
			int riskScr = Integer.parseInt(riskScore);
			// Step up when the current threat is above the configured risk score, otherwise follow the MFA setting
			if (curThreat > riskScr)
				stepUpValue = "true";
			else
				stepUpValue = ismfaEnabled ? "true" : "false";

			// kept per assessed user (the logged-in user, else app_user_id: ScaRmsgetUserId) for the
			// transaction step-up of ScaTransactionManagementOrchPreProcessorRms
			String stepUpKey = "stepUp-" + request.getParameter("app_user_id");
			// If app_user_id is absent the concatenation yields the key "stepUp-null".
			serviceManager.getResultCache().insertIntoCache(stepUpKey, stepUpValue);
			result.addParam("stepUp", stepUpValue);
			result.addParam("riskscore_spotlight", riskScore);
			result.addParam("mfa_spotlight", mfa);
			result.addParam("RISK_ASSESSMENT", riskAssessment);
			// The value just written is read back and returned as cacheval; the null default keeps
			// a missing entry as null rather than the text "null".
			Object stepUpCache = serviceManager.getResultCache().retrieveFromCache(stepUpKey);
			result.addParam("cacheval", Objects.toString(stepUpCache, null));
			LOG.debug("Result of Risk Assessment postprocessor {}", result);
			return result;
		} else {
			return result;
		}
	}
}
