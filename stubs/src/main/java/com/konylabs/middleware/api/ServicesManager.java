// Stand-in for the host API: the host services a request can reach (settings, result cache, identity, service calls).
package com.konylabs.middleware.api;

public class ServicesManager {
	private final IdentityHandler identityHandler;

	public ServicesManager(IdentityHandler identityHandler) {
		this.identityHandler = identityHandler;
	}

	public ConfigurableParametersHelper getConfigurableParametersHelper() {
		return new ConfigurableParametersHelper();
	}

	/** The identity of the caller's X-Kony-Authorization token. */
	public IdentityHandler getIdentityHandler() {
		return identityHandler;
	}

	public ResultCache getResultCache() {
		return ResultCache.INSTANCE;
	}

	public OperationData.Builder getOperationDataBuilder() {
		return new OperationData.Builder();
	}

	public ServiceRequestBuilder getRequestBuilder(OperationData operationData) {
		return new ServiceRequestBuilder(operationData);
	}
}
