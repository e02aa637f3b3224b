/*
 * Immutable holder of the nine strings and the step number that are sent with one login step to
 * the risk service. Every field is final and is set only by the ten-argument constructor; the
 * shorter constructor delegates to it with step fixed at 1. LoginRMSApi copies each getter into
 * the inputs of its calls, and toString builds one bracketed line of name=value pairs.
 */
package com.fendenor.hidrms.dataclasses;

/**
 * What the risk service is told about one login step: the configured application, channel and
 * environment, the device and session tags of the client, and the kind of security item used.
 */
public class HIDRMSDataclass {

	private final String applicationId;
	private final String channelId;
	private final String environmentId;
	private final String tmDeviceTag;
	private final String tmSessionId;
	private final String appSessionId;
	private final String clientIp;
	private final String securityItemType;
	private final String actionType;
	/**
	 * Set to 1 by the nine-argument constructor; only the ten-argument one can store another
	 * value.
	 */
	private final int step;

	public HIDRMSDataclass(String applicationId, String channelId, String environmentId, String tmDeviceTag,
			String tmSessionId, String appSessionId, String clientIp, String securityItemType, String actionType) {
		// The target takes clientIp, then step, then securityItemType and appSessionId, so the
		// arguments are reordered here. For example, appSessionId is the sixth argument here and
		// the ninth there, while clientIp moves from seventh to sixth.
		this(applicationId, channelId, environmentId, tmDeviceTag, tmSessionId, clientIp, 1, securityItemType,
				appSessionId, actionType);
	}

	/**
	 * This parameter order differs from both the shorter constructor and the field order. Nine of
	 * the parameters are String, so swapping two of them still compiles and silently stores values
	 * in the wrong fields.
	 */
	public HIDRMSDataclass(String applicationId, String channelId, String environmentId, String tmDeviceTag,
			String tmSessionId, String clientIp, int step, String securityItemType, String appSessionId,
			String actionType) {
		this.applicationId = applicationId;
		this.channelId = channelId;
		this.environmentId = environmentId;
		this.tmDeviceTag = tmDeviceTag;
		this.tmSessionId = tmSessionId;
		this.appSessionId = appSessionId;
		this.clientIp = clientIp;
		this.securityItemType = securityItemType;
		this.actionType = actionType;
		this.step = step;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getEnvironmentId() {
		return environmentId;
	}

	public String getTmDeviceTag() {
		return tmDeviceTag;
	}

	public String getTmSessionId() {
		return tmSessionId;
	}

	public String getAppSessionId() {
		return appSessionId;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getSecurityItemType() {
		return securityItemType;
	}

	public String getActionType() {
		return actionType;
	}

	@Override
	public String toString() {
		return "HIDRMSDataclass [applicationId=" + applicationId + ", channelId=" + channelId + ", environmentId="
				+ environmentId + ", tmSessionId=" + tmSessionId + ", appSessionId=" + appSessionId + ", clientIp="
				+ clientIp + ", securityItemType=" + securityItemType + ", actionType=" + actionType + ", step=" + step
				+ "]";
	}
}
