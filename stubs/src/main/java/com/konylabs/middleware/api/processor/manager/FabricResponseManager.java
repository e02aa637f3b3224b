// Stand-in for the host API: the response side given to an object-service processor.
package com.konylabs.middleware.api.processor.manager;

import com.konylabs.middleware.api.processor.PayloadHandler;

public class FabricResponseManager {
	private final PayloadHandler payloadHandler;

	public FabricResponseManager(PayloadHandler payloadHandler) {
		this.payloadHandler = payloadHandler;
	}

	public PayloadHandler getPayloadHandler() {
		return payloadHandler;
	}
}
