package com.fendenor.sca.hid.pojo;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * ScimSearchUserResponse The Pojo class for the Response sent by the HID server
 * for a GetUser API call
 */
public class ScimSearchUserResponse {

	private List<String> schemas;
	/**
	 * A primitive, so it reads 0 when the reply omits it. resources may then be null rather than
	 * an empty list.
	 */
	private int totalResults;
	// A SCIM list reply names the member "Resources"; "resources" is read as well.
	@SerializedName(value = "Resources", alternate = "resources")
	private List<ScimUserResponse> resources;

	public List<String> getSchemas() {
		return schemas;
	}

	public int getTotalResults() {
		return totalResults;
	}

	public List<ScimUserResponse> getResources() {
		return resources;
	}

	public void setSchemas(List<String> schemas) {
		this.schemas = schemas;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public void setResources(List<ScimUserResponse> resources) {
		this.resources = resources;
	}

	@Override
	public String toString() {
		return "ScimSearchUserResponse{" + "schemas=" + schemas + ", totalResults=" + totalResults + ", resources="
				+ resources + '}';
	}
}
