/*
 * Holds the reply to an activation-code creation call, with a plain getter and setter for every
 * field. detail and scimType are the members a SCIM error reply carries, so one type covers both
 * success and error replies.
 */
package com.fendenor.sca.hid.pojo;

import java.util.List;

public class SCIMCreateActivationCodeResponse {

	private List<String> schemas;
	private String id;
	private String externalId;
	private String detail;
	private Status status;
	private String scimType;
	private String errorCode;

	public void setSchemas(List<String> schemas) {
		this.schemas = schemas;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setScimType(String scimType) {
		this.scimType = scimType;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<String> getSchemas() {
		return schemas;
	}

	public String getId() {
		return id;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getDetail() {
		return detail;
	}

	public Status getStatus() {
		return status;
	}

	public String getScimType() {
		return scimType;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * The nested status keeps its dates as unparsed Strings.
	 */
	private class Status {
		String status;
		String expiryDate;
		String startDate;
	}
}
