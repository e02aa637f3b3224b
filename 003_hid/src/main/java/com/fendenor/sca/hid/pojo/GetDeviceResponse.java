package com.fendenor.sca.hid.pojo;

import java.util.List;

/**
 * Device reply of the SCIM Device endpoint (GET and PUT /Device/{id}). Dates are kept as the raw
 * ISO-8601 strings received; errorCode is only filled when a reply carries one.
 */
public class GetDeviceResponse {

	private List<String> schemas;
	private String id;
	private String externalId;
	private String type;
	private String friendlyName;
	private Status status;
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

	public Status getStatus() {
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

	public static class Status {
		String status;
		boolean active;
		String expiryDate;
		String startDate;

		public String getStatus() {
			return status;
		}

		public boolean isActive() {
			return active;
		}

		public String getExpiryDate() {
			return expiryDate;
		}

		public String getStartDate() {
			return startDate;
		}
	}

	/**
	 * The owning user: value is the SCIM user id, display the user's externalId.
	 */
	public static class Owner {
		String type;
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
		String resourceType;
		String created;
		String lastModified;
		String location;

		public String getCreated() {
			return created;
		}
	}
}
