/*
 * Reads server properties by key through the middleware's ConfigurableParametersHelper, reaching
 * it from a request, from a given ServicesManager, or from the one ServicesManagerHelper supplies.
 * Every overload logs a caught exception and returns null, so callers must treat null as a failed
 * lookup.
 */
package com.fendenor.sca.util;

import com.konylabs.middleware.api.ConfigurableParametersHelper;
import com.konylabs.middleware.api.ServicesManager;
import com.konylabs.middleware.api.ServicesManagerHelper;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.registry.AppRegistryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentConfigurationHandler {
	private static final Logger LOG = LoggerFactory.getLogger(EnvironmentConfigurationHandler.class);
	
	public static String getValue(String key,DataControllerRequest requestInstance){
		
		// Only AppRegistryException is caught here; any other exception from the request or
		// manager goes to the caller.
		try {
			
			ServicesManager serviceManager = requestInstance.getServicesManager(); 
			ConfigurableParametersHelper configurableParametersHelper =  serviceManager.getConfigurableParametersHelper();
			String propertyValue = configurableParametersHelper.getServerProperty(key);
			return propertyValue;
		} catch (AppRegistryException e) {
			LOG.error("Error occured in fetching server property -->"+key, e);
			return null;
		}
		
	}

	public static String getValue(String key,ServicesManager serviceManager){
		
		try {
			ConfigurableParametersHelper configurableParametersHelper =  serviceManager.getConfigurableParametersHelper();
			
			String propertyValue = configurableParametersHelper.getServerProperty(key);
			
			
			return propertyValue;
		} catch (Exception exception) {
			LOG.error("Error while reading the property "+key + exception.getMessage());
		}
		return null;
	}
	
	public static String getValue(String key){
		
		try {
			// Gets the ServicesManager from the static helper, so no request or manager has to be
			// passed in.
			ServicesManager serviceManager = ServicesManagerHelper.getServicesManager();
			
			ConfigurableParametersHelper configurableParametersHelper =  serviceManager.getConfigurableParametersHelper();
			return configurableParametersHelper.getServerProperty(key);
		} catch (AppRegistryException e) {
			LOG.error("Error occured in fetching server property -->"+key, e);
			
		} catch (MiddlewareException e) {
			LOG.error("Error occured in fetching server property -->"+key, e);
			
		}
		
		return null;
		
	}
}
