/*
 * Resolves the user id for a risk assessment request and writes it back as the "app_user_id"
 * request parameter. The logged-in identity's UserName is preferred, and the incoming app_user_id
 * parameter is used when that is blank. It always returns true, so the call always continues.
 */
package com.fendenor.hidrms.preprocessor;

import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaRmsgetUserId implements DataPreProcessor2 {

	private static final Logger LOG = LoggerFactory.getLogger(ScaRmsgetUserId.class);

	@Override
	public boolean execute(HashMap hashMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		ServicesManager serviceManager = request.getServicesManager();
		String userId = "";
		// Any exception from the identity lookup is logged and swallowed, leaving userId empty so
		// the fallback below applies.
		try {
			if (serviceManager.getIdentityHandler() != null
					&& serviceManager.getIdentityHandler().getUserAttributes() != null) {
				// A missing UserName becomes null through the default, which isBlank treats as
				// blank.
				userId = Objects.toString(serviceManager.getIdentityHandler().getUserAttributes().get("UserName"), null);
				LOG.debug("userName from service manager in ScaRmsgetUserId" + userId);
			}
		} catch (Exception ex) {
			LOG.error("Error while fetching user attributes from service manager");
		}

		if (StringUtils.isBlank(userId))
			userId = request.getParameter("app_user_id");

		// This replaces the incoming parameter; it stays null if neither source supplies a value.
		request.addRequestParam_("app_user_id", userId);
		return true;
	}
}
