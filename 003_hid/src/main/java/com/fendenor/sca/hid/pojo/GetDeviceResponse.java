package com.fendenor.sca.hid.pojo;

/**
 * Device reply of the SCIM Device endpoint (GET and PUT /Device/{id}). Dates are kept as the raw
 * ISO-8601 strings received; errorCode is only filled when a reply carries one.
 */
public class GetDeviceResponse {

	private String id;
	private String type;
	private String friendlyName;
	/**
	 * This reuses the Status type of GetAuthenticatorResponse, so changing that type also changes
	 * how a device's status is read.
	 */
	private GetAuthenticatorResponse.Status status;
	private Owner owner;
	private Meta meta;
	private String errorCode;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public GetAuthenticatorResponse.Status getStatus() {
		return status;
	}

	public Owner getOwner() {
		return owner;
	}

	public Meta getMeta() {
		return meta;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * The owning user: value is the SCIM user id, display the user's externalId.
	 */
	public static class Owner {
		String display;
		String value;

		public String getDisplay() {
			return display;
		}

		public String getValue() {
			return value;
		}
	}

	public static class Meta {
		String created;

		public String getCreated() {
			return created;
		}
	}
}
