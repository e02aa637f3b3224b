/*
 * Copies the step-up decision from an object service response into the result cache for the
 * logged-in user. It parses the response payload as JSON, takes the first entry of the
 * "RMSActionCreate" array and reads its "stepUp" value. The value is stored under "stepUp-" plus
 * the identity's UserName, and the response itself is not changed.
 */
package com.fendenor.hidrms.postprocessor;

import com.konylabs.middleware.api.IdentityHandler;
import com.konylabs.middleware.api.processor.PayloadHandler;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.objectservice.ObjectServicePostProcessor;

import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class stepUpCachePostprocessor implements ObjectServicePostProcessor {

	private static final Logger LOG = LogManager.getLogger(stepUpCachePostprocessor.class);

	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {

		PayloadHandler responsePayloadHandler = fabricResponseManager.getPayloadHandler();
		// A null payload becomes the text "null", which the JSONObject constructor rejects with a
		// JSONException.
		String stepUpJsonStr = Objects.toString(responsePayloadHandler.getPayloadAsJson());
		JSONObject stepUpJson = new JSONObject(stepUpJsonStr);

		// getJSONArray throws if the key is missing or not an array, and getJSONObject(0) throws
		// on an empty array.
		JSONArray jsonArray = stepUpJson.getJSONArray("RMSActionCreate");
		JSONObject jsonObject = jsonArray.getJSONObject(0);

		// A missing or JSON-null stepUp defaults to "true", so step-up is required; a boolean
		// false becomes "false".
		String stepUp = jsonObject.optString("stepUp", "true");

		// kept for the logged-in user only, under the key that ScaTransactionManagementOrchPreProcessorRms reads
		IdentityHandler identityHandler = fabricRequestManager.getServicesManager().getIdentityHandler();
		Map<String, Object> userAttributes = identityHandler == null ? null : identityHandler.getUserAttributes();
		// Calls without an identity or without a UserName cache nothing.
		if (userAttributes != null && userAttributes.get("UserName") != null) {
			fabricRequestManager.getServicesManager().getResultCache().insertIntoCache("stepUp-" + userAttributes.get("UserName"), stepUp);
		}
		LOG.debug("stepUpCachePostprocessor value of stepup from responsePayload {}", stepUp);

	}

}
