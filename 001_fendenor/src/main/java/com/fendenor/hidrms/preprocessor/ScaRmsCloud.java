/*
 * Reads the SCA_RISK_ASSESSMENT, SCA_MFA and SCA_RISKSCORE settings before a risk assessment
 * service runs. The MFA and risk score values are always added as the request parameters "mfa" and
 * "riskScore". When risk assessment is enabled it returns true so the call continues. Otherwise it
 * fills the result with a step-up decision taken from the MFA setting alone and returns false, so
 * the caller gets that result instead.
 */
package com.fendenor.hidrms.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.sca.onboarding.util.EnvironmentConfigurationHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaRmsCloud implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScaRmsCloud.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		String riskAssessment = EnvironmentConfigurationHandler.getValue("SCA_RISK_ASSESSMENT");
		String stepUp = "";
		String action_type = request.getParameter("action_type");

		Map<String, Object> requestMap = new HashMap<>();
		requestMap.put("appId", "RETAIL_AND_BUSINESS_BANKING");
		requestMap.put("actionId", action_type);

		String mfa = EnvironmentConfigurationHandler.getValue("SCA_MFA");
		String riskScore = EnvironmentConfigurationHandler.getValue("SCA_RISKSCORE");
		// parseBoolean yields false for a null setting or any value other than "true" ignoring
		// case.
		boolean ismfaEnabled = Boolean.parseBoolean(mfa);

		LOG.debug("SCAMFA " + "Attributes from spotlight" + " mfa: " + mfa + " ,riskscore: " + riskScore);
		// Added before the branch, so both paths carry these parameters.
		request.addRequestParam_("riskScore", riskScore);
		request.addRequestParam_("mfa", mfa);
		if (StringUtils.isNotEmpty(riskAssessment) && riskAssessment.equalsIgnoreCase("true")) {
			LOG.debug("RISK_ASSESSMENT evaluated to true");
			return true;
		} else {
			// For example, SCA_MFA "TRUE" gives stepUp "true", while an unset SCA_MFA gives
			// "false".
			stepUp = ismfaEnabled ? "true" : "false";
			result.addParam("RISK_ASSESSMENT", riskAssessment);
			result.addParam(new Param("stepUp", stepUp));
			result.addParam("riskscore_spotlight", riskScore);
			result.addParam("mfa_spotlight", mfa);

			LOG.debug("RISK_ASSESSMENT evaluated to false and stepUp value is " + stepUp);
			return false;
		}
	}
}
