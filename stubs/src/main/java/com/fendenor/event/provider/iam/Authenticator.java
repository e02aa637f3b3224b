// Stand-in for the host's SCA provider SPI: an authenticator or device resource (type urn:fendenor:iam:Authenticator).
package com.fendenor.event.provider.iam;

import com.fendenor.event.provider.Attribute;
import com.fendenor.event.provider.Resource;
import com.fendenor.event.provider.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Authenticator extends Resource {

	private String owner;
	private Status status;
	private String authenticatorName;
	private String lastFailedDate;
	private String lastSuccessfulDate;
	private String totalFailureCount;
	private String totalSuccessCount;
	private String maximumNumberOfUsages;
	private String deviceType;
	private String deviceName;
	private String registeredOn;
	private String friendlyName;
	private boolean channel;
	private String idtoken;

	public Authenticator() {
		super("urn:fendenor:iam:Authenticator");
	}

	/**
	 * An enabled activation-code authenticator owned by the user with this externalId, valid from
	 * start to expiry, whose code is held in the "Password" attribute.
	 */
	public static Authenticator createActivationCodeType(String externalId, String code, Date start, Date expiry) {
		Authenticator authenticator = new Authenticator();
		authenticator.setOwner(externalId);
		authenticator.setStatus(new Status("ENABLED", true, start, expiry));
		List<Attribute> attributes = new ArrayList<>();
		attributes.add(new Attribute("Password", code));
		authenticator.setAttributes(attributes);
		return authenticator;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getAuthenticatorName() {
		return authenticatorName;
	}

	public void setAuthenticatorName(String authenticatorName) {
		this.authenticatorName = authenticatorName;
	}

	public String getLastFailedDate() {
		return lastFailedDate;
	}

	public void setLastFailedDate(String lastFailedDate) {
		this.lastFailedDate = lastFailedDate;
	}

	public String getLastSuccessfulDate() {
		return lastSuccessfulDate;
	}

	public void setLastSuccessfulDate(String lastSuccessfulDate) {
		this.lastSuccessfulDate = lastSuccessfulDate;
	}

	public String getTotalFailureCount() {
		return totalFailureCount;
	}

	public void setTotalFailureCount(String totalFailureCount) {
		this.totalFailureCount = totalFailureCount;
	}

	public String getTotalSuccessCount() {
		return totalSuccessCount;
	}

	public void setTotalSuccessCount(String totalSuccessCount) {
		this.totalSuccessCount = totalSuccessCount;
	}

	public String getMaximumNumberOfUsages() {
		return maximumNumberOfUsages;
	}

	public void setMaximumNumberOfUsages(String maximumNumberOfUsages) {
		this.maximumNumberOfUsages = maximumNumberOfUsages;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getRegisteredOn() {
		return registeredOn;
	}

	public void setRegisteredOn(String registeredOn) {
		this.registeredOn = registeredOn;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public boolean isChannel() {
		return channel;
	}

	public void setChannel(boolean channel) {
		this.channel = channel;
	}

	public String getIdtoken() {
		return idtoken;
	}

	public void setIdtoken(String idtoken) {
		this.idtoken = idtoken;
	}

	@Override
	public String toString() {
		return super.toString() + "[owner=" + owner + ", status=" + status + ", name=" + authenticatorName
				+ ", deviceType=" + deviceType + ", friendlyName=" + friendlyName + ", registeredOn=" + registeredOn
				+ ", channel=" + channel + "]";
	}
}
