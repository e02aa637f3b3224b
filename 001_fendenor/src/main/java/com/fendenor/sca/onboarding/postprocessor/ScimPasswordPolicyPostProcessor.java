/*
 * Builds an HTML unordered list of password rules from the policy fields in the result and stores
 * it as PasswordPolicy; if no rule applies, the value is just "<ul></ul>".
 */
package com.fendenor.sca.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.commons.lang3.StringUtils;

public class ScimPasswordPolicyPostProcessor implements DataPostProcessor2 {

	@Override
	public Object execute(Result result, DataControllerRequest dcRequest, DataControllerResponse dcResponse) throws Exception {
		StringBuilder sb = new StringBuilder("<ul>");
		// Boolean.valueOf accepts "true" in any case; null or any other text yields false, and the
		// rule is left out.
		if(true == Boolean.valueOf(result.getParamValueByName("numOrAlpha"))){
			sb.append("<li>Password must contain alpha numeric characters only.</li>");
		}
		if(StringUtils.isNotBlank(result.getParamValueByName("minDiffChars"))){
			// Numeric limits are inserted verbatim whenever not blank; for example, minLength "8"
			// gives "Password must contain at least 8 characters.".
			sb.append("<li>Password must contain "+result.getParamValueByName("minDiffChars")+" different characters.</li>");
		}
		if(StringUtils.isNotBlank(result.getParamValueByName("minLength"))){
			sb.append("<li>Password must contain at least "+result.getParamValueByName("minLength")+" characters.</li>");
		}
		if(StringUtils.isNotBlank(result.getParamValueByName("maxLength"))){
			sb.append("<li>Password must not exceed "+result.getParamValueByName("maxLength")+" characters.</li>");
		}
		if(true == Boolean.valueOf(result.getParamValueByName("notUserAttribute"))){
			sb.append("<li>Password must not contain username.</li>");
		}
		sb.append("</ul>");
		result.addStringParam("PasswordPolicy", sb.toString());
		return result;
	}
}
