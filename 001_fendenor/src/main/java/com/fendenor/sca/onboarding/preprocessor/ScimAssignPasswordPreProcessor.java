/*
 * Adds a bearer Authorization parameter and a validity window for password assignment. The window
 * starts five minutes before now in UTC and ends 90 days after now. Both dates go into the request
 * parameters and the input map. It returns false with no changes when no non-blank token is found
 * in the request or result.
 */
package com.fendenor.sca.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ScimAssignPasswordPreProcessor.
 *
 */
public class ScimAssignPasswordPreProcessor implements DataPreProcessor2 {

	/**
	 * The "+00:00" offset is a literal in the pattern, so it is correct only because the formatted
	 * times are in UTC.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss+00:00");
	private static final int EXPIRY_PERIOD_DAYS = 90;

	@Override
	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		String authToken = request.getParameter("access_token");
		if (StringUtils.isBlank(authToken)) {
			authToken = result.getParamValueByName("access_token");
		}
		if (StringUtils.isNotBlank(authToken)) {
			request.addRequestParam_("Authorization", "Bearer " + authToken);
			ZonedDateTime currentDate = ZonedDateTime.now(ZoneOffset.UTC);
			ZonedDateTime expiryDate = currentDate.plusDays(EXPIRY_PERIOD_DAYS);
			// The expiry is taken from the unshifted time before this subtraction, so the window
			// spans 90 days plus five minutes. For example, at 10:00 UTC the start is 09:55 and
			// the expiry is 10:00 ninety days later.
			currentDate = currentDate.minusMinutes(5L);
			request.addRequestParam_("startDate", currentDate.format(formatter));
			request.addRequestParam_("expiryDate", expiryDate.format(formatter));
			inputMap.put("startDate", currentDate.format(formatter));
			inputMap.put("expiryDate", expiryDate.format(formatter));
			return true;		
		}
		return false;
	}

}
