// Stand-in for the host's SCA provider SPI: the base of every resource a provider creates, updates or finds.
package com.fendenor.event.provider;

import java.util.List;

public abstract class Resource {

	private final Meta meta;
	private String id;
	private List<Attribute> attributes;
	private int errorCode;
	private String errorMessage;
	private int successCode;
	private String successMessage;

	protected Resource(String resourceType) {
		this.meta = new Meta(resourceType);
	}

	public String getResourceType() {
		return meta.getResourceType();
	}

	public Meta getMeta() {
		return meta;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(int successCode) {
		this.successCode = successCode;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[type=" + getResourceType() + ", id=" + id + ", attributes=" + attributes
				+ ", errorCode=" + errorCode + ", successCode=" + successCode + "]";
	}

	/** Resource metadata: the type URN of the resource. */
	public static class Meta {
		private final String resourceType;

		public Meta(String resourceType) {
			this.resourceType = resourceType;
		}

		public String getResourceType() {
			return resourceType;
		}
	}
}
