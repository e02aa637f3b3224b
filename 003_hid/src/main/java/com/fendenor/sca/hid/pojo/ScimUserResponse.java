/*
 * Maps one SCIM user record: core identity fields, the error members status, detail and errorCode,
 * and two extension objects keyed by URN that list the user's authenticators and devices. Each
 * list entry holds display, value and an @ref reference as text. Callers reach them through
 * getUserAuthenticator().getAuthenticators() or getUserDevice().getDevices(), and either step
 * gives null when that block is absent.
 */
package com.fendenor.sca.hid.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ScimUserResponse Class that holds the response from the HID server The pojo
 * class for the User Service of HID API API's
 */
public class ScimUserResponse {
	private List<String> schemas;
	private String detail;
	private String status;
	/**
	 * This is a primitive int, so it is 0 when nothing sets it, and a caller cannot tell a missing
	 * code from a literal 0.
	 */
	private int errorCode;
	private String id;
	private String externalId;
	private String userName;
	private String userType;
	private boolean active;
	/**
	 * The member name is the full extension URN, which cannot be a Java identifier, so the
	 * annotation binds it to this field. Without the annotation, Gson would skip the block as an
	 * unknown member.
	 */
	@SerializedName("urn:hid:scim:api:idp:2.0:UserAuthenticator")
	private UserAuthenticator userAuthenticator;
	@SerializedName("urn:hid:scim:api:idp:2.0:UserDevice")
	private UserDevice userDevice;

	public String getId() {
		return id;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserType() {
		return userType;
	}

	public boolean isActive() {
		return active;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public List<String> getSchemas() {
		return schemas;
	}

	public String getDetail() {
		return detail;
	}

	public String getStatus() {
		return status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public UserDevice getUserDevice() {
		return userDevice;
	}

	public UserAuthenticator getUserAuthenticator() {
		return userAuthenticator;
	}

	public class UserAuthenticator {
		@SerializedName("authenticators")
		List<Authenticator> authenticators;

		public List<Authenticator> getAuthenticators() {
			return authenticators;
		}
	}

	public class Authenticator {
		String display;
		String value;
		@SerializedName("@ref")
		String reference;

		public String getDisplay() {
			return display;
		}

		public String getValue() {
			return value;
		}

		public String getReference() {
			return reference;
		}

	}

	public class UserDevice {
		@SerializedName("devices")
		List<Device> devices;

		public List<Device> getDevices() {
			return devices;
		}
	}

	public class Device {
		String display;
		String value;
		@SerializedName("@ref")
		String reference;

		public String getDisplay() {
			return display;
		}

		public void setDisplay(String display) {
			this.display = display;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getReference() {
			return reference;
		}
	}

	@Override
	public String toString() {
		// Leaves out status, the error fields and both extension lists.
		return "ScimUserResponse [id=" + id + ", externalId=" + externalId + ", userName=" + userName + ", userType="
				+ userType + ", active=" + active + "]";
	}
}
