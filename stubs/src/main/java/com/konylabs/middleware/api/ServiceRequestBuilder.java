// Stand-in for the host API: collects the inputs and headers of an in-process service call.
package com.konylabs.middleware.api;

import java.util.HashMap;
import java.util.Map;

public class ServiceRequestBuilder {
	private final OperationData operationData;
	private final Map<String, Object> inputs = new HashMap<>();
	private final Map<String, Object> headers = new HashMap<>();

	ServiceRequestBuilder(OperationData operationData) {
		this.operationData = operationData;
	}

	public ServiceRequestBuilder withAuthorizationToken(String token) {
		headers.put("X-Kony-Authorization", token);
		return this;
	}

	public ServiceRequestBuilder withHeaders(Map<String, Object> headers) {
		this.headers.putAll(headers);
		return this;
	}

	public ServiceRequestBuilder withInputs(Map<String, Object> inputs) {
		this.inputs.putAll(inputs);
		return this;
	}

	public ServiceRequest build() {
		return new ServiceRequest(operationData, inputs, headers);
	}
}
