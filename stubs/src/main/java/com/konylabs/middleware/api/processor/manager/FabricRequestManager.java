// Stand-in for the host API: the request side given to an object-service processor.
package com.konylabs.middleware.api.processor.manager;

import com.konylabs.middleware.api.ServicesManager;

public class FabricRequestManager {
	private final ServicesManager servicesManager;

	public FabricRequestManager(ServicesManager servicesManager) {
		this.servicesManager = servicesManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}
}
