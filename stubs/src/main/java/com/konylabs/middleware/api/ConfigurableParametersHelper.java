// Stand-in for the host API: reads server properties (the host's settings file).
package com.konylabs.middleware.api;

import com.konylabs.middleware.registry.AppRegistryException;

import stubhost.Settings;

public class ConfigurableParametersHelper {

	public String getServerProperty(String key) throws AppRegistryException {
		if (key == null) {
			throw new AppRegistryException("No property name given");
		}
		return Settings.get(key);
	}
}
