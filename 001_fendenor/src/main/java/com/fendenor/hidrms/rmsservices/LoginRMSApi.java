package com.fendenor.hidrms.rmsservices;

import com.fendenor.ciba.util.FabricServiceExecutor;
import com.fendenor.hidrms.dataclasses.HIDRMSDataclass;
import com.fendenor.sca.Constants;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the risk service about a login step and reads back its risk score, current threat and
 * action id, through the SCARmsApis host service.
 */
public class LoginRMSApi {

	private static final Logger LOG = LoggerFactory.getLogger(LoginRMSApi.class);

	private static final String RMS_SERVICE = "SCARmsApis";

	/**
	 * Sends the login step (one of the LOGIN_STEP_* tags of Constants) for the user, step being the
	 * factor of the login it belongs to. The Result holds risk, currentThreat and tm_action_id, or
	 * errmsg when the application or channel is not configured or the call fails.
	 */
	public Result getTag(HIDRMSDataclass data, String username, DataControllerRequest request, String loginStep,
			int step) {
		// A fresh map per call, so keys added for one operation never reach another.
		Map<String, Object> inputs = inputs(data, username);
		inputs.put("loginStep", loginStep);
		// The step is sent as its decimal string, e.g. 2 becomes "2".
		inputs.put("step", String.valueOf(step));
		return invoke("getTag", inputs, data, request);
	}

	/**
	 * Marks the action tmActionId of the application session as a successful login.
	 */
	public Result updateSuccessLogin(HIDRMSDataclass data, String appSessionId, String username, String tmActionId,
			DataControllerRequest request) {
		Map<String, Object> inputs = inputs(data, username);
		// This replaces the appSessionId that inputs() copied from data, so the argument wins over
		// the data class.
		inputs.put("appSessionId", appSessionId);
		inputs.put("tm_action_id", tmActionId);
		return invoke("updateSuccessLogin", inputs, data, request);
	}

	private Map<String, Object> inputs(HIDRMSDataclass data, String username) {
		// HashMap takes null values, so unset fields are still sent, as null, under their keys.
		Map<String, Object> inputs = new HashMap<>();
		inputs.put("applicationId", data.getApplicationId());
		inputs.put("channelId", data.getChannelId());
		inputs.put("environmentId", data.getEnvironmentId());
		inputs.put("tmDeviceTag", data.getTmDeviceTag());
		inputs.put("tmSessionId", data.getTmSessionId());
		inputs.put("appSessionId", data.getAppSessionId());
		inputs.put("clientIp", data.getClientIp());
		inputs.put("securityItemType", data.getSecurityItemType());
		inputs.put("actionType", data.getActionType());
		inputs.put("username", username);
		return inputs;
	}

	private Result invoke(String operation, Map<String, Object> inputs, HIDRMSDataclass data,
			DataControllerRequest request) {
		// Both ids must be non-blank, or the service is never called. The caller then gets a
		// Result carrying EMPTY_APP_CHANNEL_ID as errmsg instead of an exception.
		if (StringUtils.isBlank(data.getApplicationId()) || StringUtils.isBlank(data.getChannelId())) {
			Result result = new Result();
			result.addErrMsgParam(Constants.EMPTY_APP_CHANNEL_ID);
			return result;
		}
		try {
			return FabricServiceExecutor.invokeService(RMS_SERVICE, operation, inputs, null, request, false);
		} catch (Exception e) {
			LOG.error("Risk service call " + operation + " failed", e);
			Result result = new Result();
			result.addErrMsgParam(e.getMessage());
			return result;
		}
	}
}
