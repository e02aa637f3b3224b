// Stand-in for the host API: the payload (JSON text) of an object-service response.
package com.konylabs.middleware.api.processor;

public class PayloadHandler {
	private String payload;

	public PayloadHandler(String payload) {
		this.payload = payload;
	}

	public Object getPayloadAsJson() {
		return payload;
	}
}
